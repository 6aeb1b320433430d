/*
 * Stand-in for the vendor library Phidget22 (com.phidget22), which no package registry serves.
 * Not the vendor's code: it only carries the members this project calls.
 */
package com.phidget22;

public class PhidgetException extends Exception {
    private static final long serialVersionUID = 1L;

    private final String _description;

    public PhidgetException(String description) {
        super(description);
        _description = description;
    }

    public String getDescription() {
        return _description;
    }
}
