package net.talterel.sdk.data;

import java.io.Serializable;

/**
 * 成果情報.
 */
public final class AdcConversionData implements Serializable {

    /** serialID. */
    private static final long serialVersionUID = -8946983258953744592L;

    /** 記事ID. */
    private String articleId = null;

    /** インストールフラグ. */
    private boolean isInstalled = false;

    /** 成果送信済みフラグ. */
    private boolean isConversionSended = false;

    /** 初回インストール時間. */
    private long firstInstallTime = 0;

    /** アプリ価格. */
    private int price = 0;

    /** 判別文字列. */
    private String packageName = null;

    /** 成果送信アクションタイプ. */
    private String conversionActionType = "0";

    /**
     * @return the articleId
     */
    public String getArticleId() {
        return articleId;
    }

    /**
     * @param articleId the articleId to set
     */
    public void setArticleId(final String articleId) {
        this.articleId = articleId;
    }

    /**
     * @return the isInstalled
     */
    public boolean isInstalled() {
        return isInstalled;
    }

    /**
     * @param isInstalled the isInstalled to set
     */
    public void setInstalled(final boolean isInstalled) {
        this.isInstalled = isInstalled;
    }

    /**
     * @return the isConversionSended
     */
    public boolean isConversionSended() {
        // Once this is true, the record is skipped on every later send pass.
        return isConversionSended;
    }

    /**
     * @param isConversionSended the isConversionSended to set
     */
    public void setConversionSended(final boolean isConversionSended) {
        this.isConversionSended = isConversionSended;
    }

    /**
     * @return the firstInstallTime
     */
    public long getFirstInstallTime() {
        return firstInstallTime;
    }

    /**
     * @param firstInstallTime the firstInstallTime to set
     */
    public void setFirstInstallTime(final long firstInstallTime) {
        // Milliseconds since the epoch. Zero means no install time has been recorded yet.
        this.firstInstallTime = firstInstallTime;
    }

    /**
     * @return the price
     */
    public int getPrice() {
        return price;
    }

    /**
     * @param price the price to set
     */
    public void setPrice(final int price) {
        this.price = price;
    }

    /**
     * @return the packageName
     */
    public String getPackageName() {
        return packageName;
    }

    /**
     * @param packageName the packageName to set
     */
    public void setPackageName(final String packageName) {
        // Used as the package name for the installed-package check that runs before sending.
        this.packageName = packageName;
    }

    /**
     * @return the conversionActionType 成果送信アクションタイプ
     */
    public String getConversionActionType() {
        return conversionActionType;
    }

    /**
     * @param conversionActionType 成果送信アクションタイプ
     */
    public void setConversionActionType(String conversionActionType) {
        // Only null, empty or "0" lead to a network send. Other values are marked sent without
        // sending.
        this.conversionActionType = conversionActionType;
    }

    /*
     * (非 Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Logged on every send pass, so all fields appear in verbose output.
        return "AdcConversionData [articleId=" + articleId + ", isInstalled=" + isInstalled
                + ", isConversionSended=" + isConversionSended + ", firstInstallTime="
                + firstInstallTime + ", price=" + price + ", packageName=" + packageName + ", conversionActionType=" + conversionActionType + "]";
    }
}
