package com.eldanex.security;

import java.io.Serializable;
import java.util.Date;

/**
 * What is known of a logged-in session.
 */
public class SessionInfo implements Serializable
{
	private static final long serialVersionUID = 1L;

	private long sessionId;
	private String clientMachineAddress;
	private Date timeLoggedOn;
	private Date timePinged;
	private boolean webClient;

	public SessionInfo()
	{
	}

	public SessionInfo(long sessionId, String clientMachineAddress, Date timeLoggedOn, Date timePinged, boolean webClient)
	{
		this.sessionId = sessionId;
		this.clientMachineAddress = clientMachineAddress;
		this.timeLoggedOn = timeLoggedOn;
		this.timePinged = timePinged;
		this.webClient = webClient;
	}

	/** The session's id. */
	public long getSessionId()
	{
		return sessionId;
	}

	/** The address of the machine the session was opened from. */
	public String getClientMachineAddress()
	{
		return clientMachineAddress;
	}

	/** When the user logged on. */
	public Date getTimeLoggedOn()
	{
		return timeLoggedOn;
	}

	/** When the session last pinged the server. */
	public Date getTimePinged()
	{
		return timePinged;
	}

	/** True for a web client's session. */
	public boolean isWebClient()
	{
		return webClient;
	}
}
