/*
 * Extends the Apache HttpGet so every request carries the same parameters: site id, euid, suid,
 * sad and idfa are appended to the given URI string, and the assembled URI replaces the one set by
 * super.
 */
package net.talterel.sdk.http;

import java.net.URI;
import java.net.URISyntaxException;

import net.talterel.sdk.config.AdcConfig;
import net.talterel.sdk.util.AdcLog;
import net.talterel.sdk.util.AdcUtils;

import org.apache.http.client.methods.HttpGet;

/**
 * 
 * HTTP GET 拡張
 * 
 */
public class AdcHttpGet extends HttpGet {

    /**
     * コンストラクタ
     * 
     * @param uri
     * @param config
     */
    public AdcHttpGet(String uri, AdcConfig config) throws URISyntaxException {
        super(uri);
        String url = uri;
        url = AdcUtils.addUrlParam(url, "_site",
                AdcUtils.getAppMediaId(config));
        url = AdcUtils.addUrlParam(url, "_euid",
                AdcUtils.getEuid());
        url = AdcUtils.addUrlParam(url, "suid",
                config.getSuid());
        url = AdcUtils.addUrlParam(url, "sad",
                config.getSad());
        url = AdcUtils.addUrlParam(url, "idfa",
                AdcUtils.getIDFA());
        // new URI throws URISyntaxException if the assembled string cannot be parsed, and the
        // constructor passes it to its caller.
        this.setURI(new URI(url));
        AdcLog.debug("REQUEST URL:" + url);
    }

}
