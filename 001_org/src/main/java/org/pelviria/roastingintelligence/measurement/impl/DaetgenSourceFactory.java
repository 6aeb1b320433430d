/*
 * Builds a single DaetgenSource on the serial port chosen in the superclass, with fixed line
 * settings. It reports Celsius for the bean and exhaust temperatures and null for any other
 * measure.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;
import com.ghgande.j2mod.modbus.util.SerialParameters;

import java.io.IOException;

import org.pelviria.roastingintelligence.measurement.MeasurementSource;

public class DaetgenSourceFactory extends SerialSourceFactory {

    @Override
    public Unit getUnit(String measureName) {
        if ("beanTemperature".equals(measureName) || "exhaustTemperature".equals(measureName)) {
            return Unit.CELSIUS;
        }
        return null;
    }

    @Override
    public MeasurementSource[] getMeasurementSources() throws IOException {
        try {
            SerialParameters parameters = new SerialParameters();
            parameters.setPortName(_serialPort);
            parameters.setBaudRate(9600);
            // Seven data bits match the ASCII encoding set below.
            parameters.setDatabits(7);
            // even parity
            parameters.setParity(2);
            parameters.setStopbits(1);
            parameters.setEncoding("ascii");
            parameters.setEcho(false);
            return new MeasurementSource[]{new DaetgenSource(this, parameters)};
        } catch (Exception ex) {
            // Any failure while building the parameters or the source is surfaced as an
            // IOException.
            throw new IOException("Error initializing " + DaetgenSource.class.getSimpleName(), ex);
        }
    }

}
