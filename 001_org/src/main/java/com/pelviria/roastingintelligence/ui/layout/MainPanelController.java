package com.pelviria.roastingintelligence.ui.layout;

import static org.pelviria.roastingintelligence.util.Messages.m_;

import com.pelviria.roastingintelligence.ui.JavaFxApplicationState;
import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.components.BetweenBatchPlaceholder;
import com.pelviria.roastingintelligence.ui.components.ChannelStatusLabel;
import com.pelviria.roastingintelligence.ui.components.CommentPopup;
import com.pelviria.roastingintelligence.ui.components.ControlSlider;
import com.pelviria.roastingintelligence.ui.components.ControlToggleBar;
import com.pelviria.roastingintelligence.ui.components.HintBox;
import com.pelviria.roastingintelligence.ui.components.HintLabel;
import com.pelviria.roastingintelligence.ui.components.MeasureEditor;
import com.pelviria.roastingintelligence.ui.components.MessageBox;
import com.pelviria.roastingintelligence.ui.components.PercentageLabel;
import com.pelviria.roastingintelligence.ui.components.ReferenceInfoPanel;
import com.pelviria.roastingintelligence.ui.components.StatusDot;
import com.pelviria.roastingintelligence.ui.components.TimerLabel;
import com.pelviria.roastingintelligence.ui.components.ToggleSwitch;
import com.pelviria.roastingintelligence.ui.util.ComboBoxSearch;
import com.pelviria.roastingintelligence.ui.util.LotSearch;
import com.pelviria.roastingintelligence.ui.util.NumberInputValidBinding;
import com.pelviria.roastingintelligence.ui.util.PopOverHandler;
import com.pelviria.roastingintelligence.ui.util.Svgs;
import com.pelviria.util.model.Unit;

import java.math.BigDecimal;
import java.net.URL;
import java.text.NumberFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Vector;

import javafx.animation.Animation;
import javafx.animation.FadeTransition;
import javafx.animation.KeyFrame;
import javafx.animation.ParallelTransition;
import javafx.animation.RotateTransition;
import javafx.animation.ScaleTransition;
import javafx.animation.Timeline;
import javafx.animation.TranslateTransition;
import javafx.application.Platform;
import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableBooleanValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ComboBoxBase;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.util.Duration;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.controlsfx.control.PopOver;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.BetweenBatchModel;
import org.pelviria.roastingintelligence.RoastingIntelligenceApp;
import org.pelviria.roastingintelligence.RoastingModel;
import org.pelviria.roastingintelligence.listener.MessageListener;
import org.pelviria.roastingintelligence.listener.SettingsListener;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.measurement.SourceParameter;
import org.pelviria.roastingintelligence.model.Analysis;
import org.pelviria.roastingintelligence.model.BetweenBatchLog;
import org.pelviria.roastingintelligence.model.BlendComponent;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.ComponentLot;
import org.pelviria.roastingintelligence.model.Curve;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.model.Goal;
import org.pelviria.roastingintelligence.model.Lot;
import org.pelviria.roastingintelligence.model.Machine;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.MeasurementModel;
import org.pelviria.roastingintelligence.model.Profile;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.RoastingComment;
import org.pelviria.roastingintelligence.model.Scheduled;
import org.pelviria.roastingintelligence.model.WorkerTask;
import org.pelviria.roastingintelligence.model.impl.ConverterCurveModel;
import org.pelviria.roastingintelligence.model.impl.DuplicateInterpolationCurveModel;
import org.pelviria.roastingintelligence.model.impl.OffsetCurveModel;
import org.pelviria.roastingintelligence.model.impl.StandardCurveModel;
import org.pelviria.roastingintelligence.ui.chart.CurveChart;
import org.pelviria.roastingintelligence.util.CollectionUtil;
import org.pelviria.roastingintelligence.util.MathUtil;
import org.pelviria.roastingintelligence.util.Measures;
import org.pelviria.roastingintelligence.util.NanoTime;
import org.pelviria.roastingintelligence.util.StringUtil;
import org.pelviria.roastingintelligence.util.SwingUtil;
import org.jfree.chart.fx.ChartViewer;

public class MainPanelController implements Initializable, SettingsListener {
	private final Log log = LogFactory.getLog(MainPanelController.class);

	public static final String CURRENT_USER_SELECTION = m_("Default (Current user)");

	private static final String SHORTCUT_CLICK = SystemUtils.IS_OS_MAC ? m_("Cmd+Click") : m_("Ctrl+Click");

	/**
	 * CPAD is the top padding of the centre panel and the left padding it returns to when the
	 * sliding panel closes. CPADB is the bottom padding.
	 */
	private static final double CPAD = 30.0;
	private static final double CPADB = 10.0;

	private final NumberFormat numberFormat;
	private final NumberFormat percentageFormat;

	@FXML
	private StackPane stackPane;
	@FXML
	private BorderPane centerPanel;
	@FXML
	private VBox messagePanel;
	@FXML
	private BorderPane notificatonPanel;
	@FXML
	private VBox statusPanel;
	@FXML
	private Pane rightPanel;
	@FXML
	private VBox bottomPanel;

	@FXML
	private Button commentsSideMenuButton;
	@FXML
	private Button productionSideMenuButton;
	@FXML
	private Button tasksSideMenuButton;
	@FXML
	private Label tasksTodoTag;
	private ScrollPane betweenBatchCommentsPane;
	@FXML
	private Button betweenBatchCommentButton;
	@FXML
	private Button betweenBatchRestartButton;

	@FXML
	private StackPane slidingPanel;
	@FXML
	private BorderPane productionPanel;
	@FXML
	private HBox bulkActionPanel;
	@FXML
	private Button bulkSelectButton;
	@FXML
	private Button bulkPrintButton;
	@FXML
	private CommentsPanel commentsSlidingPanel;
	private Parent currentPanel;
	@FXML
	private ToggleButton toggleButtonAll;
	@FXML
	private ToggleButton toggleButtonRoasted;
	@FXML
	private ToggleButton toggleButtonScheduled;
	@FXML
	private ToggleButton toggleButtonTasksAll;
	@FXML
	private ToggleButton toggleButtonTasksCompleted;
	@FXML
	private ToggleButton toggleButtonTasksPending;

	@FXML
	private ControlToggleBar controlToggleBar;
	@FXML
	private VBox syncPanel;
	@FXML
	private Label syncLabel;
	@FXML
	private StatusDot syncDot;
	@FXML
	private HintLabel productionListHintsLabel;
	@FXML
	private ListView<Object> productionList;
	@FXML
	private TasksPanel tasksSlidingPanel;

	@FXML
	private GridPane startPanel;
	@FXML
	private TabPane profilePane;
	@FXML
	private Tab chartTab;
	@FXML
	private ComboBox<Profile> profileSelect;
	@FXML
	private BorderPane previewPanel;
	@FXML
	private VBox commentsPanel;
	@FXML
	private Button supportButton;
	@FXML
	private Button primaryButton;
	@FXML
	private ToggleSwitch replaySwitch;
	@FXML
	private StatusDot replayStatusDot;
	@FXML
	private Label replayStatusLabel;
	@FXML
	private HBox replayStatusPanel;

	@FXML
	private StackPane userPane;
	@FXML
	private ComboBox<String> workerSelect;
	@FXML
	private Button secondaryButton;
	@FXML
	private Button syncButton;
	@FXML
	private Region syncIcon;
	@FXML
	private TextFlow statusLabel;
	@FXML
	private HBox sourceStatusPanel;
	@FXML
	private StatusDot sourceStatusDot;
	@FXML
	private Label sourceStatusLabel;
	@FXML
	private HBox timerPanel;
	@FXML
	private TimerLabel betweenBatchTimerLabel;
	@FXML
	private TimerLabel timerLabel;
	@FXML
	private TimerLabel secondaryTimerLabel;
	@FXML
	private PercentageLabel percentageLabel;

	@FXML
	private VBox leftStatsPanel;
	@FXML
	private BorderPane rightStatsPanel;
	@FXML
	private StatisticsPanel statisticsPanel;
	@FXML
	private QualityPanel qualityPanel;
	@FXML
	private CommentsGrid commentsPreviewPanel;
	@FXML
	private BorderPane curvePanel;
	@FXML
	private BorderPane betweenBatchCurvePanel;
	@FXML
	private VBox referencePanel;
	@FXML
	private TextFlow referenceText;
	@FXML
	private Button commentConfigurationButton;
	@FXML
	private VBox upcomingCommentsPanel;

	@FXML
	private GridPane controlPanel;
	@FXML
	private ControlSlider gasControl;
	@FXML
	private ControlSlider airflowControl;
	@FXML
	private ControlSlider speedControl;
	@FXML
	private Label autoStartReadyIcon;

	@FXML
	private HBox colorBar;
	@FXML
	private HBox smartPredictionsSwitchPanel;
	@FXML
	private ToggleSwitch smartPredictionsSwitchToggle;
	@FXML
	private Button trackingButton;
	@FXML
	private Label trackingLabel;

	private CurveChart betweenBatchChart;
	private PopOverHandler<CommentPopup> betweenBatchChartHandler;
	private Pane machineErrorPanel;

	private ParallelTransition compositeAnimation;
	private TranslateTransition openAnimation;
	private TranslateTransition closeAnimation;
	private RotateTransition syncAnimation;

	private MessageListener messageListener;

	private final BooleanProperty connectedProperty = new SimpleBooleanProperty();
	private final BooleanProperty connectedOverrideProperty = new SimpleBooleanProperty();
	private final StringProperty lastSyncedProperty = new SimpleStringProperty();
	private final StringProperty userInfo = new SimpleStringProperty();
	private String statusText;

	private final ObservableList<Object> observableProductionList = FXCollections.observableArrayList();
	private final FilteredList<Object> filteredProductionList = new FilteredList<>(observableProductionList);
	private final ObservableList<WorkerTask> observableTasksList = FXCollections.observableArrayList();
	private final FilteredList<WorkerTask> filteredTasksList = new FilteredList<>(observableTasksList);
	private final StringProperty numSelected = new SimpleStringProperty(m_("{0} selected", 0));

	private ObservableList<RoastingComment> betweenBatchComments;
	private ComboBoxSearch<Profile> profileSearch;
	private final List<BlendComponent> components = new ArrayList<>();
	private final List<Label> lotLabels = new ArrayList<>();
	private final List<ComboBox<Lot>> lotCombos = new ArrayList<>();
	private final Map<ComboBox<Lot>, LotSearch> lotSearches = new LinkedHashMap<>();
	private final Map<BlendComponent, MeasureEditor> weightFields = new LinkedHashMap<>();
	private final Map<String, ChannelStatusLabel> channelStatusPanels = new LinkedHashMap<>();

	private final MeasureEditor totalWeightField = new MeasureEditor();
	/**
	 * Always false until populateStartPanel replaces it with a capacity check.
	 */
	private BooleanBinding totalWeightInvalidBinding = Bindings.createBooleanBinding(() -> false,
			totalWeightField.getInput().textProperty());

	private final SimpleObjectProperty<Class<? extends MeasurementSourceFactory>> autoStartSourceFactoryProperty = new SimpleObjectProperty<>();
	private final SimpleBooleanProperty autoStartReadyProperty = new SimpleBooleanProperty();

	/**
	 * Both formats use the default locale. Percentages show at most two decimals, so 1/3 becomes
	 * 33.33%.
	 */
	public MainPanelController() {
		super();
		numberFormat = NumberFormat.getNumberInstance();
		percentageFormat = NumberFormat.getPercentInstance();
		percentageFormat.setMaximumFractionDigits(2);
	}

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		// Bottom spacing appears only while some child is visible. The binding depends on the
		// child list, so it is re-evaluated when message boxes are added or removed.
		messagePanel.paddingProperty().bind(Bindings.createObjectBinding(
				() -> messagePanel.getChildren().stream().anyMatch(Node::isVisible) ? new Insets(0.0, 0.0, 20.0, 0.0)
						: new Insets(0.0),
				messagePanel.getChildren()));
		profileSearch = new ComboBoxSearch<>(profileSelect);
		// Only in auto-start mode: an empty profile gets the highlight and icon, and choosing one
		// clears them.
		profileSelect.valueProperty().addListener((s, o, n) -> {
			if (autoStartSourceFactoryProperty.get() == null) {
				return;
			}

			if (n != null) {
				profileSelect.getStyleClass().removeAll("combo-box--autostart-highlight");
				profileSelect.getEditor().getStyleClass().removeAll("combo-box--autostart-icon");
			} else {
				profileSelect.getStyleClass().add("combo-box--autostart-highlight");
				profileSelect.getEditor().getStyleClass().add("combo-box--autostart-icon");
			}
		});
		// While the empty editor has focus the icon is removed; it returns when focus leaves
		// without a value.
		profileSelect.getEditor().focusedProperty().addListener((s, o, n) -> {
			log.info("profileSelect focused: " + n);
			if (autoStartSourceFactoryProperty.get() == null) {
				return;
			}

			if (profileSelect.valueProperty().get() != null) {
				return;
			}

			if (n) {
				profileSelect.getEditor().getStyleClass().removeAll("combo-box--autostart-icon");
			} else {
				profileSelect.getEditor().getStyleClass().add("combo-box--autostart-icon");
			}
		});
		// The total is spread over the blend components when the field loses focus or Enter is
		// released.
		totalWeightField.getInput().focusedProperty().addListener((s, o, n) -> {
			if (!n) {
				distributeWeightToComponents();
			}
		});
		totalWeightField.setOnKeyReleased(e -> {
			if (KeyCode.ENTER.equals(e.getCode())) {
				distributeWeightToComponents();
			}
		});

		Collection<Observable> colorBarDependencies = new ArrayList<>();
		colorBarDependencies.add(autoStartSourceFactoryProperty);
		colorBarDependencies.add(autoStartReadyProperty);

		// The bar takes the warning fill while an auto-start source exists but the start
		// conditions are not met, and is white otherwise.
		colorBar.backgroundProperty().bind(Bindings.createObjectBinding(() -> {
			if (autoStartSourceFactoryProperty.get() != null && !autoStartReadyProperty.get()) {
				return new Background(new BackgroundFill(Color.web("#f5a623"), null, null));
			} else {
				return new Background(new BackgroundFill(Color.WHITE, null, null));
			}
		}, colorBarDependencies.toArray(new Observable[0])));

		centerPanel.setPadding(new Insets(CPAD, 0.0, CPADB, 0.0));

		openAnimation = new TranslateTransition(new Duration(300.0), slidingPanel);
		openAnimation.setToX(0.0);
		closeAnimation = new TranslateTransition(openAnimation.getDuration(), slidingPanel);
		syncAnimation = new RotateTransition(Duration.millis(3500.0), syncIcon);
		syncAnimation.setCycleCount(Animation.INDEFINITE);
		syncAnimation.setByAngle(360);
		syncLabel.textProperty().bind(Bindings.createStringBinding(() -> {
			switch (syncDot.getStatus()) {
			case SUCCESS:
				return m_("All batches synced");
			case WARNING:
				return m_("Syncing ...");
			default:
				return m_("Not synced");
			}
		}, syncDot.statusProperty()));

		// The counts use the unfiltered list, so they do not change with the selected filter.
		toggleButtonAll.textProperty().bind(Bindings.createStringBinding(
				() -> observableProductionList.size() + " " + m_("Total"), observableProductionList));
		toggleButtonRoasted.textProperty().bind(Bindings.createStringBinding(
				() -> observableProductionList.stream().filter(e -> e instanceof Roast).count() + " " + m_("Roasted"),
				observableProductionList));
		toggleButtonScheduled.textProperty().bind(Bindings.createStringBinding(
				() -> observableProductionList.stream().filter(e -> e instanceof Scheduled).count() + " " + m_("Remaining"),
				observableProductionList));
		bulkPrintButton.setDisable(true);
		bulkPrintButton.setGraphic(Svgs.createSvgPath(
				"M17 8V4H7V8H4V15H7V20H17V15H20V8H17ZM15 6V8H9V6H15ZM15 18H9V13H15V18ZM18 11H17V10H18V11Z"));
		// managed follows visible, so the hidden panel takes no space. Bulk actions exist only
		// under the Roasted filter, the only one that allows multiple selection.
		bulkActionPanel.managedProperty().bind(bulkActionPanel.visibleProperty());
		bulkActionPanel.visibleProperty().bind(toggleButtonRoasted.selectedProperty());

		Tooltip tooltip = new Tooltip(
				String.format("• %s: %s\n", SHORTCUT_CLICK, m_("Select/deselect a single entry"))
						+ String.format("• %s: %s\n", m_("Shift+Up/Down"), m_("Select multiple adjacent entries"))
						+ String.format("• %s: %s\n", m_("Double-click"), m_("Edit an entry"))
						+ String.format("• %s", m_("Click the dots (...) for more options")));
		tooltip.setShowDuration(Duration.seconds(30));
		productionListHintsLabel.setTooltip(tooltip);

		productionList.setItems(filteredProductionList);
		// Printing is enabled only while at least one entry is selected.
		productionList.getSelectionModel().getSelectedItems().addListener((ListChangeListener.Change<? extends Object> c) -> {
			int selectionSize = productionList.getSelectionModel().getSelectedIndices().size();
			numSelected.set(m_("{0} selected", selectionSize));
			bulkPrintButton.setDisable(selectionSize == 0);
		});

		tasksSideMenuButton.managedProperty().bind(tasksSideMenuButton.visibleProperty());
		tasksSlidingPanel.getListView().setItems(filteredTasksList);
		// Counts and the pending badge are recomputed on every change; the badge is hidden when
		// nothing is pending.
		observableTasksList.addListener((ListChangeListener<WorkerTask>) (c) -> {
			toggleButtonTasksAll.setText(observableTasksList.size() + " " + m_("Total"));
			toggleButtonTasksCompleted
					.setText(observableTasksList.stream().filter(e -> e.isCompleted()).count() + " " + m_("Completed"));
			final long todoCount = observableTasksList.stream().filter(e -> e.isPending()).count();
			toggleButtonTasksPending.setText(todoCount + " " + m_("Pending"));
			tasksTodoTag.setText(String.valueOf(todoCount));
			tasksTodoTag.setVisible(todoCount > 0);
		});

		final ScaleTransition buttonAnimation = new ScaleTransition(Duration.millis(300.0), primaryButton);
		// Stopping before retargeting lets a quick enter and exit animate from the current scale
		// instead of jumping.
		primaryButton.addEventHandler(MouseEvent.MOUSE_ENTERED, (e) -> {
			buttonAnimation.stop();
			buttonAnimation.setToX(1.2);
			buttonAnimation.setToY(1.2);
			buttonAnimation.playFromStart();
		});
		primaryButton.addEventHandler(MouseEvent.MOUSE_EXITED, (e) -> {
			buttonAnimation.stop();
			buttonAnimation.setToX(1.0);
			buttonAnimation.setToY(1.0);
			buttonAnimation.playFromStart();
		});
		primaryButton.managedProperty().bind(primaryButton.visibleProperty());
		secondaryButton.managedProperty().bind(secondaryButton.visibleProperty());
		trackingButton.managedProperty().bind(trackingButton.visibleProperty());
		// Restart is possible only while the between-batch timer is shown.
		betweenBatchRestartButton.disableProperty().bind(betweenBatchTimerLabel.visibleProperty().not());

		// This runs on every animation frame, so the contains checks keep a style class from being
		// added more than once. At -300 or less all three highlights are cleared. Otherwise the
		// first visible panel, in the order production, tasks, comments, gets the highlight.
		slidingPanel.translateXProperty().addListener((s, o, n) -> {
			if (n.doubleValue() <= -300.0) {
				productionSideMenuButton.getStyleClass().remove("sidemenu-button--selected");
				commentsSideMenuButton.getStyleClass().remove("sidemenu-button--selected");
				tasksSideMenuButton.getStyleClass().remove("sidemenu-button--selected");
			}

			else if (productionPanel.isVisible() && !productionSideMenuButton.getStyleClass().contains("sidemenu-button--selected")) {
				productionSideMenuButton.getStyleClass().add("sidemenu-button--selected");
			}

			else if (tasksSlidingPanel.isVisible() && !tasksSideMenuButton.getStyleClass().contains("sidemenu-button--selected")) {
				tasksSideMenuButton.getStyleClass().add("sidemenu-button--selected");
			}

			else if (commentsSlidingPanel.isVisible() && !commentsSideMenuButton.getStyleClass().contains("sidemenu-button--selected")) {
				commentsSideMenuButton.getStyleClass().add("sidemenu-button--selected");
			}
		});

		// The first two tabs come from the FXML and must exist.
		profilePane.getTabs().get(0).setGraphic(new ImageView(JavaFxUtil.ICON_VALUES));
		profilePane.getTabs().get(1).setGraphic(new ImageView(JavaFxUtil.ICON_PROFILE));
		controlToggleBar.init(controlPanel, rightPanel, gasControl, airflowControl, speedControl);

		replaySwitch.managedProperty().bind(replaySwitch.visibleProperty());
		replaySwitch.textProperty().bind(Bindings.createStringBinding(() -> replaySwitch.isOn() ? m_("Replay on") : m_("Replay off"),
				replaySwitch.onProperty()));
		replayStatusDot.statusProperty().bind(Bindings.createObjectBinding(() -> replaySwitch.isOn() ? StatusDot.Status.ON : StatusDot.Status.OFF,
				replaySwitch.onProperty()));
		replayStatusLabel.textProperty().bind(Bindings.createStringBinding(() -> replaySwitch.isOn() ? m_("Replay on") : m_("Replay off"),
				replaySwitch.onProperty()));

		timerPanel.managedProperty().bind(timerPanel.visibleProperty());
		timerLabel.managedProperty().bind(timerLabel.visibleProperty());
		secondaryTimerLabel.managedProperty().bind(secondaryTimerLabel.visibleProperty());
		percentageLabel.managedProperty().bind(percentageLabel.visibleProperty());
		JavaFxUtil.configureTooltips(slidingPanel);
		JavaFxUtil.newRecursiveChildrenStream(userPane, Button.class).forEach(b -> b.setGraphic(new ImageView(JavaFxUtil.ICON_SWITCH)));
	}

	@FXML
	protected void showHomepage(ActionEvent event) {
		RoastingIntelligenceApp.showDocument("https://homepage.example");
	}

	/**
	 * The closed position is translateX = -width. The -300 threshold matches the one the
	 * translateX listener in initialize uses to clear the side-menu highlights.
	 */
	public boolean isSlidingPanelOut() {
		return slidingPanel.getTranslateX() > -300.0;
	}

	/**
	 * compositeAnimation is never cleared, so this reports the direction of the most recent slide
	 * even after it has finished. Combine it with isSlidingPanelOut to know where the panel
	 * actually is.
	 */
	public boolean isSlidingIn() {
		return compositeAnimation != null
				&& compositeAnimation.getChildren().stream().findFirst().get() == closeAnimation;
	}

	public boolean isSlidingOut() {
		return compositeAnimation != null
				&& compositeAnimation.getChildren().stream().findFirst().get() == openAnimation;
	}

	/**
	 * Runs the opposite of the last slide: if the previous composite animation opened the panel,
	 * this one closes it, otherwise it opens it. A running slide is stopped first so two padding
	 * timelines never change the centre padding at once. The handler may be null and runs after
	 * the translate and padding animations have all finished.
	 */
	public void slide(EventHandler<ActionEvent> onFinishHandler) {
		if (compositeAnimation != null) {
			compositeAnimation.stop();
		}

		// The padding is stepped every 10 ms over the 300 ms slide, which gives 30 steps. With a
		// 300 px wide panel, each step moves the left padding by 10 px.
		double frame = 10.0;
		int cycles = (int) (openAnimation.getDuration().toMillis() / frame);
		double paddingDiff = (slidingPanel.getWidth() / cycles);

		if (compositeAnimation != null
				&& compositeAnimation.getChildren().stream().findFirst().get() == openAnimation) {
			closeAnimation.setToX(-slidingPanel.getWidth());
			compositeAnimation = new ParallelTransition(closeAnimation);

			double paddingLeft = centerPanel.getPadding().getLeft();

			// Closing walks the left padding back down to CPAD. From 330 px with 10 px steps that
			// takes (330 - 30) / 10 = 30 ticks.
			if (paddingLeft > CPAD) {
				Timeline growAnimation = new Timeline(
						new KeyFrame(new Duration(frame), (e) -> centerPanel.setPadding(new Insets(CPAD, 0.0, CPADB, centerPanel.getPadding().getLeft() - paddingDiff))));
				growAnimation.setCycleCount((int) ((paddingLeft - CPAD) / paddingDiff));
				compositeAnimation.getChildren().add(growAnimation);
			}
		} else {
			compositeAnimation = new ParallelTransition(openAnimation);
			double paddingLeft = centerPanel.getPadding().getLeft();

			// Opening widens the padding only while the start panel is shown and not already
			// shifted. With a 300 px panel and padding 30 it runs (300 - 30 + 30) / 10 = 30 ticks
			// and ends at 330, the panel width plus CPAD.
			if (centerPanel.getCenter() == startPanel && paddingLeft < 310.0) {
				Timeline shrinkAnimation = new Timeline(
						new KeyFrame(new Duration(frame), (e) -> centerPanel.setPadding(new Insets(CPAD, 0.0, CPADB, centerPanel.getPadding().getLeft() + paddingDiff))));
				shrinkAnimation.setCycleCount((int) ((slidingPanel.getWidth() - paddingLeft + CPAD) / paddingDiff));
				compositeAnimation.getChildren().add(shrinkAnimation);
			}

			// The user pane is closed whenever the panel opens.
			if (workerSelect.getParent().isVisible()) {
				toggleUserPane();
			}
		}

		compositeAnimation.setOnFinished(onFinishHandler);
		compositeAnimation.play();
	}

	/**
	 * Shows only the given child of slidingPanel. A panel that is not a child leaves every child
	 * hidden.
	 */
	public void switchPanel(Parent switchedPanel) {
		slidingPanel.getChildren().stream().forEach(c -> c.setVisible(c == switchedPanel));
		currentPanel = switchedPanel;
	}

	/**
	 * There are four cases. If another panel is requested while this one is sliding in, the
	 * pending finish handler is replaced, so the request is retried once the close completes and
	 * the panel is no longer out. If another panel is requested while open or opening, it slides
	 * in, switches, then slides out. If another panel is requested while closed, it switches, then
	 * opens. If the same panel is requested, it just toggles.
	 */
	public void toggleSlidingPanel(Parent switchedPanel) {
		if (currentPanel != switchedPanel && isSlidingPanelOut() && isSlidingIn()) {
			compositeAnimation.setOnFinished(e -> toggleSlidingPanel(switchedPanel));
		} else if (currentPanel != switchedPanel && isSlidingPanelOut() && !isSlidingIn()) {
			slide((e) -> {
				switchPanel(switchedPanel);
				slide(null);
			});
		} else if (currentPanel != switchedPanel) {
			switchPanel(switchedPanel);
			slide(null);
		} else {
			slide(null);
		}
	}

	@FXML
	protected void toggleProductionPanel(ActionEvent e) {
		if (e.getSource() == commentsSideMenuButton) {
			toggleSlidingPanel(commentsSlidingPanel);
		} else if (e.getSource() == tasksSideMenuButton) {
			toggleSlidingPanel(tasksSlidingPanel);
		} else {
			toggleSlidingPanel(productionPanel);
		}
	}

	/**
	 * The list is disabled while the predicate and selection mode change. Only Roasted allows
	 * multiple selection. The event is not used, so null is passed when this is called from code.
	 */
	@FXML
	protected void toggleProductionList(ActionEvent event) {
		productionList.setDisable(true);

		if (toggleButtonRoasted.isSelected()) {
			productionList.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
			filteredProductionList.setPredicate((e) -> e instanceof Roast);
		} else if (toggleButtonScheduled.isSelected()) {
			productionList.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
			filteredProductionList.setPredicate((e) -> e instanceof Scheduled);
		} else {
			productionList.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
			filteredProductionList.setPredicate(null);
		}

		productionList.setDisable(false);
	}

	@FXML
	protected void toggleTasksList() {
		if (toggleButtonTasksCompleted.isSelected()) {
			filteredTasksList.setPredicate(t -> t.isCompleted());
		} else if (toggleButtonTasksPending.isSelected()) {
			filteredTasksList.setPredicate(t -> t.isPending());
		} else {
			filteredTasksList.setPredicate(null);
		}
	}

	/**
	 * Flips the visibility of each child, so children that start with opposite visibility swap
	 * places.
	 */
	@FXML
	protected void toggleUserPane() {
		userPane.getChildren().stream().forEach(c -> c.setVisible(!c.isVisible()));
	}

	public void requestFocus() {
		totalWeightField.requestFocus();
	}

	public BorderPane getCenterPanel() {
		return centerPanel;
	}

	public VBox getMessagePanel() {
		return messagePanel;
	}

	public BorderPane getNotificatonPanel() {
		return notificatonPanel;
	}

	public VBox getChannelStatusPanel() {
		return statusPanel;
	}

	public GridPane getStartPanel() {
		return startPanel;
	}

	public Button getSupportButton() {
		return supportButton;
	}

	public Button getPrimaryButton() {
		return primaryButton;
	}

	public Button getSecondaryButton() {
		return secondaryButton;
	}

	public Button getCommentsSideMenuButton() {
		return commentsSideMenuButton;
	}

	public Button getBetweenBatchRestartButton() {
		return betweenBatchRestartButton;
	}

	public StackPane getSlidingPanel() {
		return slidingPanel;
	}

	public BorderPane getProductionPanel() {
		return productionPanel;
	}

	public HBox getBulkActionPanel() {
		return bulkActionPanel;
	}

	public Button getBulkSelectButton() {
		return bulkSelectButton;
	}

	public Button getBulkPrintButton() {
		return bulkPrintButton;
	}

	public CommentsPanel getCommentsSlidingPanel() {
		return commentsSlidingPanel;
	}

	public ListView<Object> getProductionList() {
		return productionList;
	}

	public TasksPanel getTasksPanel() {
		return tasksSlidingPanel;
	}

	public ObservableList<WorkerTask> getTasksList() {
		return observableTasksList;
	}

	public VBox getReferencePanel() {
		return referencePanel;
	}

	public TextFlow getReferenceText() {
		return referenceText;
	}

	public VBox getCommentsPanel() {
		return commentsPanel;
	}

	public Button getCommentConfigurationButton() {
		return commentConfigurationButton;
	}

	public VBox getUpcomingCommentsPanel() {
		return upcomingCommentsPanel;
	}

	public StatusDot.Status getSyncStatus() {
		return syncDot.getStatus();
	}

	public void setSyncStatus(StatusDot.Status syncStatus) {
		this.syncDot.setStatus(syncStatus);
	}

	public Button getSyncButton() {
		return syncButton;
	}

	public Animation getSyncAnimation() {
		return syncAnimation;
	}

	public HBox getTimerPanel() {
		return timerPanel;
	}

	public void showBetweenBatchTimer(long initialTime) {
		// Over 500 ms the timer panel shrinks to 80 % and shifts, and the main timer dims to half
		// opacity. The between-batch timer becomes visible only after that. hideBetweenBatchTimer
		// resets each of these values.
		Duration duration = Duration.millis(500);
		ScaleTransition shrinkTransition = new ScaleTransition(duration, timerPanel);
		shrinkTransition.setToX(0.8);
		shrinkTransition.setToY(0.8);
		betweenBatchTimerLabel.setTime(initialTime);
		betweenBatchTimerLabel.setManaged(true);
		timerPanel.setTranslateX(120.0);
		TranslateTransition shiftTransition = new TranslateTransition(duration, timerPanel);
		shiftTransition.setToX(0.1 * timerPanel.getWidth());
		FadeTransition fadeTransition = new FadeTransition(duration, timerLabel);
		fadeTransition.setToValue(0.5);

		ParallelTransition parallelTransition = new ParallelTransition(shrinkTransition, shiftTransition,
				fadeTransition);
		parallelTransition.setOnFinished((e) -> betweenBatchTimerLabel.setVisible(true));
		parallelTransition.play();
	}

	/**
	 * Undoes showBetweenBatchTimer immediately, without animation.
	 */
	public void hideBetweenBatchTimer() {
		betweenBatchTimerLabel.setVisible(false);
		betweenBatchTimerLabel.setManaged(false);
		betweenBatchTimerLabel.setTime(0L);
		timerPanel.setScaleX(1.0);
		timerPanel.setScaleY(1.0);
		timerPanel.setTranslateX(0.0);
		timerLabel.setOpacity(1.0);
	}

	public TimerLabel getBetweenBatchTimerLabel() {
		return betweenBatchTimerLabel;
	}

	public TimerLabel getTimerLabel() {
		return timerLabel;
	}

	public TimerLabel getSecondaryTimerLabel() {
		return secondaryTimerLabel;
	}

	public PercentageLabel getPercentageLabel() {
		return percentageLabel;
	}

	public TextFlow getStatusLabel() {
		return statusLabel;
	}

	public Label getAutoStartReadyIcon() {
		return autoStartReadyIcon;
	}

	public HBox getSourceStatusPanel() {
		return sourceStatusPanel;
	}

	public Label getSourceStatusLabel() {
		return sourceStatusLabel;
	}

	public ComboBox<Profile> getProfileSelect() {
		return profileSelect;
	}

	public ToggleSwitch getReplaySwitch() {
		return replaySwitch;
	}

	public Label getReplayStatusLabel() {
		return replayStatusLabel;
	}

	public HBox getReplayStatusPanel() {
		return replayStatusPanel;
	}

	public ControlSlider getGasControl() {
		return gasControl;
	}

	public ControlSlider getAirflowControl() {
		return airflowControl;
	}

	public ControlSlider getSpeedControl() {
		return speedControl;
	}

	public ComboBoxSearch<Profile> getProfileSearch() {
		return profileSearch;
	}

	/**
	 * One entry per lot row, in row order; rows without a selection give null.
	 */
	public Lot[] getSelectedLots() {
		Lot[] lots = new Lot[lotCombos.size()];

		for (int i = 0; i < lotCombos.size(); i++) {
			ComboBox<Lot> lotCombo = lotCombos.get(i);
			lots[i] = lotCombo.getValue();
		}
		return lots;
	}

	/**
	 * Maps each selected lot to its component percentage, in row order. Empty rows are skipped,
	 * and rows beyond the profile's components count as 1, the whole batch.
	 */
	public Map<Lot, BigDecimal> getLotComponents() {
		Map<Lot, BigDecimal> lotComponents = new LinkedHashMap<>();

		for (int i = 0; i < lotCombos.size(); i++) {
			ComboBox<Lot> lotCombo = lotCombos.get(i);
			Lot lot = lotCombo.getValue();

			if (lot != null) {
				BigDecimal percentage = BigDecimal.ONE;

				if (components.size() > i) {
					percentage = components.get(i).getPercentage();
				}
				lotComponents.put(lot, percentage);
			}
		}
		return lotComponents;
	}

	public Double getStartWeight() {
		return totalWeightField.getValue().doubleValue();
	}

	public void setStartWeight(Double startWeight) {
		totalWeightField.setValue(startWeight);
		distributeWeightToComponents();
	}

	public void setMessageListener(MessageListener messageListener) {
		this.messageListener = messageListener;
	}

	public StringProperty lastSyncedProperty() {
		return lastSyncedProperty;
	}

	public String getLastSynced() {
		return lastSyncedProperty.get();
	}

	public StringProperty userInfoProperty() {
		return userInfo;
	}

	public String getUserInfo() {
		return userInfo.getValue();
	}

	public void setUserInfo(String userInfo) {
		this.userInfo.setValue(userInfo);
	}

	public ReadOnlyObjectProperty<String> workerProperty() {
		return workerSelect.getSelectionModel().selectedItemProperty();
	}

	public String getWorker() {
		return workerSelect.getValue();
	}

	public void setWorker(String worker) {
		workerSelect.setValue(worker);
	}

	public ReadOnlyStringProperty numSelectedProperty() {
		return numSelected;
	}

	public String getNumSelected() {
		return numSelected.get();
	}

	public void setConnected(String text) {
		this.statusText = text;
		connectedProperty.set(true);
		sourceStatusDot.setStatus(StatusDot.Status.SUCCESS);
		sourceStatusLabel.setText(statusText);
	}

	public void setDisconnected() {
		this.statusText = m_("No sources connected");
		connectedProperty.set(false);
		sourceStatusDot.setStatus(StatusDot.Status.ERROR);
		sourceStatusLabel.setText(statusText);
	}

	/**
	 * Appends the value with one decimal to the last status text on a second line, e.g. 203.46
	 * becomes 203.5.
	 */
	public void setSourceStatusValue(Measure value) {
		sourceStatusLabel.setText(statusText + "\n" + String.format(" %.1f %s", value.getAmount(), m_(value.getUnit())));
	}

	/**
	 * When set, the start buttons can be enabled without a connected source.
	 */
	public boolean isConnectedOveride() {
		return connectedOverrideProperty.get();
	}

	public void setConnectedOveride(boolean connectedOveride) {
		connectedOverrideProperty.set(connectedOveride);
	}

	private BigDecimal getRoastPercentage(int index) {
		return components.size() > index ? components.get(index).getPercentage() : BigDecimal.ONE;
	}

	/**
	 * Splits the total start weight over the per-component weight fields by blend percentage. It
	 * does nothing for single-origin layouts, where weightFields is empty, or while the total is
	 * empty. Fields are filled in weightFields insertion order, which is the order
	 * populateStartPanel added the components, so percentages[i] and the i-th field belong to the
	 * same component.
	 */
	private void distributeWeightToComponents() {
		if (totalWeightField.getValue() != null && !weightFields.isEmpty()) {
			BigDecimal totalWeight = BigDecimal.valueOf(totalWeightField.getValue().doubleValue());
			// Three decimals, ties to the even digit: 12.3456 becomes 12.346, 2.0005 becomes 2.000
			// and 2.0015 becomes 2.002.
			totalWeight = totalWeight.setScale(3, BigDecimal.ROUND_HALF_EVEN);
			BigDecimal[] percentages = new BigDecimal[weightFields.size()];

			for (int i = 0; i < weightFields.size(); i++) {
				// A missing component percentage counts as 1, the whole weight.
				percentages[i] = getRoastPercentage(i);
			}

			Iterator<MeasureEditor> it = weightFields.values().iterator();

			// Assumes distribute yields exactly one weight per percentage, in the same order. A
			// longer result makes it.next() throw NoSuchElementException, and a shorter one leaves
			// the trailing fields unchanged.
			for (BigDecimal weight : MathUtil.distribute(totalWeight, percentages)) {
				it.next().setValue(weight.doubleValue());
			}
		}
	}

	/**
	 * Closes the user pane first if it is open. The default entry is always first, followed by the
	 * given workers.
	 */
	public void populateWorkerSelection(Collection<String> workers, String currentWorker) {
		if (workerSelect.getParent().isVisible()) {
			toggleUserPane();
		}

		ObservableList<String> items = FXCollections.observableArrayList();
		items.add(CURRENT_USER_SELECTION);
		items.addAll(workers);
		workerSelect.setItems(items);
		workerSelect.getSelectionModel().select(currentWorker);
	}

	/**
	 * Replaces only the scheduled entries; roasts stay. Done entries are kept only when they are
	 * the schedule recorded in state. The current filter is reapplied afterwards.
	 */
	public void populateProductionPanel(Collection<Scheduled> scheduledRoasts, JavaFxApplicationState state) {
		observableProductionList.removeIf(e -> e instanceof Scheduled);
		scheduledRoasts.stream().filter(e -> !e.isDone() || e.getId().equals(state.getScheduled()))
				.forEach(e -> observableProductionList.add(e));
		toggleProductionList(null);
	}

	/**
	 * Replaces only the roast entries. It keeps roasts started since local midnight in the system
	 * time zone, plus older ones not yet synced. Sorting in reverse and inserting each at index 0
	 * leaves them in Roast.DateComparator order, ahead of the scheduled entries.
	 */
	public void populateProductionPanel(Collection<Roast> roasts) {
		final Instant midnight = LocalDate.now().atStartOfDay(ZoneOffset.systemDefault()).toInstant();
		observableProductionList.removeIf(e -> e instanceof Roast);
		roasts.stream().filter(e -> !e.getStartDate().toInstant().isBefore(midnight) || !e.isSynced())
				.sorted(Collections.reverseOrder(new Roast.DateComparator()))
				.forEach(e -> observableProductionList.add(0, e));
	}
	
	/**
	 * The tasks button is only ever shown here; an empty collection leaves it as it was.
	 */
	public void populateTasksPanel(Collection<WorkerTask> tasks) {
		observableTasksList.setAll(tasks);

		if (! tasks.isEmpty()) {
			tasksSideMenuButton.setVisible(true);
		}
	}

	/**
	 * Labels exist only for blend rows. Unnamed components are numbered from 1, so the third
	 * becomes "#3"; names are abbreviated to 20 characters.
	 */
	private void updateLotLabels(AppModel appModel) {
		for (int i = 0; i < lotLabels.size(); i++) {
			String text = null;

			if (components.size() > i) {
				BlendComponent component = components.get(i);
				if (component.getName() != null) {
					text = component.getName();
				} else {
					text = "#" + (i + 1);
				}
			}
			lotLabels.get(i).setText(StringUtil.abbreviateString(text, 20));
		}
	}
	
	
	/**
	 * Returns the source factory class of the first active channel whose source supports
	 * auto-start, or null. Channels without parameters never qualify.
	 */
	private Class<? extends MeasurementSourceFactory> getAutoStartSourceFactory(AppModel appModel) {
		List<Class<? extends MeasurementSourceFactory>> autoStartSourceFactories = new ArrayList<>();
		
		for (Channel channel : appModel.getActiveChannels()) {
			MeasurementSourceFactory sourceFactory = RoastingIntelligenceApp.retrieveSingleton(channel.getSourceFactory());
			Set<SourceParameter> parameters = sourceFactory.getParameters();
			
			if ((parameters != null) && (sourceFactory.supportsAutoStart(parameters)))  {
				autoStartSourceFactories.add(channel.getSourceFactory());
			}
		}
		
		return autoStartSourceFactories.size() > 0 ? autoStartSourceFactories.get(0) : null; 		
	}

	public void populateStartPanel(AppModel appModel) {
		startPanel.getColumnConstraints().clear();
		// The first five children of startPanel are fixed content. Everything from index 5 on,
		// including previewPanel and totalWeightField, was added by an earlier call and is rebuilt
		// here.
		startPanel.getChildren().remove(5, startPanel.getChildren().size());

		components.clear();
		lotLabels.clear();
		lotCombos.clear();
		lotSearches.clear();
		weightFields.clear();
		
		
		// Replaced on every call. It must be assigned before the status-text dependencies and
		// bindStartButton below, since both capture this instance. It is true only when a maximum
		// start weight is set and the entered value exceeds it.
		totalWeightInvalidBinding = new NumberInputValidBinding(totalWeightField.getInput().textProperty(),
				(v) -> appModel.getMaxStartWeight() != null
						&& Double.compare(v.doubleValue(), appModel.getMaxStartWeight()) > 0);
		totalWeightField.highlightProperty().bind(totalWeightInvalidBinding);
		totalWeightField.setMinWidth(90.0);
		totalWeightField.setUnit(appModel.getPreferences().getWeightUnit());

		if (autoStartSourceFactoryProperty.get() != null && profileSelect.valueProperty().get() == null) {
			profileSelect.getStyleClass().add("combo-box--autostart-highlight");
			profileSelect.getEditor().getStyleClass().add("combo-box--autostart-icon");
		}

		startPanel.getColumnConstraints().add(JavaFxUtil.newColumnConstraints(Priority.SOMETIMES));

		if (appModel.getSelectedProfile() != null && appModel.getSelectedProfile().getComponents().size() > 1) {
			startPanel.getColumnConstraints().add(JavaFxUtil.newColumnConstraints(Priority.SOMETIMES));
		}
		startPanel.getColumnConstraints().add(JavaFxUtil.newColumnConstraints(Priority.ALWAYS));

		// Lot rows start at column 1, row 2, and every layout puts the weight input in column 3. A
		// single-component or profile-less row spans or skips column 2. A blend row has label,
		// lot, weight and percentage in columns 1 to 4.
		int x = 1;
		int y = 2;
		int i = 0;
		boolean singleOrigin = true;
		Iterator<BlendComponent> it = appModel.getSelectedProfile() != null
				? appModel.getSelectedProfile().getComponents().iterator() : null;
		// at least one lot row is created, even without a selected profile
		while (i++ == 0 || (it != null && it.hasNext())) {
			BlendComponent component = it != null && it.hasNext() ? it.next() : null;
			Label lotLabel = null;

			if (component != null) {
				components.add(component);

				// Labels and per-component weight fields exist only for blends of two or more
				// components. A single component shares totalWeightField.
				if (appModel.getSelectedProfile().getComponents().size() > 1) {
					singleOrigin = false;
					lotLabel = new Label();
					lotLabels.add(lotLabel);
					startPanel.add(lotLabel, x++, y);
				}
			}

			ComboBox<Lot> lotCombo = new ComboBox<>();
			lotCombo.setMinWidth(150.0);
			lotCombo.setMaxWidth(Double.MAX_VALUE);
			lotCombo.setFocusTraversable(false);
			lotCombo.getItems().setAll(appModel.getLots().values());
			lotSearches.put(lotCombo, new LotSearch(lotCombo));
			// Highlights only in auto-start mode. removeAll is used rather than remove because
			// several places can add the same class more than once.
			lotCombo.valueProperty().addListener((s, o, n) -> {
				if (autoStartSourceFactoryProperty.get() == null) {
					return;
				}

				if (n != null) {
					lotCombo.getStyleClass().removeAll("combo-box--autostart-highlight");
					lotCombo.getEditor().getStyleClass().removeAll("combo-box--autostart-icon");
				} else {
					lotCombo.getStyleClass().add("combo-box--autostart-highlight");
					lotCombo.getEditor().getStyleClass().add("combo-box--autostart-icon");
				}
			});
			lotCombo.getEditor().focusedProperty().addListener((s, o, n) -> {
				if (autoStartSourceFactoryProperty.get() == null) {
					return;
				}

				if (lotCombo.valueProperty().get() != null) {
					return;
				}

				if (n) {
					lotCombo.getEditor().getStyleClass().removeAll("combo-box--autostart-icon");
				} else {
					lotCombo.getEditor().getStyleClass().add("combo-box--autostart-icon");
				}
			});
			if (autoStartSourceFactoryProperty.get() != null && lotCombo.valueProperty().get() == null) {
				lotCombo.getStyleClass().add("combo-box--autostart-highlight");
				lotCombo.getEditor().getStyleClass().add("combo-box--autostart-icon");
			}
			// Cells are reused, so the highlight class is removed before it may be re-added. Lots
			// listed in the component's lot IDs are highlighted, and lots with a project are shown
			// as "Project - Lot".
			lotCombo.setCellFactory((v) -> {
				return new ListCell<Lot>() {
					@Override
					protected void updateItem(Lot item, boolean empty) {
						super.updateItem(item, empty);
						getStyleClass().remove("combo-box--highlight");

						if (item != null) {
							String text = item.toString();

							if (item.getProject() != null) {
								text = item.getProject().getName() + " - " + text;
							}
							setText(text);

							if (component != null && component.getLotIds().contains(item.getId())) {
								getStyleClass().add("combo-box--highlight");
							}
						} else {
							setText("");
						}
					}
				};
			});
			// Picking a lot that another row already holds clears that other row. Each lot is thus
			// chosen in at most one row, and getLotComponents never gets duplicate keys. Clearing
			// fires the other combo's listener with null, which does nothing here.
			lotCombo.valueProperty().addListener((s, o, n) -> {
				for (ComboBox<Lot> otherCombo : lotCombos) {
					if (otherCombo == lotCombo) {
						continue;
					}
					if (n != null && n.equals(otherCombo.getValue())) {
						otherCombo.setValue(null);
					}
				}
			});
			lotCombos.add(lotCombo);
			// Without a component the combo spans two columns, taking the place of the label
			// column.
			startPanel.add(lotCombo, x++, y, component != null ? 1 : 2, 1);

			if (lotLabel == null) {
				x++;
			}

			if (singleOrigin) {
				startPanel.add(totalWeightField, x++, y);
			} else {
				MeasureEditor weightInput = new MeasureEditor(appModel.getPreferences().getWeightUnit());
				weightInput.setEditable(false);
				weightInput.setMinWidth(90.0);
				weightFields.put(component, weightInput);
				startPanel.add(weightInput, x++, y);
				String percentage = percentageFormat.format(component.getPercentage());
				Label label = new Label(percentage);
				label.setMinWidth(40.0);
				startPanel.add(label, x++, y);
			}

			x = 1;
			y++;
		}

		// For blends the total weight goes below the rows, after one empty row. With two
		// components: lot rows 2 and 3, empty row 4, label row 5, total field row 6, preview row
		// 7.
		if (!singleOrigin) {
			x = 3;
			y++;

			Label totalWeightLabel = new Label(m_("Total start weight"));
			totalWeightLabel.getStyleClass().add("input-label");
			startPanel.add(totalWeightLabel, x++, y, 2, 1);

			x = 3;
			y++;
			startPanel.add(totalWeightField, x++, y);
		}

		y++;
		startPanel.add(previewPanel, 0, y);

		startPanel.getRowConstraints().clear();

		// Rows 0 to y-1 get constraints that keep children at their preferred height. The preview
		// row gets none.
		for (int j = 0; j < y; j++) {
			RowConstraints rc = new RowConstraints();
			rc.setFillHeight(false);
			startPanel.getRowConstraints().add(rc);
		}

		updateLotLabels(appModel);
		distributeWeightToComponents();

		// Captures the lot combos as they are now; the next call rebuilds these bindings.
		Collection<Observable> dependencies = new ArrayList<>();

		dependencies.add(totalWeightInvalidBinding);
		dependencies.add(profileSelect.valueProperty());
		lotCombos.stream().forEach((c) -> dependencies.add(c.valueProperty()));
		dependencies.add(autoStartSourceFactoryProperty);

		final Text text = new Text();
		text.getStyleClass().add("heading");
		// Messages are checked in a fixed order. With auto-start, a missing profile or lot is
		// reported before an over-capacity weight; without it, the weight comes first. An empty
		// string means nothing is missing.
		text.textProperty().bind(Bindings.createStringBinding(() -> {
			if (autoStartSourceFactoryProperty.get() != null) {
				Class<? extends MeasurementSourceFactory> sourceFactory = autoStartSourceFactoryProperty.get();
				String autoStartNotReadyMessage = m_("Auto-start not ready") + ": ";
				boolean greenInventory = true;

				for (ComboBox<Lot> lotCombo : lotCombos) {
					if (lotCombo.getValue() == null) {
						greenInventory = false;
					}
				}
				if (profileSelect.valueProperty().get() == null && !greenInventory) {
					return autoStartNotReadyMessage + m_("Please select a profile and green inventory!");
				} else if (profileSelect.valueProperty().get() != null && !greenInventory) {
					return autoStartNotReadyMessage + m_("Please select a green inventory!");
				} else if (profileSelect.valueProperty().get() == null && greenInventory) {
					return autoStartNotReadyMessage + m_("Please select a profile!");
				} else if (totalWeightInvalidBinding.get()) {
					return autoStartNotReadyMessage + m_("Start weight is larger than the machine's capacity!");
				} else {
					// A per-factory message is looked up under
					// "<SimpleName>AutoStartReadyMessage". When m_ returns the key unchanged there
					// is no such text, and only the generic message is shown.
					String key = sourceFactory.getSimpleName() + "AutoStartReadyMessage";
					String autoStartReadyMessage = m_(key);

					if (autoStartReadyMessage.equals(key)) {
						return m_("AutoStartReadyMessage");
					} else {
						return m_("AutoStartReadyMessage") + ": " + autoStartReadyMessage;
					}
				}
			} else {
				if (totalWeightInvalidBinding.get()) {
					return m_("Start weight is larger than the machine's capacity!");
				} else if (profileSelect.getValue() == null) {
					return m_("To start your roast, please select a profile");
				} else {
					for (ComboBox<Lot> lotCombo : lotCombos) {
						if (lotCombo.getValue() == null) {
							return m_("To start your roast, please select a lot for every component");
						}
					}
				}
			}
			return "";
		}, dependencies.toArray(new Observable[0])));
		statusLabel.getChildren().clear();
		statusLabel.getChildren().add(text);
		
		// Auto-start is ready only with an auto-start source, a weight within capacity, a profile
		// and a lot in every row. Unlike the start buttons, it does not check the connection or an
		// empty weight.
		autoStartReadyProperty.bind(
				Bindings.createBooleanBinding(() -> {
					if (autoStartSourceFactoryProperty.get() == null) {
						return false;
					} else if (totalWeightInvalidBinding.get()) {
						return false;
					} else if (profileSelect.valueProperty().get() == null) {
						return false;
					} else {
						for (ComboBox<Lot> lotCombo : lotCombos) {
							if (lotCombo.getValue() == null) {
								return false;
							}
						}
					}
					return true;
				}, dependencies.toArray(new Observable[0]))
		);

		bindStartButton(primaryButton, appModel);
		bindStartButton(secondaryButton, appModel);
		bindStartButton(trackingButton, appModel);

		totalWeightField.requestFocus();
	}

	/**
	 * Rebinds the button's disabled state. The button is disabled when:
	 */
	public void bindStartButton(Button button, AppModel appModel) {
		ObservableBooleanValue lotsMissing = Bindings
				.createBooleanBinding(() -> lotCombos.stream().anyMatch(c -> c.getValue() == null),
						lotCombos.stream().map(ComboBoxBase::valueProperty).toArray(Observable[]::new));
		ObservableBooleanValue weightsMissing = Bindings.createBooleanBinding(
				() -> weightFields.values().stream().anyMatch(m -> m.getValue() == null),
				weightFields.values().stream().map(MeasureEditor::valueProperty).toArray(Observable[]::new));

		button.disableProperty()
				.bind(Bindings
						.and(connectedProperty.not(),
								connectedOverrideProperty.not())
						.or(profileSelect.valueProperty().isNull())
						.or(Bindings.createBooleanBinding(
								() -> totalWeightField.getValue() == null || totalWeightField.getValue().doubleValue() < 0,
								totalWeightField.valueProperty()))
						.or(totalWeightInvalidBinding).or(lotsMissing).or(weightsMissing));
	}

	/**
	 * Refills each lot combo with the component's preferred lots first, in lot-ID order and
	 * skipping IDs not in the model, then all remaining lots. Rows without a component get all
	 * lots. selectedLotIds is matched by row index; a shorter array or an unknown ID clears the
	 * row. Equal IDs in two rows leave only the later row selected, because of the duplicate
	 * listener.
	 */
	public void resetLots(AppModel appModel, Long[] selectedLotIds) {
		for (int i = 0; i < lotCombos.size(); i++) {
			ComboBox<Lot> lotCombo = lotCombos.get(i);
			BlendComponent component = components.size() > i ? components.get(i) : null;
			Vector<Lot> lots = new Vector<>();
			Collection<Lot> allLots = appModel.getLots().values();

			if (component != null) {
				for (Long lotId : component.getLotIds()) {
					if (appModel.getLots().containsKey(lotId)) {
						lots.add(appModel.getLots().get(lotId));
					}
				}
				lots.addAll(CollectionUtils.subtract(allLots, lots));
			} else {
				lots.addAll(allLots);
			}
			lotSearches.get(lotCombo).reset(lots);

			if (selectedLotIds.length > i && selectedLotIds[i] != null
					&& lots.contains(appModel.getLots().get(selectedLotIds[i]))) {
				lotCombo.setValue(appModel.getLots().get(selectedLotIds[i]));
			} else {
				lotCombo.setValue(null);
			}
		}
	}

	/**
	 * components and lotCombos are read after profileSelect.setValue, so anything that value
	 * change rebuilds is already reflected.
	 */
	public void setSelectedScheduled(Scheduled scheduled, AppModel appModel) {
		Profile profile = appModel.getProfiles().get(scheduled.getProfileId());

		profileSelect.setValue(profile);

		// Blends, and schedules without lots, are matched per component ID. When several component
		// lots share an ID the last one wins, and unmatched rows are cleared. Otherwise, with zero
		// or one component and at least one scheduled lot, the first scheduled lot goes into the
		// first row.
		if ((!components.isEmpty() && components.size() != 1) || scheduled.getComponentLots().isEmpty()) {
			int i = 0;

			for (ComboBox<Lot> lotCombo : lotCombos) {
				if (components.size() > i) {
					Lot scheduledLot = null;
					BlendComponent component = components.get(i);

					for (ComponentLot componentLot : scheduled.getComponentLots()) {
						if (component.getId().equals(componentLot.getComponentId())) {
							scheduledLot = appModel.getLots().get(componentLot.getLotId());
						}
					}
					lotCombo.setValue(scheduledLot);
				}
				i++;
			}
		} else {
			ComponentLot componentLot = scheduled.getComponentLots().get(0);
			Lot scheduledLot = appModel.getLots().get(componentLot.getLotId());
			lotCombos.get(0).setValue(scheduledLot);
		}

		if (scheduled.getWeight() != null) {
			// Converted into the preferred weight unit before display.
			totalWeightField.setValue(scheduled.getWeight().toUnit(appModel.getPreferences().getWeightUnit()).getAmount());
		}
		distributeWeightToComponents();
	}

	/**
	 * Rebuilds the status labels for channels visible in STATUS. The map is keyed by channel name,
	 * so with a repeated name only the later label stays in the map, while both are shown.
	 */
	public void populateStatusPanel(AppModel appModel) {
		channelStatusPanels.clear();
		statusPanel.getChildren().clear();

		for (Channel channel : appModel.getVisibleChannels(Channel.Visibility.STATUS)) {
			// Only red, green and blue are copied; any alpha of the channel colour is dropped.
			Color javaFxColor = Color.rgb(channel.getColor().getRed(), channel.getColor().getGreen(),
					channel.getColor().getBlue());
			ChannelStatusLabel channelStatusPanel = new ChannelStatusLabel();
			channelStatusPanel.setName(m_(channel.getName()));
			channelStatusPanel.setColor(javaFxColor);
			
			if (channel.isRorEnabled()) {
				// The secondary name is "RoR" with the configured RoR setting on a second line,
				// for example "RoR\n30".
				String rorText = String.format("%s\n%d", m_("RoR"), appModel.getPreferences().getRor());
				channelStatusPanel.setSecondaryName(rorText);
			}
			
			statusPanel.getChildren().add(channelStatusPanel);
			channelStatusPanels.put(channel.getName(), channelStatusPanel);
		}
	}

	/**
	 * Shows each channel's most recent value. referenceTime is the elapsed time on the curve's own
	 * axis: a zero point of 10:00:00 and a current time of 10:01:30 give 90000 ms. Values more
	 * than 3000 ms old clear the display.
	 */
	public void updateStatusPanels(MeasurementModel model) {
		for (Channel channel : model.getChannels()) {
			CurveModel curveModel = model.getCurveModel(channel);
			Long referenceTime = NanoTime.currentTimeMillis() - curveModel.getZeroPoint().getTime();
			Long proximateKey = null;
			DuplicateInterpolationCurveModel duplicateInterpolationModel = curveModel
					.getModel(DuplicateInterpolationCurveModel.class);

			if (duplicateInterpolationModel != null) {
				proximateKey = duplicateInterpolationModel.getLastStepTime();

				// With duplicate interpolation, the last step time is used unless the newest
				// stored key is more than 3000 ms behind. A key of 86500 at referenceTime 90000 is
				// 3500 ms old and is dropped.
				if (!duplicateInterpolationModel.getValues().isEmpty()
						&& referenceTime - duplicateInterpolationModel.getValues().lastKey() > 3000L) {
					proximateKey = null;
				}
			} else {
				proximateKey = CollectionUtil.getProximateKey(curveModel.getValues(), referenceTime, 3000L);
			}
			Measure measure = null;

			if (proximateKey != null && curveModel.getValue(proximateKey) != null) {
				Double amount = curveModel.getValue(proximateKey);
				measure = new Measure(amount, curveModel.getUnit());
			}
			// Sliders get values for every channel, including channels with no status label.
			propagateValueToSlider(channel, measure);

			if (!channelStatusPanels.containsKey(channel.getName())) {
				continue;
			}
			ChannelStatusLabel channelStatusPanel = channelStatusPanels.get(channel.getName());

			if (measure != null) {
				channelStatusPanel.setValue(measure);

				// The RoR value is refreshed only while a main value is present. When the main
				// value goes missing, the last secondary value stays as it was.
				if (channel.isRorEnabled()) {
					CurveModel rorModel = model.getRorModel(channel);

					if (proximateKey != null && rorModel.getValue(proximateKey) != null) {
						Double rorAmount = rorModel.getValue(proximateKey);
						Measure rorMeasure = new Measure(rorAmount, rorModel.getUnit());
						channelStatusPanel.setSecondaryValue(rorMeasure);
					} else {
						channelStatusPanel.setSecondaryValue(null);
					}
				}
			} else {
				channelStatusPanel.setValue(null);
			}
		}
	}

	/**
	 * The airflow slider serves both airflow and drum pressure channels. Control channels go to
	 * processControlValue and measured channels to processValue; other names are ignored.
	 */
	private void propagateValueToSlider(Channel channel, Measure measure) {
		if (channel.isControlChannel()) {
			if ("gasControl".equals(channel.getName())) {
				gasControl.processControlValue(measure);
			} else if ("airflowControl".equals(channel.getName())
					|| "drumPressureControl".equals(channel.getName())) {
				airflowControl.processControlValue(measure);
			} else if ("drumSpeedControl".equals(channel.getName())) {
				speedControl.processControlValue(measure);
			}
		} else {
			if ("gas".equals(channel.getName())) {
				gasControl.processValue(measure);
			} else if ("airflow".equals(channel.getName())
					|| "drumPressure".equals(channel.getName())) {
				airflowControl.processValue(measure);
			} else if ("drumSpeed".equals(channel.getName())) {
				speedControl.processValue(measure);
			}
		}
	}

	public void setBetweenBatchChartHandler(PopOverHandler<CommentPopup> betweenBatchChartHandler) {
		this.betweenBatchChartHandler = betweenBatchChartHandler;
	}

	/**
	 * A null profile only hides the preview and returns, leaving the previous content in place.
	 * Otherwise the tabs, statistics, comments, quality and chart areas are cleared and rebuilt
	 * for the current reference roast.
	 */
	public void setStartPanelReference(final Profile profile, final AppModel appModel) {
		if (profile == null) {
			previewPanel.setVisible(false);
			return;
		}
		profilePane.getTabs().remove(chartTab);
		leftStatsPanel.getChildren().clear();
		rightStatsPanel.setCenter(null);
		previewPanel.setVisible(true);

		curvePanel.setTop(null);
		curvePanel.setCenter(null);
		betweenBatchCurvePanel.setCenter(null);

		Unit tempUnit = appModel.getPreferences().getPreferredUnit(Unit.CELSIUS);
		Roast roast = appModel.getCurrentReference();
		Queue<Goal> goals = new LinkedList<>();
		if (appModel.getGoals().containsKey(profile.getId())) {
			goals.addAll(appModel.getGoals().get(profile.getId()));
		}
		BetweenBatchLog betweenBatchLog = null;
		BetweenBatchModel betweenBatchModel = appModel.getBetweenBatchModel();

		statisticsPanel.reset(tempUnit);

		if (roast != null) {
			profilePane.getTabs().add(chartTab);
			// betweenBatchLog is set only when a reference roast exists. The between-batch code
			// below relies on this when it reads roast.getStartDate().
			betweenBatchLog = appModel.getBetweenBatchLogs().get(roast.getLot().getId());
			statisticsPanel.setHeader(String.format("%s - %s - %s", roast.getLot().getIdTag(),
					JavaFxUtil.formatDate(roast.getStartDate()), JavaFxUtil.formatTime(roast.getStartDate())));
			statisticsPanel.addStatisticMeasure("chargeTemperature", roast, goals,
					m_("Charge") + " " + m_("beanTemperature"));

			for (String curveName : roast.getCurves().keySet()) {
				String chargeTemp = "chargeTemperature-" + curveName;
				statisticsPanel.addStatisticMeasure(chargeTemp, roast, m_("Charge") + " " + m_(curveName));
			}
			statisticsPanel.addStatisticCurveStart("gas", roast);
			statisticsPanel.addStatisticCurveStart("airflow", roast);
			statisticsPanel.addStatisticMeasure("ambientTemperature", roast);
			RoastingComment firstCrackComment = roast.getComments().stream()
					.filter(c -> "firstCrack".equals(c.getEvent())).findFirst().orElse(null);

			if (firstCrackComment != null) {
				statisticsPanel.addTime("firstCrack", firstCrackComment.getTime(), goals);
			}
			statisticsPanel.addTime("developmentTime", roast, goals);
			statisticsPanel.addStatisticMeasure("developmentTimeRatio", roast, goals);
			statisticsPanel.addTime("duration", roast.getDuration(), goals);

			statisticsPanel.addStatisticMeasure("endTemperature", roast, goals, m_("End") + " " + m_("beanTemperature"));

			for (String curveName : roast.getCurves().keySet()) {
				final String endTemp = "endTemperature-" + curveName;
				statisticsPanel.addStatisticMeasure(endTemp, roast, m_("End") + " " + m_(curveName));
			}

			statisticsPanel.addStatisticMeasure("startWeight", roast.getStartWeight(), goals);
			statisticsPanel.addStatisticMeasure("endWeight", roast.getEndWeight(), goals);
			// Weight change is shown as a percentage: 0.142 becomes 14.2 %.
			statisticsPanel.addStatisticMeasure("weightLoss",
					new Measure(roast.getWeightChange() * 100.0, Unit.PERCENT), goals);

			statisticsPanel.addStatisticMeasure("roastValue", roast, goals);
			statisticsPanel.addStatisticMeasure("roastValue2", roast, goals);
			statisticsPanel.addOtherGoals(goals);
			statisticsPanel.addNotes(m_("Notes"), roast.getNotes());
			statisticsPanel.addNotes(m_("Profile notes"), profile.getNotes());

			// With the between-batch protocol the right side holds the between-batch chart, so the
			// statistics move to the left column.
			if (appModel.getPreferences().isBetweenBatchProtocolEnabled()) {
				leftStatsPanel.getChildren().add(statisticsPanel);
			} else {
				ScrollPane scrollPane = new ScrollPane(statisticsPanel);
				scrollPane.setFitToWidth(true);
				rightStatsPanel.setCenter(scrollPane);
			}
			commentsPreviewPanel.setTemperatureUnit(appModel.getPreferences().getUnit(Unit.CELSIUS));
			commentsPreviewPanel.reset();

			if (!roast.getComments().isEmpty()) {
				Curve curve = roast.getCurves().get("beanTemperature");
				commentsPreviewPanel.setComments(roast.getComments(), curve);
				leftStatsPanel.getChildren().add(commentsPreviewPanel);
			}

			qualityPanel.reset();

			Analysis analysis = appModel.getAnalyses().get(roast.getLot().getId());

			if (analysis != null) {
				qualityPanel.setAnalysis(analysis, roast);
			}
			qualityPanel.setBlendComponents(profile.getComponents(), appModel);
			// The quality panel is shown only if setAnalysis or setBlendComponents put something
			// into it.
			if (!qualityPanel.getChildren().isEmpty()) {
				leftStatsPanel.getChildren().add(qualityPanel);
			}
		} else {
			ReferenceInfoPanel referenceInfoPanel = new ReferenceInfoPanel();
			referenceInfoPanel.getStyleClass().add("padding-top-right");
			leftStatsPanel.getChildren().add(referenceInfoPanel);
		}

		if (roast == null || roast.getCurves().isEmpty()) {
			Label label = new Label(m_("There is no data available for this view"));
			label.getStyleClass().add("padding-top");
			curvePanel.setTop(label);
		} else {
			CurveChart previewChart = new CurveChart(1, null);
			previewChart.setValueAxisLabel(tempUnit, m_(tempUnit));

			ChartViewer previewChartPanel = new ChartViewer(previewChart.getJFreeChart());
			previewChartPanel.setVisible(appModel.getSelectedProfile() != null);

			Map<String, Curve> activeCurves = roast.getCurves(appModel.getActiveChannels());

			for (Map.Entry<String, Curve> entry : activeCurves.entrySet()) {
				java.awt.Color color = java.awt.Color.GRAY;

				StandardCurveModel rootModel = new StandardCurveModel(entry.getKey(), roast.getStartDate(),
						entry.getValue().getUnit());
				// Cloned because between-batch points are merged into rootModel's values below;
				// the reference roast's own curve stays untouched.
				rootModel.setValues(entry.getValue().clone());

				CurveModel model = rootModel;
				Unit preferredUnit = appModel.getPreferences().getPreferredUnit(rootModel.getUnit());

				if (preferredUnit != null) {
					model = new ConverterCurveModel(model, preferredUnit);
				}
				previewChart.putPrimaryCurveModel(model, color);

				if (betweenBatchLog != null) {
					// Between-batch log times run from 0, the end of the previous roast, to the
					// log duration, the start of this roast. Subtracting the duration puts this
					// roast's start at 0. With a 300000 ms log, a point at 120000 lands at
					// -180000.
					long offset = -betweenBatchLog.getDuration();
					Curve bblCurve = betweenBatchLog.getCurves().get(entry.getKey());
					if (bblCurve != null) {
						for (Map.Entry<Long, Double> e : bblCurve.entrySet()) {
							rootModel.getValues().put(e.getKey() + offset, e.getValue());
						}
						rootModel.fireCurveChanged();
					}
					if (betweenBatchModel != null) {
						for (Channel channel : betweenBatchModel.getChannels()) {
							if (!channel.isVisible(Channel.Visibility.CHART)) {
								continue;
							}
							CurveModel curveModel = betweenBatchModel.getCurveModel(channel);

							curveModel = new OffsetCurveModel(curveModel,
									(t) -> t - appModel.getBetweenBatchModel().getStartDate().getTime() + offset);
							previewChart.putPrimaryCurveModel(curveModel, channel.getColor());
						}
					}
				}
			}

			roast.getComments().stream().filter(c -> appModel.isCommentEnabledInChart(c))
					.forEach(c -> previewChart.addComment(c, null));

			// Marks the roast start when earlier between-batch data sits to the left of it.
			if (betweenBatchLog != null) {
				previewChart.setStartMarker(0L);
			}
			curvePanel.setCenter(previewChartPanel);
		}
		if (appModel.getPreferences().isBetweenBatchProtocolEnabled()) {
			if (betweenBatchModel != null) {
				betweenBatchChart = new CurveChart(1, null);
				betweenBatchChart.setValueAxisLabel(tempUnit, m_(tempUnit));

				ChartViewer betweenBatchChartPanel = new ChartViewer(betweenBatchChart.getJFreeChart());
				betweenBatchChartPanel.setVisible(appModel.getSelectedProfile() != null);

				if (betweenBatchChartHandler != null) {
					betweenBatchChartPanel.addEventHandler(MouseEvent.MOUSE_PRESSED, betweenBatchChartHandler);
					betweenBatchChartPanel.addEventHandler(MouseEvent.MOUSE_RELEASED, betweenBatchChartHandler);
				}
				for (Channel channel : betweenBatchModel.getChannels()) {
					if (!channel.isVisible(Channel.Visibility.CHART)) {
						continue;
					}
					CurveModel curveModel = betweenBatchModel.getCurveModel(channel);
					// Live between-batch curves start at 0 at the model's start date.
					curveModel = new OffsetCurveModel(curveModel,
							(t) -> t - betweenBatchModel.getStartDate().getTime());
					betweenBatchChart.putPrimaryCurveModel(curveModel, channel.getColor());
				}

				if (betweenBatchLog != null) {
					Map<String, Curve> bblCurves = betweenBatchLog.getCurves(appModel.getActiveChannels());

					for (Map.Entry<String, Curve> entry : bblCurves.entrySet()) {
						java.awt.Color color = java.awt.Color.GRAY;

						StandardCurveModel rootModel = new StandardCurveModel(
								Measures.curveNameForReference(Measures.curveNameForBetweenBatch(entry.getKey())),
								roast.getStartDate(), entry.getValue().getUnit());
						rootModel.setValues(entry.getValue());

						CurveModel model = rootModel;
						Unit preferredUnit = appModel.getPreferences().getPreferredUnit(rootModel.getUnit());

						if (preferredUnit != null) {
							model = new ConverterCurveModel(model, preferredUnit);
						}
						betweenBatchChart.putPrimaryCurveModel(model, color);
					}
					betweenBatchChart.setPrimaryCurveName(
							Measures.curveNameForReference(Measures.curveNameForBetweenBatch("beanTemperature")));
					// The markers at 0, at the lowest temperature and at the log duration follow
					// the log's time axis, from end of roast to start of roast.
					betweenBatchChart.addTimeMarker(0L, m_("End of roast"));

					if (betweenBatchLog.getLowestTemperatureTime() != null) {
						betweenBatchChart.addTimeMarkerAtCenter(betweenBatchLog.getLowestTemperatureTime(),
								m_("Lowest temperature"));
					}
					betweenBatchChart.addTimeMarkerAtBottom(betweenBatchLog.getDuration(), m_("Start of roast"));

					for (RoastingComment comment : betweenBatchLog.getComments()) {
						betweenBatchChart.addComment(comment, SwingUtil.COLOR_COMMENTS, "beanTemperature");
					}
				}

				AnchorPane anchorPane = new AnchorPane();
				anchorPane.getChildren().add(betweenBatchChartPanel);
				AnchorPane.setTopAnchor(betweenBatchChartPanel, 0.0);
				AnchorPane.setRightAnchor(betweenBatchChartPanel, 0.0);
				AnchorPane.setBottomAnchor(betweenBatchChartPanel, 0.0);
				AnchorPane.setLeftAnchor(betweenBatchChartPanel, 0.0);
				// Replaced on every rebuild. addBetweenBatchComment and the other comment methods
				// use this list and betweenBatchChart, so they need a prior call that reached this
				// branch.
				betweenBatchComments = FXCollections.observableArrayList();

				final ListView<RoastingComment> commentsListView = new ListView<>(betweenBatchComments);
				commentsListView.setCellFactory((v) -> {
					return new CommentsPanel.CommentListCell(betweenBatchModel);
				});
				commentsListView.setEditable(true);
				commentsListView.setStyle("-fx-background-color: -fx-color-white");
				commentsListView.getStyleClass().add("custom-list");
				betweenBatchCommentsPane = new ScrollPane(new BorderPane(commentsListView));
				betweenBatchCommentsPane.setId("betweenBatchCommentsPanel");
				betweenBatchCommentsPane.setFitToWidth(true);
				betweenBatchCommentsPane.setFitToHeight(true);
				betweenBatchCommentsPane.setVisible(false);
				betweenBatchCommentsPane.managedProperty().bind(betweenBatchCommentsPane.visibleProperty());
				// The comment overlay starts hidden, is pinned to the top and takes at most a
				// third of the chart height.
				betweenBatchCommentsPane.maxHeightProperty().bind(anchorPane.heightProperty().multiply(0.33));
				anchorPane.getChildren().add(betweenBatchCommentsPane);
				AnchorPane.setTopAnchor(betweenBatchCommentsPane, 0.0);
				AnchorPane.setRightAnchor(betweenBatchCommentsPane, 0.0);
				AnchorPane.setLeftAnchor(betweenBatchCommentsPane, 0.0);
				betweenBatchCommentButton
						.setOnAction((e) -> betweenBatchCommentsPane.setVisible(!betweenBatchCommentsPane.isVisible()));
				betweenBatchCommentButton.visibleProperty()
						.bind(Bindings.createBooleanBinding((() -> !betweenBatchComments.isEmpty()), betweenBatchComments));
				betweenBatchCurvePanel.setCenter(anchorPane);
				rightStatsPanel.setCenter(betweenBatchCurvePanel);

				// Shown until the popover auto-hides once; after that the hint is recorded and not
				// shown again.
				if (!appModel.getHints().contains(AppModel.Hint.BETWEEN_BATCH_RESET) && betweenBatchRestartButton.isVisible()) {
					HintBox hintBox = new HintBox(m_("Restart between batch protocol"),
							m_("Only up to {0} minutes of between batch data can be saved. Use the “Restart” button to start recording from scratch or start a new roast within this time frame.",
									15L));
					hintBox.setFocusTraversable(false);
					PopOver popOver = new PopOver(hintBox);
					popOver.setStyle("-fx-background-color: -fx-color-white;");
					popOver.setArrowLocation(PopOver.ArrowLocation.TOP_RIGHT);

					if (productionPanel.isVisible()) {
						// Moves the popover left by the production panel width while that panel is
						// open.
						popOver.setX(popOver.getX() - productionPanel.getWidth());
					}
					popOver.setOnAutoHide((e) -> appModel.getHints().add(AppModel.Hint.BETWEEN_BATCH_RESET));
					popOver.show(betweenBatchRestartButton);
				}
			} else {
				BetweenBatchPlaceholder betweenBatchPlaceholder = new BetweenBatchPlaceholder();
				betweenBatchPlaceholder.maxWidthProperty().bind(betweenBatchCurvePanel.widthProperty().multiply(0.66));
				betweenBatchCurvePanel.setCenter(betweenBatchPlaceholder);
				rightStatsPanel.setCenter(betweenBatchCurvePanel);
			}
		}
	}

	public void initCommentsPanel(RoastingModel roastingModel) {
		if (!roastingModel.getAppModel().getHints().contains(AppModel.Hint.COMMENTS)) {
			HintBox hintBox = new HintBox(m_("Click anywhere on the chart to add a comment"),
					m_("To add a comment simply click on the chart. The comment will appear at the exact time where you clicked. You can of course change the time if you want!"));
			hintBox.setFocusTraversable(false);
			PopOver popOver = new PopOver(hintBox);
			popOver.setStyle("-fx-background-color: -fx-color-white;");
			popOver.setArrowLocation(PopOver.ArrowLocation.RIGHT_TOP);
			popOver.setTitle("");
			popOver.setOnAutoHide((e) -> roastingModel.getAppModel().getHints().add(AppModel.Hint.COMMENTS));
			popOver.show(commentConfigurationButton);
		}
	}

	/**
	 * Needs the between-batch chart built by setStartPanelReference; before that,
	 * betweenBatchChart and betweenBatchComments are null.
	 */
	public void addBetweenBatchComment(RoastingComment comment) {
		betweenBatchChart.addComment(comment, "beanTemperature");
		betweenBatchComments.add(comment);
	}

	public void updateBetweenBatchComment(RoastingComment comment) {
		betweenBatchChart.updateComment(comment);
	}

	public void removeBetweenBatchComment(RoastingComment comment) {
		betweenBatchChart.removeComment(comment, "beanTemperature");
		betweenBatchComments.remove(comment);
		// Hides the overlay once the last comment is removed.
		betweenBatchCommentsPane.setVisible(!betweenBatchComments.isEmpty());
	}

	/**
	 * Deferred to the JavaFX Application Thread with Platform.runLater, so every UI change happens
	 * there, whatever thread reports the change.
	 */
	@Override
	public void settingsChanged(final AppModel appModel) {
		Platform.runLater(() -> {
			populateStatusPanel(appModel);
			for (MeasureEditor weightField : weightFields.values()) {
				weightField.setUnit(appModel.getPreferences().getWeightUnit());
			}
			totalWeightField.setUnit(appModel.getPreferences().getWeightUnit());

			Profile profile = appModel.getSelectedProfile();
			Machine machine = appModel.getSelectedMachine();
			
			// The profile's batch size takes precedence over machine capacity. With neither, the
			// entered weight is kept.
			if (profile != null && profile.getBatchSize() != null) {
				setStartWeight(profile.getBatchSize().toUnit(appModel.getPreferences().getWeightUnit()).getAmount());
			} else if (machine != null && machine.getCapacity() != null) {
				setStartWeight(machine.getCapacity().toUnit(appModel.getPreferences().getWeightUnit()).getAmount());
			}
			
			if (appModel.getSelectedMachine() != null && appModel.getSelectedMachine().getChannels() != null
					&& appModel.getSelectedMachine().getChannels().length > 0) {
				// Removes the warning added by showMachineErrorPanel once the machine has
				// channels. Removing a null panel changes nothing.
				messagePanel.getChildren().remove(machineErrorPanel);
			}

			updateLotLabels(appModel);
			setStartPanelReference(appModel.getSelectedProfile(), appModel);

			boolean airflowControlVisible = appModel.isChannelActive("airflowControl")
					|| appModel.isChannelActive("drumPressureControl");
			boolean speedControlVisible = appModel.isChannelActive("drumSpeedControl");
			gasControl.setVisible(appModel.isChannelActive("gasControl"));
			airflowControl.setVisible(airflowControlVisible);
			speedControl.setVisible(speedControlVisible);
			// A hidden airflow or speed slider frees its row. The remaining slider spans both
			// rows, and speed moves up to row 0 when airflow is hidden.
			GridPane.setRowSpan(airflowControl, speedControlVisible ? 1 : 2);
			GridPane.setRowIndex(speedControl, airflowControlVisible ? 1 : 0);
			GridPane.setRowSpan(speedControl, airflowControlVisible ? 1 : 2);

			gasControl.initButtons();
			airflowControl.initButtons();
			speedControl.initButtons();
			
			Class<? extends MeasurementSourceFactory> autoStartSourceFactory = null; 
			
			// Auto-start is active only when enabled in preferences and some active channel's
			// source supports it.
			if (appModel.getPreferences().isAutoStartEnabled()) {
				autoStartSourceFactory = getAutoStartSourceFactory(appModel); 
			}
			
			if (autoStartSourceFactory != null) {
				autoStartSourceFactoryProperty.set(autoStartSourceFactory);
				autoStartReadyIcon.setVisible(true);
				autoStartReadyIcon.setManaged(true);
				
				// The icon follows readiness; the binding is removed again when auto-start is off.
				autoStartReadyIcon.graphicProperty().bind(Bindings.createObjectBinding(() -> {
					if (autoStartReadyProperty.get()) {
						return new ImageView(JavaFxUtil.ICON_SUCCESS_GREEN);
					} else {
						return new ImageView(JavaFxUtil.ICON_WARNING_ORANGE);
					}
				}, autoStartReadyProperty));
				
				if (profileSelect.valueProperty().get() == null) {
					profileSelect.getEditor().getStyleClass().add("combo-box--autostart-icon");
					profileSelect.getStyleClass().add("combo-box--autostart-highlight");
				}
				
				for (ComboBox<Lot> lotCombo : lotCombos) {
					if (lotCombo.valueProperty().get() == null) {
						lotCombo.getEditor().getStyleClass().add("combo-box--autostart-icon");
						lotCombo.getStyleClass().add("combo-box--autostart-highlight");
					}
				}
			} else {
				autoStartSourceFactoryProperty.set(null);
				autoStartReadyIcon.setVisible(false);
				autoStartReadyIcon.setManaged(false);
				autoStartReadyIcon.graphicProperty().unbind();
				profileSelect.getEditor().getStyleClass().removeAll("combo-box--autostart-icon");
				profileSelect.getStyleClass().removeAll("combo-box--autostart-highlight");
				
				for (ComboBox<Lot> lotCombo : lotCombos) {
					lotCombo.getEditor().getStyleClass().removeAll("combo-box--autostart-icon");
					lotCombo.getStyleClass().removeAll("combo-box--autostart-highlight");
				}
			}
		});
	}

	/**
	 * Replaces any existing message box with the same text, so each message appears once, at the
	 * bottom. Style classes are reset, so the box carries only "info-message" and the given class.
	 */
	public MessageBox showMessagePanel(String message, String styleClass, Button button) {
		Iterator<Node> it = messagePanel.getChildren().iterator();
		while (it.hasNext()) {
			Node node = it.next();
			if (! (node instanceof MessageBox)) {
				continue;
			}
			MessageBox messageBox = (MessageBox) node;

			if (messageBox.getText().equals(message)) {
				it.remove();
			}
		}
		MessageBox messageBox = new MessageBox();
		messageBox.getStyleClass().clear();
		messageBox.getStyleClass().add("info-message");
		messageBox.getStyleClass().add(styleClass);
		messageBox.setText(message);

		if (button != null) {
			Region spacer = new Region();
			spacer.setMinWidth(10.0);
			spacer.setMaxWidth(Double.MAX_VALUE);
			HBox.setHgrow(spacer, Priority.ALWAYS);
			// NEGATIVE_INFINITY is Region.USE_PREF_SIZE, so the button never shrinks below its
			// preferred width. The spacer pushes it to the right edge.
			button.setMinWidth(Double.NEGATIVE_INFINITY);
			messageBox.getChildren().add(spacer);
			messageBox.getChildren().add(button);
		}
		messagePanel.getChildren().add(messageBox);
		return messageBox;
	}
	
	public void removeMessagePanel(Pane messageBox) {
		messagePanel.getChildren().remove(messageBox);
	}

	public void showMachineErrorPanel(EventHandler<ActionEvent> handler) {
		Button button = new Button(m_("Select machine"));
		button.setOnAction(handler);
		// Kept so settingsChanged can remove this box once a machine with channels is selected.
		machineErrorPanel = showMessagePanel(
				m_("Before starting to roast you have to select a machine in the preferences!"),
				"info-message--warning", button);
	}

	public SimpleBooleanProperty autoStartReadyProperty() {
		return autoStartReadyProperty;
	}

	public SimpleObjectProperty<Class<? extends MeasurementSourceFactory>> autoStartSourceFactoryProperty() {
		return autoStartSourceFactoryProperty;
	}

	public ToggleSwitch getSmartPredictionsSwitchToggle() {
		return smartPredictionsSwitchToggle;
	}

	public HBox getSmartPredictionsSwitchPanel() {
		return smartPredictionsSwitchPanel;
	}

	public Button getTrackingButton() {
		return trackingButton;
	}

	public Label getTrackingLabel() {
		return trackingLabel;
	}
}
