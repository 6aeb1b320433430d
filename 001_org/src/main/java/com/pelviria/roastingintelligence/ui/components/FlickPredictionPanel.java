package com.pelviria.roastingintelligence.ui.components;

import static com.pelviria.roastingintelligence.ui.JavaFxUtil.loadComponent;
import static org.pelviria.roastingintelligence.util.Messages.m_;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.stage.WindowEvent;

import org.controlsfx.control.PopOver;
import org.pelviria.roastingintelligence.listener.FlickPredictionValueListener;
import org.pelviria.roastingintelligence.util.Messages;

/**
 * Banner that reacts when the flick prediction crosses 0.5 in either direction. It expands on each
 * change and collapses to a short label COLLAPSE_TIME seconds later.
 */
public class FlickPredictionPanel extends HBox implements FlickPredictionValueListener {

    private static final int COLLAPSE_TIME = 30;

    @FXML
    private HBox flickPredictionMessage;
    @FXML
    private Button dismissButton;
    @FXML
    private Button expandButton;
    @FXML
    private Button infoButton;
    @FXML
    private Label flickTendencyLabel;
    @FXML
    private Region flickTendencyIcon;

    @FXML
    private Region leftOffset;
    @FXML
    private Region topOffset;

    private final DoubleProperty flickPrediction = new SimpleDoubleProperty(0.0);
    // True if the flick prediction is at least 0.5
    private final SimpleBooleanProperty flickTendency = new SimpleBooleanProperty(false);
    private final SimpleBooleanProperty flickTendencyReverted = new SimpleBooleanProperty(false);
    /**
     * Starts dismissed, so the panel stays hidden until the first tendency change.
     */
    private final SimpleBooleanProperty dismissed = new SimpleBooleanProperty(true);
    private final SimpleBooleanProperty enabledProperty = new SimpleBooleanProperty(true);
    private final SimpleBooleanProperty collapsed = new SimpleBooleanProperty(false);

    /**
     * One thread that only waits out the collapse delay; the actual state change is handed back to
     * the FX thread.
     */
    private final ScheduledThreadPoolExecutor scheduler = new ScheduledThreadPoolExecutor(1);
    private ScheduledFuture<?> collapseFuture;

    private PopOver popOver;

    /**
     * Kept as a field so the same instance can be detached from a popover that is being replaced.
     * When the popover hides, the panel expands and the collapse timer restarts.
     */
    private final EventHandler<WindowEvent> onHiddenHandler = event -> expand();

    public FlickPredictionPanel() {
        loadComponent(this);

        // Cancelled collapse tasks leave the queue at once instead of waiting there until their
        // delay runs out.
        this.scheduler.setRemoveOnCancelPolicy(true);

        // Shown only while enabled and either the tendency just changed or the user has not
        // dismissed it.
        this.visibleProperty().bind(enabledProperty.and(flickTendencyReverted.or(dismissed.not())));

        this.flickTendency.bind(flickPrediction.greaterThanOrEqualTo(0.5));

        flickTendency.addListener((observable, oldValue, newValue) -> {
            // A change across 0.5 clears any earlier dismissal and switches between warning and
            // success styling.
            if ((!oldValue && newValue) || (oldValue && !newValue)) {
                this.flickTendencyReverted.set(true);
                this.dismissed.set(false);

                // The icon loses all its style classes, but the message drops only the
                // flick-color-- ones, so its other classes stay.
                this.flickTendencyIcon.getStyleClass().clear();
                this.flickTendencyIcon.getStyleClass().add(newValue ? "icon--warning" : "icon--success");
                this.flickPredictionMessage.getStyleClass().removeIf(s -> s.startsWith("flick-color--"));
                this.flickPredictionMessage.getStyleClass().add(newValue ? "flick-color--warning" : "flick-color--success");
                // An open popover is rebuilt with the new text instead of expanding. Closing it
                // later expands through onHiddenHandler.
                if (this.popOver != null && this.popOver.isShowing()) {
                    // Refresh the tooltip contents
                    showTooltip();
                } else {
                    // Expand the panel
                    expand();
                }
            } else {
                this.flickTendencyReverted.set(false);
            }
        });

        // While collapsed only the short word is shown, whatever the tendency.
        this.flickTendencyLabel.textProperty().bind(Bindings.createStringBinding(() -> {
            if (collapsed.get()) {
                return Messages.m_("Flick");
            } else {
                if (flickTendency.get()) {
                    return Messages.m_("Flick possibility detected");
                } else {
                    return Messages.m_("Flick possibility avoided");
                }
            }
        }, flickTendency, collapsed));

        // Clears both flags that keep the panel visible, so it stays hidden until the next
        // tendency change.
        this.dismissButton.setOnAction(event -> {
            this.dismissed.set(true);
            this.flickTendencyReverted.set(false);
        });

        this.expandButton.setOnAction(event -> expand());

        this.infoButton.setOnAction(event -> {
            if (this.popOver != null && this.popOver.isShowing()) {
                this.popOver.hide();
            } else {
                showTooltip();
            }
        });

        this.dismissButton.visibleProperty().bind(collapsed.not());
        this.dismissButton.managedProperty().bind(collapsed.not());
        this.expandButton.visibleProperty().bind(collapsed);
        this.expandButton.managedProperty().bind(collapsed);
        this.infoButton.visibleProperty().bind(collapsed.not());
        this.infoButton.managedProperty().bind(collapsed.not());
    }

    /**
     * Cancels any pending collapse so the panel stays expanded while the popover is open; hiding
     * the popover restarts the timer.
     */
    private void showTooltip() {
        if (this.collapseFuture != null) {
            this.collapseFuture.cancel(true);
        }

        final HintBox hintBox;
        if (flickTendency.get()) {
            hintBox = new HintBox(m_("A flick can be influenced by gas management around the first crack event."), m_("For more information about the Flick, follow the manual’s link in Preferences > General > Smart Predictions."));
        } else {
            hintBox = new HintBox(m_("The possible flick has been avoided"), m_("If a new flick possibility is detected, Roasting Intelligence will let you know."));
        }
        hintBox.setFocusTraversable(false);

        // Detach the handler before hiding the old popover. Otherwise its hide would call expand()
        // and start a collapse timer while the new popover is showing.
        if (this.popOver != null) {
            this.popOver.removeEventHandler(WindowEvent.WINDOW_HIDDEN, onHiddenHandler);
            this.popOver.hide();
        }

        this.popOver = new PopOver(hintBox);
        this.popOver.setStyle("-fx-background-color: -fx-color-white;");
        this.popOver.setArrowLocation(PopOver.ArrowLocation.TOP_LEFT);
        this.popOver.setAutoFix(true);
        this.popOver.addEventHandler(WindowEvent.WINDOW_HIDDEN, onHiddenHandler);

        // Offset is minus half the height difference. For example, a 40 px message and a 20 px
        // icon give -10.
        this.popOver.show(this.flickTendencyIcon, (this.flickPredictionMessage.getHeight() - this.flickTendencyIcon.getHeight()) / -2);
    }

    /**
     * Each call cancels the previous timer, so the panel collapses COLLAPSE_TIME seconds after the
     * latest expand.
     */
    private void expand() {
        this.collapsed.set(false);
        if (this.collapseFuture != null) {
            this.collapseFuture.cancel(true);
        }
        // The timer thread only posts to the FX thread, because the collapsed flag drives bound
        // controls.
        this.collapseFuture = this.scheduler.schedule(() -> Platform.runLater(() -> this.collapsed.set(true)), COLLAPSE_TIME, TimeUnit.SECONDS);
    }

    public Button getDismissButton() {
        return dismissButton;
    }

    public HBox getFlickPredictionMessage() {
        return flickPredictionMessage;
    }

    public Label getFlickTendencyLabel() {
        return flickTendencyLabel;
    }

    public Region getFlickTendencyIcon() {
        return flickTendencyIcon;
    }

    public Region getLeftOffset() {
        return leftOffset;
    }

    public Region getTopOffset() {
        return topOffset;
    }

    @Override
    public void prediction(double value) {
        // Predictions may arrive on any thread; setting the value on the FX thread keeps the
        // bindings and the listener there.
        Platform.runLater(() -> this.flickPrediction.set(value));
    }

    public BooleanProperty getEnabledProperty() {
        return this.enabledProperty;
    }
}
