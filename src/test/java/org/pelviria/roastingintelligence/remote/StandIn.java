package org.pelviria.roastingintelligence.remote;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.util.function.Consumer;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.pelviria.roastingintelligence.stub.server.PaidAccounts;
import org.pelviria.roastingintelligence.stub.server.ServerData;
import org.pelviria.roastingintelligence.stub.server.StandInServer;

/**
 * Test fixture: the stand-in server on a free loopback port, loaded from stubs/server-data.json
 * (optionally changed first), with the system properties the program reads pointed at it.
 */
public final class StandIn implements AutoCloseable {
    public static final File DATA = new File("stubs/server-data.json");

    private final StandInServer _server;

    private StandIn(StandInServer server) {
        _server = server;
    }

    public static StandIn start() throws IOException {
        return start(root -> { });
    }

    /** Starts a server on data changed by edit, with every account paid. */
    public static StandIn start(Consumer<ObjectNode> edit) throws IOException {
        return start(edit, true);
    }

    /** Starts the stand-in as it is: every account unpaid, on hold. */
    public static StandIn startUnpaid() throws IOException {
        return start(root -> { }, false);
    }

    /** Starts a server on data changed by edit, and points the program's properties at it. */
    private static StandIn start(Consumer<ObjectNode> edit, boolean paid) throws IOException {
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode root = (ObjectNode) mapper.readTree(DATA);
        edit.accept(root);
        File file = Files.createTempFile("server-data", ".json").toFile();
        file.deleteOnExit();
        mapper.writeValue(file, root);
        StandInServer server = new StandInServer(paid ? PaidAccounts.load(file) : ServerData.load(file));
        server.start(0);
        StandIn standIn = new StandIn(server);
        System.setProperty("org.pelviria.roastingintelligence.baseUrl", standIn.url());
        // read once, when CsarConnectionImpl is loaded: the first server of a JVM serves predictions
        System.setProperty("org.pelviria.roastingintelligence.predictionUrl", standIn.url());
        System.setProperty("webstart.codebase", standIn.url());
        return standIn;
    }

    public String url() {
        return "http://127.0.0.1:" + _server.getPort();
    }

    /** A connection logged in as the program's login does it (init, open, log). */
    public CsarConnectionImpl connect(String user, String password) {
        CsarConnectionImpl connection = new CsarConnectionImpl(new Version("1.0.0"), URI.create(url()));
        connection.init(user, password);
        connection.open();
        return connection;
    }

    public CsarConnectionImpl connect() {
        CsarConnectionImpl connection = connect("demo", "demo");
        connection.log();
        return connection;
    }

    @Override
    public void close() {
        _server.stop();
    }
}
