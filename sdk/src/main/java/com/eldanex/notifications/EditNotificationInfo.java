/*
 * Carries the data an editor of one notification works with, as a serializable bean: the name and
 * description as plain strings, plus the lists of message types and locales the notification can
 * be edited in.
 */
package com.eldanex.notifications;

import java.io.Serializable;
import java.util.List;

/**
 * What the editor of a notification needs: its name, description, message types and locales.
 */
public class EditNotificationInfo implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String name;
	private String description;
	private List<OtmmNotificationType> types;
	private List<String> locales;

	public EditNotificationInfo()
	{
	}

	/**
	 * Keeps the list references it is given rather than copies, so later changes to those lists
	 * show through the getters.
	 */
	public EditNotificationInfo(String name, String description, List<OtmmNotificationType> types, List<String> locales)
	{
		this.name = name;
		this.description = description;
		this.types = types;
		this.locales = locales;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public List<OtmmNotificationType> getTypes()
	{
		return types;
	}

	public void setTypes(List<OtmmNotificationType> types)
	{
		this.types = types;
	}

	public List<String> getLocales()
	{
		return locales;
	}

	public void setLocales(List<String> locales)
	{
		this.locales = locales;
	}
}
