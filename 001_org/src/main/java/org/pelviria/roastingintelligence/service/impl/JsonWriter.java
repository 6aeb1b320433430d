package org.pelviria.roastingintelligence.service.impl;

import com.pelviria.roastingintelligence.Preferences;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.ser.FilterProvider;
import com.fasterxml.jackson.databind.ser.impl.SimpleBeanPropertyFilter;
import com.fasterxml.jackson.databind.ser.impl.SimpleFilterProvider;

import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;
import java.util.List;

import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.WorkerTask;
import org.pelviria.roastingintelligence.remote.Version;

/**
 * Writes roasts, tasks and preferences as indented JSON. The writer is closed afterwards.
 * Preference files are stamped with the application version under "version", which the
 * configuration updaters read.
 */
public class JsonWriter {

    /**
     * Properties of the preferences that belong to the machine (machine.json); the rest are the
     * user's (preferences.json).
     */
    private static final List<String> MACHINE_PROPERTIES = Arrays.asList("selectedMachineId", "channels", "sources");

    private final Version _version;
    private final ObjectMapper _objectMapper;

    public JsonWriter(Version version) {
        _version = version;
        _objectMapper = new ObjectMapper();
        _objectMapper.enable(SerializationFeature.INDENT_OUTPUT);
        _objectMapper.disable(SerializationFeature.WRITE_NULL_MAP_VALUES);
        // Filters not named below (e.g. of between batch logs) let everything through.
        _objectMapper.setFilterProvider(new SimpleFilterProvider().setFailOnUnknownId(false));
    }

    private void write(Writer writer, Object object, FilterProvider filters) throws IOException {
        _objectMapper.writer(filters).writeValue(writer, object);
    }

    /**
     * The complete roast, as stored in the roast files.
     */
    public void write(Writer writer, Roast roast) throws IOException {
        write(writer, roast, new SimpleFilterProvider().setFailOnUnknownId(false)
                .addFilter("roast", SimpleBeanPropertyFilter.serializeAllExcept()));
    }

    /**
     * The roast without its curves and comments, for updating the values of a roast already
     * uploaded.
     */
    public void writeShort(Writer writer, Roast roast) throws IOException {
        write(writer, roast, new SimpleFilterProvider().setFailOnUnknownId(false)
                .addFilter("roast", SimpleBeanPropertyFilter.serializeAllExcept("curves", "comments")));
    }

    public void write(Writer writer, WorkerTask task) throws IOException {
        _objectMapper.writeValue(writer, task);
    }

    /**
     * The user's preferences (preferences.json).
     */
    public void write(Writer writer, Preferences preferences) throws IOException {
        ObjectNode rootNode = _objectMapper.valueToTree(preferences);
        rootNode.remove(MACHINE_PROPERTIES);
        rootNode.put("version", _version.toString());
        _objectMapper.writeValue(writer, rootNode);
    }

    /**
     * The machine's preferences (machine.json): the selected machine, its channels and the
     * source configurations.
     */
    public void writeMachinePreferences(Writer writer, Preferences preferences) throws IOException {
        ObjectNode rootNode = _objectMapper.valueToTree(preferences);
        rootNode.retain(MACHINE_PROPERTIES);
        rootNode.put("version", _version.toString());
        _objectMapper.writeValue(writer, rootNode);
    }
}
