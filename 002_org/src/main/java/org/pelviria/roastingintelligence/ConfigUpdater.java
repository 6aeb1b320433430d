/*
 * Upgrades stored settings when the application starts on a newer version, then records that
 * version so each upgrade step runs only once. One pass works on the Java `Preferences` node and
 * runs an ordered series of version-gated steps. These steps rename keys, convert legacy encoded
 * arrays into per-channel keys, rewrite channel lists as JSON, and adjust values such as rates of
 * rise and smoothing. The same pass also trims old roast files in the data directory. A second
 * pass patches `preferences.json` through Jackson and copies it to the outbox folder.
 */
package org.pelviria.roastingintelligence;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.awt.Color;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.measurement.impl.BridgePhidgetSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.DemoSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.GiesenPlcSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.ImfPlcSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.TemperaturePhidgetSourceFactory;
import org.pelviria.roastingintelligence.model.Machine;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.remote.JsonCache;
import org.pelviria.roastingintelligence.remote.Version;
import org.pelviria.roastingintelligence.service.impl.FilePersister;
import org.pelviria.roastingintelligence.util.FileComparator;
import org.pelviria.roastingintelligence.util.NanoTime;
import org.pelviria.roastingintelligence.util.RoastFilters;
import org.pelviria.roastingintelligence.util.Smoothing;

/**
 * Meant to be executed once as a `Runnable`, typically off the UI thread. It reads and writes both
 * the preferences node and files under the data directory, so nothing else should be migrating
 * them at the same time.
 */
public class ConfigUpdater implements Runnable {

    /**
     * Shared logger. Every migration step reports its failure here instead of propagating it, so
     * one broken step does not stop the remaining steps.
     */
    private static final Log _log = LogFactory.getLog(ConfigUpdater.class);

    /**
     * Preference key that is deleted outright by the 3.0-beta-17 step.
     */
    private static final String KILL_SWITCH_KEY = "roastingMachineIDs";

    /**
     * Flag that stays false until roast file cleaning has fully finished. Cleaning is gated by
     * this flag rather than by version, so an interrupted cleanup is retried on the next run.
     */
    private static final String PREF_CLEANING_FILES_DONE = "cleaningFilesDone";

    /**
     * Time budget for roast file cleaning, in milliseconds: 60 * 1000 = 60000, compared against
     * elapsed `NanoTime.currentTimeMillis()`.
     */
    private static final long MAX_CLEANING_TIME = 60 * 1000;

    /**
     * Version of the running application. It is written back as the stored version once migration
     * ends, and both passes compare older stored versions against it.
     */
    private final Version _version;

    /**
     * Preferences node that holds the settings migrated by `updateConfig`. That method ends by
     * flushing and syncing it.
     */
    private final Preferences _preferences;

    /**
     * Root folder holding `cache/cache.json`, `sent/`, `outbox/`, `preferences.json` and
     * `logging.properties`, all of which are touched below.
     */
    private final File _dataDirectory;

    /**
     * Mapper used only for `preferences.json`. The constructor configures it for indented output,
     * so rewritten files stay human-readable.
     */
    private final ObjectMapper _preferencesMapper;

    /**
     * Splits a legacy "___"-joined list, turning blank entries and the literal text null into Java
     * null. Example: "a______b" gives ["a", null, "b"]. An empty input gives [""], which becomes
     * [null], so callers see one null entry rather than an empty array.
     */
    private static String[] decodeStringArray(String encoded) {
        // `String.split` drops trailing empty strings, so "a___b___" yields two entries, not
        // three.
        String[] parts = encoded.split("___");
        for (int i = 0; i < parts.length; i++) {
            // The null check on the part never fires for split results, but entries that are
            // whitespace-only or the text null are still normalized to null here.
            if (parts[i] != null && (parts[i].equals("null") || parts[i].trim().length() == 0)) {
                parts[i] = null;
            }
        }
        return parts;
    }

    /**
     * Parses a "___"-joined list of "r;g;b" triplets into `Color` objects, one per entry. Example:
     * "0;92;0___160;0;0" gives two colors. An entry that does not have exactly three parts leaves
     * a null at that position. A non-numeric component throws `NumberFormatException` out of the
     * method.
     */
    private static Color[] decodeColorArray(String encoded) {

        String[] parts = encoded.split("___");
        if (parts != null) {
            Color[] result = new Color[parts.length];
            for (int i = 0; i < parts.length; i++) {
                String[] colParts = parts[i].split(";");
                if (colParts != null && colParts.length == 3) {
                    // Each component is passed to the `Color(int,int,int)` constructor, which
                    // rejects values outside 0–255 with an `IllegalArgumentException`.
                    result[i] = new Color(Integer.parseInt(colParts[0]), Integer.parseInt(colParts[1]),
                            Integer.parseInt(colParts[2]));
                }
            }
            return result;
        }
        return null;

    }

    /**
     * Decodes a "___"-joined list of flags. `Boolean.parseBoolean` yields true only for "true" in
     * any letter case, so blanks and other text become false. Example: "true___x___TRUE" gives
     * [true, false, true].
     */
    private static boolean[] decodeBooleanArray(String encoded) {

        String[] parts = encoded.split("___");
        if (parts != null) {
            boolean[] vals = new boolean[parts.length];
            for (int i = 0; i < parts.length; i++) {
                try {
                    vals[i] = Boolean.parseBoolean(parts[i]);
                }
                catch (NumberFormatException ex) {
                }
            }
            return vals;
        }
        return null;

    }

    /**
     * Decodes a "___"-joined list of integers. Entries that fail to parse stay 0. Example:
     * "30___x___30" gives [30, 0, 30].
     */
    private static int[] decodeIntArray(String encoded) {

        String[] parts = encoded.split("___");
        if (parts != null) {
            int[] vals = new int[parts.length];
            for (int i = 0; i < parts.length; i++) {
                try {
                    vals[i] = Integer.parseInt(parts[i]);
                }
                catch (NumberFormatException ex) {
                }
            }
            return vals;
        }
        return null;

    }

    /**
     * Decodes a "___"-joined list of doubles. Entries that fail to parse stay 0.0. Example:
     * "0___1.5___bad" gives [0.0, 1.5, 0.0].
     */
    private static double[] decodeDoubleArray(String encoded) {

        String[] parts = encoded.split("___");
        if (parts != null) {
            double[] vals = new double[parts.length];
            for (int i = 0; i < parts.length; i++) {
                try {
                    vals[i] = Double.parseDouble(parts[i]);
                }
                catch (NumberFormatException ex) {
                }
            }
            return vals;
        }
        return null;

    }

    /**
     * Only stores collaborators and builds the JSON mapper. No file or preference is touched until
     * `run` is called.
     */
    public ConfigUpdater(Version version, Preferences preferences, File dataDirectory) {
        _version = version;
        _preferences = preferences;
        _dataDirectory = dataDirectory;
        _preferencesMapper = new ObjectMapper();
        _preferencesMapper.configure(SerializationFeature.INDENT_OUTPUT, true);
        // With `WRITE_NULL_MAP_VALUES` off, map entries whose value is null are left out when the
        // mapper serializes.
        _preferencesMapper.configure(SerializationFeature.WRITE_NULL_MAP_VALUES, false);
    }

    /**
     * Runs the two passes in order, `updateConfig` first and then `updatePreferences`. Each pass
     * has its own try/catch, so a failure in the first still lets `preferences.json` be patched.
     */
    @Override
    public void run() {
        try {
            updateConfig();
        }
        catch (Exception ex) {
            _log.error("Error updating configuration", ex);
        }
        try {
            updatePreferences();
        }
        catch (Exception ex) {
            _log.error("Error updating preferences", ex);
        }
    }

    /**
     * Applies every step whose threshold is above the stored "version" preference, in ascending
     * threshold order. Later steps rely on keys produced by earlier ones. For example, the
     * 3.0-beta-1 step creates the "channels" JSON list that the 3.0.18, 3.2, 3.4, 3.4.16 and
     * 4.0-beta-1 steps read. The stored version is overwritten at the end whether or not any step
     * ran or succeeded.
     */
    private void updateConfig() {

        // Migrate from old preferences to new preferences
        String preferencesVersion = _preferences.get("version", "0");
        // A stored value that does not match `Version.PATTERN` skips every step, including file
        // cleaning. The current version is still saved below, so those steps will not be attempted
        // later either.
        if (Version.PATTERN.matcher(preferencesVersion).matches()) {
            final Version version = new Version(preferencesVersion);
            // Installs older than 2.6-beta-4 lose their cached server data and the "groupCode"
            // preference.
            if (version.compareTo(new Version("2.6-beta-4")) < 0) {
                final File cacheDir = new File(_dataDirectory, "cache");
                final File cacheFile = new File(cacheDir, "cache.json");
                if (cacheFile.exists()) {
                    // Delete cached data
                    cacheFile.delete();
                }
                // Remove group code
                _preferences.remove("groupCode");
            }
            // Unlike most steps, this one uses <= and also runs when the stored version is exactly
            // 2.7-beta-1. Only the two listed factory class names are converted; any other
            // "sensorFactory" value is left in place.
            if (version.compareTo(new Version("2.7-beta-1")) <= 0) {
                // Migrate factory class name to temperature source class name
                String sensorFactoryClassName = _preferences.get("sensorFactory", null);
                if ("org.pelviria.roastingintelligence.sensor.impl.RtdSensorFactory".equals(sensorFactoryClassName)) {
                    _preferences.put("temperatureSource", BridgePhidgetSourceFactory.class.getName());
                    _preferences.remove("sensorFactory");
                }
                else if ("org.pelviria.roastingintelligence.sensor.impl.DemoSensorFactory".equals(sensorFactoryClassName)) {
                    _preferences.put("temperatureSource", DemoSourceFactory.class.getName());
                    _preferences.remove("sensorFactory");
                }
            }
            // Forces the stop-roasting confirmation off for installs at or below 2.7-beta-2,
            // overriding whatever was stored.
            if (version.compareTo(new Version("2.7-beta-2")) <= 0) {
                // Disable stop roasting confirmation
                _preferences.putBoolean("stopRoastingConfirmationEnabled", false);
            }
            if (version.compareTo(new Version("2.9.3")) < 0) {
                // Remove "improvedSmaEnabled" option
                _preferences.remove("improvedSmaEnabled");
            }
            // Converts the parallel legacy arrays (names, types, colors, visibility, offsets, rise
            // rates) into one key group per named channel, "Channel.<name>.<field>". It also
            // produces a JSON array of channel names under "channels". The old array keys are
            // removed afterwards even if writing "channels" failed.
            if (version.compareTo(new Version("3.0-beta-1")) < 0) {
                // Prepare object mapper
                ObjectMapper objectMapper = new ObjectMapper();
                // Multi-channel migration
                String sourceFactory = _preferences.get("temperatureSource",
                        TemperaturePhidgetSourceFactory.class.getName());
                // Probe name position i selects the same position in every other decoded array.
                // Those arrays therefore need at least as many entries as there are names. With
                // the default "", names decode to [null], no channel is created and "channels"
                // becomes "[]".
                String[] probeNames = decodeStringArray(_preferences.get("temperatureProbeNames", ""));
                String[] probeTypes = decodeStringArray(_preferences.get("temperatureProbeTypes", ""));
                // The defaults supply four colors, offsets and rise rates, matching up to four
                // probes.
                Color[] colors = decodeColorArray(
                        _preferences.get("temperatureProbeColors", "0;92;0___0;0;160___160;0;0___255;92;0"));
                boolean[] probeVisibles = decodeBooleanArray(_preferences.get("temperatureProbeVisibles", ""));
                double[] probeOffsets = decodeDoubleArray(_preferences.get("temperatureProbeOffsets", "0___0___0___0"));
                int[] riseRates = decodeIntArray(_preferences.get("temperatureRiseRates", "30___30___30___30"));
                // Keeps the order of the original name array, so the saved channel list preserves
                // probe order.
                List<String> channels = new ArrayList<>();
                // Null or empty names are skipped, but their position still counts toward the
                // stored "index" of later channels.
                for (int i = 0; i < probeNames.length; i++) {
                    if (probeNames[i] != null && !probeNames[i].isEmpty()) {
                        // Add to list of active channels
                        channels.add(probeNames[i]);
                        // Save channel preferences
                        String prefix = String.format("Channel.%s.", probeNames[i]);
                        // Every channel receives the single legacy "temperatureSource" factory. If
                        // that key was unset, the Phidget temperature factory name is used.
                        _preferences.put(prefix + "sourceFactory", sourceFactory);
                        _preferences.put(prefix + "type", probeTypes[i]);
                        _preferences.putInt(prefix + "index", i);
                        // Stores the color as six lowercase hex digits without alpha. For
                        // Color(0,92,0), `getRGB` is 0xFF005C00, masking gives 0x005C00,
                        // `toHexString` gives "5c00" and the left pad makes "005c00".
                        _preferences.put(prefix + "color",
                                StringUtils.leftPad(Integer.toHexString(colors[i].getRGB() & 0x00ffffff), 6, "0"));
                        _preferences.putBoolean(prefix + "visible", probeVisibles[i]);
                        _preferences.putDouble(prefix + "offset", probeOffsets[i]);
                        _preferences.putInt(prefix + "ror", riseRates[i]);
                    }
                }
                // Only this write can throw `JsonProcessingException` here, so a failure loses the
                // channel list but keeps the per-channel keys written above.
                try {
                    // Save list of active channels
                    _preferences.put("channels", objectMapper.writeValueAsString(channels));
                }
                catch (JsonProcessingException ex) {
                    _log.error("Error converting channels", ex);
                }
                // Clean up temperature preferences
                _preferences.remove("temperatureSource");
                // Removes the remaining legacy array keys now that each channel holds its own
                // copy.
                _preferences.remove("temperatureProbeNames");
                _preferences.remove("temperatureProbeTypes");
                _preferences.remove("temperatureProbeColors");
                _preferences.remove("temperatureProbeVisibles");
                _preferences.remove("temperatureProbeOffsets");
                _preferences.remove("temperatureRiseRates");
            }
            // Unconditionally resets the notification level for installs older than 3.0-beta-12.
            if (version.compareTo(new Version("3.0-beta-12")) < 0) {
                // Set notification level to 0
                _preferences.putInt("notificationIndex", 0);
            }
            // Drops the stored machine ID list kept under `KILL_SWITCH_KEY`.
            if (version.compareTo(new Version("3.0-beta-17")) < 0) {
                // Remove roastingMachineIDs preference
                _preferences.remove(KILL_SWITCH_KEY);
            }
            // Removes the obsolete "maxRoastingTime" setting for installs older than 3.0.16.
            if (version.compareTo(new Version("3.0.16")) < 0) {
                // Remove maxRoastingTime preference
                _preferences.remove("maxRoastingTime");
            }
            // Renames the environmentalTemperature channel to exhaustTemperature, but only when
            // that channel is fed by the Giesen PLC factory. The per-channel keys are moved first,
            // then the name inside "channels" is replaced.
            if (version.compareTo(new Version("3.0.18")) < 0) {
                try {
                    final ObjectMapper objectMapper = new ObjectMapper();
                    String channelsJson = _preferences.get("channels", null);
                    // A missing "channels" key is treated as an empty list, which skips the
                    // rename.
                    String[] channels = channelsJson != null ? objectMapper.readValue(channelsJson, String[].class) : new String[0];
                    // With no channels configured nothing is renamed, even if stale per-channel
                    // keys exist.
                    if (channels.length > 0) {
                        String prefixOld = String.format("Channel.%s.", "environmentalTemperature");
                        String prefixNew = String.format("Channel.%s.", "exhaustTemperature");
                        String[] prefs = new String[] { "sourceFactory", "type",
                                "index", "color", "visible",
                                "offset", "ror" };
                        // The first element of prefs is "sourceFactory", so this compares the
                        // channel's data source with the Giesen PLC factory class name.
                        if (GiesenPlcSourceFactory.class.getName().equals(_preferences.get(prefixOld + prefs[0], null))) {
                            for (String pref : prefs) {
                                String value = _preferences.get(prefixOld + pref, null);
                                if (value != null) {
                                    _preferences.put(prefixNew + pref, value);
                                    _preferences.remove(prefixOld + pref);
                                }
                            }
                            // Only the first occurrence is renamed. Wrapping the array in a
                            // `LinkedHashSet` keeps order and drops a duplicate if
                            // exhaustTemperature was already listed. Example:
                            // ["beanTemperature","environmentalTemperature"] becomes
                            // ["beanTemperature","exhaustTemperature"].
                            for (int i = 0; i < channels.length; i++) {
                                if ("environmentalTemperature".equals(channels[i])) {
                                    channels[i] = "exhaustTemperature";
                                    _preferences.put("channels",
                                            objectMapper.writeValueAsString(new LinkedHashSet<>(Arrays.asList(channels))));
                                    break;
                                }
                            }
                        }
                    }
                }
                catch (Exception ex) {
                    _log.error("Error migrating environemntal to exhaustTemperature", ex);
                }
            }
            // Performs the same rename as the 3.0.18 step, but selects installs by the configured
            // machine's type in the cached server data instead of by source factory. Without a
            // positive machine ID or an existing cache file, nothing happens.
            if (version.compareTo(new Version("3.0.19")) < 0) {
                try {
                    // Get configured roasting machine ID
                    long machineId = _preferences.getLong("roastingMachineId", -1L);
                    // -1 is the default for an unset ID, so only real, positive IDs look up the
                    // cache.
                    if (machineId > 0) {
                        // Find machine in our cached data
                        final File cacheDir = new File(_dataDirectory, "cache");
                        final File cacheFile = new File(cacheDir, "cache.json");
                        // Loads the cached model into a fresh `AppModel` built for the stored
                        // version, only to read the machine record.
                        if (cacheFile.exists()) {
                            final AppModel appModel = new AppModel(version);
                            JsonCache cache = new JsonCache(cacheDir);
                            cache.load(appModel);
                            // The machine counts as Giesen when its type string starts with
                            // "GIESEN". A null machine or type skips the rename.
                            Machine machine = appModel.getMachines().get(machineId);
                            // Is it a Giesen machine?
                            if (machine != null && machine.getType() != null && machine.getType().startsWith("GIESEN")) {
                                // Here the per-channel keys move regardless of their
                                // "sourceFactory" value, unlike the 3.0.18 step.
                                final ObjectMapper objectMapper = new ObjectMapper();
                                // Get configured channels
                                String channelsJson = _preferences.get("channels", null);
                                String[] channels = channelsJson != null ? objectMapper.readValue(channelsJson, String[].class) : new String[0];
                                // Replace channels
                                if (channels.length > 0) {
                                    String prefixOld = String.format("Channel.%s.", "environmentalTemperature");
                                    String prefixNew = String.format("Channel.%s.", "exhaustTemperature");
                                    String[] prefs = new String[] { "sourceFactory", "type",
                                            "index", "color", "visible",
                                            "offset", "ror" };
                                    for (String pref : prefs) {
                                        String value = _preferences.get(prefixOld + pref, null);
                                        if (value != null) {
                                            _preferences.put(prefixNew + pref, value);
                                            _preferences.remove(prefixOld + pref);
                                        }
                                    }
                                    for (int i = 0; i < channels.length; i++) {
                                        if ("environmentalTemperature".equals(channels[i])) {
                                            channels[i] = "exhaustTemperature";
                                            _preferences.put("channels",
                                                    objectMapper.writeValueAsString(new LinkedHashSet<>(Arrays.asList(channels))));
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                catch (Exception ex) {
                    _log.error("Error migrating environemntal to exhaustTemperature for non-PLCs", ex);
                }
            }
            // A missing notification level reads as -1 and is set to 1. An explicit level,
            // including the 0 set by the 3.0-beta-12 step, is kept.
            if (version.compareTo(new Version("3.1.1")) < 0) {
                int notificationIndex = _preferences.getInt("notificationIndex", -1);
                if (notificationIndex == -1) {
                    // Set notification level to 1 if not set
                    _preferences.putInt("notificationIndex", 1);
                }
            }
            // Renames the channel type "Potentiometer" to "Percentage" for every listed channel. A
            // parse failure is logged with the raw list text and skips the step.
            if (version.compareTo(new Version("3.2")) < 0) {
                final ObjectMapper objectMapper = new ObjectMapper();
                // Replace "Potentiometer" with "Percentage"
                final String channelString = _preferences.get("channels", null);
                // Blank or missing "channels" text skips parsing entirely.
                if (StringUtils.isNotBlank(channelString)) {
                    try {
                        final String[] channels = (objectMapper.readValue(channelString, String[].class));
                        for (String channel : channels) {
                            String prefix = String.format("Channel.%s.", channel);
                            String type = _preferences.get(prefix + "type", null);
                            if ("Potentiometer".equals(type)) {
                                _preferences.put(prefix + "type", "Percentage");
                            }
                        }
                    }
                    catch (Exception ex) {
                        _log.error("Error reading " + channelString, ex);
                    }
                }
            }
            // Moves the legacy "sampleRoaster" flag onto the configured machine in the cached
            // model and saves the cache. The flag is removed whether or not the cache could be
            // updated, as long as nothing throws first.
            if (version.compareTo(new Version("3.4")) < 0) {
                try {
                    // Get configured roasting machine ID
                    long machineId = _preferences.getLong("roastingMachineId", -1L);
                    final boolean forSamples = _preferences.getBoolean("sampleRoaster", false);
                    // Only a true flag together with a positive machine ID needs copying. A false
                    // flag is simply removed.
                    if (forSamples && machineId > 0) {
                        // Find machine in our cached data
                        final File cacheDir = new File(_dataDirectory, "cache");
                        final File cacheFile = new File(cacheDir, "cache.json");
                        if (cacheFile.exists()) {
                            final AppModel appModel = new AppModel(version);
                            JsonCache cache = new JsonCache(cacheDir);
                            cache.load(appModel);
                            Machine machine = appModel.getMachines().get(machineId);
                            if (machine != null) {
                                machine.setForSamples(forSamples);
                            }
                            // The cache is written back whenever it was loaded, even if the
                            // machine ID was not found in it.
                            cache.save(appModel);
                        }
                    }
                    // Remove flag if set
                    _preferences.remove("sampleRoaster");
                }
                catch (Exception ex) {
                    _log.error("Error migrating sampleRoaster flag", ex);
                }
            }
            // Replaces the boolean "visible" key with an integer "visibility" key. Only hidden
            // channels get an explicit 0; channels that were visible have no "visibility" key
            // written here.
            if (version.compareTo(new Version("3.4")) < 0) {
                try {
                    final ObjectMapper objectMapper = new ObjectMapper();
                    // Replace "visible" with "visibility"
                    final String jsonChannels = _preferences.get("channels", null);
                    // The regex needs at least one character between the brackets, so "[]" and
                    // non-array text are skipped before Jackson parses them.
                    if (jsonChannels != null && jsonChannels.matches("\\[.+\\]")) {
                        final String[] channels = objectMapper.readValue(jsonChannels, String[].class);
                        for (String channel : channels) {
                            String prefix = String.format("Channel.%s.", channel);
                            String visible = _preferences.get(prefix + "visible", null);
                            if ("false".equals(visible)) {
                                _preferences.putInt(prefix + "visibility", 0);
                                _preferences.remove(prefix + "visible");
                            }
                        }
                    }
                }
                catch (Exception ex) {
                    _log.error("Error migrating visibility", ex);
                }
            }
            
            // File cleaning is not tied to the stored version. It repeats on every start until a
            // run completes and sets the flag to true.
            boolean cleaningFilesDone = _preferences.getBoolean(PREF_CLEANING_FILES_DONE, false);
            if (!cleaningFilesDone) {
                try {
                    _log.info("Compacting/Cleaning roast files");
                    // The start time anchors the 60-second budget checked by both loops below.
                    long cleaningStarted = NanoTime.currentTimeMillis();
                    // Cleaning old *.json and *.rlog files
                    final File sentDir = new File(_dataDirectory, "sent");
                    // When the "sent" folder is absent, the flag is written back as false, so the
                    // check repeats next start.
                    if (sentDir.exists()) {
                        // Delete .rlog files
                        int rlogFilesDeleted = 0;
                        // Matches names ending in "rlog" or "rlog.bak". Each matching file is
                        // counted as deleted even if `File.delete` returns false.
                        File[] rlogFiles = sentDir.listFiles(new FileFilter() {
                            @Override
                            public boolean accept(File pathname) {
                                return pathname.isFile() && (pathname.getName().endsWith("rlog")
                                        || pathname.getName().endsWith("rlog.bak"));
                            }
                        });
                        if (rlogFiles != null) {
                            for (File rlogFile : rlogFiles) {
                                rlogFile.delete();
                                rlogFilesDeleted++;
                            }
                        }
                        _log.info(String.format("%d .rlog files deleted", rlogFilesDeleted));
                        // Compact old roast files
                        File[] roastFiles = sentDir.listFiles(RoastFilters.FILE_FILTER);
                        // With no roast files, cleaning is complete at once and the flag becomes
                        // true.
                        if (roastFiles != null && roastFiles.length > 0) {
                            List<File> filesDesc = Arrays.asList(roastFiles);
                            // Sorts into the reverse of `FileComparator`'s order. The first 100
                            // entries are the ones compacted and kept; the tail of the list is
                            // deleted below.
                            Collections.sort(filesDesc, Collections.reverseOrder(new FileComparator()));
                            // Number of roast files kept in "sent". Example: with 130 files, up to
                            // 100 are compacted and 30 are deleted from the end of the list.
                            int maxCachedRoasts = 100;
                            FilePersister filePersister = new FilePersister(_version, sentDir, sentDir);
                            int filesCompacted = 0;
                            // Caps compaction at the number of files present, so 40 files give 40
                            // compaction attempts.
                            int filesToCompact = filesDesc.size() > maxCachedRoasts ? maxCachedRoasts : filesDesc.size();
                            for (File roastFile : filesDesc) {
                                if (filesToCompact <= 0) {
                                    break;
                                }
                                else if (NanoTime.currentTimeMillis() - cleaningStarted > MAX_CLEANING_TIME) {
                                    break;
                                }
                                Roast roast = filePersister.load(roastFile);
                                if (filePersister.compact(roast)) {
                                    filesCompacted++;
                                }
                                // The countdown drops for every loaded file, whether or not
                                // `compact` reported a change.
                                filesToCompact--;
                            }
                            _log.info(String.format("%d files compacted", filesCompacted));
                            // Delete oldest .json files
                            int filesDeleted = 0;
                            // This value is zero or negative when there are at most 100 files, and
                            // then the loop below marks cleaning done on its first check.
                            int filesToDelete = filesDesc.size() - maxCachedRoasts;
                            // Walks backwards from the end of the sorted list. With 130 files it
                            // deletes 30, and the next iteration sees `filesToDelete` <= 0 and
                            // sets the flag. If the time budget expires first, the flag stays
                            // false and the next run resumes.
                            for (ListIterator<File> it = filesDesc.listIterator(filesDesc.size()); it.hasPrevious();) {
                                if (NanoTime.currentTimeMillis() - cleaningStarted > MAX_CLEANING_TIME) {
                                    break;
                                }
                                // Checking the remaining count before taking a file is what lets a
                                // finished run reach the flag-setting branch while files are still
                                // left in the list.
                                if (filesToDelete <= 0) {
                                    cleaningFilesDone = true;
                                    break;
                                }
                                File roastFile = it.previous();
                                roastFile.delete();
                                filesToDelete--;
                                filesDeleted++;
                            }
                            _log.info(String.format("%d .json files deleted", filesDeleted));
                        }
                        else {
                            cleaningFilesDone = true;
                        }
                    }
                    // Persists the outcome. A false value makes the next start repeat cleaning,
                    // within a fresh 60-second budget.
                    _preferences.putBoolean(PREF_CLEANING_FILES_DONE, cleaningFilesDone);
                }
                catch (Exception ex) {
                    _log.error("Error compacting/cleaning files", ex);
                }
            }
            // For channels fed by the IMF PLC factory, renames stackTemperature to
            // inletTemperature and exhaustTemperature to burnerTemperature. The keys moved include
            // "visibility", which the 3.4 steps created.
            if (version.compareTo(new Version("3.4.16")) < 0) {
                try {
                    final ObjectMapper objectMapper = new ObjectMapper();
                    // Get configured channels
                    String channelsJson = _preferences.get("channels", null);
                    // Pairs are matched by position: old name i is renamed to new name i.
                    String[] channelsOld = new String[] { "stackTemperature", "exhaustTemperature" };
                    String[] channelsNew = new String[] { "inletTemperature", "burnerTemperature" };
                    String[] channels = channelsJson != null ? objectMapper.readValue(channelsJson, String[].class) : new String[0];
                    if (channels.length > 0) {
                        for (int i = 0; i < channelsOld.length; i++) {
                            String prefixOld = String.format("Channel.%s.", channelsOld[i]);
                            String prefixNew = String.format("Channel.%s.", channelsNew[i]);
                            String[] prefs = new String[] { "sourceFactory", "type",
                                    "index", "color", "visibility",
                                    "offset", "ror" };
                            // Each pair is handled independently. A pair is moved only when its
                            // old channel's "sourceFactory" is the IMF PLC factory class name.
                            if (ImfPlcSourceFactory.class.getName().equals(_preferences.get(prefixOld + prefs[0], null))) {
                                for (String pref : prefs) {
                                    String value = _preferences.get(prefixOld + pref, null);
                                    if (value != null) {
                                        _preferences.put(prefixNew + pref, value);
                                        _preferences.remove(prefixOld + pref);
                                    }
                                }
                                for (int j = 0; j < channels.length; j++) {
                                    if (channelsOld[i].equals(channels[j])) {
                                        channels[j] = channelsNew[i];
                                        break;
                                    }
                                }
                            }
                            // The list is rewritten after each pair, renamed or not. The
                            // `LinkedHashSet` keeps the list order and drops any duplicate created
                            // by the rename.
                            _preferences.put("channels",
                                    objectMapper.writeValueAsString(new LinkedHashSet<>(Arrays.asList(channels))));
                        }
                    }
                }
                catch (Exception ex) {
                    _log.error("Error migrating IMF temperatures", ex);
                }
            }
            // Remaps legacy rate-of-rise values per channel: 2 becomes 5, 20 becomes 15 and 25
            // becomes 30. Other values are left as stored. An unset key reads as 0 and is not
            // written.
            if (version.compareTo(new Version("4.0-beta-1")) < 0) {
                // Migrate some of the old rates of rise
                try {
                    final ObjectMapper objectMapper = new ObjectMapper();
                    final String jsonChannels = _preferences.get("channels", null);
                    // The same non-empty JSON array check as the visibility step guards against
                    // missing or "[]" lists.
                    if (jsonChannels != null && jsonChannels.matches("\\[.+\\]")) {
                        final String[] channels = objectMapper.readValue(jsonChannels, String[].class);
                        for (String channel : channels) {
                            String key = String.format("Channel.%s.ror", channel);
                            int ror = _preferences.getInt(key, 0);
                            if (ror == 2) {
                                _preferences.putInt(key, 5);
                            }
                            else if (ror == 20) {
                                _preferences.putInt(key, 15);
                            }
                            else if (ror == 25) {
                                _preferences.putInt(key, 30);
                            }
                        }
                    }
                }
                catch (Exception ex) {
                    _log.error("Error migrating RoR preferences", ex);
                }
            }
            // Clears the stored sync time to 0 for installs older than 4.0-beta-1.
            if (version.compareTo(new Version("4.0-beta-1")) < 0) {
                // Reset previous time sync time preference
                _preferences.putLong("syncTime", 0);
            }
            // Only installs that have an IMF PLC host configured and no explicit "legacyPlc" value
            // get "true" written. An existing value is never overridden.
            if (version.compareTo(new Version("4.1.8")) < 0) {
                // Set legacyPlc for users with ImfPlcSourceFactory configured and no legacyPlc preference
                if (_preferences.get(ImfPlcSourceFactory.class.getSimpleName() + ".host", null) != null
                        && _preferences.get(ImfPlcSourceFactory.class.getSimpleName() + ".legacyPlc", null) == null) {
                    _preferences.put(ImfPlcSourceFactory.class.getSimpleName() + ".legacyPlc", "true");
                }
            }
            // Preserves a user's logging configuration as "logging.properties.bak", replacing any
            // earlier backup.
            if (version.compareTo(new Version("4.2.7-beta-12")) < 0) {
                // Backup logging.properties and delete the original on exit
                try {
                    Path logConfigFile = Paths.get(_dataDirectory.getAbsolutePath(), "logging.properties");
                    if (Files.exists(logConfigFile)) {
                        Path logConfigFileBak = logConfigFile.resolveSibling("logging.properties.bak");
                        Files.copy(logConfigFile, logConfigFileBak, StandardCopyOption.REPLACE_EXISTING);
                        // The original is deleted only when the JVM exits, so the running session
                        // keeps using it.
                        new File(logConfigFile.toString()).deleteOnExit();
                    }
                }
                catch (IOException ex) {
                    _log.error("Error backing up logging.properties", ex);
                }
            }
            // Overwrites both enabled-event lists with a JSON array that names all six event
            // types. Any earlier selection is discarded.
            if (version.compareTo(new Version("4.4-beta-12")) < 0) {
                // Enable all event types in the chart and in the sidebar
                String allEvents = "[\"TEXT_COMMENT\",\"airflow\",\"colorChange\",\"firstCrack\",\"gas\",\"secondCrack\"]";
                _preferences.put("enabledEventsChart", allEvents);
                _preferences.put("enabledEventsSidebar", allEvents);
            }
            // Copies the bean temperature channel's rate of rise into the global "ror" key and
            // chooses a smoothing level. The stored smoothing name "MEDIUM" is mapped to STANDARD
            // first.
            if (version.compareTo(new Version("4.5")) < 0) {
                int ror = _preferences.getInt("Channel.beanTemperature.ror", 60);
                String rorSmoothing = _preferences.get("rorSmoothing", Smoothing.STANDARD.name());
                // Without a stored "rorSmoothing", STANDARD is used as the starting value.
                if ("MEDIUM".equals(rorSmoothing)) {
                    rorSmoothing = Smoothing.STANDARD.name();
                }
                // Installs older than 4.0 also get a smoothing level chosen from their rate of
                // rise. Example: stored version 3.9 with bean ror 2 ends with ror 5 and LOW.
                // Values not listed in the switch keep the smoothing chosen above.
                if (version.compareTo(new Version("4.0")) < 0) {
                    switch (ror) {
                        case 60:
                            rorSmoothing = Smoothing.HIGH.name();
                            break;
                        case 10:
                        case 5:
                            rorSmoothing = Smoothing.LOW.name();
                            break;
                        case 2:
                            ror = 5;
                            rorSmoothing = Smoothing.LOW.name();
                            break;
                    }
                }
                // With no bean temperature rate of rise stored, the default 60 is written.
                _preferences.putInt("ror", ror);
                _preferences.put("rorSmoothing", rorSmoothing);
            }
            // Moves "tempTime" into "time", multiplied by 60, but only when "time" is still unset.
            // Example: tempTime 5 gives time 300. "tempTime" is removed in every case.
            if (version.compareTo(new Version("4.8")) < 0) {
                long tempTime = _preferences.getLong("tempTime", -1);
                long time = _preferences.getLong("time", -1);
                if (tempTime > 0 && time < 0) {
                    // Migrate tempTime to time
                    _preferences.putLong("time", tempTime * 60);
                }
                _preferences.remove("tempTime");
            }
            // Clears the stored sync time again for installs older than 4.11.2.
            if (version.compareTo(new Version("4.11.2")) < 0) {
                // Reset syncTime
                _preferences.putLong("syncTime", 0);
            }
        }
        // This runs even when the stored version did not parse, so the next start compares against
        // the current version.
        try {
            // Save version
            _preferences.put("version", _version.toString());
            // `flush` writes pending changes to the backing store; `sync` then reloads the node
            // from that store.
            _preferences.flush();
            _preferences.sync();
        }
        catch (BackingStoreException ex) {
            _log.error("Failed updating Java prefs", ex);
        }

    }

    /**
     * Patches `preferences.json` only when its recorded version is older than a step's threshold
     * and that step found something to change. Changes are queued as Runnables so the file is
     * rewritten, and its version bumped, only if at least one update applies.
     */
    private void updatePreferences() throws IOException {
        Collection<Runnable> updates = new ArrayList<>();
        // A missing file means there is nothing to migrate, and the method returns without writing
        // anything.
        File preferencesFile = new File(_dataDirectory, "preferences.json");
        if (preferencesFile.exists()) {
            // The file is read with the application's charset from `Defaults`. The root must be a
            // JSON object.
            ObjectNode rootNode = _preferencesMapper.readValue(new FileReader(preferencesFile, Defaults.CHARSET), ObjectNode.class);
            // The "version" field of the JSON file, not the Java preference, gates these steps.
            Version version = new Version(rootNode.get("version").asText());
            // Maps the old corner positions of the QR code to edge positions: BOTTOM_RIGHT becomes
            // BOTTOM and TOP_LEFT becomes TOP. Any other value is left unchanged and queues
            // nothing.
            if (version.compareTo(new Version("4.15-beta-8")) < 0) {
                try {
                    JsonNode printQrCodePositionNode = rootNode.get("printQrCodePosition");
                    if (printQrCodePositionNode != null) {
                        if ("BOTTOM_RIGHT".equals(printQrCodePositionNode.asText())) {
                            updates.add(() -> rootNode.put("printQrCodePosition", "BOTTOM"));
                        }
                        else if ("TOP_LEFT".equals(printQrCodePositionNode.asText())) {
                            updates.add(() -> rootNode.put("printQrCodePosition", "TOP"));
                        }
                    }
                }
                catch (Exception ex) {
                    _log.error("Error updating preferences", ex);
                }
            }
            // With no queued updates, the file keeps its old version and contents.
            if (!updates.isEmpty()) {
                _log.info(String.format("Applying %s updates to preferences.json", updates.size()));
                for (Runnable runnable : updates) {
                    runnable.run();
                }
                // Always update version
                rootNode.put("version", _version.toString());
                // Now write file
                _preferencesMapper.writeValue(new FileWriter(preferencesFile, Defaults.CHARSET), rootNode);
                // Copy to outbox folder
                File outboxDirectory = new File(_dataDirectory, "outbox");
                // The outbox copy replaces any earlier copy. It needs the "outbox" folder to
                // exist, otherwise `Files.copy` throws and `run` logs the error.
                File preferencesOutboxFile = new File(outboxDirectory, "preferences.json");
                Files.copy(preferencesFile.toPath(), preferencesOutboxFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

}
