/*
 * Reads five roaster values over Modbus TCP. Each getValues call sends one request for 10
 * registers from address 0 to unit 1 and decodes five 32-bit floats from consecutive register
 * pairs into a name-to-value map in a fixed order. Opening connects and announces a status change.
 * A failed read closes the source, announces the change and yields an empty map. Channel
 * configuration does not apply.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.ghgande.j2mod.modbus.io.ModbusTCPTransaction;
import com.ghgande.j2mod.modbus.msg.ModbusRequest;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersRequest;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersResponse;
import com.ghgande.j2mod.modbus.net.TCPMasterConnection;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;

public class AtillaSource extends AbstractMeasurementSource {
    private static final int UNIT_ID = 1;

    private final Log _log = LogFactory.getLog(AtillaSource.class);

    private final TCPMasterConnection _connection;

    public AtillaSource(final MeasurementSourceFactory factory, final InetAddress ipAddress) {
        // 502 is the standard Modbus TCP port.
        this(factory, ipAddress, 502);
    }

    public AtillaSource(final MeasurementSourceFactory factory, final InetAddress ipAddress, final int port) {
        super(factory);
        _connection = new TCPMasterConnection(ipAddress);
        _connection.setPort(port);
        // Timeout in milliseconds, bounding how long a silent device can block a read.
        _connection.setTimeout(300);
    }

    @Override
    public void open() {
        try {
            _connection.connect();
            fireStatusChanged();
        } catch (Exception ex) {
            // A failed connect is only logged and fires no status change; callers see it through
            // isReady.
            _log.error("Error opening Modbus connection", ex);
        }
    }

    @Override
    public boolean isReady() {
        return _connection.isConnected();
    }

    @Override
    public void configure(final Collection<Channel> channels) {
        // does not apply
    }

    @Override
    public Double getValue(final String channelName) {
        // getValues is overridden below, so each lookup performs a full Modbus read of all five
        // values.
        return getValues().get(channelName);
    }

    private double getDoubleWord(final ReadMultipleRegistersResponse response,
                                 final int i) {
        int lower = response.getRegisterValue(i);
        int higher = response.getRegisterValue(i + 1);
        // The first register holds the low word: registers 0x0000 then 0x4120 give bits
        // 0x41200000, which decodes to 10.0f.
        return Float.intBitsToFloat(higher << 16 | lower);
    }

    @Override
    public Map<String, Double> getValues() {
        if (!isReady()) {
            // Skips the network entirely when the connection is down.
            return Collections.emptyMap();
        }
        try {

            ModbusTCPTransaction transaction = new ModbusTCPTransaction(_connection);
            // A single retry keeps a failing read short given the timeout set in the constructor.
            transaction.setRetries(1);

            // TODO: get from properties.
            ModbusRequest request = new ReadMultipleRegistersRequest(0, 10);
            request.setUnitID(UNIT_ID);
            transaction.setRequest(request);
            transaction.execute();
            // A response of another type makes this cast throw, which the catch below handles like
            // any other failure.
            final ReadMultipleRegistersResponse response = (ReadMultipleRegistersResponse) transaction.getResponse();

            final Map<String, Double> values = new LinkedHashMap<String, Double>();
            // Offsets 0, 2, 4, 6 and 8 each take two registers, using exactly the 10 registers
            // requested.
            values.put("beanTemperature", Double.valueOf(getDoubleWord(response, 0)));
            values.put("exhaustTemperature", Double.valueOf(getDoubleWord(response, 2)));
            values.put("gas", Double.valueOf(getDoubleWord(response, 4)));
            values.put("drumSpeed", Double.valueOf(getDoubleWord(response, 6)));
            values.put("airflow", Double.valueOf(getDoubleWord(response, 8)));
            return values;
        } catch (Exception ex) {
            _log.error("Error processing Modbus request", ex);
            // Closing the source closes the connection and hides any IOException, so the failure
            // path cannot throw.
            IOUtils.closeQuietly(this);
            // Listeners are told after closing so they observe the source as disconnected.
            fireStatusChanged();
            return Collections.emptyMap();
        }
    }

    @Override
    public void close() throws IOException {
        _connection.close();
    }
}
