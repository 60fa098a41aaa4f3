/*
 * Serializable pairing of a file extension with a mime type name, used by ContentService's
 * file-extension create, update and lookup calls; both fields stay null until set.
 */
package com.eldanex.content;

import java.io.Serializable;

/**
 * The file extension of com.eldanex.content (the members its callers use).
 */
public class FileExtension implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String mimeType;
	private String extension;

	public String getMimeType()
	{
		return mimeType;
	}

	public void setMimeType(String mimeType)
	{
		this.mimeType = mimeType;
	}

	public String getExtension()
	{
		return extension;
	}

	public void setExtension(String extension)
	{
		this.extension = extension;
	}

}
