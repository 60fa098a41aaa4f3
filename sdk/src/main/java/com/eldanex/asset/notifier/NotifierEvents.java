package com.eldanex.asset.notifier;

import java.io.Serializable;

/**
 * One event a notifier is told of, with the URL parameters added to the notification for it.
 */
public class NotifierEvents implements Serializable
{
	private static final long serialVersionUID = 1L;

	private NotifierEventMapping notifierEvents;
	private String urlParams;

	public NotifierEventMapping getNotifierEvents()
	{
		return notifierEvents;
	}

	public void setNotifierEvents(NotifierEventMapping notifierEvents)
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
