package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;

import java.io.IOException;

import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.sensor.impl.KiloPascalToPascalConverter;

/**
 * Differential air pressure sensors on a VINT hub port or an InterfaceKit input, measured in Pa.
 */
public class PressureSensorSourceFactory extends HubSensorSourceFactory {

    @Override
    public String[] getTypes(String measureName) {
        return new String[] { "Phidget 1136", "Phidget 1137", "Phidget 1138" };
    }

    @Override
    public Unit getUnit(String measureName) {
        return measureName.equals("drumPressure") ? Unit.PASCAL : null;
    }

    @Override
    public MeasurementSource[] getMeasurementSources() throws IOException {
        // The hub flag is true only for the exact text "VINT Hub".
        return new MeasurementSource[] { new VoltageRatioSource(this, new KiloPascalToPascalConverter(), VINT_HUB.equals(_phidgetHub),
                _host, _port, getDeviceDetector()) };
    }
}
