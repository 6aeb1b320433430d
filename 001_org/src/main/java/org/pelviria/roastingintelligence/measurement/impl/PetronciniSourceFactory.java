package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.measurement.SourceParameter;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.model.impl.DuplicateInterpolationCurveModel;

/**
 * Builds the measurement source for the configured machine version. setup must run before
 * getMeasurementSources, because that is where the address gets resolved.
 */
public class PetronciniSourceFactory implements MeasurementSourceFactory {
    private static final Log _log = LogFactory.getLog(PetronciniSourceFactory.class);

    /**
     * setup parses the constant names back with valueOf, so renaming a constant breaks any stored
     * version value.
     */
    public static enum PetronciniVersion {
        VERSION1, VERSION2, VERSION3, VERSION4
    }

    private static final String PARAM_VERSION = "version";
    private static final String PARAM_HOST_OVERRIDE = "hostOverride";

    private PetronciniVersion _petronciniVersion = PetronciniVersion.VERSION1;
    private String _hostOverride;
    private InetAddress _inetAddress;
    private boolean _filtered = false;

    @Override
    public Set<SourceParameter> getParameters() {
        Set<SourceParameter> params = new LinkedHashSet<>();
        SourceParameter versionParam = new SourceParameter(PARAM_VERSION, String.class, _petronciniVersion != null ? _petronciniVersion.name() : null);
        // The options put VERSION4 second, so the offered order differs from declaration order.
        // Display names are keyed by the enum name.
        versionParam.setOptions(new String[] { PetronciniVersion.VERSION1.name(), PetronciniVersion.VERSION4.name(), PetronciniVersion.VERSION2.name(),
                PetronciniVersion.VERSION3.name() });
        versionParam.setOptionDisplayName(PetronciniVersion.VERSION1.name(), "TT 5/10, TT 15/20 w/ MAESTRO i05 or lower");
        versionParam.setOptionDisplayName(PetronciniVersion.VERSION4.name(), "TT 5/10, TT 15/20, TTG 60 w/ MAESTRO i06 or higher");
        versionParam.setOptionDisplayName(PetronciniVersion.VERSION2.name(), "TT 5/10 or TT 15/20 w/ software ASEM");
        versionParam.setOptionDisplayName(PetronciniVersion.VERSION3.name(), "TT 120");
        params.add(versionParam);
        params.add(new SourceParameter(PARAM_HOST_OVERRIDE, String.class, _hostOverride));

        // The filter flag is hidden but still returned, so its current value round-trips through
        // setup.
        SourceParameter param = new SourceParameter("filter", Boolean.class, String.valueOf(_filtered));
        param.setHidden(true);
        params.add(param);
        return Collections.unmodifiableSet(params);
    }

    @Override
    public void setup(Set<SourceParameter> parameters) throws Exception {
        _log.info("Parameters: " + StringUtils.strip(parameters.toString(), "{}"));
        for (SourceParameter parameter : parameters) {
            if (PARAM_VERSION.equals(parameter.getName())) {
                String value = parameter.getValue();
                // A blank version is rejected here. An unknown name also fails, because valueOf
                // throws IllegalArgumentException.
                if (value != null && value.trim().length() != 0)
                    _petronciniVersion = PetronciniVersion.valueOf(value);
                else
                    throw new IllegalArgumentException("Version of the Petroncini machine required!");
            } else if (PARAM_HOST_OVERRIDE.equals(parameter.getName())) {
                _hostOverride = parameter.getValue();
                // The override is resolved immediately, so an unknown host name fails setup with
                // UnknownHostException.
                if (StringUtils.isNotBlank(_hostOverride))
                    _inetAddress = InetAddress.getByName(_hostOverride);
            } else if ("filter".equals(parameter.getName())) {
                _filtered = Boolean.valueOf(parameter.getValue());
            }
        }
        // The default address depends on the version, so it is chosen after the loop, once every
        // parameter has been read, whatever order the set iterates in.
        if (_inetAddress == null) {
            _inetAddress = InetAddress.getByName(getDefaultIpAddress());
        }
        _log.info("Using Hostname/IP address: " + _inetAddress.getHostAddress());
    }

    /**
     * VERSION2 has its own default address and every other version shares the second one. The
     * method is protected so a subclass can override it.
     */
    protected String getDefaultIpAddress() {
        return PetronciniVersion.VERSION2.equals(_petronciniVersion) ? "192.168.5.11" : "192.168.100.1";
    }

    @Override
    public Unit getUnit(String type) {
        // Temperatures are in Celsius and actuator values in percent. Any other type has no unit
        // and gets null.
        if ("beanTemperature".equals(type) || "exhaustTemperature".equals(type) || "burnerTemperature".equals(type))
            return Unit.CELSIUS;
        else if ("gas".equals(type) || "airflow".equals(type) || "drumSpeed".equals(type))
            return Unit.PERCENT;
        return null;
    }


    @Override
    public MeasurementSource[] getMeasurementSources() throws IOException {
        try {
            // VERSION1 and VERSION3 use the same source class with different constructor
            // arguments.
            if (PetronciniVersion.VERSION1.equals(_petronciniVersion)) {
                return new MeasurementSource[] { new PetronciniS7MkSource(this, _inetAddress, 0x20, 0, 2, 4) };
            } else if (PetronciniVersion.VERSION2.equals(_petronciniVersion)) {
                return new MeasurementSource[] { new PetronciniModbusSource(this, _inetAddress) };
            } else if (PetronciniVersion.VERSION3.equals(_petronciniVersion)) {
                return new MeasurementSource[] { new PetronciniS7MkSource(this, _inetAddress, 0x26, 2, 4, 0) };
            } else if (PetronciniVersion.VERSION4.equals(_petronciniVersion)) {
                return new MeasurementSource[] { new PetronciniS7DbSource(this, _inetAddress) };
            }
            throw new IllegalStateException("Invalid version: " + _petronciniVersion);
        } catch (Exception e) {
            throw new IOException("Error initializing Petroncini measurement source", e);
        }
    }

    @Override
    public int getChannelCount() {
        return 0;
    }

    @Override
    public String[] getTypes(String type) {
        return new String[] { "Default" };
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName();
    }

    @Override
    public CurveModel getFilterCurveModel(String type, CurveModel rawModel) {
        // Filtering applies only when the flag is on and the type ends in "Temperature" after at
        // least one character. Otherwise the result is null.
        if (_filtered && type.matches(".+Temperature"))
            return new DuplicateInterpolationCurveModel(rawModel, 0.1, true, true);
        return null;
    }

    @Override
    public boolean supportsFilterOption(Set<SourceParameter> parameters) {
        return true;
    }
}
