/*
 * Reads a roaster's bean and exhaust temperatures, gas, drum speed and airflow from one Modbus RTU
 * slave over a serial line, and writes gas and airflow setpoints back. The port must be open
 * before reads work. getValues fetches one block of five holding registers per call and maps it to
 * seven named values, and getValue goes through that same full read. setValue reopens the
 * connection if needed, writes one register and checks the echoed value, and status listeners hear
 * of connection changes through fireStatusChanged.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.ghgande.j2mod.modbus.io.ModbusSerialTransaction;
import com.ghgande.j2mod.modbus.io.ModbusTransaction;
import com.ghgande.j2mod.modbus.msg.ModbusRequest;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersRequest;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersResponse;
import com.ghgande.j2mod.modbus.msg.WriteSingleRegisterRequest;
import com.ghgande.j2mod.modbus.msg.WriteSingleRegisterResponse;
import com.ghgande.j2mod.modbus.net.SerialConnection;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;
import com.ghgande.j2mod.modbus.util.SerialParameters;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.measurement.MeasurementReaderWriter;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;

public class CarmomaqStrattoTabletSource extends AbstractMeasurementSource implements
    MeasurementReaderWriter {
  private static final Log _log = LogFactory.getLog(CarmomaqStrattoTabletSource.class);
  /**
   * Slave address used for both reads and writes.
   */
  private static final int UNIT_ID = 1;
  /**
   * Gas and airflow setpoint registers lie inside the block that getValues reads: 0x002B is 43, so
   * registers 43 to 47 are read, and response indices 2 and 4 are registers 45 and 47.
   */
  private static final int GAS_REGISTER = 45;
  private static final int AIRFLOW_REGISTER = 47;
  /**
   * Delay in milliseconds between transactions; only writes apply it.
   */
  private static final int TRANS_DELAY = 50;

  private final SerialConnection _connection;
  /**
   * Channel names in configuration order, null until configure has been called; getValues does not
   * filter by it.
   */
  private Set<String> _channelNames;

  public CarmomaqStrattoTabletSource(MeasurementSourceFactory factory, SerialParameters parameters) {
    super(factory);
    _connection = new SerialConnection(parameters);
  }

  @Override
  public void open() {
    try {
      _connection.open();
      _connection.setTimeout(300);
      fireStatusChanged();
    } catch (Exception ex) {
      _log.error("Error opening serial Modbus connection", ex);
    }
  }

  @Override
  public boolean isReady() {
    return _connection.isOpen();
  }

  @Override
  public synchronized void configure(Collection<Channel> channels) {
    _channelNames = new LinkedHashSet<>();
    for (Channel channel : channels) {
      _channelNames.add(channel.getName());
    }
  }

  @Override
  public Double getValue(String channelName) {
    return getValues().get(channelName);
  }

  /**
   * Temperatures arrive in tenths of a degree: raw 2153 becomes 215.3.
   */
  private Double getTemperatureValue(int value) {
    return value / 10d;
  }

  @Override
  public Map<String, Double> getValues() {
    if (!isReady()) {
      return Collections.emptyMap();
    }

    ModbusTransaction transaction = new ModbusSerialTransaction(_connection);
    transaction.setRetries(1);
    Map<String, Double> values = new LinkedHashMap<>();
    try {
      ModbusRequest request = new ReadMultipleRegistersRequest(0x002B, 5);
      request.setUnitID(UNIT_ID);
      transaction.setRequest(request);
      transaction.execute();
      ReadMultipleRegistersResponse response =
          (ReadMultipleRegistersResponse) transaction.getResponse();

      values.put("beanTemperature", getTemperatureValue(response.getRegisterValue(0)));
      values.put("exhaustTemperature", getTemperatureValue(response.getRegisterValue(1)));

      values.put("gas", (double) response.getRegisterValue(2));
      values.put("gasControl", (double) response.getRegisterValue(2));
      values.put("drumSpeed", (double) response.getRegisterValue(3));
      values.put("airflow", (double) response.getRegisterValue(4));
      values.put("airflowControl", (double) response.getRegisterValue(4));
      return values;
    } catch (Exception ex) {
      _log.error("Error processing Modbus request", ex);
      if (!isReady()) {
        IOUtils.closeQuietly(this);
        fireStatusChanged();
      }
      return Collections.emptyMap();
    }
  }

  @Override
  public void close() throws IOException {
    _connection.close();
  }

  @Override
  public Set<String> getConfiguredChannels() {
    return _channelNames;
  }

  @Override
  public Double getMinValue(String field) {
    return ("gasControl".equals(field) || "airflowControl".equals(field)) ? 0d : null;
  }

  @Override
  public Double getMaxValue(String field) {
    return ("gasControl".equals(field) || "airflowControl".equals(field)) ? 100d : null;
  }

  @Override
  public synchronized void setValue(String field, Double value) {
    if (!"gasControl".equals(field) && !"airflowControl".equals(field)) {
      throw new IllegalArgumentException("Field not supported!");
    }

    // Tries one reopen; if the port still is not open, the write is skipped.
    if (!isReady()) {
      open();
      if (!isReady()) {
        _log.error("Failed to write gas value because connecting failed");
        return;
      }
    }

    try {
      _log.info(String.format("Write %s value: %f", field, value));
      int register = "gasControl".equals(field) ? GAS_REGISTER : AIRFLOW_REGISTER;
      ModbusSerialTransaction transaction = new ModbusSerialTransaction(_connection);
      transaction.setRetries(1);
      transaction.setTransDelayMS(TRANS_DELAY);

      int newValue = value.intValue();
      WriteSingleRegisterRequest request =
          new WriteSingleRegisterRequest(register, new SimpleRegister(newValue));
      request.setUnitID(UNIT_ID);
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
}
