package com.pelviria.roastingintelligence.ui.util;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import javafx.stage.Stage;

/**
 * Shows the progress dialog of ProgressTask until the future completes. The task's value is the
 * future's result; a failed future fails the task with the future's own exception.
 */
public class ProgressMonitor<T> extends ProgressTask<T> {

    private final CompletableFuture<T> future;

    public ProgressMonitor(Stage stage, CompletableFuture<T> future) {
        super(stage);
        this.future = future;
    }

    @Override
    protected T call() throws Exception {
        try {
            return future.get();
        } catch (ExecutionException ex) {
            if (ex.getCause() instanceof Exception) {
                throw (Exception) ex.getCause();
            }
            throw ex;
        }
    }
}
