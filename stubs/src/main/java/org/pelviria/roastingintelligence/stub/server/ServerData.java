/*
 * Stand-in for the remote roasting-data server (not the real server): the in-memory data of the
 * stand-in, loaded from the JSON data file and changed by what the program sends. Only the JDK
 * and Jackson are used.
 */
package org.pelviria.roastingintelligence.stub.server;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.pelviria.roastingintelligence.stub.server.StandInServer.ApiException;

/**
 * Everything the stand-in serves. The sections of the data file (see stubs/server-data.json):
 * arrays {@code users, groups, machines, lots, betweenBatchLogs}; objects keyed by machine id
 * {@code profiles, schedules, tasks, machinePreferences}; keyed by group code
 * {@code consistencyChecks, goals}; keyed by lot id {@code references} (processing records) and
 * {@code latestAnalyses} (then by result type); keyed by user name {@code userPreferences};
 * {@code processingSteps} keyed by step ("coffee.roasting"), {@code properties} (a value, or an
 * object of values keyed by group code), {@code versions} (latest, recommended, required) and
 * {@code prediction} (settings of the prediction stand-in). All methods run under one lock.
 */
public class ServerData {
    private static final JsonNodeFactory NODES = JsonNodeFactory.instance;
    private static final String[] ARRAYS = { "users", "groups", "machines", "lots", "betweenBatchLogs" };
    private static final String[] OBJECTS = { "processingSteps", "properties", "profiles", "schedules", "tasks", "references",
            "consistencyChecks", "goals", "latestAnalyses", "machinePreferences", "userPreferences", "versions", "prediction" };
    private static final double LB_IN_KG = 0.45359237;

    private final ObjectMapper _mapper = new ObjectMapper();
    private final ObjectNode _root;
    /** what arrived that no GET serves: log on/off and tickets (tickets are served by id) */
    private final ArrayNode _activity = NODES.arrayNode();
    private final ArrayNode _tickets = NODES.arrayNode();
    private long _nextLotId;
    private long _nextTicketId = 1;
    private volatile String _baseUrl = "http://127.0.0.1";

    protected ServerData(ObjectNode root) {
        _root = root;
        for (String name : ARRAYS) {
            if (!_root.path(name).isArray()) {
                _root.set(name, NODES.arrayNode());
            }
        }
        for (String name : OBJECTS) {
            if (!_root.path(name).isObject()) {
                _root.set(name, NODES.objectNode());
            }
        }
        long now = System.currentTimeMillis();
        long maxId = 1000;
        for (JsonNode lot : array("lots")) {
            // lots without a date count as modified when the server started, so they stay recent
            if (!lot.hasNonNull("lastModifiedDate")) {
                ((ObjectNode) lot).put("lastModifiedDate", now);
            }
            maxId = Math.max(maxId, lot.path("id").asLong());
        }
        Iterator<String> referenceIds = object("references").fieldNames();
        while (referenceIds.hasNext()) {
            maxId = Math.max(maxId, Long.parseLong(referenceIds.next()));
        }
        _nextLotId = maxId + 1;
    }

    public static ServerData load(File file) throws IOException {
        JsonNode root = new ObjectMapper().readTree(file);
        if (!root.isObject()) {
            throw new IOException("The data file must hold a JSON object: " + file);
        }
        return new ServerData((ObjectNode) root);
    }

    String getBaseUrl() {
        return _baseUrl;
    }

    void setBaseUrl(String baseUrl) {
        _baseUrl = baseUrl;
    }

    synchronized ObjectNode getPredictionSettings() {
        return object("prediction").deepCopy();
    }

    private ArrayNode array(String name) {
        return (ArrayNode) _root.get(name);
    }

    private ObjectNode object(String name) {
        return (ObjectNode) _root.get(name);
    }

    /** The array under key in a keyed section, created when missing. */
    private ArrayNode keyedArray(String section, String key) {
        ObjectNode object = object(section);
        if (!object.path(key).isArray()) {
            object.set(key, NODES.arrayNode());
        }
        return (ArrayNode) object.get(key);
    }

    private static ObjectNode findById(ArrayNode nodes, String field, long id) {
        for (JsonNode node : nodes) {
            if (node.path(field).canConvertToLong() && node.path(field).asLong() == id) {
                return (ObjectNode) node;
            }
        }
        return null;
    }

    private static ApiException notFound(String what) {
        return new ApiException(404, what + " not found");
    }

    // users and groups

    synchronized boolean checkPassword(String username, String password) {
        ObjectNode user = findUser(username);
        return user != null && password != null && password.equals(user.path("password").asText(null));
    }

    private ObjectNode findUser(String username) {
        for (JsonNode user : array("users")) {
            if (user.path("username").asText("").equals(username)) {
                return (ObjectNode) user;
            }
        }
        return null;
    }

    synchronized void logActivity(String username, String action) {
        ObjectNode entry = _activity.addObject();
        entry.put("user", username);
        entry.put("action", action);
        entry.put("date", System.currentTimeMillis());
    }

    synchronized JsonNode getUser(String username) {
        ObjectNode user = findUser(username);
        if (user == null) {
            throw notFound("User " + username);
        }
        ObjectNode result = user.deepCopy();
        result.remove("password");
        return result;
    }

    private Set<String> groupCodes(String username) {
        Set<String> codes = new LinkedHashSet<>();
        ObjectNode user = findUser(username);
        if (user != null) {
            for (JsonNode code : user.path("groups")) {
                codes.add(code.asText());
            }
        }
        return codes;
    }

    private ObjectNode requireGroup(String username, String code) {
        if (!groupCodes(username).contains(code)) {
            throw new ApiException(403, "Access to group " + code + " denied");
        }
        for (JsonNode group : array("groups")) {
            if (code.equals(group.path("code").asText())) {
                return (ObjectNode) group;
            }
        }
        throw notFound("Group " + code);
    }

    private static ObjectNode publicGroup(JsonNode group) {
        ObjectNode result = group.deepCopy();
        return result;
    }

    synchronized JsonNode getGroups(String username) {
        ArrayNode result = NODES.arrayNode();
        Set<String> codes = groupCodes(username);
        for (JsonNode group : array("groups")) {
            if (codes.contains(group.path("code").asText())) {
                result.add(publicGroup(group));
            }
        }
        return result;
    }

    synchronized JsonNode getGroup(String username, String code) {
        return publicGroup(requireGroup(username, code));
    }

    synchronized JsonNode getContract(String username, String code) {
        requireGroup(username, code);
        ObjectNode result = NODES.objectNode();
        result.put("status", contractStatus(code));
        return result;
    }

    /**
     * The contract status is billing: as a stand-in, every account is unpaid and on hold. Only
     * test code may answer otherwise, by overriding this.
     */
    protected String contractStatus(String groupCode) {
        return "HOLD";
    }

    // machines, steps, properties

    private static String machineGroup(JsonNode machine) {
        return machine.path("group").path("code").asText(null);
    }

    private ObjectNode requireMachine(String username, long machineId) {
        ObjectNode machine = findById(array("machines"), "id", machineId);
        if (machine == null) {
            throw notFound("Machine " + machineId);
        }
        if (!groupCodes(username).contains(machineGroup(machine))) {
            throw new ApiException(403, "Access to machine " + machineId + " denied");
        }
        return machine;
    }

    synchronized JsonNode getMachines(String username) {
        ArrayNode result = NODES.arrayNode();
        Set<String> codes = groupCodes(username);
        for (JsonNode machine : array("machines")) {
            if (codes.contains(machineGroup(machine))) {
                result.add(machine.deepCopy());
            }
        }
        return result;
    }

    synchronized JsonNode getMachine(String username, long machineId) {
        return requireMachine(username, machineId).deepCopy();
    }

    synchronized JsonNode getProcessingStep(String step) {
        JsonNode node = object("processingSteps").get(step);
        if (node == null) {
            throw notFound("Processing step " + step);
        }
        return node.deepCopy();
    }

    /**
     * A property is either one value, or an object of values keyed by group code (then the given
     * group, or else the user's first group, picks the value).
     */
    private JsonNode resolveProperty(String username, String name, String groupCode) {
        if (groupCode != null) {
            requireGroup(username, groupCode);
        }
        JsonNode property = object("properties").get(name);
        if (property == null || !property.isObject()) {
            return property;
        }
        String code = groupCode;
        if (code == null) {
            Set<String> codes = groupCodes(username);
            code = codes.isEmpty() ? null : codes.iterator().next();
        }
        return code == null ? null : property.get(code);
    }

    synchronized JsonNode getPropertyValue(String username, String name, String groupCode) {
        JsonNode value = resolveProperty(username, name, groupCode);
        return value == null ? NullNode.instance : value.deepCopy();
    }

    synchronized JsonNode getProperty(String username, String name, String groupCode) {
        JsonNode value = resolveProperty(username, name, groupCode);
        if (value == null) {
            throw notFound("Property " + name);
        }
        ObjectNode result = NODES.objectNode();
        result.put("name", name);
        result.set("value", value.deepCopy());
        return result;
    }

    // profiles and references

    synchronized JsonNode getProfiles(String username, long machineId) {
        requireMachine(username, machineId);
        return keyedArray("profiles", String.valueOf(machineId)).deepCopy();
    }

    /** Finds a profile among the machines the user may see. */
    private ObjectNode findProfile(String username, long profileId) {
        for (Map.Entry<String, JsonNode> entry : object("profiles").properties()) {
            ObjectNode profile = findById((ArrayNode) entry.getValue(), "id", profileId);
            if (profile != null) {
                requireMachine(username, Long.parseLong(entry.getKey()));
                return profile;
            }
        }
        throw notFound("Profile " + profileId);
    }

    synchronized JsonNode markReference(String username, long profileId, JsonNode body) {
        ObjectNode profile = findProfile(username, profileId);
        if (!body.path("lot").canConvertToLong()) {
            throw new ApiException(400, "lot must not be null");
        }
        long lotId = body.path("lot").asLong();
        ObjectNode roast = (ObjectNode) object("references").get(String.valueOf(lotId));
        if (roast == null) {
            throw notFound("Roast " + lotId);
        }
        long now = System.currentTimeMillis();
        profile.put("referenceId", lotId);
        profile.put("referenceLastModified", now);
        roast.put("markedAsReferenceDate", now);
        return profile.deepCopy();
    }

    // lots

    private ObjectNode requireLot(String username, long lotId) {
        ObjectNode lot = findById(array("lots"), "id", lotId);
        if (lot == null) {
            throw notFound("Lot " + lotId);
        }
        String code = lot.path("groupCode").asText(null);
        if (code != null && !groupCodes(username).contains(code)) {
            throw new ApiException(403, "Access to lot " + lotId + " denied");
        }
        return lot;
    }

    synchronized JsonNode getLots(String username, Map<String, List<String>> params) {
        Set<String> codes = groupCodes(username);
        String groupCode = first(params, "groupCode");
        if (groupCode != null) {
            requireGroup(username, groupCode);
        }
        String locationId = first(params, "locationId");
        List<String> steps = params.get("processingStep");
        String since = first(params, "lastModifiedSince");
        String inventory = first(params, "inventory");
        List<JsonNode> lots = new ArrayList<>();
        for (JsonNode lot : array("lots")) {
            String lotGroup = lot.path("groupCode").asText(null);
            if (lotGroup != null && !codes.contains(lotGroup)) {
                continue;
            }
            if (groupCode != null && !groupCode.equals(lotGroup)) {
                continue;
            }
            if (locationId != null && !locationId.equals(lot.path("location").path("id").asText(null))) {
                continue;
            }
            if (steps != null && !steps.contains(lot.path("processingStep").asText(null))) {
                continue;
            }
            if (since != null && lot.path("lastModifiedDate").asLong() < Long.parseLong(since)) {
                continue;
            }
            if (inventory != null && lot.path("inventory").asBoolean(true) != Boolean.parseBoolean(inventory)) {
                continue;
            }
            lots.add(lot);
        }
        String sort = first(params, "sort");
        if (sort != null) {
            Comparator<JsonNode> comparator = (a, b) -> compareValues(a.get(sort), b.get(sort));
            if ("DESC".equalsIgnoreCase(first(params, "sortOrder"))) {
                comparator = comparator.reversed();
            }
            lots.sort(comparator);
        }
        String perPage = first(params, "perPage");
        int limit = perPage != null ? Integer.parseInt(perPage) : lots.size();
        ArrayNode result = NODES.arrayNode();
        for (JsonNode lot : lots.subList(0, Math.min(limit, lots.size()))) {
            result.add(lot.deepCopy());
        }
        return result;
    }

    private static int compareValues(JsonNode a, JsonNode b) {
        boolean aMissing = a == null || a.isNull();
        boolean bMissing = b == null || b.isNull();
        if (aMissing || bMissing) {
            return Boolean.compare(aMissing, bMissing);
        }
        if (a.isNumber() && b.isNumber()) {
            return Double.compare(a.asDouble(), b.asDouble());
        }
        return a.asText().compareTo(b.asText());
    }

    private static String first(Map<String, List<String>> params, String name) {
        List<String> values = params.get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    synchronized JsonNode getLot(String username, long lotId) {
        return requireLot(username, lotId).deepCopy();
    }

    synchronized JsonNode getLatestAnalysis(String username, long lotId, String resultType) {
        ObjectNode lot = findById(array("lots"), "id", lotId);
        if (lot != null) {
            requireLot(username, lotId);
        }
        JsonNode analysis = object("latestAnalyses").path(String.valueOf(lotId)).get(resultType);
        // no analysis of that type yet: an empty (null) result, as for a lot never analysed
        return analysis == null ? NullNode.instance : analysis.deepCopy();
    }

    // roasts (processing records)

    private static double toKg(JsonNode measure) {
        double amount = measure.path("amount").asDouble();
        return "LB".equals(measure.path("unit").asText()) ? amount * LB_IN_KG : amount;
    }

    /**
     * A started roast becomes a new roasted lot (with id and id tag) and a processing record. The
     * green lots named as sources lose the weight taken from them.
     */
    synchronized JsonNode startRoast(String username, Map<String, List<String>> params, JsonNode sources) {
        String machineParam = first(params, "machine");
        String startDate = first(params, "startDate");
        if (machineParam == null || machineParam.isEmpty()) {
            throw new ApiException(400, "machine must not be null");
        }
        if (startDate == null || startDate.isEmpty()) {
            throw new ApiException(400, "startDate must not be null");
        }
        if (!sources.isArray()) {
            throw new ApiException(400, "sources must be an array");
        }
        ObjectNode machine = requireMachine(username, StandInServer.parseId(machineParam));
        String profileParam = first(params, "profile");
        ObjectNode profile = null;
        if (profileParam != null) {
            profile = findById(keyedArray("profiles", machine.path("id").asText()), "id", StandInServer.parseId(profileParam));
        }

        List<String> sourceNames = new ArrayList<>();
        for (JsonNode source : sources) {
            ObjectNode green = findById(array("lots"), "id", source.path("lot").asLong());
            if (green == null) {
                throw new ApiException(400, "Unknown source lot " + source.path("lot").asText());
            }
            sourceNames.add(green.path("name").asText());
            JsonNode taken = source.get("weight");
            JsonNode stock = green.get("weight");
            if (taken != null && taken.has("amount") && stock != null && stock.has("amount")) {
                double left = toKg(stock) - toKg(taken);
                if ("LB".equals(stock.path("unit").asText())) {
                    left = left / LB_IN_KG;
                }
                ((ObjectNode) stock).put("amount", Math.round(left * 1000.0) / 1000.0);
                green.put("lastModifiedDate", System.currentTimeMillis());
            }
        }

        long id = _nextLotId++;
        ObjectNode lot = NODES.objectNode();
        lot.put("id", id);
        lot.put("idTag", "R-" + id);
        if (profile != null) {
            lot.put("name", profile.path("name").asText());
        } else if (!sourceNames.isEmpty()) {
            lot.put("name", String.join(" / ", sourceNames));
        } else {
            lot.put("name", "Roast " + id);
        }
        if (machine.hasNonNull("location")) {
            lot.set("location", machine.get("location").deepCopy());
        }
        lot.set("sources", sources.deepCopy());
        lot.put("processingStep", "cocoa.roasting".equals(machine.path("processingStep").asText()) ? "cocoa.roasting" : "coffee.roasting");
        lot.put("groupCode", machineGroup(machine));
        lot.put("inventory", !machine.path("forSamples").asBoolean(false));
        lot.put("lastModifiedDate", System.currentTimeMillis());
        array("lots").add(lot);

        ObjectNode roast = NODES.objectNode();
        roast.set("lot", lot.deepCopy());
        roast.put("machine", machine.path("id").asLong());
        if (profileParam != null) {
            roast.put("profile", StandInServer.parseId(profileParam));
        }
        String worker = first(params, "worker");
        if (worker != null) {
            roast.put("worker", worker);
        }
        roast.put("startDate", Long.parseLong(startDate));
        object("references").set(String.valueOf(id), roast);
        return lot.deepCopy();
    }

    private ObjectNode requireRoast(String username, long lotId) {
        ObjectNode roast = (ObjectNode) object("references").get(String.valueOf(lotId));
        if (roast == null) {
            throw notFound("Roast " + lotId);
        }
        if (roast.path("machine").canConvertToLong() && findById(array("machines"), "id", roast.path("machine").asLong()) != null) {
            requireMachine(username, roast.path("machine").asLong());
        }
        return roast;
    }

    /** The processing record; temperature curves are converted to the asked unit. */
    synchronized JsonNode getRoast(String username, long lotId, String unit) {
        ObjectNode roast = requireRoast(username, lotId).deepCopy();
        if (unit != null) {
            if (!"CELSIUS".equals(unit) && !"FAHRENHEIT".equals(unit)) {
                throw new ApiException(400, "Unsupported temperature unit " + unit);
            }
            for (JsonNode curve : roast.path("curves")) {
                String curveUnit = curve.path("unit").asText();
                if (curve.isObject() && ("CELSIUS".equals(curveUnit) || "FAHRENHEIT".equals(curveUnit)) && !unit.equals(curveUnit)) {
                    ObjectNode values = curve.path("values").isObject() ? (ObjectNode) curve.get("values") : NODES.objectNode();
                    for (Map.Entry<String, JsonNode> entry : values.properties()) {
                        double value = entry.getValue().asDouble();
                        double converted = "CELSIUS".equals(unit) ? (value - 32.0) * 5.0 / 9.0 : value * 9.0 / 5.0 + 32.0;
                        entry.setValue(NODES.numberNode(Math.round(converted * 100.0) / 100.0));
                    }
                    ((ObjectNode) curve).put("unit", unit);
                }
            }
        }
        return roast;
    }

    /** Full or short roast JSON: its fields replace the stored ones; the lot keeps its id. */
    synchronized void updateRoast(String username, long lotId, JsonNode body) {
        ObjectNode roast = requireRoast(username, lotId);
        if (!body.isObject()) {
            throw new ApiException(400, "roast must be an object");
        }
        ObjectNode update = body.deepCopy();
        JsonNode lotUpdate = update.remove("lot");
        roast.setAll(update);
        ObjectNode lot = findById(array("lots"), "id", lotId);
        if (lotUpdate != null && lotUpdate.isObject()) {
            ObjectNode roastLot = roast.path("lot").isObject() ? (ObjectNode) roast.get("lot") : roast.putObject("lot");
            roastLot.setAll((ObjectNode) lotUpdate);
            roastLot.put("id", lotId);
            if (lot != null && lotUpdate.hasNonNull("name")) {
                lot.set("name", lotUpdate.get("name"));
            }
        }
        if (lot != null) {
            lot.put("lastModifiedDate", System.currentTimeMillis());
            if (update.hasNonNull("endWeight")) {
                lot.set("weight", update.get("endWeight").deepCopy());
            }
        }
    }

    synchronized void setEndWeight(String username, long lotId, JsonNode measure) {
        ObjectNode roast = requireRoast(username, lotId);
        if (!measure.has("amount")) {
            throw new ApiException(400, "endWeight must not be null");
        }
        roast.set("endWeight", measure.deepCopy());
        ObjectNode lot = findById(array("lots"), "id", lotId);
        if (lot != null) {
            lot.set("weight", measure.deepCopy());
            lot.put("lastModifiedDate", System.currentTimeMillis());
        }
    }

    synchronized void setMeasure(String username, long lotId, JsonNode body) {
        ObjectNode roast = requireRoast(username, lotId);
        String name = body.path("name").asText(null);
        if (name == null || !body.hasNonNull("value")) {
            throw new ApiException(400, (name == null ? "name" : "value") + " must not be null");
        }
        ObjectNode measures = roast.path("measures").isObject() ? (ObjectNode) roast.get("measures") : roast.putObject("measures");
        measures.set(name, body.get("value").deepCopy());
    }

    synchronized void deleteMeasure(String username, long lotId, String name) {
        ObjectNode roast = requireRoast(username, lotId);
        JsonNode measures = roast.get("measures");
        // the short roast sent just before (PUT) may have dropped the cleared measure already
        if (measures instanceof ObjectNode) {
            ((ObjectNode) measures).remove(name);
        }
    }

    // goals, checks, schedules

    synchronized JsonNode getGoals(String username, String groupCode) {
        requireGroup(username, groupCode);
        return keyedArray("goals", groupCode).deepCopy();
    }

    /** Checks of the group's lots; no ids means all of them. */
    synchronized JsonNode getConsistencyChecks(String username, String groupCode, List<String> ids) {
        requireGroup(username, groupCode);
        ArrayNode result = NODES.arrayNode();
        for (JsonNode check : keyedArray("consistencyChecks", groupCode)) {
            if (ids.isEmpty() || ids.contains(check.path("lot").asText())) {
                result.add(check.deepCopy());
            }
        }
        return result;
    }

    private static boolean isDone(JsonNode scheduled) {
        return scheduled.path("done").asBoolean(false) || "DONE".equals(scheduled.path("status").asText());
    }

    /** Open schedules of the machine; done ones are no longer listed. */
    synchronized JsonNode getSchedules(String username, long machineId) {
        requireMachine(username, machineId);
        ArrayNode result = NODES.arrayNode();
        for (JsonNode scheduled : keyedArray("schedules", String.valueOf(machineId))) {
            if (!isDone(scheduled)) {
                result.add(scheduled.deepCopy());
            }
        }
        return result;
    }

    synchronized JsonNode updateSchedule(String username, long scheduledId, JsonNode body) {
        for (Map.Entry<String, JsonNode> entry : object("schedules").properties()) {
            ObjectNode scheduled = findById((ArrayNode) entry.getValue(), "id", scheduledId);
            if (scheduled != null) {
                requireMachine(username, Long.parseLong(entry.getKey()));
                String status = body.path("status").asText(null);
                if (status == null) {
                    throw new ApiException(400, "status must not be null");
                }
                scheduled.put("status", status);
                scheduled.put("done", "DONE".equals(status));
                if (body.hasNonNull("roastedLot")) {
                    scheduled.set("roastedLot", body.get("roastedLot"));
                }
                return scheduled.deepCopy();
            }
        }
        throw notFound("Scheduled " + scheduledId);
    }

    // between-batch logs

    synchronized JsonNode getBetweenBatchLogs(String username, List<String> nextBatchIds) {
        ArrayNode result = NODES.arrayNode();
        for (JsonNode log : array("betweenBatchLogs")) {
            if (nextBatchIds.isEmpty() || nextBatchIds.contains(log.path("nextBatch").asText())) {
                result.add(log.deepCopy());
            }
        }
        return result;
    }

    /** A new log replaces the stored one of the same next batch; missing keys are refused (400). */
    synchronized JsonNode storeBetweenBatchLog(String username, JsonNode body) {
        for (String field : new String[] { "previousBatch", "nextBatch", "startDate" }) {
            if (!body.hasNonNull(field)) {
                throw new ApiException(400, field + " must not be null");
            }
        }
        ArrayNode logs = array("betweenBatchLogs");
        for (int i = 0; i < logs.size(); i++) {
            if (logs.get(i).path("nextBatch").asLong() == body.path("nextBatch").asLong()) {
                logs.remove(i);
                break;
            }
        }
        logs.add(body.deepCopy());
        return body;
    }

    // worker tasks

    synchronized JsonNode getTasks(String username, long machineId) {
        requireMachine(username, machineId);
        return keyedArray("tasks", String.valueOf(machineId)).deepCopy();
    }

    synchronized JsonNode updateTask(String username, long taskId, JsonNode body) {
        for (Map.Entry<String, JsonNode> entry : object("tasks").properties()) {
            ObjectNode task = findById((ArrayNode) entry.getValue(), "id", taskId);
            if (task != null) {
                requireMachine(username, Long.parseLong(entry.getKey()));
                if (!body.isObject()) {
                    throw new ApiException(400, "task must be an object");
                }
                task.setAll((ObjectNode) body.deepCopy());
                task.put("id", taskId);
                return task.deepCopy();
            }
        }
        throw notFound("Task " + taskId);
    }

    // preferences

    /** A body sent as a JSON string holding JSON is stored as the JSON it holds. */
    private JsonNode unwrap(JsonNode body) {
        if (body.isTextual()) {
            try {
                return _mapper.readTree(body.asText());
            } catch (JsonProcessingException ex) {
                throw new ApiException(400, "Malformed preferences: " + ex.getOriginalMessage());
            }
        }
        return body;
    }

    synchronized JsonNode getMachinePreferences(String username, long machineId) {
        requireMachine(username, machineId);
        JsonNode preferences = object("machinePreferences").get(String.valueOf(machineId));
        if (preferences == null) {
            throw notFound("Preferences of machine " + machineId);
        }
        return preferences.deepCopy();
    }

    synchronized void storeMachinePreferences(String username, long machineId, JsonNode body) {
        requireMachine(username, machineId);
        object("machinePreferences").set(String.valueOf(machineId), unwrap(body));
    }

    synchronized JsonNode getUserPreferences(String username) {
        JsonNode preferences = object("userPreferences").get(username);
        if (preferences == null) {
            throw notFound("Preferences of user " + username);
        }
        return preferences.deepCopy();
    }

    synchronized void storeUserPreferences(String username, JsonNode body) {
        object("userPreferences").set(username, unwrap(body));
    }

    // helpdesk tickets

    synchronized long createTicket(String username, MultipartForm form) {
        String subject = form.text("subject");
        if (subject == null || subject.isBlank()) {
            throw new ApiException(400, "subject must not be null");
        }
        long id = _nextTicketId++;
        ObjectNode ticket = _tickets.addObject();
        ticket.put("id", id);
        ticket.put("user", username);
        ticket.put("subject", subject);
        ticket.put("description", form.text("description"));
        ticket.put("created", System.currentTimeMillis());
        ArrayNode attachments = ticket.putArray("attachments");
        for (MultipartForm.Part part : form.parts("attachments[]")) {
            ObjectNode attachment = attachments.addObject();
            attachment.put("filename", part.filename);
            attachment.put("size", part.data.length);
            List<String> entries = part.zipEntries();
            if (entries != null) {
                ArrayNode names = attachment.putArray("zipEntries");
                entries.forEach(names::add);
            }
        }
        return id;
    }

    synchronized JsonNode getTicket(String username, long id) {
        ObjectNode ticket = findById(_tickets, "id", id);
        if (ticket == null || !username.equals(ticket.path("user").asText())) {
            throw notFound("Ticket " + id);
        }
        return ticket.deepCopy();
    }

    // version file

    /** version.txt: latest, recommended and required version, one a line (stops at the first missing). */
    synchronized String getVersionFile() {
        StringBuilder text = new StringBuilder();
        for (String name : new String[] { "latest", "recommended", "required" }) {
            JsonNode version = object("versions").get(name);
            if (version == null || version.isNull()) {
                break;
            }
            text.append(version.asText()).append('\n');
        }
        if (text.length() == 0) {
            throw notFound("version.txt");
        }
        return text.toString();
    }
}
