/*
 * Stand-in for the websocket service of a sample roaster (not a real machine and no vendor's
 * code), the one that ProbatSampleRoasterSource talks to at ws://<ip>/WebSocket. It answers the
 * JSON commands getCurrentRoastingStep, setControlParams, keepAlive and getSupportedFeatures. It
 * listens on 127.0.0.1 only and serves the values that the run gives it on the command line or in
 * a values file that it reads again whenever the file changes; setControlParams values land in
 * its state and come back in later getCurrentRoastingStep answers. Uses Jetty 9.4 and Jackson.
 */
package org.pelviria.roastingintelligence.stub.device;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketConnect;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;
import org.eclipse.jetty.websocket.servlet.WebSocketServlet;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;

/**
 * Main class: {@code SampleRoasterStandIn [--port N] [--values FILE] [FIELD=VALUE...]}, port 80
 * by default (the source connects to port 80). Values file: one FIELD=VALUE a line, {@code #}
 * starts a comment; when the file changes it is applied again, over the state.
 * <p>
 * FIELD is a field of the getCurrentRoastingStep data: beanTemp, exhaustAirTemp, intakeAirTemp,
 * ambientTemp, coolingAirTemp (degrees), burner, exhaustFan, drum (percent), airPressure (kPa), or
 * any other name. A value that parses as a number is sent as a number, true/false as a boolean,
 * null as null, anything else as a string. setControlParams takes burner, exhaustFan and drum.
 */
public class SampleRoasterStandIn {
    private static final List<String> CONTROL_PARAMS = Arrays.asList("burner", "exhaustFan", "drum");
    private static final List<String> COMMANDS = Arrays.asList("getCurrentRoastingStep", "setControlParams",
            "keepAlive", "getSupportedFeatures");

    private final ObjectMapper _mapper = new ObjectMapper();
    /** the current roasting step data, field -> value */
    private final Map<String, JsonNode> _state = new LinkedHashMap<>();
    private final DeviceValues _valuesFile;

    public SampleRoasterStandIn(DeviceValues valuesFile) {
        _valuesFile = valuesFile;
    }

    public static void main(String[] args) throws Exception {
        int port = 80;
        File valuesFile = null;
        Map<String, String> entries = new LinkedHashMap<>();
        for (int i = 0; i < args.length; i++) {
            if ("--port".equals(args[i]) && i + 1 < args.length) {
                port = Integer.parseInt(args[++i]);
            } else if ("--values".equals(args[i]) && i + 1 < args.length) {
                valuesFile = new File(args[++i]);
            } else if (!args[i].startsWith("--") && args[i].indexOf('=') > 0) {
                int split = args[i].indexOf('=');
                entries.put(args[i].substring(0, split).trim(), args[i].substring(split + 1).trim());
            } else {
                System.err.println("Usage: SampleRoasterStandIn [--port N] [--values FILE] [FIELD=VALUE...]");
                System.exit(2);
            }
        }

        SampleRoasterStandIn standIn = new SampleRoasterStandIn(new DeviceValues(valuesFile, List.of()));
        for (Map.Entry<String, String> entry : entries.entrySet()) {
            standIn.put(entry.getKey(), entry.getValue());
        }
        standIn.applyValuesFile();
        standIn.serve(port);
    }

    public void serve(int port) throws Exception {
        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        server.addConnector(connector);

        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath("/");
        context.addServlet(new ServletHolder(new WebSocketServlet() {
            @Override
            public void configure(WebSocketServletFactory factory) {
                factory.setCreator((request, response) -> new RoasterSocket());
            }
        }), "/WebSocket");
        server.setHandler(context);

        server.start();
        System.out.println("Sample roaster stand-in listening on ws://127.0.0.1:" + connector.getLocalPort() + "/WebSocket");
        server.join();
    }

    private synchronized void put(String field, String value) {
        _state.put(field, WebServiceStandIn.toNode(value));
    }

    /** Applies the values file over the state. */
    private synchronized void applyValuesFile() {
        _valuesFile.current().forEach(this::put);
    }

    /** Answers one command. */
    synchronized ObjectNode answer(JsonNode request) throws IOException {
        if (_valuesFile.refresh()) {
            applyValuesFile();
        }

        ObjectNode response = JsonNodeFactory.instance.objectNode();
        response.set("id", request.get("id"));
        response.set("roasterID", request.get("roasterID"));
        String command = request.path("command").asText();
        switch (command) {
            case "getCurrentRoastingStep":
                response.put("status", "ok");
                response.putObject("data").setAll(_state);
                break;
            case "setControlParams": {
                JsonNode params = request.path("params");
                String error = null;
                if (!params.isObject() || params.size() == 0) {
                    error = "No control params";
                } else {
                    for (Map.Entry<String, JsonNode> param : params.properties()) {
                        if (!CONTROL_PARAMS.contains(param.getKey())) {
                            error = "Unknown control param " + param.getKey();
                        } else if (!param.getValue().isNumber()) {
                            error = "Not a number: " + param.getKey();
                        }
                    }
                }
                if (error == null) {
                    params.properties().forEach(param -> _state.put(param.getKey(), param.getValue()));
                    System.out.println("Control params set: " + params);
                    response.put("status", "ok");
                } else {
                    response.put("status", "error");
                    response.put("message", error);
                }
                break;
            }
            case "keepAlive":
                response.put("status", "ok");
                break;
            case "getSupportedFeatures": {
                response.put("status", "ok");
                ObjectNode data = response.putObject("data");
                COMMANDS.forEach(data.putArray("commands")::add);
                CONTROL_PARAMS.forEach(data.putArray("controlParams")::add);
                _state.keySet().forEach(data.putArray("roastingStepValues")::add);
                break;
            }
            default:
                response.put("status", "error");
                response.put("message", "Unknown command " + command);
        }
        return response;
    }

    /** One websocket connection. */
    @WebSocket(maxTextMessageSize = 64 * 1024)
    public class RoasterSocket {
        @OnWebSocketConnect
        public void onConnect(Session session) {
            System.out.println("Connection from " + session.getRemoteAddress());
        }

        @OnWebSocketClose
        public void onClose(Session session, int statusCode, String reason) {
            System.out.println("Connection from " + session.getRemoteAddress() + " closed: " + statusCode + " " + reason);
        }

        @OnWebSocketMessage
        public void onMessage(Session session, String message) throws IOException {
            for (String line : message.split("\n")) {
                if (line.trim().isEmpty()) {
                    continue;
                }
                JsonNode reply;
                try {
                    reply = answer(_mapper.readTree(line));
                } catch (IOException ex) {
                    reply = JsonNodeFactory.instance.objectNode().put("status", "error").put("message", "Invalid JSON: " + ex.getMessage());
                }
                session.getRemote().sendString(_mapper.writeValueAsString(reply));
            }
        }
    }
}
