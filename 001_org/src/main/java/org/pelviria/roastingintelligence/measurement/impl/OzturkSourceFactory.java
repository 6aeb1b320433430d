/*
 * Configures the serial RTU source for temperature probes at a fixed line setup and smooths its
 * curves. getMeasurementSources combines the port chosen in the inherited settings with 9600 baud,
 * 8 data bits, parity code 0, one stop bit and RTU encoding, without echo. The same filter curve
 * model wraps every measure.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;
import com.ghgande.j2mod.modbus.util.SerialParameters;

import java.io.IOException;

import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.model.impl.DuplicateInterpolationCurveModel;

public class OzturkSourceFactory extends SerialSourceFactory {
    public OzturkSourceFactory() {
    }

    @Override
    public Unit getUnit(String measureName) {
        // Both probe channels report Celsius; any other name yields null.
        if ("beanTemperature".equals(measureName) || "exhaustTemperature".equals(measureName)) {
            return Unit.CELSIUS;
        }
        return null;
    }

    @Override
    public MeasurementSource[] getMeasurementSources() throws IOException {
        SerialParameters parameters = new SerialParameters();
        parameters.setPortName(this._serialPort);
        parameters.setBaudRate(9600);
        parameters.setDatabits(8);
        parameters.setParity(0);
        parameters.setStopbits(1);
        parameters.setEncoding("rtu");
        parameters.setEcho(false);

        try {
            return new MeasurementSource[]{new OzturkSource(this, parameters)};
        } catch (Exception ex) {
            // Wraps any failure during construction as an IOException to fit the method's declared
            // exception.
            throw new IOException("Error initializing " + OzturkSource.class.getSimpleName(), ex);
        }
    }

    @Override
    public CurveModel getFilterCurveModel(String measureName, CurveModel source) {
        // Applied regardless of measureName.
        return new DuplicateInterpolationCurveModel(source, 0.1);
    }
}
