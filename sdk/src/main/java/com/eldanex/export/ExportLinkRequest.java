package com.eldanex.export;

import com.eldanex.entity.TeamsIdentifier;

import java.io.Serializable;

/**
 * Exports the assets linked to the exported ones: which link types to follow and how many levels deep.
 */
public class ExportLinkRequest implements Serializable
{
	private static final long serialVersionUID = 1L;

	private TeamsIdentifier[] linkTypesToTraverse;
	private int numberOfLinkIterations;

	public ExportLinkRequest()
	{
	}

	public TeamsIdentifier[] getLinkTypesToTraverse()
	{
		return linkTypesToTraverse;
	}

	public void setLinkTypesToTraverse(TeamsIdentifier[] linkTypesToTraverse)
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
