/*
 * Keeps roasts in two directories: getFile picks the sent directory for a synced roast and the
 * outbox otherwise, and the file name comes from the start date alone, so the start time to the
 * millisecond is what identifies a roast on disk. Roasts are written with JsonWriter and read with
 * JsonReader, while between-batch logs go through the mapper set up here. load derives the synced
 * flag from the directory a file sits in, and move sets the flag once the file has reached the
 * sent directory, so the flag and the location of the file agree.
 */
package org.pelviria.roastingintelligence.service.impl;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.ser.impl.SimpleFilterProvider;

import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.Defaults;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.UnsavedBetweenBatchLog;
import org.pelviria.roastingintelligence.remote.Version;
import org.pelviria.roastingintelligence.service.RoastPersister;
import org.pelviria.roastingintelligence.util.RoastFilters;

/**
 * Keeps roasts as JSON files named after their start date, yyyyMMdd_HHmmss_SSS.json. Roasts not
 * yet uploaded stay in the outbox; uploaded (synced) roasts live in the sent directory. Between
 * batch logs wait in the outbox as bbl_yyyyMMdd_HHmmss_SSS.json, named after the previous batch.
 */
public class FilePersister implements RoastPersister {

    private static final Log _log = LogFactory.getLog(FilePersister.class);

    private static final String DATE_PATTERN = "yyyyMMdd_HHmmss_SSS";
    private static final String SUFFIX = ".json";
    private static final String BETWEEN_BATCH_LOG_PREFIX = "bbl_";

    private final Version _version;
    private final File _outboxDirectory;
    private final File _sentDirectory;
    /**
     * Used only for between-batch logs; roasts go through JsonWriter and JsonReader.
     */
    private final ObjectMapper _objectMapper;

    public FilePersister(Version version, File outboxDirectory, File sentDirectory) {
        _version = version;
        _outboxDirectory = outboxDirectory;
        _sentDirectory = sentDirectory;

        _objectMapper = new ObjectMapper();
        _objectMapper.enable(SerializationFeature.INDENT_OUTPUT);
        // Files that carry properties this class does not know still load.
        _objectMapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        // A filter id named in the annotations but not registered here is written without
        // filtering instead of failing.
        _objectMapper.setFilterProvider(new SimpleFilterProvider().setFailOnUnknownId(false));
    }

    private static String getFileName(Date date) {
        // SimpleDateFormat is not thread-safe, so each call makes its own; it formats in the
        // default time zone of the JVM.
        return new SimpleDateFormat(DATE_PATTERN).format(date) + SUFFIX;
    }

    private File getFile(Roast roast) {
        // The directory follows the synced flag, so a roast saved after it was synced is written
        // into the sent directory.
        return new File(roast.isSynced() ? _sentDirectory : _outboxDirectory, getFileName(roast.getStartDate()));
    }

    private void write(File file, Roast roast) throws IOException {
        new JsonWriter(_version).write(new FileWriter(file, Defaults.CHARSET), roast);
    }

    @Override
    public File saveNew(Roast roast) throws IOException {
        // Same target as save; a file already there under that name is overwritten.
        File file = getFile(roast);
        write(file, roast);
        return file;
    }

    @Override
    public void save(Roast roast) throws IOException {
        write(getFile(roast), roast);
    }

    /**
     * Roasts read from the sent directory are synced, those of the outbox not.
     */
    @Override
    public Roast load(File file) throws IOException {
        Roast roast = new JsonReader().read(new FileReader(file, Defaults.CHARSET));
        // The check uses File.equals, which compares the paths as written, so a file reached
        // through a different path to the sent directory counts as outbox.
        roast.setSynced(file.getParentFile().equals(_sentDirectory));
        return roast;
    }

    @Override
    public void move(Roast roast) throws IOException {
        // The source is always the outbox file, whatever the current flag. Files.move throws on
        // failure, so the flag is set only after a successful move, and an older copy in the sent
        // directory is replaced.
        File outboxFile = new File(_outboxDirectory, getFileName(roast.getStartDate()));
        File sentFile = new File(_sentDirectory, outboxFile.getName());
        Files.move(outboxFile.toPath(), sentFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        roast.setSynced(true);
    }

    /**
     * Drops the curves of an uploaded roast; the server keeps them. False if the roast is not
     * synced or has no curves.
     */
    @Override
    public boolean compact(Roast roast) throws IOException {
        if (!roast.isSynced() || roast.getCurves().isEmpty()) {
            return false;
        }
        // The curves are cleared on the roast object itself, so the caller's roast in memory loses
        // them too.
        roast.getCurves().clear();
        save(roast);
        return true;
    }

    @Override
    public File[] getFilesToUpload(FileFilter filter) {
        // listFiles gives null when the outbox is missing or cannot be read, and that case becomes
        // an empty array.
        File[] files = _outboxDirectory.listFiles(filter);
        if (files == null) {
            return new File[0];
        }
        // The names start with the date, so name order is age order.
        Arrays.sort(files);
        return files;
    }

    /**
     * A file that cannot be read gives a roast with only its start date (from the file name),
     * which is shown as a loading error.
     */
    @Override
    public List<Roast> loadRecentRoasts(int maxCount) throws IOException {
        List<File> files = new ArrayList<>();
        // Both directories are scanned; the contains check drops a File that is already listed,
        // which can only happen when the two directories have the same path.
        for (File directory : new File[] {_outboxDirectory, _sentDirectory}) {
            File[] roastFiles = directory.listFiles(RoastFilters.FILE_FILTER);
            if (roastFiles != null) {
                for (File roastFile : roastFiles) {
                    if (!files.contains(roastFile)) {
                        files.add(roastFile);
                    }
                }
            }
        }
        // newest first, by the start date in the name
        Collections.sort(files, (f1, f2) -> f2.getName().compareTo(f1.getName()));

        List<Roast> roasts = new ArrayList<>();
        // Only the newest maxCount files are opened. A larger maxCount is cut to the number of
        // files, and a negative one makes subList throw.
        for (File file : files.subList(0, Math.min(maxCount, files.size()))) {
            try {
                roasts.add(load(file));
            } catch (Exception ex) {
                _log.error("Error loading roast file " + file.getAbsolutePath(), ex);
                try {
                    Roast roast = new Roast();
                    // parse reads the date at the start of the name and ignores the rest, so the
                    // .json suffix does not stop it; a name that does not start with the date is
                    // logged, and that file is left out of the list.
                    roast.setStartDate(new SimpleDateFormat(DATE_PATTERN).parse(file.getName()));
                    roast.setSynced(file.getParentFile().equals(_sentDirectory));
                    roasts.add(roast);
                } catch (ParseException pex) {
                    _log.error("Error reading date of " + file.getName(), pex);
                }
            }
        }
        return roasts;
    }

    @Override
    public void saveBetweenBatchLog(UnsavedBetweenBatchLog betweenBatchLog) throws IOException {
        // A second log for the same previous batch overwrites the first one.
        File file = new File(_outboxDirectory, BETWEEN_BATCH_LOG_PREFIX + getFileName(betweenBatchLog.getPreviousBatchDate()));
        _objectMapper.writeValue(new FileWriter(file, Defaults.CHARSET), betweenBatchLog);
    }

    @Override
    public UnsavedBetweenBatchLog loadBetweenBatchLog(File file) throws IOException {
        return _objectMapper.readValue(new FileReader(file, Defaults.CHARSET), UnsavedBetweenBatchLog.class);
    }
}
