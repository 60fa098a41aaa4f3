package com.eldanex.links;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.entity.TeamsIdentifier;

/**
 * The links of one object (the source of the collection): those that start at it and those that
 * end at it.
 */
public class LinkCollection implements Serializable
{
	private static final long serialVersionUID = 1L;

	private AssetIdentifier sourceId;
	private final List<Link> linksFromSource = new ArrayList<Link>();
	private final List<Link> linksToSource = new ArrayList<Link>();

	public LinkCollection()
	{
	}

	public LinkCollection(TeamsIdentifier sourceId)
	{
		setSourceId(sourceId);
	}

	public AssetIdentifier getSourceId()
	{
		return sourceId;
	}

	public void setSourceId(TeamsIdentifier sourceId)
	{
		this.sourceId = sourceId == null || sourceId instanceof AssetIdentifier ? (AssetIdentifier) sourceId
				: new AssetIdentifier(sourceId.asString());
	}

	/**
	 * Adds a link: to the links from the source when it starts at the source, else (when it ends at
	 * the source) to the links to the source. A link that touches neither end is refused.
	 */
	public void addLink(Link link)
	{
		if (sourceId != null && sourceId.equalsId(link.getLinkSourceId()))
		{
			linksFromSource.add(link);
		}
		else if (sourceId != null && sourceId.equalsId(link.getLinkDestinationId()))
		{
			linksToSource.add(link);
		}
		else
		{
			throw new IllegalArgumentException("Link " + link + " neither starts nor ends at " + sourceId);
		}
	}

	public Link[] getAllLinksFromSource()
	{
		return linksFromSource.toArray(new Link[linksFromSource.size()]);
	}

	public void setAllLinksFromSource(Link[] links)
	{
		linksFromSource.clear();
		if (links != null)
		{
			for (Link link : links)
			{
				linksFromSource.add(link);
			}
		}
	}

	public Link[] getAllLinksToSource()
	{
		return linksToSource.toArray(new Link[linksToSource.size()]);
	}

	public void setAllLinksToSource(Link[] links)
	{
		linksToSource.clear();
		if (links != null)
		{
			for (Link link : links)
			{
				linksToSource.add(link);
			}
		}
	}

	/**
	 * Whether a link of the given type comes to the collection's source from the given object.
	 */
	public boolean containsLinkToSource(TeamsIdentifier fromId, TeamsIdentifier linkTypeId)
	{
		for (Link link : linksToSource)
		{
			if (fromId.equalsId(link.getLinkSourceId()) && linkTypeId.equalsId(link.getLinkTypeId()))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Whether the collection holds no links.
	 */
	public boolean isEmpty()
	{
		return linksFromSource.isEmpty() && linksToSource.isEmpty();
	}
}
