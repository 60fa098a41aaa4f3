package com.eldanex.set;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import com.eldanex.common.AccessConstants;
import com.eldanex.entity.TeamsNumberIdentifier;

/**
 * Which sets to retrieve: those with the given ids (IDS), or those of a set type the user may see by
 * access (private or public); and whether their elements are loaded too.
 */
public class SetRetrievalRequest implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** How the sets are chosen. */
	public static enum RetrievalType { IDS, TYPE }

	private RetrievalType retrievalType;
	private List<TeamsNumberIdentifier> setIds;
	private SetConstants.SetType setType;
	private AccessConstants.RetrieveByAccessType accessType;
	private boolean retrieveSetElements;

	public SetRetrievalRequest()
	{
	}

	/**
	 * A request for the set with the given id, with its elements.
	 */
	public SetRetrievalRequest(TeamsNumberIdentifier setId)
	{
		this.retrievalType = RetrievalType.IDS;
		this.setIds = new ArrayList<TeamsNumberIdentifier>();
		this.setIds.add(setId);
		this.retrieveSetElements = true;
	}

	public RetrievalType getRetrievalType()
	{
		return retrievalType;
	}

	public void setRetrievalType(RetrievalType retrievalType)
	{
		this.retrievalType = retrievalType;
	}

	public List<TeamsNumberIdentifier> getSetIds()
	{
		return setIds;
	}

	public void setSetIds(List<TeamsNumberIdentifier> setIds)
	{
		this.setIds = setIds;
	}

	public SetConstants.SetType getSetType()
	{
		return setType;
	}

	public void setSetType(SetConstants.SetType setType)
	{
		this.setType = setType;
	}

	public AccessConstants.RetrieveByAccessType getAccessType()
	{
		return accessType;
	}

	public void setAccessType(AccessConstants.RetrieveByAccessType accessType)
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
}
