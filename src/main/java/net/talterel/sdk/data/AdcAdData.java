package net.talterel.sdk.data;

import java.io.Serializable;
import java.util.EnumSet;

import org.json.JSONArray;

/**
 * アプリリスト情報.
 */
public final class AdcAdData implements Serializable {

    /** serialID. */
    private static final long serialVersionUID = 1236134663272621814L;

    /**
     * 各インタースティシャル保持状態.
     */
    public enum AdcInterstitialState {
        /** 無し */
        ADC_INTERSTITIAL_HAS_NONE,
        /** 縦のみ */
        ADC_INTERSTITIAL_HAS_PORTRAIT,
        /** 横のみ */
        ADC_INTERSTITIAL_HAS_LANDSCAPE,
        /** 縦横 */
        ADC_INTERSTITIAL_HAS_BOTH;
    }

    /** 記事ID. */
    private String articleId = null;

    /** アプリID. */
    private String appId = null;

    /** マーケットID. */
    private String marketId = null;

    /** タイトル. */
    private String title = null;

    /** 説明文. */
    private String description = null;

    /** 詳細説明文. */
    private String detail = null;

    /** CV条件. */
    private String cvCondition = null;

    /** リンクURL. */
    private String linkUrl = null;

    /** マーケット名称. */
    private String marketName = null;

    /** アプリタイプ. */
    private String type = null;

    /** 画像アイコンURL. */
    private String imageIcon = null;

    /** 画像アイコン144×144URL. */
    private String imageIcon144 = null;

    /** アプリ判別用コード. */
    private String appSearcher = null;

    /** アプリ価格. */
    private int price = 0;

    /** 旧価格. */
    private int oldPrice = -1;

    /** 報酬額. */
    private int reward = 0;

    /** 還元ポイント. */
    private float point = 0.0f;

    /** カテゴリ名称. */
    private String category = null;

    /** カテゴリ. */
    private int categoryId = 0;

    /** インプレッション送信URL. */
    private String impUrl = null;

    /** インストールフラグ. */
    private boolean isInstalled = false;

    /** インプレッション送信フラグ. */
    private boolean isImpSend = false;

    /** 成果送信アクションタイプ. */
    private String conversionActionType = "0";

    /** ネイティブバナーURL. */
    private String nativeBannerUrl;

    /** ネイティブバナーフラグ. */
    private boolean hasNativeBanner;

    /**
     * インタースティシャル(ランドスケープ).
     */
    private String interstitialL = null;

    /**
     * インタースティシャル(ポートレート).
     */
    private String interstitialP = null;

    /**
     * 保持済みインタースティシャル状態.
     */
    private EnumSet<AdcInterstitialState> hasInterstitialState = EnumSet.of(AdcInterstitialState.ADC_INTERSTITIAL_HAS_NONE);

    /** バナーリスト. */
    private transient JSONArray bannerList = null;

    /**
     * @return articleId
     */
    public String getArticleId() {
        return articleId;
    }

    /**
     * @return title
     */
    public String getTitle() {
        return title;
    }

    /**
     * @return description
     */
    public String getDescription() {
        return description;
    }

    /**
     * @return detail
     */
    public String getDetail() {
        return detail;
    }

    /**
     * @return cvCondition
     */
    public String getCvCondition() {
        return cvCondition;
    }

    /**
     * @return linkUrl
     */
    public String getLinkUrl() {
        return linkUrl;
    }

    /**
     * @return type
     */
    public String getType() {
        return type;
    }

    /**
     * @return imageIcon
     */
    public String getImageIcon() {
        return imageIcon;
    }

    /**
     * @return appSearcher
     */
    public String getAppSearcher() {
        return appSearcher;
    }

    /**
     * @return reward
     */
    public int getReward() {
        return reward;
    }

    /**
     * @return point
     */
    public float getPoint() {
        return point;
    }

    /**
     * @return category
     */
    public String getCategory() {
        return category;
    }

    /**
     * @return categoryId
     */
    public int getCategoryId() {
        return categoryId;
    }

    /**
     * @return the impUrl
     */
    public String getImpUrl() {
        return impUrl;
    }

    /**
     * @return the isInstalled
     */
    public boolean isInstalled() {
        return isInstalled;
    }

    /**
     * @return isImpSend
     */
    public boolean isImpSend() {
        return isImpSend;
    }

    /**
     * @return the marketName
     */
    public String getMarketName() {
        return marketName;
    }

    /**
     * @param articleId
     *            the articleId to set
     */
    public void setArticleId(final String articleId) {
        this.articleId = articleId;
    }

    /**
     * @param title
     *            the title to set
     */
    public void setTitle(final String title) {
        this.title = title;
    }

    /**
     * @param description
     *            the description to set
     */
    public void setDescription(final String description) {
        this.description = description;
    }

    /**
     * @param detail
     *            the detail to set
     */
    public void setDetail(final String detail) {
        this.detail = detail;
    }

    /**
     * @param cvCondition
     *            the cvCondition to set
     */
    public void setCvCondition(final String cvCondition) {
        this.cvCondition = cvCondition;
    }

    /**
     * @param linkUrl
     *            the linkUrl to set
     */
    public void setLinkUrl(final String linkUrl) {
        this.linkUrl = linkUrl;
    }

    /**
     * @param type
     *            the app type to set
     */
    public void setType(final String type) {
        this.type = type;
    }

    /**
     * @param imageIcon
     *            the imageIcon to set
     */
    public void setImageIcon(final String imageIcon) {
        this.imageIcon = imageIcon;
    }

    /**
     * @param appSearcher
     *            the appSearcher to set
     */
    public void setAppSearcher(final String appSearcher) {
        this.appSearcher = appSearcher;
    }

    /**
     * @param reward
     *            the reward to set
     */
    public void setReward(final int reward) {
        this.reward = reward;
    }

    /**
     * @param point
     *            the point to set
     */
    public void setPoint(final float point) {
        this.point = point;
    }

    /**
     * @param category
     *            category
     */
    public void setCategory(final String category) {
        this.category = category;
    }

    /**
     * @param categoryId
     *            category id
     */
    public void setCategoryId(final int categoryId) {
        this.categoryId = categoryId;
    }

    /**
     * @param impUrl the impUrl to set
     */
    public void setImpUrl(final String impUrl) {
        this.impUrl = impUrl;
    }

    /**
     * @param isInstalled the isInstalled to set
     */
    public void setInstalled(final boolean isInstalled) {
        this.isInstalled = isInstalled;
    }

    /**
     * @param isImpSend
     *            the isImpSend to set
     */
    public void setImpSend(final boolean isImpSend) {
        this.isImpSend = isImpSend;
    }

    /**
     * @param marketName
     *            the marketName to set
     */
    public void setMarketName(final String marketName) {
        this.marketName = marketName;
    }

    /**
     * @return the price
     */
    public int getPrice() {
        return price;
    }

    /**
     * @param price
     *            the price to set
     */
    public void setPrice(final int price) {
        this.price = price;
    }

    /**
     * @return the oldPrice
     */
    public int getOldPrice() {
        return oldPrice;
    }

    /**
     * @param oldPrice
     *            the oldPrice to set
     */
    public void setOldPrice(final int oldPrice) {
        this.oldPrice = oldPrice;
    }

    /**
     * @return the marketId
     */
    public String getMarketId() {
        return marketId;
    }

    /**
     * @param marketId
     *            the marketId to set
     */
    public void setMarketId(final String marketId) {
        this.marketId = marketId;
    }

    /**
     * @return the appId
     */
    public String getAppId() {
        return appId;
    }

    /**
     * @param appId
     *            the appId to set
     */
    public void setAppId(final String appId) {
        this.appId = appId;
    }

    public String getConversionActionType() {
        return conversionActionType;
    }

    public void setConversionActionType(String conversionActionType) {
        this.conversionActionType = conversionActionType;
    }

    public String getNativeBannerUrl() {
        return nativeBannerUrl;
    }

    public void setNativeBannerUrl(String nativeBannerUrl) {
        this.nativeBannerUrl = nativeBannerUrl;
    }

    public boolean hasNativeBanner() {
        return hasNativeBanner;
    }

    public void setHasNativeBanner(boolean hasNativeBanner) {
        this.hasNativeBanner = hasNativeBanner;
    }

    public String getInterstitialL() {
        return interstitialL;
    }

    public void setInterstitialL(String interstitialL) {
        this.interstitialL = interstitialL;
    }

    public String getInterstitialP() {
        return interstitialP;
    }

    public void setInterstitialP(String interstitialP) {
        this.interstitialP = interstitialP;
    }

    /**
     * Returns the live set, so changes the caller makes to it change this object.
     */
    public EnumSet<AdcInterstitialState> hasInterstitialState() {
        return hasInterstitialState;
    }

    public void setInterstitialState(EnumSet<AdcInterstitialState> state) {
        this.hasInterstitialState = state;
    }

    public String getImageIcon144() {
        return imageIcon144;
    }

    public void setImageIcon144(String imageIcon144) {
        this.imageIcon144 = imageIcon144;
    }

    public JSONArray getBannerList() {
        return bannerList;
    }

    public void setBannerList(JSONArray bannerList) {
        this.bannerList = bannerList;
    }

    /*
     * (非 Javadoc)
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // The output includes every field except bannerList.
        return "AdcAdData [articleId=" + articleId + ", appId=" + appId + ", marketId=" + marketId
                + ", title=" + title + ", description=" + description + ", detail=" + detail
                + ", cvCondition=" + cvCondition + ", linkUrl=" + linkUrl + ", marketName="
                + marketName + ", type=" + type + ", imageIcon=" + imageIcon + ", appSearcher="
                + appSearcher + ", price=" + price + ", oldPrice=" + oldPrice + ", reward="
                + reward + ", point=" + point + ", category=" + category + ", categoryId="
                + categoryId + ", impUrl=" + impUrl + ", isInstalled=" + isInstalled
                + ", isImpSend=" + isImpSend + ", conversionActionType=" + conversionActionType
                + ",hasNativeBanner=" + hasNativeBanner
                + ", nativeBannerUrl=" + nativeBannerUrl
                + ", interstitialP=" + interstitialP
                + ", interstitialL=" + interstitialL
                + ", hasInterstitialState=" + hasInterstitialState
                + ", imageIcon144=" + imageIcon144 + "]";
    }
}
