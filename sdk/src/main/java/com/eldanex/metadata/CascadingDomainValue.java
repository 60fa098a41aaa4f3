package com.eldanex.metadata;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import java.io.Serializable;
import java.util.Map;
import java.util.TreeMap;

/**
 * A value of a cascading domain: the value stored for the field, and the domain value chosen at each
 * level (element sequence) of the cascade.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class CascadingDomainValue implements Serializable {

	private static final long serialVersionUID = 1L;

	private Object _fieldValue;
	private Map<Integer, DomainValue> _elementValues = new TreeMap<Integer, DomainValue>();

	public CascadingDomainValue() {
	}

	/** The value stored for an asset. */
	public Object getFieldValue() {
		return _fieldValue;
	}

	public void setFieldValue(Object fieldValue) {
		_fieldValue = fieldValue;
	}

	/** The domain value chosen at each level, by element sequence. */
	public Map<Integer, DomainValue> getElementValues() {
		return _elementValues;
	}

	public void setElementValues(Map<Integer, DomainValue> elementValues) {
		_elementValues = elementValues;
	}

	/** Two cascading values are equal when they store the same value. */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof CascadingDomainValue)) {
			return false;
		}
		Object other = ((CascadingDomainValue) obj)._fieldValue;
		return _fieldValue == null ? other == null : _fieldValue.equals(other);
	}

	@Override
	public int hashCode() {
		return _fieldValue == null ? 0 : _fieldValue.hashCode();
	}

	@Override
	public String toString() {
		return String.valueOf(_fieldValue) + _elementValues;
	}
}
