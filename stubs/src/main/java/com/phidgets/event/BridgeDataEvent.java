/*
 * Stand-in for the vendor library Phidget21 (com.phidgets), which no package registry serves.
 * Not the vendor's code: it only carries the members this project calls.
 */
package com.phidgets.event;

import com.phidgets.Phidget;

public class BridgeDataEvent {
    @SuppressWarnings("unused")
    private final Phidget _source;
    private final int _index;
    private final double _value;

    public BridgeDataEvent(Phidget source, int index, double value) {
        _source = source;
        _index = index;
        _value = value;
    }

    public int getIndex() {
        return _index;
    }

    public double getValue() {
        return _value;
    }
}
