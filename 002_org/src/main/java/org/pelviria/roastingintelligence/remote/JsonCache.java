/*
 * Persists the application model as indented JSON in one file, cache.json, inside a cache
 * directory, and reads it back into an existing model. The public load and save take an AppModel
 * and delegate to package-level overloads keyed by name. Those overloads open file streams and
 * pass them to the stream-level methods that do the Jackson work. Loading updates the given object
 * in place rather than building a new one, and a missing file leaves the object unchanged. Errors
 * stop at the public methods, which log them instead of throwing.
 */
package org.pelviria.roastingintelligence.remote;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.ser.impl.SimpleBeanPropertyFilter;
import com.fasterxml.jackson.databind.ser.impl.SimpleFilterProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.AppModel;

public class JsonCache {

    private static final Log _log = LogFactory.getLog(JsonCache.class);

    private static final String CACHE_NAME = "cache";

    private final File _cacheDir;

    private final ObjectMapper _objectMapper;

    public JsonCache(File cacheDir) {
        _cacheDir = cacheDir;
        // The directory is created at construction so that a first save finds it; mkdirs reports
        // failure only through its return value, which is ignored here.
        _cacheDir.mkdirs();

        _objectMapper = new ObjectMapper();
        // This mapper-level provider does not fail on filter ids that have no registered filter,
        // so beans that carry a filter id can still be handled when no per-call provider supplies
        // one.
        _objectMapper.setFilters(new SimpleFilterProvider().setFailOnUnknownId(false));
        _objectMapper.enable(SerializationFeature.INDENT_OUTPUT);
    }

    private File createCacheFile(String name) {
        return new File(_cacheDir, name + ".json");
    }

    <T> T load(InputStream inputStream, T object) throws IOException {
        // readerForUpdating writes the parsed properties into the passed object, so fields absent
        // from the JSON keep their current values and the same instance is returned.
        ObjectReader reader = _objectMapper.readerForUpdating(object);

        return reader.readValue(inputStream);
    }

    <T> void load(String name, T object) throws IOException {
        File cacheFile = createCacheFile(name);

        // A missing cache file is not an error: the object is simply left as it was.
        if (cacheFile.exists()) {
            try {
                load(new FileInputStream(cacheFile), object);
            } catch (Exception ex) {
                // IOExceptions pass through unchanged; any other failure is wrapped, so callers
                // deal with one checked type.
                if (ex instanceof IOException) {
                    throw (IOException)ex;
                }

                throw new IOException("Error loading cache file", ex);
            }
        }
    }

    public void load(AppModel appModel) {
        try {
            load(CACHE_NAME, appModel);
        }
        catch (IOException ex) {
            _log.error("Error loading cache", ex);
        }
    }

    <T> void save(OutputStream outputStream, T object) throws IOException {
        // A fresh provider is built on each call: beans with filter id "appModel" have only the
        // nine listed properties written, and beans with id "roast" have every property written.
        SimpleFilterProvider filterProvider = new SimpleFilterProvider();
        filterProvider.addFilter("appModel", SimpleBeanPropertyFilter.filterOutAllExcept(
            "machines", "profiles", "lots", "workers",
            "references", "goals", "checks", "analyses", "betweenBatchLogs"));
        filterProvider.addFilter("roast", SimpleBeanPropertyFilter.serializeAllExcept());

        _objectMapper.writer(filterProvider).writeValue(outputStream, object);
    }

    void save(String name, Object object) throws IOException {
        try {
            // Recreates the directory in case it was removed after construction.
            _cacheDir.mkdirs();
            File cacheFile = createCacheFile(name);
            save(new FileOutputStream(cacheFile), object);
        }
        catch (Exception ex) {
            if (ex instanceof IOException) {
                throw (IOException)ex;
            }

            throw new IOException("Error saving cache file", ex);
        }
    }

    public void save(AppModel appModel) {
        try {
            save(CACHE_NAME, appModel);
        }
        catch (Exception ex) {
            // Catches every Exception, not only IOException, so a failed save never reaches the
            // caller.
            _log.error("Error saving cache", ex);
        }
    }

    public void clear() {
        // Only cache.json is removed; other files in the directory are left alone.
        File cacheFile = createCacheFile(CACHE_NAME);

        if (cacheFile.exists())
            cacheFile.delete();
    }

}
