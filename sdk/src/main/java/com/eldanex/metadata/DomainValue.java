package com.eldanex.metadata;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import java.io.Serializable;

/**
 * One value of a lookup domain: the value stored, the text shown for it, and the period
 * (activeFrom, activeTo, as date strings; empty for unbounded) in which it may be chosen.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class DomainValue implements Serializable {

	private static final long serialVersionUID = 1L;

	private Object _fieldValue;
	private String _displayValue;
	private String _activeFrom;
	private String _activeTo;
	private String _description;

	public DomainValue() {
	}

	public DomainValue(Object fieldValue, String displayValue) {
		_fieldValue = fieldValue;
		_displayValue = displayValue;
	}

	public DomainValue(Object fieldValue, String displayValue, String activeFrom, String activeTo) {
		this(fieldValue, displayValue);
		_activeFrom = activeFrom;
		_activeTo = activeTo;
	}

	/** The value stored for an asset. */
	public Object getFieldValue() {
		return _fieldValue;
	}

	public void setFieldValue(Object fieldValue) {
		_fieldValue = fieldValue;
	}

	/** The text shown for the value. */
	public String getDisplayValue() {
		return _displayValue;
	}

	public void setDisplayValue(String displayValue) {
		_displayValue = displayValue;
	}

	/** First date the value may be chosen; empty or null for no start. */
	public String getActiveFrom() {
		return _activeFrom;
	}

	public void setActiveFrom(String activeFrom) {
		_activeFrom = activeFrom;
	}

	/** Last date the value may be chosen; empty or null for no end. */
	public String getActiveTo() {
		return _activeTo;
	}

	public void setActiveTo(String activeTo) {
		_activeTo = activeTo;
	}

	public String getDescription() {
		return _description;
	}

	public void setDescription(String description) {
		_description = description;
	}

	/** Two domain values are equal when they store the same value. */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof DomainValue)) {
			return false;
		}
		Object other = ((DomainValue) obj)._fieldValue;
		return _fieldValue == null ? other == null : _fieldValue.equals(other);
	}

	@Override
	public int hashCode() {
		return _fieldValue == null ? 0 : _fieldValue.hashCode();
	}

	@Override
	public String toString() {
		return _fieldValue + (_displayValue == null ? "" : " (" + _displayValue + ")");
	}
}
