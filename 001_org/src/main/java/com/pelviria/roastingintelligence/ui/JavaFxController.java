package com.pelviria.roastingintelligence.ui;
import com.pelviria.roastingintelligence.task.Pausable;
import com.pelviria.roastingintelligence.ui.components.ButtonBarWindow;
import com.pelviria.roastingintelligence.ui.components.CommentPopup;
import com.pelviria.roastingintelligence.ui.components.FlickPredictionPanel;
import com.pelviria.roastingintelligence.ui.components.ProductionEditor;
import com.pelviria.roastingintelligence.ui.components.RoastInfoPanel;
import com.pelviria.roastingintelligence.ui.layout.FinishPanel;
import com.pelviria.roastingintelligence.ui.layout.MainPanelController;
import com.pelviria.roastingintelligence.ui.layout.PreferencesWindowController;
import com.pelviria.roastingintelligence.ui.layout.PrintWindowController;
import com.pelviria.roastingintelligence.ui.util.PopOverHandler;
import com.pelviria.roastingintelligence.util.MinusPlusIterator;
import com.pelviria.util.model.Unit;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Observer;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.prefs.Preferences;
import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.input.KeyCombination;
import javafx.scene.layout.BorderPane;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.SystemUtils;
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
import org.pelviria.roastingintelligence.SwingController;
import org.pelviria.roastingintelligence.SyncService;
import org.pelviria.roastingintelligence.listener.CsarDataListener;
import org.pelviria.roastingintelligence.listener.RoastingListener;
import org.pelviria.roastingintelligence.listener.SettingsListener;
import org.pelviria.roastingintelligence.measurement.MeasurementListener;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.AutoStartListener;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.Profile;
import org.pelviria.roastingintelligence.model.RoastingAnalyzerListener;
import org.pelviria.roastingintelligence.model.RoastingComment;
import org.pelviria.roastingintelligence.model.TrackingListener;
import org.pelviria.roastingintelligence.remote.CsarConnection;
import org.pelviria.roastingintelligence.ui.CurvesFrame;
import org.pelviria.roastingintelligence.ui.chart.AreaAnnotation;
import org.pelviria.roastingintelligence.ui.chart.CurveChart;
import org.pelviria.roastingintelligence.util.Messages;
import org.pelviria.roastingintelligence.util.MultiResourceBundle;
import org.ocpsoft.prettytime.PrettyTime;

public class JavaFxController implements ApplicationController, MeasurementListener, CsarDataListener, RoastingListener, RoastingAnalyzerListener, SettingsListener, Observer, AutoStartListener, TrackingListener {

	/**
	 * Mac OS X gets its own stylesheet; every other platform shares main.css.
	 */
	public static final String STYLE_SHEET = SystemUtils.IS_OS_MAC_OSX ? "/main-mac.css" : "/main.css";
	private static final String PREF_X = "x";
	private static final String PREF_Y = "y";
	private static final String PREF_WIDTH = "width";
	private static final String PREF_HEIGHT = "height";
	private static final String PREF_STATE = "extendedState";

	public static final String PREF_SELECTED_LOTS = "RoastingStartPanel.selectedLots";
	public static final String PREF_NOTIFICATION_INDEX = "notificationIndex";
	public static final String PREF_SMART_PREDICTION = "smartPredictionsEnabled";

	public static final String REFERENCE_CURVE_NAME = "Perfect " + Messages.m_("beanTemperature");

	private static final int CHART_STORKE_WIDTH = 2;

	private final Log log = LogFactory.getLog(JavaFxController.class);
	private final PrettyTime prettyTime = new PrettyTime();
	/**
	 * A single worker thread, so submitted control tasks run one at a time in submission order.
	 */
	private final Executor controlExecutor = Executors.newSingleThreadExecutor();
	/**
	 * Copy-on-write sets let other threads add or remove entries while these sets are being
	 * iterated.
	 */
	private final Set<Pausable> replayers = new CopyOnWriteArraySet<Pausable>();
	private final Set<ScheduledFuture<?>> controlFutures = new CopyOnWriteArraySet<ScheduledFuture<?>>();
	private ScheduledFuture<?> keepAliveFuture;

	private final RoastingIntelligenceApp application;
	private final JavaFxApplicationState state = new JavaFxApplicationState();
	private final AtomicBoolean shiftDown = new AtomicBoolean();
	private final SwingController swingController;
	private final PreferencesStore preferences;
	private final AppModel appModel;
	private final RoastingManager roastingManager;
	private final CsarConnection connection;
	private final SyncService syncService;
	private MeasurementHub measurementHub;

	/**
	 * Volatile because the current and previous roasting models are read outside the thread that
	 * replaces them.
	 */
	private volatile RoastingModel roastingModel;
	private volatile RoastingModel previousRoastingModel;
	private Timeline timeline;

	private MainPanelController mainPanelController;
	private final ProductionEditor productionEditor = new ProductionEditor();
	private Node chartPanel;
	private CurveChart roastingChart;
	private final Map<String, AreaAnnotation> eventAnnotations = new HashMap<String, AreaAnnotation>();
	private Runnable shutdownHook;
	private CurvesFrame curvesFrame;

	private final Queue<Runnable> startingActions = new LinkedList<Runnable>();

	private FinishPanel finishPanel;
	private Timeline stopRoastingTimer;

	private Long[] selectedLotIds;

	private Stage preferencesWindow;
	private Stage printWindow;
	private ButtonBarWindow roastInfoWindow;

	private BorderPane mainPanel;

	private final RoastInfoPanel roastInfoPanel = new RoastInfoPanel();
	private PopOver ticketPopOver;
	private PopOverHandler<CommentPopup> commentPopOver;
	private PopOver profilePopOver;
	private FlickPredictionPanel flickPredictionPanel;

	private PreferencesWindowController preferencesController;
	private PrintWindowController printWindowController;
	private BooleanProperty curvePredictionEnabledProperty;
	private BooleanProperty firstCrackPredictionEnabledProperty;
	private BooleanProperty flickPredictionEnabledProperty;
	private List<String> setupWarnings;

	private final ObjectProperty<Profile> selectedProfileProperty = new SimpleObjectProperty<Profile>();
	private BooleanBinding selectedProfileSupportsTracking;
	private final BooleanProperty machineConfigurationSupportsTracking = new SimpleBooleanProperty();

	private PopOver manualControlChangePopOver;
	private PopOver trackingConnectionLostPopOver;
	private PopOver trackingConnectionRecoveredPopOver;
	private PopOver trackingProfileEndPopOver;
	private PopOver trackingProfileInvalidPopOver;
	private PopOver trackingPopOver;

	public JavaFxController(RoastingIntelligenceApp application,
							SwingController swingController,
							PreferencesStore preferences, AppModel appModel,
							RoastingManager roastingManager,
							CsarConnection connection) {
		this.application = application;
		this.swingController = swingController;
		this.preferences = preferences;
		this.appModel = appModel;
		this.roastingManager = roastingManager;
		this.connection = connection;
		this.syncService = new SyncService(connection, appModel);
	}

	/**
	 * The resource bundle merges the general messages with the Unit enum names, so FXML keys can
	 * use either. An IOException is rethrown unchecked, so a broken template fails at the call
	 * site.
	 */
	private FXMLLoader loadPage(String templateFile)  {
		try {
			URL fxmlResource = getClass().getResource(templateFile);
			FXMLLoader fxmlLoader =new FXMLLoader(
											fxmlResource,
											new JavaFxUtil.FailSafeResourceBundle(
																new MultiResourceBundle(Messages.getBundle(),
																	Messages.forEnum(Unit.class))));
			fxmlLoader.load();
			return fxmlLoader;
		} catch (final IOException ex) {
			throw new RuntimeException("Error loading page", ex);
		}
	}

	/**
	 * Builds keys such as "main.bounds.x" from a scene name and a property.
	 */
	private String getBoundsPropertyName(String key, String property) {
		return key + ".bounds." + property;
	}

	private void storeScenePreferences(Stage stage, String sceneName) {
		Preferences prefs = preferences.getPreferences();
		// Position and size are truncated to whole pixels before storing.
		prefs.putInt(getBoundsPropertyName(sceneName, PREF_X), (int)stage.getX());;
		prefs.putInt(getBoundsPropertyName(sceneName, PREF_Y), (int)stage.getY());
		prefs.putInt(getBoundsPropertyName(sceneName, PREF_WIDTH), (int)stage.getWidth());
		prefs.putInt(getBoundsPropertyName(sceneName, PREF_HEIGHT), (int)stage.getHeight());
		// The maximized flag is stored as 6, or 0 when not maximized. restoreScenePreferences
		// compares against the same 6, so both values must change together.
		prefs.putInt(getBoundsPropertyName(sceneName, PREF_STATE), stage.isMaximized() ? 6 : 0);
	}

	private void restoreScenePreferences(Stage stage, String sceneName) {
		Preferences prefs = preferences.getPreferences();
		// A default of -1 marks a value that was never stored.
		int x = prefs.getInt(getBoundsPropertyName(sceneName, PREF_X), -1);
		int y = prefs.getInt(getBoundsPropertyName(sceneName, PREF_Y), -1);
		int width = prefs.getInt(getBoundsPropertyName(sceneName, PREF_WIDTH), -1);
		int height = prefs.getInt(getBoundsPropertyName(sceneName, PREF_HEIGHT), -1);
		boolean maximized = prefs.getInt(getBoundsPropertyName(sceneName, PREF_STATE), 0) == 6;
		// Stored bounds are used only if both the top-left and the scaled bottom-right corner lie
		// on one connected screen. This stops a window from reopening on a monitor that is gone.
		if (x >= 0 && y >= 0 && width > 0 && height > 0) {
			for (Screen screen : Screen.getScreens()) {
				if (screen.getBounds().contains(x, y)
					&& screen.getBounds().contains(x + width / screen.getOutputScaleX(), y + height / screen.getOutputScaleY())) {
					if (maximized) {
						stage.setMaximized(true);
					}
					stage.setX(x);
					stage.setY(y);
					stage.setWidth(width);
					stage.setHeight(height);
					return;
				}
			}
		} else if (x == -1 && y == -1 && width == -1 && height == -1) {
			stage.sizeToScene();
		}
		// Reached when the stored bounds fit no screen or were never stored.
		Point2D position = JavaFxUtil.getScreenPosition(stage, null);
		stage.setX(position.getX());
		stage.setY(position.getY());
	}

	private void restoreScenePreferencesWithWorkaround(Stage stage, String sceneName) {
		// On Windows the bounds are applied in a later FX event instead of immediately.
		if (SystemUtils.IS_OS_WINDOWS) {
			Platform.runLater(() -> restoreScenePreferences(stage, sceneName));
		} else {
			restoreScenePreferences(stage, sceneName);
		}
	}

	/**
	 * Puts the auto comment at its own time if that slot is free. Otherwise it tries the comment
	 * time plus each offset from the iterator, in seconds. Offsets always start from the original
	 * time, e.g. 60000 ms with offset -1 gives 59000. If no free slot is found, the comment is
	 * dropped and the event is not recorded as auto-marked. Requires roastingModel to be set.
	 */
	private void addAutoComment(RoastingComment comment) {
		MinusPlusIterator minusPlusIterator = new MinusPlusIterator(10);
		long targetTime = comment.getTime();
		while (minusPlusIterator.hasNext()) {
			if (roastingModel.getComment(targetTime) == null) {
				roastingModel.addComment(new RoastingComment(targetTime, comment.getEvent(), comment.getText()));
				state.getAutoMarkedEvents().add(comment.getEvent());
				break;
			} else {
				targetTime = comment.getTime() + minusPlusIterator.next() * 1000L;
			}
		}
	}

	private void startTimeline() {
		// Stops any running timeline first so that only one ticks at a time.
		stopTimeline();
		timeline = new Timeline(
				new KeyFrame(Duration.seconds(1),
						e -> _lambda$startTimeline$12((ActionEvent) e)));
		// Ticks once per second until stopTimeline is called.
		timeline.setCycleCount(Animation.INDEFINITE);
		timeline.play();
	}
	
	public void stopTimeline() {
		if (timeline != null)
			timeline.stop();
	}

	private EventHandler<ActionEvent> createStopHandler() {
		// The confirmation preference is read when the handler is built. Changing it later affects
		// only handlers created afterwards.
		if (appModel.getPreferences().isStopRoastingConfirmationEnabled()) {
			return new ConfirmStopHandler(e -> _lambda$createStopHandler$13(e));
		} else {
			return e -> _lambda$createStopHandler$14(e);
		}
	}

	private MenuItem addMenuItem(Menu menu, String text, String shortcut, EventHandler<ActionEvent> event) {
		MenuItem menuItem = new MenuItem(text);
		// A null shortcut leaves the item without an accelerator.
		if (shortcut != null) {
			menuItem.setAccelerator(KeyCombination.keyCombination(shortcut));
		}
		menuItem.setOnAction(event);
		menu.getItems().add(menuItem);
		return menuItem;
	}

	private void showPreferences() {
		// Touches stages and controls, so it must run on the FX application thread.
		assert Platform.isFxApplicationThread();
		// Demo options appear only if shift was held when preferences were opened. The flag is
		// cleared both on the missing-file error and after showing, so the next opening is normal.
		boolean showDemo = shiftDown.get();
		File demoFile = new File(FileUtils.getUserDirectory(), "demo-roast.json");
		// The demo roast file must sit in the user's home directory under exactly this name.
		if (showDemo && !demoFile.exists()) {
			shiftDown.set(false);
			JavaFxUtil.showAlert(Alert.AlertType.ERROR, application.getStage(), "File not found", String.format(
					"Demo file to  simulate roast curve not found!\nPut a roast file named \"%s\" in your home directory (%s).",
					"demo-roast.json", FileUtils.getUserDirectoryPath()));
			return;
		}
		com.pelviria.roastingintelligence.Preferences jsonPreferences = appModel.getPreferences();
		// Reset before loading so values from a previous opening do not survive.
		preferencesController.reset();
		preferencesController.setShowDemoOptions(showDemo || appModel.isDemoMode());
		preferencesController.setTimeLapseEnabled(jsonPreferences.isTimeLapseEnabled());
		preferencesController.setWeightUnit(jsonPreferences.getWeightUnit());
		preferencesController.setTemperatureUnit(jsonPreferences.getPreferredUnit(Unit.CELSIUS));
		preferencesController.setPressureUnit(jsonPreferences.getPreferredUnit(Unit.PASCAL));
		preferencesController.setRoastValueUnit(jsonPreferences.getRoastValueUnit());
		preferencesController.setRoastValue2Unit(jsonPreferences.getRoastValue2Unit());
		preferencesController.setLocale(jsonPreferences.getLocale());
		preferencesController.setCommentingByTempEnabled(jsonPreferences.isCommentingByTemp());
		preferencesController.setTimerType(jsonPreferences.getTimerType());
		preferencesController.setSoundAlarmOnEventsEnabled(jsonPreferences.isSoundAlarmOnEventsEnabled());
		preferencesController.setStopRoastingConfirmationEnabled(jsonPreferences.isStopRoastingConfirmationEnabled());
		preferencesController.setCurvePredictionEnabled(jsonPreferences.isCurvePredictionEnabled());
		preferencesController.setFirstCrackEnabled(jsonPreferences.isFirstCrackPredictionEnabled());
		preferencesController.setFlickPredictionEnabled(jsonPreferences.isFlickPredictionEnabled());
		preferencesController.setBetweenBatchProtocolEnabled(jsonPreferences.isBetweenBatchProtocolEnabled());
		preferencesController.setRorSmoothing(jsonPreferences.getRorSmoothing());
		preferencesController.setRor(jsonPreferences.getRor());
		preferencesController.setTrackingEnabled(jsonPreferences.isTrackingEnabled());
		preferencesController.setReplayEnabled(jsonPreferences.isReplayEnabled());
		preferencesController.setResetGasThreshold(jsonPreferences.getResetGasThreshold());
		preferencesController.setEventAutoMarkingEnabled(jsonPreferences.isEventAutoMarking());
		preferencesController.setAutoDetectionEnabled(jsonPreferences.isAutoDetectionEnabled());
		preferencesController.setAutoStartEnabled(jsonPreferences.isAutoStartEnabled());
		preferencesController.setStartThreshold((int)jsonPreferences.getStartThreshold());
		preferencesController.setEndThreshold((int)jsonPreferences.getEndThreshold());
		preferencesController.setChartXAxis(jsonPreferences.getTime());
		preferencesController.setChartYAxisMin((int)jsonPreferences.getMinTemp());
		preferencesController.setChartYAxisMax((int)jsonPreferences.getMaxTemp());
		preferencesController.setChartRorMin((int) jsonPreferences.getMinRiseRate());
		preferencesController.setChartRorMax((int) jsonPreferences.getMaxRiseRate());
		preferencesController.setReferenceCommentHistoryHidden(jsonPreferences.isReferenceCommentHistoryHidden());
		preferencesController.setGasCurveAsCommentsThreshold(jsonPreferences.getGasCurveAsCommentsThreshold());
		preferencesController.setEnabledEventsPopup(jsonPreferences.getEnabledEventsPopup());
		preferencesController.setEnabledEventsSidebar(jsonPreferences.getEnabledEventsSidebar());
		preferencesController.setEnabledEventsChart(jsonPreferences.getEnabledEventsChart());
		preferencesController.setPreFills(jsonPreferences.getPreFills());
		preferencesController.setNumCommentsSidebar(jsonPreferences.getNumCommentsSidebar());
		preferencesController.setMachines(appModel.getMachines().values());
		preferencesController.setMachine(appModel.getSelectedMachine());
		preferencesController.applyPreferences(appModel.getSelectedMachine(), jsonPreferences);
		preferencesController.setTrackingSupported(state.isTrackingSupported());
		preferencesController.setPrintLabelFontSize(jsonPreferences.getPrintFontSize());
		preferencesController.setPrintLabelQrCodePosition(jsonPreferences.getPrintQrCodePosition());
		preferencesController.setPrintLabelStyle(jsonPreferences.getPrintLabelStyle());
		preferencesController.setPrintLabelMapping(jsonPreferences.getPrintLabelMapping());
		preferencesController.setResetHintsHandler(e -> _lambda$showPreferences$15(e));
		preferencesController.setSaveHandler(e -> _lambda$showPreferences$16(e));
		preferencesController.setCancelHandler(e -> _lambda$showPreferences$17(e));
		// Outside the SETUP phase only part of the preferences can be edited.
		preferencesController.setDisablePartially(!JavaFxApplicationState.Phase.SETUP.equals(state.getPhase()));
		// Called after every value is loaded, so the loaded values start without change labels.
		preferencesController.resetChangeLabels();
		double minWidth = 870;
		// Keeps the window 20 px shorter than its screen, e.g. 1060 on a 1080 px screen.
		double maxHeight = JavaFxUtil.getScreenBounds(preferencesWindow).getHeight() - 20;
		preferencesWindow.setMinWidth(minWidth);
		preferencesWindow.setMaxHeight(maxHeight);
		// On Windows the size is set in a later FX event. A negative Y is clamped to 0 so the
		// window top stays on screen.
		if (SystemUtils.IS_OS_WINDOWS) {
			Platform.runLater(() -> {
				preferencesWindow.setWidth(minWidth);
				preferencesWindow.setHeight(maxHeight);
				if (preferencesWindow.getY() < 0) {
					preferencesWindow.setY(0);
				}
			});
		}
		preferencesWindow.show();
		shiftDown.set(false);
	}

	private void showPreferences(ActionEvent e) {
		showPreferences();
	}

	private void showChartPreferences() {
		// The tab is selected before showing, so the window opens on it. Chart settings are tab 1
		// and machine settings are tab 2.
		preferencesController.selectTab(1);
		showPreferences();
	}

	private void showMachinePreferences() {
		preferencesController.selectTab(2);
		showPreferences();
	}

	private void showMachinePreferences(ActionEvent e) {
		preferencesController.selectTab(2);
		showPreferences(e);
	}

	/**
	 * Only channels with a source factory can require a restart. A changed time-lapse setting
	 * forces a restart even when the channel itself is unchanged.
	 */
	private boolean isRestartRequired(Channel channel, Channel previousChannel) {
		if (channel.getSourceFactory() != null) {
			// Fetched for the parameters currently in use, which are compared below with those
			// entered in the dialog.
			final MeasurementSourceFactory sourceFactory = RoastingIntelligenceApp.retrieveSingleton(channel.getSourceFactory());
			// restart required if time-lapse setting was changed
			if (appModel.getPreferences().isTimeLapseEnabled() != preferencesController.getTimeLapseEnabled())
				return true;

			if (previousChannel == null)
				return true;
			// If channel change occurred (and previous is not null) reconnect is required
			else if (channel.getSourceFactory() != previousChannel.getSourceFactory())
				return true;
			// If parameters within the same channel changed reconnect is required, e.g if
			// baud rate for the same serial port was modified.
			else if (!preferencesController.getDeviceParameters(channel.getSourceFactory()).equals(sourceFactory.getParameters()))
				return true;
		}
		return false;
	}

}
