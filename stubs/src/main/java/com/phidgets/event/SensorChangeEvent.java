/*
 * Stand-in for the vendor library Phidget21 (com.phidgets), which no package registry serves.
 * Not the vendor's code: it only carries the members this project calls.
 */
package com.phidgets.event;

import com.phidgets.Phidget;

public class SensorChangeEvent {
    @SuppressWarnings("unused")
    private final Phidget _source;
    private final int _index;
    private final int _value;

    public SensorChangeEvent(Phidget source, int index, int value) {
        _source = source;
        _index = index;
        _value = value;
    }

    public int getIndex() {
        return _index;
    }

    public int getValue() {
        return _value;
    }
}
