/*
 * Runs the remote sync jobs (loading machines, loading data for the selected machine, uploading
 * roasts, syncing worker tasks) on one single-thread executor, so they run one at a time in
 * submission order. Loaders pass through execute, which drops a request while a task of the same
 * class is still queued or running. Each loader gets a snapshot of the message listeners when it
 * is built and writes its results into the shared AppModel. loadChecks instead calls the
 * connection directly on the caller's thread.
 */
package org.pelviria.roastingintelligence;

import com.pelviria.util.Collect;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.listener.MessageListener;
import org.pelviria.roastingintelligence.model.LotConsistencyCheck;
import org.pelviria.roastingintelligence.model.Machine;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.WorkerTask;
import org.pelviria.roastingintelligence.remote.CsarConnection;
import org.pelviria.roastingintelligence.tasks.DataLoader;
import org.pelviria.roastingintelligence.tasks.MachineLoader;
import org.pelviria.roastingintelligence.tasks.RoastUploader;
import org.pelviria.roastingintelligence.util.RoastFilters;
import org.pelviria.roastingintelligence.util.TaskCompletionLogger;

public class SyncService {

	private static final Log _log = LogFactory.getLog(SyncService.class);

	private final CsarConnection _connection;
	private final AppModel _appModel;
	private final ExecutorService _executorService;
	/**
	 * Queues each finished loader future for the TaskCompletionLogger started in the constructor;
	 * work handed straight to the executor, as in syncTasksAsync, bypasses it.
	 */
	private final CompletionService<?> _completionService;
	/**
	 * Latest future per task class; execute uses it to refuse a second task of a class until the
	 * first is done.
	 */
	private final Map<Class<?>, Future<?>> _executingTasks;
	private final CopyOnWriteArraySet<MessageListener> _messageListeners;

	public SyncService(CsarConnection connection, AppModel appModel) {
		_connection = connection;
		_appModel = appModel;
		_executorService = Executors.newFixedThreadPool(1);
		_completionService = new ExecutorCompletionService<Object>(_executorService);
		_executingTasks = new ConcurrentHashMap<>();
		new TaskCompletionLogger(_completionService).start();
		_messageListeners = new CopyOnWriteArraySet<>();
	}

	public CsarConnection getConnection() {
		return _connection;
	}

	public void addMessageListener(MessageListener listener) {
		_messageListeners.add(listener);
	}

	public void removeMessageListener(MessageListener listener) {
		_messageListeners.remove(listener);
	}

	/**
	 * Synchronized so the look-up and the put act as one step. While a task of the same class is
	 * queued or running, the new one is dropped and its caller gets the earlier future, so a
	 * blocking caller waits on that earlier run. A done future, whether finished, failed or
	 * cancelled, is replaced.
	 */
	public synchronized Future<?> execute(Runnable task) {
		Future<?> future = _executingTasks.get(task.getClass());
		if (future == null || future.isDone()) {
			future = _completionService.submit(task, null);
			_executingTasks.put(task.getClass(), future);
		} else if (future != null) {
			_log.warn("Ignoring execution request for " + task.getClass().getSimpleName());
		}
		return future;
	}

	public void loadMachines() throws Exception {
		MachineLoader machineLoader = new MachineLoader(_connection, _appModel);
		// Listeners are copied now; ones added later never reach this task.
		machineLoader.listeners().addAll(_messageListeners);
		execute(machineLoader);
	}

	public void loadChecks(Roast roast) {
		// Expects the roast's machine to be present in the model's machine map.
		Machine machine = _appModel.getMachines().get(roast.getMachine());
		Collection<LotConsistencyCheck> checks = _connection.getLotConsistencyChecks(
				machine.getGroup().getCode(),
				Arrays.asList(roast.getLot().getId()));

		if (checks != null) {
			// Builds a new map and swaps it in, keeping the other lots' checks; when the
			// connection returns null the model is left unchanged.
			Map<Long, LotConsistencyCheck> lotsChecks = new HashMap<>(_appModel.getChecks());
			lotsChecks.put(roast.getLot().getId(), Collect.first(checks));
			_appModel.setChecks(lotsChecks);
		}
	}

	public void syncDataNonBlocking() {
		if (_appModel.getSelectedMachine() != null) {
			DataLoader dataLoader = new DataLoader(
					_connection,
					_appModel.getSelectedMachine().getId(),
					_appModel.getCsarDataListeners(), _appModel);
			dataLoader.listeners().addAll(_messageListeners);

			execute(dataLoader);
		} else {
			// Without a selected machine the model is emptied and listeners are notified at once
			// on the calling thread.
			_appModel.setWorkers(new LinkedHashSet<String>());
			_appModel.setProfiles(new LinkedHashMap<>());
			_appModel.setLots(new LinkedHashMap<>());
			_appModel.setChecks(new LinkedHashMap<Long, LotConsistencyCheck>());

			_appModel.fireCsarDataReceived();
		}
	}


	public void syncDataBlocking() throws Exception {
		if (_appModel.getSelectedMachine() != null) {
			DataLoader dataLoader = new DataLoader(
					_connection,
					_appModel.getSelectedMachine().getId(),
					_appModel.getCsarDataListeners(), _appModel);
			dataLoader.listeners().addAll(_messageListeners);

			Future<?> future = execute(dataLoader);
			// Blocks until the task ends; a failure inside it surfaces here as an
			// ExecutionException.
			future.get();
		} else {
			_appModel.setWorkers(new LinkedHashSet<String>());
			_appModel.setProfiles(new LinkedHashMap<>());
			_appModel.setLots(new LinkedHashMap<>());
			_appModel.setChecks(new LinkedHashMap<Long, LotConsistencyCheck>());

			_appModel.fireCsarDataReceived();
		}
	}

	/**
	 * Sends each unsynced task in turn, then fetches the machine's full task list; if an update
	 * throws, the remaining tasks are not sent.
	 */
	private Collection<WorkerTask> syncTasks(Long machineId, WorkerTask... tasks) {
		for (WorkerTask task : tasks) {
			if (!task.isSynced()) {
				_connection.update(task);
			}
		}
		return _connection.getTasks(machineId);
	}

	public CompletableFuture<Collection<WorkerTask>> syncTasksAsync(Long machineId, WorkerTask... tasks) {
		// Shares the single loader thread, so it waits behind any queued loader; execute does not
		// track it, so several calls can queue up.
		return CompletableFuture.supplyAsync(() -> syncTasks(machineId, tasks), _executorService);
	}

	public void uploadRoasts() {
		// The file list is gathered now on the caller's thread, even if execute then drops this
		// uploader.
		RoastUploader roastUploader = new RoastUploader(
				_appModel,
				_connection,
				_appModel.getRoastPersister(),
				_appModel.getRoastPersister().getFilesToUpload(RoastFilters.FILE_FILTER));
		roastUploader.listeners().addAll(_messageListeners);
		execute(roastUploader);
	}

	public void uploadRoastsBlocking() throws Exception {
		RoastUploader roastUploader = new RoastUploader(
				_appModel,
				_connection,
				_appModel.getRoastPersister(),
				_appModel.getRoastPersister().getFilesToUpload(RoastFilters.FILE_FILTER));
		roastUploader.listeners().addAll(_messageListeners);
		Future<?> future = execute(roastUploader);
		future.get();
	}

	public void shutdown() {
		try {
			_log.info("Shutting down ExecutorService");
			// Interrupts the running task and discards queued ones, then waits up to 30 seconds
			// for the thread to stop.
			_executorService.shutdownNow();
			_executorService.awaitTermination(30, TimeUnit.SECONDS);
		} catch (InterruptedException ex) {
			_log.warn("Error shutting down ExecutorService", ex);
		}
	}
}
