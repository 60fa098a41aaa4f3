/*
 * Declares the remote view of container type administration: adding, creating, reading, updating
 * and removing types, the child types a parent type allows, the two thumbnail images, inherited
 * metadata fields, and lookups of the containers, assets and identifiers tied to a type. Every
 * operation takes the caller's SecuritySession last and declares BaseTeamsException.
 * ContainerTypeAdminServices looks this interface up remotely and forwards to it. Its methods and
 * signatures match ContainerTypeAdminServiceLocal one for one, so a change here needs the same
 * change there to keep both views alike.
 */
package com.eldanex.container.admin.interfaces;

import com.eldanex.asset.Asset;
import com.eldanex.asset.content.services.RenditionLoadRequest;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.container.Container;
import com.eldanex.container.ContainerConstants;
import com.eldanex.container.ContainerType;
import com.eldanex.container.ContainerTypeRequest;
import com.eldanex.container.NestedTreeUtils;
import com.eldanex.container.admin.ContainerTypeAdminConstants;
import com.eldanex.content.ContentDataRequest;
import com.eldanex.content.ContentInfo;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.inherited.InheritedMetadataField;
import com.eldanex.security.SecuritySession;
import java.util.List;
import java.util.Map;

/**
 * Remote business interface of the container type administration service (ContainerTypeAdminBean).
 */
public interface ContainerTypeAdminService {

	/**
	 * Takes the parent identifier together with the new type and returns nothing, whereas
	 * createContainerType takes only the type and returns a ContainerType.
	 */
	void addContainerType(TeamsIdentifier parent, ContainerType nuType, SecuritySession session) throws BaseTeamsException;

	ContainerType updateContainerType(ContainerType containerType, SecuritySession session) throws BaseTeamsException;

	void removeContainerType(TeamsIdentifier deletedType, SecuritySession session) throws BaseTeamsException;

	void addChildContainerType(TeamsIdentifier parent, TeamsIdentifier child, SecuritySession session) throws BaseTeamsException;

	ContainerType getContainerType(String typeId, SecuritySession session) throws BaseTeamsException;

	/**
	 * Batch form of getContainerType: results come back in a String-keyed map, not a list, so
	 * callers find each type by key rather than by position.
	 */
	Map<String, ContainerType> getContainerTypes(List<String> ids, SecuritySession session) throws BaseTeamsException;

	ContainerType createContainerType(ContainerType containerType, SecuritySession session) throws BaseTeamsException;

	void setThumbnail(TeamsIdentifier containerType, ContentInfo contentInfo, ContentDataRequest dataRequest, ContainerTypeAdminConstants.ThumbnailSize thumbnailSize, SecuritySession session) throws BaseTeamsException;

	/**
	 * Reads back one of the two images; the RenditionLoadRequest and ContentDataRequest shape what
	 * is loaded, and the result is a ContentInfo.
	 */
	ContentInfo getThumbnail(TeamsIdentifier containerType, ContainerTypeAdminConstants.ThumbnailSize thumbnailSize, RenditionLoadRequest loadRequest, ContentDataRequest dataRequest, SecuritySession session) throws BaseTeamsException;

	List<ContainerType> getAllContainerTypes(SecuritySession session) throws BaseTeamsException;

	ContainerType getContainerTypeByName(String name, SecuritySession session) throws BaseTeamsException;

	ContainerType removeAllowedChildren(TeamsIdentifier parent, List<TeamsIdentifier> children, SecuritySession session) throws BaseTeamsException;

	/**
	 * addInheritedFields and updateInheritedFields share one parameter shape: a one-level and an
	 * all-level list of field identifiers, then forceSet; both return an InheritedMetadataField
	 * list.
	 */
	List<InheritedMetadataField> addInheritedFields(TeamsIdentifier containerTypeId, List<TeamsIdentifier> oneLevelFields, List<TeamsIdentifier> allLevelFields, boolean forceSet, SecuritySession session) throws BaseTeamsException;

	List<InheritedMetadataField> updateInheritedFields(TeamsIdentifier containerTypeId, List<TeamsIdentifier> oneLevelFields, List<TeamsIdentifier> allLevelFields, boolean forceSet, SecuritySession session) throws BaseTeamsException;

	List<InheritedMetadataField> getInheritedFields(TeamsIdentifier containerTypeId, SecuritySession session) throws BaseTeamsException;

	/**
	 * Takes one list of field identifiers and returns nothing, without the one-level and all-level
	 * split used when adding.
	 */
	void removeInhertedFields(TeamsIdentifier containerTypeId, List<TeamsIdentifier> fields, SecuritySession session) throws BaseTeamsException;

	List<Container> getAssociatedContainers(TeamsIdentifier containerTypeId, SecuritySession session) throws BaseTeamsException;

	List<Asset> getContainedAssets(TeamsIdentifier containerTypeId, SecuritySession session) throws BaseTeamsException;

	List<Container> getRootContainerLinksForContainerType(TeamsIdentifier containerTypeId, SecuritySession session) throws BaseTeamsException;

	boolean isRelationExistingForContainer(TeamsIdentifier parentTypeId, TeamsIdentifier childTypeId, SecuritySession session) throws BaseTeamsException;

	List<TeamsIdentifier> getContainerTypeIds(ContainerConstants.ContainerTypeFilter containerTypeFilter, SecuritySession session) throws BaseTeamsException;

	List<ContainerType> getCreatableContainerTypes(ContainerTypeRequest containerTypeRequest, SecuritySession session) throws BaseTeamsException;

	List<InheritedMetadataField> getInheritedMetadataFieldsForFieldId(TeamsIdentifier inheritedFieldId, SecuritySession session) throws BaseTeamsException;

	List<TeamsIdentifier> getAssoicatedContainerTypesForModelId(TeamsIdentifier modelId, SecuritySession session) throws BaseTeamsException;

	List<TeamsIdentifier> getContainerIdsForContainerType(TeamsIdentifier containerTypeId, SecuritySession session) throws BaseTeamsException;

	/**
	 * The update and delete forms below both act on a NestedTreeUtils.UoiList together with a list
	 * of inherited field identifiers, and return nothing.
	 */
	void updateContainerTypeInheritanceMDForContainers(NestedTreeUtils.UoiList uoiIds, List<TeamsIdentifier> inheritedFields, SecuritySession session) throws BaseTeamsException;

	void deleteContainerTypeInheritanceMDForContainers(NestedTreeUtils.UoiList uoiIds, List<TeamsIdentifier> inheritedFields, SecuritySession session) throws BaseTeamsException;

	/**
	 * Same parameters as updateInheritedFields with doNotUpdateCache added after forceSet; both
	 * flags are boolean, so passing them in the wrong order still compiles.
	 */
	List<InheritedMetadataField> updateInheritedFieldsWithOutCache( TeamsIdentifier containerTypeId, List<TeamsIdentifier> oneLevelFields, List<TeamsIdentifier> allLevelFields, boolean forceSet, boolean doNotUpdateCache, SecuritySession session) throws BaseTeamsException;

}
