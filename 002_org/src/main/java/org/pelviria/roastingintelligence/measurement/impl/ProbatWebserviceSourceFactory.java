/*
 * Builds measurement sources that read a roaster from a JSON web service. getParameters offers two
 * settings: the service URI, and a roaster whose options are fetched on refresh from the service's
 * roaster list and shown as "[id] name". setup reads the chosen values back, parsing the id out of
 * that text, and getMeasurementSources hands the URI and id to a ProbatWebserviceSource. The JSON
 * mapper and REST client are built once in the constructor, used by the roaster lookup, and
 * exposed through package-private accessors.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.ser.impl.SimpleFilterProvider;
import com.fasterxml.jackson.jaxrs.json.JacksonJaxbJsonProvider;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.core.MediaType;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.measurement.RefreshableSourceParameter;
import org.pelviria.roastingintelligence.measurement.SourceParameter;
import org.glassfish.jersey.client.ClientConfig;
import org.glassfish.jersey.client.ClientProperties;
import org.glassfish.jersey.message.GZipEncoder;

public class ProbatWebserviceSourceFactory implements MeasurementSourceFactory {

	private static final Log _log = LogFactory.getLog(ProbatWebserviceSourceFactory.class);

	private static final String API_ROASTERS = "/api/roasters";
	/**
	 * Label for a roaster option: id 3 and name "Drum A" give "[3] Drum A". setup parses the id
	 * back out of this shape, so the two must change together.
	 */
	private static final String ROASTER_FORMAT = "[%d] %s";

	private static final String PARAM_WEBSERVICE = "webservice";
	private static final String PARAM_ROASTER = "roaster";

	private final Set<String> _supportedTemperatures = new HashSet<>(Arrays.asList("beanTemperature", "exhaustTemperature", "ambientTemperature"));

	private final ObjectMapper _objectMapper = new ObjectMapper();
	private final Client _restClient;

	/**
	 * Set by setup, or set to a localhost default by the first getParameters call, then passed to
	 * the source unchanged.
	 */
	private URI _uri;
	/**
	 * Roaster id parsed in setup; it stays null until a roaster has been chosen.
	 */
	private Long _roasterId;

	public ProbatWebserviceSourceFactory() {
		// Lenient mapping: unknown filter ids don't fail serialization, and unknown JSON
		// properties in service responses don't fail deserialization.
		_objectMapper.setFilters(new SimpleFilterProvider().setFailOnUnknownId(false));
		_objectMapper.enable(SerializationFeature.INDENT_OUTPUT);
		_objectMapper.disable(SerializationFeature.WRITE_NULL_MAP_VALUES);
		_objectMapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

		// The provider carries the configured mapper into the client, so JSON entities such as
		// JsonNode are read with these settings.
		JacksonJaxbJsonProvider jacksonProvider = new JacksonJaxbJsonProvider();
		jacksonProvider.setMapper(_objectMapper);

		// Setup client
		ClientConfig clientConfig = new ClientConfig();
		clientConfig.property(ClientProperties.FOLLOW_REDIRECTS, false);
		// Jersey takes these values in milliseconds, so an unreachable service fails after about
		// 200 ms instead of holding up the caller.
		clientConfig.property(ClientProperties.CONNECT_TIMEOUT, 200);
		clientConfig.property(ClientProperties.READ_TIMEOUT, 200);
		clientConfig.register(jacksonProvider);
		_restClient = ClientBuilder.newClient(clientConfig);
	}

	/**
	 * Package-private accessors let code in this package reuse the configured mapper and client.
	 */
	ObjectMapper getObjectMapper() {
		return _objectMapper;
	}

	Client getRestClient() {
		return _restClient;
	}

	@Override
	public int getChannelCount() {
		return 0;
	}

	@Override
	public String[] getTypes() {
		return new String[] { "Default" };
	}

	@Override
	public Unit getUnit(String measureName) {
		// Names outside these three groups yield null.
		if (_supportedTemperatures.contains(measureName)) {
			return Unit.CELSIUS;
		} else if ("gas".equals(measureName) || "airflow".equals(measureName) || "drumSpeed".equals(measureName)) {
			return Unit.PERCENT;
		} else if ("drumPressure".equals(measureName)) {
			return Unit.MILLIBAR;
		} else {
			return null;
		}
	}

	/**
	 * Returns one "[id] name" label per element of the JSON array at apiUri. Any failure (timeout,
	 * HTTP error, an element missing id or name) is logged and ends the loop. The caller then gets
	 * the labels built so far or an empty list, never an exception.
	 */
	private List<String> fetchRoasters(URI apiUri) {
		_log.info("Using Probat API " + apiUri);

		List<String> roasters = new ArrayList<>();

		try {
			// The GZip encoder is registered so that compressed responses can be decoded.
			Invocation.Builder request = _restClient.target(apiUri)
					.register(GZipEncoder.class)
					.request(MediaType.APPLICATION_JSON_TYPE);

			JsonNode json = request.get(JsonNode.class);

			for (JsonNode rosterNode : json) {
				Long roasterId = rosterNode.get("id").asLong();
				String roasterName = rosterNode.get("name").asText();
				String roaster = String.format(ROASTER_FORMAT, roasterId, roasterName);

				roasters.add(roaster);
			}
		} catch (Exception ex) {
			_log.error("Error loading roasters from " + apiUri, ex);
		}

		return roasters;
	}

	@Override
	public Set<SourceParameter> getParameters() {
		// The default is stored in _uri, so later calls and getMeasurementSources see it even if
		// setup never ran.
		if (_uri == null) {
			try {
				_uri = new URI("http://localhost:8080");
			} catch (URISyntaxException ex) {
				throw new RuntimeException(ex);
			}
		}

		Set<SourceParameter> parameters = new LinkedHashSet<>();
		parameters.add(new SourceParameter(PARAM_WEBSERVICE, String.class, _uri.toString()));

		String selectedRoaster = null;
		String[] roasters = new String[0];

		// Before any refresh, the previously chosen roaster is the only option, so the selection
		// can still be shown; its real name is only known once the list is fetched again.
		if (_roasterId != null) {
			selectedRoaster = String.format(ROASTER_FORMAT, _roasterId, "Unkown roaster");
			roasters = new String[] { selectedRoaster };
		}

		// refresh reads the webservice value currently entered rather than _uri, so an edited URI
		// is used before setup runs.
		SourceParameter roasterParameter = new RefreshableSourceParameter(PARAM_ROASTER, String.class, selectedRoaster) {
			@Override
			public String[] refresh(Collection<SourceParameter> currentParameters) {

				for (SourceParameter parameter : currentParameters) {
					if (PARAM_WEBSERVICE.equals(parameter.getName())) {
						URI uri;

						try {
							uri = new URI(parameter.getValue());
							// Resolving an absolute path replaces any path already on the entered
							// URI and keeps its scheme, host and port.
							URI apiUri = uri.resolve(API_ROASTERS);

							return fetchRoasters(apiUri).toArray(new String[0]);
						} catch (URISyntaxException ex) {
							_log.error("Invalid URI: " + parameter.getValue());
						}
					}
				}

				return new String[0];
			}
		};

		roasterParameter.setOptions(roasters);
		parameters.add(roasterParameter);

		return Collections.unmodifiableSet(parameters);
	}

	@Override
	public void setup(Set<SourceParameter> parameters) throws Exception {
		_log.info("Parameters: " + StringUtils.strip(parameters.toString(), "{}"));

		NetworkSourceFactory.logAvailableInterfaces();

		// Parameters are applied in iteration order, and the first invalid one stops setup with an
		// exception.
		for (SourceParameter parameter : parameters) {
			if (PARAM_WEBSERVICE.equals(parameter.getName())) {
				String uri = parameter.getValue();

				// A blank URI is rejected here; a non-blank but malformed one throws
				// URISyntaxException from the constructor below.
				if (uri == null || uri.trim().length() == 0) {
					throw new IllegalArgumentException("Webservice URI required!");
				}

				_uri = new URI(uri);
			} else if (PARAM_ROASTER.equals(parameter.getName())) {
				String value = parameter.getValue();

				if (value != null && value.trim().length() > 0) {
					// Takes the text between the first character and the first ']', so "[3] Drum
					// A" gives 3. A value without ']' or with a non-numeric id throws.
					_roasterId = Long.valueOf(value.substring(1, value.indexOf("]")));
				}

				// A blank selection leaves any earlier id in place, so this fails only when no
				// roaster was ever chosen.
				if (_roasterId == null) {
					throw new IllegalArgumentException("Please select a roaster!");
				}
			}
		}
	}

	@Override
	public MeasurementSource[] getMeasurementSources() throws IOException {
		// Uses whatever setup stored; either argument is null if nothing set it.
		return new MeasurementSource[] { new ProbatWebserviceSource(this, _uri, _roasterId) };
	}

	@Override
	public String toString() {
		return getClass().getSimpleName();
	}

}
