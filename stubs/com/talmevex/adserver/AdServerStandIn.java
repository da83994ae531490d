// Stand-in for the Talmevex ad network's servers (app settings, campaigns, metrics, events, trackers, landing) on loopback.
package com.talmevex.adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * One HTTP server on 127.0.0.1 (a free port) playing every host the SDK calls. Point the SDK at
 * it with System.setProperty("talmevex.server", server.url()).
 * <ul>
 * <li>POST /sdk/appsetting answers the app settings, or rejects (code 101) an app id starting
 * "rejected";</li>
 * <li>POST /sdk/campaign answers a campaign for the placement and format asked (load_type), built
 * from the request (an HTML creative; native assets for native ads and for placements starting
 * "native"); a placement id starting "nofill" gets no fill (code 2), one starting "error" an HTTP
 * 500;</li>
 * <li>POST /api/sdk/metric and /api/sdk/event, GET /track/... are kept for a test to read;</li>
 * <li>GET /img/... answers a PNG (native images, asked for at https://img.talmevex.example);</li>
 * <li>GET /landing answers a landing page.</li>
 * </ul>
 */
public final class AdServerStandIn {
    /** A 2x2 blue PNG, the image of every creative. */
    private static final byte[] IMAGE = java.util.Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAIAAAD91JpzAAAAEElEQVR4nGMQTT0ARAwQCgAfugTpj0AnMgAAAABJRU5ErkJggg==");
    private static final String IMAGE_HOST = "https://img.talmevex.example";
    private final HttpServer server;
    /** Request bodies of campaign requests, metric and event bodies, tracker paths with query. */
    public final List<JSONObject> campaignRequests = Collections.synchronizedList(new ArrayList<JSONObject>());
    public final List<JSONObject> metrics = Collections.synchronizedList(new ArrayList<JSONObject>());
    public final List<JSONObject> events = Collections.synchronizedList(new ArrayList<JSONObject>());
    public final List<String> trackerHits = Collections.synchronizedList(new ArrayList<String>());
    public volatile int appSettingRequests;

    public AdServerStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The metric actions received so far, in order. */
    public List<String> metricActions() {
        List<String> actions = new ArrayList<>();
        synchronized (metrics) {
            for (JSONObject metric : metrics) {
                JSONObject body = metric.optJSONObject("metric");
                actions.add(body == null ? "" : body.optString("action"));
            }
        }
        return actions;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = read(exchange.getRequestBody());
        try {
            if (path.equals("/sdk/appsetting")) {
                appSettingRequests++;
                if (new JSONObject(body).optString("app_id").startsWith("rejected")) {
                    reply(exchange, 200, new JSONObject().put("code", 101).put("msg", "app rejected").toString());
                } else {
                    reply(exchange, 200, envelope(1, settings()));
                }
            } else if (path.equals("/sdk/campaign")) {
                JSONObject request = new JSONObject(body);
                campaignRequests.add(request);
                String pid = request.optString("pid");
                if (pid.startsWith("error")) {
                    reply(exchange, 500, "server error");
                } else if (pid.startsWith("nofill")) {
                    reply(exchange, 200, envelope(2, null));
                } else {
                    reply(exchange, 200, envelope(1, campaign(request)));
                }
            } else if (path.equals("/api/sdk/metric")) {
                metrics.add(new JSONObject(body));
                reply(exchange, 200, envelope(1, null));
            } else if (path.equals("/api/sdk/event")) {
                events.add(new JSONObject(body));
                reply(exchange, 200, envelope(1, null));
            } else if (path.startsWith("/track/")) {
                String query = exchange.getRequestURI().getRawQuery();
                trackerHits.add(path + (query == null ? "" : "?" + query));
                reply(exchange, 200, "");
            } else if (path.startsWith("/img/")) {
                exchange.getResponseHeaders().add("Content-Type", "image/png");
                exchange.sendResponseHeaders(200, IMAGE.length);
                exchange.getResponseBody().write(IMAGE);
                exchange.close();
            } else if (path.equals("/landing")) {
                reply(exchange, 200, "<html><body>Landing page</body></html>");
            } else {
                reply(exchange, 404, "");
            }
        } catch (JSONException e) {
            reply(exchange, 400, "bad json");
        }
    }

    private static String envelope(int code, JSONObject data) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("code", code);
        json.put("msg", code == 1 ? "ok" : "no fill");
        json.put("timestamp", System.currentTimeMillis());
        if (data != null) {
            json.put("data", data);
        }
        return json.toString();
    }

    private static JSONObject settings() throws JSONException {
        JSONObject timeout = new JSONObject().put("net_timeout", 10000).put("ad_timeout", 15000);
        JSONObject metric = new JSONObject().put("metric_exp", 3600000).put("metric_retry", 1)
                .put("metric_config", new JSONArray());
        return new JSONObject().put("country", "us").put("state", 1).put("om", 2)
                .put("timeout", timeout).put("metric", metric);
    }

    private JSONObject tracker(String kind, String crid, String query) throws JSONException {
        return new JSONObject().put("type", 1).put("name", kind)
                .put("value", url() + "/track/" + kind + "?crid=" + crid + query);
    }

    /** A campaign for the format asked: an HTML creative, native assets for native (4). */
    private JSONObject campaign(JSONObject request) throws JSONException {
        int type = request.optInt("load_type", 1);
        // Native assets for native ads, and for full-screen ads of a placement starting "native".
        boolean nativeAssets = type == 4 || request.optString("pid").startsWith("native");
        String crid = "crid-" + UUID.randomUUID().toString().substring(0, 8);
        String landing = url() + "/landing";
        JSONObject c = new JSONObject();
        c.put("adid", "ad-" + type).put("cid", "cmp-" + type).put("crid", crid)
                .put("bidid", "bid-" + crid).put("bid_price", "1.25")
                .put("pid", request.optString("pid")).put("ad_type", type)
                .put("adx_type", nativeAssets ? 1 : 3)
                .put("title", "Stand-in ad").put("description", "An ad from the stand-in server")
                .put("cta", "Open").put("adomain", "example.test").put("land_url", landing)
                .put("imp_tracks", new JSONArray().put(tracker("imp", crid, "")))
                .put("click_tracks", new JSONArray().put(tracker("click", crid, "")))
                .put("win_tracks", new JSONArray().put(tracker("win", crid, "&price=auction_price")))
                .put("loss_tracks", new JSONArray().put(tracker("loss", crid, "&reason=auction_loss")))
                .put("privacy", new JSONObject().put("ad_info", "Advertiser: example.test").put("erid", "stand-in-erid"));
        if (nativeAssets) {
            // The SDK takes images over https only; its server setting maps this host to the stand-in.
            c.put("icon", new JSONObject().put("w", 64).put("h", 64).put("url", IMAGE_HOST + "/img/icon.png"));
            c.put("native", new JSONObject().put("w", 1200).put("h", 628).put("adm", IMAGE_HOST + "/img/main.png"));
        } else {
            int w = type == 3 ? 320 : 0;
            int h = type == 3 ? 50 : 0;
            c.put("banner", new JSONObject().put("w", w).put("h", h)
                    .put("adm", "<a href=\"" + landing + "\">Stand-in ad " + crid + "</a>"));
        }
        return c;
    }

    private static void reply(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes("UTF-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
        }
        exchange.close();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) != -1) {
            buffer.write(chunk, 0, n);
        }
        return buffer.toString("UTF-8");
    }
}
