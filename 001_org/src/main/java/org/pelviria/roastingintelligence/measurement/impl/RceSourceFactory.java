/*
 * Creates RceSource instances from the network address held by NetworkSourceFactory, supplying a
 * default address, the units for each RCE measure and a single "Default" type for every measure.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;

import java.io.IOException;

import org.pelviria.roastingintelligence.measurement.MeasurementSource;

public class RceSourceFactory extends NetworkSourceFactory {

    @Override
    public String getDefaultIpAddress() {
        return "192.168.1.100";
    }

    @Override
    public int getChannelCount() {
        return 0;
    }

    @Override
    public String[] getTypes(String measureName) {
        return new String[]{"Default"};
    }

    @Override
    public Unit getUnit(String measureName) {
        if ("airflow".equals(measureName)
                || "gas".equals(measureName)
                || "gasControl".equals(measureName)
                || "airflowControl".equals(measureName)) {
            return Unit.PERCENT;
        }
        if ("beanTemperature".equals(measureName)
                || "exhaustTemperature".equals(measureName)) {
            return Unit.CELSIUS;
        }
        if ("drumSpeed".equals(measureName)) {
            // Drum speed is the only measure given in revolutions per minute.
            return Unit.RPM;
        }
        return null;
    }

    @Override
    public MeasurementSource[] getMeasurementSources() throws IOException {
        try {
            // _inetAddress is inherited from NetworkSourceFactory; any construction error is
            // rethrown as an IOException that does not carry the original cause.
            return new MeasurementSource[]{new RceSource(this, _inetAddress)};
        } catch (Exception ex) {
            throw new IOException("Error initializing measurement source " + RceSource.class.getSimpleName());
        }
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName();
    }

}
