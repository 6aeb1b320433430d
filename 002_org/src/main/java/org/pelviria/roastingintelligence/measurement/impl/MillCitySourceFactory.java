/*
 * Builds the measurement sources for a Mill City roaster, combining a Phidget-based temperature
 * source with a Modbus RTU serial source depending on the chosen machine version. setup reads the
 * version, serial port and temperature unit parameters. For every version except VERSION4 it also
 * creates and sets up an inner Phidget 22 factory that answers channel, type and unit queries from
 * this outer instance. getMeasurementSources relies on the version and inner factory that setup
 * stores, so it must be called after setup.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;
import com.ghgande.j2mod.modbus.util.SerialParameters;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.measurement.SourceParameter;
import org.pelviria.roastingintelligence.sensor.impl.TemperatureSensorImpl;

public class MillCitySourceFactory extends SerialSourceFactory {

    public enum MillCityVersion {
        VERSION1, VERSION2A, VERSION2B, VERSION3, VERSION4;
    }

    private static final Log _log = LogFactory.getLog(MillCitySourceFactory.class);
    
    /**
     * Choices offered for the temperature unit; setup maps any value other than FAHRENHEIT
     * (ignoring case) to CELSIUS.
     */
    private static final String[] TEMP_OPTIONS = {Unit.CELSIUS.name(), Unit.FAHRENHEIT.name()};
    /** Version of MillCity machine to use */
    private static final String PARAM_VERSION = "millCityVersion";
    /** Temperature unit */
    private static final String PARAM_TEMP_UNIT = "temperatureUnit";

	/**
	 * Null until setup reads the version parameter; setup's final check and getMeasurementSources
	 * both dereference it.
	 */
	private MillCityVersion _millCityVersion;
    /** Unit used for temperature data */
    private Unit _temperatureUnit = Unit.FAHRENHEIT;
    /**
     * Created only by setup and left null for VERSION4, whose branch in getMeasurementSources
     * never uses it.
     */
    private Phidget22SourceFactory phidgetSourceFactory = null;

    /**
     * Reuses the Phidget 22 driver loading and fallback while delegating channel count, types and
     * units to the outer factory, so both report the same measures.
     */
    class MillCityPhidgetSourceFactory extends Phidget22SourceFactory {
        @Override
        public int getChannelCount() {
            return MillCitySourceFactory.this.getChannelCount();
        }

        @Override
        public String[] getTypes(String measureName) {
            return MillCitySourceFactory.this.getTypes(measureName);
        }

        @Override
        public Unit getUnit(String measureName) {
            return MillCitySourceFactory.this.getUnit(measureName);
        }

        @Override
        public MeasurementSource[] getMeasurementSources() throws IOException {
            // isPhidget22LibraryFound is set only by the inherited setup, so setup must run on
            // this factory before this call; true selects the Phidget 22 source, false the
            // sensor-based source.
            return new MeasurementSource[]{isPhidget22LibraryFound() ? 
                new MillCityPhidget22Source(MillCitySourceFactory.this, MillCitySourceFactory.this._temperatureUnit, MillCitySourceFactory.this._millCityVersion) :
                new MillCitySensorSource(MillCitySourceFactory.this, new TemperatureSensorImpl(), MillCitySourceFactory.this._temperatureUnit, MillCitySourceFactory.this._millCityVersion)
            };
        }
    }

	/**
	 * Maps each measure name to its unit: the four temperature names follow the configured unit,
	 * "gas" is kilopascal, drum speed and airflow are Hz, and any other name gets null.
	 */
	@Override
    public Unit getUnit(String measureName) {
        if ("beanTemperature".equals(measureName) ||
            "exhaustTemperature".equals(measureName) || 
            "environmentalTemperature".equals(measureName) ||
            "inletTemperature".equals(measureName)) {
            return _temperatureUnit;
        } else if ("gas".equals(measureName)) {
            return Unit.KILOPASCAL;
        } else if ("drumSpeed".equals(measureName) || "airflow".equals(measureName)) {
            return Unit.HZ;
        } else {
            return null;
        }
    }

    @Override
    public Set<SourceParameter> getParameters() {
        final Set<SourceParameter> parameters = new LinkedHashSet<>();

        // Defaults to the current version name, or null before setup has chosen one.
        final SourceParameter version = new SourceParameter(PARAM_VERSION, String.class, 
                _millCityVersion != null ? _millCityVersion.name() : null);
        version.setOptions(new String[] {
            MillCityVersion.VERSION1.name(),
            MillCityVersion.VERSION2A.name(),
            MillCityVersion.VERSION2B.name(),
            MillCityVersion.VERSION3.name(),
            MillCityVersion.VERSION4.name()
        });
        parameters.add(version);

        // Note that the serial port will only be used for Mill City versions > 1
        parameters.addAll(super.getParameters());

        final SourceParameter temperatureUnit = new SourceParameter(PARAM_TEMP_UNIT, String.class, _temperatureUnit.name());
        temperatureUnit.setOptions(TEMP_OPTIONS);
        parameters.add(temperatureUnit);

        // LinkedHashSet keeps the order version, serial parameters, temperature unit; the wrapper
        // stops callers from changing the set.
        return Collections.unmodifiableSet(parameters);
    }

    @Override
    public void setup(Set<SourceParameter> parameters) throws Exception {
        // Strips the braces that the Set's toString adds around its elements.
        _log.info("Parameters: " + StringUtils.strip(parameters.toString(), "{}"));
        // The serial port check reads _millCityVersion, so VERSION1 is exempt only if the version
        // parameter comes earlier, as it does in the set getParameters builds.
        for (final SourceParameter parameter : parameters) {
            if (PARAM_VERSION.equals(parameter.getName())) {
                final String value = parameter.getValue();
                if (value == null || value.trim().length() == 0) {
                    throw new IllegalArgumentException("Version of the Mill City machine required!");
                }
                // valueOf throws IllegalArgumentException for any name that is not an enum
                // constant.
                this._millCityVersion = MillCityVersion.valueOf(value);
            } else if ("serialPort".equals(parameter.getName())) {
                this._serialPort = parameter.getValue();
                if ((this._serialPort == null || this._serialPort.trim().length() == 0)
                        && !(MillCityVersion.VERSION1.equals(_millCityVersion))) {
                    throw new IllegalArgumentException("Serial port required!");
                }
                checkLinuxGroupMembership("dialout");
            } else if (PARAM_TEMP_UNIT.equals(parameter.getName())) {
                // For example "fahrenheit" gives FAHRENHEIT, while "kelvin" or null gives CELSIUS.
                _temperatureUnit = Unit.FAHRENHEIT.name().equalsIgnoreCase(parameter.getValue()) ? Unit.FAHRENHEIT : Unit.CELSIUS;
            }
        }
        // The inner factory gets the same parameter set and loads the Phidget driver; VERSION4
        // uses only the serial source.
        if (_millCityVersion.equals(MillCityVersion.VERSION1) || 
            _millCityVersion.equals(MillCityVersion.VERSION2A) ||
            _millCityVersion.equals(MillCityVersion.VERSION2B) ||
            _millCityVersion.equals(MillCityVersion.VERSION3)) {
            phidgetSourceFactory = new MillCityPhidgetSourceFactory();
            phidgetSourceFactory.setup(parameters);
        }
    }

    @Override
    public MeasurementSource[] getMeasurementSources() throws IOException{
        try {
            // Modbus RTU settings for the serial source, at 19200 baud with 8 data bits; they are
            // built for every version, even VERSION1, which does not use them.
            SerialParameters params = new SerialParameters();
            params.setPortName(_serialPort);
            params.setEncoding("rtu");
            params.setBaudRate(19200);
            params.setDatabits(8);
            params.setParity(0);
            params.setStopbits(3);
            params.setEcho(false);

            switch(_millCityVersion){
                case VERSION1: return phidgetSourceFactory.getMeasurementSources();
                case VERSION2A:
                case VERSION2B:
                // These versions take only the first Phidget source and pair it with the serial
                // source.
                case VERSION3: return new MeasurementSource[]{ 
                    phidgetSourceFactory.getMeasurementSources()[0],
                    new MillCitySource(MillCitySourceFactory.this, params, _millCityVersion)
                };
                case VERSION4: return new MeasurementSource[]{ 
                    new MillCitySource(MillCitySourceFactory.this, params, _millCityVersion)
                };
                default: throw new IllegalStateException("Invalid version");
            }
        } catch(Exception ex){
            // Every failure, including IOException, is rethrown unchecked with the original as its
            // cause.
            throw new RuntimeException("Error creating MillCity source", ex);
        }      
    }

}
