/*
 * Serializable record of one review job participant: the user id, source id, names, e-mail
 * address, roles, a temporary-administrator flag and an optional task summary. setUserId is
 * overloaded: one version takes an id string and wraps it in a UserIdentifier, the other stores a
 * UserIdentifier directly. The other fields pass through plain accessors.
 */
package com.eldanex.reviewjob;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.user.UserIdentifier;
import java.io.Serializable;
import java.util.List;

/**
 * A participant of a review job: the user, names and roles, and optionally a task summary.
 */
public class ReviewJobParticipant implements Serializable
{
	private static final long serialVersionUID = 1L;

	private UserIdentifier userId;
	/**
	 * The source the participant came from, as a TeamsIdentifier; it is separate from userId and
	 * may be null.
	 */
	private TeamsIdentifier userSourceId;
	private String fullName;
	private String firstName;
	private String lastName;
	private String userEmailAddress;
	/**
	 * Null until set, so an empty role list and an unset one are different states.
	 */
	private List<ReviewJobRole> roleList;
	/**
	 * A primitive flag, false by default; its accessors use get, so the bean-style name is
	 * isTempAdministrator.
	 */
	private boolean isTempAdministrator;
	/**
	 * Stays null unless a summary is set.
	 */
	private ReviewJobTaskSummary taskSummary;

	/**
	 * Sets the user by its id string.
	 */
	public void setUserId(String userId)
	{
		// A null string gives a null userId instead of a UserIdentifier built from null; any other
		// string, including an empty one, is wrapped as it is.
		this.userId = userId == null ? null : new UserIdentifier(userId);
	}

	public UserIdentifier getUserId()
	{
		return userId;
	}

	/**
	 * The typed overload stores the given object, null included, without wrapping.
	 */
	public void setUserId(UserIdentifier userId)
	{
		this.userId = userId;
	}

	public TeamsIdentifier getUserSourceId()
	{
		return userSourceId;
	}

	public void setUserSourceId(TeamsIdentifier userSourceId)
	{
		this.userSourceId = userSourceId;
	}

	public String getFullName()
	{
		return fullName;
	}

	public void setFullName(String fullName)
	{
		this.fullName = fullName;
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

	public String getUserEmailAddress()
	{
		return userEmailAddress;
	}

	public void setUserEmailAddress(String userEmailAddress)
	{
		this.userEmailAddress = userEmailAddress;
	}

	public List<ReviewJobRole> getRoleList()
	{
		return roleList;
	}

	public void setRoleList(List<ReviewJobRole> roleList)
	{
		this.roleList = roleList;
	}

	public boolean getIsTempAdministrator()
	{
		return isTempAdministrator;
	}

	public void setIsTempAdministrator(boolean isTempAdministrator)
	{
		this.isTempAdministrator = isTempAdministrator;
	}

	public ReviewJobTaskSummary getTaskSummary()
	{
		return taskSummary;
	}

	public void setTaskSummary(ReviewJobTaskSummary taskSummary)
	{
		this.taskSummary = taskSummary;
	}
}
