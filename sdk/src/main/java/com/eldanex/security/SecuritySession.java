package com.eldanex.security;

import java.io.Serializable;

import com.eldanex.role.RoleIdentifier;
import com.eldanex.server.security.util.SecuritySessionValidationUtil;
import com.eldanex.user.UserIdentifier;

import evsara.admin.security.TSecCtx;

/**
 * The ticket of a logged-in user: who the user is, the role and session id, and the keys
 * (message digest, OTDS ticket, validation key) by which the server recognises the session.
 */
public class SecuritySession implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** Role id of the system administrator role. */
	public static final long ADMINISTRATOR_ROLE_ID = 1L;

	/** Name of the business administrator role. */
	public static final String BUSINESS_ADMINISTRATOR_ROLE_NAME = "Business Administrator";

	private TSecCtx tSecCtx;
	private int id;
	private UserIdentifier userId;
	private String loginName;
	private RoleIdentifier userRoleId;
	private String roleName;
	private String userFullName;
	private String domainName;
	private String messageDigest;
	private String otdsValidatedOTMMTicket;
	private boolean localSession;
	private int validationKey;

	/**
	 * An empty session with no security context; the server does not accept it as a logged-in session.
	 */
	public SecuritySession()
	{
	}

	/**
	 * A session for the user described by the given security context, with its validation key (the server
	 * builds sessions from a legacy call's context this way).
	 */
	public SecuritySession(TSecCtx tSecCtx)
	{
		this.tSecCtx = tSecCtx;
		if (tSecCtx != null)
		{
			this.id = tSecCtx.getSessionId();
			this.userId = tSecCtx.getUserId() == null ? null : new UserIdentifier(tSecCtx.getUserId());
			this.loginName = tSecCtx.getLoginName();
			this.userRoleId = new RoleIdentifier(Long.valueOf(tSecCtx.getRoleId()));
			this.roleName = tSecCtx.getRoleName();
			this.userFullName = tSecCtx.getUserName();
			this.domainName = tSecCtx.getDomainName();
			SecuritySessionValidationUtil.setValidationKey(this);
		}
	}

	public TSecCtx getTSecCtx()
	{
		return tSecCtx;
	}

	public int getId()
	{
		return id;
	}

	public UserIdentifier getUserId()
	{
		return userId;
	}

	public void setUserId(UserIdentifier userId)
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

	public RoleIdentifier getUserRoleId()
	{
		return userRoleId;
	}

	public void setUserRoleId(RoleIdentifier userRoleId)
	{
		this.userRoleId = userRoleId;
	}

	public String getRoleName()
	{
		return roleName;
	}

	public String getUserFullName()
	{
		return userFullName;
	}

	public String getDomainName()
	{
		return domainName;
	}

	/**
	 * @return true when the user holds the administrator role
	 */
	public boolean isSystemAdministrator()
	{
		return userRoleId != null && userRoleId.getTeamsNumberId() != null
				&& userRoleId.getTeamsNumberId().longValue() == ADMINISTRATOR_ROLE_ID;
	}

	/**
	 * @return true when the user's role is the business administrator role
	 */
	public boolean isBusinessAdministrator()
	{
		return BUSINESS_ADMINISTRATOR_ROLE_NAME.equalsIgnoreCase(roleName);
	}

	public String getMessageDigest()
	{
		return messageDigest;
	}

	public void setMessageDigest(String messageDigest)
	{
		this.messageDigest = messageDigest;
	}

	public String getOtdsValidatedOTMMTicket()
	{
		return otdsValidatedOTMMTicket;
	}

	public void setOtdsValidatedOTMMTicket(String otdsValidatedOTMMTicket)
	{
		this.otdsValidatedOTMMTicket = otdsValidatedOTMMTicket;
	}

	/**
	 * @return true for a session the server made for its own work (not a client login)
	 */
	public boolean isLocalSession()
	{
		return localSession;
	}

	public void setLocalSession(boolean localSession)
	{
		this.localSession = localSession;
	}

	public int getValidationKey()
	{
		return validationKey;
	}

	public void setValidationKey(int validationKey)
	{
		this.validationKey = validationKey;
	}

	@Override
	public String toString()
	{
		return "SecuritySession[id=" + id + ", user=" + userId + ", login=" + loginName + ", role=" + userRoleId
				+ (localSession ? ", local" : "") + "]";
	}
}
