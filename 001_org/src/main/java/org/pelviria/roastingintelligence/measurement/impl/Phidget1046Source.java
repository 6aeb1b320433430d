package org.pelviria.roastingintelligence.measurement.impl;

import com.phidget22.PhidgetException;
import com.phidget22.VoltageRatioInput;
import com.phidget22.VoltageRatioSensorType;

import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.sensor.SensorPhidget22;
import org.pelviria.roastingintelligence.sensor.impl.RtdSensorImpl;
import org.pelviria.roastingintelligence.sensor.impl.VoltageRatioInputSensorPhidget22;

/**
 * Pt100/Pt1000 RTD probes on the four bridge inputs of a 1046. The bridge voltage ratio is
 * converted to a temperature with the nominal resistance of the channel's probe type, as the
 * Phidget 21 RTD sensor converts it.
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
                voltageRatio -> RtdSensorImpl.convertBridgeValue(r0, voltageRatio * 1000), DATA_INTERVAL, _host, _port) {
            @Override
            public synchronized void configure() throws PhidgetException {
                super.configure();
                ((VoltageRatioInput) getPhidget()).setBridgeEnabled(true);
            }
        };
    }
}
