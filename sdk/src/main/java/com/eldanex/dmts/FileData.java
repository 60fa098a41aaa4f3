package com.eldanex.dmts;

import java.io.Serializable;

/**
 * A file handed to the media transformation service (DMTS): its name and where the service downloads it from.
 */
public class FileData implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String filename;
	private String downloadUrl;

	public FileData()
	{
	}

	public String getFilename()
	{
		return filename;
	}

	public void setFilename(String filename)
	{
		this.filename = filename;
	}

	public String getDownloadUrl()
	{
		return downloadUrl;
	}

	public void setDownloadUrl(String downloadUrl)
	{
		this.downloadUrl = downloadUrl;
	}
}
