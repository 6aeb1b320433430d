package org.pelviria.roastingintelligence.measurement;

import java.io.Closeable;
import java.util.Collection;
import java.util.Map;

import org.pelviria.roastingintelligence.model.Channel;

/**
 * One connection to a device. The hub configures it with the channels of its factory, a monitor
 * opens it, polls getValues and closes it again.
 */
public interface MeasurementSource extends Closeable {

	public MeasurementSourceFactory getFactory();

	public void addMeasurementListener(MeasurementListener listener);

	public void open();

	public boolean isReady();

	public void configure(Collection<Channel> channels);

	public Double getValue(String channelName);

	/**
	 * Current values keyed by channel name. Channels without a reading are left out.
	 */
	public Map<String, Double> getValues();

	/**
	 * Whether a value read for the named channel may be taken as a measurement.
	 */
	public boolean isValid(String channelName, double value);
}
