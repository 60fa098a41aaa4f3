/*
 * Pairs one task id with a list of user ids; both are stored exactly as passed in.
 */
package com.eldanex.reviewjob;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.user.UserIdentifier;
import java.io.Serializable;
import java.util.List;

/**
 * A task and the assignees to take off it.
 */
public class ReviewJobTaskAssigneeData implements Serializable
{
	private static final long serialVersionUID = 1L;

	private TeamsIdentifier rvJobTaskId;
	/**
	 * The setter keeps the caller's list reference, so later changes to that list show here; it
	 * stays null until set.
	 */
	private List<UserIdentifier> assigneeIdsList;

	public TeamsIdentifier getRvJobTaskId()
	{
		return rvJobTaskId;
	}

	public void setRvJobTaskId(TeamsIdentifier rvJobTaskId)
	{
		this.rvJobTaskId = rvJobTaskId;
	}

	public List<UserIdentifier> getAssigneeIdsList()
	{
		return assigneeIdsList;
	}

	public void setAssigneeIdsList(List<UserIdentifier> assigneeIdsList)
	{
		this.assigneeIdsList = assigneeIdsList;
	}
}
