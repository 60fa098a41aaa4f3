package com.eldanex.event;

import java.io.Serializable;
import java.util.Date;

import com.eldanex.entity.TeamsIdentifier;

/**
 * One audited activity on an asset or folder: the event, when it happened, who did it, its
 * description and its data (the event's XML content).
 */
public class AuditAssetActivity implements Serializable
{
	private static final long serialVersionUID = 1L;

	private TeamsIdentifier eventId;
	private Date date_time;
	private String username;
	private String eventContextDesc;
	private String app_msgXML;

	public TeamsIdentifier getEventId()
	{
		return eventId;
	}

	public void setEventId(TeamsIdentifier eventId)
	{
		this.eventId = eventId;
	}

	public Date getDate_time()
	{
		return date_time;
	}

	public void setDate_time(Date date_time)
	{
		this.date_time = date_time;
	}

	public String getUsername()
	{
		return username;
	}

	public void setUsername(String username)
	{
		this.username = username;
	}

	public String getEventContextDesc()
	{
		return eventContextDesc;
	}

	public void setEventContextDesc(String eventContextDesc)
	{
		this.eventContextDesc = eventContextDesc;
	}

	public String getApp_msgXML()
	{
		return app_msgXML;
	}

	public void setApp_msgXML(String app_msgXML)
	{
		this.app_msgXML = app_msgXML;
	}
}
