package org.pelviria.roastingintelligence.util;

/**
 * Smoothing levels of the rate-of-rise curves, from the raw LOW to HIGH. Stored by name in the
 * preferences.
 */
public enum Smoothing {
    LOW,
    STANDARD,
    HIGH
}
