/*
 * Starts a StandIn server with test data, connects to it and builds an AppModel as the launcher
 * does, with a FilePersister on the temporary directory's outbox and sent folders and machine 1
 * selected. SyncService then loads machines, downloads data or uploads the outbox. The tests check
 * the model, the JSON cache, the persisted files and what the server holds afterwards. Upload
 * counts and error messages reach the tests through the listeners registered in start().
 */
package org.pelviria.roastingintelligence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.pelviria.util.model.Unit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.pelviria.roastingintelligence.listener.CsarDataListener;
import org.pelviria.roastingintelligence.listener.MessageListener;
import org.pelviria.roastingintelligence.model.Curve;
import org.pelviria.roastingintelligence.model.Lot;
import org.pelviria.roastingintelligence.model.LotTransaction;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.Profile;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.UnsavedBetweenBatchLog;
import org.pelviria.roastingintelligence.model.WorkerTask;
import org.pelviria.roastingintelligence.remote.CsarConnectionImpl;
import org.pelviria.roastingintelligence.remote.JsonCache;
import org.pelviria.roastingintelligence.remote.StandIn;
import org.pelviria.roastingintelligence.remote.Version;
import org.pelviria.roastingintelligence.service.impl.FilePersister;
import org.pelviria.roastingintelligence.util.RoastFilters;

/**
 * Download and upload through SyncService (MachineLoader, DataLoader, RoastUploader) against the
 * stand-in, into AppModel and the JSON cache.
 */
class SyncServiceTest {
    private static final Version VERSION = new Version("1.0.0");

    @TempDir
    Path dir;

    private StandIn standIn;
    private SyncService sync;
    /**
     * Filled by the listeners from start(); JUnit creates a new instance for each test, so both
     * lists begin empty.
     */
    private final List<String> errors = new ArrayList<>();
    private final List<Integer> uploads = new ArrayList<>();

    @AfterEach
    void stop() {
        // Shuts the service down before closing the server it talks to.
        sync.shutdown();
        standIn.close();
    }

    /** The model as the launcher builds it, for machine 1, activated as after the login. */
    private AppModel start(java.util.function.Consumer<ObjectNode> data) throws Exception {
        // A null consumer starts the server for an unpaid group; any other consumer is handed to
        // StandIn.start to edit the root of its data.
        standIn = data == null ? StandIn.startUnpaid() : StandIn.start(data);
        CsarConnectionImpl connection = standIn.connect();
        AppModel appModel = new AppModel(VERSION);
        appModel.setDataDirectory(dir.toString());
        appModel.setRoastPersister(new FilePersister(VERSION, appModel.getOutboxDirectory(), appModel.getSentDirectory()));
        // Machine 1 is selected before activate, as after a login.
        appModel.getPreferences().setSelectedMachineId(1L);
        appModel.activate();
        appModel.addCsarDataListener(new CsarDataListener() {
            public void tasksReceived(java.util.Collection<WorkerTask> tasks) {
            }

            public void dataReceived(java.util.Collection<String> w, java.util.Collection<Profile> p, java.util.Collection<Lot> l) {
            }

            // Each upload run reports its count here, so a list of [1] means one run that uploaded
            // one roast, and [0] one run that uploaded none.
            public void roastsUploaded(int count) {
                uploads.add(count);
            }
        });
        sync = new SyncService(connection, appModel);
        sync.addMessageListener((type, message) -> {
            if (type == MessageListener.MessageType.ERROR) {
                errors.add(message);
            }
        });
        return appModel;
    }

    private AppModel startAndSync() throws Exception {
        // Adds a between-batch log linking batches 500 and 501 to the server data, which
        // assertModelData later finds under 501.
        AppModel appModel = start(root -> ((com.fasterxml.jackson.databind.node.ArrayNode) root.get("betweenBatchLogs")).addObject()
                .put("previousBatch", 500).put("nextBatch", 501).put("startDate", 1717399000000L));
        sync.loadMachines();
        // The machines arrive asynchronously after loadMachines, hence the wait before the
        // blocking data sync.
        await(() -> !appModel.getMachines().isEmpty());
        sync.syncDataBlocking();
        return appModel;
    }

    /**
     * Polls up to 200 times at 50 ms, about ten seconds, then asserts the condition once more, so
     * a timeout fails the test instead of passing silently.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    void downloadsTheMachinesDataIntoTheModelAndTheCache() throws Exception {
        AppModel appModel = startAndSync();
        assertEquals("Roaster 1", appModel.getSelectedMachine().getName());
        assertEquals(List.of("colorChange", "firstCrack", "secondCrack"), List.copyOf(appModel.getSelectedMachine().getEvents()));
        assertModelData(appModel);
        assertEquals(301L, appModel.getScheduledRoasts().iterator().next().getId());
        assertTrue(appModel.getSyncTime() > 0);

        // Saving the synced model into a cache and loading it into a new AppModel must give the
        // same data, including machines keyed by id.
        JsonCache cache = new JsonCache(new File(dir.toFile(), "cache"));
        cache.save(appModel);
        AppModel restored = new AppModel(VERSION);
        cache.load(restored);
        assertModelData(restored);
        assertEquals("Roaster 1", restored.getMachines().get(1L).getName());
    }

    /**
     * Shared by the direct sync and the cache round trip, so both are held to the same
     * expectations.
     */
    private static void assertModelData(AppModel appModel) {
        assertEquals(List.of("Anna", "Ben"), List.copyOf(appModel.getWorkers()));
        assertEquals(Set.of(11L, 12L), appModel.getProfiles().keySet());
        // green and decaffeinating lots of the group, not the roasted reference
        assertEquals(Set.of(101L, 102L, 103L), appModel.getLots().keySet());
        Roast reference = appModel.getReferences().get(11L);
        assertEquals(501L, reference.getLot().getId());
        assertEquals(212.0, reference.getCurves().get("beanTemperature").get(720000L));
        assertEquals(84.5f, appModel.getAnalyses().get(501L).getScore());
        assertNotNull(appModel.getAnalyses().get(101L).getPhysical());
        // the global goal goes to every profile
        assertEquals(1, appModel.getGoals().get(11L).size());
        assertEquals(1, appModel.getGoals().get(12L).size());
        assertEquals(2, appModel.getChecks().get(501L).getCheckCount());
        assertEquals(500L, appModel.getBetweenBatchLogs().get(501L).getPreviousBatch());
    }

    @Test
    void refetchesOnlyChangedOrSelectedReferences() throws Exception {
        AppModel appModel = startAndSync();
        Profile profile = appModel.getProfiles().get(11L);
        // A locally added reference for profile 11 with lot 501; whether the next sync replaces it
        // is checked by identity.
        Roast kept = new Roast();
        kept.setLot(new Lot(501L, "House Blend"));
        kept.setStartDate(new Date(0L));
        kept.setEndDate(new Date(720_000L));
        appModel.addReference(profile, kept);

        // unchanged since the last sync and not selected: kept
        sync.syncDataBlocking();
        assertSame(kept, appModel.getReferences().get(11L));

        // Selecting profile 11 forces its reference to be fetched again, even though nothing
        // changed.
        appModel.setSelectedProfileId(11L);
        sync.syncDataBlocking();
        assertNotSame(kept, appModel.getReferences().get(11L));
    }

    @Test
    void aGroupOnHoldGetsNoData() throws Exception {
        // With the unpaid server, the sync reports exactly one error and leaves profiles and
        // schedules empty.
        AppModel appModel = start(null);
        sync.loadMachines();
        await(() -> !appModel.getMachines().isEmpty());
        sync.syncDataBlocking();
        assertEquals(1, errors.size());
        assertTrue(appModel.getProfiles().isEmpty());
        assertTrue(appModel.getScheduledRoasts().isEmpty());
    }

    @Test
    void uploadsTheOutbox() throws Exception {
        AppModel appModel = startAndSync();
        FilePersister persister = (FilePersister) appModel.getRoastPersister();
        CsarConnectionImpl connection = (CsarConnectionImpl) sync.getConnection();

        // a finished roast of schedule 301, as RoastingManager.finalizeRoasting saves it
        long start = System.currentTimeMillis() - 3_600_000L;
        Roast roast = new Roast();
        roast.setLot(new Lot());
        roast.getLot().getSources().add(new LotTransaction(101L, new Measure(7.2, Unit.KG)));
        roast.getLot().getSources().add(new LotTransaction(102L, new Measure(4.8, Unit.KG)));
        roast.setMachine(1L);
        roast.setProfile(11L);
        roast.setWorker("Anna");
        roast.setScheduledId(301L);
        roast.setStartDate(new Date(start));
        roast.setEndDate(new Date(start + 600_000L));
        roast.setStartWeight(new Measure(12.0, Unit.KG));
        roast.setEndWeight(new Measure(10.1, Unit.KG));
        // A NaN measure is expected to be absent on the server.
        roast.getMeasures().put("developmentTime", new Measure(Double.NaN, Unit.SECOND));
        Curve bean = new Curve(Unit.CELSIUS);
        // One point per second from 0 to 600000 ms gives 601 points, rising from 100 to 200
        // degrees; the server must keep all 601, although the local copy is compacted.
        for (long t = 0; t <= 600_000L; t += 1000L) {
            bean.put(t, 100.0 + t / 6000.0);
        }
        roast.getCurves().put("beanTemperature", bean);
        persister.saveNew(roast);
        // the between-batch log before the next roast
        UnsavedBetweenBatchLog log = new UnsavedBetweenBatchLog(new Date(start));
        log.setStartDate(new Date(start + 601_000L));
        log.setNextBatchDate(new Date(start + 900_000L));
        persister.saveBetweenBatchLog(log);
        // preferences saved by the preferences window
        Files.writeString(dir.resolve("outbox/preferences.json"), "{\"timerType\":\"NONE\"}");
        Files.writeString(dir.resolve("outbox/machine.json"), "{\"selectedMachineId\":1,\"channels\":[]}");

        // One run uploads the roast, the log and both JSON files. Afterwards the outbox is empty
        // and the sent folder holds the roast and preferences.json.
        sync.uploadRoastsBlocking();

        assertEquals(List.of(1), uploads);
        assertEquals(0, appModel.getOutboxDirectory().list().length);
        // The sent roast now carries a lot id assigned by the server.
        Roast sent = persister.load(appModel.getSentDirectory().listFiles(RoastFilters.FILE_FILTER)[0]);
        Long lotId = sent.getLot().getId();
        assertNotNull(lotId);
        assertTrue(sent.getCurves().isEmpty(), "compacted after the upload");
        assertTrue(new File(appModel.getSentDirectory(), "preferences.json").exists());

        Roast onServer = connection.getProcessingRecord(lotId, Unit.CELSIUS);
        assertEquals("R-" + lotId, onServer.getLot().getIdTag());
        assertEquals(601, onServer.getCurves().get("beanTemperature").size());
        assertEquals(10.1, onServer.getEndWeight().getAmount());
        assertNull(onServer.getMeasures().get("developmentTime"));
        assertTrue(connection.getSchedules(1L).isEmpty(), "schedule 301 is done");
        // the source lots lose what was roasted, also in the model
        assertEquals(592.8, appModel.getLots().get(101L).getWeight().getAmount(), 1e-9);
        assertTrue(connection.loadPreferences(1L).contains("selectedMachineId"));
        assertEquals(1, connection.getBetweenBatchLogs(List.of(start + 900_000L)).size());
        assertFalse(appModel.getRecentRoasts().isEmpty());
    }

    @Test
    void anUnfinishedRoastIsStartedButStaysInTheOutbox() throws Exception {
        // An empty consumer starts a paid server without extra data; the roast has a start date
        // but no end date.
        AppModel appModel = start(root -> { });
        Roast roast = new Roast();
        roast.setLot(new Lot());
        roast.getLot().getSources().add(new LotTransaction(102L, new Measure(5.0, Unit.KG)));
        roast.setMachine(1L);
        roast.setStartDate(new Date(System.currentTimeMillis() - 60_000L));
        roast.setStartWeight(new Measure(5.0, Unit.KG));
        appModel.getRoastPersister().saveNew(roast);

        // The upload creates the lot and writes its id back into the outbox file, but the roast is
        // not counted as uploaded.
        sync.uploadRoastsBlocking();

        File[] outbox = appModel.getOutboxDirectory().listFiles();
        assertEquals(1, outbox.length);
        Long lotId = appModel.getRoastPersister().load(outbox[0]).getLot().getId();
        assertNotNull(lotId, "the lot is stored at once, so it is not started twice");
        assertEquals(List.of(0), uploads);
    }
}
