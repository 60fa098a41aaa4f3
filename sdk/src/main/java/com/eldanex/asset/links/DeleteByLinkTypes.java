/*
 * A DeleteLinksMode that carries link type ids; as the mode of DeleteLinks, it selects the listed
 * assets' links of those types.
 */
package com.eldanex.asset.links;

import java.util.List;

import com.eldanex.entity.TeamsIdentifier;

/**
 * Deletes the assets' links of the given link types.
 */
public class DeleteByLinkTypes extends DeleteLinksMode
{
	private static final long serialVersionUID = 1L;

	private List<TeamsIdentifier> linkTypeIdsList;

	public DeleteByLinkTypes()
	{
	}

	public List<TeamsIdentifier> getLinkTypeIdsList()
	{
		return linkTypeIdsList;
	}

	public void setLinkTypeIdsList(List<TeamsIdentifier> linkTypeIdsList)
	{
		this.linkTypeIdsList = linkTypeIdsList;
	}
}
