package org.pelviria.roastingintelligence.model;

import com.pelviria.util.model.Unit;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.Defaults;
import org.pelviria.roastingintelligence.measurement.impl.DemoSourceFactory;
import org.pelviria.roastingintelligence.remote.Version;
import org.pelviria.roastingintelligence.service.impl.FilePersister;
import org.pelviria.roastingintelligence.service.impl.JsonWriter;

/**
 * Sets up what RoastingIntelligenceApp sets up: a data directory with its persister, and the demo
 * roast (~/demo-roast.json) that the demo source replays. Each test class runs in its own JVM, so
 * user.home is pointed at a temporary directory.
 */
final class ModelFixture {

    static final Version VERSION = new Version("4.20");

    private ModelFixture() {
    }

    /**
     * A demo roast whose bean temperature rises 1 °C a second from 100 °C and whose gas stays at 50 %.
     */
    static void writeDemoHome(Path home) throws Exception {
        Roast demo = new Roast();
        Curve bean = new Curve(Unit.CELSIUS);
        Curve gas = new Curve(Unit.PERCENT);
        for (long t = 0; t <= 600000; t += 1000) {
            bean.put(t, 100 + t / 1000.0);
            gas.put(t, 50.0);
        }
        demo.getCurves().put("beanTemperature", bean);
        demo.getCurves().put("gas", gas);
        new JsonWriter(VERSION).write(new FileWriter(home.resolve(DemoSourceFactory.DEMO_FILE).toFile(), Defaults.CHARSET), demo);
        System.setProperty("user.home", home.toString());
    }

    /**
     * An app model as the program builds it: data directory, file persister, one selected machine
     * and the demo channels beanTemperature (RoR, offset) and gas, shown in the given unit.
     */
    static AppModel appModel(Path dataDir, Unit temperatureUnit, double offset) throws Exception {
        Files.createDirectories(dataDir);
        AppModel appModel = new AppModel(VERSION);
        appModel.setDataDirectory(dataDir.toString());
        appModel.setRoastPersister(new FilePersister(VERSION, appModel.getOutboxDirectory(), appModel.getSentDirectory()));
        appModel.setMachines(Map.of(7L, new Machine(7L, "drum", "roasting", "M7", new Measure(15, Unit.KG))));
        appModel.getPreferences().setSelectedMachineId(7L);
        appModel.getPreferences().setPreferredUnit(temperatureUnit);
        Channel bean = new Channel("beanTemperature");
        bean.setSourceFactory(DemoSourceFactory.class);
        bean.setRorEnabled(true);
        bean.setOffset(offset);
        Channel gas = new Channel("gas");
        gas.setSourceFactory(DemoSourceFactory.class);
        appModel.getPreferences().setChannels(List.of(bean, gas));
        return appModel;
    }

    static File[] outboxRoasts(AppModel appModel) {
        return appModel.getOutboxDirectory().listFiles((dir, name) -> name.matches("\\d{8}_\\d{6}_\\d{3}\\.json"));
    }
}
