package org.pelviria.roastingintelligence.measurement;

import java.util.Collection;

/**
 * A choice parameter whose options are looked up on demand, for example the serial ports present.
 */
public abstract class RefreshableSourceParameter extends SourceParameter {

	public RefreshableSourceParameter(String name, Class<?> type, String value) {
		super(name, type, value);
	}

	/**
	 * Returns the current options. The given parameters hold the values entered so far, so that
	 * the lookup can depend on them.
	 */
	public abstract String[] refresh(Collection<SourceParameter> parameters);
}
