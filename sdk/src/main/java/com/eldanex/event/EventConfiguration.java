package com.eldanex.event;

import java.io.Serializable;

import com.eldanex.entity.TeamsIdentifier;

/**
 * The configuration of one event id: its default message and description, whether it goes to the
 * server's own listeners (internal) and to API listeners (external), and where the legacy event log
 * keeps it (logging destination 2 = database, in the table named by the table destination:
 * STATUS_LOGS, WORKFLOW_LOGS or TRANSFORMATION_LOG), and an optional file it is also logged into.
 */
public class EventConfiguration implements Serializable
{
	private static final long serialVersionUID = 1L;

	private TeamsIdentifier eventId;
	private String message;
	private String description;
	private boolean enabledInternal = true;
	private boolean enabledExternal;
	private int legacyLoggingDest;
	private String legacyTableDest;
	private String fileDestination;

	public EventConfiguration()
	{
	}

	public TeamsIdentifier getEventId()
	{
		return eventId;
	}

	public void setEventId(TeamsIdentifier eventId)
	{
		this.eventId = eventId;
	}

	public String getMessage()
	{
		return message;
	}

	public void setMessage(String message)
	{
		this.message = message;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public boolean isEnabledInternal()
	{
		return enabledInternal;
	}

	public void setEnabledInternal(boolean enabledInternal)
	{
		this.enabledInternal = enabledInternal;
	}

	public boolean isEnabledExternal()
	{
		return enabledExternal;
	}

	public void setEnabledExternal(boolean enabledExternal)
	{
		this.enabledExternal = enabledExternal;
	}

	public int getLegacyLoggingDest()
	{
		return legacyLoggingDest;
	}

	public void setLegacyLoggingDest(int legacyLoggingDest)
	{
		this.legacyLoggingDest = legacyLoggingDest;
	}

	public String getLegacyTableDest()
	{
		return legacyTableDest;
	}

	public void setLegacyTableDest(String legacyTableDest)
	{
		this.legacyTableDest = legacyTableDest;
	}

	/**
	 * @return the path of the file that the event is also logged into (null: no file logging)
	 */
	public String getFileDestination()
	{
		return fileDestination;
	}

	public void setFileDestination(String fileDestination)
	{
		this.fileDestination = fileDestination;
	}

	@Override
	public String toString()
	{
		return "EventConfiguration[eventId=" + (eventId == null ? null : eventId.asString()) + ", internal=" + enabledInternal
				+ ", external=" + enabledExternal + ", loggingDest=" + legacyLoggingDest + ", tableDest=" + legacyTableDest
				+ ", message=" + message + "]";
	}
}
