package com.weldero.mediamanager.sockets;

import java.io.Serializable;

/**
 * Web socket notification of the activities category.
 */
public class ActivityNotification extends Notification {

	private static final long serialVersionUID = 1L;

	public ActivityNotification() {
		setCategory(CATEGORY.ACTIVITIES);
	}

	public enum TYPE {
		ACTIVITY_COMPLETED, ACTIVITY_STARTED
	}
}
