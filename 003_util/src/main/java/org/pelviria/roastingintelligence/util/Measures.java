/*
 * Holds the string keys that name roast measures, such as temperatures, controls, pressures,
 * speeds and outcome values. It also holds regular expressions that sort those names into groups,
 * and two helpers that build derived curve names by appending a suffix. Every field and helper is
 * static.
 */
package org.pelviria.roastingintelligence.util;

/**
 * Note that all measure names are written in camelCase.
 */
public final class Measures {
    public static final String REFERENCE_PREFIX = "Perfect ";

    /**
     * Appends the suffix with no separator, so "beanTemperature" becomes
     * "beanTemperatureReference"; string concatenation turns a null argument into "nullReference".
     */
    public static String curveNameForReference(String curveName) {
        return curveName + "Reference";
    }

    /**
     * Same scheme as the reference helper: "gasControl" becomes "gasControlBetweenBatch".
     */
    public static String curveNameForBetweenBatch(String curveName) {
        return curveName + "BetweenBatch";
    }

    /**
     * The pattern needs at least one character before the suffix, so matched against the whole
     * name, "drumTemperature" fits but a bare "Temperature" does not.
     */
    public static final String TEMPERATURE_PATTERN = ".+Temperature";

    // temperatures
    public static final String BEAN_TEMPERATURE = "beanTemperature";

    public static final String PREDICTION = "beanTemperaturePrediction";

    public static final String ENVIRONMENTAL_TEMPERATURE = "environmentalTemperature";

    public static final String EXHAUST_TEMPERATURE_CONTROL = "exhaustTemperatureControl";
    public static final String SET_TEMPERATURE_CONTROL = "setTemperatureControl";
    /**
     * The character class accepts either case. Matched against the whole name,
     * "exhaustTemperatureControl" fits this pattern and not the temperature one.
     */
    public static final String CONTROL_PATTERN = ".+[cC]ontrol";

    public static final String PREDICTION_PATTERN = ".+[pP]rediction";
    /**
     * Matches a non-empty bracketed name, then "RoR", then any tail, for example
     * "[beanTemperature]RoR"; the brackets are escaped so they are not read as a character class.
     */
    public static final String PREDICTION_ROR_PATTERN = "\\[.+\\]RoR.*";

    // controls & status
    public static final String GAS_CONTROL = "gasControl";
    public static final String AIRFLOW_CONTROL = "airflowControl";
    public static final String DRUM_PRESSURE_CONTROL = "drumPressureControl";
    public static final String DRUM_SPEED_CONTROL = "drumSpeedControl";
    public static final String EXHAUST_TEMPERATURE = "exhaustTemperature";

    public static final String BURNER_TEMPERATURE = "burnerTemperature";

    public static final String INLET_TEMPERATURE = "inletTemperature";
    public static final String STACK_TEMPERATURE = "stackTemperature";
    public static final String RETURN_TEMPERATURE = "returnTemperature";
    public static final String AFTERBURNER_TEMPERATURE = "afterburnerTemperature";
    public static final String AFTERBURNER2_TEMPERATURE = "afterburnerTemperature2";
    public static final String DRUM_TEMPERATURE = "drumTemperature";
    public static final String OTHER_TEMPERATURE = "otherTemperature";
    public static final String AMBIENT_TEMPERATURE = "ambientTemperature";

    public static final String DRUM_PRESSURE = "drumPressure";
    public static final String DRUM_SPEED = "drumSpeed";
    public static final String FAN_SPEED = "fanSpeed";

    public static final String GAS = "gas";
    public static final String GAS_PRESSURE = "gasPressure";
    public static final String AIRFLOW = "airflow";

    // outcome
    public static final String END_TEMERATURE = "endTemperature";
    public static final String ROAST_VALUE = "roastValue";
    public static final String ROAST_VALUE2 = "roastValue2";
    public static final String ROAST_COLOR = "roastColor";
    public static final String DURATION = "duration";

    public static final String DEVELOPMENT_TIME = "developmentTime";
    public static final String DEVELOPMENT_TIME_RATIO = "developmentTimeRatio";

    public static final String START_WEIGHT = "startWeight";
    public static final String END_WEIGHT = "endWeight";
    public static final String WEIGHT_LOSS = "weightLoss";

    /**
     * Private so the class cannot be instantiated.
     */
    private Measures() {
    }
}
