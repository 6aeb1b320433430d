/*
 * Reads resistance temperature detectors through a Phidget bridge and reports temperatures per
 * input index. configure sets the data rate, enables the active channels with a fixed gain, and
 * records each input's nominal resistance from its probe type. bridgeData converts each bridge
 * reading with that resistance through convertBridgeValue and calls fireSensorValueChanged. close
 * disables all inputs before the shared close.
 */
package org.pelviria.roastingintelligence.sensor.impl;

import com.phidgets.BridgePhidget;
import com.phidgets.Phidget;
import com.phidgets.PhidgetException;
import com.phidgets.event.BridgeDataEvent;
import com.phidgets.event.BridgeDataListener;

import java.io.IOException;
import java.util.Collection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.model.Channel;

public class RtdSensorImpl extends AbstractPhidgetSensor implements BridgeDataListener {

    private static final Log _log = LogFactory.getLog(RtdSensorImpl.class);

    public static final String TYPE_PT100 = "Pt100";

    public static final String TYPE_PT1000 = "Pt1000";

    /**
     * Passed to setDataRate; the log message in configure treats it as milliseconds.
     */
    private static final int DATA_RATE = 1000;

    private static final int GAIN = 1;

    private final BridgePhidget _bridgePhidget;

    /**
     * Nominal resistance for each bridge input, indexed like the channels; every entry starts at
     * 100 and keeps its last value while its input is disabled.
     */
    private final double _resistances[] = new double[] {
        100d, 100d, 100d, 100d
    };

    public RtdSensorImpl() throws IOException {
        try {
            _bridgePhidget = new BridgePhidget();
            _bridgePhidget.addAttachListener(this);
            _bridgePhidget.addDetachListener(this);
            _bridgePhidget.addErrorListener(this);
            _bridgePhidget.addBridgeDataListener(this);
        }
        catch (PhidgetException e) {
            throw new IOException("Error instantiating " + getClass().getName(), e);
        }
    }

    @Override
    protected Phidget getPhidget() {
        return _bridgePhidget;
    }

    private double getResistance(String probeType) {
        // The comparison ignores case; any other value, null included, gives 100.
        return TYPE_PT1000.equalsIgnoreCase(probeType) ? 1000d : 100d;
    }

    @Override
    public void configure(Collection<Channel> channels) {
        if (isAttached()) {
            try {
                if (_log.isInfoEnabled()) {
                    _log.info(String.format("Setting datarate to %d ms (Min: %d ms; Max: %d ms)",
                        DATA_RATE, _bridgePhidget.getDataRateMin(), _bridgePhidget.getDataRateMax()));
                }

                _bridgePhidget.setDataRate(DATA_RATE);

                // Map the active channels to their input index
                Channel[] activeChannels = new Channel[_bridgePhidget.getInputCount()];
                // A later channel with the same index replaces an earlier one. An index at or
                // beyond the input count throws ArrayIndexOutOfBoundsException, which is not
                // caught here.
                for (Channel channel: channels) {
                    if (channel.isActive()) {
                        activeChannels[channel.getIndex()] = channel;
                    }
                }

                // Every input is set explicitly: inputs with an active channel get the gain and
                // are enabled, and the rest are disabled.
                for (int i = 0; i < activeChannels.length; i++) {
                    Channel channel = activeChannels[i];
                    if (channel != null) {
                        _resistances[i] = getResistance(channel.getProbeType());
                        if (_log.isInfoEnabled()) {
                            _log.info(String.format("Enabling channel %d with gain %d and resistance %.1f",
                                channel.getIndex(), GAIN, _resistances[channel.getIndex()]));
                        }
                        _bridgePhidget.setGain(i, GAIN);
                        _bridgePhidget.setEnabled(i, true);
                    }
                    else {
                        _bridgePhidget.setEnabled(i, false);
                    }
                }
            }
            catch (PhidgetException ex) {
                _log.error("Error configuring " + getPhidgetName(), ex);

                // After a failure every input is disabled, so the bridge is not left with only
                // some inputs set up.
                try {
                    for (int i = 0; i < _bridgePhidget.getInputCount(); i++) {
                        _bridgePhidget.setEnabled(i, false);
                    }
                }
                catch (PhidgetException ex1) {
                    _log.error("Error disabling channels on failure " + getPhidgetName(), ex1);
                }
            }
        }
    }

    @Override
    public void close() throws IOException {
        try {
            // Inputs are disabled only while the device is attached; errors are logged, and
            // super.close still runs.
            if (isAttached()) {
                for (int i = 0; i < _bridgePhidget.getInputCount(); i++) {
                    _bridgePhidget.setEnabled(i, false);
                }
            }
        }
        catch (PhidgetException ex) {
            _log.error("Error closing " + getPhidgetName(), ex);
        }

        super.close();
    }

    private static double round(double value, int precision) {
        // Example: round(328.8751, 2) multiplies to 32887.51, rint gives 32888, and dividing gives
        // 328.88; rint rounds exact halves to the even neighbour.
        double factor = Math.pow(10, precision);
        return Math.rint(value * factor) / factor;
    }

    public static double convertBridgeValue(double r0, double vb) {
        // Polynomial approximation of the temperature from the bridge value and the nominal resistance
        double a = 4.7503 * Math.pow(10, 7) / Math.pow(r0, 2);
        // Example with r0 = 100 and vb = 100: a = 4750.3, b = (100/900)^2 ≈ 0.012346, c = 4615.6
        // and d ≈ 0.11111, so a*b + c*d ≈ 58.646 + 512.844. Subtracting 242.615 gives about
        // 328.875, which rounds to 328.88. At vb = 1000 the divisions give infinity.
        double b = Math.pow(vb / (1000 - vb), 2);
        double c = 4.6156 * Math.pow(10, 5) / r0;
        double d = vb / (1000 - vb);
        double result = a * b + c * d - 242.615;
        return round(result, 2);
    }

    public void bridgeData(BridgeDataEvent ae) {
        // The event index selects the resistance, so it must be below 4, the length of
        // _resistances.
        fireSensorValueChanged(ae.getIndex(), convertBridgeValue(_resistances[ae.getIndex()], ae.getValue()));
    }

}
