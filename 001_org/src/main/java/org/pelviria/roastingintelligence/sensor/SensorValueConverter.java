/*
 * Contract that turns raw sensor readings into values, with a ratiometric flag and a change
 * trigger that defaults to 5.
 */
package org.pelviria.roastingintelligence.sensor;

public interface SensorValueConverter {

    int DEFAULT_CHANGE_TRIGGER = 5;
    boolean isRatiometric();
    default int getChangeTrigger() {
        return DEFAULT_CHANGE_TRIGGER;
    }
    double convertValue(double inputValue);
}
