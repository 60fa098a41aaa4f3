package com.eldanex.set;

import java.io.Serializable;

/**
 * The set retrieval request of com.eldanex.set (the members its callers use).
 */
public class SetRetrievalRequest implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String retrievalType;
	private String setIds;
	private String setType;
	private String accessType;
	private boolean retrieveSetElements;

	public String getRetrievalType()
	{
		return retrievalType;
	}

	public void setRetrievalType(String retrievalType)
	{
		this.retrievalType = retrievalType;
	}

	public String getSetIds()
	{
		return setIds;
	}

	public void setSetIds(String setIds)
	{
		this.setIds = setIds;
	}

	public String getSetType()
	{
		return setType;
	}

	public void setSetType(String setType)
	{
		this.setType = setType;
	}

	public String getAccessType()
	{
		return accessType;
	}

	public void setAccessType(String accessType)
	{
		this.accessType = accessType;
	}

	public boolean isRetrieveSetElements()
	{
		return retrieveSetElements;
	}

	public void setRetrieveSetElements(boolean retrieveSetElements)
	{
		this.retrieveSetElements = retrieveSetElements;
	}

	/** RetrievalType values. */
	public static enum RetrievalType { IDS }

}
