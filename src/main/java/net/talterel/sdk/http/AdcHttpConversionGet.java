/*
 * Builds a GET request to a fixed conversion endpoint in two stages: the parent constructor
 * appends the shared query parameters, then this constructor appends article, reuid, site key and
 * checksum parameters to that URI and installs the result.
 */
package net.talterel.sdk.http;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.NoSuchAlgorithmException;

import net.talterel.sdk.AdcConstants;
import net.talterel.sdk.config.AdcConfig;
import net.talterel.sdk.util.AdcLog;
import net.talterel.sdk.util.AdcUtils;

/**
 * コンバージョン通知リクエストです。
 * 
 */
public class AdcHttpConversionGet extends AdcHttpGet implements AdcConstants {

    /**
     * コンストラクタ
     * 
     * @param articleId
     * @param config
     * @throws URISyntaxException
     * @throws NoSuchAlgorithmException
     */
    public AdcHttpConversionGet(String articleId, AdcConfig config) throws URISyntaxException,
            NoSuchAlgorithmException {
        super("https://t.talterel.net/ad/p/cv", config);
        // The URI is read back from the parent rather than rebuilt from the literal, so the
        // parameters the parent already added are kept.
        String url = this.getURI().toString();
        url = AdcUtils.addUrlParam(url, "_article", articleId);
        url = AdcUtils.addUrlParam(url, "_reuid", AdcUtils.getReuid());
        url = AdcUtils.addUrlParam(url, "_site_key",
                AdcUtils.getAppMediaKey(config));
        url = AdcUtils.addUrlParam(url, "_check",
                AdcUtils.getCvCheckSum(articleId, config));
        this.setURI(new URI(url));
        AdcLog.verbose("CONVERSION REQUEST URL:" + url);
    }
}
