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
import static org.pelviria.roastingintelligence.util.Messages.m_;
import java.io.FileWriter;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.concurrent.CancellationException;
import javafx.concurrent.Task;
import javafx.scene.Scene;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.MenuBar;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyEvent;
import org.pelviria.roastingintelligence.Defaults;
import org.pelviria.roastingintelligence.measurement.SourceParameter;
import org.pelviria.roastingintelligence.model.Machine;
import org.pelviria.roastingintelligence.service.impl.JsonWriter;
import org.pelviria.roastingintelligence.util.SwingUtil;
import com.pelviria.roastingintelligence.ui.components.MessageBox;
import com.pelviria.roastingintelligence.ui.components.QrCodeRenderer;
import com.pelviria.roastingintelligence.ui.components.RoastLabel;
import com.sun.javafx.print.PrintHelper;
import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.stream.Collectors;
import javafx.geometry.Pos;
import javafx.print.PageLayout;
import javafx.print.PageOrientation;
import javafx.print.PageRange;
import javafx.print.Paper;
import javafx.print.PrintResolution;
import javafx.print.Printer;
import javafx.print.PrinterJob;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Region;
import javafx.scene.transform.Rotate;
import javafx.scene.transform.Scale;
import javafx.stage.Modality;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.Roast;
import static org.pelviria.roastingintelligence.util.MathUtil.roundHalfToEven;
import com.pelviria.roastingintelligence.ui.components.ControlSlider;
import com.pelviria.roastingintelligence.ui.components.InfoMessagePopup;
import com.pelviria.roastingintelligence.ui.components.MessagePopup;
import com.pelviria.roastingintelligence.ui.components.TicketPanel;
import com.pelviria.roastingintelligence.ui.components.WarningMessagePopup;
import com.pelviria.roastingintelligence.ui.util.Svgs;
import javafx.beans.binding.Bindings;
import javafx.scene.input.TouchEvent;
import org.pelviria.roastingintelligence.VersionChecker;
import org.pelviria.roastingintelligence.measurement.MeasurementReaderWriter;
import org.pelviria.roastingintelligence.model.Curve;
import org.pelviria.roastingintelligence.model.Scheduled;
import com.pelviria.roastingintelligence.ui.notifications.AppModelAware;
import com.pelviria.roastingintelligence.ui.notifications.NotificationHandler;
import javafx.beans.value.ChangeListener;
import javafx.geometry.Bounds;
import javax.swing.SwingUtilities;
import com.pelviria.roastingintelligence.listener.CurvePredictionListener;
import com.pelviria.roastingintelligence.listener.FirstCrackPredictionListener;
import com.pelviria.roastingintelligence.listener.FlickPredictionListener;
import java.util.Arrays;
import javafx.geometry.Insets;
import javafx.scene.control.ListView;
import javafx.scene.input.MouseEvent;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.model.impl.CombinedCurveModel;
import org.pelviria.roastingintelligence.model.impl.LinearInterpolationCurveModel;
import org.pelviria.roastingintelligence.model.impl.MovingAverageCurveModel;
import org.pelviria.roastingintelligence.model.impl.RorCurveModel;
import org.pelviria.roastingintelligence.model.impl.ScalingCurveModel;
import org.pelviria.roastingintelligence.model.impl.SkipCurveModel;
import org.pelviria.roastingintelligence.model.impl.StandardCurveModel;
import org.pelviria.roastingintelligence.model.impl.TailCurveModel;
import com.pelviria.roastingintelligence.task.ReferenceTracker;
import com.pelviria.roastingintelligence.task.RoastReplayer;
import com.pelviria.roastingintelligence.task.control.WriteCommand;
import com.pelviria.roastingintelligence.ui.JavaFxApplicationState.Phase;
import com.pelviria.roastingintelligence.ui.JavaFxApplicationState.TrackingPhase;
import com.pelviria.roastingintelligence.ui.layout.LoginWindowController;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import javafx.scene.Parent;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.text.Font;
import javafx.stage.WindowEvent;
import org.pelviria.roastingintelligence.BetweenBatchModel;
import org.pelviria.roastingintelligence.listener.BeepListener;
import org.pelviria.roastingintelligence.listener.MessageListener.MessageType;
import org.pelviria.roastingintelligence.measurement.CheckableSource;
import org.pelviria.roastingintelligence.model.Channel.Visibility;
import org.pelviria.roastingintelligence.model.CommentListener;
import org.pelviria.roastingintelligence.model.Lot;
import org.pelviria.roastingintelligence.util.BoolMap;
import org.pelviria.roastingintelligence.util.DateUtil;
import org.pelviria.roastingintelligence.util.MathUtil;
import org.pelviria.roastingintelligence.util.NanoTime;
import com.pelviria.roastingintelligence.ui.util.ProgressMonitor;
import java.util.LinkedHashSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import javafx.scene.control.ProgressIndicator;
import javax.ws.rs.NotAuthorizedException;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.pelviria.roastingintelligence.listener.MessageListener;
import org.pelviria.roastingintelligence.model.LotTransaction;
import org.pelviria.roastingintelligence.model.WorkerTask;
import org.pelviria.roastingintelligence.util.RoastFilters;
import com.pelviria.roastingintelligence.ui.components.StatusDot;
import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.GestureEvent;
import javafx.stage.FileChooser;
import org.pelviria.roastingintelligence.model.impl.ConverterCurveModel;
import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.event.ChartChangeEventType;
import org.jfree.chart.fx.ChartViewer;
import static com.pelviria.roastingintelligence.ui.JavaFxUtil.ICON_STOP;
import static com.pelviria.roastingintelligence.ui.JavaFxUtil.center;
import static com.pelviria.roastingintelligence.ui.layout.MainPanelController.CURRENT_USER_SELECTION;
import com.pelviria.roastingintelligence.task.KeepAliveTask;
import com.pelviria.roastingintelligence.ui.components.ChannelStatusLabel;
import javafx.beans.InvalidationListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Side;
import javafx.scene.control.DialogEvent;
import javafx.scene.control.ListCell;
import javafx.scene.input.MouseButton;
import javafx.stage.PopupWindow.AnchorLocation;
import org.pelviria.roastingintelligence.model.BlendComponent;
import com.pelviria.roastingintelligence.ui.components.CommentLabel;
import com.sun.javafx.scene.control.MenuBarButton;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;
import javafx.print.PrintQuality;
import javafx.scene.control.skin.MenuBarSkin;
import com.pelviria.roastingintelligence.ui.components.ProductionErrorLabel;
import com.pelviria.roastingintelligence.ui.components.ProductionLabel;
import com.pelviria.roastingintelligence.ui.util.ProgressTask;
import org.pelviria.roastingintelligence.model.LotConsistencyCheck;

/**
 * Main JavaFX controller. It receives measurement, roasting, settings, auto-start and tracking
 * callbacks and drives the windows, menus and preferences flow.
 * <p>
 * Main-window controller. It is registered as a listener on the app model, roasting manager,
 * measurement hub, sync service and control sliders, so its callbacks can arrive from any of these
 * sources.
 * <p>
 * Application controller for the JavaFX UI. It receives measurement, roasting, analyzer, settings,
 * auto-start and tracking callbacks, and switches the main panel between its phases.
 * <p>
 * Connects the JavaFX panels to measurement, roasting, replay and between batch handling. Methods
 * that assert the FX thread must be called on it.
 * <p>
 * Receives callbacks from measurement, sync, roasting, settings and tracking sources, so many
 * methods can be called off the FX thread and hand UI work to Platform.runLater.
 * <p>
 * Bridges model, measurement, remote-data and settings callbacks to the JavaFX main panel and the
 * Swing curves frame. Callbacks that touch JavaFX nodes post the work with Platform.runLater, and
 * work on the curves frame is posted with SwingUtilities.invokeLater.
 * <p>
 * Bridges roasting, analyzer, tracking and settings events to the JavaFX UI. Chart and control
 * changes are made on the FX thread, through Platform.runLater where events may come from other
 * threads.
 */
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
						e -> onTimelineTick(e)));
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
			return new ConfirmStopHandler(e -> onStopClicked(e));
		} else {
			return e -> onStopClicked(e);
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
		preferencesController.setResetHintsHandler(e -> onHintsReset(e));
		preferencesController.setSaveHandler(e -> onPreferencesSaved(e));
		preferencesController.setCancelHandler(e -> onPreferencesCancelled(e));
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

    /**
     * Validates the edited preferences and applies them. Every validation failure shows an alert
     * and returns with the window left open. Changing the machine first syncs data in the
     * background behind a modal progress dialog.
     */
    private void savePreferences() {
        int minTemp = preferencesController.getChartYAxisMin();
        int maxTemp = preferencesController.getChartYAxisMax();
        // Equal values are rejected as well, so each axis range must be non-empty.
        if (minTemp >= maxTemp) {
            JavaFxUtil.showAlert(Alert.AlertType.ERROR, application.getStage(), m_("Error saving preferences"), m_("Minimum temperature has to be less than maximum temperature!"));
            return;
        }

        int minRiseRate = preferencesController.getChartRorMin();
        int maxRiseRate = preferencesController.getChartRorMax();
        if (minRiseRate >= maxRiseRate) {
            JavaFxUtil.showAlert(Alert.AlertType.ERROR, application.getStage(), m_("Error saving preferences"), m_("Minimum rise rate has to be less than maximum rise rate!"));
            return;
        }

        // Only an upper bound of 600 seconds is checked here.
        if (preferencesController.getResetGasThreshold() > 600) {
            JavaFxUtil.showAlert(Alert.AlertType.ERROR, application.getStage(), m_("Error saving preferences"), m_("The maximum delay to reset the gas setting is 10 minutes (600 seconds)!"));
            return;
        }

        Machine selectedMachine = appModel.getSelectedMachine();
        try {
            Set<Integer> hashCodes = new HashSet<Integer>();
            for (final Channel channel : preferencesController.getChannels()) {
                // Channels without a source factory, or whose factory reports zero channels, take
                // no part in the duplicate check.
                if (channel.getSourceFactory() == null) {
                    continue;
                }
                MeasurementSourceFactory sourceFactory = RoastingIntelligenceApp.retrieveSingleton(channel.getSourceFactory());
                if (sourceFactory.getChannelCount() == 0) {
                    continue;
                }
                // Builds a key from the channel index and the source factory's class, so two
                // channels that read the same index of the same factory are rejected. Example:
                // index 2 gives 31 * 1 + 2 = 33, then 31 * 33 + h = 1023 + h, where h is the class
                // hash.
                final int prime = 31;
                int result = 1;
                result = prime * result + channel.getIndex();
                result = prime * result + channel.getSourceFactory().hashCode();
                if (hashCodes.contains(result)) {
                    JavaFxUtil.showAlert(Alert.AlertType.ERROR, application.getStage(),
                            m_("Error saving preferences"), m_("{0}: Duplicate use of channel {1} of {2}!",
                                    m_(channel.getName()), channel.getIndex(), m_(channel.getSourceFactory().getSimpleName())));

                    return;
                }
                hashCodes.add(result);
            }
            final Map<String, Set<SourceParameter>> sourceConfigurations = new LinkedHashMap<>();
            for (final Channel channel : preferencesController.getChannels()) {
                if (channel.getSourceFactory() == null) {
                    continue;
                }
                MeasurementSourceFactory sourceFactory = RoastingIntelligenceApp.retrieveSingleton(channel.getSourceFactory());
                final Channel previousChannel = appModel.getChannel(channel.getName());
                if (isRestartRequired(channel, previousChannel)) {
                    // The restart flag is set before setup is tried. A setup failure returns with
                    // the window still open and without storing any source configurations.
                    appModel.setRestartRequired(true);
                    try {
                        sourceFactory.setup(preferencesController.getDeviceParameters(sourceFactory.getClass()));
                    } catch (LinkageError e) {
                        JavaFxUtil.showSetupAlert(application.getStage(), e);
                        return;
                    } catch (UnknownHostException e) {
                        JavaFxUtil.showSetupAlert(application.getStage(), sourceFactory.getClass(), e);
                        return;
                    } catch (Exception e) {
                        JavaFxUtil.showSetupAlert(application.getStage(), sourceFactory.getClass(), e);
                        return;
                    }
                }
                // Keyed by the factory's simple class name in channel order. Several channels of
                // one factory leave a single entry.
                sourceConfigurations.put(sourceFactory.getClass().getSimpleName(), preferencesController.getDeviceParameters(sourceFactory.getClass()));
            }
            // Source configurations are written to the model before the machine is validated, so a
            // missing machine still leaves them stored.
            appModel.getPreferences().setSourceConfigurations(sourceConfigurations);

            state.setTrackingSupported(preferencesController.isTrackingSupported());
            if (preferencesController.getMachine() == null) {
                JavaFxUtil.showAlert(Alert.AlertType.ERROR, application.getStage(), m_("Error saving preferences"), m_("Please select a machine!"));
                return;
            }
            // if selected machine changed we need to sync data
            if (!preferencesController.getMachine().getId().equals(appModel.getPreferences().getSelectedMachineId())) {
                final Machine oldMachine = appModel.getSelectedMachine();
                // The new machine is selected before the sync starts. It is put back to oldMachine
                // when the sync fails.
                appModel.setSelectedMachine(preferencesController.getMachine());
                final ProgressBar progressBar = new ProgressBar();
                // A progress of -1 shows an indeterminate bar.
                progressBar.setProgress(-1.0f);
                final Alert alert = new Alert(Alert.AlertType.NONE);
                alert.setResizable(false);
                alert.setHeaderText(Messages.m_("Syncing data ..."));
                alert.getDialogPane().setMinWidth(300);
                alert.getDialogPane().getStylesheets().add(STYLE_SHEET);
                alert.getDialogPane().setContent(progressBar);
                alert.getDialogPane().getButtonTypes().add(ButtonType.CANCEL);
                final Task<Void> syncTask = new Task<Void>() {
                    @Override
                    protected Void call() throws Exception {
                        syncService.uploadRoastsBlocking();
                        syncService.syncDataBlocking();
                        return null;
                    }

                    @Override
                    protected void done() {
                        // In a JavaFX Task, done() is not guaranteed to run on the FX thread, so
                        // closing the dialog is posted with runLater. succeeded(), failed() and
                        // cancelled() already run on the FX thread.
                        Platform.runLater(() -> alert.close());
                    }

                    @Override
                    protected void succeeded() {
                        log.info("Sync done");
                        updateAppModel();
                        // This runs on the FX thread, which closePreferences asserts.
                        closePreferences(appModel.isRestartRequired());
                    }

                    @Override
                    protected void cancelled() {
                        log.info("Cancelled syncing data");
                    }

                    @Override
                    protected void failed() {
                        // get() is called again to tell a cancellation apart from a real error.
                        // Only a real error restores the previous machine and reports that
                        // changing machines needs a connection.
                        try {
                            get();
                            log.info("Sync done");
                        } catch (CancellationException ex) {
                            log.info("Cancelled syncing data");
                        } catch (Exception ex) {
                            appModel.setSelectedMachine(oldMachine);
                            if (log.isInfoEnabled()) {
                                log.info("Error syncing data: " + ex.getMessage());
                            } else if (log.isDebugEnabled()) {
                                log.debug("Error syncing data", ex);
                            }
                            Platform.runLater(() -> JavaFxUtil.showAlert(Alert.AlertType.ERROR, application.getStage(), m_("Error saving preferences"),
                                    m_("You can only change to a machine with an active internet connection.")));
                        }
                    }
                };
                alert.setOnCloseRequest((e) -> cancelSyncTask(syncTask, e));
                roastingManager.getExecutor().execute(syncTask);
                // showAndWait blocks in a nested event loop until the dialog is closed, either by
                // done() or by the Cancel button.
                JavaFxUtil.center(preferencesWindow, (Dialog)alert).showAndWait();
            } else {
                updateAppModel();
                closePreferences(appModel.isRestartRequired());
            }
        } catch (Exception e) {
            // Any exception restores the machine that was selected when this method was entered.
            appModel.setSelectedMachine(selectedMachine);
            log.error("Error saving preferences", e);
            JavaFxUtil.showAlert(Alert.AlertType.ERROR, application.getStage(), m_("Error"), m_("Error saving preferences") + ": " + e.getLocalizedMessage());
        }
    }

    /**
     * Copies the edited values into the preferences, writes preferences.json and machine.json to
     * the data directory, copies both to the outbox and starts a roast upload.
     */
    private void updateAppModel() {
        com.pelviria.roastingintelligence.Preferences preferences = appModel.getPreferences();
        // While a roast is in progress, only the chart axis settings below are applied. Everything
        // inside this block keeps its earlier value.
        if (!JavaFxApplicationState.Phase.ROASTING.equals(state.getPhase())) {
            // Compared before the new unit is stored further down. A changed temperature unit
            // resets the sync time to 0.
            if (!preferencesController.getTemperatureUnit().equals(appModel.getPreferences().getPreferredUnit(Unit.CELSIUS))) {
                appModel.setSyncTime(0L);
            }
            preferences.setLocale(preferencesController.getLocale());
            // The locale is also kept in the preferences store under "locale". A null locale
            // removes the entry.
            if (preferencesController.getLocale() != null) {
                this.preferences.getPreferences().put("locale", preferencesController.getLocale().toString());
            } else {
                this.preferences.getPreferences().remove("locale");
            }
            preferences.setPreferredUnit(preferencesController.getTemperatureUnit());
            preferences.setPreferredUnit(preferencesController.getPressureUnit());
            preferences.setWeightUnit(preferencesController.getWeightUnit());
            preferences.setRoastValueUnit(preferencesController.getRoastValueUnit());
            preferences.setRoastValue2Unit(preferencesController.getRoastValue2Unit());
            preferences.setCommentingByTemp(preferencesController.isCommentingByTempEnabled());
            preferences.setTimerType(preferencesController.getTimerType());
            preferences.setSoundAlarmOnEventsEnabled(preferencesController.isSoundAlarmOnEventsEnabled());
            preferences.setStopRoastingConfirmationEnabled(preferencesController.isStopRoastingConfirmationEnabled());
            preferences.setCurvePredictionEnabled(preferencesController.isCurvePredictionEnabled());
            preferences.setFirstCrackPredictionEnabled(preferencesController.isFirstCrackPredictionEnabled());
            preferences.setFlickPredictionEnabled(preferencesController.isFlickPredictionEnabled());
            preferences.setBetweenBatchProtocolEnabled(preferencesController.isBetweenBatchProtocolEnabled());
            preferences.setRorSmoothing(preferencesController.getRorSmoothing());
            preferences.setRor(preferencesController.getRor());
            preferences.setTrackingEnabled(preferencesController.isTrackingEnabled());
            preferences.setReplayEnabled(preferencesController.isReplayEnabled());
            preferences.setResetGasThreshold(preferencesController.getResetGasThreshold());
            preferences.setEventAutoMarking(preferencesController.isEventAutoMarkingEnabled());
            preferences.setAutoDetectionEnabled(preferencesController.isAutoDetectionEnabled());
            preferences.setAutoStartEnabled(preferencesController.isAutoStartEnabled());
            preferences.setStartThreshold(preferencesController.getStartThreshold());
            preferences.setEndThreshold(preferencesController.getEndThreshold());
            preferences.setReferenceCommentHistoryHidden(preferencesController.isReferenceCommentHistoryHidden());
            preferences.setGasCurveAsCommentsThreshold(preferencesController.getGasCurveAsCommentsThreshold());
            preferences.setEnabledEventsChart(preferencesController.getEnabledEventsChart());
            preferences.setEnabledEventsSidebar(preferencesController.getEnabledEventsSidebar());
            preferences.setEnabledEventsPopup(preferencesController.getEnabledEventsPopup());
            preferences.setPreFill("gas", preferencesController.getPreFills().contains("gas"));
            preferences.setPreFill("airflow", preferencesController.getPreFills().contains("airflow"));
            preferences.setNumCommentsSidebar(preferencesController.getNumCommentsSidebar());
            preferences.setTimeLapseEnabled(preferencesController.getTimeLapseEnabled());
            preferences.setChannels(preferencesController.getChannels());
            preferences.setPrintFontSize(preferencesController.getPrintFontSize());
            preferences.setPrintQrCodePosition(preferencesController.getPrintLabelQrCodePosition());
            preferences.setPrintLabelStyle(preferencesController.getPrintLabelStyle());
            preferences.setPrintLabelMapping(preferencesController.getPrintLabelMapping());
        }

        preferences.setTime(preferencesController.getChartXAxis());
        preferences.setMinTemp(preferencesController.getChartYAxisMin());
        preferences.setMaxTemp(preferencesController.getChartYAxisMax());
        preferences.setMinRiseRate(preferencesController.getChartRorMin());
        preferences.setMaxRiseRate(preferencesController.getChartRorMax());
        try {
            log.info("Saving preferences");
            JsonWriter jsonWriter = new JsonWriter(appModel.getVersion());
            File preferencesFile = new File(appModel.getDataDirectory(), "preferences.json");
            // The data-directory files are written first and then copied into the outbox, so the
            // outbox always gets the just-written content before the upload starts.
            jsonWriter.write(new FileWriter(preferencesFile, Defaults.CHARSET), appModel.getPreferences());
            File machineFile = new File(appModel.getDataDirectory(), "machine.json");
            jsonWriter.writeMachinePreferences(new FileWriter(machineFile, Defaults.CHARSET), appModel.getPreferences());

            File preferencesOutboxFile = new File(appModel.getOutboxDirectory(), "preferences.json");
            Files.copy(preferencesFile.toPath(), preferencesOutboxFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            File machineOutboxFile = new File(appModel.getOutboxDirectory(), "machine.json");
            Files.copy(machineFile.toPath(), machineOutboxFile.toPath(), StandardCopyOption.REPLACE_EXISTING);

            syncService.uploadRoasts();
        } catch (IOException e) {
            log.error("Error storing preferences", e);
        }
    }

    /**
     * Hides the preferences window. When a restart is required, closes the application; otherwise
     * notifies settings listeners.
     */
    private void closePreferences(boolean restartRequired) {
        // Must be called on the FX thread, because it hides windows and shows alerts.
        assert Platform.isFxApplicationThread();
        if (restartRequired) {
            // close application to force restart
            stopTimeline();
            // The restart path stops the timeline, informs the user, then closes the whole
            // application instead of firing a settings change.
            JavaFxUtil.showAlert(Alert.AlertType.INFORMATION, application.getStage(), m_("Restart required"), m_("Some of the changes will only be applied after a restart of the Roasting intelligence application. The application is closed now."));
            preferencesWindow.hide();
            close();
        } else {
            preferencesWindow.hide();
            appModel.fireSettingsChanged();
        }
    }

    /**
     * Builds the Account, Roast, optional Links and Help menus. Some items have their enabled
     * state bound to whether a roast is in progress.
     */
    private MenuBar createMenuBar() {
        MenuBar menuBar = new MenuBar();
        final Menu menuAccount = new Menu(m_("_Account"));
        // Synchronizing is disabled while a roast is in progress.
        addMenuItem(menuAccount, m_("_Synchronize"), "SHORTCUT+D", (event) -> onSyncClicked(event)).disableProperty().bind(state.roastInProgressProperty());
        addMenuItem(menuAccount, m_("_Preferences"), "SHORTCUT+P", (event) -> onMenuPreferencesClicked(event));
        addMenuItem(menuAccount, m_("_Logout"), null, (event) -> onLogoutClicked(event));
        // No Exit item is added on macOS.
        if (!SystemUtils.IS_OS_MAC) {
            addMenuItem(menuAccount, m_("_Exit"), null, (event) -> onExitClicked(event));
        }
        menuBar.getMenus().addAll(menuAccount);
        final Menu menuRoast = new Menu(m_("_Roast"));
        addMenuItem(menuRoast, m_("Completed roasts"), "SHORTCUT+C", (event) -> onCompletedRoastsClicked(event));
        addMenuItem(menuRoast, m_("Scheduled roasts"), "SHORTCUT+U", (event) -> onScheduledRoastsClicked(event));
        menuRoast.getItems().add(new SeparatorMenuItem());
        // Measurement values are only available while a roast is in progress.
        addMenuItem(menuRoast, m_("Measurement values"), null, (event) -> onMeasurementValuesClicked(event)).disableProperty().bind(state.roastInProgressProperty().not());
        menuBar.getMenus().addAll(menuRoast);
        // The Links menu is only built when host services are available.
        if (application.getHostServices() != null) {
            Menu menuLinks = new Menu(m_("_Links"));
            // LINK_URLS and LINK_LABELS are read by the same index, so they must have the same
            // length. Each URL is resolved against the application URI.
            for (int i = 0; i < SwingUtil.LINK_URLS.length; ++i) {
                URI uri = appModel.getUri().resolve(SwingUtil.LINK_URLS[i]);
                addMenuItem(menuLinks, SwingUtil.LINK_LABELS[i], null, (event) -> onLinkClicked(uri, event));
            }
            menuBar.getMenus().add(menuLinks);
        }
        final Menu menuHelp = new Menu(m_("_Help"));
        addMenuItem(menuHelp, m_("Keyboard shortcuts"), null, (event) -> onKeyboardShortcutsClicked(event));
        addMenuItem(menuHelp, m_("Export log files"), "SHORTCUT+L", (event) -> onExportLogFilesClicked(event));
        addMenuItem(menuHelp, m_("Online help"), "SHORTCUT+H", (event) -> onOnlineHelpClicked(event));
        menuBar.getMenus().add(menuHelp);
        if (SystemUtils.IS_OS_WINDOWS) {
            application.getStage().focusedProperty().addListener((observable, oldValue, newValue) -> clearMenuBarHover(menuBar, observable, oldValue, newValue));
        }
        return menuBar;
    }

    private void setupKeyboardShortcuts(Scene scene) {
        final KeyCodeCombination ctrlS = new KeyCodeCombination(KeyCode.S, KeyCombination.SHORTCUT_DOWN);
        final KeyCodeCombination ctrlF = new KeyCodeCombination(KeyCode.F, KeyCombination.SHORTCUT_DOWN);
        final KeyCodeCombination ctrlX = new KeyCodeCombination(KeyCode.X, KeyCombination.SHORTCUT_DOWN);
        final KeyCodeCombination ctrlR = new KeyCodeCombination(KeyCode.R, KeyCombination.SHORTCUT_DOWN);
        final KeyCodeCombination ctrl1 = new KeyCodeCombination(KeyCode.DIGIT1, KeyCombination.SHORTCUT_DOWN);
        final KeyCodeCombination ctrl2 = new KeyCodeCombination(KeyCode.DIGIT2, KeyCombination.SHORTCUT_DOWN);
        final KeyCodeCombination ctrl3 = new KeyCodeCombination(KeyCode.DIGIT3, KeyCombination.SHORTCUT_DOWN);
        final KeyCodeCombination arrowUp = new KeyCodeCombination(KeyCode.UP);
        final KeyCodeCombination arrowDown = new KeyCodeCombination(KeyCode.DOWN);
        final KeyCodeCombination add = new KeyCodeCombination(KeyCode.ADD);
        final KeyCodeCombination subtract = new KeyCodeCombination(KeyCode.SUBTRACT);
        // Where the shortcut key is Control, this matches the same keys as ctrlF. It only differs
        // on macOS, where the shortcut key is Command.
        final KeyCodeCombination macCmdCtrlF = new KeyCodeCombination(KeyCode.F, KeyCombination.SHORTCUT_DOWN, KeyCombination.CONTROL_DOWN);
        // An event filter sees key presses during capturing, before the focused control can
        // consume them.
        scene.addEventFilter(KeyEvent.KEY_PRESSED, (event) -> onShortcutKeyPressed(ctrlR, ctrlS, ctrl1, ctrl2, ctrl3, ctrlX, ctrlF, macCmdCtrlF, add, arrowUp, subtract, arrowDown, event));
    }




    /**
     * Refills the single shared info panel with the given roast, so only one roast is shown at a
     * time. A window that is already open is just brought to front; the size limits are applied
     * only when it is first shown.
     */
    private void showRoastInfo(Roast roast) {
        roastInfoPanel.init(appModel, roast);
        roastInfoWindow.setTitle(roast.getLot().getIdTag());
        roastInfoWindow.toFront();
        if (!roastInfoWindow.isShowing()) {
            Runnable sizeSetter = () -> {
                roastInfoWindow.setMinWidth(600);
                roastInfoWindow.setMinHeight(300);
                roastInfoWindow.setMaxWidth(800);
                roastInfoWindow.setMaxHeight(600);
            };
            // Elsewhere the limits are set before showing. On Windows they are deferred until
            // after show() via runLater.
            if (!SystemUtils.IS_OS_WINDOWS) {
                sizeSetter.run();
            }
            roastInfoWindow.show();
            if (SystemUtils.IS_OS_WINDOWS) {
                Platform.runLater(sizeSetter);
            }
        }
    }

    private void printRoastLegacy(Roast roast) {
        // The legacy path prints through Swing, so it must run on the AWT event thread rather than
        // the JavaFX thread.
        EventQueue.invokeLater(() -> swingController.printRoastCustom(roast));
    }

    private void printRoastsLegacy(Roast... roasts) {
        EventQueue.invokeLater(() -> swingController.printRoastsBulk(roasts));
    }

    private void showMultipleWarnings(List<String> warnings) {
        Button closeButton = new Button();
        closeButton.setAlignment(Pos.TOP_LEFT);
        closeButton.setGraphic(new ImageView(JavaFxUtil.ICON_CLOSE_GREY));
        closeButton.getStyleClass().add("button--transparent");
        // Warnings are separated by a blank line in one panel.
        MessageBox warningPanel = mainPanelController.showMessagePanel(warnings.stream().collect(Collectors.joining("\n\n")).toString(), "info-message--warning", closeButton);
        // The handler is attached only now because it needs the panel returned by
        // showMessagePanel.
        closeButton.setOnAction(e -> onWarningPanelClosed(warningPanel, e));
    }

    private void previewRoast(Map<String, RoastLabel.RoastLabelData> data, Integer baseFontSize) {
        boolean portraitMode = PageOrientation.PORTRAIT.equals(printWindowController.getOrientation());
        // The controller's width and height are in portrait terms; any other orientation swaps
        // them. A 62 x 29 label previewed in landscape becomes 29 wide and 62 high.
        double pageWidth = portraitMode ? printWindowController.getWidth().doubleValue() : printWindowController.getHeight().doubleValue();
        double pageHeight = portraitMode ? printWindowController.getHeight().doubleValue() : printWindowController.getWidth().doubleValue();

        // The QR code setting grows by 0.01 per font step from 0.2 at size 6, so base size 10
        // gives 0.24.
        RoastLabel roastLabel = new RoastLabel(data, new QrCodeRenderer(100, 100, 0.2 + (baseFontSize - 6) * 0.01));
        roastLabel.setPrefWidth(pageWidth);
        roastLabel.setPrefHeight(pageHeight);
        Runnable sizeSetter = () -> {
            roastLabel.setMinWidth(pageWidth);
            roastLabel.setMinHeight(pageHeight);
            roastLabel.setMaxWidth(pageWidth);
            roastLabel.setMaxHeight(pageHeight);
        };

        if (!SystemUtils.IS_OS_WINDOWS) {
            sizeSetter.run();
        }

        // Small labels are enlarged for on-screen viewing: width 80 gives 4x, 150 gives 3x, 250
        // gives 2x, and 300 or more stays at 1x.
        double scaleFactor = 1;
        if (pageWidth < 100) {
            scaleFactor = 4;
        } else if (pageWidth < 200) {
            scaleFactor = 3;
        } else if (pageWidth < 300) {
            scaleFactor = 2;
        }
        roastLabel.getTransforms().add(Scale.scale(scaleFactor, scaleFactor));

        // Reverse landscape is shown turned 180 degrees about the centre of the unscaled page.
        if (PageOrientation.REVERSE_LANDSCAPE.equals(printWindowController.getOrientation())) {
            roastLabel.getTransforms().add(Rotate.rotate(180, pageWidth / 2, pageHeight / 2));
        }

        Stage window = new Stage();
        window.initOwner(application.getStage());
        window.initModality(Modality.APPLICATION_MODAL);
        window.setTitle(m_("Print preview"));
        // The window is sized to the scaled label so the whole page is visible.
        window.setMinWidth(pageWidth * scaleFactor);
        window.setWidth(pageWidth * scaleFactor);
        window.setMinHeight(pageHeight * scaleFactor);
        window.setHeight(pageHeight * scaleFactor);
        window.setScene(new Scene(new AnchorPane(roastLabel)));
        window.getScene().getStylesheets().add(STYLE_SHEET);
        // font size in pt, derived from the base font size by a factor of 0.29
        window.getScene().getRoot().setStyle(String.format("-fx-font-size: %spt", 0.29 * baseFontSize));
        window.show();
        if (SystemUtils.IS_OS_WINDOWS) {
            Platform.runLater(sizeSetter);
        }
    }

    private void printRegions(PrinterJob printerJob, Region... regions) {
        // Pages are sent from the manager's executor, not the JavaFX thread. endJob runs once,
        // after every region has been tried; a page that fails to print is only left unlogged.
        roastingManager.getExecutor().submit(() -> {
            for (Region region : regions) {
                if (printerJob.printPage(region)) {
                    PrintResolution resolution = printerJob.getJobSettings().getPrintResolution();
                    PageLayout pageLayout = printerJob.getJobSettings().getPageLayout();
                    log.info(String.format("Printing %s %s x %s to %s %s x %s w/ print res %s x %s",
                            region.getClass().getSimpleName(),
                            region.getWidth(), region.getHeight(),
                            pageLayout.getPaper(), pageLayout.getPrintableWidth(), pageLayout.getPrintableHeight(),
                            resolution.getFeedResolution(), resolution.getCrossFeedResolution()));
                }
            }
            if (printerJob.endJob()) {
                log.info("Printing done");
            }
        });
    }

    /**
     * Expects at least one roast; roasts[0] names the job. The whole body runs on the JavaFX
     * thread because the print dialog and the label scenes need it.
     */
    private void printRoasts(AppModel model, Roast... roasts) {
        Platform.runLater(() -> {
            PrinterJob printerJob = PrinterJob.createPrinterJob();
            String jobName = m_("Roast") + " " + roasts[0].getLot().getIdTag();
            // Three roasts give a job name like "Roast <first id> + 2".
            if (roasts.length > 1) {
                jobName += " + " + (roasts.length - 1);
            }
            printerJob.getJobSettings().setJobName(jobName);
            // One page per roast, numbered from 1, so the dialog can offer a subset.
            printerJob.getJobSettings().setPageRanges(new PageRange(1, roasts.length));

            // The paper is built from the print window's width, height and unit, with zero
            // margins.
            Paper paper = PrintHelper.createPaper("CustomLabel", printWindowController.getWidth().doubleValue(), printWindowController.getHeight().doubleValue(), JavaFxUtil.toPrintUnit(printWindowController.getUnit()));
            PageLayout pageLayout = printerJob.getPrinter().createPageLayout(paper, printWindowController.getOrientation(), 0, 0, 0, 0);
            printerJob.getJobSettings().setPageLayout(pageLayout);
            if (printerJob.showPrintDialog(application.getStage())) {
                List<RoastLabel> labels = new ArrayList<>();
                // Read again because the user may have changed the layout in the dialog.
                pageLayout = printerJob.getJobSettings().getPageLayout();
                for (PageRange range : printerJob.getJobSettings().getPageRanges()) {
                    // Pages are 1-based and the array is 0-based: range 2-3 prints roasts[1] and
                    // roasts[2].
                    for (int i = range.getStartPage() - 1; i < range.getEndPage(); i++) {
                        final Roast roast = roasts[i];
                        // The QR code is 30 times the print font size, e.g. 300 for size 10.
                        RoastLabel roastLabel = new RoastLabel(RoastLabel.toData(model, roast), new QrCodeRenderer(model.getPreferences().getPrintFontSize() * 30, model.getPreferences().getPrintFontSize() * 30, 0.25d));
                        roastLabel.setPrefWidth(pageLayout.getPrintableWidth());
                        roastLabel.setPrefHeight(pageLayout.getPrintableHeight());
                        Scene scene = new Scene(new AnchorPane(roastLabel), pageLayout.getPrintableWidth(), pageLayout.getPrintableHeight());
                        scene.getStylesheets().add(STYLE_SHEET);
                        scene.getRoot().setStyle(String.format("-fx-font-size: %spt", model.getPreferences().getPrintFontSize()));
                        Stage stage = new Stage();
                        stage.setScene(scene);
                        // Showing and hiding a throwaway stage applies CSS and lays out the label
                        // so it has its final size before printing.
                        stage.show();
                        stage.hide();
                        labels.add(roastLabel);
                    }
                }
                printRegions(printerJob, labels.toArray(new Region[labels.size()]));
            }
        });
    }

    private void printRoastsCustom(Roast... roasts) {
        printRoastsCustom(appModel, roasts);
    }

    private void printRoastsCustom(AppModel model, Roast... roasts) {
        // Must run on the JavaFX thread; showAndWait at the end blocks until the print window
        // closes.
        assert Platform.isFxApplicationThread();

        double minWidth = 500;

        printWindow.sizeToScene();
        printWindow.setMinWidth(minWidth);
        printWindow.setWidth(minWidth);
        // On Windows the sizing is repeated after the current pulse, and a window placed above the
        // screen top is moved to y = 0.
        if (SystemUtils.IS_OS_WINDOWS) {
            Platform.runLater(() -> {
                printWindow.sizeToScene();
                printWindow.setMinWidth(minWidth);
                printWindow.setWidth(minWidth);
                if (printWindow.getY() < 0) {
                    printWindow.setY(0);
                }
            });
        }

        printWindowController.init(Printer.getAllPrinters());

        PrinterJob defaultPrinterJob = null;

        // The stored value must be a PageOrientation constant name; any other string makes valueOf
        // throw.
        String orientation = preferences.getPreferences().get("PrinterJob.orientation", PageOrientation.PORTRAIT.name());
        printWindowController.setOrientation(PageOrientation.valueOf(orientation));

        // Printer fallback order: the saved printer by name, the system default, a job on the
        // default printer, then the first installed printer. If none works, an error is shown and
        // the window never opens.
        String printerName = preferences.getPreferences().get("PrinterJob.printer", null);
        Printer defaultPrinter = Printer.getAllPrinters().stream().filter(p -> p.getName().equals(printerName)).findFirst().orElse(null);
        if (defaultPrinter == null) {
            defaultPrinter = Printer.getDefaultPrinter();
        }
        if (defaultPrinter != null) {
            defaultPrinterJob = PrinterJob.createPrinterJob(defaultPrinter);
            printWindowController.setSelectedPrinter(defaultPrinter);
        }
        if (defaultPrinterJob == null) {
            defaultPrinterJob = PrinterJob.createPrinterJob();
            if (defaultPrinterJob == null) {
                defaultPrinterJob = Printer.getAllPrinters().stream().findFirst().map(PrinterJob::createPrinterJob).orElse(null);
                if (defaultPrinterJob == null) {
                    JavaFxUtil.showAlert(Alert.AlertType.ERROR, application.getStage(), m_("Error"), m_("No printer found!"));
                    return;
                }
            }
        }

        // -1 marks an unsaved size; both saved values must be positive to be used.
        double labelWidth = preferences.getPreferences().getDouble("PrintDialog.pageFormat.width", -1);
        double labelHeight = preferences.getPreferences().getDouble("PrintDialog.pageFormat.height", -1);
        if (labelWidth > 0 && labelHeight > 0) {
            printWindowController.setWidth(labelWidth);
            printWindowController.setHeight(labelHeight);
        } else if (defaultPrinter != null) {
            // paper dimensions are given in points (1/72 inch)
            Paper paper = defaultPrinter.getDefaultPageLayout().getPaper();
            // Converted to the window's unit and rounded to whole units: A4 width 595 pt is 8.26
            // in, about 209.9 mm, so 210 in millimetres.
            Measure w = new Measure(paper.getWidth() / 72, Unit.IN);
            Measure h = new Measure(paper.getHeight() / 72, Unit.IN);
            printWindowController.setWidth(roundHalfToEven(w.toUnit(printWindowController.getUnit()).getAmount(), 0));
            printWindowController.setHeight(roundHalfToEven(h.toUnit(printWindowController.getUnit()).getAmount(), 0));
        }

        printWindowController.setOnSwitchToSystemDialogue(e -> onPrintWindowSwitchToSystemDialogue(model, roasts, e));
        printWindowController.setOnPreview(e -> onPrintWindowPreview(model, roasts, e));
        printWindowController.setOnPrint(e -> onPrintWindowPrint(roasts, model, e));
        printWindow.showAndWait();
    }

    private ContextMenu createBulkPrintContextMenu() {
        MenuItem printBulk = new MenuItem(m_("Print selected"));
        printBulk.setOnAction(e -> onPrintSelectedCustomClicked(e));
        MenuItem printBulkBeta = new MenuItem(m_("Print selected (legacy)"));
        printBulkBeta.setOnAction(e -> onPrintSelectedClicked(e));
        return new ContextMenu(printBulk, printBulkBeta);
    }

    /**
     * Builds every window once; later calls only show and refill them.
     */
    private void initComponents() {

        finishPanel = new FinishPanel();
        // The zero start and end times are set before the listeners are added, so these defaults
        // do not fire them.
        finishPanel.setStartTime(0L);
        finishPanel.setEndTime(0L);
        finishPanel.startTimeProperty().addListener((s,o,n) -> onStartTimeChanged(s, o, n));
        finishPanel.endTimeProperty().addListener((s,o,n) -> onEndTimeChanged(s, o, n));

        FXMLLoader fxmlLoader = loadPage("layout/PreferencesWindow.fxml");
        preferencesController = fxmlLoader.getController();
        preferencesController.setConnection(syncService.getConnection());
        // Printing started from preferences uses the same custom print window.
        preferencesController.setPrintFunction((m,r) -> printRoastsCustom(m, r));

        preferencesWindow = new Stage();
        preferencesWindow.initOwner(application.getStage());
        preferencesWindow.initModality(Modality.APPLICATION_MODAL);
        preferencesWindow.setTitle(m_("Preferences"));
        preferencesWindow.setMinWidth(700);
        preferencesWindow.setMinHeight(500);
        preferencesWindow.setScene(new Scene(fxmlLoader.getRoot()));
        preferencesWindow.getScene().getStylesheets().add(STYLE_SHEET);

        roastInfoWindow  = new ButtonBarWindow().withButton(m_("Close"), e -> hideRoastInfoWindow(e));
        // Non-modal and not kept on top, so the main window stays usable while roast info is open.
        roastInfoWindow.initModality(Modality.NONE);
        roastInfoWindow.setAlwaysOnTop(false);
        roastInfoWindow.getRoot().setCenter(roastInfoPanel);

        JavaFxUtil.reverseButtonBars(roastInfoWindow.getRoot());

        fxmlLoader = loadPage("layout/PrintWindow.fxml");
        printWindowController = fxmlLoader.getController();
        printWindow = new Stage();
        printWindow.initOwner(application.getStage());
        printWindow.initModality(Modality.APPLICATION_MODAL);
        printWindow.setTitle(m_("Print"));
        printWindow.setMinWidth(500);
        printWindow.setMinHeight(200);
        printWindow.setScene(new Scene(fxmlLoader.getRoot()));
        printWindow.getScene().getStylesheets().add(STYLE_SHEET);

        FXMLLoader mainPanelLoader = loadPage("layout/MainPanel.fxml");
        mainPanelController = mainPanelLoader.getController();
        mainPanelController.setMessageListener(this);

        // The root of MainPanel.fxml must be a BorderPane, or this cast throws.
        mainPanel = (BorderPane) mainPanelLoader.getRoot();
        mainPanel.setTop(createMenuBar());

    }

  @Override
  public void proceedLogin() {
    // The stage is hidden while it is reconfigured and is shown again only after switchScene puts
    // the main panel in place.
    application.getStage().hide();
    application.getStage().setResizable(true);
    application.getStage().setMinWidth(700);
    application.getStage().setMinHeight(500);
    application.getStage().heightProperty().addListener((observable, oldValue, newValue) -> onChannelPanelWidthChanged(observable, oldValue, newValue));

    try {
      // Measurement sources come from service-loaded factories. An IOException here is rethrown
      // unchecked, so login cannot finish without them.
      Set<MeasurementSourceFactory> sourceFactories = RoastingIntelligenceApp.retrieveService(MeasurementSourceFactory.class);
      measurementHub = new MeasurementHub(roastingManager, appModel, sourceFactories, this, this);
    } catch (IOException ex) {
      throw new RuntimeException("Error setting up measurement sources", ex);
    }

    // measurementHub must already exist here because it is registered as a settings listener.
    appModel.addSettingsListener(this);
    appModel.addSettingsListener(measurementHub);
    appModel.addCsarDataListener(this);
    roastingManager.addRoastingListener(this);
    appModel.addObserver(this);

    initComponents();

    mainPanelController.getProductionList().setCellFactory(list -> createProductionCell(list));

    mainPanelController.getBulkActionPanel().disableProperty().bind(productionEditor.visibleProperty());
    mainPanelController.getBulkSelectButton().setOnAction(event -> onToggleSelectAll(event));

    mainPanelController.getTasksPanel().getListView().setOnEditCommit(event -> onProductionEdit(event));

    ContextMenu printMenu = createBulkPrintContextMenu();
    mainPanelController.getBulkPrintButton().setOnAction(event -> onBulkPrintClicked(printMenu, event));

    mainPanelController.workerProperty().addListener((observable, oldValue, newValue) -> onRoastingPersonChanged(observable, oldValue, newValue));

    // Selection changes are ignored while a roast is in progress or while the list is disabled.
    mainPanelController.getProductionList().getSelectionModel().selectedItemProperty().addListener((v, o, n) -> {
      if (state.getRoastInProgress()) {
        return;
      }
      if (mainPanelController.getProductionList().isDisabled()) {
        return;
      }
      // Clearing the selection resets the schedule only when the previously selected item was the
      // current schedule. Clearing any other item does nothing.
      if (n == null && o == appModel.getCurrentScheduled()) {
        resetSchedule();
        return;
      }

      // Items that are not Scheduled, including null, are ignored.
      if (!(n instanceof Scheduled)) {
        return;
      }

      Scheduled selectedSchedule = (Scheduled) n;
      log.info("Selected scheduled id " + selectedSchedule.getId());
      selectSchedule(selectedSchedule);
    });

    appModel.addSettingsListener(mainPanelController);

    // Drum pressure takes precedence over airflow when its channel is active. Either one drives
    // the airflow slider.
    String airMeasurement = appModel.isChannelActive("drumPressureControl") ? "drumPressureControl" : "airflowControl";
    for (String controlMeasurement : new String[]{"gasControl", airMeasurement, "drumSpeedControl"}) {
      if (appModel.isChannelActive(controlMeasurement)) {
        ControlSlider control;
        switch (controlMeasurement) {
          case "airflowControl":
          case "drumPressureControl":
            control = mainPanelController.getAirflowControl();
            break;
          case "drumSpeedControl":
            control = mainPanelController.getSpeedControl();
            break;
          // The array holds only three names, so this branch is reached only for "gasControl".
          default:
            control = mainPanelController.getGasControl();
            break;
        }
        // The first source that can write, has a unit for this channel, and whose factory class
        // matches the channel's configured factory is used. If none matches, the slider gets no
        // source and is not registered for settings.
        measurementHub.getMeasurementSources().stream()
                .filter(s -> s instanceof MeasurementReaderWriter && s.getFactory().getUnit(controlMeasurement) != null && appModel.getChannel(controlMeasurement).getSourceFactory().equals(s.getFactory().getClass()))
                .findFirst()
                .ifPresent((s) -> {
                  appModel.addSettingsListener(control);
                  control.setSource((MeasurementReaderWriter) s, controlMeasurement, s.getFactory().getUnit(controlMeasurement));
                  // Only the gas slider reports tracking events back to this controller.
                  if ("gasControl".equals(controlMeasurement)) {
                    control.setTrackingListener(this);
                  }
                });
      }
    }

    mainPanelController.getReplaySwitch().visibleProperty().bind(state.replayStartedProperty().and(state.roastInProgressProperty()));
    mainPanelController.getReplaySwitch().onProperty().bindBidirectional(state.replayingProperty());
    // While tracking, the tracking text replaces the replay on/off text.
    mainPanelController.getReplaySwitch().textProperty().bind(Bindings.createStringBinding(() -> state.isTracking() ? "Tracking assistant" : (mainPanelController.getReplaySwitch().isOn() ? Messages.m_("Replay on") : Messages.m_("Replay off")), mainPanelController.getReplaySwitch().onProperty(), state.trackingProperty()));

    // Replay needs replay enabled, a configured gas slider, a reference roast for the selected
    // profile that has a gasControl curve, and at least one active control channel. The binding
    // depends only on the profile selection, so later changes to references or channels take
    // effect at the next selection change.
    state.replayAvailableProperty().bind(state.replayEnabledProperty()
      .and(mainPanelController.getGasControl().configuredProperty())
      .and(Bindings.createBooleanBinding(() -> {
        Profile profile = (Profile) mainPanelController.getProfileSearch().selectedItemProperty().get();

        return profile != null
          && appModel.getReferences().get(profile.getId()) != null
          && ((Roast) appModel.getReferences().get(profile.getId())).getCurves().containsKey("gasControl")
          && (appModel.isChannelActive("gasControl") || appModel.isChannelActive("airflowControl") || appModel.isChannelActive("drumPressureControl"));
      }, mainPanelController.getProfileSearch().selectedItemProperty())));

    // Tracking needs a reference roast whose bean and exhaust temperature curves both exist and
    // are non-empty. A profile with no reference gives false.
    selectedProfileSupportsTracking = Bindings.createBooleanBinding(() -> {
      Profile profile = selectedProfileProperty.get();
      if (profile == null) {
        return false;
      }
      Roast referenceRoast = (Roast) appModel.getReferences().get(profile.getId());
      if (referenceRoast == null) {
        return false;
      }
      Map<String, Curve> referenceCurves = referenceRoast.getCurves();
      Curve beanTemperatureCurve = referenceCurves.get("beanTemperature");
      Curve exhaustTemperatureCurve = referenceCurves.get("exhaustTemperature");
      return beanTemperatureCurve != null
          && !beanTemperatureCurve.isEmpty()
          && exhaustTemperatureCurve != null
          && !exhaustTemperatureCurve.isEmpty();
    }, selectedProfileProperty);

    // This is a snapshot taken at login. Channels activated later do not update it.
    machineConfigurationSupportsTracking.set(machineConfigurationSupportsTracking());

    // Tracking is available only when all five conditions hold at once.
    state.trackingAvailableProperty().bind(state.trackingEnabledProperty()
      .and(state.trackingSupportedProperty())
      .and(mainPanelController.getGasControl().configuredProperty())
      .and(selectedProfileSupportsTracking)
      .and(machineConfigurationSupportsTracking));

    // Example: version " 1.2 " in demo mode with instance "lab" gives "1.2 - Demo - lab". With no
    // version property the suffix starts with "0.0".
    String titleSuffix = System.getProperty("org.pelviria.roastingintelligence.version");
    titleSuffix = titleSuffix == null ? "0.0" : titleSuffix.trim();

    titleSuffix+= (appModel.isDemoMode() ? " - Demo" : "");

    final String instance = System.getProperty("org.pelviria.roastingintelligence.instance");
    if(instance != null){
      titleSuffix+= " - " + instance;
    }

    application.getStage().hide();
    Scene scene = application.switchScene(titleSuffix, mainPanel);
    application.getStage().show();
    // Saved window preferences are restored after the stage is showing.
    restoreScenePreferencesWithWorkaround(application.getStage(), "RoastingIntelligenceFrame");

    // The detector removes itself on the first touch event, so the flag is set once and later
    // touches cost nothing.
    scene.addEventFilter(TouchEvent.ANY, new TouchScreenDetector(scene));
    scene.setOnKeyPressed(key -> onKeyPressed(key));
    scene.setOnKeyReleased(key -> onKeyReleased(key));
    setupKeyboardShortcuts(scene);

    // A missing preference becomes an empty array, so selectedLotIds is never null after this
    // point.
    selectedLotIds = preferences.getArray("RoastingStartPanel.selectedLots", Long[].class);
    if (selectedLotIds == null) {
      selectedLotIds = new Long[0];
    }
    mainPanelController.getProfileSearch().selectedItemProperty().addListener((observable, oldValue, newValue) -> onProfileSelectionChanged(observable, (Profile) oldValue, (Profile) newValue));

    TicketPanel ticketPanel = new TicketPanel();
    ticketPanel.getSubmitButton().setOnAction(event -> onTicketSubmitted(ticketPanel, event));

    ticketPopOver = new PopOver(ticketPanel);
    ticketPopOver.getRoot().getStylesheets().add(STYLE_SHEET);
    ticketPopOver.setArrowLocation(PopOver.ArrowLocation.BOTTOM_LEFT);
    ticketPopOver.setAutoHide(true);
    ticketPopOver.setTitle("");

    mainPanelController.getCommentsSideMenuButton().visibleProperty().bind(state.roastInProgressProperty());

    mainPanelController.getSupportButton().setOnAction(event -> onSupportButtonClicked(event));

    mainPanelController.getBetweenBatchRestartButton().setOnAction(this::resetBetweenBatchLog);

    profilePopOver = new PopOver();
    profilePopOver.getRoot().getStylesheets().add(STYLE_SHEET);
    profilePopOver.setArrowLocation(PopOver.ArrowLocation.BOTTOM_LEFT);
    profilePopOver.setAutoHide(true);
    profilePopOver.setTitle("");

    mainPanelController.getSmartPredictionsSwitchToggle().onProperty().addListener((observable, oldValue, newValue) -> onSmartPredictionsChanged(observable, oldValue, newValue));

    // Smart predictions cannot be toggled while the phase is STOPPED.
    mainPanelController.getSmartPredictionsSwitchToggle().disableProperty().bind(state.phaseProperty().isEqualTo(JavaFxApplicationState.Phase.STOPPED));

    switchToStartPanel();

    // Measurements start only after the main panel and start panel are in place.
    measurementHub.start();

    // Firing settings pushes the current configuration to every listener registered above,
    // including the sliders.
    appModel.fireSettingsChanged();
    syncService.addMessageListener(this);

    appModel.activate();

    // The UI is filled from cached model data first. Syncing, if any, follows.
    dataReceived(appModel.getWorkers(), appModel.getProfiles().values(), appModel.getLots().values());
    // Syncing runs only with credentials set. Any failure here aborts login with an unchecked
    // exception.
    if (appModel.areCredentialsSet()) {
      try {
        syncService.loadMachines();
        syncService.uploadRoasts();
        syncService.syncDataNonBlocking();
        syncTasks();
      } catch (Exception ex) {
        throw new RuntimeException(ex);
      }
    }

    syncService.execute(new VersionChecker(this, appModel.getVersion()));

    startTimeline();

    state.roastInProgressProperty().addListener((observable, oldValue, newValue) -> onRoastInProgressChanged(observable, oldValue, newValue));

    // setupWarnings must be non-null here. An empty list shows no warning.
    if (!setupWarnings.isEmpty()) {
      showMultipleWarnings(setupWarnings);
    }

    state.replayingProperty().addListener((observable, oldValue, newValue) -> onReplayingChanged(observable, oldValue, newValue));

    // Tracking is set up after the tracking-availability binding, because it reuses
    // selectedProfileSupportsTracking.
    setupTracking();

    application.getStage().show();
    application.getStage().setOnShown(event -> focusMainPanel(event));

    JavaFxUtil.setupTouchSupport(mainPanel);
  }

  /**
   * Both bean and exhaust temperature channels must be active.
   */
  boolean machineConfigurationSupportsTracking() {
    return appModel.isChannelActive("beanTemperature") && appModel.isChannelActive("exhaustTemperature");
  }

  /**
   * Builds the tracking notice popovers, asks the connection whether the selected machine supports
   * control prediction, and binds the tracking widgets.
   */
  private void setupTracking() {
    MessagePopup messagePopup;
    messagePopup = new WarningMessagePopup();
    messagePopup.setHeaderText("Manual gas change detected: Tracking assistant disabled");
    messagePopup.getContents().getChildren().addAll(JavaFxUtil.createBoldTextNodes("<b>A manual gas change was detected and so the tracking assistant is now disabled</b>. Enable the assistant once again if you wish to continue tracking your reference."));
    manualControlChangePopOver = createTrackingPopup(messagePopup);

    messagePopup = new WarningMessagePopup();
    messagePopup.setHeaderText("Connection lost: Tracking assistant disabled");
    messagePopup.getContents().getChildren().addAll(JavaFxUtil.createBoldTextNodes("Due to connectivity issues, <b>the assistant cannot continue running and is now disabled</b>."));
    trackingConnectionLostPopOver = createTrackingPopup(messagePopup);

    messagePopup = new MessagePopup();
    messagePopup.setHeaderText("Connection recovered: Enable assistant to resume tracking");
    messagePopup.getContents().getChildren().addAll(JavaFxUtil.createBoldTextNodes("Due to connectivity issues, <b>the assistant was disabled temporarily</b>. Now that the connection has been reestablished, <b>turn it on again to resume tracking the reference.</b>"));
    Region icon = new Region();
    icon.setShape(Svgs.createSvgPath("M8 0a8 8 0 100 16A8 8 0 008 0zm-.672 11.402L6.07 10.145l-2.078-2.08L5.244 6.81l2.084 2.08 3.852-3.852 1.256 1.258-5.108 5.107z"));
    icon.getStyleClass().add("info-popup-icon");
    icon.getStyleClass().add("info-popup-icon--success");
    messagePopup.getIconLabel().setGraphic(icon);
    trackingConnectionRecoveredPopOver = createTrackingPopup(messagePopup);

    messagePopup = new WarningMessagePopup();
    messagePopup.setHeaderText("End of reference curve reached. Tracking assistant disabled.");
    messagePopup.getContents().getChildren().addAll(JavaFxUtil.createBoldTextNodes("<b>The roast has reached the end of the reference curve</b> and the tracking assistant is disabled, as there is no reference curve to track. <b>The roast will continue in manual mode</b>."));
    trackingProfileEndPopOver = createTrackingPopup(messagePopup);

    messagePopup = new InfoMessagePopup();
    messagePopup.setHeaderText("Profile without reference: Tracking assistant disabled");
    messagePopup.getContents().getChildren().addAll(JavaFxUtil.createBoldTextNodes("The selected profile has no roast set as the reference. <b>The assistant has no curve to track and so is now disabled.</b>"));
    trackingProfileInvalidPopOver = createTrackingPopup(messagePopup);

    // If the support check throws, the error is only logged and trackingSupported keeps its
    // previous value.
    try {
      state.trackingSupportedProperty().setValue(connection.isControlPredictionSupported(appModel.getSelectedMachine()));
      log.info(String.format("Control prediction supported %b for Machine ID %d", state.trackingSupportedProperty().get(), appModel.getSelectedMachine().getId()));
    } catch (Exception e) {
      log.error("Error checking machine support for control prediction", e);
    }

    // Managed is bound to visible so that hidden panels take no layout space.
    mainPanelController.getReplayStatusPanel().visibleProperty().bind(state.replayStartedProperty().and(state.trackingProperty().not()));
    mainPanelController.getReplayStatusPanel().managedProperty().bind(mainPanelController.getReplayStatusPanel().visibleProperty());

    mainPanelController.getTrackingButton().setGraphic(new ImageView(JavaFxUtil.ICON_TRACKING));
    mainPanelController.getTrackingButton().managedProperty().bind(mainPanelController.getTrackingButton().visibleProperty());

    mainPanelController.getTrackingLabel().visibleProperty().bind(state.replayStartedProperty().and(state.trackingProperty()).and(state.trackingPhaseProperty().isNotEqualTo(JavaFxApplicationState.TrackingPhase.FINISHED)).and(selectedProfileSupportsTracking));
    mainPanelController.getTrackingLabel().managedProperty().bind(mainPanelController.getTrackingLabel().visibleProperty());
    mainPanelController.getTrackingLabel().setGraphic(Svgs.getTrackingIconWithPadding());
    // FINISHED and any phase without a case show empty text.
    mainPanelController.getTrackingLabel().textProperty().bind(Bindings.createStringBinding(() -> {
      switch ((JavaFxApplicationState.TrackingPhase) state.trackingPhaseProperty().get()) {

        case ACTIVE:
          return mainPanelController.getReplaySwitch().isOn() ? "Tracking reference" : "Ready to start tracking";
        case IDLE:
          return "Analyzing";

        case ERROR:
          return "Cannot track";
      }

      return "";
    }, state.trackingPhaseProperty(), mainPanelController.getReplaySwitch().onProperty()));

    state.trackingPhaseProperty().addListener((observable, oldValue, newValue) -> onTrackingPhaseChanged(observable, (JavaFxApplicationState.TrackingPhase) oldValue, (JavaFxApplicationState.TrackingPhase) newValue));

    mainPanelController.getReplaySwitch().onProperty().addListener((observable, oldValue, newValue) -> onTrackingEnabledChanged(observable, oldValue, newValue));

    // The switch is locked unless the profile supports tracking. It is also locked while tracking
    // is FINISHED or in ERROR.
    mainPanelController.getReplaySwitch().disableProperty().bind(selectedProfileSupportsTracking.not()
      .or(
        state.trackingPhaseProperty().isEqualTo(JavaFxApplicationState.TrackingPhase.FINISHED)
          .or(state.trackingPhaseProperty().isEqualTo(JavaFxApplicationState.TrackingPhase.ERROR))
      )
    );

  }

  /**
   * Tracking popovers stay open until their close button is used. They do not auto-hide, auto-fix
   * position, detach or animate.
   */
  private PopOver createTrackingPopup(MessagePopup messagePopup) {
    PopOver popOver = new PopOver(messagePopup);

    messagePopup.getCloseButton().setOnAction(event -> hidePopOver(popOver, event));
    popOver.setArrowLocation(PopOver.ArrowLocation.BOTTOM_RIGHT);
    popOver.setAutoHide(false);
    popOver.setAutoFix(false);
    popOver.setDetachable(false);
    popOver.setAnimated(false);

    return popOver;
  }

  /**
   * Any tracking popover already showing is hidden first, so a new notice replaces the old one.
   */
  private void showTrackingPopup(PopOver popOver) {
    if (trackingPopOver != null) {
      trackingPopOver.hide();
    }
    // This assumes the replay switch's second child is the toggle node the popover points at.
    Node replaySwitchToggle = (Node) mainPanelController.getReplaySwitch().getChildren().get(1);
    // Popover offset, in pixels.
    double offset = -15;
    popOver.show(replaySwitchToggle, offset);
    trackingPopOver = popOver;
  }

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
        messagePopup.getCloseButton().setOnAction(e -> onTrackingInfoGotIt(popOver, e));

        popOver.setArrowLocation(PopOver.ArrowLocation.BOTTOM_RIGHT);
        popOver.setAutoHide(false);
        popOver.setAutoFix(false);
        popOver.setDetachable(false);

        // Assumes the replay switch's second child is its toggle node; the popover's arrow points
        // at it.
        Node replaySwitchToggle = (Node) mainPanelController.getReplaySwitch().getChildren().get(1);

        ChangeListener<Bounds> replaySwitchBoundsListener = (v, o, n) -> showTrackingInfoAt(popOver,
                replaySwitchToggle, v, o, n);

        // The bounds listener is attached only while the popover shows and removed on hiding, so
        // no listener stays on the toggle after the popup closes.
        popOver.setOnShowing(e -> addReplayBoundsListener(replaySwitchBoundsListener, e));

        popOver.setOnHiding(e -> removeReplayBoundsListener(replaySwitchBoundsListener, e));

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
                JavaFxUtil.ICON_REPLAY, Messages.m_("Replay"), e -> onReplayFalseClicked(e),
                JavaFxUtil.ICON_START_WHITE, Messages.m_("Start"), e -> onStartClicked(e));
        JavaFxUtil.bindButtonToBoolean(mainPanelController.getSecondaryButton(),
                state.replayAvailableProperty(),
                JavaFxUtil.ICON_START, Messages.m_("Start"), e -> onStartClicked(e));
        mainPanelController.getPrimaryButton().setOnMouseClicked(e -> onPrimaryMouseClicked(e));
        mainPanelController.getTrackingButton().setOnAction(e -> onReplayTrueClicked(e));
        // While on the start panel, the tracking button is shown only when the state reports
        // tracking as available.
        mainPanelController.getTrackingButton().visibleProperty().bind(state.trackingAvailableProperty());

        mainPanelController.getSyncButton().setOnAction(e -> onSyncClicked(e));

        mainPanelController.getSourceStatusPanel().setVisible(true);
        mainPanelController.getSourceStatusPanel().setManaged(true);
        mainPanelController.getTimerPanel().setVisible(false);
        mainPanelController.getSecondaryTimerLabel().setVisible(false);
        mainPanelController.getPercentageLabel().setVisible(false);

        mainPanelController.getCommentConfigurationButton().setOnAction(e -> onPreferencesClicked(e));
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

                predictionListener.getEnabledProperty().addListener((observable, oldValue, newValue) -> onPredictionToggled(curveModel, predictionListener, observable, oldValue, newValue));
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
                        flickPredictionPanel.getEnabledProperty().addListener((observable, oldValue, newValue) -> bindFlickPredictionEnabled(flickPredictionListener, observable, oldValue, newValue));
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
            mainPanelController.getPrimaryButton().setOnAction(event -> onForceStartClicked(event));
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
        mainPanelController.getSecondaryButton().setOnAction((e) -> onAbortClicked(e));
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
        profileView.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> onSelectedProfileChanged(observable, oldValue, newValue));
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
            switchProfileButton.setOnAction(event -> onProfileButtonClicked(event));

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
        mainPanelController.getPrimaryButton().setOnAction(event -> onFinishClicked(event));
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
        finishPanel.endTimeProperty().addListener((observable, oldValue, newValue) -> updateBetweenBatchOffset(observable, oldValue, newValue));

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

        loginController.setPasswordForgottenAction(event -> openPasswordForgottenPage(passwordForgottenUri,
                (ActionEvent) event));

        this.application.getStage().setOnCloseRequest((final WindowEvent e) -> onWindowClose(e));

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

	/**
	 * Every check returns without changing the model, so a rejected entry can be corrected and
	 * submitted again.
	 */
	@Override
	public void finishRoasting() {
		assert Platform.isFxApplicationThread();
		final Double maxStartWeight = roastingModel.getMaxStartWeight();
		final double start = finishPanel.getStartWeight().doubleValue();
		final double end = finishPanel.getEndWeight().doubleValue();
		if (start < 0) {
			JavaFxUtil.showAlert(Alert.AlertType.ERROR, application.getStage(), Messages.m_("Error"),
					Messages.m_("Start weight is negative!"));
			return;
		}
		if (end < 0) {
			JavaFxUtil.showAlert(Alert.AlertType.ERROR, application.getStage(), Messages.m_("Error"),
					Messages.m_("End weight is negative!"));
			return;
		}
		// A null capacity means the machine has no limit, so any non-negative start weight passes.
		if (maxStartWeight != null && start > maxStartWeight) {
			JavaFxUtil.showAlert(Alert.AlertType.ERROR, application.getStage(), Messages.m_("Error"),
					Messages.m_("Start weight is larger than the machine's capacity!"));
			return;
		}
		// Equal start and end weights are accepted; only a gain in weight is rejected.
		if (start < end) {
			JavaFxUtil.showAlert(Alert.AlertType.ERROR, application.getStage(), Messages.m_("Error"),
					Messages.m_("End weight is greater than start weight!"));
			return;
		}
		final Roast roast = roastingModel.getRoast();
		// The end offset is relative to the recorded duration, e.g. end time 610 with duration 600
		// gives an offset of 10.
		roastingModel.setEndOffset(finishPanel.getEndTime() - roastingModel.getDuration());
		roastingModel.setStartOffset(finishPanel.getStartTime());
		// Only checked when an offset moved the start or end; one confirmation covers all curves.
		checkPastDuration: if (roastingModel.getStartOffset() != 0 || roastingModel.getEndOffset() != 0) {
			// confirm if some values are past the end duration
			for (final CurveModel curve : roastingModel.getCurves().values()) {
				if (!curve.getValues().isEmpty() && curve.getValues().lastKey() > roastingModel.getDuration()) {
					final Alert alert = new Alert(AlertType.CONFIRMATION, Messages.m_(
							"Some curves range past the end time of the roast and will be cropped!\nDo you want to proceed and trim the curves?"),
							ButtonType.YES, ButtonType.NO);
					alert.setTitle(Messages.m_("Warning"));
					alert.setHeaderText(null);
					alert.getDialogPane().setMinWidth(600);
					alert.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
					final Optional<ButtonType> result = JavaFxUtil.center(application.getStage(), alert).showAndWait();
					// Any answer other than YES, including closing the dialog, aborts finishing.
					if (result.get() != ButtonType.YES) {
						return;
					}

					// Leaves the labeled block after the first overrunning curve, so the user is
					// asked only once.
					break checkPastDuration;
				}
			}
		}
		// A size difference means at least one comment falls outside the cropped time range.
		if (roastingModel.getCroppedComments().size() != roastingModel.getComments().size()) {
			// confirm if some comments are out of range
			final Alert alert = new Alert(AlertType.CONFIRMATION,
					Messages.m_(
							"One or more comments are out of the time range and will be removed if you don't adjust their times in the comments window!\nOr do you want to proceed and drop them?"),
					ButtonType.YES, ButtonType.NO);
			alert.setTitle(Messages.m_("Warning"));
			alert.setHeaderText(null);
			alert.getDialogPane().setMinWidth(600);
			alert.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
			final Optional<ButtonType> result = JavaFxUtil.center(application.getStage(), alert).showAndWait();
			if (result.get() != ButtonType.YES) {
				return;
			}
		}
		roastingModel.getRoast().setStartWeight(new Measure(finishPanel.getStartWeight().doubleValue(),
				roastingModel.getAppModel().getPreferences().getWeightUnit()));
		final Number roastValue1Amount = finishPanel.getRoastValue1();
		if (roastValue1Amount != null) {
			final Measure roastValue = new Measure(roastValue1Amount.doubleValue(), finishPanel.getRoastValue1Unit());
			roast.getMeasures().put("roastValue", roastValue);
		}
		final Number roastValue2Amount = finishPanel.getRoastValue2();
		if (roastValue2Amount != null) {
			final Measure roastValue2 = new Measure(roastValue2Amount.doubleValue(), finishPanel.getRoastValue2Unit());
			roast.getMeasures().put("roastValue2", roastValue2);
		}
		roastingManager.finalizeRoasting(roastingModel, finishPanel.getEndWeight().doubleValue(),
				finishPanel.getNotes());
		endFinishing();
	}

	public void endFinishing() {
		syncService.uploadRoasts();
		// reduce inventory
		for (final LotTransaction source : roastingModel.getRoast().getLot().getSources()) {
			final Lot sourceLot = appModel.getLots().get(source.getLot());
			// Source lots not present in the local model are skipped and keep no local inventory.
			if (sourceLot != null) {
				// The consumed weight is converted to the source lot's unit before subtracting, so
				// both weights share one unit.
				final Measure weight = sourceLot.getWeight().subtract(source.getWeight().toUnit(sourceLot.getWeight().getUnit()));
				sourceLot.setWeight(weight);
			}
		}

		// When called on the FX thread, as from finishRoasting, this queued selection runs only
		// after the production panel below has been repopulated.
		if (appModel.getCurrentScheduleId() != null) {
			// activate the schedule in JavaFX
			Platform.runLater(() -> mainPanelController.getProductionList().getItems().stream()
					.filter(e -> e instanceof Scheduled).findFirst().ifPresent(s -> selectSchedule((Scheduled) s)));
		}
		resetSchedule();
		mainPanelController.populateProductionPanel(appModel.getScheduledRoasts(), state);
		mainPanelController.getPrimaryButton().disableProperty().unbind();
		syncBetweenBatchModel();
		switchToStartPanel();
	}

	/**
	 * Returns false if the user declines either confirmation; the unsynchronized-files question is
	 * asked even after a confirmed roast-in-progress warning.
	 */
	private boolean confirmClose() {
		if (state.getRoastInProgress()) {
			final Alert alert = new Alert(AlertType.CONFIRMATION);
			alert.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
			alert.getButtonTypes().clear();
			alert.getButtonTypes().addAll(ButtonType.YES, ButtonType.NO);
			alert.setTitle(Messages.m_("Window closing"));
			alert.setHeaderText(null);
			alert.getDialogPane().setContent(new TextFlow(
					new Text(Messages.m_("A roast is in progress! Do you really want to close the application?"))));
			final Optional<ButtonType> result = JavaFxUtil.center(application.getStage(), alert).showAndWait();
			if (result.get() != ButtonType.YES) {
				return false;
			}
		}
		final File[] unsynchedFiles = appModel.getRoastPersister().getFilesToUpload(RoastFilters.FILE_FILTER);
		// A null file array is treated the same as no pending uploads.
		if (unsynchedFiles != null && unsynchedFiles.length > 0) {
			final Alert alert = new Alert(AlertType.CONFIRMATION);
			alert.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
			alert.getButtonTypes().clear();
			alert.getButtonTypes().addAll(ButtonType.YES, ButtonType.NO);
			alert.setTitle(Messages.m_("Synchronization pending"));
			alert.setHeaderText(null);
			alert.setContentText(
					Messages.p_("An unsynchronized file is still waiting for upload!",
							"{0} unsynchronized files are still waiting for upload!", unsynchedFiles.length) + "\n"
							+ Messages.m_("Do you really want to close the application?") + "\n\n"
							+ Messages.m_(
									"Note: all data is stored locally on your computer and will be uploaded the next time you log on and are connected to the internet."));
			final Optional<ButtonType> result = JavaFxUtil.center(application.getStage(), alert).showAndWait();
			if (result.get() != ButtonType.YES) {
				return false;
			}
		}
		return true;
	}

	public void logout() {
		if (!confirmClose()) {
			return;
		}
		final Alert alert = new Alert(AlertType.CONFIRMATION);
		alert.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
		alert.setTitle(Messages.m_("Logout"));
		alert.setHeaderText(null);
		alert.setContentText(Messages.m_(
				"By logging out personal data like user credentials and selected machine will be cleared! Do you want to proceed?"));
		final Optional<ButtonType> result = JavaFxUtil.center(application.getStage(), alert).showAndWait();
		// This alert keeps the default OK and Cancel buttons, so it is compared with OK rather
		// than YES.
		if (result.get() != ButtonType.OK) {
			return;
		}
		// Credentials, selections and all cached master data are cleared before shutting down, so
		// the next start begins without a login.
		log.info("Clearing preferences");
		appModel.setSyncTime(0);
		appModel.setUserName(null);
		appModel.setPassword(null);
		appModel.setRememberPassword(false);
		appModel.setSelectedRoastingPerson(null);
		appModel.setSelectedMachine(null);
		appModel.setSelectedProfile(null);
		selectedProfileProperty.set(null);
		appModel.setChecks(new HashMap<>());
		appModel.setMachines(new HashMap<>());
		appModel.setWorkers(new LinkedHashSet<>());
		appModel.setProfiles(new HashMap<>());
		appModel.setLots(new HashMap<>());
		appModel.setReferences(new HashMap<>());
		preferences.setId("selectedProfileId", null);
		preferences.setArray("RoastingStartPanel.selectedLots", null);
		startShutdown();
	}

	private void close(WindowEvent e) {
		if (!confirmClose()) {
			// Consuming the window event keeps the window open; a null event comes from close().
			if (e != null) {
				e.consume();
			}
			return;
		}
		startShutdown();
	}

	/**
	 * Can be called from any thread; the confirmation dialogs need the FX thread.
	 */
	@Override
	public void close() {
		Platform.runLater(() -> close(null));
	}

	/**
	 * The shutdown work runs on its own thread so the progress dialog can be shown and stay
	 * responsive meanwhile.
	 */
	public synchronized void startShutdown() {
		final ProgressBar progressBar = new ProgressBar();
		progressBar.setProgress(ProgressIndicator.INDETERMINATE_PROGRESS);
		final Alert alert = new Alert(AlertType.NONE);
		alert.setResizable(false);
		alert.setHeaderText(Messages.m_("Shutting down ..."));
		alert.getDialogPane().getStylesheets().add(STYLE_SHEET);
		alert.getDialogPane().setContent(progressBar);
		final Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
		JavaFxUtil.setIcons(stage);
		final Task<Void> shutdownTask = new Task<>() {
			@Override
			protected Void call() throws Exception {
				try {
					shutdown();
				} catch (final Exception ex) {
					log.error("Error shutting down", ex);
					return null;
				} finally {
					alert.close();
					Platform.exit();
				}
				return null;
			}
		};
		Platform.runLater(() -> JavaFxUtil.center(application.getStage(), alert).show());
		final ExecutorService executor = Executors.newSingleThreadExecutor();
		executor.submit(shutdownTask);
	}

	protected synchronized void shutdown() throws Exception {
		// A null main panel means the main UI was never built, so only the connection and the hook
		// are handled.
		if (mainPanelController != null) {
			storeScenePreferences(application.getStage(), "RoastingIntelligenceFrame");
			swingController.close();
			stopTimeline();
			stopStopRoastingTimer();
			syncService.removeMessageListener(this);
			appModel.removeCsarDataListener(this);
			measurementHub.stop();
			syncService.shutdown();
		}
		// A failure closing the connection is only logged, so the shutdown hook still runs.
		try {
			connection.close();
		} catch (final Exception ex) {
			log.error("Error closing connection", ex);
		}
		if (shutdownHook != null) {
			shutdownHook.run();
		}
	}

	@Override
	public void publishMessage(MessageListener.MessageType type, String message) {
		// Dispatched to the FX thread so any thread may publish.
		Platform.runLater(() -> {
			switch (type) {
			case FATAL:
				JavaFxUtil.showAlert(Alert.AlertType.ERROR, application.getStage(), Messages.m_("Fatal error"),
						message);
				// A fatal message ends the application after it has been shown.
				close();
				break;
			case CRITICAL:
				JavaFxUtil.showAlert(Alert.AlertType.ERROR, application.getStage(), Messages.m_("Critical Error"),
						message);
				break;
			case ERROR:
				JavaFxUtil.showAlert(Alert.AlertType.ERROR, application.getStage(), Messages.m_("Error"), message);
				break;
			case WARN:
				JavaFxUtil.showAlert(Alert.AlertType.WARNING, application.getStage(), Messages.m_("Warning"), message);
				break;
			default:
				JavaFxUtil.showAlert(Alert.AlertType.INFORMATION, application.getStage(), Messages.m_("Information"),
						message);
				break;
			}
		});
	}

	public void openOnline(final Roast roast) {
		// The path starts with a slash, so it replaces any path of the base URI, e.g. a base
		// ending in /app/ resolves to /r/roast/<lot id>.
		final String uri = appModel.getUri().resolve(String.format("/r/roast/%s", roast.getLot().getId())).toString();
		RoastingIntelligenceApp.showDocument(uri);
	}

	public void addRoastingComment(RoastingComment comment) {
		assert Platform.isFxApplicationThread();
		roastingChart.addComment(comment, "beanTemperature");
	}

	public void updateRoastingComment(RoastingComment comment) {
		assert Platform.isFxApplicationThread();
		roastingChart.updateComment(comment);
		// Any change to comments drops all event annotations from the chart and forgets them.
		for (final AreaAnnotation annotation : eventAnnotations.values()) {
			roastingChart.removeAreaAnnotatation(annotation);
		}
		eventAnnotations.clear();

	}

	public void removeRoastingComment(RoastingComment comment) {
		assert Platform.isFxApplicationThread();
		roastingChart.removeComment(comment, "beanTemperature");
		for (final AreaAnnotation annotation : eventAnnotations.values()) {
			roastingChart.removeAreaAnnotatation(annotation);
		}
		eventAnnotations.clear();
	}

	@Override
	public void setShutdownHook(Runnable shutdownHook) {
		this.shutdownHook = shutdownHook;
	}

	private void syncData() {
		// Syncing needs a selected machine; without one the user is sent to the machine
		// preferences instead.
		if (appModel.getSelectedMachine() == null) {
			JavaFxUtil.showAlert(Alert.AlertType.ERROR, application.getStage(), Messages.m_("Error"),
					Messages.m_("Please select a machine first!"));
			showMachinePreferences();
			return;
		}
		final ProgressBar progressBar = new ProgressBar();
		progressBar.setProgress(ProgressIndicator.INDETERMINATE_PROGRESS);
		final Alert alert = new Alert(AlertType.NONE);
		alert.setResizable(false);
		alert.setHeaderText(Messages.m_("Syncing data ..."));
		alert.getDialogPane().setMinWidth(300);
		alert.getDialogPane().getStylesheets().add(STYLE_SHEET);
		alert.getDialogPane().setContent(progressBar);
		alert.getDialogPane().getButtonTypes().add(ButtonType.CANCEL);
		final Task<Void> syncTask = new Task<>() {

			@Override
			protected Void call() throws Exception {
				mainPanelController.getSyncAnimation().play();
				// first upload the roasts
				syncService.uploadRoastsBlocking();
				// Cancelling the task with interruption stops it between steps; interrupted() also
				// clears the flag.
				if (Thread.interrupted()) {
					return null;
				}
				// then sync the remaining data
				syncService.syncDataBlocking();
				if (Thread.interrupted()) {
					return null;
				}
				syncService.execute(new VersionChecker(JavaFxController.this, appModel.getVersion()));
				return null;
			}

			// done() may run on the worker thread, so closing the dialog is queued on the FX
			// thread.
			@Override
			protected void done() {
				mainPanelController.getSyncAnimation().pause();
				Platform.runLater(alert::close);
			}

			@Override
			protected void succeeded() {
				log.info("Sync done");
			}

			@Override
			protected void cancelled() {
				log.info("Cancelled syncing data");
			}

			@Override
			protected void failed() {
				if (log.isInfoEnabled()) {
					log.info("Error syncing data: " + getException().getMessage());
				} else if (log.isDebugEnabled()) {
					log.debug("Error syncing data", getException());
				}
				// An authorization failure anywhere in the cause chain gets the password message
				// instead of the generic one.
				if (ExceptionUtils.indexOfThrowable(getException(), NotAuthorizedException.class) >= 0) {
					publishMessage(MessageListener.MessageType.ERROR, Messages.PASSWORD_FORGOTTEN_MESSAGE);
				} else {
					publishMessage(MessageListener.MessageType.ERROR, Messages.m_("Error syncing data!"));
				}
			}
		};
		// closing the dialog cancels the running sync
		alert.setOnCloseRequest(event -> syncTask.cancel(true));
		JavaFxUtil.center(application.getStage(), alert).show();
		final Executor executor = Executors.newSingleThreadExecutor();
		executor.execute(syncTask);
	}

	/**
	 * Without a selected machine the result is an already completed empty set.
	 */
	private CompletableFuture<Collection<WorkerTask>> syncTasks() {
		final Machine selectedMachine = appModel.getSelectedMachine();
		CompletableFuture<Collection<WorkerTask>> future = null;
		if (selectedMachine != null) {
			future = syncService.syncTasksAsync(selectedMachine.getId(),
					mainPanelController.getTasksList().toArray(new WorkerTask[0]));
			// Listeners are notified only on success; a failure is logged and otherwise ignored
			// here.
			future.whenComplete((r, t) -> {
				if (t != null) {
					log.warn("Ignoring tasks loading error");
				} else {
					appModel.getCsarDataListeners().forEach(l -> l.tasksReceived(r));
				}
			});
		} else {
			future = CompletableFuture.completedFuture(Set.of());
		}
		return future;
	}

	private void syncTasksBlocking() {
		// The monitor runs on the roasting manager's executor and reports failure through
		// TaskUpdateMonitor.
		roastingManager.getExecutor().submit(new TaskUpdateMonitor(application.getStage(), syncTasks()));
	}

	private void syncAll() {
		syncData();
		// The returned future is not awaited; task sync errors are only logged.
		syncTasks();
	}

	/**
	 * Only roasts already synced can be updated; the remote update comes first, then checks are
	 * reloaded, the list refreshed and the roast stored locally.
	 */
	public void updateFinalValues(Roast roast) {
		if (!roast.isSynced()) {
			throw new IllegalArgumentException("Roast not synced");
		}
		connection.update(roast);
		syncService.loadChecks(roast);
		Platform.runLater(() -> mainPanelController.getProductionList().refresh());
		try {
			appModel.persistRoast(roast);
		} catch (IOException ex) {
			// A local persistence failure is rethrown unchecked after the remote update has
			// already been sent.
			throw new RuntimeException("Error persisting roast", ex);
		}
	}

	public void updateFinalValues(Double endWeight, Double roastValue1, Double roastValue2) {

	}

    /**
     * A null reference hides the comments panel and empties the reference text. The reference
     * panel is shown here but never hidden.
     */
    public void setRoastingReference(final AppModel appModel, final Roast ref) {
        // Show/hide comments panel
        mainPanelController.getUpcomingCommentsPanel().setVisible(ref != null);
        // Reference text
        mainPanelController.getReferenceText().getChildren().clear();
        if (ref != null) {
            for (String line : swingController.createSummary(ref)) {
                // A newline Text goes only between summary lines, never before the first one.
                if (!mainPanelController.getReferenceText().getChildren().isEmpty()) {
                    mainPanelController.getReferenceText().getChildren().add(new Text("\n"));
                }
                mainPanelController.getReferenceText().getChildren().add(new Text(line));
            }
            mainPanelController.getReferencePanel().setVisible(true);
            mainPanelController.getReferencePanel().setManaged(true);
        }
        // Add reference curves
        if (curvesFrame != null) {
            // Swing runs invokeLater tasks in order, so this removal runs before the reference
            // curves queued below are added.
            SwingUtilities.invokeLater(() -> curvesFrame.getTableModel().removeStaticModels());
        }
        CurveChart chart = roastingChart;
        final Map<String, Curve> curves = ref.getCurves(appModel.getActiveChannels());
        for (Map.Entry<String, Curve> entry : curves.entrySet()) {
            String s = "Perfect " + Messages.m_(entry.getKey());
            // This name is the key that removeReference later uses.
            CurveModel m = new StandardCurveModel(s, ref.getStartDate(), entry.getValue().getUnit());
            m.getValues().putAll(entry.getValue());

            // Without a preferred unit, the curve keeps its recorded unit.
            Unit preferredUnit = appModel.getPreferences().getPreferredUnit(m.getUnit());
            if (preferredUnit != null) {
                m = new ConverterCurveModel(m, preferredUnit);
            }

            Channel channel = appModel.getChannel(entry.getKey());
            // Only active channels visible in the chart are drawn. The curves frame still receives
            // every reference curve.
            if (chart != null && channel != null && channel.isActive()
                && channel.isVisible(Channel.Visibility.CHART)) {
                chart.putPrimaryCurveModel(m, Color.GRAY);

                if (channel.isRorEnabled()) {
                    CurveModel rateModel = new RorCurveModel(m, appModel.getPreferences().getRorSmoothing());
                    rateModel = new ScalingCurveModel(rateModel, appModel.getPreferences().getRor());
                    // The rate curve is computed with the preferred smoothing, scaled by the RoR
                    // preference, then averaged over 4 values.
                    rateModel = new MovingAverageCurveModel(rateModel, 4);
                    chart.putSecondaryCurveModel(rateModel, Color.LIGHT_GRAY);
                }
            }

            if (curvesFrame != null) {
                // m is reassigned above, so the lambda needs this effectively final copy.
                CurveModel m1 = m;
                SwingUtilities.invokeLater(() -> curvesFrame.addCurveModel(m1, false));
            }
        }

        // Add reference comments
        if (chart != null) {
            for (RoastingComment c : ref.getComments()) {
                if (appModel.isCommentEnabledInChart(c)) {
                    // The label ties the comment to the bean temperature reference curve.
                    chart.addComment(c, Color.GRAY, SwingUtil.COLOR_COMMENTS,
                        "Perfect " + Messages.m_("beanTemperature"));
                }
            }
        }
    }

    public Node createChartPanel() {
        Font fxFont = Font.getDefault();
        // AWT fonts take an integer point size, so the JavaFX size is floored. For example, 13.33
        // becomes 13.
        java.awt.Font awtFont = new java.awt.Font(fxFont.getName(), java.awt.Font.PLAIN, (int)Math.floor(fxFont.getSize()));
        roastingChart = new CurveChart(2, awtFont);
        roastingChart.setTimeAxisLabel(null);
        // Markers from a previous chart must not be removed from the new one, so the map starts
        // empty.
        eventAnnotations.clear();

        ChartViewer roastingChartPanel = new ChartViewer(roastingChart.getJFreeChart());
        roastingChartPanel.setMinSize(300, 300);
        roastingChartPanel.getStyleClass().add("chart-viewer");
        if (JavaFxUtil.isTouchScreenDetected()) {
            roastingChartPanel.addEventFilter(TouchEvent.ANY, event -> consumeTouch(event));
            roastingChartPanel.addEventFilter(GestureEvent.ANY, event -> consumeGesture(event));
        }

        MenuItem resetMenuItem = new MenuItem(Messages.m_("Reset axes"));
        resetMenuItem.setAccelerator(
            new KeyCodeCombination(KeyCode.R, KeyCombination.SHORTCUT_DOWN));
        resetMenuItem.setOnAction(event -> onChartRefresh(event));
        roastingChartPanel.getContextMenu().getItems().add(resetMenuItem);
        roastingChartPanel.setPadding(new Insets(5));

        // Without flick prediction, the bare viewer is returned and no overlay or listeners are
        // created.
        if(!isFlickPredictionPossible()) return roastingChartPanel;

        flickPredictionPanel = new FlickPredictionPanel();
        // Keeps the flick prediction panel aligned when the chart or message size changes
        ChangeListener<Number> chartSizeListner= (observable, oldValue, newValue) ->
            onChartResized(roastingChartPanel, observable, oldValue, newValue);
        roastingChartPanel.heightProperty().addListener(chartSizeListner);
        roastingChartPanel.widthProperty().addListener(chartSizeListner);
        flickPredictionPanel.getFlickPredictionMessage().heightProperty().addListener(chartSizeListner);
        roastingChart.getJFreeChart().getXYPlot().addChangeListener(pce -> {

            // Only GENERAL plot changes reposition the overlay. Other change types are ignored.
            if (!pce.getType().equals(ChartChangeEventType.GENERAL))
                return;
            setFlickPredictionPanelPosition(roastingChartPanel, flickPredictionPanel);

        });

        // The chart fills the pane. The overlay is anchored left, top and bottom but not right, so
        // its width comes from its own content.
        AnchorPane chartAnchorPane = new AnchorPane(roastingChartPanel, flickPredictionPanel);
        AnchorPane.setTopAnchor(roastingChartPanel, 0.0);
        AnchorPane.setBottomAnchor(roastingChartPanel, 0.0);
        AnchorPane.setLeftAnchor(roastingChartPanel, 0.0);
        AnchorPane.setRightAnchor(roastingChartPanel, 0.0);
        AnchorPane.setLeftAnchor(flickPredictionPanel, 0.0);
        AnchorPane.setTopAnchor(flickPredictionPanel, 0.0);
        AnchorPane.setBottomAnchor(flickPredictionPanel, 0.0);

        return chartAnchorPane;
    }

    /**
     * Lines the overlay up with the plot's data area. The left spacer width is the data area's
     * minX, and the top spacer height is the viewer's top padding (5 as set in createChartPanel).
     * Setting min, max and pref to the same value pins each size. Nothing changes until the chart
     * has been rendered once.
     */
    public void setFlickPredictionPanelPosition(ChartViewer roastingChartPanel, FlickPredictionPanel flickPredictionPanel) {
        ChartRenderingInfo renderingInfo = roastingChartPanel.getCanvas().getRenderingInfo();
        if(renderingInfo == null) return;
        Rectangle2D dataArea = renderingInfo.getPlotInfo().getSubplotInfo(0).getDataArea();
        if(dataArea == null) return;
        double leftOffset = dataArea.getMinX();
        flickPredictionPanel.getLeftOffset().minWidthProperty().set(leftOffset);
        flickPredictionPanel.getLeftOffset().maxWidthProperty().set(leftOffset);
        flickPredictionPanel.getLeftOffset().prefWidthProperty().set(leftOffset);
        double topOffset = roastingChartPanel.getPadding().getTop();
        flickPredictionPanel.getTopOffset().minHeightProperty().set(topOffset);
        flickPredictionPanel.getTopOffset().maxHeightProperty().set(topOffset);
        flickPredictionPanel.getTopOffset().prefHeightProperty().set(topOffset);
    }

    public void updateChart() {
        if (roastingChart != null) {
            // Time range
            Unit tempUnit = appModel.getPreferences().getPreferredUnit(Unit.CELSIUS);
            // With auto detection on, the time axis starts at -60 instead of 0.
            final long minTimeSecs =
                appModel.getPreferences().isAutoDetectionEnabled() ? -60L : 0L;
            roastingChart.setTimeRange(minTimeSecs,
                appModel.getPreferences().getTime());
            roastingChart.setValueAxisLabel(tempUnit, Messages.m_(tempUnit));
            // Bean temperature range
            roastingChart.setValueAutoRange(true);
            roastingChart.setValueRange(tempUnit, appModel.getPreferences().getMinTemp(),
                appModel.getPreferences().getMaxTemp());
            // Rate of rise
            roastingChart.setSecondaryValueRange(tempUnit, appModel.getPreferences().getMinRiseRate(),
                appModel.getPreferences().getMaxRiseRate());
        }
    }

    /**
     * Resetting reapplies the ranges stored in the preferences.
     */
    public void resetChartAxes() {
        updateChart();
    }

    /**
     * Curve names must match those built in setRoastingReference: "Perfect " plus the translated
     * channel key, and the same name with "RoR" appended.
     */
    public void removeReference(final Roast ref) {
        CurveChart chart = roastingChart;
        // Remove reference curves
        for (Map.Entry<String, Curve> entry : ref.getCurves().entrySet()) {
            String s = "Perfect " + Messages.m_(entry.getKey());
            chart.removeCurveModel(s);
            chart.removeCurveModel(s + "RoR");
        }
        // Remove reference comments
        for (RoastingComment c : ref.getComments()) {
            // Uses the same label that setRoastingReference gave the reference comments.
            chart.removeComment(c, "Perfect " + Messages.m_("beanTemperature"));
        }
        chart.resetMarkerOffset();
    }

    private void updateAnnotation(String event, Long t1, Long t2, Long refTime, String label, Color color) {
        AreaAnnotation marker = eventAnnotations.get(event);
        if (marker != null) {
            // The annotation is unchanged, so it is kept rather than removed and re-added on every
            // update.
            if (marker.getX1() == t1.doubleValue() && marker.getX2() == t2.doubleValue()) {
                return;
            }

            // The old marker leaves both the map and the chart before a replacement is added, so
            // each key maps to at most one drawn annotation.
            eventAnnotations.remove(event);

            roastingChart.removeAreaAnnotatation(marker);
        }


        try {
            marker = roastingChart.annotateArea(t1, t2,
                    refTime,
                    label,
                    color);
            eventAnnotations.put(event, marker);
        } catch (Exception ex) {
            // The stale marker is already gone at this point, so after a failure this event has no
            // annotation until the next successful update.
            throw new RuntimeException("Error adding annotation", ex);
        }
    }

    /**
     * Phases follow the events seen so far. For example, with colorChange=300, firstCrack=480 and
     * duration=600, drying is 0-300, Maillard is 300-480 and development is 480-600. A phase key
     * missing from the reference gives a null reference time.
     */
    public void updateModulationStages() {
        // Drying phase
        Long colorChangeTime = roastingModel.getEventTime("colorChange");
        Long firstCrackTime = roastingModel.getEventTime("firstCrack");
        Map<String, Long> phases = Collections.emptyMap();
        if (roastingModel.getCurrentReference() != null) {
            phases = roastingModel.getCurrentReference().getModulationPhases();
        }
        // Before either event is seen, drying stretches over the whole roast so far.
        if (colorChangeTime == null && firstCrackTime == null) {
            Long refTime = phases.get("drying");
            updateAnnotation("colorChange", 0L, roastingModel.getDuration(),
                    refTime, Messages.m_("Drying"), SwingUtil.COLOR_DRYING);
            return;
        }

        if (colorChangeTime != null) {
            Long refTime = phases.get("drying");
            updateAnnotation("colorChange", 0L, colorChangeTime,
                    refTime, Messages.m_("Drying"), SwingUtil.COLOR_DRYING);
        } else if (firstCrackTime != null) {
            Long refTime = phases.get("drying");
            updateAnnotation("colorChange", 0L, firstCrackTime,
                    refTime, Messages.m_("Drying"), SwingUtil.COLOR_DRYING);
        }
        // Mailard Phase
        if (colorChangeTime != null) {
            if (firstCrackTime != null) {
                Long refTime = phases.get("maillard");
                updateAnnotation("firstCrack", colorChangeTime, firstCrackTime,
                        refTime, Messages.m_("Maillard"), SwingUtil.COLOR_MAILLARD);
            } else {
                Long refTime = phases.get("maillard");
                updateAnnotation("firstCrack", colorChangeTime, roastingModel.getDuration(),
                        refTime, Messages.m_("Maillard"), SwingUtil.COLOR_MAILLARD);
            }
        }
        // Development Phase
        if (firstCrackTime != null) {
            Long refTime = phases.get("development");
            updateAnnotation("end", firstCrackTime, roastingModel.getDuration(),
                    refTime, Messages.m_("Development"), SwingUtil.COLOR_DEVELOPMENT);
        }
    }

    public void showMeasurementWindow() {
        SwingUtilities.invokeLater(() -> {
            // The frame is created once on the Swing thread. Later calls only make it visible
            // again.
            if (curvesFrame == null) {
                curvesFrame = new CurvesFrame();
                swingController.restoreFrameState(curvesFrame);
                for (Channel channel : roastingModel.getChannels()) {
                    if (channel.isActive() && channel.isVisible(Channel.Visibility.CHART)) {
                        CurveModel m = roastingModel.getCurveModel(channel);
                        curvesFrame.getTableModel().addCurveModel(m, true);
                    }
                }
                // set initial profile to model
                if (roastingModel.getRoast().getProfile() != null) {
                    final Profile profile = appModel.getProfiles().get(roastingModel.getRoast().getProfile());
                    // Switching the profile touches JavaFX state, so it is posted to the FX
                    // thread.
                    Platform.runLater(() -> switchProfile(profile));
                }
                // Queued after the current task, so it runs after setVisible below.
                SwingUtilities.invokeLater(() -> curvesFrame.toFront());
            }
            curvesFrame.setVisible(true);
        });
    }

    public void exportFiles() {
        try {
            FileChooser fileName = new FileChooser();
            fileName.setInitialDirectory(FileUtils.getUserDirectory());
            fileName.setInitialFileName("ri.log.zip");
            fileName.setSelectedExtensionFilter(
                new FileChooser.ExtensionFilter(Messages.m_("ZIP files (.zip)"), "zip"));
            File zipFile = fileName.showSaveDialog(application.getStage());
            // A null file means the dialog was cancelled, and nothing is written.
            if (zipFile != null)
                swingController.packFiles(zipFile);
        } catch (Exception ex) {
            log.error("Error zipping files", ex);
            publishMessage(MessageListener.MessageType.CRITICAL, Messages.m_("Error packing files"));
        }
    }

    public void createSupportTicket(final String subject, final String description) {
        try {
            // Create ZIP file
            File zipFile = File.createTempFile("ri.log.", ".zip");
            swingController.packFiles(zipFile);
            // Send support ticket
            URL ticketUrl = connection.createSupportTicket(subject, description, zipFile);
            if (ticketUrl != null) {
                log.info(String.format("Support ticket created: %s", ticketUrl));
                // Extract ticket id
                String id = "?";
                // matches() needs the whole URL to fit, and the id is the trailing run of digits
                // after the last slash. For example, ".../tickets/4711" gives "4711". A trailing
                // slash or a query string leaves "?".
                Matcher matcher = Pattern.compile(".+/(\\d+)").matcher(ticketUrl.toString());
                if (matcher.matches()) {
                    id = matcher.group(1);
                }
                publishMessage(MessageListener.MessageType.INFO, Messages.m_("A support ticket (#{0}) has been created. A support representative will send you a personal response.\nWe have sent you a ticket confirmation email to {1}. If you want to add comments or an update, simply respond to the confirmation email.", id, appModel.getUserName()));
                // Clear all text fields
                JavaFxUtil.newRecursiveChildrenStream((Parent)ticketPopOver.getContentNode())
                    .filter(e -> e instanceof TextInputControl)
                    .forEach(e -> ((TextInputControl)e).setText(null));
                // Close pop over
                ticketPopOver.hide();
                // Success returns here, so the failure path below runs for a null URL and for any
                // exception. That path keeps the typed text so the user can retry.
                return;
            }
        } catch (Exception ex) {
            log.error("Error creating support ticket", ex);
        }
        // Close pop over
        ticketPopOver.hide();
        publishMessage(MessageListener.MessageType.CRITICAL, Messages.m_("The support ticket could not be created!\nPlease try again or contact us directly\nby sending an email to support@pelviria.com."));
    }


    @Override
    public void update(java.util.Observable o, Object arg) {
        // Only AppModel notifications carrying a List are handled; AppModel sends its recent
        // roasts.
        if (o instanceof AppModel && arg instanceof List) {
            final List<Roast> recentRoasts = (List<Roast>) arg;
            Platform.runLater(() -> mainPanelController.populateProductionPanel(recentRoasts));
        }
    }

    @Override
    public void settingsChanged(final AppModel preferences) {
        // Evaluated on the calling thread, before the UI update is posted.
        machineConfigurationSupportsTracking.set(machineConfigurationSupportsTracking());
        Platform.runLater(() -> {
            if (!state.getRoastInProgress()) {
            }
            state.setReplayEnabled(preferences.getPreferences().isReplayEnabled());
            state.setTrackingEnabled(preferences.getPreferences().isTrackingEnabled());

            if (Objects.nonNull(preferences.getPreferences())
                && Objects.nonNull(roastingModel)
                && Objects.nonNull(roastingModel.getDuration())) {
                // The remaining time is the maximum minus the elapsed duration. For example, 1200
                // - 300 gives 900.
                int delay = preferences.getPreferences().getMaxRoastingTime() - roastingModel.getDuration().intValue();
                startStopRoastingTimer(delay);
            }

            updateChart();
        });
    }

    @Override
    public void tasksReceived(Collection<WorkerTask> tasks) {
        log.info(MessageFormat.format("{0} tasks received", tasks.size()));
        Platform.runLater(() -> {
            mainPanelController.populateTasksPanel(tasks);
        });
    }

    @Override
    public void dataReceived(final Collection<String> persons, final Collection<Profile> profiles, final Collection<Lot> lots) {
        Platform.runLater(() -> {
            // Roasting person
            mainPanelController.populateWorkerSelection(persons, appModel.getSelectedRoastingPerson() != null ?
                appModel.getSelectedRoastingPerson() : MainPanelController.CURRENT_USER_SELECTION);
            // Selected schedule
            Long lastScheduleId = appModel.getCurrentScheduleId();
            // Null when the last schedule id no longer appears in the current list.
            Scheduled lastSchedule = appModel.getScheduledRoasts().stream()
                .filter(s -> s.getId().equals(lastScheduleId))
                .findFirst()
                .orElse(null);
            // Clear selection if a schedule is selected
            boolean scheduledSelected = false;
            // The selection is cleared before the list is repopulated. It is restored below only
            // if a schedule was selected.
            if (mainPanelController.getProductionList().getSelectionModel().getSelectedItem() instanceof Scheduled) {
                scheduledSelected = true;
                mainPanelController.getProductionList().getSelectionModel().clearSelection();
            }
            // Available roastings
            mainPanelController.populateProductionPanel(appModel.getScheduledRoasts(), state);
            // Profiles and lots
            if (!state.getRoastInProgress() && profiles != null) {
                int i = 0;
                // Lot ids are captured before profiles are reset so that the lot selection can be
                // restored afterwards. Null entries keep their slot positions.
                Long[] lotIds = new Long[mainPanelController.getSelectedLots().length];
                for (Lot lot : mainPanelController.getSelectedLots()) {
                    lotIds[i++] = lot != null ? lot.getId() : null;
                }
                // Reset profile selection
                resetProfiles();
                // Reset lot selection after the profiles
                mainPanelController.resetLots(appModel, lotIds);
            }
            if (lastSchedule != null) {
                // Reselect previous schedule if still available
                if (scheduledSelected) {
                    mainPanelController.getProductionList().getSelectionModel().select(lastSchedule);
                }
                selectSchedule(lastSchedule);
            } else if (lastScheduleId != null) {
                resetSchedule();
                // Reset profile selection
                if (!state.getRoastInProgress()) {
                    mainPanelController.getProfileSelect().getSelectionModel().clearSelection();
                }
            }
            mainPanelController.getProductionList().refresh();
        });
    }

    @Override
    public void roastsUploaded(int uploaded) {
        Platform.runLater(() -> {
            // Only a negative count marks an error. Zero uploads still counts as success.
            mainPanelController.setSyncStatus(uploaded >= 0 ? StatusDot.Status.SUCCESS : StatusDot.Status.ERROR);
        });
        // Fetch available worker tasks
        syncTasks();
    }

    private void startStopRoastingTimer(int delay) {
        // Any pending timer is stopped first, so at most one stop timer exists.
        stopStopRoastingTimer();
        stopRoastingTimer = new Timeline(new KeyFrame(new Duration(delay),
                event -> showOverrunPrompt(event))
        );
        stopRoastingTimer.play();
    }

    private void stopStopRoastingTimer() {
        if (stopRoastingTimer != null) {
            stopRoastingTimer.stop();
            stopRoastingTimer = null;
        }
    }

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

	private void onPrintSelectedCustomClicked(ActionEvent e) {
		// print selected roasts
		if (this.mainPanelController.getProductionList().getSelectionModel().getSelectedIndices().size() > 0) {
			// Items in the production list are cast to Roast; this runs only when at least one row
			// is selected.
			final Roast[] selectedRoasts = this.mainPanelController.getProductionList().getSelectionModel()
				.getSelectedItems().stream()
				.map(i -> (Roast) i)
				.toArray(s -> new Roast[s]);
			printRoastsCustom(selectedRoasts);
		}
	}

	private void onPrintWindowPrint(Roast[] roasts, AppModel model, ActionEvent e) {
		// The print window is hidden before the job starts.
		this.printWindow.hide();

		// this is the printer selected by the user
		final Printer printer = this.printWindowController.getSelectedPrinter();
		final PrinterJob printerJob = PrinterJob.createPrinterJob(printer);

		// roasts must hold at least one element. Three roasts give a job name like "Roast <idTag>
		// + 2".
		String jobName = Messages.m_("Roast") + " " + roasts[0].getLot().getIdTag();

		if (roasts.length > 1) {
			jobName += " + " + (roasts.length - 1);
		}

		printerJob.getJobSettings().setJobName(jobName);
		printerJob.getJobSettings().setPrintQuality(PrintQuality.HIGH);

		// this the created paper
		final Paper paper = PrintHelper
			.createPaper("CustomLabel", this.printWindowController.getWidth().doubleValue(),
				this.printWindowController.getHeight().doubleValue(),
				JavaFxUtil.toPrintUnit(this.printWindowController.getUnit()));

		// create a new page layout for the printer job with new paper. The last 4 params are the margins around the
		// printable content; the paper already matches the label size, so none are needed
		final PageLayout pageLayout = printer
			.createPageLayout(paper, this.printWindowController.getOrientation(), 0.0, 0.0, 0.0, 0.0);
		// update printerJob with correct paper
		printerJob.getJobSettings().setPageLayout(pageLayout);

		log.info(String.format("Printing job %s to %s ", printerJob.getJobSettings().getJobName(),
			printerJob.getPrinter()));

		final List<RoastLabel> labels = new ArrayList<>();
		for (Roast roast : roasts) {
			Map<String, RoastLabel.RoastLabelData> data = RoastLabel.toData(model, roast);

			// The QR code side scales with the print font size: size 10 gives 300 by 300.
			final RoastLabel roastLabel = new RoastLabel(data,
				new QrCodeRenderer(model.getPreferences().getPrintFontSize() * 30,
					model.getPreferences().getPrintFontSize() * 30, 0.25));

			// needed to match the physical size on paper
			roastLabel.setPrefWidth(pageLayout.getPrintableWidth());
			roastLabel.setPrefHeight(pageLayout.getPrintableHeight());

			final Scene scene = new Scene(roastLabel, pageLayout.getPrintableWidth(), pageLayout.getPrintableHeight());
			scene.getStylesheets().add(STYLE_SHEET);
			// The font size is applied in points to the root, so all label text follows the print
			// preference.
			scene.getRoot().setStyle(String.format("-fx-font-size: %spt", model.getPreferences().getPrintFontSize()));

			final Stage stage = new Stage();
			stage.setScene(scene);
			// Showing and hiding the stage runs a CSS and layout pass, so the label has its styled
			// size before it is printed.
			stage.show();
			stage.hide();

			labels.add(roastLabel);
		}

		// update to store custom printing size & orientation
		this.preferences.getPreferences().put("PrinterJob.printer", printerJob.getPrinter().getName());
		this.preferences.getPreferences().put("PrinterJob.orientation", pageLayout.getPageOrientation().name());
		this.preferences.getPreferences().putDouble("PrintDialog.pageFormat.width",
			this.printWindowController.getWidth().doubleValue());
		this.preferences.getPreferences().putDouble("PrintDialog.pageFormat.height",
			this.printWindowController.getHeight().doubleValue());

		// All labels go out in a single printer job.
		printRegions(printerJob, labels.toArray(new Region[labels.size()]));
	}

	private void onPrintWindowPreview(AppModel model, Roast[] roasts, ActionEvent e) {
		previewRoast(RoastLabel.toData(model, roasts[0]), model.getPreferences().getPrintFontSize());
	}

	private void onPrintWindowSwitchToSystemDialogue(AppModel model, Roast[] roasts, ActionEvent e) {
		printWindow.hide();
		printRoasts(model, roasts);
	}

	private void onWarningPanelClosed(MessageBox warningPanel, ActionEvent e) {
		mainPanelController.removeMessagePanel(warningPanel);
	}

	private void onShortcutKeyPressed(KeyCodeCombination ctrlR, KeyCodeCombination ctrlS, KeyCodeCombination ctrl1,
		KeyCodeCombination ctrl2, KeyCodeCombination ctrl3, KeyCodeCombination ctrlX, KeyCodeCombination ctrlF,
		KeyCodeCombination macCmdCtrlF, KeyCodeCombination add, KeyCodeCombination arrowUp,
		KeyCodeCombination subtract, KeyCodeCombination arrowDown, KeyEvent e) {
		// During a roast the phase decides what a key does: Ctrl+S forces the start while
		// detecting and fires the primary button while roasting. The event markers on 1, 2 and 3
		// are not consumed.
		if (state.getRoastInProgress()) {
			if (ctrlR.match(e)) {
				resetChartAxes();
				e.consume();
			} else if (ctrlS.match(e) && state.getPhase().equals(JavaFxApplicationState.Phase.DETECTING)) {
				forceStart();
				e.consume();
			} else if (ctrlS.match(e) && state.getPhase().equals(JavaFxApplicationState.Phase.ROASTING)) {
				mainPanelController.getPrimaryButton().fire();
				e.consume();
			} else if (ctrl1.match(e) && state.getPhase().equals(JavaFxApplicationState.Phase.ROASTING)) {
				roastingModel.addComment(new RoastingComment(roastingModel.getDuration(), "firstCrack", null));
			} else if (ctrl2.match(e) && state.getPhase().equals(JavaFxApplicationState.Phase.ROASTING)) {
				roastingModel.addComment(new RoastingComment(roastingModel.getDuration(), "secondCrack", null));
			} else if (ctrl3.match(e) && state.getPhase().equals(JavaFxApplicationState.Phase.ROASTING)) {
				roastingModel.addComment(new RoastingComment(roastingModel.getDuration(), "colorChange", null));
			} else if (ctrlX.match(e)) {
				abortRoasting();
				e.consume();
			} else if (ctrlF.match(e) && state.getPhase().equals(JavaFxApplicationState.Phase.STOPPED)) {
				finishRoasting();
				e.consume();
			}
		} else if (ctrlS.match(e) && state.getPhase().equals(JavaFxApplicationState.Phase.SETUP)) {
			this.mainPanelController.getPrimaryButton().fire();
			e.consume();
		}

		if (KeyCode.F11.equals(e.getCode()) || SystemUtils.IS_OS_MAC && macCmdCtrlF.equals(e.getCode())) {
			application.getStage().setFullScreen(!application.getStage().isFullScreen());
		}

		// Add and subtract change the gas in any phase, while the arrow keys do so only while
		// ROASTING. The event is consumed so no other control reacts to the same key.
		if (mainPanelController.getGasControl().isVisible() && (add.match(e) || (JavaFxApplicationState.Phase.ROASTING
			.equals(state.getPhase())
			&& arrowUp.match(e)))) {
			if (log.isDebugEnabled()) {
				log.debug(String.format("Increasing gas manually by shortcut %s", e.getCode()));
			}
			e.consume();
			mainPanelController.getGasControl().inc();
		} else if (mainPanelController.getGasControl().isVisible() && (subtract.match(e) || (JavaFxApplicationState.Phase.ROASTING
			.equals(state.getPhase()) && arrowDown.match(e)))) {
			if (log.isDebugEnabled()) {
				log.debug(String.format("Decreasing gas manually by shortcut %s", e.getCode()));
			}
			e.consume();
			mainPanelController.getGasControl().dec();
		}
	}

	private static void clearMenuBarHover(MenuBar menuBar, ObservableValue observable, Boolean oldValue,
		Boolean newValue) {
		// When the watched flag changes, every MenuBarButton loses hover and armed state so none
		// stays highlighted. Skins other than MenuBarSkin are left alone.
		if (menuBar.getSkin() instanceof MenuBarSkin) {
			MenuBarSkin skin = (MenuBarSkin) menuBar.getSkin();
			for (Node node : skin.getChildren()) {
				JavaFxUtil.newRecursiveChildrenStream((Parent) node, MenuBarButton.class).forEach(m -> {
					m.clearHover();
					m.disarm();
				});
			}
		}
	}

	private void onOnlineHelpClicked(ActionEvent e) {
		this.application.getHostServices().showDocument("https://help.roaster.example");
	}

	private void onExportLogFilesClicked(ActionEvent e) {
		this.exportFiles();
	}

	private void onKeyboardShortcutsClicked(ActionEvent e) {
		// Swing windows are opened on the Swing event thread through invokeLater.
		SwingUtilities.invokeLater(() -> this.swingController.showKeyboardShortcuts());
	}

	private void onLinkClicked(URI uri, ActionEvent e) {
		this.application.getHostServices().showDocument(uri.toString());
	}

	private void onMeasurementValuesClicked(ActionEvent e) {
		SwingUtilities.invokeLater(() -> this.showMeasurementWindow());
	}

	private void onScheduledRoastsClicked(ActionEvent e) {
		SwingUtilities.invokeLater(() -> this.swingController.showRoasts(1));
	}

	private void onCompletedRoastsClicked(ActionEvent e) {
		SwingUtilities.invokeLater(() -> this.swingController.showRoasts(0));
	}

	private void onExitClicked(ActionEvent e) {
		this.close();
	}

	private void onLogoutClicked(ActionEvent e) {
		this.logout();
	}

	private void onMenuPreferencesClicked(ActionEvent e) {
		this.showPreferences(e);
	}

	private void onPreferencesCancelled(ActionEvent cancelEvent) {
		this.preferencesWindow.hide();
	}

	private void onPreferencesSaved(ActionEvent saveEvent) {
		this.savePreferences();
	}

	private void onHintsReset(ActionEvent resetEvent) {
		this.appModel.getHints().clear();
	}

	private void onStopClicked(ActionEvent e) {
		this.stopRoasting();
	}

	private void onTimelineTick(ActionEvent e) {
		// A sync time of 0 or less is shown as "Never".
		String lastSynced = appModel.getSyncTime() > 0 ?
			prettyTime.format(new Date(appModel.getSyncTime())) : Messages.m_("Never");
		mainPanelController.lastSyncedProperty().set(Messages.m_("Last synced: {0}", lastSynced));
		Measure ambientTemperature = measurementHub.getAmbientTemperature();
		if (ambientTemperature != null) {
			mainPanelController.setSourceStatusValue(
				ambientTemperature.toUnit(appModel.getPreferences().getPreferredUnit(Unit.CELSIUS)));
		}

		// While a roast has no end date, the status panels read from the roasting model; otherwise
		// they read live values from the hub.
		if (roastingModel != null && roastingModel.getEndDate() == null) {
			mainPanelController.updateStatusPanels(roastingModel);
		} else {
			mainPanelController.updateStatusPanels(measurementHub);
		}

		// between batch timer
		if (appModel.getBetweenBatchModel() != null) {
			long betweenBatchTime = measurementHub.getTime() - appModel.getBetweenBatchModel().getStartDate().getTime();
			// Negative values are clamped to 0, for example when the start date lies ahead of the
			// hub time.
			mainPanelController.getBetweenBatchTimerLabel().setTime(betweenBatchTime > 0 ? betweenBatchTime : 0);
		}

		if (roastingModel != null) {
			long duration;
			// Once stopped, the main timer shows the finish panel's start-to-end span instead of
			// the running duration.
			if (JavaFxApplicationState.Phase.STOPPED.equals(state.getPhase())) {
				duration = finishPanel.getEndTime() - finishPanel.getStartTime();
			} else {
				duration = roastingModel.getDuration();
			}
			mainPanelController.getTimerLabel().setTime(duration);

			// setup upcoming comments panel
			mainPanelController.getUpcomingCommentsPanel().getChildren().clear();
			Roast reference = appModel.getReferences().get(roastingModel.getRoast().getProfile());
			if (reference != null && roastingModel.getCurves().containsKey("beanTemperature")) {
				Measure currentTemp = roastingModel.getTempAtTime(duration);
				// in case the user changes between tracking-on & off, we have to do a bit more filtering
				Collection<RoastingComment> comments = state.isReplaying() && state.isTracking() ?
					reference.getComments() : reference.getCommentsWithControl();
				// first *PAST* comment
				List<RoastingComment> passedComments = comments.stream()
					.filter(c -> appModel.isCommentEnabledInSidebar(c))
					.filter(c -> c.getTime() < duration)
					.sorted(Collections.reverseOrder(new RoastingComment.TimeComparator()))
					.limit(1)
					.collect(Collectors.toList());
				// then the first *UPCOMING* comments
				List<RoastingComment> upcomingComments = comments.stream()
					.filter(c -> appModel.isCommentEnabledInSidebar(c))
					.filter(c -> c.getTime() >= duration)
					.limit(appModel.getPreferences().getNumCommentsSidebar())
					.collect(Collectors.toList());

				// and merge them together
				Stream.concat(passedComments.stream(), upcomingComments.stream()).forEach(comment -> {
					Measure commentTemp =
						Optional.ofNullable(reference.getTempAtTime(comment.getTime())).map(m -> m.toUnit(appModel.getPreferences()
							.getUnit(Unit.CELSIUS))).orElse(null);

					CommentLabel commentLabel = new CommentLabel(a -> addTimedComment(commentTemp, comment, a),
						JavaFxUtil.ICON_CHECK);

					// disable editing if the comment is already set or the reference temperature was not reached yet
					commentLabel.getEditButton().setDisable(roastingModel.getComment(comment.getTime()) != null
						|| (roastingModel.getTurningPoint() != null
						&& commentTemp != null
						&& currentTemp != null
						&& commentTemp.getAmount() > currentTemp.getAmount()));
					// Editing is offered only for free comments and events other than start, end,
					// turningPoint and any name ending in "Control" or "control", for example
					// "gasControl".
					commentLabel.getEditButton().setVisible(comment.getEvent() == null
						|| (!"start".equals(comment.getEvent())
						&& !"end".equals(comment.getEvent())
						&& !"turningPoint".equals(comment.getEvent())
						&& !comment.getEvent().matches(".+[cC]ontrol")));

					// add to the sidebar
					mainPanelController.getUpcomingCommentsPanel().getChildren().add(commentLabel);
					commentLabel.init(comment, commentTemp);

					if ("gasControl".equals(comment.getEvent())) {
						// The icon is bound to the replaying property, so it switches between
						// green and grey without rebuilding the label; each change creates a new
						// ImageView.
						commentLabel.graphicProperty().bind(Bindings.createObjectBinding(() -> {
							ImageView imageView = new ImageView(
								state.isReplaying() ? JavaFxUtil.ICON_REPLAY_GREEN : JavaFxUtil.ICON_REPLAY_LIGHTGREY
							);
							imageView.setFitWidth(15);
							imageView.setPreserveRatio(true);
							return imageView;
						}, state.replayingProperty()));
					}
				});

				// placeholder in front when there is no passed comment
				if (passedComments.isEmpty()) {
					// This placeholder keeps slot 0 reserved for the past comment, so the
					// highlight at index 1 still lands on the next upcoming one.
					mainPanelController.getUpcomingCommentsPanel().getChildren().add(0, new CommentLabel());
				}
				// This pads with empty labels up to min(sidebar setting, enabled comments). For
				// example, a setting of 4 with 6 enabled comments and 2 upcoming adds 2
				// placeholders.
				int maxComments = Math.min(appModel.getPreferences().getNumCommentsSidebar(),
					(int) comments.stream().filter(c -> appModel.isCommentEnabledInSidebar(c)).count());
				for (int i = upcomingComments.size(); i < maxComments; i++) {
					mainPanelController.getUpcomingCommentsPanel().getChildren().add(new CommentLabel());
				}

				// automatically mark the first due event that is not marked yet
				if (appModel.getPreferences().isEventAutoMarking()) {
					// Only the first reference comment that passes all four checks is considered;
					// the break runs even when it is not yet due, so at most one event is
					// auto-marked per tick and later events wait until this one is marked.
					// Arrays.binarySearch needs Defaults.EVENTS_AUTO_MARK sorted in natural String
					// order, or matches can be missed.
					for (RoastingComment comment : reference.getComments()) {
						if (comment.getEvent() != null && !state.getAutoMarkedEvents().contains(comment.getEvent())
							&& Arrays.binarySearch(Defaults.EVENTS_AUTO_MARK, comment.getEvent()) >= 0
							&& appModel.isCommentEnabledInChart(comment)
							&& roastingModel.getEventTime(comment.getEvent()) == null) {
							// After the turning point, an event is due once the current
							// temperature reaches the reference temperature, and it is stamped
							// with the current duration. Before the turning point it is due by
							// time, and the clone keeps the reference time.
							if (roastingModel.getTurningPoint() != null) {
								Measure commentTemp = reference.getTempAtTime(comment.getTime());
								if (commentTemp != null && currentTemp.getAmount() >= commentTemp.getAmount()) {
									addAutoComment(new RoastingComment(duration, comment.getEvent(), comment.getText()));
								}
							} else if (duration >= comment.getTime()) {
								addAutoComment(comment.clone());
							}
							break;
						}
					}
				}

				// highlight current next upcoming comment
				AtomicInteger i = new AtomicInteger();
				mainPanelController.getUpcomingCommentsPanel().getChildren().stream().forEach(c -> {
					// Slot 0 always holds the last passed comment or its placeholder, so index 1
					// is the next upcoming comment.
					if (i.getAndIncrement() == 1) {
						c.getStyleClass().add("current");
					} else {
						c.getStyleClass().removeIf(s -> "current".equals(s));
					}
				});

				mainPanelController.getUpcomingCommentsPanel().setVisible(true);
				mainPanelController.getUpcomingCommentsPanel().setManaged(true);

				// remove passed reference comments from the chart
				if (appModel.getPreferences().isReferenceCommentHistoryHidden()) {
					Long tpTime = reference.getEventTimes().get("turningPoint");
					for (RoastingComment comment : reference.getComments()) {
						// Only free comments and events outside Defaults.EVENTS are removed from
						// the chart. The binarySearch likewise needs Defaults.EVENTS sorted in
						// natural String order.
						if (comment.getEvent() == null || Arrays.binarySearch(Defaults.EVENTS, comment.getEvent()) < 0) {
							// after the turning point compare by temperature
							if (appModel.getPreferences().isCommentingByTemp() && (tpTime != null && duration > tpTime && comment
								.getTime() > tpTime)) {
								Measure commentTemp = reference.getTempAtTime(comment.getTime());
								if (commentTemp != null && currentTemp != null && currentTemp.getAmount() > commentTemp.getAmount()) {
									roastingChart.removeComment(comment, REFERENCE_CURVE_NAME);
								}
							} else if (duration > comment.getTime()) {
								roastingChart.removeComment(comment, REFERENCE_CURVE_NAME);
							}
						}
					}
				}

			} // end: upcoming comments

			// update right timer
			AppModel.TimerType timerType = appModel.getPreferences().getTimerType();
			// The development time since first crack takes precedence. Maillard time since colour
			// change is shown only in MODULATION mode and only before first crack.
			if (timerType != null && !AppModel.TimerType.NONE.equals(timerType)) {
				String text = Messages.m_("n/a");
				Long time = null;
				Long firstCrackTime = roastingModel.getEventTime("firstCrack");
				mainPanelController.getPercentageLabel().setVisible(firstCrackTime != null);
				if (firstCrackTime != null) {
					text = Messages.m_("Development");
					time = duration - firstCrackTime;
					if (JavaFxApplicationState.Phase.STOPPED.equals(state.getPhase())) {
						time += finishPanel.getStartTime();
					}
					// set progress bar
					Measure developmentTimeRatio = roastingModel.calcDevelopmentTimeRatio(duration, time);
					if (developmentTimeRatio != null) {
						// The ratio arrives in percent and the label takes a fraction, so 22.5
						// becomes 0.225.
						mainPanelController.getPercentageLabel().setPercentage(developmentTimeRatio.getAmount() / 100d);
					}
				} else if (AppModel.TimerType.MODULATION.equals(timerType)) {
					Long colorChangeTime = roastingModel.getEventTime("colorChange");
					if (colorChangeTime != null) {
						text = Messages.m_("Maillard");
						time = duration - colorChangeTime;
						if (JavaFxApplicationState.Phase.STOPPED.equals(state.getPhase())) {
							time += finishPanel.getStartTime();
						}
					}
				}
				mainPanelController.getSecondaryTimerLabel().setVisible(time != null);
				// A negative time leaves the previous text and time on the label, although the
				// label stays visible.
				if (time != null && time >= 0) {
					mainPanelController.getSecondaryTimerLabel().setText(text);
					mainPanelController.getSecondaryTimerLabel().setTime(time);
				}
				// In MODULATION mode the modulation stages are refreshed on every tick.
				if (AppModel.TimerType.MODULATION.equals(timerType)) {
					updateModulationStages();
				}
			}
		}

	}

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
