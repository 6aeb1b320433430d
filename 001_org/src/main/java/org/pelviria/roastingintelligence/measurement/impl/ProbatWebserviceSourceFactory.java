/*
 * Builds the factory for a roasting data source that reads from a Probat web service over HTTP,
 * using a Jersey client whose JSON is mapped by a Jackson mapper. getParameters offers two
 * settings: the webservice URI and a roaster choice whose options a refresh callback loads from
 * the roasters endpoint of whatever URI is currently entered. setup parses the chosen values back
 * into _uri and _roasterId, and getMeasurementSources hands both fields to a new
 * ProbatWebserviceSource. setup should run before getMeasurementSources, since the fields start as
 * null and only getParameters otherwise fills in a default URI.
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
import org.glassfish.jersey.message.GZipEncoder;

public class ProbatWebserviceSourceFactory implements MeasurementSourceFactory {

    private static final Log _log = LogFactory.getLog(ProbatWebserviceSourceFactory.class);
    private static final String API_ROASTERS = "/api/roasters";
    /**
     * Display format for a roaster option that setup parses back: id 7 with name Drum gives "[7]
     * Drum", and setup reads the id from between the leading bracket and the first "]".
     */
    private static final String ROASTER_FORMAT = "[%d] %s";
    private static final String PARAM_WEBSERVICE = "webservice";
    private static final String PARAM_ROASTER = "roaster";
    /**
     * Measure names that getUnit reports in degrees Celsius.
     */
    private final Set<String> _supportedTemperatures = new HashSet<>(Arrays.asList(
            "beanTemperature",
            "exhaustTemperature",
            "ambientTemperature"));
    /**
     * One mapper, configured in the constructor and also registered with the REST client, so the
     * client's JSON handling and any use through getObjectMapper share the same settings.
     */
    private final ObjectMapper _objectMapper = new ObjectMapper();
    private final Client _restClient;
    /**
     * Null until setup or getParameters assigns it; read by getParameters and by
     * getMeasurementSources.
     */
    private URI _uri;
    /**
     * Roaster id parsed in setup; null means no roaster has been chosen yet.
     */
    private Long _roasterId;

    public ProbatWebserviceSourceFactory() {
        // create the object mapper used for JSON DTO mapping
        _objectMapper.setFilters(new SimpleFilterProvider().setFailOnUnknownId(false));
        _objectMapper.enable(SerializationFeature.INDENT_OUTPUT);
        _objectMapper.disable(SerializationFeature.WRITE_NULL_MAP_VALUES);
        // Response fields that have no matching DTO property are ignored instead of failing
        // deserialization.
        _objectMapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

        JacksonJaxbJsonProvider jacksonProvider = new JacksonJaxbJsonProvider();
        jacksonProvider.setMapper(_objectMapper);

        ClientConfig clientConfig = new ClientConfig();
        // No redirects are followed, and connect and read each time out after 200 ms, so an
        // unreachable service fails fast.
        clientConfig.property("jersey.config.client.followRedirects", false);
        clientConfig.property("jersey.config.client.connectTimeout", 200);
        clientConfig.property("jersey.config.client.readTimeout", 200);
        // Registering the provider makes request.get(JsonNode.class) decode through the configured
        // mapper.
        clientConfig.register(jacksonProvider);

        this._restClient = ClientBuilder.newClient(clientConfig);
    }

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
    public String[] getTypes(String measureName) {
        // Every measure has the single type "Default".
        return new String[]{"Default"};
    }

    @Override
    public Unit getUnit(String measureName) {
        // Control names such as gasControl and any unknown name fall through to null.
        if (_supportedTemperatures.contains(measureName)) {
            return Unit.CELSIUS;
        }
        if ("gas".equals(measureName) ||
                "airflow".equals(measureName) ||
                "drumSpeed".equals(measureName)) {
            return Unit.PERCENT;
        }
        if ("drumPressure".equals(measureName)) {
            return Unit.MILLIBAR;
        }

        return null;
    }

    /**
     * Performs a blocking GET and turns each element of the returned JSON array into a
     * ROASTER_FORMAT string; any failure (timeout, bad response, an element without id or name) is
     * logged and returns the roasters collected up to that point, possibly none.
     */
    private List<String> fetchRoasters(URI apiUri) {
        // fetch roasters
        _log.info("Using Probat API " + apiUri);
        List<String> roasters = new ArrayList<>();
        try {
            Invocation.Builder request = _restClient
                    .target(apiUri)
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
        // default api url
        if (_uri == null) {
            try {
                _uri = new URI("http://localhost:8080");
            } catch (URISyntaxException ex) {
                throw new RuntimeException(ex);
            }
        }

        // Insertion order keeps the webservice parameter ahead of the roaster parameter.
        Set<SourceParameter> parameters = new LinkedHashSet<>();
        parameters.add(new SourceParameter(PARAM_WEBSERVICE, String.class, _uri.toString()));

        String selectedRoaster = null;
        String[] roasters = new String[0];

        // Only the id survives setup, so the single option is rebuilt with a placeholder name; it
        // equals the selected value and parses back to the same id in setup.
        if (_roasterId != null) {
            selectedRoaster = String.format(ROASTER_FORMAT, _roasterId, "Unkown roaster");
            roasters = new String[]{selectedRoaster};
        }

        // refresh reads the webservice value from the parameters passed in rather than _uri, so a
        // URI edited but not yet applied through setup is queried; it returns an empty array when
        // that parameter is missing or is not a valid URI.
        SourceParameter roasterParameter = new RefreshableSourceParameter(PARAM_ROASTER, String.class, selectedRoaster) {
            @Override
            public String[] refresh(Collection<SourceParameter> currentParameters) {
                for (SourceParameter parameter : currentParameters) {
                    if (PARAM_WEBSERVICE.equals(parameter.getName())) {
                        try {
                            URI uri = new URI(parameter.getValue());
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
        // Options before any refresh: empty, or the one previously selected roaster.
        roasterParameter.setOptions(roasters);
        parameters.add(roasterParameter);

        return Collections.unmodifiableSet(parameters);
    }

    @Override
    public void setup(Set<SourceParameter> parameters) throws Exception {
        // Strips the braces from the set's toString so the log shows only the parameter list.
        _log.info("Parameters: " + StringUtils.strip(parameters.toString(), "{}"));
        NetworkSourceFactory.logAvailableInterfaces();
        
        for (SourceParameter parameter : parameters) {
            if (PARAM_WEBSERVICE.equals(parameter.getName())) {
                String uri = parameter.getValue();
                // A null or blank URI is rejected; a malformed one makes new URI throw
                // URISyntaxException, which propagates to the caller.
                if (uri == null || uri.trim().length() == 0) {
                    throw new IllegalArgumentException("Webservice URI required!");
                }
                this._uri = new URI(uri);
            }
            else if (PARAM_ROASTER.equals(parameter.getName())) {
                String value = parameter.getValue();
                // A value without "]" makes substring throw, and a non-numeric id makes
                // Long.valueOf throw; both propagate out of setup.
                if (value != null && value.trim().length() > 0) {
                    this._roasterId = Long.valueOf(value.substring(1, value.indexOf("]")));
                }
                
                // A blank value passes only when an id from an earlier setup is still stored.
                if (_roasterId == null) {
                    throw new IllegalArgumentException("Please select a roaster!");
                }
            }
        }
    }

    @Override
    public MeasurementSource[] getMeasurementSources() throws IOException {
        // Creates a new source on each call from the current fields, sharing this factory's client
        // and mapper through the reference passed in.
        return new MeasurementSource[]{new ProbatWebserviceSource(this, _uri, _roasterId)};
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
    
}
