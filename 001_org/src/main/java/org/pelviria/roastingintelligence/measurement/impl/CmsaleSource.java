/*
 * Reads a caller-supplied set of Modbus RTU registers over a serial line and writes percentage
 * setpoints for gas and airflow. The constructor receives every possible read target and control.
 * configure picks the targets whose names match channels, and getValues reads each enabled target
 * in turn through one shared transaction, turning register words into a double via the target's
 * storage and converter. setValue maps a percent to a raw register value with the control's
 * converter, writes it and checks the echo. Reads and writes synchronize on the instance, so they
 * never interleave on the serial line.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.ghgande.j2mod.modbus.ModbusException;
import com.ghgande.j2mod.modbus.io.ModbusSerialTransaction;
import com.ghgande.j2mod.modbus.io.ModbusTransaction;
import com.ghgande.j2mod.modbus.msg.ModbusRequest;
import com.ghgande.j2mod.modbus.msg.ReadInputRegistersRequest;
import com.ghgande.j2mod.modbus.msg.ReadInputRegistersResponse;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersRequest;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersResponse;
import com.ghgande.j2mod.modbus.msg.WriteSingleRegisterRequest;
import com.ghgande.j2mod.modbus.msg.WriteSingleRegisterResponse;
import com.ghgande.j2mod.modbus.net.SerialConnection;
import com.ghgande.j2mod.modbus.procimg.InputRegister;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;
import com.ghgande.j2mod.modbus.util.SerialParameters;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.measurement.MeasurementReaderWriter;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.util.IdentityValueConverter;
import org.pelviria.roastingintelligence.util.MathUtil;
import org.pelviria.roastingintelligence.util.ValueConverter;

public class CmsaleSource extends AbstractMeasurementSource implements MeasurementReaderWriter {
  private static final Log _log = LogFactory.getLog(CmsaleSource.class);
  private static final int TRANS_DELAY = 50;
  private static final int READ_TIMEOUT = 300;
  protected final SerialConnection _connection;
  /**
   * All readable targets keyed by channel name; only those selected by configure are polled.
   */
  private Map<String, ModbusTarget> _targets = new LinkedHashMap<>();
  /**
   * Insertion-ordered, so values come back in the order of the channels passed to configure.
   */
  private final Map<String, ModbusTarget> _enabledTargets = new LinkedHashMap<>();
  /**
   * Writable controls keyed by field name; setValue, getMinValue and getMaxValue look fields up
   * here.
   */
  private Map<String, ModbusControlTarget> _controls = new HashMap<>(3);
  /**
   * Enabled target names plus all control names, rebuilt by each configure call.
   */
  private final Set<String> _configuredChannels = new HashSet<>();

  public CmsaleSource(MeasurementSourceFactory factory, SerialParameters parameters,
      Map<String, ModbusTarget> targets, Map<String, ModbusControlTarget> controls) {
    super(factory);
    _connection = new SerialConnection(parameters);
    // The read timeout is applied once here, before the port is first opened.
    _connection.setTimeout(READ_TIMEOUT);
    _targets = targets;
    _controls = controls;
  }

  @Override
  public void open() {
    try {
      _log.info("Open port " + _connection.getDescriptivePortName());
      _connection.open();
      fireStatusChanged();
    } catch (Exception ex) {
      _connection.close();
      _log.error("Error opening serial Modbus RTU connection", ex);
    }
  }

  @Override
  public boolean isReady() {
    return _connection.isOpen();
  }

  @Override
  public synchronized void configure(Collection<Channel> channels) {
    _enabledTargets.clear();
    _configuredChannels.clear();
    for (Channel channel : channels) {
      if (_targets.containsKey(channel.getName())) {
        _enabledTargets.put(channel.getName(), _targets.get(channel.getName()));
      }
    }
    _configuredChannels.addAll(_enabledTargets.keySet());
    _configuredChannels.addAll(_controls.keySet());
  }

  @Override
  public Double getValue(String channelName) {
    return getValues().get(channelName);
  }

  /**
   * Builds a fresh transaction on the shared connection with one retry and a 50 ms delay between
   * transactions.
   */
  public ModbusSerialTransaction getModbusTransaction() {
    ModbusSerialTransaction transaction = new ModbusSerialTransaction(_connection);
    transaction.setRetries(1);
    transaction.setTransDelayMS(TRANS_DELAY);
    return transaction;
  }

  @Override
  public synchronized Map<String, Double> getValues() {
    ModbusSerialTransaction transaction = getModbusTransaction();
    Map<String, Double> values = new LinkedHashMap<>();
    for (ModbusTarget target : _enabledTargets.values()) {
      try {
        target.putValue(values, transaction);
      } catch (Exception ex) {
        _log.error("Error processing Modbus request for " + target.getName(), ex);
        IOUtils.closeQuietly(this);
        open();
        if (!isReady()) {
          fireStatusChanged();
          _log.error(String.format("Failed to read %s value because connecting failed ",
              target.getName(), ex));
          return values;
        }
      }
    }
    return values;
  }

  @Override
  public synchronized void setValue(String field, Double value) {
    if (!"gasControl".equals(field) && !"airflowControl".equals(field)) {
      throw new IllegalArgumentException("Field not supported!");
    }

    // One reopen attempt; if the port is still closed, the write is skipped.
    if (!isReady()) {
      open();
      if (!isReady()) {
        _log.error(String.format("Failed to write %s value because connecting failed", field));
        return;
      }
    }

    try {
      _log.debug(String.format("Write %s value: %f", field, value));
      ModbusTarget target = _controls.get(field);
      ModbusSerialTransaction transaction = getModbusTransaction();

      int newValue =
          (int) MathUtil.roundHalfToEven(target.getConverter().convertPercentToValue(value), 0);
      WriteSingleRegisterRequest request =
          new WriteSingleRegisterRequest(target.getRegister(), new SimpleRegister(newValue));
      request.setUnitID(target.getUnitId());
      transaction.setRequest(request);
      synchronized (this) {
        transaction.execute();
      }
      WriteSingleRegisterResponse response =
          (WriteSingleRegisterResponse) transaction.getResponse();
      if (response.getRegisterValue() != newValue) {
        throw new IOException(String.format("Error writing %s value", field));
      }
    } catch (Exception ex) {
      _log.error("Error writing to PLC", ex);
    }
  }

  @Override
  public void close() throws IOException {
    _log.info("Close connection");
    _connection.close();
  }

  @Override
  public Double getMinValue(String field) {
    return (double) _controls.get(field).getMin();
  }

  @Override
  public Double getMaxValue(String field) {
    return (double) _controls.get(field).getMax();
  }

  @Override
  public Set<String> getConfiguredChannels() {
    return _configuredChannels;
  }

  /**
   * A readable register described by the inherited config: function code, start register, unit id,
   * and a storage that says how many words to read and how to turn them into a number.
   */
  public static class ModbusTarget extends GenericModbusSource.ModbusConfig {
    /**
     * Identity by default, so decoded values pass through unchanged; a converter can instead map
     * register values to and from percentages.
     */
    private ValueConverter _converter = new IdentityValueConverter();
    /**
     * By default the value is stored under the target's own name; setPutFunction lets one reading
     * be stored under other or several keys.
     */
    private BiConsumer<Map<String, Double>, Double> _putFunction =
        (values, value) -> values.put(getName(), value);

    public ModbusTarget(String name, int register) {
      super(name, register);
    }

    public void setPutFunction(BiConsumer<Map<String, Double>, Double> putFunction) {
      _putFunction = putFunction;
    }

    public ValueConverter getConverter() {
      return _converter;
    }

    public void setConverter(ValueConverter converter) {
      this._converter = converter;
    }

    /**
     * Function code 4 reads input registers; any other code reads holding registers. The request
     * starts at the target register and reads as many registers as the storage needs, and the
     * matching response type is cast accordingly.
     */
    public Double getValue(ModbusTransaction transaction) throws ModbusException {
      ModbusRequest request;
      if (getFunction() == 4) {
        request = new ReadInputRegistersRequest(getRegister(), getStorage().getRegisterCount());
      } else {
        request =
            new ReadMultipleRegistersRequest(getRegister(), getStorage().getRegisterCount());
      }
      request.setUnitID(getUnitId());
      transaction.setRequest(request);
      transaction.execute();
      Double value;
      if (getFunction() == 4) {
        ReadInputRegistersResponse response =
            (ReadInputRegistersResponse) transaction.getResponse();
        value = getDoubleValue(response, this);
      } else {
        ReadMultipleRegistersResponse response =
            (ReadMultipleRegistersResponse) transaction.getResponse();
        value = getDoubleValue(response, this);
      }
      return value;

    }

    public void putValue(Map<String, Double> values, ModbusTransaction transaction)
        throws ModbusException {
      Double value = getValue(transaction);
      // Reading path: raw read, then converter, then put function into the shared result map.
      value = _converter.convertValueToPercent(value);
      _putFunction.accept(values, value);
    }

    /**
     * Copies the register words into an int array, lets the storage combine them into one integer,
     * then decodes that integer into the final double.
     */
    private double getDoubleValue(InputRegister[] registers, ModbusTarget target) {
      int[] registerValues = new int[registers.length];
      for (int i = 0; i < registerValues.length; i++) {
        registerValues[i] = registers[i].getValue();
      }
      int value = target.getStorage().extract(registerValues, false);
      return target.getStorage().decode(value);
    }

    /**
     * Both response types expose their registers as arrays the shared helper accepts, so these
     * overloads only unwrap the response.
     */
    private double getDoubleValue(ReadInputRegistersResponse response, ModbusTarget target) {
      return getDoubleValue(response.getRegisters(), target);
    }

    private double getDoubleValue(ReadMultipleRegistersResponse response, ModbusTarget target) {
      return getDoubleValue(response.getRegisters(), target);
    }
  }

  /**
   * Adds a setpoint range, 0 to 100 by default, that this class only reports through getMinValue
   * and getMaxValue; setValue does not consult it.
   */
  public static class ModbusControlTarget extends ModbusTarget {
    private int _min = 0;
    private int _max = 100;

    public ModbusControlTarget(String name, int register) {
      super(name, register);
    }

    public int getMin() {
      return _min;
    }

    public void setMin(int min) {
      this._min = min;
    }

    public int getMax() {
      return _max;
    }

    public void setMax(int max) {
      this._max = max;
    }
  }
}
