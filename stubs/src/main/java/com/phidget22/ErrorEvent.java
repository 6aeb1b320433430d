/*
 * Stand-in for the vendor library Phidget22 (com.phidget22), which no package registry serves.
 * Not the vendor's code: it only carries the members this project calls.
 */
package com.phidget22;

public class ErrorEvent {
    private final Phidget _source;
    private final String _description;

    public ErrorEvent(Phidget source, String description) {
        _source = source;
        _description = description;
    }

    public Phidget getSource() {
        return _source;
    }

    public String getDescription() {
        return _description;
    }
}
