/*
 * Reads a JSON object whose field names are simple class names of source factories found through
 * the application's service lookup. Each field's value is an object mapping parameter names to
 * text values. For each known factory, it sets those values on the factory's own matching
 * SourceParameter objects and gathers them into a set, keyed by factory name in input order.
 * Unknown factories and unknown parameter names are read past and dropped.
 */
package org.pelviria.roastingintelligence.util.json;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.pelviria.roastingintelligence.RoastingIntelligenceApp;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.measurement.SourceParameter;

public class SourceParameterDeserializer extends StdDeserializer<Map<String, Set<SourceParameter>>> {

    private static final long serialVersionUID = 4748802054729803626L;

    public SourceParameterDeserializer() {
        super(Set.class);
    }

    @Override
    public Map<String, Set<SourceParameter>> deserialize(JsonParser jp, DeserializationContext ctxt)
            throws IOException, JsonProcessingException {

        Set<MeasurementSourceFactory> factories = RoastingIntelligenceApp.retrieveService(MeasurementSourceFactory.class);

        Map<String, Set<SourceParameter>> sourceConfiguration = new LinkedHashMap<>();
        // Given {"FooSourceFactory":{"port":"x","rate":"9"}}, where only port is a parameter of
        // FooSourceFactory, the result is {FooSourceFactory=[port]} with port set to "x". The loop
        // expects the parser on the opening brace, so each nextToken lands on a factory name.
        while (jp.nextToken() != JsonToken.END_OBJECT) {
            // each field name is the simple class name of a source factory
            String factoryName = jp.getCurrentName();

            Optional<MeasurementSourceFactory> factory =
                factories.stream().filter(f -> f.getClass().getSimpleName().equals(factoryName)).findFirst();
            Set<SourceParameter> parameters = new LinkedHashSet<>();
            if (factory.isPresent()) {
                // The set is stored before parsing, so a known factory with no matching parameters
                // still appears with an empty set. A repeated factory name replaces the earlier
                // entry.
                sourceConfiguration.put(factoryName, parameters);
            }

            if (jp.nextToken() == JsonToken.START_OBJECT) {
                while (jp.nextToken() != JsonToken.END_OBJECT) {
                    if (jp.getCurrentToken() == JsonToken.FIELD_NAME) {
                        String name = jp.getText();
                        // For a value that is not a JSON string, such as a number, nextTextValue
                        // returns null, and that null reaches setValue.
                        String value = jp.nextTextValue();

                        SourceParameter param =
                            factory
                                .map(MeasurementSourceFactory::getParameters)
                                .orElse(Collections.emptySet())
                                .stream()
                                .filter(p -> p.getName().equals(name))
                                .findFirst()
                                .orElse(null);

                        if (param != null) {
                            param.setValue(value);
                            parameters.add(param);
                        }
                    }
                }
            }
        }
        return sourceConfiguration;
    }
}
