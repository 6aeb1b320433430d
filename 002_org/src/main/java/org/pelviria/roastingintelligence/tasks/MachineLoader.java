/*
 * Loads the machine list from the connection into the AppModel and notifies its observers. If the
 * connection rejects the credentials, a forgotten-password warning is published and the exception
 * is rethrown, so the model is left untouched. When the selected machine's group is on hold, that
 * machine is put into the loaded map so the model keeps it. A failure during the hold check is
 * only logged, and loading still completes.
 */
package org.pelviria.roastingintelligence.tasks;

import java.util.Collections;
import java.util.Map;

import javax.ws.rs.NotAuthorizedException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.listener.AbstractMessagePublisher;
import org.pelviria.roastingintelligence.listener.MessageListener;
import org.pelviria.roastingintelligence.model.Machine;
import org.pelviria.roastingintelligence.remote.CsarConnection;
import org.pelviria.roastingintelligence.util.CollectionUtil;
import org.pelviria.roastingintelligence.util.Messages;

public class MachineLoader extends AbstractMessagePublisher implements Runnable {
	private static final Log _log = LogFactory.getLog(MachineLoader.class);
	private final CsarConnection _connection;
	private final AppModel _appModel;

	public MachineLoader(CsarConnection connection, AppModel appModel) {
		_connection = connection;
		_appModel = appModel;
	}

	@Override
	public void run() {
		Map<Long, Machine> machines;

		try {
			// Wrapped as a synchronized map because the map is stored in the shared model and is
			// changed again just below.
			machines = Collections.synchronizedMap(CollectionUtil.toMap(_connection.getMachines()));
		} catch (NotAuthorizedException ex) {
			publishMessage(MessageListener.MessageType.WARN, Messages.PASSWORD_FORGOTTEN_MESSAGE);

			throw ex;
		}

		try {
			Machine selectedMachine = _appModel.getSelectedMachine();

			if (selectedMachine != null && _connection.isGroupOnHold(selectedMachine.getGroup().getCode())) {
				machines.put(selectedMachine.getId(), selectedMachine);
			}
		} catch (Exception ex) {
			_log.error("Error checking hold", ex);
		}

		_appModel.setMachines(machines);
		_appModel.notifyObservers();
		_log.info("Machines loaded");
	}
}
