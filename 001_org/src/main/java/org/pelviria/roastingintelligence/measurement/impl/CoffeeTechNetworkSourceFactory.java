package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.measurement.SourceParameter;

/**
 * Builds a single Modbus TCP source for the selected Coffee-Tech version, using either the host
 * override or a per-version default address.
 */
public class CoffeeTechNetworkSourceFactory implements MeasurementSourceFactory {

  public enum CoffeeTechNetworkVersion {
    GHIBLI_SILON, FZ94_EVO
  }

  private static final Log _log = LogFactory.getLog(CoffeeTechNetworkSourceFactory.class);

  private static final String PARAM_VERSION = "version";

  private static final String PARAM_HOST_OVERRIDE = "hostOverride";

  private static final String[] TEMP_OPTIONS = {Unit.CELSIUS.name(), Unit.FAHRENHEIT.name()};

  private static final String PARAM_TEMP_UNIT = "temperatureUnit";

  /**
   * GHIBLI_SILON applies when no version parameter is supplied.
   */
  private CoffeeTechNetworkVersion _machineVersion =
      CoffeeTechNetworkVersion.GHIBLI_SILON;

  private String _hostOverride;

  private InetAddress _inetAddress;

  private Unit _temperatureUnit = Unit.CELSIUS;

  /**
   * Depends on _machineVersion. It is only called after setup has read all parameters, so the
   * version is in effect whatever the parameter order.
   */
  protected String getDefaultIpAddress() {
    switch (_machineVersion) {
      case GHIBLI_SILON:
        return "192.168.1.27";
      case FZ94_EVO:
        return "192.168.1.2";
      default:
        throw new IllegalArgumentException("Invalid Coffee-Tech machine version");
    }
  }

  /**
   * Temperatures follow the configured unit, gas is a percentage and both speeds are in Hz.
   * Unknown channels get null.
   */
  @Override
  public Unit getUnit(final String measureName) {
    if ("beanTemperature".equals(measureName) || "exhaustTemperature".equals(measureName)
        || "drumTemperature".equals(measureName)) {
      return _temperatureUnit;
    } else if ("gas".equals(measureName)) {
      return Unit.PERCENT;
    } else if ("drumSpeed".equals(measureName) || "fanSpeed".equals(measureName)) {
      return Unit.HZ;
    } else {
      return null;
    }
  }

  @Override
  public Set<SourceParameter> getParameters() {
    final Set<SourceParameter> parameters =
        new LinkedHashSet<>();

    final SourceParameter version = new SourceParameter(PARAM_VERSION, String.class,
                                                        _machineVersion != null ? _machineVersion.name()
                                                                                : null);
    version.setOptions(new String[] {CoffeeTechNetworkVersion.GHIBLI_SILON.name(),
                                     CoffeeTechNetworkVersion.FZ94_EVO.name()});
    version.setOptionDisplayName(CoffeeTechNetworkVersion.GHIBLI_SILON.name(), "Ghibli / Silon");
    version.setOptionDisplayName(CoffeeTechNetworkVersion.FZ94_EVO.name(), "FZ94 Evo");
    parameters.add(version);

    // A blank override means the version's default address is used.
    parameters.add(new SourceParameter(PARAM_HOST_OVERRIDE, String.class, _hostOverride));

    final SourceParameter temperatureUnit = new SourceParameter(PARAM_TEMP_UNIT, String.class,
                                                                _temperatureUnit.name());
    temperatureUnit.setOptions(TEMP_OPTIONS);

    parameters.add(temperatureUnit);

    return Collections.unmodifiableSet(parameters);
  }

  @Override
  public void setup(final Set<SourceParameter> parameters) throws Exception {
    _log.info("Parameters: " + StringUtils.strip(parameters.toString(), "{}"));

    NetworkSourceFactory.logAvailableInterfaces();
    for (final SourceParameter parameter : parameters) {
      if (PARAM_VERSION.equals(parameter.getName())) {
        final String value = parameter.getValue();
        // A blank version is rejected. A non-blank value must exactly match an enum constant name,
        // or valueOf throws IllegalArgumentException.
        if (StringUtils.isBlank(parameter.getValue())) {
          throw new IllegalArgumentException("Version of the Coffee-Tech machine required!");
        }

        _machineVersion = CoffeeTechNetworkVersion.valueOf(value);
      } else if (PARAM_TEMP_UNIT.equals(parameter.getName())) {
        // Only "FAHRENHEIT" (any case) selects Fahrenheit. Anything else, including null, falls
        // back to Celsius.
        _temperatureUnit = Unit.FAHRENHEIT.name()
                                          .equalsIgnoreCase(parameter.getValue()) ? Unit.FAHRENHEIT
                                                                                  : Unit.CELSIUS;
      } else if (PARAM_HOST_OVERRIDE.equals(parameter.getName())) {
        _hostOverride = parameter.getValue();
        // The host name is resolved here, so an unresolvable name fails setup. _inetAddress is
        // never reset, so an address from an earlier setup call stays in use when the override is
        // later blank.
        if (StringUtils.isNotBlank(_hostOverride)) {
          _inetAddress = InetAddress.getByName(_hostOverride);
        }
      }
    }

    // Runs after the loop so the default address matches the version that was just set.
    if (_inetAddress == null) {
      _inetAddress = InetAddress.getByName(getDefaultIpAddress());
    }

    _log.info("Using Hostname/IP address: " + _inetAddress.getHostAddress());
  }

  @Override
  public MeasurementSource[] getMeasurementSources() throws IOException {
    MeasurementSource source = null;
    try {
      switch (_machineVersion) {
        case GHIBLI_SILON:
          source = new CoffeeTechNetworkSource(this, _inetAddress);
          break;
        case FZ94_EVO:
          source = new CoffeeTechFz94EvoNetworkSource(this, _inetAddress);
          break;

        default:
          throw new IllegalStateException("Invalid version");
      }

      return new MeasurementSource[] {
          source
      };
    } catch (Exception e) {
      // source stays null if a constructor threw, so only a source that was actually created is
      // closed before rethrowing.
      if (source != null) {
        source.close();
      }
      throw e;
    }
  }

  @Override
  public int getChannelCount() {
    return 0;
  }

  @Override
  public String[] getTypes(final String measureName) {
    return new String[] {"Default"};
  }

  @Override
  public String toString() {
    return getClass().getSimpleName();
  }

}
