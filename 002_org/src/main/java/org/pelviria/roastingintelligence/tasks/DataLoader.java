/*
 * Synchronizes one machine's data from the remote connection into the shared AppModel, then hands
 * persons, profiles and lots to every registered listener. The machine is looked up in the model
 * first and fetched remotely only if absent. If it is not found or its group is on hold, listeners
 * get three empty lists and nothing else is loaded. Otherwise reference roasts are refetched only
 * for profiles whose reference changed since the last sync, between-batch logs for those
 * references are fetched in chunks, and goals are grouped per profile. Model observers are
 * notified before listeners are called.
 */
package org.pelviria.roastingintelligence.tasks;

import com.pelviria.util.Collect;
import com.pelviria.util.model.Unit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.listener.AbstractMessagePublisher;
import org.pelviria.roastingintelligence.listener.CsarDataListener;
import org.pelviria.roastingintelligence.listener.MessageListener;
import org.pelviria.roastingintelligence.model.Analysis;
import org.pelviria.roastingintelligence.model.BetweenBatchLog;
import org.pelviria.roastingintelligence.model.BlendComponent;
import org.pelviria.roastingintelligence.model.Goal;
import org.pelviria.roastingintelligence.model.Lot;
import org.pelviria.roastingintelligence.model.LotConsistencyCheck;
import org.pelviria.roastingintelligence.model.Machine;
import org.pelviria.roastingintelligence.model.Profile;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.Scheduled;
import org.pelviria.roastingintelligence.remote.CsarConnection;
import org.pelviria.roastingintelligence.util.Messages;
import org.pelviria.roastingintelligence.util.NanoTime;

public class DataLoader extends AbstractMessagePublisher implements Runnable {
    private static final Log _log = LogFactory.getLog(DataLoader.class);
    private final CsarConnection _connection;
    private final Long _machineId;
    private final Collection<CsarDataListener> _listeners;
    private final AppModel _appModel;

    public DataLoader(CsarConnection connection, Long machineId, Collection<CsarDataListener> listeners, AppModel appModel) {
        _connection = connection;
        _machineId = machineId;
        _listeners = listeners;
        _appModel = appModel;
    }

    @Override
    public void run() {
        // Taken before any fetch and stored as the sync time at the end, so a reference modified
        // on the server while this run is in progress has a later timestamp and is fetched again
        // next time.
        long syncStartTime = NanoTime.currentTimeMillis();

        Machine machine = _appModel.getMachines().get(_machineId);

        if (machine == null) {
            machine = _connection.getMachine(_machineId);
        }

        if (machine != null) {
            _log.info("Using machine " + machine + (machine.getType() != null ? " (" + machine.getType() + ")" : ""));
        } else {
            _log.error("Machine " + _machineId + " not found");

            // Listeners are still called, with empty lists, so the not-found and on-hold exits
            // each deliver one dataReceived just like the success path.
            for (CsarDataListener listener : _listeners) {
                listener.dataReceived(new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
            }

            return;
        }

        String groupCode = machine.getGroup().getCode();

        // The hold message embeds the group code in both links. After publishing it, this path
        // exits the same way as a missing machine.
        if (_connection.isGroupOnHold(groupCode)) {
            String message = Messages.m_("Your account has been put on hold!") + "\n\n" + Messages.m_(
                    "We have recently attempted to contact your business regarding your Pelviria account multiple times, but have yet to receive a reply." +
                            " Please contact {0} for assistance in quickly regaining access to your account." +
                            " If you are reading this message outside US business hours (7:00 am-5:00 pm PST) or EU business hours (8:00 am-6:00 pm CET) please copy {1} in your email to our accounting department.",
                    "mailto:accounting@company.example?subject=Acct%20hold%20" + groupCode,
                    "mailto:sales@company.example?cc=accounting@company.example&subject=Acct%20hold%20" + groupCode
            ) + "\n\n" + Messages.m_(
                    "Please note, all of your data is intact and will be instantly accessible once this issue is resolved." +
                            " We value our relationship with you tremendously and apologize in advance for any" +
                            " interruption to your business activities.");
            publishMessage(MessageListener.MessageType.ERROR, message);

            for (CsarDataListener listener : _listeners) {
                listener.dataReceived(new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
            }

            return;
        }

        Collection<String> persons = _connection.getRoastPersons(machine);
        Collection<Profile> profiles = _connection.getProfiles(_machineId);
        Collection<Lot> lots = _connection.getLots(machine, machine.isForSamples());
        Collection<Scheduled> schedules = _connection.getSchedules(_machineId);
        // Holds the lot id of each recent roast. Roasts without a lot, or whose lot has no id yet,
        // are skipped.
        Collection<Long> syncedRoastIds = new ArrayList<>();
        Lot lot = null;

        for (Roast roast : _appModel.getRecentRoasts()) {
            lot = roast.getLot();
            if (lot == null || lot.getId() == null) {
                continue;
            }
            syncedRoastIds.add(lot.getId());
        }

        Collection<LotConsistencyCheck> checks = _connection.getLotConsistencyChecks(machine.getGroup().getCode(), syncedRoastIds);

        // referenceIds gets every profile's reference and later prunes the cached between-batch
        // logs. referenceIdsToUpdate gets only the references actually refetched in this run.
        Set<Long> referenceIds = new HashSet<>();
        List<Long> referenceIdsToUpdate = new LinkedList<>();
        Map<Long, Collection<Goal>> goalMap = new HashMap<>();

        for (Profile profile : profiles) {
            // Every profile gets an entry, even one with no goals. The LinkedHashSet keeps goals
            // in the order they arrive and drops duplicates.
            goalMap.put(profile.getId(), new LinkedHashSet<>());

            if (profile.getReferenceId() != null) {
                referenceIds.add(profile.getReferenceId());

                // A cached reference is reused only if all of these hold: it is unchanged since
                // the last sync, it belongs to a profile other than the selected one, and its lot
                // id still matches. The selected profile is therefore always refetched. Skipping
                // also skips the physical analysis fetch for that profile's blend components.
                if (profile.getReferenceLastModified() != null
                        && profile.getReferenceLastModified().getTime() <= _appModel.getSyncTime()
                        && !profile.getId().equals(_appModel.getSelectedProfileId())
                        && _appModel.getReferences().containsKey(profile.getId())
                        && profile.getReferenceId().equals(_appModel.getReferences().get(profile.getId()).getLot().getId())) {
                    continue;
                }

                _log.info("Fetching reference for profile " + profile.getName());
                Roast referenceRoast = _connection
                        .getProcessingRecord(profile.getReferenceId(), _appModel.getPreferences().getPreferredUnit(Unit.CELSIUS));

                // A null result leaves any older cached reference in the model and queues no
                // between-batch log fetch for it.
                if (referenceRoast != null) {
                    referenceIdsToUpdate.add(profile.getReferenceId());
                    _appModel.addReference(profile, referenceRoast);
                    _appModel.notifyObservers(profile);

                    Analysis latestCuppingAnalysis =
                            _connection.getLatestCuppingAnalysis(referenceRoast.getLot().getId());
                    _appModel.addAnalysis(referenceRoast.getLot().getId(), latestCuppingAnalysis);
                }

                // This runs whether or not a reference roast came back. Only the first lot id of
                // each component gets a physical analysis; components with no lot ids are skipped.
                for (BlendComponent component : profile.getComponents()) {
                    if (component.getLotIds().isEmpty()) {
                        continue;
                    }

                    Long lotId = Collect.first(component.getLotIds());
                    Analysis latestPhysicalAnalysis = _connection.getLatestPhysicalAnalysis(lotId);
                    _appModel.addAnalysis(lotId, latestPhysicalAnalysis);
                }

            } else {
                // Profiles without a reference lose any reference cached for them.
                _appModel.removeReference(profile);
            }
        }

        // Cached logs are kept only if their key is still some profile's reference. For example, a
        // cached entry for reference 7 is dropped once no profile points at 7.
        Map<Long, BetweenBatchLog> betweenBatchLogs = new HashMap<>();

        for (Map.Entry<Long, BetweenBatchLog> entry : _appModel.getBetweenBatchLogs().entrySet()) {
            if (referenceIds.contains(entry.getKey())) {
                betweenBatchLogs.put(entry.getKey(), entry.getValue());
            }
        }

        _log.info(String.format("Fetching between batch logs for %s references", referenceIdsToUpdate.size()));

        // Sends at most 100 ids per request. For example, 250 ids are fetched as 100, 100 and 50.
        // Each pass narrows the list to a subList view of the remaining tail, and the underlying
        // list is never structurally changed, so these views stay valid.
        while (!referenceIdsToUpdate.isEmpty()) {
            int splitIndex = Math.min(100, referenceIdsToUpdate.size());
            List<Long> referenceIdsToFetch = referenceIdsToUpdate.subList(0, splitIndex);
            referenceIdsToUpdate = referenceIdsToUpdate.subList(splitIndex, referenceIdsToUpdate.size());
            Collection<BetweenBatchLog> fetchedBetweenBatchLogs = _connection.getBetweenBatchLogs(referenceIdsToFetch);

            for (BetweenBatchLog bbl : fetchedBetweenBatchLogs) {
                // Logs are keyed by their next batch, so a freshly fetched log replaces a kept
                // entry with the same key.
                betweenBatchLogs.put(bbl.getNextBatch(), bbl);
            }

            _log.info(String.format("Fetched %s between batch logs", fetchedBetweenBatchLogs.size()));
        }

        _appModel.setBetweenBatchLogs(betweenBatchLogs);

        for (Goal goal : _connection.getGoals(groupCode)) {
            if (goal.isGlobal()) {
                // A global goal's profile list works as an exclusion list. For example, a global
                // goal listing [5], with profiles 5 and 6 loaded, is added to 6 only.
                for (Map.Entry<Long, Collection<Goal>> goalsOfProfile : goalMap.entrySet()) {
                    if (goal.getProfiles() == null || !goal.getProfiles().contains(goalsOfProfile.getKey())) {
                        goalsOfProfile.getValue().add(goal);
                    }
                }
            } else if (goal.getProfiles() != null) {
                // A non-global goal goes only to the profiles it lists. Ids of profiles not loaded
                // for this machine are ignored, and a goal with a null list is assigned nowhere.
                for (Long profileId : goal.getProfiles()) {
                    if (goalMap.containsKey(profileId)) {
                        goalMap.get(profileId).add(goal);
                    }
                }
            }
        }

        _appModel.setGoals(goalMap);

        _appModel.setScheduledRoasts(schedules);
        _appModel.setSyncTime(syncStartTime);

        // Checks are replaced only when some came back. An empty or null result leaves the
        // previous checks in the model.
        if (CollectionUtils.isNotEmpty(checks)) {
            Map<Long, LotConsistencyCheck> lotChecks = new HashMap<>();

            for (LotConsistencyCheck check : checks) {
                lotChecks.put(check.getLot(), check);
            }

            _appModel.setChecks(lotChecks);
        }

        _appModel.notifyObservers();

        if (_appModel.getPreferences().isCurvePredictionEnabled()) {
            int curvePredictionInterval = _connection.getCurvePredictionInterval();

            // A negative interval from the server leaves the current request interval preference
            // unchanged.
            if (curvePredictionInterval >= 0) {
                _appModel.getPreferences().setCurvePredictionRequestInterval(curvePredictionInterval);
            }
        }

        for (CsarDataListener listener : _listeners) {
            listener.dataReceived(persons, profiles, lots);
        }

        _log.info("Data synced from server");
    }
}
