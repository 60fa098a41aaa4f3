/*
 * Describes one reviewer as a user id, three name fields, a ReviewerRole, a ReviewUserStatus, a
 * due date and an administrator flag, each with a plain getter and setter. It carries the same
 * user, due date, role and admin values that addUserToReview takes as separate arguments.
 * addUsersToReview takes a list of these objects.
 */
package com.eldanex.creativereview;

import com.eldanex.user.UserIdentifier;
import java.io.Serializable;
import java.util.Date;

/**
 * A reviewer of a creative review: the user, role, status and due date.
 */
public class Reviewer implements Serializable
{
	private static final long serialVersionUID = 1L;

	private UserIdentifier userId;
	/**
	 * fullName is its own field and is not built from firstName and lastName, so setting those two
	 * leaves fullName unchanged.
	 */
	private String fullName;
	private String firstName;
	private String lastName;
	private ReviewerRole roleType;
	private ReviewUserStatus statusType;
	/**
	 * Stored and returned by reference, so outside changes to this Date show here.
	 */
	private Date dueDate;
	/**
	 * Defaults to false. It is exposed as getIsAdministrator and setIsAdministrator, so JavaBeans
	 * introspection sees a property named isAdministrator.
	 */
	private boolean isAdministrator;

	public UserIdentifier getUserId()
	{
		return userId;
	}

	public void setUserId(UserIdentifier userId)
	{
		this.userId = userId;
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

	public ReviewerRole getRoleType()
	{
		return roleType;
	}

	public void setRoleType(ReviewerRole roleType)
	{
		this.roleType = roleType;
	}

	public ReviewUserStatus getStatusType()
	{
		return statusType;
	}

	public void setStatusType(ReviewUserStatus statusType)
	{
		this.statusType = statusType;
	}

	public Date getDueDate()
	{
		return dueDate;
	}

	public void setDueDate(Date dueDate)
	{
		this.dueDate = dueDate;
	}

	public boolean getIsAdministrator()
	{
		return isAdministrator;
	}

	public void setIsAdministrator(boolean isAdministrator)
	{
		this.isAdministrator = isAdministrator;
	}
}
