package com.eldanex.asset.notifier;

import java.io.Serializable;

/**
 * The notifier events of com.eldanex.asset.notifier (the members its callers use).
 */
public class NotifierEvents implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String notifierEvents;
	private String urlParams;

	public String getNotifierEvents()
	{
		return notifierEvents;
	}

	public void setNotifierEvents(String notifierEvents)
	{
		this.notifierEvents = notifierEvents;
	}

	public String getUrlParams()
	{
		return urlParams;
	}

	public void setUrlParams(String urlParams)
	{
		this.urlParams = urlParams;
	}

}
