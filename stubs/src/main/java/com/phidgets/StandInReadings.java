/*
 * Stand-in for the vendor library Phidget21 (com.phidgets), which no package registry serves.
 * Not the vendor's code: it only carries the members this project calls.
 */
package com.phidgets;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Supplies the readings of the stand-in devices. The file is named by the system property
 * {@code phidget.readings}; each line is {@code KEY = VALUE}, blank lines and lines starting with
 * '#' are skipped. Phidget21 keys are {@code <DeviceClass>/<index>}, e.g.
 * {@code InterfaceKitPhidget/2 = 512}, {@code TemperatureSensorPhidget/0 = 201.5},
 * {@code TemperatureSensorPhidget/ambient = 24.5}, {@code BridgePhidget/1 = 112.3}. A device
 * attaches while at least one line names its class and detaches when none does. The file is
 * re-read on every poll (every 100 ms), so a run can change the values. Without the property nothing
 * attaches.
 */
final class StandInReadings {
    static final String PROPERTY = "phidget.readings";
    private static final long POLL_MS = 100;

    private static final List<Phidget> _open = new ArrayList<Phidget>();
    private static Map<String, String> _readings = Collections.emptyMap();
    private static Thread _thread;

    private StandInReadings() {
    }

    static synchronized void register(Phidget phidget) {
        if (!_open.contains(phidget)) {
            _open.add(phidget);
        }
        if (_thread == null) {
            _thread = new Thread(StandInReadings::run, "Phidget21StandIn");
            _thread.setDaemon(true);
            _thread.start();
        }
    }

    static synchronized void unregister(Phidget phidget) {
        _open.remove(phidget);
    }

    private static synchronized List<Phidget> openPhidgets() {
        return new ArrayList<Phidget>(_open);
    }

    /** Readings of one device class, keyed by the part after the slash. */
    static synchronized Map<String, String> readings(String deviceClass) {
        Map<String, String> result = new LinkedHashMap<String, String>();
        String prefix = deviceClass + "/";
        for (Map.Entry<String, String> entry : _readings.entrySet()) {
            if (entry.getKey().startsWith(prefix) && entry.getKey().indexOf('/', prefix.length()) < 0) {
                result.put(entry.getKey().substring(prefix.length()), entry.getValue());
            }
        }
        return result;
    }

    private static synchronized void reload() {
        String fileName = System.getProperty(PROPERTY);
        if (fileName == null) {
            _readings = Collections.emptyMap();
            return;
        }
        File file = new File(fileName);
        if (!file.isFile()) {
            _readings = Collections.emptyMap();
            return;
        }
        try {
            Map<String, String> readings = new LinkedHashMap<String, String>();
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                line = line.trim();
                int eq = line.indexOf('=');
                if (line.isEmpty() || line.startsWith("#") || eq < 0) {
                    continue;
                }
                readings.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
            _readings = readings;
        } catch (IOException ex) {
            _readings = Collections.emptyMap();
        }
    }

    private static void run() {
        while (true) {
            reload();
            // A failing listener must not stop the readings of the other devices.
            for (Phidget phidget : openPhidgets()) {
                try {
                    phidget.poll();
                } catch (RuntimeException ex) {
                    ex.printStackTrace();
                }
            }
            try {
                Thread.sleep(POLL_MS);
            } catch (InterruptedException ex) {
                return;
            }
        }
    }
}
