package com.eldanex.server.log;

import java.util.Date;

/**
 * Base class for log messages: holds the action name that subclasses set in their constructors.
 */
public abstract class BaseLogMessage
{
	private String  action;
	
	/**
	 * Action getter.
	 * @return String action.
	 */
	public String getAction()
	{
		return action;
	}
	
	/**
	 * Action setter.
	 */
	protected void setAction(String newAction)
	{
		action = newAction;
	}
	
	/**
	 * Get the current time as the message timestamp.
	 * @return Date
	 */
	public Date getTimestamp()
	{
		// Returns the time of this call, not of construction, so two calls on the same message can
		// differ.
		return new Date();
	}
	
}
