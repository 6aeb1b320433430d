package org.pelviria.roastingintelligence.measurement.impl;

import com.phidget22.PhidgetException;
import com.phidget22.VoltageRatioInput;
import com.phidget22.VoltageRatioSensorType;

import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.sensor.SensorPhidget22;
import org.pelviria.roastingintelligence.sensor.impl.VoltageRatioInputSensorPhidget22;

/**
 * Pt100/Pt1000 RTD probes on the four bridge inputs of a 1046. The bridge voltage ratio is
 * converted to a temperature with the nominal resistance of the channel's probe type.
 */
public class Phidget1046Source extends AbstractPhidget22Source {

    private static final String TYPE_PT1000 = "Pt1000";

    /**
     * Milliseconds between bridge readings.
     */
    private static final int DATA_INTERVAL = 1000;

    public Phidget1046Source(MeasurementSourceFactory factory) {
        super(factory);
    }

    @Override
    protected SensorPhidget22 createSensor(Channel channel) throws PhidgetException {
        // Anything other than Pt1000, matched case-insensitively, is treated as Pt100.
        final double r0 = TYPE_PT1000.equalsIgnoreCase(channel.getProbeType()) ? 1000d : 100d;
        return new VoltageRatioInputSensorPhidget22(channel.getIndex(), false, VoltageRatioSensorType.VOLTAGE_RATIO,
                voltageRatio -> convertBridgeValue(r0, voltageRatio * 1000), DATA_INTERVAL, _host, _port) {
            @Override
            public synchronized void configure() throws PhidgetException {
                super.configure();
                ((VoltageRatioInput) getPhidget()).setBridgeEnabled(true);
            }
        };
    }

    private static double round(double value, int precision) {
        double factor = Math.pow(10, precision);
        return Math.rint(value * factor) / factor;
    }

    /**
     * Polynomial approximation of the temperature from the bridge value in mV/V and the nominal
     * resistance, as for the Phidget 21 bridge.
     */
    static double convertBridgeValue(double r0, double vb) {
        double a = 4.7503 * Math.pow(10, 7) / Math.pow(r0, 2);
        double b = Math.pow(vb / (1000 - vb), 2);
        double c = 4.6156 * Math.pow(10, 5) / r0;
        double d = vb / (1000 - vb);
        double result = a * b + c * d - 242.615;
        return round(result, 2);
    }
}
