package com.pelviria.roastingintelligence.ui;
import static org.pelviria.roastingintelligence.util.Messages.m_;

import com.pelviria.roastingintelligence.ui.layout.PreferencesWindowController;
import com.pelviria.util.model.Unit;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Observer;
import java.util.Set;
import java.util.concurrent.CancellationException;
import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.ApplicationController;
import org.pelviria.roastingintelligence.Defaults;
import org.pelviria.roastingintelligence.PreferencesStore;
import org.pelviria.roastingintelligence.RoastingIntelligenceApp;
import org.pelviria.roastingintelligence.RoastingManager;
import org.pelviria.roastingintelligence.SyncService;
import org.pelviria.roastingintelligence.listener.CsarDataListener;
import org.pelviria.roastingintelligence.listener.RoastingListener;
import org.pelviria.roastingintelligence.listener.SettingsListener;
import org.pelviria.roastingintelligence.measurement.MeasurementListener;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.measurement.SourceParameter;
import org.pelviria.roastingintelligence.model.AutoStartListener;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.Machine;
import org.pelviria.roastingintelligence.model.RoastingAnalyzerListener;
import org.pelviria.roastingintelligence.model.TrackingListener;
import org.pelviria.roastingintelligence.service.impl.JsonWriter;
import org.pelviria.roastingintelligence.util.Messages;
import org.pelviria.roastingintelligence.util.SwingUtil;

/**
 * Main JavaFX controller. It receives measurement, roasting, settings, auto-start and tracking
 * callbacks and drives the windows, menus and preferences flow.
 */
public class JavaFxController implements ApplicationController, MeasurementListener, CsarDataListener, RoastingListener, RoastingAnalyzerListener, SettingsListener, Observer, AutoStartListener, TrackingListener {

    /**
     * macOS gets its own style sheet. The sync dialog adds it explicitly because a dialog pane
     * does not take it from the owner scene.
     */
    public static final String STYLE_SHEET = SystemUtils.IS_OS_MAC_OSX ? "/main-mac.css" : "/main.css";

    private final Log log = LogFactory.getLog(JavaFxController.class);
    private final RoastingIntelligenceApp application;
    private final JavaFxApplicationState state = new JavaFxApplicationState();
    private final PreferencesStore preferences;
    private final AppModel appModel;
    private final RoastingManager roastingManager;
    private final SyncService syncService;
    private Stage preferencesWindow;
    private PreferencesWindowController preferencesController;

    /**
     * Validates the edited preferences and applies them. Every validation failure shows an alert
     * and returns with the window left open. Changing the machine first syncs data in the
     * background behind a modal progress dialog.
     */
    private void savePreferences() {
        int minTemp = preferencesController.getChartYAxisMin();
        int maxTemp = preferencesController.getChartYAxisMax();
        // Equal values are rejected as well, so each axis range must be non-empty.
        if (minTemp >= maxTemp) {
            JavaFxUtil.showAlert(Alert.AlertType.ERROR, application.getStage(), m_("Error saving preferences"), m_("Minimum temperature has to be less than maximum temperature!"));
            return;
        }

        int minRiseRate = preferencesController.getChartRorMin();
        int maxRiseRate = preferencesController.getChartRorMax();
        if (minRiseRate >= maxRiseRate) {
            JavaFxUtil.showAlert(Alert.AlertType.ERROR, application.getStage(), m_("Error saving preferences"), m_("Minimum rise rate has to be less than maximum rise rate!"));
            return;
        }

        // Only an upper bound of 600 seconds is checked here.
        if (preferencesController.getResetGasThreshold() > 600) {
            JavaFxUtil.showAlert(Alert.AlertType.ERROR, application.getStage(), m_("Error saving preferences"), m_("The maximum delay to reset the gas setting is 10 minutes (600 seconds)!"));
            return;
        }

        Machine selectedMachine = appModel.getSelectedMachine();
        try {
            Set<Integer> hashCodes = new HashSet<Integer>();
            for (final Channel channel : preferencesController.getChannels()) {
                // Channels without a source factory, or whose factory reports zero channels, take
                // no part in the duplicate check.
                if (channel.getSourceFactory() == null) {
                    continue;
                }
                MeasurementSourceFactory sourceFactory = RoastingIntelligenceApp.retrieveSingleton(channel.getSourceFactory());
                if (sourceFactory.getChannelCount() == 0) {
                    continue;
                }
                // Builds a key from the channel index and the source factory's class, so two
                // channels that read the same index of the same factory are rejected. Example:
                // index 2 gives 31 * 1 + 2 = 33, then 31 * 33 + h = 1023 + h, where h is the class
                // hash.
                final int prime = 31;
                int result = 1;
                result = prime * result + channel.getIndex();
                result = prime * result + channel.getSourceFactory().hashCode();
                if (hashCodes.contains(result)) {
                    JavaFxUtil.showAlert(Alert.AlertType.ERROR, application.getStage(),
                            m_("Error saving preferences"), m_("{0}: Duplicate use of channel {1} of {2}!",
                                    m_(channel.getName()), channel.getIndex(), m_(channel.getSourceFactory().getSimpleName())));

                    return;
                }
                hashCodes.add(result);
            }
            final Map<String, Set<SourceParameter>> sourceConfigurations = new LinkedHashMap<>();
            for (final Channel channel : preferencesController.getChannels()) {
                if (channel.getSourceFactory() == null) {
                    continue;
                }
                MeasurementSourceFactory sourceFactory = RoastingIntelligenceApp.retrieveSingleton(channel.getSourceFactory());
                final Channel previousChannel = appModel.getChannel(channel.getName());
                if (isRestartRequired(channel, previousChannel)) {
                    // The restart flag is set before setup is tried. A setup failure returns with
                    // the window still open and without storing any source configurations.
                    appModel.setRestartRequired(true);
                    try {
                        sourceFactory.setup(preferencesController.getDeviceParameters(sourceFactory.getClass()));
                    } catch (LinkageError e) {
                        JavaFxUtil.showSetupAlert(application.getStage(), e);
                        return;
                    } catch (UnknownHostException e) {
                        JavaFxUtil.showSetupAlert(application.getStage(), sourceFactory.getClass(), e);
                        return;
                    } catch (Exception e) {
                        JavaFxUtil.showSetupAlert(application.getStage(), sourceFactory.getClass(), e);
                        return;
                    }
                }
                // Keyed by the factory's simple class name in channel order. Several channels of
                // one factory leave a single entry.
                sourceConfigurations.put(sourceFactory.getClass().getSimpleName(), preferencesController.getDeviceParameters(sourceFactory.getClass()));
            }
            // Source configurations are written to the model before the machine is validated, so a
            // missing machine still leaves them stored.
            appModel.getPreferences().setSourceConfigurations(sourceConfigurations);

            state.setTrackingSupported(preferencesController.isTrackingSupported());
            if (preferencesController.getMachine() == null) {
                JavaFxUtil.showAlert(Alert.AlertType.ERROR, application.getStage(), m_("Error saving preferences"), m_("Please select a machine!"));
                return;
            }
            // if selected machine changed we need to sync data
            if (!preferencesController.getMachine().getId().equals(appModel.getPreferences().getSelectedMachineId())) {
                final Machine oldMachine = appModel.getSelectedMachine();
                // The new machine is selected before the sync starts. It is put back to oldMachine
                // when the sync fails.
                appModel.setSelectedMachine(preferencesController.getMachine());
                final ProgressBar progressBar = new ProgressBar();
                // A progress of -1 shows an indeterminate bar.
                progressBar.setProgress(-1.0f);
                final Alert alert = new Alert(Alert.AlertType.NONE);
                alert.setResizable(false);
                alert.setHeaderText(Messages.m_("Syncing data ..."));
                alert.getDialogPane().setMinWidth(300);
                alert.getDialogPane().getStylesheets().add(STYLE_SHEET);
                alert.getDialogPane().setContent(progressBar);
                alert.getDialogPane().getButtonTypes().add(ButtonType.CANCEL);
                final Task<Void> syncTask = new Task<Void>() {
                    @Override
                    protected Void call() throws Exception {
                        syncService.uploadRoastsBlocking();
                        syncService.syncDataBlocking();
                        return null;
                    }

                    @Override
                    protected void done() {
                        // In a JavaFX Task, done() is not guaranteed to run on the FX thread, so
                        // closing the dialog is posted with runLater. succeeded(), failed() and
                        // cancelled() already run on the FX thread.
                        Platform.runLater(() -> alert.close());
                    }

                    @Override
                    protected void succeeded() {
                        log.info("Sync done");
                        updateAppModel();
                        // This runs on the FX thread, which closePreferences asserts.
                        closePreferences(appModel.isRestartRequired());
                    }

                    @Override
                    protected void cancelled() {
                        log.info("Cancelled syncing data");
                    }

                    @Override
                    protected void failed() {
                        // get() is called again to tell a cancellation apart from a real error.
                        // Only a real error restores the previous machine and reports that
                        // changing machines needs a connection.
                        try {
                            get();
                            log.info("Sync done");
                        } catch (CancellationException ex) {
                            log.info("Cancelled syncing data");
                        } catch (Exception ex) {
                            appModel.setSelectedMachine(oldMachine);
                            if (log.isInfoEnabled()) {
                                log.info("Error syncing data: " + ex.getMessage());
                            } else if (log.isDebugEnabled()) {
                                log.debug("Error syncing data", ex);
                            }
                            Platform.runLater(() -> JavaFxUtil.showAlert(Alert.AlertType.ERROR, application.getStage(), m_("Error saving preferences"),
                                    m_("You can only change to a machine with an active internet connection.")));
                        }
                    }
                };
                alert.setOnCloseRequest((e) -> _lambda$savePreferences$19(syncTask, e));
                roastingManager.getExecutor().execute(syncTask);
                // showAndWait blocks in a nested event loop until the dialog is closed, either by
                // done() or by the Cancel button.
                JavaFxUtil.center(preferencesWindow, (Dialog)alert).showAndWait();
            } else {
                updateAppModel();
                closePreferences(appModel.isRestartRequired());
            }
        } catch (Exception e) {
            // Any exception restores the machine that was selected when this method was entered.
            appModel.setSelectedMachine(selectedMachine);
            log.error("Error saving preferences", e);
            JavaFxUtil.showAlert(Alert.AlertType.ERROR, application.getStage(), m_("Error"), m_("Error saving preferences") + ": " + e.getLocalizedMessage());
        }
    }

    /**
     * Copies the edited values into the preferences, writes preferences.json and machine.json to
     * the data directory, copies both to the outbox and starts a roast upload.
     */
    private void updateAppModel() {
        com.pelviria.roastingintelligence.Preferences preferences = appModel.getPreferences();
        // While a roast is in progress, only the chart axis settings below are applied. Everything
        // inside this block keeps its earlier value.
        if (!JavaFxApplicationState.Phase.ROASTING.equals(state.getPhase())) {
            // Compared before the new unit is stored further down. A changed temperature unit
            // resets the sync time to 0.
            if (!preferencesController.getTemperatureUnit().equals(appModel.getPreferences().getPreferredUnit(Unit.CELSIUS))) {
                appModel.setSyncTime(0L);
            }
            preferences.setLocale(preferencesController.getLocale());
            // The locale is also kept in the preferences store under "locale". A null locale
            // removes the entry.
            if (preferencesController.getLocale() != null) {
                this.preferences.getPreferences().put("locale", preferencesController.getLocale().toString());
            } else {
                this.preferences.getPreferences().remove("locale");
            }
            preferences.setPreferredUnit(preferencesController.getTemperatureUnit());
            preferences.setPreferredUnit(preferencesController.getPressureUnit());
            preferences.setWeightUnit(preferencesController.getWeightUnit());
            preferences.setRoastValueUnit(preferencesController.getRoastValueUnit());
            preferences.setRoastValue2Unit(preferencesController.getRoastValue2Unit());
            preferences.setCommentingByTemp(preferencesController.isCommentingByTempEnabled());
            preferences.setTimerType(preferencesController.getTimerType());
            preferences.setSoundAlarmOnEventsEnabled(preferencesController.isSoundAlarmOnEventsEnabled());
            preferences.setStopRoastingConfirmationEnabled(preferencesController.isStopRoastingConfirmationEnabled());
            preferences.setCurvePredictionEnabled(preferencesController.isCurvePredictionEnabled());
            preferences.setFirstCrackPredictionEnabled(preferencesController.isFirstCrackPredictionEnabled());
            preferences.setFlickPredictionEnabled(preferencesController.isFlickPredictionEnabled());
            preferences.setBetweenBatchProtocolEnabled(preferencesController.isBetweenBatchProtocolEnabled());
            preferences.setRorSmoothing(preferencesController.getRorSmoothing());
            preferences.setRor(preferencesController.getRor());
            preferences.setTrackingEnabled(preferencesController.isTrackingEnabled());
            preferences.setReplayEnabled(preferencesController.isReplayEnabled());
            preferences.setResetGasThreshold(preferencesController.getResetGasThreshold());
            preferences.setEventAutoMarking(preferencesController.isEventAutoMarkingEnabled());
            preferences.setAutoDetectionEnabled(preferencesController.isAutoDetectionEnabled());
            preferences.setAutoStartEnabled(preferencesController.isAutoStartEnabled());
            preferences.setStartThreshold(preferencesController.getStartThreshold());
            preferences.setEndThreshold(preferencesController.getEndThreshold());
            preferences.setReferenceCommentHistoryHidden(preferencesController.isReferenceCommentHistoryHidden());
            preferences.setGasCurveAsCommentsThreshold(preferencesController.getGasCurveAsCommentsThreshold());
            preferences.setEnabledEventsChart(preferencesController.getEnabledEventsChart());
            preferences.setEnabledEventsSidebar(preferencesController.getEnabledEventsSidebar());
            preferences.setEnabledEventsPopup(preferencesController.getEnabledEventsPopup());
            preferences.setPreFill("gas", preferencesController.getPreFills().contains("gas"));
            preferences.setPreFill("airflow", preferencesController.getPreFills().contains("airflow"));
            preferences.setNumCommentsSidebar(preferencesController.getNumCommentsSidebar());
            preferences.setTimeLapseEnabled(preferencesController.getTimeLapseEnabled());
            preferences.setChannels(preferencesController.getChannels());
            preferences.setPrintFontSize(preferencesController.getPrintFontSize());
            preferences.setPrintQrCodePosition(preferencesController.getPrintLabelQrCodePosition());
            preferences.setPrintLabelStyle(preferencesController.getPrintLabelStyle());
            preferences.setPrintLabelMapping(preferencesController.getPrintLabelMapping());
        }

        preferences.setTime(preferencesController.getChartXAxis());
        preferences.setMinTemp(preferencesController.getChartYAxisMin());
        preferences.setMaxTemp(preferencesController.getChartYAxisMax());
        preferences.setMinRiseRate(preferencesController.getChartRorMin());
        preferences.setMaxRiseRate(preferencesController.getChartRorMax());
        try {
            log.info("Saving preferences");
            JsonWriter jsonWriter = new JsonWriter(appModel.getVersion());
            File preferencesFile = new File(appModel.getDataDirectory(), "preferences.json");
            // The data-directory files are written first and then copied into the outbox, so the
            // outbox always gets the just-written content before the upload starts.
            jsonWriter.write(new FileWriter(preferencesFile, Defaults.CHARSET), appModel.getPreferences());
            File machineFile = new File(appModel.getDataDirectory(), "machine.json");
            jsonWriter.writeMachinePreferences(new FileWriter(machineFile, Defaults.CHARSET), appModel.getPreferences());

            File preferencesOutboxFile = new File(appModel.getOutboxDirectory(), "preferences.json");
            Files.copy(preferencesFile.toPath(), preferencesOutboxFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            File machineOutboxFile = new File(appModel.getOutboxDirectory(), "machine.json");
            Files.copy(machineFile.toPath(), machineOutboxFile.toPath(), StandardCopyOption.REPLACE_EXISTING);

            syncService.uploadRoasts();
        } catch (IOException e) {
            log.error("Error storing preferences", e);
        }
    }

    /**
     * Hides the preferences window. When a restart is required, closes the application; otherwise
     * notifies settings listeners.
     */
    private void closePreferences(boolean restartRequired) {
        // Must be called on the FX thread, because it hides windows and shows alerts.
        assert Platform.isFxApplicationThread();
        if (restartRequired) {
            // close application to force restart
            stopTimeline();
            // The restart path stops the timeline, informs the user, then closes the whole
            // application instead of firing a settings change.
            JavaFxUtil.showAlert(Alert.AlertType.INFORMATION, application.getStage(), m_("Restart required"), m_("Some of the changes will only be applied after a restart of the Roasting intelligence application. The application is closed now."));
            preferencesWindow.hide();
            close();
        } else {
            preferencesWindow.hide();
            appModel.fireSettingsChanged();
        }
    }

    /**
     * Builds the Account, Roast, optional Links and Help menus. Some items have their enabled
     * state bound to whether a roast is in progress.
     */
    private MenuBar createMenuBar() {
        MenuBar menuBar = new MenuBar();
        final Menu menuAccount = new Menu(m_("_Account"));
        // Synchronizing is disabled while a roast is in progress.
        addMenuItem(menuAccount, m_("_Synchronize"), "SHORTCUT+D", (event) -> _lambda$createMenuBar$20(event)).disableProperty().bind(state.roastInProgressProperty());
        addMenuItem(menuAccount, m_("_Preferences"), "SHORTCUT+P", (event) -> _lambda$createMenuBar$21(event));
        addMenuItem(menuAccount, m_("_Logout"), null, (event) -> _lambda$createMenuBar$22(event));
        // No Exit item is added on macOS.
        if (!SystemUtils.IS_OS_MAC) {
            addMenuItem(menuAccount, m_("_Exit"), null, (event) -> _lambda$createMenuBar$23(event));
        }
        menuBar.getMenus().addAll(menuAccount);
        final Menu menuRoast = new Menu(m_("_Roast"));
        addMenuItem(menuRoast, m_("Completed roasts"), "SHORTCUT+C", (event) -> _lambda$createMenuBar$25(event));
        addMenuItem(menuRoast, m_("Scheduled roasts"), "SHORTCUT+U", (event) -> _lambda$createMenuBar$27(event));
        menuRoast.getItems().add(new SeparatorMenuItem());
        // Measurement values are only available while a roast is in progress.
        addMenuItem(menuRoast, m_("Measurement values"), null, (event) -> _lambda$createMenuBar$29(event)).disableProperty().bind(state.roastInProgressProperty().not());
        menuBar.getMenus().addAll(menuRoast);
        // The Links menu is only built when host services are available.
        if (application.getHostServices() != null) {
            Menu menuLinks = new Menu(m_("_Links"));
            // LINK_URLS and LINK_LABELS are read by the same index, so they must have the same
            // length. Each URL is resolved against the application URI.
            for (int i = 0; i < SwingUtil.LINK_URLS.length; ++i) {
                URI uri = appModel.getUri().resolve(SwingUtil.LINK_URLS[i]);
                addMenuItem(menuLinks, SwingUtil.LINK_LABELS[i], null, (event) -> _lambda$createMenuBar$30(uri, event));
            }
            menuBar.getMenus().add(menuLinks);
        }
        final Menu menuHelp = new Menu(m_("_Help"));
        addMenuItem(menuHelp, m_("Keyboard shortcuts"), null, (event) -> _lambda$createMenuBar$32(event));
        addMenuItem(menuHelp, m_("Export log files"), "SHORTCUT+L", (event) -> _lambda$createMenuBar$33(event));
        addMenuItem(menuHelp, m_("Online help"), "SHORTCUT+H", (event) -> _lambda$createMenuBar$34(event));
        menuBar.getMenus().add(menuHelp);
        if (SystemUtils.IS_OS_WINDOWS) {
            application.getStage().focusedProperty().addListener((observable, oldValue, newValue) -> _lambda$createMenuBar$36(menuBar, observable, oldValue, newValue));
        }
        return menuBar;
    }

    private void setupKeyboardShortcuts(Scene scene) {
        final KeyCodeCombination ctrlS = new KeyCodeCombination(KeyCode.S, KeyCombination.SHORTCUT_DOWN);
        final KeyCodeCombination ctrlF = new KeyCodeCombination(KeyCode.F, KeyCombination.SHORTCUT_DOWN);
        final KeyCodeCombination ctrlX = new KeyCodeCombination(KeyCode.X, KeyCombination.SHORTCUT_DOWN);
        final KeyCodeCombination ctrlR = new KeyCodeCombination(KeyCode.R, KeyCombination.SHORTCUT_DOWN);
        final KeyCodeCombination ctrl1 = new KeyCodeCombination(KeyCode.DIGIT1, KeyCombination.SHORTCUT_DOWN);
        final KeyCodeCombination ctrl2 = new KeyCodeCombination(KeyCode.DIGIT2, KeyCombination.SHORTCUT_DOWN);
        final KeyCodeCombination ctrl3 = new KeyCodeCombination(KeyCode.DIGIT3, KeyCombination.SHORTCUT_DOWN);
        final KeyCodeCombination arrowUp = new KeyCodeCombination(KeyCode.UP);
        final KeyCodeCombination arrowDown = new KeyCodeCombination(KeyCode.DOWN);
        final KeyCodeCombination add = new KeyCodeCombination(KeyCode.ADD);
        final KeyCodeCombination subtract = new KeyCodeCombination(KeyCode.SUBTRACT);
        // Where the shortcut key is Control, this matches the same keys as ctrlF. It only differs
        // on macOS, where the shortcut key is Command.
        final KeyCodeCombination macCmdCtrlF = new KeyCodeCombination(KeyCode.F, KeyCombination.SHORTCUT_DOWN, KeyCombination.CONTROL_DOWN);
        // An event filter sees key presses during capturing, before the focused control can
        // consume them.
        scene.addEventFilter(KeyEvent.KEY_PRESSED, (event) -> _lambda$setupKeyboardShortcuts$37(ctrlR, ctrlS, ctrl1, ctrl2, ctrl3, ctrlX, ctrlF, macCmdCtrlF, add, arrowUp, subtract, arrowDown, event));
    }

}
