/*
 * Compares the running application version with the versions listed in a version.txt file under
 * the Java Web Start codebase, and publishes a critical or warning message when the running
 * version is too old. The check happens only when the webstart.codebase system property is set;
 * otherwise run just logs and returns.
 */
package org.pelviria.roastingintelligence;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.MessageFormat;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.listener.MessageListener;
import org.pelviria.roastingintelligence.remote.Version;
import org.pelviria.roastingintelligence.util.Messages;

public class VersionChecker implements Runnable {

	private static final Log _log = LogFactory.getLog(VersionChecker.class);
	private final MessageListener _messageListener;
	private final Version _version;
	private Version _lastestVersion;
	private Version _recommendedVersion;
	private Version _requiredVersion;

	public VersionChecker(MessageListener messageListener, Version version) {
		_messageListener = messageListener;
		_version = version;
	}

	@Override
	public void run() {
		// if we are not in webstart mode, "webstart.codebase" is not defined, so we ignore it
		String urlWebstart = System.getProperty("webstart.codebase");

		if (urlWebstart != null) {
			_log.info("Retrieving version file " + urlWebstart + "/version.txt");

			BufferedReader reader = null;

			try {
				URL versionFileUrl = new URL(urlWebstart + "/version.txt");
				URLConnection connection = versionFileUrl.openConnection();
				// Both timeouts are 9000 ms, so an unreachable codebase fails after a bounded wait
				// instead of blocking indefinitely.
				connection.setConnectTimeout(9000);
				connection.setReadTimeout(9000);

				reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));

				// The file is read line by line: first the latest version, then the optional
				// recommended and required versions; missing trailing lines leave those fields
				// null.
				String versionString = reader.readLine();
				_lastestVersion = new Version(versionString);
				_log.info(MessageFormat.format("Latest version is {0}", _lastestVersion));

				versionString = reader.readLine();
				if (versionString != null) {
					_recommendedVersion = new Version(versionString);
					_log.info(MessageFormat.format("Recommended version is {0}", _recommendedVersion));
				}

				versionString = reader.readLine();
				if (versionString != null) {
					_requiredVersion = new Version(versionString);
					_log.info(MessageFormat.format("Required version is {0}", _requiredVersion));
				}
			} catch (Exception ex) {
				// Any read or parse failure ends run with this exception before any message is
				// published; the finally block still closes the reader.
				throw new RuntimeException("Error checking versions", ex);
			} finally {
				IOUtils.closeQuietly(reader);
			}

			// check lower than required first
			if (_requiredVersion != null && (_version.compareTo(_requiredVersion) < 0)) {
				_messageListener.publishMessage(MessageListener.MessageType.CRITICAL, Messages.m_(
						"Your current application version ({0}) is lower than the minimum required version ({1})!\n"
								+ "Please install an update from {2}!",
						_version, _requiredVersion, urlWebstart));
			} else if (_recommendedVersion != null
					&& (_version.compareTo(_recommendedVersion) < 0)) {
				_messageListener.publishMessage(MessageListener.MessageType.WARN, Messages.m_(
						"Your current application version ({0}) is lower than the recommended version ({1})!\n"
								+ "Please install an update from {2}!",
						_version, _recommendedVersion, urlWebstart));
			}
		} else {
			_log.warn("No webstart URL set. Aborting version check.");
		}
	}
}
