/*
 * Polls a JSON web service for a roast color reading. Each fetch GETs the color path under the
 * base URI with the secret token as the Authorization header, and reads the "color" and "time"
 * fields. roastColor is returned only for a successful status and a timestamp within one second of
 * the local clock. Readiness is a flag: open sets it only after a fetch yields roastColor, and
 * close clears it; any exception during a fetch calls close. getValues does not check readiness,
 * so every call performs a request.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.ser.impl.SimpleFilterProvider;
import com.fasterxml.jackson.jaxrs.json.JacksonJaxbJsonProvider;

import java.io.IOException;
import java.net.URI;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.util.NanoTime;
import org.glassfish.jersey.client.ClientConfig;
import org.glassfish.jersey.client.ClientProperties;

public class ColorTrackWebserviceSource extends AbstractMeasurementSource {

    private static final Log _log = LogFactory.getLog(ColorTrackWebserviceSource.class);
    private final ObjectMapper _objectMapper;
    private final Client _restClient;
    private final URI _uri;
    private final String _secretToken;
    /**
     * volatile, so a change made by open or close is visible to threads that call isReady.
     */
    private volatile boolean _ready;

    public ColorTrackWebserviceSource(MeasurementSourceFactory factory, URI uri, String secretToken) {
        super(factory);
        _uri = uri;
        _secretToken = secretToken;

        _objectMapper = new ObjectMapper();
        // Unknown filter ids no longer fail serialization, and unknown JSON properties are ignored
        // on reading. Indented output only affects the error log below.
        _objectMapper.setFilters(new SimpleFilterProvider().setFailOnUnknownId(false));
        _objectMapper.enable(SerializationFeature.INDENT_OUTPUT);
        _objectMapper.disable(SerializationFeature.WRITE_NULL_MAP_VALUES);
        _objectMapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

        JacksonJaxbJsonProvider jacksonProvider = new JacksonJaxbJsonProvider();
        jacksonProvider.setMapper(_objectMapper);

        ClientConfig clientConfig = new ClientConfig();
        // Disable redirects
        clientConfig.property(ClientProperties.FOLLOW_REDIRECTS, false);
        // Timeouts in milliseconds
        clientConfig.property(ClientProperties.CONNECT_TIMEOUT, 200);
        // A poll can therefore block for roughly 400 ms at most when the service does not answer.
        clientConfig.property(ClientProperties.READ_TIMEOUT, 200);
        clientConfig.register(jacksonProvider);

        _restClient = ClientBuilder.newClient(clientConfig);
    }

    @Override
    public void open() {
        // Opening performs a real fetch. On failure the source stays not ready and no status event
        // fires.
        if (getValues().containsKey("roastColor")) {
            _ready = true;
            fireStatusChanged();
        }
    }

    @Override
    public boolean isReady() {
        return _ready;
    }

    /**
     * Channel configuration is ignored; this source only ever reports roastColor.
     */
    @Override
    public void configure(Collection<Channel> channels) {
    }

    @Override
    public Double getValue(String channelName) {
        return getValues().get(channelName);
    }

    @Override
    public Map<String, Double> getValues() {
        Map<String, Double> values = new LinkedHashMap<>();

        try {
            Invocation.Builder request = _restClient.
                    target(_uri).
                    path("color").
                    request(MediaType.APPLICATION_JSON_TYPE).
                    header(HttpHeaders.AUTHORIZATION, _secretToken);

            // Taken before the request, so the time compared below also includes the round trip.
            long currentTime = NanoTime.currentTimeMillis();

            Response response = request.get();
            // The body is read before the status check so that an error body can be logged.
            JsonNode json = response.readEntity(JsonNode.class);

            Response.StatusType statusInfo = response.getStatusInfo();
            if (!Response.Status.Family.SUCCESSFUL.equals(statusInfo.getFamily())) {
                _log.error(String.format("Error fetching values from %s (%s - %s): %s",
                        _uri,
                        statusInfo.getStatusCode(),
                        statusInfo.getReasonPhrase(),
                        _objectMapper.writeValueAsString(json)));

                // A non-success status returns empty without closing, so readiness is unchanged.
                return values;
            }

            // A missing "color" field makes get return null, and the exception that follows is
            // handled by the catch below, which closes the source.
            JsonNode colorNode = json.get("color");
            values.put("roastColor", colorNode.asDouble());

            JsonNode timeNode = json.get("time");

            if (_log.isDebugEnabled()) {
                _log.debug(String.format("Time: %d, %d\tvalue: %f",
                        currentTime,
                        timeNode.asLong(),
                        colorNode.asDouble()));
            }

            // The service time must use the same millisecond scale as NanoTime.currentTimeMillis.
            // For example, local 10000 and reported 11500 differ by 1500 > 1000, so the reading is
            // discarded.
            if (Math.abs(currentTime - timeNode.asLong()) > 1000) {
                _log.error("Timestamp mismatch");
                return Collections.emptyMap();
            }

            return values;
        } catch (Exception ex) {
            _log.error(String.format("Error fetching values from %s", _uri), ex);
            // closeQuietly calls close, which clears readiness and notifies listeners. If the
            // failure came after roastColor was stored, such as a missing time field, the returned
            // map still holds it.
            IOUtils.closeQuietly(this);
            return values;
        }
    }

    @Override
    public void close() throws IOException {
        // Only the flag is cleared, so a later open can make the source ready again.
        _ready = false;
        fireStatusChanged();
    }
}
