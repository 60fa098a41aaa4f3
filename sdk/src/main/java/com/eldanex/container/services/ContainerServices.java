/*
 * Gives client code one shared entry point to the container service. getInstance lazily creates
 * the single instance, and each public method looks up the remote ContainerService registered as
 * "ContainerBean" through EjbJndiUtil, forwards its arguments unchanged and returns the bean's
 * result. The lookup result is never kept, so every call performs its own lookup, and a
 * BaseTeamsException from the lookup propagates to the caller just like one from the call itself.
 */
package com.eldanex.container.services;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetConstants;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.AssetList;
import com.eldanex.asset.AssetStateOptions;
import com.eldanex.asset.BulkAssetResult;
import com.eldanex.asset.FolderEditDataSet;
import com.eldanex.asset.selection.SelectionContext;
import com.eldanex.asset.services.AssetDataLoadRequest;
import com.eldanex.common.ejb.util.EjbJndiUtil;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.container.Container;
import com.eldanex.container.ContainerChildSortCriteria;
import com.eldanex.container.ContainerConstants;
import com.eldanex.container.ContainerPath;
import com.eldanex.container.ContainerPosition;
import com.eldanex.container.ContainerPropertyTemplate;
import com.eldanex.container.ListOperationResult;
import com.eldanex.container.PropertyTemplateExcept;
import com.eldanex.container.RelatedContainersRequest;
import com.eldanex.container.RootIdentifier;
import com.eldanex.container.SubtreeCopyRequest;
import com.eldanex.container.interfaces.ContainerService;
import com.eldanex.content.ContentDataRequest;
import com.eldanex.content.ContentInfo;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.recent.RecentAccessContainerSortCriteria;
import com.eldanex.security.SecuritySession;
import java.util.List;
import java.util.Map;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Client facade of the container (folder) service: looks the bean up through JNDI and calls it.
 */
public class ContainerServices {

	/**
	 * Created on first use and guarded by the synchronized getInstance.
	 */
	private static ContainerServices instance;

	/**
	 * Private so that getInstance is the only way to obtain the facade.
	 */
	private ContainerServices() {
	}

	/** Returns the facade. */
	public static synchronized ContainerServices getInstance() {
		// The method is synchronized, which makes this check and the assignment atomic, so two
		// threads calling it for the first time cannot create two instances.
		if (instance == null)
			instance = new ContainerServices();
		return instance;
	}

	/**
	 * Called once per facade method instead of being cached; the "ContainerBean" name must match
	 * the name under which the bean is bound in JNDI.
	 */
	private ContainerService getService() throws BaseTeamsException {
		return EjbJndiUtil.lookupRemote("ContainerBean", ContainerService.class);
	}

	/** Calls getChildAssets on the server. */
	public List<Asset> getChildAssets(TeamsIdentifier parentId, int startIndex, int count, AssetDataLoadRequest request, SecuritySession session) throws BaseTeamsException {
		return getService().getChildAssets(parentId, startIndex, count, request, session);
	}

	/** Calls getChildren on the server. */
	public List<? extends Asset> getChildren(TeamsIdentifier parentId, int startIndex, int count, AssetDataLoadRequest request, SecuritySession session) throws BaseTeamsException {
		return getService().getChildren(parentId, startIndex, count, request, session);
	}

	/** Calls getParentContainers on the server. */
	public List<Container> getParentContainers(TeamsIdentifier id, AssetDataLoadRequest request, SecuritySession session) throws BaseTeamsException {
		return getService().getParentContainers(id, request, session);
	}

	/** Calls createContainer on the server. */
	public Container createContainer(Container container, TeamsIdentifier parentId, SecuritySession session) throws BaseTeamsException {
		return getService().createContainer(container, parentId, session);
	}

	/** Calls getContainer on the server. */
	public Container getContainer(AssetIdentifier id, AssetDataLoadRequest request, SecuritySession session) throws BaseTeamsException {
		return getService().getContainer(id, request, session);
	}

	/** Calls getContainers on the server. */
	public List<Container> getContainers(List<AssetIdentifier> ids, AssetDataLoadRequest request, SecuritySession session) throws BaseTeamsException {
		return getService().getContainers(ids, request, session);
	}

}
