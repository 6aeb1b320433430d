/*
 * Stand-in for the prediction service (not the real models): answers
 * POST /v1/models/NAME:predict with values computed from the curves it receives (straight-line
 * extrapolation and slope trends). Only the JDK and Jackson are used.
 */
package org.pelviria.roastingintelligence.stub.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * The four models the program asks. Curves arrive as plain value arrays, one value a second from
 * the roast start (index i = i seconds). Temperatures are in unit_bean_temp (CELSIUS or
 * FAHRENHEIT); the constants below are in Celsius and scaled for Fahrenheit. Settings (the
 * data file's "prediction" object): firstCrackTemperature (deg C, 196), horizonSeconds (120),
 * fitSeconds (60), trackingLookaheadSeconds (30), gasGainPerDegreePerMinute (2.0 % of the gas
 * range per deg C/min of missing rate of rise), trackingMachineTypes (types supported by the
 * tracking assistant; absent = every machine with an id).
 */
class PredictionService {
    private static final JsonNodeFactory NODES = JsonNodeFactory.instance;
    /** RoR is taken over this many seconds for the flick trend */
    private static final int ROR_SPAN = 15;

    private final ObjectNode _settings;

    PredictionService(ObjectNode settings) {
        _settings = settings;
    }

    JsonNode predict(String model, JsonNode payload) {
        JsonNode instances = payload.path("instances");
        if (!instances.isArray() || instances.isEmpty()) {
            throw new IllegalArgumentException("instances must be a non-empty array");
        }
        ArrayNode predictions = NODES.arrayNode();
        for (JsonNode instance : instances) {
            switch (model) {
            case "curve_prediction_v2":
                predictions.add(predictCurve(instance));
                break;
            case "first_crack_prediction_v2":
                predictions.add(predictFirstCrack(instance));
                break;
            case "flick_prediction_v2":
                predictions.add(predictFlick(instance));
                break;
            case "tracking_assistant_v1":
                predictions.add(track(payload.path("signature_name").asText("serving_default"), instance));
                break;
            default:
                throw new IllegalArgumentException("Servable not found for request: Latest(" + model + ")");
            }
        }
        ObjectNode result = NODES.objectNode();
        result.set("predictions", predictions);
        return result;
    }

    private double setting(String name, double defaultValue) {
        return _settings.path(name).isNumber() ? _settings.get(name).asDouble() : defaultValue;
    }

    private static double[] values(JsonNode instance, String field) {
        JsonNode array = instance.path(field);
        if (!array.isArray()) {
            throw new IllegalArgumentException(field + " must be an array");
        }
        double[] values = new double[array.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = array.get(i).asDouble(Double.NaN);
        }
        return values;
    }

    /** degrees of the curve's unit per degree Celsius */
    private static double unitScale(JsonNode instance, String field) {
        return "FAHRENHEIT".equals(instance.path(field).asText()) ? 1.8 : 1.0;
    }

    private static double toUnit(double celsius, double scale) {
        return scale == 1.0 ? celsius : celsius * 1.8 + 32.0;
    }

    /**
     * Least-squares line through the last count values: {slope per sample, fitted value at the
     * last sample}.
     */
    static double[] fitTail(double[] values, int count) {
        int n = Math.min(count, values.length);
        int from = values.length - n;
        if (n < 2) {
            throw new IllegalArgumentException("At least 2 values are needed, got " + values.length);
        }
        double meanX = 0;
        double meanY = 0;
        for (int i = 0; i < n; i++) {
            meanX += i;
            meanY += values[from + i];
        }
        meanX /= n;
        meanY /= n;
        double sxy = 0;
        double sxx = 0;
        for (int i = 0; i < n; i++) {
            sxy += (i - meanX) * (values[from + i] - meanY);
            sxx += (i - meanX) * (i - meanX);
        }
        double slope = sxy / sxx;
        return new double[] { slope, meanY + slope * (n - 1 - meanX) };
    }

    /** curve_prediction_v2: the bean curve continued along its recent straight line, one value a second from now. */
    private JsonNode predictCurve(JsonNode instance) {
        double[] bean = values(instance, "curve_bean_temp");
        double[] fit = fitTail(bean, (int) setting("fitSeconds", 60));
        int horizon = (int) setting("horizonSeconds", 120);
        ArrayNode curve = NODES.arrayNode();
        for (int i = 0; i <= horizon; i++) {
            curve.add(Math.round((fit[1] + fit[0] * i) * 100.0) / 100.0);
        }
        return curve;
    }

    /**
     * first_crack_prediction_v2: the time (s from the roast start) at which the extrapolated bean
     * temperature reaches the first-crack temperature; the 10/90 % band widens with the distance.
     */
    private JsonNode predictFirstCrack(JsonNode instance) {
        double[] bean = values(instance, "curve_bean_temp");
        double scale = unitScale(instance, "unit_bean_temp");
        double firstCrack = toUnit(setting("firstCrackTemperature", 196.0), scale);
        double[] fit = fitTail(bean, (int) setting("fitSeconds", 60));
        double now = bean.length - 1;
        double likely;
        if (fit[1] >= firstCrack) {
            likely = now;
        } else if (fit[0] <= 0) {
            throw new IllegalArgumentException("Bean temperature is not rising; first crack cannot be predicted");
        } else {
            likely = now + (firstCrack - fit[1]) / fit[0];
        }
        double spread = 0.15 * (likely - now) + 5.0;
        ObjectNode prediction = NODES.objectNode();
        prediction.put("prediction_10_percentile", Math.max(now, likely - spread));
        prediction.put("prediction_50_percentile", likely);
        prediction.put("prediction_90_percentile", likely + spread);
        return prediction;
    }

    /**
     * flick_prediction_v2: the probability of a flick (RoR rising again at the end), from the
     * trend of the rate of rise over the fit window: a rising RoR gives more than 0.5.
     */
    private JsonNode predictFlick(JsonNode instance) {
        double[] bean = values(instance, "bean_temp");
        double scale = unitScale(instance, "unit_bean_temp");
        if (bean.length < ROR_SPAN + 2) {
            throw new IllegalArgumentException("At least " + (ROR_SPAN + 2) + " bean temperature values are needed");
        }
        // rate of rise in deg C per minute
        double[] ror = new double[bean.length - ROR_SPAN];
        for (int i = 0; i < ror.length; i++) {
            ror[i] = (bean[i + ROR_SPAN] - bean[i]) / ROR_SPAN * 60.0 / scale;
        }
        // RoR trend in deg C per minute per minute
        double trend = fitTail(ror, (int) setting("fitSeconds", 60))[0] * 60.0;
        double probability = 1.0 / (1.0 + Math.exp(-trend / 0.75));
        ArrayNode prediction = NODES.arrayNode();
        prediction.add(Math.round(probability * 1000.0) / 1000.0);
        return prediction;
    }

    private JsonNode track(String signature, JsonNode instance) {
        if ("is_machine_supported".equals(signature)) {
            String type = instance.path("machine_type").asText("");
            boolean known = !instance.path("machine_id").asText("").isEmpty();
            JsonNode types = _settings.get("trackingMachineTypes");
            boolean supported = known;
            if (known && types != null && types.isArray()) {
                supported = false;
                for (JsonNode supportedType : types) {
                    supported |= supportedType.asText().equals(type);
                }
            }
            return NODES.booleanNode(supported);
        }
        if ("get_next_gas_setting".equals(signature)) {
            return nextGasSetting(instance);
        }
        throw new IllegalArgumentException("Serving signature name: \"" + signature + "\" not found in signature def");
    }

    /**
     * get_next_gas_setting: the gas that moves the bean temperature towards the reference: the
     * rate of rise needed to meet the reference curve a lookahead later, compared with the current
     * one, changes the current gas in proportion. INACTIVE before 10 s and past the reference end.
     */
    private JsonNode nextGasSetting(JsonNode instance) {
        double[] bean = values(instance, "curve_bean_temp");
        double[] reference = values(instance, "curve_reference_bean_temp");
        double[] gas = values(instance, "curve_gas");
        double scale = unitScale(instance, "unit_bean_temp");
        ObjectNode prediction = NODES.objectNode();
        int now = bean.length - 1;
        if (bean.length < 10 || gas.length == 0 || now >= reference.length - 1) {
            prediction.put("mode", "INACTIVE");
            prediction.putNull("next_gas_setting");
            return prediction;
        }
        int target = Math.min(now + (int) setting("trackingLookaheadSeconds", 30), reference.length - 1);
        double[] fit = fitTail(bean, 30);
        // deg C per minute
        double neededRate = (reference[target] - fit[1]) / (target - now) * 60.0 / scale;
        double currentRate = fit[0] * 60.0 / scale;
        double maxGas = 0;
        for (double value : gas) {
            maxGas = Math.max(maxGas, value);
        }
        boolean percent = "PERCENT".equals(instance.path("unit_gas").asText());
        double range = percent ? 100.0 : Math.max(maxGas, 1.0);
        double currentGas = gas[gas.length - 1];
        double next = currentGas + setting("gasGainPerDegreePerMinute", 2.0) * (neededRate - currentRate) * range / 100.0;
        next = Math.max(0.0, Math.min(percent ? 100.0 : range * 1.5, next));
        prediction.put("mode", "ACTIVE");
        prediction.put("next_gas_setting", Math.round(next * 10.0) / 10.0);
        return prediction;
    }
}
