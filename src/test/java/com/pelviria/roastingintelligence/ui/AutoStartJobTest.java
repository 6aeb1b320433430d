package com.pelviria.roastingintelligence.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.pelviria.roastingintelligence.RoastingModel;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.stub.device.DeviceValues;
import org.pelviria.roastingintelligence.stub.device.ModbusDevice;

/**
 * The machine starts and ends the roast: a Neuhaus NEOROAST (Modbus TCP on 127.0.0.1:502, its
 * fixed port) sets its charge bit, later its discharge bit.
 */
class AutoStartJobTest {

    @Test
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
        AppFixture.sources = "{\"NeuhausNeotecSourceFactory\":{\"host\":\"127.0.0.1\",\"version\":\"NEOROAST\"}}";
        AppFixture app = AppFixture.startLoggedIn(Map.of("autoStartEnabled", "true"));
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
}
