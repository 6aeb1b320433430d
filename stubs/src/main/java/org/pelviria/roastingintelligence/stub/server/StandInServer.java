/*
 * Stand-in for the remote roasting-data server and the prediction service (not the real
 * server). It serves, on 127.0.0.1 only, the endpoints that CsarConnectionImpl and VersionChecker
 * call, from a JSON data file, and keeps what the program sends in memory.
 * Only the JDK and Jackson are used, so it does not depend on the program's classes.
 */
package org.pelviria.roastingintelligence.stub.server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Main class of the stand-in: {@code --port N --data FILE}. Routes every request by its path:
 * the form login and logout at the root, the REST API under /api/rest/v1 (session cookie
 * required, 401 otherwise), the prediction models under /v1/models/NAME:predict and the version
 * file /version.txt.
 */
public class StandInServer {
    static final String API_PATH = "/api/rest/v1";
    private static final String SESSION_COOKIE = "JSESSIONID";

    private final ServerData _data;
    private final PredictionService _predictions;
    private final ObjectMapper _mapper = new ObjectMapper();
    /** session id -> user name, only for sessions that logged in successfully */
    private final Map<String, String> _sessions = new ConcurrentHashMap<>();
    private final SecureRandom _random = new SecureRandom();
    private HttpServer _server;

    public StandInServer(ServerData data) {
        _data = data;
        _predictions = new PredictionService(data.getPredictionSettings());
    }

    public static void main(String[] args) throws IOException {
        int port = 8080;
        String dataFile = null;
        for (int i = 0; i < args.length; i++) {
            if ("--port".equals(args[i]) && i + 1 < args.length) {
                port = Integer.parseInt(args[++i]);
            } else if ("--data".equals(args[i]) && i + 1 < args.length) {
                dataFile = args[++i];
            } else {
                System.err.println("Usage: StandInServer --port N --data FILE");
                System.exit(2);
            }
        }
        if (dataFile == null) {
            System.err.println("Usage: StandInServer --port N --data FILE");
            System.exit(2);
        }
        StandInServer server = new StandInServer(ServerData.load(new File(dataFile)));
        server.start(port);
        System.out.println("Stand-in server listening on http://127.0.0.1:" + server.getPort());
    }

    public void start(int port) throws IOException {
        _server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        _server.createContext("/", this::handle);
        _server.setExecutor(Executors.newFixedThreadPool(8));
        _server.start();
        _data.setBaseUrl("http://127.0.0.1:" + getPort());
    }

    public int getPort() {
        return _server.getAddress().getPort();
    }

    public void stop() {
        _server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 500;
        try {
            Request request = new Request(exchange);
            Reply reply = dispatch(request);
            status = reply.status;
            send(exchange, reply);
        } catch (ApiException ex) {
            status = ex.status;
            send(exchange, Reply.text(ex.status, ex.getMessage()));
        } catch (Exception ex) {
            ex.printStackTrace();
            send(exchange, Reply.text(500, "Internal error: " + ex));
        } finally {
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status);
            exchange.close();
        }
    }

    private void send(HttpExchange exchange, Reply reply) throws IOException {
        Headers headers = exchange.getResponseHeaders();
        headers.putAll(reply.headers);
        byte[] body = reply.body;
        if (body != null && reply.contentType != null) {
            headers.set("Content-Type", reply.contentType);
        }
        boolean noBody = body == null || "HEAD".equals(exchange.getRequestMethod()) || reply.status == 204;
        exchange.sendResponseHeaders(reply.status, noBody ? -1 : body.length);
        if (!noBody) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private Reply dispatch(Request request) throws IOException {
        String path = request.path;
        if (path.equals("/j_spring_security_check")) {
            request.requireMethod("POST");
            return login(request);
        }
        if (path.equals("/j_spring_security_logout")) {
            return logout(request);
        }
        if (path.equals("/version.txt")) {
            request.requireMethod("GET");
            return Reply.text(200, _data.getVersionFile());
        }
        if (path.startsWith("/v1/models/")) {
            return predict(request, path.substring("/v1/models/".length()));
        }
        if (path.equals(API_PATH) || path.startsWith(API_PATH + "/")) {
            String user = request.sessionUser();
            if (user == null) {
                throw new ApiException(401, "Full authentication is required to access this resource");
            }
            List<String> segments = segments(path.substring(API_PATH.length()));
            return api(request, user, segments);
        }
        throw new ApiException(404, "Not found: " + path);
    }

    /**
     * The form login answers with a redirect either way, like a form-login server: on success to
     * the start page with a new session cookie; on a wrong password to the login page with an
     * error flag and without an authenticated session, so the following API call gets a 401.
     */
    private Reply login(Request request) {
        Map<String, List<String>> form = parseQuery(new String(request.body, StandardCharsets.UTF_8));
        String username = first(form, "j_username");
        String password = first(form, "j_password");
        Reply reply = Reply.empty(302);
        if (_data.checkPassword(username, password)) {
            String sessionId = newSessionId();
            _sessions.put(sessionId, username);
            reply.headers.put("Set-Cookie", List.of(SESSION_COOKIE + "=" + sessionId + "; Path=/; HttpOnly"));
            reply.headers.put("Location", List.of(_data.getBaseUrl() + "/"));
        } else {
            reply.headers.put("Location", List.of(_data.getBaseUrl() + "/login?error=true"));
        }
        return reply;
    }

    private Reply logout(Request request) {
        String sessionId = request.sessionId();
        if (sessionId != null) {
            _sessions.remove(sessionId);
        }
        Reply reply = Reply.empty(302);
        reply.headers.put("Location", List.of(_data.getBaseUrl() + "/login?logout=true"));
        reply.headers.put("Set-Cookie", List.of(SESSION_COOKIE + "=; Path=/; Max-Age=0"));
        return reply;
    }

    private String newSessionId() {
        byte[] bytes = new byte[16];
        _random.nextBytes(bytes);
        return HexFormat.of().withUpperCase().formatHex(bytes);
    }

    private Reply predict(Request request, String modelAndVerb) throws IOException {
        request.requireMethod("POST");
        int colon = modelAndVerb.indexOf(':');
        if (colon < 0 || !"predict".equals(modelAndVerb.substring(colon + 1))) {
            throw new ApiException(404, "Not found: " + request.path);
        }
        String model = modelAndVerb.substring(0, colon);
        JsonNode payload = request.json(_mapper);
        try {
            return Reply.json(200, _mapper, _predictions.predict(model, payload));
        } catch (IllegalArgumentException ex) {
            ObjectNode error = _mapper.createObjectNode();
            error.put("error", ex.getMessage());
            return Reply.json(400, _mapper, error);
        }
    }

    /**
     * The REST API; segments are the path parts after /api/rest/v1.
     */
    private Reply api(Request r, String user, List<String> s) throws IOException {
        String method = r.method;
        String first = s.isEmpty() ? "" : s.get(0);
        int n = s.size();
        switch (first) {
        case "log":
            // log/on and log/off only record the user's activity
            if (n == 2 && ("on".equals(s.get(1)) || "off".equals(s.get(1)))) {
                r.requireMethod("HEAD", "GET");
                _data.logActivity(user, s.get(1));
                return Reply.empty(200);
            }
            break;
        case "user":
            if (n == 2) {
                r.requireMethod("GET");
                return ok(_data.getUser(s.get(1)));
            }
            break;
        case "group":
            r.requireMethod("GET");
            if (n == 1) {
                return ok(_data.getGroups(user));
            } else if (n == 2) {
                return ok(_data.getGroup(user, s.get(1)));
            } else if (n == 3 && "contract".equals(s.get(2))) {
                return ok(_data.getContract(user, s.get(1)));
            }
            break;
        case "machine":
            r.requireMethod("GET");
            if (n == 2 && "full".equals(s.get(1))) {
                return ok(_data.getMachines(user));
            } else if (n == 2) {
                return ok(_data.getMachine(user, parseId(s.get(1))));
            }
            break;
        case "property":
            r.requireMethod("GET");
            if (n == 3 && "value".equals(s.get(2))) {
                return ok(_data.getPropertyValue(user, s.get(1), r.param("groupCode")));
            } else if (n == 2) {
                return ok(_data.getProperty(user, s.get(1), r.param("groupCode")));
            }
            break;
        case "profile":
            if (n == 1) {
                r.requireMethod("GET");
                return ok(_data.getProfiles(user, parseId(r.requiredParam("machineId"))));
            } else if (n == 3 && "reference".equals(s.get(2))) {
                r.requireMethod("POST");
                return ok(_data.markReference(user, parseId(s.get(1)), r.json(_mapper)));
            }
            break;
        case "lot":
            r.requireMethod("GET");
            if (n == 1) {
                return ok(_data.getLots(user, r.params));
            } else if (n == 2) {
                return ok(_data.getLot(user, parseId(s.get(1))));
            } else if (n == 3 && "latestAnalysis".equals(s.get(2))) {
                return ok(_data.getLatestAnalysis(user, parseId(s.get(1)), r.requiredParam("resultType")));
            }
            break;
        case "processing":
            return processing(r, user, s);
        case "schedule":
            if (n == 1) {
                r.requireMethod("GET");
                return ok(_data.getSchedules(user, parseId(r.requiredParam("machineId"))));
            } else if (n == 2) {
                r.requireMethod("PUT");
                return ok(_data.updateSchedule(user, parseId(s.get(1)), r.json(_mapper)));
            }
            break;
        case "betweenBatchLog":
            if (n == 1 && "GET".equals(method)) {
                return ok(_data.getBetweenBatchLogs(user, r.params.getOrDefault("nextBatches[]", Collections.emptyList())));
            } else if (n == 1) {
                r.requireMethod("POST");
                return ok(_data.storeBetweenBatchLog(user, r.json(_mapper)));
            }
            break;
        case "taskInstance":
            if (n == 1) {
                r.requireMethod("GET");
                return ok(_data.getTasks(user, parseId(r.requiredParam("machineId"))));
            } else if (n == 2) {
                r.requireMethod("PUT");
                return ok(_data.updateTask(user, parseId(s.get(1)), r.json(_mapper)));
            }
            break;
        case "preferences":
            if (n == 3 && "machine".equals(s.get(1))) {
                long machineId = parseId(s.get(2));
                if ("GET".equals(method)) {
                    return ok(_data.getMachinePreferences(user, machineId));
                }
                r.requireMethod("POST");
                _data.storeMachinePreferences(user, machineId, r.json(_mapper));
                return Reply.empty(200);
            } else if (n == 2 && "user".equals(s.get(1))) {
                if ("GET".equals(method)) {
                    return ok(_data.getUserPreferences(user));
                }
                r.requireMethod("POST");
                _data.storeUserPreferences(user, r.json(_mapper));
                return Reply.empty(200);
            }
            break;
        case "helpdesk":
            if (n == 2 && "ticket".equals(s.get(1))) {
                r.requireMethod("POST");
                MultipartForm form = MultipartForm.parse(r.header("Content-Type"), r.body);
                long id = _data.createTicket(user, form);
                Reply reply = Reply.json(201, _mapper, _data.getTicket(user, id));
                reply.headers.put("Location", List.of(_data.getBaseUrl() + API_PATH + "/helpdesk/ticket/" + id));
                return reply;
            } else if (n == 3 && "ticket".equals(s.get(1))) {
                r.requireMethod("GET");
                return ok(_data.getTicket(user, parseId(s.get(2))));
            }
            break;
        default:
            break;
        }
        throw new ApiException(404, "Not found: " + r.path);
    }

    private Reply processing(Request r, String user, List<String> s) throws IOException {
        int n = s.size();
        if (n == 1) {
            // a new roast becomes a lot on the server
            r.requireMethod("POST");
            return ok(_data.startRoast(user, r.params, r.json(_mapper)));
        }
        String second = s.get(1);
        if ("step".equals(second) && n == 4) {
            r.requireMethod("GET");
            return ok(_data.getProcessingStep(s.get(2) + "." + s.get(3)));
        }
        if ("goal".equals(second) && n == 2) {
            r.requireMethod("GET");
            return ok(_data.getGoals(user, r.requiredParam("groupCode")));
        }
        if ("check".equals(second) && n == 2) {
            r.requireMethod("GET");
            return ok(_data.getConsistencyChecks(user, r.requiredParam("groupCode"), r.params.getOrDefault("ids", Collections.emptyList())));
        }
        long lotId = parseId(second);
        if (n == 2) {
            if ("GET".equals(r.method)) {
                return ok(_data.getRoast(user, lotId, r.param("unit")));
            }
            r.requireMethod("PUT");
            _data.updateRoast(user, lotId, r.json(_mapper));
            return Reply.empty(200);
        }
        if (n == 3 && "endWeight".equals(s.get(2))) {
            r.requireMethod("POST", "PUT");
            _data.setEndWeight(user, lotId, r.json(_mapper));
            return Reply.empty(200);
        }
        if (n == 3 && "measures".equals(s.get(2))) {
            r.requireMethod("POST");
            _data.setMeasure(user, lotId, r.json(_mapper));
            return Reply.empty(200);
        }
        if (n == 4 && "measures".equals(s.get(2))) {
            r.requireMethod("DELETE");
            _data.deleteMeasure(user, lotId, s.get(3));
            return Reply.empty(204);
        }
        throw new ApiException(404, "Not found: " + r.path);
    }

    private Reply ok(JsonNode node) throws IOException {
        return Reply.json(200, _mapper, node);
    }

    static long parseId(String text) {
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException ex) {
            throw new ApiException(400, "Not a number: " + text);
        }
    }

    private static List<String> segments(String path) {
        List<String> result = new ArrayList<>();
        for (String part : path.split("/")) {
            if (!part.isEmpty()) {
                result.add(URLDecoder.decode(part, StandardCharsets.UTF_8));
            }
        }
        return result;
    }

    static Map<String, List<String>> parseQuery(String query) {
        Map<String, List<String>> params = new LinkedHashMap<>();
        if (query == null || query.isEmpty()) {
            return params;
        }
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            params.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
        }
        return params;
    }

    private static String first(Map<String, List<String>> params, String name) {
        List<String> values = params.get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    /** An error answered with its status and a plain-text message (the client reads 400 bodies as text). */
    static class ApiException extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        ApiException(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** One incoming request: method, path, query, session and the (gunzipped) body. */
    private class Request {
        final String method;
        final String path;
        final Map<String, List<String>> params;
        final Headers headers;
        final byte[] body;

        Request(HttpExchange exchange) throws IOException {
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getRawPath();
            params = parseQuery(exchange.getRequestURI().getRawQuery());
            headers = exchange.getRequestHeaders();
            InputStream in = exchange.getRequestBody();
            if ("gzip".equalsIgnoreCase(headers.getFirst("Content-Encoding"))) {
                in = new GZIPInputStream(in);
            }
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            in.transferTo(buffer);
            body = buffer.toByteArray();
        }

        String header(String name) {
            return headers.getFirst(name);
        }

        String param(String name) {
            return first(params, name);
        }

        String requiredParam(String name) {
            String value = param(name);
            if (value == null || value.isEmpty()) {
                throw new ApiException(400, name + " must not be null");
            }
            return value;
        }

        void requireMethod(String... allowed) {
            if (!Arrays.asList(allowed).contains(method)) {
                throw new ApiException(405, "Method " + method + " not allowed");
            }
        }

        JsonNode json(ObjectMapper mapper) {
            if (body.length == 0) {
                throw new ApiException(400, "request body must not be null");
            }
            try {
                return mapper.readTree(body);
            } catch (JsonProcessingException ex) {
                throw new ApiException(400, "Malformed JSON: " + ex.getOriginalMessage());
            } catch (IOException ex) {
                throw new ApiException(400, "Unreadable body: " + ex.getMessage());
            }
        }

        String sessionId() {
            List<String> cookies = headers.get("Cookie");
            if (cookies == null) {
                return null;
            }
            for (String header : cookies) {
                for (String cookie : header.split(";")) {
                    String c = cookie.trim();
                    if (c.startsWith(SESSION_COOKIE + "=")) {
                        return c.substring(SESSION_COOKIE.length() + 1);
                    }
                }
            }
            return null;
        }

        String sessionUser() {
            String id = sessionId();
            return id == null ? null : _sessions.get(id);
        }
    }

    /** A response to send. */
    private static class Reply {
        final int status;
        final byte[] body;
        final String contentType;
        final Map<String, List<String>> headers = new LinkedHashMap<>();

        Reply(int status, byte[] body, String contentType) {
            this.status = status;
            this.body = body;
            this.contentType = contentType;
        }

        static Reply empty(int status) {
            return new Reply(status, null, null);
        }

        static Reply text(int status, String text) {
            return new Reply(status, text.getBytes(StandardCharsets.UTF_8), "text/plain; charset=UTF-8");
        }

        static Reply json(int status, ObjectMapper mapper, JsonNode node) throws IOException {
            return new Reply(status, mapper.writeValueAsBytes(node), "application/json");
        }
    }
}
