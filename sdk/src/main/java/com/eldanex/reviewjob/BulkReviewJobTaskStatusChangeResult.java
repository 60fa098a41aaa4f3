/*
 * Collects the outcome of one status change over many tasks or assignees: the ids that changed,
 * the user ids that changed, and one error per failure, plus an overall status. The lists start
 * empty, and the status stays null until setResult is called.
 */
package com.eldanex.reviewjob;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.user.UserIdentifier;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The outcome of a status change over several tasks or assignees: the ids that changed and the errors of the others.
 */
public class BulkReviewJobTaskStatusChangeResult implements Serializable
{
	private static final long serialVersionUID = 1L;

	private STATUS result;
	private List<TeamsIdentifier> validIdList = new ArrayList<TeamsIdentifier>();
	private List<UserIdentifier> validUserIdList = new ArrayList<UserIdentifier>();
	private List<ReviewJobTaskStatusChangeError> errorList = new ArrayList<ReviewJobTaskStatusChangeError>();

	/** Whether all, some or none of the changes went through. */
	public enum STATUS
	{
		SUCCESS, PARTIAL, FAILURE
	}

	/**
	 * Appends without checking for duplicates; after setValidIdList(null) this throws
	 * NullPointerException.
	 */
	public void addValidId(TeamsIdentifier id)
	{
		validIdList.add(id);
	}

	/**
	 * Appends in call order; errors are not merged by id here.
	 */
	public void addError(ReviewJobTaskStatusChangeError error)
	{
		errorList.add(error);
	}

	public STATUS getResult()
	{
		return result;
	}

	public void setResult(STATUS result)
	{
		this.result = result;
	}

	public List<TeamsIdentifier> getValidIdList()
	{
		return validIdList;
	}

	public void setValidIdList(List<TeamsIdentifier> validIdList)
	{
		this.validIdList = validIdList;
	}

	/**
	 * There is no add method for user ids; fill this through the returned live list or the setter.
	 */
	public List<UserIdentifier> getValidUserIdList()
	{
		return validUserIdList;
	}

	public void setValidUserIdList(List<UserIdentifier> validUserIdList)
	{
		this.validUserIdList = validUserIdList;
	}

	public List<ReviewJobTaskStatusChangeError> getErrorList()
	{
		return errorList;
	}

	public void setErrorList(List<ReviewJobTaskStatusChangeError> errorList)
	{
		this.errorList = errorList;
	}
}
