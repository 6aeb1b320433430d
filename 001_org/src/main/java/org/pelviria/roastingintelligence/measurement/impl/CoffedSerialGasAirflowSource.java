/*
 * Extends the temperature-only serial Modbus source with gas, airflow and drum speed channels,
 * which it reaches on further unit ids over the same serial connection. The constructor picks
 * register numbers and value converters from the machine version. configure uses that version to
 * decide which of these channel names are kept. getValues first collects the parent's temperatures
 * and then reads one register for each extra group, storing each reading under both the measured
 * name and the control name. setValue writes a single register and compares the echoed value, and
 * the min/max limits set by the factory through the setters are reported by getMinValue and
 * getMaxValue.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.ghgande.j2mod.modbus.io.ModbusSerialTransaction;
import com.ghgande.j2mod.modbus.msg.ModbusRequest;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersRequest;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersResponse;
import com.ghgande.j2mod.modbus.msg.WriteSingleRegisterRequest;
import com.ghgande.j2mod.modbus.msg.WriteSingleRegisterResponse;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;
import com.ghgande.j2mod.modbus.util.SerialParameters;

import java.io.IOException;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.measurement.MeasurementReaderWriter;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.util.LinearValueConverter;

/**
 * Coffed Manual Machine Modbus RTU interface over a serial line.
 * 
 * This extended version can read and write airflow, gas and drum speed settings.
 */
public class CoffedSerialGasAirflowSource extends CoffedSerialSource implements MeasurementReaderWriter
{
    private static final Log _log = LogFactory.getLog(CoffedSerialGasAirflowSource.class);

    /**
     * Unit id of the airflow device. Its value 1 is also used as the airflow and drum speed
     * register number for every version except the two V2 Delta+ ones.
     */
    private static final int AIRFLOW_UNIT_ID = 1;

    /**
     * Register read and written for gas on unit GAS_UNIT_ID; it is the same for every version.
     */
    private static final int GAS_REGISTER = 0x35;

    private static final int GAS_UNIT_ID = 2;

    private static final int DRUM_SPEED_UNIT_ID = 10;

    /**
     * Register number for airflow, and likewise for drum speed below: 2 for the two V2 Delta+
     * versions, 1 for all others, set once in the constructor.
     */
    private int _airflowRegister;

    private int _drumSpeedRegister;

    private final LinearValueConverter _gasConverter;

    private final LinearValueConverter _airflowConverter;

    /**
     * Converts between raw register values and percent. Unlike the other two converters it is not
     * final, but it too is assigned only in the constructor switch.
     */
    private LinearValueConverter _drumSpeedConverter;

    /**
     * Channel names accepted by configure, and null until configure runs. getValues checks it to
     * decide which extra registers to read.
     */
    private Set<String> _channelNames;

    /**
     * Gas limits in percent reported by getMinValue/getMaxValue for gasControl. These defaults
     * hold only until setMinGas/setMaxGas are called, which the factory does with its own
     * validated values.
     */
    private int _minGas = 20, _maxGas = 100;

    /**
     * Airflow limits for airflowControl, replaced the same way through
     * setMinAirflow/setMaxAirflow.
     */
    private int _minAirflow = 60, _maxAirflow = 100;

    private final CoffedSerialSourceFactory.CoffedManualVersion _coffedManualVersion;

    public CoffedSerialGasAirflowSource(MeasurementSourceFactory factory,
            SerialParameters parameters, CoffedSerialSourceFactory.CoffedManualVersion coffedManualVersion)
    {
        super(factory, parameters, coffedManualVersion);
        _coffedManualVersion = coffedManualVersion;

        // The two V2 Delta+ versions read airflow and drum speed from register 2; every other
        // version uses register 1.
        if (CoffedSerialSourceFactory.CoffedManualVersion.SR3_DELTA_PLUS_HONEYWELL_V2.equals(coffedManualVersion)
                || CoffedSerialSourceFactory.CoffedManualVersion.SR3_DELTA_PLUS_EBM_V2.equals(coffedManualVersion))
        {
            _airflowRegister = 2;
            _drumSpeedRegister = 2;
        }
        else
        {
            _airflowRegister = AIRFLOW_UNIT_ID;
            _drumSpeedRegister = AIRFLOW_UNIT_ID;
        }

        // The four Delta+ versions share the airflow and drum speed converters, and the two pairs
        // differ only in the gas converter. SR3, SR3_DELTA, SR5, SR5_DELTA and SR15_DELTA all fall
        // into the default branch.
        switch (coffedManualVersion)
        {
            case SR3_DELTA_PLUS_HONEYWELL_V1:
            case SR3_DELTA_PLUS_HONEYWELL_V2:
                _airflowConverter = new LinearValueConverter(3000, 30);
                _drumSpeedConverter = new LinearValueConverter(3620, 31.8);
                _gasConverter = new LinearValueConverter(0, 100);
                break;
            case SR3_DELTA_PLUS_EBM_V1:
            case SR3_DELTA_PLUS_EBM_V2:
                _airflowConverter = new LinearValueConverter(3000, 30);
                _drumSpeedConverter = new LinearValueConverter(3620, 31.8);
                _gasConverter = new LinearValueConverter(2000, 80);
                break;
            default:
                _gasConverter = new LinearValueConverter(0, 100);
                _airflowConverter = new LinearValueConverter(2700, 21);
                _drumSpeedConverter = new LinearValueConverter(0, 1); // Not available drum speed
                break;
        }
    }

    public void setMinGas(int minGas)
    {
        _minGas = minGas;
    }

    public void setMaxGas(int maxGas)
    {
        _maxGas = maxGas;
    }

    public void setMinAirflow(int minAirflow)
    {
        _minAirflow = minAirflow;
    }

    public void setMaxAirflow(int maxAirflow)
    {
        _maxAirflow = maxAirflow;
    }

    @Override
    public synchronized void configure(Collection<Channel> channels)
    {
        // The parent keeps only the temperature channels for its own reads. The name set built
        // below is a separate filter for the extra registers and also holds the temperature names.
        super.configure(channels);
        _channelNames = new LinkedHashSet<String>();
        for (Channel channel : channels)
        {
            if ("gas".equals(channel.getName())
                    || "gasControl".equals(channel.getName())
                    || "airflow".equals(channel.getName())
                    || "airflowControl".equals(channel.getName()))
            {
                // For SR3 and SR3_DELTA the gas and airflow names are dropped, so getValues never
                // reads those registers; every other version keeps them.
                switch (_coffedManualVersion)
                {
                    case SR3:
                    case SR3_DELTA:
                        // currently no support for reading/writing
                        // gas/airflow
                        break;
                    default:
                        _channelNames.add(channel.getName());
                        break;
                }
            }
            else if ("drumSpeed".equals(channel.getName())
                    || "drumSpeedControl".equals(channel.getName()))
            {
                // This switch has no default, so drum speed names are kept only for the four
                // Delta+ versions and dropped without notice for the rest.
                switch (_coffedManualVersion)
                {
                    // supported in the Delta+ units
                    case SR3_DELTA_PLUS_HONEYWELL_V1:
                    case SR3_DELTA_PLUS_HONEYWELL_V2:
                    case SR3_DELTA_PLUS_EBM_V1:
                    case SR3_DELTA_PLUS_EBM_V2:
                        _channelNames.add(channel.getName());
                        break;
                }
            }
            else
            {
                // Names that are not gas, airflow or drum speed are kept as given, e.g.
                // beanTemperature.
                _channelNames.add(channel.getName());
            }
        }
    }

    @Override
    public Double getValue(String channelName)
    {
        return getValues().get(channelName);
    }

    @Override
    public Map<String, Double> getValues()
    {
        // Starts from the parent's temperature map and adds the extra readings to it, so the
        // result holds both.
        Map<String, Double> values = super.getValues();
        ModbusSerialTransaction transaction = getModbusTransaction();
        // All three reads share one try block. An exception in the gas read skips the airflow and
        // drum speed reads for this call, while values already put stay in the map.
        try
        {
            // gas, gasControl
            if (_channelNames.contains("gas")
                    || _channelNames.contains("gasControl"))
            {
                ModbusRequest request = new ReadMultipleRegistersRequest(GAS_REGISTER, 1);
                request.setUnitID(GAS_UNIT_ID);
                request.setHeadless();
                transaction.setRequest(request);
                // Locks on this source so that transactions from different threads do not
                // interleave on the serial line. configure and the parent's reads use the same
                // monitor.
                synchronized (this)
                {
                    transaction.execute();
                }
                ReadMultipleRegistersResponse response =
                        (ReadMultipleRegistersResponse) transaction.getResponse();
                Double gasValue = _gasConverter.convertValueToPercent(response.getRegisterValue(0));
                // The reading and control channels share one register, so both names get the same
                // percent value.
                values.put("gas", gasValue);
                values.put("gasControl", gasValue);
            }
            // airflow, airflowControl
            if (_channelNames.contains("airflow")
                    || _channelNames.contains("airflowControl"))
            {
                ModbusRequest request = new ReadMultipleRegistersRequest(_airflowRegister, 1);
                request.setUnitID(AIRFLOW_UNIT_ID);
                request.setHeadless();
                transaction.setRequest(request);
                synchronized (this)
                {
                    transaction.execute();
                }
                ReadMultipleRegistersResponse response =
                        (ReadMultipleRegistersResponse) transaction.getResponse();
                Double airflowValue = _airflowConverter.convertValueToPercent(response.getRegisterValue(0));
                values.put("airflow", airflowValue);
                values.put("airflowControl", airflowValue);
            }
            // drumSpeed, drumSpeedControl
            if (_channelNames.contains("drumSpeed")
                    || _channelNames.contains("drumSpeedControl"))
            {
                // Drum speed has its own unit id but uses the same register number as airflow.
                ModbusRequest request = new ReadMultipleRegistersRequest(_drumSpeedRegister, 1);
                request.setUnitID(DRUM_SPEED_UNIT_ID);
                request.setHeadless();
                transaction.setRequest(request);
                synchronized (this)
                {
                    transaction.execute();
                }
                ReadMultipleRegistersResponse response =
                        (ReadMultipleRegistersResponse) transaction.getResponse();
                Double drumSpeedValue =
                        _drumSpeedConverter.convertValueToPercent(response.getRegisterValue(0));
                values.put("drumSpeed", drumSpeedValue);
                values.put("drumSpeedControl", drumSpeedValue);
            }
        }
        catch (Exception ex)
        {
            _log.error("Error processing Modbus request", ex);
            // The source is closed and a status change fired only when the connection has dropped.
            // Otherwise the error is logged and the partial map is returned.
            if (!_connection.isOpen())
            {
                IOUtils.closeQuietly(this);
                fireStatusChanged();
            }
        }
        return values;
    }

    @Override
    public void setValue(String field, Double value)
    {
        // Only the three control fields are writable; any other name throws before any connection
        // work.
        if (!"gasControl".equals(field)
                && !"airflowControl".equals(field)
                && !"drumSpeedControl".equals(field))
        {
            throw new IllegalArgumentException("Field not supported!");
        }
        // If the port is closed it tries to reconnect once. If that fails, the write is skipped
        // and only a log entry records it.
        if (!isReady())
        {
            open();
            if (!isReady())
            {
                _log.error(String.format("Failed to write %s value because connecting failed",
                        field));
                return;
            }
        }
        try
        {
            _log.debug(String.format("Write %s value: %f", field, value));
            int register;
            int unitId;
            LinearValueConverter valueConverter;
            switch (field)
            {
                case "airflowControl":
                    register = _airflowRegister;
                    unitId = AIRFLOW_UNIT_ID;
                    valueConverter = _airflowConverter;
                    break;
                case "drumSpeedControl":
                    register = _drumSpeedRegister;
                    unitId = DRUM_SPEED_UNIT_ID;
                    valueConverter = _drumSpeedConverter;
                    break;
                // Reached only for gasControl, since every other field was rejected above.
                default:
                    register = GAS_REGISTER;
                    unitId = GAS_UNIT_ID;
                    valueConverter = _gasConverter;
                    break;
            }
            ModbusSerialTransaction transaction = getModbusTransaction();
            // The percent is truncated to an int before conversion, e.g. 55.7 becomes 55. The
            // converted raw value is then cast to int again.
            int newValue = (int) valueConverter.convertPercentToValue(value.intValue());
            WriteSingleRegisterRequest request =
                    new WriteSingleRegisterRequest(register, new SimpleRegister(newValue));
            request.setUnitID(unitId);
            transaction.setRequest(request);
            synchronized (this)
            {
                transaction.execute();
            }
            WriteSingleRegisterResponse response =
                    (WriteSingleRegisterResponse) transaction.getResponse();
            // The write response echoes the written register value, and an echo that differs is
            // treated as a failed write.
            if (response.getRegisterValue() != newValue)
            {
                throw new IOException(String.format("Error writing %s value", field));
            }
        }
        catch (Exception ex)
        {
            // Errors, including an echo mismatch, are logged and not rethrown, so the caller gets
            // no sign that the write failed.
            _log.error("Error writing to PLC", ex);
        }
    }

    /**
     * Closes only the serial connection and fires no status change.
     */
    @Override
    public void close() throws IOException
    {
        _log.info("Close connection");
        _connection.close();
    }

    /**
     * Returns the lower limit in percent for a control field: the configured gas or airflow
     * minimum, 0 for drum speed and null for any other field.
     */
    @Override
    public Double getMinValue(String field)
    {
        if ("gasControl".equals(field))
        {
            return (double) _minGas;
        }
        if ("airflowControl".equals(field))
        {
            return (double) _minAirflow;
        }
        if ("drumSpeedControl".equals(field))
        {
            return 0.0;
        }
        return null;
    }

    /**
     * Upper counterpart of getMinValue: the configured maxima for gas and airflow, 100 for drum
     * speed and null otherwise.
     */
    @Override
    public Double getMaxValue(String field)
    {
        if ("gasControl".equals(field))
        {
            return (double) _maxGas;
        }
        if ("airflowControl".equals(field))
        {
            return (double) _maxAirflow;
        }
        if ("drumSpeedControl".equals(field))
        {
            return 100.0;
        }
        return null;
    }

    /**
     * Returns the field itself, so the result is null before configure and reflects whatever the
     * latest configure call built.
     */
    @Override
    public Set<String> getConfiguredChannels()
    {
        return _channelNames;
    }
}
