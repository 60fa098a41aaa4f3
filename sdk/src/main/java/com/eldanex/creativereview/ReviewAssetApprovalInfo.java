/*
 * Records one approval entry as an Integer id, a name, the approving user as a String and a Date.
 * All four start null and are set independently of each other.
 */
package com.eldanex.creativereview;

import java.io.Serializable;
import java.util.Date;

/**
 * One approval of an asset version in a creative review: state, user and date.
 */
public class ReviewAssetApprovalInfo implements Serializable
{
	private static final long serialVersionUID = 1L;

	private Integer id;
	private String name;
	private String approvalUser;
	/**
	 * The Date is stored and returned by reference, so mutating a Date passed in or handed back
	 * also changes this object's value.
	 */
	private Date approvalDate;

	public Integer getId()
	{
		return id;
	}

	public void setId(Integer id)
	{
		this.id = id;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getApprovalUser()
	{
		return approvalUser;
	}

	public void setApprovalUser(String approvalUser)
	{
		this.approvalUser = approvalUser;
	}

	public Date getApprovalDate()
	{
		return approvalDate;
	}

	public void setApprovalDate(Date approvalDate)
	{
		this.approvalDate = approvalDate;
	}
}
