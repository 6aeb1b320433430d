package com.pelviria.roastingintelligence.ui;

import static com.pelviria.roastingintelligence.ui.JavaFxUtil.ICON_STOP;
import static com.pelviria.roastingintelligence.ui.JavaFxUtil.center;
import static com.pelviria.roastingintelligence.ui.layout.MainPanelController.CURRENT_USER_SELECTION;
import static org.pelviria.roastingintelligence.util.Messages.m_;

import com.pelviria.roastingintelligence.listener.CurvePredictionListener;
import com.pelviria.roastingintelligence.listener.FlickPredictionListener;
import com.pelviria.roastingintelligence.task.KeepAliveTask;
import com.pelviria.roastingintelligence.task.Pausable;
import com.pelviria.roastingintelligence.task.ReferenceTracker;
import com.pelviria.roastingintelligence.ui.JavaFxApplicationState.Phase;
import com.pelviria.roastingintelligence.ui.JavaFxApplicationState.TrackingPhase;
import com.pelviria.roastingintelligence.ui.components.ButtonBarWindow;
import com.pelviria.roastingintelligence.ui.components.ChannelStatusLabel;
import com.pelviria.roastingintelligence.ui.components.FlickPredictionPanel;
import com.pelviria.roastingintelligence.ui.components.TicketPanel;
import com.pelviria.roastingintelligence.ui.layout.MainPanelController;
import java.net.URI;
import java.util.Date;
import java.util.Observer;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.DialogEvent;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.image.ImageView;
import javafx.scene.input.GestureEvent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TouchEvent;
import javafx.stage.PopupWindow.AnchorLocation;
import javafx.stage.WindowEvent;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.controlsfx.control.PopOver;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.ApplicationController;
import org.pelviria.roastingintelligence.PreferencesStore;
import org.pelviria.roastingintelligence.RoastingIntelligenceApp;
import org.pelviria.roastingintelligence.RoastingManager;
import org.pelviria.roastingintelligence.RoastingModel;
import org.pelviria.roastingintelligence.listener.CsarDataListener;
import org.pelviria.roastingintelligence.listener.RoastingListener;
import org.pelviria.roastingintelligence.listener.SettingsListener;
import org.pelviria.roastingintelligence.measurement.MeasurementListener;
import org.pelviria.roastingintelligence.model.AutoStartListener;
import org.pelviria.roastingintelligence.model.BlendComponent;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.model.Profile;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.RoastingAnalyzerListener;
import org.pelviria.roastingintelligence.model.TrackingListener;
import org.pelviria.roastingintelligence.ui.chart.CurveChart;
import org.jfree.chart.fx.ChartViewer;

/**
 * Bridges roasting, analyzer, tracking and settings events to the JavaFX UI. Chart and control
 * changes are made on the FX thread, through Platform.runLater where events may come from other
 * threads.
 */
public class JavaFxController implements ApplicationController, MeasurementListener, CsarDataListener, RoastingListener, RoastingAnalyzerListener, SettingsListener, Observer, AutoStartListener, TrackingListener {
    private final Log log = LogFactory.getLog(JavaFxController.class);
    /**
     * Copy-on-write sets let forEach iterate while other threads add or remove entries.
     */
    private final Set<Pausable> replayers = new CopyOnWriteArraySet<>();
    private final Set<ScheduledFuture<?>> controlFutures = new CopyOnWriteArraySet<>();
    private ScheduledFuture<?> keepAliveFuture;
    private final RoastingIntelligenceApp application;
    private final JavaFxApplicationState state = new JavaFxApplicationState();
    private final AtomicBoolean shiftDown = new AtomicBoolean();
    private final PreferencesStore preferences;
    private final AppModel appModel;
    private final RoastingManager roastingManager;
    /**
     * This is read from listener threads and from FX-thread lambdas.
     */
    private volatile RoastingModel roastingModel;
    private MainPanelController mainPanelController;
    private CurveChart roastingChart;
    private ButtonBarWindow roastInfoWindow;
    private PopOver ticketPopOver;
    private PopOver profilePopOver;
    private FlickPredictionPanel flickPredictionPanel;
    private final ObjectProperty<Profile> selectedProfileProperty = new SimpleObjectProperty<>();
    private BooleanBinding selectedProfileSupportsTracking;
    private PopOver manualControlChangePopOver;
    private PopOver trackingConnectionLostPopOver;
    private PopOver trackingConnectionRecoveredPopOver;
    private PopOver trackingProfileEndPopOver;
    private PopOver trackingProfileInvalidPopOver;
    private PopOver trackingPopOver;

    @Override
    public void roastingStarted(RoastingModel roastingModel) {

        // The timer gets the maximum roasting time, plus one extra minute (60000 ms) when auto
        // detection is on. For example, 900000 ms becomes 960000 ms.
        startStopRoastingTimer(appModel.getPreferences().getMaxRoastingTime() + (appModel.getPreferences().isAutoDetectionEnabled() ? 60 * 1000 : 0));
        // Pending control tasks from before the start are cancelled without interrupting them. The
        // set is then emptied so the new roast starts with none.
        controlFutures.stream().forEach(f -> f.cancel(false));
        controlFutures.clear();
        // The first keep-alive runs one minute after the start and then every minute. Only
        // roastingAborted and roastingStopped cancel it, with interrupt.
        keepAliveFuture = roastingManager.getExecutor().scheduleAtFixedRate(new KeepAliveTask(), 1, 1, TimeUnit.MINUTES);
    }

    @Override
    public void roastingForced(RoastingModel roastingModel) {
        assert Platform.isFxApplicationThread();

        // A forced start restarts the timer with only the time left. For example, a 900000 ms
        // maximum minus 120000 ms already elapsed gives 780000 ms.
        startStopRoastingTimer(appModel.getPreferences().getMaxRoastingTime() - roastingModel.getDuration().intValue());
        mainPanelController.getPrimaryButton().setGraphic(new ImageView(ICON_STOP));
        mainPanelController.getPrimaryButton().setText(m_("Stop"));
        mainPanelController.getPrimaryButton().setOnAction(createStopHandler());
        roastingChart.setStartMarker(roastingModel.getStartOffset());
        state.setPhase(JavaFxApplicationState.Phase.ROASTING);
        finishBetweenBatchModel();
    }

    @Override
    public void roastingAborted(RoastingModel roastingModel) {
        stopStopRoastingTimer();
        keepAliveFuture.cancel(true);

    }

    @Override
    public void roastingStopped(RoastingModel roastingModel) {
        assert Platform.isFxApplicationThread();

        stopStopRoastingTimer();
        roastingChart.setEndMarker(roastingModel.getDuration());
        state.setPhase(JavaFxApplicationState.Phase.STOPPED);
        if (appModel.getPreferences().isBetweenBatchProtocolEnabled()) {
            // The duration is in milliseconds but the chart bound is in seconds. A 600000 ms roast
            // gives 600 + 240 = 840 s, keeping four minutes of space after the end. The bound is
            // only ever raised here, never lowered.
            long minBetweenBatchUpperBound = roastingModel.getDuration() / 1000 + 240;
            if (roastingChart.getTimeRangeUpperBound() < minBetweenBatchUpperBound) {
                roastingChart.setTimeRangeUpperBound(minBetweenBatchUpperBound);
            }
            // The between-batch band runs 15 minutes past the end, in milliseconds: a 600000 ms
            // roast gives 600000 to 1500000.
            roastingChart.setBetweenBatchAnnotation(roastingModel.getDuration(), roastingModel.getDuration() + 15 * 60 * 1000);
        }
        // This must stay after the phase is set to STOPPED above: onSmartPredictionsChanged skips
        // saving the preference in STOPPED, so this forced switch-off is not stored as the user's
        // choice.
        mainPanelController.getSmartPredictionsSwitchToggle().onProperty().set(false);
        keepAliveFuture.cancel(true);

    }

    @Override
    public void roastingFinalized(RoastingModel roastingModel) {
    }

    @Override
    public void startDetected(RoastingModel model, Date startDate) {
        roastingManager.forceStart(model, startDate);
    }

    @Override
    public void truningPointDetected(RoastingModel model, Date turningPointDate) {
        model.setTurningPoint(turningPointDate);
        model.notifyObservers();
        // The marker time is in milliseconds from the roast start. The chart is changed on the FX
        // thread.
        long time = turningPointDate.getTime() - model.getStartDate().getTime();
        Platform.runLater(() -> roastingChart.addTimeMarker(time, m_("Turning point")));
    }

    @Override
    public void endDetected(RoastingModel model, Date endDate) {
        Platform.runLater(() -> {
            Alert alert = new Alert(AlertType.CONFIRMATION, m_("End of roast detected! Do you want to stop roasting?"), ButtonType.YES, ButtonType.NO);
            alert.setTitle(m_("Curve analyzer"));
            alert.setHeaderText(null);
            // The result is set once the dialog closes. Only YES applies the detected end date and
            // stops the roast; NO leaves the model unchanged.
            alert.resultProperty().addListener((InvalidationListener) e -> {
                if (ButtonType.YES.equals(alert.getResult())) {
                    model.setEndDate(endDate);
                    model.notifyObservers();
                    stopRoasting();
                }
            });
            center(application.getStage(), alert).show();
        }
        );
    }

    @Override
    public void autoStart() {
        // Auto start is dropped, not queued, while the start panel isn't ready.
        if (!mainPanelController.autoStartReadyProperty().get()) {
            return;
        }
        log.info("Roast Auto Start detected");
        Platform.runLater(this::startRoasting);
    }

    @Override
    public void autoStop() {
        if (!mainPanelController.autoStartReadyProperty().get()) {
            return;
        }
        log.info("Roast Auto End detected");
        // Auto stop is ignored unless auto start is ready, a model exists and a roast is in
        // progress. These checks run on the calling thread, before posting to the FX thread.
        if (roastingModel == null || !state.roastInProgressProperty().get()) {
            return;
        }
        Platform.runLater(() -> {
            prepareFinishing();
            // Finalizing uses the roast's recorded end weight, between prepareFinishing and
            // endFinishing.
            roastingManager.finalizeRoasting(roastingModel, roastingModel.getRoast().getEndWeight().getAmount(), null);
            endFinishing();
        });
    }

    @Override
    public void updateTrackingPhase(JavaFxApplicationState.TrackingPhase trackingPhase) {
        Platform.runLater(() -> {
            state.trackingPhaseProperty().set(trackingPhase);
        });
    }

    @Override
    public void fireGasControlChanged() {
        // A manual gas change matters only while replaying, tracking and in the ACTIVE tracking
        // phase. It then turns the replay switch off on the FX thread.
        if (!(state.isReplaying() && state.isTracking() && JavaFxApplicationState.TrackingPhase.ACTIVE.equals(state.getTrackingPhase()))) {
            return;
        }
        Platform.runLater(() -> {
            log.info("Disable tracking due to manual gas change");
            mainPanelController.getReplaySwitch().setOn(false);
            showTrackingPopup(manualControlChangePopOver);
        });
    }

    private void showOverrunPrompt(ActionEvent e) {
        // Without a roast in progress the overrun prompt is not shown at all.
        if (!state.getRoastInProgress()) {
            return;
        }
        Platform.runLater(() -> {
            Alert alert = new Alert(AlertType.CONFIRMATION, m_("This roast seems to have run past the set time! Do you want to stop roasting?"), ButtonType.YES, ButtonType.NO);
            alert.setTitle(m_("Stop roasting"));
            alert.setHeaderText(null);

            alert.resultProperty().addListener((InvalidationListener) ae -> {
                if (ButtonType.YES.equals(alert.getResult())) {
                    stopRoasting();
                }
            });

            center(application.getStage(), alert).show();
        });
    }

    private void onChartResized(ChartViewer roastingChartPanel, ObservableValue v, Number o, Number n) {
        setFlickPredictionPanelPosition(roastingChartPanel, flickPredictionPanel);
    }

    private void onChartRefresh(ActionEvent e) {
        updateChart();
    }

    private static void consumeGesture(GestureEvent e) {
        e.consume();
    }

    private static void consumeTouch(TouchEvent e) {
        e.consume();
    }

    private static void cancelSyncTask(Task syncTask, DialogEvent e) {
        syncTask.cancel(true);
    }

    private void onWindowClose(WindowEvent e) {
        close(e);
    }

    private void openPasswordForgottenPage(URI passwordForgottenUri, ActionEvent e) {
        application.getHostServices().showDocument(passwordForgottenUri.toString());
    }

    private void updateBetweenBatchOffset(ObservableValue s, Long o, Long n) {
        // The offset is measured from the end of the roast. For example, a new time of 660000 ms
        // after a 600000 ms roast gives 60000.
        appModel.getBetweenBatchModel().setOffset(n - roastingModel.getDuration());
    }

    private void onFinishClicked(ActionEvent e) {
        finishRoasting();
    }

    private void onProfileButtonClicked(ActionEvent e) {
        showProfilePopup(((Node) e.getSource()));
    }

    private void onSelectedProfileChanged(ObservableValue s, Profile o, Profile n) {
        // Profiles are compared by identity. Tracking state is touched only while tracking. An
        // unsupported profile turns tracking off; otherwise a leftover invalid or end popup is
        // hidden.
        if (o != n) {
            switchProfile(n);
            if (state.isTracking()) {
                state.trackingPhaseProperty().set(JavaFxApplicationState.TrackingPhase.IDLE);
                if (!selectedProfileSupportsTracking.get()) {
                    showTrackingPopup(trackingProfileInvalidPopOver);
                    mainPanelController.getReplaySwitch().setOn(false);
                }
                else if (trackingProfileInvalidPopOver.isShowing()) {
                    trackingProfileInvalidPopOver.hide();
                }
                else if (trackingProfileEndPopOver.isShowing()) {
                    trackingProfileEndPopOver.hide();
                }
                // Reference trackers follow whether the new profile supports tracking, so they
                // stay off for profiles that don't.
                replayers.forEach(replayer -> {
                    if (replayer instanceof ReferenceTracker) {
                        ((ReferenceTracker) replayer).setEnabled(selectedProfileSupportsTracking.get());
                    }
                });
            }
        }
        // The popup closes even when the same profile is picked again.
        profilePopOver.hide();
    }

    private void onAbortClicked(ActionEvent e) {
        abortRoasting();
    }

    private void onForceStartClicked(ActionEvent e) {
        forceStart();
    }

    private static void bindFlickPredictionEnabled(FlickPredictionListener flickPredictionListener, ObservableValue s, Boolean o, Boolean n) {
        flickPredictionListener.setEnabled(n);
    }

    private void onPredictionToggled(CurveModel curveModel, CurvePredictionListener predictionListener, ObservableValue v, Boolean o, Boolean n) {
        // Turning predictions off detaches the listener and clears its output and the chart
        // annotation. Turning them on only reattaches it.
        if (!n) {
            curveModel.removeListener(predictionListener);
            predictionListener.clear();
            roastingChart.removePredictionAnnotation();
        } else {

            curveModel.addListener(predictionListener);
        }
    }

    private void onPreferencesClicked(ActionEvent e) {
        showChartPreferences();
    }

    private void onSyncClicked(ActionEvent e) {
        syncAll();
    }

    private void onReplayTrueClicked(ActionEvent e) {
        replayRoasting(true);
    }

    private void onPrimaryMouseClicked(MouseEvent e) {
        // This only handles a primary click with the connection override on during SETUP. It then
        // consumes the event and fires the primary button directly.
        if (e.getButton() != MouseButton.PRIMARY
                || !mainPanelController.isConnectedOveride()
                || !Phase.SETUP.equals(state.getPhase())) {
            return;
        }
        e.consume();
        mainPanelController.getPrimaryButton().fire();
    }

    private void onStartClicked(ActionEvent e) {
        startRoasting();
    }

    private void onStartButtonClicked(ActionEvent e) {
        startRoasting();
    }

    private void onReplayFalseClicked(ActionEvent e) {
        replayRoasting(false);
    }

    private void removeReplayBoundsListener(ChangeListener replaySwitchBoundsListener, WindowEvent e) {
        mainPanelController.getReplaySwitch().boundsInLocalProperty().removeListener(replaySwitchBoundsListener);
    }

    private void addReplayBoundsListener(ChangeListener replaySwitchBoundsListener, WindowEvent e) {
        mainPanelController.getReplaySwitch().boundsInLocalProperty().addListener(replaySwitchBoundsListener);
    }

    private static void showTrackingInfoAt(PopOver popOver, Node replaySwitchToggle, ObservableValue v, Bounds o, Bounds n) {
        popOver.show(replaySwitchToggle, -15);
    }

    private void onTrackingInfoGotIt(PopOver popOver, ActionEvent e) {
        popOver.hide();
        appModel.getHints().add(AppModel.Hint.TRACKING);
    }

    private static void hidePopOver(PopOver popOver, ActionEvent e) {
        popOver.hide();
    }

    private void onTrackingEnabledChanged(ObservableValue v, Boolean o, Boolean n) {
        // Only a switch from off to on hides a popup, and only the manual-change or recovered one.
        // The connection-lost, profile-end and invalid-profile popups stay open.
        if (!o && n
                && trackingPopOver != null && trackingPopOver.isShowing()
                && (trackingPopOver == manualControlChangePopOver || trackingPopOver == trackingConnectionRecoveredPopOver)) {
            trackingPopOver.hide();
        }
        setTrackingLabelStyle(state.trackingPhaseProperty().get(), n);
    }

    private void onTrackingPhaseChanged(ObservableValue v, TrackingPhase o, TrackingPhase n) {
        setTrackingLabelStyle(n, mainPanelController.getReplaySwitch().isOn());
        // Entering ERROR switches tracking off. Leaving ERROR for anything but FINISHED reports
        // recovery. Reaching FINISHED, even from ERROR, ends replaying and shows the profile-end
        // popup instead.
        if (!TrackingPhase.ERROR.equals(o) && TrackingPhase.ERROR.equals(n)) {
            mainPanelController.getReplaySwitch().setOn(false);
            showTrackingPopup(trackingConnectionLostPopOver);
        }
        else if (TrackingPhase.ERROR.equals(o) && !TrackingPhase.ERROR.equals(n) && !TrackingPhase.FINISHED.equals(n)) {
            showTrackingPopup(trackingConnectionRecoveredPopOver);
        }
        else if (!TrackingPhase.FINISHED.equals(o) && TrackingPhase.FINISHED.equals(n)) {
            state.setReplaying(false);
            showTrackingPopup(trackingProfileEndPopOver);
        }
    }

    private void focusMainPanel(WindowEvent e) {
        mainPanelController.requestFocus();
    }

    private void onReplayingChanged(ObservableValue s, Boolean o, Boolean n) {
        // Every replayer is paused whenever replaying turns off, and resumed when it turns on.
        replayers.forEach(r -> r.setPaused(!n));
    }

    private void onRoastInProgressChanged(ObservableValue v, Boolean o, Boolean n) {
        // The status shows the roast's profile only when a roast begins. Any other change,
        // including the roast ending, clears it.
        if (!o && n) {
            updateStatus(appModel.getProfiles().get(roastingModel.getRoast().getProfile()));
        }
        else {
            updateStatus(null);
        }
    }

    private void onSmartPredictionsChanged(ObservableValue v, Boolean o, Boolean n) {
        if (!Phase.STOPPED.equals(state.getPhase())) {
            preferences.getPreferences().putBoolean("smartPredictionsEnabled", n);
        }
    }

    private void onSupportButtonClicked(ActionEvent e) {
        if (ticketPopOver.isShowing()) {
            ticketPopOver.hide();
        }
        else {
            // The button's top-left corner in screen coordinates becomes the popup's bottom-left,
            // so the popup opens above the button.
            Point2D anchorPoint = mainPanelController.getSupportButton().localToScreen(0, 0);
            ticketPopOver.setAnchorLocation(AnchorLocation.CONTENT_BOTTOM_LEFT);
            ticketPopOver.show(application.getStage(), anchorPoint.getX(), anchorPoint.getY());
        }
    }

    private void onTicketSubmitted(TicketPanel ticketPanel, ActionEvent e) {
        createSupportTicket(ticketPanel.getSubject(), ticketPanel.getDescription());
    }

    private void onProfileSelectionChanged(ObservableValue c, Profile o, Profile n) {

        Profile profile = n;
        appModel.setSelectedProfile(profile);
        selectedProfileProperty.set(profile);
        mainPanelController.populateStartPanel(appModel);

        Long[] componentLotIds;

        if (profile != null) {
            if (profile.getBatchSize() != null) {
                // The batch size is converted to the preferred weight unit before it fills the
                // start weight.
                mainPanelController.setStartWeight(profile.getBatchSize().toUnit(appModel.getPreferences().getWeightUnit()).getAmount());
            }

            // The array always has at least one slot, even for a profile without components.
            // Components that have no lot are skipped, so later lots move forward. For example,
            // components with lots {5}, {}, {7} give [5, 7, null]. Only the first lot of each
            // component is used.
            componentLotIds = new Long[Math.max(1, profile.getComponents().size())];
            int i = 0;
            for (BlendComponent component : profile.getComponents()) {
                if (!component.getLotIds().isEmpty()) {
                    componentLotIds[i++] = (Long) component.getLotIds().iterator().next();
                }
            }
        }
        else {
            // With no profile, a single empty slot is still passed on.
            componentLotIds = new Long[1];
        }
        mainPanelController.resetLots(appModel, componentLotIds);
        mainPanelController.setStartPanelReference(profile, appModel);

    }

    private void onKeyReleased(KeyEvent k) {
        shiftDown.set(k.isShiftDown());
        // The override is cleared when Ctrl and Alt are no longer both held, and always when R is
        // released. Releasing another key while Ctrl+Alt stays down keeps it on.
        if (!(k.isControlDown() && k.isAltDown()) || KeyCode.R == k.getCode()) {
            mainPanelController.setConnectedOveride(false);
        }
    }

    private void onKeyPressed(KeyEvent k) {
        shiftDown.set(k.isShiftDown());
        // Ctrl+Alt or Ctrl+R turns on the connection override
        if (k.isControlDown() && (k.isAltDown() || KeyCode.R == k.getCode())) {
            mainPanelController.setConnectedOveride(true);
        }
    }

    private void onRoastingPersonChanged(ObservableValue s, String o, String n) {
        // The sentinel is matched by reference and maps to no selected roasting person.
        appModel.setSelectedRoastingPerson(CURRENT_USER_SELECTION == n ? null : (String) n);
        mainPanelController.setUserInfo(appModel.getUserInfo());
    }

    private void onBulkPrintClicked(ContextMenu printMenu, ActionEvent e) {
        printMenu.show(mainPanelController.getBulkPrintButton(), Side.BOTTOM, 0, 0);
    }

    private void onProductionEdit(ListView.EditEvent e) {
        syncTasksBlocking();
    }

    private void onToggleSelectAll(ActionEvent e) {
        // With nothing selected, this selects every item; with any selection, it clears all of it.
        if (mainPanelController.getProductionList().getSelectionModel().getSelectedIndices().size() == 0) {
            mainPanelController.getProductionList().getSelectionModel().selectAll();
        }
        else {
            mainPanelController.getProductionList().getSelectionModel().clearSelection();
        }
    }

    private ListCell createProductionCell(ListView p) {
        return new ProductionListCell();
    }

    private void onChannelPanelWidthChanged(ObservableValue s, Number o, Number n) {
        for (Node node : mainPanelController.getChannelStatusPanel().getChildren()) {
            ChannelStatusLabel csl = (ChannelStatusLabel) node;
            // Panels 800 pixels wide or narrower get the compact fonts. Every child must be a
            // ChannelStatusLabel.
            csl.setupFonts(n.intValue() <= 800);
        }
    }

    private void hideRoastInfoWindow(ActionEvent e) {
        roastInfoWindow.hide();
    }

    private void onEndTimeChanged(ObservableValue s, Long o, Long n) {
        Long endTime = (Long) n;
        roastingChart.setEndMarker(endTime);
    }

    private void onStartTimeChanged(ObservableValue s, Long o, Long n) {
        Long startTime = (Long) n;
        roastingChart.setStartMarker(startTime);
    }

    private void onPrintSelectedClicked(ActionEvent e) {
        // An empty selection prints nothing.
        if (mainPanelController.getProductionList().getSelectionModel().getSelectedIndices().size() > 0) {
            Roast[] selectedRoasts = mainPanelController.getProductionList().getSelectionModel().getSelectedItems().stream().map(i -> (Roast) i).toArray(s -> new Roast[s]);
            printRoastsLegacy(selectedRoasts);
        }
    }

}
