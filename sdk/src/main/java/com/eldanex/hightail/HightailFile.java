package com.eldanex.hightail;

import java.io.Serializable;

/**
 * A file in a Hightail space: its file and version ids.
 */
public class HightailFile implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String fileId;
	private String versionId;
	private FileUploadStatus fileUploadStatus;

	public String getFileId()
	{
		return fileId;
	}

	public void setFileId(String fileId)
	{
		this.fileId = fileId;
	}

	public String getVersionId()
	{
		return versionId;
	}

	public void setVersionId(String versionId)
	{
		this.versionId = versionId;
	}

	/** Whether the file's upload to Hightail is pending, done or failed. */
	public FileUploadStatus getFileUploadStatus()
	{
		return fileUploadStatus;
	}

	public void setFileUploadStatus(FileUploadStatus fileUploadStatus)
	{
		this.fileUploadStatus = fileUploadStatus;
	}
}
