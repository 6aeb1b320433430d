/*
 * Part of the device stand-ins (not a real device): the values a stand-in serves, given by the
 * run as `key=value` entries on the command line and/or in a file that is read again whenever it
 * changes. Only the JDK is used.
 */
package org.pelviria.roastingintelligence.stub.device;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Entries are {@code key=value} lines; blank lines and text after {@code #} are ignored. File
 * entries come after the command-line entries, so a file overrides the command line.
 */
public class DeviceValues {
    private final File _file;
    private final Map<String, String> _commandLine = new LinkedHashMap<>();
    private long _lastModified = -1;
    private long _length = -1;
    private volatile Map<String, String> _values = new LinkedHashMap<>();

    public DeviceValues(File file, List<String> commandLineEntries) throws IOException {
        _file = file;
        for (String entry : commandLineEntries) {
            parse(entry, _commandLine);
        }
        _values = new LinkedHashMap<>(_commandLine);
        if (file != null && !file.isFile()) {
            System.err.println("Values file not found: " + file);
        }
        refresh();
    }

    /**
     * Reads the file again when its time stamp or size changed. Returns true when the values were
     * read again.
     */
    public synchronized boolean refresh() throws IOException {
        if (_file == null || !_file.isFile()) {
            return false;
        }
        long modified = _file.lastModified();
        long length = _file.length();
        if (modified == _lastModified && length == _length) {
            return false;
        }
        Map<String, String> values = new LinkedHashMap<>(_commandLine);
        for (String line : Files.readAllLines(_file.toPath(), StandardCharsets.UTF_8)) {
            parse(line, values);
        }
        _lastModified = modified;
        _length = length;
        _values = values;
        return true;
    }

    /** Refreshes quietly; a file that can't be read keeps the values read before. */
    public Map<String, String> current() {
        try {
            refresh();
        } catch (IOException ex) {
            System.err.println("Cannot read " + _file + ": " + ex);
        }
        return _values;
    }

    public double getDouble(String key, double defaultValue) {
        String value = current().get(key);
        return value == null ? defaultValue : Double.parseDouble(value);
    }

    public String getString(String key, String defaultValue) {
        return current().getOrDefault(key, defaultValue);
    }

    private static void parse(String line, Map<String, String> into) {
        int hash = line.indexOf('#');
        if (hash >= 0) {
            line = line.substring(0, hash);
        }
        line = line.trim();
        if (line.isEmpty()) {
            return;
        }
        int eq = line.indexOf('=');
        if (eq <= 0) {
            throw new IllegalArgumentException("Not a key=value entry: " + line);
        }
        into.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
    }
}
