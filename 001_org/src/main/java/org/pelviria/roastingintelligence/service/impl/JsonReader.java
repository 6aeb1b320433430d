package org.pelviria.roastingintelligence.service.impl;

import com.pelviria.roastingintelligence.Preferences;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.Reader;

import org.pelviria.roastingintelligence.model.Roast;

/**
 * Reads roasts and preferences from the JSON that JsonWriter writes. The reader is closed.
 */
public class JsonReader {

    private final ObjectMapper _objectMapper;

    public JsonReader() {
        _objectMapper = new ObjectMapper();
        // Files of other versions may carry properties unknown here, like the version stamp.
        _objectMapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
    }

    public Roast read(Reader reader) throws IOException {
        return _objectMapper.readValue(reader, Roast.class);
    }

    public Preferences readPreferences(Reader reader) throws IOException {
        return _objectMapper.readValue(reader, Preferences.class);
    }
}
