package org.pelviria.roastingintelligence.measurement;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * A setup parameter of a source factory. The value is always kept as text; the type tells the
 * dialog which control to show (Boolean, Integer, Double, or String with or without options).
 */
public class SourceParameter {

	private final String _name;
	private final Class<?> _type;
	private String _value;
	private String _displayName;
	private boolean _hidden = false;
	/**
	 * Null means free text. An empty array means a choice whose options are not known yet.
	 */
	private String[] _options;
	private final Map<String, String> _optionDisplayNames = new LinkedHashMap<String, String>();

	public SourceParameter(String name, Class<?> type, String value) {
		_name = name;
		_type = type;
		_value = value;
	}

	public String getName() {
		return _name;
	}

	public Class<?> getType() {
		return _type;
	}

	public String getValue() {
		return _value;
	}

	public void setValue(String value) {
		_value = value;
	}

	/**
	 * Null means the dialog shows the translated name.
	 */
	public String getDisplayName() {
		return _displayName;
	}

	public void setDisplayName(String displayName) {
		_displayName = displayName;
	}

	public boolean isHidden() {
		return _hidden;
	}

	public void setHidden(boolean hidden) {
		_hidden = hidden;
	}

	public String[] getOptions() {
		return _options;
	}

	public void setOptions(String[] options) {
		_options = options;
	}

	/**
	 * Null means the option is shown through the message bundle.
	 */
	public String getOptionDisplayName(String option) {
		return _optionDisplayNames.get(option);
	}

	public void setOptionDisplayName(String option, String displayName) {
		_optionDisplayNames.put(option, displayName);
	}

	/**
	 * Equal by name and value, so that edited parameters can be compared with those in use. The
	 * hash is the name's alone, as the value changes while the parameter sits in a set.
	 */
	@Override
	public boolean equals(Object o) {
		return o instanceof SourceParameter && _name.equals(((SourceParameter) o)._name)
				&& Objects.equals(_value, ((SourceParameter) o)._value);
	}

	@Override
	public int hashCode() {
		return _name.hashCode();
	}

	@Override
	public String toString() {
		return _name + "=" + _value;
	}
}
