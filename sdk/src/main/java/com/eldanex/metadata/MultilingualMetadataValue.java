/*
 * Pairs a locale id with the string value of a multilingual field in that locale. JAXB binds the
 * fields directly, and the no-argument constructor allows it to be built field by field. There is
 * no equals, so MetadataValue.addMultilingualValue matches entries by comparing locale ids.
 */
package com.eldanex.metadata;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import java.io.Serializable;

/**
 * The value of a multilingual metadata field in one locale.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class MultilingualMetadataValue implements Serializable {

	private static final long serialVersionUID = 1L;

	private String _localeId;
	private String _value;

	public MultilingualMetadataValue() {
	}

	public MultilingualMetadataValue(String localeId, String value) {
		_localeId = localeId;
		_value = value;
	}

	/** Id of the locale (e.g. en_US). */
	public String getLocaleId() {
		return _localeId;
	}

	public void setLocaleId(String localeId) {
		_localeId = localeId;
	}

	public String getValue() {
		return _value;
	}

	public void setValue(String value) {
		_value = value;
	}

	@Override
	public String toString() {
		// Renders as locale=value, e.g. en_US=Red, and a null part prints as null.
		return _localeId + "=" + _value;
	}
}
