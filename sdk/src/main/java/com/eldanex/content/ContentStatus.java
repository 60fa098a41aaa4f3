package com.eldanex.content;

import java.io.Serializable;

/**
 * The content status of com.eldanex.content (the members its callers use).
 */
public class ContentStatus implements Serializable
{
	private static final long serialVersionUID = 1L;

	private boolean contentAvailable;

	public boolean isContentAvailable()
	{
		return contentAvailable;
	}

	public void setContentAvailable(boolean contentAvailable)
	{
		this.contentAvailable = contentAvailable;
	}

}
