package org.pelviria.roastingintelligence.measurement.impl;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.RoastingModel;
import org.pelviria.roastingintelligence.listener.RoastingListener;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.Curve;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.util.NanoTime;

/**
 * Replays the curves of a recorded roast. Before a roast starts it gives the first values of the
 * recording. When a roast starts the replay runs from the beginning, and past the end of a curve
 * its last value is held. Stopping or aborting the roast rewinds the replay.
 */
public class DemoSourceImpl extends AbstractMeasurementSource implements RoastingListener {
	private static final Log _log = LogFactory.getLog(DemoSourceImpl.class);

	private final Roast _roast;
	private final Set<String> _channelNames = new LinkedHashSet<String>();
	private volatile boolean _open = false;
	/**
	 * Clock time at the start of the running roast, null while no roast runs.
	 */
	private volatile Long _start;

	public DemoSourceImpl(DemoSourceFactory factory, Roast roast) {
		super(factory);
		_roast = roast;
	}

	@Override
	public void open() {
		_log.info("Open demo replay");
		_open = true;
		fireStatusChanged();
	}

	@Override
	public boolean isReady() {
		return _open;
	}

	@Override
	public synchronized void configure(Collection<Channel> channels) {
		_channelNames.clear();
		for (Channel channel : channels) {
			_channelNames.add(channel.getName());
		}
	}

	@Override
	public Double getValue(String channelName) {
		return getValues().get(channelName);
	}

	/**
	 * Position in the recording in milliseconds after its start.
	 */
	private long getReplayTime() {
		Long start = _start;
		if (start == null) {
			return 0L;
		}
		// With time lapse the clock itself runs faster (DemoTimeEmitter), and so does the replay.
		return NanoTime.currentTimeMillis() - start;
	}

	@Override
	public synchronized Map<String, Double> getValues() {
		if (!isReady()) {
			return Collections.emptyMap();
		}
		long time = getReplayTime();
		Map<String, Double> values = new LinkedHashMap<String, Double>();
		for (String channelName : _channelNames) {
			Curve curve = _roast.getCurves().get(channelName);
			if (curve == null) {
				continue;
			}
			// last recorded value at or before the replay time
			SortedMap<Long, Double> head = curve.headMap(time + 1);
			if (!head.isEmpty()) {
				values.put(channelName, curve.get(head.lastKey()));
			}
		}
		return values;
	}

	@Override
	public void close() throws IOException {
		_open = false;
		fireStatusChanged();
	}

	@Override
	public void roastingStarted(RoastingModel roastingModel) {
		_start = NanoTime.currentTimeMillis();
	}

	@Override
	public void roastingForced(RoastingModel roastingModel) {
	}

	@Override
	public void roastingAborted(RoastingModel roastingModel) {
		_start = null;
	}

	@Override
	public void roastingStopped(RoastingModel roastingModel) {
		_start = null;
	}

	@Override
	public void roastingFinalized(RoastingModel roastingModel) {
	}
}
