/*
 * Describes TMP1200-style RTD inputs to the configuration layer and builds their source. It offers
 * six channels, Pt100 and Pt1000 probe types, Celsius for temperature measures, and a wiring-mode
 * parameter on top of the networking parameters of its base. setup stores the chosen wiring, and
 * getMeasurementSources passes it, together with host, port and device detector, to a single
 * PhidgetTmp1100Source.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;
import com.phidget22.RTDWireSetup;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.measurement.SourceParameter;

/**
 * RTD factory for TMP1200 devices, one per hub port, whose channels take Pt100 or Pt1000 probes
 * wired in the configured mode.
 */
public class PhidgetTmp1200SourceFactory extends AbstractPhidgetNetworkingSourceFactory {
    /**
     * Name under which the wiring mode appears in getParameters and is looked up in setup.
     */
    private static final String PARAM_RTD_WIRE_SETUP = "rtdWireSetup";

    /**
     * Wiring handed to each source built later; it stays two-wire until setup names another mode.
     */
    private RTDWireSetup _wireSetup = RTDWireSetup.WIRES_2;

    @Override
    public int getChannelCount() {
        return 6;
    }

    @Override
    public String[] getTypes(String measureName) {
        return new String[] { "Pt100", "Pt1000" };
    }

    @Override
    public Unit getUnit(String type) {
        // Any name with at least one character before a final "Temperature" is in Celsius:
        // "beanTemperature" gives CELSIUS, while "Temperature" alone or "gas" gives null.
        if (type.matches(".+Temperature"))
            return Unit.CELSIUS;
        return null;
    }

    @Override
    public Set<SourceParameter> getParameters() {
        Set<SourceParameter> parameters = new LinkedHashSet<>();
        SourceParameter wireSetup = new SourceParameter(PARAM_RTD_WIRE_SETUP, String.class, _wireSetup != null ? _wireSetup.name() : null);
        wireSetup.setOptions(new String[] { RTDWireSetup.WIRES_2.name(), RTDWireSetup.WIRES_3.name(), RTDWireSetup.WIRES_4.name() });
        parameters.add(wireSetup);
        parameters.addAll(super.getParameters());
        return Collections.unmodifiableSet(parameters);
    }

    @Override
    public void setup(Set<SourceParameter> parameters) throws Exception {
        super.setup(parameters);
        for (SourceParameter parameter : parameters) {
            if (PARAM_RTD_WIRE_SETUP.equals(parameter.getName())) {
                String value = parameter.getValue();
                // A blank value keeps the current mode; other names make valueOf throw
                // IllegalArgumentException.
                if (value != null && value.trim().length() > 0) {
                    _wireSetup = RTDWireSetup.valueOf(value);
                }
            }
        }
    }

    @Override
    public MeasurementSource[] getMeasurementSources() throws IOException {
        try {
            // Each call builds one new source with the wiring held at that moment, so a later
            // setup does not change sources already built.
            return new MeasurementSource[] { new PhidgetTmp1100Source(this, _wireSetup, _host, _port, getDeviceDetector()) };
        } catch (Exception ex) {
            throw new IOException("Error instantiating " + PhidgetTmp1100Source.class.getName(), ex);
        }
    }
}
