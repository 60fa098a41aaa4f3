package com.eldanex.analytics;

import java.io.Serializable;

/**
 * A session on the analytics (iHub) server: the login name and the OTDS ticket it was validated with.
 */
public class AnalyticsSession implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String loginName;
	private String otdsValidatedTicket;

	public AnalyticsSession()
	{
	}

	public AnalyticsSession(String loginName, String otdsValidatedTicket)
	{
		this.loginName = loginName;
		this.otdsValidatedTicket = otdsValidatedTicket;
	}

	public String getLoginName()
	{
		return loginName;
	}

	public void setLoginName(String loginName)
	{
		this.loginName = loginName;
	}

	public String getOtdsValidatedTicket()
	{
		return otdsValidatedTicket;
	}

	public void setOtdsValidatedTicket(String otdsValidatedTicket)
	{
		this.otdsValidatedTicket = otdsValidatedTicket;
	}
}
