package com.weldero.collaboration;

/**
 * Constants of FileUploadStatus in the collaboration area.
 */
public enum FileUploadStatus {

	UPLOADED;
}
