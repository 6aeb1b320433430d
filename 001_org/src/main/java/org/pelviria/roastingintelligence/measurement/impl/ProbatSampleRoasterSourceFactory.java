package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;

import java.io.IOException;

import org.pelviria.roastingintelligence.measurement.MeasurementSource;

/**
 * Probat sample roasters (P III series) reached over their WebSocket interface. The host has no
 * default and must be configured.
 */
public class ProbatSampleRoasterSourceFactory extends NetworkSourceFactory {

    @Override
    protected String getDefaultIpAddress() {
        return null;
    }

    @Override
    public Unit getUnit(String measureName) {
        if ("beanTemperature".equals(measureName) || "exhaustTemperature".equals(measureName)
                || "inletTemperature".equals(measureName) || "drumTemperature".equals(measureName)
                || "otherTemperature".equals(measureName)) {
            return Unit.CELSIUS;
        } else if ("gas".equals(measureName) || "gasControl".equals(measureName)
                || "airflow".equals(measureName) || "airflowControl".equals(measureName)
                || "drumSpeed".equals(measureName) || "drumSpeedControl".equals(measureName)) {
            return Unit.PERCENT;
        } else if ("drumPressure".equals(measureName)) {
            // The source scales the reported air pressure by 1000, from kPa to Pa.
            return Unit.PASCAL;
        }
        return null;
    }

    @Override
    public MeasurementSource[] getMeasurementSources() throws IOException {
        return new MeasurementSource[] {new ProbatSampleRoasterSource(this, _inetAddress)};
    }
}
