package com.eldanex.content;

import java.io.Serializable;

/**
 * The mime types of com.eldanex.content (the members its callers use).
 */
public class MimeTypes implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String mimeTypes;

	public String getMimeTypes()
	{
		return mimeTypes;
	}

	public void setMimeTypes(String mimeTypes)
	{
		this.mimeTypes = mimeTypes;
	}

	// TODO callers also use: method getMimeTypeByName(String)
}
