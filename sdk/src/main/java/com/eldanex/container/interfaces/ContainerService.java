/*
 * Declares the remote operations of the folder service: counting and listing a container's
 * parents, children and descendants; creating, renaming and removing containers; inserting,
 * moving, detaching and copying children or whole subtrees; property template exceptions;
 * rendition content; and root and recently accessed container views. Every method takes the
 * caller's SecuritySession last and declares BaseTeamsException. Listing methods come in families
 * that differ in what they return (Asset or Container objects, identifiers, or an AssetList) and
 * in whether they take sort criteria, while sharing startIndex and count arguments. Several
 * operations exist in two forms, one taking explicit identifier lists and one taking a
 * SelectionContext.
 */
package com.eldanex.container.interfaces;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetConstants;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.AssetList;
import com.eldanex.asset.AssetStateOptions;
import com.eldanex.asset.BulkAssetResult;
import com.eldanex.asset.FolderEditDataSet;
import com.eldanex.asset.selection.SelectionContext;
import com.eldanex.asset.services.AssetDataLoadRequest;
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
import com.eldanex.content.ContentDataRequest;
import com.eldanex.content.ContentInfo;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.recent.RecentAccessContainerSortCriteria;
import com.eldanex.security.SecuritySession;
import java.util.List;
import java.util.Map;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Remote business interface of the container (folder) service (ContainerBean).
 */
public interface ContainerService {

	/**
	 * Boxed Boolean result, like several others here, so a null return is possible by the
	 * language, and unboxing a null throws NullPointerException.
	 */
	Boolean hasPermissionOnAllDescendants(TeamsIdentifier topContainer, ContainerConstants.ChildFilter filter, ContainerConstants.ChildType childType, boolean isImmediateOnly, SecuritySession session) throws BaseTeamsException;

	/**
	 * depth comes first, ahead of the filter and the parent, unlike most methods here where the
	 * identifier leads.
	 */
	List<TeamsIdentifier> getChildrenOfMultipleSubtrees(int depth, ContainerConstants.ChildFilter filter, TeamsIdentifier parent, SecuritySession session) throws BaseTeamsException;

	Long getParentCount(TeamsIdentifier id, SecuritySession session) throws BaseTeamsException;

	/**
	 * isImmediateOnly is the first argument and parentId the second; the ChildType and ChildFilter
	 * then narrow which children are counted.
	 */
	Long getChildCount(boolean isImmediateOnly, TeamsIdentifier parentId, ContainerConstants.ChildType type, ContainerConstants.ChildFilter childFilter, SecuritySession session) throws BaseTeamsException;

	/**
	 * Takes many parents at once and returns a map of maps with Long values;
	 * getAltMapForChildCounts and getMapForChildAssetCounts return the same shape for a single
	 * parent.
	 */
	Map<String, Map<String, Long>> getMapForChildCounts(List<TeamsIdentifier> parentIds, ContainerConstants.ChildFilter childFilter, SecuritySession session) throws BaseTeamsException;

	Map<String, Map<String, Long>> getAltMapForChildCounts(TeamsIdentifier parentContainerId, SecuritySession session) throws BaseTeamsException;

	/**
	 * startIndex and count pick a window of the children; the Sorted variants add a List of
	 * ContainerChildSortCriteria.
	 */
	List<Asset> getChildAssets(TeamsIdentifier parentId, int startIndex, int count, AssetDataLoadRequest request, SecuritySession session) throws BaseTeamsException;

	/**
	 * Like getSortedChildAssets, but returns an AssetList and also takes a GroupingAttribute.
	 */
	AssetList getSortedChildAssetsWithSummary(TeamsIdentifier parentId, int startIndex, int count, AssetDataLoadRequest request, AssetConstants.GroupingAttribute groupBy, List<ContainerChildSortCriteria> sortOrder, SecuritySession session) throws BaseTeamsException;

	List<Asset> getSortedChildAssets(TeamsIdentifier parentId, int startIndex, int count, AssetDataLoadRequest request, List<ContainerChildSortCriteria> sortOrder, SecuritySession session) throws BaseTeamsException;

	List<Container> getChildContainers(TeamsIdentifier parentId, int startIndex, int count, AssetDataLoadRequest request, SecuritySession session) throws BaseTeamsException;

	List<Container> getSortedChildContainers(TeamsIdentifier parentId, int startIndex, int count, AssetDataLoadRequest request, List<ContainerChildSortCriteria> sortOrder, SecuritySession session) throws BaseTeamsException;

	/**
	 * The List of ? extends Asset lets a caller read each element as an Asset but add nothing
	 * except null to the returned list.
	 */
	List<? extends Asset> getChildren(TeamsIdentifier parentId, int startIndex, int count, AssetDataLoadRequest request, SecuritySession session) throws BaseTeamsException;

	List<? extends Asset> getSortedChildren(TeamsIdentifier parentId, int startIndex, int count, AssetDataLoadRequest request, List<ContainerChildSortCriteria> sortOrder, SecuritySession session) throws BaseTeamsException;

	List<Container> getParentContainers(TeamsIdentifier id, AssetDataLoadRequest request, SecuritySession session) throws BaseTeamsException;

	List<Container> getParentFolders(TeamsIdentifier id, AssetDataLoadRequest request, SecuritySession session) throws BaseTeamsException;

	/**
	 * The identifier variants mirror the object-returning ones above with the AssetDataLoadRequest
	 * dropped.
	 */
	List<TeamsIdentifier> getChildAssetsIds(TeamsIdentifier parentId, int startIndex, int count, SecuritySession session) throws BaseTeamsException;

	List<TeamsIdentifier> getSortedChildAssetsIds(TeamsIdentifier parentId, int startIndex, int count, List<ContainerChildSortCriteria> sortOrder, SecuritySession session) throws BaseTeamsException;

	List<TeamsIdentifier> getChildContainersIds(TeamsIdentifier parentId, int startIndex, int count, SecuritySession session) throws BaseTeamsException;

	List<TeamsIdentifier> getSortedChildContainersIds(TeamsIdentifier parentId, int startIndex, int count, List<ContainerChildSortCriteria> sortOrder, SecuritySession session) throws BaseTeamsException;

	List<TeamsIdentifier> getChildrenIds(TeamsIdentifier parentId, int startIndex, int count, SecuritySession session) throws BaseTeamsException;

	/**
	 * The AllVersions forms of getChildrenIds and getAllDescendantIds take the same arguments as
	 * their plain forms.
	 */
	List<TeamsIdentifier> getChildrenIdsAllVersions(TeamsIdentifier parentId, int startIndex, int count, SecuritySession session) throws BaseTeamsException;

	List<TeamsIdentifier> getSortedChildrenIds(TeamsIdentifier parentId, int startIndex, int count, List<ContainerChildSortCriteria> sortOrder, SecuritySession session) throws BaseTeamsException;

	/**
	 * Maps each child identifier to a String, with paging, sort criteria and a ChildType limiting
	 * which children are included.
	 */
	Map<TeamsIdentifier, String> getChildIdsToContentTypeMap(TeamsIdentifier parentId, int startIndex, int count, List<ContainerChildSortCriteria> sortOrder, ContainerConstants.ChildType containerChildType, SecuritySession session) throws BaseTeamsException;

	/**
	 * Unpaged: the whole descendant list comes back in one result.
	 */
	List<TeamsIdentifier> getAllDescendantIds(TeamsIdentifier parentId, SecuritySession session) throws BaseTeamsException;

	List<TeamsIdentifier> getAllDescendantIdsAllVersions(TeamsIdentifier parentId, SecuritySession session) throws BaseTeamsException;

	/**
	 * Returns AssetIdentifier values, whereas the child identifier methods return TeamsIdentifier.
	 */
	List<AssetIdentifier> getParentContainersIds(TeamsIdentifier id, SecuritySession session) throws BaseTeamsException;

	/**
	 * Returns a full Container, while the by-name creators below return only an AssetIdentifier
	 * and name the container type by a String.
	 */
	Container createContainer(Container container, TeamsIdentifier parentId, SecuritySession session) throws BaseTeamsException;

	Boolean renameContainer(AssetIdentifier containerId, String updatedName, SecuritySession session) throws BaseTeamsException;

	AssetIdentifier createRootContainerByName(String containerName, ContainerConstants.RootType rootType, String containerTypeName, SecuritySession session) throws BaseTeamsException;

	AssetIdentifier createContainerByName(String containerName, TeamsIdentifier parentId, String containerTypeName, SecuritySession session) throws BaseTeamsException;

	/**
	 * canRemoveSubtree takes the same topContainer, depth and two DeleteUoiOptions but no
	 * DeleteStructureOptions, so a check can be made with the same values before this call.
	 */
	Boolean removeContainers(TeamsIdentifier topContainer, int depth, ContainerConstants.DeleteUoiOptions assetOption, ContainerConstants.DeleteUoiOptions containerOption, ContainerConstants.DeleteStructureOptions structOption, SecuritySession session) throws BaseTeamsException;

	Boolean canRemoveSubtree(TeamsIdentifier topContainer, int depth, ContainerConstants.DeleteUoiOptions assetOption, ContainerConstants.DeleteUoiOptions containerOption, SecuritySession session) throws BaseTeamsException;

	/**
	 * Argument order differs across the list operations: insertChildren puts the ContainerPosition
	 * first and the parent last, while moveContainers puts the position last; each returns a
	 * ListOperationResult.
	 */
	ListOperationResult insertChildren(ContainerPosition pos, List<TeamsIdentifier> childIds, TeamsIdentifier parentCotainerId, SecuritySession session) throws BaseTeamsException;

	ListOperationResult insertChildrenBySelectionContext(SelectionContext selectionContext, TeamsIdentifier parentContainerId, ContainerPosition pos, SecuritySession session) throws BaseTeamsException;

	/**
	 * parentContainer and newParentContainer are both TeamsIdentifier, so swapping them is not
	 * caught by the compiler.
	 */
	ListOperationResult moveContainers(TeamsIdentifier parentContainer, List<TeamsIdentifier> childIds, TeamsIdentifier newParentContainer, ContainerPosition pos, SecuritySession session) throws BaseTeamsException;

	ListOperationResult moveContainersBySelectionContext(TeamsIdentifier parentContainer, SelectionContext selectionContext, TeamsIdentifier newParentContainer, ContainerPosition pos, SecuritySession session) throws BaseTeamsException;

	/**
	 * The four copy forms share newTopId, position, depth and a SubtreeCopyRequest; in a request
	 * whose setters were not called, the four boolean options are false and the option, policy
	 * list and error handling fields are null.
	 */
	AssetIdentifier copySubtree(TeamsIdentifier newTopId, TeamsIdentifier copyContainer, ContainerPosition position, int depth, SubtreeCopyRequest request, SecuritySession session) throws BaseTeamsException;

	List<AssetIdentifier> copySubtreeList(TeamsIdentifier newTopId, List<TeamsIdentifier> copyContainers, ContainerPosition position, int depth, SubtreeCopyRequest request, SecuritySession session) throws BaseTeamsException;

	List<AssetIdentifier> copySubtreeListUsingSelectionContext(TeamsIdentifier newTopId, SelectionContext context , ContainerPosition position, int depth, SubtreeCopyRequest request, SecuritySession session) throws BaseTeamsException;

	/**
	 * Same arguments as copySubtreeListUsingSelectionContext, returning a BulkAssetResult instead
	 * of a list of identifiers.
	 */
	BulkAssetResult copySubtreeListReturnBulkAssetResult(TeamsIdentifier newTopId, SelectionContext context , ContainerPosition position, int depth, SubtreeCopyRequest request, SecuritySession session) throws BaseTeamsException;

	ListOperationResult appendChildren(List<TeamsIdentifier> childIds, TeamsIdentifier parentId, SecuritySession session) throws BaseTeamsException;

	ListOperationResult detachChildren(TeamsIdentifier parentId, List<TeamsIdentifier> assetIds, SecuritySession session) throws BaseTeamsException;

	/**
	 * Argument order is parent first, child second.
	 */
	Boolean isDescendant(TeamsIdentifier parent, TeamsIdentifier child, SecuritySession session) throws BaseTeamsException;

	/**
	 * The candidate children come first and parentId last, with ignoreTree and ignoredParents
	 * between them.
	 */
	ListOperationResult canContain(List<TeamsIdentifier> children, TeamsIdentifier ignoreTree, List<TeamsIdentifier> ignoredParents, TeamsIdentifier parentId, SecuritySession session) throws BaseTeamsException;

	Container getContainer(AssetIdentifier id, AssetDataLoadRequest request, SecuritySession session) throws BaseTeamsException;

	List<Container> getContainers(List<AssetIdentifier> ids, AssetDataLoadRequest request, SecuritySession session) throws BaseTeamsException;

	/**
	 * Returns Swing DefaultMutableTreeNode objects, a Serializable tree type, so the structure can
	 * be sent back across the remote boundary.
	 */
	List<DefaultMutableTreeNode> getFullStructure(List<TeamsIdentifier> topNodes, boolean loadAssets, int uoiLimit, int depth, ContainerConstants.ChildFilter filter, SecuritySession session) throws BaseTeamsException;

	/**
	 * Primitive boolean, so never null, unlike the Boolean results of most yes-or-no methods here.
	 */
	boolean hasAssignablePolicies(List<TeamsIdentifier> topNodes, int depth, ContainerConstants.ChildType childType, ContainerConstants.ChildFilter securityFilter, SecuritySession session) throws BaseTeamsException;

	Map<TeamsIdentifier, List<TeamsIdentifier>> retrieveRelatedContainers(List<TeamsIdentifier> containers, RelatedContainersRequest request, SecuritySession session) throws BaseTeamsException;

	List<PropertyTemplateExcept> getContainerPropertyTemplateExcepts(TeamsIdentifier containerId, SecuritySession session) throws BaseTeamsException;

	/**
	 * Of the three template-except writers, only replaceContainerPropertyTemplateExcepts names the
	 * container; update and remove take just the except list.
	 */
	Boolean updateContainerPropertyTemplateExcepts(List<PropertyTemplateExcept> templateExcepts, SecuritySession session) throws BaseTeamsException;

	Boolean replaceContainerPropertyTemplateExcepts(TeamsIdentifier containerId, List<PropertyTemplateExcept> templateExcepts, SecuritySession session) throws BaseTeamsException;

	Boolean removeContainerPropertyTemplateExcepts(List<PropertyTemplateExcept> templateExcepts, SecuritySession session) throws BaseTeamsException;

	Boolean updateContainerDefaultPropertyTemplate(TeamsIdentifier containerId, TeamsIdentifier propertyTemplateId, SecuritySession session) throws BaseTeamsException;

	List<ContainerPath> stringToContainerPath(List<String> path, TeamsIdentifier relativeContainerId, SecuritySession session) throws BaseTeamsException;

	List<AssetIdentifier> getChidAssetsWithNames(TeamsIdentifier parentContainerId, List<String> assetNames, SecuritySession session) throws BaseTeamsException;

	List<Container> retrieveContainersByDefaultPropertyTemplateId(AssetIdentifier templateId, AssetDataLoadRequest request, SecuritySession session) throws BaseTeamsException;

	List<Container> retrieveContainersByPropertyTemplateExceptId(AssetIdentifier templateId, AssetDataLoadRequest request, SecuritySession session) throws BaseTeamsException;

	Map<String, Map<String, Long>> getMapForChildAssetCounts(TeamsIdentifier parentContainerId, SecuritySession session) throws BaseTeamsException;

	/**
	 * Takes a containerId and an assetId plus the content and a String renditionType, whereas
	 * deleteRenditionContent takes only the containerId.
	 */
	Boolean addOrUpdateRenditionContent(TeamsIdentifier containerId, AssetIdentifier assetId, ContentInfo contentInfo, ContentDataRequest dataRequest, String renditionType, SecuritySession session) throws BaseTeamsException;

	Boolean deleteRenditionContent(TeamsIdentifier containerId, SecuritySession session) throws BaseTeamsException;

	void updateFolder(FolderEditDataSet folderEditDataSet, SecuritySession session) throws BaseTeamsException;

	List<Container> getRootContainersWithCounts(SecuritySession session) throws BaseTeamsException;

	Container getRootContainerWithCounts(RootIdentifier rootId, SecuritySession session) throws BaseTeamsException;

	BulkAssetResult unDeleteContainerHierarchy(SelectionContext selectionContext, AssetStateOptions assetStateOptions, SecuritySession session) throws BaseTeamsException;

	ListOperationResult detachChildrenBySelectionContext(TeamsIdentifier parentId, SelectionContext selectionContext, SecuritySession session) throws BaseTeamsException;

	ContainerPropertyTemplate retrieveAllContainerPropertyTemplates(TeamsIdentifier containerId, SecuritySession session) throws BaseTeamsException;

	/**
	 * containerPaths is both an argument and the result type; when called remotely the argument
	 * travels by value, so the caller should use the returned map rather than expect its own map
	 * to change.
	 */
	Map<TeamsIdentifier, List<ContainerPath>> retrievePathWithChildren(List<TeamsIdentifier> nodeId, Map<TeamsIdentifier, List<ContainerPath>> containerPaths, SecuritySession session) throws BaseTeamsException;

	List<TeamsIdentifier> detachParents(TeamsIdentifier objectId, List<TeamsIdentifier> parentIds, SecuritySession session) throws BaseTeamsException;

	/**
	 * Paged like the child listings but ordered by RecentAccessContainerSortCriteria, and with no
	 * container argument.
	 */
	List<Container> getRecentAccessContainers(int startIndex, int count, AssetDataLoadRequest request, List<RecentAccessContainerSortCriteria> sortCriteriaList, SecuritySession session) throws BaseTeamsException;

}
