/*
 * Serializable bean tying one user to one quick list by their identifiers, with two free-form
 * string slots, data1 and data2, kept alongside that entry.
 */
package com.eldanex.user.quicklist;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.user.UserIdentifier;
import java.io.Serializable;

/**
 * A user on a quick list, with the two data values kept for the user there.
 */
public class UserQuickListUser implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * The quick list this entry belongs to, as passed to the service methods that take a
	 * quicklistId.
	 */
	private TeamsIdentifier quicklistId;
	private UserIdentifier userId;
	/**
	 * Its content is not read or checked by this class; both slots start null.
	 */
	private String data1;
	private String data2;

	public UserQuickListUser()
	{
	}

	public TeamsIdentifier getQuicklistId()
	{
		return quicklistId;
	}

	public void setQuicklistId(TeamsIdentifier quicklistId)
	{
		this.quicklistId = quicklistId;
	}

	public UserIdentifier getUserId()
	{
		return userId;
	}

	public void setUserId(UserIdentifier userId)
	{
		this.userId = userId;
	}

	public String getData1()
	{
		return data1;
	}

	public void setData1(String data1)
	{
		this.data1 = data1;
	}

	public String getData2()
	{
		return data2;
	}

	public void setData2(String data2)
	{
		this.data2 = data2;
	}
}
