/*
 * Describes one event notifier: the events it is told of, the URL and URL parameters its
 * notifications use, the user name and password for that URL, and its identifier. Each accessor
 * reads or writes one field directly, with no checks or copies.
 */
package com.eldanex.asset.notifier;

import com.eldanex.entity.TeamsIdentifier;

import java.io.Serializable;
import java.util.Set;

/**
 * The asset event notifier of com.eldanex.asset.notifier (the members its callers use).
 */
public class AssetEventNotifier implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Null until set; each element pairs an event mapping with that event's own URL parameters.
	 */
	private Set<NotifierEvents> notifierEvents;
	private String notificationUrl;
	/**
	 * Separate from the per-event urlParams inside notifierEvents; both are stored side by side.
	 */
	private String notificationUrlParams;
	private String userName;
	private String password;
	private TeamsIdentifier notifierId;

	public Set<NotifierEvents> getNotifierEvents()
	{
		return notifierEvents;
	}

	public void setNotifierEvents(Set<NotifierEvents> notifierEvents)
	{
		this.notifierEvents = notifierEvents;
	}

	public String getNotificationUrl()
	{
		return notificationUrl;
	}

	public void setNotificationUrl(String notificationUrl)
	{
		this.notificationUrl = notificationUrl;
	}

	public String getNotificationUrlParams()
	{
		return notificationUrlParams;
	}

	public void setNotificationUrlParams(String notificationUrlParams)
	{
		this.notificationUrlParams = notificationUrlParams;
	}

	public String getUserName()
	{
		return userName;
	}

	public void setUserName(String userName)
	{
		this.userName = userName;
	}

	public String getPassword()
	{
		return password;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

	public TeamsIdentifier getNotifierId()
	{
		return notifierId;
	}

	public void setNotifierId(TeamsIdentifier notifierId)
	{
		this.notifierId = notifierId;
	}

}
