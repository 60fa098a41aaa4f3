/*
 * Holds an announcement as a serializable bean with a number id, a message text and two dates.
 * Each field has a plain getter and setter.
 */
package com.eldanex.system;

import java.io.Serializable;
import java.util.Date;

import com.eldanex.entity.TeamsNumberIdentifier;

/**
 * A system announcement: a message shown to users between a start and an end time.
 */
public class Announcement implements Serializable
{
	private static final long serialVersionUID = 1L;

	private TeamsNumberIdentifier id;
	private String message;
	/**
	 * Start and end time are independent fields. Nothing here checks that either one is set or
	 * that the end comes after the start.
	 */
	private Date startTime;
	private Date endTime;

	public TeamsNumberIdentifier getId()
	{
		return id;
	}

	public void setId(TeamsNumberIdentifier id)
	{
		this.id = id;
	}

	public String getMessage()
	{
		return message;
	}

	public void setMessage(String message)
	{
		this.message = message;
	}

	public Date getStartTime()
	{
		return startTime;
	}

	public void setStartTime(Date startTime)
	{
		this.startTime = startTime;
	}

	public Date getEndTime()
	{
		return endTime;
	}

	public void setEndTime(Date endTime)
	{
		this.endTime = endTime;
	}
}
