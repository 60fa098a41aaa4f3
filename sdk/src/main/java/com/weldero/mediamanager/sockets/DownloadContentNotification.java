package com.weldero.mediamanager.sockets;

import java.io.Serializable;

/**
 * Web socket notification of the downloads category.
 */
public class DownloadContentNotification extends Notification {

	private static final long serialVersionUID = 1L;

	public DownloadContentNotification() {
		setCategory(CATEGORY.DOWNLOADS);
	}

	public enum TYPE {
		DOWNLOAD_CONTENT_READY
	}
}
