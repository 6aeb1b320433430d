/*
 * Stand-in for the vendor library Phidget22 (com.phidget22), which no package registry serves.
 * Not the vendor's code: it only carries the members this project calls.
 */
package com.phidget22;

public class ManagerDetachEvent {
    private final Manager _source;
    private final Phidget _channel;

    public ManagerDetachEvent(Manager source, Phidget channel) {
        _source = source;
        _channel = channel;
    }

    public Manager getSource() {
        return _source;
    }

    public Phidget getChannel() {
        return _channel;
    }
}
