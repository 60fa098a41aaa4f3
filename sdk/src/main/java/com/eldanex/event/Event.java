package com.eldanex.event;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import com.eldanex.common.NameValue;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.event.utils.EventUtils;
import com.eldanex.user.UserIdentifier;

/**
 * A TEAMS event: what happened (event id, context type, component), to which object, by which
 * user, when, with a message and a list of data items (kept in the event log as XML content).
 */
public class Event implements Serializable
{
	private static final long serialVersionUID = 1L;

	private EventConstants.EventContextType context;
	private int componentId;
	private TeamsIdentifier eventId;
	private NameValue[] data;
	private String xmlContent;
	private String objectId;
	private String objectName;
	private String objectType;
	private UserIdentifier userId;
	private String message;
	private String description;
	private Date time;
	private String hostname;
	private long sequence;

	public Event()
	{
	}

	public Event(EventConstants.EventContextType context, int componentId, TeamsIdentifier eventId)
	{
		this.context = context;
		this.componentId = componentId;
		this.eventId = eventId;
	}

	public Event(EventConstants.EventContextType context, int componentId, TeamsIdentifier eventId, NameValue[] data)
	{
		this(context, componentId, eventId);
		setData(data);
	}

	public EventConstants.EventContextType getContext()
	{
		return context;
	}

	public void setContext(EventConstants.EventContextType context)
	{
		this.context = context;
	}

	public int getComponentId()
	{
		return componentId;
	}

	public void setComponentId(int componentId)
	{
		this.componentId = componentId;
	}

	public TeamsIdentifier getEventId()
	{
		return eventId;
	}

	public void setEventId(TeamsIdentifier eventId)
	{
		this.eventId = eventId;
	}

	/**
	 * @return the data items; read from the XML content when the event was loaded from the log
	 */
	public NameValue[] getData()
	{
		if (data == null && xmlContent != null)
		{
			data = EventUtils.extractAttributesFromEventXmlContent(xmlContent);
		}
		return data;
	}

	public void setData(NameValue[] data)
	{
		this.data = data;
		this.xmlContent = null;
	}

	public void setData(List<NameValue> data)
	{
		setData(data == null ? null : data.toArray(new NameValue[data.size()]));
	}

	/**
	 * @return the data items as XML (the form kept in the event log)
	 */
	public String getXmlContent()
	{
		if (xmlContent == null && data != null)
		{
			xmlContent = EventUtils.createXmlContent(data);
		}
		return xmlContent;
	}

	public void setXmlContent(String xmlContent)
	{
		this.xmlContent = xmlContent;
		this.data = null;
	}

	/**
	 * Sets the id, name and type of the object the event is about.
	 */
	public void setObjectData(String objectId, String objectName, String objectType)
	{
		this.objectId = objectId;
		this.objectName = objectName;
		this.objectType = objectType;
	}

	public String getObjectId()
	{
		return objectId;
	}

	public void setObjectId(String objectId)
	{
		this.objectId = objectId;
	}

	public String getObjectName()
	{
		return objectName;
	}

	public void setObjectName(String objectName)
	{
		this.objectName = objectName;
	}

	public String getObjectType()
	{
		return objectType;
	}

	public void setObjectType(String objectType)
	{
		this.objectType = objectType;
	}

	public UserIdentifier getUserId()
	{
		return userId;
	}

	public void setUserId(UserIdentifier userId)
	{
		this.userId = userId;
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

	public Date getTime()
	{
		return time;
	}

	public void setTime(Date time)
	{
		this.time = time;
	}

	public String getHostname()
	{
		return hostname;
	}

	public void setHostname(String hostname)
	{
		this.hostname = hostname;
	}

	/**
	 * @return the event's sequence number in the event log (0 until logged)
	 */
	public long getSequence()
	{
		return sequence;
	}

	public void setSequence(long sequence)
	{
		this.sequence = sequence;
	}

	@Override
	public String toString()
	{
		return "Event[id=" + eventId + ", context=" + context + ", component=" + componentId + ", object=" + objectType
			+ ":" + objectId + " (" + objectName + "), user=" + userId + ", message=" + message + "]";
	}
}
