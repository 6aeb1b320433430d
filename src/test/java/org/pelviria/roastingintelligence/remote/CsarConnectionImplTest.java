/*
 * Exercises CsarConnectionImpl against a local HTTP server started once per class by StandIn.
 * StandIn also points the program's base URL and prediction URL system properties at that server.
 * Most tests use one shared connection that is logged in once. Tests that end or refuse a session
 * build their own connection, so the shared one stays logged in. Several tests drive the
 * connection through SyncService, RoastingManager, PreferencesStore or SwingController, as the
 * application does, and write files under a per-test temporary directory. The server data is
 * shared, so a test that changes a stored record (profile 12, batch 501, tasks) can affect what
 * another test reads.
 */
package org.pelviria.roastingintelligence.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.CookieManager;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import javax.ws.rs.NotAuthorizedException;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelviria.util.model.Unit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.PreferencesStore;
import org.pelviria.roastingintelligence.RoastingManager;
import org.pelviria.roastingintelligence.SwingController;
import org.pelviria.roastingintelligence.SyncService;
import org.pelviria.roastingintelligence.model.Machine;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.Profile;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.Scheduled;
import org.pelviria.roastingintelligence.model.UnsavedBetweenBatchLog;
import org.pelviria.roastingintelligence.model.WorkerTask;
import org.pelviria.roastingintelligence.service.impl.FilePersister;

/**
 * Jobs of the server connection against the stand-in: login/logout, reference, batch edit,
 * worker tasks, support ticket, predictions; and the rules of its error paths.
 */
class CsarConnectionImplTest {
    private static StandIn standIn;
    /**
     * Logged in once for the whole class with init, open and log; a test that closes a session
     * must use a connection of its own instead.
     */
    private static CsarConnectionImpl connection;

    /**
     * A fresh directory per test, used as the data directory, so outbox, sent and log files cannot
     * leak from one test into another.
     */
    @TempDir
    Path dir;

    @BeforeAll
    static void startServer() throws Exception {
        // Has to run before any connection is built, because start sets the system properties the
        // program reads, including the prediction URL that CsarConnectionImpl reads once when it
        // is loaded.
        standIn = StandIn.start();
        connection = standIn.connect();
    }

    @AfterAll
    static void stopServer() {
        standIn.close();
    }

    /**
     * The outbox and sent directories are read from the model only after setDataDirectory, so the
     * persister writes under this test's temporary directory.
     */
    private AppModel newAppModel() throws Exception {
        AppModel appModel = new AppModel(new Version("1.0.0"));
        appModel.setDataDirectory(dir.toString());
        appModel.setRoastPersister(new FilePersister(appModel.getVersion(), appModel.getOutboxDirectory(), appModel.getSentDirectory()));
        return appModel;
    }

    @Test
    void logsInAsTheLoginWindowDoesAndLogsOut() throws Exception {
        // the base URL comes from the system property, through the preferences
        AppModel appModel = newAppModel();
        // The nanoTime suffix names a node that no earlier run has written, so no URL saved before
        // can be loaded in place of the one from the property.
        new PreferencesStore(Preferences.userRoot().node("t3-login-" + System.nanoTime()), appModel).load();
        CsarConnectionImpl login = new CsarConnectionImpl(appModel.getVersion(), appModel.getUri());
        // With a wrong password neither init nor open throws; the refusal only comes with the
        // first request, as wrongPasswordIsRefused shows.
        login.init("demo", "demo");
        login.open();
        assertFalse(login.getGroups().isEmpty());
        login.log();
        assertEquals("Demo Roaster", login.getUser("demo").getFullName());
        assertEquals(10, login.getCurvePredictionInterval());

        login.close();
        // this call does not log in again: without the session the server refuses it
        assertEquals(-1, login.getCurvePredictionInterval());
    }

    @Test
    void wrongPasswordIsRefused() {
        // A connection of its own, so the refused login cannot disturb the shared one.
        CsarConnectionImpl login = standIn.connect("demo", "wrong");
        // Both calls throw NotAuthorizedException rather than returning an empty result, unlike
        // the -1 that getCurvePredictionInterval returns after close.
        assertThrows(NotAuthorizedException.class, login::getGroups);
        assertThrows(NotAuthorizedException.class, login::log);
    }

    @Test
    void endedSessionLogsInAgainOnce() {
        // A connection of its own, because close ends the session that the shared connection
        // depends on.
        CsarConnectionImpl login = standIn.connect();
        login.close();
        // GET, PUT and POST log in again with the stored credentials and repeat the request
        assertEquals(2, login.getProfiles(1L).size());
        Scheduled scheduled = new Scheduled();
        scheduled.setId(999L);
        // The session is closed before each call, so each of the PUT (updateScheduled) and the
        // POST (storeUserPreferences) starts from an ended session.
        login.close();
        // a refused update (unknown schedule) is reported, not thrown
        assertFalse(login.updateScheduled(scheduled));
        login.close();
        // Passes as long as no exception escapes, which requires the POST to log in again before
        // the server accepts it.
        login.storeUserPreferences("{\"timerType\":\"NONE\"}");
    }

    @Test
    void marksARoastAsReference() {
        // The server state is checked first, so the assertion after markReference shows a change
        // rather than a value the data already held.
        Profile before = profile(12L);
        assertNull(before.getReferenceId());
        connection.markReference(12L, 501L);
        assertEquals(Long.valueOf(501L), profile(12L).getReferenceId());
    }

    private static Profile profile(long id) {
        // Reads the profiles fresh from the server on each call, so the second lookup sees the
        // stored reference; orElseThrow fails the test if profile 12 is missing.
        return connection.getProfiles(1L).stream().filter(p -> p.getId() == id).findFirst().orElseThrow();
    }

    @Test
    void editsACompletedBatch() throws Exception {
        // as the production editor does: update on the server, reload the checks, store locally
        AppModel appModel = newAppModel();
        appModel.setMachines(Map.of(1L, connection.getMachine(1L)));
        SyncService syncService = new SyncService(connection, appModel);

        // Batch 501 is read in Celsius, then its end weight and two roast values are changed and
        // sent back with update.
        Roast roast = connection.getProcessingRecord(501L, Unit.CELSIUS);
        roast.setEndWeight(new Measure(10.0, Unit.KG));
        roast.getMeasures().put("roastValue", new Measure(61.0, Unit.AGTRON_GOURMET));
        roast.getMeasures().put("roastValue2", new Measure(55.0, Unit.AGTRON_GOURMET));
        connection.update(roast);
        // The order follows the editor: update first, so the checks reloaded from the server
        // reflect the edited batch, then persistRoast writes the local copy.
        syncService.loadChecks(roast);
        appModel.persistRoast(roast);

        Roast stored = connection.getProcessingRecord(501L, Unit.CELSIUS);
        assertEquals(10.0, stored.getEndWeight().getAmount());
        assertEquals(61.0, stored.getMeasures().get("roastValue").getAmount());
        assertEquals(55.0, stored.getMeasures().get("roastValue2").getAmount());
        assertEquals(2, appModel.getChecks().get(501L).getCheckCount());
        // a synced roast is kept among the sent ones
        assertEquals(1, appModel.getSentDirectory().list().length);

        // a value cleared in the editor (kept as null) is deleted on the server
        roast.getMeasures().put("roastValue2", null);
        // A null entry in the measures map is sent as a delete, so after a reload the key is
        // absent rather than present with a null value.
        connection.update(roast);
        assertFalse(connection.getProcessingRecord(501L, Unit.CELSIUS).getMeasures().containsKey("roastValue2"));
    }

    @Test
    void listsAndCompletesWorkerTasks() throws Exception {
        SyncService syncService = new SyncService(connection, newAppModel());
        // syncTasksAsync returns a future; the 20-second bound keeps a hanging server call from
        // blocking the whole test run.
        Collection<WorkerTask> tasks = syncService.syncTasksAsync(1L).get(20, TimeUnit.SECONDS);
        assertEquals(1, tasks.size());
        WorkerTask task = tasks.iterator().next();
        assertEquals(WorkerTask.TaskStatus.TO_DO, task.getStatus());

        task.setStatus(WorkerTask.TaskStatus.DONE);
        task.setComment("emptied");
        task.setCompletionDate(new Date());
        // Marked unsynced, so the second syncTasksAsync call sends the change before it reloads;
        // the reloaded task must then carry the new status and comment.
        task.setSynced(false);
        WorkerTask reloaded = syncService.syncTasksAsync(1L, task).get(20, TimeUnit.SECONDS).iterator().next();
        assertEquals(WorkerTask.TaskStatus.DONE, reloaded.getStatus());
        assertEquals("emptied", reloaded.getComment());
        syncService.shutdown();
    }

    @Test
    void sendsASupportTicketWithTheZippedLogs() throws Exception {
        AppModel appModel = newAppModel();
        // Creates in the data directory the two files that the assertion on the zip entries
        // expects packFiles to take.
        Files.writeString(dir.resolve("preferences.json"), "{}");
        Files.createDirectories(dir.resolve("log"));
        Files.writeString(dir.resolve("log/ri.log"), "started");
        File zip = Files.createTempFile(dir, "ri.log.", ".zip").toFile();
        // Built with a null first argument, only to call packFiles.
        new SwingController(null, appModel, connection).packFiles(zip);

        // The returned URL is checked to end in /helpdesk/ticket/ followed by a number, the
        // address of the stored ticket.
        URL ticket = connection.createSupportTicket("Probe lost", "Bean probe reads 0", zip);
        assertNotNull(ticket);
        assertTrue(ticket.toString().matches(".+/helpdesk/ticket/\\d+"), ticket.toString());

        // Reads the ticket back over a separate HTTP session, so the check does not depend on how
        // CsarConnectionImpl reads.
        JsonNode stored = readAsDemo(ticket.toString());
        assertEquals("Probe lost", stored.path("subject").asText());
        String entries = stored.path("attachments").get(0).path("zipEntries").toString();
        // The entry names show that the zip holds both files and keeps the log directory in the
        // path.
        assertTrue(entries.contains("preferences.json") && entries.contains("log/ri.log"), entries);
    }

    /** GET with a session of its own, to see what the stand-in stored. */
    private static JsonNode readAsDemo(String url) throws Exception {
        // The CookieManager keeps the session cookie from the login POST for the GET that follows.
        HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        // Form login as demo; the response body is discarded, because only the cookie is needed.
        client.send(HttpRequest.newBuilder(URI.create(standIn.url() + "/j_spring_security_check"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("j_username=demo&j_password=demo")).build(), HttpResponse.BodyHandlers.discarding());
        String body = client.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString()).body();
        return new ObjectMapper().readTree(body);
    }

    @Test
    void predictsCurveFirstCrackAndFlick() {
        RoastingManager roastingManager = new RoastingManager();
        roastingManager.setConnection(connection);
        Machine machine = connection.getMachine(1L);
        Measure startWeight = new Measure(12.0, Unit.KG);
        // one value a second, rising 0.2 degrees a second from 150, RoR rising slowly
        SortedMap<Long, Double> bean = new TreeMap<>();
        SortedMap<Long, Double> gas = new TreeMap<>();
        // 90 samples, one a second, where the value at i is 150 + 0.2i + 0.0005i². For example, i
        // = 89 gives 150 + 17.8 + 3.96 = 171.76, and the slope 0.2 + 0.001i reaches about 0.29 a
        // second.
        for (int i = 0; i < 90; i++) {
            bean.put(i * 1000L, 150.0 + 0.2 * i + 0.0005 * i * i);
        }
        gas.put(0L, 60.0);

        // A full series gives 121 points, the first near the last measured value of about 171.8.
        // headMap(29000) keeps keys 0 to 28000, that is 29 values, one below the minimum of 30, so
        // that call returns null.
        double[] curve = roastingManager.predictCurve(machine, startWeight, Unit.CELSIUS, bean, gas);
        assertEquals(121, curve.length);
        assertTrue(curve[0] > 167 && curve[0] < 172 && curve[120] > curve[0], curve[0] + " .. " + curve[120]);
        // fewer than 30 values: no prediction
        assertNull(roastingManager.predictCurve(machine, startWeight, Unit.CELSIUS, new TreeMap<>(bean.headMap(29000L)), gas));

        long[] firstCrack = roastingManager.predictFirstCrack(machine, startWeight, Unit.CELSIUS, bean);
        // Three times, checked to rise in order, with the middle one about two minutes past the
        // last sample.
        assertEquals(3, firstCrack.length);
        // (196 - ~170) / ~0.29 per second after 89 s: about two minutes later, in ms
        assertTrue(firstCrack[0] < firstCrack[1] && firstCrack[1] < firstCrack[2], java.util.Arrays.toString(firstCrack));
        assertTrue(firstCrack[1] > 150_000 && firstCrack[1] < 200_000, "" + firstCrack[1]);

        // predictFlick returns a Double, so a null result would fail the comparison below with a
        // NullPointerException on unboxing.
        Double flick = roastingManager.predictFlick(machine, startWeight, Unit.CELSIUS, bean, gas);
        assertTrue(flick > 0.5 && flick < 1.0, "" + flick);
    }

    @Test
    void predictsTheNextGasSetting() {
        RoastingManager roastingManager = new RoastingManager();
        roastingManager.setConnection(connection);
        Machine machine = connection.getMachine(1L);
        // The gas prediction below is asked only for a machine the server reports as supporting
        // control prediction.
        assertTrue(connection.isControlPredictionSupported(machine));

        // The reference curves come from batch 501, the batch that editsACompletedBatch changes.
        Roast reference = connection.getProcessingRecord(501L, Unit.CELSIUS);
        Map<String, SortedMap<Long, Double>> referenceCurves = new HashMap<>();
        referenceCurves.put("beanTemperature", reference.getCurves().get("beanTemperature"));
        referenceCurves.put("exhaustTemperature", reference.getCurves().get("exhaustTemperature"));
        // live roast lagging behind the reference
        Map<String, SortedMap<Long, Double>> curves = new HashMap<>();
        SortedMap<Long, Double> bean = new TreeMap<>();
        SortedMap<Long, Double> exhaust = new TreeMap<>();
        // 20 samples falling one degree a second: bean temperature from 190 to 171 and exhaust
        // from 230 to 211.
        for (int i = 0; i < 20; i++) {
            bean.put(i * 1000L, 190.0 - i);
            exhaust.put(i * 1000L, 230.0 - i);
        }
        curves.put("beanTemperature", bean);
        curves.put("exhaustTemperature", exhaust);
        // A one-point gas curve; once this key is removed, predictControl returns null, as checked
        // at the end.
        curves.put("gasControl", new TreeMap<>(Map.of(0L, 50.0)));

        Double next = roastingManager.predictControl(Unit.CELSIUS, Unit.PERCENT, curves, referenceCurves, machine, new Measure(12.0, Unit.KG));
        assertNotNull(next);
        assertTrue(next >= 0 && next <= 100, "" + next);
        // no gas curve: nothing asked
        curves.remove("gasControl");
        assertNull(roastingManager.predictControl(Unit.CELSIUS, Unit.PERCENT, curves, referenceCurves, machine, new Measure(12.0, Unit.KG)));
    }

    @Test
    void skipsBetweenBatchLogsTheServerRefusesForMissingValues() {
        // Both dates are set but the next batch is not, so the log lacks a value the server
        // requires.
        UnsavedBetweenBatchLog incomplete = new UnsavedBetweenBatchLog(new Date(1000L));
        incomplete.setStartDate(new Date(2000L));
        // nextBatch missing: logged and skipped, not thrown
        connection.storeBetweenBatchLog(incomplete);
    }
}
