package com.eldanex.metadata.admin;

import java.io.Serializable;

/**
 * An object type (ASSET, FOLDER, ...) a metadata model may describe.
 */
public class ModelObjectType implements Serializable {

	private static final long serialVersionUID = 1L;

	private String _objectType;

	public ModelObjectType() {
	}

	public String getObjectType() {
		return _objectType;
	}

	public void setObjectType(String objectType) {
		_objectType = objectType;
	}

}
