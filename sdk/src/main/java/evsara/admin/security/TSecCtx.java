package evsara.admin.security;

import java.io.Serializable;

/**
 * The legacy security context of a logged-in user: session id, user, login, role and domain,
 * as the server builds it for a SecuritySession.
 */
public class TSecCtx implements Serializable
{
	private static final long serialVersionUID = 1L;

	private int sessionId;
	private String userId;
	private String loginName;
	private int roleId;
	private String roleName;
	private String userName;
	/** The user's secret as the user record carries it; never sent over the wire. */
	private transient String sUserId;
	private String domainName;

	public TSecCtx(int sessionId, String userId, String loginName, int roleId, String roleName,
			String userName, String sUserId, String domainName)
	{
		this.sessionId = sessionId;
		this.userId = userId;
		this.loginName = loginName;
		this.roleId = roleId;
		this.roleName = roleName;
		this.userName = userName;
		this.sUserId = sUserId;
		this.domainName = domainName;
	}

	public int getSessionId()
	{
		return sessionId;
	}

	public String getUserId()
	{
		return userId;
	}

	public String getLoginName()
	{
		return loginName;
	}

	public int getRoleId()
	{
		return roleId;
	}

	public String getRoleName()
	{
		return roleName;
	}

	public String getUserName()
	{
		return userName;
	}

	public String getDomainName()
	{
		return domainName;
	}

	@Override
	public String toString()
	{
		return "TSecCtx[session=" + sessionId + ", user=" + userId + ", login=" + loginName + ", role=" + roleId + "]";
	}
}
