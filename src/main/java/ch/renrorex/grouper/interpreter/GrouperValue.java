package ch.renrorex.grouper.interpreter;

import java.io.Serializable;
import java.time.LocalDate;
import java.util.List;

/**
 * A value of node logic: a string (or code), a number, a date, a boolean or a list. At most one
 * field is set; a value with none set is missing (each constructor takes null for that).
 */
public class GrouperValue implements Serializable {

	private static final long serialVersionUID = 1L;

	public final String strValue;
	public final Number numValue;
	public final LocalDate dateValue;
	public final Boolean boolValue;
	/** Code objects, strings (dynamic lists) or GrouperValues (attribute values) */
	public final List<?> listValue;

	private GrouperValue(String strValue, Number numValue, LocalDate dateValue, Boolean boolValue, List<?> listValue) {
		this.strValue = strValue;
		this.numValue = numValue;
		this.dateValue = dateValue;
		this.boolValue = boolValue;
		this.listValue = listValue;
	}

	public GrouperValue(String value) {
		this(value, null, null, null, null);
	}

	public GrouperValue(Number value) {
		this(null, value, null, null, null);
	}

	public GrouperValue(LocalDate value) {
		this(null, null, value, null, null);
	}

	public GrouperValue(Boolean value) {
		this(null, null, null, value, null);
	}

	public GrouperValue(List<?> value) {
		this(null, null, null, null, value);
	}

	/**
	 * @return true when no value is set
	 */
	public boolean isMissing() {
		return strValue == null && numValue == null && dateValue == null && boolValue == null && listValue == null;
	}

	/**
	 * @return the truth of this value as a condition: true for a true boolean and a non-empty list
	 */
	public boolean isTrue() {
		return Boolean.TRUE.equals(boolValue) || (listValue != null && !listValue.isEmpty());
	}
}
