/*
 * Builds the single Carmomaq Stratto tablet source for the serial port set through the inherited
 * parameters, and gives the unit of each of its measures.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;
import com.ghgande.j2mod.modbus.util.SerialParameters;

import java.io.IOException;

import org.pelviria.roastingintelligence.measurement.MeasurementSource;

/**
 * Carmomaq PLC (Stratto tablet) over a serial/USB line with Modbus RTU.
 */
public class CarmomaqSerialSourceFactory extends SerialSourceFactory {

    @Override
    public Unit getUnit(String measureName) {
        // Names not listed here, drumSpeedControl among them, get null.
        if ("beanTemperature".equals(measureName) || "exhaustTemperature".equals(measureName)) {
            return Unit.CELSIUS;
        } else if ("gas".equals(measureName) || "gasControl".equals(measureName)
                || "airflow".equals(measureName) || "airflowControl".equals(measureName)
                || "drumSpeed".equals(measureName)) {
            return Unit.PERCENT;
        }
        return null;
    }

    @Override
    public MeasurementSource[] getMeasurementSources() throws IOException {
        // Any failure while building the line settings or the source is wrapped in an IOException
        // naming the source class, so callers handle IOException alone.
        try {
            // 9600 baud, 8 data bits, no parity, 1 stop bit with RTU framing.
            SerialParameters parameters = new SerialParameters();
            // _serialPort is set by the inherited setup and is used here as it stands.
            parameters.setPortName(_serialPort);
            parameters.setBaudRate(9600);
            parameters.setDatabits(8);
            parameters.setParity(0);
            parameters.setStopbits(1);
            parameters.setEncoding("rtu");
            parameters.setEcho(false);
            return new MeasurementSource[] {new CarmomaqStrattoTabletSource(this, parameters)};
        } catch (Exception ex) {
            throw new IOException("Error initializing " + CarmomaqStrattoTabletSource.class.getSimpleName(), ex);
        }
    }
}
