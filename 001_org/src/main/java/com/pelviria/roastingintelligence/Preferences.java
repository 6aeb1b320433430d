/*
 * Holds every user and machine setting as a bean that Jackson reads and writes through its getters
 * and setters, plus the fields and methods it annotates. Most members only store a value. The
 * logic sits in two places: the unit lookup, which keeps one preferred unit per quantity, and the
 * source configurations. Those are written per factory as a name-to-value object by the nested
 * serializer, and merge lays them over a factory's own parameters. Values whose accessors carry
 * JsonIgnore live only while the application runs and start from their defaults after each read.
 */
package com.pelviria.roastingintelligence;

import com.pelviria.roastingintelligence.ui.components.RoastLabel;
import com.pelviria.util.model.Unit;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.Defaults;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.measurement.SourceParameter;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.util.Smoothing;
import org.pelviria.roastingintelligence.util.json.SourceParameterDeserializer;

/**
 * The user's and the machine's settings, kept in preferences.json and machine.json. Temperature
 * thresholds and chart limits are in the preferred temperature unit.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Preferences {

    /**
     * Time after which a running roast prompts for stopping: 30 minutes in milliseconds.
     */
    private static final int MAX_ROASTING_TIME = 30 * 60 * 1000;

    /**
     * At most one unit per quantity, e.g. one temperature and one pressure unit.
     */
    @JsonProperty("preferredUnits")
    private final Set<Unit> _preferredUnits = new LinkedHashSet<>();

    /**
     * Weight and the two roast value units are kept as separate properties rather than in the
     * preferred unit set, and default to kilograms and Defaults.ROAST_VALUE_UNIT.
     */
    private Unit _weightUnit = Unit.KG;
    private Unit _roastValueUnit = Defaults.ROAST_VALUE_UNIT;
    private Unit _roastValue2Unit = Defaults.ROAST_VALUE_UNIT;
    private Locale _locale;

    private boolean _replayEnabled = true;
    /**
     * The default is -1, the never value described at the getter, so the gas is not reset until
     * the user sets a number of seconds.
     */
    private int _resetGasThreshold = -1;
    private boolean _trackingEnabled;
    /**
     * Both drop thresholds start from the Defaults numbers; a value read from JSON replaces them
     * through the setters.
     */
    private double _startThreshold = Defaults.TEMPERATURE_DROP_START.doubleValue();
    private double _endThreshold = Defaults.TEMPERATURE_DROP_END.doubleValue();
    /**
     * The chart ranges default to 45 to 275 for temperature and 0 to Defaults.MAX_RISE_RATE for
     * rate of rise. The setters pass values through unchecked, so callers keep each minimum below
     * its maximum.
     */
    private double _minTemp = 45.0;
    private double _maxTemp = 275.0;
    private double _minRiseRate = 0.0;
    private double _maxRiseRate = Defaults.MAX_RISE_RATE;
    /**
     * 1020 seconds gives a time axis of 17 minutes by default.
     */
    private long _time = 1020;
    private boolean _referenceCommentHistoryHidden = true;
    private int _gasCurveAsCommentsThreshold = -1;
    private boolean _commentingByTemp;
    private boolean _eventAutoMarking;
    private boolean _soundAlarmOnEventsEnabled;
    private boolean _stopRoastingConfirmationEnabled = true;
    private boolean _curvePredictionEnabled = true;
    private boolean _firstCrackPredictionEnabled = true;
    private boolean _flickPredictionEnabled = true;
    private boolean _betweenBatchProtocolEnabled = true;
    private Smoothing _rorSmoothing = Defaults.ROR_SMOOTHING;
    /**
     * 60 seconds, so the rate of rise is taken over one minute by default.
     */
    private int _ror = 60;
    private AppModel.TimerType _timerType = Defaults.TIMER_TYPE;
    private boolean _autoDetectionEnabled = true;
    private boolean _autoStartEnabled;
    private int _maxRoastCount = 20;
    private boolean _timeLapseEnabled;
    /**
     * -1 means no request interval, following the getter's rule that a value that is not positive
     * means none. Both accessors carry JsonIgnore, so every freshly read Preferences starts at -1
     * until the server value is set again.
     */
    private int _curvePredictionRequestInterval = -1;

    /**
     * Null while no machine is selected.
     */
    private Long _selectedMachineId;

    /**
     * Each list gets its own clone of Defaults.ENABLED_EVENTS, so writing an element of one array
     * changes neither the shared default nor the other two lists.
     */
    private String[] _enabledEventsPopup = Defaults.ENABLED_EVENTS.clone();
    private String[] _enabledEventsSidebar = Defaults.ENABLED_EVENTS.clone();
    private String[] _enabledEventsChart = Defaults.ENABLED_EVENTS.clone();
    /**
     * Final and filled in place by setPreFills and setPreFill, so a set obtained from getPreFills
     * stays current. The LinkedHashSet keeps names in the order they were added and drops
     * duplicates.
     */
    private final Set<String> _preFills = new LinkedHashSet<>();
    private int _numCommentsSidebar = 3;

    private List<Channel> _channels = new ArrayList<>();
    /**
     * Starts empty, so merge finds no stored entry and leaves every factory parameter as the
     * factory gives it.
     */
    private Map<String, Set<SourceParameter>> _sourceConfigurations = new LinkedHashMap<>();

    private Integer _printFontSize = 8;
    private RoastLabel.QrCodePosition _printQrCodePosition = RoastLabel.QrCodePosition.BOTTOM;
    private String _printLabelStyle = "DEFAULT";
    /**
     * Copied from Defaults.PRINT_LABEL_MAPPING, so edits to this map leave the shared default
     * untouched; setPrintLabelMapping copies its argument the same way.
     */
    private Map<String, String> _printLabelMapping = new LinkedHashMap<>(Defaults.PRINT_LABEL_MAPPING);

    /**
     * The preferred unit of the quantity of the given unit, or the given unit if none is set.
     * getPreferredUnit(Unit.CELSIUS) gives the temperature unit.
     */
    public Unit getPreferredUnit(Unit defaultUnit) {
        // Walks the set in insertion order and returns the first compatible unit. Because
        // setPreferredUnit removes compatible units before adding, the first match is the only one
        // the set is meant to hold.
        for (Unit unit : _preferredUnits) {
            if (unit.isCompatible(defaultUnit)) {
                return unit;
            }
        }
        // With no compatible unit stored, for example with an empty set, the argument itself comes
        // back, so values keep their own unit.
        return defaultUnit;
    }

    /**
     * Replaces the preferred unit of the same quantity.
     */
    public void setPreferredUnit(Unit unit) {
        // Drops every stored unit compatible with the new one before adding it. The set then ends
        // with the given unit as the only one of its quantity, placed last in iteration order.
        _preferredUnits.removeIf(u -> u.isCompatible(unit));
        _preferredUnits.add(unit);
    }

    /**
     * The unit values of the given unit are shown in; null stays null.
     */
    public Unit getUnit(Unit unit) {
        // The null check is needed because getPreferredUnit would otherwise pass null to
        // isCompatible for every stored unit.
        return unit != null ? getPreferredUnit(unit) : null;
    }

    public Unit getWeightUnit() {
        return _weightUnit;
    }

    public void setWeightUnit(Unit weightUnit) {
        _weightUnit = weightUnit;
    }

    public Unit getRoastValueUnit() {
        return _roastValueUnit;
    }

    public void setRoastValueUnit(Unit roastValueUnit) {
        _roastValueUnit = roastValueUnit;
    }

    public Unit getRoastValue2Unit() {
        return _roastValue2Unit;
    }

    public void setRoastValue2Unit(Unit roastValue2Unit) {
        _roastValue2Unit = roastValue2Unit;
    }

    /**
     * Null means the system's locale.
     */
    public Locale getLocale() {
        return _locale;
    }

    public void setLocale(Locale locale) {
        _locale = locale;
    }

    public boolean isReplayEnabled() {
        return _replayEnabled;
    }

    public void setReplayEnabled(boolean replayEnabled) {
        _replayEnabled = replayEnabled;
    }

    /**
     * Seconds after which the gas is reset when a replay stops; -1 for never.
     */
    public int getResetGasThreshold() {
        return _resetGasThreshold;
    }

    public void setResetGasThreshold(int resetGasThreshold) {
        _resetGasThreshold = resetGasThreshold;
    }

    public boolean isTrackingEnabled() {
        return _trackingEnabled;
    }

    public void setTrackingEnabled(boolean trackingEnabled) {
        _trackingEnabled = trackingEnabled;
    }

    public double getStartThreshold() {
        return _startThreshold;
    }

    public void setStartThreshold(double startThreshold) {
        _startThreshold = startThreshold;
    }

    public double getEndThreshold() {
        return _endThreshold;
    }

    public void setEndThreshold(double endThreshold) {
        _endThreshold = endThreshold;
    }

    public double getMinTemp() {
        return _minTemp;
    }

    public void setMinTemp(double minTemp) {
        _minTemp = minTemp;
    }

    public double getMaxTemp() {
        return _maxTemp;
    }

    public void setMaxTemp(double maxTemp) {
        _maxTemp = maxTemp;
    }

    public double getMinRiseRate() {
        return _minRiseRate;
    }

    public void setMinRiseRate(double minRiseRate) {
        _minRiseRate = minRiseRate;
    }

    public double getMaxRiseRate() {
        return _maxRiseRate;
    }

    public void setMaxRiseRate(double maxRiseRate) {
        _maxRiseRate = maxRiseRate;
    }

    /**
     * Length of the chart's time axis in seconds.
     */
    public long getTime() {
        return _time;
    }

    public void setTime(long time) {
        _time = time;
    }

    public boolean isReferenceCommentHistoryHidden() {
        return _referenceCommentHistoryHidden;
    }

    public void setReferenceCommentHistoryHidden(boolean referenceCommentHistoryHidden) {
        _referenceCommentHistoryHidden = referenceCommentHistoryHidden;
    }

    public int getGasCurveAsCommentsThreshold() {
        return _gasCurveAsCommentsThreshold;
    }

    public void setGasCurveAsCommentsThreshold(int gasCurveAsCommentsThreshold) {
        _gasCurveAsCommentsThreshold = gasCurveAsCommentsThreshold;
    }

    public boolean isCommentingByTemp() {
        return _commentingByTemp;
    }

    public void setCommentingByTemp(boolean commentingByTemp) {
        _commentingByTemp = commentingByTemp;
    }

    public boolean isEventAutoMarking() {
        return _eventAutoMarking;
    }

    public void setEventAutoMarking(boolean eventAutoMarking) {
        _eventAutoMarking = eventAutoMarking;
    }

    public boolean isSoundAlarmOnEventsEnabled() {
        return _soundAlarmOnEventsEnabled;
    }

    public void setSoundAlarmOnEventsEnabled(boolean soundAlarmOnEventsEnabled) {
        _soundAlarmOnEventsEnabled = soundAlarmOnEventsEnabled;
    }

    public boolean isStopRoastingConfirmationEnabled() {
        return _stopRoastingConfirmationEnabled;
    }

    public void setStopRoastingConfirmationEnabled(boolean stopRoastingConfirmationEnabled) {
        _stopRoastingConfirmationEnabled = stopRoastingConfirmationEnabled;
    }

    public boolean isCurvePredictionEnabled() {
        return _curvePredictionEnabled;
    }

    public void setCurvePredictionEnabled(boolean curvePredictionEnabled) {
        _curvePredictionEnabled = curvePredictionEnabled;
    }

    public boolean isFirstCrackPredictionEnabled() {
        return _firstCrackPredictionEnabled;
    }

    public void setFirstCrackPredictionEnabled(boolean firstCrackPredictionEnabled) {
        _firstCrackPredictionEnabled = firstCrackPredictionEnabled;
    }

    public boolean isFlickPredictionEnabled() {
        return _flickPredictionEnabled;
    }

    public void setFlickPredictionEnabled(boolean flickPredictionEnabled) {
        _flickPredictionEnabled = flickPredictionEnabled;
    }

    public boolean isBetweenBatchProtocolEnabled() {
        return _betweenBatchProtocolEnabled;
    }

    public void setBetweenBatchProtocolEnabled(boolean betweenBatchProtocolEnabled) {
        _betweenBatchProtocolEnabled = betweenBatchProtocolEnabled;
    }

    public Smoothing getRorSmoothing() {
        return _rorSmoothing;
    }

    public void setRorSmoothing(Smoothing rorSmoothing) {
        _rorSmoothing = rorSmoothing;
    }

    /**
     * RoR interval in seconds.
     */
    public int getRor() {
        return _ror;
    }

    public void setRor(int ror) {
        _ror = ror;
    }

    public AppModel.TimerType getTimerType() {
        return _timerType;
    }

    public void setTimerType(AppModel.TimerType timerType) {
        _timerType = timerType;
    }

    public boolean isAutoDetectionEnabled() {
        return _autoDetectionEnabled;
    }

    public void setAutoDetectionEnabled(boolean autoDetectionEnabled) {
        _autoDetectionEnabled = autoDetectionEnabled;
    }

    public boolean isAutoStartEnabled() {
        return _autoStartEnabled;
    }

    public void setAutoStartEnabled(boolean autoStartEnabled) {
        _autoStartEnabled = autoStartEnabled;
    }

    public int getMaxRoastCount() {
        return _maxRoastCount;
    }

    public void setMaxRoastCount(int maxRoastCount) {
        _maxRoastCount = maxRoastCount;
    }

    public boolean isTimeLapseEnabled() {
        return _timeLapseEnabled;
    }

    public void setTimeLapseEnabled(boolean timeLapseEnabled) {
        _timeLapseEnabled = timeLapseEnabled;
    }

    /**
     * Milliseconds after the start at which a running roast prompts for stopping.
     */
    @JsonIgnore
    public int getMaxRoastingTime() {
        // The constant is returned and JsonIgnore keeps it out of the JSON, so the files cannot
        // change this limit.
        return MAX_ROASTING_TIME;
    }

    /**
     * Seconds between curve prediction requests as the server sets it; not positive for none.
     */
    @JsonIgnore
    public int getCurvePredictionRequestInterval() {
        return _curvePredictionRequestInterval;
    }

    @JsonIgnore
    public void setCurvePredictionRequestInterval(int curvePredictionRequestInterval) {
        _curvePredictionRequestInterval = curvePredictionRequestInterval;
    }

    public Long getSelectedMachineId() {
        return _selectedMachineId;
    }

    public void setSelectedMachineId(Long selectedMachineId) {
        _selectedMachineId = selectedMachineId;
    }

    public String[] getEnabledEventsPopup() {
        return _enabledEventsPopup;
    }

    /**
     * Stores the given array itself; a call with no arguments gives an empty array, not null.
     */
    public void setEnabledEventsPopup(String... enabledEvents) {
        _enabledEventsPopup = enabledEvents;
    }

    public String[] getEnabledEventsSidebar() {
        return _enabledEventsSidebar;
    }

    public void setEnabledEventsSidebar(String... enabledEvents) {
        _enabledEventsSidebar = enabledEvents;
    }

    public String[] getEnabledEventsChart() {
        return _enabledEventsChart;
    }

    public void setEnabledEventsChart(String... enabledEvents) {
        _enabledEventsChart = enabledEvents;
    }

    /**
     * Control measurements (e.g. "gas") whose comment input is filled with the current value.
     */
    public Set<String> getPreFills() {
        return _preFills;
    }

    public void setPreFills(String... preFills) {
        // Clearing first makes the set exactly the given names; duplicates among them collapse
        // into one entry.
        _preFills.clear();
        _preFills.addAll(Arrays.asList(preFills));
    }

    /**
     * Adding a name already present, or removing one that is absent, leaves the set unchanged.
     */
    public void setPreFill(String preFill, boolean enabled) {
        if (enabled) {
            _preFills.add(preFill);
        } else {
            _preFills.remove(preFill);
        }
    }

    public int getNumCommentsSidebar() {
        return _numCommentsSidebar;
    }

    public void setNumCommentsSidebar(int numCommentsSidebar) {
        _numCommentsSidebar = numCommentsSidebar;
    }

    public Collection<Channel> getChannels() {
        return _channels;
    }

    public void setChannels(Collection<Channel> channels) {
        // Copies into a new ArrayList, so later changes to the caller's collection do not reach
        // the stored channels.
        _channels = new ArrayList<>(channels);
    }

    /**
     * Parameters of the source factories, keyed by the factory's simple class name.
     */
    @JsonProperty("sources")
    @JsonSerialize(contentUsing = SourceParametersSerializer.class)
    public Map<String, Set<SourceParameter>> getSourceConfigurations() {
        return _sourceConfigurations;
    }

    /**
     * Jackson reads and writes this map under the "sources" key. On writing, each factory's set
     * becomes a name-to-value object through SourceParametersSerializer; on reading,
     * SourceParameterDeserializer parses the same key.
     */
    @JsonProperty("sources")
    @JsonDeserialize(using = SourceParameterDeserializer.class)
    public void setSourceConfigurations(Map<String, Set<SourceParameter>> sourceConfigurations) {
        _sourceConfigurations = sourceConfigurations;
    }

    /**
     * The factory's parameters with the values stored here for that factory; parameters without
     * a stored value keep theirs.
     */
    public Set<SourceParameter> merge(MeasurementSourceFactory sourceFactory) {
        // The lookup uses getSimpleName as the key, so two factory classes with the same simple
        // name in different packages share one entry. The result is null when the factory has no
        // stored entry.
        Set<SourceParameter> stored = _sourceConfigurations.get(sourceFactory.getClass().getSimpleName());
        Set<SourceParameter> parameters = new LinkedHashSet<>();
        // The result follows the factory's parameter order and contains only the factory's
        // parameters; stored entries with names the factory does not list are ignored.
        for (SourceParameter parameter : sourceFactory.getParameters()) {
            if (stored != null) {
                // Every stored parameter is compared, so if two stored entries share a name, the
                // value of the later one in iteration order wins.
                for (SourceParameter storedParameter : stored) {
                    if (storedParameter.getName().equals(parameter.getName())) {
                        // The value is set on the parameter object obtained from the factory, so
                        // the returned set holds those objects with the stored values applied.
                        parameter.setValue(storedParameter.getValue());
                    }
                }
            }
            parameters.add(parameter);
        }
        return parameters;
    }

    public Integer getPrintFontSize() {
        return _printFontSize;
    }

    public void setPrintFontSize(Integer printFontSize) {
        _printFontSize = printFontSize;
    }

    public RoastLabel.QrCodePosition getPrintQrCodePosition() {
        return _printQrCodePosition;
    }

    public void setPrintQrCodePosition(RoastLabel.QrCodePosition printQrCodePosition) {
        _printQrCodePosition = printQrCodePosition;
    }

    public String getPrintLabelStyle() {
        return _printLabelStyle;
    }

    public void setPrintLabelStyle(String printLabelStyle) {
        _printLabelStyle = printLabelStyle;
    }

    /**
     * Label position to label field.
     */
    public Map<String, String> getPrintLabelMapping() {
        return _printLabelMapping;
    }

    public void setPrintLabelMapping(Map<String, String> printLabelMapping) {
        _printLabelMapping = new LinkedHashMap<>(printLabelMapping);
    }

    /**
     * Writes a factory's parameters as an object of parameter name and value, the form
     * SourceParameterDeserializer reads.
     */
    static class SourceParametersSerializer extends StdSerializer<Set<SourceParameter>> {

        /**
         * StdSerializer is Serializable, hence the version id.
         */
        private static final long serialVersionUID = 1L;

        @SuppressWarnings({"unchecked", "rawtypes"})
        public SourceParametersSerializer() {
            // The raw cast is needed because Set.class is a Class of the raw Set type and cannot
            // be passed as a Class of Set of SourceParameter without it.
            super((Class) Set.class);
        }

        @Override
        public void serialize(Set<SourceParameter> parameters, JsonGenerator generator, SerializerProvider provider) throws IOException {
            // Each factory's set becomes one JSON object; two parameters give {"a":"1","b":"2"},
            // and an empty set gives {}.
            generator.writeStartObject();
            for (SourceParameter parameter : parameters) {
                // writeStringField writes the value as a JSON string, or as JSON null when the
                // value is null.
                generator.writeStringField(parameter.getName(), parameter.getValue());
            }
            generator.writeEndObject();
        }
    }
}
