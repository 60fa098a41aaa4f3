package com.eldanex.metadata.admin;

import java.io.Serializable;

/**
 * A row of a lookup table: the stored value (id), its displayed value and description.
 */
public class LookupValue implements Serializable {

	private static final long serialVersionUID = 1L;

	private String _id;
	private String _value;
	private String _description;

	public LookupValue() {
	}

	public String getId() {
		return _id;
	}

	public void setId(String id) {
		_id = id;
	}

	public String getValue() {
		return _value;
	}

	public void setValue(String value) {
		_value = value;
	}

	public String getDescription() {
		return _description;
	}

	public void setDescription(String description) {
		_description = description;
	}

}
