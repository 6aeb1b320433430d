/*
 * Configures and builds a measurement source for serial Modbus RTU roasters. The parameters
 * offered are the serial base set plus model, baud rate, stop bits and temperature unit. setup
 * reads these back into fields, and getMeasurementSources turns the fields into serial settings
 * and a per-channel register map for a single CoffeeTechSource. The chosen model also changes how
 * temperatures are read and whether their curves are filtered, and getUnit reports the unit for
 * each channel name. setup must run before getMeasurementSources for user choices to apply;
 * otherwise the defaults of FZ-94, 9600 baud, one stop bit and Celsius are used.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;
import com.ghgande.j2mod.modbus.util.SerialParameters;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.measurement.SourceParameter;
import org.pelviria.roastingintelligence.measurement.impl.GenericModbusSource.ModbusConfig;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.model.impl.DuplicateInterpolationCurveModel;
import org.pelviria.roastingintelligence.util.Storage;

public class CoffeeTechSourceFactory extends SerialSourceFactory {

  private static final String FZ94 = "FZ-94";

  private static final String GHIBLI = "Ghibli";

  private static final String SILON = "Silon";

  /**
   * These are the choices offered for the model parameter, but setup accepts any non-blank value,
   * and only the exact string Ghibli changes behaviour.
   */
  private static final String[] MODELS = {FZ94, SILON, GHIBLI};

  private static final String[] BAUD_RATES = {"2400", "9600", "19200"};

  private static final String[] STOP_BITS = {"1", "2"};

  private static final String PARAM_MODEL = "version";

  private static final String PARAM_BAUD_RATE = "baudRate";

  private static final String PARAM_STOP_BITS = "stopBits";

  private static final String PARAM_TEMP_UNIT = "temperatureUnit";

  /**
   * The options are the enum names, which setup compares without regard to case.
   */
  private static final String[] TEMP_OPTIONS = {Unit.CELSIUS.name(), Unit.FAHRENHEIT.name()};

  private String _model = FZ94;
  private int _baudRate = 9600;
  private String _stopBits = "1";
  private Unit _temperatureUnit = Unit.CELSIUS;

  @Override
  public Unit getUnit(final String measureName) {
    if ("beanTemperature".equals(measureName) || "exhaustTemperature".equals(measureName)
        || "drumTemperature".equals(measureName)) {
      return _temperatureUnit;
    } else if ("airflow".equals(measureName)) {
      return Unit.PERCENT;
    } else if ("drumSpeed".equals(measureName)) {
      return Unit.HZ;
    } else {
      return null;
    }
  }

  @Override
  public Set<SourceParameter> getParameters() {
    // Copies the base parameters into an insertion-ordered set so the added ones follow them. The
    // result is returned as a read-only view.
    final Set<SourceParameter> parameters =
        new LinkedHashSet<>(super.getParameters());

    // Each parameter carries its current field value as its default, so the user sees what setup
    // last applied.
    final SourceParameter model = new SourceParameter(PARAM_MODEL, String.class, _model);
    model.setOptions(MODELS);
    parameters.add(model);

    final SourceParameter baudRate =
        new SourceParameter(PARAM_BAUD_RATE, String.class, String.valueOf(_baudRate));
    baudRate.setOptions(BAUD_RATES);
    parameters.add(baudRate);

    final SourceParameter stopBits =
        new SourceParameter(PARAM_STOP_BITS, String.class, String.valueOf(_stopBits));
    stopBits.setOptions(STOP_BITS);
    parameters.add(stopBits);

    final SourceParameter temperatureUnit = new SourceParameter(PARAM_TEMP_UNIT, String.class,
                                                                _temperatureUnit.name());
    temperatureUnit.setOptions(TEMP_OPTIONS);
    parameters.add(temperatureUnit);



    return Collections.unmodifiableSet(parameters);
  }

  @Override
  public void setup(final Set<SourceParameter> parameters) throws Exception {
    // The base class reads its own parameters first, including the serial port name used by
    // getMeasurementSources.
    super.setup(parameters);

    for (final SourceParameter parameter : parameters) {
      // Blank values are skipped, so the field keeps its earlier value.
      if (PARAM_MODEL.equals(parameter.getName()) && StringUtils.isNotBlank(parameter.getValue())) {
        _model = parameter.getValue();
      } else if (PARAM_BAUD_RATE.equals(parameter.getName())
          && StringUtils.isNotBlank(parameter.getValue())) {
        // A non-numeric baud rate throws NumberFormatException out of setup.
        _baudRate = Integer.valueOf(parameter.getValue());
      } else if (PARAM_STOP_BITS.equals(parameter.getName())
          && StringUtils.isNotBlank(parameter.getValue())) {
        _stopBits = parameter.getValue();
      } else if (PARAM_TEMP_UNIT.equals(parameter.getName())) {
        // This parameter is never skipped. Anything other than FAHRENHEIT (in any case), including
        // blank or null, resets the unit to Celsius.
        _temperatureUnit = Unit.FAHRENHEIT.name()
                                          .equalsIgnoreCase(parameter.getValue()) ? Unit.FAHRENHEIT
                                                                                  : Unit.CELSIUS;
      }
    }
  }

  @Override
  public MeasurementSource[] getMeasurementSources() throws IOException {
    try {
      // The framing is fixed at 8 data bits, parity 0 and RTU encoding. Only the port, baud rate
      // and stop bits come from the user.
      final SerialParameters parameters = new SerialParameters();
      parameters.setPortName(_serialPort);
      parameters.setBaudRate(_baudRate);
      parameters.setDatabits(8);
      parameters.setParity(0);
      parameters.setStopbits(_stopBits);
      parameters.setEncoding("rtu");
      parameters.setEcho(false);

      // Keyed by channel name. Each entry gives the Modbus unit id, register and storage format
      // that the source reads for that channel.
      final Map<String, ModbusConfig> targets = new HashMap<>();

      // Bean Temperature
      ModbusConfig config = new ModbusConfig("beanTemperature", 0);
      config.setUnitId(11);
      // Ghibli reads temperatures with function 4 (read input registers) as INTEGER_16. Other
      // models use DECIMAL1_16 with the config's default function. Each temperature sits at
      // register 0 of its own unit: 11 for bean, 13 for exhaust and 12 for drum.
      if (GHIBLI.equals(_model)) {
        config.setStorage(Storage.INTEGER_16);
        config.setFunction(4);
      } else {
        config.setStorage(Storage.DECIMAL1_16);
      }

      targets.put("beanTemperature", config);

      // Exhaust Temperature
      config = new ModbusConfig("exhaustTemperature", 0);
      config.setUnitId(13);
      if (GHIBLI.equals(_model)) {
        config.setStorage(Storage.INTEGER_16);
        config.setFunction(4);
      } else {
        config.setStorage(Storage.DECIMAL1_16);
      }

      targets.put("exhaustTemperature", config);

      // Drum Temperature
      config = new ModbusConfig("drumTemperature", 0);
      config.setUnitId(12);
      if (GHIBLI.equals(_model)) {
        config.setStorage(Storage.INTEGER_16);
        config.setFunction(4);
      } else {
        config.setStorage(Storage.DECIMAL1_16);
      }

      targets.put("drumTemperature", config);

      // Drum Speed
      config = new ModbusConfig("drumSpeed", 8451);
      config.setUnitId(1);
      config.setStorage(Storage.DECIMAL2_16);

      targets.put("drumSpeed", config);

      // Airflow
      config = new ModbusConfig("airflow", 8451);
      config.setUnitId(2);
      config.setStorage(Storage.DECIMAL2_16);

      targets.put("airflow", config);

      return new MeasurementSource[] {
          new CoffeeTechSource(this, parameters,
                               targets)
      };
    } catch (final Exception ex) {
      // Any failure while building the settings or the source is wrapped, so callers only handle
      // IOException.
      throw new IOException(ex);
    }
  }

  @Override
  public CurveModel getFilterCurveModel(final String measureName, final CurveModel source) {
    // Filter out duplicate temperature values for the Ghibli model
    if (GHIBLI.equals(_model) && measureName.matches(".+Temperature")) {
      return new DuplicateInterpolationCurveModel(source, 0.1);
    }

    return null;
  }

}
