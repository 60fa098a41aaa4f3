/*
 * Fixed message texts for login and logout events; SessionlessFailedLoginEvent sets the
 * failed-login text as its event message.
 */
package com.eldanex.server.event;

/**
 * Event-specific server-side constants.
 *
 */
public class ServerEventConstants  
{
	public static final String LOGIN_SUCCESSFUL_EVENT_MESSAGE = "Successful login.";
	public static final String LOGIN_FAILED_EVENT_MESSAGE = "Failed login.";
	public static final String LOGOUT_SUCCESSFUL_EVENT_MESSAGE = "Successful logout.";
}
