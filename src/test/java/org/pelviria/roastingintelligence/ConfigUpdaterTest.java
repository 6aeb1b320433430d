/*
 * Runs ConfigUpdater and MachineConfigUpdater on files in a JUnit temporary directory and on fresh
 * Java preferences nodes, then checks the rewritten keys and JSON. One test also reads the result
 * back through PreferencesStore into an AppModel. The updater gets a target version, the
 * preferences node and the data directory, and the node's stored version decides which migrations
 * its run() applies. Several tests call run() twice on one node to show that a migration already
 * applied is not repeated.
 */
package org.pelviria.roastingintelligence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.pelviria.roastingintelligence.measurement.impl.TemperaturePhidgetSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.remote.Version;

/**
 * The configuration migration at start: ConfigUpdater on old Java preferences and
 * preferences.json, MachineConfigUpdater on machine.json, then read as the launcher reads them.
 */
class ConfigUpdaterTest {
    /**
     * The target version of the migrations; every updated node and file is expected to carry
     * "4.20" afterwards.
     */
    private static final Version VERSION = new Version("4.20");

    @TempDir
    Path dir;

    /**
     * The nanoTime suffix gives each call its own node under the user root, so tests do not see
     * each other's keys; the version key tells ConfigUpdater where to start.
     */
    private Preferences oldNode(String version) {
        Preferences prefs = Preferences.userRoot().node("t3-config-" + System.nanoTime());
        prefs.put("version", version);
        return prefs;
    }

    @Test
    void migratesOldPreferencesAsTheLauncherRunsIt() throws Exception {
        Preferences prefs = oldNode("2.9");
        // The old list settings hold one value per channel, joined by "___". The updater splits
        // them into per-channel keys and a JSON array of channel names.
        prefs.put("temperatureProbeNames", "beanTemperature___environmentalTemperature");
        prefs.put("temperatureProbeTypes", "K___K");
        prefs.put("temperatureProbeVisibles", "true___false");
        prefs.put("temperatureRiseRates", "2___20");
        prefs.put("tempTime", "5");
        prefs.put("improvedSmaEnabled", "true");
        Files.createDirectories(dir.resolve("outbox"));
        // The outbox directory must exist, since the rewritten preferences.json is expected to be
        // copied there for the next upload.
        Files.writeString(dir.resolve("preferences.json"), "{\"version\":\"4.10\",\"printQrCodePosition\":\"BOTTOM_RIGHT\"}");

        new ConfigUpdater(VERSION, prefs, dir.toFile()).run();

        assertEquals("4.20", prefs.get("version", null));
        assertEquals("[\"beanTemperature\",\"environmentalTemperature\"]", prefs.get("channels", null));
        assertEquals("005c00", prefs.get("Channel.beanTemperature.color", null));
        // visible=false becomes visibility 0, and the old key is removed.
        assertNull(prefs.get("Channel.environmentalTemperature.visible", null));
        assertEquals(0, prefs.getInt("Channel.environmentalTemperature.visibility", -1));
        // RoR 2 -> 5 and 20 -> 15; the global RoR follows the bean channel, smoothing LOW
        assertEquals(5, prefs.getInt("Channel.beanTemperature.ror", 0));
        assertEquals(15, prefs.getInt("Channel.environmentalTemperature.ror", 0));
        assertEquals(5, prefs.getInt("ror", 0));
        assertEquals("LOW", prefs.get("rorSmoothing", null));
        // tempTime 5 is expected as time 300, and both old keys disappear.
        assertEquals(300L, prefs.getLong("time", 0));
        assertNull(prefs.get("tempTime", null));
        assertNull(prefs.get("improvedSmaEnabled", null));

        JsonNode json = new ObjectMapper().readTree(dir.resolve("preferences.json").toFile());
        assertEquals("BOTTOM", json.get("printQrCodePosition").asText());
        assertEquals("4.20", json.get("version").asText());
        assertTrue(Files.exists(dir.resolve("outbox/preferences.json")), "sent to the server with the next upload");

        // Reading back with PreferencesStore, as the launcher does, checks that the migrated keys
        // are usable: the channel names keep their order, and the bean channel gets the Phidget
        // temperature source factory.
        AppModel appModel = new AppModel(VERSION);
        new PreferencesStore(prefs, appModel).load();
        List<Channel> channels = List.copyOf(appModel.getPreferences().getChannels());
        assertEquals(List.of("beanTemperature", "environmentalTemperature"), channels.stream().map(Channel::getName).collect(Collectors.toList()));
        assertEquals(TemperaturePhidgetSourceFactory.class, channels.get(0).getSourceFactory());
        assertEquals(300L, appModel.getPreferences().getTime());
    }

    @Test
    void runsEachMigrationOnlyOnce() throws Exception {
        // After the first run the node stores 4.20, so the second run treats it as current and
        // leaves the re-added tempTime 7 untouched.
        Preferences prefs = oldNode("4.7");
        prefs.put("tempTime", "5");
        new ConfigUpdater(VERSION, prefs, dir.toFile()).run();
        assertEquals(300L, prefs.getLong("time", 0));

        prefs.put("tempTime", "7");
        prefs.putLong("time", -1);
        new ConfigUpdater(VERSION, prefs, dir.toFile()).run();
        assertEquals("7", prefs.get("tempTime", null));

        // a version that cannot be read skips every migration, but is replaced
        Preferences unreadable = oldNode("beta");
        unreadable.put("tempTime", "5");
        new ConfigUpdater(VERSION, unreadable, dir.toFile()).run();
        assertEquals("5", unreadable.get("tempTime", null));
        assertEquals("4.20", unreadable.get("version", null));
    }

    /** The build's version, which the build hands to the program (exec:java) as to the tests. */
    private static final String BUILD_VERSION = System.getProperty(RoastingIntelligenceApp.PROPERTY_VERSION);

    @Test
    void aSecondStartOfTheBuildKeepsTheSettings() throws Exception {
        // Starts from an empty node, so the first run acts as a first start of this build. The
        // values written in between, and the cache file, must survive a second run with the same
        // version.
        Preferences prefs = Preferences.userRoot().node("t3-config-" + System.nanoTime());
        new ConfigUpdater(new Version(BUILD_VERSION), prefs, dir.toFile()).run();
        prefs.putInt("notificationIndex", 3);
        prefs.putLong("syncTime", 42L);
        Files.createDirectories(dir.resolve("cache"));
        Files.writeString(dir.resolve("cache/cache.json"), "{}");

        new ConfigUpdater(new Version(BUILD_VERSION), prefs, dir.toFile()).run();
        assertEquals(3, prefs.getInt("notificationIndex", 0));
        assertEquals(42L, prefs.getLong("syncTime", 0));
        assertTrue(Files.exists(dir.resolve("cache/cache.json")));
    }

    @Test
    void updatesAnOldKapokMachineConfiguration() throws Exception {
        // The version in this system property carries spaces, yet the file is expected to get
        // "4.20", so the updater trims it.
        System.setProperty("org.pelviria.roastingintelligence.version", " 4.20 ");
        Files.createDirectories(dir.resolve("outbox"));
        File machineFile = dir.resolve("machine.json").toFile();
        Files.writeString(machineFile.toPath(), "{\"version\":\"4.16\",\"selectedMachineId\":1,\"sources\":{\"KapokSourceFactory\":{\"version\":\"VERSION1\"}}}");

        // A 4.16 file whose Kapok source is VERSION1 gets the three slave numbers, loses the
        // source's version key, takes the new version and is copied unchanged into the outbox.
        new MachineConfigUpdater().updateMachineConfigFile(dir.toFile(), machineFile);

        JsonNode json = new ObjectMapper().readTree(machineFile);
        JsonNode kapok = json.at("/sources/KapokSourceFactory");
        assertEquals("2", kapok.get("beanTemperatureSlave").asText());
        assertEquals("1", kapok.get("exhaustTemperatureSlave").asText());
        assertEquals("3", kapok.get("inletTemperatureSlave").asText());
        assertFalse(kapok.has("version"));
        assertEquals("4.20", json.get("version").asText());
        assertEquals(Files.readString(machineFile.toPath()), Files.readString(dir.resolve("outbox/machine.json")));

        // updateMachineConfig works on a JSON string and returns the new text, or null when
        // nothing has to change, as for a 4.17 file or one without a Kapok source.
        MachineConfigUpdater updater = new MachineConfigUpdater();
        // other versions swap the slaves; newer files and files without Kapok stay as they are
        assertTrue(updater.updateMachineConfig("{\"version\":\"4.0\",\"sources\":{\"KapokSourceFactory\":{\"version\":\"VERSION2\"}}}")
                .contains("\"beanTemperatureSlave\" : \"1\""));
        assertNull(updater.updateMachineConfig("{\"version\":\"4.17\",\"sources\":{\"KapokSourceFactory\":{\"version\":\"VERSION1\"}}}"));
        assertNull(updater.updateMachineConfig("{\"version\":\"4.0\",\"sources\":{}}"));
    }
}
