/*
 * Offers one thermocouple measurement source over four channels, with types K, J, E and T for any
 * measure name. The new PhidgetTmp1101Source gets the factory, host, port and device detector, and
 * any failure building it becomes an IOException naming that class.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;

import java.io.IOException;

import org.pelviria.roastingintelligence.measurement.MeasurementSource;

public class PhidgetTmp1101SourceFactory extends AbstractPhidgetNetworkingSourceFactory {

    @Override
    public int getChannelCount() {
        return 4;
    }

    @Override
    public String[] getTypes(String measureName) {
        return new String[] { "K", "J", "E", "T" };
    }

    @Override
    public Unit getUnit(String type) {
        // A type ending in "Temperature" with at least one character before it maps to Celsius,
        // and anything else has no unit.
        if (type.matches(".+Temperature"))
            return Unit.CELSIUS;
        return null;
    }

    @Override
    public MeasurementSource[] getMeasurementSources() throws IOException {
        try {
            return new MeasurementSource[] { new PhidgetTmp1101Source(this, _host, _port, getDeviceDetector()) };
        } catch (Exception ex) {
            throw new IOException("Error instantiating " + PhidgetTmp1101Source.class.getName(), ex);
        }
    }
}
