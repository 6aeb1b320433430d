/*
 * Reads roaster measurements and sends control settings over a WebSocket, using JSON requests and
 * replies matched by message id. open starts the Jetty client and connects. It then waits on a
 * latch that onConnect releases, and asks for the supported features. Each request registers a
 * CompletableFuture in _messageQueue under a random id, sends the JSON text and waits for the
 * reply. onMessage runs on the client's thread, parses each incoming line and completes the future
 * with the same id. isReady depends on _session, which onConnect sets and onClose clears.
 * getValues also sends keep-alives, and setValue reconnects through open when the link is down.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.ser.impl.SimpleFilterProvider;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.measurement.MeasurementReaderWriter;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.util.NanoTime;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketConnect;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketError;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;
import org.eclipse.jetty.websocket.client.ClientUpgradeRequest;
import org.eclipse.jetty.websocket.client.WebSocketClient;

/**
 * Jetty enforces this 64 * 1024 = 65536 limit on incoming text messages, so a reply longer than
 * that never reaches onMessage.
 */
@WebSocket(maxTextMessageSize = 64 * 1024)
public class ProbatSampleRoasterSource extends AbstractMeasurementSource implements MeasurementReaderWriter
{
  private final static Log _log = LogFactory.getLog(ProbatSampleRoasterSource.class);

  /**
   * Field names inside the reply's "data" object; getValues maps each one to a channel name.
   */
  private final static String BEAN_NODE = "beanTemp";
  private final static String EXHAUST_NODE = "exhaustAirTemp";
  private final static String BURNER_NODE = "burner";
  private final static String AIRPRESSURE_NODE = "airPressure";
  private final static String DRUM_NODE = "drum";
  private final static String EXHAUST_FAN_NODE = "exhaustFan";
  private final static String INTAKE_AIR_NODE = "intakeAirTemp";
  private final static String AMBIENT_NODE = "ambientTemp";
  private final static String COOLING_AIR_NODE = "coolingAirTemp";

  /**
   * Connect, read and write limits are in milliseconds; KEEP_ALIVE_INTERVAL is in seconds and is
   * multiplied by 1000 in getValues.
   */
  private final static int CONNECT_TIMEOUT = 4000;
  private final static int READ_TIMEOUT = 500;
  private final static int WRITE_TIMEOUT = 500;
  private final static int KEEP_ALIVE_INTERVAL = 25;

  /**
   * Upper bound for message ids; getRandomMessageId yields 1..999999.
   */
  private final static int MAX_ID = 999999;
  /**
   * Templates are filled with String.format; for example, id 42, roaster 0, "burner" and 60 give
   * CONTROL_COMMAND params { "burner": 60 }.
   */
  private final static String DATA_COMMAND = "{ \"id\": %d, \"roasterID\": %d, \"command\": \"getCurrentRoastingStep\" }";
  private final static String CONTROL_COMMAND = "{ \"id\": %d, \"roasterID\": %d, \"command\": \"setControlParams\", \"params\": { \"%s\": %d }}";
  private final static String KEEP_ALIVE_COMMAND = "{ \"id\": %d, \"roasterID\": %d, \"command\": \"keepAlive\"}";
  private final static String GET_SUPPORTED_FEATURES_COMMAND = "{ \"id\": %d, \"roasterID\": %d, \"command\": \"getSupportedFeatures\"}";

  /**
   * Used only to parse incoming lines in onMessage.
   */
  private final ObjectMapper _objectMapper;

  /**
   * Empty until configure runs; getConfiguredChannels returns this same set.
   */
  private Set<String> _channelNames = Collections.emptySet();
  /**
   * Roaster id sent in every command.
   */
  private final Long _roasterId = 0L;

  private final URI _uri;
  private final WebSocketClient _client;
  /**
   * Recreated by each open before connecting; onConnect counts it down.
   */
  private CountDownLatch _connectLatch;

  /**
   * Requests waiting for a reply, keyed by message id. request adds and removes entries on the
   * caller's thread while onMessage completes them on the WebSocket thread, hence the concurrent
   * map.
   */
  private final Map<Integer, CompletableFuture<JsonNode>> _messageQueue = new ConcurrentHashMap<>();
  private final Random _random = new Random();

  /**
   * Written by onConnect on the WebSocket thread and by getValues on the caller's thread.
   */
  private volatile long _lastKeepAlive = 0;

  /**
   * Non-null between onConnect and onClose; request refuses to send without it.
   */
  private Session _session;


  public ProbatSampleRoasterSource( ProbatSampleRoasterSourceFactory factory, InetAddress ipAddress ) throws IOException
  {
    super(factory);

    _client = new WebSocketClient();

    _objectMapper = new ObjectMapper();
    // Unknown filter ids and unknown JSON properties are tolerated, so replies with extra fields
    // still parse.
    _objectMapper.setFilters(new SimpleFilterProvider().setFailOnUnknownId(false));
    _objectMapper.enable(SerializationFeature.INDENT_OUTPUT);
    _objectMapper.disable(SerializationFeature.WRITE_NULL_MAP_VALUES);
    _objectMapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

    try
    {
      _uri = new URI("ws://" + ipAddress.getHostAddress() + "/WebSocket");
    }
    catch( URISyntaxException e)
    {
      // Rethrown as IOException so callers handle a single checked type.
      throw new IOException("Illegal URI: ws://" + ipAddress.getHostAddress() + "/WebSocket");
    }
  }


  /**
   * Failures are logged, not thrown; callers learn the outcome only through isReady.
   */
  @Override
  public void open()
  {
    try
    {
      _client.start();

      ClientUpgradeRequest request = new ClientUpgradeRequest();
      request.setHeader("Origin", "http://" + InetAddress.getLocalHost().toString() + "\r\n");

      // The latch must exist before connecting, as onConnect may fire right away
      _connectLatch = new CountDownLatch(1);

      _log.info(String.format("Connecting to: %s", _uri));
      // connect is asynchronous and its returned future is ignored; the latch wait below bounds
      // how long open blocks.
      _client.connect(this, _uri, request);

      // Waits up to 4000 ms. On timeout the IOException is caught below, _session stays null and
      // isReady stays false.
      if( !awaitConnect(CONNECT_TIMEOUT, TimeUnit.MILLISECONDS) )
        throw new IOException("Timeout");

      // The result is only logged; it is null when the request fails or its status is not "ok".
      JsonNode supportedFeaturesNode = requestSupportedFeatures(_roasterId);
      if( supportedFeaturesNode == null )
      {
        _log.info("Supported features cannot be read");
      }
      else
      {
        StringBuilder supportedFeatures = new StringBuilder();
        supportedFeaturesNode.fields().forEachRemaining(entry -> supportedFeatures.append(entry.getKey() + ": " + entry.getValue()));

        _log.info("Supported features: " + supportedFeatures.toString());
      }
    }
    catch( Exception e )
    {
      _log.error("Error connecting to Probat WebSocket: " + e.getMessage(), e);
    }
  }


  @Override
  public boolean isReady()
  {
    // Both checks are needed: _session is cleared only by onClose, and Jetty may report a session
    // as closed before that runs.
    return _session != null && _session.isOpen();
  }


  @Override
  public void close() throws IOException
  {
    try
    {
      // The session is closed before the client stops; any failure from either step is wrapped in
      // one IOException.
      if( _session != null )
        _session.close();

      _client.stop();
    }
    catch( Exception e )
    {
      throw new IOException("Error closing Probat WebSocket", e);
    }
  }


  @Override
  public void configure( Collection<Channel> channels )
  {
    // Replaces the set with a new insertion-ordered set, so duplicate channel names collapse.
    // getValues does not filter its results by these names.
    _channelNames = new LinkedHashSet<>();

    for( Channel channel : channels )
    {
      _channelNames.add(channel.getName());
    }
  }


  @Override
  public Set<String> getConfiguredChannels()
  {
    return _channelNames;
  }


  /**
   * Skips a missing parent, an absent field and JSON null; any other node is converted with
   * Jackson's asDouble.
   */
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
  public Double getValue( String channelName )
  {
    // Each call performs a full data request just to pick one channel; the result is null when the
    // reply lacks that channel.
    return getValues().get(channelName);
  }


  @Override
  public Map<String, Double> getValues()
  {
    // When the link is down this returns an empty immutable map without trying to reconnect,
    // unlike setValue.
    if( !isReady() )
      return Collections.emptyMap();

    Map<String, Double> values = new LinkedHashMap<>();

    try
    {
      // If the reply has no "data" field this is null, and each addValue call adds nothing.
      JsonNode dataNode = requestData(_roasterId).get("data");

      if( _log.isDebugEnabled() )
        _log.debug("Parse: " + dataNode);

      //Get values
      addValue(dataNode, values, "beanTemperature", BEAN_NODE);
      addValue(dataNode, values, "exhaustTemperature", EXHAUST_NODE);
      addValue(dataNode, values, "inletTemperature", INTAKE_AIR_NODE);
      // The ambient and cooling-air readings are published under drumTemperature and
      // otherTemperature.
      addValue(dataNode, values, "drumTemperature", AMBIENT_NODE);
      addValue(dataNode, values, "otherTemperature", COOLING_AIR_NODE);

      addValue(dataNode, values, "gas", BURNER_NODE);
      // Each actuator reading is also published under its ...Control name, which is the name
      // setValue accepts, so both read the same number.
      if( values.containsKey("gas") )
        values.put("gasControl", values.get("gas"));

      addValue(dataNode, values, "airflow", EXHAUST_FAN_NODE);
      if( values.containsKey("airflow") )
        values.put("airflowControl", values.get("airflow"));

      addValue(dataNode, values, "drumSpeed", DRUM_NODE);
      if( values.containsKey("drumSpeed") )
        values.put("drumSpeedControl", values.get("drumSpeed"));

      addValue(dataNode, values, "drumPressure", AIRPRESSURE_NODE);
      // The reading is scaled by 1000; for example, 0.25 becomes 250.0.
      if( values.containsKey("drumPressure") )
        values.put("drumPressure", values.get("drumPressure") * 1000);

      long now = NanoTime.currentTimeMillis();
      // Keep-alives ride on getValues calls and go out once 25 * 1000 = 25000 ms have passed. For
      // example, a last keep-alive at 10000 and now at 35000 sends one.
      if( now - _lastKeepAlive >= KEEP_ALIVE_INTERVAL * 1000 )
      {
        // The reply is ignored. If this throws, _lastKeepAlive is not updated, so the next call
        // tries again.
        requestKeepAlive(_roasterId);

        _lastKeepAlive = NanoTime.currentTimeMillis();
      }
    }
    catch( IOException e )
    {
      _log.error("Error requesting values", e);

      // request wraps a reply timeout as the cause, and this closes the link so isReady turns
      // false. Values gathered before the failure are still returned, so a keep-alive timeout
      // yields a full map but also disconnects.
      if( e.getCause() instanceof TimeoutException )
        IOUtils.closeQuietly(this);
    }

    return values;
  }


  @Override
  public void setValue( String field, Double value )
  {
    // Only the three control fields are writable; others throw before any connection attempt.
    if( !"gasControl".equals(field) && !"airflowControl".equals(field) && !"drumSpeedControl".equals(field) )
    {
      throw new IllegalArgumentException("Field not supported: " + field);
    }

    // Reconnects lazily. If that fails, the write is dropped and only logged.
    if( !isReady() )
    {
      open();
      if( !isReady() )
      {
        _log.error("Failed to write gas value because connecting failed");
        return;
      }
    }

    try
    {
      // The value is truncated by intValue; for example, 62.9 is sent as 62.
      _log.info(String.format("Will be writing %s value: %d", field, value.intValue()));

      String controlNode;
      // Maps the control field to the JSON parameter name; the default case cannot be reached
      // after the check above.
      switch( field )
      {
        case "gasControl":
          controlNode = BURNER_NODE;
          break;
        case "airflowControl":
          controlNode = EXHAUST_FAN_NODE;
          break;
        case "drumSpeedControl":
          controlNode = DRUM_NODE;
          break;
        default:
          throw new IllegalArgumentException("Field not supported: " + field);
      }

      JsonNode response = requestSetControl(_roasterId, controlNode, value.intValue());

      // Only a status of "ok" counts as success; a missing or different status is logged and
      // nothing is thrown.
      JsonNode status = response.get("status");
      if( status == null )
      {
        _log.error(String.format("Error setting %s. Response: %s", field, response.asText()));
      }
      else if( status.asText().equals("ok") )
      {
        _log.info(String.format("%s value %.1f written.", field, value));
      }
      else
      {
        _log.info(String.format("Error setting %s. Status: %s", field, response.get("status")));
      }
    }
    catch( Exception ex )
    {
      // Every failure, including a reply timeout, is swallowed here, so callers of setValue never
      // see an exception for it.
      _log.error("Error writing to PLC", ex);
    }
  }


  /**
   * The three control fields span 0 to 100; any other field yields null.
   */
  @Override
  public Double getMinValue( String field )
  {
    switch( field )
    {
      case "gasControl":
      case "airflowControl":
      case "drumSpeedControl":
        return 0.0;

      default:
        return null;
    }
  }


  /**
   * Upper bound matching getMinValue; the same three fields give 100, and any other field gives
   * null.
   */
  @Override
  public Double getMaxValue( String field )
  {
    switch( field )
    {
      case "gasControl":
      case "airflowControl":
      case "drumSpeedControl":
        return 100.0;

      default:
        return null;
    }
  }


  /**
   * Returns true once onConnect has counted down, and false if the wait runs out.
   */
  private boolean awaitConnect( int duration, TimeUnit unit ) throws InterruptedException
  {
    return _connectLatch.await(duration, unit);
  }


  /**
   * Requests still waiting are not completed here; they fail when their READ_TIMEOUT runs out.
   */
  @OnWebSocketClose
  public void onClose( int statusCode, String reason )
  {
    _session = null;

    _log.info(String.format("Connection closed: %d - %s", statusCode, reason));

    fireStatusChanged();
  }


  /**
   * _session is set before the countdown, so open sees isReady as true once the latch releases.
   * The keep-alive clock also restarts from the moment of connection.
   */
  @OnWebSocketConnect
  public void onConnect( Session session )
  {
    _log.info(String.format("Connection opened: %s", session.getRemoteAddress().toString()));

    _session = session;

    _connectLatch.countDown();

    fireStatusChanged();

    _lastKeepAlive = NanoTime.currentTimeMillis();
  }


  /**
   * Errors are only logged, with the stack trace only at debug level; the session state is left
   * unchanged.
   */
  @OnWebSocketError
  public void onError( Throwable ex )
  {
    if( _log.isDebugEnabled() )
      _log.error(String.format("Error: %s - %s", ex.getClass().getSimpleName(), ex.getMessage()), ex);
    else
      _log.error(String.format("Error: %s - %s", ex.getMessage(), ex.getClass().getSimpleName()));
  }


  /**
   * A single frame may carry several newline-separated JSON replies. A line without an id, or
   * whose id has no waiting future, is dropped. complete returns false when that future was
   * already completed, for example by a duplicate reply.
   */
  @OnWebSocketMessage
  public void onMessage( String message )
  {
    if( _log.isDebugEnabled() )
      _log.debug("Received message: " + message);

    String[] messages = message.split("\n");
    for( String msg : messages )
    {
      if( _log.isDebugEnabled() )
        _log.debug("Handle message: " + msg);

      JsonNode json;

      try
      {
        json = _objectMapper.readTree(msg);

        if( json.has("id") )
        {
          // asInt yields 0 for a non-numeric id, which never matches because ids start at 1.
          Integer msgId = json.get("id").asInt();

          CompletableFuture<JsonNode> future = _messageQueue.get(msgId);
          if( future != null )
          {
            if( !future.complete(json) )
              _log.error("Error completing request " + msg);
          }
        }
      }
      catch( JsonProcessingException e )
      {
        _log.error("Invalid JSON message: " + msg, e);
      }
      catch( IOException e )
      {
        _log.error("Error parsing message", e);
      }
    }
  }


  /**
   * Requires a session. A failed or timed-out send is only logged, and the method still waits for
   * a reply. A missing reply then throws an IOException wrapping the TimeoutException, which
   * getValues checks for. The id is removed from _messageQueue on both paths.
   */
  private JsonNode request( String msg, int msgId ) throws IOException
  {
    if( _session == null )
      throw new IOException("No session");

    // Register before sending so that a fast response is not missed
    CompletableFuture<JsonNode> responseFuture = new CompletableFuture<>();
    // Registering before sending ensures a reply that arrives at once still finds its future.
    _messageQueue.put(msgId, responseFuture);

    Future<Void> requestFuture = null;

    try
    {
      requestFuture = _session.getRemote().sendStringByFuture(msg);
      requestFuture.get(WRITE_TIMEOUT, TimeUnit.MILLISECONDS);

      if( _log.isDebugEnabled() )
        _log.debug("Message sent: " + msg);
    }
    catch( ExecutionException | InterruptedException e )
    {
      _log.error("Error sending message", e);
    }
    catch( TimeoutException e )
    {
      _log.error("Error sending message: timed out");

      if( requestFuture != null )
        requestFuture.cancel(true);
    }

    JsonNode response = null;
    try
    {
      response = responseFuture.get(READ_TIMEOUT, TimeUnit.MILLISECONDS);
    }
    catch( InterruptedException | ExecutionException | TimeoutException e )
    {
      _messageQueue.remove(msgId);
      throw new IOException(e);
    }

    _messageQueue.remove(msgId);
    return response;
  }


  /**
   * nextInt(999999) returns 0..999998, so adding 1 gives 1..999999.
   */
  private int getRandomMessageId()
  {
    return _random.nextInt(MAX_ID) + 1;
  }


  //Outputs
  private JsonNode requestData( Long roasterId ) throws IOException
  {
    int msgId = getRandomMessageId();

    // Locale.ENGLISH keeps the %d digits the same whatever the default locale is.
    return request(String.format(Locale.ENGLISH, DATA_COMMAND, msgId, roasterId), msgId);
  }


  private JsonNode requestSetControl( Long roasterId, String control, int value ) throws IOException
  {
    int msgId = getRandomMessageId();

    return request(String.format(Locale.ENGLISH, CONTROL_COMMAND, msgId, roasterId, control, value), msgId);
  }


  //Helpers
  private JsonNode requestKeepAlive( Long roasterId ) throws IOException
  {
    int msgId = getRandomMessageId();

    return request(String.format(Locale.ENGLISH, KEEP_ALIVE_COMMAND, msgId, roasterId), msgId);
  }


  /**
   * Returns the "data" node only when the reply's status is "ok". Any other outcome, including an
   * IOException, gives null.
   */
  private JsonNode requestSupportedFeatures( Long roasterId )
  {
    int msgId = getRandomMessageId();

    try
    {
      JsonNode response = request(String.format(Locale.ENGLISH, GET_SUPPORTED_FEATURES_COMMAND, msgId, roasterId), msgId);

      if( response == null )
        return null;

      JsonNode status = response.get("status");
      if( (status == null) || !"ok".equals(status.asText()) )
        return null;

      return response.get("data");
    }
    catch( IOException e )
    {
      _log.error("Error requesting supported features");
      return null;
    }
  }
}
