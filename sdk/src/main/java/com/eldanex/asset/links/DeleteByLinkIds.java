/*
 * A DeleteLinksMode that carries the ids of the links to delete, for use as the mode of a
 * DeleteLinks request.
 */
package com.eldanex.asset.links;

import java.util.List;

import com.eldanex.links.LinkIdentifier;

/**
 * Deletes the links with the given ids.
 */
public class DeleteByLinkIds extends DeleteLinksMode
{
	private static final long serialVersionUID = 1L;

	private List<LinkIdentifier> linkIds;

	public DeleteByLinkIds()
	{
	}

	public List<LinkIdentifier> getLinkIds()
	{
		return linkIds;
	}

	public void setLinkIds(List<LinkIdentifier> linkIds)
	{
		this.linkIds = linkIds;
	}
}
