/*
 * Stand-in for the support server, which is not here: serves the protocol that
 * com.helpshift.HSApiClient speaks, on localhost, keeping everything in memory. Used by
 * the tests and the example only; addAgentMessage plays the support agent.
 */
package supportserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.UTF_8;

public class SupportServer {
    private static final DateTimeFormatter STAMP =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS").withZone(ZoneOffset.UTC);
    private static final Set<String> USER_TYPES = Set.of("txt", "ca", "cr", "ar");
    private static final Set<String> AGENT_TYPES = Set.of("txt", "cb", "rsc", "rar");

    private record Profile(String id, String name, String email, String deviceId) {}

    /** screenshot: size in bytes of the stored image for type "sc", otherwise -1. */
    private record Message(String id, String origin, String type, String body, String createdAt,
                           String refers, int screenshot) {}

    private record Event(String deviceId, String profileId, JSONObject event) {}

    private static final class Issue {
        final String id, profileId, title, createdAt;
        final JSONObject meta;
        final List<Message> messages = new ArrayList<>();
        String updatedAt;

        Issue(String id, String profileId, String title, JSONObject meta, String createdAt) {
            this.id = id;
            this.profileId = profileId;
            this.title = title;
            this.meta = meta;
            this.createdAt = createdAt;
            this.updatedAt = createdAt;
        }
    }

    private static final class HttpError extends Exception {
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private final String appId, apiKey;
    private final JSONObject config;
    private final JSONArray sections;
    private final Map<String, JSONObject> faqsById = new HashMap<>();
    private final Map<String, JSONObject> faqsByPublishId = new HashMap<>();
    private final Map<String, int[]> marks = new HashMap<>(); // faq id -> {helpful, unhelpful}
    private final Map<String, Profile> profiles = new HashMap<>();
    private final Map<String, String> profileByDevice = new HashMap<>();
    private final Map<String, Issue> issues = new LinkedHashMap<>(); // in creation order
    private final Map<String, String> tokens = new HashMap<>();
    private final List<Event> events = new ArrayList<>();
    private final Map<String, byte[]> screenshots = new HashMap<>(); // message id -> image
    private long lastId;
    private long lastStamp = System.currentTimeMillis();
    private HttpServer server;
    private ExecutorService executor;

    public SupportServer(String appId, String apiKey, String dataJson) {
        this.appId = appId;
        this.apiKey = apiKey;
        try {
            JSONObject data = new JSONObject(dataJson);
            config = data.getJSONObject("config");
            sections = data.getJSONArray("sections");
            for (int i = 0; i < sections.length(); i++) {
                JSONObject section = sections.getJSONObject(i);
                reserveId(section.getString("id"));
                reserveId(section.getString("publish_id"));
                JSONArray faqs = section.getJSONArray("faqs");
                for (int j = 0; j < faqs.length(); j++) {
                    JSONObject faq = faqs.getJSONObject(j);
                    faqsById.put(reserveId(faq.getString("id")), faq);
                    faqsByPublishId.put(reserveId(faq.getString("publish_id")), faq);
                }
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException("bad data file: " + e.getMessage(), e);
        }
    }

    public static String defaultData() {
        try (InputStream in = SupportServer.class.getResourceAsStream("/support-data.json")) {
            if (in == null) throw new IllegalStateException("/support-data.json is not on the class path");
            return new String(in.readAllBytes(), UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String start(int port) {
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        return "http://localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) server.stop(0);
        if (executor != null) executor.shutdownNow();
        server = null;
        executor = null;
    }

    public synchronized String addAgentMessage(String issueId, String type, String body) {
        Issue issue = issues.get(issueId);
        if (issue == null) throw new IllegalArgumentException("unknown issue " + issueId);
        if (!AGENT_TYPES.contains(type)) throw new IllegalArgumentException("unknown agent message type " + type);
        return addMessage(issue, "admin", type, body == null ? "" : body, null, -1).id();
    }

    /** The device token last sent for the profile, or null. */
    public synchronized String token(String profileId) {
        return tokens.get(profileId);
    }

    // ---- HTTP ----

    private void handle(HttpExchange exchange) {
        try {
            byte[] raw = exchange.getRequestBody().readAllBytes();
            String answer = dispatch(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                    exchange.getRequestURI().getRawQuery(), raw);
            send(exchange, 200, answer);
        } catch (HttpError e) {
            send(exchange, e.status, "{\"error\": " + JSONObject.quote(e.getMessage()) + "}");
        } catch (Exception e) {
            send(exchange, 500, "{\"error\": " + JSONObject.quote(String.valueOf(e)) + "}");
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int status, String json) {
        byte[] bytes = json.getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        try (OutputStream out = exchange.getResponseBody()) {
            exchange.sendResponseHeaders(status, bytes.length);
            out.write(bytes);
        } catch (IOException e) {
            // the client went away; nothing left to tell it
        }
    }

    private synchronized String dispatch(String method, String path, String query, byte[] raw) throws Exception {
        String[] s = path.replaceAll("/+$", "").split("/"); // "", "api", ...
        if (s.length < 3 || s.length > 5 || !s[0].isEmpty() || !s[1].equals("api")) throw notFound("route", path);
        String shape = s.length == 3 ? s[2] : s.length == 4 ? s[2] + "/*" : s[2] + "/*/" + s[4];
        String id = s.length > 3 ? s[3] : null;
        Set<String> methods = switch (shape) {
            case "config", "faqs", "faqs/*" -> Set.of("GET");
            case "profiles", "issues" -> Set.of("GET", "POST");
            case "faqs/*/mark", "issues/*/messages", "issues/*/screenshot", "tokens", "events" -> Set.of("POST");
            default -> throw notFound("route", path);
        };
        if (!methods.contains(method)) throw new HttpError(405, method + " not allowed on " + path);
        boolean bodyIsForm = method.equals("POST") && !shape.equals("issues/*/screenshot");
        Map<String, String> p = form(bodyIsForm ? new String(raw, UTF_8) : query);
        if (!appId.equals(p.get("app_id")) || !apiKey.equals(p.get("api_key"))) {
            throw new HttpError(401, "app_id or api_key does not match");
        }
        return switch (method + " " + shape) {
            case "GET config" -> config.toString();
            case "GET faqs" -> sections.toString();
            case "GET faqs/*" -> {
                JSONObject faq = faqsByPublishId.get(id);
                if (faq == null) throw notFound("faq", id);
                yield faq.toString();
            }
            case "POST faqs/*/mark" -> mark(id, p);
            case "GET profiles" -> {
                Profile profile = profiles.get(profileByDevice.get(required(p, "device_id")));
                if (profile == null) throw notFound("profile for device", p.get("device_id"));
                yield profileJson(profile);
            }
            case "POST profiles" -> {
                String name = required(p, "name"), deviceId = required(p, "device_id");
                Profile profile = new Profile(newId(), name, p.get("email"), deviceId);
                profiles.put(profile.id(), profile);
                profileByDevice.put(deviceId, profile.id());
                yield profileJson(profile);
            }
            case "GET issues" -> listIssues(p);
            case "POST issues" -> createIssue(p);
            case "POST issues/*/messages" -> {
                String profileId = required(p, "profile_id"), body = required(p, "body");
                String type = p.getOrDefault("type", "txt"), refers = p.get("refers");
                if (!USER_TYPES.contains(type)) throw new HttpError(400, "type must be txt, ca, cr or ar");
                Issue issue = usersIssue(id, profileId, refers);
                addMessage(issue, "mobile", type, body, refers, -1);
                yield issueJson(issue).toString();
            }
            case "POST issues/*/screenshot" -> {
                String profileId = required(p, "profile_id"), refers = p.get("refers");
                if (raw.length == 0) throw new HttpError(400, "the request body (the image) is empty");
                Issue issue = usersIssue(id, profileId, refers);
                Message message = addMessage(issue, "mobile", "sc", p.getOrDefault("body", ""), refers, raw.length);
                screenshots.put(message.id(), raw);
                yield issueJson(issue).toString();
            }
            case "POST tokens" -> {
                String profileId = required(p, "profile_id"), token = required(p, "token");
                if (!profiles.containsKey(profileId)) throw notFound("profile", profileId);
                tokens.put(profileId, token);
                yield new JSONObject().put("profile_id", profileId).put("token", token).toString();
            }
            case "POST events" -> addEvents(p);
            default -> throw notFound("route", path);
        };
    }

    // ---- the work ----

    private String mark(String faqId, Map<String, String> p) throws Exception {
        String helpful = required(p, "helpful");
        if (!helpful.equals("true") && !helpful.equals("false")) throw new HttpError(400, "helpful must be true or false");
        if (!faqsById.containsKey(faqId)) throw notFound("faq", faqId);
        int[] counts = marks.computeIfAbsent(faqId, k -> new int[2]);
        counts[helpful.equals("true") ? 0 : 1]++;
        return new JSONObject().put("id", faqId).put("helpful", counts[0]).put("unhelpful", counts[1]).toString();
    }

    private String listIssues(Map<String, String> p) throws Exception {
        String profileId = required(p, "profile_id"), since = p.get("since");
        if (!profiles.containsKey(profileId)) throw notFound("profile", profileId);
        JSONArray list = new JSONArray();
        for (Issue issue : issues.values()) {
            if (issue.profileId.equals(profileId) && (since == null || issue.updatedAt.compareTo(since) > 0)) {
                list.put(issueJson(issue));
            }
        }
        return new JSONObject().put("issues", list).put("ts", format(lastStamp)).toString();
    }

    private String createIssue(Map<String, String> p) throws Exception {
        String profileId = required(p, "profile_id"), message = required(p, "message"), metaText = p.get("meta");
        JSONObject meta = null;
        if (metaText != null) {
            try {
                meta = new JSONObject(metaText);
            } catch (JSONException e) {
                throw new HttpError(400, "meta is not a JSON object");
            }
        }
        if (!profiles.containsKey(profileId)) throw notFound("profile", profileId);
        String stamp = stamp();
        Issue issue = new Issue(newId(), profileId, title(message), meta, stamp);
        issue.messages.add(new Message(newId(), "mobile", "txt", message, stamp, null, -1));
        issues.put(issue.id, issue);
        return issueJson(issue).toString();
    }

    private String addEvents(Map<String, String> p) throws Exception {
        String deviceId = required(p, "device_id"), profileId = p.get("profile_id");
        List<Event> added = new ArrayList<>();
        try {
            JSONArray list = new JSONArray(required(p, "events"));
            for (int i = 0; i < list.length(); i++) added.add(new Event(deviceId, profileId, list.getJSONObject(i)));
        } catch (JSONException e) {
            throw new HttpError(400, "events is not a JSON array of objects");
        }
        events.addAll(added);
        return new JSONObject().put("count", events.size()).toString();
    }

    /** The issue, if it is that profile's, after checking that refers (when given) names one of its agent messages. */
    private Issue usersIssue(String issueId, String profileId, String refers) throws HttpError {
        Issue issue = issues.get(issueId);
        if (issue == null || !issue.profileId.equals(profileId)) throw notFound("issue of that profile", issueId);
        if (refers != null && issue.messages.stream().noneMatch(m -> m.id().equals(refers) && m.origin().equals("admin"))) {
            throw notFound("agent message of that issue", refers);
        }
        return issue;
    }

    private Message addMessage(Issue issue, String origin, String type, String body, String refers, int screenshot) {
        String stamp = stamp();
        Message message = new Message(newId(), origin, type, body, stamp, refers, screenshot);
        issue.messages.add(message);
        issue.updatedAt = stamp;
        return message;
    }

    // ---- helpers ----

    private static String title(String message) {
        String line = message.split("\r\n|\r|\n", 2)[0];
        return line.codePointCount(0, line.length()) <= 60 ? line : line.substring(0, line.offsetByCodePoints(0, 60));
    }

    private static String profileJson(Profile p) throws JSONException {
        return new JSONObject().put("id", p.id()).put("name", p.name()).put("email", p.email())
                .put("device_id", p.deviceId()).toString();
    }

    private static JSONObject issueJson(Issue issue) throws JSONException {
        JSONArray messages = new JSONArray();
        for (Message m : issue.messages) {
            JSONObject json = new JSONObject().put("id", m.id()).put("origin", m.origin()).put("type", m.type())
                    .put("body", m.body()).put("created_at", m.createdAt()).put("refers", m.refers());
            if (m.type().equals("sc")) json.put("screenshot", m.screenshot());
            messages.put(json);
        }
        return new JSONObject().put("id", issue.id).put("profile_id", issue.profileId).put("title", issue.title)
                .put("meta", issue.meta).put("created_at", issue.createdAt).put("updated_at", issue.updatedAt)
                .put("messages", messages);
    }

    private static Map<String, String> form(String text) {
        Map<String, String> params = new HashMap<>();
        if (text == null || text.isEmpty()) return params;
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq), value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, UTF_8), URLDecoder.decode(value, UTF_8));
        }
        return params;
    }

    private static String required(Map<String, String> p, String name) throws HttpError {
        String value = p.get(name);
        if (value == null || value.isBlank()) throw new HttpError(400, name + " is required");
        return value;
    }

    private static HttpError notFound(String what, String which) {
        return new HttpError(404, "no " + what + " " + which);
    }

    /** Ids in the data file are taken, so the counter starts above the largest numeric one. */
    private String reserveId(String id) {
        try {
            lastId = Math.max(lastId, Long.parseLong(id));
        } catch (NumberFormatException e) {
            // not a number, cannot clash with the counter
        }
        return id;
    }

    private String newId() {
        return String.valueOf(++lastId);
    }

    private String stamp() {
        lastStamp = Math.max(System.currentTimeMillis(), lastStamp + 1);
        return format(lastStamp);
    }

    private static String format(long millis) {
        return STAMP.format(Instant.ofEpochMilli(millis));
    }
}
