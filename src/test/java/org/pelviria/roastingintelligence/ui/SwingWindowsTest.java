/*
 * Drives the legacy Swing windows of the running program through JavaFX key events and menu items,
 * then checks the results in the Swing components, the program's model and the server connection.
 * startProgram waits for the first sync to bring scheduled roasts, then adds one finished roast,
 * R-501 (lot 501), which the tests share. The tests must run in their fixed order: test 1 edits
 * that roast, marks it as reference and disposes its window, and test 3 starts a roast from the
 * first scheduled batch. Swing state is read and changed through edt on the Swing event thread,
 * and JavaFX actions go through app.fx.
 */
package org.pelviria.roastingintelligence.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.pelviria.roastingintelligence.ui.SwingUi.all;
import static org.pelviria.roastingintelligence.ui.SwingUi.button;
import static org.pelviria.roastingintelligence.ui.SwingUi.edt;
import static org.pelviria.roastingintelligence.ui.SwingUi.menuItem;
import static org.pelviria.roastingintelligence.ui.SwingUi.waitForWindow;
import static org.pelviria.roastingintelligence.ui.SwingUi.waitUntil;

import com.pelviria.roastingintelligence.ui.AppFixture;
import com.pelviria.util.model.Unit;

import java.awt.Window;
import java.io.File;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.event.Event;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.event.TableModelEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.SyncService;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.Scheduled;
import org.pelviria.roastingintelligence.ui.table.CurveTableModel;

/**
 * The legacy Swing windows, opened from the running program's menus: completed and scheduled
 * roasts (Ctrl+C, Ctrl+U) with update and mark as reference, keyboard shortcuts, and the
 * measurement values during a roast.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SwingWindowsTest {

    /**
     * Program shared by all three ordered tests.
     */
    private static AppFixture app;
    /**
     * The seeded roast object, checked in test 1 to confirm a refused update left it unchanged.
     */
    private static Roast roast;

    @BeforeAll
    static void startProgram() throws Exception {
        app = AppFixture.startLoggedIn(Map.of("roastingMachineId", "1"));
        // the data of the machine comes with the first sync after the login
        app.waitFor(() -> !((AppModel) app.field("appModel")).getScheduledRoasts().isEmpty(), 60);
        // The lot id 501 comes from the tag after "R-", matching the record read back from the
        // server in test 1.
        roast = SwingUi.addFinishedRoast(app, "R-501", 60000);
    }

    private static void shortcut(KeyCode key) throws Exception {
        app.fx(() -> {
            // The KeyEvent flags are shift, control, alt and meta, so this sends Ctrl plus the key
            // as a key press on the main scene.
            Event.fireEvent(app.stage.getScene(), new KeyEvent(KeyEvent.KEY_PRESSED, "", "", key, false, true, false, false));
            return null;
        });
    }

    /**
     * Returns "" until a result shows, so callers can poll it with waitUntil.
     */
    private static String feedback(JFrame frame) throws Exception {
        // the feedback label is the one below the notes that the panel fills with its results
        return edt(() -> all(frame.getContentPane(), JLabel.class).stream().map(JLabel::getText)
                .filter(t -> t != null && (t.startsWith("Update") || t.startsWith("Marked"))).findFirst().orElse(""));
    }

    @Test
    @Order(1)
    void completedAndScheduledRoastsUpdateBatchAndMarkReference() throws Exception {
        shortcut(KeyCode.C);
        // Ctrl+C opens the roasts window, found by its component name. Its first tab, index 0,
        // holds the completed roasts.
        JFrame frame = (JFrame) waitForWindow(w -> "RoastsFrame".equals(w.getName()), 20);
        JTabbedPane tabs = edt(() -> all(frame.getContentPane(), JTabbedPane.class).get(0));
        assertEquals(0, (int) edt(tabs::getSelectedIndex));
        // Ctrl+U switches the same window to the scheduled tab, index 1.
        shortcut(KeyCode.U);
        waitUntil(() -> edt(tabs::getSelectedIndex) == 1, 10);
        AppModel appModel = (AppModel) app.field("appModel");
        JTable schedules = edt(() -> all((java.awt.Container) tabs.getComponentAt(1), JTable.class).get(0));
        int scheduled = appModel.getScheduledRoasts().size();
        assertTrue(scheduled > 0);
        // The table shows one row per scheduled roast in the model.
        assertEquals(scheduled, (int) edt(schedules::getRowCount));
        // Column 2 of the first scheduled row holds the blend names from the server data.
        assertEquals("Brazil Cerrado, Ethiopia Sidamo", edt(() -> schedules.getValueAt(0, 2)));

        // Completed roasts: the roast of today, edit its end weight and notes, then update
        edt(() -> {
            tabs.setSelectedIndex(0);
            JTable roasts = all(frame.getContentPane(), JTable.class).get(0);
            // The seeded roast is the first row; selecting it loads its end weight and notes into
            // the editor fields.
            roasts.setRowSelectionInterval(0, 0);
            return null;
        });
        // The first formatted field is the end weight, 10.2 in the server's record for lot 501.
        JFormattedTextField endWeight = edt(() -> all(frame.getContentPane(), JFormattedTextField.class).get(0));
        assertEquals(10.2, ((Number) edt(endWeight::getValue)).doubleValue(), 1e-9);

        // an end weight above the start weight (12 kg) is refused and the roast stays as it was
        edt(() -> {
            endWeight.setText("12.5");
            button(frame.getContentPane(), "Update").doClick();
            return null;
        });
        // The rejection message appears in the feedback label, and the roast object keeps its old
        // end weight.
        waitUntil(() -> feedback(frame).startsWith("Update failed"), 20);
        assertTrue(feedback(frame).contains("End weight is greater than start weight!"));
        assertEquals(10.2, roast.getEndWeight().getAmount(), 1e-9);

        edt(() -> {
            endWeight.setText("10.5");
            all(frame.getContentPane(), JTextArea.class).get(0).setText("Updated in the roasts window");
            button(frame.getContentPane(), "Update").doClick();
            return null;
        });
        waitUntil(() -> feedback(frame).equals("Updated roast R-501"), 20);
        SyncService syncService = (SyncService) app.field("syncService");
        // Read back from the server, so this proves the update was sent and not only changed
        // locally.
        Roast onServer = syncService.getConnection().getProcessingRecord(501L, Unit.CELSIUS);
        assertEquals(new Measure(10.5, Unit.KG).getAmount(), onServer.getEndWeight().getAmount(), 1e-9);
        assertEquals("Updated in the roasts window", onServer.getNotes());
        // and saved locally among the sent roasts
        File[] sent = appModel.getSentDirectory().listFiles((d, n) -> n.endsWith(".json"));
        assertNotNull(sent);
        // Exactly one JSON file: the accepted update, with none added for the refused one.
        assertEquals(1, sent.length);

        assertTrue(edt(() -> button(frame.getContentPane(), "Mark as reference").isEnabled()));
        edt(() -> {
            button(frame.getContentPane(), "Mark as reference").doClick();
            return null;
        });
        waitUntil(() -> feedback(frame).equals("Marked roast R-501 as reference."), 20);
        // The server's record now carries a date for the reference mark.
        assertNotNull(syncService.getConnection().getProcessingRecord(501L, Unit.CELSIUS).getMarkedAsReferenceDate());

        edt(() -> {
            // Disposed so later window searches can't find this frame.
            frame.dispose();
            return null;
        });
    }

    @Test
    @Order(2)
    void keyboardShortcutsFromHelpMenu() throws Exception {
        app.fx(() -> {
            // Menu items must be fired on the JavaFX thread.
            menuItem(app, "Help", "Keyboard shortcuts").fire();
            return null;
        });
        Window frame = waitForWindow(w -> w instanceof JFrame && "Keyboard shortcuts".equals(((JFrame) w).getTitle()), 20);
        String texts = edt(() -> all((JFrame) frame, JLabel.class).stream().map(JLabel::getText)
                .reduce("", (a, b) -> a + "|" + b));
        assertTrue(texts.contains("|Start roasting|Ctrl + S|"), texts);
        assertTrue(texts.contains("|First crack|Ctrl + 1|"), texts);
        assertTrue(texts.contains("|Increase/decrease gas control (always)|+- (Numpad)"), texts);
    }

    @Test
    @Order(3)
    void measurementValuesDuringRoast() throws Exception {
        // The measurement values entry is disabled while no roast is running.
        assertTrue(app.fx(() -> menuItem(app, "Roast", "Measurement values").isDisable()));
        // start a roast of the first scheduled batch, as the start button does
        app.fx(() -> {
            var list = app.mainPanel.getProductionList();
            for (int i = 0; i < list.getItems().size(); i++) {
                // Picks the first scheduled batch, skipping finished roasts in the list.
                if (list.getItems().get(i) instanceof Scheduled) {
                    list.getSelectionModel().clearAndSelect(i);
                    break;
                }
            }
            return null;
        });
        Thread.sleep(1000);
        app.fx(() -> {
            // The primary button starts the roast of the selected batch, and the menu entry
            // becomes enabled once the roast is running.
            app.mainPanel.getPrimaryButton().fire();
            return null;
        });
        app.waitFor(() -> !menuItem(app, "Roast", "Measurement values").isDisable(), 30);
        app.fx(() -> {
            menuItem(app, "Roast", "Measurement values").fire();
            return null;
        });
        // The measurement values window is found by its component name.
        Window frame = waitForWindow(w -> "CurvesFrame".equals(w.getName()), 20);
        // null when the table has another model, so assertNotNull fails with a clear message
        // instead of a ClassCastException.
        CurveTableModel model = edt(() -> all((JFrame) frame, JTable.class).get(0).getModel() instanceof CurveTableModel
                ? (CurveTableModel) all((JFrame) frame, JTable.class).get(0).getModel() : null);
        assertNotNull(model);
        // the live bean temperature (the demo replay charges at 200 °C) fills the first row
        int bean = edt(() -> 1 + model.getCurveModels().indexOf(model.getCurveModels().stream()
                .filter(m -> "beanTemperature".equals(m.getName()) && model.isMonitoring(m)).findFirst().orElseThrow()));
        waitUntil(() -> edt(() -> model.getValueAt(0, bean)) instanceof Number, 30);
        // A tolerance of 20 accepts first values from 180 to 220.
        assertEquals(200, ((Number) edt(() -> model.getValueAt(0, bean))).doubleValue(), 20);

        // the table announces a row only once it exists, and once, whichever curve gets there first
        AtomicInteger announced = edt(() -> {
            // Registered on the Swing thread, so no row can be added between reading the count and
            // attaching the listener. An INSERT of rows 3 to 4 adds 2. An event whose last row is
            // Integer.MAX_VALUE marks all data as changed and resets the count to the real row
            // count.
            AtomicInteger rows = new AtomicInteger(model.getRowCount());
            model.addTableModelListener(e -> {
                if (e.getType() == TableModelEvent.INSERT) {
                    rows.addAndGet(e.getLastRow() - e.getFirstRow() + 1);
                } else if (e.getLastRow() == Integer.MAX_VALUE) {
                    rows.set(model.getRowCount());
                }
            });
            return rows;
        });
        // A second row with a number shows that rows keep arriving while the roast runs.
        waitUntil(() -> edt(() -> model.getValueAt(1, bean)) instanceof Number, 60);
        // Lets more rows arrive before the count is compared.
        Thread.sleep(2000);
        // The counted rows match the real row count only if each row was announced exactly once; a
        // row announced twice would push the count above it.
        assertEquals((int) edt(model::getRowCount), announced.get());
    }
}
