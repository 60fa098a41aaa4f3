package com.eldanex.xml.asset;

import java.util.ArrayList;
import java.util.List;

import com.eldanex.asset.Asset;
import com.eldanex.entity.TeamsIdentifier;

/**
 * A folder of the HIERARCHY section of an asset XML file: its id and name, the exported assets
 * directly in it and its sub-folders.
 */
public class ContainerNode
{
	private final TeamsIdentifier containerId;
	private final String name;
	private final List<Asset> assets = new ArrayList<Asset>();
	private final List<ContainerNode> childContainers = new ArrayList<ContainerNode>();

	public ContainerNode(TeamsIdentifier containerId, String name)
	{
		this.containerId = containerId;
		this.name = name;
	}

	public TeamsIdentifier getContainerId()
	{
		return containerId;
	}

	public String getName()
	{
		return name;
	}

	/** The assets directly in this folder, in the order added. */
	public List<Asset> getAssets()
	{
		return assets;
	}

	/** Adds an asset unless one with the same id is here already. */
	public void addAsset(Asset asset)
	{
		for (Asset present : assets)
		{
			if (present.getAssetId() != null && present.getAssetId().equalsId(asset.getAssetId()))
			{
				return;
			}
		}
		assets.add(asset);
	}

	public List<ContainerNode> getChildContainers()
	{
		return childContainers;
	}

	public void addChildContainer(ContainerNode child)
	{
		childContainers.add(child);
	}
}
