package com.eldanex.security;

import java.io.Serializable;

/**
 * What is known of a logged-in session.
 */
public class SessionInfo implements Serializable
{
	private static final long serialVersionUID = 1L;

	public SessionInfo()
	{
	}
}
