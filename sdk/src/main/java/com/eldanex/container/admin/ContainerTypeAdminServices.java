/*
 * Gives client code one shared object for container type administration: each public method
 * fetches the remote ContainerTypeAdminService through EjbJndiUtil.lookupRemote under the name
 * ContainerTypeAdminBean, passes its arguments and the caller's SecuritySession straight through,
 * and returns the server's result unchanged. The facade itself holds no service reference between
 * calls and keeps no state besides its singleton, so no call order is needed beyond obtaining the
 * instance from getInstance. A failure of either the lookup or the server call reaches the caller
 * as BaseTeamsException. Only some of the service's operations are offered here; others, such as
 * getThumbnail or getContainerTypes, are reached through the interface.
 */
package com.eldanex.container.admin;

import com.eldanex.asset.Asset;
import com.eldanex.asset.content.services.RenditionLoadRequest;
import com.eldanex.common.ejb.util.EjbJndiUtil;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.container.Container;
import com.eldanex.container.ContainerConstants;
import com.eldanex.container.ContainerType;
import com.eldanex.container.ContainerTypeRequest;
import com.eldanex.container.NestedTreeUtils;
import com.eldanex.container.admin.ContainerTypeAdminConstants;
import com.eldanex.container.admin.interfaces.ContainerTypeAdminService;
import com.eldanex.content.ContentDataRequest;
import com.eldanex.content.ContentInfo;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.inherited.InheritedMetadataField;
import com.eldanex.security.SecuritySession;
import java.util.List;
import java.util.Map;

/**
 * Client facade of the container type administration service: looks the bean up through JNDI and calls it.
 */
public class ContainerTypeAdminServices {

	/**
	 * Written and read only inside the synchronized getInstance, so that lock alone keeps two
	 * callers from creating two facades; once set it is never reset.
	 */
	private static ContainerTypeAdminServices instance;

	/**
	 * Private, so getInstance is the only way to obtain a facade.
	 */
	private ContainerTypeAdminServices() {
	}

	/** Returns the facade. */
	public static synchronized ContainerTypeAdminServices getInstance() {
		// Lazy creation: the first call builds the facade, and every later call returns that same
		// object.
		if (instance == null)
			instance = new ContainerTypeAdminServices();
		return instance;
	}

	/**
	 * Called afresh by every public method, so each operation does its own lookup, and a lookup
	 * failure stops the operation before anything is sent to the server.
	 */
	private ContainerTypeAdminService getService() throws BaseTeamsException {
		return EjbJndiUtil.lookupRemote("ContainerTypeAdminBean", ContainerTypeAdminService.class);
	}

	/** Calls updateContainerType on the server. */
	public ContainerType updateContainerType(ContainerType containerType, SecuritySession session) throws BaseTeamsException {
		return getService().updateContainerType(containerType, session);
	}

	/** Calls removeContainerType on the server. */
	public void removeContainerType(TeamsIdentifier deletedType, SecuritySession session) throws BaseTeamsException {
		getService().removeContainerType(deletedType, session);
	}

	/** Calls addChildContainerType on the server. */
	public void addChildContainerType(TeamsIdentifier parent, TeamsIdentifier child, SecuritySession session) throws BaseTeamsException {
		getService().addChildContainerType(parent, child, session);
	}

	/** Calls getContainerType on the server. */
	public ContainerType getContainerType(String typeId, SecuritySession session) throws BaseTeamsException {
		// Unlike the other operations, the type is named here by a String id, not a
		// TeamsIdentifier.
		return getService().getContainerType(typeId, session);
	}

	/** Calls createContainerType on the server. */
	public ContainerType createContainerType(ContainerType containerType, SecuritySession session) throws BaseTeamsException {
		return getService().createContainerType(containerType, session);
	}

	/** Calls setThumbnail on the server. */
	public void setThumbnail(TeamsIdentifier containerType, ContentInfo contentInfo, ContentDataRequest dataRequest, ContainerTypeAdminConstants.ThumbnailSize thumbnailSize, SecuritySession session) throws BaseTeamsException {
		// thumbnailSize picks which of the two images, THUMBNAIL or PREVIEW, gets the content
		// described by contentInfo and dataRequest.
		getService().setThumbnail(containerType, contentInfo, dataRequest, thumbnailSize, session);
	}

	/** Calls getAllContainerTypes on the server. */
	public List<ContainerType> getAllContainerTypes(SecuritySession session) throws BaseTeamsException {
		return getService().getAllContainerTypes(session);
	}

	/** Calls removeAllowedChildren on the server. */
	public ContainerType removeAllowedChildren(TeamsIdentifier parent, List<TeamsIdentifier> children, SecuritySession session) throws BaseTeamsException {
		return getService().removeAllowedChildren(parent, children, session);
	}

	/** Calls updateInheritedFields on the server. */
	public List<InheritedMetadataField> updateInheritedFields(TeamsIdentifier containerTypeId, List<TeamsIdentifier> oneLevelFields, List<TeamsIdentifier> allLevelFields, boolean forceSet, SecuritySession session) throws BaseTeamsException {
		// oneLevelFields and allLevelFields have the same type, so passing them in swapped order
		// still compiles.
		return getService().updateInheritedFields(containerTypeId, oneLevelFields, allLevelFields, forceSet, session);
	}

	/** Calls getAssociatedContainers on the server. */
	public List<Container> getAssociatedContainers(TeamsIdentifier containerTypeId, SecuritySession session) throws BaseTeamsException {
		return getService().getAssociatedContainers(containerTypeId, session);
	}

	/** Calls getContainedAssets on the server. */
	public List<Asset> getContainedAssets(TeamsIdentifier containerTypeId, SecuritySession session) throws BaseTeamsException {
		return getService().getContainedAssets(containerTypeId, session);
	}

	/** Calls getRootContainerLinksForContainerType on the server. */
	public List<Container> getRootContainerLinksForContainerType(TeamsIdentifier containerTypeId, SecuritySession session) throws BaseTeamsException {
		return getService().getRootContainerLinksForContainerType(containerTypeId, session);
	}

	/** Calls isRelationExistingForContainer on the server. */
	public boolean isRelationExistingForContainer(TeamsIdentifier parentTypeId, TeamsIdentifier childTypeId, SecuritySession session) throws BaseTeamsException {
		// Primitive boolean result, so it is true or false and never null.
		return getService().isRelationExistingForContainer(parentTypeId, childTypeId, session);
	}

}
