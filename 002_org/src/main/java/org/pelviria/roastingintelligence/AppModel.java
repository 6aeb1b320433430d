/*
 * Holds the client's working state: connection and login details, preferences, and the machines,
 * profiles, lots, reference roasts, between-batch logs, analyses, goals, checks, scheduled and
 * recent roasts. As an Observable, most setters only call setChanged, so observers hear of those
 * changes at the next notifyObservers call, which activate, setRecentRoasts and addRecentRoast
 * make. Once activate has run, the model is also one of its own CsarDataListeners, so data passed
 * through dataReceived replaces the workers, profiles and lots and prunes references to vanished
 * profiles. The current machine, profile, scheduled roast and roasting person drive helpers that
 * derive labels, thresholds, channels and weights from preferences.
 */
package org.pelviria.roastingintelligence;

import com.pelviria.roastingintelligence.Preferences;
import com.pelviria.util.model.Unit;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonFilter;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.listener.CsarDataListener;
import org.pelviria.roastingintelligence.listener.SettingsListener;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Analysis;
import org.pelviria.roastingintelligence.model.BetweenBatchLog;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.Curve;
import org.pelviria.roastingintelligence.model.Goal;
import org.pelviria.roastingintelligence.model.Lot;
import org.pelviria.roastingintelligence.model.LotConsistencyCheck;
import org.pelviria.roastingintelligence.model.Machine;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.Profile;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.RoastingComment;
import org.pelviria.roastingintelligence.model.Scheduled;
import org.pelviria.roastingintelligence.model.UnsavedBetweenBatchLog;
import org.pelviria.roastingintelligence.model.WorkerTask;
import org.pelviria.roastingintelligence.remote.Version;
import org.pelviria.roastingintelligence.service.RoastPersister;
import org.pelviria.roastingintelligence.util.CollectionUtil;
import org.pelviria.roastingintelligence.util.StringUtil;

@JsonAutoDetect(
        fieldVisibility = JsonAutoDetect.Visibility.NONE,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE
)
@JsonPropertyOrder({"machines", "profiles", "lots", "workers", "references", "betweenBatchLogs", 
        "goals", "checks", "analyses"})
@JsonFilter("appModel")
public class AppModel extends Observable implements CsarDataListener {

    public static enum TimerType {

        NONE,
        DEVELOPMENT,
        MODULATION

    }

    public static enum Hint {
        COMMENTS,
        BETWEEN_BATCH_RESET,
        TRACKING
    }

    public static final String PREFERENCES_FILE = "preferences.json";
    public static final String MACHINE_FILE = "machine.json";

    // Used by activate to report a failed load of recent roasts instead of letting the exception
    // escape.
    private final Log _log = LogFactory.getLog(AppModel.class);

    private final Version _version;

    private URI _uri;

    private boolean _demoMode;

    private String _user;

    private String _userName;

    private String _password;

    private boolean _rememberPassword;

    // Starts at -1 and keeps that value until setScore is called.
    private long _score = -1;

    private long _count;

    private Preferences _preferences = new Preferences();

    private File _dataDirectory;

    // Volatile selection fields are read and written from different threads without holding the
    // model's lock.
    private volatile String _selectedRoastingPerson;

    private volatile Long _selectedProfileId;

    private volatile Long _currentScheduledId;

    // Machines, references and analyses are cleared and refilled in place by their synchronized
    // setters, so this map instance never changes after construction.
    private volatile Map<Long, Machine> _machines;

    private volatile Collection<String> _workers;

    private volatile Map<Long, Profile> _profiles;

    private volatile Map<Long, Lot> _lots;

    private volatile Map<Long, Roast> _references;

    private volatile Map<Long, BetweenBatchLog> _betweenBatchLogs;

    private volatile Map<Long, Analysis> _analyses;

    // Starts as an immutable empty map and is only ever replaced whole by setScheduledRoasts,
    // never changed in place.
    private volatile Map<Long, Scheduled> _scheduledRoasts;

    private volatile List<Roast> _recentRoasts;

    private volatile Map<Long, Collection<Goal>> _goals;

    private volatile Map<Long, LotConsistencyCheck> _checks;

    private volatile Collection<WorkerTask> _tasks;

    private volatile BetweenBatchModel _betweenBatchModel;

    private volatile UnsavedBetweenBatchLog _betweenBatchLog;

    // Returned live by getHints, so callers add and remove hints directly on this set.
    private final EnumSet<Hint> _hints = EnumSet.noneOf(Hint.class);

    // Starts at -1 and keeps that value until setSyncTime is called.
    private volatile long _syncTime = -1;

    private volatile boolean _restartRequired;

    private RoastPersister _roastPersister;

    // Copy-on-write sets let the fire methods iterate while listeners add or remove themselves,
    // without a ConcurrentModificationException.
    private final CopyOnWriteArraySet<CsarDataListener> _csarDataListeners = new CopyOnWriteArraySet<CsarDataListener>();
    private final CopyOnWriteArraySet<SettingsListener> _settingsListeners = new CopyOnWriteArraySet<SettingsListener>();

    // Jackson rebuilds the model from its "version" property alone. Every collection starts empty,
    // and the URI points at the default host that isReadOnlyConnection checks for.
    @JsonCreator
    public AppModel(@JsonProperty("version") Version version) throws URISyntaxException {
        super();
        _version = version;
        _uri = new URI("https://roasting.example");
        _machines = Collections.synchronizedMap(new LinkedHashMap<Long, Machine>());
        _workers = Collections.synchronizedSet(new LinkedHashSet<String>());
        _lots = Collections.synchronizedMap(new LinkedHashMap<Long, Lot>());
        _profiles = Collections.synchronizedMap(new LinkedHashMap<Long, Profile>());
        // Insertion-ordered maps keep server order for machines, lots, profiles, goals and checks.
        // References, between-batch logs and analyses are looked up only by key, so a plain
        // HashMap is used for them.
        _references = Collections.synchronizedMap(new HashMap<Long, Roast>());
        _betweenBatchLogs = Collections.synchronizedMap(new HashMap<Long, BetweenBatchLog>());
        _analyses = Collections.synchronizedMap(new HashMap<Long, Analysis>());
        _scheduledRoasts = Collections.emptyMap();
        _recentRoasts = new CopyOnWriteArrayList<>();
        _goals = Collections.synchronizedMap(new LinkedHashMap<Long, Collection<Goal>>());
        _checks = Collections.synchronizedMap(new LinkedHashMap<Long, LotConsistencyCheck>());
        _tasks = new CopyOnWriteArrayList<>();
    }

    @JsonProperty
    public Version getVersion() {
        return _version;
    }

    // Requires setRoastPersister to have been called first, because the persister is used here
    // without a null check. Registering this model as a listener lets it take part in
    // fireCsarDataReceived.
    public void activate() {
        _csarDataListeners.add(this);
        try {
            // A load failure is only logged, and the model stays active with whatever recent
            // roasts it already held.
            setRecentRoasts(_roastPersister.loadRecentRoasts(_preferences.getMaxRoastCount()));
        } catch (Exception ex) {
            _log.error("Error loading recent roasts", ex);
        }

        // Observable sends this only if some setter has flagged a change since the last
        // notification, for example setMachines or setProfiles. If nothing is flagged, no observer
        // is called.
        notifyObservers();
    }

    public boolean isDemoMode() {
        return _demoMode;
    }

    public void setDemoMode(boolean demoMode) {
        this._demoMode = demoMode;
    }

    // True only when demo mode is on and the URI host equals the constructor's default host,
    // ignoring case. Any other host makes the connection writable even in demo mode.
    public boolean isReadOnlyConnection() {
        return _demoMode && _uri.getHost().equalsIgnoreCase("roasting.example");
    }

    public long getSyncTime() {
        return _syncTime;
    }

    public void setSyncTime(long syncTime) {
        _syncTime = syncTime;
    }

    public boolean isRestartRequired() {
        return _restartRequired;
    }

    public void setRestartRequired(boolean restartRequired) {
        _restartRequired = restartRequired;
    }

    public RoastPersister getRoastPersister() {
        return _roastPersister;
    }

    public void setRoastPersister(RoastPersister roastPersister) {
        _roastPersister = roastPersister;
    }

    // Looks the id up in the current scheduled map, so setScheduledRoasts must run first. An id
    // that is not present leaves the weight unit unchanged.
    public void setCurrentScheduledId(Long id) {
        _log.info("Selecting scheduled " + id);
        this._currentScheduledId = id;
        Scheduled scheduled = getCurrentScheduled();
        if (scheduled != null && scheduled.getWeight() != null) {
            // Makes the preferred weight unit follow the scheduled batch, so weights entered next
            // use the same unit.
            _preferences.setWeightUnit(scheduled.getWeight().getUnit());
        }
        setChanged();
    }

    // Profile ids resolve through the profiles map. Example: profile "P", two source lots and
    // 1234.5 kg gives "P | 2 Lot(s) | 1,234.50 kg" under the default locale's grouping. With no
    // profile the text starts at the lot count.
    public String getRoastInfo(Roast roast) {
        Profile profile = null;
        if (roast.getProfile() != null) {
            profile = _profiles.get(roast.getProfile());
        }
        return String.format("%s%d Lot(s) | %,.2f %s",
                profile != null ? profile + " | " : "",
                roast.getLot().getSources().size(),
                roast.getStartWeight().getAmount(),
                roast.getStartWeight().getUnit()
        ).trim();
    }

    // With exactly one source lot, the label uses its tag and name, falling back to "?" when the
    // lot id is not in getLots. Zero or several sources fall back to the count form, e.g. "3
    // Lot(s) | 60.00 kg".
    public String getSourceLotsInfo(Roast roast) {
        String info;
        if (roast.getLot().getSources().size() == 1) {
            Long sourceId = roast.getLot().getSources().iterator().next().getLot();
            Lot source = getLots().get(sourceId);
            
            info = String.format("%s - %s | %,.2f %s",
                source != null ? source.getIdTag() : "?",
                source != null ? source.getName() : "?",
                roast.getStartWeight().getAmount(),
                roast.getStartWeight().getUnit()
            ).trim();
        } else {
            info = String.format("%d Lot(s) | %,.2f %s",
                roast.getLot().getSources().size(),
                roast.getStartWeight().getAmount(),
                roast.getStartWeight().getUnit()
            ).trim();
        }
        return info;
    }

    // References are keyed by profile id, so this yields the reference roast of the selected
    // profile, or null when none is selected or it has none.
    public synchronized Roast getCurrentReference() {
        if (_selectedProfileId != null) {
            return _references.get(_selectedProfileId);
        }
        return null;
    }

    public synchronized Collection<Scheduled> getScheduledRoasts() {
        return _scheduledRoasts.values();
    }

    // Drops any scheduled entry whose id already appears on a recent roast. Example: scheduled ids
    // 7 and 8 with a recent roast carrying scheduled id 7 leaves only 8. The result is immutable
    // and replaces the whole map.
    public synchronized void setScheduledRoasts(Collection<Scheduled> scheduledRoasts) {
        Map<Long, Scheduled> scheduledMap = CollectionUtil.toMap(scheduledRoasts);
        // remove scheduled that are already added
        for (Roast roast : _recentRoasts) {
            if (roast.getScheduledId() != null) {
                scheduledMap.remove(roast.getScheduledId());
            }
        }
        this._scheduledRoasts = Collections.unmodifiableMap(scheduledMap);
        setChanged();
    }
    
    public List<Roast> getRecentRoasts() {
        return _recentRoasts;
    }

    // Clears and refills the same list instance, so references held through getRecentRoasts stay
    // valid. Observers get the list as the notification argument.
    public void setRecentRoasts(List<Roast> roasts) {
        _recentRoasts.clear();
        _recentRoasts.addAll(roasts);
        setChanged();
        notifyObservers(_recentRoasts);
    }

    // Newest roasts go first and the list is capped at 100. Adding to a list of 100 makes 101, and
    // the last, oldest entry is then removed.
    public void addRecentRoast(Roast currentRoast) {
        _recentRoasts.add(0, currentRoast);
        // remove oldest if over 100
        if (_recentRoasts.size() > 100) {
            _recentRoasts.remove(_recentRoasts.size() - 1);
        }
        setChanged();
        notifyObservers(_recentRoasts);
    }

    @JsonProperty
    public Map<Long, Collection<Goal>> getGoals() {
        return _goals;
    }

    // Wraps the given map without copying it, so the caller's map stays the backing store.
    // setChecks and setBetweenBatchLogs do the same.
    public void setGoals(Map<Long, Collection<Goal>> goals) {
        this._goals = Collections.synchronizedMap(goals);
    }

    @JsonProperty
    public Map<Long, LotConsistencyCheck> getChecks() {
        return _checks;
    }

    public void setChecks(Map<Long, LotConsistencyCheck> checks) {
        this._checks = Collections.synchronizedMap(checks);
    }

    public Collection<WorkerTask> getTasks() {
        return _tasks;
    }

    public void setTasks(Collection<WorkerTask> tasks) {
        // Unlike tasksReceived, this copies the tasks into a new copy-on-write list.
        this._tasks = new CopyOnWriteArrayList<>(tasks);
    }

    public BetweenBatchModel getBetweenBatchModel() {
        return _betweenBatchModel;
    }

    public void setBetweenBatchModel(BetweenBatchModel betweenBatchModel) {
        this._betweenBatchModel = betweenBatchModel;
    }

    public UnsavedBetweenBatchLog getBetweenBatchLog() {
        return _betweenBatchLog;
    }

    public void setBetweenBatchLog(UnsavedBetweenBatchLog betweenBatchLog) {
        this._betweenBatchLog = betweenBatchLog;
    }

    public EnumSet<Hint> getHints() {
        return _hints;
    }

    @JsonProperty
    public Preferences getPreferences() {
        return _preferences;
    }

    public void setPreferences(Preferences preferences) {
        if (preferences == null) {
            throw new IllegalArgumentException("Parameter preferences must not be null");
        }
        this._preferences = preferences;
    }

    // Arrays.binarySearch needs the enabled-events array sorted in natural String order, or the
    // result is undefined. The regex needs at least one character before "control", so
    // "gasControl" always passes but plain "control" depends on the array.
    private boolean isCommentEnabled(String[] enabledEvents, RoastingComment comment) {
        // turning point, end and control comments are always enabled
        if (comment.getEvent() != null) {
            return "turningPoint".equals(comment.getEvent()) ||
                    "end".equals(comment.getEvent()) ||
                    comment.getEvent().matches(".+[cC]ontrol") ||
                    Arrays.binarySearch(enabledEvents, comment.getEvent()) >= 0;
        }

        // comment without event
        return Arrays.binarySearch(enabledEvents, "TEXT_COMMENT") >= 0;
    }

    public boolean isEventEnabledInPopup(RoastingComment comment) {
        return isCommentEnabled(_preferences.getEnabledEventsPopup(), comment);
    }

    public boolean isCommentEnabledInChart(RoastingComment comment) {
        return isCommentEnabled(_preferences.getEnabledEventsChart(), comment);
    }

    public boolean isCommentEnabledInSidebar(RoastingComment comment) {
        return isCommentEnabled(_preferences.getEnabledEventsSidebar(), comment);
    }

    public boolean isPreFillEnabled(String preFill) {
        return _preferences.getPreFills().contains(preFill);
    }

    // The stored threshold is read in the preferred temperature unit and converted as a relative
    // value into the requested unit. getEndThreshold follows the same path with the end threshold.
    public double getStartThreshold(Unit unit) {
        Unit tempUnit = _preferences.getPreferredUnit(Unit.CELSIUS);
        BigDecimal startThreshold = BigDecimal.valueOf(_preferences.getStartThreshold());
        startThreshold = unit.fromRelative(startThreshold, tempUnit);
        return startThreshold.doubleValue();
    }

    // Only Fahrenheit triggers a conversion from the Celsius default. Any other unit, Kelvin
    // included, gets the Celsius value unchanged.
    public double getTurningPointThreshold(Unit unit) {
        if (Unit.FAHRENHEIT.equals(unit)) {
            return Unit.FAHRENHEIT.fromRelative(Defaults.TEMPERATURE_RISE_TURNINGPOINT,
                    Unit.CELSIUS).doubleValue();
        } else {
            return Defaults.TEMPERATURE_RISE_TURNINGPOINT.doubleValue();
        }
    }

    public double getEndThreshold(Unit unit) {
        Unit tempUnit = _preferences.getPreferredUnit(Unit.CELSIUS);
        BigDecimal endThreshold = BigDecimal.valueOf(_preferences.getEndThreshold());
        endThreshold = unit.fromRelative(endThreshold, tempUnit);
        return endThreshold.doubleValue();
    }

    // Requires setDataDirectory to have succeeded first. The directory is recreated on each call
    // if it was deleted meanwhile.
    public File getDataDirectory() {
        if (!_dataDirectory.exists()) {
            _dataDirectory.mkdirs();
        }
        return _dataDirectory;
    }

    // If the path still is not a directory after the mkdirs attempt, for example because it names
    // an existing file, the previous data directory is kept.
    public void setDataDirectory(String dataDirectoryPath) {
        File dataDirectory = new File(dataDirectoryPath);
        if (!dataDirectory.exists()) {
            dataDirectory.mkdirs();
        }
        if (dataDirectory.isDirectory()) {
            this._dataDirectory = dataDirectory;
        }
    }

    // Builds outbox and sent under the data directory and creates them on demand, so callers
    // always get an existing path.
    private File getSubDirectory(String subDirName) {
        File subDirectory = new File(getDataDirectory(), subDirName);
        if (!subDirectory.exists()) {
            subDirectory.mkdirs();
        }
        return subDirectory;
    }

    public File getOutboxDirectory() {
        return getSubDirectory("outbox");
    }

    public File getSentDirectory() {
        return getSubDirectory("sent");
    }

    public URI getUri() {
        return _uri;
    }

    public void setUri(URI uri) {
        this._uri = uri;
    }

    public String getUser() {
        return _user;
    }

    public void setUser(String user) {
        this._user = user;
    }

    public String getUserName() {
        return _userName;
    }

    public void setUserName(String userName) {
        this._userName = userName;
    }

    public String getPassword() {
        return _password;
    }

    public void setPassword(String password) {
        this._password = password;
    }

    // Both the user name and the password must be non-blank. The user field plays no part here.
    public boolean areCredentialsSet() {
        return !StringUtil.isBlank(_userName) && !StringUtil.isBlank(_password);
    }

    // Prefers the selected roasting person, then the user, and appends the user name in
    // parentheses. Example: no person, user "u1", user name "n1" gives "u1 (n1)". If both are
    // null, only the user name is returned. Unlike getWorker, blank values are not skipped.
    public String getUserInfo() {
        String userInfo = _selectedRoastingPerson;
        if (userInfo == null) {
            userInfo = _user;
        }
        if (userInfo == null) {
            userInfo = _userName;
        } else {
            userInfo = userInfo + " (" + _userName + ")";
        }
        return userInfo;
    }

    public long getScore() {
        return _score;
    }

    public void setScore(long score) {
        _score = score;
    }

    public long getCount() {
        return _count;
    }

    public void setCount(long count) {
        _count = count;
    }

    // Mutates the roast by removing null measurements in place before handing it to the persister.
    // An unsynced roast is rejected before anything changes.
    public void persistRoast(Roast roast) throws IOException {
        // only synced roasts are saved
        if (!roast.isSynced()) {
            throw new IllegalArgumentException("Roast not synced");
        }
        
        // remove null measurements
        for (Iterator<Measure> it = roast.getMeasures().values().iterator(); it.hasNext(); ) {
            if (it.next() == null) {
                it.remove();
            }
        }
        _roastPersister.save(roast);
    }

    public Long getCurrentScheduleId() {
        return _currentScheduledId;
    }

    public Scheduled getCurrentScheduled() {
        if (_currentScheduledId != null) {
            return _scheduledRoasts.get(_currentScheduledId);
        }
        return null;
    }

    // Channels are filtered from preferences on each call into a new list, so changing the result
    // does not change the stored channels.
    public Collection<Channel> getActiveChannels() {
        List<Channel> channels = _preferences.getChannels().stream().filter(c -> c.isActive()).collect(Collectors.toList());
        return channels;
    }

    public Collection<Channel> getVisibleChannels(Channel.Visibility visibility) {
        List<Channel> channels = _preferences.getChannels().stream().filter(c -> c.isActive() && c.isVisible(visibility)).collect(Collectors.toList());
        return channels;
    }

    // Returns the first channel with an exactly matching name, or null. isChannelActive relies on
    // that null for unknown names.
    public Channel getChannel(String channelName) {
        Channel channel = _preferences.getChannels().stream().filter(c -> c.getName().equals(channelName)).findFirst().orElse(null);
        return channel;
    }

    // Matches on the channel's source factory class by equality, so channels of a subclass factory
    // are not included.
    public Set<Channel> getChannelsBySource(Class<? extends MeasurementSourceFactory> clazz) {
        Set<Channel> channels = _preferences.getChannels().stream().filter(c -> clazz.equals(c.getSourceFactory())).collect(Collectors.toSet());
        return channels;
    }

    public boolean isChannelActive(String channelName) {
        Channel channel = getChannel(channelName);
        return channel != null && channel.isActive();
    }

    public boolean getRememberPassword() {
        return _rememberPassword;
    }

    public void setRememberPassword(boolean rememberPassword) {
        this._rememberPassword = rememberPassword;
    }

    // Returns a read-only view under the model lock. Changes go through setMachines, which refills
    // the same map.
    @JsonProperty
    public synchronized Map<Long, Machine> getMachines() {
        return Collections.unmodifiableMap(_machines);
    }

    public synchronized void setMachines(Map<Long, Machine> machines) {
        _machines.clear();
        _machines.putAll(machines);
        setChanged();
    }

    // The selected machine is held in preferences only as an id. A stale id whose machine is no
    // longer in the map yields null.
    public synchronized Machine getSelectedMachine() {
        if (_preferences.getSelectedMachineId() != null) {
            return _machines.get(_preferences.getSelectedMachineId());
        }
        return null;
    }

    public void setSelectedMachine(Machine machine) {
        _preferences.setSelectedMachineId(machine != null ? machine.getId() : null);
    }

    // Machine capacity is converted into the preferred weight unit. Null means no machine is
    // selected or it has no capacity.
    public Double getMaxStartWeight() {
        Machine machine = getSelectedMachine();
        if (machine != null && machine.getCapacity() != null) {
            return machine.getCapacity().toUnit(_preferences.getWeightUnit()).getAmount();
        }
        return null;
    }

    // Returns an empty array instead of null, so callers can iterate without a check.
    public String[] getAvailableChannels() {
        if (getSelectedMachine() != null && getSelectedMachine().getChannels() != null) {
            return getSelectedMachine().getChannels();
        }
        return new String[] {};
    }

    @JsonProperty
    public Collection<String> getWorkers() {
        return _workers;
    }

    // Copies into an ordered set, which drops duplicate worker names while keeping first-seen
    // order.
    public void setWorkers(Collection<String> workers) {
        this._workers = Collections.synchronizedSet(new LinkedHashSet<String>(workers));
        setChanged();
    }

    // Blank names are skipped and the chosen name is trimmed. Example: person "  " and user " u1 "
    // gives "u1". Null means neither is usable.
    public String getWorker() {
        if (StringUtils.isNotBlank(_selectedRoastingPerson)) {
            return _selectedRoastingPerson.trim();
        } else if (StringUtils.isNotBlank(_user)) {
            return _user.trim();
        } else {
            return null;
        }
    }

    public String getSelectedRoastingPerson() {
        return _selectedRoastingPerson;
    }

    public void setSelectedRoastingPerson(String selectedRoastingPerson) {
        this._selectedRoastingPerson = selectedRoastingPerson;
    }

    @JsonProperty
    public Map<Long, Profile> getProfiles() {
        return _profiles;
    }

    public void setProfiles(Map<Long, Profile> profiles) {
        _profiles = Collections.synchronizedMap(new LinkedHashMap<Long, Profile>(profiles));
        setChanged();
    }

    public Long getSelectedProfileId() {
        return _selectedProfileId;
    }

    public void setSelectedProfileId(Long selectedProfileId) {
        this._selectedProfileId = selectedProfileId;
    }

    // Returns null when no profile is selected or the selected id is no longer among the profiles.
    public Profile getSelectedProfile() {
        return _profiles.get(_selectedProfileId);
    }

    // The profile must have a non-null id. Passing the already selected profile leaves the id as
    // it is, and null clears the selection.
    public void setSelectedProfile(Profile profile) {
        if (profile != null && !profile.getId().equals(_selectedProfileId)) {
            _selectedProfileId = profile.getId();
        } else if (profile == null) {
            _selectedProfileId = null;
        }
    }

    @JsonProperty
    public Map<Long, Lot> getLots() {
        return _lots;
    }

    public void setLots(Map<Long, Lot> lots) {
        this._lots = Collections.synchronizedMap(new LinkedHashMap<Long, Lot>(lots));
        setChanged();
    }

    @JsonProperty
    public synchronized Map<Long, Roast> getReferences() {
        return Collections.unmodifiableMap(_references);
    }

    public synchronized void setReferences(Map<Long, Roast> references) {
        _references.clear();
        _references.putAll(references);
        setChanged();
    }

    // References are keyed by profile id and replace any earlier one for that profile. Observers
    // are flagged only when the profile is the selected one. A null roast changes nothing.
    public synchronized void addReference(Profile profile, Roast roast) {
        if (roast != null) {
            // add an end comment with duration
            roast.addComment(new RoastingComment(roast.getDuration(), "end", null));

            _references.put(profile.getId(), roast);
            if (getSelectedProfile() != null && getSelectedProfile().getId().equals(profile.getId())) {
                setChanged();
            }

            // Each point where the gas value differs from the last emitted one, the first point
            // included, becomes a percent comment. For example, 45.5 is divided by 100 and shown
            // as "45.5%".
            Curve gasCurve = roast.getCurves().get("gas");
            if (gasCurve != null) {
                NumberFormat percentFormat = NumberFormat.getPercentInstance();
                percentFormat.setRoundingMode(RoundingMode.HALF_EVEN);
                percentFormat.setMinimumFractionDigits(0);
                percentFormat.setMaximumFractionDigits(2);

                Double lastValue = null;
                Set<RoastingComment> comments = new LinkedHashSet<>();
                for (Map.Entry<Long, Double> entry : gasCurve.entrySet()) {
                    // A point skipped for lack of a free time slot does not update lastValue, so
                    // the next point is compared with the last value actually emitted.
                    if (lastValue == null || Math.abs(entry.getValue() - lastValue) > 0.0) {

                        Long time = entry.getKey();

                        if (roast.getComment(time) != null) {
                            // try a second before or after to not overlap
                            // existing comments
                            if (time >= 1000 && roast.getComment(time - 1000) == null) {
                                time -= 1000;
                            } else if (roast.getComment(time + 1000) == null) {
                                time += 1000;
                            } else {
                                continue;
                            }
                        }

                        RoastingComment gasComment = new RoastingComment(time,
                                "gas",
                                percentFormat.format((double) entry.getValue() / 100));
                        comments.add(gasComment);
                        lastValue = entry.getValue();
                    }
                }

                // not too many gas curve comments
                if (comments.size() <= _preferences.getGasCurveAsCommentsThreshold()) {
                    for (RoastingComment comment : comments) {
                        roast.addComment(comment);
                    }
                }
            }
        }
    }

    // Removing a reference also drops the between-batch log stored under that roast's lot id.
    public synchronized void removeReference(Profile profile) {
        Roast removedReference = _references.remove(profile.getId());
        if (removedReference != null) {
            _betweenBatchLogs.remove(removedReference.getLot().getId());
            setChanged();
        }
    }

    @JsonProperty
    public Map<Long, BetweenBatchLog> getBetweenBatchLogs() {
        return Collections.unmodifiableMap(_betweenBatchLogs);
    }

    public void setBetweenBatchLogs(Map<Long, BetweenBatchLog> betweenBatchLogs) {
        this._betweenBatchLogs = Collections.synchronizedMap(betweenBatchLogs);
    }

    @JsonProperty
    public synchronized Map<Long, Analysis> getAnalyses() {
        return Collections.unmodifiableMap(_analyses);
    }

    public synchronized void setAnalyses(Map<Long, Analysis> analyses) {
        _analyses.clear();
        _analyses.putAll(analyses);
        setChanged();
    }

    // Runs without the model lock and without flagging a change, so observers are not told about
    // this addition.
    public void addAnalysis(Long lotId, Analysis analysis) {
        _analyses.put(lotId, analysis);
    }

    public CopyOnWriteArraySet<CsarDataListener> getCsarDataListeners() {
        return _csarDataListeners;
    }

    public void addCsarDataListener(CsarDataListener listener) {
        _csarDataListeners.add(listener);
    }

    public void removeCsarDataListener(CsarDataListener listener) {
        _csarDataListeners.remove(listener);
    }

    // After activate, this model is among the listeners, so firing also passes its own current
    // data back through its own dataReceived.
    public void fireCsarDataReceived() {
        for (CsarDataListener listener : _csarDataListeners) {
            listener.dataReceived(_workers, _profiles.values(), _lots.values());
        }
    }

    public void addSettingsListener(SettingsListener settingsListener) {
        _settingsListeners.add(settingsListener);
    }

    public void removeSettingsListener(SettingsListener settingsListener) {
        _settingsListeners.remove(settingsListener);
    }

    public void fireSettingsChanged() {
        for (SettingsListener settingsListener : _settingsListeners) {
            settingsListener.settingsChanged(this);
        }
    }

    @Override
    public void tasksReceived(Collection<WorkerTask> tasks) {
        // Wraps the received collection rather than copying it, unlike setTasks.
        this._tasks = Collections.synchronizedCollection(tasks);
    }

    @Override
    public void dataReceived(Collection<String> workers,
                             Collection<Profile> profiles, Collection<Lot> lots) {

        // Replaces the workers and profiles whole without flagging an Observable change, so
        // observers learn of them only through a later notification.
        _workers = Collections.synchronizedCollection(workers);
        _profiles = Collections.synchronizedMap(CollectionUtil.toMap(profiles));

        // Keep references of currently selected profile, otherwise remove
        // references for profiles that don't exist anymore
        synchronized (_references) {
            for (Iterator<Long> it = _references.keySet().iterator(); it.hasNext(); ) {
                Long profileId = it.next();
                // Keeps the selected profile's reference even if that profile is no longer in the
                // received data. Example: selected 5, references {5, 9}, new profiles {1} leaves
                // only 5.
                if (!profileId.equals(_selectedProfileId) && !_profiles.containsKey(profileId)) {
                    it.remove();
                }
            }
        }

        _lots = Collections.synchronizedMap(CollectionUtil.toMap(lots));
    }

    @Override
    public void roastsUploaded(int count) {

    }

}
