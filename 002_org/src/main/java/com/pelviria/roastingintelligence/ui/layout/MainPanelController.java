/*
 * Drives the main JavaFX window: the FXML loader injects the scene nodes, initialize wires
 * bindings, animations and list listeners once, and the public populate and set methods called
 * from outside then fill the start panel, production and task lists, channel status column and
 * reference preview. The start panel is rebuilt for each selected profile by populateStartPanel,
 * which fills components, lotLabels, lotCombos, lotSearches and weightFields together;
 * getLotComponents, resetLots, setSelectedScheduled and distributeWeightToComponents then pair
 * these collections by index. Weight typed into totalWeightField is split by
 * distributeWeightToComponents into read-only per-component editors. The sliding side panel is
 * moved by slide and toggleSlidingPanel, which read compositeAnimation to tell whether a slide is
 * running and in which direction. settingsChanged repeats much of this setup on the FX thread
 * whenever preferences change.
 */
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
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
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
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.util.Duration;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.SystemUtils;
import org.controlsfx.control.PopOver;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.BetweenBatchModel;
import org.pelviria.roastingintelligence.RoastingIntelligenceApp;
import org.pelviria.roastingintelligence.RoastingModel;
import org.pelviria.roastingintelligence.listener.MessageListener;
import org.pelviria.roastingintelligence.listener.SettingsListener;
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
    /**
     * Always the first entry of the worker combo built by populateWorkerSelection; public so
     * callers can tell this entry apart from a real worker name.
     */
    public static final String CURRENT_USER_SELECTION = m_("Default (Current user)");
    /**
     * Chosen once at class load from the operating system and used only in the production list
     * tooltip text.
     */
    private static final String SHORTCUT_CLICK = SystemUtils.IS_OS_MAC ? m_("Cmd+Click") : m_("Ctrl+Click");

    /**
     * CPAD is the top padding of centerPanel and also the left padding that a closing slide
     * shrinks back to; CPADB is the bottom padding. Every Insets created by slide keeps these two
     * and changes only the left side.
     */
    private static final double CPAD = 30;
    private static final double CPADB = 10;

    /**
     * numberFormat uses the default locale as created; percentageFormat is set up in the
     * constructor and formats component shares in the start panel.
     */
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
    private GridPane bottomPanel;
    @FXML
    private Button commentsSideMenuButton;
    @FXML
    private Button productionSideMenuButton;
    @FXML
    private Button tasksSideMenuButton;
    @FXML
    private Label tasksTodoTag;

    /**
     * Created in setStartPanelReference only when the between batch chart is built, so it stays
     * null until then; removeBetweenBatchComment reads it.
     */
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
    /**
     * The content last shown in slidingPanel through switchPanel; toggleSlidingPanel compares it
     * by identity to decide whether content must change.
     */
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
    private HBox smartPredictionsSwitchPanel;
    @FXML
    private ToggleSwitch smartPredictionsSwitchToggle;

    /**
     * Built only in setStartPanelReference when the between batch protocol is enabled and a
     * between batch model exists; the add, update and remove comment methods rely on it being set.
     */
    private CurveChart betweenBatchChart;
    /**
     * Must be set before setStartPanelReference runs to be attached to the between batch chart
     * viewer, because the handler is added only while the chart is built.
     */
    private PopOverHandler<CommentPopup> betweenBatchChartHandler;

    /**
     * The MessageBox returned by showMachineErrorPanel, kept so settingsChanged can remove it once
     * a machine with channels is selected.
     */
    private Pane machineErrorPanel;

    /**
     * The slide currently running or last run; its first child is openAnimation or closeAnimation,
     * and that identity is how isSlidingIn, isSlidingOut and slide tell the direction. Null before
     * the first slide.
     */
    private ParallelTransition compositeAnimation;
    private TranslateTransition openAnimation;
    private TranslateTransition closeAnimation;
    private RotateTransition syncAnimation;

    private MessageListener messageListener;

    /**
     * Set by setConnected and setDisconnected; the start buttons stay enabled by the connection
     * rule if either this or connectedOverrideProperty is true.
     */
    private final BooleanProperty connectedProperty = new SimpleBooleanProperty();
    private final BooleanProperty connectedOverrideProperty = new SimpleBooleanProperty();

    private final StringProperty lastSyncedProperty = new SimpleStringProperty();
    private final StringProperty userInfo = new SimpleStringProperty();

    /**
     * Last connection text, kept so setSourceStatusValue can append a live reading below it.
     */
    private String statusText;

    /**
     * Holds Roast and Scheduled entries together; the production ListView shows
     * filteredProductionList, whose predicate toggleProductionList sets.
     */
    private final ObservableList<Object> observableProductionList = FXCollections.observableArrayList();
    private final FilteredList<Object> filteredProductionList = new FilteredList<>(observableProductionList);
    private final ObservableList<WorkerTask> observableTasksList = FXCollections.observableArrayList();
    private final FilteredList<WorkerTask> filteredTasksList = new FilteredList<>(observableTasksList);

    /**
     * Updated by the selection listener in initialize; starts at a count of zero.
     */
    private final StringProperty numSelected = new SimpleStringProperty(m_("{0} selected", 0));

    /**
     * Replaced by a new list each time the between batch chart is built, so earlier comment lists
     * are dropped with the old chart.
     */
    private ObservableList<RoastingComment> betweenBatchComments;

    private ComboBoxSearch<Profile> profileSearch;

    /**
     * These collections are cleared and refilled together by populateStartPanel; entry i of
     * components, lotCombos and the weightFields iteration belong to the same start panel row.
     */
    private final List<BlendComponent> components = new ArrayList<>();
    private final List<Label> lotLabels = new ArrayList<>();
    private final List<ComboBox<Lot>> lotCombos = new ArrayList<>();
    /**
     * One LotSearch per combo, looked up by the combo itself in resetLots.
     */
    private final Map<ComboBox<Lot>, LotSearch> lotSearches = new LinkedHashMap<>();
    /**
     * LinkedHashMap keeps insertion order, which is component order; distributeWeightToComponents
     * pairs the computed weights with these editors by iteration position, so that order matters.
     */
    private final Map<BlendComponent, MeasureEditor> weightFields = new LinkedHashMap<>();
    /**
     * Keyed by channel name so updateStatusPanels can find the label for each measured channel;
     * rebuilt by populateStatusPanel.
     */
    private final Map<String, ChannelStatusLabel> channelStatusPanels = new LinkedHashMap<>();
    /**
     * One editor reused across rebuilds; populateStartPanel moves it to a new grid cell each time
     * rather than creating a new one.
     */
    private final MeasureEditor totalWeightField = new MeasureEditor();
    /**
     * Placeholder that is always false until populateStartPanel replaces it with a capacity check;
     * bindings made afterwards use the replacement.
     */
    private BooleanBinding totalWeightInvalidBinding =
        Bindings.createBooleanBinding(() -> false, totalWeightField.getInput().textProperty());

    /**
     * The percent format shows at most two fraction digits, so for example 0.33333 formats as
     * 33.33% in an English-style locale.
     */
    public MainPanelController() {
        numberFormat = NumberFormat.getNumberInstance();
        percentageFormat = NumberFormat.getPercentInstance();
        percentageFormat.setMaximumFractionDigits(2);
    }

    /**
     * Called by the FXML loader after injection; sets up bindings and listeners that need to exist
     * only once, while the per-profile content comes later from populateStartPanel and
     * setStartPanelReference.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // dynamic padding for messages
        messagePanel.paddingProperty().bind(Bindings.createObjectBinding(() ->
                messagePanel.getChildren().stream().anyMatch(Node::isVisible) ? new Insets(0, 0, 20, 0) : new Insets(0),
                messagePanel.getChildren()));

        // Wraps profileSelect with search behaviour; callers reach it through getProfileSearch.
        profileSearch = new ComboBoxSearch<>(profileSelect);

        // Component weights are recalculated only when the total field loses focus or Enter is
        // released, not on every keystroke.
        totalWeightField.getInput().focusedProperty().addListener((observable, wasFocused, isFocused) -> {
            if (!isFocused)
                distributeWeightToComponents();
        });
        totalWeightField.setOnKeyReleased(event -> {
            if (KeyCode.ENTER.equals(event.getCode()))
                distributeWeightToComponents();
        });

        // padding of the centerPanel so the panel appears to shrink to the right
        centerPanel.setPadding(new Insets(CPAD, 0, CPADB, 0));

        // panel slide out animation
        openAnimation = new TranslateTransition(new Duration(300), slidingPanel);
        // The open slide always ends at X 0, fully shown; the close target depends on the panel's
        // current width, so slide sets it on every close.
        openAnimation.setToX(0);
        closeAnimation = new TranslateTransition(openAnimation.getDuration(), slidingPanel);

        // continuous clockwise rotation of the sync icon
        syncAnimation = new RotateTransition(Duration.millis(3500), syncIcon);
        // Runs until stopped; other code starts and stops it through getSyncAnimation.
        syncAnimation.setCycleCount(RotateTransition.INDEFINITE);
        syncAnimation.setByAngle(360);

        // Any status other than SUCCESS or WARNING reads as not synced.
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

        // Counts come from the full observableProductionList, not the filtered one, so the three
        // toggle labels keep showing totals whichever filter is selected.
        toggleButtonAll.textProperty().bind(Bindings.createStringBinding(
                () -> observableProductionList.size() + " " + m_("Total"), observableProductionList));
        toggleButtonRoasted.textProperty().bind(Bindings.createStringBinding(
                () -> observableProductionList.stream().filter(e -> e instanceof Roast).count() + " "
                        + m_("Roasted"), observableProductionList));
        toggleButtonScheduled.textProperty().bind(Bindings.createStringBinding(
                () -> observableProductionList.stream().filter(e -> e instanceof Scheduled).count() + " "
                        + m_("Remaining"), observableProductionList));

        // Starts disabled and is re-enabled by the selection listener once at least one entry is
        // selected.
        bulkPrintButton.setDisable(true);
        // printer
        bulkPrintButton.setGraphic(Svgs.createSvgPath("M17 8V4H7V8H4V15H7V20H17V15H20V8H17ZM15 6V8H9V6H15ZM15 18H9V13H15V18ZM18 11H17V10H18V11Z"));
        // The bulk actions show only while the Roasted filter is selected, which is also the only
        // filter that allows multiple selection; managed follows visible so the hidden panel takes
        // no space.
        bulkActionPanel.managedProperty().bind(bulkActionPanel.visibleProperty());
        bulkActionPanel.visibleProperty().bind(toggleButtonRoasted.selectedProperty());

        // Four hint lines; the first one uses the shortcut label picked for the current operating
        // system.
        Tooltip tooltip = new Tooltip(
                String.format("• %s: %s\n", SHORTCUT_CLICK, m_("Select/deselect a single entry"))
                        + String.format("• %s: %s\n", m_("Shift+Up/Down"), m_("Select multiple adjacent entries"))
                        + String.format("• %s: %s\n", m_("Double-click"), m_("Edit an entry"))
                        + String.format("• %s", m_("Click the dots (...) for more options")));
        // Kept open for 30 seconds so the four hint lines can be read.
        tooltip.setShowDuration(Duration.seconds(30));
        productionListHintsLabel.setTooltip(tooltip);
        productionList.setItems(filteredProductionList);
        // Recounts the selected indices on every change; selecting three entries, for example,
        // sets the text to 3 selected and enables the print button, while zero disables it again.
        productionList.getSelectionModel().getSelectedItems().addListener((ListChangeListener.Change<? extends Object>
                                                                                   c) -> {
            int selectionSize = productionList.getSelectionModel().getSelectedIndices().size();
            numSelected.set(m_("{0} selected", selectionSize));
            bulkPrintButton.setDisable(selectionSize == 0);
        });

        // The tasks button is hidden by default and shown by populateTasksPanel once tasks arrive;
        // managed follows visible so it takes no space while hidden.
        tasksSideMenuButton.managedProperty().bind(tasksSideMenuButton.visibleProperty());
        tasksSlidingPanel.getListView().setItems(filteredTasksList);
        observableTasksList.addListener((ListChangeListener.Change<? extends WorkerTask> c) -> {
            toggleButtonTasksAll.setText(observableTasksList.size() + " " + m_("Total"));
            toggleButtonTasksCompleted.setText(observableTasksList.stream().filter(e -> e.isCompleted()).count()
                    + " " + m_("Completed"));
            long todoCount = observableTasksList.stream().filter(e -> e.isPending()).count();
            toggleButtonTasksPending.setText(todoCount + " " + m_("Pending"));
            tasksTodoTag.setText(String.valueOf(todoCount));
            tasksTodoTag.setVisible(todoCount > 0);
        });

        // zoom button animation
        ScaleTransition buttonAnimation = new ScaleTransition(Duration.millis(300), primaryButton);
        // Stopping first lets a new hover retarget the running transition; with no from value set,
        // playFromStart scales from the current size, so a quick exit shrinks smoothly from
        // wherever the grow had reached.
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

        // Managed follows visible so hidden buttons leave no gap in the layout.
        primaryButton.managedProperty().bind(primaryButton.visibleProperty());
        secondaryButton.managedProperty().bind(secondaryButton.visibleProperty());

        // Restart is enabled only while the between batch timer is visible, which
        // showBetweenBatchTimer sets at the end of its animation.
        betweenBatchRestartButton.disableProperty().bind(betweenBatchTimerLabel.visibleProperty().not());

        // Fires on every translate step of a slide. At -300 or below, the same threshold
        // isSlidingPanelOut uses, the panel counts as hidden and every highlight is removed;
        // otherwise the button for the visible content is highlighted once, and the contains
        // checks keep the style class from being added twice.
        slidingPanel.translateXProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue.doubleValue() <= -300) {
                // sliding panel hides, no circle
                productionSideMenuButton.getStyleClass().remove("sidemenu-button--selected");
                commentsSideMenuButton.getStyleClass().remove("sidemenu-button--selected");
                tasksSideMenuButton.getStyleClass().remove("sidemenu-button--selected");
            } else if (productionPanel.isVisible() && !productionSideMenuButton.getStyleClass().contains(
                    "sidemenu-button--selected")) {
                // production panel shows, circle the production
                productionSideMenuButton.getStyleClass().add("sidemenu-button--selected");
            } else if (tasksSlidingPanel.isVisible() && !tasksSideMenuButton.getStyleClass().contains(
                    "sidemenu-button--selected")) {
                // sliding panel shows, circle the tasks
                tasksSideMenuButton.getStyleClass().add("sidemenu-button--selected");
            } else if (commentsSlidingPanel.isVisible() && !commentsSideMenuButton.getStyleClass().contains(
                    "sidemenu-button--selected")) {
                // sliding panel shows, circle the comments
                commentsSideMenuButton.getStyleClass().add("sidemenu-button--selected");
            }
        });

        // set icons for controls tabs
        profilePane.getTabs().get(0).setGraphic(new ImageView(JavaFxUtil.ICON_VALUES));
        // Expects at least two tabs; the first gets the values icon and the second the profile
        // icon.
        profilePane.getTabs().get(1).setGraphic(new ImageView(JavaFxUtil.ICON_PROFILE));

        // Hands the control panel, right panel and the three sliders to the toggle bar so it can
        // manage them together.
        controlToggleBar.init(controlPanel, rightPanel, gasControl, airflowControl, speedControl);

        // The switch text, status dot and status label all derive from the switch's on state, and
        // the dot and label are visible only while the switch itself is visible.
        replaySwitch.managedProperty().bind(replaySwitch.visibleProperty());
        replaySwitch.textProperty().bind(Bindings.createStringBinding(
                () -> replaySwitch.isOn() ? m_("Replay on") : m_("Replay off"), replaySwitch.onProperty()));
        replayStatusDot.visibleProperty().bind(replaySwitch.visibleProperty());
        replayStatusDot.statusProperty().bind(Bindings.createObjectBinding(
                () -> replaySwitch.isOn() ? StatusDot.Status.ON : StatusDot.Status.OFF, replaySwitch.onProperty()));
        replayStatusLabel.visibleProperty().bind(replaySwitch.visibleProperty());
        replayStatusLabel.textProperty().bind(Bindings.createStringBinding(
                () -> replaySwitch.isOn() ? m_("Replay on") : m_("Replay off"), replaySwitch.onProperty()));

        // Managed follows visible so hidden timer parts collapse instead of leaving empty space.
        timerPanel.managedProperty().bind(timerPanel.visibleProperty());
        timerLabel.managedProperty().bind(timerLabel.visibleProperty());
        secondaryTimerLabel.managedProperty().bind(secondaryTimerLabel.visibleProperty());
        percentageLabel.managedProperty().bind(percentageLabel.visibleProperty());

        JavaFxUtil.configureTooltips(slidingPanel);

        // Every Button anywhere under userPane gets the switch icon.
        JavaFxUtil
                .newRecursiveChildrenStream(userPane, Button.class)
                .forEach(b -> b.setGraphic(new ImageView(JavaFxUtil.ICON_SWITCH)));
    }

    @FXML
    protected void showHomepage(ActionEvent event) {
        // Opens a fixed homepage through the application's showDocument call.
        RoastingIntelligenceApp.showDocument("https://app-homepage.example");
    }

    /**
     * Counts a partly shown panel as out; at translateX -150 during a slide this returns true, at
     * -300 it returns false.
     */
    public boolean isSlidingPanelOut() {
        return slidingPanel.getTranslateX() > -300;
    }

    /**
     * Reads the direction of the last started slide, so it stays true after a close has finished
     * until the next slide starts.
     */
    public boolean isSlidingIn() {
        return compositeAnimation != null && compositeAnimation.getChildren().stream().findFirst()
                .get() == closeAnimation;
    }

    public boolean isSlidingOut() {
        return compositeAnimation != null && compositeAnimation.getChildren().stream().findFirst()
                .get() == openAnimation;
    }

    /**
     * Each call reverses the last direction: if the last slide opened, this one closes, otherwise
     * it opens, so the very first call opens. A running slide is stopped first so two slides never
     * move the panel at once. frame is 10 ms, so with the 300 ms slide cycles is 30, and a 300 px
     * wide panel gives paddingDiff 10 px per frame.
     */
    public void slide(EventHandler<ActionEvent> onFinishHandler) {
        if (compositeAnimation != null)
            compositeAnimation.stop();

        final double frame = 10;
        final int cycles = (int) (openAnimation.getDuration().toMillis() / frame);
        final double paddingDiff = slidingPanel.getWidth() / cycles;

        if (compositeAnimation != null && compositeAnimation.getChildren().stream().findFirst()
                .get() == openAnimation) {
            // roll to left
            closeAnimation.setToX(-slidingPanel.getWidth());
            compositeAnimation = new ParallelTransition(closeAnimation);

            // Only when centerPanel was widened does the left padding shrink back toward CPAD;
            // with paddingLeft 330, CPAD 30 and paddingDiff 10 the timeline runs 30 cycles and
            // ends at 30.
            double paddingLeft = centerPanel.getPadding().getLeft();
            if (paddingLeft > CPAD) {
                Timeline growAnimation = new Timeline(
                        new KeyFrame(new Duration(frame), event -> centerPanel
                                .setPadding(new Insets(CPAD, 0, CPADB, centerPanel.getPadding().getLeft() - paddingDiff)))
                );
                growAnimation.setCycleCount((int) ((paddingLeft - CPAD) / paddingDiff));
                compositeAnimation.getChildren().add(growAnimation);
            }
        } else {
            // roll to right
            compositeAnimation = new ParallelTransition(openAnimation);

            // Padding grows only while the start panel is the center content and the left padding
            // is below 310; with width 300, paddingLeft 30 and paddingDiff 10 the timeline runs
            // (300 - 30 + 30) / 10 = 30 cycles and ends at 330, that is width plus CPAD, so the
            // center content moves out from under the opened panel.
            double paddingLeft = centerPanel.getPadding().getLeft();
            if (centerPanel.getCenter() == startPanel &&
                    paddingLeft < 310) {
                Timeline shrinkAnimation = new Timeline(
                        new KeyFrame(new Duration(frame), event -> centerPanel
                                .setPadding(new Insets(CPAD, 0, CPADB, centerPanel.getPadding().getLeft() + paddingDiff)))
                );
                shrinkAnimation.setCycleCount(
                        (int) ((slidingPanel.getWidth() - paddingLeft + CPAD) / paddingDiff));
                compositeAnimation.getChildren().add(shrinkAnimation);
            }
            // Opening the panel also closes the user pane if the worker selector is showing, using
            // the same swap as toggleUserPane.
            if (workerSelect.getParent().isVisible())
                toggleUserPane();
        }

        // Each call replaces the finish handler; passing null leaves none.
        compositeAnimation.setOnFinished(onFinishHandler);
        compositeAnimation.play();
    }

    public void switchPanel(Parent switchedPanel) {
        // Only the requested child stays visible; the others remain in the stack but hidden.
        slidingPanel.getChildren().stream().forEach(c -> c.setVisible(c == switchedPanel));
        currentPanel = switchedPanel;
    }

    /**
     * Four cases, checked in order. Another panel requested while the current one is closing: the
     * close's finish handler is replaced so the toggle runs again once it ends. Another panel
     * while open or opening: close, switch content on finish, then open. Another panel while
     * closed: switch first, then open. Same panel: just reverse the slide.
     */
    public void toggleSlidingPanel(Parent switchedPanel) {
        if (currentPanel != switchedPanel && isSlidingPanelOut() && isSlidingIn()) {
            // open other panel once this has finished sliding in
            compositeAnimation.setOnFinished(event -> toggleSlidingPanel(switchedPanel));
        } else if (currentPanel != switchedPanel && isSlidingPanelOut() && !isSlidingIn()) {
            // slide in, switch content and then slide out
            slide(event -> {
                switchPanel(switchedPanel);
                slide(null);
            });
        } else if (currentPanel != switchedPanel) {
            // slide out non-active panel
            switchPanel(switchedPanel);
            slide(null);
        } else {
            // sliding currently active panel
            slide(null);
        }
    }

    @FXML
    protected void toggleProductionPanel(ActionEvent e) {
        // Routes by the clicked button; any source other than the comments or tasks button opens
        // the production panel.
        if (e.getSource() == commentsSideMenuButton)
            toggleSlidingPanel(commentsSlidingPanel);
        else if (e.getSource() == tasksSideMenuButton)
            toggleSlidingPanel(tasksSlidingPanel);
        else
            toggleSlidingPanel(productionPanel);
    }

    @FXML
    protected void toggleProductionList(ActionEvent event) {
        productionList.setDisable(true);
        if (toggleButtonRoasted.isSelected()) {
            productionList.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
            filteredProductionList.setPredicate(e -> e instanceof Roast);
        } else if (toggleButtonScheduled.isSelected()) {
            productionList.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
            filteredProductionList.setPredicate(e -> e instanceof Scheduled);
        } else {
            productionList.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
            filteredProductionList.setPredicate(null);
        }
        productionList.setDisable(false);
    }

    @FXML
    protected void toggleTasksList() {
        // The selected toggle picks the predicate; a null predicate shows all tasks.
        if (toggleButtonTasksCompleted.isSelected()) {
            filteredTasksList.setPredicate(t -> t.isCompleted());
        } else if (toggleButtonTasksPending.isSelected()) {
            filteredTasksList.setPredicate(t -> t.isPending());
        } else {
            filteredTasksList.setPredicate(null);
        }
    }

    @FXML
    protected void toggleUserPane() {
        // Flips every child's visibility; when one child is shown and the other hidden this swaps
        // which of them is on screen.
        userPane.getChildren().stream().forEach(c -> c.setVisible(!c.isVisible()));
    }

    public void requestFocus() {
        // Focus goes to the shared total weight editor; populateStartPanel calls this as its last
        // step.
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

    /**
     * Returns the column that populateStatusPanel clears and refills with channel labels.
     */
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

    /**
     * Returns the unfiltered backing list; changing it updates the task counters and the filtered
     * view shown in the tasks panel.
     */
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

    /**
     * Also drives syncLabel's text through the binding made in initialize.
     */
    public void setSyncStatus(StatusDot.Status syncStatus) {
        syncDot.setStatus(syncStatus);
    }

    public Button getSyncButton() {
        return syncButton;
    }

    /**
     * The returned animation repeats indefinitely; callers are expected to start and stop it
     * themselves.
     */
    public Animation getSyncAnimation() {
        return syncAnimation;
    }

    public HBox getTimerPanel() {
        return timerPanel;
    }

    /**
     * Over 500 ms the timer panel shrinks to 0.8, moves from an immediate X offset of 120 to a
     * tenth of its width and fades the main timer to half opacity; with a width of 400 it ends at
     * X 40. The between batch label takes layout space at once but becomes visible only when the
     * transition finishes.
     */
    public void showBetweenBatchTimer(long initialTime) {
        Duration duration = Duration.millis(500);
        ScaleTransition shrinkTransition = new ScaleTransition(duration, timerPanel);
        shrinkTransition.setToX(0.8);
        shrinkTransition.setToY(0.8);

        betweenBatchTimerLabel.setTime(initialTime);
        betweenBatchTimerLabel.setManaged(true);
        timerPanel.setTranslateX(120);
        TranslateTransition shiftTransition = new TranslateTransition(duration, timerPanel);
        shiftTransition.setToX(0.1 * timerPanel.getWidth());

        FadeTransition fadeTransition = new FadeTransition(duration, timerLabel);
        fadeTransition.setToValue(0.5);

        ParallelTransition parallelTransition = new ParallelTransition(shrinkTransition, shiftTransition,
                fadeTransition);
        parallelTransition.setOnFinished(event -> betweenBatchTimerLabel.setVisible(true));
        parallelTransition.play();
    }

    /**
     * Reverses everything showBetweenBatchTimer changed, directly and without animation, and
     * resets the between batch time to zero.
     */
    public void hideBetweenBatchTimer() {
        betweenBatchTimerLabel.setVisible(false);
        betweenBatchTimerLabel.setManaged(false);
        betweenBatchTimerLabel.setTime(0);

        timerPanel.setScaleX(1.0);
        timerPanel.setScaleY(1.0);
        timerPanel.setTranslateX(0);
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

    public Lot[] getSelectedLots() {
        // One slot per combo in row order; a combo with no selection yields null in its slot.
        Lot[] lots = new Lot[lotCombos.size()];
        for (int i = 0; i < lotCombos.size(); i++) {
            final ComboBox<Lot> lotCombo = lotCombos.get(i);
            lots[i] = lotCombo.getValue();
        }
        return lots;
    }

    /**
     * Combos without a selection are skipped; a lot's share is the component percentage at the
     * same index, or one when there is no component, as in the single combo row built without a
     * profile. The combo listeners clear duplicates, so each lot appears at most once, and the
     * LinkedHashMap keeps row order.
     */
    public Map<Lot, BigDecimal> getLotComponents() {
        final LinkedHashMap<Lot, BigDecimal> lotComponents = new LinkedHashMap<>();
        for (int i = 0; i < lotCombos.size(); i++) {
            final ComboBox<Lot> lotCombo = lotCombos.get(i);
            final Lot lot = lotCombo.getValue();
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
        // Redistributes right away, so component editors always follow a programmatic change of
        // the total.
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

    /**
     * The text is kept in statusText so later readings can be shown below it.
     */
    public void setConnected(String text) {
        statusText = text;
        connectedProperty.set(true);
        sourceStatusDot.setStatus(StatusDot.Status.SUCCESS);
        sourceStatusLabel.setText(statusText);
    }

    public void setDisconnected() {
        statusText = m_("No sources connected");
        connectedProperty.set(false);
        sourceStatusDot.setStatus(StatusDot.Status.ERROR);
        sourceStatusLabel.setText(statusText);
    }

    /**
     * Shows one decimal after the stored text on a new line, for example an amount of 201.37 is
     * shown as 201.4 followed by the unit text.
     */
    public void setSourceStatusValue(Measure value) {
        sourceStatusLabel.setText(statusText + "\n" + String.format(" %.1f %s", value.getAmount(), m_(value.getUnit())));
    }

    /**
     * When true the start buttons can be enabled even without a connected source; see
     * bindStartButton.
     */
    public boolean isConnectedOveride() {
        return connectedOverrideProperty.get();
    }

    public void setConnectedOveride(boolean connectedOveride) {
        connectedOverrideProperty.set(connectedOveride);
    }

    /**
     * Falls back to one, meaning the whole weight, when there is no component at that index.
     */
    private BigDecimal getRoastPercentage(int index) {
        return components.size() > index ? components.get(index).getPercentage() : BigDecimal.ONE;
    }

    /**
     * Does nothing while the total is empty or there are no per-component editors, which is the
     * single origin layout. The total is rounded to three decimals half-even, so 12.34567 becomes
     * 12.346, then MathUtil.distribute splits it by the percentages in row order. Each resulting
     * weight is written to the editor at the same iteration position, so this relies on distribute
     * returning one weight per percentage.
     */
    private void distributeWeightToComponents() {
        if (totalWeightField.getValue() == null || weightFields.isEmpty())
            return;

        BigDecimal totalWeight = BigDecimal.valueOf(totalWeightField.getValue().doubleValue());
        totalWeight = totalWeight.setScale(3, BigDecimal.ROUND_HALF_EVEN);

        final BigDecimal[] percentages = new BigDecimal[weightFields.size()];
        for (int i = 0; i < weightFields.size(); i++) {
            percentages[i] = getRoastPercentage(i);
        }

        final Iterator<MeasureEditor> it = weightFields.values().iterator();
        final BigDecimal[] weights = MathUtil.distribute(totalWeight, percentages);
        for (BigDecimal weight : weights) {
            it.next().setValue(weight.doubleValue());
        }
    }

    public void populateWorkerSelection(Collection<String> workers, String currentWorker) {
        // Closes the user pane if the selector is open, so the refreshed list is not swapped while
        // being shown.
        if (workerSelect.getParent().isVisible())
            toggleUserPane();

        // The default entry is always first, followed by the given workers in collection order.
        ObservableList<String> items = FXCollections.observableArrayList();
        items.add(CURRENT_USER_SELECTION);
        items.addAll(workers);
        workerSelect.setItems(items);
        workerSelect.getSelectionModel().select(currentWorker);
    }

    /**
     * Replaces only the Scheduled entries and keeps the roasts. Scheduled items that are done are
     * dropped, except the one whose id matches the state's current scheduled entry, and new
     * entries go to the end; the final call reapplies the active filter and selection mode.
     */
    public void populateProductionPanel(Collection<Scheduled> scheduledRoasts, JavaFxApplicationState state) {
        observableProductionList.removeIf(e -> e instanceof Scheduled);
        scheduledRoasts.stream()
                .filter(e -> !e.isDone() || e.getId().equals(state.getScheduled()))
                .forEach(e -> observableProductionList.add(e));
        toggleProductionList(null);
    }

    public void populateProductionPanel(Collection<Roast> roasts) {
        // Only the Roast entries are replaced. A roast is kept if it started at or after today's
        // local midnight, or if it is not synced yet whatever its date. The list is sorted in
        // reverse DateComparator order and each roast is inserted at index 0, which reverses it
        // again: sorted A, B, C becomes C, B, A and ends up at the front as A, B, C, ahead of the
        // scheduled entries.
        Instant midnight = LocalDate.now().atStartOfDay(ZoneOffset.systemDefault()).toInstant();
        observableProductionList.removeIf(e -> e instanceof Roast);
        roasts.stream()
                .filter(e -> !e.getStartDate().toInstant().isBefore(midnight) || !e.isSynced())
                .sorted(Collections.reverseOrder(new Roast.DateComparator()))
                .forEach(e -> observableProductionList.add(0, e));
    }

    public void populateTasksPanel(Collection<WorkerTask> tasks) {
        // setAll fires the counter listener from initialize. The tasks button is only ever shown
        // here, never hidden, so it stays visible once any tasks have arrived.
        observableTasksList.setAll(tasks);

        if (!tasks.isEmpty()) {
            tasksSideMenuButton.setVisible(true);
        }
    }

    private void updateLotLabels(AppModel appModel) {
        // Labels exist only for blends; each gets the component name or its one-based position, so
        // an unnamed second component reads #2, and the text is abbreviated to 20 characters.
        for (int i = 0; i < lotLabels.size(); i++) {
            String text = null;
            if (components.size() > i) {
                final BlendComponent component = components.get(i);
                if (component.getName() != null) {
                    text = component.getName();
                } else {
                    int position = i + 1;
                    text = '#' + ("" + position);
                }
            }
            lotLabels.get(i).setText(StringUtil.abbreviateString(text, 20));
        }
    }

    /**
     * Rebuilds the start grid for the selected profile: one row per blend component, or one row
     * without a profile, each with a lot combo and, for blends, a label, a read-only weight and a
     * share. The total weight field, status text and start button bindings are then rebuilt
     * against the new combos, so callers must run this before resetLots or setSelectedScheduled.
     */
    public void populateStartPanel(AppModel appModel) {
        // clear
        startPanel.getColumnConstraints().clear();
        // Keeps the first five grid children and removes all those a previous call added, which
        // expects at least five children to be present.
        startPanel.getChildren().remove(5, startPanel.getChildren().size());
        components.clear();
        lotLabels.clear();
        lotCombos.clear();
        lotSearches.clear();
        weightFields.clear();

        // True when the typed number is above the model's maximum start weight; with no maximum
        // set it is never invalid. With a maximum of 15, typing 16 highlights the field.
        totalWeightInvalidBinding =
                new NumberInputValidBinding(totalWeightField.getInput().textProperty(), v ->
                        appModel.getMaxStartWeight() != null &&
                                Double.compare(v.doubleValue(), appModel.getMaxStartWeight()) > 0.0);
        totalWeightField.highlightProperty().bind(totalWeightInvalidBinding);
        totalWeightField.setMinWidth(90);
        totalWeightField.setUnit(appModel.getPreferences().getWeightUnit());

        // Columns: one SOMETIMES column, a second SOMETIMES column only for blends with more than
        // one component, and a final ALWAYS column that takes the spare width.
        startPanel.getColumnConstraints().add(JavaFxUtil.newColumnConstraints(Priority.SOMETIMES));
        if (appModel.getSelectedProfile() != null && appModel.getSelectedProfile().getComponents().size() > 1) {
            startPanel.getColumnConstraints().add(JavaFxUtil.newColumnConstraints(Priority.SOMETIMES));
        }
        startPanel.getColumnConstraints().add(JavaFxUtil.newColumnConstraints(Priority.ALWAYS));

        // create new
        int x = 1;
        int y = 2;

        int i = 0;
        boolean singleOrigin = true;
        Iterator<BlendComponent> it = appModel.getSelectedProfile() != null ?
                appModel.getSelectedProfile().getComponents().iterator() :
                null;
        // The check skips the first pass, so the loop always makes at least one row, even with no
        // profile or an empty component list; later passes continue while the iterator has
        // components. Three components give three rows, no profile gives one row with a null
        // component.
        while (true) {
            if (i++ != 0 && (it == null || !it.hasNext())) {
                break;
            }
            BlendComponent component = (it != null && it.hasNext()) ? it.next() : null;

            Label lotLabel = null;
            if (component != null) {
                components.add(component);
                //Only show the component (line) if there is more than one component
                if (appModel.getSelectedProfile().getComponents().size() > 1) {
                    singleOrigin = false;
                    lotLabel = new Label();
                    lotLabels.add(lotLabel);
                    startPanel.add(lotLabel, x++, y);
                }
            }

            ComboBox<Lot> lotCombo = new ComboBox<>();
            lotCombo.setMinWidth(150);
            lotCombo.setMaxWidth(Double.MAX_VALUE);
            lotCombo.setFocusTraversable(false);
            // Every combo offers all lots at first; resetLots later reorders them per component.
            lotCombo.getItems().setAll(appModel.getLots().values());
            lotSearches.put(lotCombo, new LotSearch(lotCombo));

            // Cells are reused, so the highlight class is removed first and added again only for
            // lots listed in this row's component; lots with a project show as the project name, a
            // dash and the lot.
            lotCombo.setCellFactory(listView -> new ListCell<Lot>() {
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
            });
            // Clear the same lot in the other combo boxes
            lotCombo.valueProperty().addListener((ChangeListener) (observable, oldValue, newValue) -> {
                for (ComboBox<Lot> otherCombo : lotCombos) {
                    if (otherCombo != lotCombo && newValue != null && newValue.equals(otherCombo.getValue()))
                        otherCombo.setValue(null);
                }
            });
            lotCombos.add(lotCombo);
            // A row without a component spans two columns, so in either layout the next free
            // column is 3: label at 1 and combo at 2, or combo at 1 followed by the skip below.
            startPanel.add(lotCombo, x++, y, component != null ? 1 : 2, 1);

            if (lotLabel == null)
                x++;

            // Single origin puts the shared total field directly in the row; blends get a
            // read-only weight at column 3 and the share label at column 4.
            if (singleOrigin) {
                startPanel.add(totalWeightField, x++, y);
            } else {
                // Weight
                MeasureEditor weightInput = new MeasureEditor(appModel.getPreferences().getWeightUnit());
                weightInput.setEditable(false);
                weightInput.setMinWidth(90);
                weightFields.put(component, weightInput);
                startPanel.add(weightInput, x++, y);

                // Percentage
                String percentage = percentageFormat.format(component.getPercentage());
                Label label = new Label(percentage);
                label.setMinWidth(40);
                startPanel.add(label, x++, y);
            }
            x = 1;
            y++;
        }

        // For blends the total goes below the rows after one empty row: with three components y is
        // 5 after the loop, the label lands in row 6 spanning columns 3 to 4, and the field in row
        // 7 at column 3.
        if (!singleOrigin) {
            // Total weight rows
            x = 3;
            y++;
            Node totalWeightLabel = new Label(m_("Total start weight"));
            totalWeightLabel.getStyleClass().add("input-label");
            startPanel.add(totalWeightLabel, x++, y, 2, 1);
            x = 3;
            y++;

            startPanel.add(totalWeightField, x++, y);
        }

        // Preview panel + status
        y++;
        // The preview goes in column 0 on the next free row.
        startPanel.add(previewPanel, 0, y);

        // Rows 0 to y - 1 get constraints that do not stretch their content vertically.
        startPanel.getRowConstraints().clear();
        for (int j = 0; j < y; j++) {
            RowConstraints rc = new RowConstraints();
            rc.setFillHeight(false);
            startPanel.getRowConstraints().add(rc);
        }

        // Runs only after the rows exist, so the new labels and weight editors receive their text
        // and values.
        updateLotLabels(appModel);
        distributeWeightToComponents();

        // The status text is recomputed when the capacity check, the profile or any lot selection
        // changes, and shows the first applicable message: over capacity, then missing profile,
        // then missing lot, else empty.
        Collection<Observable> dependencies = new ArrayList<>();
        dependencies.add(totalWeightInvalidBinding);
        dependencies.add(profileSelect.valueProperty());
        lotCombos.stream().forEach(c -> dependencies.add(c.valueProperty()));

        Text text = new Text();
        text.getStyleClass().add("heading");
        text.textProperty().bind(Bindings.createStringBinding(() -> {
            if (totalWeightInvalidBinding.get())
                return m_("Start weight is larger than the machine's capacity!");
            else if (this.profileSelect.getValue() == null)
                return m_("To start your roast, please select a profile");
            else {
                for (ComboBox<Lot> lotCombo : lotCombos) {
                    if (lotCombo.getValue() == null) {
                        return m_("To start your roast, please select a lot for every component");
                    }
                }
            }
            return "";
        }, dependencies.toArray(new Observable[]{})));
        statusLabel.getChildren().clear();
        statusLabel.getChildren().add(text);
        // Both start buttons are rebound here because bindStartButton captures the combos and
        // weight editors present at call time.
        bindStartButton(primaryButton, appModel);
        bindStartButton(secondaryButton, appModel);

        requestFocus();
    }

    /**
     * Disables the button when there is neither a connection nor an override, no profile, a
     * missing or negative total weight, a total over capacity, any empty lot combo, or any empty
     * component weight. A total of zero passes the weight check. Only the combos and editors that
     * exist when this is called are observed.
     */
    public void bindStartButton(Button button, AppModel appModel) {
        final ObservableBooleanValue lotsMissing = Bindings.createBooleanBinding(() ->
                lotCombos.stream().anyMatch(c -> c.getValue() == null),
                lotCombos.stream().map(ComboBoxBase::valueProperty).toArray(Observable[]::new)
        );
        final ObservableBooleanValue weightsMissing = Bindings.createBooleanBinding(() ->
                weightFields.values().stream().anyMatch(m -> m.getValue() == null),
                weightFields.values().stream().map(MeasureEditor::valueProperty).toArray(Observable[]::new)
        );

        button.disableProperty().bind(connectedProperty.not().and(connectedOverrideProperty.not())
                .or(profileSelect.valueProperty().isNull())
                .or(Bindings.createBooleanBinding(() -> totalWeightField.getValue() == null || totalWeightField.getValue().doubleValue() < 0, totalWeightField.valueProperty()))
                .or(totalWeightInvalidBinding)
                .or(lotsMissing)
                .or(weightsMissing)
        );
    }

    /**
     * For each row, the component's preferred lots come first in the component's order, skipping
     * ids the model does not know, followed by all remaining lots; rows without a component get
     * every lot. The previous selection at the same index is restored only if that lot is still
     * offered, otherwise the combo is cleared. selectedLotIds may be shorter than the number of
     * combos.
     */
    public void resetLots(AppModel appModel, Long[] selectedLotIds) {
        for (int i = 0; i < lotCombos.size(); i++) {
            final ComboBox<Lot> lotCombo = lotCombos.get(i);

            final BlendComponent component = components.size() > i ? components.get(i) : null;

            final Vector<Lot> lots = new Vector<>();
            final Collection<Lot> allLots = appModel.getLots().values();
            if (component != null) {
                // Add preferred lots
                for (Long lotId : component.getLotIds()) {
                    if (appModel.getLots().containsKey(lotId))
                        lots.add(appModel.getLots().get(lotId));
                }
                // Append other lots
                lots.addAll(CollectionUtils.subtract(allLots, lots));
            } else {
                lots.addAll(allLots);
            }

            lotSearches.get(lotCombo).reset(lots);
            if (selectedLotIds.length > i && selectedLotIds[i] != null && lots.contains(appModel.getLots()
                    .get(selectedLotIds[i]))) {
                lotCombo.setValue(appModel.getLots().get(selectedLotIds[i]));
            } else {
                lotCombo.setValue(null);
            }
        }
    }

    public void setSelectedScheduled(Scheduled scheduled, AppModel appModel) {
        Profile profile = appModel.getProfiles().get(scheduled.getProfileId());
        profileSelect.setValue(profile);

        // By operator precedence the per-component path runs for blends with more than one
        // component, or whenever the scheduled entry has no lots. There each row gets the lot
        // whose component id matches; if several match the last one wins, and no match clears the
        // combo.
        if (!components.isEmpty() && components.size() != 1 || scheduled.getComponentLots().isEmpty()) {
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
            // At most one component, just select the first scheduled lot in the first combo box
            ComponentLot componentLot = scheduled.getComponentLots().get(0);
            Lot scheduledLot = appModel.getLots().get(componentLot.getLotId());
            lotCombos.get(0).setValue(scheduledLot);
        }
        
        // The weight is converted to the preferred unit when present, and the total is
        // redistributed either way.
        if (scheduled.getWeight() != null)
            totalWeightField.setValue(scheduled.getWeight().toUnit(appModel.getPreferences().getWeightUnit()).getAmount());
        distributeWeightToComponents();
    }

    /**
     * Rebuilds one label per channel marked visible for STATUS, in the model's order; the colour
     * components are copied into an opaque JavaFX colour. Channels with RoR enabled also show the
     * configured RoR value from preferences on a second line.
     */
    public void populateStatusPanel(AppModel appModel) {
        channelStatusPanels.clear();
        statusPanel.getChildren().clear();
        for (Channel channel : appModel.getVisibleChannels(Channel.Visibility.STATUS)) {
            javafx.scene.paint.Color javaFxColor =
                    javafx.scene.paint.Color.rgb(channel.getColor().getRed(), channel.getColor().getGreen(),
                            channel.getColor().getBlue());
            ChannelStatusLabel channelStatusPanel = new ChannelStatusLabel();
            channelStatusPanel.setName(m_(channel.getName()));
            channelStatusPanel.setColor(javaFxColor);
            if (channel.isRorEnabled()) {
                String rorText = String.format("%s\n%d", m_("RoR"), appModel.getPreferences().getRor());
                channelStatusPanel.setSecondaryName(rorText);
            }
            statusPanel.getChildren().add(channelStatusPanel);
            channelStatusPanels.put(channel.getName(), channelStatusPanel);
        }
    }

    public void updateStatusPanels(MeasurementModel model) {
        for (Channel channel : model.getChannels()) {
            CurveModel curveModel = model.getCurveModel(channel);

            // The lookup key is the time elapsed since the curve's zero point: zero at 10:00:00
            // and now at 10:01:30 gives 90000 ms, and getProximateKey is asked for a key near it
            // with 3000 ms passed as its bound. Without a usable key or value the measure stays
            // null.
            Long referenceTime = NanoTime.currentTimeMillis() - curveModel.getZeroPoint().getTime();
            Long proximateKey = CollectionUtil.getProximateKey(curveModel.getValues(), referenceTime, 3000L);
            Measure measure = null;
            if (proximateKey != null && curveModel.getValue(proximateKey) != null) {
                Double amount = curveModel.getValue(proximateKey);
                measure = new Measure(amount, curveModel.getUnit());
            }
            // Sliders get the value for every channel, including channels without a status label,
            // before the label check skips them.
            propagateValueToSlider(channel, measure);

            if (!channelStatusPanels.containsKey(channel.getName())) {
                continue;
            }
            ChannelStatusLabel channelStatusPanel = channelStatusPanels.get(channel.getName());
            if (measure != null) {
                channelStatusPanel.setValue(measure);
                if (channel.isRorEnabled()) {
                    CurveModel rorModel = model.getRorModel(channel);
                    // The RoR value is read at the same key as the main value, so both show the
                    // same moment.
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
     * Control channels feed a slider's control value and measured channels its plain value;
     * airflow and drum pressure share one slider, and any other channel name is ignored.
     */
    private void propagateValueToSlider(Channel channel, Measure measure) {
        if (channel.isControlChannel()) {
            if ("gasControl".equals(channel.getName())) {
                gasControl.processControlValue(measure);
            } else if ("airflowControl".equals(channel.getName()) || "drumPressureControl".equals(channel.getName())) {
                airflowControl.processControlValue(measure);
            } else if ("drumSpeedControl".equals(channel.getName())) {
                speedControl.processControlValue(measure);
            }
        } else {
            if ("gas".equals(channel.getName())) {
                gasControl.processValue(measure);
            } else if ("airflow".equals(channel.getName()) || "drumPressure".equals(channel.getName())) {
                airflowControl.processValue(measure);
            } else if ("drumSpeed".equals(channel.getName())) {
                speedControl.processValue(measure);
            }
        }
    }

    public void setBetweenBatchChartHandler(PopOverHandler<CommentPopup> betweenBatchChartHandler) {
        this.betweenBatchChartHandler = betweenBatchChartHandler;
    }

    public void setStartPanelReference(Profile profile, AppModel appModel) {
        // A null profile only hides the preview and returns, leaving the previous content in place
        // underneath.
        if (profile == null) {
            previewPanel.setVisible(false);
            return;
        }

        // clear
        profilePane.getTabs().remove(chartTab);
        leftStatsPanel.getChildren().clear();
        rightStatsPanel.setCenter(null);
        previewPanel.setVisible(true);
        curvePanel.setTop(null);
        curvePanel.setCenter(null);
        betweenBatchCurvePanel.setCenter(null);

        Unit tempUnit = appModel.getPreferences().getPreferredUnit(Unit.CELSIUS);

        // Build stats panel
        Roast roast = appModel.getCurrentReference();
        // The goals are copied into a new queue, so whatever the statistics panel does with the
        // queue leaves the model's list unchanged.
        final Queue<Goal> goals = new LinkedList<>();
        if (appModel.getGoals().containsKey(profile.getId())) {
            goals.addAll(appModel.getGoals().get(profile.getId()));
        }
        BetweenBatchLog betweenBatchLog = null;
        BetweenBatchModel betweenBatchModel = appModel.getBetweenBatchModel();
        statisticsPanel.reset(tempUnit);
        if (roast != null) {
            profilePane.getTabs().add(chartTab);

            // The between batch log is looked up by the reference roast's lot id.
            betweenBatchLog = appModel.getBetweenBatchLogs().get(roast.getLot().getId());

            statisticsPanel.setHeader(String.format("%s - %s - %s", roast.getLot().getIdTag(),
                    JavaFxUtil.formatDate(roast.getStartDate()), JavaFxUtil.formatTime(roast.getStartDate())));
            statisticsPanel.addStatisticMeasure("chargeTemperature", roast, goals, m_("Charge") + " " + m_(
                    "beanTemperature"));
            // One charge temperature row per curve of the roast, besides the bean temperature row
            // above.
            for (String curveName : roast.getCurves().keySet()) {
                String chargeTemp = "chargeTemperature-" + curveName;
                statisticsPanel.addStatisticMeasure(chargeTemp, roast, m_("Charge") + " " + m_(curveName));
            }
            statisticsPanel.addStatisticCurveStart("gas", roast);
            statisticsPanel.addStatisticCurveStart("airflow", roast);
            statisticsPanel.addStatisticMeasure("ambientTemperature", roast);

            // Only the first comment with the firstCrack event counts; without one the first crack
            // row is left out.
            RoastingComment firstCrackComment = roast.getComments().stream()
                    .filter(c -> "firstCrack".equals(c.getEvent()))
                    .findFirst().orElse(null);
            if (firstCrackComment != null) {
                statisticsPanel.addTime("firstCrack", firstCrackComment.getTime(), goals);
            }
            statisticsPanel.addTime("developmentTime", roast, goals);
            statisticsPanel.addStatisticMeasure("developmentTimeRatio", roast, goals);

            statisticsPanel.addTime("duration", roast.getDuration().longValue(), goals);
            statisticsPanel.addStatisticMeasure("endTemperature", roast, goals, m_("End") + " " + m_("beanTemperature"));
            for (String curveName : roast.getCurves().keySet()) {
                String endTemp = "endTemperature-" + curveName;
                statisticsPanel.addStatisticMeasure(endTemp, roast, m_("End") + " " + m_(curveName));
            }
            statisticsPanel.addStatisticMeasure("startWeight", roast.getStartWeight(), goals);
            statisticsPanel.addStatisticMeasure("endWeight", roast.getEndWeight(), goals);
            // The weight change is scaled to percent, so 0.15 is shown as 15 percent.
            statisticsPanel.addStatisticMeasure("weightLoss", new Measure(roast.getWeightChange() * 100.0, Unit.PERCENT)
                    , goals);
            statisticsPanel.addStatisticMeasure("roastValue", roast, goals);
            statisticsPanel.addStatisticMeasure("roastValue2", roast, goals);
            statisticsPanel.addOtherGoals(goals);
            statisticsPanel.addNotes(m_("Notes"), roast.getNotes());
            statisticsPanel.addNotes(m_("Profile notes"), profile.getNotes());

            // With the between batch protocol enabled the statistics go in the left column,
            // because the right column later holds the between batch chart; otherwise they scroll
            // in the right column.
            if (appModel.getPreferences().isBetweenBatchProtocolEnabled()) {
                leftStatsPanel.getChildren().add(statisticsPanel);
            } else {
                ScrollPane scrollPane = new ScrollPane(statisticsPanel);
                scrollPane.setFitToWidth(true);
                rightStatsPanel.setCenter(scrollPane);
            }

            commentsPreviewPanel.setTemperatureUnit(appModel.getPreferences().getUnit(Unit.CELSIUS));
            commentsPreviewPanel.reset();
            // The comments preview is added only when the roast has comments, and uses its
            // beanTemperature curve.
            if (!roast.getComments().isEmpty()) {
                final Curve curve = roast.getCurves().get("beanTemperature");
                commentsPreviewPanel.setComments(roast.getComments(), curve);
                leftStatsPanel.getChildren().add(commentsPreviewPanel);
            }

            qualityPanel.reset();
            final Analysis analysis = appModel.getAnalyses().get(roast.getLot().getId());
            if (analysis != null) {
                qualityPanel.setAnalysis(analysis, roast);
            }
            qualityPanel.setBlendComponents(profile.getComponents(), appModel);
            // The quality panel is added only if setting the analysis or components gave it any
            // children.
            if (!qualityPanel.getChildren().isEmpty()) {
                leftStatsPanel.getChildren().add(qualityPanel);
            }
        } else {
            ReferenceInfoPanel referenceInfoPanel = new ReferenceInfoPanel();
            referenceInfoPanel.getStyleClass().add("padding-top-right");
            leftStatsPanel.getChildren().add(referenceInfoPanel);
        }

        // Build chart panel
        if (roast != null && !roast.getCurves().isEmpty()) {
            CurveChart previewChart = new CurveChart(1, null);
            previewChart.setValueAxisLabel(tempUnit, m_(tempUnit));
            ChartViewer previewChartPanel = new ChartViewer(previewChart.getJFreeChart());
            previewChartPanel.setVisible(appModel.getSelectedProfile() != null);

            // Each active curve of the reference is drawn in gray, converted to the preferred unit
            // when one is set.
            Map<String, Curve> activeCurves = roast.getCurves(appModel.getActiveChannels());
            for (Map.Entry<String, Curve> entry : activeCurves.entrySet()) {
                java.awt.Color color = java.awt.Color.GRAY;

                StandardCurveModel rootModel =
                        new StandardCurveModel(entry.getKey(), roast.getStartDate(), entry.getValue().getUnit());
                rootModel.setValues(entry.getValue().clone());

                CurveModel model = rootModel;
                Unit preferredUnit = appModel.getPreferences().getPreferredUnit(rootModel.getUnit());
                if (preferredUnit != null) {
                    model = new ConverterCurveModel(model, preferredUnit);
                }
                previewChart.putPrimaryCurveModel(model, color);

                // Add between batch data
                if (betweenBatchLog != null) {
                    // Between batch points are shifted back by the log's duration so the log ends
                    // exactly at the roast start: with a duration of 600000 ms, log time 0 is
                    // plotted at -600000 and log time 600000 at 0.
                    final long offset = -betweenBatchLog.getDuration();

                    final Curve bblCurve = betweenBatchLog.getCurves().get(entry.getKey());
                    if (bblCurve != null) {
                        for (Map.Entry<Long, Double> e: bblCurve.entrySet()) {
                            rootModel.getValues().put(e.getKey() + offset, e.getValue());
                        }
                        rootModel.fireCurveChanged();
                    }

                    // Live between batch curves are shifted so that the model's start date lands
                    // at minus the log duration, the same place the recorded log begins.
                    if (betweenBatchModel != null) {
                        for (Channel channel : betweenBatchModel.getChannels()) {
                            if (!channel.isVisible(Channel.Visibility.CHART)) {
                                continue;
                            }
                            CurveModel curveModel = betweenBatchModel.getCurveModel(channel);
                            curveModel = new OffsetCurveModel(curveModel, t -> t - appModel.getBetweenBatchModel().getStartDate().getTime() + offset);
                            previewChart.putPrimaryCurveModel(curveModel, channel.getColor());
                        }
                    }
                }
            }

            // Add comments
            roast.getComments().stream()
                    .filter(c -> appModel.isCommentEnabledInChart(c))
                    .forEach(c -> previewChart.addComment(c, null));

            // With a log present, a start marker at 0 separates the between batch part from the
            // roast itself.
            if (betweenBatchLog != null) {
                previewChart.setStartMarker(0L);
            }
            curvePanel.setCenter(previewChartPanel);
        } else {
            Label label = new Label(m_("There is no data available for this view"));
            label.getStyleClass().add("padding-top");
            curvePanel.setTop(label);
        }

        // Build between batch panel
        if (appModel.getPreferences().isBetweenBatchProtocolEnabled()) {
            if (betweenBatchModel != null) {
                // Between batch chart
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
                    // Live curves are shifted so the model's start date is at time 0.
                    curveModel = new OffsetCurveModel(curveModel, t -> t - betweenBatchModel.getStartDate().getTime());
                    betweenBatchChart.putPrimaryCurveModel(curveModel, channel.getColor());
                }


                //Add reference roast between batch log
                if (betweenBatchLog != null) {
                    // Reference log curves are drawn in gray under derived reference names, and
                    // the bean temperature one is made primary. Markers then mark 0 as the end of
                    // the previous roast, the lowest temperature time when known, and the log
                    // duration as the start of the reference roast.
                    final Map<String, Curve> bblCurves = betweenBatchLog.getCurves(appModel.getActiveChannels());
                    for (Map.Entry<String, Curve> entry : bblCurves.entrySet()) {
                        java.awt.Color color = java.awt.Color.GRAY;

                        StandardCurveModel rootModel =
                                new StandardCurveModel(Measures.curveNameForReference(Measures.curveNameForBetweenBatch(entry.getKey())), roast.getStartDate(), entry.getValue().getUnit());
                        rootModel.setValues(entry.getValue());

                        CurveModel model = rootModel;
                        Unit preferredUnit = appModel.getPreferences().getPreferredUnit(rootModel.getUnit());
                        if (preferredUnit != null) {
                            model = new ConverterCurveModel(model, preferredUnit);
                        }
                        betweenBatchChart.putPrimaryCurveModel(model, color);
                    }

                    betweenBatchChart.setPrimaryCurveName(Measures.curveNameForReference(Measures.curveNameForBetweenBatch("beanTemperature")));
                    betweenBatchChart.addTimeMarker(0L, m_("End of roast"));

                    if (betweenBatchLog.getLowestTemperatureTime() != null)
                        betweenBatchChart.addTimeMarkerAtCenter(betweenBatchLog.getLowestTemperatureTime(), m_("Lowest temperature"));

                    betweenBatchChart.addTimeMarkerAtBottom(betweenBatchLog.getDuration(), m_("Start of roast"));

                    //Add comments
                    for (RoastingComment comment : betweenBatchLog.getComments()) {
                        betweenBatchChart.addComment(comment, SwingUtil.COLOR_COMMENTS, "beanTemperature");
                    }
                }

                // The chart is anchored on all four sides so it fills the pane; the comments pane
                // is added after it and therefore drawn on top.
                AnchorPane anchorPane = new AnchorPane();
                anchorPane.getChildren().add(betweenBatchChartPanel);
                AnchorPane.setTopAnchor(betweenBatchChartPanel, 0.0);
                AnchorPane.setRightAnchor(betweenBatchChartPanel, 0.0);
                AnchorPane.setBottomAnchor(betweenBatchChartPanel, 0.0);
                AnchorPane.setLeftAnchor(betweenBatchChartPanel, 0.0);

                // Sliding panel with comments
                betweenBatchComments = FXCollections.observableArrayList();
                ListView<RoastingComment> commentsListView = new ListView<>(betweenBatchComments);
                commentsListView.setCellFactory(listView -> new CommentsPanel.CommentListCell(betweenBatchModel));
                commentsListView.setEditable(true);
                commentsListView.setStyle("-fx-background-color: -fx-color-white");
                commentsListView.getStyleClass().add("custom-list");

                // The comments overlay is hidden at first, takes no space while hidden, is pinned
                // to the top and is capped at a third of the pane's height; the comment button
                // toggles it and is shown only while there are comments.
                betweenBatchCommentsPane = new ScrollPane(new BorderPane(commentsListView));
                betweenBatchCommentsPane.setId("betweenBatchCommentsPanel");
                betweenBatchCommentsPane.setFitToWidth(true);
                betweenBatchCommentsPane.setFitToHeight(true);
                betweenBatchCommentsPane.setVisible(false);
                betweenBatchCommentsPane.managedProperty().bind(betweenBatchCommentsPane.visibleProperty());
                betweenBatchCommentsPane.maxHeightProperty().bind(anchorPane.heightProperty().multiply(0.33));
                anchorPane.getChildren().add(betweenBatchCommentsPane);
                AnchorPane.setTopAnchor(betweenBatchCommentsPane, 0.0);
                AnchorPane.setRightAnchor(betweenBatchCommentsPane, 0.0);
                AnchorPane.setLeftAnchor(betweenBatchCommentsPane, 0.0);
                betweenBatchCommentButton.setOnAction(
                        event -> betweenBatchCommentsPane.setVisible(!betweenBatchCommentsPane.isVisible()));
                betweenBatchCommentButton.visibleProperty().bind(Bindings.createBooleanBinding(
                        () -> !betweenBatchComments.isEmpty(),
                        betweenBatchComments
                ));

                betweenBatchCurvePanel.setCenter(anchorPane);
                rightStatsPanel.setCenter(betweenBatchCurvePanel);

                // Shown at most until the hint is recorded, which happens when the pop-over
                // auto-hides, and only while the restart button is visible; with the production
                // panel open, the pop-over is moved left by that panel's width.
                if (!appModel.getHints().contains(AppModel.Hint.BETWEEN_BATCH_RESET)
                        && betweenBatchRestartButton.isVisible()) {
                    final HintBox hintBox = new HintBox(
                            m_("Restart between batch protocol"),
                            m_("Only up to {0} minutes of between batch data can be saved. Use the “Restart” button to start recording from scratch or start a new roast within this time frame.", 15L));
                    hintBox.setFocusTraversable(false);

                    PopOver popOver = new PopOver(hintBox);
                    popOver.setStyle("-fx-background-color: -fx-color-white;");
                    popOver.setArrowLocation(PopOver.ArrowLocation.TOP_RIGHT);

                    if (productionPanel.isVisible()) {
                        popOver.setX(popOver.getX() - productionPanel.getWidth());
                    }

                    popOver.setOnAutoHide(e -> appModel.getHints().add(AppModel.Hint.BETWEEN_BATCH_RESET));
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
        // One-time hint: it is shown until the COMMENTS hint is recorded, which happens when the
        // pop-over auto-hides.
        if (!roastingModel.getAppModel().getHints().contains(AppModel.Hint.COMMENTS)) {
            final HintBox hintBox = new HintBox(m_("Click anywhere on the chart to add a comment"), m_("To add a comment simply click on the chart. The comment will appear at the exact time where you clicked. You can of course change the time if you want!"));
            hintBox.setFocusTraversable(false);

            PopOver popOver = new PopOver(hintBox);
            popOver.setStyle("-fx-background-color: -fx-color-white;");
            popOver.setArrowLocation(PopOver.ArrowLocation.RIGHT_TOP);
            popOver.setTitle("");

            popOver.setOnAutoHide(e -> roastingModel.getAppModel().getHints().add(AppModel.Hint.COMMENTS));
            popOver.show(commentConfigurationButton);
        }
    }

    public void addBetweenBatchComment(RoastingComment comment) {
        // Needs setStartPanelReference to have built the between batch chart, since both the chart
        // and the comment list come from there.
        betweenBatchChart.addComment(comment, "beanTemperature");
        betweenBatchComments.add(comment);
    }

    public void updateBetweenBatchComment(RoastingComment comment) {
        betweenBatchChart.updateComment(comment);
    }

    public void removeBetweenBatchComment(RoastingComment comment) {
        betweenBatchChart.removeComment(comment, "beanTemperature");
        betweenBatchComments.remove(comment);
        // The overlay's visibility is set to whether comments remain, so removing the last one
        // hides it and removing any other shows it.
        betweenBatchCommentsPane.setVisible(!betweenBatchComments.isEmpty());
    }

    @Override
    public void settingsChanged(AppModel appModel) {
        // Wrapped in runLater so the scene graph is changed only on the FX thread, whichever
        // thread reports the change.
        Platform.runLater(() -> {
            populateStatusPanel(appModel);

            // Unit changes are applied before the start weight is set below, so the converted
            // amount matches the editors' unit.
            for (MeasureEditor weightField : weightFields.values())
                weightField.setUnit(appModel.getPreferences().getWeightUnit());

            totalWeightField.setUnit(appModel.getPreferences().getWeightUnit());

            Profile profile = appModel.getSelectedProfile();
            Machine machine = appModel.getSelectedMachine();
            // The profile's batch size wins over the machine capacity; both are converted to the
            // preferred weight unit, and setStartWeight also redistributes to the components.
            if (profile != null && profile.getBatchSize() != null) {
                setStartWeight(profile.getBatchSize().toUnit(appModel.getPreferences().getWeightUnit()).getAmount());
            } else if (machine != null && machine.getCapacity() != null) {
                setStartWeight(machine.getCapacity().toUnit(appModel.getPreferences().getWeightUnit()).getAmount());
            }

            // The machine warning is removed once the selected machine has at least one channel;
            // if it was never shown, removing a null child changes nothing.
            if (appModel.getSelectedMachine() != null
                    && appModel.getSelectedMachine().getChannels() != null
                    && appModel.getSelectedMachine().getChannels().length > 0) {
                messagePanel.getChildren().remove(machineErrorPanel);
            }

            // Make sure to update the lot preview
            updateLotLabels(appModel);
            setStartPanelReference(appModel.getSelectedProfile(), appModel);

            // The control rows adapt to the active channels: with speed hidden the airflow slider
            // spans both rows, and with airflow hidden the speed slider moves to row 0 and spans
            // both; with both shown each takes one row.
            final boolean airflowControlVisible = appModel.isChannelActive("airflowControl") || appModel.isChannelActive("drumPressureControl");
            final boolean speedControlVisible = appModel.isChannelActive("drumSpeedControl");
            gasControl.setVisible(appModel.isChannelActive("gasControl"));
            airflowControl.setVisible(airflowControlVisible);
            speedControl.setVisible(speedControlVisible);
            GridPane.setRowSpan(airflowControl, speedControlVisible ? 1 : 2);
            GridPane.setRowIndex(speedControl, airflowControlVisible ? 1 : 0);
            GridPane.setRowSpan(speedControl, airflowControlVisible ? 1 : 2);
        });
    }


    /**
     * Any existing box with the same text is removed first, so repeating a message replaces it
     * rather than stacking copies. The style list is cleared and set to info-message plus the
     * given style, and the box is returned so the caller can pass it to removeMessagePanel later.
     */
    public MessageBox showMessagePanel(String message, String style,  Button button) {
        // Close all other identical message panels
        Iterator<Node> it = messagePanel.getChildren().iterator();
        while (it.hasNext()) {
            Node node = it.next();
            if (!(node instanceof  MessageBox)) {
                continue;
            }
            MessageBox messageBox = (MessageBox) node;
            if (messageBox.getText().equals(message)) {
                it.remove();
            }
        }

        // Create and add new message panel
        MessageBox messageBox = new MessageBox();
        messageBox.getStyleClass().clear();
        messageBox.getStyleClass().add("info-message");
        messageBox.getStyleClass().add(style);
        messageBox.setText(message);
        if (button != null) {
            // align button to the right
            Region spacer = new Region();
            spacer.setMinWidth(10);
            spacer.setMaxWidth(Double.MAX_VALUE);
            HBox.setHgrow(spacer, Priority.ALWAYS);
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
        // The box is kept in machineErrorPanel so settingsChanged can remove it; calling this
        // again replaces the earlier box because the message text is identical.
        Button button = new Button(m_("Select machine"));
        button.setOnAction(handler);
        machineErrorPanel = showMessagePanel(
                m_("Before starting to roast you have to select a machine in the preferences!"),
                "info-message--warning", button);
    }

    public ToggleSwitch getSmartPredictionsSwitchToggle() {
        return smartPredictionsSwitchToggle;
    }

    public HBox getSmartPredictionsSwitchPanel() {
        return smartPredictionsSwitchPanel;
    }
}
