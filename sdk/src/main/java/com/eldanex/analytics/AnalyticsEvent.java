package com.eldanex.analytics;

import java.io.Serializable;
import java.util.Date;

import com.eldanex.entity.TeamsIdentifier;

/**
 * An event reported to analytics: its id, whether it is enabled and the date it was seeded from.
 */
public class AnalyticsEvent implements Serializable
{
	private static final long serialVersionUID = 1L;

	private TeamsIdentifier eventId;
	private boolean enabled;
	private Date seedDate;

	public AnalyticsEvent()
	{
	}

	/** The id of the event (the event ids of com.eldanex.event, as the event listeners match them). */
	public TeamsIdentifier getEventId()
	{
		return eventId;
	}

	public void setEventId(TeamsIdentifier eventId)
	{
		this.eventId = eventId;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	public Date getSeedDate()
	{
		return seedDate;
	}

	public void setSeedDate(Date seedDate)
	{
		this.seedDate = seedDate;
	}
}
