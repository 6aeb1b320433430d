/*
 * Stand-in for the vendor library Phidget21 (com.phidgets), which no package registry serves.
 * Not the vendor's code: it only carries the members this project calls.
 */
package com.phidgets;

public class PhidgetException extends Exception {
    private static final long serialVersionUID = 1L;

    /** Raised by calls that need an attached device. */
    static final int NOT_ATTACHED = 0x5;
    /** Raised for an index outside the device's inputs. */
    static final int OUT_OF_BOUNDS = 0x4;
    /** Raised for a reading that is no number. */
    static final int UNKNOWN_VALUE = 0x9;

    private final int _errorNumber;
    private final String _description;

    public PhidgetException(int errorNumber, String description) {
        super(description + " (" + errorNumber + ")");
        _errorNumber = errorNumber;
        _description = description;
    }

    public int getErrorNumber() {
        return _errorNumber;
    }

    public String getDescription() {
        return _description;
    }
}
