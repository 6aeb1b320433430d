/*
 * Stand-in for the vendor library Phidget21 (com.phidgets), which no package registry serves.
 * Not the vendor's code: it only carries the members this project calls.
 */
package com.phidgets.event;

import com.phidgets.Phidget;
import com.phidgets.PhidgetException;

public class ErrorEvent {
    @SuppressWarnings("unused")
    private final Phidget _source;
    private final PhidgetException _exception;

    public ErrorEvent(Phidget source, PhidgetException exception) {
        _source = source;
        _exception = exception;
    }

    public PhidgetException getException() {
        return _exception;
    }
}
