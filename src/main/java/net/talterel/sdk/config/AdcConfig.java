package net.talterel.sdk.config;

import java.io.Serializable;

import net.talterel.sdk.AdcConstants;

/**
 * 初期設定情報
 */
public final class AdcConfig implements Serializable {

    /** serial ID */
    private static final long serialVersionUID = -529836442745699768L;

    /** 広告主ID */
    private String suid = null;

    /** 広告主媒体ID */
    private String sad = null;

    /** 利用プロパティファイル */
    private String propertiesSuffix = null;

    /** コンストラクタ */
    public AdcConfig() {
        // The default suffix is appended to the conversion preferences file name, so configs built
        // without a setter still share one store per suffix.
        propertiesSuffix = AdcConstants.PropertiesNumberEnum.DEFAULT.getSuffix();
    }

    /**
     * @return the suid
     */
    public String getSuid() {
        return suid;
    }

    /**
     * @param suid the suid to set
     */
    public void setSuid(final String suid) {
        this.suid = suid;
    }

    /**
     * @return the sad
     */
    public String getSad() {
        return sad;
    }

    /**
     * @param sad the sad to set
     */
    public void setSad(final String sad) {
        this.sad = sad;
    }

    /**
     * @return the propertiesSuffix
     */
    public String getPropertiesSuffix() {
        return propertiesSuffix;
    }

    /**
     * @param propertiesSuffix the propertiesSuffix to set
     */
    public void setPropertiesSuffix(String propertiesSuffix) {
        // Changing the suffix after conversions were saved points later lookups at a different
        // preferences file, and earlier records are not found.
        this.propertiesSuffix = propertiesSuffix;
    }

}
