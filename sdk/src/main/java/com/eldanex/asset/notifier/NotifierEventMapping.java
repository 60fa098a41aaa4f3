/*
 * A mutable serializable pair of notifier id and event id, compared by value.
 */
package com.eldanex.asset.notifier;

import java.io.Serializable;
import java.util.Objects;

import com.eldanex.entity.TeamsIdentifier;

/**
 * That a notifier is told of an event: the notifier id and the event id (the key of the mapping).
 */
public class NotifierEventMapping implements Serializable
{
	private static final long serialVersionUID = 1L;

	private TeamsIdentifier notifierId;
	private TeamsIdentifier eventId;

	public NotifierEventMapping()
	{
	}

	public TeamsIdentifier getNotifierId()
	{
		return notifierId;
	}

	public void setNotifierId(TeamsIdentifier notifierId)
	{
		this.notifierId = notifierId;
	}

	public TeamsIdentifier getEventId()
	{
		return eventId;
	}

	public void setEventId(TeamsIdentifier eventId)
	{
		this.eventId = eventId;
	}

	@Override
	public boolean equals(Object obj)
	{
		// Null and objects of other types give false; subclasses pass the instanceof test.
		if (!(obj instanceof NotifierEventMapping))
		{
			return false;
		}
		NotifierEventMapping other = (NotifierEventMapping) obj;
		// Objects.equals makes the comparison null-safe, so two mappings with both ids null are
		// equal.
		return Objects.equals(notifierId, other.notifierId) && Objects.equals(eventId, other.eventId);
	}

	@Override
	public int hashCode()
	{
		// Built from the same two fields as equals, so equal mappings hash alike. Changing an id
		// while the mapping sits in a hashed collection breaks its lookup.
		return Objects.hash(notifierId, eventId);
	}
}
