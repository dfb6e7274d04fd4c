/*
 * Stand-in for the Pribelix vendor backend (the *.mobilemsg.example web services behind every URL in
 * PribelixEndpoints), which cannot be had. A JDK HttpServer on 127.0.0.1 at a free port answers
 * each endpoint with the formats the SDK sends and parses. It keeps what it is sent (every request,
 * tags per app key and tracking id, the rich inbox's read and deleted ids per user) and answers from
 * that and from the JSON data files in the directory it is given (stubs/data/):
 *   config.json         the remote config service's answer
 *   geo_regions.json    the geo region service's regions (served nearest first, at most max)
 *   geo_messages.json   the geo content service's message per segmentworks_id and transition
 *   interstitials.json  the interstitial content service's HTML per placement
 *   rich_messages.json  the rich mail center's inbox, the same for every user
 * contentServiceUrl and beaconContentUrl have paths too, but the SDK never calls them: they answer 404.
 */
package com.pribelix.android.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StandInBackend {

    /** Each PribelixEndpoints field and the path under baseUrl() it is set to. */
    private static final Map<String, String> PATHS = new LinkedHashMap<String, String>();

    static {
        PATHS.put("pushUrl", "/ws/v1/device");
        PATHS.put("mdnABTestingUrl", "/mdn/message/analytics");
        PATHS.put("feedUrl", "/geo-feed/1.0/feed");
        PATHS.put("tagUrl", "/tags/api");
        PATHS.put("tagTrackingUpdateUrl", "/tags/api/trackingUpdate");
        PATHS.put("sessionStartUrl", "/api/0.8/session");
        PATHS.put("sessionEndUrl", "/api/0.8/session/end");
        PATHS.put("appEventUrl", "/api/0.8/register_app_event");
        PATHS.put("trackingIdUrl", "/api/0.8/session/tracking_id");
        PATHS.put("geoFenceUrl", "/geoconfig");
        PATHS.put("contentServiceUrl", "/content-webservice");
        PATHS.put("beaconContentUrl", "/beacon-content");
        PATHS.put("geoContentUrl", "/geo-content");
        PATHS.put("interstitialUrl", "/interstitial-content");
        PATHS.put("richInboxCheckStateUrl", "/rich-mail-center-api/check-state");
        PATHS.put("richInboxGetMessageUrl", "/rich-mail-center-api/get-notification");
        PATHS.put("richInboxMarkDeleteUrl", "/rich-mail-center-api/mark-deleted");
        PATHS.put("richInboxMarkReadUrl", "/rich-mail-center-api/mark-read");
        PATHS.put("configServiceUrl", "/config");
    }

    /** Answered with 304 and no body. */
    private static final JSONObject UNCHANGED = new JSONObject();

    private final File dataDir;
    private HttpServer server;

    /** Every request answered, by endpoint field. */
    private final Map<String, List<JSONObject>> received = new HashMap<String, List<JSONObject>>();
    /** "appKey/trackingId" -> tag name -> last value set. */
    private final Map<String, Map<String, String>> tags = new HashMap<String, Map<String, String>>();
    /** "appKey/userId" -> message ids. */
    private final Map<String, Set<Integer>> readIds = new HashMap<String, Set<Integer>>();
    private final Map<String, Set<Integer>> deletedIds = new HashMap<String, Set<Integer>>();

    public StandInBackend(File dataDir) {
        this.dataDir = dataDir;
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** PribelixEndpoints field name -> URL, for a backend at baseUrl. */
    public static Map<String, String> endpoints(String baseUrl) {
        Map<String, String> urls = new LinkedHashMap<String, String>();
        for (Map.Entry<String, String> path : PATHS.entrySet()) {
            urls.put(path.getKey(), baseUrl + path.getValue());
        }
        return urls;
    }

    /**
     * The requests answered at one endpoint (a PribelixEndpoints field name), oldest first: each its
     * JSON payload with its path and query parameters, and the status answered as "reply_code".
     */
    public synchronized List<JSONObject> received(String endpoint) {
        List<JSONObject> list = received.get(endpoint);
        return list == null ? new ArrayList<JSONObject>() : new ArrayList<JSONObject>(list);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code;
        byte[] body = new byte[0];
        try {
            String path = exchange.getRequestURI().getRawPath();
            String endpoint = endpointFor(path);
            JSONObject request = readRequest(exchange);
            String[] segments = endpoint == null ? new String[0] : path.substring(PATHS.get(endpoint).length()).split("/");
            JSONObject reply;
            synchronized (this) {
                reply = answer(endpoint, exchange.getRequestMethod(), segments, request);
                code = reply == null ? 404 : reply == UNCHANGED ? 304 : 200;
                if (endpoint != null) {
                    keep(endpoint, request.put("reply_code", code));
                }
            }
            if (reply != null && reply != UNCHANGED) {
                body = reply.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            code = 500;
            body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The field whose path is the longest one the request path starts with. */
    private static String endpointFor(String path) {
        String best = null;
        for (Map.Entry<String, String> entry : PATHS.entrySet()) {
            String prefix = entry.getValue();
            if ((path.equals(prefix) || path.startsWith(prefix + "/"))
                    && (best == null || prefix.length() > PATHS.get(best).length())) {
                best = entry.getKey();
            }
        }
        return best;
    }

    /** The form field payload, a raw JSON body, or ?payload=, with the other query parameters added. */
    private static JSONObject readRequest(HttpExchange exchange) throws IOException, JSONException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> fields = new HashMap<String, String>();
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
            fields.putAll(formFields(body));
        }
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            fields.putAll(formFields(query));
        }
        String payload = fields.remove("payload");
        JSONObject request;
        if (payload != null) {
            request = new JSONObject(payload);
        } else if (body.trim().startsWith("{")) {
            request = new JSONObject(body);
        } else {
            request = new JSONObject();
        }
        for (Map.Entry<String, String> field : fields.entrySet()) {
            request.put(field.getKey(), field.getValue());
        }
        return request;
    }

    private static Map<String, String> formFields(String form) throws IOException {
        Map<String, String> fields = new HashMap<String, String>();
        for (String pair : form.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        return fields;
    }

    /** The reply body, null for 404 or UNCHANGED for 304. segments: the path after the endpoint's, split at "/". */
    private JSONObject answer(String endpoint, String method, String[] segments, JSONObject request) throws Exception {
        if (endpoint == null) {
            return null;
        }
        switch (endpoint) {
            case "configServiceUrl": // /config/application/android/{appKey}?sdkVersion=...
                request.put("app_key", segments[4]);
                return data("config.json");

            case "pushUrl":
                if (!request.optBoolean("unregister") && request.has("tags")) {
                    storeTags(request);
                }
                return new JSONObject();

            case "tagTrackingUpdateUrl":
                storeTags(request);
                return new JSONObject();

            case "tagUrl": { // /apps/{appKey}/tracking/{trackingId}/tag/{name}
                request.put("app_key", segments[2]).put("tracking_id", segments[4]).put("name", percentDecode(segments[6]));
                Map<String, String> values = tagsOf(segments[2] + "/" + segments[4]);
                if ("DELETE".equals(method)) {
                    if ("*".equals(request.getString("name"))) {
                        values.clear();
                    } else {
                        values.remove(request.getString("name"));
                    }
                    return new JSONObject();
                }
                String value = values.get(request.getString("name"));
                return value == null ? null : new JSONObject().put("value", value);
            }

            case "mdnABTestingUrl": {
                String text = request.optString("text");
                return new JSONObject()
                        .put("phash", md5(request.optString("app_key") + ":" + request.optString("campaign")).substring(0, 12))
                        .put("text", URLEncoder.encode(text, "UTF-8"))
                        .put("content", "");
            }

            case "interstitialUrl": { // /{appKey}/{trackingId}/interstitial/{placement}
                request.put("app_key", segments[1]).put("tracking_id", percentDecode(segments[2])).put("placement", percentDecode(segments[4]));
                String html = data("interstitials.json").optString(request.getString("placement"), null);
                return html == null ? new JSONObject() : new JSONObject().put("content", html);
            }

            case "geoFenceUrl": // /{appKey}/{trackingId}/geo/regions?latitude=&longitude=&max=&acc=
                request.put("app_key", segments[1]).put("tracking_id", URLDecoder.decode(segments[2], "UTF-8"));
                return new JSONObject().put("geo_regions", nearestRegions(request.getDouble("latitude"),
                        request.getDouble("longitude"), request.getInt("max")));

            case "geoContentUrl": { // /{appKey}/{trackingId}/geo
                JSONObject messages = data("geo_messages.json").optJSONObject(request.optString("segmentworks_id"));
                JSONObject message = messages == null ? null : messages.optJSONObject(request.optString("transition"));
                return message == null ? new JSONObject() : new JSONObject().put("message", message);
            }

            case "richInboxCheckStateUrl":
                return inboxState(request);

            case "richInboxGetMessageUrl":
                return inboxMessage(request);

            case "richInboxMarkReadUrl":
                idsOf(readIds, request).add(request.getInt("id"));
                return new JSONObject();

            case "richInboxMarkDeleteUrl":
                idsOf(deletedIds, request).add(request.getInt("id"));
                return new JSONObject();

            case "sessionStartUrl":
            case "sessionEndUrl":
            case "appEventUrl":
            case "trackingIdUrl":
            case "feedUrl":
                return new JSONObject();

            default: // contentServiceUrl, beaconContentUrl
                return null;
        }
    }

    private void keep(String endpoint, JSONObject request) {
        if (!received.containsKey(endpoint)) {
            received.put(endpoint, new ArrayList<JSONObject>());
        }
        received.get(endpoint).add(request);
    }

    private void storeTags(JSONObject request) throws JSONException {
        Map<String, String> values = tagsOf(request.getString("app_key") + "/" + request.getString("tracking_id"));
        JSONArray sent = request.getJSONArray("tags");
        for (int i = 0; i < sent.length(); i++) {
            values.put(sent.getJSONObject(i).getString("name"), sent.getJSONObject(i).getString("value"));
        }
    }

    private Map<String, String> tagsOf(String appKeyAndTrackingId) {
        if (!tags.containsKey(appKeyAndTrackingId)) {
            tags.put(appKeyAndTrackingId, new HashMap<String, String>());
        }
        return tags.get(appKeyAndTrackingId);
    }

    private JSONArray nearestRegions(final double latitude, final double longitude, int max) throws Exception {
        JSONArray all = data("geo_regions.json").getJSONArray("geo_regions");
        List<JSONObject> regions = new ArrayList<JSONObject>();
        for (int i = 0; i < all.length(); i++) {
            regions.add(all.getJSONObject(i));
        }
        regions.sort(Comparator.comparingDouble((JSONObject region) ->
                metres(latitude, longitude, region.optDouble("latitude"), region.optDouble("longitude"))));
        return new JSONArray(regions.subList(0, Math.min(Math.max(max, 0), regions.size())));
    }

    /** Great-circle distance. */
    private static double metres(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /**
     * The user's messages not deleted, ascending by id; UNCHANGED when the client's hash is the md5 of
     * {"<id>":read,...} in that order, as RichMessageUtility.getTableHash computes it.
     */
    private JSONObject inboxState(JSONObject request) throws Exception {
        Set<Integer> read = idsOf(readIds, request);
        JSONObject state = new JSONObject();
        JSONArray messages = new JSONArray();
        for (JSONObject message : inbox(request)) {
            int id = message.getInt("id");
            int isRead = read.contains(id) ? 1 : 0;
            state.put(String.valueOf(id), isRead);
            messages.put(new JSONObject().put("id", String.valueOf(id)).put("read", isRead)
                    .put("delivered_at", message.getLong("delivered_at")));
        }
        if (md5(state.toString()).equals(request.optString("hash"))) {
            return UNCHANGED;
        }
        return new JSONObject().put("messages", messages);
    }

    /** The message with the user's read state and its HTML URI-encoded, or null (404). */
    private JSONObject inboxMessage(JSONObject request) throws Exception {
        for (JSONObject message : inbox(request)) {
            if (message.getInt("id") == request.getInt("id")) {
                String html = URLEncoder.encode(message.getString("content"), "UTF-8").replace("+", "%20");
                return new JSONObject().put("message", new JSONObject(message.toString())
                        .put("content", html)
                        .put("read", idsOf(readIds, request).contains(message.getInt("id")) ? 1 : 0));
            }
        }
        return null;
    }

    private List<JSONObject> inbox(JSONObject request) throws Exception {
        JSONArray all = data("rich_messages.json").getJSONArray("messages");
        Set<Integer> deleted = idsOf(deletedIds, request);
        List<JSONObject> messages = new ArrayList<JSONObject>();
        for (int i = 0; i < all.length(); i++) {
            if (!deleted.contains(all.getJSONObject(i).getInt("id"))) {
                messages.add(all.getJSONObject(i));
            }
        }
        messages.sort(Comparator.comparingInt((JSONObject message) -> message.optInt("id")));
        return messages;
    }

    private static Set<Integer> idsOf(Map<String, Set<Integer>> byUser, JSONObject request) {
        String user = request.optString("app_key") + "/" + request.optString("user_id");
        if (!byUser.containsKey(user)) {
            byUser.put(user, new HashSet<Integer>());
        }
        return byUser.get(user);
    }

    private JSONObject data(String fileName) throws IOException, JSONException {
        return new JSONObject(new String(Files.readAllBytes(new File(dataDir, fileName).toPath()), StandardCharsets.UTF_8));
    }

    /** %XX decoding only: Uri.encode writes a space as %20 and a "+" as %2B. */
    private static String percentDecode(String segment) throws IOException {
        return URLDecoder.decode(segment.replace("+", "%2B"), "UTF-8");
    }

    private static String md5(String text) throws NoSuchAlgorithmException {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
