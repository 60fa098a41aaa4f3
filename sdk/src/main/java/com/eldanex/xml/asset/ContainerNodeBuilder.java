package com.eldanex.xml.asset;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.eldanex.asset.Asset;
import com.eldanex.asset.services.AssetDataLoadRequest;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.container.Container;
import com.eldanex.container.services.ContainerServices;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;

/**
 * Builds the folder tree of a set of exported assets (the HIERARCHY section of the export XML) by
 * walking up from each asset through its parent folders. With selected folders set, the tree is cut
 * at them: they are its roots, and assets and folders outside them are left out; without, the roots
 * are the top folders.
 */
public class ContainerNodeBuilder
{
	private static final Log log = LogFactory.getLog(ContainerNodeBuilder.class);

	private final ContainerServices containerServices;
	private Set<String> selectedContainerIds = new HashSet<String>();

	/** Nodes by container id; a null value marks a container outside the selected folders. */
	private final Map<String, ContainerNode> nodes = new HashMap<String, ContainerNode>();
	private final List<ContainerNode> roots = new ArrayList<ContainerNode>();
	private final AssetDataLoadRequest loadRequest = new AssetDataLoadRequest();

	public ContainerNodeBuilder(ContainerServices containerServices)
	{
		this.containerServices = containerServices;
	}

	/** The folders at which the tree is cut (null or empty: none). */
	public void setSelectedContainerIds(List<TeamsIdentifier> containerIds)
	{
		selectedContainerIds = new HashSet<String>();
		if (containerIds != null)
		{
			for (TeamsIdentifier id : containerIds)
			{
				selectedContainerIds.add(id.asString());
			}
		}
	}

	/**
	 * The root folders of the given assets, each holding its sub-folders and assets; an asset in
	 * several folders stands in each of them.
	 */
	public List<ContainerNode> constructContainerHeirarchFromAssets(List<Asset> assets, SecuritySession session)
			throws BaseTeamsException
	{
		for (Asset asset : assets)
		{
			if (asset.getAssetId() == null)
			{
				continue;
			}
			List<Container> parents = containerServices.getParentContainers(asset.getAssetId(), loadRequest, session);
			if (parents == null)
			{
				continue;
			}
			for (Container parent : parents)
			{
				ContainerNode node = nodeFor(parent, session, new HashSet<String>());
				if (node != null)
				{
					node.addAsset(asset);
				}
			}
		}
		return roots;
	}

	/** The node of a container, built with those of its ancestors; null when it lies outside the selection. */
	private ContainerNode nodeFor(Container container, SecuritySession session, Set<String> path) throws BaseTeamsException
	{
		String id = container.getAssetId().asString();
		if (nodes.containsKey(id))
		{
			return nodes.get(id);
		}
		if (!path.add(id))
		{
			log.warn("Folder " + id + " is its own ancestor; the walk up stops there");
			return null;
		}
		ContainerNode node = null;
		if (selectedContainerIds.contains(id))
		{
			node = new ContainerNode(container.getAssetId(), container.getName());
			roots.add(node);
		}
		else
		{
			List<Container> parents = containerServices.getParentContainers(container.getAssetId(), loadRequest, session);
			if (parents == null || parents.isEmpty())
			{
				if (selectedContainerIds.isEmpty())
				{
					node = new ContainerNode(container.getAssetId(), container.getName());
					roots.add(node);
				}
			}
			else
			{
				// a folder stands in the tree once: under its first parent that is inside the selection
				for (Container parent : parents)
				{
					ContainerNode parentNode = nodeFor(parent, session, path);
					if (parentNode != null)
					{
						node = new ContainerNode(container.getAssetId(), container.getName());
						parentNode.addChildContainer(node);
						break;
					}
				}
			}
		}
		nodes.put(id, node);
		return node;
	}
}
