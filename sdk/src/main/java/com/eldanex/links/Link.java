package com.eldanex.links;

import java.io.Serializable;

import com.eldanex.entity.TeamsIdentifier;

/**
 * A link of one link type from a source object to a destination object, with its position
 * (sequence) among the source's links and whether it follows the latest version of the destination.
 */
public class Link implements Serializable, Cloneable
{
	private static final long serialVersionUID = 1L;

	private LinkIdentifier linkId;
	private boolean followLatestVersionOfDestination;
	private int sequence;
	private TeamsIdentifier containmentLinkTypeId;

	public Link()
	{
		this(new LinkIdentifier());
	}

	public Link(LinkIdentifier linkId)
	{
		this.linkId = linkId;
	}

	public Link(TeamsIdentifier sourceId, TeamsIdentifier destinationId, TeamsIdentifier linkTypeId)
	{
		this(new LinkIdentifier(sourceId, destinationId, linkTypeId));
	}

	public LinkIdentifier getLinkId()
	{
		return linkId;
	}

	public void setLinkId(LinkIdentifier linkId)
	{
		this.linkId = linkId;
	}

	/**
	 * The link's id, made of its source, destination and type.
	 */
	public TeamsIdentifier getId()
	{
		return linkId == null ? null : new TeamsIdentifier(linkId.asString());
	}

	public TeamsIdentifier getLinkSourceId()
	{
		return linkId == null ? null : linkId.getSourceId();
	}

	public void setLinkSourceId(TeamsIdentifier linkSourceId)
	{
		linkId.setSourceId(linkSourceId);
	}

	public TeamsIdentifier getLinkDestinationId()
	{
		return linkId == null ? null : linkId.getDestinationId();
	}

	public void setLinkDestinationId(TeamsIdentifier linkDestinationId)
	{
		linkId.setDestinationId(linkDestinationId);
	}

	public TeamsIdentifier getLinkTypeId()
	{
		return linkId == null ? null : linkId.getLinkTypeId();
	}

	public void setLinkTypeId(TeamsIdentifier linkTypeId)
	{
		linkId.setLinkTypeId(linkTypeId);
	}

	public boolean getFollowLatestVersionOfDestination()
	{
		return followLatestVersionOfDestination;
	}

	public boolean isFollowLatestVersionOfDestination()
	{
		return followLatestVersionOfDestination;
	}

	public void setFollowLatestVersionOfDestination(boolean followLatestVersionOfDestination)
	{
		this.followLatestVersionOfDestination = followLatestVersionOfDestination;
	}

	public int getSequence()
	{
		return sequence;
	}

	public void setSequence(int sequence)
	{
		this.sequence = sequence;
	}

	/**
	 * The containment link type this link belongs to, if any.
	 */
	public TeamsIdentifier getContainmentLinkTypeId()
	{
		return containmentLinkTypeId;
	}

	public void setContainmentLinkTypeId(TeamsIdentifier containmentLinkTypeId)
	{
		this.containmentLinkTypeId = containmentLinkTypeId;
	}

	/**
	 * A copy of this link with its own identifier.
	 */
	@Override
	public Link clone()
	{
		try
		{
			Link copy = (Link) super.clone();
			if (linkId != null)
			{
				copy.linkId = new LinkIdentifier(linkId.getSourceId(), linkId.getDestinationId(), linkId.getLinkTypeId());
			}
			return copy;
		}
		catch (CloneNotSupportedException e)
		{
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString()
	{
		return "Link[" + linkId + ", seq=" + sequence + "]";
	}
}
