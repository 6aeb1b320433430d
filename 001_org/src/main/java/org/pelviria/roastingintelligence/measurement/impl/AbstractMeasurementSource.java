package org.pelviria.roastingintelligence.measurement.impl;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.pelviria.roastingintelligence.measurement.MeasurementListener;
import org.pelviria.roastingintelligence.measurement.MeasurementReaderWriter;
import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;

/**
 * Keeps the factory and the listeners of a source. Subclasses do the device work.
 */
public abstract class AbstractMeasurementSource implements MeasurementSource {

	private final MeasurementSourceFactory _factory;
	private final Set<MeasurementListener> _listeners = new CopyOnWriteArraySet<MeasurementListener>();

	public AbstractMeasurementSource(MeasurementSourceFactory factory) {
		_factory = factory;
	}

	@Override
	public MeasurementSourceFactory getFactory() {
		return _factory;
	}

	@Override
	public void addMeasurementListener(MeasurementListener listener) {
		_listeners.add(listener);
	}

	protected void fireStatusChanged() {
		for (MeasurementListener listener : _listeners) {
			listener.statusChanged(this);
		}
	}

	/**
	 * NaN and infinite values are never valid. For a control channel of a writable source the
	 * value must also lie within the field's limits, where the source has any (writers have
	 * limits only for the channels they control).
	 */
	@Override
	public boolean isValid(String channelName, double value) {
		if (Double.isNaN(value) || Double.isInfinite(value)) {
			return false;
		}
		if (this instanceof MeasurementReaderWriter && new Channel(channelName).isControlChannel()) {
			MeasurementReaderWriter readerWriter = (MeasurementReaderWriter) this;
			Double min = readerWriter.getMinValue(channelName);
			Double max = readerWriter.getMaxValue(channelName);
			if ((min != null && value < min) || (max != null && value > max)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName();
	}
}
