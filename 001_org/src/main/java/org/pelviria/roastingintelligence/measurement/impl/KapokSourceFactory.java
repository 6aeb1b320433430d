/*
 * Describes a Kapok roaster's serial setup and builds its single Modbus RTU source from it.
 * getParameters offers the base class parameters plus baud rate and three slave ids, setup reads
 * them back into the fields, and getMeasurementSources turns those fields into serial settings and
 * a name-to-ControllerUnit map for KapokSource. setup therefore has to run before
 * getMeasurementSources, and both share the fields below.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;
import com.ghgande.j2mod.modbus.util.SerialParameters;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.measurement.SourceParameter;

/**
 * Kapok roasters: one temperature PID controller per channel on a Modbus RTU serial line. The
 * slave id of each controller is configurable; a blank slave id leaves the channel out.
 */
public class KapokSourceFactory extends SerialSourceFactory {

    /**
     * These names are both the keys getParameters reports and the names setup matches, so renaming
     * one changes which stored setting is picked up.
     */
    private static final String PARAM_BAUD_RATE = "baudRate";
    private static final String PARAM_BEAN_TEMPERATURE_SLAVE = "beanTemperatureSlave";
    private static final String PARAM_EXHAUST_TEMPERATURE_SLAVE = "exhaustTemperatureSlave";
    private static final String PARAM_INLET_TEMPERATURE_SLAVE = "inletTemperatureSlave";

    /**
     * Offered as choices only; setup parses whatever value arrives with Integer.parseInt.
     */
    private static final String[] BAUD_RATES = {"2400", "4800", "9600", "19200", "38400"};

    /**
     * Failed reads in a row after which an optional controller is no longer polled until the port
     * is opened again.
     */
    private static final int RETRIES_BEFORE_DISABLE = 3;

    /**
     * One PID controller, addressed by its Modbus unit id. A unit that is disabled on errors uses
     * up one retry per failed read and is skipped once none is left. Reopening the port re-enables
     * it.
     */
    public static class ControllerUnit {
        private final String _name;
        private final int _unitID;
        private final boolean _disableOnError;
        /**
         * Counts down from RETRIES_BEFORE_DISABLE through setRetriesBeforeDisable.
         */
        private int _retriesBeforeDisable = RETRIES_BEFORE_DISABLE;
        private boolean _enabled = true;

        public ControllerUnit(String name, int unitID, boolean disableOnError) {
            _name = name;
            _unitID = unitID;
            _disableOnError = disableOnError;
        }

        public String getName() {
            return _name;
        }

        public int getUnitID() {
            return _unitID;
        }

        public boolean isDisableOnError() {
            return _disableOnError;
        }

        public boolean isEnabled() {
            return _enabled;
        }

        public void setEnabled(boolean enabled) {
            _enabled = enabled;
        }

        public int getRetriesBeforeDisable() {
            return _retriesBeforeDisable;
        }

        /**
         * No retries left disables the unit.
         */
        public void setRetriesBeforeDisable(int retriesBeforeDisable) {
            _retriesBeforeDisable = retriesBeforeDisable;
            // With 3 retries, setting 2, then 1, then 0 disables the unit on the third call; a
            // negative value disables it as well.
            if (_retriesBeforeDisable <= 0) {
                _enabled = false;
            }
        }

        /**
         * Only restores the count; a unit that is already disabled stays disabled until
         * setEnabled(true).
         */
        public void resetRetriesBeforeDisable() {
            _retriesBeforeDisable = RETRIES_BEFORE_DISABLE;
        }
    }

    /**
     * Defaults until setup runs: 9600 baud and slave ids 1, 2 and 3. A null slave id leaves that
     * controller out.
     */
    private int _baudRate = 9600;
    private Integer _beanTemperatureSlave = 1;
    private Integer _exhaustTemperatureSlave = 2;
    private Integer _inletTemperatureSlave = 3;

    @Override
    public Unit getUnit(String measureName) {
        // Any other name, null included, has no unit.
        if ("beanTemperature".equals(measureName) || "exhaustTemperature".equals(measureName)
                || "inletTemperature".equals(measureName)) {
            return Unit.CELSIUS;
        }
        return null;
    }

    @Override
    public Set<SourceParameter> getParameters() {
        Set<SourceParameter> parameters = new LinkedHashSet<>(super.getParameters());
        // The current field value is the default reported, so getParameters after setup shows the
        // configured values.
        SourceParameter baudRate = new SourceParameter(PARAM_BAUD_RATE, String.class, String.valueOf(_baudRate));
        baudRate.setOptions(BAUD_RATES);
        parameters.add(baudRate);
        // A null slave id is reported as a null value, not as the text "null".
        parameters.add(new SourceParameter(PARAM_BEAN_TEMPERATURE_SLAVE, Integer.class, asString(_beanTemperatureSlave)));
        parameters.add(new SourceParameter(PARAM_EXHAUST_TEMPERATURE_SLAVE, Integer.class, asString(_exhaustTemperatureSlave)));
        parameters.add(new SourceParameter(PARAM_INLET_TEMPERATURE_SLAVE, Integer.class, asString(_inletTemperatureSlave)));
        return Collections.unmodifiableSet(parameters);
    }

    private static String asString(Integer value) {
        return value != null ? String.valueOf(value) : null;
    }

    /**
     * Blank means no controller.
     */
    private static Integer parseSlave(SourceParameter parameter) {
        // Surrounding spaces are trimmed, so " 4 " gives 4; non-blank text that is not a number
        // throws NumberFormatException and fails setup.
        return StringUtils.isBlank(parameter.getValue()) ? null : Integer.valueOf(parameter.getValue().trim());
    }

    @Override
    public void setup(Set<SourceParameter> parameters) throws Exception {
        super.setup(parameters);
        for (SourceParameter parameter : parameters) {
            // A blank baud rate keeps the previous one, while a slave parameter is taken even when
            // blank, which clears that controller.
            if (PARAM_BAUD_RATE.equals(parameter.getName()) && StringUtils.isNotBlank(parameter.getValue())) {
                _baudRate = Integer.parseInt(parameter.getValue().trim());
            } else if (PARAM_BEAN_TEMPERATURE_SLAVE.equals(parameter.getName())) {
                _beanTemperatureSlave = parseSlave(parameter);
            } else if (PARAM_EXHAUST_TEMPERATURE_SLAVE.equals(parameter.getName())) {
                _exhaustTemperatureSlave = parseSlave(parameter);
            } else if (PARAM_INLET_TEMPERATURE_SLAVE.equals(parameter.getName())) {
                _inletTemperatureSlave = parseSlave(parameter);
            }
        }
        // Checked after all parameters are read, so a blank bean slave id fails here; exhaust and
        // inlet may stay null.
        if (_beanTemperatureSlave == null) {
            throw new IllegalArgumentException("Slave id of the bean temperature required!");
        }
    }

    @Override
    public MeasurementSource[] getMeasurementSources() throws IOException {
        try {
            // Only port and baud rate come from setup; 8 data bits, parity 0, 1 stop bit, RTU
            // encoding and no echo are fixed.
            SerialParameters parameters = new SerialParameters();
            parameters.setPortName(_serialPort);
            parameters.setBaudRate(_baudRate);
            parameters.setDatabits(8);
            parameters.setParity(0);
            parameters.setStopbits(1);
            parameters.setEncoding("rtu");
            parameters.setEcho(false);

            // Bean and exhaust controllers are always polled. The inlet controller is optional, so
            // it is dropped after repeated errors.
            Map<String, ControllerUnit> units = new LinkedHashMap<>();
            // The int constructor argument unboxes the bean slave id, which setup keeps non-null.
            // The LinkedHashMap keeps the order bean, exhaust, inlet.
            units.put("beanTemperature", new ControllerUnit("beanTemperature", _beanTemperatureSlave, false));
            if (_exhaustTemperatureSlave != null) {
                units.put("exhaustTemperature", new ControllerUnit("exhaustTemperature", _exhaustTemperatureSlave, false));
            }
            if (_inletTemperatureSlave != null) {
                units.put("inletTemperature", new ControllerUnit("inletTemperature", _inletTemperatureSlave, true));
            }
            return new MeasurementSource[] {new KapokSource(this, parameters, units)};
        } catch (Exception ex) {
            // Any failure here reaches the caller as an IOException with the cause attached.
            throw new IOException("Error initializing " + KapokSource.class.getSimpleName(), ex);
        }
    }
}
