/*
 * Builds the Diedrich gas and airflow source for a Phidget board, using a single
 * "diedrichGasPressure" parameter to choose how raw gas readings are converted. setup parses that
 * parameter into a DiedrichGas value. getMeasurementSources turns it into a converter and then
 * into either the Phidget22 or the InterfaceKit implementation. setup must run before
 * getMeasurementSources, because switching on a still-null _gasPressure throws a
 * NullPointerException.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.measurement.SourceParameter;
import org.pelviria.roastingintelligence.sensor.SensorValueConverter;
import org.pelviria.roastingintelligence.sensor.impl.DiedrichValueConverter;
import org.pelviria.roastingintelligence.sensor.impl.DiedrichVoltageValueConverter;

public class DiedrichGasAirflowSourceFactory extends Phidget22SourceFactory {
  private static final String PARAM_GAS = "diedrichGasPressure";

  /**
   * Three of these constants pick a DiedrichValueConverter with a fixed factor; VOLTAGE_DIVIDER
   * picks the separate voltage converter.
   */
  public enum DiedrichGas {
    WC6, WC7, WC11, VOLTAGE_DIVIDER
  }

  private DiedrichGas _gasPressure;

  @Override
  public int getChannelCount() {
    return 0;
  }

  @Override
  public String[] getTypes() {
    return new String[]{ "Default" };
  }

  @Override
  public Set<SourceParameter> getParameters() {
    Set<SourceParameter> parameters = new LinkedHashSet<SourceParameter>(super.getParameters());
    // The current choice is offered as the parameter's value, or null before setup has run.
    SourceParameter gasPressure = new SourceParameter(PARAM_GAS, String.class, _gasPressure != null ? _gasPressure.name() : null);
    gasPressure.setOptions(new String[]{ DiedrichGas.VOLTAGE_DIVIDER.name(), DiedrichGas.WC6.name(), DiedrichGas.WC7.name(), DiedrichGas.WC11.name() });
    parameters.add(gasPressure);
    // The superclass parameters come first because LinkedHashSet keeps insertion order, and the
    // caller cannot modify the returned set.
    return Collections.unmodifiableSet(parameters);
  }

  @Override
  public void setup(Set<SourceParameter> parameters) throws Exception {
    super.setup(parameters);

    // If the gas parameter is absent from the set, _gasPressure keeps whatever value it had
    // before.
    for (SourceParameter parameter : parameters) {
      if (PARAM_GAS.equals(parameter.getName())) {
        String value = parameter.getValue();
        // A blank value is rejected here. A non-blank name that matches no constant makes valueOf
        // throw IllegalArgumentException, and that match is case-sensitive.
        if (value == null || value.trim().length() == 0) {
          throw new IllegalArgumentException("Maximum gas pressure required!");
        } else {
          _gasPressure = DiedrichGas.valueOf(value);
        }
      }
    }
  }

  @Override
  public Unit getUnit(String measureName) {
    if (measureName.equals("gas") || measureName.equals("airflow")) {
      return Unit.PERCENT;
    } else {
      return null;
    }
  }

  @Override
  public MeasurementSource[] getMeasurementSources() throws IOException {
    SensorValueConverter gasValueConverter;

    switch (_gasPressure) {
    case WC6:
      gasValueConverter = new DiedrichValueConverter(1.7);
      break;
    case WC7:
      gasValueConverter = new DiedrichValueConverter(1.9);
      break;
    case WC11:
      gasValueConverter = new DiedrichValueConverter(3.1);
      break;
    case VOLTAGE_DIVIDER:
      gasValueConverter = new DiedrichVoltageValueConverter();
      break;
    default:
      throw new IllegalStateException("No maximum gas pressure");
    }

    // The Phidget22 implementation is used when its library is present; otherwise the older
    // InterfaceKit-based source gets the same converter.
    return new MeasurementSource[]{ isPhidget22LibraryFound() ? new DiedrichGasAirflowPhidget22Source(this, gasValueConverter) : new DiedrichGasAirflowSource(
        this, gasValueConverter) };
  }
}
