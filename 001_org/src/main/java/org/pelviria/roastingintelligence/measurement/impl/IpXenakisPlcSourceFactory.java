package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;

import java.io.IOException;

import org.pelviria.roastingintelligence.measurement.MeasurementSource;

/**
 * {@link NetworkSourceFactory} for the IP Xenakis PLC read over Modbus TCP. The host has no
 * default and must be configured.
 */
public class IpXenakisPlcSourceFactory extends NetworkSourceFactory {

    @Override
    protected String getDefaultIpAddress() {
        return null;
    }

    @Override
    public Unit getUnit(String measureName) {
        // The PLC reports temperatures in tenths of a degree Celsius and the actuators in percent.
        if ("beanTemperature".equals(measureName) || "exhaustTemperature".equals(measureName)
                || "burnerTemperature".equals(measureName)) {
            return Unit.CELSIUS;
        } else if ("airflow".equals(measureName) || "drumSpeed".equals(measureName) || "gas".equals(measureName)) {
            return Unit.PERCENT;
        }
        return null;
    }

    @Override
    public MeasurementSource[] getMeasurementSources() throws IOException {
        return new MeasurementSource[] {new IpXenakisPlcSource(this, _inetAddress)};
    }
}
