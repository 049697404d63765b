/*
 * HTTP client preset with the SDK user agent and one timeout for both connecting and reading. A
 * static helper fetches an image's bytes on a client of its own.
 */
package net.talterel.sdk.http;

import java.io.IOException;

import net.talterel.sdk.AdcConstants;
import net.talterel.sdk.util.AdcUtils;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

/**
 * タイムアウトとユーザーエージェントを設定した HTTP クライアント
 */
public class AdcHttpClient extends DefaultHttpClient implements AdcConstants {

    /**
     * コンストラクタ(通常のリクエストタイムアウト)
     */
    public AdcHttpClient() {
        this(REQUEST_TIMEOUT_SECONDS);
    }

    /**
     * コンストラクタ
     *
     * @param seconds 接続・受信のタイムアウト時間（秒）
     */
    public AdcHttpClient(int seconds) {
        super();
        HttpParams params = getParams();
        // Seconds become milliseconds, so 10 gives 10000 ms for connecting and the same for each
        // read.
        HttpConnectionParams.setConnectionTimeout(params, seconds * 1000);
        HttpConnectionParams.setSoTimeout(params, seconds * 1000);
        HttpProtocolParams.setUserAgent(params, AdcUtils.getUserAgent());
    }

    /**
     * 画像のダウンロード.
     *
     * @param url 画像URL
     * @return 画像バイナリ(HTTPステータスが200以外の場合はnull)
     * @throws IOException 通信エラー
     */
    public static byte[] getImageByte(String url) throws IOException {
        AdcHttpClient http = new AdcHttpClient();
        try {
            HttpResponse res = http.execute(new HttpGet(url));
            // Any status but 200 yields null rather than an exception, so callers must check for
            // null.
            if (res.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                return null;
            }
            return EntityUtils.toByteArray(res.getEntity());
        } finally {
            // Runs even when execute or reading throws, releasing the connections of this one-use
            // client.
            http.getConnectionManager().shutdown();
        }
    }
}
