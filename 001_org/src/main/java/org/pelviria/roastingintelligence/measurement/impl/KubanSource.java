/*
 * Reads roast measurements from a data block of an S7 PLC and writes the gas and airflow control
 * set points back into the same block. getValues reads the first 24 bytes in one request and
 * decodes five 4-byte floats at fixed offsets. Gas and airflow are each reported twice, under the
 * measure name and under the matching control field. setValue writes one float, reads it back and
 * compares, trying up to three times. The connection, _client and handleError come from
 * AbstractSiemensS7Source, and setValue calls open itself when not connected.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import java.net.InetAddress;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import com.sourceforge.snap7.moka7.S7;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.measurement.MeasurementReaderWriter;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;

/**
 * MeasurementSource that reads from and writes to a Siemens S7 PLC.
 * 
 */
public class KubanSource extends AbstractSiemensS7Source implements MeasurementReaderWriter {
	private static final Log _log = LogFactory.getLog(KubanSource.class);

	/**
	 * The rack slot handed to the superclass together with the address.
	 */
	private static final int SLOT = 1;

	// DB 92
	private static final int DB = 92;
	// Offsets of the 4 byte float values within the DB
	private static final int BEAN_TEMPERATURE_OFFSET = 0;
	private static final int EXHAUST_TEMPERATURE_OFFSET = 4;
	private static final int DRUM_SPEED_OFFSET = 10;
	private static final int AIRFLOW_OFFSET = 16;
	private static final int GAS_OFFSET = 20;

	/**
	 * Empty until configure runs. configure replaces the whole set, and getConfiguredChannels
	 * reports it. The names do not filter what getValues returns.
	 */
	private Set<String> _channelNames = Collections.emptySet();

	public KubanSource(MeasurementSourceFactory factory, InetAddress ipAddress) {
		super(factory, ipAddress, SLOT);
	}

	@Override
	public void configure(Collection<Channel> channels) {
		_channelNames = new LinkedHashSet<String>();
		for (Channel channel : channels) {
			_channelNames.add(channel.getName());
		}
	}

	@Override
	public synchronized Map<String, Double> getValues() {
		if (!isReady()) {
			return Collections.emptyMap();
		}

		Map<String, Double> values = new HashMap<String, Double>();
		try {
			// 24 bytes cover every offset used, since the last float starts at 20 and ends at byte
			// 23.
			int size = 24;
			byte[] buffer = new byte[size];
			synchronized (this) {
				int error = _client.ReadArea(S7.S7AreaDB, DB, 0, buffer.length, buffer);
				handleError(error, buffer);
			}

			float beanTemperature = S7.GetFloatAt(buffer, BEAN_TEMPERATURE_OFFSET);
			values.put("beanTemperature", Double.valueOf(beanTemperature));

			float exhaustTemperature = S7.GetFloatAt(buffer, EXHAUST_TEMPERATURE_OFFSET);
			values.put("exhaustTemperature", Double.valueOf(exhaustTemperature));

			float drumSpeed = S7.GetFloatAt(buffer, DRUM_SPEED_OFFSET);
			values.put("drumSpeed", Double.valueOf(drumSpeed));

			float airflow = S7.GetFloatAt(buffer, AIRFLOW_OFFSET);
			values.put("airflow", Double.valueOf(airflow));
			// The control entries carry the same values as the measures, so a reader sees the set
			// point that is currently stored.
			values.put("airflowControl", Double.valueOf(airflow));

			float gas = S7.GetFloatAt(buffer, GAS_OFFSET);
			values.put("gas", Double.valueOf(gas));
			values.put("gasControl", Double.valueOf(gas));
		} catch (Exception ex) {
			_log.error("Error reading from PLC DB " + DB, ex);
		}

		return values;
	}

	@Override
	public void setValue(String field, Double value) {
		// Only the two control fields are accepted. Any other field throws before a connection is
		// attempted.
		if (!"gasControl".equals(field) && !"airflowControl".equals(field)) {
			throw new IllegalArgumentException("Field not supported!");
		}
		// Makes one reconnection attempt. If that fails, the write is skipped without an
		// exception, and only the log shows it.
		if (!isReady()) {
			open();
			if (!isReady()) {
				_log.error("Failed to write gas value because connecting failed");
				return;
			}
		}

		try {
			int size = 4;
			byte[] buffer = new byte[size];
			// The float is encoded at position 0 of a 4-byte buffer and then written at the
			// field's offset in the block. This is the same offset getValues decodes, so the new
			// set point appears in the next poll.
			S7.SetFloatAt(buffer, 0, value.floatValue());
			int offset = "gasControl".equals(field) ? GAS_OFFSET : AIRFLOW_OFFSET;
			boolean writeSuccessful = false;
			// Writes and reads back up to three times, stopping at the first attempt whose
			// read-back matches.
			for (int i = 0; !writeSuccessful && i < 3; i++) {
				int error;
				synchronized (this) {
					error = _client.WriteArea(S7.S7AreaDB, DB, offset, buffer.length, buffer);
				}
				handleError(error, buffer);

				byte[] readBuffer = new byte[size];
				synchronized (this) {
					error = _client.ReadArea(S7.S7AreaDB, DB, offset, buffer.length, readBuffer);
				}
				handleError(error, buffer);
				float readValue = S7.GetFloatAt(readBuffer, 0);
				// The comparison is made after converting the value to float. A request of 42.1 is
				// therefore compared as 42.1f, which matches an unchanged read-back exactly.
				writeSuccessful = value.floatValue() == readValue;
				if (!writeSuccessful) {
					_log.warn("Failed attempts to write gas control value: " + (i + 1));
					// The error is logged only after the third mismatch; earlier attempts log a
					// warning.
					if (i == 2) {
						_log.error("Could not write gas control value: " + value.floatValue());
					}
				}
			}
		} catch (Exception ex) {
			// Exceptions are logged, not rethrown, so the caller cannot tell whether the write
			// took effect.
			_log.error("Error writing to PLC", ex);
		}
	}

	@Override
	public Double getMinValue(String field) {
		if ("gasControl".equals(field) || "airflowControl".equals(field)) {
			// Both control fields accept a range from 0.0 to 100.0. Any other field returns null
			// here and from getMaxValue.
			return Double.valueOf(0.0d);
		} else {
			return null;
		}
	}

	@Override
	public Double getMaxValue(String field) {
		if ("gasControl".equals(field) || "airflowControl".equals(field)) {
			return Double.valueOf(100.0d);
		} else {
			return null;
		}
	}

	@Override
	public Set<String> getConfiguredChannels() {
		return _channelNames;
	}

}
