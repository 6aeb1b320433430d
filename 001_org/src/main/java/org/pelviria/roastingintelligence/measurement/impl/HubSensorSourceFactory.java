package org.pelviria.roastingintelligence.measurement.impl;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.pelviria.roastingintelligence.measurement.SourceParameter;

/**
 * Factory for analog sensors plugged into a VINT hub port (the channel index is the hub port) or
 * into an InterfaceKit input (the channel index is the input).
 */
public abstract class HubSensorSourceFactory extends AbstractPhidgetNetworkingSourceFactory {
    private static final String PARAM_PHIDGET_HUB = "phidgetHub";

    public static final String VINT_HUB = "VINT Hub";
    public static final String INTERFACE_KIT = "InterfaceKit";

    private static final int VINT_HUB_PORTS = 6;
    private static final int INTERFACE_KIT_INPUTS = 8;

    protected String _phidgetHub = VINT_HUB;

    @Override
    public int getChannelCount() {
        return VINT_HUB.equals(_phidgetHub) ? VINT_HUB_PORTS : INTERFACE_KIT_INPUTS;
    }

    @Override
    public Set<SourceParameter> getParameters() {
        Set<SourceParameter> parameters = new LinkedHashSet<SourceParameter>();
        SourceParameter phidgetHub = new SourceParameter(PARAM_PHIDGET_HUB, String.class, _phidgetHub);
        phidgetHub.setOptions(new String[] { VINT_HUB, INTERFACE_KIT });
        parameters.add(phidgetHub);
        parameters.addAll(super.getParameters());
        return Collections.unmodifiableSet(parameters);
    }

    @Override
    public void setup(Set<SourceParameter> parameters) throws Exception {
        super.setup(parameters);
        for (SourceParameter parameter : parameters) {
            if (PARAM_PHIDGET_HUB.equals(parameter.getName())) {
                _phidgetHub = parameter.getValue();
            }
        }
    }

    /**
     * Reads the named lower and upper bound. A missing or blank bound is null; a bound that is no
     * number, or a lower bound not below the upper one, throws IllegalArgumentException.
     *
     * @return the lower bound at index 0 and the upper bound at index 1
     */
    protected Double[] checkMinMaxValues(Set<SourceParameter> parameters, String minName, String maxName) {
        Double min = null;
        Double max = null;
        for (SourceParameter parameter : parameters) {
            String value = parameter.getValue();
            if (value == null || value.trim().length() == 0) {
                continue;
            }
            try {
                if (minName.equals(parameter.getName())) {
                    min = Double.valueOf(value.trim());
                } else if (maxName.equals(parameter.getName())) {
                    max = Double.valueOf(value.trim());
                }
            } catch (NumberFormatException ex) {
                throw new IllegalArgumentException("Not a number: " + parameter.getName() + "=" + value, ex);
            }
        }
        if (min != null && max != null && min >= max) {
            throw new IllegalArgumentException(String.format("%s (%s) must be lower than %s (%s)!", minName, min, maxName, max));
        }
        return new Double[] { min, max };
    }
}
