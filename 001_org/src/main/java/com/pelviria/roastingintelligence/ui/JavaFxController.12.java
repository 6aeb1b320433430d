package com.pelviria.roastingintelligence.ui;
import com.pelviria.roastingintelligence.ui.components.ButtonBarWindow;
import com.pelviria.roastingintelligence.ui.components.ProductionEditor;
import com.pelviria.roastingintelligence.ui.components.ProductionErrorLabel;
import com.pelviria.roastingintelligence.ui.components.ProductionLabel;
import com.pelviria.roastingintelligence.ui.components.RoastInfoPanel;
import com.pelviria.roastingintelligence.ui.layout.MainPanelController;
import com.pelviria.roastingintelligence.ui.util.ProgressMonitor;
import com.pelviria.roastingintelligence.ui.util.ProgressTask;
import com.pelviria.roastingintelligence.ui.util.Svgs;
import java.io.IOException;
import java.util.Date;
import java.util.Observer;
import java.util.concurrent.CompletableFuture;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ListCell;
import javafx.scene.control.MenuItem;
import javafx.scene.input.TouchEvent;
import javafx.stage.Stage;
import javafx.util.Duration;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.ApplicationController;
import org.pelviria.roastingintelligence.RoastingIntelligenceApp;
import org.pelviria.roastingintelligence.RoastingManager;
import org.pelviria.roastingintelligence.RoastingModel;
import org.pelviria.roastingintelligence.listener.CsarDataListener;
import org.pelviria.roastingintelligence.listener.RoastingListener;
import org.pelviria.roastingintelligence.listener.SettingsListener;
import org.pelviria.roastingintelligence.measurement.MeasurementListener;
import org.pelviria.roastingintelligence.model.AutoStartListener;
import org.pelviria.roastingintelligence.model.LotConsistencyCheck;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.Profile;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.RoastingAnalyzerListener;
import org.pelviria.roastingintelligence.model.RoastingComment;
import org.pelviria.roastingintelligence.model.Scheduled;
import org.pelviria.roastingintelligence.model.TrackingListener;
import org.pelviria.roastingintelligence.model.WorkerTask;
import org.pelviria.roastingintelligence.remote.CsarConnection;

import static org.pelviria.roastingintelligence.util.Messages.m_;

public class JavaFxController implements ApplicationController, MeasurementListener, CsarDataListener, RoastingListener,
        RoastingAnalyzerListener, SettingsListener, Observer, AutoStartListener, TrackingListener {
    private final Log log = LogFactory.getLog(JavaFxController.class);

    private final RoastingIntelligenceApp application;
    private final JavaFxApplicationState state = new JavaFxApplicationState();
    private final AppModel appModel;
    private final RoastingManager roastingManager;
    private final CsarConnection connection;
    private volatile RoastingModel roastingModel;

    private MainPanelController mainPanelController;
    private final ProductionEditor productionEditor = new ProductionEditor();
    private ButtonBarWindow roastInfoWindow;
    private final RoastInfoPanel roastInfoPanel = new RoastInfoPanel();

    // adds the comment at the time the given temperature is reached, if it can be determined
    private void addTimedComment(Measure commentTemp, RoastingComment comment, ActionEvent event) {
        ((Node) event.getSource()).setDisable(true);
        // The time lookup needs both the turning point and a target temperature. Otherwise, or
        // when no time is found, the comment keeps its own time.
        if (this.roastingModel.getTurningPoint() != null && commentTemp != null) {
            Long timeForTemp = this.roastingModel.getTimeForTemp(comment.getTime(), commentTemp.getAmount());
            if (timeForTemp != null) {
                // A new comment is built so the given comment is not changed and can be used
                // again.
                this.roastingModel.addComment(new RoastingComment(timeForTemp, comment.getEvent(),
                        comment.getText()));
                return;
            }
        }
        // A copy is added so the model never shares the given comment instance.
        this.roastingModel.addComment(comment.clone());
    }

    /**
     * Two-click stop. The first click starts a countdown, and a second click within it performs
     * the stop.
     */
    private class ConfirmStopHandler implements EventHandler<javafx.event.ActionEvent> {
        private final EventHandler<ActionEvent> delegate;
        private javafx.animation.Animation animation;
        private String text;
        private Date stopDate;

        ConfirmStopHandler(javafx.event.EventHandler<javafx.event.ActionEvent> delegate) {
            this.delegate = delegate;
        }

        /**
         * Acts only while a countdown is running. Stopping the animation keeps its last keyframe
         * from firing later, and clearing it makes the next click a first click again.
         */
        public void reset(javafx.scene.control.Button button) {
            if (animation != null) {
                animation.stop();
                animation = null;
                button.setText(text);
                button.setStyle(null);
            }
        }

        @Override
        public void handle(javafx.event.ActionEvent event) {
            javafx.scene.control.Button button = (javafx.scene.control.Button) event.getSource();

            if (animation == null) {
                // The end date is read on the first click, so a confirmation up to about three
                // seconds later can set it back and the roast does not end later than the first
                // press.
                stopDate = roastingModel.getCurrentEndDate();
                // The label is saved before the countdown overwrites it, so reset can restore it.
                text = button.getText();
                /* set to warning color during the three seconds delay */
                button.setStyle("-fx-text-fill: -fx-color-white; -fx-background-color: -fx-color-warning;");
                // Keyframes play in sequence: "Confirm in 3" after 1 ms, "2" at 1 s, "1" at 2 s,
                // then reset at 3 s. A second click is only treated as a confirmation inside this
                // three-second window.
                animation = new javafx.animation.SequentialTransition(new javafx.animation.Timeline(
                        new javafx.animation.KeyFrame(Duration.ONE, e -> button.setText(m_("Confirm in {0}", 3)),
                                new javafx.animation.KeyValue[]{})),
                        new javafx.animation.Timeline(
                                new javafx.animation.KeyFrame(Duration.seconds(1), e -> button.setText(m_("Confirm in {0}", 2)),
                                        new javafx.animation.KeyValue[]{})),
                        new javafx.animation.Timeline(
                                new javafx.animation.KeyFrame(Duration.seconds(1), e -> button.setText(m_("Confirm in {0}", 1)),
                                        new javafx.animation.KeyValue[]{})),
                        new javafx.animation.Timeline(
                                new javafx.animation.KeyFrame(Duration.seconds(1), e -> reset(button),
                                        new javafx.animation.KeyValue[]{})));
                animation.play();
            } else {
                // The button is reset before the delegate runs, so it is back in its normal state
                // whatever the delegate does.
                reset(button);
                // restore the end date taken on the first click
                roastingModel.setEndDate(stopDate);
                delegate.handle(event);
            }
        }

    }

    /**
     * Registered as a scene event filter. The first touch of any kind sets the flag, and the
     * filter then removes itself, so it runs once.
     */
    private class TouchScreenDetector implements EventHandler<javafx.scene.input.TouchEvent> {
        private final javafx.scene.Scene scene;

        TouchScreenDetector(Scene scene) {
            this.scene = scene;
        }

        @Override
        public void handle(TouchEvent event) {
            JavaFxUtil.setTouchScreenDetected(true);
            // now remove this event filter again
            scene.removeEventFilter(TouchEvent.ANY, this);
        }
    }

    /**
     * One cell type renders roasts, scheduled batches and empty rows. There is a single editor
     * instance, so at most one cell shows it at a time.
     */
    public class ProductionListCell extends ListCell<Object> {

        private final ProductionLabel productionLabel = new ProductionLabel();

        ProductionListCell() {
            setPrefWidth(0);
            productionLabel.wrapTextProperty().bind(selectedProperty());
            // While the editor is visible, every cell not hosting it is disabled, so only the
            // batch being edited stays interactive.
            disableProperty()
                    .bind(productionEditor.visibleProperty().and(productionLabel.getUpdatePanel().centerProperty().isNull()));
        }

        /**
         * Editor callback. The outer update runs on the calling thread, and the UI changes are
         * queued to the FX thread.
         */
        private void updateFinalValues(Roast roast) {
            JavaFxController.this.updateFinalValues(roast);
            Platform.runLater(() -> {
                productionLabel.updateRoastData(roast);
                cancelEditing();
                mainPanelController.getProductionList().refresh();
                updateRoastInfo(roast);
            });
        }

        /**
         * Does nothing unless the info window is showing. It refreshes the window for the same lot
         * id tag and otherwise sends the window to the back.
         */
        private void updateRoastInfo(Roast roast) {
            if (roastInfoWindow.isShowing()) {
                if (roast.getLot().getIdTag().equals(roastInfoPanel.getIdTag())) {
                    showRoastInfo(roast);
                } else {
                    Platform.runLater(() -> roastInfoWindow.toBack());
                }
            }
        }

        /**
         * Unsynced roasts cannot be edited. Because the editor is shared, unsaved changes block
         * opening another batch: the list scrolls back to the edited roast and asks to save or
         * discard.
         */
        private void startEditing(Roast roast) {
            if (!roast.isSynced()) {
                return;
            }

            if (productionEditor.isDirty()) {
                mainPanelController.getProductionList().scrollTo(productionEditor.getRoast());
                productionEditor.getUpdateLabel().setText(m_("Discard or save changes to close the batch!"));
                return;
            }

            productionLabel.getStyleClass().add("production-label--editing");
            productionLabel.getUpdatePanel().setCenter(productionEditor);
            productionEditor.startEditing(roast, appModel, this::updateFinalValues);

            productionEditor.getCancelButton().setOnAction((e) -> {
                cancelEditing();
                mainPanelController.getProductionList().refresh();
            });

            // A refresh makes the other cells re-evaluate their editor placement and disabled
            // state.
            mainPanelController.getProductionList().refresh();
        }

        private void cancelEditing() {
            productionLabel.getStyleClass().remove("production-label--editing");
            productionEditor.cancel();
        }

        /**
         * Cells are reused for different items, so the click handler and "production-label--"
         * state classes from the previous item are cleared first.
         */
        @Override
        protected void updateItem(Object item, boolean empty) {
            super.updateItem(item, empty);

            setOnMouseClicked(null);
            productionLabel.getStyleClass().removeIf(s -> s.startsWith("production-label--"));

            if (item instanceof Roast) {
                Roast roast = (Roast) item;
                setOnMouseClicked((e) -> {
                    if (e.getClickCount() == 2) {
                        startEditing(roast);
                    }
                });
                // A missing start weight is treated as a failed load. The message names the file
                // from the start date in the pattern yyyyMMdd_HHmmss_SSS.json.
                if (roast.getStartWeight() == null) {
                    setGraphic(new ProductionErrorLabel(
                            m_("Error loading file {0}", String.format("%1$tY%1$tm%1$td_%1$tH%1$tM%1$tS_%1$tL.json", roast.getStartDate()))));
                } else {

                    // -1 for both counts means the lot has no consistency check.
                    int goalCount = -1;
                    int errorCount = -1;
                    LotConsistencyCheck check = appModel.getChecks().get(roast.getLot().getId());
                    if (check != null) {
                        goalCount = check.getCheckCount();
                        errorCount = check.getAlerts().size();
                    }

                    productionLabel.init(roast, goalCount, errorCount, appModel);

                    MenuItem editButton = new MenuItem(m_("Edit batch"));
                    editButton.setGraphic(Svgs.createSvgPath("M5.23077 15.0769L4 20L8.92308 18.7692L17.5385 10.1538L13.8462 6.46154L5.23077 15.0769ZM16.3077 4L15.0769 5.23077L18.7692 8.92308L20 7.69231L16.3077 4Z"));
                    editButton.setOnAction((e) -> {
                        startEditing(roast);
                    });
                    productionLabel.getContextMenu().getItems().add(editButton);

                    MenuItem markAsReferenceMenuItem = new MenuItem(m_("Mark as reference"));
                    markAsReferenceMenuItem.setGraphic(Svgs.createSvgPath("m8 .39 2.472 5.01L16 6.202l-4 3.899.944 5.505L8 13.008l-4.944 2.599L4 10.102l-4-3.9L5.528 5.4 8 .39Z"));
                    markAsReferenceMenuItem.setOnAction((e) -> {
                                // Runs on the roast manager's executor instead of the FX thread.
                                // The date is taken before the remote call, and the roast is only
                                // changed after markReference returns, so a failing call leaves it
                                // unmarked.
                                roastingManager.getExecutor().submit(new ProgressTask<Void>(application.getStage()) {
                                    @Override
                                    protected Void call() throws Exception {
                                        Date markDate = new Date();
                                        connection.markReference(roast.getProfile(), roast.getLot().getId());
                                        roast.setMarkedAsReferenceDate(markDate);
                                        try {
                                            appModel.persistRoast(roast);
                                        } catch (IOException e) {
                                            // Wrapping the IOException fails the task, so failed()
                                            // logs the error and shows an alert.
                                            throw new RuntimeException("Error persisting roast", e);
                                        }
                                        return null;
                                    }

                                    @Override
                                    protected void succeeded() {
                                        updateRoastInfo(roast);
                                        syncData();
                                    }

                                    @Override
                                    protected void failed() {
                                        log.error("Error marking reference", getException());
                                        JavaFxUtil.showAlert(Alert.AlertType.ERROR, application.getStage(), m_("Error"), m_("Error marking reference:") + " " + getException().getMessage());
                                    }
                                });
                            }
                    );
                    productionLabel.getContextMenu().getItems().add(markAsReferenceMenuItem);

                    MenuItem printButton = new MenuItem("Print roast label");
                    printButton.setGraphic(Svgs.createSvgPath("M17 8V4H7V8H4V15H7V20H17V15H20V8H17ZM15 6V8H9V6H15ZM15 18H9V13H15V18ZM18 11H17V10H18V11Z"));

                    printButton.setOnAction((e) -> printRoastsCustom(roast));
                    productionLabel.getContextMenu().getItems().add(printButton);


                    MenuItem printButtonLegacy = new MenuItem(m_("Print roast label (legacy)"));
                    printButtonLegacy.setGraphic(Svgs.createSvgPath("M17 8V4H7V8H4V15H7V20H17V15H20V8H17ZM15 6V8H9V6H15ZM15 18H9V13H15V18ZM18 11H17V10H18V11Z"));
                    printButtonLegacy.setOnAction((e) -> printRoastLegacy(roast));
                    productionLabel.getContextMenu().getItems().add(printButtonLegacy);

                    MenuItem editOnlineButton = new MenuItem(m_("Open in browser"));
                    editOnlineButton.setGraphic(Svgs.createSvgPath("M17 17H7V7H11V5H7C5.9 5 5 5.9 5 7V17C5 18.1 5.9 19 7 19H17C18.1 19 19 18.1 19 17V13H17V17ZM13.3 5L15.4 7.1L8.8 13.8L10.2 15.2L16.9 8.5L19 10.7V5H13.3Z"));
                    editOnlineButton.setOnAction((e) -> openOnline(roast));
                    productionLabel.getContextMenu().getItems().add(editOnlineButton);

                    MenuItem infoButton = new MenuItem(m_("Show batch info"));
                    infoButton.setGraphic(Svgs.createSvgPath("M12 4C10.4178 4 8.87103 4.46919 7.55544 5.34824C6.23985 6.22729 5.21447 7.47672 4.60897 8.93853C4.00347 10.4003 3.84504 12.0089 4.15372 13.5607C4.4624 15.1126 5.22433 16.538 6.34315 17.6568C7.46197 18.7757 8.88743 19.5376 10.4393 19.8463C11.9911 20.155 13.5997 19.9965 15.0615 19.391C16.5233 18.7855 17.7727 17.7601 18.6518 16.4446C19.5308 15.129 20 13.5822 20 12C20 9.87827 19.1571 7.84344 17.6569 6.34314C16.1566 4.84285 14.1217 4 12 4ZM12.8933 16.1876H11.128V11.1049H12.8933V16.1876ZM12.0107 9.79733C11.8124 9.79733 11.6185 9.73853 11.4536 9.62835C11.2887 9.51818 11.1602 9.36158 11.0843 9.17837C11.0084 8.99516 10.9886 8.79355 11.0273 8.59905C11.066 8.40456 11.1614 8.2259 11.3017 8.08567C11.4419 7.94545 11.6206 7.84995 11.8151 7.81126C12.0096 7.77258 12.2112 7.79243 12.3944 7.86832C12.5776 7.94421 12.7342 8.07273 12.8444 8.23761C12.9545 8.4025 13.0133 8.59636 13.0133 8.79467C13.0133 9.06059 12.9077 9.31562 12.7197 9.50366C12.5316 9.69169 12.2766 9.79733 12.0107 9.79733Z"));
                    infoButton.setOnAction((e) -> showRoastInfo(roast));
                    productionLabel.getContextMenu().getItems().add(infoButton);

                    // The editor is matched to a cell by lot id rather than by cell, because cells
                    // are recycled while scrolling. Any other roast's cell detaches the editor.
                    if (roast.getLot() != null && roast.getLot().getId() != null && productionEditor.getRoast() != null && roast.getLot().getId()
                            .equals(productionEditor.getRoast().getLot().getId())) {
                        // this batch is being edited: show the editor in its cell
                        productionLabel.getStyleClass().add("production-label--editing");
                        productionLabel.getUpdatePanel().setCenter(productionEditor);
                    } else {
                        productionLabel.getUpdatePanel().setCenter(null);
                    }
                    setGraphic(productionLabel);
                }
            } else if (item instanceof Scheduled) {
                Scheduled scheduled = (Scheduled) item;
                Profile profile = appModel.getProfiles().get(scheduled.getProfileId());

                productionLabel.init(scheduled, profile, appModel);
                productionLabel.getUpdatePanel().setCenter(null);
                // The selection follows the scheduled id held in the state, so it updates when the
                // state changes and not only on redraw.
                productionLabel.selectedProperty()
                        .bind(Bindings.createBooleanBinding(() -> state.getScheduled() == scheduled.getId(), state.scheduledProperty()));
                setGraphic(productionLabel);
            } else {
                // Empty rows clear the label and show no graphic, so nothing from a previous item
                // remains.
                productionLabel.resetLabels();
                setGraphic(null);
            }
            setText(null);
        }
    }

    /**
     * Reports a failed task update by logging it and showing an error alert on the application
     * stage.
     */
    private class TaskUpdateMonitor extends ProgressMonitor<java.util.Collection<WorkerTask>> {
        TaskUpdateMonitor(Stage stage, CompletableFuture<java.util.Collection<WorkerTask>> future) {
            super(stage, future);
        }

        @Override
        public void failed() {
            log.error("Error updating tasks", getException());
            JavaFxUtil.showAlert(Alert.AlertType.ERROR, application.getStage(), m_("Error"), m_("Error updating task:") + " " + getException().getMessage());
        }
    }

}
