/*
 * Builds the measurement source for a network-attached roaster controller, picking one of two
 * protocol variants from a user-selected version parameter. getParameters adds the version choice
 * to the inherited network parameters, setup reads it back after the superclass has processed its
 * own, and getMeasurementSources instantiates the matching source using the stored version. The
 * selected version also decides the unit reported for fan speed.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.measurement.SourceParameter;

public class NeuhausNeotecSourceFactory extends NetworkSourceFactory {

    public enum NeuhausNeotecVersion {
        RFB_JUNIOR, NEOROAST
    }

    private static final String PARAM_VERSION = "version";
    /**
     * Starts as RFB_JUNIOR and is kept when setup receives no version parameter.
     */
    private NeuhausNeotecVersion _version = NeuhausNeotecVersion.RFB_JUNIOR;


    @Override
    protected String getDefaultIpAddress() {
        // No default address, so one must come from the parameters.
        return null;
    }

    @Override
    public Unit getUnit(String measureName) {
        if ("beanTemperature".equals(measureName) || "environmentalTemperature".equals(measureName) || "burnerTemperature".equals(measureName)) {
            return Unit.CELSIUS;
        } else if ("airflow".equals(measureName)) {
            return Unit.PERCENT;
        } else if ("fanSpeed".equals(measureName)) {
            // Fan speed is reported in Hz for RFB_JUNIOR and in RPM for any other version.
            return NeuhausNeotecVersion.RFB_JUNIOR.equals(_version) ? Unit.HZ : Unit.RPM;
        } else {
            return null;
        }
    }


    @Override
    public Set<SourceParameter> getParameters() {
        Set<SourceParameter> parameters = new LinkedHashSet<SourceParameter>(super.getParameters());
        // Offered with the current version as its value; options and display names tie the enum
        // names to labels shown to the user.
        SourceParameter version = new SourceParameter(PARAM_VERSION, String.class, _version != null ? _version.name() : null);
        version.setOptions(new String[]{NeuhausNeotecVersion.RFB_JUNIOR.name(), NeuhausNeotecVersion.NEOROAST.name()});
        version.setOptionDisplayName(NeuhausNeotecVersion.RFB_JUNIOR.name(), "RFB Junior / RFB-S");
        version.setOptionDisplayName(NeuhausNeotecVersion.NEOROAST.name(), "NEOROAST");
        parameters.add(version);
        // The returned set is a fresh copy wrapped read-only, so callers cannot change the
        // factory's parameter list.
        return Collections.unmodifiableSet(parameters);
    }

    @Override
    public void setup(Set<SourceParameter> parameters) throws Exception {
        super.setup(parameters);

        for (SourceParameter parameter : parameters) {
            if (PARAM_VERSION.equals(parameter.getName())) {
                final String value = parameter.getValue();
                // A null or blank value is rejected; any other value that is not an exact enum
                // name makes valueOf throw IllegalArgumentException.
                if (value == null || value.trim().length() == 0) {
                    throw new IllegalArgumentException("Version of the Neuhaus Neotec machine required!");
                }
                _version = NeuhausNeotecVersion.valueOf(value);
            }
        }
    }

    @Override
    public MeasurementSource[] getMeasurementSources() throws IOException {
        MeasurementSource source = null;
        try {
            switch (_version) {
                case RFB_JUNIOR:
                    // RFB_JUNIOR uses the UDP source and NEOROAST the TCP source on port 502.
                    source = new NeuhausNeotecSource(this, _inetAddress);
                    break;
                case NEOROAST:
                    source = new NeuhausNeoroastSource(this, _inetAddress);
                    break;
                default: // Cannot happen...
                    throw new IllegalStateException("Invalid version");
            }
            return new MeasurementSource[]{source};
        } catch (Exception e) {
            // Closes a source that was created before the failure so its connection is not left
            // open, then rethrows.
            if (source != null)
                source.close();
            throw e;
        }
    }


    @Override
    public boolean supportsAutoStart(Set<SourceParameter> parameters) {
        // Claims auto-start support for every parameter set, matching both sources implementing
        // the auto-start listener hook.
        return true;
    }
}
