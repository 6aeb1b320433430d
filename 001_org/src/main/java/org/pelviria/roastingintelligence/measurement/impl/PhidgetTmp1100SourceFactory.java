/*
 * Offers one thermocouple measurement source over six channels, advertising types K, J, E and T
 * whatever the measure name. Any failure while building the source is wrapped in an IOException.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;

import java.io.IOException;

import org.pelviria.roastingintelligence.measurement.MeasurementSource;

public class PhidgetTmp1100SourceFactory extends AbstractPhidgetNetworkingSourceFactory {
    @Override
    public int getChannelCount() {
        return 6;
    }

    @Override
    public String[] getTypes(String measureName) {
        return new String[] { "K", "J", "E", "T" };
    }

    @Override
    public Unit getUnit(String type) {
        // matches needs the whole string to fit, so "BeanTemperature" gives Celsius while
        // "Temperature" alone gives null.
        if (type.matches(".+Temperature"))
            return Unit.CELSIUS;
        return null;
    }

    @Override
    public MeasurementSource[] getMeasurementSources() throws IOException {
        try {
            return new MeasurementSource[] { new PhidgetTmp1100Source(this, _host, _port, getDeviceDetector()) };
        } catch (Exception ex) {
            throw new IOException("Error instantiating MeasurementSources", ex);
        }
    }
}
