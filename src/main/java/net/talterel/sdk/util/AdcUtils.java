/*
 * Static helpers for an ad SDK that all share one Context stored by setContext. They read
 * per-config settings from the app manifest's meta-data, where each key is a constant prefix
 * followed by the config's properties suffix, and build the user agent, display size and network
 * state. They also derive a device id that is cached in a static field and kept in a private
 * properties file. getEuid, getReuid, getCvCheckSum and getWebParameterString all build on that
 * id. The remaining helpers fetch the advertising id into static fields shared with IdfaThread,
 * rewrite URL query strings, decide package targeting and root checks from installed packages, and
 * turn banner bytes into a base64 string.
 */
package net.talterel.sdk.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Base64;
import android.view.Display;
import android.view.WindowManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import net.talterel.sdk.AdcConstants;
import net.talterel.sdk.config.AdcConfig;
import net.talterel.sdk.exception.AdcContextNullPointerException;
import net.talterel.sdk.exception.AdcSecurityException;
import net.talterel.sdk.exception.AdcXMLRequestErrorExcepsion;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ユーティリティクラス
 */
public final class AdcUtils implements AdcConstants {

    /**
     * タイトルバー描画定数
     */
    public enum ADC_TITLEBAR_TYPE {
        /**
         * value() returns an explicit int code rather than ordinal(), so NONE, STRING and
         * STRING_WITH_ICON keep the codes 0, 1 and 2 even if the constants are reordered.
         */
        NONE(0), STRING(1), STRING_WITH_ICON(2);
        private final int value;

        private ADC_TITLEBAR_TYPE(final int value) {
            this.value = value;
        }

        public int value() {
            return this.value;
        }
    }

    /** コンテキスト */
    private static Context context;

    /**
     * コンテキストの設定.
     *
     * @param context コンテキスト
     */
    public static void setContext(Context context) {
        // Kept in a static field that every helper here reads, so a later call replaces the
        // context for all callers at once.
        AdcUtils.context = context;
    }

    /**
     * コンテキストの取得.
     *
     * @return コンテキスト
     */
    public static Context getContext() {
        return context;
    }

    /**
     * ユーザーエージェント作成.
     *
     * @return ユーザーエージェント
     */
    public static String getUserAgent() {
        // Fails with the SDK's own exception when setContext has not been called, instead of a
        // NullPointerException deep inside the resource lookup.
        if (context == null) {
            throw new AdcContextNullPointerException();
        }
        String lang = context.getResources().getConfiguration().locale.getLanguage();
        // SDK_USER_AGENT is a MessageFormat pattern with positional arguments: {0} is the OS
        // release, {1} the model, {2} the device name and {3} the language code of the current
        // locale, such as "ja".
        MessageFormat format = new MessageFormat(SDK_USER_AGENT);
        return format.format(new String[] {Build.VERSION.RELEASE, Build.MODEL, Build.DEVICE, lang });
    }

    /**
     * AndroidManifest.xmlからメディアID取得.
     *
     * @param config 定数設定
     *
     * @return メディアＩＤ
     */
    public static String getAppMediaId(final AdcConfig config) {
        if (context == null) {
            throw new AdcContextNullPointerException();
        }
        ApplicationInfo info;
        try {
            // GET_META_DATA is needed here, because without that flag the returned ApplicationInfo
            // does not carry the manifest meta-data bundle.
            info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            AdcLog.error("getAppMediaId[" + config.getPropertiesSuffix() + "] faild. ", e);
            return null;
        }
        // The key is META_SITE_ID followed by the config's suffix, so several configs can keep
        // separate ids in one manifest. For example, suffix "_2" reads META_SITE_ID + "_2".
        StringBuffer key = new StringBuffer(META_SITE_ID);
        key.append(config.getPropertiesSuffix());
        AdcLog.verbose("mediaId:" + key.toString());
        // The value goes through toString, so a numeric meta-data value comes back as its decimal
        // text rather than as a number.
        return info.metaData.get(key.toString()).toString();
    }

    /**
     * AndroidManifest.xmlからメディアキー取得.
     * @param config 定数設定
     * @return メディアキー
     */
    public static String getAppMediaKey(final AdcConfig config) {
        if (context == null) {
            throw new AdcContextNullPointerException();
        }
        ApplicationInfo info;
        try {
            info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            AdcLog.error("getAppMediaKey[" + config.getPropertiesSuffix() + "] faild. ", e);
            return null;
        }
        // Same lookup as getAppMediaId, but the key prefix is META_SITE_KEY.
        StringBuffer key = new StringBuffer(META_SITE_KEY);
        key.append(config.getPropertiesSuffix());
        AdcLog.verbose("mediaKey:" + key.toString());
        return info.metaData.get(key.toString()).toString();
    }

    /**
     * AndroidManifest.xmlから中間リスト行数取得.
     *
     * @param config ADC定数
     *
     * @return 中間リスト行数
     */
    public static int getAppListCount(final AdcConfig config) {
        if (context == null) {
            throw new AdcContextNullPointerException();
        }
        ApplicationInfo info;
        try {
            info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            AdcLog.error("getAppListCount[" + config.getPropertiesSuffix() + "] faild. ", e);
            // A failed package lookup gives the same DEFAULT_LIST_COUNT as a missing key, so
            // callers always receive a usable count.
            return DEFAULT_LIST_COUNT;
        }
        StringBuffer key = new StringBuffer(LIST_COUNT);
        key.append(config.getPropertiesSuffix());
        AdcLog.verbose("LIST_COUNT:" + key.toString());
        // A null meta-data bundle and a missing key both give DEFAULT_LIST_COUNT. A present value
        // is parsed from its text, so an integer 10 and a string "10" both give 10.
        Object value = info.metaData == null ? null : info.metaData.get(key.toString());
        return value == null ? DEFAULT_LIST_COUNT : new Integer(value.toString());

    }


    /**
     * AndroidManifest.xmlから コンバージョンセンサーからの通信間隔を取得.
     *
     * @return コンバージョンの通信間隔
     */
    public static int getConversionTimterInterval() {
        if (context == null) {
            throw new AdcContextNullPointerException();
        }
        ApplicationInfo info;
        try {
            info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            AdcLog.error("getConversionTimterInterval faild. ", e);
            return DEFAULT_CONVERSION_TIMER_INTERVAL;
        }
        // This key has no config suffix, so one interval applies to the whole app whichever config
        // is in use.
        Object value = info.metaData == null ? null : info.metaData.get(CONVERSION_TIMER_INTERVAL);
        return value == null ? DEFAULT_CONVERSION_TIMER_INTERVAL : new Integer(value.toString());

    }

    /**
     * AndroidManifest.xmlからインストール済みリスト表示有無取得.
     *
     * @param config ADC定数
     *
     * @return true:インストール済みリスト表示 false:未表示
     */
    public static boolean useInstalledListItem(final AdcConfig config) {
        if (context == null) {
            throw new AdcContextNullPointerException();
        }
        ApplicationInfo info;
        try {
            info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            AdcLog.error("useInstalledListItem[" + config.getPropertiesSuffix() + "] faild. ", e);
            return false;
        }
        StringBuffer key = new StringBuffer(USE_INSTALLED_LIST_ITEM);
        key.append(config.getPropertiesSuffix());
        AdcLog.verbose("USE_INSTALLED_LIST_ITEM:" + key.toString());
        Object value = info.metaData == null ? null : info.metaData.get(key.toString());
        // new Boolean(String) is true only for "true", ignoring case. A manifest boolean prints as
        // "true" or "false", and any other text, such as "1", gives false.
        return value == null ? false : new Boolean(value.toString());

    }

    /**
     * AndroidManifest.xmlからゲージポイント表示有無取得.
     *
     * @param config ADC定数設定
     *
     * @return true:ゲージポイント表示 false:未表示
     */
    public static boolean usePointDisplayItem(final AdcConfig config) {
        if (context == null) {
            throw new AdcContextNullPointerException();
        }
        ApplicationInfo info;
        try {
            info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            AdcLog.error("usePointDisplayItem[" + config.getPropertiesSuffix() + "] faild. ", e);
            return false;
        }
        StringBuffer key = new StringBuffer(USE_POINT_DISPLAY_ITEM);
        key.append(config.getPropertiesSuffix());
        AdcLog.verbose("USE_POINT_DISPLAY_ITEM:" + key.toString());
        Object value = info.metaData == null ? null : info.metaData.get(key.toString());
        // Same parsing as useInstalledListItem: only the text "true" in any case turns the display
        // on, and a missing key leaves it off.
        return value == null ? false : new Boolean(value.toString());

    }
    /**
     * AndroidManifest.xmlから インストール済みリスト表示中間リストURL取得.
     *
     * @param config ADC定数
     * @return インストール済みリスト表示中間リストURL
     */
    public static String getInstalledListItemUrl(final AdcConfig config) {
        if (context == null) {
            throw new AdcContextNullPointerException();
        }
        ApplicationInfo info;
        try {
            info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            AdcLog.error("getInstalledListItemUrl[" + config.getPropertiesSuffix() + "] faild. ", e);
            return null;
        }
        // The key is INSTALLED_LIST_ITEM_URL plus the config suffix. The value is returned through
        // toString, as in getAppMediaId.
        StringBuffer key = new StringBuffer(INSTALLED_LIST_ITEM_URL);
        key.append(config.getPropertiesSuffix());
        AdcLog.verbose("INSTALLED_LIST_ITEM_URL:" + key.toString());
        return info.metaData.get(key.toString()).toString();

    }

    /**
     * AndroidManifest.xmlからアプリバージョン取得.
     *
     * @return アプリバージョン
     */
    public static String getAppVersionName() {
        if (context == null) {
            throw new AdcContextNullPointerException();
        }
        PackageManager pm = context.getPackageManager();
        // Starts as an empty string, so a failed package lookup returns "" rather than null.
        String versionName = "";
        try {
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            AdcLog.error("getVersionName faild. ", e);
        }
        return versionName;

    }

    /** Device ID */
    private static String deviceId = "";

    /**
     * Euid取得.
     *
     * @return euid
     */
    public static synchronized String getEuid() {
        // Encodes the bytes of the device id (platform default charset) with Adc64. The first call
        // in a process may create and persist that id through getDeviceId.
        String euid = Adc64.encode(getDeviceId().getBytes());
        AdcLog.verbose("after:" + euid);
        return euid;
    }

    /**
     * device ID取得.
     *  1. 保持済みのIDがあればそのまま返却
     *  2. 保存済みの乱数IDがあればmd5化したものを返却
     *  3. なければUUIDを生成して保存し、md5化したものを返却
     * @return device ID
     */
    private static synchronized String getDeviceId() {

        String resultDeviceId = "";
        // After the first call the id is cached in the static field, so the private file is read
        // or written at most once per process while the id stays non-empty.
        if (deviceId != null && deviceId.length() > 0) {
            AdcLog.verbose("deviceID: " + deviceId);
            return deviceId;
        }

        // UUID設定
        String randomDeviceId = loadRandomDeviceId();

        // loadRandomDeviceId returns the MD5 of the stored raw UUID, or "" when there is no file
        // or it could not be read. Either way, this branch sees the already-hashed form.
        if (StringUtils.isEmpty(randomDeviceId)) {
            // Device ID未保存 → 生成＆保存
            randomDeviceId = "";
            // The raw UUID is saved, and its hash is what gets returned. A fresh run and a later
            // run that loads the file therefore both yield md5(u) for the same UUID u.
            resultDeviceId = UUID.randomUUID().toString();
            AdcLog.verbose("UID is UUID[CREATE]: " + resultDeviceId);
            saveRondomDeviceId(resultDeviceId);

            // md5ハッシュ化
            try {
                // If MD5 is unavailable, resultDeviceId stays the raw UUID. The load path behaves
                // the same way, so both paths still agree.
                resultDeviceId = AdcEncryptor.md5(resultDeviceId);
            } catch (NoSuchAlgorithmException e) {
                AdcLog.verbose("UUID md5 error.");
            }
        } else {
            // Device ID取得
            AdcLog.verbose("UID is UUID[GET]: " + randomDeviceId);
            resultDeviceId = randomDeviceId;
        }

        // Cached even if saving failed, so the id stays stable for the rest of this process. A new
        // UUID is generated in the next process when no file exists.
        deviceId = resultDeviceId;
        AdcLog.verbose("deviceID: " + deviceId);
        return deviceId;
    }

    /**
     * 乱数ID保存.
     *
     * @param randomDeviceId 乱数ID
     */
    private static synchronized void saveRondomDeviceId(String randomDeviceId) {

        // A null or empty id is ignored, so the file is never written without a value.
        if (randomDeviceId != null && randomDeviceId.length() > 0) {
            FileOutputStream fos = null;
            try {
                Properties props = new Properties();
                props.setProperty("random_device_id", randomDeviceId);
                // MODE_PRIVATE replaces any earlier file in the app's private storage.
                // Properties.store writes a comment header and the single random_device_id entry.
                fos = context.openFileOutput(FILE_RANDOM_DEVICE_ID, Context.MODE_PRIVATE);
                props.store(fos, "Random Device ID");
            } catch (FileNotFoundException e) {
                AdcLog.warn("saveRandomDeviceId failed. file '__TALTEREL_RANDOM_DEVICE_ID__' not found.");
            } catch (IOException e) {
                AdcLog.error("saveRandomDeviceId failed. " + e.getMessage());
            } finally {
                try {
                    // A failure to close is ignored. The value has already been handed to the
                    // stream, and the verbose log below runs either way.
                    if (fos != null) { fos.close(); }
                } catch (IOException e) {
                    // 何もしない
                }
            }
            AdcLog.verbose("save: random_device_id:" + randomDeviceId);
        }
    }

    /**
     * 乱数ID読み込み.
     *
     * @return 乱数ID(未設定時は空文字を返す。)
     */
    private static synchronized String loadRandomDeviceId() {

        String randomDeviceId = "";
        FileInputStream fis = null;
        try {
            Properties props = new Properties();
            fis = context.openFileInput(FILE_RANDOM_DEVICE_ID);
            props.load(fis);
            // A file without the random_device_id entry yields "", which the caller treats as no
            // saved id.
            randomDeviceId = props.getProperty("random_device_id", "");
        } catch (FileNotFoundException e) {
            AdcLog.verbose("loadRandomDeviceId failed. "
                    + "file '__TALTEREL_RANDOM_DEVICE_ID__' not found.");
        } catch (IOException e) {
            AdcLog.error("loadRandomDeviceId failed. " + e.getMessage());
        } finally {
            try {
                if (fis != null) { fis.close(); }
            } catch (IOException e) {
                // 何もしない
            }
        }
        if (randomDeviceId == null) {
            randomDeviceId = "";
        }
        AdcLog.verbose("load1: random_device_id:" + randomDeviceId);
        // Only a non-empty value is hashed. The raw UUID is kept in the file, and callers only
        // ever receive md5 of it, or the raw value if MD5 is unavailable.
        if (!StringUtils.isEmpty(randomDeviceId)) {
            try {
                randomDeviceId = AdcEncryptor.md5(randomDeviceId);
            } catch (NoSuchAlgorithmException e) {
                AdcLog.verbose("md5 error");
            }
            AdcLog.verbose("load2 after: random_device_id:" + randomDeviceId);
        }

        return randomDeviceId;

    }

    /**
     * Reuid取得.
     *
     * @return reuid
     */
    public static synchronized String getReuid() {
        String euid;
        String reuid = null;
        // Starts from getDeviceId, not getEuid, and repeats the Adc64 step below, so the input to
        // desEncrypt equals the value getEuid returns.
        euid = getDeviceId();

        // An empty device id gives "" without attempting encryption. If desEncrypt throws
        // GeneralSecurityException, reuid stays null and null is returned.
        if (euid.length() <= 0) {
            reuid = "";
        } else {
            try {
                euid = Adc64.encode(euid.getBytes());
                reuid = AdcEncryptor.desEncrypt(euid);
            } catch (GeneralSecurityException e) {
                AdcLog.error("getDeviceId failed. " + e.getMessage());
            }
        }
        return reuid;
    }

    /**
     * MD5チェックサム取得.
     *
     * @param article 記事
     * @param config 定数
     *
     * @return MD5チェックサム
     * @throws NoSuchAlgorithmException 暗号化エラー
     */
    public static String getCvCheckSum(final String article, final AdcConfig config)
            throws NoSuchAlgorithmException {
        String stA = "e56";
        String stB = "8ac";
        // The digest covers the literal prefix, media id, article, euid, reuid, media key and
        // literal suffix in exactly this order, so changing any part or the order changes the
        // result. Java concatenation turns a null piece, such as a null reuid, into the text
        // "null".
        String value = stA + getAppMediaId(config) + article + getEuid() + getReuid()
                + getAppMediaKey(config) + stB;
        return AdcEncryptor.md5(value);
    }


    /**
     * 指定されたパッケージ名のインストール有無.
     *
     * @param packageName パッケージ名
     *
     * @return true:インストール済み false:未インストール
     */
    public static boolean isPackageInstalled(final String packageName) {
        if (context == null) {
            throw new AdcContextNullPointerException();
        }
        PackageManager pm = context.getPackageManager();
        boolean installed = false;
        try {
            // Flag 0 is enough, since only whether the lookup succeeds matters.
            // NameNotFoundException is the not-installed signal, not an error.
            pm.getApplicationInfo(packageName, 0);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }


    /**
     * ネットワークの接続有無を能動的に検査する.
     *
     * @return true:接続可能 false:接続不可
     */
    public static boolean isNextworkConnected() {
        ConnectivityManager manager = (ConnectivityManager)
                getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Having no connectivity service or no active network both count as not connected.
        // Otherwise the result is isConnected of the active network only.
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (info == null) {
            return false;
        }
        return info.isConnected();
    }
    /**
     * baseurlにキー、値のセットを追加.
     * @param baseUrl ベースurl
     * @param appendKey 差し込み対象のキー
     * @param appendValue 差し込み対象の値
     * @return 変更されたurl
     */
    public static String addUrlParam(final String baseUrl, final String appendKey,
            final String appendValue) {

        // A null value returns the URL untouched. An empty value still appends "key=".
        if (appendValue == null) {
            return baseUrl;
        }
        // The prefix is rebuilt only from scheme, host, optional port and path. The query string
        // is reassembled separately below.
        MessageFormat urlFormat = new MessageFormat("{0}://{1}{2}{3}");

        URL url = null;
        try {
            url = new URL(baseUrl);
        } catch (MalformedURLException e) {
            AdcLog.error("addUrlParam error:", e);
            // An unparseable URL is logged and returned unchanged, so callers never get null back
            // from here.
            return baseUrl;
        }
        String base = null;
        if (url.getPort() == -1) {
            base = urlFormat.format(new String[] { url.getProtocol(), url.getHost(), "",
                    url.getPath() });
        } else {
            base = urlFormat.format(new String[] { url.getProtocol(), url.getHost(), ":" + new Integer(
                    url.getPort()).toString(), url.getPath() });
        }
        StringBuffer buf = new StringBuffer(base);
        String query = url.getQuery();
        if (!StringUtils.isEmpty(query)) {
            // Splitting only happens when a query exists. A URL without one goes to the else
            // branch, which starts a new query.
            String[] params = query.split("&");
            LinkedHashMap<String, String> paramMap = new LinkedHashMap<String, String>();
            for (int i = 0; i < params.length; i++) {
                // 値なしのパラメータや値中の'='も保持する
                String[] str = params[i].split("=", 2);
                paramMap.put(str[0], str.length > 1 ? str[1] : "");
            }
            // The LinkedHashMap keeps the original parameter order. If appendKey already exists,
            // its value is replaced in place; otherwise it is added last. Only the appended value
            // is URL-encoded (a space becomes "+"), and existing values are copied as they were.
            paramMap.put(appendKey, URLEncoder.encode(appendValue));
            MessageFormat format = new MessageFormat("{0}{1}={2}");
            Iterator<Map.Entry<String, String>> entryIte = paramMap.entrySet().iterator();
            StringBuffer paramsBuf = new StringBuffer();
            while (entryIte.hasNext()) {
                Map.Entry<String, String> obj = entryIte.next();
                if (StringUtils.isEmpty(paramsBuf.toString())) {
                    paramsBuf.append(format.format(new String[] {"?", obj.getKey(), obj.getValue() }));
                } else {
                    paramsBuf.append(format.format(new String[] {"&", obj.getKey(), obj.getValue() }));
                }
            }
            buf.append(paramsBuf.toString());
        } else {
            MessageFormat format = new MessageFormat("?{0}={1}");
            buf.append(format.format(new String[] {appendKey, URLEncoder.encode(appendValue) }));
        }
        return buf.toString();

    }

    /**
     * ルート権限パッケージ.
     */
    private static String[] rootPackageList = new String[] {
        "com.noshufou.android.su",
        "android.tether",
        "com.keramidas.TitaniumBackup",
        "com.koushikdutta.rommanager.license",
        "net.szym.barnacle",
        "com.z4mod.z4root"

        };


    /**
     * ルートチェック.
     *
     * @throws AdcSecurityException ルート権限あり
     */
    public static void checkSecurity() throws AdcSecurityException {
        // Checks the listed packages in order and throws on the first one that is installed. If
        // none is installed the method returns normally. isPackageInstalled throws
        // AdcContextNullPointerException when no context is set.
        for (int i = 0; i < rootPackageList.length; i++) {
            String packageName = rootPackageList[i];

            AdcLog.verbose("check root package:" + packageName);
            if (isPackageInstalled(packageName)) {
                throw new AdcSecurityException("talterel security error.");
            }
        }
    }

    /**
     * 配信の可否をチェック
     * ストア名のパッケージがインストール済みか否かで判断する
     *
     * @param storePackageName ストア名
     * @return true インストール済み false 未インストール
     */
    public static boolean canDeliveredAdData(final String storePackageName) {

        // A null or empty store name means there is no store restriction, so delivery is allowed.
        if (StringUtils.isEmpty(storePackageName)) {
            return true;
        }

        AdcLog.verbose("check deliverred:" + storePackageName);

        // インストール済みアプリのログ出力(ログレベルチェック)
        if (ADC_LOG_LEVEL == AdcLog.LOG_LEVEL.VERBOSE.level()) {
            // Runs only when ADC_LOG_LEVEL is verbose. It logs every activity that answers
            // ACTION_MAIN, sorted by display name, and has no effect on the result.
            PackageManager pm = context.getPackageManager();
            final Intent mainIntent = new Intent(Intent.ACTION_MAIN);
            List<ResolveInfo> apps = pm.queryIntentActivities(mainIntent, 0);
            Collections.sort(apps, new ResolveInfo.DisplayNameComparator(pm));
            for (ResolveInfo resolveInfo : apps) {
                final String appName = resolveInfo.loadLabel(pm).toString();
                final String ac = resolveInfo.activityInfo.packageName;
                AdcLog.verbose("appName:" + appName + ":package:" + ac + ":storePackageName:"
                        + storePackageName);
            }
        }

        // The result depends only on whether the named store package is installed.
        if (isPackageInstalled(storePackageName)) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Web関係でAPIリクエスト用パラメータの取得
     * 管理用ID(_site)とeuid(_euid)をdesで暗号化し、_recwrとして返す
     *
     * @return Web関係で使用するAPIリクエスト用パラメータ
     */
    public static String getWebParameterString(AdcConfig config) {

        StringBuffer param = new StringBuffer();

        // The plain "_site=<media id>&_euid=<euid>" string is encrypted as a whole, so neither
        // value is sent in clear. Because getEuid runs here, this may create the device id.
        MessageFormat paramformat = new MessageFormat("_site={0}&_euid={1}");
        param.append(paramformat.format(new String[] {getAppMediaId(config), getEuid() }));

        MessageFormat format = new MessageFormat("_recwr={0}");
        // Starts empty, so an encryption failure still returns "_recwr=" with an empty value
        // instead of throwing.
        String recwr = "";
        try {
            recwr = AdcEncryptor.desEncryptWeb(param.toString());
        } catch (GeneralSecurityException e) {
            AdcLog.error("desEncryptWeb failed. " + e.getMessage());
        }
        return format.format(new String[] {recwr});
    }

    /**
     * IDFA保存.
     */
    private static String idfa = null;

    /**
     * IDFA保存(シリアル).
     */
    private static String idfaRaw = null;

    /**
     * 画像バイナリ:JPEGのマジックナンバー.
     */
    private static final long jpeg = -11258999068426240l;

    /**
     * 画像バイナリ:pngのマジックナンバー.
     */
    private static final long png = -8552249625308161526l;

    /**
     * 画像バイナリ:gifのマジックナンバー.
     */
    private static final long gif = 5136713815806705664l;

    /**
     * 画像バイナリ:tiffのマジックナンバー.
     */
    private static final long tiff1 = 5280752038068617216l;

    /**
     * 画像バイナリ:tiffのマジックナンバー.
     */
    private static final long tiff2 = 5570108314127171584l;

    /**
     * 画像バイナリ:bmpのマジックナンバー.
     */
    private static final long bmp = 4777474779709964288l;

    /**
     * 画像バイナリ:picのマジックナンバー.
     */
    private static final long pic = 5785228863613173760l;

    /**
     * バイナリフォーマットタイプ.
     */
    private enum BannerFormatType {
        /**
         * UNKNOWN is returned both for input shorter than eight bytes and for bytes that match
         * none of the signatures.
         */
        JPEG, PNG, GIF, TIFF, BMP, PICT, UNKNOWN
    }

    /**
     * IDFAスレッド.
     */
    static final class IdfaThread implements Runnable {


        /**
         * {@inheritDoc}
         */
        @Override
        public void run() {
            // The background counterpart of getIDFA's off-UI-thread branch. It writes the shared
            // static idfa (the MD5 of the id) and idfaRaw (the id itself). With limit ad tracking
            // on, it leaves their earlier values unchanged, and any exception is only logged.
            try {
                AdvertisingIdClient.Info adInfo =
                        AdvertisingIdClient.getAdvertisingIdInfo(AdcUtils.getContext());
                if (!adInfo.isLimitAdTrackingEnabled()) {
                    AdcLog.verbose("AdvertisingId:" + adInfo.getId());
                    idfa = AdcEncryptor.md5(adInfo.getId());
                    idfaRaw = adInfo.getId();
                }
            } catch (Exception e) {
                AdcLog.debug(e.toString());
            }
        }
    }
    /**
     * 呼び出し元のスレッドが、UIスレッドか否か.
     * @return true->UIスレッド false->UIスレッド以外
     */
    public static boolean isCurrent() {
        // The main looper's thread is the UI thread, so this compares the caller against it. A
        // context must already be set.
        return Thread.currentThread().equals(getContext().getMainLooper().getThread());
    }

    /**
     * IDFA返却.
     * @return idfa
     */
    public static String getIDFA() {
        AdcLog.verbose("getIDFA start." + isCurrent());

        // getAdvertisingIdInfo blocks and is refused on the main thread, so a UI-thread call
        // starts IdfaThread and returns whatever idfa holds right now. That is null on the first
        // call, until the thread finishes.
        if (isCurrent()) {
            AdcLog.verbose("UIスレッドからの呼び出し");
            Thread t = new Thread(new IdfaThread());
            t.start();
        } else {
            AdcLog.verbose("別スレッドからの呼び出し");
            try {
                // Off the UI thread the call blocks until the id arrives, so the returned idfa
                // reflects this fetch. Each listed failure returns null even when an earlier call
                // had set idfa, and the stored fields are left as they were.
                AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(getContext());
                if (!adInfo.isLimitAdTrackingEnabled()) {
                    AdcLog.verbose("AdvertisingId Nomain:" + adInfo.getId());
                    idfa = AdcEncryptor.md5(adInfo.getId());
                    idfaRaw = adInfo.getId();
                }
            } catch (IllegalStateException e) {
                AdcLog.debug(e.toString());
                return null;
            } catch (GooglePlayServicesRepairableException e) {
                AdcLog.debug(e.toString());
                return null;
            } catch (IOException e) {
                AdcLog.debug(e.toString());
                return null;
            } catch (GooglePlayServicesNotAvailableException e) {
                AdcLog.debug(e.toString());
                return null;
            } catch (NoSuchAlgorithmException e) {
                AdcLog.debug(e.toString());
                return null;
            }

        }
        // With limit ad tracking enabled, neither branch updates idfa, so the previously cached
        // value, or null, is returned.
        return idfa;
    }

    /**
     * IDFA取得.
     * @return idfa
     */
    public static String getIDFARaw() {
        // Returns the unhashed id that was stored alongside idfa. It stays null until some fetch
        // succeeds with tracking allowed.
        return idfaRaw;
    }


    /**
     * 画面サイズ取得.
     * API Level 13まで：display.getWidth()、display.getHeight()を使う
     * API Level 14以降：display.getSize(size)を使う
     * @return size(x,y)
     */
    public static Point getDisplaySize() {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        Point size = new Point(0, 0);
        // HONEYCOMB_MR2 is API level 13, so a strictly greater SDK_INT selects the getSize path on
        // API 14 and above.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
            // API Level 14以降の処理
            disp.getSize(size);
            AdcLog.verbose("API Level 14以降:x:" + size.x + ",y:" + size.y);
        } else {
            // API Level 13までの処理
            size = new Point(disp.getWidth(), disp.getHeight());
            AdcLog.verbose("API Level 13まで:x:" + size.x + ",y:" + size.y);
        }
        return size;
    }

    /**
     * パッケージターゲティング条件ＯＫか否か.
     * trueなら表示
     * falseなら非表示
     * @param jsonObject 該当記事
     * @return true:表示 false:非表示
     * @throws AdcXMLRequestErrorExcepsion
     * @throws JSONException
     * @throws IllegalBlockSizeException
     * @throws NoSuchPaddingException
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeyException
     * @throws BadPaddingException
     */
    public static boolean checkPackageTargeting(JSONObject jsonObject)
            throws AdcXMLRequestErrorExcepsion, JSONException,
            InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException,
            IllegalBlockSizeException, BadPaddingException {

        // An article without app_target has no package restriction and is shown.
        // getString("article_id") sits outside the try, so a missing id throws JSONException
        // directly rather than the wrapped exception.
        if (!jsonObject.has("app_target")) {
            AdcLog.verbose("app_target なし:[" + jsonObject.getString("article_id") + "]");
            return true;
        }
        boolean conditionAND = true;

        try {
            JSONObject appTargetObject = jsonObject.getJSONObject("app_target");

            // Only type 1 switches to OR, and any other number keeps AND. A missing type makes
            // getInt throw, which is wrapped as AdcXMLRequestErrorExcepsion below.
            if (appTargetObject.getInt("type") == 1) {
                // 0:AND条件(デフォルト), 1：OR条件
                conditionAND = false;
            }

            JSONArray appSearcherArray = appTargetObject.getJSONArray("app_searcher");
            // For example, with AND and groups [[A,B],[C]]: A is not installed but B is, so the
            // first group passes; C is not installed, so false is returned. With OR, the same
            // input returns true at the first group.
            for (int i = 0; i < appSearcherArray.length(); i++) {
                // 入れ子にある配列(groupの部分）で条件判定する。
                // group内のパッケージが1つでもインストール済みならそのgroupはtrue
                JSONArray array = appSearcherArray.getJSONArray(i);
                boolean isInstall = false;
                AdcLog.verbose("-----------------");
                for (int j = 0; j < array.length(); j++) {
                    String encPackageName = array.getString(j);
                    // Each entry is an encrypted package name. Decryption errors are not caught
                    // here and propagate as the declared security exceptions.
                    String packageName = AdcEncryptor.desDecryptWeb(encPackageName);
                    AdcLog.verbose("encPackageName:[" + encPackageName + "]");
                    AdcLog.verbose("packageName:[" + packageName + "]");
                    if (isPackageInstalled(packageName)) {
                        AdcLog.verbose(packageName + "はインストール済み");
                        isInstall = true;
                        break;
                    }
                    AdcLog.verbose(packageName + "は未インストール");
                }
                // Stops early as soon as the outcome is certain: one installed group settles OR as
                // true, and one missing group settles AND as false.
                if (isInstall && !conditionAND) {
                    AdcLog.verbose("OR条件でインストール済み:["
                            + jsonObject.getString("article_id") + "]["
                            + jsonObject.optString("app_searcher"));
                    return true;
                } else if (!isInstall && conditionAND) {
                    AdcLog.verbose("And条件で未インストール:["
                            + jsonObject.getString("article_id") + "]["
                            + jsonObject.optString("app_searcher"));
                    return false;
                }
            }

        } catch (JSONException e) {
            AdcLog.error("checkPackageTargeting exception", e);
            // Malformed app_target content surfaces as the SDK's request error, with the
            // JSONException as cause.
            throw new AdcXMLRequestErrorExcepsion(e);
        }

        // Reaching here means no early exit. For OR, no group matched, which includes an empty
        // app_searcher, so the result is false. For AND, every group matched, or there were none,
        // so the result is true.
        if (!conditionAND) {
            AdcLog.verbose("OR 条件で未インストール:["
                    + jsonObject.getString("article_id") + "]["
                    + jsonObject.optString("app_searcher"));
            return false;
        } else {
            AdcLog.verbose("And条件でインストール済み:["
                    + jsonObject.getString("article_id") + "]["
                    + jsonObject.optString("app_searcher"));
            return true;
        }
    }

    /**
     * バイナリ配列から画像フォーマットを判定.
     *
     *
     * @param b バイナリ配列
     *
     * @return バナーフォーマットタイプ
     */
    private static BannerFormatType getFormat(final byte[] b) {
        // A signature is read from a full eight-byte word, so shorter input cannot be classified.
        if (b.length < 8) {
            return BannerFormatType.UNKNOWN;
        }
        // Packs the first eight bytes big-endian, so b[0] becomes the top byte. b[0] is not
        // masked, but the sign-extended bits are shifted out above bit 63, so they do not affect
        // the word.
        long data = ((long) b[0]) << 56
                | ((long) b[1] & 0xFF) << 48
                | ((long) b[2] & 0xFF) << 40
                | ((long) b[3] & 0xFF) << 32
                | ((long) b[4] & 0xFF) << 24
                | ((long) b[5] & 0xFF) << 16
                | ((long) b[6] & 0xFF) << 8
                | ((long) b[7] & 0xFF) << 0;
        // Each check keeps only that format's signature bits with a mask and compares the result
        // against the stored constant. The checks run in this order and the first match wins.
        if ((data & 0xFFD8000000000000l) == jpeg) {
            return BannerFormatType.JPEG;
        }
        if ((data & 0x89504E470D0A1A0Al) == png) {
            return BannerFormatType.PNG;
        }
        if ((data & 0x4749460000000000l) == gif) {
            return BannerFormatType.GIF;
        }
        // TIFF is accepted when either of the two masked signatures matches.
        if (((data & 0x4949000000000000l) == tiff1)
                || ((data & 0x4D4D000000000000l) == tiff2)) {
            return BannerFormatType.TIFF;
        }
        if ((data & 0x424D000000000000l) == bmp) {
            return BannerFormatType.BMP;
        }
        if ((data & 0x5049430000000000l) == pic) {
            return BannerFormatType.PICT;
        }
        return BannerFormatType.UNKNOWN;
    }


    /**
     *ビットマップを、data:image/jpeg;base64,などの形式にして返す.
     *ただし、gifの場合は、バナーのバイト配列を直接使用する。
     *
     * @param bitmapbyte バナーのバイトデータ
     * @param urlsuffix URLの末尾
     * @return 文字列化されたビットマップ
     */
    public static String bitmapToBase64String(byte[] bitmapbyte, String urlsuffix) {

        AdcLog.verbose("#### URL SUFFIX:" + urlsuffix);
        // A null byte array or suffix gives null rather than a string.
        if (bitmapbyte == null || urlsuffix == null) {
            return null;
        }
        Bitmap.CompressFormat format = null;
        String headerType = null;
        // The suffix is compared case-insensitively, so "PNG" and "Jpg" are accepted. "jpg" and
        // "jpeg" both produce the header type "jpeg".
        if (urlsuffix.toLowerCase().equals("png")) {
            format = Bitmap.CompressFormat.PNG;
            headerType = "png";
        } else if (urlsuffix.toLowerCase().equals("jpeg") || urlsuffix.toLowerCase().equals("jpg")) {
            format = Bitmap.CompressFormat.JPEG;
            headerType = "jpeg";
        } else if (urlsuffix.toLowerCase().equals("gif")) {
            headerType = "gif";
        } else {
            // gif , jpeg, png以外はNULLリターン
            return null;
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        byte[] bytes = null;
        // JPEG and PNG bytes are decoded and recompressed at quality 100. Bytes that cannot be
        // decoded return null. GIF bytes are used unchanged, since Bitmap.CompressFormat offers no
        // GIF output.
        if (headerType.equals("jpeg") || headerType.equals("png")) {
            // jpeg,pngはもう1度圧縮する
            Bitmap bmp = BitmapFactory.decodeByteArray(bitmapbyte, 0, bitmapbyte.length);
            if (bmp == null) {
                return null;
            }
            bmp.compress(format, 100, baos);
            bytes = baos.toByteArray();
        } else {
            // gifは何もせずに返す
            bytes = bitmapbyte;
        }

        AdcLog.verbose("#### URL SUFFIX END:" + urlsuffix);
        // ADC_BASE64_HTML_STRING receives the header type as {0} and the base64 text as {1}.
        // NO_WRAP keeps the encoded data on a single line with no line breaks.
        MessageFormat messageformat = new MessageFormat(ADC_BASE64_HTML_STRING);
        return messageformat.format(new String[] {headerType, Base64.encodeToString(bytes, Base64.NO_WRAP) });

    }

}
