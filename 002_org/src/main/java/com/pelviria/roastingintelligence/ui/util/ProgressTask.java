/*
 * Runs background work while an indeterminate progress dialog, owned by the given stage, shows a
 * Cancel button; subclasses supply the work itself through Task's call method. The JavaFX task
 * lifecycle drives it: when scheduled the dialog is centred and shown, when running the optional
 * animation plays, and when done both are stopped, while the outcome callbacks only log.
 */
package com.pelviria.roastingintelligence.ui.util;

import com.pelviria.roastingintelligence.ui.JavaFxController;
import com.pelviria.roastingintelligence.ui.JavaFxUtil;

import javafx.animation.Animation;
import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ProgressBar;
import javafx.stage.Stage;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.util.Messages;

public abstract class ProgressTask<T> extends Task<T> {

    private final Log log = LogFactory.getLog(getClass());

    private final Stage stage;

    private final Animation animation;

    private final Alert alert;

    public ProgressTask(Stage stage) {
        this(stage, null);
    }

    public ProgressTask(Stage stage, Animation animation) {
        this.stage = stage;
        this.animation = animation;

        ProgressBar progressBar = new ProgressBar();
        progressBar.setProgress(-1); // indeterminate

        alert = new Alert(Alert.AlertType.NONE);
        alert.initOwner(stage);
        alert.setResizable(false);
        alert.setHeaderText(Messages.m_("Syncing data ..."));
        alert.getDialogPane().setMinWidth(300);
        alert.getDialogPane().getStylesheets().add(JavaFxController.STYLE_SHEET);
        alert.getDialogPane().setContent(progressBar);
        alert.getDialogPane().getButtonTypes().add(ButtonType.CANCEL);
        // Any close of the dialog, the Cancel button included, cancels the task and interrupts its
        // thread; the work stops early only if call checks for cancellation or interruption.
        alert.setOnCloseRequest(e -> cancel(true));
    }

    @Override
    protected void scheduled() {
        JavaFxUtil.center(stage, alert).show();
    }

    @Override
    protected void running() {
        if (animation != null) {
            animation.play();
        }
    }

    @Override
    protected void done() {
        // Unlike the other hooks, done comes from the worker thread rather than the FX thread, so
        // pausing the animation and closing the dialog are posted with runLater.
        if (animation != null) {
            Platform.runLater(animation::pause);
        }

        Platform.runLater(alert::close);
    }

    @Override
    protected void succeeded() {
        log.info("Task completed successfully");
    }

    @Override
    protected void cancelled() {
        log.info("Task cancelled");
    }

    @Override
    protected void failed() {
        // Debug logging keeps the full stack trace; at info level only the exception message is
        // written.
        if (log.isDebugEnabled()) {
            log.debug("Task failed", getException());
        } else if (log.isInfoEnabled()) {
            log.info("Task failed: " + getException().getMessage());
        }
    }
}
