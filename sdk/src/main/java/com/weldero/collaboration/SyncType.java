package com.weldero.collaboration;

/**
 * Constants of SyncType in the collaboration area.
 */
public enum SyncType {

	DOWNLOAD, UPLOAD;
}
