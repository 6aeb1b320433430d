/*
 * A single test walks through login twice. A wrong password must show the refusal message and
 * leave the login form in place; the demo credentials must then make the main panel the scene
 * root. It waits for the demo replay's 200.0 bean reading and for both sources to connect. Then it
 * raises the gas slider and checks that the simulated machine stores a positive gasControl and
 * that its reported gas value appears in a label.
 */
package com.pelviria.roastingintelligence.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import javafx.scene.Node;
import javafx.scene.control.Label;

import org.junit.jupiter.api.Test;
import org.pelviria.roastingintelligence.MeasurementHub;
import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.measurement.impl.simulation.DeviceSimulatorSource;

/** The login window, a refused and a good login, the main window's live values, and manual gas control. */
class MainWindowTest {

    @Test
    void loginLiveValuesAndManualControl() throws Exception {
        AppFixture app = AppFixture.start(Map.of());
        app.login("demo", "wrong");
        app.waitFor(() -> ((Label) app.lookup("#messageLabel")).getText().contains("Wrong username and/or password"), 20);
        // Finding the user name field still shows that the login view stayed after the refusal.
        assertNotNull(app.fx(() -> app.lookup("#userNameField")));

        app.login("demo", "demo");
        app.waitFor(() -> app.field("mainPanelController") != null && app.stage.getScene().getRoot() == app.field("mainPanel"), 30);
        // Stored on the fixture so the later app.mainPanel calls reach this controller.
        app.mainPanel = (com.pelviria.roastingintelligence.ui.layout.MainPanelController) app.field("mainPanelController");
        // the demo replay's bean temperature (200 °C before a roast) and both sources connected
        app.waitFor(() -> app.mainPanel.getStatusLabel() != null && app.stage.getScene().getRoot()
                .lookupAll(".label").stream().anyMatch(n -> ((Label) n).getText() != null && ((Label) n).getText().startsWith("200.0")), 10);
        // "(2/2)" in the source status means both measurement sources report as connected.
        app.waitFor(() -> app.mainPanel.getSourceStatusLabel().getText().contains("(2/2)"), 10);

        // gas: the slider writes to the simulated machine, which reports the setting back
        assertTrue(app.fx(() -> app.mainPanel.getGasControl().isVisible()));
        app.fx(() -> {
            app.mainPanel.getGasControl().inc();
            return null;
        });
        MeasurementHub hub = (MeasurementHub) app.field("measurementHub");
        DeviceSimulatorSource machine = null;
        // Keeps the last DeviceSimulatorSource found; if there is none, machine stays null.
        for (MeasurementSource source : hub.getMeasurementSources()) {
            if (source instanceof DeviceSimulatorSource simulator) {
                machine = simulator;
            }
        }
        // machine is reassigned in the loop, so the lambdas need this final copy.
        DeviceSimulatorSource simulator = machine;
        app.waitFor(() -> simulator.getValue("gasControl") != null, 10);
        assertTrue(simulator.getValue("gasControl") > 0);
        // ".0" is removed from the reported value, so 30.0 becomes "30" and still matches a label
        // shown without decimals.
        app.waitFor(() -> app.stage.getScene().getRoot().lookupAll(".label").stream()
                .map(n -> ((Label) n).getText()).anyMatch(t -> t != null && t.startsWith(simulator.getValue("gas").toString().replace(".0", ""))), 10);
    }
}
