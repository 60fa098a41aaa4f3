/*
 * Carries one logged-in client session as a serializable value object with no logic, such as the
 * elements of the array retrieveAllClientSessions returns in the user service interfaces. The full
 * constructor fills every field in parameter order; the no-argument constructor leaves the
 * references null, sessionId at 0 and webClient false, for filling through the setters.
 */
package com.eldanex.user;

import java.io.Serializable;
import java.util.Date;

/**
 * A logged-in client session as stored: session id, user, client host, login and ping times, role, SSO and auth tokens.
 */
public class ClientSession implements Serializable
{
	/**
	 * Both ends of a serialized transfer must agree on this version; changing it makes instances
	 * written with the old value fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	private long sessionId;
	private String userId;
	private String loginName;
	private String userName;
	private String clientMachineAddress;
	private Date timeLoggedOn;
	private Date timePinged;
	private String roleName;
	private String ssoToken;
	private boolean webClient;
	private String authToken;

	public ClientSession()
	{
	}

	/**
	 * Arguments follow field order exactly; the two Date arguments are kept as the same objects,
	 * not copied, so later changes to them show in this session.
	 */
	public ClientSession(long sessionId, String userId, String loginName, String userName, String clientMachineAddress, Date timeLoggedOn, Date timePinged, String roleName, String ssoToken, boolean webClient, String authToken)
	{
		this.sessionId = sessionId;
		this.userId = userId;
		this.loginName = loginName;
		this.userName = userName;
		this.clientMachineAddress = clientMachineAddress;
		this.timeLoggedOn = timeLoggedOn;
		this.timePinged = timePinged;
		this.roleName = roleName;
		this.ssoToken = ssoToken;
		this.webClient = webClient;
		this.authToken = authToken;
	}

	public long getSessionId()
	{
		return sessionId;
	}

	public void setSessionId(long sessionId)
	{
		this.sessionId = sessionId;
	}

	public String getUserId()
	{
		return userId;
	}

	public void setUserId(String userId)
	{
		this.userId = userId;
	}

	public String getLoginName()
	{
		return loginName;
	}

	public void setLoginName(String loginName)
	{
		this.loginName = loginName;
	}

	public String getUserName()
	{
		return userName;
	}

	public void setUserName(String userName)
	{
		this.userName = userName;
	}

	public String getClientMachineAddress()
	{
		return clientMachineAddress;
	}

	public void setClientMachineAddress(String clientMachineAddress)
	{
		this.clientMachineAddress = clientMachineAddress;
	}

	public Date getTimeLoggedOn()
	{
		return timeLoggedOn;
	}

	public void setTimeLoggedOn(Date timeLoggedOn)
	{
		this.timeLoggedOn = timeLoggedOn;
	}

	/**
	 * Returns the stored Date itself, so a caller changing it changes this session's ping time;
	 * the same holds for getTimeLoggedOn.
	 */
	public Date getTimePinged()
	{
		return timePinged;
	}

	public void setTimePinged(Date timePinged)
	{
		this.timePinged = timePinged;
	}

	public String getRoleName()
	{
		return roleName;
	}

	public void setRoleName(String roleName)
	{
		this.roleName = roleName;
	}

	public String getSsoToken()
	{
		return ssoToken;
	}

	public void setSsoToken(String ssoToken)
	{
		this.ssoToken = ssoToken;
	}

	public boolean isWebClient()
	{
		return webClient;
	}

	public void setWebClient(boolean webClient)
	{
		this.webClient = webClient;
	}

	public String getAuthToken()
	{
		return authToken;
	}

	public void setAuthToken(String authToken)
	{
		this.authToken = authToken;
	}
}
