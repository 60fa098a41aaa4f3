/*
 * A mutable bean returned by the EventService status and workflow queries; its total lets a caller
 * tell whether more pages follow the one it holds.
 */
package com.eldanex.event;

import java.io.Serializable;
import java.util.List;

/**
 * One page of events together with the total number of events that match the request.
 */
public class StatusEventResult implements Serializable
{
	private static final long serialVersionUID = 1L;

	private List<Event> events;
	private int totalNumberOfEvents;

	public StatusEventResult()
	{
	}

	/**
	 * Takes the list as given, not a copy; the total counts every match, so it can exceed the
	 * list's size.
	 */
	public StatusEventResult(List<Event> events, int totalNumberOfEvents)
	{
		this.events = events;
		this.totalNumberOfEvents = totalNumberOfEvents;
	}

	public List<Event> getEvents()
	{
		return events;
	}

	public void setEvents(List<Event> events)
	{
		this.events = events;
	}

	public int getTotalNumberOfEvents()
	{
		return totalNumberOfEvents;
	}

	public void setTotalNumberOfEvents(int totalNumberOfEvents)
	{
		this.totalNumberOfEvents = totalNumberOfEvents;
	}
}
