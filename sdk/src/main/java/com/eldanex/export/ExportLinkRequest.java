package com.eldanex.export;

import com.eldanex.entity.TeamsIdentifier;

import java.io.Serializable;
import java.util.List;

/**
 * Exports the assets linked to the exported ones: which link types to follow and how many levels deep.
 */
public class ExportLinkRequest
{
	private static final long serialVersionUID = 1L;

	private List<TeamsIdentifier> linkTypesToTraverse;
	private int numberOfLinkIterations;

	public ExportLinkRequest()
	{
	}

	public List<TeamsIdentifier> getLinkTypesToTraverse()
	{
		return linkTypesToTraverse;
	}

	public void setLinkTypesToTraverse(List<TeamsIdentifier> linkTypesToTraverse)
	{
		this.linkTypesToTraverse = linkTypesToTraverse;
	}

	public int getNumberOfLinkIterations()
	{
		return numberOfLinkIterations;
	}

	public void setNumberOfLinkIterations(int numberOfLinkIterations)
	{
		this.numberOfLinkIterations = numberOfLinkIterations;
	}
}
