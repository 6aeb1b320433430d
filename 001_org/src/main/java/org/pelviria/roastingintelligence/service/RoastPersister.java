package org.pelviria.roastingintelligence.service;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.List;

import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.UnsavedBetweenBatchLog;

/**
 * Local store of finished roasts and between-batch logs. Roasts wait in the outbox until they
 * are uploaded and are then moved to the sent directory.
 */
public interface RoastPersister {

    /**
     * Saves a roast not stored before and returns its file.
     */
    File saveNew(Roast roast) throws IOException;

    /**
     * Writes a roast over its existing file.
     */
    void save(Roast roast) throws IOException;

    Roast load(File file) throws IOException;

    /**
     * Moves an uploaded roast from the outbox to the sent directory.
     */
    void move(Roast roast) throws IOException;

    /**
     * Shrinks the stored file of an uploaded roast. True if the file was rewritten.
     */
    boolean compact(Roast roast) throws IOException;

    /**
     * Outbox files accepted by the filter, oldest first.
     */
    File[] getFilesToUpload(FileFilter filter);

    /**
     * The newest roasts, newest first, at most maxCount.
     */
    List<Roast> loadRecentRoasts(int maxCount) throws IOException;

    void saveBetweenBatchLog(UnsavedBetweenBatchLog betweenBatchLog) throws IOException;

    UnsavedBetweenBatchLog loadBetweenBatchLog(File file) throws IOException;
}
