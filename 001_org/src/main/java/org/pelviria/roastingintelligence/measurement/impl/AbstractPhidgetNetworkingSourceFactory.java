package org.pelviria.roastingintelligence.measurement.impl;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.pelviria.roastingintelligence.measurement.SourceParameter;

/**
 * Phidget22 factory whose devices are either attached locally or reached through a Phidget
 * network server at host and port. A blank host means local devices.
 */
public abstract class AbstractPhidgetNetworkingSourceFactory extends Phidget22SourceFactory {
    private static final String PARAM_HOST = "host";
    private static final String PARAM_PORT = "port";

    protected String _host;
    protected Integer _port;

    @Override
    public Set<SourceParameter> getParameters() {
        Set<SourceParameter> parameters = new LinkedHashSet<SourceParameter>(super.getParameters());
        parameters.add(new SourceParameter(PARAM_HOST, String.class, _host));
        parameters.add(new SourceParameter(PARAM_PORT, Integer.class, _port != null ? String.valueOf(_port) : null));
        return Collections.unmodifiableSet(parameters);
    }

    @Override
    public void setup(Set<SourceParameter> parameters) throws Exception {
        super.setup(parameters);
        // Reset first, so parameters missing from this set fall back to local devices. A port that
        // is not a number makes Integer.valueOf throw out of setup.
        _host = null;
        _port = null;
        for (SourceParameter parameter : parameters) {
            String value = parameter.getValue();
            if (value == null || value.trim().length() == 0) {
                continue;
            }
            if (PARAM_HOST.equals(parameter.getName())) {
                _host = value.trim();
            } else if (PARAM_PORT.equals(parameter.getName())) {
                _port = Integer.valueOf(value.trim());
            }
        }
    }
}
