/*
 * Uploads pending outbox content in a fixed order. User and machine preference JSON files go
 * first, then each given roast file, then any between-batch log files. Finally the model's recent
 * roasts are reloaded. After the roast loop, listeners learn how many roasts were fully uploaded,
 * or -1 when a roast step threw. The finally block runs on every exit, including an interrupt.
 */
package org.pelviria.roastingintelligence.tasks;

import com.pelviria.util.Collect;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileReader;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.Defaults;
import org.pelviria.roastingintelligence.listener.AbstractMessagePublisher;
import org.pelviria.roastingintelligence.listener.CsarDataListener;
import org.pelviria.roastingintelligence.model.Lot;
import org.pelviria.roastingintelligence.model.LotConsistencyCheck;
import org.pelviria.roastingintelligence.model.LotTransaction;
import org.pelviria.roastingintelligence.model.Machine;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.Scheduled;
import org.pelviria.roastingintelligence.model.UnsavedBetweenBatchLog;
import org.pelviria.roastingintelligence.remote.CsarConnection;
import org.pelviria.roastingintelligence.service.RoastPersister;
import org.pelviria.roastingintelligence.util.BetweenBatchLogFilters;

public class RoastUploader extends AbstractMessagePublisher implements Runnable {
	private static final Log _log = LogFactory.getLog(RoastUploader.class);
	/**
	 * Static, so it counts roasts uploaded by every instance in this process. It enlarges how many
	 * recent roasts are reloaded at the end.
	 */
	private static final AtomicInteger _syncedCounter = new AtomicInteger();

	private final AppModel _appModel;
	private final CsarConnection _connection;
	private final RoastPersister _roastPersister;
	private final File[] _files;

	public RoastUploader(AppModel appModel, CsarConnection connection, RoastPersister roastPersister, File... files) {
		_appModel = appModel;
		_connection = connection;
		_roastPersister = roastPersister;
		_files = files;
	}

	private void uploadPreferences(File file) {
		try {
			final ObjectMapper objectMapper = new ObjectMapper();
			// The file is parsed and re-serialized, so unreadable or invalid JSON throws here and
			// the file stays in the outbox. It is moved to the sent directory only after the store
			// call returns.
			final JsonNode rootNode = objectMapper.readTree(new FileReader(file, Defaults.CHARSET));

			_log.info("Uploading preferences for user " + _appModel.getUserName());
			_connection.storeUserPreferences(objectMapper.writeValueAsString(rootNode));
			file.renameTo(new File(_appModel.getSentDirectory(), file.getName()));
		} catch (Exception ex) {
			_log.error("Error uploading user preferences", ex);
		}
	}

	private void uploadChannelPreferences(File file) {
		try {
			final ObjectMapper objectMapper = new ObjectMapper();
			final JsonNode rootNode = objectMapper.readTree(new FileReader(file, Defaults.CHARSET));
			// A file without this field makes get return null, and the exception that follows is
			// caught below, leaving the file in the outbox.
			final long machineId = rootNode.get("selectedMachineId").asLong();

			_log.info("Uploading preferences for machine " + machineId);
			_connection.storeMachinePreferences(machineId, objectMapper.writeValueAsString(rootNode));
			file.renameTo(new File(_appModel.getSentDirectory(), file.getName()));
		} catch (Exception ex) {
			_log.error("Error uploading machine preferences", ex);
		}
	}

	@Override
	public void run() {
		final File preferencesFile = new File(_appModel.getOutboxDirectory(), "preferences.json");

		if (preferencesFile.exists()) {
			uploadPreferences(preferencesFile);
		}

		final File machinePreferencesFile = new File(_appModel.getOutboxDirectory(), "machine.json");

		if (machinePreferencesFile.exists()) {
			uploadChannelPreferences(machinePreferencesFile);
		}

		Roast roast = null;
		int counter = 0;

		try {
			for (File file : _files) {
				// Thread.interrupted clears the interrupt flag. Returning here skips the listener
				// notification, but the finally block still logs and reloads.
				if (Thread.interrupted()) {
					return;
				}

				roast = _roastPersister.load(file);

				// A roast without a lot id is started remotely first, and the returned lot is
				// saved locally so a later run does not start it again.
				if (roast.getLot().getId() == null) {
					_log.info("Uploading new file " + file.getName());
					final Lot roastedLot = _connection.startRoast(roast);

					roast.setLot(roastedLot);
					_roastPersister.save(roast);
				}

				if (Thread.interrupted()) {
					return;
				}

				// Roasts that still lack a lot id, or have no end date, stay in place for a later
				// run and are not counted.
				if (roast.getLot().getId() == null || roast.getEndDate() == null) {
					continue;
				}

				_log.info("Uploading file " + file.getName());

				// NaN and infinite measures are removed from the roast's map through the iterator
				// before finishing, so the server never receives them.
				for (Iterator<Measure> it = roast.getMeasures().values().iterator(); it.hasNext();) {
					final Measure measure = it.next();
					final Double amount = measure.getAmount();

					if (amount.isNaN() || amount.isInfinite()) {
						_log.warn("Skipping invalid measure: " + measure);
						it.remove();
					}
				}

				_connection.finishRoast(roast);

				if (roast.getScheduledId() != null) {
					Scheduled scheduled = new Scheduled();

					scheduled.setId(roast.getScheduledId());
					scheduled.setDone(true);

					_connection.updateScheduled(scheduled, roast.getLot());
				}

				_log.info(String.format("Uploaded %s successfully to C-sar with ID %s", file.getName(), roast.getLot().getIdTag()));
				// Compaction runs only after the move, and a failure there is only logged, so the
				// roast still counts as uploaded.
				_roastPersister.move(roast);

				try {
					_roastPersister.compact(roast);
				} catch (Exception ex) {
					_log.error("Error compacting roast", ex);
				}

				for (LotTransaction tx : roast.getLot().getSources()) {
					// Source lots are sent from the model's cached copy. Sources not in the model
					// are skipped.
					Lot sourceLot = _appModel.getLots().get(tx.getLot());

					if (sourceLot != null) {
						_connection.updateLot(sourceLot);
					}
				}

				try {
					// The machine must be in the model. Otherwise this throws, and the error is
					// logged without aborting the upload.
					Machine machine = _appModel.getMachines().get(roast.getMachine());
					Collection<LotConsistencyCheck> uploadedChecks = _connection.getLotConsistencyChecks(machine.getGroup().getCode(), Arrays.asList(roast.getLot().getId()));

					_appModel.getChecks().put(roast.getLot().getId(), Collect.first(uploadedChecks));
				} catch (Exception ex) {
					_log.error("Error fetching checks", ex);
				}

				// Reached only after the finish call and the move, so counter reflects fully
				// uploaded roasts.
				counter++;
				_syncedCounter.incrementAndGet();
			}

			for (CsarDataListener dl : _appModel.getCsarDataListeners()) {
				dl.roastsUploaded(counter);
			}

			try {
				File[] betweenBatchLogFiles = _roastPersister.getFilesToUpload(BetweenBatchLogFilters.FILE_FILTER);

				if (betweenBatchLogFiles != null) {
					for (File file : betweenBatchLogFiles) {
						_log.info("Uploading file " + file.getName());
						UnsavedBetweenBatchLog bbl = _roastPersister.loadBetweenBatchLog(file);

						// A log whose previous and next batch are equal is discarded. Either way
						// the file is deleted, and an exception stops the remaining files.
						if (!bbl.getPreviousBatch().equals(bbl.getNextBatch())) {
							_connection.storeBetweenBatchLog(bbl);
						} else {
							_log.warn("Discarding empty between batch log");
						}

						file.delete();
					}
				}
			} catch (Exception ex) {
				_log.error("Error uploading between batch log", ex);
			}
		} catch (Exception ex) {
			// Listeners get -1 on failure before the exception is rethrown wrapped.
			for (CsarDataListener dl : _appModel.getCsarDataListeners()) {
				dl.roastsUploaded(-1);
			}

			throw new RuntimeException("Error uploading roasts", ex);
		} finally {
			if (counter > 0 || _files.length > 0) {
				_log.info(String.format("Uploaded %s of %s files from the outbox", counter, _files.length));

				try {
					// Loads more than the preference limit to cover roasts synced in this process.
					// For example, a maximum of 50 with 3 synced loads 53.
					_appModel.setRecentRoasts(_roastPersister.loadRecentRoasts(_appModel.getPreferences().getMaxRoastCount() + _syncedCounter.get()));
				} catch (Exception ex) {
					_log.error("Error loading roasts", ex);
				}
			} else {
				_log.info("Outbox empty. No files uploaded.");
			}
		}
	}
}
