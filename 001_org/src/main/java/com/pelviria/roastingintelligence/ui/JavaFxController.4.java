package com.pelviria.roastingintelligence.ui;
import com.pelviria.roastingintelligence.ui.components.ControlSlider;
import com.pelviria.roastingintelligence.ui.components.InfoMessagePopup;
import com.pelviria.roastingintelligence.ui.components.MessagePopup;
import com.pelviria.roastingintelligence.ui.components.ProductionEditor;
import com.pelviria.roastingintelligence.ui.components.TicketPanel;
import com.pelviria.roastingintelligence.ui.components.WarningMessagePopup;
import com.pelviria.roastingintelligence.ui.layout.MainPanelController;
import com.pelviria.roastingintelligence.ui.util.Svgs;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Observer;
import java.util.Set;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.ContextMenu;
import javafx.scene.image.ImageView;
import javafx.scene.input.TouchEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Region;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.controlsfx.control.PopOver;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.ApplicationController;
import org.pelviria.roastingintelligence.MeasurementHub;
import org.pelviria.roastingintelligence.PreferencesStore;
import org.pelviria.roastingintelligence.RoastingIntelligenceApp;
import org.pelviria.roastingintelligence.RoastingManager;
import org.pelviria.roastingintelligence.SyncService;
import org.pelviria.roastingintelligence.VersionChecker;
import org.pelviria.roastingintelligence.listener.CsarDataListener;
import org.pelviria.roastingintelligence.listener.RoastingListener;
import org.pelviria.roastingintelligence.listener.SettingsListener;
import org.pelviria.roastingintelligence.measurement.MeasurementListener;
import org.pelviria.roastingintelligence.measurement.MeasurementReaderWriter;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.AutoStartListener;
import org.pelviria.roastingintelligence.model.Curve;
import org.pelviria.roastingintelligence.model.Profile;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.RoastingAnalyzerListener;
import org.pelviria.roastingintelligence.model.Scheduled;
import org.pelviria.roastingintelligence.model.TrackingListener;
import org.pelviria.roastingintelligence.remote.CsarConnection;
import org.pelviria.roastingintelligence.util.Messages;

/**
 * Main-window controller. It is registered as a listener on the app model, roasting manager,
 * measurement hub, sync service and control sliders, so its callbacks can arrive from any of these
 * sources.
 */
public class JavaFxController implements ApplicationController, MeasurementListener, CsarDataListener, RoastingListener, RoastingAnalyzerListener, SettingsListener, Observer, AutoStartListener, TrackingListener {
  /**
   * The style sheet is chosen once, when the class loads, from the operating system. On macOS it
   * is "/main-mac.css", otherwise "/main.css".
   */
  public static final String STYLE_SHEET = SystemUtils.IS_OS_MAC_OSX ? "/main-mac.css" : "/main.css";

  private final Log log = LogFactory.getLog(JavaFxController.class);

  private final RoastingIntelligenceApp application;
  private final JavaFxApplicationState state = new JavaFxApplicationState();
  private final PreferencesStore preferences;
  private final AppModel appModel;
  private final RoastingManager roastingManager;
  private final CsarConnection connection;
  private final SyncService syncService;
  private MeasurementHub measurementHub;

  private MainPanelController mainPanelController;
  private final ProductionEditor productionEditor = new ProductionEditor();

  private Long[] selectedLotIds;

  private BorderPane mainPanel;
  private PopOver ticketPopOver;
  private PopOver profilePopOver;
  private List<String> setupWarnings;
  private final ObjectProperty<Profile> selectedProfileProperty = new SimpleObjectProperty<>();
  private BooleanBinding selectedProfileSupportsTracking;
  private final BooleanProperty machineConfigurationSupportsTracking = new SimpleBooleanProperty();
  /**
   * trackingPopOver holds the tracking popover currently shown, so that at most one is visible at
   * a time.
   */
  private PopOver manualControlChangePopOver, trackingConnectionLostPopOver, trackingConnectionRecoveredPopOver, trackingProfileEndPopOver, trackingProfileInvalidPopOver, trackingPopOver;

  /**
   * Marks the touch screen as detected on the first touch event and then removes itself.
   */
  private class TouchScreenDetector implements EventHandler<TouchEvent> {
    private final Scene scene;

    TouchScreenDetector(Scene scene) {
      this.scene = scene;
    }

    @Override
    public void handle(TouchEvent event) {
      JavaFxUtil.setTouchScreenDetected(true);
      scene.removeEventFilter(TouchEvent.ANY, this);
    }
  }

  @Override
  public void proceedLogin() {
    // The stage is hidden while it is reconfigured and is shown again only after switchScene puts
    // the main panel in place.
    application.getStage().hide();
    application.getStage().setResizable(true);
    application.getStage().setMinWidth(700);
    application.getStage().setMinHeight(500);
    application.getStage().heightProperty().addListener((observable, oldValue, newValue) -> _lambda$proceedLogin$60(observable, oldValue, newValue));

    try {
      // Measurement sources come from service-loaded factories. An IOException here is rethrown
      // unchecked, so login cannot finish without them.
      Set<MeasurementSourceFactory> sourceFactories = RoastingIntelligenceApp.retrieveService(MeasurementSourceFactory.class);
      measurementHub = new MeasurementHub(roastingManager, appModel, sourceFactories, this, this);
    } catch (IOException ex) {
      throw new RuntimeException("Error setting up measurement sources", ex);
    }

    // measurementHub must already exist here because it is registered as a settings listener.
    appModel.addSettingsListener(this);
    appModel.addSettingsListener(measurementHub);
    appModel.addCsarDataListener(this);
    roastingManager.addRoastingListener(this);
    appModel.addObserver(this);

    initComponents();

    mainPanelController.getProductionList().setCellFactory(list -> _lambda$proceedLogin$61(list));

    mainPanelController.getBulkActionPanel().disableProperty().bind(productionEditor.visibleProperty());
    mainPanelController.getBulkSelectButton().setOnAction(event -> _lambda$proceedLogin$62(event));

    mainPanelController.getTasksPanel().getListView().setOnEditCommit(event -> _lambda$proceedLogin$63(event));

    ContextMenu printMenu = createBulkPrintContextMenu();
    mainPanelController.getBulkPrintButton().setOnAction(event -> _lambda$proceedLogin$64(printMenu, event));

    mainPanelController.workerProperty().addListener((observable, oldValue, newValue) -> _lambda$proceedLogin$65(observable, oldValue, newValue));

    // Selection changes are ignored while a roast is in progress or while the list is disabled.
    mainPanelController.getProductionList().getSelectionModel().selectedItemProperty().addListener((v, o, n) -> {
      if (state.getRoastInProgress()) {
        return;
      }
      if (mainPanelController.getProductionList().isDisabled()) {
        return;
      }
      // Clearing the selection resets the schedule only when the previously selected item was the
      // current schedule. Clearing any other item does nothing.
      if (n == null && o == appModel.getCurrentScheduled()) {
        resetSchedule();
        return;
      }

      // Items that are not Scheduled, including null, are ignored.
      if (!(n instanceof Scheduled)) {
        return;
      }

      Scheduled selectedSchedule = (Scheduled) n;
      log.info("Selected scheduled id " + selectedSchedule.getId());
      selectSchedule(selectedSchedule);
    });

    appModel.addSettingsListener(mainPanelController);

    // Drum pressure takes precedence over airflow when its channel is active. Either one drives
    // the airflow slider.
    String airMeasurement = appModel.isChannelActive("drumPressureControl") ? "drumPressureControl" : "airflowControl";
    for (String controlMeasurement : new String[]{"gasControl", airMeasurement, "drumSpeedControl"}) {
      if (appModel.isChannelActive(controlMeasurement)) {
        ControlSlider control;
        switch (controlMeasurement) {
          case "airflowControl":
          case "drumPressureControl":
            control = mainPanelController.getAirflowControl();
            break;
          case "drumSpeedControl":
            control = mainPanelController.getSpeedControl();
            break;
          // The array holds only three names, so this branch is reached only for "gasControl".
          default:
            control = mainPanelController.getGasControl();
            break;
        }
        // The first source that can write, has a unit for this channel, and whose factory class
        // matches the channel's configured factory is used. If none matches, the slider gets no
        // source and is not registered for settings.
        measurementHub.getMeasurementSources().stream()
                .filter(s -> s instanceof MeasurementReaderWriter && s.getFactory().getUnit(controlMeasurement) != null && appModel.getChannel(controlMeasurement).getSourceFactory().equals(s.getFactory().getClass()))
                .findFirst()
                .ifPresent((s) -> {
                  appModel.addSettingsListener(control);
                  control.setSource((MeasurementReaderWriter) s, controlMeasurement, s.getFactory().getUnit(controlMeasurement));
                  // Only the gas slider reports tracking events back to this controller.
                  if ("gasControl".equals(controlMeasurement)) {
                    control.setTrackingListener(this);
                  }
                });
      }
    }

    mainPanelController.getReplaySwitch().visibleProperty().bind(state.replayStartedProperty().and(state.roastInProgressProperty()));
    mainPanelController.getReplaySwitch().onProperty().bindBidirectional(state.replayingProperty());
    // While tracking, the tracking text replaces the replay on/off text.
    mainPanelController.getReplaySwitch().textProperty().bind(Bindings.createStringBinding(() -> state.isTracking() ? "Tracking assistant" : (mainPanelController.getReplaySwitch().isOn() ? Messages.m_("Replay on") : Messages.m_("Replay off")), mainPanelController.getReplaySwitch().onProperty(), state.trackingProperty()));

    // Replay needs replay enabled, a configured gas slider, a reference roast for the selected
    // profile that has a gasControl curve, and at least one active control channel. The binding
    // depends only on the profile selection, so later changes to references or channels take
    // effect at the next selection change.
    state.replayAvailableProperty().bind(state.replayEnabledProperty()
      .and(mainPanelController.getGasControl().configuredProperty())
      .and(Bindings.createBooleanBinding(() -> {
        Profile profile = (Profile) mainPanelController.getProfileSearch().selectedItemProperty().get();

        return profile != null
          && appModel.getReferences().get(profile.getId()) != null
          && ((Roast) appModel.getReferences().get(profile.getId())).getCurves().containsKey("gasControl")
          && (appModel.isChannelActive("gasControl") || appModel.isChannelActive("airflowControl") || appModel.isChannelActive("drumPressureControl"));
      }, mainPanelController.getProfileSearch().selectedItemProperty())));

    // Tracking needs a reference roast whose bean and exhaust temperature curves both exist and
    // are non-empty. A profile with no reference gives false.
    selectedProfileSupportsTracking = Bindings.createBooleanBinding(() -> {
      Profile profile = selectedProfileProperty.get();
      if (profile == null) {
        return false;
      }
      Roast referenceRoast = (Roast) appModel.getReferences().get(profile.getId());
      if (referenceRoast == null) {
        return false;
      }
      Map<String, Curve> referenceCurves = referenceRoast.getCurves();
      Curve beanTemperatureCurve = referenceCurves.get("beanTemperature");
      Curve exhaustTemperatureCurve = referenceCurves.get("exhaustTemperature");
      return beanTemperatureCurve != null
          && !beanTemperatureCurve.isEmpty()
          && exhaustTemperatureCurve != null
          && !exhaustTemperatureCurve.isEmpty();
    }, selectedProfileProperty);

    // This is a snapshot taken at login. Channels activated later do not update it.
    machineConfigurationSupportsTracking.set(machineConfigurationSupportsTracking());

    // Tracking is available only when all five conditions hold at once.
    state.trackingAvailableProperty().bind(state.trackingEnabledProperty()
      .and(state.trackingSupportedProperty())
      .and(mainPanelController.getGasControl().configuredProperty())
      .and(selectedProfileSupportsTracking)
      .and(machineConfigurationSupportsTracking));

    // Example: version " 1.2 " in demo mode with instance "lab" gives "1.2 - Demo - lab". With no
    // version property the suffix starts with "0.0".
    String titleSuffix = System.getProperty("org.pelviria.roastingintelligence.version");
    titleSuffix = titleSuffix == null ? "0.0" : titleSuffix.trim();

    titleSuffix+= (appModel.isDemoMode() ? " - Demo" : "");

    final String instance = System.getProperty("org.pelviria.roastingintelligence.instance");
    if(instance != null){
      titleSuffix+= " - " + instance;
    }

    application.getStage().hide();
    Scene scene = application.switchScene(titleSuffix, mainPanel);
    application.getStage().show();
    // Saved window preferences are restored after the stage is showing.
    restoreScenePreferencesWithWorkaround(application.getStage(), "RoastingIntelligenceFrame");

    // The detector removes itself on the first touch event, so the flag is set once and later
    // touches cost nothing.
    scene.addEventFilter(TouchEvent.ANY, new TouchScreenDetector(scene));
    scene.setOnKeyPressed(key -> _lambda$proceedLogin$72(key));
    scene.setOnKeyReleased(key -> _lambda$proceedLogin$73(key));
    setupKeyboardShortcuts(scene);

    // A missing preference becomes an empty array, so selectedLotIds is never null after this
    // point.
    selectedLotIds = preferences.getArray("RoastingStartPanel.selectedLots", Long[].class);
    if (selectedLotIds == null) {
      selectedLotIds = new Long[0];
    }
    mainPanelController.getProfileSearch().selectedItemProperty().addListener((observable, oldValue, newValue) -> _lambda$proceedLogin$74(observable, (Profile) oldValue, (Profile) newValue));

    TicketPanel ticketPanel = new TicketPanel();
    ticketPanel.getSubmitButton().setOnAction(event -> _lambda$proceedLogin$75(ticketPanel, event));

    ticketPopOver = new PopOver(ticketPanel);
    ticketPopOver.getRoot().getStylesheets().add(STYLE_SHEET);
    ticketPopOver.setArrowLocation(PopOver.ArrowLocation.BOTTOM_LEFT);
    ticketPopOver.setAutoHide(true);
    ticketPopOver.setTitle("");

    mainPanelController.getCommentsSideMenuButton().visibleProperty().bind(state.roastInProgressProperty());

    mainPanelController.getSupportButton().setOnAction(event -> _lambda$proceedLogin$76(event));

    mainPanelController.getBetweenBatchRestartButton().setOnAction(this::resetBetweenBatchLog);

    profilePopOver = new PopOver();
    profilePopOver.getRoot().getStylesheets().add(STYLE_SHEET);
    profilePopOver.setArrowLocation(PopOver.ArrowLocation.BOTTOM_LEFT);
    profilePopOver.setAutoHide(true);
    profilePopOver.setTitle("");

    mainPanelController.getSmartPredictionsSwitchToggle().onProperty().addListener((observable, oldValue, newValue) -> _lambda$proceedLogin$77(observable, oldValue, newValue));

    // Smart predictions cannot be toggled while the phase is STOPPED.
    mainPanelController.getSmartPredictionsSwitchToggle().disableProperty().bind(state.phaseProperty().isEqualTo(JavaFxApplicationState.Phase.STOPPED));

    switchToStartPanel();

    // Measurements start only after the main panel and start panel are in place.
    measurementHub.start();

    // Firing settings pushes the current configuration to every listener registered above,
    // including the sliders.
    appModel.fireSettingsChanged();
    syncService.addMessageListener(this);

    appModel.activate();

    // The UI is filled from cached model data first. Syncing, if any, follows.
    dataReceived(appModel.getWorkers(), appModel.getProfiles().values(), appModel.getLots().values());
    // Syncing runs only with credentials set. Any failure here aborts login with an unchecked
    // exception.
    if (appModel.areCredentialsSet()) {
      try {
        syncService.loadMachines();
        syncService.uploadRoasts();
        syncService.syncDataNonBlocking();
        syncTasks();
      } catch (Exception ex) {
        throw new RuntimeException(ex);
      }
    }

    syncService.execute(new VersionChecker(this, appModel.getVersion()));

    startTimeline();

    state.roastInProgressProperty().addListener((observable, oldValue, newValue) -> _lambda$proceedLogin$78(observable, oldValue, newValue));

    // setupWarnings must be non-null here. An empty list shows no warning.
    if (!setupWarnings.isEmpty()) {
      showMultipleWarnings(setupWarnings);
    }

    state.replayingProperty().addListener((observable, oldValue, newValue) -> _lambda$proceedLogin$80(observable, oldValue, newValue));

    // Tracking is set up after the tracking-availability binding, because it reuses
    // selectedProfileSupportsTracking.
    setupTracking();

    application.getStage().show();
    application.getStage().setOnShown(event -> _lambda$proceedLogin$81(event));

    JavaFxUtil.setupTouchSupport(mainPanel);
  }

  /**
   * Both bean and exhaust temperature channels must be active.
   */
  boolean machineConfigurationSupportsTracking() {
    return appModel.isChannelActive("beanTemperature") && appModel.isChannelActive("exhaustTemperature");
  }

  /**
   * Builds the tracking notice popovers, asks the connection whether the selected machine supports
   * control prediction, and binds the tracking widgets.
   */
  private void setupTracking() {
    MessagePopup messagePopup;
    messagePopup = new WarningMessagePopup();
    messagePopup.setHeaderText("Manual gas change detected: Tracking assistant disabled");
    messagePopup.getContents().getChildren().addAll(JavaFxUtil.createBoldTextNodes("<b>A manual gas change was detected and so the tracking assistant is now disabled</b>. Enable the assistant once again if you wish to continue tracking your reference."));
    manualControlChangePopOver = createTrackingPopup(messagePopup);

    messagePopup = new WarningMessagePopup();
    messagePopup.setHeaderText("Connection lost: Tracking assistant disabled");
    messagePopup.getContents().getChildren().addAll(JavaFxUtil.createBoldTextNodes("Due to connectivity issues, <b>the assistant cannot continue running and is now disabled</b>."));
    trackingConnectionLostPopOver = createTrackingPopup(messagePopup);

    messagePopup = new MessagePopup();
    messagePopup.setHeaderText("Connection recovered: Enable assistant to resume tracking");
    messagePopup.getContents().getChildren().addAll(JavaFxUtil.createBoldTextNodes("Due to connectivity issues, <b>the assistant was disabled temporarily</b>. Now that the connection has been reestablished, <b>turn it on again to resume tracking the reference.</b>"));
    Region icon = new Region();
    icon.setShape(Svgs.createSvgPath("M8 0a8 8 0 100 16A8 8 0 008 0zm-.672 11.402L6.07 10.145l-2.078-2.08L5.244 6.81l2.084 2.08 3.852-3.852 1.256 1.258-5.108 5.107z"));
    icon.getStyleClass().add("info-popup-icon");
    icon.getStyleClass().add("info-popup-icon--success");
    messagePopup.getIconLabel().setGraphic(icon);
    trackingConnectionRecoveredPopOver = createTrackingPopup(messagePopup);

    messagePopup = new WarningMessagePopup();
    messagePopup.setHeaderText("End of reference curve reached. Tracking assistant disabled.");
    messagePopup.getContents().getChildren().addAll(JavaFxUtil.createBoldTextNodes("<b>The roast has reached the end of the reference curve</b> and the tracking assistant is disabled, as there is no reference curve to track. <b>The roast will continue in manual mode</b>."));
    trackingProfileEndPopOver = createTrackingPopup(messagePopup);

    messagePopup = new InfoMessagePopup();
    messagePopup.setHeaderText("Profile without reference: Tracking assistant disabled");
    messagePopup.getContents().getChildren().addAll(JavaFxUtil.createBoldTextNodes("The selected profile has no roast set as the reference. <b>The assistant has no curve to track and so is now disabled.</b>"));
    trackingProfileInvalidPopOver = createTrackingPopup(messagePopup);

    // If the support check throws, the error is only logged and trackingSupported keeps its
    // previous value.
    try {
      state.trackingSupportedProperty().setValue(connection.isControlPredictionSupported(appModel.getSelectedMachine()));
      log.info(String.format("Control prediction supported %b for Machine ID %d", state.trackingSupportedProperty().get(), appModel.getSelectedMachine().getId()));
    } catch (Exception e) {
      log.error("Error checking machine support for control prediction", e);
    }

    // Managed is bound to visible so that hidden panels take no layout space.
    mainPanelController.getReplayStatusPanel().visibleProperty().bind(state.replayStartedProperty().and(state.trackingProperty().not()));
    mainPanelController.getReplayStatusPanel().managedProperty().bind(mainPanelController.getReplayStatusPanel().visibleProperty());

    mainPanelController.getTrackingButton().setGraphic(new ImageView(JavaFxUtil.ICON_TRACKING));
    mainPanelController.getTrackingButton().managedProperty().bind(mainPanelController.getTrackingButton().visibleProperty());

    mainPanelController.getTrackingLabel().visibleProperty().bind(state.replayStartedProperty().and(state.trackingProperty()).and(state.trackingPhaseProperty().isNotEqualTo(JavaFxApplicationState.TrackingPhase.FINISHED)).and(selectedProfileSupportsTracking));
    mainPanelController.getTrackingLabel().managedProperty().bind(mainPanelController.getTrackingLabel().visibleProperty());
    mainPanelController.getTrackingLabel().setGraphic(Svgs.getTrackingIconWithPadding());
    // FINISHED and any phase without a case show empty text.
    mainPanelController.getTrackingLabel().textProperty().bind(Bindings.createStringBinding(() -> {
      switch ((JavaFxApplicationState.TrackingPhase) state.trackingPhaseProperty().get()) {

        case ACTIVE:
          return mainPanelController.getReplaySwitch().isOn() ? "Tracking reference" : "Ready to start tracking";
        case IDLE:
          return "Analyzing";

        case ERROR:
          return "Cannot track";
      }

      return "";
    }, state.trackingPhaseProperty(), mainPanelController.getReplaySwitch().onProperty()));

    state.trackingPhaseProperty().addListener((observable, oldValue, newValue) -> _lambda$setupTracking$83(observable, (JavaFxApplicationState.TrackingPhase) oldValue, (JavaFxApplicationState.TrackingPhase) newValue));

    mainPanelController.getReplaySwitch().onProperty().addListener((observable, oldValue, newValue) -> _lambda$setupTracking$84(observable, oldValue, newValue));

    // The switch is locked unless the profile supports tracking. It is also locked while tracking
    // is FINISHED or in ERROR.
    mainPanelController.getReplaySwitch().disableProperty().bind(selectedProfileSupportsTracking.not()
      .or(
        state.trackingPhaseProperty().isEqualTo(JavaFxApplicationState.TrackingPhase.FINISHED)
          .or(state.trackingPhaseProperty().isEqualTo(JavaFxApplicationState.TrackingPhase.ERROR))
      )
    );

  }

  /**
   * Tracking popovers stay open until their close button is used. They do not auto-hide, auto-fix
   * position, detach or animate.
   */
  private PopOver createTrackingPopup(MessagePopup messagePopup) {
    PopOver popOver = new PopOver(messagePopup);

    messagePopup.getCloseButton().setOnAction(event -> _lambda$createTrackingPopup$85(popOver, event));
    popOver.setArrowLocation(PopOver.ArrowLocation.BOTTOM_RIGHT);
    popOver.setAutoHide(false);
    popOver.setAutoFix(false);
    popOver.setDetachable(false);
    popOver.setAnimated(false);

    return popOver;
  }

  /**
   * Any tracking popover already showing is hidden first, so a new notice replaces the old one.
   */
  private void showTrackingPopup(PopOver popOver) {
    if (trackingPopOver != null) {
      trackingPopOver.hide();
    }
    // This assumes the replay switch's second child is the toggle node the popover points at.
    Node replaySwitchToggle = (Node) mainPanelController.getReplaySwitch().getChildren().get(1);
    // Popover offset, in pixels.
    double offset = -15;
    popOver.show(replaySwitchToggle, offset);
    trackingPopOver = popOver;
  }
}
