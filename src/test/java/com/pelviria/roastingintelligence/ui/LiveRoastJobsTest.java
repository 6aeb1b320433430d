package com.pelviria.roastingintelligence.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.pelviria.roastingintelligence.ui.components.CommentPopup;
import com.pelviria.roastingintelligence.ui.components.FlickPredictionPanel;
import com.pelviria.roastingintelligence.ui.util.PopOverHandler;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ListCell;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

import org.jfree.chart.plot.CombinedDomainXYPlot;
import org.jfree.chart.plot.XYPlot;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.BetweenBatchModel;
import org.pelviria.roastingintelligence.MeasurementHub;
import org.pelviria.roastingintelligence.RoastingIntelligenceApp;
import org.pelviria.roastingintelligence.RoastingModel;
import org.pelviria.roastingintelligence.measurement.impl.simulation.DeviceSimulatorSource;
import org.pelviria.roastingintelligence.model.RoastingComment;
import org.pelviria.roastingintelligence.ui.chart.AreaAnnotation;
import org.pelviria.roastingintelligence.ui.chart.CurveChart;
import org.pelviria.roastingintelligence.util.NanoTime;

/**
 * One run in demo mode with time lapse: live values with the ambient temperature of a Phidget
 * TMP1101, replaying a reference, the tracking assistant, the predictions, the sound alarm, the
 * comment popup and the overtime prompt.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LiveRoastJobsTest {

    static AppFixture app;
    static DeviceSimulatorSource machine;

    @BeforeAll
    static void start() throws Exception {
        Path dir = Files.createTempDirectory("ri-live");
        // exhaust temperature on a TMP1101 (whose board temperature is the ambient temperature)
        Files.writeString(dir.resolve("phidgets.txt"), "TMP1101/0/TemperatureSensor/0 = 190.25\nTMP1101/0/TemperatureSensor/4 = 26.5\n");
        System.setProperty("phidget.readings", dir.resolve("phidgets.txt").toString());
        AppFixture.extraChannels = "," + AppFixture.channel("exhaustTemperature", "PhidgetTmp1101SourceFactory", "K", "aa00aa", false);
        // the reference was roasted with gas control; first crack comes early (150 °C), so that
        // the flick prediction starts within the demo's first minutes
        ObjectNode data = AppFixture.editServerData(edited -> {
            ObjectNode curves = (ObjectNode) edited.get("references").get("501").get("curves");
            curves.set("gasControl", curves.get("gas").deepCopy());
            ((ObjectNode) edited.get("prediction")).put("firstCrackTemperature", 150);
        });
        // the machine is known from the former run (tracking support is asked at login)
        AppFixture.cache = "{\"machines\":{\"1\":" + data.get("machines").get(0) + "}}";
        System.setProperty(RoastingIntelligenceApp.PROPERTY_DEMO, "true");
        app = AppFixture.startLoggedIn(Map.of("timeLapse", "true", "soundAlarmOnEvents", "true", "trackingEnabled", "true"));
        for (Object source : ((MeasurementHub) app.field("measurementHub")).getMeasurementSources()) {
            if (source instanceof DeviceSimulatorSource simulator) {
                machine = simulator;
            }
        }
    }

    private RoastingModel model() {
        return (RoastingModel) app.field("roastingModel");
    }

    private void selectProfile() throws Exception {
        app.fx(() -> {
            app.mainPanel.getProfileSelect().getSelectionModel().select(0);
            return null;
        });
        app.waitFor(() -> !app.mainPanel.getPrimaryButton().isDisabled(), 10);
    }

    @Test
    @Order(1)
    void liveValuesConnectionStateAndAmbientTemperature() throws Exception {
        // three sources connected (demo, simulator, TMP1101), the TMP1101's board temperature below
        app.waitFor(() -> app.mainPanel.getSourceStatusLabel().getText().matches("(?s).*\\(3/3\\).*\n 26\\.5 °C"), 15);
        app.waitFor(() -> app.stage.getScene().getRoot().lookupAll(".label").stream()
                .anyMatch(n -> ((javafx.scene.control.Label) n).getText() != null && ((javafx.scene.control.Label) n).getText().startsWith("190.")), 10);
    }

    @Test
    @Order(2)
    void replayWritesTheReferenceControlCurve() throws Exception {
        // the simulated machine reports its gas once set (a real one always does)
        app.fx(() -> {
            app.mainPanel.getGasControl().inc();
            return null;
        });
        app.waitFor(() -> machine.getValue("gasControl") != null, 10);
        selectProfile();
        assertEquals("Replay", app.fx(() -> app.mainPanel.getPrimaryButton().getText()));
        AppFixture.later(() -> app.mainPanel.getPrimaryButton().fire());
        // the reference's gas control at the start is written to the machine
        app.waitFor(() -> Double.valueOf(80.0).equals(machine.getValue("gasControl")), 15);
        app.waitFor(() -> model() != null && model().getStartDate() != null, 20);
        AppFixture.later(() -> app.mainPanel.getSecondaryButton().fire());
        app.closeAlert("abort this roast");
        app.waitFor(() -> model() == null, 10);
    }

    @Test
    @Order(3)
    void trackingPredictionsAlarmCommentsAndOvertime() throws Exception {
        selectProfile();
        app.waitFor(() -> app.mainPanel.getTrackingButton().isVisible(), 10);
        app.fx(() -> {
            app.mainPanel.getTrackingButton().fire();
            return null;
        });
        JavaFxApplicationState state = (JavaFxApplicationState) app.field("state");
        // the prediction stand-in names the next gas setting, which goes to the machine
        app.waitFor(() -> state.isTracking() && state.getTrackingPhase() == JavaFxApplicationState.TrackingPhase.ACTIVE, 30);
        app.waitFor(() -> machine.getValue("gasControl") != null && machine.getValue("gasControl") != 80.0, 15);

        // predictions: the curve goes on dashed, first crack is a band, and the flick tendency
        // shows past 5:02 (the roast runs five times faster here)
        XYPlot plot = ((CombinedDomainXYPlot) ((CurveChart) app.field("roastingChart")).getJFreeChart().getXYPlot()).getSubplots().get(0);
        app.waitFor(() -> java.util.stream.IntStream.range(0, plot.getDatasetCount()).mapToObj(plot::getDataset)
                .anyMatch(d -> d != null && d.getSeriesCount() > 0 && "beanTemperaturePrediction".equals(d.getSeriesKey(0)) && d.getItemCount(0) > 100), 30);
        app.waitFor(() -> plot.getAnnotations().stream().anyMatch(a -> a instanceof AreaAnnotation area
                && "First crack prediction".equals(area.getLabel()) && area.getX1() > model().getDuration()), 40);
        // the value panel shows the roast's current bean temperature, as the chart does
        @SuppressWarnings("unchecked")
        Map<String, com.pelviria.roastingintelligence.ui.components.ChannelStatusLabel> panels =
                (Map<String, com.pelviria.roastingintelligence.ui.components.ChannelStatusLabel>) MachinePreferencesJobTest.get(app.mainPanel, "channelStatusPanels");
        java.util.SortedMap<Long, Double> bean = model().getCurveModel(model().getChannels().stream()
                .filter(c -> c.getName().equals("beanTemperature")).findFirst().orElseThrow()).getValues();
        app.waitFor(() -> panels.get("beanTemperature").getValue() != null
                && Math.abs(panels.get("beanTemperature").getValue().getAmount() - bean.get(bean.lastKey())) < 2, 5);
        FlickPredictionPanel flick = (FlickPredictionPanel) app.field("flickPredictionPanel");
        app.waitFor(() -> flick.isVisible() && flick.getFlickTendencyLabel().getText().startsWith("Flick possibility"), 90);
        // the alarm sounded 30 s before the reference's colour change (5:30)
        app.waitFor(() -> SoundDeviceStandIn.tones.get() >= 3, 15);

        // a click on the chart opens the comment popup: first crack at the roast's time
        Node chart = (Node) app.field("chartPanel");
        app.fx(() -> {
            for (javafx.event.EventType<MouseEvent> type : List.of(MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED)) {
                Event.fireEvent(chart, new MouseEvent(type, 300, 200, 500, 400, MouseButton.PRIMARY, 1,
                        false, false, false, false, true, false, false, true, false, false, null));
            }
            return null;
        });
        @SuppressWarnings("unchecked")
        CommentPopup popup = ((PopOverHandler<CommentPopup>) app.field("commentPopOver")).getContentNode();
        app.waitFor(() -> popup.getScene() != null && popup.getScene().getWindow().isShowing(), 5);
        app.fx(() -> {
            popup.getNoteInput().setText("loud");
            ((Button) popup.lookup("#firstCrackButton")).fire();
            return null;
        });
        RoastingComment crack = model().getComments().stream().filter(c -> "firstCrack".equals(c.getEvent())).findFirst().orElseThrow();
        assertEquals("loud", crack.getText());
        assertTrue(crack.getTime() > 300000);
        // the development time ratio beside both timers shows in full (not cut to "...")
        app.waitFor(() -> app.mainPanel.getPercentageLabel().isVisible()
                && app.mainPanel.getPercentageLabel().getWidth() >= app.mainPanel.getPercentageLabel().prefWidth(-1), 5);

        // edited and removed in the comments panel
        app.fx(() -> {
            app.mainPanel.getCommentsSideMenuButton().fire();
            return null;
        });
        app.waitFor(() -> cell(crack) != null, 5);
        app.fx(() -> {
            cell(crack).startEdit();
            TextField text = (TextField) cell(crack).lookup("#textEditor");
            text.setText("very loud");
            ((Button) text.getParent().lookup("#updateButton")).fire();
            return null;
        });
        assertEquals("very loud", crack.getText());
        app.fx(() -> {
            ((Button) cell(crack).lookup("#deleteButton")).fire();
            return null;
        });
        assertTrue(model().getComments().stream().noneMatch(c -> "firstCrack".equals(c.getEvent())));

        // past the longest roasting time the program asks to stop
        app.fx(() -> {
            javafx.animation.Timeline timer = (javafx.animation.Timeline) app.field("stopRoastingTimer");
            timer.jumpTo(timer.getTotalDuration().subtract(javafx.util.Duration.millis(100)));
            return null;
        });
        app.closeAlert("run past the set time");
        app.waitFor(() -> "Save".equals(app.mainPanel.getPrimaryButton().getText()), 10);
        // the clock keeps what the lapse gained: this second lapse roast ends before the clock's
        // now, and the between batch, started a second after the end, fills with the new values
        assertTrue(NanoTime.currentTimeMillis() > model().getEndDate().getTime());
        BetweenBatchModel between = ((AppModel) app.field("appModel")).getBetweenBatchModel();
        app.waitFor(() -> between.getChannels().stream().anyMatch(c -> !between.getCurveModel(c).getValues().isEmpty()), 10);
    }

    private ListCell<?> cell(RoastingComment comment) {
        return app.mainPanel.getCommentsSlidingPanel().lookupAll(".list-cell").stream()
                .map(n -> (ListCell<?>) n).filter(c -> c.getItem() == comment).findFirst().orElse(null);
    }
}
