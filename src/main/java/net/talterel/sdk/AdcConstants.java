/*
 * Holds the SDK's shared constants as interface fields, which are implicitly public, static and
 * final. They cover delivery and conversion API URLs, keys for values set in the app manifest with
 * their default values, request timeouts in seconds, names of files the SDK stores data in, and
 * two HTML templates for banner ads. URL_DELIVER has placeholders {0} to {7}, filled in order;
 * URL_DELIVER_B_RB has {0} to {8}, and its {7} forms a parameter name set to "only". The debug log
 * level is read from AdcLog's ERROR level when the interface is initialised. The nested enum gives
 * the suffixes for the numbered properties files, and its twenty constants match PROPERTIES_COUNT.
 */
package net.talterel.sdk;

import net.talterel.sdk.util.AdcLog;

/**
 * ADC SDKで使用する定数
 */
@SuppressWarnings("WeakerAccess")
public interface AdcConstants {

    /**
     * 変換済の変換セッションIDのリストを消去するか
     */
    boolean RESET_CONVERSION_PREFERRENCES = false; // WORNING!!!!!!! NOT ALLOWED CHANGE TO TRUE IN RELEASED

    /**
     * デバッグログを出力するログレベル
     */
    int ADC_LOG_LEVEL = AdcLog.LOG_LEVEL.ERROR.level();

    /**
     * trueでテストモード／falseでリリースモードとする
     */
    boolean ADC_IS_TEST_MODE = false;

    /**
     * SDKバージョン
     */
    String SDK_VERSION_STRING = "6.4.1";

    /**
     * ネイティブ用リスト型電子チラシ配信APIのURL
     */
    String URL_DELIVER = "http://t.ads.example/ad/p/txt?_loc=1&_lang={0}&_page={1}&_count={2}&_format=json&_locale={3}&_pl={4}&_x={5}&_y={6}&_app_target=1&_appv={7}";

    /**
     * ネイティブ・バナー用電子チラシ配信APIのURL
     */
    String URL_DELIVER_B_RB = "http://t.ads.example/ad/p/txt?_loc=1&_lang={0}&_page={1}&_count={2}&_format=json&_locale={3}&_pl={4}&_x={5}&_y={6}&_app_target=1&_{7}=only&_appv={8}";

    /**
     * ネイティブ用電子チラシ変換報告APIのURL
     */
    String URL_CONVERSION = "https://t.ads.example/ad/p/cv";

    /**
     * テストモード時のプレフィックス文字列
     */
    String ADC_TEST_MODE_PREFIX = "[adjust]";

    /**
     * User-Agentヘッダに埋め込むユーザーエージェント文字列
     */
    String SDK_USER_AGENT = "8CHK.A/Android/6.4.1/{0}/{1}/{2}/{3}/";

    /**
     * manifest.xmlに設定するアプリの SITE_ID のキー
     */
    String META_SITE_ID = "ADC_MEDIA_SITE_ID";

    /**
     * manifest.xmlに設定するアプリの任意の SITE_KEY
     */
    String META_SITE_KEY = "ADC_MEDIA_SITE_KEY";

    /**
     * 一回のリクエスト件数のキー
     */
    String LIST_COUNT = "ADC_LIST_COUNT";

    /**
     * デフォルトのリクエスト件数
     */
    int DEFAULT_LIST_COUNT = 5;

    /**
     * リストの最終項目にアプリ紹介項目を使用するかのキー
     */
    String USE_INSTALLED_LIST_ITEM = "ADC_USE_INSTALLED_LIST_ITEM";

    /**
     * マーケットアイコンURLキー
     */
    String INSTALLED_LIST_ITEM_URL = "ADC_INSTALLED_LIST_ITEM_URL";

    /**
     * 変換自動報告TimerTaskのインターバルのキー
     */
    String CONVERSION_TIMER_INTERVAL = "ADC_CONVERSION_TIMER_INTERVAL";

    /**
     * タイマーのデフォルトインターバル
     */
    int DEFAULT_CONVERSION_TIMER_INTERVAL = 60;

    /**
     * ポイント表示項目を使用するかのキー
     */
    String USE_POINT_DISPLAY_ITEM = "ADC_USE_POINT_DISPLAY_ITEM";

    /**
     * ランダムのデバイスIDの保存用のファイル名
     */
    String FILE_RANDOM_DEVICE_ID = "__TALTEREL_RANDOM_DEVICE_ID__";

    /**
     * コンバージョン情報保存用のファイル名
     */
    String CONVERSION_PREFERRENCES_FILE_NAME = "__TALTEREL_CONVERSION_DATA__";

    /**
     * 有料アプリのインストール完了までの時間（分）
     */
    int PAID_APP_INSTALL_COMPLETED_MINUTE = 120;

    /**
     * リクエストタイムアウト時間（秒）
     * 通常のリクエスト処理で使用する
     */
    int REQUEST_TIMEOUT_SECONDS = 10;

    /**
     * 変換送信用のリクエストタイムアウト時間（秒）
     */
    int CONVERSION_REQUEST_TIMEOUT_SECONDS = 30;

    /**
     * インプレッションのタイムアウト時間（秒）
     * インプレッション計測で使用する
     */
    int IMPRESSION_REQUEST_TIMEOUT_SECONDS = 3;

    /**
     * html系WebViewのTITLEBAR表示タイプ装飾用のキーコード
     */
    String WINDOW_TITLE_BAR_TYPE = "ADC_TITLE_BAR_TYPE";

    /**
     * ログタグ
     */
    String LOG_TAG = "ADCROPSSDK";

    /**
     * プロパティファイルのセットする最大数
     */
    int PROPERTIES_COUNT = 20;

    /**
     * バナー・レクタングル広告のリストカウント
     */
    int B_RB_LIST_COUNT = 5;

    /**
     * 採用確率調整ファイル
     */
    String DISPLAY_RATE_FILE_NAME = "ADC_DISPLAY_RATE";


    /**
     * 採用確率デフォルト調整数値
     */
    int DISPLAY_RATE_DEFAULT_SECOND = 100;

    /**
     * 広告自動更新の時間の保存用のファイル名
     */
    String B_RB_AD_RELOAD_FILE_NAME = "ADC_AD_RELOAD";

    /**
     * 広告自動更新の時間のデフォルト値
     */
    int B_RB_AD_RELOAD_DEFAULT_SECOND = 0;

    /**
     * バナー・レクタングル広告のinfomationリンク
     */
    String ADC_BANNER_INFO_URL = "https://info.ads.example/informationm/";

    /**
     * バナー・レクタングル広告のinfomationアイコン
     */
    String ADC_BANNER_INFO_IMAGE = "http://i.ads.example/adimage/info.png";

    /**
     * バナー・レクタングル広告のinfomationフルアイコン
     */
    String ADC_BANNER_INFO_IMAGE_L = "http://i.ads.example/adimage/info_l.png";

    /**
     * 座標からソートする時に使用する範囲の数字
     */
    int ADC_BANNER_SORT_RANGE_COUNT = 5;

    /**
     * バナー広告のhtmlタグ
     */
    String ADC_BANNER_HTML_JS = "<html>\n" +
            "<head>\n" +
            "<link rel=\"stylesheet\" type=\"text/css\" href=\"{0}\">\n" +
            "<script type=\"text/javascript\">\n" +
            "var chk_size = {1};\n" +
            "var chk_asp_name = \"{2}\";\n" +
            "var chk_os = \"android\";\n" +
            "</script>\n" +
            "<script type=\"text/javascript\" src=\"{3}\" charset=\"utf8\">\n" +
            "</script>\n" +
            "</head>\n" +
            "<body style=\"margin:0px;\">\n" +
            "<div style=\"margin: 0px ! important; overflow: hidden ! important; width: 100%; height: 100%;\">\n" +
            "{4}\n" +
            "</div>\n" +
            "</body>\n" +
            "</html>";

    /**
     * infomationアイコン付きバナー広告のhtmlタグ
     */
    String ADC_BANNER_HTML = "<html>\n" +
            "<head>\n" +
            "<link rel=\"stylesheet\" type=\"text/css\" href=\"{0}\">\n" +
            "<script type=\"text/javascript\">\n" +
            "var chk_size = {1};\n" +
            "var chk_asp_name = \"{2}\";\n" +
            "var chk_os = \"android\";\n" +
            "</script>\n" +
            "<script type=\"text/javascript\" src=\"{3}\" charset=\"utf8\">\n" +
            "</script>\n" +
            "</head>\n" +
            "<body style=\"margin:0px;\">\n" +
            "<div style=\"margin: 0px ! important; overflow: hidden ! important; width: 100%; height: 100%;\">\n" +
            "<div style=\"position:relative !important; right: 0 !important; top: 0 !important; display:block;\" id=\"informationicon\">\n" +
            "<p onclick=\"open_info();\" " +
            "style=\"cursor:help;display: block; margin: 0px ! important; padding: 0px ! important; position: absolute; right: 0px; top: 0px; width: 15.5px; height: 15.5px; background: transparent url({4}) no-repeat right" +
            " top; background-size: 15.5px 15.5px;\" id=\"adc_info_panel\"></p>\n" +
            "<a style=\"border:0px none;padding:0px;margin:0px;height:auto;-webkit-border-radius: 0px!important\" target=\"_blank\" href=\"{5}\"><p " +
            "style=\"cursor:help;display:none; margin:0px !important; padding:0px !important; position: absolute; right: 0; top: 0; width: 75px; height: 15.5px; background: url({6}) no-repeat right top;" +
            " background-size: 75px 15.5px;\" id=\"adc_info_panel_L\"></p></a>\n" +
            "</div>\n" +
            "<a href=\"{7}\" target=\"_blank\"><img src=\"{8}\"></a>\n" +
            "</div>\n" +
            "</body>\n" +
            "</html>";

    /**
     * Base64画像のデータURI書式
     */
    String ADC_BASE64_HTML_STRING = "data:image/{0};base64,{1}";

    /**
     * バナー広告用cssのURL
     */
    String ADC_CSS_URL = "https://i.ads.example/adimage/8ball.css";

    /**
     * バナー広告用JavaScriptのURL
     */
    String ACD_JS_URL = "https://i.ads.example/adimage/8ball.js";

    /**
     * Enum for PropertiesNumber
     */
    enum PropertiesNumberEnum {
        /**
         * The default entry has an empty suffix, so appending it to a base name leaves that name
         * unchanged. Declaration order fixes ordinal(), which is 0 here, and each OPTIONAL_FILEn
         * that follows has ordinal n.
         */
        DEFAULT(""),
        /**
         * Each optional entry carries its own number as a decimal string, so suffix and ordinal
         * agree: OPTIONAL_FILE1 has ordinal 1 and suffix "1", and OPTIONAL_FILE10 has ordinal 10
         * and suffix "10".
         */
        OPTIONAL_FILE1("1"),
        OPTIONAL_FILE2("2"),
        OPTIONAL_FILE3("3"),
        OPTIONAL_FILE4("4"),
        OPTIONAL_FILE5("5"),
        OPTIONAL_FILE6("6"),
        OPTIONAL_FILE7("7"),
        OPTIONAL_FILE8("8"),
        OPTIONAL_FILE9("9"),
        OPTIONAL_FILE10("10"),
        OPTIONAL_FILE11("11"),
        OPTIONAL_FILE12("12"),
        OPTIONAL_FILE13("13"),
        OPTIONAL_FILE14("14"),
        OPTIONAL_FILE15("15"),
        OPTIONAL_FILE16("16"),
        OPTIONAL_FILE17("17"),
        OPTIONAL_FILE18("18"),
        /**
         * This is the last entry, with suffix "19". Counting DEFAULT, values().length is 20, equal
         * to PROPERTIES_COUNT, so adding or removing an entry makes the two counts differ unless
         * that constant is changed as well.
         */
        OPTIONAL_FILE19("19");

        /**
         * The suffix is final and assigned once in the constructor, so each constant's suffix
         * stays the same for as long as the enum is loaded.
         */
        private final String suffix;

        /**
         * Enum constructors are implicitly private, so only the constant list above calls this
         * one, and each call passes a string literal.
         */
        PropertiesNumberEnum(String suffix) {
            this.suffix = suffix;
        }

        /**
         * Returns the suffix stored at construction. It is never null, because every constant
         * passes a literal. An empty string identifies DEFAULT, while any non-empty result is one
         * of "1" to "19".
         */
        public String getSuffix() {
            return suffix;
        }
    }
}
