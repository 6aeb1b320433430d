/*
 * Stand-in for the vendor library Phidget22 (com.phidget22), which no package registry serves.
 * Not the vendor's code: it only carries the members this project calls.
 */
package com.phidget22;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Known network servers. The stand-in only records them: remote channels read the same readings
 * as local ones.
 */
public final class Net {
    private static final Map<String, String> _servers = new ConcurrentHashMap<String, String>();

    private Net() {
    }

    public static void addServer(String serverName, String address, int port, String password, int flags) throws PhidgetException {
        _servers.put(serverName, address + ":" + port);
    }
}
