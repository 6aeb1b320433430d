/*
 * Creates the single Modbus TCP source for the PLC at the configured or default network address
 * and maps channel names to units.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;

import java.io.IOException;

import org.pelviria.roastingintelligence.measurement.MeasurementSource;

/**
 * Reads values from a PLC Coffeetool over Ethernet
 */
public class CoffeetoolPlcSourceFactory extends NetworkSourceFactory {

    @Override
    protected String getDefaultIpAddress() {
        // Given to the base class as the default address.
        return "192.168.1.200";
    }

    @Override
    public Unit getUnit(String measureName) {
        // Temperatures are Celsius; gas, drum speed and airflow are percent; any other name has no
        // unit and gets null.
        if ("beanTemperature".equals(measureName) ||
                "exhaustTemperature".equals(measureName) ||
                "burnerTemperature".equals(measureName)) {
            return Unit.CELSIUS;
        } else if ("gas".equals(measureName) || "drumSpeed".equals(measureName) || "airflow".equals(measureName)) {
            return Unit.PERCENT;
        }
        return null;
    }

    @Override
    public MeasurementSource[] getMeasurementSources() throws IOException {
        // _inetAddress is the address held by the base class.
        return new MeasurementSource[]{new CoffeetoolPlcSource(this, _inetAddress)};
    }
}
