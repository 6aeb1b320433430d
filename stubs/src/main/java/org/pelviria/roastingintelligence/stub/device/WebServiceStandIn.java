/*
 * Stand-in for the HTTP services of roasting machines (not a real machine and no vendor's code):
 * the roaster web service that ProbatWebserviceSource and ProbatWebserviceSourceFactory read
 * (GET/HEAD /api/roasters, GET /api/roasters/{id}/data) and the color service that
 * ColorTrackWebserviceSource reads (GET /api/color). It listens on 127.0.0.1 only and serves the
 * values that the run gives it on the command line or in a values file that it reads again
 * whenever the file changes. Only the JDK and Jackson are used.
 */
package org.pelviria.roastingintelligence.stub.device;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Main class: {@code WebServiceStandIn [--port N] [--token SECRET] [--values FILE] [KEY=VALUE...]},
 * port 8080 by default. Values file: one KEY=VALUE a line, {@code #} starts a comment; the file's
 * entries win over the command line's.
 * <ul>
 * <li>{@code roaster.<id>.name=<text>}: lists roaster id with that name at /api/roasters.</li>
 * <li>{@code roaster.<id>.<path>=<value>}: puts value at the dotted path of that roaster's
 * /api/roasters/{id}/data document, e.g. {@code roaster.7.roastingProcess.productTemperature=182.5}
 * or {@code roaster.7.configuration.underPressureMeasurementAvailable=true}.</li>
 * <li>{@code color=<value>}: /api/color answers {@code {"color": value, "time": <now, ms>}}.</li>
 * </ul>
 * A value that parses as a number is sent as a number, true/false as a boolean, null as null,
 * anything else as a string. With --token, /api/color asks for that Authorization header.
 */
public class WebServiceStandIn {
    private static final String ROASTERS_PATH = "/api/roasters";
    private static final String COLOR_PATH = "/api/color";

    private final ObjectMapper _mapper = new ObjectMapper();
    private final DeviceValues _values;
    private final String _token;

    public WebServiceStandIn(DeviceValues values, String token) {
        _values = values;
        _token = token;
    }

    public static void main(String[] args) throws IOException {
        int port = 8080;
        File valuesFile = null;
        String token = null;
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            if ("--port".equals(args[i]) && i + 1 < args.length) {
                port = Integer.parseInt(args[++i]);
            } else if ("--values".equals(args[i]) && i + 1 < args.length) {
                valuesFile = new File(args[++i]);
            } else if ("--token".equals(args[i]) && i + 1 < args.length) {
                token = args[++i];
            } else if (!args[i].startsWith("--") && args[i].contains("=")) {
                entries.add(args[i]);
            } else {
                System.err.println("Usage: WebServiceStandIn [--port N] [--token SECRET] [--values FILE] [KEY=VALUE...]");
                System.exit(2);
            }
        }

        WebServiceStandIn standIn = new WebServiceStandIn(new DeviceValues(valuesFile, entries), token);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", standIn::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("Web service stand-in listening on http://127.0.0.1:" + server.getAddress().getPort());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            System.out.println(method + " " + exchange.getRequestURI());
            if (!"GET".equals(method) && !"HEAD".equals(method)) {
                send(exchange, 405, message("Method not allowed"));
            } else if (ROASTERS_PATH.equals(path) || (ROASTERS_PATH + "/").equals(path)) {
                send(exchange, 200, roasters());
            } else if (path.startsWith(ROASTERS_PATH + "/") && path.endsWith("/data")) {
                String id = path.substring(ROASTERS_PATH.length() + 1, path.length() - "/data".length());
                JsonNode data = roasterData(id);
                if (data == null) {
                    send(exchange, 404, message("Unknown roaster " + id));
                } else {
                    send(exchange, 200, data);
                }
            } else if (COLOR_PATH.equals(path)) {
                String authorization = exchange.getRequestHeaders().getFirst("Authorization");
                String color = _values.current().get("color");
                if (_token != null && !_token.equals(authorization)) {
                    send(exchange, 401, message("Invalid token"));
                } else if (color == null) {
                    send(exchange, 503, message("No color measured"));
                } else {
                    ObjectNode json = JsonNodeFactory.instance.objectNode();
                    json.set("color", toNode(color));
                    json.put("time", System.currentTimeMillis());
                    send(exchange, 200, json);
                }
            } else {
                send(exchange, 404, message("Not found: " + path));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            send(exchange, 500, message(String.valueOf(ex.getMessage())));
        } finally {
            exchange.close();
        }
    }

    /** roaster id -> its keys without the "roaster.<id>." prefix, ids in numeric order */
    private Map<Long, Map<String, String>> roasterEntries() throws IOException {
        Map<Long, Map<String, String>> roasters = new TreeMap<>();
        for (Map.Entry<String, String> entry : _values.current().entrySet()) {
            String[] parts = entry.getKey().split("\\.", 3);
            if (parts.length == 3 && "roaster".equals(parts[0]) && parts[1].matches("\\d+")) {
                roasters.computeIfAbsent(Long.valueOf(parts[1]), id -> new LinkedHashMap<>()).put(parts[2], entry.getValue());
            }
        }
        return roasters;
    }

    private JsonNode roasters() throws IOException {
        ArrayNode list = JsonNodeFactory.instance.arrayNode();
        for (Map.Entry<Long, Map<String, String>> roaster : roasterEntries().entrySet()) {
            ObjectNode node = list.addObject();
            node.put("id", roaster.getKey());
            String name = roaster.getValue().get("name");
            if (name != null) {
                node.put("name", name);
            }
        }
        return list;
    }

    private JsonNode roasterData(String id) throws IOException {
        if (!id.matches("\\d+")) {
            return null;
        }
        Map<String, String> entries = roasterEntries().get(Long.valueOf(id));
        if (entries == null) {
            return null;
        }
        ObjectNode data = JsonNodeFactory.instance.objectNode();
        // the service sends both sections always, the values given go into them
        data.putObject("configuration");
        data.putObject("roastingProcess");
        for (Map.Entry<String, String> entry : entries.entrySet()) {
            if ("name".equals(entry.getKey())) {
                continue;
            }
            List<String> path = new ArrayList<>(List.of(entry.getKey().split("\\.")));
            String field = path.remove(path.size() - 1);
            ObjectNode parent = data;
            for (String name : path) {
                parent = parent.get(name) instanceof ObjectNode ? (ObjectNode) parent.get(name) : parent.putObject(name);
            }
            parent.set(field, toNode(entry.getValue()));
        }
        return data;
    }

    /** The value as JSON: a number, true/false, null, or else a string. */
    static JsonNode toNode(String value) {
        JsonNodeFactory factory = JsonNodeFactory.instance;
        if ("null".equals(value)) {
            return factory.nullNode();
        }
        if ("true".equals(value) || "false".equals(value)) {
            return factory.booleanNode(Boolean.parseBoolean(value));
        }
        try {
            return factory.numberNode(new BigDecimal(value));
        } catch (NumberFormatException ex) {
            return factory.textNode(value);
        }
    }

    private static JsonNode message(String text) {
        return JsonNodeFactory.instance.objectNode().put("message", text);
    }

    private void send(HttpExchange exchange, int status, JsonNode body) throws IOException {
        byte[] bytes = _mapper.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
