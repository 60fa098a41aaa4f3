/*
 * A Notification whose constructor fixes the category at REVIEWS; TYPE names the started and
 * completed events of a sync.
 */
package com.weldero.mediamanager.sockets;

import java.io.Serializable;

/**
 * Web socket notification of the reviews category.
 */
public class ReviewJobSyncNotification extends Notification {

	private static final long serialVersionUID = 1L;

	public ReviewJobSyncNotification() {
		setCategory(CATEGORY.REVIEWS);
	}

	public enum TYPE {
		HIGHTAIL_SYNC_COMPLETED, HIGHTAIL_SYNC_STARTED
	}
}
