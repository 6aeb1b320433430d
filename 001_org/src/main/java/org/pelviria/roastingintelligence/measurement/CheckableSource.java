package org.pelviria.roastingintelligence.measurement;

import java.util.Set;

import org.pelviria.roastingintelligence.model.Channel;

/**
 * A source that can check whether the connected device fits the configured channels.
 */
public interface CheckableSource {

	/**
	 * Returns null if the device fits, otherwise a message for the user.
	 */
	public String checkVersion(Set<Channel> channels);
}
