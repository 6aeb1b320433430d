/*
 * Declares the calls the client makes to the roasting server: the session (init, open, close),
 * lookups of users, groups, machines, profiles, lots, analyses, goals and schedules, the roast
 * upload calls (start, update, finish), storage of preferences and between-batch logs, and the
 * prediction requests. init has to come before open, because open logs in with the credentials it
 * set. The prediction calls take the measured curves as maps sorted by time and answer with plain
 * arrays or boxed Double and Boolean values, which allow null.
 */
package org.pelviria.roastingintelligence.remote;

import com.pelviria.util.model.Unit;

import java.io.File;
import java.net.URL;
import java.util.Collection;
import java.util.Map;
import java.util.SortedMap;

import org.pelviria.roastingintelligence.model.Analysis;
import org.pelviria.roastingintelligence.model.BetweenBatchLog;
import org.pelviria.roastingintelligence.model.Goal;
import org.pelviria.roastingintelligence.model.Group;
import org.pelviria.roastingintelligence.model.Lot;
import org.pelviria.roastingintelligence.model.LotConsistencyCheck;
import org.pelviria.roastingintelligence.model.Machine;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.Profile;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.Scheduled;
import org.pelviria.roastingintelligence.model.UnsavedBetweenBatchLog;
import org.pelviria.roastingintelligence.model.User;
import org.pelviria.roastingintelligence.model.WorkerTask;

/**
 * Connection to the roasting server and its prediction service.
 */
public interface CsarConnection {

    /**
     * Sets the credentials; open() logs in with them.
     */
    void init(String username, String password);

    void open();

    void log();

    void close();

    URL createSupportTicket(String subject, String description, File attachment);

    User getUser(String username);

    Collection<Group> getGroups();

    String getGroupAccountManager(String groupCode);

    boolean isGroupOnHold(String groupCode);

    Machine getMachine(Long machineId);

    Collection<Machine> getMachines();

    Collection<String> getRoastPersons(Machine machine);

    Collection<Profile> getProfiles(Long machineId);

    Collection<Lot> getLots(Machine machine, boolean samplesOnly);

    void updateLot(Lot lot);

    Roast getProcessingRecord(Long lotId, Unit temperatureUnit);

    Collection<BetweenBatchLog> getBetweenBatchLogs(Collection<Long> nextBatchIds);

    Analysis getLatestCuppingAnalysis(Long lotId);

    Analysis getLatestPhysicalAnalysis(Long lotId);

    Collection<Goal> getGoals(String groupCode);

    Collection<LotConsistencyCheck> getLotConsistencyChecks(String groupCode, Collection<Long> lotIds);

    Collection<Scheduled> getSchedules(Long machineId);

    void markReference(Long profileId, Long lotId);

    /**
     * Takes the roasted lot along with the schedule entry; the overload below takes the entry
     * alone, and both report a boolean outcome.
     */
    boolean updateScheduled(Scheduled scheduled, Lot roastedLot);

    boolean updateScheduled(Scheduled scheduled);

    Lot startRoast(Roast roast);

    void finishRoast(Roast roast);

    void update(Roast roast);

    void update(WorkerTask task);

    void storeBetweenBatchLog(UnsavedBetweenBatchLog betweenBatchLog);

    Collection<WorkerTask> getTasks(Long machineId);

    /**
     * The stored machine preferences JSON, or null.
     */
    String loadPreferences(long machineId);

    void storeUserPreferences(String json);

    void storeMachinePreferences(long machineId, String json);

    int getCurvePredictionInterval();

    /**
     * Bean and gas curves go in as time-sorted maps of time to value; the answer is a bare array
     * of doubles that carries no times of its own.
     */
    double[] getCurvePrediction(Machine machine, Measure startWeight, Unit temperatureUnit, SortedMap<Long, Double> beanCurve, SortedMap<Long, Double> gasCurve);

    /**
     * Only the bean curve is passed here, and the answer comes back as long values rather than
     * doubles.
     */
    long[] getFirstCrackPrediction(Machine machine, Measure startWeight, Unit temperatureUnit, SortedMap<Long, Double> beanCurve);

    Double getFlickPrediction(Machine machine, Measure startWeight, Unit temperatureUnit, SortedMap<Long, Double> beanCurve, SortedMap<Long, Double> gasCurve);

    /**
     * The boxed Boolean lets an implementation answer null as well as true or false.
     */
    Boolean isControlPredictionSupported(Machine machine);

    /**
     * Curve values are grouped by string key, once for the running roast and once for the
     * reference, each group a time-sorted map; the gas unit is passed beside the temperature unit.
     */
    Double getControlPrediction(Unit temperatureUnit, Unit gasUnit, Map<String, SortedMap<Long, Double>> curveValues, Map<String, SortedMap<Long, Double>> referenceCurveValues, Machine machine, Measure startWeight);
}
