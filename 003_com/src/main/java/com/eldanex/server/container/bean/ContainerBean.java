package com.eldanex.server.container.bean;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetConstants.GroupingAttribute;
import com.eldanex.asset.AssetEditDataSet;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.AssetList;
import com.eldanex.asset.AssetStateOptions;
import com.eldanex.asset.BulkAssetResult;
import com.eldanex.asset.FolderEditDataSet;
import com.eldanex.asset.selection.SelectionContext;
import com.eldanex.asset.services.AssetDataLoadRequest;
import com.eldanex.common.bulk.BulkProcessingConstants;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.container.Container;
import com.eldanex.container.ContainerChildSortCriteria;
import com.eldanex.container.ContainerConstants;
import com.eldanex.container.ContainerConstants.ChildFilter;
import com.eldanex.container.ContainerConstants.ChildSortField;
import com.eldanex.container.ContainerConstants.ChildSortOrder;
import com.eldanex.container.ContainerConstants.ChildType;
import com.eldanex.container.ContainerConstants.DeleteStructureOptions;
import com.eldanex.container.ContainerConstants.DeleteUoiOptions;
import com.eldanex.container.ContainerConstants.OtherParentsOption;
import com.eldanex.container.ContainerConstants.RootType;
import com.eldanex.container.ContainerPath;
import com.eldanex.container.ContainerPosition;
import com.eldanex.container.ContainerPropertyTemplate;
import com.eldanex.container.ListOperationResult;
import com.eldanex.container.NestedTreeUtils.UoiList;
import com.eldanex.container.PropertyTemplateExcept;
import com.eldanex.container.RelatedContainersRequest;
import com.eldanex.container.RootIdentifier;
import com.eldanex.container.SubtreeCopyRequest;
import com.eldanex.container.interfaces.ContainerService;
import com.eldanex.container.interfaces.ContainerServiceLocal;
import com.eldanex.content.ContentDataRequest;
import com.eldanex.content.ContentInfo;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.task.AssetEditTask;
import com.eldanex.server.common.bean.TeamsSessionBean;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.container.task.AppendChildrenTask;
import com.eldanex.server.container.task.CanContainTask;
import com.eldanex.server.container.task.CanDeleteSubtreeTask;
import com.eldanex.server.container.task.CheckAssignablePoliciesTask;
import com.eldanex.server.container.task.CopySubtreeTask;
import com.eldanex.server.container.task.CreateContainerByNameTask;
import com.eldanex.server.container.task.CreateContainerTask;
import com.eldanex.server.container.task.DetachChildrenTask;
import com.eldanex.server.container.task.DissolveContainersStructureTask;
import com.eldanex.server.container.task.GetAllDescendantsTask;
import com.eldanex.server.container.task.GetAltMapOfChildCountTask;
import com.eldanex.server.container.task.GetChildAssetsWithNameTask;
import com.eldanex.server.container.task.GetChildCountTask;
import com.eldanex.server.container.task.GetChildIdsTask;
import com.eldanex.server.container.task.GetChildrenMultiSubtreeTask;
import com.eldanex.server.container.task.GetChildrenTask;
import com.eldanex.server.container.task.GetChildrenWithSummaryTask;
import com.eldanex.server.container.task.GetContainersByIdTask;
import com.eldanex.server.container.task.GetFullStructureTask;
import com.eldanex.server.container.task.GetMapOfChildCountTask;
import com.eldanex.server.container.task.GetParentContainersTask;
import com.eldanex.server.container.task.GetParentIdsTask;
import com.eldanex.server.container.task.GetParentsCountTask;
import com.eldanex.server.container.task.GetPropertyTemplateExceptsByIdTask;
import com.eldanex.server.container.task.GetRootContainerWithCountsTask;
import com.eldanex.server.container.task.GetRootContainersWithCountsTask;
import com.eldanex.server.container.task.HasPermissionToAllDescendantsTask;
import com.eldanex.server.container.task.InsertChildrenTask;
import com.eldanex.server.container.task.IsDescendantTask;
import com.eldanex.server.container.task.MoveContainersTask;
import com.eldanex.server.container.task.RemoveContainerRenditionsTask;
import com.eldanex.server.container.task.RemoveContainerTemplateExceptsTask;
import com.eldanex.server.container.task.RenameContainerTask;
import com.eldanex.server.container.task.ReplaceContainerTemplateExceptsTask;
import com.eldanex.server.container.task.RetrieveAllContainerPropertyTemplatesTask;
import com.eldanex.server.container.task.RetrieveContainerPathForStringTask;
import com.eldanex.server.container.task.RetrieveContainersByDefaultPropertyTemplateIdTask;
import com.eldanex.server.container.task.RetrieveContainersByPropertyTemplateExceptIdTask;
import com.eldanex.server.container.task.RetrieveRelatedContainersTask;
import com.eldanex.server.container.task.SetContainerRenditionsTask;
import com.eldanex.server.container.task.UnDeleteContainerHierarchyTask;
import com.eldanex.server.container.task.UpdateContainerPropertyTemplate;
import com.eldanex.server.container.task.UpdateContainerTemplateExceptsTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.annotation.Resources;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.sql.DataSource;
import javax.swing.tree.DefaultMutableTreeNode;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.ejb3.annotation.Clustered;

/**
 * Container Service EJB Interfaces exposed for local and remote clients to access
 * all container services.
 *
 */
@Stateless
@Local(ContainerServiceLocal.class)
@Remote(ContainerService.class)
@Resources({ @Resource(type = DataSource.class, name = "jdbc/teamsdb", mappedName = "java:/jdbc/teamsdb"),
        @Resource(type = ConnectionFactory.class, name = "jms/eldanex/XAConnectionFactory", mappedName = "java:/JmsXA"),
        @Resource(type = Destination.class, name = "jms/eldanex/EventDest", mappedName = "TEAMS/events") })
@Clustered
public class ContainerBean extends TeamsSessionBean {
    // Every public method below wraps one server task: it builds the task, runs it through
    // executeTask with the caller's session, and usually turns an unsuccessful TaskResult into a
    // BaseTeamsException. The bean is stateless and clustered, so keep state out of instance
    // fields. Any call may be served by any instance on any node.
    private static final Log log = LogFactory.getLog(ContainerBean.class);

    // The no-arg constructor is required for the container to create the stateless bean; setup
    // belongs in TeamsSessionBean.
    public ContainerBean() {
        super();
    }

    /**
     * Tests whether the session's user has permission on the given container and its descendants as well.
     *
     *
     * @param topContainer : the top container in the hierarchy
     * @param filter : filter by which the containers can be filtered for permission tests
     * @param childType : to test on assets (container), containers, or both
     * @param isImmediateOnly : whether to test on the immediate children only or all descendants as well
     * @param session : security session providing access to role and session id
     *
     * @throws BaseTeamsException
     */
    public Boolean hasPermissionOnAllDescendants(TeamsIdentifier topContainer, ContainerConstants.ChildFilter filter, ContainerConstants.ChildType childType,
            boolean isImmediateOnly, SecuritySession session) throws BaseTeamsException {
        log.debug(">>>hasPermissionOnAllDescendants");

        // An unsuccessful result is reported as an exception, so a returned value always comes
        // from a successful task. It may still be null if the task set none.
        HasPermissionToAllDescendantsTask task = new HasPermissionToAllDescendantsTask(topContainer, filter, childType, isImmediateOnly);
        TaskResult<Boolean> result = super.executeTask(task, session);

        if (result.isResultSuccessful() == false) {
            throw new BaseTeamsException("message.error.container-unable-to-determine-permission-on-all-descendants", "Unable to determine permission on all descendants");
        }

        Boolean hasPermission = result.getResultObject();

        log.debug("<<<hasPermissionOnAllDescendants");
        return hasPermission;
    }

    /**
     * Get children of the subtrees below the passed in parent container.
     *
     * @param depth the depth of the subtrees to process
     * @param childFilter the containers can be filtered by the provided filter
     * @param containerIds the parent container to get the children of
     *
     * @return a list<TeamsIdentifier> of the children
     * @throws BaseTeamsException
     */
    public List<TeamsIdentifier> getChildrenOfMultipleSubtrees(int depth, ContainerConstants.ChildFilter childFilter, TeamsIdentifier containerIds, SecuritySession session)
            throws BaseTeamsException {
        log.debug(">>>getChildrenOfMultipleSubtrees");

        // The task returns a UoiList, which is handed back directly as a List of identifiers. No
        // copy is made here.
        GetChildrenMultiSubtreeTask task = new GetChildrenMultiSubtreeTask(depth, childFilter, containerIds);
        TaskResult<UoiList> result = super.executeTask(task, session);

        if (result.isResultSuccessful() == false) {
            throw new BaseTeamsException("message.error.container-unable-to-get-children-of-multilpe-subtrees", "Unable to get children of multiple subtrees");
        }

        List<TeamsIdentifier> childrenOfMultipleSubtrees = result.getResultObject();

        log.debug("<<<getChildrenOfMultipleSubtrees");
        return childrenOfMultipleSubtrees;
    }

    // Returns the number of parent containers of the given node. A node can sit under more than
    // one parent, so the value may be greater than one.
    public Long getParentCount(TeamsIdentifier id, SecuritySession session) throws BaseTeamsException {
        log.debug(">>>getParentCount");

        GetParentsCountTask task = new GetParentsCountTask(id);
        TaskResult<Long> result = super.executeTask(task, session);

        if (result.isResultSuccessful() == false) {
            throw new BaseTeamsException("message.error.container-unable-to-get-parent-count", "Unable to get parent count");
        }

        Long parentCount = result.getResultObject();

        log.debug("<<<getParentCount");
        return parentCount;
    }

    /**
     * Get the number of children immediate or all decendants.
     *
     * @param isImmediateOnly if true just get the immediate children.
     * @param parentId id of the container whose children will be counted.
     * @param type ASSETS for assets, CONTAINERS for containers, ASSETS_AND_CONTAINERS for both.
     * @param childFilter filter by which the children will be tested
     *
     * @return number of decendants or immediate children depending on isImmediateOnly condition.
     * @throws BaseTeamsException
     */
    public Long getChildCount(boolean isImmediateOnly, TeamsIdentifier parentId, ChildType type, ChildFilter childFilter, SecuritySession session) throws BaseTeamsException {
        log.debug(">>>childCount");

        // isImmediateOnly and type are passed straight to the task. This method adds no filtering
        // of its own.
        GetChildCountTask task = new GetChildCountTask(isImmediateOnly, parentId, type, childFilter);
        TaskResult<Long> result = super.executeTask(task, session);

        if (result.isResultSuccessful() == false) {
            throw new BaseTeamsException("message.error.container-unable-to-get-child-count", "Unable to get child count");
        }

        Long childCount = result.getResultObject();

        log.debug("<<<getChildCount");
        return childCount;
    }

    /**
     * Get counts for all child types for the passed in parent containers.
     *
     * @param topNodeUoiList the parent containers being processed.
     * @param childFilter filter by which the nodes will be tested
     * @return map of counts per child type for each container
     */
    public Map<String, Map<String, Long>> getMapForChildCounts(List<TeamsIdentifier> topNodeUoiList, ChildFilter childFilter, SecuritySession session) throws BaseTeamsException {
        log.debug(">>>.....getMapForChildCounts");

        // The outer map is keyed by String and the inner map holds per-type counts, exactly as the
        // task builds them. The key format is set by the task, not here.
        GetMapOfChildCountTask task = new GetMapOfChildCountTask(topNodeUoiList, childFilter);
        TaskResult<Map<String, Map<String, Long>>> result = super.executeTask(task, session);

        if (result.isResultSuccessful() == false) {
            throw new BaseTeamsException("message.error.container-unable-to-get-child-count", "Unable to get child count");
        }

        Map<String, Map<String, Long>> map = result.getResultObject();

        log.debug("<<<.....getMapForChildCounts");
        return map;
    }

    /**
     * Get alternate child counts for the passed in parent container.
     *
     * @param topNode the parent container being processed.
     *
     * @return map of counts per child type for the container
     */

    public Map<String, Map<String, Long>> getAltMapForChildCounts(TeamsIdentifier topNode, SecuritySession session) throws BaseTeamsException {
        log.debug(">>>.....getAltMapForChildCounts");

        // Unlike getMapForChildCounts, this takes a single node and no child filter. The task
        // alone decides which children are counted.
        GetAltMapOfChildCountTask task = new GetAltMapOfChildCountTask(topNode);
        TaskResult<Map<String, Map<String, Long>>> result = super.executeTask(task, session);

        if (result.isResultSuccessful() == false) {
            throw new BaseTeamsException("message.error.container-unable-to-get-child-count", "Unable to get child count");
        }

        Map<String, Map<String, Long>> map = result.getResultObject();

        log.debug("<<<.....getAltMapForChildCounts");
        return map;
    }

    /**
     * Get the child assets of an container.
     *
     * @param parentId id of the container to get child assets for
     * @param startIndex index of the first child to return
     * @param count number of children to return
     * @param request data load request for the assets
     * @throws BaseTeamsException
     */
    public List<Asset> getChildAssets(TeamsIdentifier parentId, int startIndex, int count, AssetDataLoadRequest request, SecuritySession session) throws BaseTeamsException {
        log.debug(">>>getChildAssets");

        // ChildType.ASSETS limits the children to assets. The unchecked cast below relies on that.
        GetChildrenTask task = new GetChildrenTask(parentId, startIndex, count, request, ContainerConstants.ChildType.ASSETS);
        TaskResult<List<? extends Asset>> result = super.executeTask(task, session);

        if (result.isResultSuccessful() == false) {
            throw new BaseTeamsException("message.error.container.unable-to-get-child-assets", "Unable to get child assets");
        }

        // The task is typed to return List<? extends Asset>. Narrowing it to List<Asset> is
        // unchecked, and a wrong element type would only fail when an element is read.
        @SuppressWarnings("unchecked")
        List<Asset> childAssets = (List<Asset>) result.getResultObject();

        log.debug("<<<getChildAssets");
        return childAssets;
    }

    /**
     * Get the sorted child assets of an container together with a summary.
     *
     * @param parentId id of the container to get child assets for
     * @param startIndex index of the first child to return
     * @param count number of children to return
     * @param request data load request for the assets
     * @param groupBy attribute to group the summary by
     * @param sortOrder sort criteria for the children
     * @throws BaseTeamsException
     */
    public AssetList getSortedChildAssetsWithSummary(TeamsIdentifier parentId, int startIndex, int count, AssetDataLoadRequest request, GroupingAttribute groupBy,
            List<ContainerChildSortCriteria> sortOrder, SecuritySession session) throws BaseTeamsException {
        // This logs the same entry marker as getChildAssets and logs no exit marker, so debug
        // traces cannot tell the two calls apart.
        log.debug(">>>getChildAssets");

        // The argument order differs from GetChildrenTask: sortOrder comes before groupBy here.
        GetChildrenWithSummaryTask task = new GetChildrenWithSummaryTask(parentId, startIndex, count, request, ContainerConstants.ChildType.ASSETS, sortOrder, groupBy);
        TaskResult<AssetList> result = super.executeTask(task, session);

        if (result.isResultSuccessful() == false) {
            throw new BaseTeamsException("message.error.container.unable-to-get-child-assets", "Unable to get child assets");
        }

        return result.getResultObject();
    }

    /**
     * Get the sorted child assets of an container.
     *
     * @param parentId id of the container to get child assets for
     * @param startIndex index of the first child to return
     * @param count number of children to return
     * @param request data load request for the assets
     * @param sortOrder sort criteria for the children
     * @throws BaseTeamsException
     */
    public List<Asset> getSortedChildAssets(TeamsIdentifier parentId, int startIndex, int count, AssetDataLoadRequest request, List<ContainerChildSortCriteria> sortOrder,
            SecuritySession session) throws BaseTeamsException {
        log.debug(">>>getSortedChildAssets");

        GetChildrenTask task = new GetChildrenTask(parentId, startIndex, count, request, ContainerConstants.ChildType.ASSETS, sortOrder);
        TaskResult<List<? extends Asset>> result = super.executeTask(task, session);

        if (result.isResultSuccessful() == false) {
            throw new BaseTeamsException("message.error.container.unable-to-get-child-assets", "Unable to get child assets");
        }

        @SuppressWarnings("unchecked")
        List<Asset> childAssets = (List<Asset>) result.getResultObject();

        log.debug("<<<getSortedChildAssets");
        return childAssets;
    }

    /**
     * Get the child containers of an container.
     *
     * @param parentId id of the container to get child containers for
     * @param startIndex index of the first child to return
     * @param count number of children to return
     * @param request data load request for the containers
     * @param session : security session providing access to role and session id
     * @throws BaseTeamsException
     */
    public List<Container> getChildContainers(TeamsIdentifier parentId, int startIndex, int count, AssetDataLoadRequest request, SecuritySession session) throws BaseTeamsException {
        log.debug(">>>getChildContainers");

        // ChildType.CONTAINERS limits the children to containers. The cast to List<Container>
        // below depends on that.
        GetChildrenTask task = new GetChildrenTask(parentId, startIndex, count, request, ContainerConstants.ChildType.CONTAINERS);
        TaskResult<List<? extends Asset>> result = super.executeTask(task, session);

        if (result.isResultSuccessful() == false) {
            throw new BaseTeamsException("message.error.container.unable-to-get-child-containers", "Unable to get child containers");
        }

        @SuppressWarnings("unchecked")
        List<Container> childContainers = (List<Container>) result.getResultObject();

        log.debug("<<<getChildContainers");
        return childContainers;
    }

    /**
     * Get the sorted child containers of an container.
     *
     * @param parentId id of the container to get child containers for
     * @param startIndex index of the first child to return
     * @param count number of children to return
     * @param request data load request for the containers
     * @param sortOrder sort criteria for the children
     * @throws BaseTeamsException
     */
    public List<Container> getSortedChildContainers(TeamsIdentifier parentId, int startIndex, int count, AssetDataLoadRequest request, List<ContainerChildSortCriteria> sortOrder,
            SecuritySession session) throws BaseTeamsException {
        log.debug(">>>getSortedChildContainers");

        GetChildrenTask task = new GetChildrenTask(parentId, startIndex, count, request, ContainerConstants.ChildType.CONTAINERS, sortOrder);
        TaskResult<List<? extends Asset>> result = super.executeTask(task, session);

        if (result.isResultSuccessful() == false) {
            throw new BaseTeamsException("message.error.container.unable-to-get-child-containers", "Unable to get child containers");
        }

        @SuppressWarnings("unchecked")
        List<Container> childContainers = (List<Container>) result.getResultObject();

        log.debug("<<<getSortedChildContainers");
        return childContainers;
    }

    /**
     * Get the children of an container.
     *
     * @param parentId id of the container to get children for
     * @param startIndex index of the first child to return
     * @param count number of children to return
     * @param request data load request for the children
     * @throws BaseTeamsException
     */
    public List<? extends Asset> getChildren(TeamsIdentifier parentId, int startIndex, int count, AssetDataLoadRequest request, SecuritySession session) throws BaseTeamsException {
        log.debug(">>>getChildren");

        // ASSETS_AND_CONTAINERS mixes both kinds, so the list stays typed as List<? extends Asset>
        // and is not cast.
        GetChildrenTask task = new GetChildrenTask(parentId, startIndex, count, request, ContainerConstants.ChildType.ASSETS_AND_CONTAINERS);
        TaskResult<List<? extends Asset>> result = super.executeTask(task, session);

        if (result.isResultSuccessful() == false) {
            throw new BaseTeamsException("message.error.container.unable-to-get-children", "Unable to get children ");
        }

        List<? extends Asset> children = result.getResultObject();

        log.debug("<<<getChildren");
        return children;
    }

    /**
     * Get the sorted children of an container.
     *
     * @param parentId id of the container to get children for
     * @param startIndex index of the first child to return
     * @param count number of children to return
     * @param request data load request for the children
     * @param sortOrder sort criteria for the children
     * @throws BaseTeamsException
     */
    public List<? extends Asset> getSortedChildren(TeamsIdentifier parentId, int startIndex, int count, AssetDataLoadRequest request, List<ContainerChildSortCriteria> sortOrder,
            SecuritySession session) throws BaseTeamsException {
        log.debug(">>>getSortedChildren");

        GetChildrenTask task = new GetChildrenTask(parentId, startIndex, count, request, ContainerConstants.ChildType.ASSETS_AND_CONTAINERS, sortOrder);
        TaskResult<List<? extends Asset>> result = super.executeTask(task, session);

        if (result.isResultSuccessful() == false) {
            throw new BaseTeamsException("message.error.container.unable-to-get-children", "Unable to get children ");
        }

        List<? extends Asset> children = result.getResultObject();

        log.debug("<<<getSortedChildren");
        return children;
    }

    // Returns the full parent containers, loaded according to request. Use getParentContainersIds
    // when only identifiers are needed.
    public List<Container> getParentContainers(TeamsIdentifier id, AssetDataLoadRequest request, SecuritySession session) throws BaseTeamsException {
        log.debug(">>>getParentContainers");

        GetParentContainersTask task = new GetParentContainersTask(id, request);
        TaskResult<List<Container>> result = super.executeTask(task, session);

        if (result.isResultSuccessful() == false) {
            throw new BaseTeamsException("message.error.container.unable-to-get-parent-containers", "Unable to get parent containers");
        }

        List<Container> parentContainers = result.getResultObject();

        log.debug("<<<getParentContainers");
        return parentContainers;
    }

    /**
     * Get the ids of the child assets of a container, sorted ascending by name.
     *
     * @param parentId id of the container to get child asset ids for
     * @param startIndex index of the first child to return
     * @param count number of children to return
     * @throws BaseTeamsException
     */
    public List<TeamsIdentifier> getChildAssetsIds(TeamsIdentifier parentId, int startIndex, int count, SecuritySession session) throws BaseTeamsException {
        log.debug(">>>getChildAssetsIds");

        // Sort the children ascending by name.
        List<ContainerChildSortCriteria> childSortOrder = new ArrayList<ContainerChildSortCriteria>();
        // The fixed ascending-by-name order keeps paging stable. startIndex and count select a
        // window of this ordering, so without a fixed sort successive pages could overlap or skip
        // items.
        ContainerChildSortCriteria sortCriteria = new ContainerChildSortCriteria();
        sortCriteria.setSortOrder(ChildSortOrder.ASCENDING);
        sortCriteria.setSortParameter(ChildSortField.NAME);
        childSortOrder.add(sortCriteria);

        GetChildIdsTask task = new GetChildIdsTask(parentId, startIndex, count, ContainerConstants.ChildType.ASSETS, childSortOrder);
        TaskResult<UoiList> result = super.executeTask(task, session);

        if (result.isResultSuccessful() == false) {
            throw new BaseTeamsException("message.error.container.unable-to-get-child-assets", "Unable to get child asset ids");
        }

        List<TeamsIdentifier> childAssetIds = result.getResultObject();

        log.debug("<<<getChildAssetsIds");
        return childAssetIds;
    }

    /**
     * Get the sorted ids of the child assets of a container.
     *
     * @param parentId id of the container to get child asset ids for
     * @param startIndex index of the first child to return
     * @param count number of children to return
     * @param sortOrder sort criteria; ascending by name if null or empty
     * @throws BaseTeamsException
     */
    public List<TeamsIdentifier> getSortedChildAssetsIds(TeamsIdentifier parentId, int startIndex, int count, List<ContainerChildSortCriteria> sortOrder, SecuritySession session)
            throws BaseTeamsException {
        log.debug(">>>getChildAssetsIds");

        // A null or empty sortOrder is replaced by a new list rather than filled in place, so the
        // caller's list is never modified.
        if (sortOrder == null || sortOrder.size() == 0) {
            // Default to sorting ascending by name.
            sortOrder = new ArrayList<ContainerChildSortCriteria>();
            ContainerChildSortCriteria sortCriteria = new ContainerChildSortCriteria();
            sortCriteria.setSortOrder(ChildSortOrder.ASCENDING);
            sortCriteria.setSortParameter(ChildSortField.NAME);
            sortOrder.add(sortCriteria);
        }

        GetChildIdsTask task = new GetChildIdsTask(parentId, startIndex, count, ContainerConstants.ChildType.ASSETS, sortOrder);
        TaskResult<UoiList> result = super.executeTask(task, session);

        if (result.isResultSuccessful() == false) {
            throw new BaseTeamsException("message.error.container.unable-to-get-child-assets", "Unable to get child asset ids");
        }

        List<TeamsIdentifier> childAssetIds = result.getResultObject();

        log.debug("<<<getChildAssetsIds");
        return childAssetIds;
    }

    /**
     * Get the ids of the child containers of a container, sorted ascending by name.
     *
     * @param parentId id of the container to get child container ids for
     * @param startIndex index of the first child to return
     * @param count number of children to return
     * @throws BaseTeamsException
     */
    public List<TeamsIdentifier> getChildContainersIds(TeamsIdentifier parentId, int startIndex, int count, SecuritySession session) throws BaseTeamsException {
        log.debug(">>>getChildContainersIds");

        // Sort the children ascending by name.
        List<ContainerChildSortCriteria> childSortOrder = new ArrayList<ContainerChildSortCriteria>();
        ContainerChildSortCriteria sortCriteria = new ContainerChildSortCriteria();
        sortCriteria.setSortOrder(ChildSortOrder.ASCENDING);
        sortCriteria.setSortParameter(ChildSortField.NAME);
        childSortOrder.add(sortCriteria);

        GetChildIdsTask task = new GetChildIdsTask(parentId, startIndex, count, ContainerConstants.ChildType.CONTAINERS, childSortOrder);
        TaskResult<UoiList> result = super.executeTask(task, session);

        if (result.isResultSuccessful() == false) {
            throw new BaseTeamsException("message.error.container.unable-to-get-child-container-ids", "Unable to get child containers ids");
        }

        List<TeamsIdentifier> childContainerIds = result.getResultObject();

        log.debug("<<<getChildContainersIds");
        return childContainerIds;
    }

    /**
     * Get the sorted ids of the child containers of a container.
     *
     * @param parentId id of the container to get child container ids for
     * @param startIndex index of the first child to return
     * @param count number of children to return
     * @param sortOrder sort criteria; by name if null or empty
     * @throws BaseTeamsException
     */
    public List<TeamsIdentifier> getSortedChildContainersIds(TeamsIdentifier parentId, int startIndex, int count, List<ContainerChildSortCriteria> sortOrder, SecuritySession session)
            throws BaseTeamsException {
        log. debug(">>>getChildContainersIds");

        // Unlike the other default orderings in this class, only the sort field is set here. The
        // sort order keeps whatever default ContainerChildSortCriteria has.
        if (sortOrder == null || sortOrder.size() == 0) {
            // Default to sorting by name.
            sortOrder = new ArrayList<ContainerChildSortCriteria>();
            ContainerChildSortCriteria sortCrit = new ContainerChildSortCriteria();
            sortCrit.setSortParameter(ContainerConstants.ChildSortField.NAME);
            sortOrder.add(sortCrit);
        }

        GetChildIdsTask task = new GetChildIdsTask(parentId, startIndex, count, ContainerConstants.ChildType.CONTAINERS, sortOrder);
        TaskResult<UoiList> result = super.executeTask(task, session);

        if (result.isResultSuccessful() == false) {
            throw new BaseTeamsException("message.error.container.unable-to-get-child-container-ids", "Unable to get child containers ids");
        }

        List<TeamsIdentifier> childContainerIds = result.getResultObject();

        log.debug("<<<getChildContainersIds");
        return childContainerIds;
    }

    /**
     * Get the ids of all children (assets and containers) of a container, sorted ascending by name.
     *
     * @param parentId id of the container to get children ids for
     * @param startIndex index of the first child to return
     * @param count number of children to return
     * @throws BaseTeamsException
     */
    public List<TeamsIdentifier> getChildrenIds(TeamsIdentifier parentId, int startIndex, int count, SecuritySession session) throws BaseTeamsException {
        // The log markers and error message key reuse the child-container names, although this
        // call returns assets and containers.
        log.debug(">>>getChildContainersIds");

        // Sort the children ascending by name.
        List<ContainerChildSortCriteria> childSortOrder = new ArrayList<ContainerChildSortCriteria>();
        ContainerChildSortCriteria sortCriteria = new ContainerChildSortCriteria();
        sortCriteria.setSortOrder(ChildSortOrder.ASCENDING);
        sortCriteria.setSortParameter(ChildSortField.NAME);
        childSortOrder.add(sortCriteria);

        // With both kinds in one list, the name ordering interleaves assets and containers rather
        // than grouping them.
        GetChildIdsTask task = new GetChildIdsTask(parentId, startIndex, count, ContainerConstants.ChildType.ASSETS_AND_CONTAINERS, childSortOrder);
        TaskResult<UoiList> result = super.executeTask(task, session);

        if (result.isResultSuccessful() == false) {
            throw new BaseTeamsException("message.error.container.unable-to-get-child-container-ids", "Unable to get children ids");
        }

        List<TeamsIdentifier> childContainerIds = result.getResultObject();

        log.debug("<<<getChildContainersIds");
        return childContainerIds;
    }

    /**
     * Get the sorted ids of all children (assets and containers) of a container.
     *
     * @param parentId id of the container to get children ids for
     * @param startIndex index of the first child to return
     * @param count number of children to return
     * @param sortOrder sort criteria; ascending by name if null or empty
     * @throws BaseTeamsException
     */
    public List<TeamsIdentifier> getSortedChildrenIds(TeamsIdentifier parentId, int startIndex, int count, List<ContainerChildSortCriteria> sortOrder, SecuritySession session)
            throws BaseTeamsException {
        // The log markers reuse the getChildContainersIds names, although this call returns assets
        // and containers.
        log.debug(">>>getChildContainersIds");

        if (sortOrder == null || sortOrder.size() == 0) {
            // Default to sorting ascending by name.
            sortOrder = new ArrayList<ContainerChildSortCriteria>();
            ContainerChildSortCriteria sortCriteria = new ContainerChildSortCriteria();
            sortCriteria.setSortOrder(ChildSortOrder.ASCENDING);
            sortCriteria.setSortParameter(ChildSortField.NAME);
            sortOrder.add(sortCriteria);
        }

        GetChildIdsTask task = new GetChildIdsTask(parentId, startIndex, count, ContainerConstants.ChildType.ASSETS_AND_CONTAINERS, sortOrder);
        TaskResult<UoiList> result = super.executeTask(task, session);

        if (result.isResultSuccessful() == false) {
            throw new BaseTeamsException("message.error.container.unable-to-get-child-container-ids", "Unable to get children ids");
        }

        List<TeamsIdentifier> childContainerIds = result.getResultObject();

        log.debug("<<<getChildContainersIds");
        return childContainerIds;

    }

    /**
     * Get the ids of all descendants of the given container.
     *
     * @param parentId  The container whose descendants are returned
     * @return list of descendant identifiers
     * @throws BaseTeamsException
     */
    public List<TeamsIdentifier> getAllDescendantIds(TeamsIdentifier parentId, SecuritySession session) throws BaseTeamsException {
        log.debug(">>>getAllDescendantIds");

        // The success flag is not checked here. A failed task returns whatever result object it
        // set, possibly null, instead of throwing.
        GetAllDescendantsTask getAllDescendantTask = new GetAllDescendantsTask(parentId);
        @SuppressWarnings("unchecked")
        List<TeamsIdentifier> descendantIds = (List<TeamsIdentifier>) super.executeTask(getAllDescendantTask, session).getResultObject();

        log.debug("<<<getAllDescendantIds");
        return descendantIds;
    }

    /**
     * Get the ids of the parent containers of the given node. A node may exist in more than one
     * hierarchy, hence the return value is a list.
     *
     * @param id  The container of the node in question
     * @return list of identifiers that are immediate parents of this node
     * @throws BaseTeamsException
     */
    public List<AssetIdentifier> getParentContainersIds(TeamsIdentifier id, SecuritySession session) throws BaseTeamsException {
        log.debug(">>>getParentContainersIds");

        // The task returns an array, which is wrapped with Arrays.asList. The resulting list is
        // fixed-size: add and remove throw UnsupportedOperationException, and a null array would
        // throw NullPointerException.
        GetParentIdsTask task = new GetParentIdsTask(id);
        TaskResult<AssetIdentifier[]> result = super.executeTask(task, session);

        if (result.isResultSuccessful() == false) {
            throw new BaseTeamsException("message.error.container.unable-to-get-parent-container-ids", "Unable to get Parent containers ids");
        }

        AssetIdentifier[] parentContainersIds = result.getResultObject();

        log.debug("<<<getParentContainersIds");
        return Arrays.asList(parentContainersIds);
    }

    /**
     * Creates a new container underneath a given parent
     *
     * @param container new object to be created
     * @param parentId parent under which to place node
     * @param session : security session providing access to role and session id
     *
     * @return the fully hydrated container created
     *
     * @throws BaseTeamsException
     *
     */
    public Container createContainer(Container container, TeamsIdentifier parentId, SecuritySession session) throws BaseTeamsException {
        log.debug(">>>createContainer");

        Container newContainer = null;

        // The detached-root check runs before the task, so a detached RootIdentifier parent is
        // rejected without any database work.
        checkOrphanRoot(parentId);

        CreateContainerTask createTask = new CreateContainerTask(container, parentId);
        // Success is judged by a non-null created container, not by the TaskResult success flag.
        CreateContainerTask.Result result = (CreateContainerTask.Result) super.executeTask(createTask, session).getResultObject();
        newContainer = result.getResult();

        if (newContainer == null) {
            BaseTeamsException baseTeamsException = new BaseTeamsException("message.error.container.unable-to-create-container", "Unable to create container");
            // Validation errors from the task are attached to the exception under the key
            // "errors", and only when the task reported any. Callers reading getData must handle a
            // null data map.
            if (result.getErrors() != null) {
                Map<String, Object> data = new HashMap<String, Object>();
                data.put("errors", result.getErrors());
                baseTeamsException.setData(data);
            }
            throw baseTeamsException;
        }

        log.debug("<<<createContainer");

        return newContainer;
    }

    /**
     * Renames container with the specified updatedName
     *
     * @param containerId container to be renamed
     * @param updatedName name to be updated
     * @param session : security session providing access to role and session id
     *
     * @return true if the rename was successful false otherwise.
     * @throws BaseTeamsException
     */
    public Boolean renameContainer(AssetIdentifier containerId, String updatedName, SecuritySession session) throws BaseTeamsException {
        log.debug(">>>renameContainer");

        // The task's Boolean is returned without checking success. false, or null, signals that
        // the rename did not happen; no exception is raised for that case.
        RenameContainerTask renameTask = new RenameContainerTask(containerId, updatedName);
        TaskResult<Boolean> result = super.executeTask(renameTask, session);

        Boolean isRenamed = result.getResultObject();

        return isRenamed;
    }

    // Creates a root container, so there is no parent and no detached-root check. Only the new
    // container's identifier is returned, not the loaded container.
    public AssetIdentifier createRootContainerByName(String containerName, RootType rootType, String containerTypeName, SecuritySession session) throws BaseTeamsException {
        log.debug(">>>createContainer");

        Container newContainer = null;

        CreateContainerByNameTask task = new CreateContainerByNameTask(containerName, rootType, containerTypeName);

        CreateContainerTask.Result result = (CreateContainerTask.Result) super.executeTask(task, session).getResultObject();
        newContainer = result.getResult();

        if (newContainer == null) {
            BaseTeamsException baseTeamsException = new BaseTeamsException("message.error.container.unable-to-create-container", "Unable to create container");
            if (result.getErrors() != null) {
                Map<String, Object> data = new HashMap<String, Object>();
                data.put("errors", result.getErrors());
                baseTeamsException.setData(data);
            }
            throw baseTeamsException;
        }

        log.debug("<<<createContainer");

        return newContainer.getContainerId();
    }

    // Same flow as createContainer, but the container is described by name and type name, and only
    // its identifier is returned.
    public AssetIdentifier createContainerByName(String containerName, TeamsIdentifier parentId, String containerTypeName, SecuritySession session) throws BaseTeamsException {
        log.debug(">>>createContainer");

        Container newContainer = null;

        checkOrphanRoot(parentId);

        // Create and execute task
        CreateContainerByNameTask task = new CreateContainerByNameTask(containerName, parentId, containerTypeName);

        CreateContainerTask.Result result = (CreateContainerTask.Result) super.executeTask(task, session).getResultObject();
        newContainer = result.getResult();

        if (newContainer == null) {
            BaseTeamsException baseTeamsException = new BaseTeamsException("message.error.container.unable-to-create-container", "Unable to create container");
            if (result.getErrors() != null) {
                Map<String, Object> data = new HashMap<String, Object>();
                data.put("errors", result.getErrors());
                baseTeamsException.setData(data);
            }
            throw baseTeamsException;
        }

        log.debug("<<<createContainer");

        return newContainer.getContainerId();
    }

    /**
     * Removes the top level container and its subtree down to the given depth. Links to parents outside
     * the processed hierarchy are excluded.
     *
     * @param topContainer the top container in the hierarchy
     * @param depth the depth of the subtree starting at topContainer
     * @param severAssets : how to deal with assets
     * @param severContainers : how to deal with containers (similar to severAssets)
     * @param structTreatmentOption : how to treat the structure of the removed containers
     * @param session : security session providing access to role and session id
     *
     * @return the task result; throws base teams exception on error
     */
    public Boolean removeContainers(TeamsIdentifier topContainer, int depth, DeleteUoiOptions severAssets, DeleteUoiOptions severContainers, DeleteStructureOptions structTreatmentOption, SecuritySession session)
            throws BaseTeamsException {
        log.debug(">>>removeContainers");

        // OtherParentsOption.EXCLUDE is fixed here. Links to parents outside the processed
        // hierarchy are not followed, so nodes also held by other parents are not removed through
        // those links.
        DissolveContainersStructureTask task = new DissolveContainersStructureTask(topContainer, depth, severAssets, severContainers, OtherParentsOption.EXCLUDE, structTreatmentOption);
        TaskResult<Boolean> result = super.executeTask(task, session);

        if (result.isResultSuccessful() == false) {
            throw new BaseTeamsException("message.error.container-unable-to-remove-containers", "Unable to remove containers");
        }

        log.debug("<<<removeContainers");
        return result.getResultObject();
    }

    /**
     * Queries whether the subtree below the given container can be removed with the specified options.
     *
     * @param topContainer the top container in the hierarchy
     * @param depth the depth of the subtree starting at topContainer
     * @param severAssets to be applied to the assets
     * @param severContainers to be applied to the containers
     * @param session : security session providing access to role and session id
     * @throws BaseTeamsException
     */
    public Boolean canRemoveSubtree(TeamsIdentifier topContainer, int depth, DeleteUoiOptions severAssets, DeleteUoiOptions severContainers, SecuritySession session)
            throws BaseTeamsException {
        // This only runs the check; nothing is removed. The success flag is not examined, and the
        // Boolean cast takes the result object as it is.
        CanDeleteSubtreeTask task = new CanDeleteSubtreeTask(topContainer, depth, severAssets, severContainers);
        return (Boolean) super.executeTask(task, session).getResultObject();
    }

    /**
     * Insert the given nodes by identifier as children of the given parent at the position specified by pos.
     *
     * @param pos position at which to insert the children
     * @param childIds children to insert
     * @param parentCotainerId parent to insert the children into
     * @param session : security session providing access to role and session id
     */
    public ListOperationResult insertChildren(ContainerPosition pos, List<TeamsIdentifier> childIds, TeamsIdentifier parentCotainerId, SecuritySession session) throws BaseTeamsException {
        log.debug(">>>insertChildren");

        // Insertions into a detached root are refused before the task runs.
        checkOrphanRoot(parentCotainerId);
        // childIds is wrapped in a UoiList, so a null list reaches the UoiList constructor before
        // any task work.
        InsertChildrenTask task = new InsertChildrenTask(new UoiList(childIds), parentCotainerId, pos);
        TaskResult<ListOperationResult> result = super.executeTask(task, session);

        if (result.isResultSuccessful() == false) {
            // The message key names "append", although the operation is an insert.
            throw new BaseTeamsException("message.error.container.unable-to-append-child-assets", "Unable to insert children");
        }

        log.debug("<<<insertChildren");

        return result.getResultObject();
    }

    // Same as insertChildren, but the children come from a selection context. Note that the parent
    // and position arguments come in a different order.
    public ListOperationResult insertChildrenBySelectionContext(SelectionContext selectionContext, TeamsIdentifier parentContainerId, ContainerPosition pos, SecuritySession session)
            throws BaseTeamsException {

        log.debug(">>>insertChildren");

        checkOrphanRoot(parentContainerId);
        InsertChildrenTask task = new InsertChildrenTask(selectionContext, parentContainerId, pos);
        TaskResult<ListOperationResult> result = super.executeTask(task, session);

        if (result.isResultSuccessful() == false) {
            throw new BaseTeamsException("message.error.container.unable-to-append-child-assets", "Unable to insert children");
        }

        log.debug("<<<insertChildren");

        return result.getResultObject();
    }

    public ListOperationResult moveContainers(TeamsIdentifier parentContainer, List<TeamsIdentifier> childIds, TeamsIdentifier newParentContainer, ContainerPosition pos,
            SecuritySession session) throws BaseTeamsException {
        log.debug(">>>moveContainers");

        // Only the destination is checked for a detached root. The source parent is not checked.
        checkOrphanRoot(newParentContainer);
        MoveContainersTask task = new MoveContainersTask(parentContainer, new UoiList(childIds), newParentContainer, pos);
        TaskResult<ListOperationResult> result = super.executeTask(task, session);

        if (result.isResultSuccessful() == false) {
            throw new BaseTeamsException("message.error.container.unable-to-move-containers", "Unable to move containers");
        }

        log.debug("<<<moveContainers");

        return result.getResultObject();
    }

    // Same as moveContainers, with the moved nodes taken from a selection context.
    public ListOperationResult moveContainersBySelectionContext(TeamsIdentifier parentContainer, SelectionContext selectionContext, TeamsIdentifier newParentContainer, ContainerPosition pos,
            SecuritySession session) throws BaseTeamsException {
        log.debug(">>>moveContainersBySelectionContext");

        checkOrphanRoot(newParentContainer);
        MoveContainersTask task = new MoveContainersTask(parentContainer, selectionContext, newParentContainer, pos);
        TaskResult<ListOperationResult> result = super.executeTask(task, session);

        if (result.isResultSuccessful() == false) {
            throw new BaseTeamsException("message.error.container.unable-to-move-containers", "Unable to move containers");
        }

        log.debug("<<<moveContainersBySelectionContext");

        return result.getResultObject();
    }

    /**
     * Copies a hierarchy of Containers and linked Assets below a node.
     *
     * @param newTopId         id of the top element under which to place copied tree
     * @param copyContainer    top of the subtree to copy
     * @param position         position at which to place the copy under newTopId
     * @param depth            recursion depth for the copied subtree
     * @param request          SubtreeCopyRequest to control the copy of the subtree
     * @param session : security session providing access to role and session id
     *
     * @return the identifier of the top of the new subtree
     * @throws BaseTeamsException
     */
    public AssetIdentifier copySubtree(TeamsIdentifier newTopId, TeamsIdentifier copyContainer, ContainerPosition position, int depth, SubtreeCopyRequest request, SecuritySession session)
            throws BaseTeamsException {
        log.debug(">>>copySubtree");

        // The destination is checked for a detached root before anything is copied.
        checkOrphanRoot(newTopId);
        // A single subtree is copied through the list-based task by wrapping it in a one-element
        // list.
        List<TeamsIdentifier> copyContainers = new ArrayList<TeamsIdentifier>();
        copyContainers.add(copyContainer);

        CopySubtreeTask task = new CopySubtreeTask(newTopId, copyContainers, position, depth, request);
        TaskResult<List<AssetIdentifier>> result = super.executeTask(task, session);

        if (result.isResultSuccessful() == false) {
            throw new BaseTeamsException("message.error.container.unable-to-copy-subtree", "Unable to copy subtree");
        }

        log.debug("<<<copySubtree");

        // With one source container, the first returned identifier is the top of its copy. An
        // empty result list would throw IndexOutOfBoundsException here.
        return result.getResultObject().get(0);
    }

    /**
     * Copies a hierarchy of Containers and linked Assets below a node.
     *
     * @param newTopId         id of the top element under which to place copied tree
     * @param copyContainers   top level identifiers of the subtrees to copy
     * @param position         position at which to place the copy under newTopId
     * @param depth            recursion depth for the copied subtree
     * @param request          SubtreeCopyRequest to control the copy of the subtree
     * @param session : security session providing access to role and session id
     *
     * @return the identifiers of the tops of the new subtrees
     * @throws BaseTeamsException
     */
    public List<AssetIdentifier> copySubtreeList(TeamsIdentifier newTopId, List<TeamsIdentifier> copyContainers, ContainerPosition position, int depth, SubtreeCopyRequest request,
            SecuritySession session) throws BaseTeamsException {
        log.debug(">>>copySubtree");

        checkOrphanRoot(newTopId);

        // One new top identifier is returned per copied subtree. The result list is passed through
        // as the task returns it.
        CopySubtreeTask task = new CopySubtreeTask(newTopId, copyContainers, position, depth, request);
        TaskResult<List<AssetIdentifier>> result = super.executeTask(task, session);

        if (result.isResultSuccessful() == false) {
            throw new BaseTeamsException("message.error.container.unable-to-copy-subtree", "Unable to copy subtree");
        }

        log.debug("<<<copySubtree");

        return result.getResultObject();
    }

    /**
     * Copies a hierarchy of Containers and linked Assets below a node.
     *
     * @param newTopId         id of the top element under which to place copied tree
     * @param context          SelectionContext selecting the containers to copy
     * @param position         position at which to place the copy under newTopId
     * @param depth            recursion depth for the copied subtree
     * @param request          SubtreeCopyRequest to control the copy of the subtree
     * @param session : security session providing access to role and session id
     *
     * @return the identifiers of the tops of the new subtrees
     * @throws BaseTeamsException
     */
    public List<AssetIdentifier> copySubtreeListUsingSelectionContext(TeamsIdentifier newTopId, SelectionContext context, ContainerPosition position, int depth, SubtreeCopyRequest request,
            SecuritySession session) throws BaseTeamsException {
        log.debug(">>>copySubtree");

        checkOrphanRoot(newTopId);

        // Set up task
        CopySubtreeTask task = new CopySubtreeTask(newTopId, context, position, depth, request);
        TaskResult<List<AssetIdentifier>> result = super.executeTask(task, session);

        if (result.isResultSuccessful() == false) {
            throw new BaseTeamsException("message.error.container.unable-to-copy-subtree", "Unable to copy subtree");
        }

        log.debug("<<<copySubtree");

        return result.getResultObject();
    }

    /**
     * Append the nodes identified by childIds to the end of the given parent as children.
     *
     * @param childIds children to append to the end of parentId
     * @param parentId container that the children will be appended to
     */
    public ListOperationResult appendChildren(List<TeamsIdentifier> childIds, TeamsIdentifier parentId, SecuritySession session) throws BaseTeamsException {
        log.debug(">>>appendChildren");

        // Check to see if parent is root identifier and has been set as detached
        checkOrphanRoot(parentId);

        // The children are added after the parent's existing children. Use insertChildren to place
        // them at a given position.
        AppendChildrenTask task = new AppendChildrenTask(new UoiList(childIds), parentId);
        TaskResult<ListOperationResult> result = super.executeTask(task, session);

        if (result.isResultSuccessful() == false) {
            throw new BaseTeamsException("message.error.container.unable-to-append-child-assets", "Unable to add children");
        }

        log.debug("<<<appendChildren");
        return result.getResultObject();
    }

    /**
     * Detach children from a container
     *
     * @param parentId : the container to detach the children from
     * @param assetIds : children to detach from the container
     * @param session : security session providing access to role and session id
     */
    public ListOperationResult detachChildren(TeamsIdentifier parentId, List<TeamsIdentifier> assetIds, SecuritySession session) throws BaseTeamsException {
        log.debug(">>>detachChildren");

        // There is no detached-root check here: detaching from a detached root is not blocked by
        // this bean.
        DetachChildrenTask task = new DetachChildrenTask(new UoiList(assetIds), parentId);
        TaskResult<ListOperationResult> result = super.executeTask(task, session);

        if (result.isResultSuccessful() == false) {
            throw new BaseTeamsException("message.error.container.unable-to-detach-child-assets", "Unable to detach children");
        }

        log.debug("<<<detachChildren");

        return result.getResultObject();
    }

    /**
     * Determine whether the node identified by child is a descendant of the node identified by parent.
     *
     * @param parent
     * @param child
     * @param session : security session providing access to role and session id
     */
    public Boolean isDescendant(TeamsIdentifier parent, TeamsIdentifier child, SecuritySession session) throws BaseTeamsException {
        log.debug(">>>isDescendant");

        // The task's Boolean is returned directly. An unsuccessful task throws rather than
        // returning false.
        IsDescendantTask task = new IsDescendantTask(parent, child);
        TaskResult<Boolean> result = super.executeTask(task, session);

        if (result.isResultSuccessful() == false) {
            throw new BaseTeamsException("message.error.container.unable-to-test_descendancy", "Unable to test descendancy");
        }

        log.debug("<<<isDescendant");

        return result.getResultObject();
    }

    /**
     * Tests validity of the given list of nodes being added as children of the passed in parent node.
     *
     * @param children       Identifiers of the nodes which are to be children of the passed in parent identifier
     * @param ignoreTree     Node whose tree is to be ignored in the test
     * @param ignoredParents Parent identifiers to be ignored in the test
     * @param parentId       TeamsIdentifier of the parent node
     * @param session : security session providing access to role and session id
     * @return ListOperationResult for the operation
     */
    public ListOperationResult canContain(List<TeamsIdentifier> children, TeamsIdentifier ignoreTree, List<TeamsIdentifier> ignoredParents, TeamsIdentifier parentId, SecuritySession session)
            throws BaseTeamsException {
        log.debug(">>>canContain");

        // Both id lists are wrapped in UoiList before the task runs, so null children or
        // ignoredParents lists reach the UoiList constructor.
        CanContainTask task = new CanContainTask(new UoiList(children), ignoreTree, new UoiList(ignoredParents), parentId);
        TaskResult<ListOperationResult> result = super.executeTask(task, session);

        if (result.isResultSuccessful() == false) {
            throw new BaseTeamsException("message.error.container-unable-to-test-containment", "Unable to test containment");
        }

        log.debug("<<<canContain");

        return result.getResultObject();
    }

    // The single id is looked up through the list-based task. The result is null when the task
    // returns a null or empty list, for example when the id does not resolve.
    public Container getContainer(AssetIdentifier id, AssetDataLoadRequest request, SecuritySession session) throws BaseTeamsException {

        List<AssetIdentifier> ids = new ArrayList<AssetIdentifier>();
        ids.add(id);

        GetContainersByIdTask task = new GetContainersByIdTask(ids, request);
        TaskResult<List<Container>> result = super.executeTask(task, session);

        if (result.isResultSuccessful() == false) {
            throw new BaseTeamsException("message.error.container.unable-to-get-containers", "Unable to get containers");
        }

        List<Container> containers = result.getResultObject();

        // Only an exit trace is logged, and it reuses the getContainers name.
        log.trace("<<getContainers()");
        return (containers != null && containers.size() > 0) ? containers.get(0) : null;
    }

    /**
     * Gets the containers located at the specified identifiers using the specified data load request.
     *
     * @param ids iterable set of container identifiers to find
     * @param request to set the data load request for the assets
     * @throws BaseTeamsException .
     * @return list of containers
     */
    public List<Container> getContainers(List<AssetIdentifier> ids, AssetDataLoadRequest request, SecuritySession session) throws BaseTeamsException {
        log.trace(">>getContainers()");

        // The order and size of the returned list are whatever the task produces. This method does
        // not match results back to ids.
        GetContainersByIdTask task = new GetContainersByIdTask(ids, request);
        TaskResult<List<Container>> result = super.executeTask(task, session);

        if (result.isResultSuccessful() == false) {
            throw new BaseTeamsException("message.error.container.unable-to-get-containers", "Unable to get containers");
        }

       log.trace("<<getContainers()");
        return result.getResultObject();
    }

    public List<DefaultMutableTreeNode> getFullStructure(List<TeamsIdentifier> topNodes, boolean loadAssets, int uoiLimit, int depth, ChildFilter filter, SecuritySession session)
            throws BaseTeamsException {
        // Results come back as Swing tree nodes, with one entry per top node. The cast is
        // unchecked and the success flag is not examined.
        GetFullStructureTask task = new GetFullStructureTask(new UoiList(topNodes), loadAssets, uoiLimit, depth, filter);
        return (List<DefaultMutableTreeNode>) super.executeTask(task, session).getResultObject();
    }

    public boolean hasAssignablePolicies(List<TeamsIdentifier> topNodes, int depth, ContainerConstants.ChildType childType, ContainerConstants.ChildFilter securityFilter,
            SecuritySession session) throws BaseTeamsException {
        // The Boolean cast unboxes the result object into the primitive return value, so a null
        // result would throw NullPointerException.
        CheckAssignablePoliciesTask task = new CheckAssignablePoliciesTask(topNodes, depth, childType, securityFilter);
        return (Boolean) super.executeTask(task, session).getResultObject();
    }

    /**
     * Throws an exception if the parent is a RootIdentifier that has been set as detached.
     *
     * @param parentId - id of the parent asset
     */
    private void checkOrphanRoot(TeamsIdentifier parentId) throws BaseTeamsException {

        // Only RootIdentifier instances can be detached. Any other TeamsIdentifier, including
        // null, passes this check unchanged.
        if (parentId instanceof RootIdentifier) {
            RootIdentifier root = (RootIdentifier) parentId;
            if (root.isDetached()) {
                // The same create-container message key is used for every caller: insert, move,
                // copy and append all report a detached root as "Unable to create container".
                BaseTeamsException baseTeamsException = new BaseTeamsException("message.error.container.unable-to-create-container", "Unable to create container");
                throw baseTeamsException;
            }
        }
    }

    /**
     * Retrieves the related containers for the specified containers based on the
     * specified related containers request.
     * 
     * @param containers the containers to retrieve relationships
     * @param request related containers request
     * @param session security session with the user's subject id, role and token
     * @return map using the original container's identifier as the key with the
     *         related containers as the value
     * @throws BaseTeamsException
     */
    public Map<TeamsIdentifier, List<TeamsIdentifier>> retrieveRelatedContainers(List<TeamsIdentifier> containers, RelatedContainersRequest request, SecuritySession session)
            throws BaseTeamsException {

        // Note that the task takes the request first and the containers second. The map is keyed
        // by the caller's container identifiers, and the cast is unchecked.
        RetrieveRelatedContainersTask task = new RetrieveRelatedContainersTask(request, containers);
        return (Map<TeamsIdentifier, List<TeamsIdentifier>>) super.executeTask(task, session).getResultObject();

    }

    // ================PROPERTY TEMPLATE EXCEPTS METHODS===================

    /**
     * Returns the list of property template except objects of the given container.
     *
     * @param containerId identifier of the container
     * @return List of PropertyTemplateExcept objects
     */
    public List<PropertyTemplateExcept> getContainerPropertyTemplateExcepts(TeamsIdentifier containerId, SecuritySession session) throws BaseTeamsException {
        List<PropertyTemplateExcept> templates = null;

        GetPropertyTemplateExceptsByIdTask task = new GetPropertyTemplateExceptsByIdTask(containerId);

        // The success flag is not checked in any of the template-except methods below; each
        // returns the task's result object as it is.
        templates = (List<PropertyTemplateExcept>) super.executeTask(task, session).getResultObject();

        return templates;
    }

    public Boolean updateContainerPropertyTemplateExcepts(List<PropertyTemplateExcept> templateExcepts, SecuritySession session) throws BaseTeamsException {
        // The false initial value is always overwritten by the task result, which may be null.
        Boolean operationComplete = false;

        UpdateContainerTemplateExceptsTask task = new UpdateContainerTemplateExceptsTask(templateExcepts);

        operationComplete = (Boolean) super.executeTask(task, session).getResultObject();

        return operationComplete;
    }

    public Boolean replaceContainerPropertyTemplateExcepts(TeamsIdentifier containerId, List<PropertyTemplateExcept> templateExcepts, SecuritySession session) throws BaseTeamsException {
        log.trace(">>replaceContainerPropertyTemplateExcepts()");

        Boolean operationComplete = false;

        // Replaces the container's whole set of excepts with templateExcepts, rather than updating
        // entries one by one as updateContainerPropertyTemplateExcepts does.
        ReplaceContainerTemplateExceptsTask task = new ReplaceContainerTemplateExceptsTask(containerId, templateExcepts);

        operationComplete = (Boolean) super.executeTask(task, session).getResultObject();

        log.trace("<<replaceContainerPropertyTemplateExcepts()");
        return operationComplete;
    }

    public Boolean removeContainerPropertyTemplateExcepts(List<PropertyTemplateExcept> templateExcepts, SecuritySession session) throws BaseTeamsException {
        Boolean deleted = false;

        RemoveContainerTemplateExceptsTask task = new RemoveContainerTemplateExceptsTask(templateExcepts);

        deleted = (Boolean) super.executeTask(task, session).getResultObject();

        return deleted;
    }

    // ============Property Template Excepts Methods End=================================

    /**
     * Updates the default property template for the specified container.
     * 
     * @param containerId      TeamsIdentifier of the container
     * @param propertyTemplateId TeamsIdentifier of the property template to be the default
     * @throws BaseTeamsException
     */
    public Boolean updateContainerDefaultPropertyTemplate(TeamsIdentifier containerId, TeamsIdentifier propertyTemplateId, SecuritySession session) throws BaseTeamsException {
        Boolean updated = false;

        // The returned Boolean comes straight from the task. No failure exception is raised here.
        UpdateContainerPropertyTemplate task = new UpdateContainerPropertyTemplate(containerId, propertyTemplateId);
        updated = (Boolean) super.executeTask(task, session).getResultObject();

        return updated;
    }

    /**
     * Resolves the given path strings to container paths.
     * 
     * @param path       the path strings to resolve
     * @param relativeContainerId container the paths are relative to
     * 
     * @return list of container paths
     */
    public List<ContainerPath> stringToContainerPath(List<String> path, TeamsIdentifier relativeContainerId, SecuritySession session) throws BaseTeamsException {

        // The returned paths correspond to the strings in path, resolved relative to
        // relativeContainerId. Failure is not checked.
        RetrieveContainerPathForStringTask task = new RetrieveContainerPathForStringTask(path, relativeContainerId);

        TaskResult<List<ContainerPath>> result = super.executeTask(task, session);

        return result.getResultObject();
    }

    /**
     * Get a list of child assets with matching names under a given parent containerId
     * 
     * @param parentContainerId
     * @param assetNames
     * @param session
     * @return
     * @throws BaseTeamsException
     */
    public List<AssetIdentifier> getChidAssetsWithNames(TeamsIdentifier parentContainerId, List<String> assetNames, SecuritySession session) throws BaseTeamsException {
        // Only child assets whose names appear in assetNames are returned. Names with no match
        // simply produce no entry.
        GetChildAssetsWithNameTask getChildAssetTask = new GetChildAssetsWithNameTask(parentContainerId, assetNames);

        TaskResult<List<AssetIdentifier>> result = super.executeTask(getChildAssetTask, session);

        return result.getResultObject();
    }

    /**
     * Retrieves the list of all containers which are set to the specified property template id
     * as their default property template
     * 
     * @param templateId the identifier of the property template
     * @param request the asset data load request specifying the properties to load
     * for the returned list of containers
     * @return the list of containers with this default property template id
     * @throws BaseTeamsException
     */
    public List<Container> retrieveContainersByDefaultPropertyTemplateId(AssetIdentifier templateId, AssetDataLoadRequest request, SecuritySession session) throws BaseTeamsException {

        log.trace(">>retrieveContainersByDefaultPropertyTemplateId()");

        // Matches containers by their default property template, unlike
        // retrieveContainersByPropertyTemplateExceptId, which matches by except.
        RetrieveContainersByDefaultPropertyTemplateIdTask task = new RetrieveContainersByDefaultPropertyTemplateIdTask(templateId, request);
        TaskResult<List<Container>> result = super.executeTask(task, session);

        if (result.isResultSuccessful() == false) {
            throw new BaseTeamsException("message.error.container.unable-to-get-containers", "Unable to get containers");
        }

        log.trace("<<retrieveContainersByDefaultPropertyTemplateId()");

        return result.getResultObject();
    }

    /**
     * Retrieves the list of all containers which are set to the specified property template except id
     * 
     * @param templateId the identifier of the property template except
     * @param request the asset data load request specifying the properties to load
     * for the returned list of containers
     * 
     * @return the list of containers with this property template except id
     * @throws BaseTeamsException
     */
    public List<Container> retrieveContainersByPropertyTemplateExceptId(AssetIdentifier templateId, AssetDataLoadRequest request, SecuritySession session) throws BaseTeamsException {
        log.trace(">>retrieveContainersByPropertyTemplateExceptId()");

        RetrieveContainersByPropertyTemplateExceptIdTask task = new RetrieveContainersByPropertyTemplateExceptIdTask(templateId, request);
        TaskResult<List<Container>> result = super.executeTask(task, session);

        if (result.isResultSuccessful() == false) {
            throw new BaseTeamsException("message.error.container.unable-to-get-containers", "Unable to get containers");
        }

        log.trace("<<retrieveContainersByPropertyTemplateExceptId()");

        return result.getResultObject();
    }

    /**
     * Adds or updates rendition content of a Container.
     * 
     * @param containerId - Identifier of the Container.
     * @param assetId - Identifier of the Asset.
     * @param contentInfo - the rendition content.
     * @param dataRequest - content data request.
     * @param renditionForFormat - rendition type
     * @param session - SecuritySession
     * @throws BaseTeamsException
     */
    public Boolean addOrUpdateRenditionContent(TeamsIdentifier containerId, AssetIdentifier assetId, ContentInfo contentInfo, ContentDataRequest dataRequest, String renditionForFormat,
            SecuritySession session) throws BaseTeamsException {

        Boolean updated = false;

        log.trace(">>addOrUpdateRenditionContent()");

        // A single call both adds and updates the rendition; the task decides which one applies.
        SetContainerRenditionsTask task = new SetContainerRenditionsTask(containerId, assetId, contentInfo, dataRequest, renditionForFormat);
        updated = (Boolean) super.executeTask(task, session).getResultObject();

        log.trace("<<addOrUpdateRenditionContent()");

        return updated;
    }

    /**
     * Removes rendition content from the Container.
     * 
     * @param containerId - TeamsIdentifier
     * @param session - SecuritySession
     * @throws BaseTeamsException
     */
    public Boolean deleteRenditionContent(TeamsIdentifier containerId, SecuritySession session) throws BaseTeamsException {

        Boolean deleted = false;

        log.trace(">>deleteRenditionContent()");

        // Removes rendition content from the container. The Boolean result is not checked for
        // success.
        RemoveContainerRenditionsTask task = new RemoveContainerRenditionsTask(containerId);

        deleted = (Boolean) super.executeTask(task, session).getResultObject();

        log.trace("<<deleteRenditionContent()");

        return deleted;

    }

    /**
     * Update a folder with the metadata and security policies that are set on the FolderEditDataSet.
     * 
     * @param folderEditDataSet the folder edit data set specifying the properties to update on the folder.
     * 
     * @throws BaseTeamsException
     */
    public void updateFolder(FolderEditDataSet folderEditDataSet, SecuritySession session) throws BaseTeamsException {
        log.trace(">>updateFolder");

        // Wrap the folderEditDataSet to a AssetEditDataSet.
        AssetEditDataSet assetEditDataSet = new AssetEditDataSet();

        // Only the identifier, metadata and security policies are copied into the asset edit set.
        // Any other folder settings are not applied.
        assetEditDataSet.setAssetIdentifier(folderEditDataSet.getAssetIdentifier());
        assetEditDataSet.setMetadata(folderEditDataSet.getMetadata());
        assetEditDataSet.setSecurityPolicies(folderEditDataSet.getSecurityPolicies());

        // Execute AssetEditTask.
        @SuppressWarnings("rawtypes")
        AssetEditTask assetEditTask = new AssetEditTask(assetEditDataSet);

        // The result of the edit is discarded. Failures only surface if executeTask itself throws.
        super.executeTask(assetEditTask, session);
        
        log.trace("<<updateFolder");
    }

    /**
     * Method to get a List of all Root Containers with subordinate containers and assets counts.
     * 
     * @return List of Container.
     * @throws BaseTeamsException
     */
    public List<Container> getRootContainersWithCounts(SecuritySession session) throws BaseTeamsException {

        log.trace(">>getRootContainersWithCounts");

        // Takes no arguments. Which roots appear is left to the task and the session's
        // permissions.
        GetRootContainersWithCountsTask task = new GetRootContainersWithCountsTask();

        TaskResult<List<Container>> result = super.executeTask(task, session);

        List<Container> rootContainerList = result.getResultObject();

        log.trace("<<getRootContainersWithCounts");

        return rootContainerList;

    }

    /**
     * Method to get a Root Container with subordinate containers and assets counts.
     * 
     * @return the root Container.
     * @throws BaseTeamsException
     */
    public Container getRootContainerWithCounts(RootIdentifier rootId, SecuritySession session) throws BaseTeamsException {

        log.trace(">>getRootContainerWithCounts");

        GetRootContainerWithCountsTask task = new GetRootContainerWithCountsTask(rootId);

        // The result object is returned without a success check and may be null.
        TaskResult<Container> result = super.executeTask(task, session);

        Container rootContainer = result.getResultObject();

        log.trace("<<getRootContainerWithCounts");

        return rootContainer;

    }
    
    /**
     * Undeletes the containers and assets selected by the selection context.
     * <p>
     * Processing continues with the remaining items when an item fails.
     * 
     * @param selectionContext
     * @param assetStateOptions
     * @return the bulk result details
     * @throws BaseTeamsException
     */
    public BulkAssetResult unDeleteContainerHierarchy(SelectionContext selectionContext, AssetStateOptions assetStateOptions, SecuritySession session) throws BaseTeamsException {
        
        log.debug(">>>unDeleteContainerHierarchy");
        
        UnDeleteContainerHierarchyTask task = new UnDeleteContainerHierarchyTask(selectionContext, assetStateOptions);
        
        
        TaskRequest request = new TaskRequest();
        // CONTINUE_AND_PROCESS_REMAINING keeps undeleting the remaining items after one fails.
        // Per-item failures are then reported in the result details rather than thrown.
        request.setBulkErrorHandlingAction(BulkProcessingConstants.ErrorHandlingActions.CONTINUE_AND_PROCESS_REMAINING);
        
        // This uses the executeTask overload that takes a TaskRequest, so the bulk error handling
        // above takes effect.
        TaskResult result = executeTask(task, request, session);
        
        log.debug("<<<unDeleteContainerHierarchy");
        
        // The bulk outcome is read from getResultDetails, not getResultObject. The cast assumes
        // the task stores a BulkAssetResult there.
        return (BulkAssetResult) result.getResultDetails();
        
    }
    
     /**
     * Detach the children selected by the selection context from a container.
     *
     * @param parentId : the container to detach childrens from
     * @param context : selection context to get list of containers/assets from
     * @param session : security session providing access to role and session id
     * @throws BaseTeamsException
     */
    public  ListOperationResult  detachChildrenBySelectionContext(TeamsIdentifier parentId, SelectionContext context, SecuritySession session) throws BaseTeamsException {
        log.debug(">>detachChildrenBySelectionContext");
        
        // As with detachChildren, no detached-root check is made before detaching.
        DetachChildrenTask task = new DetachChildrenTask(context, parentId);
        TaskResult<ListOperationResult> result = super.executeTask(task, session);

        if (result.isResultSuccessful() == false) {
            throw new BaseTeamsException("message.error.container.unable-to-detach-child-assets", "Unable to detach children");
        }

        log.debug("<<detachChildrenBySelectionContext");

        return result.getResultObject();         
    }
    
    /**
     * retrieveAllContainerPropertyTemplates
     * 
     * returns ContainerPropertyTemplate object that embeds: 
     * PropertyTemplate List
     * PropertyTemplateExcept List
     * AssetProperty List
     * for the Container or it's Parent
     * 
     * 
     * @param containerId of calling container
     * @param session
     * @return ContainerPropertyTemplate object
     * @throws BaseTeamsException
     */
    public ContainerPropertyTemplate retrieveAllContainerPropertyTemplates(TeamsIdentifier containerId, SecuritySession session) throws BaseTeamsException {
        
        // The result combines the templates, excepts and properties that apply to the container or
        // its parent, as assembled by the task. Failure is not checked.
        RetrieveAllContainerPropertyTemplatesTask  task = new RetrieveAllContainerPropertyTemplatesTask(containerId);
        TaskResult<ContainerPropertyTemplate> result = super.executeTask(task, session);
        
        return result.getResultObject();
    }
}
