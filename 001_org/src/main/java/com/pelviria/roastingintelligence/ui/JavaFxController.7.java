package com.pelviria.roastingintelligence.ui;
import com.pelviria.roastingintelligence.task.Pausable;
import com.pelviria.roastingintelligence.task.ReferenceTracker;
import com.pelviria.roastingintelligence.task.RoastReplayer;
import com.pelviria.roastingintelligence.task.control.WriteCommand;
import com.pelviria.roastingintelligence.ui.JavaFxApplicationState.Phase;
import com.pelviria.roastingintelligence.ui.JavaFxApplicationState.TrackingPhase;
import com.pelviria.roastingintelligence.ui.layout.LoginWindowController;
import com.pelviria.roastingintelligence.ui.layout.MainPanelController;
import com.pelviria.util.model.Unit;
import java.math.BigDecimal;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Observer;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonType;
import javafx.scene.text.Font;
import javafx.stage.Screen;
import javafx.stage.WindowEvent;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.ApplicationController;
import org.pelviria.roastingintelligence.BetweenBatchModel;
import org.pelviria.roastingintelligence.MeasurementHub;
import org.pelviria.roastingintelligence.PreferencesStore;
import org.pelviria.roastingintelligence.RoastingIntelligenceApp;
import org.pelviria.roastingintelligence.RoastingManager;
import org.pelviria.roastingintelligence.RoastingModel;
import org.pelviria.roastingintelligence.SwingController;
import org.pelviria.roastingintelligence.listener.BeepListener;
import org.pelviria.roastingintelligence.listener.CsarDataListener;
import org.pelviria.roastingintelligence.listener.MessageListener.MessageType;
import org.pelviria.roastingintelligence.listener.RoastingListener;
import org.pelviria.roastingintelligence.listener.SettingsListener;
import org.pelviria.roastingintelligence.measurement.CheckableSource;
import org.pelviria.roastingintelligence.measurement.MeasurementListener;
import org.pelviria.roastingintelligence.measurement.MeasurementReaderWriter;
import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.AutoStartListener;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.Channel.Visibility;
import org.pelviria.roastingintelligence.model.CommentListener;
import org.pelviria.roastingintelligence.model.Curve;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.model.Lot;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.RoastingAnalyzerListener;
import org.pelviria.roastingintelligence.model.RoastingComment;
import org.pelviria.roastingintelligence.model.TrackingListener;
import org.pelviria.roastingintelligence.remote.CsarConnection;
import org.pelviria.roastingintelligence.util.BoolMap;
import org.pelviria.roastingintelligence.util.DateUtil;
import org.pelviria.roastingintelligence.util.MathUtil;
import org.pelviria.roastingintelligence.util.Messages;
import org.pelviria.roastingintelligence.util.NanoTime;

/**
 * Connects the JavaFX panels to measurement, roasting, replay and between batch handling. Methods
 * that assert the FX thread must be called on it.
 */
public class JavaFxController
    implements ApplicationController, MeasurementListener, CsarDataListener, RoastingListener, RoastingAnalyzerListener, SettingsListener, Observer, AutoStartListener, TrackingListener {

    private final Log log = LogFactory.getLog(JavaFxController.class);

    private final Executor controlExecutor = Executors.newSingleThreadExecutor();
    private final Set<Pausable> replayers = new CopyOnWriteArraySet<>();
    private final Set<ScheduledFuture<?>> controlFutures = new CopyOnWriteArraySet<>();

    private final RoastingIntelligenceApp application;
    private final JavaFxApplicationState state = new JavaFxApplicationState();

    private final SwingController swingController;
    private final PreferencesStore preferences;
    private final AppModel appModel;
    private final RoastingManager roastingManager;
    private final CsarConnection connection;

    private MeasurementHub measurementHub;

    private volatile RoastingModel roastingModel;

    private MainPanelController mainPanelController;

    private final Queue<Runnable> startingActions = new LinkedList<>();
    private Long[] selectedLotIds;
    private List<String> setupWarnings;

    private void initWritableSource(String replayMeasurement, String controlMeasurement,
            MeasurementReaderWriter writableSource, long delayInSeconds) {
        // A negative delay means "don't reset this control". Zero writes the first replay value at
        // once.
        if (delayInSeconds < 0) {
            return;
        }

        final Roast replayRoast = (Roast) appModel.getReferences().get(appModel.getSelectedProfileId());

        if (replayRoast == null) {
            // No profile was loaded or selected
            return;
        }

        final Curve curve = (Curve) replayRoast.getCurves().get(replayMeasurement);

        // Only take the first value of the curve into account
        if (curve != null && curve.containsKey(0L)) {
            log.info(String.format("Scheduling %s reset to %s after %s seconds", controlMeasurement, curve.get(0L),
                    delayInSeconds));
            // The future is kept in controlFutures so a later suspendRoasting cancels a reset that
            // has not run yet.
            controlFutures.add(roastingManager.getExecutor().schedule(
                    new WriteCommand(writableSource, controlMeasurement, curve.get(0L)), delayInSeconds,
                    TimeUnit.SECONDS));
        }
    }

    @Override
    public void statusChanged(final MeasurementSource source) {
        // The measurement hub calls this from its own thread. The check and the panel update run
        // on the FX thread.
        Platform.runLater(() -> {

            final BoolMap<MeasurementSource> ready = new BoolMap<>();
            for (final MeasurementSource measurementSource : measurementHub.getMeasurementSources()) {
                if (measurementSource.isReady() && measurementSource instanceof CheckableSource) {
                    final Set<Channel> channels = appModel.getChannelsBySource(
                            ((MeasurementSource) measurementSource).getFactory().getClass());
                    // A null message means the source accepts the configured channels. Otherwise
                    // the text is shown as an error.
                    final String message = ((CheckableSource) measurementSource).checkVersion(channels);
                    if (message != null) {
                        publishMessage(MessageType.ERROR, message);
                    }
                }
                // Every source counts, checkable or not.
                ready.put(measurementSource, ((MeasurementSource) measurementSource).isReady());
            }

            // Connected as soon as any one source is ready.
            final boolean connected = ready.getOr();
            if (connected) {
                String connectedText = Messages.p_("Source connected", "Sources connected", ready.size());
                // A count is added only with several sources, for example " (2/3)".
                if (ready.size() > 1) {
                    connectedText += String.format(" (%d/%d)", ready.getTrueCount(), ready.size());
                }
                mainPanelController.setConnected(connectedText);
            } else {
                mainPanelController.setDisconnected();

            }
        });
    }

    @Override
    public void start(List<String> setupWarnings) throws Throwable {

        this.setupWarnings = setupWarnings;

        log.info("Default font: " + Font.getDefault());
        int i = 0;
        for (final Screen screen : Screen.getScreens()) {
            log.info(String.format("Screen %d: %s", i++, screen));
        }

        final URI passwordForgottenUri = this.appModel.getUri().resolve("/registration/passwordforgotten");

        final Parent root;
        final FXMLLoader fxmlLoader;

        fxmlLoader = loadPage("layout/LoginWindow.fxml");
        root = fxmlLoader.getRoot();

        final LoginWindowController loginController = fxmlLoader.getController();
        loginController.setUserName(this.appModel.getUserName());
        loginController.setPassword(this.appModel.getPassword());
        loginController.setRememberMe(this.appModel.getRememberPassword());
        loginController.setAppModel(appModel);
        loginController.setConnection(this.connection);
        loginController.setSuccessAction(this::proceedLogin);

        loginController.setPasswordForgottenAction(event -> _lambda$start$115(passwordForgottenUri,
                (ActionEvent) event));

        this.application.getStage().setOnCloseRequest((final WindowEvent e) -> _lambda$start$116(e));

        this.application.switchScene(Messages.m_("Login"), root);
        this.application.getStage().show();

        // Scene preferences are restored after show(), once the stage is on screen.
        restoreScenePreferencesWithWorkaround(this.application.getStage(), "LoginWindow");

        // Auto-login runs only when stored credentials exist. Otherwise the user logs in by hand.
        if (this.appModel.areCredentialsSet()) {
            loginController.handleAutoLogin();
        }
    }

    @Override
    public boolean startRoasting() {
        assert Platform.isFxApplicationThread();

        // Only one roast at a time. A second call while a model is set fails instead of replacing
        // it.
        if (this.roastingModel != null) {
            throw new IllegalStateException("Roasting model already set");
        }

        NanoTime.sync();

        // The live curves are cleared and redrawn before the checks below, so they are empty even
        // when the start is refused.
        for (final Channel channel : this.appModel.getActiveChannels()) {
            this.measurementHub.getCurveModel(channel).getRootModel().getValues().clear();
            this.measurementHub.getCurveModel(channel).getRootModel().fireCurveChanged();
        }

        if (this.appModel.getSelectedMachine() == null) {
            this.publishMessage(MessageType.CRITICAL, Messages.m_("Please select a machine first!"));
            return false;
        }

        final Map<Lot, BigDecimal> lotComponents = this.mainPanelController.getLotComponents();
        if (lotComponents.isEmpty()) {
            this.publishMessage(MessageType.CRITICAL, Messages.m_("You have to select a lot for every component!"));
            return false;
        }

        final BoolMap<Channel> channelsActive = new BoolMap<>();
        for (final Channel channel : this.appModel.getActiveChannels()) {
            channelsActive.put(channel,
                    channel.isVisible(Visibility.CHART) && channel.isVisible(Visibility.STATUS));
        }
        if (channelsActive.getTrueCount() == 0) {
            this.publishMessage(MessageType.CRITICAL, Messages.m_(
                    "Configure at least one channel to start roasting!\nOpen \"Preferences -> Machine\" and select a probe type, a curve name and enable visibility."));
            return false;
        }

        int i = 0;
        // Ids follow the key order of the lot map and are saved so the next start can preselect
        // the same lots.
        this.selectedLotIds = new Long[lotComponents.size()];
        for (final Lot lot : lotComponents.keySet()) {
            this.selectedLotIds[i++] = lot.getId();
        }
        this.preferences.setArray("RoastingStartPanel.selectedLots", this.selectedLotIds);
        this.preferences.setId("selectedProfileId", this.appModel.getSelectedProfileId());

        final Number startWeight = this.mainPanelController.getStartWeight().doubleValue();
        this.roastingModel = this.roastingManager.startRoasting(this.appModel, this.measurementHub, startWeight,
                this);
        this.roastingModel.addCommentListener(new CommentListener() {

            @Override
            public void commentAdded(final RoastingComment comment) {
                JavaFxController.this.addRoastingComment(comment);
            }

            @Override
            public void commentUpdated(final RoastingComment comment) {
                JavaFxController.this.updateRoastingComment(comment);
            }

            @Override
            public void commentRemoved(final RoastingComment comment) {
                JavaFxController.this.removeRoastingComment(comment);
            }
        });

        for (final Entry<Lot, BigDecimal> entry : lotComponents.entrySet()) {
            this.roastingModel.addSelectedLot(entry.getKey(), entry.getValue());
            if (this.log.isInfoEnabled()) {
                this.log.info("Roasting " + entry.getKey());
            }
        }

        this.roastingModel.getRoast().getLot().getSources().addAll(this.roastingModel.createTransactions());

        // Phase.DETECTING must be set before any channel values are added
        this.state.setPhase(this.appModel.getPreferences().isAutoDetectionEnabled() ? Phase.DETECTING
                : Phase.ROASTING);

        // Push the current source values into the roasting model as initial values
        final Map<MeasurementSource, Map<String, Double>> valuesBySource = new HashMap<>();

        // Channels with an initial value already in the model keep it. Only empty channels take
        // the current reading of a source.
        for (final Channel channel : this.roastingModel.getChannels()) {

            // Keep an initial value the roasting model already holds instead of overwriting it
            // with the current value of the source
            if (!(this.roastingModel.getCurveModel(channel).getValue(0L) == null)) {
                continue;
            }

            for (final MeasurementSource source : this.measurementHub.getMeasurementSources()) {

                // Each source is read once per start and cached, so all channels of one source get
                // values from the same snapshot.
                Map<String, Double> values = valuesBySource.get(source);
                if (values == null) {
                    values = source.getValues();
                    valuesBySource.put(source, values);
                }

                // Both the name and the factory class must match, so channels with the same name
                // on different source types don't take each other's values.
                if (values.containsKey(channel.getName())
                        && source.getFactory().getClass().equals(channel.getSourceFactory())) {
                    // Rounded half-even to one decimal before the validity check, so the check
                    // sees the stored value.
                    final double initialValue = MathUtil.roundHalfToEven(values.get(channel.getName()), 1);
                    if (source.isValid(channel.getName(), initialValue)) {
                        this.roastingModel.put(channel, this.roastingModel.getInitialDate(), initialValue);
                    }
                }
            }
        }

        this.measurementHub.addModel(this.roastingModel);

        final Measure ambientTemperature = this.measurementHub.getAmbientTemperature();
        if (ambientTemperature != null) {
            final Measure converted = ambientTemperature
                    .toUnit(this.appModel.getPreferences().getPreferredUnit(Unit.CELSIUS));
            this.roastingModel.getRoast().getMeasures().put("ambientTemperature", converted);
        }

        this.swingController.setRoastingModel(this.roastingModel);
        switchToProgressPanel();

        this.roastingModel.addObserver(this);

        // The beep needs the alarm preference, a current reference and a beanTemperature curve. If
        // any is missing, no alarm is attached.
        if (this.appModel.getPreferences().isSoundAlarmOnEventsEnabled()
                && this.appModel.getCurrentReference() != null
                && this.roastingModel.getCurves().containsKey("beanTemperature")) {
            final BeepListener beepListener = new BeepListener(this.roastingManager.getExecutor(), this.roastingModel,
                    this.appModel.getCurrentReference());
            ((CurveModel) this.roastingModel.getCurves().get("beanTemperature")).addListener(beepListener);
        }

        // Queued actions run in FIFO order, each once, only after the model, observer and
        // listeners exist.
        while (!this.startingActions.isEmpty()) {
            this.startingActions.poll().run();
        }

        return true;
    }

    private Map<String, String> getReplayMeasurements(final Collection<Channel> channels, final Roast replayRoast,
            final boolean referenceTrackerEnabled) {

        final List<Channel> controlChannels = new ArrayList<>();
        for (final Channel channel : channels) {
            // The regex needs at least one character before "control", so "gasControl" matches but
            // a channel named just "control" does not.
            if (channel.isActive() && channel.getName().matches(".+[cC]ontrol")) {
                controlChannels.add(channel);
            }
        }

        final Map<String, String> replayControlMeasurement = new HashMap<>();

        for (final Channel controlChannel : controlChannels) {

            // The value map goes from a control channel name to the curve name read from the
            // reference. When tracking, the reference curves are not consulted.
            if (referenceTrackerEnabled) {
                // No aliasing when tracking a reference
                replayControlMeasurement.put(controlChannel.getName(), controlChannel.getName());
                continue;
            }

            if (replayRoast.getCurves().containsKey(controlChannel.getName())) {
                replayControlMeasurement.put(controlChannel.getName(), controlChannel.getName());
                continue;
            }

            // Channels whose factory has no registered singleton can't be aliased and are left
            // out.
            final MeasurementSourceFactory sourceFactory = RoastingIntelligenceApp
                    .retrieveSingleton(controlChannel.getSourceFactory());
            if (sourceFactory == null) {
                continue;
            }

            final String replayMeasurement = sourceFactory.getAlias(controlChannel.getName());
            // The alias is used only when it differs from the channel name and the reference
            // actually holds that curve. Otherwise the channel is not replayed.
            if (!controlChannel.getName().equals(replayMeasurement)) {
                if (replayRoast.getCurves().containsKey(replayMeasurement)) {
                    replayControlMeasurement.put(controlChannel.getName(), replayMeasurement);
                }
            }

        }

        return replayControlMeasurement;
    }

    /**
     * Starts roasting and replays the selected profile on the writable control sources.
     *
     * @param referenceTrackerEnabled track the reference instead of replaying its control curves
     */
    private void replayRoasting(final boolean referenceTrackerEnabled) {
        assert Platform.isFxApplicationThread();

        if (this.appModel.getSelectedProfileId() == null
                || !this.appModel.getReferences().containsKey(this.appModel.getSelectedProfileId())) {
            JavaFxUtil.showAlert(AlertType.ERROR, this.application.getStage(), Messages.m_("No profile"),
                    Messages.m_("No profile loaded!"));
            return;
        }

        final Roast replayRoast = (Roast) this.appModel.getReferences().get(this.appModel.getSelectedProfileId());

        // The mapping is built before startRoasting, which clears the live curves and may return
        // false. In that case no replayer is created.
        final Map<String, String> replayControlMeasurement = getReplayMeasurements(
                appModel.getActiveChannels(), replayRoast, referenceTrackerEnabled);

        if (!startRoasting()) {
            return;
        }

        for (final Entry<String, String> entry : replayControlMeasurement.entrySet()) {
            final String controlMeasurement = entry.getKey();
            final String replayMeasurement = entry.getValue();

            // matches() needs the whole string to match, so in tracking mode only the channel
            // named exactly gasControl passes.
            if (referenceTrackerEnabled && !controlMeasurement.matches("gasControl")) {
                // Tracking only controls the gas
                continue;
            }

            if (!controlMeasurement.matches(".+[cC]ontrol")) {
                continue;
            }

            // We have to check if the control measurement channel is active at all.
            if (!this.appModel.isChannelActive(controlMeasurement)) {
                continue;
            }

            final MeasurementReaderWriter writableSource = findWritableSource(controlMeasurement);

            if (writableSource == null) {
                JavaFxUtil.showAlert(AlertType.WARNING, this.application.getStage(),
                        Messages.m_("Error starting replay for {0}", Messages.m_(controlMeasurement)),
                        Messages.m_("No writable source found to control!"));
                continue;
            }

            // Writes the reference's first control value right away, before the first replayer
            // tick.
            initWritableSource(replayMeasurement, controlMeasurement, writableSource, 0);

            // The replay state is set only once a channel has a writable source. If none is found,
            // the state stays idle even though roasting has started.
            this.state.setReplayStarted(true);
            this.state.setReplaying(true);
            this.state.setTracking(referenceTrackerEnabled);
            this.state.setTrackingPhase(TrackingPhase.IDLE);

            // First run 250 ms before the next full second
            final long time = NanoTime.currentTimeMillis();
            // Aims the first tick 250 ms before the next full second. For example, at time
            // 12345678 the next second is 12346000, 322 ms away, so the delay is 72 ms. In the
            // last 250 ms of a second the result is negative, which a ScheduledExecutorService
            // runs at once.
            final int initialDelay = (int) (((((time / 1000) * 1000) + 1000) - time) - 250);

            final Pausable replayer;
            if (referenceTrackerEnabled) {
                // Replayers run on the manager's scheduler but hand their writes to the
                // single-thread controlExecutor, so commands reach the source one at a time in
                // submission order.
                replayer = new ReferenceTracker(controlMeasurement, writableSource, roastingModel, roastingManager, c -> controlExecutor.execute(c), this);
            } else {
                replayer = new RoastReplayer(replayMeasurement, controlMeasurement, writableSource,
                        roastingModel, replayRoast, c -> controlExecutor.execute(c));
            }

            this.replayers.add(replayer);
            controlFutures.add(roastingManager.getExecutor().scheduleAtFixedRate(
                    replayer, initialDelay, 1000, TimeUnit.MILLISECONDS)
            );

            // Only gasControl gets this far while tracking, so the hint shows at most once per
            // start.
            if(state.isTracking() && !appModel.getHints().contains(AppModel.Hint.TRACKING)) {
                showTrackingInfoPopup();
            }
        }

    }

    private void forceStart() {
        roastingManager.forceStart(roastingModel, DateUtil.newDateTruncated(3));
    }

    private void suspendRoasting() {

        // With no replayers there is nothing to cancel or reset, but the state flags below are
        // still cleared. cancel(false) lets a tick that is already running finish.
        if (!replayers.isEmpty()) {
            controlFutures.forEach(f -> f.cancel(false));
            controlFutures.clear();
            replayers.clear();

            final Roast replayRoast = (Roast) this.appModel.getReferences().get(this.appModel.getSelectedProfileId());
            final Map<String, String> replayControlMeasurement = getReplayMeasurements(
                    appModel.getActiveChannels(), replayRoast, state.isTracking());

            for (final Entry<String, String> entry : replayControlMeasurement.entrySet()) {
                final String controlMeasurement = entry.getKey();
                final String replayMeasurement = entry.getValue();

                // The threshold is used as a delay in seconds. -1 makes initWritableSource return
                // without scheduling a reset, so with neither replay nor supported, enabled
                // tracking, the control stays as it is.
                int resetGasThreshold = this.appModel.getPreferences().getResetGasThreshold();
                if(!state.isReplayEnabled() && (!state.isTrackingEnabled() || !state.isTrackingSupported())) {
                    resetGasThreshold = -1;
                }

                initWritableSource(replayMeasurement, controlMeasurement,
                        findWritableSource(controlMeasurement), resetGasThreshold);
            }
        }

        this.state.setReplaying(false);
        this.state.setReplayStarted(false);
        this.state.setTracking(false);
        this.state.setTrackingPhase(TrackingPhase.IDLE);
    }

    /**
     * Reset replayer, writable source and switch back to start panel but don't store any roast
     * data.
     */
    private void abortRoasting() {
        assert Platform.isFxApplicationThread();

        if (this.roastingModel == null) {
            throw new IllegalStateException("No roasting model set");
        }

        final Alert alert = new Alert(AlertType.CONFIRMATION,
                Messages.m_("Do you want to abort this roast and discard all recorded data?"), ButtonType.YES,
                ButtonType.NO);
        alert.setTitle(Messages.m_("Abort roasting"));
        alert.setHeaderText(null);

        final Optional<ButtonType> result = JavaFxUtil.center(this.application.getStage(), alert)
                .showAndWait();
        // Only an explicit NO keeps the roast. Any other result goes on to discard it.
        if (result.get() == ButtonType.NO) {
            return;
        }

        // A pending stop confirmation on the primary button is reset so it doesn't carry over to
        // the next roast.
        if (this.mainPanelController
                .getPrimaryButton()
                .getOnAction() instanceof ConfirmStopHandler) {
            final ConfirmStopHandler stopHandler = (ConfirmStopHandler) this.mainPanelController.getPrimaryButton()
                    .getOnAction();
            stopHandler.reset(this.mainPanelController.getPrimaryButton());
        }

        // Replayers and pending writes are stopped before the manager discards the roast.
        suspendRoasting();

        this.roastingManager.abortRoasting(this.roastingModel);

        // With no log but a live model, the between batch that ran during this roast is closed.
        // With a log but no model, a new between batch is started from the next second.
        if (this.appModel.getBetweenBatchLog() == null && this.appModel.getBetweenBatchModel() != null) {
            // between batch aborted
            finishBetweenBatchModel();
        } else if (this.appModel.getBetweenBatchLog() != null && this.appModel.getBetweenBatchModel() == null) {
            // resume between batch start
            final Date startDate = new Date(MathUtil.floorLong(NanoTime.currentTimeMillis() + 1000, 1000));
            initBetweenBatchModel(startDate);
            if (this.appModel.getPreferences().isBetweenBatchProtocolEnabled()) {
                this.mainPanelController.showBetweenBatchTimer(0);
            }
        }

        switchToStartPanel();
    }

    private void initBetweenBatchModel(final Date startDate) {
        this.appModel.setBetweenBatchModel(new BetweenBatchModel(this.appModel, startDate));
        this.measurementHub.addModel(this.appModel.getBetweenBatchModel());
        this.appModel.getBetweenBatchModel().addCommentListener(new CommentListener() {

            @Override
            public void commentAdded(final RoastingComment comment) {
                JavaFxController.this.mainPanelController.addBetweenBatchComment(comment);
            }

            @Override
            public void commentUpdated(final RoastingComment comment) {
                JavaFxController.this.mainPanelController.updateBetweenBatchComment(comment);
            }

            @Override
            public void commentRemoved(final RoastingComment comment) {
                JavaFxController.this.mainPanelController.removeBetweenBatchComment(comment);
            }
        });
    }

    private void finishBetweenBatchModel() {
        // Does nothing without a model. The log is updated only when one exists, and the model is
        // always detached from the hub and cleared.
        if (this.appModel.getBetweenBatchModel() != null) {
            this.measurementHub.removeModel(this.appModel.getBetweenBatchModel());
            if (this.appModel.getBetweenBatchLog() != null) {
                this.roastingManager.updateBetweenBatchLog(this.appModel.getBetweenBatchLog(),
                        this.appModel.getBetweenBatchModel());
            }

            this.appModel.setBetweenBatchModel(null);
        }
    }

    /**
     * Transfer roast curves to betweenBatchModel.
     */
    private void syncBetweenBatchModel() {
        for (final Channel channel : this.roastingModel.getChannels()) {
            final CurveModel roastCurve = this.roastingModel.getCurveModel(channel).getRootModel();
            final CurveModel betweenBatchCurve = this.appModel.getBetweenBatchModel().getCurveModel(channel)
                    .getRootModel();

            // Channels without between batch values have nothing to align.
            if (betweenBatchCurve.getValues().isEmpty()) {
                continue;
            }

            // If the roast curve reaches into the between batch range, roast values from one
            // second after the effective end are copied over. Otherwise, between batch values up
            // to the effective end are dropped so the two curves don't overlap.
            if ((Long) roastCurve.getValues().lastKey() >= (Long) betweenBatchCurve.getValues().firstKey()) {
                // Append the roast values after the roast end to the between batch curve
                betweenBatchCurve.getValues()
                        .putAll(roastCurve.tailCurve(this.roastingModel.getEffectiveEndDate().getTime() + 1000));
            } else {
                // Remove between batch values up to the roast end
                final Iterator<Long> it = betweenBatchCurve.getValues().keySet().iterator();
                while (it.hasNext()) {
                    if (it.next() <= this.roastingModel.getEffectiveEndDate().getTime()) {
                        it.remove();
                    }
                }
            }
        }
    }

    @Override
    public void stopRoasting() {

        assert Platform.isFxApplicationThread();

        // Replay is suspended and the roast stopped before the between batch model is created from
        // the roast end date.
        prepareFinishing();
        switchToFinishPanel();
    }

    public void prepareFinishing() {
        suspendRoasting();

        roastingManager.stopRoasting(roastingModel);

        // The between batch model starts one second after the roast end so its first timestamp
        // never equals the roast's last one.
        initBetweenBatchModel(new Date(this.roastingModel.getEndDate().getTime() + 1000));
        if (this.appModel.getPreferences().isBetweenBatchProtocolEnabled()) {
            // The timer starts with the time that has already passed since the between batch
            // start.
            mainPanelController.showBetweenBatchTimer(
                    NanoTime.currentTimeMillis() - this.appModel.getBetweenBatchModel().getStartDate().getTime());
        }
    }
}
