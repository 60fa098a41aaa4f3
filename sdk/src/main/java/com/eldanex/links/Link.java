package com.eldanex.links;

import java.io.Serializable;
import com.eldanex.entity.TeamsIdentifier;

/**
 * The link of com.eldanex.links (the members its callers use).
 */
public class Link implements Serializable
{
	private static final long serialVersionUID = 1L;

	private LinkIdentifier linkId;
	private boolean followLatestVersionOfDestination;
	private TeamsIdentifier linkSourceId;
	private TeamsIdentifier linkDestinationId;
	private String linkTypeId;
	private String id;
	private String sequence;
	private String containmentLinkTypeId;

	public LinkIdentifier getLinkId()
	{
		return linkId;
	}

	public void setLinkId(LinkIdentifier linkId)
	{
		this.linkId = linkId;
	}

	public boolean getFollowLatestVersionOfDestination()
	{
		return followLatestVersionOfDestination;
	}

	public void setFollowLatestVersionOfDestination(boolean followLatestVersionOfDestination)
	{
		this.followLatestVersionOfDestination = followLatestVersionOfDestination;
	}

	public TeamsIdentifier getLinkSourceId()
	{
		return linkSourceId;
	}

	public void setLinkSourceId(TeamsIdentifier linkSourceId)
	{
		this.linkSourceId = linkSourceId;
	}

	public TeamsIdentifier getLinkDestinationId()
	{
		return linkDestinationId;
	}

	public void setLinkDestinationId(TeamsIdentifier linkDestinationId)
	{
		this.linkDestinationId = linkDestinationId;
	}

	public String getLinkTypeId()
	{
		return linkTypeId;
	}

	public void setLinkTypeId(String linkTypeId)
	{
		this.linkTypeId = linkTypeId;
	}

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public String getSequence()
	{
		return sequence;
	}

	public void setSequence(String sequence)
	{
		this.sequence = sequence;
	}

	public String getContainmentLinkTypeId()
	{
		return containmentLinkTypeId;
	}

	public void setContainmentLinkTypeId(String containmentLinkTypeId)
	{
		this.containmentLinkTypeId = containmentLinkTypeId;
	}

}
