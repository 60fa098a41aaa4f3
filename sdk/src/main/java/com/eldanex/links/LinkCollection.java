package com.eldanex.links;

import java.io.Serializable;
import com.eldanex.asset.AssetIdentifier;

/**
 * The link collection of com.eldanex.links (the members its callers use).
 */
public class LinkCollection implements Serializable
{
	private static final long serialVersionUID = 1L;

	private AssetIdentifier sourceId;
	private Link[] allLinksFromSource;
	private boolean empty;
	private Link[] allLinksToSource;

	public AssetIdentifier getSourceId()
	{
		return sourceId;
	}

	public void setSourceId(AssetIdentifier sourceId)
	{
		this.sourceId = sourceId;
	}

	public Link[] getAllLinksFromSource()
	{
		return allLinksFromSource;
	}

	public void setAllLinksFromSource(Link[] allLinksFromSource)
	{
		this.allLinksFromSource = allLinksFromSource;
	}

	public boolean isEmpty()
	{
		return empty;
	}

	public void setEmpty(boolean empty)
	{
		this.empty = empty;
	}

	public Link[] getAllLinksToSource()
	{
		return allLinksToSource;
	}

	public void setAllLinksToSource(Link[] allLinksToSource)
	{
		this.allLinksToSource = allLinksToSource;
	}

	// TODO callers also use: method addLink(Link)
}
