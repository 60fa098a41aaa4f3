package com.eldanex.dmts;

import java.io.Serializable;

/**
 * A file a DMTS operation produced, by its download address.
 */
public class Rendition implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String href;

	public Rendition()
	{
	}

	public String getHref()
	{
		return href;
	}

	public void setHref(String href)
	{
		this.href = href;
	}
}
