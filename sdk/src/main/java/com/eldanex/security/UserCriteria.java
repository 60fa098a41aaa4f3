package com.eldanex.security;

import java.io.Serializable;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.role.RoleIdentifier;
import com.eldanex.user.UserIdentifier;

/**
 * Search criteria for users: names, login, department, role, group, which users to show, e-mail
 * status, sorting, and whether the criteria are joined by OR instead of AND.
 */
public class UserCriteria implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** Which users a search returns, by state or licence. */
	public enum usersTypeEnum
	{
		ACTIVE_ONLY, INACTIVE_ONLY, STANDARD_ONLY, READ_ONLY
	}

	/** Which users a search returns, by state. */
	public enum UserSearchOptionEnum
	{
		ACTIVE_ONLY, INACTIVE_ONLY, SHOW_ALL
	}

	/** Which users a search returns, by e-mail address state. */
	public enum emailAddressStatusEnum
	{
		ACTIVE_ONLY, INACTIVE_ONLY, SHOW_ALL
	}

	/** What a user search can be sorted by. */
	public enum sortNameEnum
	{
		USER_ID, USER_NAME, LOGIN_NAME, FIRST_NAME, LAST_NAME, FIRST_AND_LAST_NAME, ROLE, PREFERENCE, IS_DISABLED
	}

	/** The names of the user types. */
	public enum UserTypeEnum
	{
		INTERNAL, STANDARD, REGISTERED_CONSUMER
	}

	/** The ids of the user types, as the user type table holds them. */
	public enum UserTypeIdEnum
	{
		INTERNAL(1), STANDARD(2), REGISTERED_CONSUMER(3);

		private final long id;

		private UserTypeIdEnum(long id)
		{
			this.id = id;
		}

		public long getId()
		{
			return id;
		}
	}

	private UserIdentifier userId;
	private String loginName;
	private String firstName;
	private String lastName;
	private String firstAndLastName;
	private TeamsIdentifier department;
	private RoleIdentifier roleId;
	private TeamsNumberIdentifier userGroupId;
	private TeamsIdentifier fetId;
	private String usersToShow;
	private emailAddressStatusEnum emailAddressStatus = emailAddressStatusEnum.SHOW_ALL;
	private String sortByName;
	private Integer sortType;
	private boolean orOperator;

	public UserCriteria()
	{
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

	public String getFirstName()
	{
		return firstName;
	}

	public void setFirstName(String firstName)
	{
		this.firstName = firstName;
	}

	public String getLastName()
	{
		return lastName;
	}

	public void setLastName(String lastName)
	{
		this.lastName = lastName;
	}

	public String getFirstAndLastName()
	{
		return firstAndLastName;
	}

	public void setFirstAndLastName(String firstAndLastName)
	{
		this.firstAndLastName = firstAndLastName;
	}

	public TeamsIdentifier getDepartment()
	{
		return department;
	}

	public void setDepartment(TeamsIdentifier department)
	{
		this.department = department;
	}

	public RoleIdentifier getRoleId()
	{
		return roleId;
	}

	public void setRoleId(RoleIdentifier roleId)
	{
		this.roleId = roleId;
	}

	public TeamsNumberIdentifier getUserGroupId()
	{
		return userGroupId;
	}

	public void setUserGroupId(TeamsNumberIdentifier userGroupId)
	{
		this.userGroupId = userGroupId;
	}

	/**
	 * @return the feature (FET) users must be allowed, or null for any
	 */
	public TeamsIdentifier getFetId()
	{
		return fetId;
	}

	public void setFetId(TeamsIdentifier fetId)
	{
		this.fetId = fetId;
	}

	/**
	 * @return the name of a {@link usersTypeEnum} or {@link UserSearchOptionEnum} value, or null for all users
	 */
	public String getUsersToShow()
	{
		return usersToShow;
	}

	public void setUsersToShow(String usersToShow)
	{
		this.usersToShow = usersToShow;
	}

	public emailAddressStatusEnum getEmailAddressStatus()
	{
		return emailAddressStatus;
	}

	public void setEmailAddressStatus(emailAddressStatusEnum emailAddressStatus)
	{
		this.emailAddressStatus = emailAddressStatus;
	}

	/**
	 * @return the name of a {@link sortNameEnum} value, or null for no sorting
	 */
	public String getSortByName()
	{
		return sortByName;
	}

	public void setSortByName(String sortByName)
	{
		this.sortByName = sortByName;
	}

	/**
	 * @return 1 for descending, anything else for ascending
	 */
	public Integer getSortType()
	{
		return sortType;
	}

	public void setSortType(int sortType)
	{
		this.sortType = Integer.valueOf(sortType);
	}

	public boolean isOrOperator()
	{
		return orOperator;
	}

	public void setOrOperator(boolean orOperator)
	{
		this.orOperator = orOperator;
	}
}
