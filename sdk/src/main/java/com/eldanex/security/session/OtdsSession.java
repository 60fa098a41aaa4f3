/*
 * Serializable holder for a single OTDS ticket string, which stays null until setTicket is called.
 */
package com.eldanex.security.session;

import java.io.Serializable;

/**
 * A ticket for an OTDS resource.
 */
public class OtdsSession implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String ticket;

	public OtdsSession()
	{
	}

	public String getTicket()
	{
		return ticket;
	}

	public void setTicket(String ticket)
	{
		this.ticket = ticket;
	}
}
