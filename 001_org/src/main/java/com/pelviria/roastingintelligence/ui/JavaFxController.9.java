package com.pelviria.roastingintelligence.ui;
import com.pelviria.roastingintelligence.ui.components.FlickPredictionPanel;
import com.pelviria.roastingintelligence.ui.components.StatusDot;
import com.pelviria.roastingintelligence.ui.layout.MainPanelController;
import com.pelviria.util.model.Unit;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Observer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.GestureEvent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.TouchEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.stage.FileChooser;
import javafx.util.Duration;

import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.controlsfx.control.PopOver;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.ApplicationController;
import org.pelviria.roastingintelligence.RoastingIntelligenceApp;
import org.pelviria.roastingintelligence.RoastingModel;
import org.pelviria.roastingintelligence.SwingController;
import org.pelviria.roastingintelligence.listener.CsarDataListener;
import org.pelviria.roastingintelligence.listener.MessageListener;
import org.pelviria.roastingintelligence.listener.RoastingListener;
import org.pelviria.roastingintelligence.listener.SettingsListener;
import org.pelviria.roastingintelligence.measurement.MeasurementListener;
import org.pelviria.roastingintelligence.model.AutoStartListener;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.Curve;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.model.Lot;
import org.pelviria.roastingintelligence.model.Profile;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.RoastingAnalyzerListener;
import org.pelviria.roastingintelligence.model.RoastingComment;
import org.pelviria.roastingintelligence.model.Scheduled;
import org.pelviria.roastingintelligence.model.TrackingListener;
import org.pelviria.roastingintelligence.model.WorkerTask;
import org.pelviria.roastingintelligence.model.impl.ConverterCurveModel;
import org.pelviria.roastingintelligence.model.impl.MovingAverageCurveModel;
import org.pelviria.roastingintelligence.model.impl.RorCurveModel;
import org.pelviria.roastingintelligence.model.impl.ScalingCurveModel;
import org.pelviria.roastingintelligence.model.impl.StandardCurveModel;
import org.pelviria.roastingintelligence.remote.CsarConnection;
import org.pelviria.roastingintelligence.ui.CurvesFrame;
import org.pelviria.roastingintelligence.ui.chart.AreaAnnotation;
import org.pelviria.roastingintelligence.ui.chart.CurveChart;
import org.pelviria.roastingintelligence.util.Messages;
import org.pelviria.roastingintelligence.util.SwingUtil;
import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.event.ChartChangeEventType;
import org.jfree.chart.fx.ChartViewer;

/**
 * Bridges model, measurement, remote-data and settings callbacks to the JavaFX main panel and the
 * Swing curves frame. Callbacks that touch JavaFX nodes post the work with Platform.runLater, and
 * work on the curves frame is posted with SwingUtilities.invokeLater.
 */
public class JavaFxController implements ApplicationController, MeasurementListener, CsarDataListener,
    RoastingListener, RoastingAnalyzerListener, SettingsListener, Observer, AutoStartListener, TrackingListener {
    private final Log log = LogFactory.getLog(JavaFxController.class);
    private final RoastingIntelligenceApp application;
    private final JavaFxApplicationState state = new JavaFxApplicationState();
    private final SwingController swingController;
    private final AppModel appModel;
    private final CsarConnection connection;
    private volatile RoastingModel roastingModel;
    private MainPanelController mainPanelController;
    private CurveChart roastingChart;
    /**
     * One chart area annotation per phase, keyed by the event that ends the phase ("colorChange",
     * "firstCrack", "end"). The keys are only valid for the chart built by createChartPanel.
     */
    private final Map<String, AreaAnnotation> eventAnnotations = new HashMap<>();
    private CurvesFrame curvesFrame;
    private Timeline stopRoastingTimer;
    private PopOver ticketPopOver;
    private FlickPredictionPanel flickPredictionPanel;
    private final BooleanProperty machineConfigurationSupportsTracking = new SimpleBooleanProperty();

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
            roastingChartPanel.addEventFilter(TouchEvent.ANY, event -> _lambda$createChartPanel$132(event));
            roastingChartPanel.addEventFilter(GestureEvent.ANY, event -> _lambda$createChartPanel$133(event));
        }

        MenuItem resetMenuItem = new MenuItem(Messages.m_("Reset axes"));
        resetMenuItem.setAccelerator(
            new KeyCodeCombination(KeyCode.R, KeyCombination.SHORTCUT_DOWN));
        resetMenuItem.setOnAction(event -> _lambda$createChartPanel$134(event));
        roastingChartPanel.getContextMenu().getItems().add(resetMenuItem);
        roastingChartPanel.setPadding(new Insets(5));

        // Without flick prediction, the bare viewer is returned and no overlay or listeners are
        // created.
        if(!isFlickPredictionPossible()) return roastingChartPanel;

        flickPredictionPanel = new FlickPredictionPanel();
        // Keeps the flick prediction panel aligned when the chart or message size changes
        ChangeListener<Number> chartSizeListner= (observable, oldValue, newValue) ->
            _lambda$createChartPanel$135(roastingChartPanel, observable, oldValue, newValue);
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
        // Only AppModel notifications carrying a List are handled, and the list is taken as
        // scheduled roasts.
        if (o instanceof AppModel && arg instanceof List) {
            final List<Scheduled> scheduledRoasts = (List<Scheduled>) arg;
            Platform.runLater(() -> mainPanelController.populateProductionPanel(scheduledRoasts));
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
                event -> _lambda$startStopRoastingTimer$150(event))
        );
        stopRoastingTimer.play();
    }

    private void stopStopRoastingTimer() {
        if (stopRoastingTimer != null) {
            stopRoastingTimer.stop();
            stopRoastingTimer = null;
        }
    }
}
