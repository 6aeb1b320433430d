package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;

import java.io.IOException;

import org.pelviria.roastingintelligence.measurement.MeasurementSource;

/**
 * ColorTrack real-time laser on a serial port. It only reports the roast color.
 */
public class ColorTrackLaserSourceFactory extends SerialSourceFactory {

    @Override
    public Unit getUnit(String measureName) {
        if ("roastColor".equals(measureName)) {
            return Unit.COLORTRACK;
        }
        return null;
    }

    @Override
    public MeasurementSource[] getMeasurementSources() throws IOException {
        // The port is opened by its full device name.
        return new MeasurementSource[] {new ColorTrackLaserSource(this, _serialPort)};
    }
}
