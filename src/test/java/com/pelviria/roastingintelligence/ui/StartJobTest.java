package com.pelviria.roastingintelligence.ui;

import static com.pelviria.roastingintelligence.ui.MachinePreferencesJobTest.get;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelviria.roastingintelligence.ui.layout.MainPanelController;

import java.util.Map;

import javafx.scene.Node;
import javafx.scene.control.Labeled;

import org.junit.jupiter.api.Test;
import org.pelviria.roastingintelligence.AppModel;

/**
 * The start after a former run that chose German and logged out: Logout removed the selected
 * machine from the Java preferences, while machine.json still names it, with a channel on a
 * Phidget board whose driver is not installed.
 */
class StartJobTest {

    @Test
    void startsInTheChosenLanguageWithoutTheMachineAndTellsOfTheMissingDriver() throws Exception {
        AppFixture.configured = false;
        AppFixture.machine = "{\"version\":\"4.17\",\"selectedMachineId\":1,\"channels\":["
                + AppFixture.channel("beanTemperature", "TemperaturePhidgetSourceFactory", "K", "ff0000", true) + "]}";
        AppFixture app = AppFixture.start(Map.of("locale", "de"));
        assertTrue(app.fx(() -> texts(app.stage.getScene().getRoot())).contains("Benutzername"));

        app.login("demo", "demo");
        app.waitFor(() -> app.field("mainPanelController") != null && app.lookup("#primaryButton") != null, 60);
        MainPanelController main = (MainPanelController) app.field("mainPanelController");
        // no machine: the start panel asks for one
        app.waitFor(() -> ((Node) get(main, "machineErrorPanel")).getParent() != null, 10);
        assertNull(((AppModel) app.field("appModel")).getPreferences().getSelectedMachineId());
        assertTrue(app.fx(() -> ((javafx.scene.control.MenuBar) app.lookup(".menu-bar")).getMenus().stream()
                .anyMatch(m -> m.getText().contains("Benutzerkonto"))));
        // the Phidget factory's own message, with the driver's download
        app.waitFor(() -> texts(app.stage.getScene().getRoot()).contains("libphidget22"), 10);
    }

    private static String texts(Node root) {
        StringBuilder texts = new StringBuilder();
        root.lookupAll("*").forEach(n -> texts.append(n instanceof Labeled l ? l.getText() + "\n" : ""));
        return texts.toString();
    }
}
