/*
 * Polls a Modbus UDP controller for bean and environmental temperature and fan speed, and derives
 * automatic start and stop events from two status bits. Each getValues call runs two transactions
 * on one transaction object: three input registers for the readings, then a single status register
 * whose bits are compared with those stored from the previous poll. An event fires only when a bit
 * that was seen false on an earlier poll is now true. Connection state drives isReady, and open
 * and close notify status listeners.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.ghgande.j2mod.modbus.io.ModbusUDPTransaction;
import com.ghgande.j2mod.modbus.msg.ModbusRequest;
import com.ghgande.j2mod.modbus.msg.ReadInputRegistersRequest;
import com.ghgande.j2mod.modbus.msg.ReadInputRegistersResponse;
import com.ghgande.j2mod.modbus.net.UDPMasterConnection;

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

public class NeuhausNeotecSource extends AbstractMeasurementSource implements AutoStartSource, SettingsListener {

    private static final Log _log = LogFactory.getLog(NeuhausNeotecSource.class);

    private final UDPMasterConnection _connection;
    /**
     * Null before the first successful poll, so that poll only records the bit and cannot trigger
     * autoStart.
     */
    private Boolean _chargeBit;
    private Boolean _dischargeBit;
    private AutoStartListener _roastingStartListener;
    /**
     * Changed only through settingsChanged; false until preferences are applied.
     */
    private boolean _autoStartEnabled = false;

    public NeuhausNeotecSource(MeasurementSourceFactory factory, InetAddress ipAddress) throws UnknownHostException {
        super(factory);
        this._connection = new UDPMasterConnection(ipAddress);
        // Timeout in milliseconds for each UDP exchange; no port is set here, so the connection's
        // default is used.
        this._connection.setTimeout(300);
    }

    @Override
    synchronized public void open() {
        try {
            this._connection.connect();
            // Listeners hear of the change only after a successful connect; failures are just
            // logged.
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
        // Runs both transactions per call, so reading channels one by one repeats the whole poll.
        return getValues().get(channelName);
    }

    Double getDoubleValue(int value) {
        // Raw register values are tenths, e.g. 873 becomes 87.3.
        return value / 10.0;
    }

    @Override
    synchronized public Map<String, Double> getValues() {
        if (!isReady()) {
            return Collections.emptyMap();
        }

        Map<String, Double> values = new LinkedHashMap<String, Double>();

        try {
            final ModbusUDPTransaction transaction = new ModbusUDPTransaction(this._connection);
            transaction.setRetries(1);

            // Three registers from address 1; response indices 0 to 2 map to environmental
            // temperature, bean temperature and fan speed.
            ModbusRequest request = new ReadInputRegistersRequest(1, 3);
            request.setUnitID(1);
            transaction.setRequest(request);
            transaction.execute();
            ReadInputRegistersResponse response = (ReadInputRegistersResponse) transaction.getResponse();
            values.put("beanTemperature", getDoubleValue(response.getRegisterValue(1)));
            values.put("environmentalTemperature", getDoubleValue(response.getRegisterValue(0)));
            // Here fan speed is scaled by ten as well, unlike the TCP variant.
            values.put("fanSpeed", getDoubleValue(response.getRegisterValue(2)));

            // The status word is fetched by a second request on the same transaction, so it is
            // read only if the first request succeeded.
            request = new ReadInputRegistersRequest(30, 1);
            request.setUnitID(1);
            transaction.setRequest(request);
            transaction.execute();
            response = (ReadInputRegistersResponse) transaction.getResponse();
            int word = response.getRegisterValue(0);
            // Logged at info level on every poll.
            _log.info("Auto start: " + Integer.toBinaryString(word));
            // Bit 0 is the charge flag and bit 2 the discharge flag, e.g. word 5 (binary 101) sets
            // both.
            boolean chargeBit = ((word >> 0) & 1) == 1;
            if (this._autoStartEnabled && this._chargeBit != null && !this._chargeBit && chargeBit) {
                this._roastingStartListener.autoStart();
            }
            // Stored regardless of the auto-start setting, so switching it on later does not fire
            // for an already-high bit.
            this._chargeBit = chargeBit;
            boolean dischargeBit = ((word >> 2) & 1) == 1;
            if (this._autoStartEnabled && this._dischargeBit != null && !this._dischargeBit && dischargeBit) {
                this._roastingStartListener.autoStop();
            }
            this._dischargeBit = dischargeBit;


        } catch (Exception ex) {
            _log.error("Error processing Modbus request to Neuhaus Neotec PLC", ex);
            // If still connected, the partly filled map is returned; if the link dropped, the
            // source closes itself, notifying listeners, and yields an empty map.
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
