/*
 * Stand-in for the library's backend, for tests and local runs; not part of the library's jar.
 * It serves the calls the library makes (api/instance, events, pushstatus, properties, the signed
 * inapp/banner fetches) on 127.0.0.1 at a free port, keeps what it is sent, and answers from the
 * applications, config, messages and content its caller registered.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public final class StandInServer {

    private static final Pattern INSTANCE_PATH = Pattern.compile("/api/instance/([^/]+)(?:/(events|pushstatus|inapp|banner))?");

    private final HttpServer server;
    /** application_id -> {secret, name} */
    private final Map<String, String[]> applications = new HashMap<>();
    private final Map<String, JSONObject> configs = new HashMap<>();
    private final Map<String, JSONObject> instances = new HashMap<>();
    private final Map<String, List<JSONObject>> instanceBodies = new HashMap<>();
    private final Map<String, List<JSONObject>> events = new HashMap<>();
    private final Map<String, List<JSONObject>> pushStatuses = new HashMap<>();
    private final List<JSONObject> properties = new ArrayList<>();
    private final Map<String, List<JSONObject>> inApps = new HashMap<>();
    private final Map<String, List<JSONObject>> banners = new HashMap<>();
    private final Map<String, byte[]> content = new HashMap<>();
    private final List<String> requests = new ArrayList<>();

    private StandInServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
    }

    public static StandInServer start() throws IOException {
        StandInServer standIn = new StandInServer();
        standIn.server.start();
        return standIn;
    }

    public void stop() {
        server.stop(0);
    }

    /** http://127.0.0.1:PORT/ ; the API paths (api/...) and content paths are relative to it. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public synchronized void addApplication(String applicationId, String secret, String name) {
        applications.put(applicationId, new String[]{secret, name});
    }

    /** Replaces the config object sent to instances of this application. */
    public synchronized void setConfig(String applicationId, JSONObject config) {
        configs.put(applicationId, copy(config));
    }

    public synchronized void queueInApp(String instanceId, JSONObject message) {
        listOf(inApps, instanceId).add(copy(message));
    }

    public synchronized void queueBanner(String instanceId, JSONObject message) {
        listOf(banners, instanceId).add(copy(message));
    }

    /** Bytes served to a GET of baseUrl() + path, e.g. path "content/icon.png". */
    public synchronized void putContent(String path, byte[] bytes) {
        content.put(path.startsWith("/") ? path : "/" + path, bytes.clone());
    }

    /** The stored fields of the instance, or null when it never registered. */
    public synchronized JSONObject instance(String instanceId) {
        JSONObject stored = instances.get(instanceId);
        return stored == null ? null : copy(stored);
    }

    /** Each instance PUT body as received, oldest first. */
    public synchronized List<JSONObject> instanceBodies(String instanceId) {
        return new ArrayList<>(listOf(instanceBodies, instanceId));
    }

    public synchronized List<JSONObject> events(String instanceId) {
        return new ArrayList<>(listOf(events, instanceId));
    }

    public synchronized List<JSONObject> pushStatuses(String instanceId) {
        return new ArrayList<>(listOf(pushStatuses, instanceId));
    }

    public synchronized List<JSONObject> properties() {
        return new ArrayList<>(properties);
    }

    /** "METHOD path" of every request received, in order. */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getRawPath();
            requests.add(method + " " + path);
            Matcher instanceMatch = INSTANCE_PATH.matcher(path);
            if (instanceMatch.matches()) {
                String instanceId = URLDecoder.decode(instanceMatch.group(1), "UTF-8");
                String call = instanceMatch.group(2);
                if (call == null && method.equals("PUT")) {
                    answer(exchange, putInstance(instanceId, readBody(exchange)));
                    return;
                }
                boolean signed = "inapp".equals(call) || "banner".equals(call);
                if (call != null && (method.equals("POST") || signed && method.equals("GET"))) {
                    answer(exchange, instanceCall(instanceId, call, exchange));
                    return;
                }
            } else if (path.equals("/api/properties") && method.equals("POST")) {
                answer(exchange, postProperties(readBody(exchange)));
                return;
            } else if (method.equals("GET") && content.containsKey(path)) {
                byte[] bytes = content.get(path);
                exchange.sendResponseHeaders(200, bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
                return;
            }
            exchange.sendResponseHeaders(404, -1);
        } catch (JSONException e) {
            answer(exchange, error("REQUEST_ERROR", e.getMessage()));
        } finally {
            exchange.close();
        }
    }

    private JSONObject putInstance(String instanceId, JSONObject body) throws JSONException {
        listOf(instanceBodies, instanceId).add(copy(body));
        String applicationId = body.optString("application_id", "");
        boolean byId = !applicationId.isEmpty();
        if (!byId) {
            String name = body.optString("application", "");
            for (Map.Entry<String, String[]> app : applications.entrySet()) {
                if (!name.isEmpty() && name.equals(app.getValue()[1])) {
                    applicationId = app.getKey();
                }
            }
        }
        String[] app = applications.get(applicationId);
        if (app == null) {
            return error("UNDEFINED_APPLICATION", "unknown application");
        }
        String secret = body.optString("secret", null);
        // An application named without id or secret is taken by its name alone.
        if ((byId || secret != null) && !app[0].equals(secret)) {
            return error("INCORRECT_SIGNATURE", "wrong application secret");
        }
        // Fields not sent this time (instance_secret once confirmed) keep their stored value.
        JSONObject stored = instances.containsKey(instanceId) ? instances.get(instanceId) : new JSONObject();
        for (String key : keys(body)) {
            stored.put(key, body.get(key));
        }
        instances.put(instanceId, stored);
        JSONObject config = configs.get(applicationId);
        return ok("OK").put("config", config != null ? copy(config) : defaultConfig());
    }

    private JSONObject instanceCall(String instanceId, String call, HttpExchange exchange) throws JSONException, IOException {
        JSONObject instance = instances.get(instanceId);
        if (instance == null) {
            return error("UNDEFINED_INSTANCE_ID", "unknown instance " + instanceId);
        }
        JSONObject body = readBody(exchange);
        if (call.equals("events")) {
            JSONArray groups = body.optJSONArray("groups");
            for (int i = 0; groups != null && i < groups.length(); i++) {
                JSONArray groupEvents = groups.getJSONObject(i).optJSONArray("events");
                for (int j = 0; groupEvents != null && j < groupEvents.length(); j++) {
                    listOf(events, instanceId).add(groupEvents.getJSONObject(j));
                }
            }
            return ok("OK");
        }
        if (call.equals("pushstatus")) {
            listOf(pushStatuses, instanceId).add(body);
            return ok("OK");
        }
        String apiPath = "api/instance/" + instanceId + "/" + call;
        if (!signatureMatches(apiPath, exchange.getRequestURI().getRawQuery(), instance.optString("instance_secret", null))) {
            return error("INCORRECT_SIGNATURE", "signature mismatch");
        }
        // The fetch names the application the instance registered with.
        String applicationId = queryParam(exchange.getRequestURI().getRawQuery(), "application_id");
        if (applicationId != null && !applicationId.equals(instance.optString("application_id", applicationId))) {
            return error("UNDEFINED_APPLICATION", "instance " + instanceId + " is not of application " + applicationId);
        }
        boolean inApp = call.equals("inapp");
        JSONArray current = body.optJSONArray(inApp ? "current_inapps" : "current_banners");
        JSONArray messages = new JSONArray();
        for (JSONObject message : listOf(inApp ? inApps : banners, instanceId)) {
            if (!held(current, message, inApp ? "inapp" : "banner")) {
                messages.put(copy(message));
            }
        }
        return ok("OK").put(inApp ? "inapp_messages" : "banner_messages", messages);
    }

    /** True when the client listed the message with its id and timestamp as already held. */
    private static boolean held(JSONArray current, JSONObject message, String contentKey) throws JSONException {
        // The message id as NotifyGcmMessage.getMessageId reads it for in-app and banner messages.
        JSONObject metadata = message.optJSONObject("metadata");
        String id = metadata == null ? null : metadata.optString("message_id", "");
        if (id != null && id.isEmpty()) {
            id = metadata.optString("push_id", "");
            id = id.isEmpty() ? metadata.toString() : id;
        }
        JSONObject messageContent = message.optJSONObject(contentKey);
        long timestamp = messageContent == null ? -1 : messageContent.optLong("timestamp", -1);
        for (int i = 0; current != null && i < current.length(); i++) {
            JSONObject item = current.getJSONObject(i);
            if (item.optString("id", "").equals(id) && item.optLong("ts", -2) == timestamp) {
                return true;
            }
        }
        return false;
    }

    /**
     * Recomputes the signature as NotifySignatureRequest builds it: "/" + apiPath + the sorted
     * key+URLEncoder.encode(value) tokens + hex of each char of the instance secret, SHA-256 in
     * lowercase hex. The query is the params + "&signature=" + hash, with application_id added
     * after hashing. RequestParams.baseUrl, which heads both, is empty: no request sets it.
     */
    private static boolean signatureMatches(String apiPath, String rawQuery, String instanceSecret) throws IOException {
        int at = rawQuery == null ? -1 : rawQuery.lastIndexOf("&signature=");
        if (instanceSecret == null || at < 0) {
            return false;
        }
        TreeSet<String> tokens = new TreeSet<>();
        for (String pair : rawQuery.substring(0, at).split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            if (!pair.isEmpty() && !key.equals("application_id")) {
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                tokens.add(key + URLEncoder.encode(value, "UTF-8"));
            }
        }
        StringBuilder signed = new StringBuilder("/").append(apiPath);
        for (String token : tokens) {
            signed.append(token);
        }
        for (int i = 0; i < instanceSecret.length(); i++) {
            signed.append(Integer.toHexString(instanceSecret.charAt(i)));
        }
        return sha256Hex(signed.toString()).equals(rawQuery.substring(at + "&signature=".length()));
    }

    /** The decoded value of a query parameter, or null when the query has none. */
    private static String queryParam(String rawQuery, String name) throws IOException {
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && URLDecoder.decode(pair.substring(0, eq), "UTF-8").equals(name)) {
                return URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            }
        }
        return null;
    }

    private JSONObject postProperties(JSONObject body) throws JSONException {
        String[] app = applications.get(body.optString("application_id", ""));
        if (app == null) {
            return error("UNDEFINED_APPLICATION", "unknown application");
        }
        if (!app[0].equals(body.optString("secret", null))) {
            return error("INCORRECT_SIGNATURE", "wrong application secret");
        }
        JSONArray sent = body.optJSONArray("properties");
        for (int i = 0; sent != null && i < sent.length(); i++) {
            properties.add(sent.getJSONObject(i));
        }
        return ok("Accepted");
    }

    /** The config sent to instances of an application that has none set. */
    public static JSONObject defaultConfig() throws JSONException {
        return new JSONObject()
                .put("update_timeout", 86400000L)
                .put("gcm_delay_after_signout", 30000)
                .put("refresh_push_token_timeout", 43200000)
                .put("upload_events_timeout", 3600000L)
                .put("max_events_per_upload", 500)
                .put("events_split_interval", 86400000L)
                .put("notify_content_timeout", 3600000)
                .put("upload_events", 1)
                .put("save_permanent_events", 1)
                .put("use_aggregation", 1)
                .put("use_keep_activity", 1)
                .put("use_keep_toast", 1)
                .put("use_restore_content", 1)
                .put("use_inapp", 1)
                .put("use_banner", 1)
                .put("restrict_background_optimization", 0)
                .put("inapp_global_show_timeout", 300000L)
                .put("inapp_fetch_timeout", 3600000L)
                .put("inapp_force_fetch_timeout", 172800000L);
    }

    private static JSONObject ok(String status) {
        try {
            return new JSONObject().put("status", status).put("server_time", System.currentTimeMillis());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject error(String detailStatus, String description) {
        try {
            return ok("ERROR").put("detail_status", detailStatus).put("description", description);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void answer(HttpExchange exchange, JSONObject json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JSONObject readBody(HttpExchange exchange) throws IOException, JSONException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int read; (read = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, read);
        }
        String text = new String(bytes.toByteArray(), StandardCharsets.UTF_8).trim();
        return text.isEmpty() ? new JSONObject() : new JSONObject(text);
    }

    private static String sha256Hex(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<String> keys(JSONObject json) {
        List<String> keys = new ArrayList<>();
        for (java.util.Iterator<String> it = json.keys(); it.hasNext(); ) {
            keys.add(it.next());
        }
        return keys;
    }

    private static JSONObject copy(JSONObject json) {
        try {
            return new JSONObject(json.toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static List<JSONObject> listOf(Map<String, List<JSONObject>> map, String key) {
        List<JSONObject> list = map.get(key);
        if (list == null) {
            list = new ArrayList<>();
            map.put(key, list);
        }
        return list;
    }

    /** Usage: StandInServer APPLICATION_ID SECRET NAME — prints the base URL and runs until killed. */
    public static void main(String[] args) throws IOException, InterruptedException {
        StandInServer standIn = start();
        if (args.length >= 2) {
            standIn.addApplication(args[0], args[1], args.length > 2 ? args[2] : null);
        }
        System.out.println(standIn.baseUrl());
        new CountDownLatch(1).await();
    }
}
