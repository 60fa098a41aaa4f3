package com.eldanex.metadata.admin;

import java.io.Serializable;

/**
 * An edit type (editor kind) offered for metadata fields in the metadata editor.
 */
public class MetadataEdittype implements Serializable {

	private static final long serialVersionUID = 1L;

	private String _name;

	public MetadataEdittype() {
	}

	public String getName() {
		return _name;
	}

	public void setName(String name) {
		_name = name;
	}

}
