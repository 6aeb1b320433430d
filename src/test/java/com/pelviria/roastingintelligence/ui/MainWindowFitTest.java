package com.pelviria.roastingintelligence.ui;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Labeled;
import javafx.scene.text.Text;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.pelviria.roastingintelligence.MeasurementHub;
import org.pelviria.roastingintelligence.measurement.impl.simulation.DeviceSimulatorSource;

/**
 * The main window's content is laid out no wider than the window, so its right-hand column shows
 * in full: at the opening width of 1200 px, with the production panel and the first-run
 * notifications (long headers) open, and narrowed to 1000 px. The hidden control panel takes no room;
 * "All" of the control toggle bar slides the sliders in, inside the window, each with its heading,
 * value and buttons whole. After a roast the between-batch panel shows its buttons whole.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MainWindowFitTest {

    static AppFixture app;

    @BeforeAll
    static void start() throws Exception {
        app = AppFixture.startLoggedIn(Map.of());
    }

    @Test
    @Order(1)
    void theContentFitsTheWindow() throws Exception {
        // the gas and airflow sliders are configured
        app.waitFor(() -> app.mainPanel.getGasControl().isVisible(), 10);
        for (double width : new double[] {1200, 1000}) {
            resize(width);
            double[] widths = app.fx(() -> {
                app.stage.getScene().getRoot().layout();
                Node content = app.lookup("#stackPane");
                Node right = app.lookup("#rightPanel");
                return new double[] {content.getLayoutBounds().getWidth(), right.localToScene(right.getLayoutBounds()).getMaxX(), width};
            });
            assertTrue(widths[0] <= width && widths[1] <= width,
                    "content " + widths[0] + " wide, right column ending at " + widths[1] + ", in a window " + width + " wide");
        }
        // "All" of the control toggle bar slides the gas and airflow sliders into the window
        app.fx(() -> {
            ((javafx.scene.control.ToggleButton) app.lookup("#toggleButtonShowAll")).fire();
            return null;
        });
        Thread.sleep(1500);
        for (double width : new double[] {1000, 1200}) {
            resize(width);
            for (String slider : new String[] {"#gasControl", "#airflowControl"}) {
                assertWhole(app.fx(() -> java.util.stream.Stream.of(".label", ".button").flatMap(c -> app.lookup(slider).lookupAll(c).stream())
                        .filter(Node::isVisible).toList()), 0);
            }
        }
        // the airflow slider's + writes to the machine
        app.fx(() -> {
            app.lookup("#airflowControl").lookupAll(".button").stream()
                    .filter(b -> "+".equals(((Button) b).getText())).findFirst().map(b -> (Button) b).orElseThrow().fire();
            return null;
        });
        DeviceSimulatorSource machine = (DeviceSimulatorSource) ((MeasurementHub) app.field("measurementHub")).getMeasurementSources()
                .stream().filter(s -> s instanceof DeviceSimulatorSource).findFirst().orElseThrow();
        app.waitFor(() -> machine.getValue("airflowControl") != null && machine.getValue("airflowControl") > 0, 10);
    }

    @Test
    @Order(2)
    void afterARoastTheBetweenBatchPanelShowsItsButtons() throws Exception {
        resize(1200);
        app.fx(() -> {
            app.mainPanel.getProductionList().getSelectionModel().select(0);
            app.mainPanel.getPrimaryButton().fire();
            return null;
        });
        app.waitFor(() -> "Stop".equals(app.mainPanel.getPrimaryButton().getText()), 30);
        app.stopAndSave("10.2");
        app.waitFor(() -> app.mainPanel.getBetweenBatchRestartButton().getScene() != null, 10);
        Thread.sleep(500);
        // the panel's heading and buttons lie left of the right column, whole
        double right = app.fx(() -> app.lookup("#rightPanel").localToScene(app.lookup("#rightPanel").getLayoutBounds()).getMinX());
        assertWhole(app.fx(() -> app.mainPanel.getBetweenBatchRestartButton().getParent().getChildrenUnmodifiable().stream()
                .filter(n -> n instanceof Labeled && n.isVisible()).toList()), right);
    }

    private void resize(double width) throws Exception {
        app.fx(() -> {
            app.stage.setWidth(width);
            return null;
        });
        app.waitFor(() -> app.stage.getScene().getWidth() == width, 5);
        app.fx(() -> {
            app.stage.getScene().getRoot().layout();
            return null;
        });
    }

    /**
     * Each labeled lies inside the window (left of maxX, when given) and shows its text whole: not
     * cut to "…", and no word broken over two lines.
     */
    private void assertWhole(List<Node> nodes, double maxX) throws Exception {
        assertTrue(!nodes.isEmpty());
        for (Node node : nodes) {
            String problem = app.fx(() -> {
                Labeled labeled = (Labeled) node;
                Bounds bounds = labeled.localToScene(labeled.getLayoutBounds());
                double windowWidth = app.stage.getScene().getWidth();
                if (bounds.getMinX() < 0 || bounds.getMaxX() > (maxX > 0 ? maxX : windowWidth) || bounds.getMaxY() > app.stage.getScene().getHeight()) {
                    return "at " + bounds + ", in a window " + windowWidth + " wide";
                }
                if (labeled.getText() == null || labeled.getText().isEmpty()) {
                    return null;
                }
                Node shown = labeled.lookup(".text");
                if (!(shown instanceof Text text) || !labeled.getText().equals(text.getText())) {
                    return "shown as " + (shown instanceof Text text ? text.getText() : null);
                }
                double line = labeled.getWidth() - labeled.snappedLeftInset() - labeled.snappedRightInset();
                for (String word : labeled.getText().split("\\s+")) {
                    Text measure = new Text(word);
                    measure.setFont(labeled.getFont());
                    if (measure.getLayoutBounds().getWidth() > line + 0.5) {
                        return "\"" + word + "\" wider than its " + line + " px line";
                    }
                }
                return null;
            });
            assertTrue(problem == null, "\"" + ((Labeled) node).getText() + "\" " + problem);
        }
    }
}
