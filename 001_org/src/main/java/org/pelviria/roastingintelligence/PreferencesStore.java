/*
 * Moves application settings and session state between the in-memory AppModel and a
 * java.util.prefs node, in both directions. load() reads each key, uses a default when a key is
 * absent, puts the values into the AppModel and its Preferences object, and then fires a
 * settings-changed event. save() writes the same model state back and flushes the node. Typed
 * helper pairs store ids, enums, enum sets as bit masks, colours as hex strings and arrays as JSON
 * text in the string-valued node. Password, score and count pass through a DES cipher and Base64
 * before storage, and channels are kept as one name list plus a group of keys for each channel.
 */
package org.pelviria.roastingintelligence;

import com.pelviria.util.model.Unit;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.awt.Color;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.function.Predicate;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.ui.listener.WindowPreferences;

public class PreferencesStore {

    private static final Log _log = LogFactory.getLog(PreferencesStore.class);

    public static final String PREF_SELECTED_PROFILE = "selectedProfileId";
    @Deprecated
    static final String PREF_DATA_DIRECTORY = "dataDirectory";
    static final String PREF_BASE_URL = "baseUrl";
    static final String PREF_SYNC_TIME = "syncTime";
    static final String PREF_ROASTING_PERSON = "selectedRoastingPerson";
    static final String PREF_MACHINE_ID = "roastingMachineId";
    static final String PREF_USER = "user";
    static final String PREF_USER_NAME = "userName";
    static final String PREF_PASSWORD = "password";
    static final String PREF_SCORE = "score";
    static final String PREF_COUNT = "count";
    static final String PREF_WEIGHT_UNIT = "weightUnit";
    static final String PREF_ROASTVALUE_UNIT = "roastValueUnit";
    static final String PREF_ROASTVALUE2_UNIT = "roastValue2Unit";
    static final String PREF_TEMP_UNIT = "temperatureUnit";
    static final String PREF_PRESSURE_UNIT = "pressureUnit";
    static final String PREF_REPLAY_ENABLED = "replayEnabled";
    static final String PREF_THRESHOLD_RESET_GAS = "resetGasThreshold";
    static final String PREF_TRACKING_ENABLED = "trackingEnabled";
    static final String PREF_THRESHOLD_START = "startDetectionThreshold";
    static final String PREF_THRESHOLD_END = "endDetectionThreshold";
    static final String PREF_MIN_TEMP = "minTemp";
    static final String PREF_MAX_TEMP = "maxTemp";
    static final String PREF_MIN_RISE_RATE = "minRiseRate";
    static final String PREF_MAX_RISE_RATE = "maxRiseRate";
    static final String PREF_TIME = "time";

    static final String PREF_REFERENCE_COMMENT_HISTORY_HIDDEN = "referenceCommentHistoryHidden";
    static final String PREF_GAS_CURVE_AS_COMMENTS_THRESHOLD = "gasCurveAsCommentsThreshold";
    static final String PREF_EVENT_AUTO_MARKING = "eventAutoMarking";
    static final String PREF_COMMENTING_BY_TEMP = "commentingByTemp";

    static final String PREF_SOUND_ALARM_ON_EVENTS = "soundAlarmOnEvents";
    static final String PREF_STOP_ROASTING_CONFIRMATION = "stopRoastingConfirmationEnabled";
    static final String PREF_CURVE_PREDICITON = "curvePredictionEnabled";
    static final String PREF_FIRSTCRACK_PREDICTION = "firstCrackPredictionEnabled";
    static final String PREF_FLICK_PREDICTION = "flickPredictionEnabled";

    static final String PREF_BETWEEN_BATCH_PROTOCOL = "betweenBatchProtocol";

    static final String PREF_DEVELOPMENT_TIME = "developmentTimeEnabled";

    static final String PREF_TIMER_TYPE = "timerType";

    static final String PREF_AUTO_DETECTION = "autoDetectionEnabled";
    static final String PREF_AUTO_START = "autoStartEnabled";
    static final String PREF_MAX_ROAST_COUNT = "maxRoastCount";
    static final String PREF_TIME_LAPSE = "timeLapse";

    static final String PREF_HINTS = "hints";

    static final String PREF_PREFILLS = "preFills";
    static final String PREF_ENABLED_EVENTS = "enabledEvents";
    static final String PREF_ENABLED_EVENTS_SIDEBAR = "enabledEventsSidebar";
    static final String PREF_ENABLED_EVENTS_CHART = "enabledEventsChart";
    static final String PREF_NUM_COMMENTS_SIDEBAR = "numCommentsSidebar";
    static final String PREF_CHANNELS = "channels";
    static final String PREF_ROR_SMOOTHING = "rorSmoothing";
    static final String PREF_ROR = "";

    public static final String PREF_PRINTERJOB_PRINTER = "PrinterJob.printer";
    public static final String PREF_PRINTERJOB_ORIENTATION = "PrinterJob.orientation";
    public static final String PREF_PAGEFORMAT_WIDTH = "PrintDialog.pageFormat.width";
    public static final String PREF_PAGEFORMAT_HEIGHT = "PrintDialog.pageFormat.height";

    /**
     * Prefix for the keys of one channel. It is filled with the channel name and then joined with
     * one of the SUFFIX_ constants, so a channel named beanTemperature keeps its colour under
     * "Channel.beanTemperature.color".
     */
    private static final String CHANNEL_PATTERN = "Channel.%s.";

    private static final String SUFFIX_FACTORY = "sourceFactory";
    private static final String SUFFIX_INDEX = "index";
    private static final String SUFFIX_TYPE = "type";
    private static final String SUFFIX_COLOR = "color";
    private static final String SUFFIX_VISIBILITY = "visibility";
    private static final String SUFFIX_OFFSET = "offset";
    private static final String SUFFIX_ROR = "";

    private static final String ENCRYPTION_ALGORITHM = "DES";

    /**
     * Every read and write in this class goes through this node, which the caller supplies.
     */
    private final Preferences _preferences;
    /**
     * Converts string arrays and lists to and from JSON text, because a preferences node holds
     * only strings and primitives.
     */
    private final ObjectMapper _objectMapper = new ObjectMapper();

    /**
     * Key material shared by encrypt and decrypt. It stays null when the constructor fails to
     * build it, and then both methods fall into their catch blocks and return null.
     */
    private DESKeySpec _keySpec;
    private final AppModel _appModel;

    /**
     * A failure to create the key is logged, not thrown, so plain settings can still be loaded and
     * saved.
     */
    public PreferencesStore(Preferences preferences, AppModel appModel) {
        _preferences = preferences;
        _appModel = appModel;
        try {
            _keySpec = new DESKeySpec("".getBytes("UTF8"));
        } catch (Exception ex) {
            _log.warn("Error creating encryption key.", ex);
        }
    }

    public Preferences getPreferences() {
        return _preferences;
    }

    public void exportPreferences(OutputStream stream) throws IOException, BackingStoreException {
        String password = _preferences.get(PREF_PASSWORD, null);
        // The password is removed before exporting so the exported XML leaves it out; the finally
        // block puts it back even when the export throws.
        _preferences.remove(PREF_PASSWORD);
        try {
            _preferences.exportNode(stream);
        } finally {
            // The password is restored only when one existed; otherwise the key just stays absent.
            if (password != null) {
                _preferences.put(PREF_PASSWORD, password);
            }
        }
    }

    public WindowPreferences newWindowPreferences() {
        return new WindowPreferences(_preferences);
    }

    /**
     * Ids are read as longs with -1 as the default. Zero and negative values all come back as
     * null, so a stored 0 reads the same as no entry.
     */
    public Long getId(String key) {
        long value = _preferences.getLong(key, -1);
        return (value > 0) ? value : null;
    }

    public void setId(String key, Long value) {
        // A null id deletes the key instead of storing a marker, and getId then reports null.
        if (value != null) {
            _preferences.putLong(key, value);
        } else {
            _preferences.remove(key);
        }
    }

    /**
     * Returns defaultValue both when the key is absent and when its JSON fails to parse, because
     * getArray returns null in both cases.
     */
    public <T> T[] getArray(String key, Class<T[]> clazz, T[] defaultValue) {
        T[] array = getArray(key, clazz);
        return array != null ? array : defaultValue;
    }

    public <T> T[] getArray(String key, Class<T[]> clazz) {
        String string = _preferences.get(key, null);
        if (string != null) {
            try {
                // Unparseable JSON is logged and reported as null instead of thrown, so a
                // corrupted entry behaves like a missing one.
                return _objectMapper.readValue(string, clazz);
            } catch (Exception ex) {
                _log.error("Error reading value " + string, ex);
                return null;
            }
        }
        return null;
    }

    /**
     * Serializes any object to JSON, so a List written here can be read back as an array with
     * getArray, as save and load do with channel names. Null removes the key. On a serialization
     * error the error is logged and the earlier value is kept.
     */
    public void setArray(String key, Object object) {
        try {
            if (object != null) {
                _preferences.put(key, _objectMapper.writeValueAsString(object));
            } else {
                _preferences.remove(key);
            }
        } catch (Exception ex) {
            _log.error("Error writing value " + object, ex);
        }
    }

    /**
     * The enum type comes from def, so def must be non-null whenever the key holds a value. A
     * stored name that matches no constant makes Enum.valueOf throw IllegalArgumentException.
     */
    public <T extends Enum<T>> T getEnum(String key, T def) {
        String enumName = _preferences.get(key, null);
        if (enumName != null) {
            return Enum.valueOf(def.getDeclaringClass(), enumName);
        }
        return def;
    }

    /**
     * Same lookup with an explicit class; it returns null instead of a default when the key is
     * absent.
     */
    public <T extends Enum<T>> T getEnum(String key, Class<T> enumClazz) {
        String enumName = _preferences.get(key, null);
        if (enumName != null) {
            return Enum.valueOf(enumClazz, enumName);
        }
        return null;
    }

    /**
     * Stores name(), not the ordinal, so reordering the constants keeps stored values valid, but
     * renaming them does not.
     */
    public <T extends Enum<T>> void setEnum(String key, T value) {
        if (value != null) {
            _preferences.put(key, value.name());
        } else {
            _preferences.remove(key);
        }
    }

    /**
     * Expects hex digits as written by setColor. new Color(int) takes only the low 24 bits, so the
     * result is always opaque. Text that is not valid hex throws NumberFormatException.
     */
    public Color getColor(String key, Color def) {
        String colorHexString = _preferences.get(key, null);
        if (colorHexString != null) {
            return new Color(Integer.parseInt(colorHexString, 16));
        }
        return def;
    }

    public void setColor(String key, Color value) {
        if (value != null) {
            // Masks away the alpha byte and pads to six digits so values keep a fixed width. Pure
            // blue, RGB 0x0000ff, becomes "ff" and then "0000ff".
            _preferences.put(key, StringUtils.leftPad(Integer.toHexString(value.getRGB() & 0x00ffffff), 6, "0"));
        } else {
            _preferences.remove(key);
        }
    }

    /**
     * Decodes a bit mask where bit n marks the constant with ordinal n. When the key is absent,
     * the default 1 + 2 = 3 selects the first two constants. Example: a stored 5 is binary 101, so
     * ordinals 0 and 2 are included and ordinal 1 is not.
     */
    public <E extends Enum<E>> EnumSet<E> getEnumSet(String key, Class<E> enumClass) {
        int intValue = _preferences.getInt(key, 1 + 2);

        EnumSet<E> enumSet = EnumSet.noneOf(enumClass);
        for (E e : enumClass.getEnumConstants()) {
            // The mask is 2 to the power of the ordinal, that is 1, 2, 4, 8 for ordinals 0 to 3.
            int mask = (int) Math.pow(2, e.ordinal());
            if ((intValue & mask) > 0) {
                enumSet.add(e);
            }
        }
        return enumSet;
    }

    /**
     * Reverses getEnumSet by ORing one bit per member. A set holding ordinals 0 and 2 is stored as
     * 1 | 4 = 5. An empty set is stored as 0 and reads back empty, not as the default. Null
     * removes the key, so the next read returns the first two constants.
     */
    public <E extends Enum<E>> void setEnumSet(String key, EnumSet<E> enumSet) {
        if (enumSet != null) {
            int intValue = 0;
            for (E e : enumSet) {
                int mask = (int) Math.pow(2, e.ordinal());
                intValue = intValue | mask;
            }
            _preferences.putInt(key, intValue);
        } else {
            _preferences.remove(key);
        }
    }

    /**
     * Fills the model and ends with fireSettingsChanged, so listeners see all values at once. A
     * malformed base URL makes the URI constructor throw URISyntaxException before any value
     * reaches the model.
     */
    public void load() throws URISyntaxException {
        String url = _preferences.get(PREF_BASE_URL, "https://roasting-service.example");
        // When the system property is set it overrides the stored value, which in turn overrides
        // the built-in default.
        if (System.getProperty("org.pelviria.roastingintelligence.baseUrl") != null) {
            url = System.getProperty("org.pelviria.roastingintelligence.baseUrl");
        }
        // Trimmed because surrounding whitespace would make URI construction fail.
        _appModel.setUri(new URI(url.trim()));
        _appModel.setSyncTime(_preferences.getLong(PREF_SYNC_TIME, -1));
        _appModel.setSelectedRoastingPerson(_preferences.get(PREF_ROASTING_PERSON, null));
        long profileId = _preferences.getLong(PREF_SELECTED_PROFILE, -1);
        // Only a positive id selects a profile; otherwise the model keeps the profile it already
        // has.
        if (profileId > 0) {
            _appModel.setSelectedProfileId(profileId);
        }
        // addAll merges the stored hints into the model's existing hints instead of replacing
        // them.
        _appModel.getHints().addAll(getEnumSet(PREF_HINTS, AppModel.Hint.class));

        String user = _preferences.get(PREF_USER, null);
        String username = _preferences.get(PREF_USER_NAME, null);
        String password = _preferences.get(PREF_PASSWORD, null);
        String score = _preferences.get(PREF_SCORE, null);
        String count = _preferences.get(PREF_COUNT, null);
        _appModel.setUser(user);
        _appModel.setUserName(username);
        if (password != null) {
            // If decryption fails, decrypt returns null and that null is passed to the model.
            _appModel.setPassword(decrypt(password));
        }
        // Remember-password is on when no user name is stored. When a user name exists, it is on
        // only if a password was stored with it, which matches save writing the password only
        // while remembering.
        _appModel.setRememberPassword(username == null || password != null);
        // A blank or absent score or count loads as 0; a stored one is decrypted and then parsed
        // as a long.
        _appModel.setScore(StringUtils.isNotBlank(score) ? Long.valueOf(decrypt(score)) : 0);
        _appModel.setCount(StringUtils.isNotBlank(count) ? Long.valueOf(decrypt(count)) : 0);

        com.pelviria.roastingintelligence.Preferences preferences = _appModel.getPreferences();
        // Temperature and pressure units both go through setPreferredUnit; save reads each back by
        // passing the same unit used as its default here.
        preferences.setPreferredUnit(Unit.valueOf(_preferences.get(PREF_TEMP_UNIT, Unit.CELSIUS.name())));
        preferences.setPreferredUnit(Unit.valueOf(_preferences.get(PREF_PRESSURE_UNIT, Unit.PASCAL.name())));
        preferences.setWeightUnit(Unit.valueOf(_preferences.get(PREF_WEIGHT_UNIT, Unit.KG.name())));
        preferences.setRoastValueUnit(Unit.valueOf(_preferences.get(PREF_ROASTVALUE_UNIT, Defaults.ROAST_VALUE_UNIT.name())));
        preferences.setRoastValue2Unit(Unit.valueOf(_preferences.get(PREF_ROASTVALUE2_UNIT, Defaults.ROAST_VALUE_UNIT.name())));

        preferences.setReplayEnabled(_preferences.getBoolean(PREF_REPLAY_ENABLED, true));
        preferences.setResetGasThreshold(_preferences.getInt(PREF_THRESHOLD_RESET_GAS, -1));
        preferences.setTrackingEnabled(_preferences.getBoolean(PREF_TRACKING_ENABLED, false));
        preferences.setStartThreshold(_preferences.getDouble(PREF_THRESHOLD_START, Defaults.TEMPERATURE_DROP_START.doubleValue()));
        preferences.setEndThreshold(_preferences.getDouble(PREF_THRESHOLD_END, Defaults.TEMPERATURE_DROP_END.doubleValue()));
        preferences.setMinTemp(_preferences.getDouble(PREF_MIN_TEMP, 45.0));
        preferences.setMaxTemp(_preferences.getDouble(PREF_MAX_TEMP, 275.0));
        preferences.setMinRiseRate(_preferences.getDouble(PREF_MIN_RISE_RATE, 0.0));
        preferences.setMaxRiseRate(_preferences.getDouble(PREF_MAX_RISE_RATE, Defaults.MAX_RISE_RATE));
        preferences.setTime(_preferences.getLong(PREF_TIME, 1020));
        preferences.setReferenceCommentHistoryHidden(_preferences.getBoolean(PREF_REFERENCE_COMMENT_HISTORY_HIDDEN, true));
        preferences.setGasCurveAsCommentsThreshold(_preferences.getInt(PREF_GAS_CURVE_AS_COMMENTS_THRESHOLD, -1));

        preferences.setCommentingByTemp(_preferences.getBoolean(PREF_COMMENTING_BY_TEMP, false));
        preferences.setEventAutoMarking(_preferences.getBoolean(PREF_EVENT_AUTO_MARKING, false));

        preferences.setSoundAlarmOnEventsEnabled(_preferences.getBoolean(PREF_SOUND_ALARM_ON_EVENTS, false));
        preferences.setStopRoastingConfirmationEnabled(_preferences.getBoolean(PREF_STOP_ROASTING_CONFIRMATION, true));
        preferences.setCurvePredictionEnabled(_preferences.getBoolean(PREF_CURVE_PREDICITON, true));
        preferences.setFirstCrackPredictionEnabled(_preferences.getBoolean(PREF_FIRSTCRACK_PREDICTION, true));
        preferences.setFlickPredictionEnabled(_preferences.getBoolean(PREF_FLICK_PREDICTION, true));

        preferences.setBetweenBatchProtocolEnabled(_preferences.getBoolean(PREF_BETWEEN_BATCH_PROTOCOL, true));

        // The overload taking a default constant is used so an absent key yields that constant.
        preferences.setRorSmoothing(getEnum(PREF_ROR_SMOOTHING, Defaults.ROR_SMOOTHING));
        preferences.setRor(_preferences.getInt(PREF_ROR, 60));

        preferences.setTimerType(getEnum(PREF_TIMER_TYPE, Defaults.TIMER_TYPE));

        preferences.setAutoDetectionEnabled(_preferences.getBoolean(PREF_AUTO_DETECTION, true));
        preferences.setAutoStartEnabled(_preferences.getBoolean(PREF_AUTO_START, false));
        preferences.setMaxRoastCount(_preferences.getInt(PREF_MAX_ROAST_COUNT, 20));
        preferences.setTimeLapseEnabled(_preferences.getBoolean(PREF_TIME_LAPSE, false));

        // As with the profile id, a non-positive value means not set and leaves the model
        // untouched.
        long machineId = _preferences.getLong(PREF_MACHINE_ID, -1);
        if (machineId > 0) {
            preferences.setSelectedMachineId(machineId);
        }

        // Each of the three event lists falls back to the same default array when absent or
        // unreadable.
        preferences.setEnabledEventsPopup(getArray(PREF_ENABLED_EVENTS, String[].class, Defaults.ENABLED_EVENTS));
        preferences.setEnabledEventsSidebar(getArray(PREF_ENABLED_EVENTS_SIDEBAR, String[].class, Defaults.ENABLED_EVENTS));
        preferences.setEnabledEventsChart(getArray(PREF_ENABLED_EVENTS_CHART, String[].class, Defaults.ENABLED_EVENTS));
        // Pre-fills are set only when stored; otherwise the Preferences object keeps its own
        // value.
        String[] preFills = getArray(PREF_PREFILLS, String[].class);
        if (preFills != null) {
            preferences.setPreFills(preFills);
        }
        preferences.setNumCommentsSidebar(_preferences.getInt(PREF_NUM_COMMENTS_SIDEBAR, 3));

        // With no stored channel list the model's channels stay as they are. With a list, the
        // channels are rebuilt entirely from the keys stored for each channel.
        String[] channelNames = getArray(PREF_CHANNELS, String[].class);
        if (channelNames != null) {
            int i = 0;
            List<Channel> channels = new ArrayList<>();
            for (String channelName : channelNames) {
                // Default colours are given out by position, and i stops advancing once the
                // palette runs out, so each later channel defaults to gray. With three palette
                // colours, channels 0 to 2 get them and channel 3 onward gets gray.
                Color defaultColor = i >= Defaults.COLORS.length ? Color.GRAY : Defaults.COLORS[i++];
                String prefix = String.format(CHANNEL_PATTERN, channelName);
                Channel channel = new Channel(channelName);
                // An unknown class name is logged and the channel is left without a source
                // factory; the load carries on.
                String sourceFactoryClassName = _preferences.get(prefix + SUFFIX_FACTORY, null);
                if (sourceFactoryClassName != null) {
                    try {
                        channel.setSourceFactory((Class) Class.forName(sourceFactoryClassName));
                    } catch (ClassNotFoundException ex) {
                        _log.error("Error loading preferences", ex);
                    }
                }
                channel.setIndex(_preferences.getInt(prefix + SUFFIX_INDEX, 0));
                channel.setProbeType(_preferences.get(prefix + SUFFIX_TYPE, null));
                // Control channels get no stored colour, because their colour is derived from a
                // matching channel below.
                if (!channel.isControlChannel()) {
                    channel.setColor(getColor(prefix + SUFFIX_COLOR, defaultColor));
                }
                channel.setVisibility(getEnumSet(prefix + SUFFIX_VISIBILITY, Channel.Visibility.class));
                channel.setOffset(_preferences.getDouble(prefix + SUFFIX_OFFSET, 0));
                // The same key is read twice, first as an int for entries that hold a number, then
                // as a boolean. Preferences returns the given default when a value does not parse
                // as the requested type. So a stored true or false wins, a stored positive number
                // gives true, and with neither the beanTemperature channel defaults to on and all
                // others to off.
                final boolean legacyRor = _preferences.getInt(prefix + SUFFIX_ROR, "beanTemperature".equals(channelName) ? 1 : -1) > 0;
                channel.setRorEnabled(_preferences.getBoolean(prefix + SUFFIX_ROR, legacyRor));
                channels.add(channel);
            }
            // Runs only after all channels exist, because a control channel can come before the
            // channel it follows in the list.
            for (Channel channel : channels) {
                if (channel.isControlChannel()) {
                    // A control channel takes the colour of the first non-control channel whose
                    // name is a prefix of its own name, or black when there is none. List order
                    // decides which channel wins when several names match.
                    channels.stream()
                            .filter(Predicate.not(Channel::isControlChannel))
                            .filter(c -> channel.getName().startsWith(c.getName()))
                            .findFirst()
                            .ifPresentOrElse(
                                    c -> channel.setColor(c.getColor()),
                                    () -> channel.setColor(Color.BLACK));
                }
            }
            preferences.setChannels(channels);
        }
        _appModel.fireSettingsChanged();
    }

    /**
     * Writes the model back in one pass and then flushes. BackingStoreException is caught and
     * logged, so callers never see a storage failure; JSON errors in setArray and cipher errors
     * are also only logged.
     */
    public void save() {
        try {
            _preferences.putLong(PREF_SYNC_TIME, _appModel.getSyncTime());

            // The user id is written only together with a user name. Without a user name both keys
            // are removed, while a null user with a name leaves any earlier user entry in place.
            if (_appModel.getUserName() != null) {
                if (_appModel.getUser() != null) {
                    _preferences.put(PREF_USER, _appModel.getUser());
                }
                _preferences.put(PREF_USER_NAME, _appModel.getUserName());
            } else {
                _preferences.remove(PREF_USER);
                _preferences.remove(PREF_USER_NAME);
            }
            // The password is kept only when remembering is on; otherwise any stored copy is
            // deleted, which load then reads as remember-password off if a user name remains.
            if (_appModel.getPassword() != null && _appModel.getRememberPassword()) {
                putEncrypted(PREF_PASSWORD, _appModel.getPassword());
            } else {
                _preferences.remove(PREF_PASSWORD);
            }
            // Score and count are always written, encrypted as decimal text. If encryption fails,
            // putEncrypted removes the key and load reads it as 0.
            putEncrypted(PREF_SCORE, String.valueOf(_appModel.getScore()));
            putEncrypted(PREF_COUNT, String.valueOf(_appModel.getCount()));

            _preferences.put(PREF_TEMP_UNIT, _appModel.getPreferences().getPreferredUnit(Unit.CELSIUS).name());
            _preferences.put(PREF_PRESSURE_UNIT, _appModel.getPreferences().getPreferredUnit(Unit.PASCAL).name());
            _preferences.put(PREF_WEIGHT_UNIT, _appModel.getPreferences().getWeightUnit().name());
            _preferences.put(PREF_ROASTVALUE_UNIT, _appModel.getPreferences().getRoastValueUnit().name());
            _preferences.put(PREF_ROASTVALUE2_UNIT, _appModel.getPreferences().getRoastValue2Unit().name());
            _preferences.putBoolean(PREF_REPLAY_ENABLED, _appModel.getPreferences().isReplayEnabled());
            _preferences.putInt(PREF_THRESHOLD_RESET_GAS, _appModel.getPreferences().getResetGasThreshold());
            _preferences.putBoolean(PREF_TRACKING_ENABLED, _appModel.getPreferences().isTrackingEnabled());
            _preferences.putDouble(PREF_THRESHOLD_START, _appModel.getPreferences().getStartThreshold());
            _preferences.putDouble(PREF_THRESHOLD_END, _appModel.getPreferences().getEndThreshold());
            _preferences.putLong(PREF_TIME, _appModel.getPreferences().getTime());
            _preferences.putDouble(PREF_MIN_TEMP, _appModel.getPreferences().getMinTemp());
            _preferences.putDouble(PREF_MAX_TEMP, _appModel.getPreferences().getMaxTemp());
            _preferences.putDouble(PREF_MIN_RISE_RATE, _appModel.getPreferences().getMinRiseRate());
            _preferences.putDouble(PREF_MAX_RISE_RATE, _appModel.getPreferences().getMaxRiseRate());
            _preferences.putBoolean(PREF_REFERENCE_COMMENT_HISTORY_HIDDEN, _appModel.getPreferences().isReferenceCommentHistoryHidden());
            _preferences.putInt(PREF_GAS_CURVE_AS_COMMENTS_THRESHOLD, _appModel.getPreferences().getGasCurveAsCommentsThreshold());

            _preferences.putBoolean(PREF_COMMENTING_BY_TEMP, _appModel.getPreferences().isCommentingByTemp());
            _preferences.putBoolean(PREF_EVENT_AUTO_MARKING, _appModel.getPreferences().isEventAutoMarking());

            _preferences.putBoolean(PREF_SOUND_ALARM_ON_EVENTS, _appModel.getPreferences().isSoundAlarmOnEventsEnabled());
            _preferences.putBoolean(PREF_STOP_ROASTING_CONFIRMATION, _appModel.getPreferences().isStopRoastingConfirmationEnabled());
            _preferences.putBoolean(PREF_CURVE_PREDICITON, _appModel.getPreferences().isCurvePredictionEnabled());
            _preferences.putBoolean(PREF_FIRSTCRACK_PREDICTION, _appModel.getPreferences().isFirstCrackPredictionEnabled());
            _preferences.putBoolean(PREF_FLICK_PREDICTION, _appModel.getPreferences().isFlickPredictionEnabled());

            _preferences.putBoolean(PREF_BETWEEN_BATCH_PROTOCOL, _appModel.getPreferences().isBetweenBatchProtocolEnabled());

            setEnum(PREF_ROR_SMOOTHING, _appModel.getPreferences().getRorSmoothing());
            _preferences.putInt(PREF_ROR, _appModel.getPreferences().getRor());

            setEnum(PREF_TIMER_TYPE, _appModel.getPreferences().getTimerType());

            _preferences.putBoolean(PREF_AUTO_DETECTION, _appModel.getPreferences().isAutoDetectionEnabled());
            _preferences.putBoolean(PREF_AUTO_START, _appModel.getPreferences().isAutoStartEnabled());
            _preferences.putInt(PREF_MAX_ROAST_COUNT, _appModel.getPreferences().getMaxRoastCount());
            _preferences.putBoolean(PREF_TIME_LAPSE, _appModel.getPreferences().isTimeLapseEnabled());

            // A null person or machine id deletes its key, so on the next load the model keeps its
            // own value.
            if (_appModel.getSelectedRoastingPerson() != null) {
                _preferences.put(PREF_ROASTING_PERSON, _appModel.getSelectedRoastingPerson());
            } else {
                _preferences.remove(PREF_ROASTING_PERSON);
            }
            if (_appModel.getPreferences().getSelectedMachineId() != null) {
                _preferences.putLong(PREF_MACHINE_ID, _appModel.getPreferences().getSelectedMachineId());
            } else {
                _preferences.remove(PREF_MACHINE_ID);
            }

            setEnumSet(PREF_HINTS, _appModel.getHints());

            setArray(PREF_ENABLED_EVENTS_CHART, _appModel.getPreferences().getEnabledEventsChart());
            setArray(PREF_ENABLED_EVENTS_SIDEBAR, _appModel.getPreferences().getEnabledEventsSidebar());
            setArray(PREF_ENABLED_EVENTS, _appModel.getPreferences().getEnabledEventsPopup());
            setArray(PREF_PREFILLS, _appModel.getPreferences().getPreFills());
            _preferences.putInt(PREF_NUM_COMMENTS_SIDEBAR, _appModel.getPreferences().getNumCommentsSidebar());

            // Names are collected in list order. This list, saved as JSON at the end, is what load
            // walks through, so a channel's keys are read back only if its name is in it.
            List<String> channels = new ArrayList<>();
            for (Channel channel : _appModel.getPreferences().getChannels()) {
                channels.add(channel.getName());
                String prefix = String.format(CHANNEL_PATTERN, channel.getName());
                // The factory class name, index and probe type are written only for channels with
                // a source factory. Without one, the factory and type keys are removed but an
                // older index entry stays.
                if (channel.getSourceFactory() != null) {
                    _preferences.put(prefix + SUFFIX_FACTORY, channel.getSourceFactory().getName());
                    _preferences.putInt(prefix + SUFFIX_INDEX, channel.getIndex());
                    _preferences.put(prefix + SUFFIX_TYPE, channel.getProbeType());
                } else {
                    _preferences.remove(prefix + SUFFIX_FACTORY);
                    _preferences.remove(prefix + SUFFIX_TYPE);
                }
                _preferences.putDouble(prefix + SUFFIX_OFFSET, channel.getOffset());
                setEnumSet(prefix + SUFFIX_VISIBILITY, channel.getVisibility());
                // A control channel's colour is not stored, because load derives it from its
                // matching channel.
                if (!channel.isControlChannel()) {
                    setColor(prefix + SUFFIX_COLOR, channel.getColor());
                }
                // The regex needs at least one character before "Temperature", so only names
                // ending in it keep a RoR flag. For all others the key is removed, and load falls
                // back to the legacy default.
                if (channel.getName().matches(".+Temperature")) {
                    _preferences.putBoolean(prefix + SUFFIX_ROR, channel.isRorEnabled());
                } else {
                    _preferences.remove(prefix + SUFFIX_ROR);
                }
            }
            setArray(PREF_CHANNELS, channels);

            // flush writes pending changes to the backing store; sync also brings in changes made
            // by other processes to this node.
            _preferences.flush();
            _preferences.sync();
        } catch (BackingStoreException e) {
            _log.error("Execption saving preferences", e);
        }
    }

    /**
     * A value that cannot be encrypted (encrypt() warns and gives null) is not stored.
     */
    private void putEncrypted(String key, String clearText) {
        // Removing the key on failure means a stale encrypted value from an earlier save never
        // survives a failed encryption.
        String encrypted = encrypt(clearText);
        if (encrypted != null) {
            _preferences.put(key, encrypted);
        } else {
            _preferences.remove(key);
        }
    }

    /**
     * Builds a DES key from _keySpec, encrypts the UTF-8 bytes and returns Base64 text. Any
     * failure, including a _keySpec the constructor could not build, is logged and gives null.
     */
    private String encrypt(String clearText) {
        try {
            // Get the object of SecretKeyFactory
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(ENCRYPTION_ALGORITHM);

            // Get the SecretKey from the generated secret
            SecretKey key = keyFactory.generateSecret(_keySpec);

            byte[] clearTextBytes = clearText.getBytes("UTF-8");
            // Only the algorithm name is given, so mode and padding are the provider's defaults.
            // decrypt uses the same name and so the same defaults; the two must stay paired for
            // stored values to read back.
            Cipher cipher = Cipher.getInstance(ENCRYPTION_ALGORITHM);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] encrypedBytes = cipher.doFinal(clearTextBytes);
            return Base64.encodeBase64String(encrypedBytes);
        } catch (Exception e) {
            _log.warn("Error encrypting password. Password not saved.", e);
            return null;
        }
    }

    /**
     * Reverses encrypt: it Base64-decodes the text, decrypts it with the same key and reads the
     * bytes as UTF-8. A wrong key, corrupt text or a missing key spec is logged and gives null,
     * which callers receive as the value.
     */
    private String decrypt(String encrypted) {
        try {
            // Get the object of SecretKeyFactory
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(ENCRYPTION_ALGORITHM);

            // Get the SecretKey from the generated secret
            SecretKey key = keyFactory.generateSecret(_keySpec);

            byte[] encrypedBytes = Base64.decodeBase64(encrypted);
            Cipher cipher = Cipher.getInstance(ENCRYPTION_ALGORITHM);
            cipher.init(Cipher.DECRYPT_MODE, key);
            byte[] clearTextBytes = cipher.doFinal(encrypedBytes);
            return new String(clearTextBytes, "UTF-8");
        } catch (Exception e) {
            _log.warn("Error decrypting password.", e);
            return null;
        }
    }
}
