/*
 * Stand-in for the vendor library Phidget22 (com.phidget22), which no package registry serves.
 * Not the vendor's code: it only carries the members this project calls.
 */
package com.phidget22;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Supplies the readings of the stand-in channels. The file is named by the system property
 * {@code phidget.readings}; each line is {@code KEY = VALUE}, blank lines and lines starting with
 * '#' are skipped. Phidget22 keys name one channel of one device:
 * {@code <device SKU>/<hub port>/<channel class>/<channel>[/<quantity>]}, e.g.
 * {@code 1048/0/TemperatureSensor/1 = 201.5}, {@code TMP1101/2/TemperatureSensor/0 = 190.2},
 * {@code HUB0000/3/VoltageRatioInput/0 = 0.42} or {@code 1018/0/VoltageRatioInput/5/sensorValue = 0.35}
 * (no quantity: the channel's main value). An opened channel attaches while a line matches its
 * class, hub port and channel, and detaches when none does. Each channel is taken by one open
 * object at a time. The file is re-read on every poll (every 100 ms), so a run can change the values.
 * Without the property nothing attaches.
 */
final class StandInReadings {
    static final String PROPERTY = "phidget.readings";
    static final String MAIN_VALUE = "";
    private static final long POLL_MS = 100;

    private static final List<Phidget> _open = new ArrayList<Phidget>();
    private static final List<Manager> _managers = new ArrayList<Manager>();
    private static final Set<String> _claimed = new HashSet<String>();
    private static Map<String, Map<String, String>> _channels = Collections.emptyMap();
    private static Thread _thread;

    private StandInReadings() {
    }

    static synchronized void register(Phidget phidget) {
        if (!_open.contains(phidget)) {
            _open.add(phidget);
        }
        start();
    }

    static synchronized void unregister(Phidget phidget) {
        _open.remove(phidget);
    }

    static synchronized void register(Manager manager) {
        if (!_managers.contains(manager)) {
            _managers.add(manager);
        }
        start();
    }

    static synchronized void unregister(Manager manager) {
        _managers.remove(manager);
    }

    private static void start() {
        if (_thread == null) {
            _thread = new Thread(StandInReadings::run, "Phidget22StandIn");
            _thread.setDaemon(true);
            _thread.start();
        }
    }

    /** All channel addresses ({@code sku/hubPort/class/channel}) present in the readings. */
    static synchronized Set<String> addresses() {
        return new LinkedHashSet<String>(_channels.keySet());
    }

    /** Values of one channel keyed by quantity, or null when the channel is gone. */
    static synchronized Map<String, String> values(String address) {
        return _channels.get(address);
    }

    /**
     * Returns the address already held, when it is still present, or claims the first free one
     * that fits; null when none does.
     */
    static synchronized String claim(String held, String channelClass, int hubPort, int channel) {
        if (held != null) {
            if (_channels.containsKey(held)) {
                return held;
            }
            _claimed.remove(held);
        }
        for (String address : _channels.keySet()) {
            String[] parts = address.split("/");
            if (!_claimed.contains(address) && parts[2].equals(channelClass)
                    && (hubPort == Phidget.ANY || String.valueOf(hubPort).equals(parts[1]))
                    && (channel == Phidget.ANY || String.valueOf(channel).equals(parts[3]))) {
                _claimed.add(address);
                return address;
            }
        }
        return null;
    }

    static synchronized void release(String address) {
        if (address != null) {
            _claimed.remove(address);
        }
    }

    private static synchronized void reload() {
        String fileName = System.getProperty(PROPERTY);
        File file = fileName != null ? new File(fileName) : null;
        if (file == null || !file.isFile()) {
            _channels = Collections.emptyMap();
            return;
        }
        try {
            Map<String, Map<String, String>> channels = new LinkedHashMap<String, Map<String, String>>();
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                line = line.trim();
                int eq = line.indexOf('=');
                if (line.isEmpty() || line.startsWith("#") || eq < 0) {
                    continue;
                }
                String[] parts = line.substring(0, eq).trim().split("\\s*/\\s*");
                // Lines of another shape (e.g. Phidget21 lines in the same file) are no channels.
                if (parts.length < 4 || parts.length > 5 || !parts[1].matches("\\d+") || !parts[3].matches("\\d+")) {
                    continue;
                }
                String address = parts[0] + "/" + parts[1] + "/" + parts[2] + "/" + parts[3];
                channels.computeIfAbsent(address, a -> new LinkedHashMap<String, String>())
                        .put(parts.length == 5 ? parts[4] : MAIN_VALUE, line.substring(eq + 1).trim());
            }
            _channels = channels;
        } catch (IOException ex) {
            _channels = Collections.emptyMap();
        }
    }

    private static void run() {
        while (true) {
            reload();
            List<Manager> managers;
            List<Phidget> phidgets;
            synchronized (StandInReadings.class) {
                managers = new ArrayList<Manager>(_managers);
                phidgets = new ArrayList<Phidget>(_open);
            }
            // A failing listener must not stop the readings of the other channels.
            for (Manager manager : managers) {
                try {
                    manager.poll();
                } catch (RuntimeException ex) {
                    ex.printStackTrace();
                }
            }
            for (Phidget phidget : phidgets) {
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
