package com.eldanex.dmts;

import java.io.Serializable;

/**
 * What the server gets back with a DMTS callback: the user the job runs for and the transformation it belongs to.
 */
public class CallbackData implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String userId;
	private String loginName;
	private long transformationId;

	public CallbackData()
	{
	}

	public CallbackData(String userId, String loginName, long transformationId)
	{
		this.userId = userId;
		this.loginName = loginName;
		this.transformationId = transformationId;
	}

	public String getUserId()
	{
		return userId;
	}

	public void setUserId(String userId)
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

	public long getTransformationId()
	{
		return transformationId;
	}

	public void setTransformationId(long transformationId)
	{
		this.transformationId = transformationId;
	}
}
