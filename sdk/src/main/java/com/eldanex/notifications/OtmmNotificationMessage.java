/*
 * Bean for one notification's text in one message type and locale. It carries the notification's
 * id, name and description alongside, so a single object describes a whole row. For subject,
 * title, content and footer it keeps a default and a custom value side by side. The class holds no
 * rule for which value of a pair is used, so that choice lies with its callers.
 */
package com.eldanex.notifications;

import com.eldanex.entity.TeamsIdentifier;
import java.io.Serializable;

/**
 * The text of a notification in one message type and locale: the defaults and the customised parts.
 */
public class OtmmNotificationMessage implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Together with type and locale, this forms the same triple that NotificationMessageIdentifier
	 * and retrieveNotificationMessage use to pick a message.
	 */
	private TeamsIdentifier notificationId;
	private String notificationName;
	private String notificationDescription;
	private TeamsIdentifier type;
	/**
	 * The readable name of the message type whose identifier is held in type.
	 */
	private String typeName;
	private String locale;
	/**
	 * The sender has a single value here, with no custom counterpart in this class.
	 */
	private String from;
	private String subject;
	/**
	 * Each custom value sits next to its default. deleteCustomNotificationMessage takes a separate
	 * flag for each custom part it acts on.
	 */
	private String customSubject;
	private String title;
	private String customTitle;
	private String content;
	private String customContent;
	private String footer;
	private String customFooter;

	public TeamsIdentifier getNotificationId()
	{
		return notificationId;
	}

	public void setNotificationId(TeamsIdentifier notificationId)
	{
		this.notificationId = notificationId;
	}

	public String getNotificationName()
	{
		return notificationName;
	}

	public void setNotificationName(String notificationName)
	{
		this.notificationName = notificationName;
	}

	public String getNotificationDescription()
	{
		return notificationDescription;
	}

	public void setNotificationDescription(String notificationDescription)
	{
		this.notificationDescription = notificationDescription;
	}

	public TeamsIdentifier getType()
	{
		return type;
	}

	public void setType(TeamsIdentifier type)
	{
		this.type = type;
	}

	public String getTypeName()
	{
		return typeName;
	}

	public void setTypeName(String typeName)
	{
		this.typeName = typeName;
	}

	public String getLocale()
	{
		return locale;
	}

	public void setLocale(String locale)
	{
		this.locale = locale;
	}

	public String getFrom()
	{
		return from;
	}

	public void setFrom(String from)
	{
		this.from = from;
	}

	public String getSubject()
	{
		return subject;
	}

	public void setSubject(String subject)
	{
		this.subject = subject;
	}

	public String getCustomSubject()
	{
		return customSubject;
	}

	public void setCustomSubject(String customSubject)
	{
		this.customSubject = customSubject;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public String getCustomTitle()
	{
		return customTitle;
	}

	public void setCustomTitle(String customTitle)
	{
		this.customTitle = customTitle;
	}

	public String getContent()
	{
		return content;
	}

	public void setContent(String content)
	{
		this.content = content;
	}

	public String getCustomContent()
	{
		return customContent;
	}

	public void setCustomContent(String customContent)
	{
		this.customContent = customContent;
	}

	public String getFooter()
	{
		return footer;
	}

	public void setFooter(String footer)
	{
		this.footer = footer;
	}

	public String getCustomFooter()
	{
		return customFooter;
	}

	public void setCustomFooter(String customFooter)
	{
		this.customFooter = customFooter;
	}
}
