/*
 * Creates the serial measurement source for Besca manual roasters, choosing the implementation by
 * the configured machine version. getParameters offers the version as a parameter, setup stores
 * it, and getMeasurementSources reads it. A BescaManualV2Source is built for MANUAL_V2 and a
 * BescaManualSource for every other version. getUnit reports Celsius for the two temperatures
 * only.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;
import com.ghgande.j2mod.modbus.util.SerialParameters;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.measurement.SourceParameter;

public class BescaManualSourceFactory extends SerialSourceFactory {
    private final static Log _log = LogFactory.getLog(BescaManualSourceFactory.class);

    private static final String PARAM_VERSION = "version";

    public enum BescaManualVersion {
        MANUAL_V1,
        MANUAL_V2,
        BEE
    }

    /**
     * Stays MANUAL_V2 until setup supplies a version.
     */
    private BescaManualVersion _bescaManualVersion = BescaManualVersion.MANUAL_V2;

    @Override
    public Unit getUnit(String measureName) {
        if ("beanTemperature".equals(measureName) || "exhaustTemperature".equals(measureName)) {
            return Unit.CELSIUS;
        }
        return null;
    }

    @Override
    public Set<SourceParameter> getParameters() {
        Set<SourceParameter> parameters = new LinkedHashSet<SourceParameter>();
        // The stored version is passed as the parameter's current value, or null if none is set.
        SourceParameter version = new SourceParameter(PARAM_VERSION, String.class, _bescaManualVersion != null ? _bescaManualVersion.name() : null);
        version.setOptions(new String[] {BescaManualVersion.MANUAL_V1.name(), BescaManualVersion.MANUAL_V2.name(), BescaManualVersion.BEE.name()});
        version.setOptionDisplayName(BescaManualVersion.MANUAL_V1.name(), "V1");
        // Newer Bee machines are listed under MANUAL_V2, so only Bee machines from before the
        // change take the BEE path.
        version.setOptionDisplayName(BescaManualVersion.MANUAL_V2.name(), "V2 / Bee - March 2022 onwards");
        version.setOptionDisplayName(BescaManualVersion.BEE.name(), "Bee - before March 2022");
        parameters.add(version);
        // The version parameter comes first, followed by the inherited parameters; the returned
        // set cannot be modified.
        parameters.addAll(super.getParameters());

        return Collections.unmodifiableSet(parameters);
    }

    @Override
    public void setup(final Set<SourceParameter> parameters) throws Exception {
        // Inherited parameters are applied first. A blank version then throws, and a name that is
        // not a constant makes valueOf throw IllegalArgumentException. If no version parameter is
        // present, the previous value stays.
        super.setup(parameters);
        for (SourceParameter parameter : parameters) {
            if (PARAM_VERSION.equals(parameter.getName())) {
                String value = parameter.getValue();
                if (value == null || value.trim().length() == 0) {
                    throw new IllegalArgumentException("Version of the Besca Manual machine required!");
                }
                _bescaManualVersion = BescaManualVersion.valueOf(value);
            }
        }
    }

    @Override
    public MeasurementSource[] getMeasurementSources() throws IOException {
        try {
            SerialParameters parameters = new SerialParameters();
            parameters.setPortName(_serialPort);
            parameters.setBaudRate(9600);
            parameters.setDatabits(8);
            parameters.setParity(0);
            parameters.setStopbits(1);
            parameters.setEncoding("rtu");
            parameters.setEcho(false);

            // Both MANUAL_V1 and BEE go to BescaManualSource, which is given the version.
            if(BescaManualVersion.MANUAL_V2.equals(_bescaManualVersion)) {
                return new MeasurementSource[] { new BescaManualV2Source(this, parameters) };
            }
            else {
                return new MeasurementSource[] { new BescaManualSource(this, parameters, _bescaManualVersion) };
            }
        }
        catch (Exception ex) {
            // The message names the class that was being built, using the same version test as
            // above.
            throw new IOException("Error initializing " +
                    (BescaManualVersion.MANUAL_V2.equals(_bescaManualVersion) ?
                            BescaManualV2Source.class :
                            BescaManualSource.class).getSimpleName(), ex);
        }
    }
}
