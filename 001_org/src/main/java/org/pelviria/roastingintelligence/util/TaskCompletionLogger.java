package org.pelviria.roastingintelligence.util;

import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A daemon thread that takes every finished task from a completion service and logs the failure
 * of those that threw. It ends when interrupted.
 */
public class TaskCompletionLogger extends Thread {

    private static final Log _log = LogFactory.getLog(TaskCompletionLogger.class);

    private final CompletionService<?> _completionService;

    public TaskCompletionLogger(CompletionService<?> completionService) {
        super("TaskCompletionLogger");
        setDaemon(true);
        _completionService = completionService;
    }

    @Override
    public void run() {
        while (!isInterrupted()) {
            try {
                _completionService.take().get();
            } catch (InterruptedException ex) {
                return;
            } catch (ExecutionException ex) {
                _log.error("Task failed", ex.getCause());
            } catch (Exception ex) {
                _log.error("Task failed", ex);
            }
        }
    }
}
