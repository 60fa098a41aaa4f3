package com.eldanex.metadata.admin;

import java.io.Serializable;

/**
 * A metadata data type (CHAR, NUMBER, DATE, ...) offered in the metadata editor.
 */
public class MetadataDatatype implements Serializable {

	private static final long serialVersionUID = 1L;

	private String _name;

	public MetadataDatatype() {
	}

	public String getName() {
		return _name;
	}

	public void setName(String name) {
		_name = name;
	}

}
