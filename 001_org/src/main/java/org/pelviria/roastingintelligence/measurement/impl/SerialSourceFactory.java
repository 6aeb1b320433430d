/*
 * Serves as the base for measurement-source factories that read from a serial port, offering a
 * single "serialPort" parameter and storing the chosen port for subclasses. getParameters returns
 * that parameter with an empty option list, and its refresh method fills the options by listing
 * the ports currently present. setup then reads the chosen value into _serialPort and a
 * prefix-stripped _serialPortName, which subclasses pass to their sources, so setup must run
 * before any source is created. On Linux, setup also checks group membership and shows a warning
 * dialog when the group is missing.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.fazecast.jSerialComm.SerialPort;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.Collections;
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

abstract public class SerialSourceFactory implements MeasurementSourceFactory {
	private static final Log _log = LogFactory.getLog(SerialSourceFactory.class);
	
	protected static final String PARAM_SERIAL_PORT = "serialPort";
	
	/**
	 * Holds the port exactly as selected, including the "/dev/" prefix added on non-Windows
	 * systems; it stays null until setup finds a serialPort parameter.
	 */
	protected String _serialPort;
	/**
	 * The selected port without a leading "/dev/", e.g. "/dev/ttyUSB0" becomes "ttyUSB0", while a
	 * Windows name such as "COM3" is kept unchanged.
	 */
	protected String _serialPortName;
	
	@Override
	public int getChannelCount() {
		return 0;
	}
	
	@Override
	public String[] getTypes(String measureName) {
		return new String[] {"Default"};
	}
	
	/**
	 * Runs the "groups" command and reads only the first line of its output. The test is a plain
	 * substring match, so any group name containing the text counts as membership. Any failure,
	 * including a null line when the command prints nothing, is caught and only logged.
	 */
	protected void checkLinuxGroupMembership(String group) {
		if(!SystemUtils.IS_OS_LINUX) return;
		
		try {
			Process process = Runtime.getRuntime().exec("groups");
			try(BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
				String groups = reader.readLine();
				if(!groups.contains(group)) {
					JavaFxUtil.showAlert(Alert.AlertType.WARNING, null, Messages.m_("System setup"), Messages.m_("Execute the following command on the terminal:\n{0}", String.format("sudo usermod -a -G %s $(whoami)", group)) + "\n\n" + Messages.m_("For the change to take effect you have to log out of your operating system account!"));
				}
			}
		} catch (Exception ex) {
			_log.warn("Error checking for group membership: " + group, ex);
		}
	}
	
	@Override
	public Set<SourceParameter> getParameters() {
		// The current _serialPort becomes the initial value, so a port chosen earlier is shown
		// again when the parameters are requested later.
		SourceParameter serialPort = new RefreshableSourceParameter(PARAM_SERIAL_PORT, String.class, _serialPort) {
			@Override
			public String[] refresh(Collection<SourceParameter> parameters) {
				// Only answers when the collection passed in contains a parameter with this name;
				// otherwise an empty array is returned.
				for(SourceParameter parameter : parameters) {
					if(PARAM_SERIAL_PORT.equals(parameter.getName())) {
						Set<String> serialPorts = new LinkedHashSet<>();
						try {
							for(SerialPort serialPort : SerialPort.getCommPorts()) {
								String portName = serialPort.getSystemPortName();
								// Adds the device path on non-Windows systems so option values
								// match what setup later strips back off.
								if(!SystemUtils.IS_OS_WINDOWS) portName = "/dev/" + portName;
								
								// Append the port description if it adds information
								String portFriendlyName = serialPort.getDescriptivePortName();
								if(StringUtils.isNotBlank(serialPort.getPortDescription()) && !serialPort.getPortDescription().equalsIgnoreCase(portFriendlyName)) {
									portFriendlyName += " - " + serialPort.getPortDescription();
								}
								setOptionDisplayName(portName, portFriendlyName);
								serialPorts.add(portName);
							}
							_log.info("Serial ports found: " + serialPorts);
							// Keeps a previously chosen port among the options even when it is not
							// detected now, so the selection is not dropped.
							if(_serialPort != null && !serialPorts.contains(_serialPort)) {
								serialPorts.add(_serialPort);
							}
						} catch (LinkageError ex) {
							_log.error("Error searching for serial ports", ex);
						}
						
						return serialPorts.toArray(new String[serialPorts.size()]);
					}
				}
				return new String[0];
			}
		};
		serialPort.setOptions(new String[0]);
		Set<SourceParameter> parameters = new LinkedHashSet<>();
		parameters.add(serialPort);
		
		return Collections.unmodifiableSet(parameters);
	}
	
	@Override
	public void setup(Set<SourceParameter> parameters) throws Exception {
		_log.info("Parameters: " + StringUtils.strip(parameters.toString(), "{}"));
		// Leaves _serialPort untouched when no serialPort parameter is present, and throws when
		// its value is null or blank.
		for(SourceParameter parameter : parameters) {
			if(PARAM_SERIAL_PORT.equals(parameter.getName())) {
				// Check if group membership required (Linux)
				checkLinuxGroupMembership("dialout");

				_serialPort = parameter.getValue();
				if(_serialPort == null || _serialPort.trim().length() == 0) throw new IllegalArgumentException("Serial port required!");
				
				// Remove /dev/ prefix
				_serialPortName = _serialPort.startsWith("/dev/") ? _serialPort.substring(5) : _serialPort;
			}
		}
	}
	
	@Override
	public String toString() {
		return getClass().getSimpleName();
	}
}
