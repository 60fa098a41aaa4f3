package com.eldanex.hightail;

/**
 * How far the upload of a file to a Hightail space is.
 */
public enum FileUploadStatus
{

	NOT_UPLOADED, IN_PROGRESS, UPLOADED, FAILED
}
