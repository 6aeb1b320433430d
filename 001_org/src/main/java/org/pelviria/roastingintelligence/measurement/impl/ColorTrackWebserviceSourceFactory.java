package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.measurement.SourceParameter;

public class ColorTrackWebserviceSourceFactory extends NetworkSourceFactory {

    private static final String PARAM_PORT = "port";
    private static final String PARAM_SECRET = "secretToken";

    private Integer _port;
    private String _secretToken;

    @Override
    protected String getDefaultIpAddress() {
        return "localhost";
    }

    @Override
    public Set<SourceParameter> getParameters() {
        Set<SourceParameter> parameters = new LinkedHashSet<>(super.getParameters());
        // An unset port or token is reported with a null value.
        parameters.add(new SourceParameter(PARAM_PORT, Integer.class, _port != null ? Integer.toUnsignedString(_port) : null));
        parameters.add(new SourceParameter(PARAM_SECRET, String.class, _secretToken != null ? _secretToken : null));
        return Collections.unmodifiableSet(parameters);
    }

    @Override
    public void setup(Set<SourceParameter> parameters) throws Exception {
        super.setup(parameters);
        // Reset first, so values from an earlier setup do not survive a parameter set that omits
        // them.
        _port = null;
        _secretToken = null;

        for (SourceParameter parameter : parameters) {
            // Blank values are skipped, so a blank port counts as missing. A non-numeric port
            // throws NumberFormatException from Integer.valueOf.
            if (parameter.getValue() != null && !StringUtils.isBlank(parameter.getValue())) {
                if (PARAM_PORT.equals(parameter.getName())) {
                    _port = Integer.valueOf(parameter.getValue());
                } else if (PARAM_SECRET.equals(parameter.getName())) {
                    _secretToken = parameter.getValue();
                }
            }
        }

        if (_port == null) {
            throw new IllegalArgumentException("Port required!");
        }

        if (_secretToken == null) {
            throw new IllegalArgumentException("Secret token required!");
        }
    }

    @Override
    public Unit getUnit(String measureName) {
        if ("roastColor".equals(measureName)) {
            return Unit.COLORTRACK;
        } else {
            return null;
        }
    }

    @Override
    public MeasurementSource[] getMeasurementSources() throws IOException {
        try {
            URI uri = new URI("http", null, _inetAddress.getHostAddress(), _port, "/api", null, null);
            return new MeasurementSource[]{new ColorTrackWebserviceSource(this, uri, _secretToken)};
        } catch (URISyntaxException ex) {
            throw new IOException("Invalid URI", ex);
        }
    }

}
