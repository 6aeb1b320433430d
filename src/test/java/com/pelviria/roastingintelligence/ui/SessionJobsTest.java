/*
 * Drives one logged-in program run through AppFixture: roastOnce starts and stops a single roast,
 * waits until it is uploaded, and keeps it in static fields that the ordered tests share. The
 * tests run in @Order sequence and depend on what earlier ones leave behind, such as the saved
 * preferences leaving the outbox before the support ticket is packed, with logout last because it
 * ends the session. UI work goes through app.fx, and private members are reached by reflection
 * through app.field and MachinePreferencesJobTest.get. Server-side state is read with server(),
 * which calls methods on the fixture server's _data object.
 */
package com.pelviria.roastingintelligence.ui;

import static com.pelviria.roastingintelligence.ui.MachinePreferencesJobTest.dialog;
import static com.pelviria.roastingintelligence.ui.MachinePreferencesJobTest.get;
import static com.pelviria.roastingintelligence.ui.MachinePreferencesJobTest.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelviria.roastingintelligence.ui.layout.PreferencesWindowController;
import com.pelviria.roastingintelligence.ui.notifications.Notification;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.BetweenBatchModel;
import org.pelviria.roastingintelligence.RoastingIntelligenceApp;
import org.pelviria.roastingintelligence.RoastingModel;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.WorkerTask;

import com.pelviria.util.model.Unit;

/**
 * The jobs around roasting, in one program run after one roast: the between-batch log and its
 * reset, keeping the screen awake, worker tasks, editing the batch, its info, preferences, the
 * support ticket, help and links, the notifications, and last the logout.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SessionJobsTest {

    /**
     * Set once by roastOnce and shared by all tests of the class.
     */
    static AppFixture app;
    /**
     * The first Roast in the production list after the upload; editedBatchIsUpdatedOnTheServer and
     * batchInfoShowsTheBatch edit and show it.
     */
    static Roast roast;
    /**
     * Read from the private keepAliveFuture field while the roast is running, so the first test
     * can check afterwards that stopping cancelled it.
     */
    static ScheduledFuture<?> keepAlive;

    /**
     * Selecting the first production entry enables the primary button, and firing it starts the
     * roast. The wait on the model's start date makes sure the roast has begun before the
     * keep-alive future is read.
     */
    @BeforeAll
    static void roastOnce() throws Exception {
        app = AppFixture.startLoggedIn(Map.of());
        app.fx(() -> {
            app.mainPanel.getProductionList().getSelectionModel().select(0);
            return null;
        });
        app.waitFor(() -> !app.mainPanel.getPrimaryButton().isDisabled(), 10);
        app.fx(() -> {
            app.mainPanel.getPrimaryButton().fire();
            return null;
        });
        app.waitFor(() -> model() != null && model().getStartDate() != null, 20);
        keepAlive = (ScheduledFuture<?>) app.field("keepAliveFuture");
        app.waitFor(() -> "Stop".equals(app.mainPanel.getPrimaryButton().getText()), 10);
        // Stops the roast and saves it with the value "10.2"; the following wait for a synced
        // Roast makes sure it reached the server before any test runs.
        app.stopAndSave("10.2");
        // the batch in today's production, once uploaded
        app.waitFor(() -> app.mainPanel.getProductionList().getItems().stream()
                .anyMatch(i -> i instanceof Roast r && r.isSynced()), 20);
        // Read on the FX thread, since the list belongs to the scene.
        roast = app.fx(() -> (Roast) app.mainPanel.getProductionList().getItems().stream()
                .filter(i -> i instanceof Roast).findFirst().orElseThrow());
    }

    /**
     * Both accessors read private controller fields at the moment of the call; model() is null
     * until a roast has begun, which is why the wait in roastOnce checks it first.
     */
    static RoastingModel model() {
        return (RoastingModel) app.field("roastingModel");
    }

    static AppModel appModel() {
        return (AppModel) app.field("appModel");
    }

    /**
     * Calls a method of the fixture server's _data object by reflection, choosing the first
     * declared method up the class chain whose name and parameter count match. Argument types are
     * not checked, so getRoast with a null third argument still resolves. For example,
     * server("getTasks", "demo", 1L) looks for a two-parameter getTasks, first in the runtime
     * class and then in each superclass.
     */
    static JsonNode server(String method, Object... args) throws Exception {
        Object data = get(app.server, "_data");
        for (Class<?> c = data.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                    // setAccessible lets private methods of the data object be called too.
                    m.setAccessible(true);
                    return (JsonNode) m.invoke(data, args);
                }
            }
        }
        // Reached only when no class in the chain declares a matching method.
        throw new NoSuchMethodException(method);
    }

    /**
     * The roast is over, so the future captured while roasting must exist and be cancelled; a null
     * future fails the test just as an uncancelled one does.
     */
    @Test
    @Order(1)
    void keepsTheScreenAwakeWhileRoasting() {
        // scheduled when the roast started, cancelled when it stopped
        assertTrue(keepAlive != null && keepAlive.isCancelled());
    }

    @Test
    @Order(2)
    void betweenBatchLogRunsAfterTheRoastAndResetStartsItAgain() throws Exception {
        BetweenBatchModel log = appModel().getBetweenBatchModel();
        // Waiting for two seconds of logged time makes the later check below 2000 meaningful,
        // because a smaller duration can then only come from the reset.
        app.waitFor(() -> log.getDuration() != null && log.getDuration() >= 2000, 10);
        // The button is fired through AppFixture.later; this thread then waits for the
        // confirmation dialog and presses OK in a separate fx call.
        AppFixture.later(app.mainPanel.getBetweenBatchRestartButton()::fire);
        app.waitFor(() -> dialog() != null && text(dialog()).contains("timer will start again"), 10);
        app.fx(() -> {
            ((Button) dialog().lookupButton(ButtonType.OK)).fire();
            return null;
        });
        assertTrue(app.fx(() -> log.getDuration()) < 2000);
    }

    @Test
    @Order(3)
    void taskMarkedDoneReachesTheServer() throws Exception {
        // Tasks arrive from the server asynchronously, hence the 20-second wait before the first
        // one's id is taken.
        ListView<WorkerTask> tasks = app.mainPanel.getTasksPanel().getListView();
        app.waitFor(() -> !tasks.getItems().isEmpty(), 20);
        long id = tasks.getItems().get(0).getId();
        app.fx(() -> {
            // Opening the sliding panel lets the ListView create its cells; until then lookupAll
            // finds no .list-cell holding an item.
            app.mainPanel.toggleSlidingPanel(app.mainPanel.getTasksPanel());
            return null;
        });
        app.waitFor(() -> tasks.lookup(".list-cell") != null && tasks.lookupAll(".list-cell").stream()
                .anyMatch(c -> ((javafx.scene.control.ListCell<?>) c).getItem() != null), 10);
        // markDone is a private method of the cell class, so it is invoked by reflection on the
        // cell showing the first task, matched by identity.
        app.fx(() -> {
            Node cell = tasks.lookupAll(".list-cell").stream()
                    .filter(c -> ((javafx.scene.control.ListCell<?>) c).getItem() == tasks.getItems().get(0)).findFirst().orElseThrow();
            Method markDone = cell.getClass().getDeclaredMethod("markDone");
            markDone.setAccessible(true);
            markDone.invoke(cell);
            return null;
        });
        // Polls the server's task list until the task with the saved id reports DONE, and a task
        // not found keeps the wait going. Checked exceptions from server() are wrapped because the
        // condition cannot throw them.
        app.waitFor(() -> {
            try {
                for (JsonNode task : server("getTasks", "demo", 1L)) {
                    if (task.path("id").asLong() == id) {
                        return "DONE".equals(task.path("status").asText());
                    }
                }
                return false;
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        }, 20);
    }

    @Test
    @Order(4)
    void editedBatchIsUpdatedOnTheServer() throws Exception {
        roast.setEndWeight(new Measure(10.5, Unit.KG));
        // updateFinalValues runs on the test thread, and the server is read right after it with no
        // wait, so the assertion relies on the update having been sent by the time the call
        // returns.
        app.controller.updateFinalValues(roast);
        // The null fills the third parameter of the server's getRoast, which server() matches by
        // count alone.
        JsonNode stored = server("getRoast", "demo", roast.getLot().getId(), null);
        assertEquals(10.5, stored.path("endWeight").path("amount").asDouble(), 1e-9);
    }

    @Test
    @Order(5)
    void batchInfoShowsTheBatch() throws Exception {
        app.fx(() -> {
            // showRoastInfo is private, so it is called by reflection on the FX thread.
            Method show = JavaFxController.class.getDeclaredMethod("showRoastInfo", Roast.class);
            show.setAccessible(true);
            show.invoke(app.controller, roast);
            return null;
        });
        // The window and the panel come from private controller fields, and both must show the
        // lot's idTag. The window is hidden at the end so it is not left open for the later tests.
        Stage window = (Stage) app.field("roastInfoWindow");
        assertTrue(app.fx(window::isShowing));
        assertEquals(roast.getLot().getIdTag(), app.fx(window::getTitle));
        assertEquals(roast.getLot().getIdTag(), app.fx(() -> ((com.pelviria.roastingintelligence.ui.components.RoastInfoPanel)
                app.field("roastInfoPanel")).getIdTag()));
        app.fx(() -> {
            window.hide();
            return null;
        });
    }

    @Test
    @Order(6)
    void preferencesOfEveryTabAreCheckedAndSaved() throws Exception {
        PreferencesWindowController prefs = (PreferencesWindowController) app.field("preferencesController");
        // One edit on each of three tabs. A chart minimum of 300 is meant to fail validation, so
        // the save stops at an error dialog instead of closing the window.
        Stage window = app.savePreferences(edited -> {
            edited.setStopRoastingConfirmationEnabled(false);  // General
            edited.setChartYAxisMin(300);                      // Chart: above the maximum
            edited.setPrintLabelFontSize(10);                  // Printing
        });
        app.waitFor(() -> dialog() != null, 10);
        assertTrue(app.fx(() -> text(dialog())).contains("Minimum temperature has to be less than maximum temperature"));
        app.fx(() -> {
            ((Button) dialog().lookupButton(ButtonType.OK)).fire();
            // After the error is dismissed, the minimum is lowered to 50 and save is pressed again
            // through AppFixture.later; the window closing then shows that the save went through.
            prefs.setChartYAxisMin(50);
            AppFixture.later(((Button) get(prefs, "saveButton"))::fire);
            return null;
        });
        app.waitFor(() -> !window.isShowing(), 10);
        // The file uses its own keys: the chart minimum is stored as minTemp and the label font
        // size as printFontSize.
        JsonNode saved = new ObjectMapper().readTree(app.dir.resolve("data/preferences.json").toFile());
        assertEquals(50, saved.path("minTemp").asInt());
        assertEquals(10, saved.path("printFontSize").asInt());
        assertFalse(saved.path("stopRoastingConfirmationEnabled").asBoolean());
        // Besides the file, the in-memory preferences of AppModel must hold the new value.
        assertFalse(appModel().getPreferences().isStopRoastingConfirmationEnabled());
    }

    @Test
    @Order(7)
    void supportTicketCarriesTheLogFiles() throws Exception {
        // the saved preferences leave the outbox first (packing a file that is moved away fails the ticket)
        app.waitFor(() -> !app.dir.resolve("data/outbox/preferences.json").toFile().exists()
                && !app.dir.resolve("data/outbox/machine.json").toFile().exists(), 10);
        app.fx(() -> {
            app.controller.createSupportTicket("Probe fails", "The bean probe shows nothing.");
            return null;
        });
        // The ticket is expected as number 1, which getTicket then reads back with id 1L.
        app.waitFor(() -> dialog() != null && text(dialog()).contains("support ticket (#1)"), 10);
        app.fx(() -> {
            ((Button) dialog().lookupButton(ButtonType.OK)).fire();
            return null;
        });
        JsonNode ticket = server("getTicket", "demo", 1L);
        assertEquals("Probe fails", ticket.path("subject").asText());
        // The ticket's JSON serves as the failure message, so a missing attachment shows what the
        // server stored.
        assertTrue(ticket.path("attachments").get(0).path("zipEntries").toString().contains("preferences.json"),
                ticket.toString());
    }

    @Test
    @Order(8)
    void helpShowsTheShortcutsAndLinksLeadToTheServer() throws Exception {
        app.fx(() -> {
            // Keyboard shortcuts opens an AWT window, so the wait checks java.awt.Frame.getFrames
            // for a visible frame rather than a JavaFX stage.
            app.menuItem("Keyboard shortcuts").fire();
            return null;
        });
        app.waitFor(() -> java.util.Arrays.stream(java.awt.Frame.getFrames()).anyMatch(java.awt.Frame::isVisible), 10);
        // The Links menu is found by its text, and its items must match SwingUtil.LINK_LABELS in
        // the same order.
        List<String> links = app.fx(() -> ((javafx.scene.control.MenuBar) app.lookup(".menu-bar")).getMenus().stream()
                .filter(m -> m.getText().contains("Links")).findFirst().orElseThrow()
                .getItems().stream().map(MenuItem::getText).toList());
        assertEquals(List.of(org.pelviria.roastingintelligence.util.SwingUtil.LINK_LABELS), links);
    }

    @Test
    @Order(9)
    void closedNotificationStaysClosed() throws Exception {
        // The panel's top is the counter label and its center a pane of Notification nodes; the
        // last child is taken as the one in front.
        javafx.scene.layout.BorderPane panel = app.mainPanel.getNotificatonPanel();
        Label counter = (Label) panel.getTop();
        String before = app.fx(counter::getText);
        Notification top = app.fx(() -> {
            List<Node> shown = ((javafx.scene.layout.Pane) panel.getCenter()).getChildren();
            return (Notification) shown.get(shown.size() - 1);
        });
        // The last button of the notification is fired as its close button.
        app.fx(() -> {
            List<Node> buttons = top.getChildren().stream().filter(n -> n instanceof Button).toList();
            ((Button) buttons.get(buttons.size() - 1)).fire();
            return null;
        });
        // Closing stores the closed notification's index under notificationIndex in the Java
        // preferences, and the counter moves from the first notification to the second.
        assertEquals(top.getIndex(), Preferences.userNodeForPackage(RoastingIntelligenceApp.class).getInt("notificationIndex", -1));
        assertTrue(before.startsWith("Notification 1 of"), before);
        assertTrue(app.fx(counter::getText).startsWith("Notification 2 of"), app.fx(counter::getText));
    }

    @Test
    @Order(10)
    void logoutForgetsTheUserAndClosesTheSession() throws Exception {
        // The latch is obtained before logout so that the shutdown cannot be missed.
        CountDownLatch closed = app.catchShutdown();
        AppFixture.later(app.menuItem("Logout")::fire);
        app.waitFor(() -> dialog() != null && text(dialog()).contains("will be cleared"), 10);
        app.fx(() -> {
            ((Button) dialog().lookupButton(ButtonType.OK)).fire();
            return null;
        });
        // Allows up to 30 seconds for the program to shut down. Afterwards the remembered user
        // name and machine id must be gone, and the server's _activity record must contain "off".
        assertTrue(closed.await(30, TimeUnit.SECONDS));
        Preferences prefs = Preferences.userNodeForPackage(RoastingIntelligenceApp.class);
        assertNull(prefs.get("userName", null));
        assertNull(prefs.get("roastingMachineId", null));
        assertTrue(get(get(app.server, "_data"), "_activity").toString().contains("off"),
                get(get(app.server, "_data"), "_activity").toString());
    }
}
