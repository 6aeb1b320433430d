/*
 * Polls a configured list of Modbus registers and returns one double per target name. For each
 * target in each getValues call, it sends one read request over a transaction supplied by the
 * subclass. The reply is decoded through the target's Storage, using the source's byte order.
 * Subclasses own the transport and its readiness. A failed target is logged and skipped, while any
 * other error closes the whole source.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.wimpi.modbus.ModbusException;
import net.wimpi.modbus.io.ModbusTransaction;
import net.wimpi.modbus.msg.ModbusRequest;
import net.wimpi.modbus.msg.ReadInputRegistersRequest;
import net.wimpi.modbus.msg.ReadInputRegistersResponse;
import net.wimpi.modbus.msg.ReadMultipleRegistersRequest;
import net.wimpi.modbus.msg.ReadMultipleRegistersResponse;
import net.wimpi.modbus.procimg.InputRegister;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.util.Storage;

public abstract class GenericModbusSource extends AbstractMeasurementSource {
  private static final Log _log = LogFactory.getLog(GenericModbusSource.class);

  private final Collection<ModbusConfig> _targets;
  private final boolean _bigEndian;
  
  /**
   * Describes one value to read. Unit id defaults to 1, function to 3 and storage to INTEGER.
   * Function 4 reads input registers, and every other function value reads holding registers.
   */
  public static class ModbusConfig {
    private final String _name;
    private int _unitId = 1;
    private int _function = 3;
    private final int _register;
    private Storage _storage = Storage.INTEGER;
    
    public ModbusConfig(String name, int register) {
      _name = name;
      _register = register;
    }
    
    public String getName() {
      return _name;
    }
    
    public int getUnitId() {
      return _unitId;
    }
    
    public void setUnitId(int unitId) {
      _unitId = unitId;
    }
    
    public int getFunction() {
      return _function;
    }
    
    public void setFunction(int function) {
      _function = function;
    }
    
    public int getRegister() {
      return _register;
    }
    
    public Storage getStorage() {
      return _storage;
    }
    
    public void setStorage(Storage storage) {
      _storage = storage;
    }
  }

  public GenericModbusSource(MeasurementSourceFactory factory, Collection<ModbusConfig> targets, boolean bigEndian) {
    super(factory);
    _targets = targets;
    _bigEndian = bigEndian;
  }

  @Override
  public void configure(Collection<Channel> channels) {
    // NOP
  }
  
  /**
   * Copies each register's value into an int array, lets Storage combine the words into one int in
   * the configured byte order, then has Storage decode that int into the reported double.
   */
  private double getDoubleValue(InputRegister[] registers, ModbusConfig target) {
    int[] intRegisters = new int[registers.length];
    for (int i = 0; i < intRegisters.length; i++) {
      intRegisters[i] = registers[i].getValue();
    }
    int value = target.getStorage().extract(intRegisters, _bigEndian);
    return target.getStorage().decode(value);
  }

  private double getDoubleValue(ReadInputRegistersResponse response, ModbusConfig target) {
    return getDoubleValue(response.getRegisters(), target);
  }

  private double getDoubleValue(ReadMultipleRegistersResponse response, ModbusConfig target) {
    return getDoubleValue(response.getRegisters(), target);
  }

  /**
   * Each single-channel lookup runs a full poll of every target. It returns null when the name is
   * unknown or that target's read failed.
   */
  @Override
  public Double getValue(String channelName) {
    return getValues().get(channelName);
  }
  
  protected abstract ModbusTransaction createModbusTransaction();

  @Override
  public Map<String, Double> getValues() {
    if (!isReady()) {
      return Collections.emptyMap();
    }

    try {
      // One transaction is shared by all targets, and its request is replaced on every iteration.
      ModbusTransaction transaction = this.createModbusTransaction();
      ModbusRequest request;
      // LinkedHashMap keeps results in the iteration order of _targets.
      Map<String, Double> temperatureValues = new LinkedHashMap<String, Double>();
      
      for (ModbusConfig target : _targets) {
        if (target.getFunction() == 4) {
            // The number of registers read comes from the target's Storage, so a multi-word
            // storage reads consecutive registers starting at getRegister().
            request = new ReadInputRegistersRequest(target.getRegister(), target.getStorage().getRegisterCount());
        } else {
            request = new ReadMultipleRegistersRequest(target.getRegister(), target.getStorage().getRegisterCount());
        }
        request.setUnitID(target.getUnitId());

        transaction.setRequest(request);
        try {
          transaction.execute();
          // The response cast must follow the same function test as the request above, or the cast
          // fails and the outer catch closes the source.
          if (target.getFunction() == 4) {
              ReadInputRegistersResponse response = (ReadInputRegistersResponse) transaction.getResponse();
              temperatureValues.put(target.getName(), getDoubleValue(response, target));
          } else {
              ReadMultipleRegistersResponse response = (ReadMultipleRegistersResponse) transaction.getResponse();
              temperatureValues.put(target.getName(), getDoubleValue(response, target));
          }
        } catch (ModbusException ex) {
          _log.error("Error executing Modbus transaction for " + target.getName() + ": " + ex);
        }
      }
      
      return temperatureValues;
    } catch (Exception ex) {
      _log.error("Error processing Modbus request", ex);
      IOUtils.closeQuietly(this);
      return Collections.emptyMap();
    }
  }
}
