package org.pelviria.roastingintelligence;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.awt.Color;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.measurement.impl.BescaManualSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.BridgePhidgetSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.CoffedNetworkSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.CoffedSerialSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.CoffeeTechSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.DemoSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.GenericModbusRtuSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.GenericModbusTcpSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.GenericSiemensS7SourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.GiesenPlcSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.ImfPlcSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.InterfaceKitSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.KapokSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.TemperaturePhidgetSourceFactory;
import org.pelviria.roastingintelligence.model.Machine;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.remote.JsonCache;
import org.pelviria.roastingintelligence.remote.Version;
import org.pelviria.roastingintelligence.sensor.impl.Phidget1138ValueConverter;
import org.pelviria.roastingintelligence.service.impl.FilePersister;
import org.pelviria.roastingintelligence.util.FileComparator;
import org.pelviria.roastingintelligence.util.MathUtil;
import org.pelviria.roastingintelligence.util.NanoTime;
import org.pelviria.roastingintelligence.util.RoastFilters;
import org.pelviria.roastingintelligence.util.Smoothing;

/**
 * Migrates the stored Java Preferences from the version last recorded there to the running
 * version, then updates preferences.json, and finally records the new version.
 */
public class ConfigUpdater implements Runnable{

	private static final Log _log = LogFactory.getLog(ConfigUpdater.class);

	private static final String KILL_SWITCH_KEY = "roastingMachineIDs";

	private static final String PREF_CLEANING_FILES_DONE = "cleaningFilesDone";
	/**
	 * 60 * 1000 ms is one minute, compared against NanoTime.currentTimeMillis differences.
	 */
	private static final long MAX_CLEANING_TIME = 60*1000;

	/**
	 * Splits on "___" and turns the literal "null" or blank entries into null. Trailing empty
	 * entries are dropped by split.
	 */
	private static  String[] decodeStringArray(String rawData){
		String[] data = rawData.split("___");
		for(int i=0; i<data.length;i++){
			if(data[i]!=null && (data[i].equals("null") || data[i].trim().length()==0)){
				data[i] = null;
			}
		}
		return data;
	}

	private static Color[] decodeColorArray(String rawData){
		String[] data = rawData.split("___");
		if(data!=null){
			Color[] colors = new Color[data.length];
			for(int i=0; i< data.length;i++){
				String[] colorString = data[i].split(";");
				if(colorString!=null && colorString.length==3){
					// An entry without exactly three ';'-separated parts leaves a null color at
					// that index.
					colors[i] = new Color(Integer.parseInt(colorString[0]), Integer.parseInt(colorString[1]), Integer.parseInt(colorString[2]));
				}
			}

			return colors;
		}

		return null;
	}

	private static boolean[] decodeBooleanArray(String rawData){
		String[] data = rawData.split("___");
		if(data!=null){
			boolean[] array = new boolean[data.length];
			for(int i=0; i< data.length;i++){
				try {
					// Anything other than "true", ignoring case, yields false.
					array[i] = Boolean.parseBoolean(data[i]);
				} catch (NumberFormatException e) {

				}
			}

			return array;
		}

		return null;
	}

	private static int[] decodeIntArray(String rawData){
		String[] data = rawData.split("___");
		if(data!=null){
			int[] array = new int[data.length];
			for(int i=0; i< data.length;i++){
				try {
					// Entries that fail to parse stay 0.
					array[i] = Integer.parseInt(data[i]);
				} catch (NumberFormatException e) {

				}
			}

			return array;
		}

		return null;
	}

	private static double[] decodeDoubleArray(String rawData){
		String[] data = rawData.split("___");
		if(data!=null){
			double[] array = new double[data.length];
			for(int i=0; i< data.length;i++){
				try {
					// Entries that fail to parse stay 0.0.
					array[i] = Double.parseDouble(data[i]);
				} catch (NumberFormatException e) {

				}
			}

			return array;
		}

		return null;
	}

    private final Version _version;

    private final Preferences _preferences;

    private final File _dataDirectory;

    private final ObjectMapper _preferencesMapper;

	public ConfigUpdater(Version version, Preferences preferences, File dataDirectory) {
		_version = version;
		_preferences = preferences;
		_dataDirectory = dataDirectory;

        _preferencesMapper = new ObjectMapper();
        // Output is pretty-printed and null map values are left out.
        _preferencesMapper.configure(SerializationFeature.INDENT_OUTPUT, true);
        _preferencesMapper.configure(SerializationFeature.WRITE_NULL_MAP_VALUES, false);
	}

    @Override
	public void run() {
        // Configuration and preferences.json are migrated in separate try blocks, so a failure in
        // one still lets the other run.
        try {
            updateConfig();
        } catch( Exception ex ) {
            _log.error("Error updating configuration", ex);
        }
        try {
            updatePreferences();
        } catch( Exception ex ) {
            _log.error("Error updating preferences", ex);
        }
	}

    private void updateConfig() {
		// An absent version defaults to "0".
		String preferencesVersion = _preferences.get("version", "0");
		// Every block below is keyed to the stored version, not to file order, so an old install
		// runs all of them top to bottom against that one version. If the stored text doesn't
		// match Version.PATTERN, every migration is skipped, yet the current version is still
		// written at the end, so none of them runs later.
		if (Version.PATTERN.matcher(preferencesVersion).matches()) {

			Version version = new Version(preferencesVersion);
			if( version.compareTo(new Version("2.6-beta-4")) < 0 ) {
				File cacheDir = new File(_dataDirectory, "cache");
				File cacheFile = new File(cacheDir, "cache.json");
				if (cacheFile.exists()) {
					cacheFile.delete();
				}
				_preferences.remove("groupCode");
			}

			if (version.compareTo(new Version("2.7-beta-1")) <= 0) {
				String sensorFactoryClassName = _preferences.get("sensorFactory", null);
				// Only the two listed legacy factory classes are mapped. Any other value stays
				// under "sensorFactory".
				if ("org.pelviria.roastingintelligence.sensor.impl.RtdSensorFactory".equals(sensorFactoryClassName)) {
					_preferences.put("temperatureSource", BridgePhidgetSourceFactory.class.getName());
					_preferences.remove("sensorFactory");
				} else if ("org.pelviria.roastingintelligence.sensor.impl.DemoSensorFactory".equals(sensorFactoryClassName)) {
					_preferences.put("temperatureSource", DemoSourceFactory.class.getName());
					_preferences.remove("sensorFactory");
				}
			}

			if (version.compareTo(new Version("2.7-beta-2")) <= 0) {
				_preferences.putBoolean("stopRoastingConfirmationEnabled", false);
			}

			if (version.compareTo(new Version("2.9.3")) < 0) {
				_preferences.remove("improvedSmaEnabled");
			}

			// This block creates the Channel.<name>.* keys and the JSON "channels" list. The later
			// renames and conversions read them, so it must stay ahead of them.
			if (version.compareTo(new Version("3.0-beta-1")) < 0) {
				ObjectMapper objectMapper = new ObjectMapper();
				String sourceFactory = _preferences.get("temperatureSource", TemperaturePhidgetSourceFactory.class.getName());
				// An absent value decodes to a single null entry, because "" splits into one empty
				// string, so no channels are created.
				String[] probeNames = decodeStringArray(_preferences.get("temperatureProbeNames", ""));
				String[] probeTypes = decodeStringArray(_preferences.get("temperatureProbeTypes", ""));
				Color[] colors = decodeColorArray(_preferences.get("temperatureProbeColors", "0;92;0___0;0;160___160;0;0___255;92;0"));
				boolean[] probeVisibles = decodeBooleanArray(_preferences.get("temperatureProbeVisibles", ""));
				double[] probeOffsets = decodeDoubleArray(_preferences.get("temperatureProbeOffsets", "0___0___0___0"));
				int[] riseRates = decodeIntArray(_preferences.get("temperatureRiseRates", "30___30___30___30"));
				List<String> channels = new ArrayList<>();
				for (int i = 0; i < probeNames.length; i++) {
					if (probeNames[i] != null && !probeNames[i].isEmpty()) {
						channels.add(probeNames[i]);
						String prefix = String.format("Channel.%s.", probeNames[i]);
						_preferences.put(prefix + "sourceFactory", sourceFactory);
						_preferences.put(prefix + "type", probeTypes[i]);
						_preferences.putInt(prefix + "index", i);
						// Alpha is masked off and the result is padded to six hex digits. For
						// example, Color(0,92,0) gives getRGB & 0xFFFFFF = 0x005C00, toHexString
						// gives "5c00", and the padded result is "005c00".
						_preferences.put(prefix + "color", StringUtils.leftPad(Integer.toHexString(colors[i].getRGB() & 0x00FFFFFF), 6, "0"));
						_preferences.putBoolean(prefix + "visible", probeVisibles[i]);
						_preferences.putDouble(prefix + "offset", probeOffsets[i]);
						_preferences.putInt(prefix + "ror", riseRates[i]);
					}
				}
				try {
					_preferences.put("channels", objectMapper.writeValueAsString(channels));
				} catch (JsonProcessingException ex) {
					_log.error("Error converting channels", ex);
				}
				_preferences.remove("temperatureSource");
				_preferences.remove("temperatureProbeNames");
				_preferences.remove("temperatureProbeTypes");
				_preferences.remove("temperatureProbeColors");
				_preferences.remove("temperatureProbeVisibles");
				_preferences.remove("temperatureProbeOffsets");
				_preferences.remove("temperatureRiseRates");
			}

			if (version.compareTo(new Version("3.0-beta-12")) < 0) {
				_preferences.putInt("notificationIndex", 0);
			}

			if( version.compareTo(new Version("3.0-beta-17")) < 0 ) {
				_preferences.remove(KILL_SWITCH_KEY);
			}

			if( version.compareTo(new Version("3.0.16")) < 0 ) {
				_preferences.remove("maxRoastingTime");
			}

			if( version.compareTo(new Version("3.0.18")) < 0 ) {
				try {
					ObjectMapper objectMapper = new ObjectMapper();
					String channelsJson = _preferences.get("channels", null);
					// Without a stored channel list the array is empty and the rename is skipped.
					String[] channels = channelsJson != null ? objectMapper.readValue(channelsJson, String[].class) : new String[0];
					if( channels.length > 0 ) {
						String prefixOld = String.format("Channel.%s.", "environmentalTemperature");
						String prefixNew = String.format("Channel.%s.", "exhaustTemperature");
						String[] prefs = {"sourceFactory", "type", "index", "color", "visible", "offset", "ror"};
						// Keys are moved only when the old channel's source factory is
						// GiesenPlcSourceFactory. The 3.0.19 block repeats the move for GIESEN
						// machine types whatever the factory is.
						if( GiesenPlcSourceFactory.class.getName().equals(_preferences.get(prefixOld + prefs[0], null)) ) {
							for(String pref : prefs) {
								String value = _preferences.get(prefixOld+pref, null);
								_preferences.put(prefixNew+pref, value);
								_preferences.remove(prefixOld+pref);
							}

							for(int i=0;i<channels.length;i++) {
								if( "environmentalTemperature".equals(channels[i])) {
									channels[i] = "exhaustTemperature";
									// The LinkedHashSet drops a duplicate name if the new name was
									// already listed, while keeping the channel order.
									_preferences.put("channels", objectMapper.writeValueAsString(new LinkedHashSet<>(Arrays.asList(channels))));
									break;
								}
							}

						}
					}
				} catch( Exception ex) {
					_log.error("Error migrating environemntal to exhaustTemperature", ex);
				}
			}

			if( version.compareTo(new Version("3.0.19")) < 0 ) {
				try {
					long machineId = _preferences.getLong("roastingMachineId", -1);
					if( machineId > 0 ) {
						File cacheDir = new File(_dataDirectory, "cache");
						File cacheFile = new File(cacheDir, "cache.json");
						if (cacheFile.exists()) {
							AppModel appModel = new AppModel(version);
							JsonCache cache = new JsonCache(cacheDir);
							cache.load(appModel);
							Machine machine = appModel.getMachines().get(machineId);
							if( machine.getType()!=null && machine.getType().startsWith("GIESEN") ) {
								ObjectMapper objectMapper = new ObjectMapper();
								String channelsJson = _preferences.get("channels", null);
								String[] channels = channelsJson != null ? objectMapper.readValue(channelsJson, String[].class) : new String[0];
								if( channels.length > 0 ) {
									String prefixOld = String.format("Channel.%s.", "environmentalTemperature");
									String prefixNew = String.format("Channel.%s.", "exhaustTemperature");
									String[] prefs = {"sourceFactory", "type", "index", "color", "visible", "offset", "ror"};
									// Only keys that exist are moved, so running this after the
									// 3.0.18 block leaves the keys it already moved untouched.
									for (String pref : prefs) {
										String value = _preferences.get(prefixOld + pref, null);
										if (value != null) {
											_preferences.put(prefixNew + pref, value);
											_preferences.remove(prefixOld + pref);
										}
									}

									for (int i = 0; i < channels.length; i++) {
										if ("environmentalTemperature".equals(channels[i])) {
											channels[i] = "exhaustTemperature";
											_preferences.put("channels", objectMapper.writeValueAsString(new LinkedHashSet<>(Arrays.asList(channels))));
											break;
										}
									}
								}
							}
						}
					}
				} catch( Exception ex) {
					_log.error("Error migrating environemntal to exhaustTemperature for non-PLCs", ex);
				}
			}

			if( version.compareTo(new Version("3.1.1")) < 0 ) {
				// Installs older than 3.0-beta-12 already got 0 from the block above, so this only
				// fills in 1 where no value is stored.
				if( _preferences.getInt("notificationIndex", -1)==-1 ) {
					_preferences.putInt("notificationIndex", 1);
				}
			}

			if( version.compareTo(new Version("3.2")) < 0 ) {
				ObjectMapper objectMapper = new ObjectMapper();
				String channelString = _preferences.get("channels", null);
				if (StringUtils.isNotBlank(channelString)) {
					try {
						String[] channels = objectMapper.readValue(channelString, String[].class);
						for (String channel : channels) {
							String prefix = String.format("Channel.%s.", channel);
							String type = _preferences.get(prefix + "type", null);
							if("Potentiometer".equals(type)) {
								_preferences.put(prefix + "type", "Percentage");
							}
						}
					} catch (Exception ex) {
						_log.error("Error reading " + channelString, ex);
					}
				}
			}

			if( version.compareTo(new Version("3.4")) < 0) {
				try {
					long machineId = _preferences.getLong("roastingMachineId", -1);
					boolean forSamples = _preferences.getBoolean("sampleRoaster", false);
					if( forSamples && machineId > 0) {
						File cacheDir = new File(_dataDirectory, "cache");
						File cacheFile = new File(cacheDir, "cache.json");
						if (cacheFile.exists()) {
							AppModel appModel = new AppModel(version);
							JsonCache cache = new JsonCache(cacheDir);
							cache.load(appModel);
							Machine machine = appModel.getMachines().get(machineId);
							if( machine!=null ) {
								machine.setForSamples(forSamples);
							}
							cache.save(appModel);
						}
					}
					// The flag is removed even when no cache exists, because it now lives on the
					// cached machine.
					_preferences.remove("sampleRoaster");
				} catch( Exception ex) {
					_log.error("Error migrating sampleRoaster flag", ex);
				}
			}

			// This turns a stored "visible"=false into "visibility"=0. Later blocks copy
			// "visibility" rather than "visible", so this must run before them.
			if( version.compareTo(new Version("3.4"))<0) {
				try {
					ObjectMapper objectMapper = new ObjectMapper();
					String jsonChannels = _preferences.get("channels", null);
					// The pattern needs at least one character between the brackets, so an empty
					// "[]" list skips the block.
					if (jsonChannels!=null && jsonChannels.matches("\\[.+\\]")) {
						String[] channels = objectMapper.readValue(jsonChannels, String[].class);
						for (String channel : channels) {
							String prefix = String.format("Channel.%s.", channel);
							String visible = _preferences.get(prefix + "visible", null);
							if ("false".equals(visible)) {
								_preferences.putInt(prefix + "visibility", 0);
								_preferences.remove(prefix+"visible");
							}
						}
					}
				} catch ( Exception ex) {
					_log.error("Error migrating visibility", ex);
				}
			}

			if( version.compareTo(new Version("3.4-beta-10"))<0 ) {
				try {
					String retriess = _preferences.get("GenericModbusRtuSourceFactory.retries", null);
					if( retriess!=null ) {
						_preferences.put("GenericModbusRtuSourceFactory.retries", "3");
					}
				} catch( Exception ex) {
					_log.error("Error migrating retries", ex);
				}
			}

			if( version.compareTo(new Version("3.5-beta-1"))<0) {
				File logConfFile = new File(_dataDirectory, "logging.properties");
				if( logConfFile.exists() ) {
					// The file is only removed when the JVM exits, so the current session still
					// uses it.
					logConfFile.deleteOnExit();
				}
			}

			// This cleanup is gated by its own flag rather than by version. The flag only turns
			// true once the deletions finish inside the time budget, so an interrupted run repeats
			// on the next start with fewer files left.
			boolean cleaningFilesDone = _preferences.getBoolean(PREF_CLEANING_FILES_DONE, false);
			if( !cleaningFilesDone ) {
				try {
					_log.info("Compacting/Cleaning roast files");
					long cleaningStarted = NanoTime.currentTimeMillis();
					File sentDir = new File(_dataDirectory, "sent");
					if (sentDir.exists()) {
						int rlogFilesDeleted = 0;
						File[] rlogFiles = sentDir.listFiles(new FileFilter() {
							@Override
							public boolean accept(File pathname) {
								return pathname.isFile() && (pathname.getName().endsWith("rlog") || pathname.getName().endsWith("rlog.bak"));
							}
						});
						if( rlogFiles!=null ) {
							for (File rlogFile : rlogFiles) {
								rlogFile.delete();
								rlogFilesDeleted++;
							}
						}
						_log.info(String.format("%d .rlog files deleted", rlogFilesDeleted));
						File[] roastFiles = sentDir.listFiles(RoastFilters.FILE_FILTER);
						if( roastFiles!=null && roastFiles.length>0 ) {
							// newest first: compact the newest roasts, delete the oldest beyond the limit
							List<File> filesDesc = Arrays.asList(roastFiles);
							Collections.sort(filesDesc, Collections.reverseOrder(new FileComparator()));
							int maxCachedRoasts = 100;
							FilePersister filePersister = new FilePersister(_version, sentDir, sentDir);
							int filesCompacted = 0;
							// This is the smaller of the file count and 100. The loop also stops
							// early once the time budget is spent.
							int filesToCompact = filesDesc.size()>maxCachedRoasts?maxCachedRoasts:filesDesc.size();
							for (File roastFile : filesDesc) {
								if( filesToCompact>0 && NanoTime.currentTimeMillis() - cleaningStarted <= MAX_CLEANING_TIME ) {
									Roast roast = filePersister.load(roastFile);
									if (filePersister.compact(roast)) {
										filesCompacted++;
									}
								} else {
									break;
								}
								filesToCompact--;
							}
							_log.info(String.format("%d files compacted", filesCompacted));
							int filesDeleted = 0;
							// The oldest files beyond the first 100 are removed, walking the
							// descending list from its end. For example, 130 files means 100 are
							// compacted and the oldest 30 are deleted. With 100 files or fewer
							// this is zero or negative, and the first pass only marks the cleanup
							// done.
							int filesToDelete = filesDesc.size() - maxCachedRoasts;
							ListIterator<File> it = filesDesc.listIterator(filesDesc.size());
							// If the one minute budget runs out first, cleaningFilesDone stays
							// false. The flag only becomes true on the pass after the last needed
							// deletion, which always comes because at least 100 entries remain.
							while( it.hasPrevious() && NanoTime.currentTimeMillis() - cleaningStarted <= MAX_CLEANING_TIME) {
								if( filesToDelete> 0 ) {
									File roastFile = it.previous();
									roastFile.delete();
									filesToDelete--;
									filesDeleted++;
								} else {
									cleaningFilesDone = true;
									break;
								}
							}
							_log.info(String.format("%d .json files deleted", filesDeleted));
						} else {
							cleaningFilesDone = true;
						}
					}
					_preferences.putBoolean(PREF_CLEANING_FILES_DONE, cleaningFilesDone);
				} catch (Exception ex) {
					_log.error("Error compacting/cleaning files", ex);
				}
			}

			if( version.compareTo(new Version("3.4.16")) < 0 ) {
				try {
					ObjectMapper objectMapper = new ObjectMapper();
					String channelsJson = _preferences.get("channels", null);
					String[] channelsOld = {"stackTemperature", "exhaustTemperature"};
					String[] channelsNew = {"inletTemperature", "burnerTemperature"};
					String[] channels = channelsJson != null ? objectMapper.readValue(channelsJson, String[].class) : new String[0];
					if( channels.length > 0 ) {
						for(int i=0;i<channelsOld.length;i++) {
							String prefixOld = String.format("Channel.%s.", channelsOld[i]);
							String prefixNew = String.format("Channel.%s.", channelsNew[i]);
							String[] prefs = {"sourceFactory", "type", "index", "color", "visibility", "offset", "ror"};
							// Each old/new pair is checked on its own, and keys move only for
							// channels whose source factory is ImfPlcSourceFactory.
							if (ImfPlcSourceFactory.class.getName().equals(_preferences.get(prefixOld + prefs[0], null))) {
								for (String pref : prefs) {
									String value = _preferences.get(prefixOld + pref, null);
									if( value!=null ) {
										_preferences.put(prefixNew + pref, value);
										_preferences.remove(prefixOld + pref);
									}
								}

								for (int j = 0; j < channels.length; j++) {
									if (channelsOld[i].equals(channels[j])) {
										channels[j] = channelsNew[i];
										break;
									}
								}
							}
							// The list is rewritten after each old/new pair, even when neither
							// channel matched.
							_preferences.put("channels", objectMapper.writeValueAsString(new LinkedHashSet<>(Arrays.asList(channels))));
						}
					}
				} catch( Exception ex) {
					_log.error("Error migrating IMF temperatures", ex);
				}
			}

			if( version.compareTo(new Version("4.0-beta-1")) <0 ) {
				try {
					ObjectMapper objectMapper = new ObjectMapper();
					String jsonChannels = _preferences.get("channels", null);
					if (jsonChannels!=null && jsonChannels.matches("\\[.+\\]")) {
						String[] channels = objectMapper.readValue(jsonChannels, String[].class);
						for (String channel : channels) {
							String key = String.format("Channel.%s.ror", channel);
							// The RoR values are remapped as 2→5, 20→15 and 25→30. Any other
							// value, including a missing key read as 0, is left as it is.
							int ror = _preferences.getInt(key, 0);
							if( ror==2 ) {
								_preferences.putInt(key, 5);
							} else if( ror == 20) {
								_preferences.putInt(key,15);
							} else if( ror == 25 ) {
								_preferences.putInt(key, 30);
							}
						}
					}
				} catch ( Exception ex) {
					_log.error("Error migrating RoR preferences", ex);
				}
			}

			if( version.compareTo(new Version("4.0-beta-1")) <0 ) {
				_preferences.putLong("syncTime", 0L);
			}

            if( version.compareTo(new Version("4.1.8")) < 0 ) {
                if( _preferences.get("ImfPlcSourceFactory.host", null)!=null && _preferences.get("ImfPlcSourceFactory.legacyPlc", null)==null ) {
                    _preferences.put("ImfPlcSourceFactory.legacyPlc", "true");
                }
            }

			if( version.compareTo(new Version("4.2.7-beta-12")) < 0 ) {
				try {
					Path logConfigFile = Paths.get(_dataDirectory.getAbsolutePath(), "logging.properties");
					if( Files.exists(logConfigFile) ) {
						Path logConfigFileBak = logConfigFile.resolveSibling("logging.properties.bak");
						// The backup is written before deletion is scheduled, so the settings
						// survive in the .bak file.
						Files.copy(logConfigFile, logConfigFileBak, StandardCopyOption.REPLACE_EXISTING);

						new File(logConfigFile.toString()).deleteOnExit();
					}
				} catch (IOException ex) {
					_log.error("Error backing up logging.properties", ex);
			   }
			}

			if( version.compareTo(new Version("4.4-beta-12")) < 0) {
				String allEvents = "[\"TEXT_COMMENT\",\"airflow\",\"colorChange\",\"firstCrack\",\"gas\",\"secondCrack\"]";
				_preferences.put("enabledEventsChart", allEvents);
				_preferences.put("enabledEventsSidebar", allEvents);
			}

			if( version.compareTo(new Version("4.5"))<0 ) {
				// The global "ror" is taken from the bean temperature channel and defaults to 60.
				// A legacy "MEDIUM" smoothing becomes STANDARD.
				int ror = _preferences.getInt("Channel.beanTemperature.ror", 60);
				String rorSmoothing = _preferences.get("rorSmoothing", Smoothing.STANDARD.name());
				if("MEDIUM".equals(rorSmoothing)) {
					rorSmoothing = Smoothing.STANDARD.name();
				}
				// Only installs older than 4.0 derive their smoothing from the RoR value. For
				// example, 2 becomes 5 with LOW, 5 and 10 keep their value with LOW, and 60 gets
				// HIGH.
				if( version.compareTo(new Version("4.0"))<0 ) {
					switch (ror) {
						case 2:
							ror = 5;
							rorSmoothing = Smoothing.LOW.name();
							break;
						case 5:
						case 10:
							rorSmoothing = Smoothing.LOW.name();
							break;
						case 60:
							rorSmoothing = Smoothing.HIGH.name();
							break;
						default:
							break;
					}
				}
				_preferences.putInt("ror", ror);
				_preferences.put("rorSmoothing", rorSmoothing);
			}

			if( version.compareTo(new Version("4.8"))<0 ) {
				long tempTime = _preferences.getLong("tempTime", -1);
				long time = _preferences.getLong("time", -1);
				// The old value is only carried over when it is positive and "time" is not set
				// yet. It is scaled by 60, so 5 becomes 300. "tempTime" is removed in every case.
				if (tempTime > 0 && time < 0) {
					_preferences.putLong("time", tempTime * 60);
				}
				_preferences.remove("tempTime");
			}

			if( version.compareTo(new Version("4.11.2"))<0 ) {
				_preferences.putLong("syncTime", 0L);
			}

			// This block sits after newer ones, but only the stored version decides whether it
			// runs. It touches keys no other block uses.
			if( version.compareTo(new Version("4.3-beta-27"))<0 ) {
				try {
					String minValueSetting = _preferences.get(InterfaceKitSourceFactory.class.getSimpleName()+".minValue", null);
					Double paMinValue = null;
					if( minValueSetting!=null ) {
						Double minValue = Double.valueOf(minValueSetting);
						Double maxPa = 50000.0;
						// Stored values of 940 or more clamp to 50000 Pa, and values below 40
						// clamp to 0 Pa. Anything in between is converted, and every result is
						// rounded half-even to two decimals.
						if (minValue >= 940) {
							paMinValue = maxPa;
							_log.error(InterfaceKitSourceFactory.class.getSimpleName()+".minValue greater than maximum. Setting to 50000 Pa.");
						} else if (minValue < 40) {
							paMinValue = 0D;
							_log.error(InterfaceKitSourceFactory.class.getSimpleName()+".minValue lower than minimum. Setting to 0 Pa.");
						} else {
							paMinValue = Phidget1138ValueConverter.getPaFrom(minValue);
						}
						_preferences.putDouble(InterfaceKitSourceFactory.class.getSimpleName() + ".minValue", MathUtil.roundHalfToEven(paMinValue, 2));
					}
					String maxValueSetting = _preferences.get(InterfaceKitSourceFactory.class.getSimpleName()+".maxValue", null);
					if( maxValueSetting!=null ){
						Double maxValue = Double.valueOf(maxValueSetting);
						Double maxPa = 50000.0;
						Double paMaxValue = null;
						if (maxValue >= 940) {
							paMaxValue = maxPa;
							_log.error(InterfaceKitSourceFactory.class.getSimpleName()+".minValue greater than maximum. Setting to 50000 Pa.");
						} else if (maxValue < 40) {
							paMaxValue = 0D;
							_log.error(InterfaceKitSourceFactory.class.getSimpleName()+".minValue lower than minimum. Setting to 0 Pa.");
						} else {
							paMaxValue = Phidget1138ValueConverter.getPaFrom(maxValue);
						}
						// This is only checked when a minValue was stored. A max below the min
						// becomes min + 1, so a clamped min of 50000 with a lower max gives 50001.
						if( paMinValue!=null && paMaxValue<paMinValue ) {
							paMaxValue = paMinValue+1;
							_log.error(InterfaceKitSourceFactory.class.getSimpleName()+".maxValue below minValue. Setting to minValue + 1.");
						}
						_preferences.putDouble(InterfaceKitSourceFactory.class.getSimpleName() + ".maxValue", MathUtil.roundHalfToEven(paMaxValue, 2));
					}
				} catch(Exception ex) {
					_log.error("Error converting InterfaceKitSourceFactory minValue/maxValue to Pascal", ex);
				}
			}

			if( version.compareTo(new Version("4.4-beta-2")) < 0 ) {
				try {
					String exhaustTemperatureSlave = _preferences.get(GenericModbusRtuSourceFactory.class.getSimpleName() + ".exhaustTemperatureSlave", null);
					String exhaustTemperatureRegister = _preferences.get(GenericModbusRtuSourceFactory.class.getSimpleName() + ".exhaustTemperatureRegister", null);
					if (exhaustTemperatureSlave != null && exhaustTemperatureRegister != null) {
						_preferences.put(GenericModbusRtuSourceFactory.class.getSimpleName() + ".customTemperatureName", "exhaustTemperature");
						_preferences.put(GenericModbusRtuSourceFactory.class.getSimpleName() + ".customTemperatureSlave", exhaustTemperatureSlave);
						_preferences.put(GenericModbusRtuSourceFactory.class.getSimpleName() + ".customTemperatureRegister", exhaustTemperatureRegister);

						_preferences.remove(GenericModbusRtuSourceFactory.class.getSimpleName() + ".exhaustTemperatureSlave");
						_preferences.remove(GenericModbusRtuSourceFactory.class.getSimpleName() + ".exhaustTemperatureRegister");
					}

					exhaustTemperatureRegister = _preferences.get(GenericModbusTcpSourceFactory.class.getSimpleName() + ".exhaustTemperatureRegister", null);
					if( exhaustTemperatureRegister!=null ) {
						_preferences.put(GenericModbusTcpSourceFactory.class.getSimpleName() + ".customTemperatureName", "exhaustTemperature");
						_preferences.put(GenericModbusTcpSourceFactory.class.getSimpleName() + ".customTemperatureRegister", exhaustTemperatureRegister);

						_preferences.remove(GenericModbusTcpSourceFactory.class.getSimpleName() + ".exhaustTemperatureRegister");
					}
					String burnerTemperatureRegister = _preferences.get(GenericModbusTcpSourceFactory.class.getSimpleName() + ".burnerTemperatureRegister", null);
					// The TCP exhaust register (reassigned above) takes the first custom slot when
					// present. In that case the burner register moves to the second slot instead.
					String custom = exhaustTemperatureRegister==null?".customTemperature":".custom2Temperature";
					if( burnerTemperatureRegister!=null ) {
						_preferences.put(GenericModbusTcpSourceFactory.class.getSimpleName() + custom+"Name", "burnerTemperature");
						_preferences.put(GenericModbusTcpSourceFactory.class.getSimpleName() + custom+"Register", burnerTemperatureRegister);

						_preferences.remove(GenericModbusTcpSourceFactory.class.getSimpleName() + ".burnerTemperatureRegister");
					}

					exhaustTemperatureRegister = _preferences.get(GenericSiemensS7SourceFactory.class.getSimpleName() + ".exhaustTemperatureRegister", null);
					if (exhaustTemperatureRegister != null) {
						_preferences.put(GenericSiemensS7SourceFactory.class.getSimpleName() + ".customTemperatureName", "exhaustTemperature");
						_preferences.put(GenericSiemensS7SourceFactory.class.getSimpleName() + ".customTemperatureRegister", exhaustTemperatureRegister);

						_preferences.remove(GenericSiemensS7SourceFactory.class.getSimpleName() + ".exhaustTemperatureRegister");
					}
				} catch( Exception ex ) {
					_log.error("Error migrating preferences for selectable temperatures on Generic connectors", ex);
				}
			}

			if( version.compareTo(new Version("4.5-beta-7")) < 0 ) {
				// Each per-factory version key is renamed to "<Factory>.version". The Kapok block
				// below reads that new key, so it depends on this block running first.
				String[][] sourceFactoryVersionKeys = new String[][] {{CoffeeTechSourceFactory.class.getSimpleName(), "model"},
					{BescaManualSourceFactory.class.getSimpleName(), "bescaManualVersion"},
					{CoffedSerialSourceFactory.class.getSimpleName(), "coffedManualVersion"},
					{CoffedNetworkSourceFactory.class.getSimpleName(), "coffedAutoVersion"},
					{KapokSourceFactory.class.getSimpleName(), "kapokVersion"}};
				for( String[] sourceFactoryVersionKey : sourceFactoryVersionKeys) {
					String oldsourceFactoryVersionKey = sourceFactoryVersionKey[0] + "." + sourceFactoryVersionKey[1];
					String value = _preferences.get(oldsourceFactoryVersionKey, null);
					if (value != null) {
						_preferences.put(sourceFactoryVersionKey[0] + ".version", value);
						_preferences.remove(oldsourceFactoryVersionKey);
					}
				}
			}

			if( version.compareTo(new Version("4.6-beta-15"))<0 ) {
				try {
					ObjectMapper objectMapper = new ObjectMapper();
					Map<String,String> measureMap = new HashMap<>();
					measureMap.put("airflow", "drumPressure");
					measureMap.put("airflowControl", "drumPressureControl");
					String channelsJson = _preferences.get("channels", null);
					String[] channels = channelsJson != null ? objectMapper.readValue(channelsJson, String[].class) : new String[0];
					if( channels.length > 0 ) {
						for (Map.Entry<String,String> entry : measureMap.entrySet()) {
							String measureOld = entry.getKey();
							String measureNew = entry.getValue();
							String prefixOld = String.format("Channel.%s.", measureOld);
							String prefixNew = String.format("Channel.%s.", measureNew);
							String[] prefs = {"sourceFactory", "type", "index", "color", "visible", "offset", "ror"};
							if (GiesenPlcSourceFactory.class.getName().equals(_preferences.get(prefixOld + prefs[0], null))) {
								for (String pref : prefs) {
									String value = _preferences.get(prefixOld + pref, null);
									if( value!=null ) {
										_preferences.put(prefixNew + pref, value);
										_preferences.remove(prefixOld + pref);
									}
								}
								for(int i=0;i<channels.length;i++) {
									if( measureOld.equals(channels[i]) ) {
										channels[i] = measureNew;
										_preferences.put("channels", objectMapper.writeValueAsString(new LinkedHashSet<>(Arrays.asList(channels))));
										break;
									}
								}
							}
						}

					}
				} catch( Exception ex) {
					_log.error("Error migrating airflow to drum pressure", ex);
				}
			}

			if( version.compareTo(new Version("4.12-beta-6"))<0 ) {
				try {
					ObjectMapper objectMapper = new ObjectMapper();
					String jsonChannels = _preferences.get("channels", null);
					if (jsonChannels!=null && jsonChannels.matches("\\[.+\\]")) {
						String[] channels = objectMapper.readValue(jsonChannels, String[].class);
						for (String channel : channels) {
							if( channel.endsWith("Control")) {
								String prefix = String.format("Channel.%s.", channel);
								int visibility = _preferences.getInt(prefix + "visibility", 2);
								// Only channels whose name ends in "Control" are changed.
								// Visibility 1 becomes 0 and 3 becomes 2, while a missing value
								// (read as 2) is left alone.
								if (visibility==1 || visibility==3) {
									visibility--;
									_preferences.putInt(prefix + "visibility", visibility);
								}
							}
						}
					}

				} catch( Exception ex ) {
					_log.error("Error turning off control visibility", ex);
				}
			}

			if( version.compareTo(new Version("4.17-beta-4"))<0 ) {
				String className = KapokSourceFactory.class.getSimpleName();
				String machineVersionField = "version";
				String kapokVersion = _preferences.get(String.format("%s.%s", className, machineVersionField), null);
				if( kapokVersion!=null ) {
					// VERSION1 puts bean on slave 2 and exhaust on slave 1. Any other version
					// swaps them, and inlet is always set to 3.
					_preferences.put(String.format("%s.%s", className, "beanTemperatureSlave"), "VERSION1".equals(kapokVersion) ? "2" : "1");
					_preferences.put(String.format("%s.%s", className, "exhaustTemperatureSlave"), "VERSION1".equals(kapokVersion) ? "1" : "2");
					_preferences.put(String.format("%s.%s", className, "inletTemperatureSlave"), "3");

					_preferences.remove(String.format("%s.%s", className, machineVersionField));
				}
			}
		}

		// This runs whether or not the migrations above succeeded, because each of them catches
		// and logs its own errors. Once stamped, a failed step is never retried on a later start.
		try {
			_preferences.put("version", _version.toString());
			_preferences.flush();
			_preferences.sync();
		} catch (BackingStoreException ex) {
			_log.error("Failed updating Java prefs", ex);
		}
	}

    private void updatePreferences() throws IOException {
        // Updates are collected first and applied only if there are any. The file, its version and
        // the outbox copy are only rewritten in that case, so a file needing no change keeps its
        // older version.
        Collection<Runnable> updates = new ArrayList<>();
        final File preferencesFile = new File(_dataDirectory, "preferences.json");
        if( preferencesFile.exists() ) {
            final ObjectNode rootNode = _preferencesMapper.readValue(new FileReader(preferencesFile, Defaults.CHARSET), ObjectNode.class);
            // preferences.json must carry a "version" field. Otherwise the exception propagates to
            // run(), which logs it.
            final Version version = new Version(rootNode.get("version").asText());
            if( version.compareTo(new Version("4.15-beta-8"))<0 ) {
                try {
                    JsonNode printQrCodePositionNode = rootNode.get("printQrCodePosition");
                    if( printQrCodePositionNode!=null ) {
                        if( "BOTTOM_RIGHT".equals(printQrCodePositionNode.asText()) ) {
                            updates.add(() -> rootNode.put("printQrCodePosition", "BOTTOM"));
                        } else if( "TOP_LEFT".equals(printQrCodePositionNode.asText()) ) {
                            updates.add(() -> rootNode.put("printQrCodePosition", "TOP"));
                        }
                    }
                }  catch( Exception ex) {
                    _log.error("Error updating preferences", ex);
                }
            }
            if( !updates.isEmpty() ) {
                _log.info(String.format("Applying %s updates to preferences.json", updates.size()));
                for(Runnable runnable : updates ) {
                    runnable.run();
                }

                rootNode.put("version", _version.toString());

                _preferencesMapper.writeValue(new FileWriter(preferencesFile, Defaults.CHARSET), rootNode);

                final File outboxDirectory = new File(_dataDirectory, "outbox");
                final File preferencesOutboxFile = new File(outboxDirectory, "preferences.json");
                // The outbox directory must already exist, or the copy throws an IOException that
                // run() logs.
                Files.copy(preferencesFile.toPath(), preferencesOutboxFile.toPath(), StandardCopyOption.REPLACE_EXISTING);

            }
        }
    }
}
