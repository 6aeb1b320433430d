package com.pelviria.roastingintelligence.ui;

import com.pelviria.roastingintelligence.ui.layout.FinishPanel;
import com.pelviria.roastingintelligence.ui.layout.MainPanelController;
import com.pelviria.roastingintelligence.ui.util.ProgressMonitor;
import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Observer;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.concurrent.Task;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.Region;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;
import javax.ws.rs.NotAuthorizedException;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.ApplicationController;
import org.pelviria.roastingintelligence.MeasurementHub;
import org.pelviria.roastingintelligence.PreferencesStore;
import org.pelviria.roastingintelligence.RoastingIntelligenceApp;
import org.pelviria.roastingintelligence.RoastingManager;
import org.pelviria.roastingintelligence.RoastingModel;
import org.pelviria.roastingintelligence.SwingController;
import org.pelviria.roastingintelligence.SyncService;
import org.pelviria.roastingintelligence.VersionChecker;
import org.pelviria.roastingintelligence.listener.CsarDataListener;
import org.pelviria.roastingintelligence.listener.MessageListener;
import org.pelviria.roastingintelligence.listener.RoastingListener;
import org.pelviria.roastingintelligence.listener.SettingsListener;
import org.pelviria.roastingintelligence.measurement.MeasurementListener;
import org.pelviria.roastingintelligence.model.AutoStartListener;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.model.Lot;
import org.pelviria.roastingintelligence.model.LotTransaction;
import org.pelviria.roastingintelligence.model.Machine;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.Profile;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.RoastingAnalyzerListener;
import org.pelviria.roastingintelligence.model.RoastingComment;
import org.pelviria.roastingintelligence.model.Scheduled;
import org.pelviria.roastingintelligence.model.TrackingListener;
import org.pelviria.roastingintelligence.model.WorkerTask;
import org.pelviria.roastingintelligence.remote.CsarConnection;
import org.pelviria.roastingintelligence.ui.chart.AreaAnnotation;
import org.pelviria.roastingintelligence.ui.chart.CurveChart;
import org.pelviria.roastingintelligence.util.Messages;
import org.pelviria.roastingintelligence.util.RoastFilters;

/**
 * Receives callbacks from measurement, sync, roasting, settings and tracking sources, so many
 * methods can be called off the FX thread and hand UI work to Platform.runLater.
 */
public class JavaFxController implements ApplicationController, MeasurementListener, CsarDataListener,
		RoastingListener, RoastingAnalyzerListener, SettingsListener, Observer, AutoStartListener, TrackingListener {

	/**
	 * Picked once, when the class loads, from the operating system the JVM runs on.
	 */
	public static final String STYLE_SHEET = SystemUtils.IS_OS_MAC_OSX ? "/main-mac.css" : "/main.css";

	private final Log log = LogFactory.getLog(JavaFxController.class);
	private final RoastingIntelligenceApp application;
	private final JavaFxApplicationState state = new JavaFxApplicationState();
	private final SwingController swingController;
	private final PreferencesStore preferences;
	private final AppModel appModel;
	private final RoastingManager roastingManager;
	private final CsarConnection connection;
	private final SyncService syncService;
	private MeasurementHub measurementHub;
	/**
	 * Volatile so that background threads reading the current model see the latest assignment.
	 */
	private volatile RoastingModel roastingModel;
	private MainPanelController mainPanelController;
	private CurveChart roastingChart;
	private final Map<String, AreaAnnotation> eventAnnotations = new HashMap<>();
	private Runnable shutdownHook;
	private FinishPanel finishPanel;
	private final ObjectProperty<Profile> selectedProfileProperty = new SimpleObjectProperty<Profile>();

	/**
	 * Watches a task sync future and reports a failure to the user with an error dialog.
	 */
	private class TaskUpdateMonitor extends ProgressMonitor<Collection<WorkerTask>> {
		TaskUpdateMonitor(Stage stage, CompletableFuture<Collection<WorkerTask>> future) {
			super(stage, future);
		}

		@Override
		public void failed() {
			log.error("Error updating tasks", getException());
			JavaFxUtil.showAlert(Alert.AlertType.ERROR, application.getStage(), Messages.m_("Error"),
					Messages.m_("Error updating task:") + " " + getException().getMessage());
		}
	}

	/**
	 * Every check returns without changing the model, so a rejected entry can be corrected and
	 * submitted again.
	 */
	@Override
	public void finishRoasting() {
		assert Platform.isFxApplicationThread();
		final Double maxStartWeight = roastingModel.getMaxStartWeight();
		final double start = finishPanel.getStartWeight().doubleValue();
		final double end = finishPanel.getEndWeight().doubleValue();
		if (start < 0) {
			JavaFxUtil.showAlert(Alert.AlertType.ERROR, application.getStage(), Messages.m_("Error"),
					Messages.m_("Start weight is negative!"));
			return;
		}
		if (end < 0) {
			JavaFxUtil.showAlert(Alert.AlertType.ERROR, application.getStage(), Messages.m_("Error"),
					Messages.m_("End weight is negative!"));
			return;
		}
		// A null capacity means the machine has no limit, so any non-negative start weight passes.
		if (maxStartWeight != null && start > maxStartWeight) {
			JavaFxUtil.showAlert(Alert.AlertType.ERROR, application.getStage(), Messages.m_("Error"),
					Messages.m_("Start weight is larger than the machine's capacity!"));
			return;
		}
		// Equal start and end weights are accepted; only a gain in weight is rejected.
		if (start < end) {
			JavaFxUtil.showAlert(Alert.AlertType.ERROR, application.getStage(), Messages.m_("Error"),
					Messages.m_("End weight is greater than start weight!"));
			return;
		}
		final Roast roast = roastingModel.getRoast();
		// The end offset is relative to the recorded duration, e.g. end time 610 with duration 600
		// gives an offset of 10.
		roastingModel.setEndOffset(finishPanel.getEndTime() - roastingModel.getDuration());
		roastingModel.setStartOffset(finishPanel.getStartTime());
		// Only checked when an offset moved the start or end; one confirmation covers all curves.
		checkPastDuration: if (roastingModel.getStartOffset() != 0 || roastingModel.getEndOffset() != 0) {
			// confirm if some values are past the end duration
			for (final CurveModel curve : roastingModel.getCurves().values()) {
				if (!curve.getValues().isEmpty() && curve.getValues().lastKey() > roastingModel.getDuration()) {
					final Alert alert = new Alert(AlertType.CONFIRMATION, Messages.m_(
							"Some curves range past the end time of the roast and will be cropped!\nDo you want to proceed and trim the curves?"),
							ButtonType.YES, ButtonType.NO);
					alert.setTitle(Messages.m_("Warning"));
					alert.setHeaderText(null);
					alert.getDialogPane().setMinWidth(600);
					alert.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
					final Optional<ButtonType> result = JavaFxUtil.center(application.getStage(), alert).showAndWait();
					// Any answer other than YES, including closing the dialog, aborts finishing.
					if (result.get() != ButtonType.YES) {
						return;
					}

					// Leaves the labeled block after the first overrunning curve, so the user is
					// asked only once.
					break checkPastDuration;
				}
			}
		}
		// A size difference means at least one comment falls outside the cropped time range.
		if (roastingModel.getCroppedComments().size() != roastingModel.getComments().size()) {
			// confirm if some comments are out of range
			final Alert alert = new Alert(AlertType.CONFIRMATION,
					Messages.m_(
							"One or more comments are out of the time range and will be removed if you don't adjust their times in the comments window!\nOr do you want to proceed and drop them?"),
					ButtonType.YES, ButtonType.NO);
			alert.setTitle(Messages.m_("Warning"));
			alert.setHeaderText(null);
			alert.getDialogPane().setMinWidth(600);
			alert.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
			final Optional<ButtonType> result = JavaFxUtil.center(application.getStage(), alert).showAndWait();
			if (result.get() != ButtonType.YES) {
				return;
			}
		}
		roastingModel.getRoast().setStartWeight(new Measure(finishPanel.getStartWeight().doubleValue(),
				roastingModel.getAppModel().getPreferences().getWeightUnit()));
		final Number roastValue1Amount = finishPanel.getRoastValue1();
		if (roastValue1Amount != null) {
			final Measure roastValue = new Measure(roastValue1Amount.doubleValue(), finishPanel.getRoastValue1Unit());
			roast.getMeasures().put("roastValue", roastValue);
		}
		final Number roastValue2Amount = finishPanel.getRoastValue2();
		if (roastValue2Amount != null) {
			final Measure roastValue2 = new Measure(roastValue2Amount.doubleValue(), finishPanel.getRoastValue2Unit());
			roast.getMeasures().put("roastValue2", roastValue2);
		}
		roastingManager.finalizeRoasting(roastingModel, finishPanel.getEndWeight().doubleValue(),
				finishPanel.getNotes());
		endFinishing();
	}

	public void endFinishing() {
		syncService.uploadRoasts();
		// reduce inventory
		for (final LotTransaction source : roastingModel.getRoast().getLot().getSources()) {
			final Lot sourceLot = appModel.getLots().get(source.getLot());
			// Source lots not present in the local model are skipped and keep no local inventory.
			if (sourceLot != null) {
				// The consumed weight is converted to the source lot's unit before subtracting, so
				// both weights share one unit.
				final Measure weight = sourceLot.getWeight().subtract(source.getWeight().toUnit(sourceLot.getWeight().getUnit()));
				sourceLot.setWeight(weight);
			}
		}

		// When called on the FX thread, as from finishRoasting, this queued selection runs only
		// after the production panel below has been repopulated.
		if (appModel.getCurrentScheduleId() != null) {
			// activate the schedule in JavaFX
			Platform.runLater(() -> mainPanelController.getProductionList().getItems().stream()
					.filter(e -> e instanceof Scheduled).findFirst().ifPresent(s -> selectSchedule((Scheduled) s)));
		}
		resetSchedule();
		mainPanelController.populateProductionPanel(appModel.getScheduledRoasts(), state);
		mainPanelController.getPrimaryButton().disableProperty().unbind();
		syncBetweenBatchModel();
		switchToStartPanel();
	}

	/**
	 * Returns false if the user declines either confirmation; the unsynchronized-files question is
	 * asked even after a confirmed roast-in-progress warning.
	 */
	private boolean confirmClose() {
		if (state.getRoastInProgress()) {
			final Alert alert = new Alert(AlertType.CONFIRMATION);
			alert.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
			alert.getButtonTypes().clear();
			alert.getButtonTypes().addAll(ButtonType.YES, ButtonType.NO);
			alert.setTitle(Messages.m_("Window closing"));
			alert.setHeaderText(null);
			alert.getDialogPane().setContent(new TextFlow(
					new Text(Messages.m_("A roast is in progress! Do you really want to close the application?"))));
			final Optional<ButtonType> result = JavaFxUtil.center(application.getStage(), alert).showAndWait();
			if (result.get() != ButtonType.YES) {
				return false;
			}
		}
		final File[] unsynchedFiles = appModel.getRoastPersister().getFilesToUpload(RoastFilters.FILE_FILTER);
		// A null file array is treated the same as no pending uploads.
		if (unsynchedFiles != null && unsynchedFiles.length > 0) {
			final Alert alert = new Alert(AlertType.CONFIRMATION);
			alert.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
			alert.getButtonTypes().clear();
			alert.getButtonTypes().addAll(ButtonType.YES, ButtonType.NO);
			alert.setTitle(Messages.m_("Synchronization pending"));
			alert.setHeaderText(null);
			alert.setContentText(
					Messages.p_("An unsynchronized file is still waiting for upload!",
							"{0} unsynchronized files are still waiting for upload!", unsynchedFiles.length) + "\n"
							+ Messages.m_("Do you really want to close the application?") + "\n\n"
							+ Messages.m_(
									"Note: all data is stored locally on your computer and will be uploaded the next time you log on and are connected to the internet."));
			final Optional<ButtonType> result = JavaFxUtil.center(application.getStage(), alert).showAndWait();
			if (result.get() != ButtonType.YES) {
				return false;
			}
		}
		return true;
	}

	public void logout() {
		if (!confirmClose()) {
			return;
		}
		final Alert alert = new Alert(AlertType.CONFIRMATION);
		alert.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
		alert.setTitle(Messages.m_("Logout"));
		alert.setHeaderText(null);
		alert.setContentText(Messages.m_(
				"By logging out personal data like user credentials and selected machine will be cleared! Do you want to proceed?"));
		final Optional<ButtonType> result = JavaFxUtil.center(application.getStage(), alert).showAndWait();
		// This alert keeps the default OK and Cancel buttons, so it is compared with OK rather
		// than YES.
		if (result.get() != ButtonType.OK) {
			return;
		}
		// Credentials, selections and all cached master data are cleared before shutting down, so
		// the next start begins without a login.
		log.info("Clearing preferences");
		appModel.setSyncTime(0);
		appModel.setUserName(null);
		appModel.setPassword(null);
		appModel.setRememberPassword(false);
		appModel.setSelectedRoastingPerson(null);
		appModel.setSelectedMachine(null);
		appModel.setSelectedProfile(null);
		selectedProfileProperty.set(null);
		appModel.setChecks(new HashMap<>());
		appModel.setMachines(new HashMap<>());
		appModel.setWorkers(new LinkedHashSet<>());
		appModel.setProfiles(new HashMap<>());
		appModel.setLots(new HashMap<>());
		appModel.setReferences(new HashMap<>());
		preferences.setId("selectedProfileId", null);
		preferences.setArray("RoastingStartPanel.selectedLots", null);
		startShutdown();
	}

	private void close(WindowEvent e) {
		if (!confirmClose()) {
			// Consuming the window event keeps the window open; a null event comes from close().
			if (e != null) {
				e.consume();
			}
			return;
		}
		startShutdown();
	}

	/**
	 * Can be called from any thread; the confirmation dialogs need the FX thread.
	 */
	@Override
	public void close() {
		Platform.runLater(() -> close(null));
	}

	/**
	 * The shutdown work runs on its own thread so the progress dialog can be shown and stay
	 * responsive meanwhile.
	 */
	public synchronized void startShutdown() {
		final ProgressBar progressBar = new ProgressBar();
		progressBar.setProgress(ProgressIndicator.INDETERMINATE_PROGRESS);
		final Alert alert = new Alert(AlertType.NONE);
		alert.setResizable(false);
		alert.setHeaderText(Messages.m_("Shutting down ..."));
		alert.getDialogPane().getStylesheets().add(STYLE_SHEET);
		alert.getDialogPane().setContent(progressBar);
		final Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
		JavaFxUtil.setIcons(stage);
		final Task<Void> shutdownTask = new Task<>() {
			@Override
			protected Void call() throws Exception {
				try {
					shutdown();
				} catch (final Exception ex) {
					log.error("Error shutting down", ex);
					return null;
				} finally {
					alert.close();
					Platform.exit();
				}
				return null;
			}
		};
		Platform.runLater(() -> JavaFxUtil.center(application.getStage(), alert).show());
		final ExecutorService executor = Executors.newSingleThreadExecutor();
		executor.submit(shutdownTask);
	}

	protected synchronized void shutdown() throws Exception {
		// A null main panel means the main UI was never built, so only the connection and the hook
		// are handled.
		if (mainPanelController != null) {
			storeScenePreferences(application.getStage(), "RoastingIntelligenceFrame");
			swingController.close();
			stopTimeline();
			stopStopRoastingTimer();
			syncService.removeMessageListener(this);
			appModel.removeCsarDataListener(this);
			measurementHub.stop();
			syncService.shutdown();
		}
		// A failure closing the connection is only logged, so the shutdown hook still runs.
		try {
			connection.close();
		} catch (final Exception ex) {
			log.error("Error closing connection", ex);
		}
		if (shutdownHook != null) {
			shutdownHook.run();
		}
	}

	@Override
	public void publishMessage(MessageListener.MessageType type, String message) {
		// Dispatched to the FX thread so any thread may publish.
		Platform.runLater(() -> {
			switch (type) {
			case FATAL:
				JavaFxUtil.showAlert(Alert.AlertType.ERROR, application.getStage(), Messages.m_("Fatal error"),
						message);
				// A fatal message ends the application after it has been shown.
				close();
				break;
			case CRITICAL:
				JavaFxUtil.showAlert(Alert.AlertType.ERROR, application.getStage(), Messages.m_("Critical Error"),
						message);
				break;
			case ERROR:
				JavaFxUtil.showAlert(Alert.AlertType.ERROR, application.getStage(), Messages.m_("Error"), message);
				break;
			case WARN:
				JavaFxUtil.showAlert(Alert.AlertType.WARNING, application.getStage(), Messages.m_("Warning"), message);
				break;
			default:
				JavaFxUtil.showAlert(Alert.AlertType.INFORMATION, application.getStage(), Messages.m_("Information"),
						message);
				break;
			}
		});
	}

	public void openOnline(final Roast roast) {
		// The path starts with a slash, so it replaces any path of the base URI, e.g. a base
		// ending in /app/ resolves to /r/roast/<lot id>.
		final String uri = appModel.getUri().resolve(String.format("/r/roast/%s", roast.getLot().getId())).toString();
		RoastingIntelligenceApp.showDocument(uri);
	}

	public void addRoastingComment(RoastingComment comment) {
		assert Platform.isFxApplicationThread();
		roastingChart.addComment(comment, "beanTemperature");
	}

	public void updateRoastingComment(RoastingComment comment) {
		assert Platform.isFxApplicationThread();
		roastingChart.updateComment(comment);
		// Any change to comments drops all event annotations from the chart and forgets them.
		for (final AreaAnnotation annotation : eventAnnotations.values()) {
			roastingChart.removeAreaAnnotatation(annotation);
		}
		eventAnnotations.clear();

	}

	public void removeRoastingComment(RoastingComment comment) {
		assert Platform.isFxApplicationThread();
		roastingChart.removeComment(comment, "beanTemperature");
		for (final AreaAnnotation annotation : eventAnnotations.values()) {
			roastingChart.removeAreaAnnotatation(annotation);
		}
		eventAnnotations.clear();
	}

	@Override
	public void setShutdownHook(Runnable shutdownHook) {
		this.shutdownHook = shutdownHook;
	}

	private void syncData() {
		// Syncing needs a selected machine; without one the user is sent to the machine
		// preferences instead.
		if (appModel.getSelectedMachine() == null) {
			JavaFxUtil.showAlert(Alert.AlertType.ERROR, application.getStage(), Messages.m_("Error"),
					Messages.m_("Please select a machine first!"));
			showMachinePreferences();
			return;
		}
		final ProgressBar progressBar = new ProgressBar();
		progressBar.setProgress(ProgressIndicator.INDETERMINATE_PROGRESS);
		final Alert alert = new Alert(AlertType.NONE);
		alert.setResizable(false);
		alert.setHeaderText(Messages.m_("Syncing data ..."));
		alert.getDialogPane().setMinWidth(300);
		alert.getDialogPane().getStylesheets().add(STYLE_SHEET);
		alert.getDialogPane().setContent(progressBar);
		alert.getDialogPane().getButtonTypes().add(ButtonType.CANCEL);
		final Task<Void> syncTask = new Task<>() {

			@Override
			protected Void call() throws Exception {
				mainPanelController.getSyncAnimation().play();
				// first upload the roasts
				syncService.uploadRoastsBlocking();
				// Cancelling the task with interruption stops it between steps; interrupted() also
				// clears the flag.
				if (Thread.interrupted()) {
					return null;
				}
				// then sync the remaining data
				syncService.syncDataBlocking();
				if (Thread.interrupted()) {
					return null;
				}
				syncService.execute(new VersionChecker(JavaFxController.this, appModel.getVersion()));
				return null;
			}

			// done() may run on the worker thread, so closing the dialog is queued on the FX
			// thread.
			@Override
			protected void done() {
				mainPanelController.getSyncAnimation().pause();
				Platform.runLater(alert::close);
			}

			@Override
			protected void succeeded() {
				log.info("Sync done");
			}

			@Override
			protected void cancelled() {
				log.info("Cancelled syncing data");
			}

			@Override
			protected void failed() {
				if (log.isInfoEnabled()) {
					log.info("Error syncing data: " + getException().getMessage());
				} else if (log.isDebugEnabled()) {
					log.debug("Error syncing data", getException());
				}
				// An authorization failure anywhere in the cause chain gets the password message
				// instead of the generic one.
				if (ExceptionUtils.indexOfThrowable(getException(), NotAuthorizedException.class) >= 0) {
					publishMessage(MessageListener.MessageType.ERROR, Messages.PASSWORD_FORGOTTEN_MESSAGE);
				} else {
					publishMessage(MessageListener.MessageType.ERROR, Messages.m_("Error syncing data!"));
				}
			}
		};
		// closing the dialog cancels the running sync
		alert.setOnCloseRequest(event -> syncTask.cancel(true));
		JavaFxUtil.center(application.getStage(), alert).show();
		final Executor executor = Executors.newSingleThreadExecutor();
		executor.execute(syncTask);
	}

	/**
	 * Without a selected machine the result is an already completed empty set.
	 */
	private CompletableFuture<Collection<WorkerTask>> syncTasks() {
		final Machine selectedMachine = appModel.getSelectedMachine();
		CompletableFuture<Collection<WorkerTask>> future = null;
		if (selectedMachine != null) {
			future = syncService.syncTasksAsync(selectedMachine.getId(),
					mainPanelController.getTasksList().toArray(new WorkerTask[0]));
			// Listeners are notified only on success; a failure is logged and otherwise ignored
			// here.
			future.whenComplete((r, t) -> {
				if (t != null) {
					log.warn("Ignoring tasks loading error");
				} else {
					appModel.getCsarDataListeners().forEach(l -> l.tasksReceived(r));
				}
			});
		} else {
			future = CompletableFuture.completedFuture(Set.of());
		}
		return future;
	}

	private void syncTasksBlocking() {
		// The monitor runs on the roasting manager's executor and reports failure through
		// TaskUpdateMonitor.
		roastingManager.getExecutor().submit(new TaskUpdateMonitor(application.getStage(), syncTasks()));
	}

	private void syncAll() {
		syncData();
		// The returned future is not awaited; task sync errors are only logged.
		syncTasks();
	}

	/**
	 * Only roasts already synced can be updated; the remote update comes first, then checks are
	 * reloaded, the list refreshed and the roast stored locally.
	 */
	public void updateFinalValues(Roast roast) {
		if (!roast.isSynced()) {
			throw new IllegalArgumentException("Roast not synced");
		}
		connection.update(roast);
		syncService.loadChecks(roast);
		Platform.runLater(() -> mainPanelController.getProductionList().refresh());
		try {
			appModel.persistRoast(roast);
		} catch (IOException ex) {
			// A local persistence failure is rethrown unchecked after the remote update has
			// already been sent.
			throw new RuntimeException("Error persisting roast", ex);
		}
	}

	public void updateFinalValues(Double endWeight, Double roastValue1, Double roastValue2) {

	}
}
