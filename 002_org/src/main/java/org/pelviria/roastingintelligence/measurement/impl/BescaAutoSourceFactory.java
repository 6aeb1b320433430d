/*
 * Network source factory whose sources report temperatures, fan speed, and percent-based gas,
 * airflow and drum speed channels. It adds six integer parameters: lower and upper limits for gas,
 * fan speed and drum speed. setup validates these limits and stores them. getMeasurementSources
 * then turns each stored pair into a converter onto 0 to 100 percent and builds a single source
 * from them. Configured limits take effect only if setup runs before getMeasurementSources; until
 * then the defaults apply.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.measurement.SourceParameter;
import org.pelviria.roastingintelligence.util.LinearValueConverter;
import org.pelviria.roastingintelligence.util.Messages;

public class BescaAutoSourceFactory extends NetworkSourceFactory {

	private static final String PARAM_LOWER_GAS_LIMIT = "lowerGasLimit";
	private static final String PARAM_UPPER_GAS_LIMIT = "upperGasLimit";
	/**
	 * Largest accepted gas limit; the fan and drum maxima below play the same role for their
	 * pairs.
	 */
	private static final Integer GAS_LIMIT_MAX = 8191;
	private static final Integer LOWER_GAS_LIMIT_DEFAULT = 0;
	private static final Integer UPPER_GAS_LIMIT_DEFAULT = 4500;
	private static final String PARAM_LOWER_FAN_SPEED_LIMIT = "lowerFanSpeedLimit";
	private static final String PARAM_UPPER_FAN_SPEED_LIMIT = "upperFanSpeedLimit";
	private static final Integer FAN_SPEED_LIMIT_MAX = 500;
	private static final Integer LOWER_FAN_SPEED_LIMIT_DEFAULT = 125;
	private static final Integer UPPER_FAN_SPEED_LIMIT_DEFAULT = 375;
	private static final String PARAM_LOWER_DRUM_SPEED_LIMIT = "lowerDrumSpeedLimit";
	private static final String PARAM_UPPER_DRUM_SPEED_LIMIT = "upperDrumSpeedLimit";
	private static final Integer DRUM_SPEED_LIMIT_MAX = 500;
	private static final Integer LOWER_DRUM_SPEED_LIMIT_DEFAULT = 100;
	private static final Integer UPPER_DRUM_SPEED_LIMIT_DEFAULT = 500;
	/**
	 * Current limits, starting at the defaults and replaced by setup; getParameters shows them and
	 * getMeasurementSources reads them.
	 */
	private Integer _lowerGasLimit = LOWER_GAS_LIMIT_DEFAULT;
	private Integer _upperGasLimit = UPPER_GAS_LIMIT_DEFAULT;
	private Integer _lowerFanSpeedLimit = LOWER_FAN_SPEED_LIMIT_DEFAULT;
	private Integer _upperFanSpeedLimit = UPPER_FAN_SPEED_LIMIT_DEFAULT;
	private Integer _lowerDrumSpeedLimit = LOWER_DRUM_SPEED_LIMIT_DEFAULT;
	private Integer _upperDrumSpeedLimit = UPPER_DRUM_SPEED_LIMIT_DEFAULT;


	@Override
	protected String getDefaultIpAddress() {
		return "10.0.0.9";
	}

	@Override
	public Unit getUnit(String measureName) {
		if ("beanTemperature".equals(measureName) || "exhaustTemperature".equals(measureName)) {
			return Unit.CELSIUS;
		} else if ("fanSpeed".equals(measureName)) {
			return Unit.HZ;
		} else if ("gas".equals(measureName) || "gasControl".equals(measureName)
				|| "airflow".equals(measureName) || "airflowControl".equals(measureName)
				|| "drumSpeed".equals(measureName) || "drumSpeedControl".equals(measureName)) {
			return Unit.PERCENT;
		}

		// Any other measure name has no unit.
		return null;
	}

	@Override
	public String getAlias(String measureName) {
		// Only drumSpeedControl is renamed, so it is reported under drumSpeed; every other name
		// passes through unchanged.
		if ("drumSpeedControl".equals(measureName)) {
			return "drumSpeed";
		}

		return measureName;
	}

	@Override
	public Set<SourceParameter> getParameters() {
		// Starts from the parent's parameters and appends the six limits in a fixed order, each
		// preset to its current value, so after setup the stored limits are shown; the result
		// cannot be modified.
		Set<SourceParameter> parameters = new LinkedHashSet<>(super.getParameters());
		SourceParameter parameter = new SourceParameter(
				PARAM_LOWER_GAS_LIMIT,
				Integer.class,
				String.valueOf(_lowerGasLimit));
		parameter.setDisplayName(Messages.m_(PARAM_LOWER_GAS_LIMIT) + " (Flame Out Down Limit / Burner Signal Min)");
		parameters.add(parameter);

		parameter = new SourceParameter(
				PARAM_UPPER_GAS_LIMIT,
				Integer.class,
				String.valueOf(_upperGasLimit));
		parameter.setDisplayName(Messages.m_(PARAM_UPPER_GAS_LIMIT) + " (Flame Out Up Limit / Burner Signal Max)");
		parameters.add(parameter);

		parameter = new SourceParameter(
				PARAM_LOWER_FAN_SPEED_LIMIT,
				Integer.class,
				String.valueOf(_lowerFanSpeedLimit));
		parameter.setDisplayName(Messages.m_(PARAM_LOWER_FAN_SPEED_LIMIT)
				+ " (Fan Output Speed Down Limit / Fan Speed Min)");
		parameters.add(parameter);

		parameter = new SourceParameter(
				PARAM_UPPER_FAN_SPEED_LIMIT,
				Integer.class,
				String.valueOf(_upperFanSpeedLimit));
		parameter.setDisplayName(Messages.m_(PARAM_UPPER_FAN_SPEED_LIMIT)
				+ " (Fan Output Speed Up Limit / Fan Speed Max)");
		parameters.add(parameter);

		parameter = new SourceParameter(
				PARAM_LOWER_DRUM_SPEED_LIMIT,
				Integer.class,
				String.valueOf(_lowerDrumSpeedLimit));
		parameter.setDisplayName(Messages.m_(PARAM_LOWER_DRUM_SPEED_LIMIT)
				+ " (Drum Output Speed Down Limit / Drum Speed Min)");
		parameters.add(parameter);

		parameter = new SourceParameter(
				PARAM_UPPER_DRUM_SPEED_LIMIT,
				Integer.class,
				String.valueOf(_upperDrumSpeedLimit));
		parameter.setDisplayName(Messages.m_(PARAM_UPPER_DRUM_SPEED_LIMIT)
				+ " (Drum Output Speed Up Limit / Drum Speed Max)");
		parameters.add(parameter);

		return Collections.unmodifiableSet(parameters);
	}

	/**
	 * A blank or null value yields the default; otherwise the text is parsed as an integer, so
	 * non-numeric text throws NumberFormatException. Both bounds are inclusive: for fan speed, 0
	 * and 500 pass, while -1 or 501 throw.
	 */
	public Integer validateParameter(SourceParameter parameter, int min, int max, int defaultValue) {
		Integer parameterValue =
				!StringUtils.isNotBlank(parameter.getValue())
						? defaultValue : Integer.valueOf(parameter.getValue());

		if (parameterValue < min) {
			throw new IllegalArgumentException(String.format("%s must be greater than %d",
					Messages.m_(parameter.getName()), min));
		} else if (parameterValue > max) {
			throw new IllegalArgumentException(String.format("%s must be smaller than %d",
					Messages.m_(parameter.getName()), max));
		}

		return parameterValue;
	}

	@Override
	public void setup(Set<SourceParameter> parameters) throws Exception {
		super.setup(parameters);

		// Locals start at the defaults, so a limit absent from the passed set falls back to its
		// default rather than keeping an earlier value; names not matched below are ignored.
		Integer lowerGasLimit = LOWER_GAS_LIMIT_DEFAULT;
		Integer upperGasLimit = UPPER_GAS_LIMIT_DEFAULT;
		Integer lowerFanSpeedLimit = LOWER_FAN_SPEED_LIMIT_DEFAULT;
		Integer upperFanSpeedLimit = UPPER_FAN_SPEED_LIMIT_DEFAULT;
		Integer lowerDrumSpeedLimit = LOWER_DRUM_SPEED_LIMIT_DEFAULT;
		Integer upperDrumSpeedLimit = UPPER_DRUM_SPEED_LIMIT_DEFAULT;

		for (SourceParameter parameter : parameters) {
			// Parameters are matched by name, and each limit is checked against 0 and its own
			// maximum; for example, an upper gas limit of 9000 exceeds 8191 and throws.
			if (PARAM_LOWER_GAS_LIMIT.equals(parameter.getName())) {
				lowerGasLimit = validateParameter(parameter, 0, GAS_LIMIT_MAX, LOWER_GAS_LIMIT_DEFAULT);
			} else if (PARAM_UPPER_GAS_LIMIT.equals(parameter.getName())) {
				upperGasLimit = validateParameter(parameter, 0, GAS_LIMIT_MAX, UPPER_GAS_LIMIT_DEFAULT);
			} else if (PARAM_LOWER_FAN_SPEED_LIMIT.equals(parameter.getName())) {
				lowerFanSpeedLimit = validateParameter(
						parameter, 0, FAN_SPEED_LIMIT_MAX, LOWER_FAN_SPEED_LIMIT_DEFAULT);
			} else if (PARAM_UPPER_FAN_SPEED_LIMIT.equals(parameter.getName())) {
				upperFanSpeedLimit = validateParameter(
						parameter, 0, FAN_SPEED_LIMIT_MAX, UPPER_FAN_SPEED_LIMIT_DEFAULT);
			} else if (PARAM_LOWER_DRUM_SPEED_LIMIT.equals(parameter.getName())) {
				lowerDrumSpeedLimit = validateParameter(
						parameter, 0, DRUM_SPEED_LIMIT_MAX, LOWER_DRUM_SPEED_LIMIT_DEFAULT);
			} else if (PARAM_UPPER_DRUM_SPEED_LIMIT.equals(parameter.getName())) {
				upperDrumSpeedLimit = validateParameter(
						parameter, 0, DRUM_SPEED_LIMIT_MAX, UPPER_DRUM_SPEED_LIMIT_DEFAULT);
			}
		}

		// Each pair needs lower strictly below upper, so equal limits are rejected too; for
		// example, fan limits 300 and 200, or 250 and 250, both throw.
		if (lowerGasLimit >= upperGasLimit) {
			throw new IllegalArgumentException(String.format(
					"%s must be smaller than %s",
					Messages.m_(PARAM_LOWER_GAS_LIMIT),
					Messages.m_(PARAM_UPPER_GAS_LIMIT)));
		}
		// Each pair is stored as soon as it passes, so a failure in a later pair leaves the
		// earlier pairs already updated.
		_lowerGasLimit = lowerGasLimit;
		_upperGasLimit = upperGasLimit;

		if (lowerFanSpeedLimit >= upperFanSpeedLimit) {
			throw new IllegalArgumentException(String.format(
					"%s must be smaller than %s",
					Messages.m_(PARAM_LOWER_FAN_SPEED_LIMIT),
					Messages.m_(PARAM_UPPER_FAN_SPEED_LIMIT)));
		}
		_lowerFanSpeedLimit = lowerFanSpeedLimit;
		_upperFanSpeedLimit = upperFanSpeedLimit;

		if (lowerDrumSpeedLimit >= upperDrumSpeedLimit) {
			throw new IllegalArgumentException(String.format(
					"%s must be smaller than %s",
					Messages.m_(PARAM_LOWER_DRUM_SPEED_LIMIT),
					Messages.m_(PARAM_UPPER_DRUM_SPEED_LIMIT)));
		}
		_lowerDrumSpeedLimit = lowerDrumSpeedLimit;
		_upperDrumSpeedLimit = upperDrumSpeedLimit;
	}

	@Override
	public MeasurementSource[] getMeasurementSources() throws IOException {
		// map the configured limits to 0..100 percent
		LinearValueConverter gasConverter = new LinearValueConverter(
				_lowerGasLimit,
				_upperGasLimit,
				0.0,
				100.0);
		LinearValueConverter fanSpeedConvert = new LinearValueConverter(
				_lowerFanSpeedLimit,
				_upperFanSpeedLimit,
				0.0,
				100.0);
		LinearValueConverter drumSpeedConvert = new LinearValueConverter(
				_lowerDrumSpeedLimit,
				_upperDrumSpeedLimit,
				0.0,
				100.0);
		// Each call builds one new source from the limits as stored now; Integer values are
		// immutable, so a later setup does not change sources already returned.
		BescaAutoSource source = new BescaAutoSource(
				this,
				_inetAddress,
				gasConverter,
				fanSpeedConvert,
				drumSpeedConvert);

		return new MeasurementSource[] { source };
	}
}
