package org.pelviria.roastingintelligence;

import com.pelviria.roastingintelligence.Preferences;
import com.pelviria.roastingintelligence.ui.JavaFxController;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;

import javafx.application.Application;
import javafx.application.HostServices;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

import javax.swing.SwingUtilities;

import org.apache.commons.lang3.LocaleUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.measurement.SourceParameter;
import org.pelviria.roastingintelligence.remote.CsarConnectionImpl;
import org.pelviria.roastingintelligence.remote.JsonCache;
import org.pelviria.roastingintelligence.remote.Version;
import org.pelviria.roastingintelligence.service.impl.FilePersister;
import org.pelviria.roastingintelligence.service.impl.JsonReader;
import org.pelviria.roastingintelligence.util.OSSupport;

/**
 * The JavaFX application: sets up the models, the connection and the measurement source
 * factories, then hands over to the JavaFX controller, which shows the login.
 * <p>
 * System properties: {@code org.pelviria.roastingintelligence.version} (the version, "0.0"
 * without it), {@code org.pelviria.roastingintelligence.dataDir} (the data directory; otherwise
 * {@code .roastingintelligence} in the user's home) and
 * {@code org.pelviria.roastingintelligence.demo} (demo mode, like the {@code --demo} switch).
 */
public class RoastingIntelligenceApp extends Application {

    private static final Log _log = LogFactory.getLog(RoastingIntelligenceApp.class);

    public static final String PROPERTY_PREFIX = "org.pelviria.roastingintelligence.";

    public static final String PROPERTY_VERSION = PROPERTY_PREFIX + "version";

    public static final String PROPERTY_DATA_DIR = PROPERTY_PREFIX + "dataDir";

    public static final String PROPERTY_DEMO = PROPERTY_PREFIX + "demo";

    public static final String ARG_DEMO = "--demo";

    private static final String DEFAULT_DATA_DIR = ".roastingintelligence";

    private static final String TITLE = "Roasting Intelligence";

    /**
     * One instance per class: the roasting manager and the measurement source factories.
     */
    private static final Map<Class<?>, Object> _singletons = new HashMap<>();

    /**
     * The services loaded so far, by service interface.
     */
    private static final Map<Class<?>, Set<?>> _services = new HashMap<>();

    private static RoastingIntelligenceApp _instance;

    private Stage _stage;

    private boolean _started;

    public static void main(String[] args) {
        launch(args);
    }

    @Override
    public void start(Stage stage) throws Exception {
        _instance = this;
        _stage = stage;

        final java.util.prefs.Preferences prefs = java.util.prefs.Preferences.userNodeForPackage(RoastingIntelligenceApp.class);
        // The language chosen in the preferences window; Messages reads the default once, when it loads.
        final String locale = prefs.get("locale", null);
        if (locale != null) {
            Locale.setDefault(LocaleUtils.toLocale(locale));
        }
        OSSupport.get().setup();

        final Version version = new Version(System.getProperty(PROPERTY_VERSION, "0.0").trim());
        final File dataDirectory = getDataDirectory();
        _log.info(String.format("Version %s, data directory %s", version, dataDirectory));

        new ConfigUpdater(version, prefs, dataDirectory).run();
        final File machineFile = new File(dataDirectory, AppModel.MACHINE_FILE);
        new MachineConfigUpdater().updateMachineConfigFile(dataDirectory, machineFile);

        final AppModel appModel = new AppModel(version);
        appModel.setDataDirectory(dataDirectory.getAbsolutePath());
        final FilePersister roastPersister = new FilePersister(version, appModel.getOutboxDirectory(),
                appModel.getSentDirectory());
        appModel.setRoastPersister(roastPersister);
        appModel.setDemoMode(getParameters().getRaw().contains(ARG_DEMO) || Boolean.getBoolean(PROPERTY_DEMO));
        final JsonCache jsonCache = new JsonCache(new File(dataDirectory, "cache"));
        jsonCache.load(appModel);
        // The Java preferences hold the settings of the preferences window; preferences.json
        // holds the rest (channels, source configurations ...). It is read first, so the Java
        // preferences win.
        final File preferencesFile = new File(dataDirectory, AppModel.PREFERENCES_FILE);
        if (preferencesFile.exists()) {
            try (Reader reader = new FileReader(preferencesFile, Defaults.CHARSET)) {
                appModel.setPreferences(new JsonReader().readPreferences(reader));
            } catch (IOException ex) {
                _log.error("Error reading preferences", ex);
            }
        }

        final PreferencesStore preferencesStore = new PreferencesStore(prefs, appModel);
        preferencesStore.load();
        // machine.json holds the channels and the source configurations, as last saved in the
        // preferences window (preferences.json leaves them out). The selected machine is the Java
        // preferences' (Logout removes it there).
        if (machineFile.exists()) {
            try (Reader reader = new FileReader(machineFile, Defaults.CHARSET)) {
                final Preferences machinePreferences = new JsonReader().readPreferences(reader);
                appModel.getPreferences().setChannels(machinePreferences.getChannels());
                appModel.getPreferences().setSourceConfigurations(machinePreferences.getSourceConfigurations());
            } catch (IOException ex) {
                _log.error("Error reading machine preferences", ex);
            }
        }

        final CsarConnectionImpl connection = new CsarConnectionImpl(version, appModel.getUri());

        final RoastingManager roastingManager = new RoastingManager();
        roastingManager.setRoastPersister(roastPersister);
        roastingManager.setConnection(connection);
        _singletons.put(RoastingManager.class, roastingManager);

        // The Phidget factories share one driver check and give the same warnings: each is shown once.
        final Set<String> setupWarnings = new LinkedHashSet<>();
        final Preferences preferences = appModel.getPreferences();
        final Set<Class<?>> usedFactories = new HashSet<>();
        appModel.getActiveChannels().forEach(channel -> usedFactories.add(channel.getSourceFactory()));
        for (MeasurementSourceFactory factory : retrieveService(MeasurementSourceFactory.class)) {
            final Set<SourceParameter> configuration = preferences.getSourceConfigurations().get(factory.getClass().getSimpleName());
            // A factory neither configured nor used by a channel has nothing to set up.
            if (configuration == null && !usedFactories.contains(factory.getClass())) {
                continue;
            }
            try {
                factory.setup(configuration);
            } catch (Exception | LinkageError ex) {
                // A factory whose device or library is missing must not stop the start; the user
                // is told with the setup warnings.
                _log.error("Error setting up " + factory.getClass().getSimpleName(), ex);
                setupWarnings.add(StringUtils.defaultIfBlank(ex.getLocalizedMessage(), ex.toString()));
            }
            setupWarnings.addAll(factory.getSetupWarnings());
        }

        final SwingController swingController = new SwingController(preferencesStore, appModel, connection);
        SwingUtilities.invokeAndWait(swingController::setup);

        final JavaFxController controller = new JavaFxController(this, swingController, preferencesStore, appModel,
                roastingManager, connection);
        controller.setShutdownHook(() -> {
            preferencesStore.save();
            jsonCache.save(appModel);
        });
        OSSupport.get().setupHandlers(controller);
        try {
            controller.start(new ArrayList<>(setupWarnings));
        } catch (Throwable ex) {
            ExceptionUtils.rethrow(ex);
        }
        _started = true;
    }

    /**
     * Swing and the worker threads would keep the JVM alive after the JavaFX platform has ended.
     * After a failed start the launcher reports the error and ends the JVM itself.
     */
    @Override
    public void stop() {
        if (_started) {
            System.exit(0);
        }
    }

    /**
     * The system property, else the user's home. (The directory once stored in the preferences
     * is no longer used.)
     */
    private static File getDataDirectory() {
        final String path = System.getProperty(PROPERTY_DATA_DIR);
        final File dataDirectory = path != null ? new File(path)
                : new File(System.getProperty("user.home"), DEFAULT_DATA_DIR);
        dataDirectory.mkdirs();
        return dataDirectory;
    }

    public Stage getStage() {
        return _stage;
    }

    /**
     * Shows root in a new scene of the main stage, with the given title after the program name.
     */
    public Scene switchScene(String title, Parent root) {
        final Scene scene = new Scene(root);
        scene.getStylesheets().add(JavaFxController.STYLE_SHEET);
        _stage.setTitle(title != null ? TITLE + " " + title : TITLE);
        _stage.setScene(scene);
        return scene;
    }

    /**
     * The service implementations found by the ServiceLoader, loaded once. Each class has one
     * instance, shared with retrieveSingleton.
     */
    @SuppressWarnings("unchecked")
    public static synchronized <T> Set<T> retrieveService(Class<T> service) {
        Set<T> services = (Set<T>) _services.get(service);
        if (services == null) {
            services = new LinkedHashSet<>();
            for (T loaded : ServiceLoader.load(service)) {
                T singleton = (T) _singletons.get(loaded.getClass());
                if (singleton == null) {
                    singleton = loaded;
                    _singletons.put(loaded.getClass(), loaded);
                }
                services.add(singleton);
            }
            _services.put(service, services);
        }
        return services;
    }

    /**
     * The one instance of the class; created with its no-argument constructor on first use.
     */
    @SuppressWarnings("unchecked")
    public static synchronized <T> T retrieveSingleton(Class<T> clazz) {
        T singleton = (T) _singletons.get(clazz);
        if (singleton == null) {
            try {
                singleton = clazz.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException ex) {
                throw new IllegalArgumentException("Cannot create " + clazz.getName(), ex);
            }
            _singletons.put(clazz, singleton);
        }
        return singleton;
    }

    /**
     * Opens the URI in the browser (or mail program).
     */
    public static void showDocument(String uri) {
        final HostServices hostServices = _instance != null ? _instance.getHostServices() : null;
        if (hostServices != null) {
            hostServices.showDocument(uri);
        } else {
            _log.warn("Cannot show " + uri);
        }
    }
}
