/*
 * Describes an event pushed to users as an abstract serializable bean: its event type, message,
 * the id and name of the object it concerns, extra string data and a category from a fixed set.
 * All properties start as null and are only read and written through plain getters and setters.
 */
package com.weldero.mediamanager.sockets;

import java.io.Serializable;
import java.util.Map;

/**
 * An event pushed to users over web sockets: its category, event type, message and the object it is about.
 */
public abstract class Notification implements Serializable {

	private static final long serialVersionUID = 1L;

	public enum CATEGORY {
		ACTIVITIES, ASSIGNMENTS, DOWNLOADS, FOLDERS, REVIEWS
	}

	private String eventType;
	private String message;
	private String objectId;
	private String objectName;
	/**
	 * The setter keeps the caller's map instance and the getter returns that same instance, so
	 * later changes to the map show up in the notification.
	 */
	private Map<String,String> data;
	private Notification.CATEGORY category;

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

	public Map<String,String> getData() {
		return data;
	}

	public void setData(Map<String,String> data) {
		this.data = data;
	}

	public Notification.CATEGORY getCategory() {
		return category;
	}

	public void setCategory(Notification.CATEGORY category) {
		this.category = category;
	}


}
