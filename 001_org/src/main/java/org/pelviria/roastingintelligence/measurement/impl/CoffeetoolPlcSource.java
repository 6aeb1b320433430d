/*
 * Reads roaster temperatures and control values from a PLC over Modbus TCP, and writes the gas,
 * airflow and drum speed setpoints back to it. Each read fetches twelve holding registers starting
 * at address 0 in one transaction and decodes six 32-bit floats, low word first. Each write
 * encodes one float into the two registers at the chosen control address. A failed read closes the
 * connection and fires a status change, so isReady turns false and reads return an empty map; only
 * setValue reconnects by itself. getValues and setValue are synchronized, so reads and writes on
 * the one connection never interleave.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;
import com.ghgande.j2mod.modbus.io.ModbusTCPTransaction;
import com.ghgande.j2mod.modbus.msg.ModbusRequest;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersRequest;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersResponse;
import com.ghgande.j2mod.modbus.msg.WriteMultipleRegistersRequest;
import com.ghgande.j2mod.modbus.msg.WriteMultipleRegistersResponse;
import com.ghgande.j2mod.modbus.net.TCPMasterConnection;
import com.ghgande.j2mod.modbus.procimg.Register;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.measurement.MeasurementReaderWriter;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;

public class CoffeetoolPlcSource extends AbstractMeasurementSource implements MeasurementReaderWriter {

    private final Log _log = LogFactory.getLog(CoffeetoolPlcSource.class);
    private final TCPMasterConnection _connection;
    /**
     * Starts empty; configure replaces the whole set, keeping the channels' order, and
     * getConfiguredChannels hands out that same live set.
     */
    private Set<String> _channelNames = Collections.emptySet();

    public CoffeetoolPlcSource(MeasurementSourceFactory factory, InetAddress ipAddress) {
        // 502 is the standard Modbus TCP port.
        this(factory, ipAddress, 502);
    }

    public CoffeetoolPlcSource(MeasurementSourceFactory factory, InetAddress ipAddress, int port) {
        super(factory);
        _connection = new TCPMasterConnection(ipAddress);
        _connection.setPort(port);
        // The timeout of 300 keeps one poll of an unreachable PLC short.
        _connection.setTimeout(300);
    }

    @Override
    public void open() {
        // Connection failures are only logged, so callers must check isReady; listeners are
        // notified only when the connection succeeds.
        try {
            _log.info("Open connection to " + _connection.getAddress());
            _connection.connect();
            fireStatusChanged();
        } catch (Exception ex) {
            _log.error("Error opening Modbus connection", ex);
        }
    }

    @Override
    public boolean isReady() {
        return _connection.isConnected();
    }

    @Override
    public void configure(Collection<Channel> channels) {
        _channelNames = new LinkedHashSet<>();
        for (Channel channel : channels) {
            _channelNames.add(channel.getName());
        }
    }

    @Override
    public Set<String> getConfiguredChannels() {
        return _channelNames;
    }

    public Unit getUnit() {
        return Unit.CELSIUS;
    }

    @Override
    public Double getValue(String channelName) {
        // Each call performs a full twelve-register read, so use getValues to read several
        // channels in one round trip.
        return getValues().get(channelName);
    }

    /**
     * Register i holds the low 16 bits and register i + 1 the high 16 bits of an IEEE float. For
     * example, 100.0f has the bits 0x42C80000, so register i holds 0x0000 and register i + 1 holds
     * 0x42C8.
     */
    private double getDoubleWord(ReadMultipleRegistersResponse response, int i) {
        int lower = response.getRegisterValue(i);
        int higher = response.getRegisterValue(i + 1);
        return Float.intBitsToFloat(((int) higher << 16) | lower);
    }

    private Register[] getWords(Double value) {
        // Inverse of getDoubleWord: the value is narrowed to float and split into a low word and a
        // high word, in that register order. For example, 100.0 becomes 0x0000 and then 0x42C8. A
        // null value throws here, inside setValue's try block.
        int bitsAsInt = Float.floatToIntBits(value.floatValue());

        int hiWord = bitsAsInt >> 16;
        int loWord = bitsAsInt & 0xFFFF;

        SimpleRegister[] registers = new SimpleRegister[] {new SimpleRegister(loWord), new SimpleRegister(hiWord)};
        return registers;
    }

    /**
     * Start addresses of the float pairs, which occupy registers 6–7, 8–9 and 10–11. That is why
     * the read asks for 12 registers from address 0.
     */
    private static final int GAS_REGISTER = 6;
    private static final int AIRFLOW_REGISTER = 8;
    private static final int DRUM_SPEED_REGISTER = 10;

    @Override
    public synchronized Map<String, Double> getValues() {
        // Unlike setValue, a read does not try to reconnect.
        if (!isReady()) {
            return Collections.emptyMap();
        }

        try {
            // ModbusTCPTransacion
            ModbusTCPTransaction transaction = new ModbusTCPTransaction(_connection);
            transaction.setRetries(1);

            // Create the request
            ModbusRequest request = new ReadMultipleRegistersRequest(0, 12);

            transaction.setRequest(request);

            // Parse response
            transaction.execute();
            ReadMultipleRegistersResponse response = (ReadMultipleRegistersResponse) transaction.getResponse();

            // get values
            Map<String, Double> values = new LinkedHashMap<>();
            // The three temperatures are stored even when they decode to NaN; only the control
            // values below are filtered.
            values.put("burnerTemperature", getDoubleWord(response, 0));
            values.put("exhaustTemperature", getDoubleWord(response, 2));
            values.put("beanTemperature", getDoubleWord(response, 4));

            // A NaN or infinite reading drops both keys. Each finite reading is published twice,
            // as the measured value and as its control key, so a control's current value mirrors
            // its register.
            Double gasValue = getDoubleWord(response, GAS_REGISTER);
            if (gasValue != null && Double.isFinite(gasValue)) {
                values.put("gas", gasValue);
                values.put("gasControl", gasValue);
            }

            Double airflowValue = getDoubleWord(response, AIRFLOW_REGISTER);
            if (airflowValue != null && Double.isFinite(airflowValue)) {
                values.put("airflow", airflowValue);
                values.put("airflowControl", airflowValue);
            }

            Double drumSpeedValue = getDoubleWord(response, DRUM_SPEED_REGISTER);
            if (drumSpeedValue != null && Double.isFinite(drumSpeedValue)) {
                values.put("drumSpeed", drumSpeedValue);
                values.put("drumSpeedControl", drumSpeedValue);
            }

            return values;
        } catch (Exception ex) {
            // Any failure, including a response of the wrong type, closes the connection and
            // notifies listeners so they see the source as not ready.
            _log.error("Error processing Modbus request", ex);
            _connection.close();
            fireStatusChanged();
            return Collections.emptyMap();
        }
    }

    @Override
    public Double getMinValue(String field) {
        // Only the three control fields have a range of 0 to 100; every other field returns null
        // for no bound.
        switch (field) {
            case "gasControl":
            case "airflowControl":
            case "drumSpeedControl":
                return 0.0;
            default:
                return null;
        }
    }

    @Override
    public Double getMaxValue(String field) {
        switch (field) {
            case "gasControl":
            case "airflowControl":
            case "drumSpeedControl":
                return 100.0;
            default:
                return null;
        }
    }

    @Override
    public synchronized void setValue(String field, Double value) {
        // The field is validated before any connection attempt, so an unsupported field throws
        // even while offline.
        if (!"gasControl".equals(field) && !"airflowControl".equals(field) && !"drumSpeedControl".equals(field)) {
            throw new IllegalArgumentException("Field not supported: " + field);
        }

        // Reconnects lazily. If connecting still fails, the write is dropped after logging, and
        // the caller gets no exception.
        if (!isReady()) {
            open();
            if (!isReady()) {
                _log.error("Failed to write gas value because connecting failed");
                return;
            }
        }

        try {
            _log.info("Writing gasControl value: " + value);

            int register;

            switch (field) {
                case "airflowControl":
                    register = AIRFLOW_REGISTER;
                    break;
                case "drumSpeedControl":
                    register = DRUM_SPEED_REGISTER;
                    break;
                // Only gasControl reaches the default branch, because of the check at the top.
                default:
                    register = GAS_REGISTER;
                    break;
            }

            // ModbusTCPTransacion
            ModbusTCPTransaction transaction = new ModbusTCPTransaction(_connection);
            transaction.setRetries(1);

            // Create the request
            Register[] newGasValue = getWords(value);
            WriteMultipleRegistersRequest request = new WriteMultipleRegistersRequest(register, newGasValue);

            // Parse response
            transaction.setRequest(request);
            transaction.execute();

            WriteMultipleRegistersResponse response = (WriteMultipleRegistersResponse) transaction.getResponse();

            // The PLC echoes the start address and the word count (2). A mismatch is raised here
            // but caught below, so it only reaches the log, and unlike a read failure it leaves
            // the connection open.
            if (response.getReference() != register || response.getWordCount() != newGasValue.length) {
                throw new IOException(String.format("Error writing %s value", field));
            }
        } catch (Exception ex) {
            _log.error("Error writing to PLC", ex);
        }
    }

    @Override
    public void close() throws IOException {
        _log.info("Close connection");
        _connection.close();
    }
}
