package org.pelviria.roastingintelligence.measurement.impl;

import com.ghgande.j2mod.modbus.io.ModbusSerialTransaction;
import com.ghgande.j2mod.modbus.msg.ModbusRequest;
import com.ghgande.j2mod.modbus.msg.ReadInputRegistersRequest;
import com.ghgande.j2mod.modbus.msg.ReadInputRegistersResponse;
import com.ghgande.j2mod.modbus.net.SerialConnection;
import com.ghgande.j2mod.modbus.util.SerialParameters;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.model.Channel;

/**
 * Serial Modbus RTU source for Besca manual machines other than V2. It reads bean and exhaust
 * temperature from registers fixed by the machine version.
 */
public class BescaManualSource extends AbstractMeasurementSource {
  private final static Log _log = LogFactory.getLog(BescaManualSource.class);

  /**
   * All delays and timeouts are in milliseconds.
   */
  private static final int OPEN_DELAY = 500;
  private static final int TRANS_DELAY = 150;
  private static final int READ_TIMEOUT = 800;
  private static final int INIT_TIMEOUT = 3000;

  private Integer _beanTemperatureSlave;
  private Integer _beanTemperatureRegister;
  private Integer _exhaustTemperatureSlave;
  private Integer _exhaustTemperatureRegister;

  private final SerialConnection _connection;
  private final Collection<GenericModbusSource.ModbusConfig> _targets = new LinkedHashSet<>();

  /**
   * Volatile because the init thread sets the flag while polling threads read it in isReady.
   */
  private volatile boolean _initializing;

  public BescaManualSource(BescaManualSourceFactory factory, SerialParameters parameters, BescaManualSourceFactory.BescaManualVersion bescaManualVersion) {
    super(factory);
    parameters.setOpenDelay(OPEN_DELAY);
    _connection = new SerialConnection(parameters);
    _connection.setTimeout(READ_TIMEOUT);

    // MANUAL_V2 has no case here and throws. The factory sends that version to a different source
    // class.
    switch (bescaManualVersion){
      case MANUAL_V1:
        _beanTemperatureRegister = 0;
        _beanTemperatureSlave = 1;
        _exhaustTemperatureRegister = 0;
        _exhaustTemperatureSlave = 2;
        break;
      case BEE:
        // Bee reads both temperatures from slave 1, in registers 0 and 10. V1 uses register 0 on
        // two separate slaves.
        _beanTemperatureRegister = 0;
        _beanTemperatureSlave = 1;
        _exhaustTemperatureRegister = 10;
        _exhaustTemperatureSlave = 1;
        break;
      default:
        throw new IllegalArgumentException("Error setting the Besca Manual version");
    }

    final GenericModbusSource.ModbusConfig modbusConfigBean = new GenericModbusSource.ModbusConfig("beanTemperature", _beanTemperatureRegister);
    modbusConfigBean.setUnitId(_beanTemperatureSlave);
    _targets.add(modbusConfigBean);
    final GenericModbusSource.ModbusConfig modbusConfigExhaust = new GenericModbusSource.ModbusConfig("exhaustTemperature", _exhaustTemperatureRegister);
    modbusConfigExhaust.setUnitId(_exhaustTemperatureSlave);
    _targets.add(modbusConfigExhaust);
  }

  @Override
  public void open() {
    try {
      _log.info("Open port " + _connection.getDescriptivePortName());
      _initializing = true;
      _connection.open();
      _log.info("Port open " + _connection.isOpen());
      // The source reports not ready for INIT_TIMEOUT (3 s) after the port opens. Only after that
      // does it signal a status change.
      final Thread initThread = new Thread("InitThread") {
        @Override
        public void run() {
          try {
            _initializing = true;
            Thread.sleep(INIT_TIMEOUT);
            _initializing = false;
            _log.info("Port initialized");
            fireStatusChanged();
          }
          catch (Exception ex) {
            _log.error("Error initializing", ex);
            _initializing = false;
            // On failure the port is closed and listeners are told, so isReady turns false.
            IOUtils.closeQuietly(BescaManualSource.this);
            fireStatusChanged();
          }
        }
      };
      initThread.start();
    }
    catch (Exception ex) {
      _log.error("Error opening serial Modbus RTU connection", ex);
      _initializing = false;
      IOUtils.closeQuietly(BescaManualSource.this);
      fireStatusChanged();
    }
  }

  @Override
  public void configure(final Collection<Channel> channels) {
    // targets are fixed by the machine version
  }

  @Override
  public boolean isReady() {
    return _connection.isOpen() && !_initializing;
  }

  @Override
  public Double getValue(String channelName) {
    return getValues().get(channelName);
  }

  Double getDoubleValue(int value) {
    return value / 10.0;
  }

  @Override
  public synchronized Map<String, Double> getValues() {
    if (!isReady()) {
      return Collections.emptyMap();
    }
    ModbusSerialTransaction transaction = new ModbusSerialTransaction(_connection);
    transaction.setRetries(1);
    transaction.setTransDelayMS(TRANS_DELAY);

    ModbusRequest request;
    ReadInputRegistersResponse response;
    Map<String, Double> values = new LinkedHashMap<String, Double>();
    for (GenericModbusSource.ModbusConfig target : _targets) {
      try {
        request = new ReadInputRegistersRequest(target.getRegister(), 1);
        request.setUnitID(target.getUnitId());
        // Headless mode sends RTU frames without the TCP header.
        request.setHeadless();
        transaction.setRequest(request);
        transaction.execute();
        response = (ReadInputRegistersResponse) transaction.getResponse();
        values.put(target.getName(), getDoubleValue(response.getRegisterValue(0)));
      } catch (Exception ex) {
        _log.error("Error processing Modbus request", ex);
        if (!_connection.isOpen()) {
          IOUtils.closeQuietly(BescaManualSource.this);
          fireStatusChanged();
          return Collections.emptyMap();
        }
      }
    }
    return values;
  }

  @Override
  public void close() throws IOException {
    _log.info("Close port " + _connection.getDescriptivePortName());
    _connection.close();
  }
}
