package org.pelviria.roastingintelligence.remote;

import com.pelviria.roastingintelligence.util.CurveUtil;
import com.pelviria.util.model.Unit;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.ser.FilterProvider;
import com.fasterxml.jackson.databind.ser.impl.SimpleBeanPropertyFilter;
import com.fasterxml.jackson.databind.ser.impl.SimpleFilterProvider;
import com.fasterxml.jackson.jaxrs.json.JacksonJaxbJsonProvider;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.NotAuthorizedException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.ClientRequestContext;
import javax.ws.rs.client.ClientRequestFilter;
import javax.ws.rs.client.ClientResponseContext;
import javax.ws.rs.client.ClientResponseFilter;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation.Builder;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Cookie;
import javax.ws.rs.core.Form;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.ext.Provider;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.model.Analysis;
import org.pelviria.roastingintelligence.model.BetweenBatchLog;
import org.pelviria.roastingintelligence.model.Goal;
import org.pelviria.roastingintelligence.model.Group;
import org.pelviria.roastingintelligence.model.Lot;
import org.pelviria.roastingintelligence.model.LotConsistencyCheck;
import org.pelviria.roastingintelligence.model.Machine;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.ProcessingStep;
import org.pelviria.roastingintelligence.model.Profile;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.Scheduled;
import org.pelviria.roastingintelligence.model.UnsavedBetweenBatchLog;
import org.pelviria.roastingintelligence.model.User;
import org.pelviria.roastingintelligence.model.WorkerTask;
import org.pelviria.roastingintelligence.service.impl.JsonWriter;
import org.glassfish.jersey.client.ClientConfig;
import org.glassfish.jersey.client.ClientProperties;
import org.glassfish.jersey.client.filter.EncodingFeature;
import org.glassfish.jersey.logging.LoggingFeature;
import org.glassfish.jersey.media.multipart.FormDataMultiPart;
import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.glassfish.jersey.media.multipart.file.FileDataBodyPart;
import org.glassfish.jersey.message.GZipEncoder;

public class CsarConnectionImpl implements CsarConnection {
	/**
	 * Anonymous subclasses keep the element type at runtime, so collections deserialize into the
	 * model classes.
	 */
	private static final GenericType<Collection<Group>> TYPE_GROUPS = new GenericType<Collection<Group>>() {
	};
	private static final GenericType<Collection<Machine>> TYPE_MACHINES = new GenericType<Collection<Machine>>() {
	};
	private static final GenericType<Collection<Profile>> TYPE_PROFILES = new GenericType<Collection<Profile>>() {
	};
	private static final GenericType<Collection<Lot>> TYPE_LOTS = new GenericType<Collection<Lot>>() {
	};
	private static final GenericType<Collection<BetweenBatchLog>> TYPE_BETWEEN_BATCH_LOGS = new GenericType<Collection<BetweenBatchLog>>() {
	};
	private static final GenericType<Collection<Scheduled>> TYPE_SCHEDULES = new GenericType<Collection<Scheduled>>() {
	};
	private static final GenericType<Collection<WorkerTask>> TYPE_TASKS = new GenericType<Collection<WorkerTask>>() {
	};
	private static final GenericType<Collection<Goal>> TYPE_GOALS = new GenericType<Collection<Goal>>() {
	};
	private static final GenericType<Collection<LotConsistencyCheck>> TYPE_CHECKS = new GenericType<Collection<LotConsistencyCheck>>() {
	};
	private static final String API_PATH = "/api/rest/v1";
	private static final String PREDICTION_URL = System.getProperty("org.pelviria.roastingintelligence.predictionUrl", "https://prediction.vendor.example");
	private static final String PREDICTION_ENDOINT_URL = PREDICTION_URL + "/v1/models/curve_prediction_v2:predict";
	private static final String CONTROL_PREDICTION_ENDOINT_URL = PREDICTION_URL + "/v1/models/tracking_assistant_v1:predict";
	private static final String FIRSTCRACK_PREDICTION_ENDOINT_URL = PREDICTION_URL + "/v1/models/first_crack_prediction_v2:predict";
	private static final String FLICK_PREDICTION_ENDOINT_URL = PREDICTION_URL + "/v1/models/flick_prediction_v2:predict";
	private static final String SESSION_COOKIE = "JSESSIONID";
	private static final String COFFEE_GREEN = "coffee.green";
	private static final String COFFEE_DECAFFEINATING = "coffee.decaffeinating";
	private static final String COCOA_ROASTING = "cocoa.roasting";
	private static final String COCOA_DRYING = "cocoa.drying";
	/**
	 * The long literals keep the product out of int range: 1000*60*60*24*180 = 15,552,000,000 ms,
	 * which is far above the int maximum of about 2.1 billion.
	 */
	private static final long LAST_MODIFIED_THRESHOLD = 1000l * 60l * 60l * 24l * 180l; // 180 days
	/**
	 * Only these measure names are synced by update(Roast).
	 */
	private static final String[] MEASURES = { "roastValue", "roastValue2" };
	private static final List<String> NO_WORKERS = Collections.emptyList();
	private static final Log _log = LogFactory.getLog(CsarConnectionImpl.class);

	private final Version _clientVersion;
	private final URI _baseUri;
	private final URI _apiUri;
	private final ObjectMapper _objectMapper;
	private final ClientConfig _config;
	private final ClientConfig _gzipConfig;

	private Client _client;
	private Client _gzipClient;
	private volatile String _username;
	private volatile String _password;
	private SessionCookieFilter _sessionFilter;


	public CsarConnectionImpl(Version clientVersion, URI baseUri) {
		_clientVersion = clientVersion;
		_baseUri = baseUri;
		_apiUri = _baseUri.resolve(API_PATH);
		_log.info("Using API " + _apiUri);

		// default object mapper
		_objectMapper = new ObjectMapper();
		// restrict the serialized fields of unsaved between batch logs
		_objectMapper.setFilterProvider(
				new SimpleFilterProvider().setFailOnUnknownId(false).addFilter("unsavedBetweenBatchLog", SimpleBeanPropertyFilter.filterOutAllExcept("previousBatch", "nextBatch", "startDate", "curves", "comments"))
		);
		_objectMapper.enable(SerializationFeature.INDENT_OUTPUT);
		// Null map values are left out of the JSON, for example optional entries in request maps.
		_objectMapper.disable(SerializationFeature.WRITE_NULL_MAP_VALUES);
		// Properties unknown to the model classes are ignored instead of failing deserialization.
		_objectMapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

		// JAX-RS client
		final JacksonJaxbJsonProvider jacksonProvider = new JacksonJaxbJsonProvider();
		jacksonProvider.setMapper(_objectMapper);

		// client without request compression, used for login and multipart requests
		_config = new ClientConfig();
		// Redirects are not followed, so the login's 3xx answer reaches open() directly, where
		// REDIRECTION counts as success.
		_config.property(ClientProperties.FOLLOW_REDIRECTS, false);
		_config.property(ClientProperties.CONNECT_TIMEOUT, 10000);
		// Connect timeout is 10 s and read timeout is 20 s, the same on both clients.
		_config.property(ClientProperties.READ_TIMEOUT, 1000 * 20);
		_config.register(MultiPartFeature.class);
		_config.register(new UserAgentFilter(clientVersion));

		// client with JSON mapping and gzip encoding
		_gzipConfig = new ClientConfig();
		_gzipConfig.property(ClientProperties.FOLLOW_REDIRECTS, false);
		_gzipConfig.property(ClientProperties.CONNECT_TIMEOUT, 10000);
		_gzipConfig.property(ClientProperties.READ_TIMEOUT, 1000 * 20);
		_gzipConfig.register(jacksonProvider);
		_gzipConfig.register(new UserAgentFilter(clientVersion));

		final Logger logger = Logger.getLogger(CsarConnectionImpl.class.getName());
		// Logging is added only at FINER or FINEST. The plain client always logs headers only. The
		// gzip client logs headers at FINER and full payloads at FINEST.
		if (Level.FINER.equals(logger.getLevel()) || Level.FINEST.equals(logger.getLevel())) {
			_config.register(new LoggingFeature(logger, logger.getLevel(), LoggingFeature.Verbosity.HEADERS_ONLY, null));
			final LoggingFeature.Verbosity verbosity = Level.FINER.equals(logger.getLevel()) ? LoggingFeature.Verbosity.HEADERS_ONLY : LoggingFeature.Verbosity.PAYLOAD_TEXT;
			final LoggingFeature feature = new LoggingFeature(logger, logger.getLevel(), verbosity, null);
			_gzipConfig.register(feature);
		}

		// turn on gzip if debugging is off
		if (!Level.FINEST.equals(logger.getLevel())) {
			_gzipConfig.register(new EncodingFeature("gzip", GZipEncoder.class));
		}
	}


	/**
	 * Any non-2xx status becomes an exception. A 400 uses the response body as the message so the
	 * server's text reaches the caller, and a 401 becomes NotAuthorizedException.
	 */
	private void handleResponse(Response response) {
		final int statusCode = response.getStatus();
		if (!Status.Family.SUCCESSFUL.equals(Status.Family.familyOf(statusCode))) {
			final Status status = Status.fromStatusCode(statusCode);
			switch (status) {
			case UNAUTHORIZED:
				throw new NotAuthorizedException(response);
			case BAD_REQUEST:
				throw new WebApplicationException(response.readEntity(String.class));
			default:
				throw new WebApplicationException(response);
			}
		}
	}

	@Override
	public synchronized void init(String username, String password) {
		if (username == null || password == null) { throw new IllegalArgumentException("username, password must not be null"); }

		_username = username;
		_password = password;
		_sessionFilter = new SessionCookieFilter();
		_client = ClientBuilder.newClient(_config);
		_client.register(_sessionFilter);
		_gzipClient = ClientBuilder.newClient(_gzipConfig);
		_gzipClient.register(_sessionFilter);
	}

	public URI getAppPath() {
		return _apiUri;
	}

	@Override
	public void open() {
		_log.info("Logging in with username " + _username);

		Form form = new Form();
		form.param("j_username", _username);
		form.param("j_password", _password);

		Response response = _client.target(_baseUri).path("j_spring_security_check").request().post(Entity.entity(form, MediaType.APPLICATION_FORM_URLENCODED_TYPE));
		final Status.Family responseStatusFamily = Status.Family.familyOf(response.getStatus());
		if (!Status.Family.SUCCESSFUL.equals(responseStatusFamily) && !Status.Family.REDIRECTION.equals(responseStatusFamily)) {
			throw new WebApplicationException(response);
		}
		if (response.getCookies().containsKey(SESSION_COOKIE)) {
			_log.info("Session cookie received");
		} else {
			_log.warn("No session cookie received");
		}
	}

	@Override
	public void log() {
		_log.info("Logging on");
		Builder request = _gzipClient.target(_apiUri).path("log").path("on").request();
		Response response = request.head();
		handleResponse(response);
	}

	private boolean isUnauthorizedResponse(Response response) {
		final int statusCode = response.getStatus();
		final Status status = Status.fromStatusCode(statusCode);
		return Status.UNAUTHORIZED.equals(status);
	}

	/**
	 * A typed get() turns a 401 into NotAuthorizedException. On that exception this logs in again
	 * and replays the same builder exactly once; a second failure propagates. The replay picks up
	 * the new cookie because SessionCookieFilter reads it when the request is sent, not when the
	 * builder is made.
	 */
	private <T> T get(final Builder request, final Class<T> type) {
		try {
			return request.get(type);
		} catch (NotAuthorizedException ex) {
			_log.warn("Not authorized! Retrying authentication ...");
			open();
			// replay the request now with new session cookie
			return request.get(type);
		}
	}

	private <T> T get(final Builder request, final GenericType<T> genericType) {
		try {
			return request.get(genericType);
		} catch (NotAuthorizedException ex) {
			_log.warn("Not authorized! Retrying authentication ...");
			open();
			// replay the request now with new session cookie
			return request.get(genericType);
		}
	}

	/**
	 * Unlike get(), a raw Response does not throw on 401, so the status is checked instead. The
	 * request is replayed once after re-login. The caller still has to pass the result to
	 * handleResponse().
	 */
	private Response post(final Builder request, final Entity<?> entity) {
		Response response = request.post(entity);
		if (isUnauthorizedResponse(response)) {
			_log.warn("Not authorized! Retrying authentication ...");
			open();
			// replay the request now with new session cookie
			response = request.post(entity);
		}
		return response;
	}

	private Response put(final Builder request, final Entity<?> entity) {
		Response response = request.put(entity);
		if (isUnauthorizedResponse(response)) {
			_log.warn("Not authorized! Retrying authentication ...");
			open();
			// replay the request now with new session cookie
			response = request.put(entity);
		}
		return response;
	}

	private Response delete(final Builder request) {
		Response response = request.delete();
		if (isUnauthorizedResponse(response)) {
			_log.warn("Not authorized! Retrying authentication ...");
			open();
			// replay now with new session cookie
			response = request.delete();
		}
		return response;
	}

	@Override
	public URL createSupportTicket(String subject, String description, File attachment) {
		final FormDataMultiPart multiPart = new FormDataMultiPart();
		multiPart.field("subject", subject).field("description", description).bodyPart(new FileDataBodyPart("attachments[]", attachment));

		final Response response = _client.target(_apiUri).path("helpdesk").path("ticket").request(MediaType.APPLICATION_JSON_TYPE).post(Entity.entity(multiPart, multiPart.getMediaType()));
		IOUtils.closeQuietly(multiPart);
		final Response.StatusType statusInfo = response.getStatusInfo();

		if (Status.Family.SUCCESSFUL.equals(statusInfo.getFamily())) {
			try {
				return new URL(response.getHeaderString(HttpHeaders.LOCATION));
			} catch (MalformedURLException ex) {
				throw new RuntimeException("Error constructing URL", ex);
			}
		} else {
			_log.error(String.format("Error creating support ticket: %s - %s", statusInfo.getStatusCode(), statusInfo.getReasonPhrase()));
			return null;
		}
	}

	@Override
	public User getUser(String username) {
		Builder request = _gzipClient.target(_apiUri).path("user").path(username).request(MediaType.APPLICATION_JSON_TYPE);
		return get(request, User.class);
	}

	@Override
	public Collection<Group> getGroups() {
		Builder request = _gzipClient.target(_apiUri).path("group").request(MediaType.APPLICATION_JSON_TYPE);
		return get(request, TYPE_GROUPS);
	}

	@Override
	public String getGroupAccountManager(String groupCode) {
		final Builder request = _gzipClient.target(_apiUri).path("group").path(groupCode).request(MediaType.APPLICATION_JSON_TYPE);
		final JsonNode json = get(request, JsonNode.class);
		// This default is used when the group has no accountManager.nameEmail.
		String accountManager = "support@vendor.example";
		if (json.has("accountManager") && json.get("accountManager").has("nameEmail")) {
			accountManager = json.get("accountManager").get("nameEmail").asText();
		}
		return accountManager;
	}

	@Override
	public boolean isGroupOnHold(String groupCode) {
		final Builder request = _gzipClient.target(_apiUri).path("group").path(groupCode).path("contract").request(MediaType.APPLICATION_JSON_TYPE);
		final JsonNode json = get(request, JsonNode.class);
		final String status = json.get("status").asText();
		return "HOLD".equalsIgnoreCase(status);
	}

	@Override
	public synchronized Machine getMachine(Long machineId) {
		Machine machine = _gzipClient.target(_apiUri).path("machine").path(String.valueOf(machineId)).request(MediaType.APPLICATION_JSON_TYPE).get(Machine.class);
		return machine;
	}

	@Override
	public synchronized Collection<Machine> getMachines() {
		// Each processing step is fetched at most once per call, and only if a machine needs it.
		// Every machine not in cocoa.roasting gets the coffee roasting events.
		ProcessingStep coffeeRoasting = null;
		ProcessingStep cocoaRoasting = null;
		Collection<Machine> machines = _gzipClient.target(_apiUri).path("machine").path("full").request(MediaType.APPLICATION_JSON_TYPE).get(TYPE_MACHINES);
		for (Machine machine : machines) {
			if (COCOA_ROASTING.equals(machine.getProcessingStep())) {
				if (cocoaRoasting == null) {
					Builder request = _gzipClient.target(_apiUri).path("processing/step").path("cocoa/roasting").request(MediaType.APPLICATION_JSON_TYPE);
					cocoaRoasting = get(request, ProcessingStep.class);
				}
				machine.setEvents(cocoaRoasting.getEvents());
			} else {
				if (coffeeRoasting == null) {
					Builder request = _gzipClient.target(_apiUri).path("processing/step").path("coffee/roasting").request(MediaType.APPLICATION_JSON_TYPE);
					coffeeRoasting = get(request, ProcessingStep.class);
				}
				machine.setEvents(coffeeRoasting.getEvents());
			}
		}
		return machines;
	}

	@Override
	public synchronized Collection<String> getRoastPersons(Machine machine) {
		Builder request = _gzipClient.target(_apiUri).path("property").path("processing.workers").path("value").queryParam("groupCode", machine.getGroup().getCode()).request(MediaType.APPLICATION_JSON_TYPE);
		String[] workers = get(request, String[].class);
		// A null body becomes an empty immutable list.
		return (workers != null) ? Arrays.asList(workers) : NO_WORKERS;
	}

	@Override
	public synchronized Collection<Profile> getProfiles(Long machineId) {
		Builder request = _gzipClient.target(_apiUri).path("profile").queryParam("machineId", machineId).request(MediaType.APPLICATION_JSON_TYPE);
		return get(request, TYPE_PROFILES);
	}

	@SuppressWarnings("boxing")
	@Override
	public synchronized Collection<Lot> getLots(Machine machine, boolean samplesOnly) {
		// Only the first 300 lots are requested, newest modification first, limited to lots
		// changed within the last 180 days counted from now.
		WebTarget target = _gzipClient.target(_apiUri).path("lot").queryParam("perPage", 300).queryParam("lastModifiedSince", System.currentTimeMillis() - LAST_MODIFIED_THRESHOLD)
				.queryParam("sort", "lastModifiedDate").queryParam("sortOrder", "DESC");
		if (COCOA_ROASTING.equals(machine.getProcessingStep())) {
			target = target.queryParam("processingStep", COCOA_DRYING);
		} else {
			// processingStep is repeated so that both green and decaffeinating coffee lots match.
			target = target.queryParam("processingStep", COFFEE_GREEN).queryParam("processingStep", COFFEE_DECAFFEINATING);
		}
		// A machine's location narrows the query; without one, the group code is used.
		if (machine.getLocation() != null) {
			target = target.queryParam("locationId", machine.getLocation().getId());
		} else {
			target = target.queryParam("groupCode", machine.getGroup().getCode());
		}
		if (samplesOnly) {
			target = target.queryParam("inventory", "false");
		}
		final Builder request = target.request(MediaType.APPLICATION_JSON_TYPE);

		// The result is copied into an ArrayList so it can be sorted whatever collection type was
		// deserialized.
		List<Lot> lots = new ArrayList<>(get(request, TYPE_LOTS));
		if (machine.getLocation() != null) { // no NULLS LAST
			Collections.sort(lots, NULL_LOCATION_COMPARATOR);
		}

		return lots;
	}

	@Override
	public synchronized void updateLot(Lot lot) {
		// The lot is fetched as text and merged into the given object, so fields missing from the
		// response keep their current values.
		final Builder request = _gzipClient.target(_apiUri).path("lot").path(lot.getId().toString()).request(MediaType.APPLICATION_JSON_TYPE);
		final String json = get(request, String.class);
		try {
			final ObjectReader reader = _objectMapper.readerForUpdating(lot);
			reader.readValue(json);
		} catch (Exception ex) {
			throw new RuntimeException("Error updating lot", ex);
		}
	}

	@Override
	public synchronized Roast getProcessingRecord(Long lotId, Unit temperatureUnit) {
		Builder request = _gzipClient.target(_apiUri).path("processing").path(lotId.toString()).queryParam("unit", temperatureUnit.name()).request(MediaType.APPLICATION_JSON_TYPE);
		final Roast roast = get(request, Roast.class);
		// set properties
		roast.getLot().setId(lotId);
		roast.setSynced(true);
		return roast;
	}

	@Override
	public Collection<BetweenBatchLog> getBetweenBatchLogs(Collection<Long> nextBatchIds) {
		WebTarget path = _gzipClient.target(_apiUri).path("betweenBatchLog");
		for (Long nextBatchId : nextBatchIds) {
			// One nextBatches[] parameter is added per id. An empty collection adds no filter at
			// all.
			path = path.queryParam("nextBatches[]", nextBatchId);
		}
		final Builder request = path.request(MediaType.APPLICATION_JSON_TYPE);
		return get(request, TYPE_BETWEEN_BATCH_LOGS);
	}

	private Analysis getLatestAnalysis(Long lotId, String type) {
		Builder request = _gzipClient.target(_apiUri).path("lot").path(lotId.toString()).path("latestAnalysis").queryParam("resultType", type)
				.request(MediaType.APPLICATION_JSON_TYPE);
		final Analysis analysis = get(request, Analysis.class);
		return analysis;
	}

	@Override
	public Analysis getLatestCuppingAnalysis(Long lotId) {
		return getLatestAnalysis(lotId, "cuppingType");
	}

	@Override
	public Analysis getLatestPhysicalAnalysis(Long lotId) {
		return getLatestAnalysis(lotId, "physicalType");
	}

	@Override
	public synchronized Collection<Goal> getGoals(String groupCode) {
		final Builder request = _gzipClient.target(_apiUri).path("processing").path("goal").queryParam("groupCode", groupCode).request(MediaType.APPLICATION_JSON_TYPE);
		return get(request, TYPE_GOALS);
	}

	@Override
	public synchronized Collection<LotConsistencyCheck> getLotConsistencyChecks(String groupCode, Collection<Long> lotIds) {
		final Builder request = _gzipClient.target(_apiUri).path("processing").path("check").queryParam("groupCode", groupCode).queryParam("ids", lotIds != null ? lotIds.toArray() : null)
				.request(MediaType.APPLICATION_JSON_TYPE);
		return get(request, TYPE_CHECKS);
	}

	@Override
	public synchronized Collection<Scheduled> getSchedules(Long machineId) {
		Builder request = _gzipClient.target(_apiUri).path("schedule").queryParam("machineId", machineId).request(MediaType.APPLICATION_JSON_TYPE);
		return get(request, TYPE_SCHEDULES);
	}

	@Override
	public void markReference(Long profileId, Long lotId) {
		final Map<String, Long> refernce = new HashMap<String, Long>();
		refernce.put("profile", profileId);
		refernce.put("lot", lotId);
		final Builder request = _gzipClient.target(_apiUri).path("profile").path(String.valueOf(profileId)).path("reference").request(MediaType.APPLICATION_JSON_TYPE);
		final Response response = post(request, Entity.json(refernce));
		handleResponse(response);
	}

	@Override
	public synchronized boolean updateScheduled(Scheduled scheduled, Lot roastedLot) {
		// An unfinished schedule is reported as SYNCED. roastedLot is sent only when one is given.
		String status = scheduled.isDone() ? "DONE" : "SYNCED";
		final Map<String, Object> payload = new HashMap<String, Object>();
		payload.put("id", scheduled.getId());
		payload.put("status", status);
		if (roastedLot != null) {
			payload.put("roastedLot", roastedLot.getId());
		}

		final Builder request = _gzipClient.target(_apiUri).path("schedule").path(scheduled.getId().toString()).request(MediaType.APPLICATION_JSON_TYPE);
		final Response response = put(request, Entity.json(payload));
		final boolean success = Status.Family.SUCCESSFUL.equals(Status.Family.familyOf(response.getStatus()));
		// Only 5xx responses throw. Other failures are logged and reported through the false
		// return value.
		final boolean serverError = Status.Family.SERVER_ERROR.equals(Status.Family.familyOf(response.getStatus()));
		if (success) {
			_log.info(String.format("Updated scheduled %s: status=%s", scheduled.getId(), status));
		} else if (serverError) {
			throw new RuntimeException(String.format("%s %s on updating scheduled %s: status=%s", response.getStatus(), response.getStatusInfo().getReasonPhrase(), scheduled.getId(), status));
		} else {
			_log.warn(String.format("Failed to update scheduled %s: status=%s", scheduled.getId(), status));
		}
		return success;
	}

	@Override
	public synchronized boolean updateScheduled(Scheduled scheduled) {
		return updateScheduled(scheduled, null);
	}

	@Override
	public synchronized Lot startRoast(Roast roast) {
		// startDate is sent as epoch milliseconds. The request body is the lot's sources.
		WebTarget target = _gzipClient.target(_apiUri).path("processing").queryParam("machine", roast.getMachine()).queryParam("startDate", roast.getStartDate().getTime());
		if (roast.getProfile() != null) {
			target = target.queryParam("profile", roast.getProfile());
		}
		if (roast.getWorker() != null) {
			target = target.queryParam("worker", roast.getWorker());
		}
		Builder request = target.request(MediaType.APPLICATION_JSON_TYPE);
		final Response response = post(request, Entity.json(roast.getLot().getSources()));
		handleResponse(response);

		// update roast with lot fetched from server
		try {
			ObjectReader lotReader = _objectMapper.readerForUpdating(roast.getLot());
			lotReader.readValue(response.readEntity(String.class));
			return roast.getLot();
		} catch (Exception ex) {
			throw new RuntimeException("Error updating lot", ex);
		}
	}

	@Override
	public void finishRoast(Roast roast) {
		if (roast == null) { throw new IllegalArgumentException("Parameter roast must not be null"); }

		// update roast
		try {
			final Builder request = _gzipClient.target(_apiUri).path("processing").path(roast.getLot().getId().toString()).request();
			final StringWriter roastBuffer = new StringWriter();
			// This writer uses its own filter provider, so the "roast" filter drops scheduledId
			// and markedAsReferenceDate. The default "unsavedBetweenBatchLog" filter is not
			// present here.
			final FilterProvider filters = new SimpleFilterProvider().addFilter("roast", SimpleBeanPropertyFilter.serializeAllExcept("scheduledId", "markedAsReferenceDate"));
			_objectMapper.writer(filters).writeValue(roastBuffer, roast);
			final Response response = put(request, Entity.json(roastBuffer.toString()));
			handleResponse(response);
		} catch (Exception ex) {
			throw new RuntimeException("Error finishing roast", ex);
		}
		// set endWeight on server
		final Builder request = _gzipClient.target(_apiUri).path("processing").path(roast.getLot().getId().toString()).path("endWeight").request();
		final Response response = post(request, Entity.json(roast.getEndWeight()));
		handleResponse(response);
	}


	@SuppressWarnings("boxing")
	@Override
	public void update(Roast roast) {
		if (roast == null) { throw new IllegalArgumentException("Parameter roast must not be null"); }
		final Measure endWeight = roast.getEndWeight();
		if (endWeight == null) { throw new IllegalArgumentException("roast.endWeight must not be null"); }

		try {
			// update roast
			final Builder request = _gzipClient.target(_apiUri).path("processing").path(roast.getLot().getId().toString()).request();
			final StringWriter roastBuffer = new StringWriter();
			final JsonWriter jsonWriter = new JsonWriter(_clientVersion);
			jsonWriter.writeShort(roastBuffer, roast);
			final Response response = put(request, Entity.json(roastBuffer.toString()));
			handleResponse(response);
		} catch (IOException ex) {
			throw new RuntimeException("Error serializing roast", ex);
		}
		// set measures on server
		for (String measureName : MEASURES) {
			Measure measureValue = roast.getMeasures().get(measureName);
			final WebTarget target = _gzipClient.target(_apiUri).path("processing").path(roast.getLot().getId().toString()).path("measures");
			if (measureValue != null) {
				Builder request = target.request();
				final Map<String, Object> measureMap = new HashMap<String, Object>();
				measureMap.put("name", measureName);
				measureMap.put("value", measureValue);
				final Response response = post(request, Entity.json(measureMap));
				handleResponse(response);
			} else if (roast.getMeasures().containsKey(measureName)) {
				// if null is stored, delete it on server
				Builder request = target.path(measureName).request();
				handleResponse(delete(request));
			}
		}
		// update end weight
		final Builder request = _gzipClient.target(_apiUri).path("processing").path(roast.getLot().getId().toString()).path("endWeight").request();
		final Response response = put(request, Entity.json(roast.getEndWeight()));
		handleResponse(response);
	}

	@SuppressWarnings("boxing")
	@Override
	public void update(WorkerTask task) {
		if (task == null) { throw new IllegalArgumentException("Parameter task must not be null"); }

		try {
			final Builder request = _gzipClient.target(_apiUri).path("taskInstance").path(task.getId().toString()).request();
			final StringWriter buffer = new StringWriter();
			final JsonWriter jsonWriter = new JsonWriter(_clientVersion);
			jsonWriter.write(buffer, task);
			final Response response = put(request, Entity.json(buffer.toString()));
			handleResponse(response);
		} catch (IOException ex) {
			throw new RuntimeException("Error serializing task", ex);
		}
	}

	@Override
	public void storeBetweenBatchLog(UnsavedBetweenBatchLog betweenBatchLog) {
		final Builder request = _gzipClient.target(_apiUri).path("betweenBatchLog").request();
		final Response response = post(request, Entity.json(betweenBatchLog));
		final String responseMessage = response.readEntity(String.class);
		// The body is read once, before handleResponse(). A 400 whose message contains "must not
		// be null" is logged and skipped instead of thrown.
		if (response.getStatus() == Status.BAD_REQUEST.getStatusCode() && responseMessage.contains("must not be null")) {
			// skip between batch logs the server rejects for missing values
			_log.info(String.format("Skipping upload of between batch log: %s - %s", response.getStatusInfo().getReasonPhrase(), responseMessage));
		} else {
			// throw WebApplicationException otherwise
			handleResponse(response);
		}
	}

	@SuppressWarnings("boxing")
	@Override
	public Collection<WorkerTask> getTasks(Long machineId) {
		final Builder request = _gzipClient.target(_apiUri).path("taskInstance").queryParam("machineId", machineId).request(MediaType.APPLICATION_JSON_TYPE);
		return get(request, TYPE_TASKS);
	}

	/**
	 * Any status other than 200 yields null; there is no re-login retry here.
	 */
	@Override
	public String loadPreferences(long machineId) {
		final Builder request = _gzipClient.target(_apiUri).path("preferences").path("machine").path(String.valueOf(machineId)).request(MediaType.APPLICATION_JSON_TYPE);
		final Response response = request.get();
		if (response.getStatus() == 200) {
			return response.readEntity(String.class);
		} else {
			return null;
		}
	}

	@Override
	public int getCurvePredictionInterval() {
		final Builder request = _gzipClient.target(_apiUri).path("property").path("curvePrediction.requestInterval").request(MediaType.APPLICATION_JSON_TYPE);
		final Response response = request.get();
		if (response.getStatus() == 200) {
			final JsonNode rootNode = response.readEntity(JsonNode.class);
			return rootNode.findValue("value").asInt();
		} else {
			return -1;
		}
	}

	@Override
	public double[] getCurvePrediction(Machine machine, Measure startWeight, Unit temperatureUnit, SortedMap<Long, Double> beanCurve, SortedMap<Long, Double> gasCurve) {
		// Fewer than 30 bean temperature points returns null without contacting the prediction
		// service.
		if (beanCurve.isEmpty() || (beanCurve.size() < 30)) { return null; }
		final Double[] beanTempValues = beanCurve.values().toArray(new Double[0]);
		// The gas curve is expanded to the bean curve's length so both arrays line up index by
		// index.
		final double[] gasValues = CurveUtil.expandCurveFromZero(gasCurve, beanTempValues.length);

		Map<String, Object> inputs = new HashMap<String, Object>();
		inputs.put("curve_bean_temp", beanTempValues);
		inputs.put("unit_bean_temp", temperatureUnit);
		inputs.put("machine_type", machine.getType() != null ? machine.getType() : "");
		inputs.put("curve_gas", gasValues);
		// The start weight is always sent in kilograms, whatever unit it was measured in.
		inputs.put("start_weight", startWeight.toUnit(Unit.KG).getAmount());
		Map<String, Object> payload = new HashMap<String, Object>();
		// One instance is sent, so exactly one prediction is expected back; any other count yields
		// null.
		payload.put("instances", new Object[] { inputs });
		if (_log.isTraceEnabled()) {
			try {
				_log.trace("Request: " + _objectMapper.writeValueAsString(payload));
			} catch (Exception ex) {
				_log.error("Error logging JSON payload", ex);
			}
		}

		final Builder request = _gzipClient.target(PREDICTION_ENDOINT_URL).request(MediaType.APPLICATION_JSON_TYPE);
		final Response response = post(request, Entity.json(payload));
		handleResponse(response);

		final JsonNode rootNode = response.readEntity(JsonNode.class);
		final JsonNode predictionNode = rootNode.findValue("predictions");
		if (predictionNode.size() == 1) {
			final JsonNode predictionArrayNode = predictionNode.get(0);

			double[] predictions = new double[predictionArrayNode.size()];
			for (int j = 0; j < predictionArrayNode.size(); j++) {
				predictions[j] = predictionArrayNode.get(j).asDouble();
			}
			if (_log.isTraceEnabled()) {
				_log.trace("Response: " + rootNode);
			}
			return predictions;
		}
		return null;
	}

	@Override
	public Boolean isControlPredictionSupported(Machine machine) {
		Map<String, Object> inputs = new HashMap<String, Object>();
		inputs.put("machine_type", machine.getType() != null ? machine.getType() : "");
		// signature_name selects the function on the tracking model. getControlPrediction() uses
		// the same endpoint with "get_next_gas_setting".
		inputs.put("machine_id", machine != null && machine.getId() != null ? machine.getId() : "");
		Map<String, Object> payload = new HashMap<String, Object>();
		payload.put("signature_name", "is_machine_supported");
		payload.put("instances", new Object[] { inputs });
		if (_log.isTraceEnabled()) {
			try {
				_log.trace("Request: " + _objectMapper.writeValueAsString(payload));
			} catch (Exception ex) {
				_log.error("Error logging JSON payload", ex);
			}
		}

		final Builder request = _gzipClient.target(CONTROL_PREDICTION_ENDOINT_URL).request(MediaType.APPLICATION_JSON_TYPE);
		final Response response = post(request, Entity.json(payload));
		handleResponse(response);

		final JsonNode rootNode = response.readEntity(JsonNode.class);
		if (_log.isTraceEnabled()) {
			_log.trace("Response: " + rootNode);
		}
		final JsonNode predictionNode = rootNode.findValue("predictions");
		if (predictionNode.size() == 1) {
			final JsonNode predictionArrayNode = predictionNode.get(0);
			// The Boolean has three states: null means the answer was missing or not a boolean.
			if (predictionArrayNode.isBoolean()) {
				boolean supported = predictionArrayNode.asBoolean();
				return supported;
			}
		}
		return null;
	}

	@Override
	public Double getControlPrediction(Unit temperatureUnit, Unit gasUnit, Map<String, SortedMap<Long, Double>> curveValues, Map<String, SortedMap<Long, Double>> referenceCurveValues, Machine machine, Measure startWeight) {
		SortedMap<Long, Double> beanCurve = curveValues.get("beanTemperature");
		SortedMap<Long, Double> exhaustCurve = curveValues.get("exhaustTemperature");
		SortedMap<Long, Double> gasCurve = curveValues.get("gasControl");
		SortedMap<Long, Double> beanReferenceCurve = referenceCurveValues.get("beanTemperature");
		SortedMap<Long, Double> exhaustReferenceCurve = referenceCurveValues.get("exhaustTemperature");
		// All five curves must be present and non-empty; otherwise no prediction is requested and
		// null is returned.
		if (beanCurve == null || gasCurve == null || exhaustCurve == null || beanReferenceCurve == null || exhaustReferenceCurve == null) { return null; }
		if (beanCurve.isEmpty() || gasCurve.isEmpty() || exhaustCurve.isEmpty() || beanReferenceCurve.isEmpty() || exhaustReferenceCurve.isEmpty()) { return null; }

		// tailMap(0l) keeps only entries with keys >= 0, so points before time zero are not sent.
		final Double[] beanTempValues = beanCurve.tailMap(0l).values().toArray(new Double[0]);
		final Double[] exhaustTempValues = (exhaustCurve != null) ? exhaustCurve.tailMap(0l).values().toArray(new Double[0]) : null;
		final double[] gasValues = CurveUtil.expandCurveFromZero(gasCurve, beanTempValues.length);
		assert gasValues.length == beanTempValues.length;
		final Double[] beanReferenceValues = beanReferenceCurve.tailMap(0l).values().toArray(new Double[0]);
		// The reference curves must be at least one point longer than the live curves. This is
		// only checked when assertions are enabled.
		assert beanTempValues.length <= (beanReferenceValues.length - 1);
		final Double[] exhaustReferenceValues = exhaustReferenceCurve.tailMap(0l).values().toArray(new Double[0]);
		assert exhaustTempValues.length <= (exhaustReferenceValues.length - 1);

		Map<String, Object> inputs = new HashMap<String, Object>();
		inputs.put("curve_bean_temp", beanTempValues);
		inputs.put("unit_bean_temp", temperatureUnit);
		inputs.put("curve_exhaust_temp", exhaustTempValues);
		inputs.put("unit_exhaust_temp", temperatureUnit);
		inputs.put("curve_reference_bean_temp", beanReferenceValues);
		inputs.put("unit_reference_bean_temp", temperatureUnit);
		inputs.put("curve_reference_exhaust_temp", exhaustReferenceValues);
		inputs.put("unit_reference_exhaust_temp", temperatureUnit);
		inputs.put("curve_gas", gasValues);
		inputs.put("unit_gas", gasUnit);
		inputs.put("machine_type", machine.getType() != null ? machine.getType() : "");
		inputs.put("machine_id", machine != null && machine.getId() != null ? machine.getId() : "");
		inputs.put("start_weight", startWeight.toUnit(Unit.KG).getAmount());
		Map<String, Object> payload = new HashMap<String, Object>();
		payload.put("signature_name", "get_next_gas_setting");
		payload.put("instances", new Object[] { inputs });
		if (_log.isTraceEnabled()) {
			try {
				_log.trace("Request: " + _objectMapper.writeValueAsString(payload));
			} catch (Exception ex) {
				_log.error("Error logging JSON payload", ex);
			}
		}

		final Builder request = _gzipClient.target(CONTROL_PREDICTION_ENDOINT_URL).request(MediaType.APPLICATION_JSON_TYPE);
		final Response response = post(request, Entity.json(payload));
		handleResponse(response);

		final JsonNode rootNode = response.readEntity(JsonNode.class);
		if (_log.isTraceEnabled()) {
			_log.trace("Response: " + rootNode);
		}
		final JsonNode predictionNode = rootNode.findValue("predictions");
		if (predictionNode.size() == 1) {
			final JsonNode predictionArrayNode = predictionNode.get(0);
			// A gas setting is returned only when the model reports mode ACTIVE; any other mode
			// yields null.
			if ("ACTIVE".equals(predictionArrayNode.get("mode").asText())) {
				return predictionArrayNode.get("next_gas_setting").asDouble();
			}
		}
		return null;
	}


	@Override
	public long[] getFirstCrackPrediction(Machine machine, Measure startWeight, Unit temperatureUnit, SortedMap<Long, Double> beanCurve) {
		final Double[] beanTempValues = beanCurve.values().toArray(new Double[0]);

		Map<String, Object> inputs = new HashMap<String, Object>();
		inputs.put("curve_bean_temp", beanTempValues);
		inputs.put("unit_bean_temp", temperatureUnit);
		// An unknown machine type is sent as "nan" here, whereas the other predictions send "".
		inputs.put("machine_type", machine != null && machine.getType() != null ? machine.getType() : "nan");
		inputs.put("machine_id", machine != null && machine.getId() != null ? machine.getId() : "");
		inputs.put("start_weight", startWeight.toUnit(Unit.KG).getAmount());
		// When the machine capacity is unknown, the start weight stands in for it.
		inputs.put("machine_capacity", (machine != null && machine.getCapacity() != null) ? machine.getCapacity().toUnit(Unit.KG).getAmount() : startWeight.toUnit(Unit.KG).getAmount());

		Map<String, Object> payload = new HashMap<String, Object>();
		payload.put("instances", new Object[] { inputs });
		if (_log.isTraceEnabled()) {
			try {
				_log.debug("Request: " + _objectMapper.writeValueAsString(payload));
			} catch (Exception ex) {
				_log.error("Error logging JSON payload", ex);
			}
		}

		final Builder request = _gzipClient.target(FIRSTCRACK_PREDICTION_ENDOINT_URL).request(MediaType.APPLICATION_JSON_TYPE);
		final Response response = post(request, Entity.json(payload));
		handleResponse(response);

		final JsonNode rootNode = response.readEntity(JsonNode.class);
		if (_log.isTraceEnabled()) {
			try {
				_log.debug("Response: " + _objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(rootNode));
			} catch (JsonProcessingException ex) {
				_log.error("Error logging JSON response", ex);
			}
		}
		final JsonNode predictionNode = rootNode.findValue("predictions");
		if (predictionNode.size() != 1) {
			return null;
		}
		final JsonNode predictionArrayNode = predictionNode.get(0);
		final JsonNode percentile10 = predictionArrayNode.findValue("prediction_10_percentile");
		final JsonNode percentile50 = predictionArrayNode.findValue("prediction_50_percentile");
		final JsonNode percentile90 = predictionArrayNode.findValue("prediction_90_percentile");
		// Each percentile is multiplied by 1000 and truncated toward zero, for example 412.3456
		// becomes 412345.
		return new long[] { (long) (percentile10.asDouble() * 1000), (long) (percentile50.asDouble() * 1000), (long) (percentile90.asDouble() * 1000) };
	}

	@SuppressWarnings("boxing")
	@Override
	public Double getFlickPrediction(Machine machine, Measure startWeight, Unit temperatureUnit, SortedMap<Long, Double> beanCurve, SortedMap<Long, Double> gasCurve) {
		final Double[] beanTempValues = beanCurve.values().toArray(new Double[0]);
		final double[] gasValues = CurveUtil.expandCurveFromZero(gasCurve, beanTempValues.length);

		Map<String, Object> inputs = new HashMap<String, Object>();
		inputs.put("bean_temp", beanTempValues);
		inputs.put("unit_bean_temp", temperatureUnit);
		inputs.put("gas", gasValues);
		inputs.put("start_weight", startWeight.toUnit(Unit.KG).getAmount());
		inputs.put("machine_capacity", (machine != null && machine.getCapacity() != null) ? machine.getCapacity().toUnit(Unit.KG).getAmount() : startWeight.toUnit(Unit.KG).getAmount());

		Map<String, Object> payload = new HashMap<String, Object>();
		payload.put("instances", new Object[] { inputs });
		if (_log.isTraceEnabled()) {
			try {
				_log.debug("Request: " + _objectMapper.writeValueAsString(payload));
			} catch (Exception ex) {
				_log.error("Error logging JSON payload", ex);
			}
		}

		final Builder request = _gzipClient.target(FLICK_PREDICTION_ENDOINT_URL).request(MediaType.APPLICATION_JSON_TYPE);
		final Response response = post(request, Entity.json(payload));
		handleResponse(response);

		final JsonNode rootNode = response.readEntity(JsonNode.class);
		if (_log.isTraceEnabled()) {
			try {
				_log.debug("Response: " + _objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(rootNode));
			} catch (JsonProcessingException ex) {
				_log.error("Error logging JSON response", ex);
			}
		}
		// The response must have the shape {"predictions": [[value]]}, with one instance holding
		// one value; anything else is logged and yields null.
		JsonNode predictionNode = rootNode.findValue("predictions");
		if (predictionNode == null || predictionNode.size() != 1) {
			_log.error("Error parsing flick prediction response");
			return null;
		}
		predictionNode = predictionNode.get(0);
		if (predictionNode == null || predictionNode.size() != 1) {
			_log.error("Error parsing flick prediction response");
			return null;
		}
		return predictionNode.get(0).asDouble();
	}

	@Override
	public void storeUserPreferences(String json) {
		// Only this request compresses its body: GZipEncoder is registered on the target and the
		// Content-Encoding header marks the body as gzip.
		final Builder request = _gzipClient.target(_apiUri).register(GZipEncoder.class).path("preferences").path("user").request().header(HttpHeaders.CONTENT_ENCODING, "gzip");
		final Response response = post(request, Entity.json(json));
		handleResponse(response);
	}

	@Override
	public void storeMachinePreferences(long machineId, String json) {
		final Builder request = _gzipClient.target(_apiUri).path("preferences").path("machine").path(String.valueOf(machineId)).request();
		final Response response = post(request, Entity.json(json));
		handleResponse(response);
	}

	@Override
	public synchronized void close() {
		_log.info("Logging off");
		Builder request = _gzipClient.target(_apiUri).path("log").path("off").request();
		Response response = request.head();
		handleResponse(response);

		request = _client.target(_baseUri).path("j_spring_security_logout").request();
		response = request.head();
		// A failed logout is only logged; 1xx, 2xx and 3xx count as success.
		final Status.Family responseFamily = response.getStatusInfo().getFamily();
		if (Status.Family.CLIENT_ERROR.equals(responseFamily) || Status.Family.SERVER_ERROR.equals(responseFamily)) {
			_log.warn(String.format("Logout failed: %d - %s", response.getStatusInfo().getStatusCode(), response.getStatusInfo().getReasonPhrase()));
		} else {
			_log.info(String.format("Logout successful: %d - %s", response.getStatusInfo().getStatusCode(), response.getStatusInfo().getReasonPhrase()));
		}

		_sessionFilter.clearSessionCookie();
	}


	@Provider
	private static class UserAgentFilter implements ClientRequestFilter {
		private final Version _clientVersion;
		private String _userAgent;


		UserAgentFilter(final Version clientVersion) {
			_clientVersion = clientVersion;
		}

		@Override
		public void filter(ClientRequestContext requestContext) throws IOException {
			if (_userAgent == null) {
				_userAgent = String.format("RI/%s (%s %s; %s) Jersey/%s (HttpUrlConnection %s)", _clientVersion, //
						System.getProperty("os.name"), System.getProperty("os.version"), System.getProperty("os.arch"), //
						System.getProperty("org.glassfish.jersey.version"), System.getProperty("java.version"));
				_log.info("User-Agent: " + _userAgent);
			}
			requestContext.getHeaders().add(HttpHeaders.USER_AGENT, _userAgent);
			requestContext.getHeaders().add("Client-Version", "pelviria-ri_" + _clientVersion);
		}
	}

	@Provider
	private static class SessionCookieFilter implements ClientRequestFilter, ClientResponseFilter {
		/**
		 * Volatile because the cookie is written from response filters of both clients and read by
		 * their request filters, possibly on different threads.
		 */
		private volatile Cookie _sessionCookie;

		public void clearSessionCookie() {
			_sessionCookie = null;
		}

		@Override
		public void filter(ClientRequestContext requestContext) throws IOException {
			if (_sessionCookie != null) {
				requestContext.getHeaders().add(HttpHeaders.COOKIE, String.format("%s=%s", SESSION_COOKIE, _sessionCookie.getValue()));
			}
		}

		/**
		 * Any response carrying JSESSIONID replaces the stored cookie, so a re-login in open()
		 * updates it for every later request. Responses without the cookie leave the old value in
		 * place.
		 */
		@Override
		public void filter(ClientRequestContext requestContext, ClientResponseContext responseContext) throws IOException {
			if (responseContext.getCookies().containsKey(SESSION_COOKIE)) {
				_sessionCookie = responseContext.getCookies().get(SESSION_COOKIE);
			}
		}
	}


	/**
	 * Lots with a location sort before lots without, ordered by location name. Ties, including
	 * both locations null, are ordered by project name, again with null projects last. Example:
	 * (A, null), (null, X), (A, P) sorts to (A, P), (A, null), (null, X). Names of present
	 * locations and projects must be non-null.
	 */
	private static final Comparator<Lot> NULL_LOCATION_COMPARATOR = new Comparator<Lot>() {
		@Override
		public int compare(Lot o1, Lot o2) {
			int result = 0;
			if (o1.getLocation() != null && o2.getLocation() != null) {
				result = o1.getLocation().getName().compareTo(o2.getLocation().getName());
			} else if (o1.getLocation() != null || o2.getLocation() != null) {
				return (o1.getLocation() == null) ? 1 : -1;
			}
			if (result == 0) {
				if (o1.getProject() != null && o2.getProject() != null) {
					result = o1.getProject().getName().compareTo(o2.getProject().getName());
				} else if (o1.getProject() != null || o2.getProject() != null) {
					return (o1.getProject() == null) ? 1 : -1;
				}
			}
			return result;
		}
	};
}
