/*
 * Migrates a stored machine-preferences JSON file, rewriting the Kapok source settings of
 * configurations older than 4.17-beta-4 and stamping them with the running application's version.
 * updateMachineConfigFile reads the file and hands its text to updateMachineConfig. When a
 * migrated string comes back, it overwrites the file and copies it into the data directory's
 * outbox folder. A null result means nothing was changed, and the file stays as it was.
 */
package org.pelviria.roastingintelligence;

import com.fasterxml.jackson.core.JsonPointer;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.remote.Version;

public class MachineConfigUpdater
{
	private static final Log _log = LogFactory.getLog(MachineConfigUpdater.class);

	public void updateMachineConfigFile(File dataDirectory, File machinePreferencesFile)
	{
		if (machinePreferencesFile.exists()) {
			try {
				String json = Files.readString(machinePreferencesFile.toPath());

				String updatedJson = updateMachineConfig(json);
				// Null covers a missing version, a version that is new enough, a missing Kapok
				// source or a failed migration.
				if (updatedJson != null) {
					Files.writeString(machinePreferencesFile.toPath(), updatedJson);
					File outboxDirectory = new File(dataDirectory, "outbox");
					File machinePreferencesOutboxFile = new File(outboxDirectory, machinePreferencesFile.getName());
					// The copy runs after the write, so the outbox receives the migrated content
					// and replaces any earlier copy.
					Files.copy(machinePreferencesFile.toPath(), machinePreferencesOutboxFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
			}
			catch (IOException e) {
				// Read, write and copy failures end here; a failed copy leaves the file already
				// rewritten.
				_log.error("Error updating machine configuration file", e);
			}
		}
	}

	public String updateMachineConfig(String json) throws IOException
	{
		ObjectMapper objectMapper = new ObjectMapper();
		objectMapper.enable(SerializationFeature.INDENT_OUTPUT);
		objectMapper.disable(SerializationFeature.WRITE_NULL_MAP_VALUES);
		objectMapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

		// A parse failure propagates as an IOException and is logged by updateMachineConfigFile.
		ObjectNode rootNode = objectMapper.readValue(json, ObjectNode.class);
		if (!rootNode.has("version")) {
			return null;
		}
		String machinePreferencesVersion = rootNode.get("version").asText();

		Version version = new Version(machinePreferencesVersion);
		// For example, "4.17-beta-3" sorts before "4.17-beta-4" and is migrated, while
		// "4.17-beta-4" itself returns null.
		if (version.compareTo(new Version("4.17-beta-4")) < 0) {
			// no change for machine configurations with version > 4.17-beta-3

			try {
				JsonPointer ptr = JsonPointer.compile("/sources/KapokSourceFactory");
				JsonNode sourceNode = rootNode.at(ptr);

				if (sourceNode.isMissingNode()) {
					// An old configuration without a Kapok source is returned as null, so its
					// version is not bumped.
					return null;
				}

				ObjectNode sourceConfig = (ObjectNode) rootNode.at(ptr);
				String machineVersionField = "version";
				if (sourceConfig.has(machineVersionField)) {

					_log.info("Update Kapok machine config");

					String kapokVersion = sourceConfig.get(machineVersionField).asText();
					// VERSION1 puts bean on slave 2 and exhaust on slave 1; any other value swaps
					// them, and inlet is slave 3 either way.
					sourceConfig.put("beanTemperatureSlave", "VERSION1".equals(kapokVersion) ? "2" : "1");
					sourceConfig.put("exhaustTemperatureSlave", "VERSION1".equals(kapokVersion) ? "1" : "2");
					sourceConfig.put("inletTemperatureSlave", "3");
					sourceConfig.remove(machineVersionField);
				}

				String newVersion = System.getProperty("org.pelviria.roastingintelligence.version");
				rootNode.put("version", newVersion.trim());

				return objectMapper.writeValueAsString(rootNode);
			}
			catch (Exception ex) {
				// After logging, control falls through to the final return, so the caller gets
				// null and writes nothing.
				_log.error("Error updating machine configuration:  " + rootNode.toString(), ex);
			}
		}

		return null;
	}
}
