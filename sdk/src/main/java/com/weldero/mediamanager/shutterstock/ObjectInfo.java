/*
 * Carries three strings about an object: its id, its type and an info text. It is a serializable
 * holder with plain get/set pairs, and all three fields start null.
 */
package com.weldero.mediamanager.shutterstock;

import java.io.Serializable;

/**
 * ObjectInfo value type of the mediamanager.shutterstock area, carried between the server and its clients.
 */
public class ObjectInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String objectId;
	private String objectType;
	/**
	 * This is a String field, not a nested ObjectInfo, even though it shares the class's name.
	 */
	private String objectInfo;

	public String getObjectId() {
		return objectId;
	}

	public void setObjectId(String objectId) {
		this.objectId = objectId;
	}

	public String getObjectType() {
		return objectType;
	}

	public void setObjectType(String objectType) {
		this.objectType = objectType;
	}

	public String getObjectInfo() {
		return objectInfo;
	}

	public void setObjectInfo(String objectInfo) {
		this.objectInfo = objectInfo;
	}


}
