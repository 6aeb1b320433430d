/*
 * Writes control values to the machine's PID controllers over Modbus RTU, adding a write path to
 * the reading source it extends. setValue checks the field, reconnects when needed, converts the
 * percentage into a register value and writes one register. It then compares the controller's echo
 * with what was sent. Every failure after the field check is logged instead of reaching the
 * caller.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.ghgande.j2mod.modbus.io.ModbusSerialTransaction;
import com.ghgande.j2mod.modbus.msg.WriteSingleRegisterRequest;
import com.ghgande.j2mod.modbus.msg.WriteSingleRegisterResponse;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;
import com.ghgande.j2mod.modbus.util.SerialParameters;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.util.MathUtil;

/**
 * Modbus RTU source for the PID controllers of the machine. Reading works like CmsaleSource, one
 * target per transaction. Every control the factory configured (gas and drum pressure) can be
 * written, within the control's limits as reported by getMinValue and getMaxValue.
 */
public class BertoSource extends CmsaleSource {
    private static final Log _log = LogFactory.getLog(BertoSource.class);

    /**
     * The same map is handed to the superclass; its keys are the only fields setValue accepts.
     */
    private final Map<String, ModbusControlTarget> _controls;

    public BertoSource(MeasurementSourceFactory factory, SerialParameters parameters,
            Map<String, ModbusTarget> targets, Map<String, ModbusControlTarget> controls) {
        super(factory, parameters, targets, controls);
        _controls = controls;
    }

    @Override
    public synchronized void setValue(String field, Double value) {
        // Checked before any connection attempt, so an unknown field throws even when the device
        // is offline.
        if (!_controls.containsKey(field)) {
            throw new IllegalArgumentException("Field not supported!");
        }

        if (!isReady()) {
            // One reconnect per write; if it still fails, the write is dropped with only a log
            // entry and the caller sees no error.
            open();
            if (!isReady()) {
                _log.error(String.format("Failed to write %s value because connecting failed", field));
                return;
            }
        }

        try {
            _log.debug(String.format("Write %s value: %f", field, value));
            ModbusControlTarget target = _controls.get(field);
            ModbusSerialTransaction transaction = getModbusTransaction();

            // The target's converter turns the percentage into a raw value, which is rounded to
            // zero decimals and then cast to int, so the cast only removes an already empty
            // fraction.
            int newValue = (int) MathUtil.roundHalfToEven(target.getConverter().convertPercentToValue(value), 0);
            WriteSingleRegisterRequest request = new WriteSingleRegisterRequest(target.getRegister(), new SimpleRegister(newValue));
            // The unit id picks which controller on the shared serial line takes the write.
            request.setUnitID(target.getUnitId());
            transaction.setRequest(request);
            transaction.execute();
            WriteSingleRegisterResponse response = (WriteSingleRegisterResponse) transaction.getResponse();
            // the controller echoes the written value
            if (response.getRegisterValue() != newValue) {
                // Thrown only to reach the catch below, which logs it like any transport failure.
                throw new IOException(String.format("Error writing %s value", field));
            }
        } catch (Exception ex) {
            _log.error("Error writing to PID controller", ex);
        }
    }
}
