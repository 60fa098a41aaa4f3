package com.weldero.otds;

import java.io.Serializable;

/**
 * A ticket OTDS issued for a user: the encoded ticket and the user id it names.
 */
public class OtdsTicket implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String encoded;
	private String userId;

	public OtdsTicket()
	{
	}

	public String getEncoded()
	{
		return encoded;
	}

	public void setEncoded(String encoded)
	{
		this.encoded = encoded;
	}

	/**
	 * @return the id (name@partition) of the user the ticket was issued to
	 * @throws InvalidTicketException when the ticket names no user
	 */
	public String getUserId() throws InvalidTicketException
	{
		if (userId == null || userId.trim().isEmpty())
		{
			throw new InvalidTicketException("The OTDS ticket names no user");
		}
		return userId;
	}

	public void setUserId(String userId)
	{
		this.userId = userId;
	}
}
