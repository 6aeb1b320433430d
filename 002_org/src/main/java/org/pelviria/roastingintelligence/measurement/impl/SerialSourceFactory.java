/*
 * Shared parameter handling for factories whose source talks to one serial port. getParameters
 * offers a single serial port setting whose options are filled on refresh by scanning the system's
 * serial ports. setup stores the chosen port in _serialPort for subclasses to open in
 * getMeasurementSources. On Linux, setup also checks group membership and shows a warning dialog
 * with the command that adds the user to the group.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;

import gnu.io.CommPortIdentifier;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;

import javafx.scene.control.Alert;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.measurement.RefreshableSourceParameter;
import org.pelviria.roastingintelligence.measurement.SourceParameter;
import org.pelviria.roastingintelligence.util.Messages;

public abstract class SerialSourceFactory implements MeasurementSourceFactory {

	private static final Log _log = LogFactory.getLog(SerialSourceFactory.class);

	protected static final String PARAM_SERIAL_PORT = "serialPort";

	/**
	 * Chosen port name; set by setup and kept in the refreshed option list even when the scan
	 * misses it.
	 */
	protected String _serialPort;

	@Override
	public int getChannelCount() {
		return 0;
	}

	@Override
	public String[] getTypes() {
		return new String[] { "Default" };
	}

	/**
	 * Only the first output line of groups is checked, and only for containing the group name as
	 * text. A missing line or a failed command is caught and logged as a warning, so setup
	 * continues.
	 */
	protected void checkLinuxGroupMembership(String group) {
		if (!SystemUtils.IS_OS_LINUX) {
			return;
		}

		try {
			Process groupsCommand = Runtime.getRuntime().exec("groups");

			try (BufferedReader outputReader = new BufferedReader(new InputStreamReader(groupsCommand.getInputStream()))) {
				if (!outputReader.readLine().contains(group)) {
					JavaFxUtil.showAlert(Alert.AlertType.WARNING, null, Messages.m_("System setup"), Messages.m_("Execute the following command on the terminal:\n{0}", String.format("sudo usermod -a -G %s $(whoami)", group)) + "\n\n" + Messages.m_("For the change to take effect you have to log out of your operating system account!"));
				}
			}
		} catch (Exception ex) {
			_log.warn("Error checking for group membership: " + group, ex);
		}
	}

	@Override
	public Set<SourceParameter> getParameters() {
		// The current port is the initial value; the options stay empty until refresh runs, as set
		// below.
		SourceParameter serialPortParameter = new RefreshableSourceParameter(PARAM_SERIAL_PORT, String.class, _serialPort) {
			@Override
			public String[] refresh(Collection<SourceParameter> currentParameters) {

				for (SourceParameter parameter : currentParameters) {
					if (PARAM_SERIAL_PORT.equals(parameter.getName())) {
						Set<String> portNames = new LinkedHashSet<>();

						try {
							// LinkageError covers a missing or incompatible native serial library.
							// It leaves whatever ports were collected so far and skips adding the
							// current port.
							Enumeration<CommPortIdentifier> portIdentifiers = CommPortIdentifier.getPortIdentifiers();

							while (portIdentifiers.hasMoreElements()) {
								CommPortIdentifier portIdentifier = portIdentifiers.nextElement();

								if (portIdentifier.getPortType() == CommPortIdentifier.PORT_SERIAL) {
									portNames.add(portIdentifier.getName());
								}
							}

							_log.info("Serial ports found: " + portNames);

							// Keeps a previously chosen port selectable when the scan does not
							// find it, for example a device that is unplugged.
							if (_serialPort != null && !portNames.contains(_serialPort)) {
								portNames.add(_serialPort);
							}
						} catch (LinkageError ex) {
							_log.error("Error searching for serial ports", ex);
						}

						return portNames.toArray(new String[portNames.size()]);
					}
				}

				return new String[0];
			}
		};

		serialPortParameter.setOptions(new String[0]);

		Set<SourceParameter> parameters = new LinkedHashSet<>();
		parameters.add(serialPortParameter);

		return Collections.unmodifiableSet(parameters);
	}

	@Override
	public void setup(Set<SourceParameter> parameters) throws Exception {
		_log.info("Parameters: " + StringUtils.strip(parameters.toString(), "{}"));

		for (SourceParameter parameter : parameters) {
			if (PARAM_SERIAL_PORT.equals(parameter.getName())) {
				// Runs before the value is read, so the group warning appears even when the port
				// is then rejected as blank.
				checkLinuxGroupMembership("dialout");

				_serialPort = parameter.getValue();

				if (_serialPort == null || _serialPort.trim().length() == 0) {
					throw new IllegalArgumentException("Serial port required!");
				}
			}
		}
	}

	@Override
	public String toString() {
		return getClass().getSimpleName();
	}

}
