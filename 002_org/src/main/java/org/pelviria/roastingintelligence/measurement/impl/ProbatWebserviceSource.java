/*
 * Polls a roaster's HTTP REST service for measurements; there is no write path. open sends a HEAD
 * request to /api/roasters and marks the source ready on a 2xx status. getValues sends a GET to
 * /api/roasters/{id}/data and maps the fields of "roastingProcess" to channel names. Drum pressure
 * is added only when the "configuration" object flags it as available. The REST client and
 * ObjectMapper come from the factory, and close only clears the ready flag.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.glassfish.jersey.message.GZipEncoder;

public class ProbatWebserviceSource extends AbstractMeasurementSource
{
  private final static Log _log = LogFactory.getLog(ProbatWebserviceSource.class);

  /**
   * The first name is a flag inside "configuration"; the rest are fields of "roastingProcess".
   */
  private final static String PRESSURE_AVAILABLE_NODE = "underPressureMeasurementAvailable";
  private final static String AMBIENT_NODE = "ambientTemperature";
  private final static String BEAN_NODE = "productTemperature";
  private final static String EXHAUST_NODE = "exhaustTemperature";
  private final static String BURNER_NODE = "burnerCapacity";
  private final static String PRESSURE_NODE = "underPressure";
  private final static String DRUMSPEED_NODE = "drumSpeed";
  private final static String FANSPEED_NODE = "exhaustFanSpeed";

  private final ObjectMapper _objectMapper;

  /**
   * Client and mapper are taken from the factory; this class never closes them.
   */
  private final Client _restClient;
  private final URI _uri;
  private final Long _roasterId;

  /**
   * Set by open and cleared by close; isReady may read it from another thread.
   */
  private volatile boolean _ready;


  public ProbatWebserviceSource( ProbatWebserviceSourceFactory factory, URI uri, Long roasterId )
  {
    super(factory);

    _objectMapper = factory.getObjectMapper();
    _restClient = factory.getRestClient();

    _uri = uri.resolve("/api/roasters");
    _roasterId = roasterId;
  }


  @Override
  public void open()
  {
    try
    {
      // A non-2xx status only logs and leaves _ready as it was; exceptions are logged too.
      Response.StatusType statusInfo = _restClient.target(_uri).request().head().getStatusInfo();

      if( statusInfo.getFamily().equals(Response.Status.Family.SUCCESSFUL) )
      {
        _ready = true;

        fireStatusChanged();
      }
      else
      {
        _log.error(String.format("Error connecting to Probat web service at %s: %s - %s", _uri, statusInfo.getStatusCode(), statusInfo.getReasonPhrase()));
      }
    }
    catch( Exception ex )
    {
      _log.error("Error checking Probat web service at " + _uri, ex);
    }
  }


  @Override
  public boolean isReady()
  {
    return _ready;
  }


  /**
   * Channels are ignored; getValues returns every field it finds.
   */
  @Override
  public void configure( Collection<Channel> channels )
  {
  }


  @Override
  public Double getValue( String channelName )
  {
    // Each call issues a full GET just to read one channel.
    return getValues().get(channelName);
  }


  private void addValue( JsonNode parentNode, Map<String, Double> values, String measureName, String fieldName )
  {
    if( (parentNode != null) && parentNode.has(fieldName) )
    {
      JsonNode measureNode = parentNode.get(fieldName);
      if( !measureNode.isNull() )
        values.put(measureName, measureNode.asDouble());
    }
  }


  @Override
  public Map<String, Double> getValues()
  {
    // With no roaster id, or before a successful open, this returns an empty immutable map without
    // sending a request.
    if( !isReady() || (_roasterId == null) )
      return Collections.emptyMap();

    Map<String, Double> values = new LinkedHashMap<>();

    try
    {
      // For roaster 7 this targets /api/roasters/7/data, asks for JSON and registers GZipEncoder
      // so gzip-encoded responses are decoded.
      Invocation.Builder request = ((WebTarget) _restClient.target(_uri).path(_roasterId.toString()).path("data").register(GZipEncoder.class)).request(MediaType.APPLICATION_JSON_TYPE);
      Response response = request.get();

      // The body is read before the status check so that an error body can be logged.
      JsonNode json = response.readEntity(JsonNode.class);
      Response.StatusType statusInfo = response.getStatusInfo();

      if( !Response.Status.Family.SUCCESSFUL.equals(statusInfo.getFamily()) )
      {
        _log.error(String.format("Error fetching values from %s/%s/data (%s - %s): %s", _uri, _roasterId, statusInfo.getStatusCode(), statusInfo.getReasonPhrase(),
            _objectMapper.writeValueAsString(json)));
        // A non-2xx reply yields the empty map.
        return values;
      }

      JsonNode configurationNode = json.get("configuration");
      JsonNode roastingNode = json.get("roastingProcess");

      addValue(roastingNode, values, "ambientTemperature", AMBIENT_NODE);
      addValue(roastingNode, values, "beanTemperature", BEAN_NODE);
      addValue(roastingNode, values, "exhaustTemperature", EXHAUST_NODE);
      addValue(roastingNode, values, "gas", BURNER_NODE);
      addValue(roastingNode, values, "airflow", FANSPEED_NODE);

      // If "configuration" is absent, the NullPointerException is caught below and the values
      // gathered so far are returned.
      if( configurationNode.has(PRESSURE_AVAILABLE_NODE) && configurationNode.get(PRESSURE_AVAILABLE_NODE).asBoolean() )
      {
        addValue(roastingNode, values, "drumPressure", PRESSURE_NODE);
      }

      addValue(roastingNode, values, "drumSpeed", DRUMSPEED_NODE);
    }
    catch( Exception ex )
    {
      _log.error(String.format("Error fetching values from %s/%s/data", _uri, _roasterId), ex);
    }

    return values;
  }


  @Override
  public void close() throws IOException
  {
    // Only the flag is cleared; no connection is held between requests.
    _ready = false;
  }


}
