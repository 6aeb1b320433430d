/*
 * Drives the first-run path through the running UI. It starts the fixture with the static
 * configured flag cleared, logs in and follows the machine warning into the preferences. There it
 * selects the first machine, switches the bean temperature channel to the generic Modbus TCP
 * source and fills that source's dialogue, then saves and accepts the restart notice. Controls are
 * reached through the reflective reader get, dialogues through dialog and field, and text collects
 * a dialogue's wording for assertions. Each step waits on the window state the step before it
 * produced, so the order cannot change. Once the shutdown latch fires, the written machine.json
 * and cache file are read back and checked.
 */
package com.pelviria.roastingintelligence.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelviria.roastingintelligence.ui.layout.MainPanelController;
import com.pelviria.roastingintelligence.ui.layout.PreferencesWindowController;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.GenericModbusTcpSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;

/**
 * A new user's start: no machine chosen, so the start panel asks for one. The user picks the
 * machine in the preferences, gives the bean temperature a Modbus TCP source, enters its
 * parameters in the source dialogue and saves: the change needs a restart, so the program tells
 * so and closes, having written machine.json.
 */
class MachinePreferencesJobTest {

    @Test
    void choosesMachineAndSourceThenClosesForRestart() throws Exception {
        // The flag is static, so it is reset before start; otherwise it would keep whatever an
        // earlier test in the same JVM left in it.
        AppFixture.configured = false;
        AppFixture app = AppFixture.start(Map.of());
        app.login("demo", "demo");
        // Both the controller field and the primary button must exist before the controller's
        // private machineErrorPanel can be read.
        app.waitFor(() -> app.field("mainPanelController") != null && app.lookup("#primaryButton") != null, 60);
        MainPanelController main = (MainPanelController) app.field("mainPanelController");
        // Read by reflection because it is a private field; waiting for a parent shows that the
        // panel is attached to the scene, not just created.
        Node errorPanel = (Node) get(main, "machineErrorPanel");
        app.waitFor(() -> errorPanel.getParent() != null, 10);

        // "Select machine" on the warning opens the machine tab
        app.fx(() -> {
            ((Button) errorPanel.lookup(".button")).fire();
            return null;
        });
        // Read after the warning's button has fired, since that is what opens the preferences.
        PreferencesWindowController prefs = (PreferencesWindowController) app.field("preferencesController");
        ComboBox<?> machines = (ComboBox<?>) get(prefs, "machineComboBox");
        // Waits for both the window to show and the items to load; selecting index 0 on an empty
        // list would select nothing.
        app.waitFor(() -> machines.getScene().getWindow().isShowing() && !machines.getItems().isEmpty(), 30);
        app.fx(() -> {
            // The first listed machine is chosen; the checks at the end expect selectedMachineId 1
            // in machine.json.
            machines.getSelectionModel().select(0);
            return null;
        });
        ListView<?> channelView = (ListView<?>) get(prefs, "channelView");
        // The list is complete once it holds one item for each entry of AppFixture.CHANNELS.
        app.waitFor(() -> channelView.getItems().size() == AppFixture.CHANNELS.length, 30);
        // each of the machine's channels is shown by its translated name, none by its program name
        assertEquals(List.of(), app.fx(() -> channelView.lookupAll(".channel-configuration-panel .heading").stream()
                .map(n -> ((Label) n).getText()).filter(t -> t.matches("[a-z]+[A-Z]\\w*")).toList()));

        // bean temperature: Modbus TCP, parameters from the source dialogue
        int port;
        // Binding port 0 lets the operating system pick a free port. The socket closes at once, so
        // only the number is kept and typed into the dialogue.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // The bean temperature row is found by its translated heading "Bean temp.", in line with
        // the heading check just above.
        Node beanPanel = app.fx(() -> channelView.lookupAll(".channel-configuration-panel").stream()
                .filter(n -> ((Label) n.lookup(".heading")).getText().equals("Bean temp.")).findFirst().orElseThrow());
        app.fx(() -> {
            @SuppressWarnings("unchecked")
            ComboBox<MeasurementSourceFactory> source = (ComboBox<MeasurementSourceFactory>) get(beanPanel, "sourceComboBox");
            // The items can contain null, so the filter tests for it first; comparing exact
            // classes leaves out subclasses of the Modbus factory.
            source.getSelectionModel().select(source.getItems().stream()
                    .filter(f -> f != null && f.getClass() == GenericModbusTcpSourceFactory.class).findFirst().orElseThrow());
            // Queued with runLater so this action returns even if the source dialogue waits for
            // input while it is shown.
            Platform.runLater(((Button) get(beanPanel, "sourceConfigurationButton"))::fire);
            return null;
        });
        // dialog returns null until a window rooted in a DialogPane is showing.
        app.waitFor(() -> dialog() != null, 10);
        // the row fits the list: its source button is not pushed out of sight
        Button parameters = (Button) get(beanPanel, "sourceConfigurationButton");
        // Both right edges are compared in scene coordinates; the button must end left of the
        // list's right edge.
        assertTrue(app.fx(() -> parameters.localToScene(parameters.getWidth(), 0).getX()
                < channelView.localToScene(channelView.getWidth(), 0).getX()));
        // port is assigned inside the try block, so it is not effectively final; the lambda needs
        // this copy.
        final int devicePort = port;
        app.fx(() -> {
            DialogPane pane = dialog();
            field(pane, "Hostname/IP address").setText("127.0.0.1");
            TextField portField = field(pane, "Port");
            portField.setText(String.valueOf(devicePort));
            // commitValue passes the typed text to a TextFormatter, if the field has one, before
            // OK is pressed.
            portField.commitValue();
            // Labels must match the dialogue's label texts exactly; field throws an AssertionError
            // when none matches.
            field(pane, "Register bean temp.").setText("10");
            ((Button) pane.lookupButton(ButtonType.OK)).fire();
            return null;
        });

        // Save: the new source requires a restart; the program says so and closes
        CountDownLatch closed = app.catchShutdown();
        app.fx(() -> {
            // Queued as well, because saving opens a notice that waits for OK.
            Platform.runLater(((Button) get(prefs, "saveButton"))::fire);
            return null;
        });
        // A dialogue still saying "Syncing" is skipped; the next one shown is taken as the restart
        // notice.
        app.waitFor(() -> dialog() != null && !text(dialog()).contains("Syncing"), 30);
        String restart = app.fx(() -> text(dialog()));
        assertTrue(restart.contains("restart"), restart);
        app.fx(() -> {
            ((Button) dialog().lookupButton(ButtonType.OK)).fire();
            return null;
        });
        // Fails if the program has not shut down within 30 seconds of OK.
        assertTrue(closed.await(30, TimeUnit.SECONDS), "closed for the restart");

        JsonNode machine = new ObjectMapper().readTree(app.dir.resolve("data/machine.json").toFile());
        assertEquals(1, machine.get("selectedMachineId").asInt());
        // The bean temperature is expected as the first entry of the channels array.
        JsonNode bean = machine.get("channels").get(0);
        assertEquals("beanTemperature", bean.get("name").asText());
        assertEquals(GenericModbusTcpSourceFactory.class.getName(), bean.get("sourceFactory").asText());
        // Source parameters are stored under the factory's simple class name, apart from the
        // channel, which holds the full class name.
        JsonNode modbus = machine.get("sources").get("GenericModbusTcpSourceFactory");
        assertEquals("127.0.0.1", modbus.get("host").asText());
        // Compared as text, so asText matches whether the port was written as a JSON number or a
        // string.
        assertEquals(String.valueOf(port), modbus.get("port").asText());
        assertEquals("10", modbus.get("beanTemperatureRegister").asText());
        // File.length gives 0 both for a missing file and for an empty one, so this rules out
        // both.
        assertFalse(app.dir.resolve("data/cache/cache.json").toFile().length() == 0, "cache saved on closing");
    }

    /** The texts of the dialogue: header, content text and the texts in its content. */
    static String text(DialogPane pane) {
        // A null header or content text is appended as the word "null"; callers only search the
        // result with contains.
        StringBuilder text = new StringBuilder().append(pane.getHeaderText()).append(' ').append(pane.getContentText());
        if (pane.getContent() != null) {
            // lookupAll("*") also matches the content node itself; only Text nodes add their text,
            // with no separator between them.
            pane.getContent().lookupAll("*").forEach(n -> {
                if (n instanceof javafx.scene.text.Text) {
                    text.append(((javafx.scene.text.Text) n).getText());
                }
            });
        }
        return text.toString();
    }

    /** The dialogue pane of the topmost dialogue window, or null. */
    static DialogPane dialog() {
        // Walks from the end of the window list, so the last showing dialogue in that list is
        // returned.
        List<Window> windows = Window.getWindows();
        for (int i = windows.size() - 1; i >= 0; i--) {
            // Only windows whose scene root is a DialogPane count as dialogues.
            if (windows.get(i).isShowing() && windows.get(i).getScene().getRoot() instanceof DialogPane) {
                return (DialogPane) windows.get(i).getScene().getRoot();
            }
        }
        return null;
    }

    /** The text field beside the label in the source dialogue. */
    private static TextField field(DialogPane pane, String label) {
        // The content must be a ScrollPane around a GridPane; any other layout fails with a
        // ClassCastException.
        GridPane grid = (GridPane) ((ScrollPane) pane.getContent()).getContent();
        for (Node node : grid.getChildren()) {
            if (node instanceof Label && label.equals(((Label) node).getText())) {
                // A label and its field are paired by GridPane row index, taking the first
                // TextField in the same row.
                Integer row = GridPane.getRowIndex(node);
                return (TextField) grid.getChildren().stream()
                        .filter(n -> n instanceof TextField && row.equals(GridPane.getRowIndex(n))).findFirst().orElseThrow();
            }
        }
        throw new AssertionError("No field " + label);
    }

    /**
     * Reads a field by name, starting at the runtime class and walking up the superclasses, so
     * inherited private fields are found; the nearest declaring class wins.
     */
    static Object get(Object object, String name) {
        try {
            for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
                try {
                    Field f = c.getDeclaredField(name);
                    // Needed to read private fields.
                    f.setAccessible(true);
                    return f.get(object);
                } catch (NoSuchFieldException ex) {
                    // in the superclass
                }
            }
            throw new NoSuchFieldException(name);
        } catch (ReflectiveOperationException ex) {
            // Checked reflection errors are wrapped unchecked, so the method can be called inside
            // lambdas.
            throw new IllegalStateException(ex);
        }
    }
}
