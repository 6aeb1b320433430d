package com.pelviria.roastingintelligence.ui;

import com.pelviria.roastingintelligence.listener.CurvePredictionListener;
import com.pelviria.roastingintelligence.listener.FirstCrackPredictionListener;
import com.pelviria.roastingintelligence.listener.FlickPredictionListener;
import com.pelviria.roastingintelligence.ui.components.CommentPopup;
import com.pelviria.roastingintelligence.ui.components.FlickPredictionPanel;
import com.pelviria.roastingintelligence.ui.layout.FinishPanel;
import com.pelviria.roastingintelligence.ui.layout.MainPanelController;
import com.pelviria.roastingintelligence.ui.util.PopOverHandler;
import com.pelviria.util.model.Unit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observer;
import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ListView;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.controlsfx.control.PopOver;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.ApplicationController;
import org.pelviria.roastingintelligence.MeasurementHub;
import org.pelviria.roastingintelligence.PreferencesStore;
import org.pelviria.roastingintelligence.RoastingIntelligenceApp;
import org.pelviria.roastingintelligence.RoastingManager;
import org.pelviria.roastingintelligence.RoastingModel;
import org.pelviria.roastingintelligence.listener.CsarDataListener;
import org.pelviria.roastingintelligence.listener.RoastingListener;
import org.pelviria.roastingintelligence.listener.SettingsListener;
import org.pelviria.roastingintelligence.measurement.MeasurementListener;
import org.pelviria.roastingintelligence.measurement.MeasurementReaderWriter;
import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.model.AutoStartListener;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.Profile;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.RoastingAnalyzerListener;
import org.pelviria.roastingintelligence.model.Scheduled;
import org.pelviria.roastingintelligence.model.TrackingListener;
import org.pelviria.roastingintelligence.model.impl.CombinedCurveModel;
import org.pelviria.roastingintelligence.model.impl.LinearInterpolationCurveModel;
import org.pelviria.roastingintelligence.model.impl.MovingAverageCurveModel;
import org.pelviria.roastingintelligence.model.impl.RorCurveModel;
import org.pelviria.roastingintelligence.model.impl.ScalingCurveModel;
import org.pelviria.roastingintelligence.model.impl.SkipCurveModel;
import org.pelviria.roastingintelligence.model.impl.StandardCurveModel;
import org.pelviria.roastingintelligence.model.impl.TailCurveModel;
import org.pelviria.roastingintelligence.ui.chart.CurveChart;
import org.pelviria.roastingintelligence.util.Messages;

public class JavaFxController implements ApplicationController, MeasurementListener, CsarDataListener, RoastingListener, RoastingAnalyzerListener, SettingsListener, Observer, AutoStartListener, TrackingListener {
    private final Log log = LogFactory.getLog(JavaFxController.class);

    private final RoastingIntelligenceApp application;

    private final JavaFxApplicationState state = new JavaFxApplicationState();

    private final PreferencesStore preferences;

    private final AppModel appModel;

    private final RoastingManager roastingManager;

    private MeasurementHub measurementHub;

    private volatile RoastingModel roastingModel;

    private MainPanelController mainPanelController;

    private Node chartPanel;

    private CurveChart roastingChart;

    private FinishPanel finishPanel;

    private PopOverHandler<CommentPopup> commentPopOver;

    private PopOver profilePopOver;

    private FlickPredictionPanel flickPredictionPanel;

    private BooleanProperty curvePredictionEnabledProperty;

    private BooleanProperty firstCrackPredictionEnabledProperty;

    private final ObjectProperty<Profile> selectedProfileProperty = new SimpleObjectProperty<>();

    /**
     * Runs on the JavaFX thread only. It builds the chart and the comment popup for a new roast
     * and wires the prediction listeners to the smart predictions switch. The switch must be reset
     * to the stored preference before this runs, so the listeners bound below start from that
     * value.
     */
    private void switchToProgressPanel() {
        assert Platform.isFxApplicationThread();

        chartPanel = createChartPanel();

        CommentPopup commentPopup = new CommentPopup(appModel, roastingModel);
        if (roastingModel.getAppModel().getPreferences().isCommentingByTemp()) {
            commentPopup.initTempInput(roastingModel.getAppModel().getPreferences().getPreferredUnit(Unit.CELSIUS));
        }
        commentPopup.setCommentValueProvider(new CommentPopup.RoastingModelValueProvider(roastingModel));
        commentPopOver = new PopOverHandler<>(commentPopup, this::showCommentPopup);
        // The same handler gets both pressed and released events, so a single handler instance
        // sees the whole click.
        chartPanel.addEventHandler(MouseEvent.MOUSE_PRESSED, commentPopOver);
        chartPanel.addEventHandler(MouseEvent.MOUSE_RELEASED, commentPopOver);

        // reset prediction switch to user preference
        mainPanelController.getSmartPredictionsSwitchToggle().onProperty().set(preferences.getPreferences().getBoolean("smartPredictionsEnabled", true));

        for (Channel channel : appModel.getVisibleChannels(Channel.Visibility.CHART)) {
            CurveModel curveModel = roastingModel.getCurveModel(channel);
            roastingChart.putPrimaryCurveModel(curveModel, channel.getColor());
            CurveModel riseRateModel = null;
            if (channel.isRorEnabled()) {
                riseRateModel = roastingModel.getRorModel(channel);
                roastingChart.putSecondaryCurveModel(riseRateModel, channel.getColor().brighter());
            }

            // Curve prediction needs both the preference and a positive request interval. With an
            // interval of zero or less, no prediction model, listener or predicted curve is
            // created.
            if (appModel.getPreferences().isCurvePredictionEnabled() && appModel.getPreferences().getCurvePredictionRequestInterval() > 0 &&
                    curveModel.getName().equals("beanTemperature")) {
                roastingChart.setPredictionColor(channel.getColor());
                StandardCurveModel predictionModel = new StandardCurveModel("beanTemperaturePrediction", curveModel.getUnit());
                CurvePredictionListener predictionListener = new CurvePredictionListener(roastingManager, roastingModel, predictionModel);
                // The preference is multiplied by 1000, so a value of 5 becomes 5000. The long
                // literal makes the product a long before it is passed.
                predictionListener.setRequestInterval(1000L * appModel.getPreferences().getCurvePredictionRequestInterval());
                // Once bound, the listener's enabled flag follows the switch and cannot be set
                // directly.
                predictionListener.getEnabledProperty().bind(mainPanelController.getSmartPredictionsSwitchToggle().onProperty());
                curveModel.addListener(predictionListener);
                roastingChart.putPrimaryCurveModel(new SkipCurveModel(predictionModel), channel.getColor());

                predictionListener.getEnabledProperty().addListener((observable, oldValue, newValue) -> _lambda$switchToProgressPanel$103(curveModel, predictionListener, observable, oldValue, newValue));
                // The field keeps the property of the last channel named beanTemperature. A later
                // match would replace an earlier one.
                curvePredictionEnabledProperty = predictionListener.getEnabledProperty();

                if (channel.isRorEnabled()) {
                    // rate of rise over the measured curve continued by the prediction
                    CombinedCurveModel combinedModel = new CombinedCurveModel(curveModel, predictionModel);
                    // The combined model is registered on the prediction model so that it sees
                    // each new predicted value.
                    predictionModel.addListener(combinedModel);
                    CurveModel riseRatePredictionModel = new RorCurveModel(combinedModel, appModel.getPreferences().getRorSmoothing());
                    riseRatePredictionModel = new ScalingCurveModel(riseRatePredictionModel, appModel.getPreferences().getRor());
                    // Smooths the predicted rate of rise over a window of 4 values.
                    riseRatePredictionModel = new MovingAverageCurveModel(riseRatePredictionModel, 4);
                    // only the part from the first predicted value on
                    TailCurveModel tailCurveModel = new TailCurveModel(riseRatePredictionModel,
                            () -> predictionModel.getValues().isEmpty() ? null : predictionModel.getValues().firstKey());
                    roastingChart.putSecondaryCurveModel(new SkipCurveModel(tailCurveModel), channel.getColor().brighter());
                }
            }

            if (appModel.getPreferences().isFirstCrackPredictionEnabled() && curveModel.getName().equals("beanTemperature")) {
                // Both the first crack and the flick listeners listen to this interpolated
                // wrapper, not to the raw bean temperature curve.
                LinearInterpolationCurveModel filledCurve = new LinearInterpolationCurveModel(curveModel);
                FirstCrackPredictionListener firstCrackPredictionListener = new FirstCrackPredictionListener(roastingManager, roastingModel, roastingChart, filledCurve);
                filledCurve.addListener(firstCrackPredictionListener);
                firstCrackPredictionListener.getSmartPredictionsEnabledProperty().bind(mainPanelController.getSmartPredictionsSwitchToggle().onProperty());

                firstCrackPredictionEnabledProperty = firstCrackPredictionListener.getSmartPredictionsEnabledProperty();

                if (isFlickPredictionPossible()) {
                    try {
                        // The flick listener receives the first crack listener, so the first crack
                        // listener must be created first.
                        FlickPredictionListener flickPredictionListener = new FlickPredictionListener(roastingManager, roastingModel, firstCrackPredictionListener, flickPredictionPanel);
                        filledCurve.addListener(flickPredictionListener);
                        flickPredictionPanel.getEnabledProperty().bind(mainPanelController.getSmartPredictionsSwitchToggle().onProperty());
                        flickPredictionPanel.getEnabledProperty().addListener((observable, oldValue, newValue) -> _lambda$switchToProgressPanel$105(flickPredictionListener, observable, oldValue, newValue));
                        // The change listener above was added after the bind, so it never fired
                        // for the current switch value. This call applies that value once.
                        flickPredictionListener.setEnabled(mainPanelController.getSmartPredictionsSwitchToggle().onProperty().get());
                    } catch (IllegalArgumentException e) {
                        log.error("Error enabling flick prediction", e);
                    }
                }
            }
        }

        updateChart();

        // with auto-detection the time axis starts before zero and ends at the preferred roast time
        if (roastingModel.getAppModel().getPreferences().isAutoDetectionEnabled()) {
            roastingChart.setTimeRange(-60L, appModel.getPreferences().getTime());
            roastingChart.setDetectingMarker();
        }

        if (roastingModel.getAppModel().getCurrentReference() != null) {
            setRoastingReference(appModel, appModel.getCurrentReference());
        }

        mainPanelController.getCenterPanel().setPadding(new Insets(0.0));
        mainPanelController.getCenterPanel().setCenter(chartPanel);
        mainPanelController.getMessagePanel().setVisible(false);
        mainPanelController.getMessagePanel().setManaged(false);
        mainPanelController.getCommentsPanel().setVisible(true);
        mainPanelController.getCommentsPanel().setManaged(true);

        if (appModel.getPreferences().isCurvePredictionEnabled() || appModel.getPreferences().isFirstCrackPredictionEnabled()) {
            mainPanelController.getSmartPredictionsSwitchPanel().setVisible(true);
            mainPanelController.getSmartPredictionsSwitchPanel().setManaged(true);
        }

        // A bound JavaFX property throws when it is set. The bindings left by another panel, such
        // as the save button's disable binding, must therefore be removed before the setters
        // below.
        mainPanelController.getPrimaryButton().disableProperty().unbind();
        mainPanelController.getPrimaryButton().graphicProperty().unbind();
        mainPanelController.getPrimaryButton().textProperty().unbind();
        mainPanelController.getPrimaryButton().onActionProperty().unbind();
        mainPanelController.getPrimaryButton().setDisable(false);

        if (appModel.getPreferences().isAutoDetectionEnabled()) {
            mainPanelController.getPrimaryButton().setGraphic(new ImageView(JavaFxUtil.ICON_FORCE_START));
            mainPanelController.getPrimaryButton().setText(Messages.m_("Force start"));
            mainPanelController.getPrimaryButton().setOnAction(event -> _lambda$switchToProgressPanel$106(event));
        } else {
            mainPanelController.getPrimaryButton().setGraphic(new ImageView(JavaFxUtil.ICON_STOP));
            mainPanelController.getPrimaryButton().setText(Messages.m_("Stop"));
            mainPanelController.getPrimaryButton().setOnAction(createStopHandler());
        }
        // Clears any click handler left from an earlier state, so only the action set above
        // reacts.
        mainPanelController.getPrimaryButton().setOnMouseClicked(null);

        // Same as for the primary button: unbind first, then set.
        mainPanelController.getSecondaryButton().disableProperty().unbind();
        mainPanelController.getSecondaryButton().visibleProperty().unbind();
        mainPanelController.getSecondaryButton().graphicProperty().unbind();
        mainPanelController.getSecondaryButton().textProperty().unbind();
        mainPanelController.getSecondaryButton().onActionProperty().unbind();
        mainPanelController.getSecondaryButton().setGraphic(new ImageView(JavaFxUtil.ICON_CLOSE));
        mainPanelController.getSecondaryButton().setText(Messages.m_("Abort"));
        mainPanelController.getSecondaryButton().setOnAction((e) -> _lambda$switchToProgressPanel$107(e));
        mainPanelController.getSecondaryButton().setDisable(false);
        mainPanelController.getSecondaryButton().setVisible(true);
        mainPanelController.getTrackingButton().visibleProperty().unbind();
        mainPanelController.getTrackingButton().setVisible(false);

        mainPanelController.getSourceStatusPanel().setVisible(false);
        mainPanelController.getSourceStatusPanel().setManaged(false);
        mainPanelController.getTimerPanel().setVisible(true);
        mainPanelController.getTimerLabel().setVisible(true);

        mainPanelController.getSecondaryTimerLabel().setText(Messages.m_("n/a"));
        mainPanelController.getSecondaryTimerLabel().setTime(null);
        mainPanelController.getPercentageLabel().setText(Messages.m_("Dev. time ratio"));
        mainPanelController.getPercentageLabel().setPercentage(0.0);
        mainPanelController.getUpcomingCommentsPanel().setVisible(false);
        mainPanelController.getUpcomingCommentsPanel().setManaged(false);
        mainPanelController.initCommentsPanel(roastingModel);
        mainPanelController.hideBetweenBatchTimer();
        mainPanelController.getAutoStartReadyIcon().setVisible(false);
        mainPanelController.getAutoStartReadyIcon().setManaged(false);

        // toggle the sliding panel away from the production panel if it is shown
        if (mainPanelController.getSlidingPanel().getTranslateX() >= 0)
            mainPanelController.toggleSlidingPanel(mainPanelController.getProductionPanel());

        mainPanelController.getCommentsSlidingPanel().init(roastingModel);
    }

    /**
     * Prefills the comment popup with the current roast time and the temperature at that time.
     */
    private void showCommentPopup(PopOverHandler<CommentPopup> popup, Point2D location) {
        long time = roastingModel.getDuration();
        Measure temp = roastingModel.getTempAtTime(time);
        CommentPopup commentPopup = popup.getContentNode();
        // Negative durations, as before a detected start, are shown as 0.
        commentPopup.getTimeInput().setValue(time > 0 ? time : 0L);
        commentPopup.getTempInput().setValue(temp != null ? temp.getAmount() : null);
        // The temperature input is shown only when commenting by temperature is on and a
        // temperature exists at that time.
        commentPopup.getTempInput().setVisible(appModel.getPreferences().isCommentingByTemp() && temp != null);
        commentPopup.updateEventButtons(appModel.getPreferences().getEnabledEventsPopup());
        commentPopup.toFront();
        popup.show(application.getStage(), location);
    }

    private void showBetweenBatchCommentPopup(PopOverHandler<CommentPopup> popup, Point2D position) {
        long time = appModel.getBetweenBatchModel().getDuration();
        // Only "gas" and "airflow" can be offered between batches, and only if they are also
        // enabled for the popup. They keep that order. If neither is enabled, the popup gets no
        // event buttons.
        List<String> events = new ArrayList<>(Arrays.asList("gas", "airflow"));
        events.retainAll(Arrays.asList(appModel.getPreferences().getEnabledEventsPopup()));
        CommentPopup commentPopup = popup.getContentNode();
        commentPopup.getTimeInput().setValue(time > 0 ? time : 0L);
        commentPopup.updateEventButtons(events.toArray(new String[0]));
        commentPopup.toFront();
        popup.show(application.getStage(), position);
    }

    /**
     * Works as a toggle: a second call while the popover is showing only hides it.
     */
    private void showProfilePopup(Node node) {
        if (profilePopOver.isShowing()) {
            profilePopOver.hide();
            return;
        }

        ListView<Profile> profileView = new ListView<>();
        profileView.setFixedCellSize(24.0);
        profileView.setPrefWidth(300.0);
        // Each row is 24 high, plus 2, capped at 362. For example, 5 profiles give 122, and 15 or
        // more rows give 362 (24 × 15 + 2).
        profileView.setPrefHeight(Math.min(362.0, 24.0 * appModel.getProfiles().size() + 2.0));
        for (Profile profile : appModel.getProfiles().values()) {
            profileView.getItems().add(profile);
            // The roast's current profile is preselected before the selection listener is added
            // below, so this preselection does not switch the profile.
            if (profile.getId().equals(roastingModel.getRoast().getProfile())) {
                profileView.getSelectionModel().select(profile);
            }
        }
        profileView.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> _lambda$showProfilePopup$109(observable, oldValue, newValue));
        profilePopOver.setContentNode(profileView);
        profilePopOver.sizeToScene();
        profilePopOver.show(node);
    }

    /**
     * The old reference is removed before the roast's profile id changes. The reference of the new
     * profile, looked up by profile id, is applied only if one exists.
     */
    private synchronized void switchProfile(Profile profile) {
        log.info("Switching profile to " + profile);
        selectedProfileProperty.set(profile);
        Roast currentReference = roastingModel.getCurrentReference();
        if (currentReference != null) {
            removeReference(currentReference);
        }

        roastingModel.getRoast().setProfile(profile.getId());
        mainPanelController.getUpcomingCommentsPanel().setVisible(false);
        mainPanelController.getUpcomingCommentsPanel().setManaged(false);
        mainPanelController.getReferencePanel().setVisible(false);
        mainPanelController.getReferencePanel().setManaged(false);

        Roast newReference = appModel.getReferences().get(profile.getId());
        if (newReference != null) {
            setRoastingReference(appModel, newReference);
        }
        updateStatus(profile);
    }

    /**
     * Runs on the JavaFX thread only. The status label is always cleared and is filled again only
     * while a roast is in progress, so otherwise it stays empty.
     */
    private synchronized void updateStatus(Profile profile) {
        assert Platform.isFxApplicationThread();

        mainPanelController.getStatusLabel().getChildren().clear();

        if (state.getRoastInProgress()) {
            Button switchProfileButton = new Button();
            switchProfileButton.getStyleClass().add("button--transparent");
            switchProfileButton.setGraphic(new ImageView(JavaFxUtil.ICON_SWITCH));
            switchProfileButton.setOnAction(event -> _lambda$updateStatus$110(event));

            // A null profile is shown as "No profile".
            Text profileText = new Text(profile != null ? profile.getName() : Messages.m_("No profile"));
            profileText.getStyleClass().add("heading");

            Text lotText = new Text(appModel.getSourceLotsInfo(roastingModel.getRoast()));

            mainPanelController.getStatusLabel().getChildren().addAll(
                    profileText,
                    new Text(" "),
                    switchProfileButton,
                    new Text("\n"),
                    lotText
            );
        }
    }

    /**
     * Runs on the JavaFX thread only. It marks the end of the roast on the chart and turns the
     * primary button into Save.
     */
    private void switchToFinishPanel() {
        assert Platform.isFxApplicationThread();

        roastingChart.setEndMarker(roastingModel.getDuration());

        mainPanelController.getPrimaryButton().setGraphic(new ImageView(JavaFxUtil.ICON_CHECK_WHITE));
        mainPanelController.getPrimaryButton().setText(Messages.m_("Save"));
        mainPanelController.getPrimaryButton().setOnAction(event -> _lambda$switchToFinishPanel$111(event));
        // Save stays disabled while any of the start time, end time, start weight or end weight is
        // null.
        mainPanelController.getPrimaryButton().disableProperty().bind(
                finishPanel.startTimeProperty().isNull()
                        .or(finishPanel.endTimeProperty().isNull())
                        .or(finishPanel.startWeightProperty().isNull())
                        .or(finishPanel.endWeightProperty().isNull())
        );

        // The finish form starts with the whole roast, from 0 to the current duration, and with
        // the roast's start and end weights in the unit of the start weight.
        finishPanel.setStartTime(0L);
        finishPanel.setEndTime(roastingModel.getDuration());
        finishPanel.setUnit(roastingModel.getRoast().getStartWeight().getUnit());
        finishPanel.setStartWeight(roastingModel.getRoast().getStartWeight().getAmount());
        finishPanel.setEndWeight(roastingModel.getRoast().getEndWeight().getAmount());
        finishPanel.setRoastValue1(null);
        finishPanel.setRoastValue1Unit(appModel.getPreferences().getRoastValueUnit());
        finishPanel.setRoastValue2(null);
        finishPanel.setRoastValue2Unit(appModel.getPreferences().getRoastValue2Unit());
        finishPanel.setNotes(null);
        finishPanel.endTimeProperty().addListener((observable, oldValue, newValue) -> _lambda$switchToFinishPanel$112(observable, oldValue, newValue));

        mainPanelController.getCenterPanel().setLeft(finishPanel);
    }

    private void resetProfiles() {
        Long selectedProfileId = appModel.getSelectedProfileId();
        mainPanelController.getProfileSearch().reset(appModel.getProfiles().values());
        mainPanelController.getProfileSelect().getSelectionModel().select(appModel.getProfiles().get(selectedProfileId));
    }

    /**
     * The scheduled id is stored both in the app model and in the UI state, so both stay in step.
     * resetSchedule clears both.
     */
    private void selectSchedule(final Scheduled scheduled) {
        appModel.setCurrentScheduledId(scheduled.getId());
        state.setScheduled(scheduled.getId());
        mainPanelController.setSelectedScheduled(scheduled, appModel);
    }

    private void resetSchedule() {
        appModel.setCurrentScheduledId(null);
        state.setScheduled(null);
    }

    private void resetBetweenBatchLog(ActionEvent ae) {
        Alert alert = new Alert(Alert.AlertType.WARNING);
        alert.getButtonTypes().add(ButtonType.CANCEL);
        alert.setTitle(Messages.m_("Reset between batch timer"));
        alert.setHeaderText(null);
        alert.getDialogPane().setMaxWidth(400);
        alert.getDialogPane().setContent(new TextFlow(
                JavaFxUtil.createTextNodes(Messages.m_("Are you sure you want to continue?\n\nThe timer will start again from 00:00 and the between batch data recorded so far will be lost.")).toArray(new Node[0])
        ));

        Button okButton = (Button) alert.getDialogPane().lookupButton(ButtonType.OK);
        okButton.getStyleClass().add("button--primary");
        okButton.setText(Messages.m_("Reset timer"));

        // The between batch data is reset only when the result is OK. Cancel or closing the dialog
        // leaves it as it is.
        alert.resultProperty().addListener(e -> {
            if (ButtonType.OK.equals(alert.getResult())) {
                appModel.getBetweenBatchModel().reset();
            }
        });

        // Blocks until the dialog is closed.
        JavaFxUtil.center(application.getStage(), alert).showAndWait();
    }

    /**
     * Returns the first source that implements MeasurementReaderWriter, but only if the named
     * curve exists and already has values. It returns null when the curve is missing or empty, or
     * when no source can write.
     */
    private MeasurementReaderWriter findWritableSource(String measurementName) {
        for (MeasurementSource source : measurementHub.getMeasurementSources()) {
            if (!(source instanceof MeasurementReaderWriter)) {
                continue;
            }
            CurveModel curve = roastingModel.getCurves().get(measurementName);
            if (curve == null) {
                continue;
            }
            if (curve.getValues().isEmpty()) {
                continue;
            }
            return (MeasurementReaderWriter) source;
        }
        return null;
    }
}
