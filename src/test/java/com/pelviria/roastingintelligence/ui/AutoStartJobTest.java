package com.pelviria.roastingintelligence.ui;

import static com.pelviria.roastingintelligence.ui.MachinePreferencesJobTest.dialog;
import static com.pelviria.roastingintelligence.ui.MachinePreferencesJobTest.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.node.ArrayNode;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.stage.Stage;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.RoastingIntelligenceApp;
import org.pelviria.roastingintelligence.RoastingModel;
import org.pelviria.roastingintelligence.measurement.impl.NeuhausNeotecSourceFactory;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.stub.device.DeviceValues;
import org.pelviria.roastingintelligence.stub.device.ModbusDevice;

/**
 * The machine starts and ends the roast: a Neuhaus NEOROAST (Modbus TCP on 127.0.0.1:502, its
 * fixed port) sets its charge bit, later its discharge bit. Then its preferences are saved.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AutoStartJobTest {

    static AppFixture app;

    @Test
    @Order(1)
    void theMachineStartsAndEndsTheRoast() throws Exception {
        File values = Files.createTempFile("neoroast", ".txt").toFile();
        Files.writeString(values.toPath(), "ir.2=1853\nir.30=0\n");
        ModbusDevice device = new ModbusDevice(ModbusDevice.createTcpSlave(502), new DeviceValues(values, List.of()), Set.of(1), null);
        Thread thread = new Thread(() -> {
            try {
                device.run();
            } catch (Exception ex) {
                // stopped with the JVM
            }
        }, "neoroast");
        thread.setDaemon(true);
        thread.start();

        AppFixture.extraChannels = "," + AppFixture.channel("burnerTemperature", "NeuhausNeotecSourceFactory", "Default", "880000", false);
        // a channel of the machine (so that the preferences window edits it)
        AppFixture.editServerData(data -> ((ArrayNode) data.get("machines").get(0).get("channels")).add("burnerTemperature"));
        AppFixture.sources = "{\"NeuhausNeotecSourceFactory\":{\"host\":\"127.0.0.1\",\"version\":\"NEOROAST\"}}";
        app = AppFixture.startLoggedIn(Map.of("autoStartEnabled", "true"));
        // ready once the production is complete (the schedule gives lots, profile and weight)
        app.fx(() -> {
            app.mainPanel.getProductionList().getSelectionModel().select(0);
            return null;
        });
        app.waitFor(() -> app.mainPanel.autoStartReadyProperty().get(), 15);

        // charge (bit 8 of register 30)
        Files.writeString(values.toPath(), "ir.2=1853\nir.30=256\n#charge\n");
        app.waitFor(() -> app.field("roastingModel") != null && ((RoastingModel) app.field("roastingModel")).getStartDate() != null, 20);
        Roast roast = ((RoastingModel) app.field("roastingModel")).getRoast();
        app.waitFor(() -> "Stop".equals(app.mainPanel.getPrimaryButton().getText()), 10);
        Thread.sleep(2000);

        // discharge (bit 9): stopped, finished and saved without a click
        Files.writeString(values.toPath(), "ir.2=1853\nir.30=512\n#discharge, a longer line\n");
        app.waitFor(() -> "Start".equals(app.mainPanel.getPrimaryButton().getText()), 20);
        assertNotNull(roast.getEndDate());
        File data = app.dir.resolve("data").toFile();
        app.waitFor(() -> new File(data, "sent").list((d, n) -> n.matches("\\d{8}_.*")).length == 1, 20);
        assertEquals("Anna", roast.getWorker());
    }

    /** Saving the preferences asks for a restart only where a source's parameters changed. */
    @Test
    @Order(2)
    void savingRestartsOnlyForAChangedSource() throws Exception {
        // a chart setting and auto-start off: saved, and the program goes on
        Stage window = app.savePreferences(prefs -> {
            prefs.setChartYAxisMax(260);
            prefs.setAutoStartEnabled(false);
        });
        app.waitFor(() -> !window.isShowing(), 10);
        assertFalse(((AppModel) app.field("appModel")).isRestartRequired());

        // the machine's host as the source dialogue sets it: the program closes for the restart
        CountDownLatch closed = app.catchShutdown();
        app.savePreferences(prefs -> prefs.getDeviceParameters(NeuhausNeotecSourceFactory.class).stream()
                .filter(p -> "host".equals(p.getName())).findFirst().orElseThrow().setValue("localhost"));
        app.waitFor(() -> dialog() != null && text(dialog()).contains("restart"), 30);
        app.fx(() -> {
            ((Button) dialog().lookupButton(ButtonType.OK)).fire();
            return null;
        });
        assertTrue(closed.await(30, TimeUnit.SECONDS), "closed for the restart");
        // the restart starts with auto-start off
        assertEquals("false", java.util.prefs.Preferences.userNodeForPackage(RoastingIntelligenceApp.class).get("autoStartEnabled", null));
    }
}
