/*
 * Stand-in for the SDK's ad server, which can't be had here. It answers on this machine, over
 * https on 127.0.0.1:443 and http on 127.0.0.1:80 (stubs/route-hosts.sh points the SDK's host
 * names there), from a JSON data file that its caller names: {"wall": ..., "config": ...,
 * "ads": [...]}, read anew for each request.
 * - /ad/p/txt: the wall, the config and the ads of the page that _page and _count ask for;
 *   _b=only keeps the ads with a "banner" list, _r=only those with a "rectangle" list.
 * - /ad/p/cv: "STATUS: 1" and "POINT: <the ad's point>" for an _article that the file lists,
 *   "STATUS: 0" otherwise.
 * - any other path: the file of that name beside the data file when there is one, else an empty
 *   body.
 * It keeps each request (host, path and query) for its caller to read.
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AdServer implements HttpHandler {

	private final File data;
	private final List<String> requests = new ArrayList<String>();
	private final HttpServer http;
	private final HttpsServer https;

	public AdServer(File data) throws IOException, GeneralSecurityException {
		this.data = data;
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		http.createContext("/", this);
		https.createContext("/", this);
		http.start();
		https.start();
	}

	public void stop() {
		http.stop(0);
		https.stop(0);
	}

	/** The requests so far, each as host, path and query. */
	public synchronized List<String> requests() {
		return new ArrayList<String>(requests);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		URI uri = exchange.getRequestURI();
		String query = uri.getRawQuery();
		synchronized (this) {
			requests.add(exchange.getRequestHeaders().getFirst("Host") + uri.getRawPath()
					+ (query == null ? "" : "?" + query));
		}
		byte[] body;
		try {
			Map<String, String> params = parse(query);
			if (uri.getPath().equals("/ad/p/txt")) {
				body = list(params).getBytes(StandardCharsets.UTF_8);
			} else if (uri.getPath().equals("/ad/p/cv")) {
				body = conversion(params.get("_article")).getBytes(StandardCharsets.UTF_8);
			} else {
				File file = new File(data.getParentFile(), new File(uri.getPath()).getName());
				body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private String list(Map<String, String> params) throws IOException, JSONException {
		JSONObject root = read();
		JSONArray ads = root.getJSONArray("ads");
		List<Object> kept = new ArrayList<Object>();
		for (int i = 0; i < ads.length(); i++) {
			JSONObject ad = ads.getJSONObject(i);
			if ("only".equals(params.get("_b")) && !ad.has("banner")
					|| "only".equals(params.get("_r")) && !ad.has("rectangle")) {
				continue;
			}
			kept.add(ad);
		}
		int count = Integer.parseInt(params.get("_count"));
		int from = Math.min((Integer.parseInt(params.get("_page")) - 1) * count, kept.size());
		JSONObject answer = new JSONObject();
		answer.put("wall", root.opt("wall"));
		answer.put("config", root.opt("config"));
		answer.put("ads", new JSONArray(kept.subList(from, Math.min(from + count, kept.size()))));
		return answer.toString();
	}

	private String conversion(String article) throws IOException, JSONException {
		JSONArray ads = read().getJSONArray("ads");
		for (int i = 0; i < ads.length(); i++) {
			JSONObject ad = ads.getJSONObject(i);
			if (ad.getString("article_id").equals(article)) {
				return "STATUS: 1\nPOINT: " + ad.optInt("point") + "\n";
			}
		}
		return "STATUS: 0\n";
	}

	private JSONObject read() throws IOException, JSONException {
		return new JSONObject(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8));
	}

	private static Map<String, String> parse(String query) {
		Map<String, String> params = new HashMap<String, String>();
		if (query != null) {
			for (String pair : query.split("&")) {
				String[] kv = pair.split("=", 2);
				params.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		}
		return params;
	}
}
