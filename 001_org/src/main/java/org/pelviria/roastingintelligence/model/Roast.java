package org.pelviria.roastingintelligence.model;

import com.fasterxml.jackson.annotation.JsonFilter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.pelviria.util.model.Unit;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.stream.Collectors;

/**
 * A finished roast (a processing record of the server): the roasted lot, machine, profile and
 * worker, start and end, weights, further measures, the curves and the comments. Curve and
 * comment times are milliseconds from the start. The ids of machine and profile are those of the
 * server. The JSON filter "roast" lets writers leave out properties (the server update drops
 * scheduledId and markedAsReferenceDate).
 */
@JsonFilter("roast")
public class Roast {

    private Lot _lot = new Lot();
    private Long _machine;
    private Long _profile;
    private String _worker;
    private Date _startDate;
    private Date _endDate;
    private Measure _startWeight;
    private Measure _endWeight;
    private Map<String, Measure> _measures = new LinkedHashMap<String, Measure>();
    private String _notes;
    private Map<String, Curve> _curves = new LinkedHashMap<String, Curve>();
    private final SortedMap<Long, RoastingComment> _comments = Collections.synchronizedSortedMap(new TreeMap<Long, RoastingComment>());
    private Long _scheduledId;
    private Date _markedAsReferenceDate;
    private boolean _synced;

    public Roast() {
    }

    public Lot getLot() {
        return _lot;
    }

    public void setLot(Lot lot) {
        _lot = lot;
    }

    public Long getMachine() {
        return _machine;
    }

    public void setMachine(Long machine) {
        _machine = machine;
    }

    public Long getProfile() {
        return _profile;
    }

    public void setProfile(Long profile) {
        _profile = profile;
    }

    public String getWorker() {
        return _worker;
    }

    public void setWorker(String worker) {
        _worker = worker;
    }

    public Date getStartDate() {
        return _startDate;
    }

    public void setStartDate(Date startDate) {
        _startDate = startDate;
    }

    public Date getEndDate() {
        return _endDate;
    }

    public void setEndDate(Date endDate) {
        _endDate = endDate;
    }

    public Measure getStartWeight() {
        return _startWeight;
    }

    public void setStartWeight(Measure startWeight) {
        _startWeight = startWeight;
    }

    public Measure getEndWeight() {
        return _endWeight;
    }

    public void setEndWeight(Measure endWeight) {
        _endWeight = endWeight;
    }

    /**
     * Further measures by name (for example "roastValue", "developmentTime"). A null value means
     * the measure was removed.
     */
    public Map<String, Measure> getMeasures() {
        return _measures;
    }

    public void setMeasures(Map<String, Measure> measures) {
        _measures = measures;
    }

    public String getNotes() {
        return _notes;
    }

    public void setNotes(String notes) {
        _notes = notes;
    }

    /**
     * The curves by measure name.
     */
    public Map<String, Curve> getCurves() {
        return _curves;
    }

    public void setCurves(Map<String, Curve> curves) {
        _curves = curves;
    }

    /**
     * The curves of the given channels, by name.
     */
    public Map<String, Curve> getCurves(Collection<Channel> channels) {
        Set<String> names = channels.stream().map(Channel::getName).collect(Collectors.toSet());
        Map<String, Curve> curves = new LinkedHashMap<String, Curve>();
        for (Map.Entry<String, Curve> entry : _curves.entrySet()) {
            if (names.contains(entry.getKey())) {
                curves.put(entry.getKey(), entry.getValue());
            }
        }
        return curves;
    }

    /**
     * The comments ordered by time.
     */
    public Collection<RoastingComment> getComments() {
        synchronized (_comments) {
            return new ArrayList<RoastingComment>(_comments.values());
        }
    }

    public void setComments(Collection<RoastingComment> comments) {
        _comments.clear();
        for (RoastingComment comment : comments) {
            addComment(comment);
        }
    }

    /**
     * A comment replaces one at the same time.
     */
    public void addComment(RoastingComment comment) {
        _comments.put(comment.getTime(), comment);
    }

    public RoastingComment getComment(Long time) {
        return _comments.get(time);
    }

    /**
     * The comments plus one comment for each change of a control curve (named like
     * "gasControl"), whose event is the curve name and whose text is the new value. Ordered by
     * time.
     */
    @JsonIgnore
    public Collection<RoastingComment> getCommentsWithControl() {
        List<RoastingComment> comments = new ArrayList<RoastingComment>(getComments());
        NumberFormat percentFormat = NumberFormat.getPercentInstance();
        NumberFormat numberFormat = NumberFormat.getNumberInstance();
        for (NumberFormat format : new NumberFormat[] { percentFormat, numberFormat }) {
            format.setRoundingMode(RoundingMode.HALF_EVEN);
            format.setMinimumFractionDigits(0);
            format.setMaximumFractionDigits(2);
        }
        for (Map.Entry<String, Curve> curve : _curves.entrySet()) {
            if (!curve.getKey().matches(".+[cC]ontrol")) {
                continue;
            }
            Double lastValue = null;
            for (Map.Entry<Long, Double> entry : curve.getValue().entrySet()) {
                if (entry.getValue() != null && !entry.getValue().equals(lastValue)) {
                    String text = Unit.PERCENT.equals(curve.getValue().getUnit())
                            ? percentFormat.format(entry.getValue() / 100)
                            : numberFormat.format(entry.getValue());
                    comments.add(new RoastingComment(entry.getKey(), curve.getKey(), text));
                    lastValue = entry.getValue();
                }
            }
        }
        comments.sort(new RoastingComment.TimeComparator());
        return comments;
    }

    /**
     * The time of the first comment of each event (for example "turningPoint", "firstCrack").
     */
    @JsonIgnore
    public Map<String, Long> getEventTimes() {
        Map<String, Long> eventTimes = new HashMap<String, Long>();
        for (RoastingComment comment : getComments()) {
            if (comment.getEvent() != null && !eventTimes.containsKey(comment.getEvent())) {
                eventTimes.put(comment.getEvent(), comment.getTime());
            }
        }
        return eventTimes;
    }

    /**
     * The lengths of the phases: "drying" from the start to the colour change, "maillard" from
     * the colour change to first crack and "development" from first crack to the end. A phase
     * whose events are missing is left out.
     */
    @JsonIgnore
    public Map<String, Long> getModulationPhases() {
        Map<String, Long> eventTimes = getEventTimes();
        Long colorChange = eventTimes.get("colorChange");
        Long firstCrack = eventTimes.get("firstCrack");
        Map<String, Long> phases = new HashMap<String, Long>();
        if (colorChange != null) {
            phases.put("drying", colorChange);
            if (firstCrack != null) {
                phases.put("maillard", firstCrack - colorChange);
            }
        }
        if (firstCrack != null) {
            phases.put("development", getDuration() - firstCrack);
        }
        return phases;
    }

    /**
     * Milliseconds from the start to the end.
     */
    @JsonIgnore
    public long getDuration() {
        return _endDate.getTime() - _startDate.getTime();
    }

    /**
     * The weight lost, as a fraction of the start weight: 6 kg to 5.1 kg gives 0.15.
     */
    @JsonIgnore
    public double getWeightChange() {
        double startAmount = _startWeight.getAmount();
        return (startAmount - _endWeight.toUnit(_startWeight.getUnit()).getAmount()) / startAmount;
    }

    /**
     * The bean temperature at the time (the latest value at or before it), or null.
     */
    public Measure getTempAtTime(long time) {
        Curve curve = _curves.get("beanTemperature");
        if (curve == null) {
            return null;
        }
        Map.Entry<Long, Double> entry = curve.floorEntry(time);
        if (entry == null || entry.getValue() == null) {
            return null;
        }
        return new Measure(entry.getValue(), curve.getUnit());
    }

    /**
     * The id of the schedule this roast was made for, or null.
     */
    public Long getScheduledId() {
        return _scheduledId;
    }

    public void setScheduledId(Long scheduledId) {
        _scheduledId = scheduledId;
    }

    public Date getMarkedAsReferenceDate() {
        return _markedAsReferenceDate;
    }

    public void setMarkedAsReferenceDate(Date markedAsReferenceDate) {
        _markedAsReferenceDate = markedAsReferenceDate;
    }

    /**
     * True once the roast is stored on the server.
     */
    public boolean isSynced() {
        return _synced;
    }

    public void setSynced(boolean synced) {
        _synced = synced;
    }

    /**
     * Orders roasts by start date, earliest first.
     */
    public static class DateComparator implements Comparator<Roast> {
        @Override
        public int compare(Roast r1, Roast r2) {
            return r1.getStartDate().compareTo(r2.getStartDate());
        }
    }
}
