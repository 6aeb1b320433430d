/*
 * Configures and builds measurement sources for a networked roaster PLC in one of three controller
 * generations. The version and a hidden filter flag are exposed through getParameters and read
 * back in setup. They then steer getMeasurementSources, which picks the source objects that talk
 * to the machine, and getFilterCurveModel, which picks a smoothing factor for bean temperature.
 * setup must run before those two so that the chosen version and the parent factory's connection
 * address are in place.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.measurement.SourceParameter;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.model.impl.DuplicateInterpolationCurveModel;

public class DiedrichAutoSourceFactory extends NetworkSourceFactory {

    /**
     * Parameter name shared by getParameters and setup; both must agree or a chosen version is
     * never applied.
     */
    private static final String PARAM_VERSION = "version";

    public enum DiedrichPLCVersion {
        VERSION1,
        VERSION2,
        VERSION3
    };

    /**
     * Starts at VERSION1, so a factory that was never set up still builds the first-generation
     * source; only setup replaces it.
     */
    private DiedrichPLCVersion _diedrichVersion = DiedrichPLCVersion.VERSION1;
    private boolean _filtered = false;

    @Override
    protected String getDefaultIpAddress() {
        return "192.168.251.202";
    }

    @Override
    public Unit getUnit(String measureName) {
        // Calling equals on the constant means a null name falls through to null rather than
        // throwing. Temperatures are in Fahrenheit, and gas and airflow, both read and control,
        // are in percent; any other name gets null.
        if("beanTemperature".equals(measureName) || "exhaustTemperature".equals(measureName) || "inletTemperature".equals(measureName)) {
            return Unit.FAHRENHEIT;
        } else if("gas".equals(measureName) || "airflow".equals(measureName) || "gasControl".equals(measureName) || "airflowControl".equals(measureName)) {
            return Unit.PERCENT;
        } else {
            return null;
        }
    }

    @Override
    public Set<SourceParameter> getParameters() {
        Set<SourceParameter> parameters = new LinkedHashSet<>();
        // The current version is offered as the default, so the parameter form reflects the
        // previous setup.
        SourceParameter versionParameter = new SourceParameter(PARAM_VERSION, String.class, _diedrichVersion != null ? _diedrichVersion.name() : null);
        versionParameter.setOptions(new String[] {
                DiedrichPLCVersion.VERSION1.name(),
                DiedrichPLCVersion.VERSION2.name(),
                DiedrichPLCVersion.VERSION3.name()
        });
        versionParameter.setOptionDisplayName(DiedrichPLCVersion.VERSION1.name(), "IR series - ZII/Z2.5");
        versionParameter.setOptionDisplayName(DiedrichPLCVersion.VERSION2.name(), "CR series - ZII/Z2.5");
        versionParameter.setOptionDisplayName(DiedrichPLCVersion.VERSION3.name(), "DR/CR series - Semi-Auto/ZIII");
        parameters.add(versionParameter);

        // LinkedHashSet keeps insertion order, so the version appears first, the parent's network
        // parameters next and the hidden filter last.
        parameters.addAll(super.getParameters());

        // The flag is passed in its string form, "true" or "false", which setup turns back with
        // Boolean.valueOf.
        SourceParameter filterParameter = new SourceParameter("filter", Boolean.class, String.valueOf(_filtered));
        filterParameter.setHidden(true);
        parameters.add(filterParameter);
        return Collections.unmodifiableSet(parameters);
    }

    @Override
    public void setup(Set<SourceParameter> parameters) throws Exception {
        // The parent setup runs first, so its network settings, including the address the sources
        // connect to, are stored even when the version check below throws.
        super.setup(parameters);
        for(SourceParameter parameter : parameters) {
            if (PARAM_VERSION.equals(parameter.getName())) {
               String versionId = parameter.getValue();
               
                // A missing or blank version is rejected; a non-blank value that names no constant
                // makes valueOf throw IllegalArgumentException as well.
                if (versionId == null || versionId.trim().length() == 0) {
                    throw new IllegalArgumentException("Version of Diedrich machine required!");
                } 
                
                _diedrichVersion = DiedrichPLCVersion.valueOf(versionId);
                
            } else if("filter".equals(parameter.getName())) {
                // Boolean.valueOf gives true only for "true" in any letter case; null or any other
                // text turns filtering off.
                _filtered = Boolean.valueOf(parameter.getValue());
            }        
        }     
    }

    @Override
    public MeasurementSource[] getMeasurementSources() throws IOException {
        // VERSION2 returns two sources at once: the network source plus a second one built from
        // the factory alone. A null version reaches the IOException at the end.
        if (DiedrichPLCVersion.VERSION1.equals(_diedrichVersion)) {
            return new MeasurementSource[]{new DiedrichAutoSource(this, _inetAddress)};
        } else if (DiedrichPLCVersion.VERSION2.equals(_diedrichVersion)) {
            return new MeasurementSource[]{new DiedrichAutoSource(this, _inetAddress), new DiedrichProtosXSource(this)};
        } else if (DiedrichPLCVersion.VERSION3.equals(_diedrichVersion)) {
            return new MeasurementSource[]{new DiedrichAutoZ3Source(this, _inetAddress)};
        }
        throw new IOException("Invalid Diedrich version");
    }

    @Override
    public CurveModel getFilterCurveModel(String channel, CurveModel model) {
        // Only bean temperature is smoothed, and only when the filter flag is on; every other
        // channel, or filtering off, gets null. The factor passed to the interpolation model
        // differs per version.
        if (_filtered && channel.matches("beanTemperature")) {
            if (DiedrichPLCVersion.VERSION1.equals(_diedrichVersion)) {
                return new DuplicateInterpolationCurveModel(model, 0.8);
            } else if (DiedrichPLCVersion.VERSION2.equals(_diedrichVersion)) {
                return new DuplicateInterpolationCurveModel(model, 1.4);
            } else if (DiedrichPLCVersion.VERSION3.equals(_diedrichVersion)) {
                return new DuplicateInterpolationCurveModel(model, 0.09);
            }            
        }
        return null;
    }

    /**
     * The filter option is offered whatever parameters are given.
     */
    @Override
    public boolean supportsFilterOption(Set<SourceParameter> parameters) {
        return true;
    }
}
