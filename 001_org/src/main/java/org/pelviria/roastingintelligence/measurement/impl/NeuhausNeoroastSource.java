/*
 * Polls a Modbus TCP controller for roaster readings and turns rising edges in two status bits
 * into automatic start and stop events. Each getValues call reads one block of 34 input registers,
 * scales selected registers into a name-to-value map, then compares the charge and discharge bits
 * with those kept from the previous poll. Those bit states persist between polls, so an event
 * needs a false reading followed by a true one. open must succeed before reads return data, and
 * close drops the connection and notifies status listeners.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.ghgande.j2mod.modbus.io.ModbusTCPTransaction;
import com.ghgande.j2mod.modbus.msg.ModbusRequest;
import com.ghgande.j2mod.modbus.msg.ReadInputRegistersRequest;
import com.ghgande.j2mod.modbus.msg.ReadInputRegistersResponse;
import com.ghgande.j2mod.modbus.net.TCPMasterConnection;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.listener.SettingsListener;
import org.pelviria.roastingintelligence.measurement.AutoStartSource;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.AutoStartListener;
import org.pelviria.roastingintelligence.model.Channel;

public class NeuhausNeoroastSource extends AbstractMeasurementSource implements AutoStartSource, SettingsListener {

    private static final Log _log = LogFactory.getLog(NeuhausNeoroastSource.class);

    private final TCPMasterConnection _connection;
    /**
     * Null until the first successful poll, so that poll only primes the state and never fires
     * autoStart, even if the bit is already set.
     */
    private Boolean _chargeBit;
    private Boolean _dischargeBit;
    private AutoStartListener _roastingStartListener;
    /**
     * Set only by settingsChanged, so auto-start stays off until preferences have been applied
     * once.
     */
    private boolean _autoStartEnabled = false;

    public NeuhausNeoroastSource(MeasurementSourceFactory factory, InetAddress ipAddress, int port) throws UnknownHostException {
        super(factory);
        this._connection = new TCPMasterConnection(ipAddress);
        this._connection.setPort(port);
        // j2mod timeouts are in milliseconds, so one poll blocks for a bounded time on a silent
        // controller.
        this._connection.setTimeout(300);
    }

    public NeuhausNeoroastSource(MeasurementSourceFactory factory, InetAddress ipAddress) throws UnknownHostException {
        // 502 is the standard Modbus TCP port.
        this(factory, ipAddress, 502);
    }

    @Override
    synchronized public void open() {
        try {
            this._connection.connect();
            // Listeners are notified only after connect returns; on failure the error is logged
            // and isReady stays false.
            fireStatusChanged();
        } catch (Exception ex) {
            _log.error("Error opening Modbus connection to Neuhaus Neotec PLC", ex);
        }
    }

    @Override
    public boolean isReady() {
        return this._connection.isConnected();
    }

    @Override
    public void configure(Collection<Channel> channels) {
    }

    @Override
    public Double getValue(String channelName) {
        return getValues().get(channelName);
    }

    Double getDoubleValue(int value) {
        // Registers carry tenths, e.g. a raw 2153 becomes 215.3.
        return value / 10.0;
    }

    @Override
    synchronized public Map<String, Double> getValues() {
        if (!isReady()) {
            return Collections.emptyMap();
        }

        Map<String, Double> values = new LinkedHashMap<String, Double>();

        try {
            final ModbusTCPTransaction transaction = new ModbusTCPTransaction(this._connection);
            transaction.setRetries(1);

            // Reads 34 registers starting at address 1; the indices below are relative to that
            // start, so index 33 is the last register fetched.
            ModbusRequest request = new ReadInputRegistersRequest(1, 34);
            request.setUnitID(1);
            transaction.setRequest(request);
            transaction.execute();
            ReadInputRegistersResponse response = (ReadInputRegistersResponse) transaction.getResponse();
            values.put("beanTemperature", getDoubleValue(response.getRegisterValue(1)));
            values.put("burnerTemperature", getDoubleValue(response.getRegisterValue(0)));
            // Fan speed is used raw, unlike the scaled temperatures and airflow.
            values.put("fanSpeed", (double) response.getRegisterValue(2));
            values.put("airflow", getDoubleValue(response.getRegisterValue(33)));

            int word = response.getRegisterValue(29);
            _log.debug("Auto start: " + Integer.toBinaryString(word));
            // Bit 8 of register index 29 is the charge flag, e.g. word 256 (binary 100000000)
            // yields true.
            boolean chargeBit = ((word >> 8) & 1) == 1;
            // Fires only on a rising edge: previous state known and false, current state true.
            if (this._autoStartEnabled && this._chargeBit != null && !this._chargeBit && chargeBit) {
                this._roastingStartListener.autoStart();
            }
            // Recorded even while auto-start is off, so enabling it later does not fire on a bit
            // that is already high.
            this._chargeBit = chargeBit;
            boolean dischargeBit = ((word >> 9) & 1) == 1;
            if (this._autoStartEnabled && this._dischargeBit != null && !this._dischargeBit && dischargeBit) {
                this._roastingStartListener.autoStop();
            }
            this._dischargeBit = dischargeBit;


        } catch (Exception ex) {
            _log.error("Error processing Modbus request to Neuhaus Neotec PLC", ex);
            // While still connected, whatever was put before the failure is returned, possibly
            // nothing; once disconnected the source closes itself, which notifies listeners, and
            // returns an empty map.
            if (!isReady()) {
                IOUtils.closeQuietly(this);
                return Collections.emptyMap();
            }
        }

        return values;
    }

    @Override
    synchronized public void close() throws IOException {
        this._connection.close();
        fireStatusChanged();
    }

    @Override
    public void settingsChanged(AppModel appModel) {
        this._autoStartEnabled = appModel.getPreferences().isAutoStartEnabled();
    }

    @Override
    public void addRoastingStartListener(AutoStartListener listener) {
        this._roastingStartListener = listener;
    }
}
