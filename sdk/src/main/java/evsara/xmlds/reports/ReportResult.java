/*
 * Serializable record of one event with nine String fields: event, context and component ids, host
 * name, time, user id and three message parts. Formatter.format in this package takes an array of
 * these and returns its formatted output. Each field starts null and setters store values without
 * checks.
 */
package evsara.xmlds.reports;

import java.io.Serializable;

/**
 * One logged event as a report shows it.
 */
public class ReportResult implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String eventId;
	private String contextId;
	private String componentId;
	private String hostName;
	/**
	 * Time is kept as text, with no parsing or format check here.
	 */
	private String time;
	private String userId;
	/**
	 * The three message parts are kept separate; nothing here joins them, so any combining is left
	 * to whoever reads the record.
	 */
	private String eventContextMsg;
	private String staticEventMsg;
	private String dynamicMsg;

	public String getEventId()
	{
		return eventId;
	}

	public void setEventId(String eventId)
	{
		this.eventId = eventId;
	}

	public String getContextId()
	{
		return contextId;
	}

	public void setContextId(String contextId)
	{
		this.contextId = contextId;
	}

	public String getComponentId()
	{
		return componentId;
	}

	public void setComponentId(String componentId)
	{
		this.componentId = componentId;
	}

	public String getHostName()
	{
		return hostName;
	}

	public void setHostName(String hostName)
	{
		this.hostName = hostName;
	}

	public String getTime()
	{
		return time;
	}

	public void setTime(String time)
	{
		this.time = time;
	}

	public String getUserId()
	{
		return userId;
	}

	public void setUserId(String userId)
	{
		this.userId = userId;
	}

	public String getEventContextMsg()
	{
		return eventContextMsg;
	}

	public void setEventContextMsg(String eventContextMsg)
	{
		this.eventContextMsg = eventContextMsg;
	}

	public String getStaticEventMsg()
	{
		return staticEventMsg;
	}

	public void setStaticEventMsg(String staticEventMsg)
	{
		this.staticEventMsg = staticEventMsg;
	}

	public String getDynamicMsg()
	{
		return dynamicMsg;
	}

	public void setDynamicMsg(String dynamicMsg)
	{
		this.dynamicMsg = dynamicMsg;
	}
}
