/*
 * Stand-in for the vendor library Phidget22 (com.phidget22), which no package registry serves.
 * Not the vendor's code: it only carries the members this project calls.
 */
package com.phidget22;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Reports every channel present in the readings as attached, and as detached when its lines are
 * gone.
 */
public class Manager {
    private final List<ManagerAttachListener> _attachListeners = new CopyOnWriteArrayList<ManagerAttachListener>();
    private final List<ManagerDetachListener> _detachListeners = new CopyOnWriteArrayList<ManagerDetachListener>();
    private final Map<String, Phidget> _channels = new HashMap<String, Phidget>();

    public Manager() throws PhidgetException {
    }

    public void addAttachListener(ManagerAttachListener listener) {
        _attachListeners.add(listener);
    }

    public void addDetachListener(ManagerDetachListener listener) {
        _detachListeners.add(listener);
    }

    public void open() throws PhidgetException {
        StandInReadings.register(this);
    }

    public void close() throws PhidgetException {
        StandInReadings.unregister(this);
    }

    /** Called by the reading thread. */
    synchronized void poll() {
        Set<String> addresses = StandInReadings.addresses();
        for (String address : addresses) {
            if (!_channels.containsKey(address)) {
                Phidget channel = new ManagedChannel(address);
                _channels.put(address, channel);
                for (ManagerAttachListener listener : _attachListeners) {
                    listener.onAttach(new ManagerAttachEvent(this, channel));
                }
            }
        }
        for (String address : new java.util.ArrayList<String>(_channels.keySet())) {
            if (!addresses.contains(address)) {
                Phidget channel = _channels.remove(address);
                for (ManagerDetachListener listener : _detachListeners) {
                    listener.onDetach(new ManagerDetachEvent(this, channel));
                }
            }
        }
    }

    /** Describes a channel that the manager saw; it is not opened. */
    private static final class ManagedChannel extends Phidget {
        private final String[] _parts;

        ManagedChannel(String address) {
            _parts = address.split("/");
        }

        @Override
        public String getDeviceSKU() {
            return _parts[0];
        }

        @Override
        public int getHubPort() {
            return Integer.parseInt(_parts[1]);
        }

        @Override
        public int getChannel() {
            return Integer.parseInt(_parts[3]);
        }

        @Override
        void update() {
        }
    }
}
