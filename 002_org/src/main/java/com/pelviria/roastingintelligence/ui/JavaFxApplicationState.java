/*
 * Holds the application's UI state as JavaFX properties, so views can bind to or listen on the
 * phase and on the replay, tracking, roast and schedule flags. Most setters only write their own
 * property. setPhase is the one that derives other state: it recomputes roastInProgress from the
 * new phase, and it empties the auto-marked event set when the phase leaves DETECTING, ROASTING or
 * STOPPED. roastInProgress has no setter of its own and follows setPhase. The auto-marked set is
 * handed out directly, so callers work on the same set that setPhase clears.
 */
package com.pelviria.roastingintelligence.ui;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;

public class JavaFxApplicationState {
    /**
     * DETECTING, ROASTING and STOPPED count as a roast in progress, through roastInProgressStates;
     * STARTUP and SETUP do not.
     */
    public enum Phase {
        STARTUP, SETUP, DETECTING, ROASTING, STOPPED
    }

    /**
     * Where the tracking assistant stands: IDLE until the roast can be followed, ACTIVE while it
     * follows the reference, FINISHED after the reference ended, ERROR when it cannot track.
     */
    public enum TrackingPhase {
        IDLE, ACTIVE, FINISHED, ERROR
    }

    /**
     * STOPPED is in this set, so a stopped roast keeps its auto-marked events until a phase
     * outside the set, such as SETUP, is entered.
     */
    private final EnumSet<Phase> roastInProgressStates = EnumSet.of(Phase.DETECTING, Phase.ROASTING, Phase.STOPPED);

    /**
     * Starts at STARTUP, which is outside roastInProgressStates, and so agrees with
     * roastInProgress starting false.
     */
    private final ObjectProperty<Phase> phase = new SimpleObjectProperty<>(Phase.STARTUP);

    private final BooleanProperty replayAvailable = new SimpleBooleanProperty(false);

    private final BooleanProperty replayEnabled = new SimpleBooleanProperty(false);

    private final BooleanProperty replayStarted = new SimpleBooleanProperty(false);

    private final BooleanProperty replaying = new SimpleBooleanProperty(false);

    private final BooleanProperty trackingEnabled = new SimpleBooleanProperty(false);

    private final BooleanProperty trackingSupported = new SimpleBooleanProperty(false);

    private final BooleanProperty trackingAvailable = new SimpleBooleanProperty(false);

    /**
     * True while a replay runs with the tracking assistant instead of the plain reference curve.
     */
    private final BooleanProperty tracking = new SimpleBooleanProperty(false);

    private final ObjectProperty<TrackingPhase> trackingPhase = new SimpleObjectProperty<>(TrackingPhase.IDLE);

    private final BooleanProperty roastInProgress = new SimpleBooleanProperty(false);

    private final BooleanProperty roastConsistent = new SimpleBooleanProperty(false);

    /**
     * Null until setScheduled stores a value; the Long type lets null stand for no schedule.
     */
    private final ObjectProperty<Long> scheduledProperty = new SimpleObjectProperty<>();

    /**
     * Names of events marked automatically; as a HashSet it holds no duplicates, and setPhase
     * empties it when the roast-in-progress phases are left.
     */
    private final Set<String> autoMarkedEvents = new HashSet<>();

    public ObjectProperty<Phase> phaseProperty() {
        return phase;
    }

    public Phase getPhase() {
        return phase.get();
    }

    public void setPhase(Phase phase) {
        // Checked only when assertions are enabled; otherwise a null passes,
        // EnumSet.contains(null) yields false, and roastInProgress becomes false.
        assert phase != null;
        // The old phase must be read before it is overwritten below. Example: ROASTING to SETUP
        // clears the events, while ROASTING to STOPPED keeps them, because both of those phases
        // are in the set.
        if (roastInProgressStates.contains(this.phase.get()) && !roastInProgressStates.contains(phase)) {
            autoMarkedEvents.clear();
        }
        this.phase.set(phase);
        // Set after phase, so listeners on phase still see the previous roastInProgress value
        // while they run.
        roastInProgress.set(roastInProgressStates.contains(phase));
    }

    public BooleanProperty replayAvailableProperty() {
        return replayAvailable;
    }

    public boolean isReplayAvailable() {
        return replayAvailable.get();
    }

    public void setReplayAvailable(boolean replayAvailable) {
        this.replayAvailable.set(replayAvailable);
    }

    public BooleanProperty replayEnabledProperty() {
        return replayEnabled;
    }

    public boolean isReplayEnabled() {
        return replayEnabled.get();
    }

    public void setReplayEnabled(boolean replayEnabled) {
        this.replayEnabled.set(replayEnabled);
    }

    public BooleanProperty replayStartedProperty() {
        return replayStarted;
    }

    public boolean isReplayStarted() {
        return replayStarted.get();
    }

    public void setReplayStarted(boolean replayStarted) {
        this.replayStarted.set(replayStarted);
    }

    public BooleanProperty replayingProperty() {
        return replaying;
    }

    public boolean isReplaying() {
        return replaying.get();
    }

    public void setReplaying(boolean replaying) {
        this.replaying.set(replaying);
    }

    public BooleanProperty trackingEnabledProperty() {
        return trackingEnabled;
    }

    public boolean isTrackingEnabled() {
        return trackingEnabled.get();
    }

    public void setTrackingEnabled(boolean trackingEnabled) {
        this.trackingEnabled.set(trackingEnabled);
    }

    public BooleanProperty trackingSupportedProperty() {
        return trackingSupported;
    }

    public boolean isTrackingSupported() {
        return trackingSupported.get();
    }

    public void setTrackingSupported(boolean trackingSupported) {
        this.trackingSupported.set(trackingSupported);
    }

    /**
     * Only the property accessor exists here; callers read, write or bind through it.
     */
    public BooleanProperty trackingAvailableProperty() {
        return trackingAvailable;
    }

    public BooleanProperty trackingProperty() {
        return tracking;
    }

    public boolean isTracking() {
        return tracking.get();
    }

    public void setTracking(boolean tracking) {
        this.tracking.set(tracking);
    }

    public ObjectProperty<TrackingPhase> trackingPhaseProperty() {
        return trackingPhase;
    }

    public TrackingPhase getTrackingPhase() {
        return trackingPhase.get();
    }

    public void setTrackingPhase(TrackingPhase trackingPhase) {
        this.trackingPhase.set(trackingPhase);
    }

    /**
     * The returned property is writable, but every setPhase call overwrites it from the phase.
     */
    public BooleanProperty roastInProgressProperty() {
        return roastInProgress;
    }

    public boolean getRoastInProgress() {
        return roastInProgress.get();
    }

    public boolean getRoastConsistent() {
        return roastConsistent.get();
    }

    public void setRoastConsistent(boolean roastConsistent) {
        this.roastConsistent.set(roastConsistent);
    }

    public BooleanProperty roastConsistentProperty() {
        return roastConsistent;
    }

    public ObjectProperty<Long> scheduledProperty() {
        return scheduledProperty;
    }

    public Long getScheduled() {
        return scheduledProperty.get();
    }

    public void setScheduled(Long scheduled) {
        scheduledProperty.set(scheduled);
    }

    /**
     * Returns the live set rather than a copy, so callers' additions are shared and are cleared by
     * setPhase.
     */
    public Set<String> getAutoMarkedEvents() {
        return autoMarkedEvents;
    }
}
