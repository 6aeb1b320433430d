/*
 * Writes roasts, preferences, machine settings, Java preferences and the cache of synchronised
 * data through the program's persistence classes, then reads them back and compares. Roasts are
 * compared by serialising both sides with JsonWriter at the same version and comparing the text,
 * so any field lost on the way shows up as a difference. Files go into a per-test temporary
 * directory. Java preferences go into a user-root node with a nanoTime suffix. roast() builds one
 * fully populated roast that several tests reuse, also as a cached reference and as the source of
 * a between-batch curve.
 */
package org.pelviria.roastingintelligence.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelviria.roastingintelligence.Preferences;
import com.pelviria.util.model.Unit;

import java.awt.Color;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.Defaults;
import org.pelviria.roastingintelligence.PreferencesStore;
import org.pelviria.roastingintelligence.measurement.SourceParameter;
import org.pelviria.roastingintelligence.measurement.impl.DemoSourceFactory;
import org.pelviria.roastingintelligence.model.Analysis;
import org.pelviria.roastingintelligence.model.BetweenBatchLog;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.Curve;
import org.pelviria.roastingintelligence.model.Goal;
import org.pelviria.roastingintelligence.model.Lot;
import org.pelviria.roastingintelligence.model.LotConsistencyCheck;
import org.pelviria.roastingintelligence.model.LotTransaction;
import org.pelviria.roastingintelligence.model.Machine;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.Profile;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.RoastingComment;
import org.pelviria.roastingintelligence.remote.JsonCache;
import org.pelviria.roastingintelligence.remote.Version;
import org.pelviria.roastingintelligence.service.impl.FilePersister;
import org.pelviria.roastingintelligence.service.impl.JsonReader;
import org.pelviria.roastingintelligence.service.impl.JsonWriter;

/**
 * Job 4: roasts in the outbox and sent directory, preferences.json, machine.json, the Java
 * preferences and the cache, written and read as RoastingIntelligenceApp and the controller do.
 */
class PersistenceJobsTest {

    /**
     * One version for writing and reading; machine.json records it, as the last assertion of
     * preferencesAndMachineFiles checks.
     */
    private static final Version VERSION = new Version("4.20");

    /**
     * Fresh for each test and used as the data directory, under which the outbox, sent and cache
     * directories lie.
     */
    @TempDir
    Path _data;

    /**
     * Holds two lot sources (6.5 kg and 3.5 kg), start and end weights, a Fahrenheit bean curve
     * with fractional values, a percent gas curve, a non-ASCII note and two comments given
     * later-first. Together these make the round trips cover units, encoding and comments.
     */
    static Roast roast() {
        Roast roast = new Roast();
        roast.getLot().setId(41L);
        roast.getLot().getSources().add(new LotTransaction(3L, new Measure(6.5, Unit.KG)));
        roast.getLot().getSources().add(new LotTransaction(4L, new Measure(3.5, Unit.KG)));
        roast.setMachine(7L);
        roast.setProfile(9L);
        roast.setWorker("Ann");
        // Start and end are 600000 ms apart; the trailing 123 ms makes the millisecond field of
        // the outbox file name non-zero.
        roast.setStartDate(new Date(1700000000123L));
        roast.setEndDate(new Date(1700000600123L));
        roast.setStartWeight(new Measure(10, Unit.KG));
        roast.setEndWeight(new Measure(8.5, Unit.KG));
        roast.getMeasures().put("developmentTime", new Measure(120.5, Unit.SECOND));
        roast.setNotes("even ü");
        roast.setScheduledId(12L);
        Curve bean = new Curve(Unit.FAHRENHEIT);
        bean.put(0L, 390.5);
        bean.put(1000L, 380.25);
        roast.getCurves().put("beanTemperature", bean);
        Curve gas = new Curve(Unit.PERCENT);
        gas.put(0L, 40.0);
        roast.getCurves().put("gasControl", gas);
        roast.addComment(new RoastingComment(480000L, "firstCrack", null));
        // Each comment leaves a different one of its last two arguments null, so both null cases
        // go through serialisation.
        roast.addComment(new RoastingComment(60000L, null, "smell"));
        return roast;
    }

    /**
     * Serialises with the test's VERSION; equal strings serve as a deep equality check between two
     * roasts.
     */
    static String json(Roast roast) throws Exception {
        StringWriter writer = new StringWriter();
        new JsonWriter(VERSION).write(writer, roast);
        return writer.toString();
    }

    /** A finished roast waits in the outbox, moves to sent after upload and reads back unchanged. */
    @Test
    void roastOutboxSentRoundTrip() throws Exception {
        AppModel appModel = new AppModel(VERSION);
        appModel.setDataDirectory(_data.toString());
        FilePersister persister = new FilePersister(VERSION, appModel.getOutboxDirectory(), appModel.getSentDirectory());
        Roast roast = roast();

        // saveNew writes to the outbox, naming the file after the start date formatted as
        // yyyyMMdd_HHmmss_SSS plus .json; SimpleDateFormat formats in the JVM's default time zone.
        File file = persister.saveNew(roast);
        assertEquals(new File(appModel.getOutboxDirectory(), new java.text.SimpleDateFormat("yyyyMMdd_HHmmss_SSS")
                .format(roast.getStartDate()) + ".json"), file);
        Roast loaded = persister.load(file);
        // A file that is still in the outbox reads back as not yet synced.
        assertFalse(loaded.isSynced());
        assertEquals(json(roast), json(loaded));
        // Exactly the one saved file is offered for upload.
        assertEquals(List.of(file), List.of(persister.getFilesToUpload(f -> f.getName().endsWith(".json"))));

        // After move the outbox file is gone, and loadRecentRoasts finds the roast once, now
        // marked synced.
        persister.move(loaded);
        assertFalse(file.exists());
        List<Roast> recent = persister.loadRecentRoasts(5);
        assertEquals(1, recent.size());
        assertTrue(recent.get(0).isSynced());
        // The synced flag is the only expected difference, so it is set on the original before the
        // two are compared.
        roast.setSynced(true);
        assertEquals(json(roast), json(recent.get(0)));
    }

    /** An unreadable roast file still shows, by the date in its name; a broken cache loads nothing. */
    @Test
    void unreadableFiles() throws Exception {
        AppModel appModel = new AppModel(VERSION);
        appModel.setDataDirectory(_data.toString());
        FilePersister persister = new FilePersister(VERSION, appModel.getOutboxDirectory(), appModel.getSentDirectory());
        // Leaves this roast in the outbox, next to a broken file in the sent directory.
        persister.saveNew(roast());
        Files.writeString(appModel.getSentDirectory().toPath().resolve("20240102_030405_006.json"), "{ broken");
        List<Roast> recent = persister.loadRecentRoasts(5);
        assertEquals(2, recent.size());
        // The broken file is expected first, read as a roast that carries the date parsed from its
        // name, marked synced and with no curves.
        assertEquals(new java.text.SimpleDateFormat("yyyyMMdd_HHmmss_SSS").parse("20240102_030405_006"),
                recent.get(0).getStartDate());
        assertTrue(recent.get(0).isSynced());
        assertTrue(recent.get(0).getCurves().isEmpty());
        // A limit of 1 returns only the first of the two, the broken file.
        assertEquals(1, persister.loadRecentRoasts(1).size());
        assertEquals(recent.get(0).getStartDate(), persister.loadRecentRoasts(1).get(0).getStartDate());

        File cacheDir = _data.resolve("cache").toFile();
        // Built before the file is written: writeString needs cacheDir to exist, and nothing else
        // in this test creates it.
        JsonCache cache = new JsonCache(cacheDir);
        // Cut off inside the machines array, so the text cannot be parsed as JSON.
        Files.writeString(cacheDir.toPath().resolve("cache.json"), "{ \"workers\" : [ \"Ann\" ], \"machines\" : [ ");
        AppModel next = new AppModel(VERSION);
        // load does not throw on the broken file and leaves the machines empty.
        cache.load(next);
        assertTrue(next.getMachines().isEmpty());
    }

    /** preferences.json and machine.json as the preferences window saves them, read as the start does. */
    @Test
    void preferencesAndMachineFiles() throws Exception {
        Preferences preferences = new Preferences();
        preferences.setPreferredUnit(Unit.FAHRENHEIT);
        preferences.setWeightUnit(Unit.LB);
        preferences.setStartThreshold(-18);
        preferences.setSelectedMachineId(7L);
        Channel bean = new Channel("beanTemperature");
        bean.setSourceFactory(DemoSourceFactory.class);
        bean.setOffset(1.5);
        preferences.setChannels(List.of(bean));
        // A source configuration keyed by factory name, holding one port parameter whose value is
        // kept as the string 1502.
        preferences.getSourceConfigurations().put("GenericModbusTcpSourceFactory",
                Set.of(new SourceParameter("port", Integer.class, "1502")));
        JsonWriter writer = new JsonWriter(VERSION);
        File preferencesFile = _data.resolve("preferences.json").toFile();
        File machineFile = _data.resolve("machine.json").toFile();
        // The same Preferences go to two files. The assertions below show that preferences.json
        // gets the user settings, while machine.json gets the machine id, the channels and the
        // source configurations.
        writer.write(new FileWriter(preferencesFile, Defaults.CHARSET), preferences);
        writer.writeMachinePreferences(new FileWriter(machineFile, Defaults.CHARSET), preferences);

        Preferences user = new JsonReader().readPreferences(new FileReader(preferencesFile, Defaults.CHARSET));
        assertEquals(Unit.FAHRENHEIT, user.getUnit(Unit.CELSIUS));
        assertEquals(Unit.LB, user.getWeightUnit());
        assertEquals(-18, user.getStartThreshold());
        // Channels and source configurations stay out of preferences.json; they are read only from
        // machine.json.
        assertTrue(user.getChannels().isEmpty());
        assertFalse(Files.readString(preferencesFile.toPath()).contains("sources"));

        Preferences machine = new JsonReader().readPreferences(new FileReader(machineFile, Defaults.CHARSET));
        assertEquals(7L, machine.getSelectedMachineId());
        Channel channel = machine.getChannels().iterator().next();
        assertEquals(DemoSourceFactory.class, channel.getSourceFactory());
        assertEquals(1.5, channel.getOffset());
        SourceParameter port = machine.getSourceConfigurations().get("GenericModbusTcpSourceFactory").iterator().next();
        assertEquals("1502", port.getValue());
        assertTrue(Files.readString(machineFile.toPath()).contains("\"version\" : \"4.20\""));
    }

    /** The Java preferences keep the settings and channels from one start to the next. */
    @Test
    void javaPreferencesSaveAndLoad() throws Exception {
        // A unique node per run, so values left by earlier runs cannot satisfy the assertions.
        java.util.prefs.Preferences node = java.util.prefs.Preferences.userRoot().node("t1/" + System.nanoTime());
        AppModel appModel = new AppModel(VERSION);
        appModel.setUserName("demo");
        appModel.setSelectedRoastingPerson("Ann");
        Preferences preferences = appModel.getPreferences();
        preferences.setPreferredUnit(Unit.FAHRENHEIT);
        preferences.setEndThreshold(-15);
        preferences.setAutoDetectionEnabled(false);
        preferences.setSelectedMachineId(7L);
        Channel bean = new Channel("beanTemperature");
        bean.setSourceFactory(DemoSourceFactory.class);
        bean.setProbeType("Demo");
        bean.setOffset(-2.5);
        bean.setRorEnabled(true);
        bean.setColor(new Color(0x123456));
        // values()[0] takes the first visibility constant whatever its name.
        bean.setVisibility(EnumSet.of(Channel.Visibility.values()[0]));
        // No colour is set for the gas channel; the last assertion shows what load gives it.
        Channel gas = new Channel("gasControl");
        gas.setSourceFactory(DemoSourceFactory.class);
        gas.setProbeType("Demo");
        preferences.setChannels(List.of(bean, gas));
        // save writes the user name, the roasting person, the preferences and the channels to the
        // node; load on a new AppModel must bring each of them back.
        new PreferencesStore(node, appModel).save();

        AppModel next = new AppModel(VERSION);
        new PreferencesStore(node, next).load();
        assertEquals("demo", next.getUserName());
        assertEquals("Ann", next.getSelectedRoastingPerson());
        assertEquals(Unit.FAHRENHEIT, next.getPreferences().getUnit(Unit.CELSIUS));
        assertEquals(-15, next.getPreferences().getEndThreshold());
        assertFalse(next.getPreferences().isAutoDetectionEnabled());
        assertEquals(7L, next.getPreferences().getSelectedMachineId());
        // Copied into a list so the channels can be read by index; they are expected back in the
        // saved order, bean first and then gas.
        List<Channel> channels = List.copyOf(next.getPreferences().getChannels());
        assertEquals(2, channels.size());
        assertEquals(DemoSourceFactory.class, channels.get(0).getSourceFactory());
        assertEquals("Demo", channels.get(0).getProbeType());
        assertEquals(-2.5, channels.get(0).getOffset());
        assertTrue(channels.get(0).isRorEnabled());
        assertEquals(new Color(0x123456), channels.get(0).getColor());
        assertEquals(EnumSet.of(Channel.Visibility.values()[0]), channels.get(0).getVisibility());
        // a control channel takes the colour of the channel it controls, black without one
        assertEquals(Color.BLACK, channels.get(1).getColor());
    }

    /** The synchronised data is saved to cache/cache.json on exit and loaded on the next start. */
    @Test
    void cacheSaveAndLoad() throws Exception {
        AppModel appModel = new AppModel(VERSION);
        // One entry for each kind of synchronised data. Goals and between-batch logs are not
        // asserted one by one below, but they still take part in the final text comparison.
        appModel.setMachines(Map.of(7L, new Machine(7L, "drum", "roasting", "M7", new Measure(15, Unit.KG))));
        Profile profile = new Profile(9L, "House");
        appModel.setProfiles(Map.of(9L, profile));
        Lot lot = new Lot(3L, "Brazil");
        lot.setWeight(new Measure(60, Unit.KG));
        appModel.setLots(Map.of(3L, lot));
        appModel.setWorkers(List.of("Ann", "Bob"));
        appModel.setReferences(Map.of(9L, roast()));
        Goal goal = new Goal();
        goal.setName("End temperature");
        goal.setLowerBound(new Measure(200, Unit.CELSIUS));
        appModel.setGoals(new java.util.LinkedHashMap<>(Map.of(9L, List.of(goal))));
        LotConsistencyCheck check = new LotConsistencyCheck();
        check.setLot(41L);
        check.setCheckCount(2);
        appModel.setChecks(new java.util.LinkedHashMap<>(Map.of(41L, check)));
        Analysis analysis = new Analysis();
        analysis.setScore(86.5f);
        appModel.setAnalyses(Map.of(41L, analysis));
        BetweenBatchLog log = new BetweenBatchLog();
        log.setPreviousBatch(40L);
        log.setStartDate(new Date(1700000000000L));
        // Reuses the Fahrenheit bean curve from roast().
        log.getCurves().put("beanTemperature", roast().getCurves().get("beanTemperature"));
        appModel.setBetweenBatchLogs(new java.util.LinkedHashMap<>(Map.of(41L, log)));
        File cacheDir = _data.resolve("cache").toFile();
        new JsonCache(cacheDir).save(appModel);

        AppModel next = new AppModel(VERSION);
        new JsonCache(cacheDir).load(next);
        assertEquals("M7", next.getMachines().get(7L).getName());
        assertEquals("House", next.getProfiles().get(9L).getName());
        assertEquals(new Measure(60, Unit.KG), next.getLots().get(3L).getWeight());
        assertEquals(List.of("Ann", "Bob"), List.copyOf(next.getWorkers()));
        // The cached reference roast comes back field for field, compared as JSON text.
        assertEquals(json(roast()), json(next.getReferences().get(9L)));
        assertEquals(86.5f, next.getAnalyses().get(41L).getScore());
        assertEquals(2, next.getChecks().get(41L).getCheckCount());
        // saved again, the cache is the same
        File again = _data.resolve("again").toFile();
        new JsonCache(again).save(next);
        assertEquals(Files.readString(new File(cacheDir, "cache.json").toPath()),
                Files.readString(new File(again, "cache.json").toPath()));
    }
}
