/*
 * A Notification whose constructor fixes the category at FOLDERS, with the single TYPE value
 * FOLDER_CONTENTS_UPDATED.
 */
package com.weldero.mediamanager.sockets;

import java.io.Serializable;

/**
 * Web socket notification of the folders category.
 */
public class FolderNotification extends Notification {

	private static final long serialVersionUID = 1L;

	public FolderNotification() {
		setCategory(CATEGORY.FOLDERS);
	}

	public enum TYPE {
		FOLDER_CONTENTS_UPDATED
	}

	/**
	 * These four fields repeat Notification's private ones, and the accessors below override the
	 * base accessors. Values set on a folder notification therefore live here, and the base copies
	 * stay null.
	 */
	private String eventType;
	private String message;
	private String objectId;
	private String objectName;

	public String getEventType() {
		return eventType;
	}

	public void setEventType(String eventType) {
		this.eventType = eventType;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getObjectId() {
		return objectId;
	}

	public void setObjectId(String objectId) {
		this.objectId = objectId;
	}

	public String getObjectName() {
		return objectName;
	}

	public void setObjectName(String objectName) {
		this.objectName = objectName;
	}


}
