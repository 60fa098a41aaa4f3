package com.eldanex.metadata;

import java.io.Serializable;

/**
 * A locale multilingual metadata is kept in: its code (e.g. en_US), language, and whether it is the default and in use.
 */
public class MetadataLocale implements Serializable {

	private static final long serialVersionUID = 1L;

	private String _code;
	private String _language;
	private boolean _default;
	private boolean _inUse;

	public MetadataLocale() {
	}

	public String getCode() {
		return _code;
	}

	public void setCode(String code) {
		_code = code;
	}

	public String getLanguage() {
		return _language;
	}

	public void setLanguage(String language) {
		_language = language;
	}

	/** True for the locale of the values kept in the main metadata tables. */
	public boolean isDefault() {
		return _default;
	}

	public void setDefault(boolean isDefault) {
		_default = isDefault;
	}

	/** True when metadata values are kept in this locale. */
	public boolean isInUse() {
		return _inUse;
	}

	public void setInUse(boolean inUse) {
		_inUse = inUse;
	}

}
