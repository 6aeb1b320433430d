package com.pelviria.roastingintelligence.ui;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.pelviria.roastingintelligence.ui.layout.MainPanelController;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;


import javafx.application.Platform;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.pelviria.roastingintelligence.RoastingIntelligenceApp;
import org.pelviria.roastingintelligence.stub.server.PaidAccounts;
import org.pelviria.roastingintelligence.stub.server.StandInServer;

/**
 * Starts the server stand-in and the program as main() does, in a temp directory (data dir,
 * user.home with demo-roast.json, Java preferences). Channels: bean and environment temperature
 * from the demo replay, gas and airflow (writable) from the device simulator. One per JVM.
 */
public final class AppFixture {

    /** false before start(): a new user's start, without preferences.json (no machine chosen, no channels). */
    static boolean configured = true;

    /** Set before start(): more channels (JSON objects, each with a leading comma), the sources of preferences.json, the server's data. */
    static String extraChannels = "";
    static String sources = "{}";
    static File serverData = new File("stubs/server-data.json");
    /** Before start(): the server's data becomes stubs/server-data.json with the edit made; returns the edited data. */
    static ObjectNode editServerData(Consumer<ObjectNode> edit) throws IOException {
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode data = (ObjectNode) mapper.readTree(new File("stubs/server-data.json"));
        edit.accept(data);
        serverData = Files.createTempFile("server-data", ".json").toFile();
        mapper.writeValue(serverData, data);
        return data;
    }

    /** Set before start(): data/cache/cache.json and data/machine.json as a former run left them (e.g. with the machines). */
    static String cache;
    static String machine;

    static final String[] CHANNELS = {"beanTemperature", "environmentalTemperature", "gasControl", "airflowControl", "gas", "airflow"};

    public final Path dir;
    public final StandInServer server;
    public Stage stage;
    /** The end weight that the program proposed when the roast was last stopped (stopAndSave). */
    public org.pelviria.roastingintelligence.model.Measure proposedEndWeight;
    public JavaFxController controller;
    public MainPanelController mainPanel;

    private AppFixture(Path dir, StandInServer server) {
        this.dir = dir;
        this.server = server;
    }

    /** Starts the program and logs in as demo/demo. */
    public static AppFixture startLoggedIn(Map<String, String> javaPrefs) throws Exception {
        AppFixture app = start(javaPrefs);
        app.login("demo", "demo");
        app.waitFor(() -> app.field("mainPanel") != null && app.stage.getScene().getRoot() == app.field("mainPanel"), 60);
        app.mainPanel = (MainPanelController) app.field("mainPanelController");
        // the machine's data (profiles, lots, schedules) comes with Account > Synchronize, once the machines are loaded
        app.waitFor(() -> ((org.pelviria.roastingintelligence.AppModel) app.field("appModel")).getSelectedMachine() != null, 30);
        app.fx(() -> {
            app.menuItem("Synchronize").fire();
            return null;
        });
        app.waitFor(() -> !app.mainPanel.getProductionList().getItems().isEmpty(), 30);
        return app;
    }

    /** Starts the program up to the login window; javaPrefs go into the program's Java preferences first. */
    public static AppFixture start(Map<String, String> javaPrefs) throws Exception {
        Path dir = Files.createTempDirectory("ri-ui");
        StandInServer server = new StandInServer(PaidAccounts.load(serverData));
        server.start(0);
        String url = "http://127.0.0.1:" + server.getPort();
        System.setProperty("java.util.prefs.userRoot", dir.resolve("prefs").toString());
        System.setProperty("user.home", dir.resolve("home").toString());
        System.setProperty(RoastingIntelligenceApp.PROPERTY_DATA_DIR, dir.resolve("data").toString());
        System.setProperty("org.pelviria.roastingintelligence.baseUrl", url);
        System.setProperty("org.pelviria.roastingintelligence.predictionUrl", url);
        System.setProperty("webstart.codebase", url);
        java.util.prefs.Preferences prefs = java.util.prefs.Preferences.userNodeForPackage(RoastingIntelligenceApp.class);
        javaPrefs.forEach(prefs::put);
        prefs.flush();
        Files.createDirectories(dir.resolve("home"));
        Files.createDirectories(dir.resolve("data/cache"));
        if (cache != null) Files.writeString(dir.resolve("data/cache/cache.json"), cache, StandardCharsets.UTF_8);
        if (machine != null) Files.writeString(dir.resolve("data/machine.json"), machine, StandardCharsets.UTF_8);
        Files.writeString(dir.resolve("home/demo-roast.json"), demoRoast(), StandardCharsets.UTF_8);
        if (configured) Files.writeString(dir.resolve("data/preferences.json"), "{\"version\":\"1.0.0\",\"selectedMachineId\":1,\"channels\":["
                + channel("beanTemperature", "DemoSourceFactory", "Demo", "ff0000", true) + ","
                + channel("environmentalTemperature", "DemoSourceFactory", "Demo", "0000ff", false) + ","
                + channel("gasControl", "simulation.DeviceSimulatorSourceFactory", "Default", "000000", false) + ","
                + channel("airflowControl", "simulation.DeviceSimulatorSourceFactory", "Default", "000000", false) + ","
                + channel("gas", "simulation.DeviceSimulatorSourceFactory", "Default", "ff8800", false) + ","
                + channel("airflow", "simulation.DeviceSimulatorSourceFactory", "Default", "00aa00", false)
                + extraChannels + "],\"sources\":" + sources + "}", StandardCharsets.UTF_8);
        AppFixture app = new AppFixture(dir, server);
        Thread main = new Thread(() -> RoastingIntelligenceApp.main(new String[0]), "app-main");
        main.setDaemon(true);
        main.start();
        app.waitFor(() -> app.lookup("#userNameField") != null, 60);
        app.stage = app.fx(() -> app.stage);
        return app;
    }

    static String channel(String name, String factory, String type, String color, boolean ror) {
        return String.format("{\"name\":\"%s\",\"sourceFactory\":\"org.pelviria.roastingintelligence.measurement.impl.%s\","
                + "\"index\":0,\"type\":\"%s\",\"color\":\"%s\",\"ror\":%s}", name, factory, type, color, ror);
    }

    /** 12 minutes: charge at 200 °C, a fast drop, turning point near 95 °C, then a rise to 215 °C. */
    private static String demoRoast() {
        StringBuilder bean = new StringBuilder();
        StringBuilder env = new StringBuilder();
        for (int s = 0; s <= 720; s++) {
            double t = s < 60 ? 200 - 105 * Math.sqrt(s / 60.0) : 95 + 120 * (s - 60) / 660.0;
            bean.append(s == 0 ? "" : ",").append('"').append(s * 1000L).append("\":").append(Math.round(t * 10) / 10.0);
            env.append(s == 0 ? "" : ",").append('"').append(s * 1000L).append("\":").append(230 - s / 20.0);
        }
        return "{\"curves\":{\"beanTemperature\":{\"unit\":\"CELSIUS\",\"values\":{" + bean
                + "}},\"environmentalTemperature\":{\"unit\":\"CELSIUS\",\"values\":{" + env + "}}}}";
    }

    /** Types the user and password into the login window and presses its button. */
    public void login(String user, String password) throws Exception {
        fx(() -> {
            ((TextField) lookup("#userNameField")).setText(user);
            ((TextField) lookup("#passwordField")).setText(password);
            ((Button) lookup("#button")).fire();
            return null;
        });
    }

    /** The node of the current scene with this CSS selector, or null. */
    public javafx.scene.Node lookup(String selector) {
        try {
            Field instance = RoastingIntelligenceApp.class.getDeclaredField("_instance");
            instance.setAccessible(true);
            RoastingIntelligenceApp application = (RoastingIntelligenceApp) instance.get(null);
            if (application == null || application.getStage() == null || application.getStage().getScene() == null) {
                return null;
            }
            stage = application.getStage();
            if (controller == null && stage.getOnCloseRequest() != null) {
                // the controller's window-close handler holds the controller
                for (Field f : stage.getOnCloseRequest().getClass().getDeclaredFields()) {
                    if (f.getType() == JavaFxController.class) {
                        f.setAccessible(true);
                        controller = (JavaFxController) f.get(stage.getOnCloseRequest());
                    }
                }
            }
            return stage.getScene().lookup(selector);
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** The menu item of the main window whose text contains the given text. */
    public MenuItem menuItem(String text) {
        for (Menu menu : ((MenuBar) lookup(".menu-bar")).getMenus()) {
            for (MenuItem item : menu.getItems()) {
                if (item.getText() != null && item.getText().contains(text)) {
                    return item;
                }
            }
        }
        throw new AssertionError("No menu item " + text);
    }

    /** The texts of the alert dialogs now showing; call on the FX thread. */
    public static java.util.List<String> alerts() {
        java.util.List<String> texts = new java.util.ArrayList<>();
        for (javafx.stage.Window window : javafx.stage.Window.getWindows()) {
            if (window.isShowing() && window.getScene() != null
                    && window.getScene().getRoot() instanceof javafx.scene.control.DialogPane pane) {
                texts.add(pane.getContentText());
            }
        }
        return texts;
    }

    /** Waits for an alert with this text and closes it with its first button. */
    public void closeAlert(String text) throws Exception {
        waitFor(() -> alerts().stream().anyMatch(t -> t != null && t.contains(text)), 15);
        fx(() -> {
            for (javafx.stage.Window window : new java.util.ArrayList<>(javafx.stage.Window.getWindows())) {
                if (window.getScene() != null && window.getScene().getRoot() instanceof javafx.scene.control.DialogPane pane
                        && pane.getContentText() != null && pane.getContentText().contains(text)) {
                    ((Button) pane.lookupButton(pane.getButtonTypes().get(0))).fire();
                    break;
                }
            }
            return null;
        });
    }

    /** Fires the node's event later on the FX thread, without waiting (for actions that open modal dialogs). */
    public static void later(Runnable action) {
        Platform.runLater(action);
    }

    /**
     * Wraps the program's shutdown hook: the returned latch counts down once the hook has run, and
     * the close then waits for ever, which keeps the test's JVM alive (Platform.exit would end it).
     */
    public CountDownLatch catchShutdown() {
        CountDownLatch closed = new CountDownLatch(1);
        Runnable hook = (Runnable) field("shutdownHook");
        controller.setShutdownHook(() -> {
            hook.run();
            closed.countDown();
            try {
                new CountDownLatch(1).await();
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        });
        return closed;
    }

    /** Opens Account > Preferences, makes the edit on the FX thread and presses Save; returns the window. */
    public Stage savePreferences(java.util.function.Consumer<com.pelviria.roastingintelligence.ui.layout.PreferencesWindowController> edit) throws Exception {
        com.pelviria.roastingintelligence.ui.layout.PreferencesWindowController prefs =
                (com.pelviria.roastingintelligence.ui.layout.PreferencesWindowController) field("preferencesController");
        Stage window = (Stage) field("preferencesWindow");
        later(menuItem("Preferences")::fire);
        waitFor(window::isShowing, 10);
        fx(() -> {
            edit.accept(prefs);
            later(((Button) MachinePreferencesJobTest.get(prefs, "saveButton"))::fire);
            return null;
        });
        return window;
    }

    /**
     * Stops the roast with the primary button (a second click confirms), types the end weight and
     * saves; returns the roast that was saved.
     */
    public org.pelviria.roastingintelligence.model.Roast stopAndSave(String endWeight) throws Exception {
        Button primary = mainPanel.getPrimaryButton();
        fx(() -> {
            primary.fire();
            primary.fire();
            return null;
        });
        waitFor(() -> "Save".equals(primary.getText()), 10);
        org.pelviria.roastingintelligence.model.Roast roast = ((org.pelviria.roastingintelligence.RoastingModel) field("roastingModel")).getRoast();
        proposedEndWeight = roast.getEndWeight();
        fx(() -> {
            ((com.pelviria.roastingintelligence.ui.components.MeasureEditor) stage.getScene().lookup("#endWeightEditor")).getInput().setText(endWeight);
            return null;
        });
        waitFor(() -> !primary.isDisabled(), 5);
        fx(() -> {
            primary.fire();
            return null;
        });
        waitFor(() -> "Start".equals(primary.getText()), 10);
        return roast;
    }

    /** A private field of the JavaFxController (e.g. roastingModel, measurementHub). */
    public Object field(String name) {
        try {
            Field f = JavaFxController.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(controller);
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** Runs the code on the FX thread and waits for its result. */
    public <T> T fx(Callable<T> code) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(code.call());
            } catch (Throwable ex) {
                result.completeExceptionally(ex);
            }
        });
        return result.get(30, TimeUnit.SECONDS);
    }

    /** Waits until the condition holds (checked on the FX thread), failing after the timeout. */
    public void waitFor(BooleanSupplier condition, int seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            try {
                if (fx(condition::getAsBoolean)) {
                    return;
                }
            } catch (java.util.concurrent.ExecutionException ex) {
                // not ready yet
            } catch (IllegalStateException ex) {
                // toolkit not started yet
            }
            Thread.sleep(200);
        }
        throw new AssertionError("Condition not met within " + seconds + " s");
    }
}
