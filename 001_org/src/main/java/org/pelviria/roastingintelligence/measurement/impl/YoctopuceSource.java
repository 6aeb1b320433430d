/*
 * Reads thermocouple temperatures from Yoctopuce USB modules and matches each configured channel
 * to a detected temperature function. configure stores channel copies keyed by index. open
 * registers the device callbacks and the USB hub, starts a background thread that refreshes the
 * device list, and builds the channel-name-to-sensor map that isReady and getValues rely on. close
 * stops that thread by clearing the field its loop checks.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.yoctopuce.YoctoAPI.YAPI;
import com.yoctopuce.YoctoAPI.YAPI_Exception;
import com.yoctopuce.YoctoAPI.YModule;
import com.yoctopuce.YoctoAPI.YTemperature;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;

public class YoctopuceSource extends AbstractMeasurementSource implements Runnable,
		YAPI.DeviceRemovalCallback, YAPI.DeviceArrivalCallback {

	private static final Log _log = LogFactory.getLog(YoctopuceSource.class);

	private final Map<String, YTemperature> sensors = new HashMap<String, YTemperature>();
	private final Map<Integer, Channel> _channels = new LinkedHashMap<Integer, Channel>();

	private volatile Thread deviceUpdateThread;

	public YoctopuceSource(MeasurementSourceFactory factory) {
		super(factory);
	}

	@Override
	public void configure(Collection<Channel> channels) {
		_channels.clear();
		for (Channel channel : channels) {
			_log.info("Configuring " + channel.toString());
			// Keyed by index, so a later channel with the same index replaces the earlier one.
			_channels.put(channel.getIndex(), channel.clone());
		}
	}

	@Override
	public void open() {
		try {
			YAPI.RegisterDeviceArrivalCallback(this);
			YAPI.RegisterDeviceRemovalCallback(this);
			YAPI.RegisterHub("usb");
			// Only one update thread runs at a time; after close clears the field, the next open
			// starts a new one.
			if (deviceUpdateThread == null) {
				deviceUpdateThread = new Thread(this);
				deviceUpdateThread.setName("YoctopuceDeviceUpdater");
				deviceUpdateThread.setDaemon(true);
				deviceUpdateThread.start();
			}

			YTemperature sensor = YTemperature.FirstTemperature();
			while (sensor != null) {
				_log.info("Sensor detected: " + sensor
						+ (StringUtils.isNotBlank(sensor.getLogicalName()) ? "/" + sensor.getLogicalName() : ""));
				for (Channel channel : getChannels().values()) {
					// Matches by function id: a channel with index 0 maps to the function id
					// temperature1.
					if (sensor.getFunctionId().equals("temperature" + (channel.getIndex() + 1))) {
						sensors.put(channel.getName(), sensor);
						break;
					}
				}
				// try sensor name
				for (Channel channel : getChannels().values()) {
					// The logical-name match runs second, so it replaces any function-id match
					// already stored under the same channel name.
					if (channel.getName().equals(sensor.getLogicalName())) {
						sensors.put(channel.getName(), sensor);
						break;
					}
				}
				sensor = sensor.nextTemperature();
			}
			for (Channel channel : _channels.values()) {
				if (sensors.containsKey(channel.getName())) {
					sensor = sensors.get(channel.getName());
					// Only online sensors get the probe type from their channel; offline sensors
					// keep their current type.
					if (sensor.isOnline()) {
						sensor.setSensorType(AbstractYoctopuceSource.getYoctoSensorType(channel
								.getProbeType()));
					}
				}
			}

			fireStatusChanged();
		} catch (Exception e) {
			_log.error("Error detecting sensors", e);
		}
	}

	@Override
	public boolean isReady() {
		// True once any mapped sensor is online; with no mapped sensors it is false.
		for (YTemperature sensor : sensors.values()) {
			if (sensor.isOnline()) {
				return true;
			}
		}
		return false;
	}

	protected Map<Integer, Channel> getChannels() {
		return _channels;
	}

	@Override
	public Double getValue(String measure) {
		return getValues().get(measure);
	}

	@Override
	public Map<String, Double> getValues() {
		if (!isReady()) {
			return Collections.emptyMap();
		}
		try {
			YAPI.HandleEvents();

			Map<String, Double> values = new LinkedHashMap<String, Double>();
			for (Channel channel : getChannels().values()) {
				// Inactive channels and channels without a matched sensor are left out of the map
				// rather than reported as null.
				if (!channel.isActive()) {
					continue;
				}

				YTemperature sensor = sensors.get(channel.getName());
				if (sensor != null) {
					values.put(channel.getName(), sensor.getCurrentValue());
				} else {
					_log.warn("Yoctopuce sensor not found for " + channel.getName());
				}
			}
			return values;
		} catch (Exception ex) {
			_log.error("Error reading from Yoctopuce sensor", ex);
			return Collections.emptyMap();
		}
	}

	@Override
	public void close() throws IOException {
		// Clearing the field makes run's loop condition false, so the thread exits after its
		// current sleep of up to 5 seconds.
		deviceUpdateThread = null;
		fireStatusChanged();
	}

	public void run() {
		while (deviceUpdateThread == Thread.currentThread()) {
			try {
				YAPI.UpdateDeviceList();
				Thread.sleep(5000);
			} catch (Exception ex) {
				_log.error("Error updating device list", ex);
			}
		}
	}

	@Override
	public void yDeviceArrival(final YModule module) {
		try {
			_log.info("Attached " + module.getFriendlyName());
		} catch (YAPI_Exception ex) {
			_log.error("Error on device arrival", ex);
		}
		// The status event fires even when the module name cannot be read.
		fireStatusChanged();
	}

	@Override
	public void yDeviceRemoval(final YModule module) {
		try {
			_log.info("Detached " + module.getFriendlyName());
		} catch (YAPI_Exception ex) {
			_log.error("Error on device removal", ex);
		}
		fireStatusChanged();
	}

}
