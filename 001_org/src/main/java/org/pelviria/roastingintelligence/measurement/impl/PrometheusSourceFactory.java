package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;
import com.ghgande.j2mod.modbus.util.SerialParameters;

import java.io.IOException;

import org.pelviria.roastingintelligence.measurement.MeasurementSource;

/**
 * Serial factory that builds one Prometheus source on the configured port.
 */
public class PrometheusSourceFactory extends SerialSourceFactory {

    @Override
    public Unit getUnit(String measureName) {
        if ("beanTemperature".equals(measureName)
                || "exhaustTemperature".equals(measureName)) {
            return Unit.CELSIUS;
        }
        if ("gas".equals(measureName)
                || "gasControl".equals(measureName)
                || "airflow".equals(measureName)
                || "airflowControl".equals(measureName)) {
            return Unit.PERCENT;
        }
        if ("drumSpeed".equals(measureName)
                || "drumSpeedControl".equals(measureName)) {
            return Unit.RPM;
        }
        return null;
    }

    @Override
    public MeasurementSource[] getMeasurementSources() throws IOException {
        try {
            SerialParameters parameters = new SerialParameters();
            parameters.setPortName(_serialPort);
            // These framing settings (8 data bits, no parity, 1 stop bit, RTU, no echo) must match
            // the controller's serial configuration.
            parameters.setBaudRate(57800);
            parameters.setDatabits(8);
            parameters.setParity(0);
            parameters.setStopbits(1);
            parameters.setEncoding("rtu");
            parameters.setEcho(false);
            return new MeasurementSource[]{new PrometheusSource(this, parameters)};
        } catch (Exception ex) {
            // Any construction failure reaches the caller as IOException.
            throw new IOException(ex);
        }
    }

}
