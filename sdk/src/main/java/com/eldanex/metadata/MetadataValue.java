package com.eldanex.metadata;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The value of a metadata field (or of one row of a table field): a String, Number, Date,
 * DomainValue or CascadingDomainValue, with its values per locale for multilingual fields.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlSeeAlso({ DomainValue.class, CascadingDomainValue.class })
public class MetadataValue implements Serializable {

	private static final long serialVersionUID = 1L;

	private Object _value;
	private boolean _locked;
	private List<MultilingualMetadataValue> _multilingualValues;

	/** An empty (null) value. */
	public MetadataValue() {
	}

	/** A value holding the object (String, Number, Date, DomainValue, CascadingDomainValue); null gives an empty value. */
	public MetadataValue(Object value) {
		_value = value;
	}

	/** The object held; null for an empty value. */
	public Object getValue() {
		return _value;
	}

	public void setValue(Object value) {
		_value = value;
	}

	/** True when the value holds nothing. */
	public boolean isNullValue() {
		return _value == null;
	}

	/**
	 * The value as a string: the stored value of a domain value (not its display value), the
	 * string form of anything else; null for an empty value.
	 */
	public String getStringValue() {
		Object v = plainValue();
		return v == null ? null : v.toString();
	}

	/** The value as an int: a number's int value or a string parsed; 0 for an empty value. */
	public int getIntValue() {
		Object v = plainValue();
		if (v == null) {
			return 0;
		}
		return v instanceof Number ? ((Number) v).intValue() : Integer.parseInt(v.toString().trim());
	}

	public void setIntValue(int value) {
		_value = Integer.valueOf(value);
	}

	/** The value as a long: a number's long value or a string parsed; 0 for an empty value. */
	public long getLongValue() {
		Object v = plainValue();
		if (v == null) {
			return 0L;
		}
		return v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString().trim());
	}

	/** The value as a float: a number's float value or a string parsed; 0 for an empty value. */
	public float getFloatValue() {
		Object v = plainValue();
		if (v == null) {
			return 0f;
		}
		return v instanceof Number ? ((Number) v).floatValue() : Float.parseFloat(v.toString().trim());
	}

	/** The stored value, taken out of a domain or cascading domain value. */
	private Object plainValue() {
		if (_value instanceof DomainValue) {
			return ((DomainValue) _value).getFieldValue();
		}
		if (_value instanceof CascadingDomainValue) {
			return ((CascadingDomainValue) _value).getFieldValue();
		}
		return _value;
	}

	/** True when the value is a domain (lookup) value. */
	public boolean isDomainValue() {
		return _value instanceof DomainValue;
	}

	/** The domain value held; null when the value is not one. */
	public DomainValue getDomainValue() {
		return _value instanceof DomainValue ? (DomainValue) _value : null;
	}

	/** True when the value is a cascading domain value. */
	public boolean isCascadingDomainValue() {
		return _value instanceof CascadingDomainValue;
	}

	/** The cascading domain value held; null when the value is not one. */
	public CascadingDomainValue getCascadingDomainValue() {
		return _value instanceof CascadingDomainValue ? (CascadingDomainValue) _value : null;
	}

	/** True when the value is locked against editing. */
	public boolean isLocked() {
		return _locked;
	}

	public void setIsLocked(boolean locked) {
		_locked = locked;
	}

	/** The values per locale of a multilingual field; null when there are none. */
	public List<MultilingualMetadataValue> getMultilingualValues() {
		return _multilingualValues;
	}

	public void setMultilingualValues(List<MultilingualMetadataValue> multilingualValues) {
		_multilingualValues = multilingualValues;
	}

	/** Adds the value for one locale, replacing an earlier value for the same locale. */
	public void addMultilingualValue(MultilingualMetadataValue value) {
		if (_multilingualValues == null) {
			_multilingualValues = new ArrayList<MultilingualMetadataValue>();
		}
		for (int i = 0; i < _multilingualValues.size(); i++) {
			String localeId = _multilingualValues.get(i).getLocaleId();
			if (localeId != null && localeId.equals(value.getLocaleId())) {
				_multilingualValues.set(i, value);
				return;
			}
		}
		_multilingualValues.add(value);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof MetadataValue)) {
			return false;
		}
		Object other = ((MetadataValue) obj)._value;
		return _value == null ? other == null : _value.equals(other);
	}

	@Override
	public int hashCode() {
		return _value == null ? 0 : _value.hashCode();
	}

	@Override
	public String toString() {
		return String.valueOf(_value);
	}
}
