/*
 * Keys a notification message by notification id, message type and locale. Its equals and hashCode
 * let the key be used in hash-based collections. The two identifiers compare through equalsId, and
 * the locale compares as an exact, case-sensitive string.
 */
package com.eldanex.notifications;

import com.eldanex.entity.TeamsIdentifier;
import java.io.Serializable;

/**
 * Identifies a notification message by notification, message type and locale.
 */
public class NotificationMessageIdentifier implements Serializable
{
	private static final long serialVersionUID = 1L;

	private TeamsIdentifier notificationId;
	private TeamsIdentifier type;
	private String locale;

	public NotificationMessageIdentifier()
	{
	}

	public NotificationMessageIdentifier(TeamsIdentifier notificationId, TeamsIdentifier type, String locale)
	{
		this.notificationId = notificationId;
		this.type = type;
		this.locale = locale;
	}

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof NotificationMessageIdentifier))
		{
			return false;
		}
		NotificationMessageIdentifier other = (NotificationMessageIdentifier) o;
		return same(notificationId, other.notificationId) && same(type, other.type)
			&& (locale == null ? other.locale == null : locale.equals(other.locale));
	}

	private static boolean same(TeamsIdentifier a, TeamsIdentifier b)
	{
		// Null matches only null; otherwise the comparison is left to equalsId.
		return a == null ? b == null : a.equalsId(b);
	}

	@Override
	public int hashCode()
	{
		// Hashes the string forms of the ids, so ids that equalsId treats as equal must give the
		// same asString value for lookups to work. Each null part adds 0: with all three parts
		// null the hash is 0, and with only the locale set it is the locale's own hash. Int
		// overflow just wraps.
		int h = notificationId == null || notificationId.asString() == null ? 0 : notificationId.asString().hashCode();
		h = h * 31 + (type == null || type.asString() == null ? 0 : type.asString().hashCode());
		return h * 31 + (locale == null ? 0 : locale.hashCode());
	}

	public TeamsIdentifier getNotificationId()
	{
		return notificationId;
	}

	public void setNotificationId(TeamsIdentifier notificationId)
	{
		this.notificationId = notificationId;
	}

	public TeamsIdentifier getType()
	{
		return type;
	}

	public void setType(TeamsIdentifier type)
	{
		this.type = type;
	}

	public String getLocale()
	{
		return locale;
	}

	public void setLocale(String locale)
	{
		this.locale = locale;
	}
}
