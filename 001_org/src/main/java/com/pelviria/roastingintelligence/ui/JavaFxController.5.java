package com.pelviria.roastingintelligence.ui;

import com.pelviria.roastingintelligence.ui.components.CommentPopup;
import com.pelviria.roastingintelligence.ui.components.FlickPredictionPanel;
import com.pelviria.roastingintelligence.ui.components.InfoMessagePopup;
import com.pelviria.roastingintelligence.ui.components.MessagePopup;
import com.pelviria.roastingintelligence.ui.layout.MainPanelController;
import com.pelviria.roastingintelligence.ui.notifications.AppModelAware;
import com.pelviria.roastingintelligence.ui.notifications.NotificationHandler;
import com.pelviria.roastingintelligence.ui.util.PopOverHandler;
import java.util.LinkedList;
import java.util.Observer;
import java.util.Queue;
import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.geometry.Bounds;
import javafx.scene.Node;

import javax.swing.SwingUtilities;
import org.controlsfx.control.PopOver;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.ApplicationController;
import org.pelviria.roastingintelligence.MeasurementHub;
import org.pelviria.roastingintelligence.PreferencesStore;
import org.pelviria.roastingintelligence.RoastingModel;
import org.pelviria.roastingintelligence.SwingController;
import org.pelviria.roastingintelligence.listener.CsarDataListener;
import org.pelviria.roastingintelligence.listener.RoastingListener;
import org.pelviria.roastingintelligence.listener.SettingsListener;
import org.pelviria.roastingintelligence.measurement.MeasurementListener;
import org.pelviria.roastingintelligence.model.AutoStartListener;
import org.pelviria.roastingintelligence.model.RoastingAnalyzerListener;
import org.pelviria.roastingintelligence.model.TrackingListener;
import org.pelviria.roastingintelligence.ui.CurvesFrame;
import org.pelviria.roastingintelligence.util.Messages;

/**
 * Application controller for the JavaFX UI. It receives measurement, roasting, analyzer, settings,
 * auto-start and tracking callbacks, and switches the main panel between its phases.
 */
public class JavaFxController implements ApplicationController, MeasurementListener, CsarDataListener, RoastingListener,
        RoastingAnalyzerListener, SettingsListener, Observer, AutoStartListener, TrackingListener {

    private final JavaFxApplicationState state = new JavaFxApplicationState();

    private final SwingController swingController;

    private final PreferencesStore preferences;

    private final AppModel appModel;

    private MeasurementHub measurementHub;

    /**
     * Volatile because it is also read from lambdas on the Swing event thread, such as the
     * curves-window handling in switchToStartPanel.
     */
    private volatile RoastingModel roastingModel;
    private volatile RoastingModel previousRoastingModel;

    private MainPanelController mainPanelController;

    private CurvesFrame curvesFrame;

    /**
     * Actions deferred until the next start. switchToStartPanel queues a reopen of the measurement
     * window here when it closes a visible curves frame.
     */
    private final Queue<Runnable> startingActions = new LinkedList<>();

    private Long[] selectedLotIds;

    private PopOverHandler<CommentPopup> commentPopOver;

    private FlickPredictionPanel flickPredictionPanel;

    private BooleanProperty curvePredictionEnabledProperty;

    private BooleanProperty firstCrackPredictionEnabledProperty;

    public void showTrackingInfoPopup() {
        MessagePopup messagePopup = new InfoMessagePopup();
        messagePopup.setHeaderText("Using the tracking assistant");
        messagePopup.getContents().getChildren()
                .addAll(JavaFxUtil.createBoldTextNodes(
                        "The assistant <b>tracks the reference and makes gas changes</b>. To prevent it from"
                                + " interfering with manual gas changes, it is disabled if a manual gas change is made"
                                + " while the reference is being tracked.\n\n"
                                + "The assistant <b>will analyze the roast</b> (up to the first 2 minutes) <b>and once"
                                + " is ready with data gathering</b>, it will <b>start tracking</b> immediately or, if"
                                + " it was disabled, <b>inform it is ready to start.</b>\n\n"
                                + "<b>During the analysis phase, the gas must be set manually.</b>"));

        PopOver popOver = new PopOver(messagePopup);
        // Auto-hide is off below, so this close button is the way the user dismisses the popup.
        messagePopup.getCloseButton().setOnAction(e -> _lambda$showTrackingInfoPopup$86(popOver, e));

        popOver.setArrowLocation(PopOver.ArrowLocation.BOTTOM_RIGHT);
        popOver.setAutoHide(false);
        popOver.setAutoFix(false);
        popOver.setDetachable(false);

        // Assumes the replay switch's second child is its toggle node; the popover's arrow points
        // at it.
        Node replaySwitchToggle = (Node) mainPanelController.getReplaySwitch().getChildren().get(1);

        ChangeListener<Bounds> replaySwitchBoundsListener = (v, o, n) -> _lambda$showTrackingInfoPopup$87(popOver,
                replaySwitchToggle, v, o, n);

        // The bounds listener is attached only while the popover shows and removed on hiding, so
        // no listener stays on the toggle after the popup closes.
        popOver.setOnShowing(e -> _lambda$showTrackingInfoPopup$88(replaySwitchBoundsListener, e));

        popOver.setOnHiding(e -> _lambda$showTrackingInfoPopup$89(replaySwitchBoundsListener, e));

        // Deferred to a later FX pulse so the popover is not shown while the caller is still
        // building the scene.
        Platform.runLater(() -> popOver.show(replaySwitchToggle, -15));
    }

    private void setTrackingLabelStyle(JavaFxApplicationState.TrackingPhase trackingPhase, boolean trackingEnabled) {
        // Clear the label's and icon's classes first, so exactly one state class is left after
        // each call. A phase other than IDLE, ACTIVE or ERROR leaves both unstyled.
        mainPanelController.getTrackingLabel().getStyleClass().clear();
        mainPanelController.getTrackingLabel().getGraphic().getStyleClass().clear();

        if (JavaFxApplicationState.TrackingPhase.IDLE.equals(trackingPhase)) {
            mainPanelController.getTrackingLabel().getStyleClass().add("tracking-label--idle");
            mainPanelController.getTrackingLabel().getGraphic().getStyleClass().add("tracking-icon--idle");
        } else if (JavaFxApplicationState.TrackingPhase.ACTIVE.equals(trackingPhase)) {
            // An active phase with tracking disabled is shown as "ready" rather than "active".
            mainPanelController.getTrackingLabel().getStyleClass().add(trackingEnabled
                    ? "tracking-label--active"
                    : "tracking-label--ready");
            mainPanelController.getTrackingLabel().getGraphic().getStyleClass().add(trackingEnabled
                    ? "tracking-icon--active"
                    : "tracking-icon--ready");
        } else if (JavaFxApplicationState.TrackingPhase.ERROR.equals(trackingPhase)) {
            mainPanelController.getTrackingLabel().getStyleClass().add("tracking-label--error");
            mainPanelController.getTrackingLabel().getGraphic().getStyleClass().add("tracking-icon--error");
        }
    }

    private void switchToStartPanel() {
        // Must run on the FX thread because it changes scene nodes. The curves frame is handled
        // separately on the Swing thread.
        assert Platform.isFxApplicationThread();

        // Runs before roastingModel is cleared below, because it needs the model that is ending.
        measurementHub.removeModel(roastingModel);

        // The Swing frame is disposed on the Swing event thread. If it was visible, it is reopened
        // when the next roast starts.
        SwingUtilities.invokeLater(() -> {
            if (curvesFrame != null) {
                if (curvesFrame.isVisible()) {
                    // keep track of the action in order to restore the window (again) as soon as available
                    startingActions
                            .add(() -> SwingUtilities.invokeLater(this::showMeasurementWindow));
                }
                curvesFrame.dispose();
                curvesFrame = null;
            }
        });

        if (mainPanelController.isSlidingPanelOut() && !mainPanelController.getProductionPanel().isVisible()) {
            mainPanelController.toggleSlidingPanel(mainPanelController.getProductionPanel());
        }

        if (commentPopOver != null) {
            commentPopOver.hide();
            commentPopOver = null;
        }

        // Keeps the ended model after roastingModel becomes null.
        previousRoastingModel = roastingModel;
        roastingModel = null;

        swingController.setRoastingModel(null);

        state.setPhase(JavaFxApplicationState.Phase.SETUP);

        mainPanelController.getCenterPanel().setLeft(null);

        mainPanelController.getCenterPanel().setCenter(mainPanelController.getStartPanel());
        mainPanelController.getMessagePanel().setVisible(true);
        mainPanelController.getMessagePanel().setManaged(true);

        mainPanelController.getReferencePanel().setVisible(false);
        mainPanelController.getReferencePanel().setManaged(false);

        mainPanelController.getCommentsPanel().setVisible(false);
        mainPanelController.getCommentsPanel().setManaged(false);

        mainPanelController.getSmartPredictionsSwitchPanel().setVisible(false);
        mainPanelController.getSmartPredictionsSwitchPanel().setManaged(false);

        // A bound JavaFX property throws when it is set. Unbinding lets the prediction switches be
        // set freely again in the start panel.
        if (curvePredictionEnabledProperty != null) {
            curvePredictionEnabledProperty.unbind();
        }

        if (firstCrackPredictionEnabledProperty != null) {
            firstCrackPredictionEnabledProperty.unbind();
        }

        if (flickPredictionPanel != null) {
            flickPredictionPanel.getEnabledProperty().unbind();
        }

        JavaFxUtil.bindButtonToBoolean(mainPanelController.getPrimaryButton(),
                state.replayAvailableProperty(),
                JavaFxUtil.ICON_REPLAY, Messages.m_("Replay"), e -> _lambda$switchToStartPanel$93(e),
                JavaFxUtil.ICON_START_WHITE, Messages.m_("Start"), e -> _lambda$switchToStartPanel$94(e));
        JavaFxUtil.bindButtonToBoolean(mainPanelController.getSecondaryButton(),
                state.replayAvailableProperty(),
                JavaFxUtil.ICON_START, Messages.m_("Start"), e -> _lambda$switchToStartPanel$95(e));
        mainPanelController.getPrimaryButton().setOnMouseClicked(e -> _lambda$switchToStartPanel$96(e));
        mainPanelController.getTrackingButton().setOnAction(e -> _lambda$switchToStartPanel$97(e));
        // While on the start panel, the tracking button is shown only when the state reports
        // tracking as available.
        mainPanelController.getTrackingButton().visibleProperty().bind(state.trackingAvailableProperty());

        mainPanelController.getSyncButton().setOnAction(e -> _lambda$switchToStartPanel$98(e));

        mainPanelController.getSourceStatusPanel().setVisible(true);
        mainPanelController.getSourceStatusPanel().setManaged(true);
        mainPanelController.getTimerPanel().setVisible(false);
        mainPanelController.getSecondaryTimerLabel().setVisible(false);
        mainPanelController.getPercentageLabel().setVisible(false);

        mainPanelController.getCommentConfigurationButton().setOnAction(e -> _lambda$switchToStartPanel$99(e));
        mainPanelController.getUpcomingCommentsPanel().getChildren().clear();

        if (mainPanelController.autoStartSourceFactoryProperty().get() != null) {
            mainPanelController.getAutoStartReadyIcon().setVisible(true);
            mainPanelController.getAutoStartReadyIcon().setManaged(true);
        }

        // A negative translateX means the sliding panel is out. It is toggled toward the
        // production panel.
        if (mainPanelController.getSlidingPanel().getTranslateX() < 0) {
            mainPanelController.toggleSlidingPanel(mainPanelController.getProductionPanel());
        }

        // The between-batch chart handler is installed only when a between-batch model exists;
        // otherwise it is left unchanged.
        if (appModel.getBetweenBatchModel() != null) {
            PopOverHandler<CommentPopup> betweenBatchEventHandler =
                    new PopOverHandler<>(
                            new CommentPopup(appModel,appModel.getBetweenBatchModel()),
                            this::showBetweenBatchCommentPopup);
            mainPanelController.setBetweenBatchChartHandler(betweenBatchEventHandler);
        }

        // initialize profiles panel
        resetProfiles();

        mainPanelController.resetLots(appModel, selectedLotIds);

        // A missing machine, and a machine whose channel array is null or empty, both show the
        // machine error panel.
        if (appModel.getSelectedMachine() == null
                || appModel.getSelectedMachine().getChannels() == null
                || appModel.getSelectedMachine().getChannels().length == 0) {
            mainPanelController.showMachineErrorPanel(e -> {
                showMachinePreferences(e);
            });
        }

        // The notification index is saved whenever the handler reports a new one, and it is
        // reloaded with a default of 0. This lets the panel resume where it left off.
        NotificationHandler notificationHandler = NotificationHandler.install(
                mainPanelController.getNotificatonPanel(),
                i -> preferences.getPreferences().putInt("notificationIndex", i));
        int notificationIndex = preferences.getPreferences().getInt("notificationIndex", 0);
        // Only notifications that implement AppModelAware receive the app model; the others are
        // used as loaded.
        notificationHandler.loadNotifications("com.pelviria.roastingintelligence.ui", notificationIndex).stream()
                .filter(n -> n instanceof AppModelAware)
                .forEach(n -> ((AppModelAware) n).init(appModel));
    }

    private boolean isFlickPredictionPossible() {
        // Needs a non-null roastingModel. Returns true only when both prediction preferences are
        // on and the roast has a "beanTemperature" curve.
        return appModel.getPreferences().isFirstCrackPredictionEnabled()
                && appModel.getPreferences().isFlickPredictionEnabled()
                && roastingModel.getCurves().containsKey("beanTemperature");
    }

}
