package com.eldanex.user;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Date;

import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.role.RoleIdentifier;

/**
 * A TEAMS user: login, names, role, domain, licence type and the participant (person) data
 * held in the user record.
 */
public class TeamsUser implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** Role id of the system administrator role. */
	public static final long ADMINISTRATOR_ROLE_ID = 1L;

	private UserIdentifier userId;
	private String loginName;
	private String name;
	private Date createDate;
	private String description;
	private boolean disabled;
	private ParticipantData participant;
	private TeamsNumberIdentifier userPrefTemplateId;
	private String domainName;
	private UserConstants.LicenseType licenseType;
	private RoleIdentifier roleId;
	private TeamsNumberIdentifier userTypeId;
	private String sUserId;

	public TeamsUser()
	{
	}

	/**
	 * @return true when the given role is the system administrator role
	 */
	public static boolean isSystemAdministrator(RoleIdentifier roleId)
	{
		return roleId != null && roleId.getTeamsNumberId() != null
				&& roleId.getTeamsNumberId().longValue() == ADMINISTRATOR_ROLE_ID;
	}

	/**
	 * @return a comparator ordering users by last name, then first name (ignoring case; users
	 *         without names first)
	 */
	public static Comparator<TeamsUser> getLastNameComparator()
	{
		return new Comparator<TeamsUser>()
		{
			public int compare(TeamsUser a, TeamsUser b)
			{
				int c = compareNames(a.getLastName(), b.getLastName());
				return c != 0 ? c : compareNames(a.getFirstName(), b.getFirstName());
			}
		};
	}

	private static int compareNames(String a, String b)
	{
		if (a == null)
		{
			return b == null ? 0 : -1;
		}
		return b == null ? 1 : a.compareToIgnoreCase(b);
	}

	public UserIdentifier getUserId()
	{
		return userId;
	}

	public void setUserId(UserIdentifier userId)
	{
		this.userId = userId;
	}

	public void setUserId(String userId)
	{
		this.userId = userId == null ? null : new UserIdentifier(userId);
	}

	public String getLoginName()
	{
		return loginName;
	}

	public void setLoginName(String loginName)
	{
		this.loginName = loginName;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public Date getCreateDate()
	{
		return createDate;
	}

	public void setCreateDate(Date createDate)
	{
		this.createDate = createDate;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public boolean isDisabled()
	{
		return disabled;
	}

	public void setDisabled(boolean disabled)
	{
		this.disabled = disabled;
	}

	/**
	 * @return the user's role id as a number (USERS.GROUP_ID is the user's role): the same value as getRoleId
	 */
	public Long getGroupId()
	{
		return roleId == null ? null : roleId.getTeamsNumberId();
	}

	public void setGroupId(Long groupId)
	{
		this.roleId = groupId == null ? null : new RoleIdentifier(groupId);
	}

	public ParticipantData getParticipant()
	{
		return participant;
	}

	public void setParticipant(ParticipantData participant)
	{
		this.participant = participant;
	}

	/**
	 * @return the participant's first name, or null without participant data
	 */
	public String getFirstName()
	{
		return participant == null ? null : participant.getFirstName();
	}

	public void setFirstName(String firstName)
	{
		participant().setFirstName(firstName);
	}

	/**
	 * @return the participant's last name, or null without participant data
	 */
	public String getLastName()
	{
		return participant == null ? null : participant.getLastName();
	}

	public void setLastName(String lastName)
	{
		participant().setLastName(lastName);
	}

	/**
	 * @return the participant's e-mail address, or null without participant data
	 */
	public String getEmailAddress()
	{
		return participant == null ? null : participant.getEmailAddress();
	}

	/**
	 * @return true when the user has an e-mail address to send to
	 */
	public boolean isEmailEnabled()
	{
		String email = getEmailAddress();
		return email != null && email.trim().length() > 0;
	}

	private ParticipantData participant()
	{
		if (participant == null)
		{
			participant = new ParticipantData();
			participant.setTeamsUserId(userId == null ? null : userId.asString());
		}
		return participant;
	}

	public TeamsNumberIdentifier getUserPrefTemplateId()
	{
		return userPrefTemplateId;
	}

	public void setUserPrefTemplateId(TeamsNumberIdentifier userPrefTemplateId)
	{
		this.userPrefTemplateId = userPrefTemplateId;
	}

	public String getDomainName()
	{
		return domainName;
	}

	public void setDomainName(String domainName)
	{
		this.domainName = domainName;
	}

	public UserConstants.LicenseType getLicenseType()
	{
		return licenseType;
	}

	public void setLicenseType(UserConstants.LicenseType licenseType)
	{
		this.licenseType = licenseType;
	}

	public RoleIdentifier getRoleId()
	{
		return roleId;
	}

	public void setRoleId(RoleIdentifier roleId)
	{
		this.roleId = roleId;
	}

	public TeamsNumberIdentifier getUserTypeId()
	{
		return userTypeId;
	}

	public void setUserTypeId(TeamsNumberIdentifier userTypeId)
	{
		this.userTypeId = userTypeId;
	}

	/**
	 * @return the user's password as given for creating or updating the user (never read back
	 *         from storage)
	 */
	public String getsUserId()
	{
		return sUserId;
	}

	public void setsUserId(String sUserId)
	{
		this.sUserId = sUserId;
	}

	@Override
	public String toString()
	{
		return "TeamsUser[" + userId + ", " + loginName + "]";
	}
}
