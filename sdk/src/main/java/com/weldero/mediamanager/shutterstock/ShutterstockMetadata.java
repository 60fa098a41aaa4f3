package com.weldero.mediamanager.shutterstock;

import java.io.Serializable;
import java.util.List;

/**
 * ShutterstockMetadata value type of the mediamanager.shutterstock area, carried between the server and its clients.
 */
public class ShutterstockMetadata implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<ShutterstockField> fields;

	public List<ShutterstockField> getFields() {
		return fields;
	}

	public void setFields(List<ShutterstockField> fields) {
		this.fields = fields;
	}


}
