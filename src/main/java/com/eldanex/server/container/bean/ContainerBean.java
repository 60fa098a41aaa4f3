/*
 * Exposes container-hierarchy operations as a stateless session bean with a local and a remote
 * interface. The operations read children, parents, descendants and counts; create, rename, move,
 * copy, attach and detach containers; and manage property-template exceptions, default templates
 * and renditions. Nearly every public method follows one pattern. It builds a task object from its
 * arguments, hands it with the caller's SecuritySession to the inherited executeTask, then either
 * unwraps the task's result object or throws a BaseTeamsException built from a message key and a
 * fallback text. The bean keeps no per-call state; its only member is the static logger. Every
 * method that places something under a parent first passes that parent through checkOrphanRoot.
 */
package com.eldanex.server.container.bean;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetConstants;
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
import com.eldanex.container.ContainerPath;
import com.eldanex.container.ContainerPosition;
import com.eldanex.container.ContainerPropertyTemplate;
import com.eldanex.container.ListOperationResult;
import com.eldanex.container.NestedTreeUtils;
import com.eldanex.container.PropertyTemplateExcept;
import com.eldanex.container.RelatedContainersRequest;
import com.eldanex.container.RootIdentifier;
import com.eldanex.container.SubtreeCopyRequest;
import com.eldanex.container.interfaces.ContainerService;
import com.eldanex.container.interfaces.ContainerServiceLocal;
import com.eldanex.content.ContentDataRequest;
import com.eldanex.content.ContentInfo;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.recent.RecentAccessContainerSortCriteria;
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
import com.eldanex.server.container.task.DetachParentsTask;
import com.eldanex.server.container.task.DissolveContainersStructureTask;
import com.eldanex.server.container.task.GetAllDescendantsTask;
import com.eldanex.server.container.task.GetAltMapOfChildCountTask;
import com.eldanex.server.container.task.GetChildAssetsWithNameTask;
import com.eldanex.server.container.task.GetChildCountTask;
import com.eldanex.server.container.task.GetChildIdsTask;
import com.eldanex.server.container.task.GetChildIdsToContentTypeMapTask;
import com.eldanex.server.container.task.GetChildrenMultiSubtreeTask;
import com.eldanex.server.container.task.GetChildrenTask;
import com.eldanex.server.container.task.GetChildrenWithSummaryTask;
import com.eldanex.server.container.task.GetContainersByIdTask;
import com.eldanex.server.container.task.GetFullStructureTask;
import com.eldanex.server.container.task.GetMapOfChildCountTask;
import com.eldanex.server.container.task.GetMapOfChildsAssetCountTask;
import com.eldanex.server.container.task.GetParentContainersTask;
import com.eldanex.server.container.task.GetParentIdsTask;
import com.eldanex.server.container.task.GetParentsCountTask;
import com.eldanex.server.container.task.GetPathWithChildrenTask;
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
import com.eldanex.server.container.task.RetrieveRecentAccessContainersTask;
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
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.sql.DataSource;
import javax.swing.tree.DefaultMutableTreeNode;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Stateless
@Local(ContainerServiceLocal.class)
@Remote(ContainerService.class)
@Resources(
{
    // Each @Resource binds a short name in this bean's java:comp/env namespace to the global JNDI
    // entry given in lookup. There are three: the database, the XA-capable JMS connection factory
    // and the event destination. Lookups by the short name therefore resolve to those entries.
    @Resource( type = DataSource.class, name = "jdbc/teamsdb", lookup = "java:jboss/jdbc/teamsdb"),
    @Resource( type = ConnectionFactory.class, name = "jms/eldanex/XAConnectionFactory", lookup = "java:jboss/jms/JmsXA"),
    @Resource( type = Destination.class, name = "jms/eldanex/EventDest", lookup = "java:global/jms/TEAMS/events")
})
public class ContainerBean extends TeamsSessionBean
{

    // Static and shared by all instances. Entry and exit are logged either as >>> and <<< at debug
    // level or as >> and << at trace level, depending on the method.
    private static final Log log = LogFactory.getLog(ContainerBean.class);

    // A session bean class needs a public no-argument constructor so the EJB container can
    // instantiate it. Nothing is initialised here because the bean holds no state.
    public ContainerBean()
    {
    }


    
    // Answers whether the session holds permission on the descendants of topContainer, as computed
    // by HasPermissionToAllDescendantsTask. The filter, childType and isImmediateOnly flag go to
    // the task unchanged. If the task reports failure, no value is returned; an exception is
    // thrown instead.
    public Boolean hasPermissionOnAllDescendants(TeamsIdentifier topContainer, ContainerConstants.ChildFilter filter, ContainerConstants.ChildType childType, boolean isImmediateOnly, SecuritySession session) throws BaseTeamsException
    {
        log.debug(">>>hasPermissionOnAllDescendants");
        HasPermissionToAllDescendantsTask task = new HasPermissionToAllDescendantsTask(topContainer, filter, childType, isImmediateOnly);

        // executeTask, inherited from TeamsSessionBean, runs the task under the caller's session
        // and wraps its outcome in a TaskResult. The type argument only fixes what getResultObject
        // hands back; it is not checked at run time.
        TaskResult<Boolean> result = super.executeTask(task, session);

        // Success is checked before the result is read, so a caller never receives a value from a
        // failed run. In BaseTeamsException the first argument is the message key and the second
        // the fallback text.
        if (!result.isResultSuccessful())
        {
            throw new BaseTeamsException("message.error.container-unable-to-determine-permission-on-all-descendants",
                    "Unable to determine permission on all descendants");
        }

        Boolean hasPermission = result.getResultObject();
        log.debug("<<<hasPermissionOnAllDescendants");
        return hasPermission;
    }

    // Gathers child identifiers below parent, down to depth, as filtered by filter. The task's
    // NestedTreeUtils.UoiList is assigned to List<TeamsIdentifier> without a cast, which compiles
    // only because UoiList is usable as that list type.
    public List<TeamsIdentifier> getChildrenOfMultipleSubtrees(int depth, ContainerConstants.ChildFilter filter, TeamsIdentifier parent, SecuritySession session) throws BaseTeamsException
    {
        log.debug(">>>getChildrenOfMultipleSubtrees");
        GetChildrenMultiSubtreeTask task = new GetChildrenMultiSubtreeTask(depth, filter, parent);

        TaskResult<NestedTreeUtils.UoiList> result = super.executeTask(task, session);

        if (!result.isResultSuccessful())
        {
            throw new BaseTeamsException("message.error.container-unable-to-get-children-of-multilpe-subtrees",
                    "Unable to get children of multiple subtrees");
        }

        List<TeamsIdentifier> childrenOfMultipleSubtrees = result.getResultObject();
        log.debug("<<<getChildrenOfMultipleSubtrees");
        return childrenOfMultipleSubtrees;
    }

    // Returns how many parent containers id has. An object can sit under several parents, as
    // getParentContainers and detachParents show, so a count is needed rather than a yes or no. A
    // failed task raises the parent-count message key.
    public Long getParentCount(TeamsIdentifier id, SecuritySession session) throws BaseTeamsException
    {
        log.debug(">>>getParentCount");
        GetParentsCountTask task = new GetParentsCountTask(id);

        TaskResult<Long> result = super.executeTask(task, session);

        if (!result.isResultSuccessful())
        {
            throw new BaseTeamsException("message.error.container-unable-to-get-parent-count",
                    "Unable to get parent count");
        }

        Long parentCount = result.getResultObject();
        log.debug("<<<getParentCount");
        return parentCount;
    }

    // isImmediateOnly, type and childFilter are passed unchanged to GetChildCountTask, which
    // decides which children are counted. A failed run raises the child-count message key, the
    // same key the map-based count methods use.
    public Long getChildCount(boolean isImmediateOnly, TeamsIdentifier parentId, ContainerConstants.ChildType type, ContainerConstants.ChildFilter childFilter, SecuritySession session) throws BaseTeamsException
    {
        log.debug(">>>childCount");
        GetChildCountTask task = new GetChildCountTask(isImmediateOnly, parentId, type, childFilter);

        TaskResult<Long> result = super.executeTask(task, session);

        if (!result.isResultSuccessful())
        {
            throw new BaseTeamsException("message.error.container-unable-to-get-child-count",
                    "Unable to get child count");
        }

        Long childCount = result.getResultObject();
        log.debug("<<<getChildCount");
        return childCount;
    }

    // Counts children for a whole list of parents in one task run instead of calling getChildCount
    // per parent. The result is a map of maps keyed by strings with Long counts;
    // GetMapOfChildCountTask defines the key layout.
    public Map<String, Map<String, Long>> getMapForChildCounts(List<TeamsIdentifier> parentIds, ContainerConstants.ChildFilter childFilter,
            SecuritySession session) throws BaseTeamsException
    {
        log.debug(">>>.....getMapForChildCounts");
        GetMapOfChildCountTask task = new GetMapOfChildCountTask(parentIds, childFilter);

        TaskResult<Map<String, Map<String, Long>>> result = super.executeTask(task, session);

        if (!result.isResultSuccessful())
        {
            throw new BaseTeamsException("message.error.container-unable-to-get-child-count",
                    "Unable to get child count");
        }

        Map<String, Map<String, Long>> map = result.getResultObject();
        log.debug("<<<.....getMapForChildCounts");
        return map;
    }

    // Same result shape and failure message as getMapForChildCounts, but it is built by
    // GetAltMapOfChildCountTask from a single parent id and takes no child filter.
    public Map<String, Map<String, Long>> getAltMapForChildCounts(TeamsIdentifier parentContainerId, SecuritySession session) throws BaseTeamsException
    {
        log.debug(">>>.....getAltMapForChildCounts");
        GetAltMapOfChildCountTask task = new GetAltMapOfChildCountTask(parentContainerId);

        TaskResult<Map<String, Map<String, Long>>> result = super.executeTask(task, session);

        if (!result.isResultSuccessful())
        {
            throw new BaseTeamsException("message.error.container-unable-to-get-child-count",
                    "Unable to get child count");
        }

        Map<String, Map<String, Long>> map = result.getResultObject();
        log.debug("<<<.....getAltMapForChildCounts");
        return map;
    }

    // Returns one page of the asset children of parentId. startIndex and count go to
    // GetChildrenTask with ChildType.ASSETS, and request is passed through as the load request. No
    // sort order is given, so ordering is left to the task.
    public List<Asset> getChildAssets(TeamsIdentifier parentId, int startIndex, int count, AssetDataLoadRequest request, SecuritySession session) throws BaseTeamsException
    {
        log.debug(">>>getChildAssets");
        GetChildrenTask task = new GetChildrenTask(parentId, startIndex, count, request, ContainerConstants.ChildType.ASSETS);

        TaskResult<List<? extends Asset>> result = super.executeTask(task, session);

        if (!result.isResultSuccessful())
        {
            throw new BaseTeamsException("message.error.container.unable-to-get-child-assets",
                    "Unable to get child assets");
        }

        // The List<? extends Asset> is cast unchecked to List<Asset>. Generics are erased, so this
        // cast cannot fail here. A wrongly typed element would surface only later, where it is
        // used, so the method relies on the task honouring ChildType.ASSETS.
        List<Asset> childAssets = (List<Asset>) result.getResultObject();
        log.debug("<<<getChildAssets");
        return childAssets;
    }

    // Like getSortedChildAssets, but it returns an AssetList produced by
    // GetChildrenWithSummaryTask, which also receives groupBy. sortOrder goes to the task exactly
    // as given; no name-ascending default is substituted here.
    public AssetList getSortedChildAssetsWithSummary(TeamsIdentifier parentId, int startIndex, int count, AssetDataLoadRequest request, AssetConstants.GroupingAttribute groupBy, List<ContainerChildSortCriteria> sortOrder, SecuritySession session) throws BaseTeamsException
    {
        log.debug(">>>getChildAssets");
        GetChildrenWithSummaryTask task = new GetChildrenWithSummaryTask(parentId, startIndex, count, request,
                                                                         ContainerConstants.ChildType.ASSETS, sortOrder, groupBy);
        TaskResult<AssetList> result = super.executeTask(task, session);

        if (!result.isResultSuccessful())
        {
            throw new BaseTeamsException("message.error.container.unable-to-get-child-assets",
                    "Unable to get child assets");
        }
        return result.getResultObject();
    }    
    
    // Same paging and load request as getChildAssets, plus an explicit sortOrder. A null or empty
    // sortOrder is forwarded to GetChildrenTask unchanged, unlike the id-returning sorted methods,
    // which substitute a name criterion.
    public List<Asset> getSortedChildAssets(TeamsIdentifier parentId, int startIndex, int count, AssetDataLoadRequest request, List<ContainerChildSortCriteria> sortOrder, SecuritySession session) throws BaseTeamsException
    {
        log.debug(">>>getSortedChildAssets");
        GetChildrenTask task = new GetChildrenTask(parentId, startIndex, count, request, ContainerConstants.ChildType.ASSETS, sortOrder);

        TaskResult<List<? extends Asset>> result = super.executeTask(task, session);

        if (!result.isResultSuccessful())
        {
            throw new BaseTeamsException("message.error.container.unable-to-get-child-assets",
                    "Unable to get child assets");
        }

        List<Asset> childAssets = (List<Asset>) result.getResultObject();
        log.debug("<<<getSortedChildAssets");
        return childAssets;
    }

    /**
     * Returns the child containers of the given parent container.
     *
     * @param parentId
     * @param startIndex
     * @param count
     * @param request
     * @param session
     * @return
     * @throws BaseTeamsException
     */
    public List<Container> getChildContainers(TeamsIdentifier parentId, int startIndex, int count, AssetDataLoadRequest request, SecuritySession session) throws BaseTeamsException
    {
        // ChildType.CONTAINERS limits GetChildrenTask to container children. Paging by startIndex
        // and count, and the load request, behave as in getChildAssets.
        log.debug(">>>getChildContainers");
        GetChildrenTask task = new GetChildrenTask(parentId, startIndex, count, request, ContainerConstants.ChildType.CONTAINERS);

        TaskResult<List<? extends Asset>> result = super.executeTask(task, session);

        if (!result.isResultSuccessful())
        {
            throw new BaseTeamsException("message.error.container.unable-to-get-child-containers",
                    "Unable to get child containers");
        }

        // Unchecked cast from List<? extends Asset> to List<Container>. It is correct only as long
        // as the task returns container objects for ChildType.CONTAINERS, because erasure means
        // nothing is verified at this point.
        List<Container> childContainers = (List<Container>) result.getResultObject();
        log.debug("<<<getChildContainers");
        return childContainers;
    }

    // Sorted form of getChildContainers. sortOrder is forwarded unchanged, including when it is
    // null or empty.
    public List<Container> getSortedChildContainers(TeamsIdentifier parentId, int startIndex, int count, AssetDataLoadRequest request, List<ContainerChildSortCriteria> sortOrder, SecuritySession session) throws BaseTeamsException
    {
        log.debug(">>>getSortedChildContainers");
        GetChildrenTask task = new GetChildrenTask(parentId, startIndex, count, request, ContainerConstants.ChildType.CONTAINERS, sortOrder);

        TaskResult<List<? extends Asset>> result = super.executeTask(task, session);

        if (!result.isResultSuccessful())
        {
            throw new BaseTeamsException("message.error.container.unable-to-get-child-containers",
                    "Unable to get child containers");
        }

        List<Container> childContainers = (List<Container>) result.getResultObject();
        log.debug("<<<getSortedChildContainers");
        return childContainers;
    }

    // ASSETS_AND_CONTAINERS returns assets and containers mixed in one page. The wildcard element
    // type is kept in the return type, so no cast is needed and callers must tell the two kinds
    // apart themselves.
    public List<? extends Asset> getChildren(TeamsIdentifier parentId, int startIndex, int count, AssetDataLoadRequest request, SecuritySession session) throws BaseTeamsException
    {
        log.debug(">>>getChildren");
        GetChildrenTask task = new GetChildrenTask(parentId, startIndex, count, request, ContainerConstants.ChildType.ASSETS_AND_CONTAINERS);

        TaskResult<List<? extends Asset>> result = super.executeTask(task, session);

        if (!result.isResultSuccessful())
        {
            throw new BaseTeamsException("message.error.container.unable-to-get-children",
                    "Unable to get children ");
        }

        List<? extends Asset> children = result.getResultObject();
        log.debug("<<<getChildren");
        return children;
    }

    // Sorted form of getChildren. The caller's sortOrder reaches GetChildrenTask as it is, with no
    // default applied.
    public List<? extends Asset> getSortedChildren(TeamsIdentifier parentId, int startIndex, int count, AssetDataLoadRequest request, List<ContainerChildSortCriteria> sortOrder, SecuritySession session) throws BaseTeamsException
    {
        log.debug(">>>getSortedChildren");
        GetChildrenTask task = new GetChildrenTask(parentId, startIndex, count, request, ContainerConstants.ChildType.ASSETS_AND_CONTAINERS, sortOrder);

        TaskResult<List<? extends Asset>> result = super.executeTask(task, session);

        if (!result.isResultSuccessful())
        {
            throw new BaseTeamsException("message.error.container.unable-to-get-children",
                    "Unable to get children ");
        }

        List<? extends Asset> children = result.getResultObject();
        log.debug("<<<getSortedChildren");
        return children;
    }

    // Loads the parents of id as Container objects shaped by request. Because an object may have
    // several parents, a list is returned; on failure the parent-containers message key is raised.
    public List<Container> getParentContainers(TeamsIdentifier id, AssetDataLoadRequest request, SecuritySession session) throws BaseTeamsException
    {
        log.debug(">>>getParentContainers");
        GetParentContainersTask task = new GetParentContainersTask(id, request);

        TaskResult<List<Container>> result = super.executeTask(task, session);

        if (!result.isResultSuccessful())
        {
            throw new BaseTeamsException("message.error.container.unable-to-get-parent-containers",
                    "Unable to get parent containers");
        }

        List<Container> parentContainers = result.getResultObject();
        log.debug("<<<getParentContainers");
        return parentContainers;
    }

    public List<Container> getParentFolders(TeamsIdentifier id, AssetDataLoadRequest request, SecuritySession session) throws BaseTeamsException
    {
        log.debug(">>>getParentFolders");
        // The extra true argument to GetParentContainersTask is the only thing that sets this
        // apart from getParentContainers, which builds the same task without it. Both use the same
        // failure message.
        GetParentContainersTask task = new GetParentContainersTask(id, request, true);

        TaskResult<List<Container>> result = super.executeTask(task, session);

        if (!result.isResultSuccessful())
        {
            throw new BaseTeamsException("message.error.container.unable-to-get-parent-containers",
                    "Unable to get parent containers");
        }

        List<Container> parentContainers = result.getResultObject();
        log.debug("<<<getParentFolders");
        return parentContainers;
    }

    // Returns one page of asset-child identifiers. The method takes no sort argument, so it always
    // builds a single criterion of NAME ascending, and paging therefore walks the children in name
    // order.
    public List<TeamsIdentifier> getChildAssetsIds(TeamsIdentifier parentId, int startIndex, int count, SecuritySession session) throws BaseTeamsException
    {
        log.debug(">>>getChildAssetsIds");
        // A new list and criterion are built on every call, so the default ordering is never
        // shared or altered between calls.
        List<ContainerChildSortCriteria> childSortOrder = new ArrayList<>();
        ContainerChildSortCriteria sortCriteria = new ContainerChildSortCriteria();
        sortCriteria.setSortOrder(ContainerConstants.ChildSortOrder.ASCENDING);
        sortCriteria.setSortParameter(ContainerConstants.ChildSortField.NAME);
        childSortOrder.add(sortCriteria);

        GetChildIdsTask task = new GetChildIdsTask(parentId, startIndex, count, ContainerConstants.ChildType.ASSETS, childSortOrder);

        TaskResult<NestedTreeUtils.UoiList> result = super.executeTask(task, session);

        if (!result.isResultSuccessful())
        {
            throw new BaseTeamsException("message.error.container.unable-to-get-child-assets",
                    "Unable to get child asset ids");
        }

        // The UoiList result is cast to List<TeamsIdentifier>. Callers get the task's list object
        // itself, not a copy made here.
        List<TeamsIdentifier> childAssetIds = (List<TeamsIdentifier>) result.getResultObject();

        
        log.debug("<<<getChildAssetsIds");
        return childAssetIds;
    }

    // Paged asset-child ids with a caller-chosen order. When sortOrder is null or empty, a single
    // NAME ascending criterion is used, so the id query always has an ordering. A non-empty list
    // is used as given.
    public List<TeamsIdentifier> getSortedChildAssetsIds(TeamsIdentifier parentId, int startIndex, int count, List<ContainerChildSortCriteria> sortOrder, SecuritySession session) throws BaseTeamsException
    {
        log.debug(">>>getChildAssetsIds");
        if(sortOrder == null || sortOrder.size() == 0)
        {
            // Replacing the parameter with a new list leaves the caller's list untouched. An empty
            // list passed in is simply ignored, not filled.
            sortOrder = new ArrayList();
            ContainerChildSortCriteria sortCriteria = new ContainerChildSortCriteria();
            sortCriteria.setSortOrder(ContainerConstants.ChildSortOrder.ASCENDING);
            sortCriteria.setSortParameter(ContainerConstants.ChildSortField.NAME);
            sortOrder.add(sortCriteria);
        }

        GetChildIdsTask task = new GetChildIdsTask(parentId, startIndex, count, ContainerConstants.ChildType.ASSETS, sortOrder);

        TaskResult<NestedTreeUtils.UoiList> result = super.executeTask(task, session);

        if (!result.isResultSuccessful())
        {
            throw new BaseTeamsException("message.error.container.unable-to-get-child-assets",
                    "Unable to get child asset ids");
        }

        List<TeamsIdentifier> childAssetIds = (List<TeamsIdentifier>) result.getResultObject();
        log.debug("<<<getChildAssetsIds");
        return childAssetIds;
    }

    // Container-only counterpart of getChildAssetsIds. Children are fixed in NAME ascending order,
    // and a failure raises the child-container-ids message key.
    public List<TeamsIdentifier> getChildContainersIds(TeamsIdentifier parentId, int startIndex, int count, SecuritySession session) throws BaseTeamsException
    {
        log.debug(">>>getChildContainersIds");
        List<ContainerChildSortCriteria> childSortOrder = new ArrayList<>();
        ContainerChildSortCriteria sortCriteria = new ContainerChildSortCriteria();
        sortCriteria.setSortOrder(ContainerConstants.ChildSortOrder.ASCENDING);
        sortCriteria.setSortParameter(ContainerConstants.ChildSortField.NAME);
        childSortOrder.add(sortCriteria);

        GetChildIdsTask task = new GetChildIdsTask(parentId, startIndex, count, ContainerConstants.ChildType.CONTAINERS, childSortOrder);

        TaskResult<NestedTreeUtils.UoiList> result = super.executeTask(task, session);

        if (!result.isResultSuccessful())
        {
            throw new BaseTeamsException("message.error.container.unable-to-get-child-container-ids",
                    "Unable to get child containers ids");
        }

        List<TeamsIdentifier> childContainerIds = (List<TeamsIdentifier>) result.getResultObject();
        log.debug("<<<getChildContainersIds");
        return childContainerIds;
    }

    // Container-child identifiers in the caller's order. A null or empty sortOrder is replaced by
    // a default criterion before GetChildIdsTask is built.
    public List<TeamsIdentifier> getSortedChildContainersIds(TeamsIdentifier parentId, int startIndex, int count, List<ContainerChildSortCriteria> sortOrder, SecuritySession session) throws BaseTeamsException
    {
        log.debug(">>>getChildContainersIds");
        if(sortOrder == null || sortOrder.size() == 0)
        {
            sortOrder = new ArrayList();
            // Only the sort field, NAME, is set on this default criterion. Its direction stays at
            // whatever a new ContainerChildSortCriteria holds, whereas the other defaults in this
            // class set ASCENDING explicitly.
            ContainerChildSortCriteria sortCrit = new ContainerChildSortCriteria();
            sortCrit.setSortParameter(ContainerConstants.ChildSortField.NAME);
            sortOrder.add(sortCrit);
        }
        GetChildIdsTask task = new GetChildIdsTask(parentId, startIndex, count, ContainerConstants.ChildType.CONTAINERS, sortOrder);

        TaskResult<NestedTreeUtils.UoiList> result = super.executeTask(task, session);

        if (!result.isResultSuccessful())
        {
            throw new BaseTeamsException("message.error.container.unable-to-get-child-container-ids",
                    "Unable to get child containers ids");
        }

        List<TeamsIdentifier> childContainerIds = (List<TeamsIdentifier>) result.getResultObject();
        log.debug("<<<getChildContainersIds");
        return childContainerIds;
    }

    // Identifiers of both asset and container children, fixed in NAME ascending order. A failure
    // reuses the child-container-ids message key with its own fallback text.
    public List<TeamsIdentifier> getChildrenIds(TeamsIdentifier parentId, int startIndex, int count, SecuritySession session) throws BaseTeamsException
    {
        log.debug(">>>getChildrenIds");
        List<ContainerChildSortCriteria> childSortOrder = new ArrayList<>();
        ContainerChildSortCriteria sortCriteria = new ContainerChildSortCriteria();
        sortCriteria.setSortOrder(ContainerConstants.ChildSortOrder.ASCENDING);
        sortCriteria.setSortParameter(ContainerConstants.ChildSortField.NAME);
        childSortOrder.add(sortCriteria);

        GetChildIdsTask task = new GetChildIdsTask(parentId, startIndex, count, ContainerConstants.ChildType.ASSETS_AND_CONTAINERS, childSortOrder);

        TaskResult<NestedTreeUtils.UoiList> result = super.executeTask(task, session);

        if (!result.isResultSuccessful())
        {
            throw new BaseTeamsException("message.error.container.unable-to-get-child-container-ids",
                    "Unable to get children ids");
        }

        List<TeamsIdentifier> childContainerIds = (List<TeamsIdentifier>) result.getResultObject();
        log.debug("<<<getChildrenIds");
        return childContainerIds;
    }
    
    // Same query as getChildrenIds, but for all versions of each child rather than the default the
    // task uses.
    public List<TeamsIdentifier> getChildrenIdsAllVersions(TeamsIdentifier parentId, int startIndex, int count, SecuritySession session) throws BaseTeamsException
    {
        log.debug(">>>getChildrenIdsAllVersions");
        List<ContainerChildSortCriteria> childSortOrder = new ArrayList<>();
        ContainerChildSortCriteria sortCriteria = new ContainerChildSortCriteria();
        sortCriteria.setSortOrder(ContainerConstants.ChildSortOrder.ASCENDING);
        sortCriteria.setSortParameter(ContainerConstants.ChildSortField.NAME);
        childSortOrder.add(sortCriteria);

        GetChildIdsTask task = new GetChildIdsTask(parentId, startIndex, count, ContainerConstants.ChildType.ASSETS_AND_CONTAINERS, childSortOrder);
        // The all-versions flag has to be set on the task before executeTask runs it. Without this
        // line the method behaves exactly like getChildrenIds.
        task.retrieveAllVersions(true);

        TaskResult<NestedTreeUtils.UoiList> result = super.executeTask(task, session);

        if (!result.isResultSuccessful())
        {
            throw new BaseTeamsException("message.error.container.unable-to-get-child-container-ids",
                    "Unable to get children ids");
        }

        List<TeamsIdentifier> childIds = (List<TeamsIdentifier>) result.getResultObject();
        log.debug("<<<getChildrenIdsAllVersions");
        return childIds;
    }        

    // Mixed asset and container child ids in the caller's order. A null or empty sortOrder falls
    // back to a single NAME ascending criterion, as in getSortedChildAssetsIds.
    public List<TeamsIdentifier> getSortedChildrenIds(TeamsIdentifier parentId, int startIndex, int count, List<ContainerChildSortCriteria> sortOrder, SecuritySession session) throws BaseTeamsException
    {
        log.debug(">>>getChildContainersIds");
        if(sortOrder == null || sortOrder.size() == 0)
        {
            sortOrder = new ArrayList();
            ContainerChildSortCriteria sortCriteria = new ContainerChildSortCriteria();
            sortCriteria.setSortOrder(ContainerConstants.ChildSortOrder.ASCENDING);
            sortCriteria.setSortParameter(ContainerConstants.ChildSortField.NAME);
            sortOrder.add(sortCriteria);
        }
        GetChildIdsTask task = new GetChildIdsTask(parentId, startIndex, count, ContainerConstants.ChildType.ASSETS_AND_CONTAINERS, sortOrder);

        TaskResult<NestedTreeUtils.UoiList> result = super.executeTask(task, session);

        if (!result.isResultSuccessful())
        {
            throw new BaseTeamsException("message.error.container.unable-to-get-child-container-ids",
                    "Unable to get children ids");
        }

        List<TeamsIdentifier> childContainerIds = (List<TeamsIdentifier>) result.getResultObject();
        log.debug("<<<getChildContainersIds");
        return childContainerIds;
    }

    // Maps each child identifier to a string supplied by GetChildIdsToContentTypeMapTask. The
    // caller chooses which kind of children through containerChildType. Paging and the NAME
    // ascending default for an empty sortOrder follow the id methods above.
    public Map<TeamsIdentifier, String> getChildIdsToContentTypeMap(TeamsIdentifier parentId, int startIndex, int count, List<ContainerChildSortCriteria> sortOrder, ContainerConstants.ChildType containerChildType, SecuritySession session) throws BaseTeamsException
    {
        log.debug(">>>getChildIdsToContentTypeMap");
        if(sortOrder == null || sortOrder.size() == 0)
        {
            sortOrder = new ArrayList();
            ContainerChildSortCriteria sortCriteria = new ContainerChildSortCriteria();
            sortCriteria.setSortOrder(ContainerConstants.ChildSortOrder.ASCENDING);
            sortCriteria.setSortParameter(ContainerConstants.ChildSortField.NAME);
            sortOrder.add(sortCriteria);
        }

        GetChildIdsToContentTypeMapTask task = new GetChildIdsToContentTypeMapTask(parentId, startIndex, count, containerChildType, sortOrder);

        TaskResult<Map<TeamsIdentifier, String>> result = super.executeTask(task, session);

        if (!result.isResultSuccessful())
        {
            throw new BaseTeamsException("message.error.container.unable-to-get-child-container-ids",
                    "Unable to get children ids");
        }

        Map<TeamsIdentifier, String> map = result.getResultObject();
        log.debug("<<<getChildIdsToContentTypeMap");
        return map;
    }

    // Returns identifiers of all descendants below parentId as produced by GetAllDescendantsTask.
    // isResultSuccessful is not consulted, so whatever result object the run holds is returned.
    public List<TeamsIdentifier> getAllDescendantIds(TeamsIdentifier parentId, SecuritySession session) throws BaseTeamsException
    {
        log.debug(">>>getAllDescendantIds");
        GetAllDescendantsTask getAllDescendantTask = new GetAllDescendantsTask(parentId);
        List<TeamsIdentifier> descendantIds =
                super.executeTask(getAllDescendantTask, session).getResultObject();
        log.debug("<<<getAllDescendantIds");
        return descendantIds;
    }

    // Same as getAllDescendantIds, with retrieveAllVersions(true) set on the task before it runs,
    // so the task is asked for every version of each descendant.
    public List<TeamsIdentifier> getAllDescendantIdsAllVersions(TeamsIdentifier parentId, SecuritySession session) throws BaseTeamsException
    {
        log.debug(">>>getAllDescendantIdsAllVersions");
        GetAllDescendantsTask getAllDescendantTask = new GetAllDescendantsTask(parentId);
        getAllDescendantTask.retrieveAllVersions(true);
        List<TeamsIdentifier> descendantIds =
                super.executeTask(getAllDescendantTask, session).getResultObject();
        log.debug("<<<getAllDescendantIdsAllVersions");
        return descendantIds;
    }

    // Returns the parent identifiers of id, in whatever order GetParentIdsTask produces them. The
    // task delivers them as an AssetIdentifier array.
    public List<AssetIdentifier> getParentContainersIds(TeamsIdentifier id, SecuritySession session) throws BaseTeamsException
    {
        log.debug(">>>getParentContainersIds");
        GetParentIdsTask task = new GetParentIdsTask(id);

        TaskResult<AssetIdentifier[]> result = super.executeTask(task, session);

        if (!result.isResultSuccessful())
        {
            throw new BaseTeamsException("message.error.container.unable-to-get-parent-container-ids",
                    "Unable to get Parent containers ids");
        }

        AssetIdentifier[] parentContainersIds = result.getResultObject();
        log.debug("<<<getParentContainersIds");
        // Arrays.asList wraps the array in a fixed-size list backed by it, so a caller that tries
        // to add or remove elements gets UnsupportedOperationException.
        return Arrays.asList(parentContainersIds);
    }

    // REQUIRES_NEW makes the EJB container suspend any transaction of the caller and run this
    // creation in a new transaction. That transaction commits or rolls back on its own, regardless
    // of what the caller later does.
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public Container createContainer(Container container, TeamsIdentifier parentId, SecuritySession session) throws BaseTeamsException
    {
        Container newContainer = null;
        log.debug(">>>createContainer");
        // The detached-root check comes first, so such a parent is rejected before
        // CreateContainerTask is built or run.
        checkOrphanRoot(parentId);
        CreateContainerTask createTask = new CreateContainerTask(container, parentId);

        // CreateContainerTask reports through its own Result object rather than through
        // isResultSuccessful. A null getResult() means nothing was created, and getErrors() may
        // hold the details.
        CreateContainerTask.Result result = super.executeTask(createTask, session).
                getResultObject();

        newContainer = result.getResult();

        // On failure, the task's errors are attached to the exception in a map under the key
        // errors. This happens only when getErrors() is non-null; otherwise setData is never
        // called.
        if (newContainer == null)
        {
            BaseTeamsException baseTeamsException = new BaseTeamsException(
                "message.error.container.unable-to-create-container",
                "Unable to create container");

            if (result.getErrors() != null)
            {
                Map data = new HashMap();
                data.put("errors", result.getErrors());
                baseTeamsException.setData(data);
            }
            throw baseTeamsException;
        }

        log.debug("<<<createContainer");
        return newContainer;
    }


    // Renames containerId to updatedName and returns RenameContainerTask's Boolean directly. There
    // is no success check, no exit log line and no orphan-root check.
    public Boolean renameContainer(AssetIdentifier containerId, String updatedName, SecuritySession session)
            throws BaseTeamsException
    {
        log.debug(">>>renameContainer");
        RenameContainerTask renameTask = new RenameContainerTask(containerId, updatedName);
        TaskResult<Boolean> result = super.executeTask(renameTask, session);
        return result.getResultObject();
    }

    // Creates a top-level container: rootType picks the root where the other overload takes a
    // parent id, and the container type is named by containerTypeName. No parent exists, so
    // checkOrphanRoot is skipped. Unlike the two other creation methods, it declares no
    // REQUIRES_NEW attribute.
    public AssetIdentifier createRootContainerByName(String containerName, ContainerConstants.RootType rootType, String containerTypeName, SecuritySession session) throws BaseTeamsException
    {
        Container newContainer = null;
        log.debug(">>>createContainer");
        CreateContainerByNameTask task = new CreateContainerByNameTask(containerName, rootType, containerTypeName);

        // Failure detection matches createContainer: a null created container means failure, and
        // the task's errors are attached under the key errors when present.
        CreateContainerTask.Result result = super.executeTask(task, session).
                getResultObject();

        newContainer = result.getResult();

        if (newContainer == null)
        {
            BaseTeamsException baseTeamsException = new BaseTeamsException(
                "message.error.container.unable-to-create-container",
                "Unable to create container");

            if (result.getErrors() != null)
            {
                Map data = new HashMap();
                data.put("errors", result.getErrors());
                baseTeamsException.setData(data);
            }
            throw baseTeamsException;
        }

        log.debug("<<<createContainer");
        // Only the new container's identifier is returned, not the Container object built by the
        // task.
        return newContainer.getContainerId();
    }

    
    // Runs in its own new transaction like createContainer. The container is described by name and
    // type name under parentId instead of by a prepared Container object. A detached root parent
    // is rejected first.
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public AssetIdentifier createContainerByName(String containerName, TeamsIdentifier parentId, String containerTypeName, SecuritySession session) throws BaseTeamsException
    {
        Container newContainer = null;
        log.debug(">>>createContainer");
        checkOrphanRoot(parentId);
        CreateContainerByNameTask task = new CreateContainerByNameTask(containerName, parentId, containerTypeName);

        CreateContainerTask.Result result = super.executeTask(task, session).
                getResultObject();

        newContainer = result.getResult();

        if (newContainer == null)
        {
            BaseTeamsException baseTeamsException = new BaseTeamsException(
                "message.error.container.unable-to-create-container",
                "Unable to create container");

            if (result.getErrors() != null)
            {
                Map data = new HashMap();
                data.put("errors", result.getErrors());
                baseTeamsException.setData(data);
            }
            throw baseTeamsException;
        }

        log.debug("<<<createContainer");
        return newContainer.getContainerId();
    }

    // Removes the structure below topContainer to the given depth by running
    // DissolveContainersStructureTask. The asset, container and structure options are forwarded as
    // given. OtherParentsOption.EXCLUDE is always passed, so callers cannot pick another value
    // through this method.
    public Boolean removeContainers(TeamsIdentifier topContainer, int depth, ContainerConstants.DeleteUoiOptions assetOption, ContainerConstants.DeleteUoiOptions containerOption, ContainerConstants.DeleteStructureOptions structOption, SecuritySession session) throws BaseTeamsException
    {
        log.debug(">>>removeContainers");
        DissolveContainersStructureTask task = new DissolveContainersStructureTask(topContainer, depth, assetOption, containerOption, ContainerConstants.OtherParentsOption.EXCLUDE, structOption);

        TaskResult<Boolean> result = super.executeTask(task, session);

        if (!result.isResultSuccessful())
        {
            throw new BaseTeamsException("message.error.container-unable-to-remove-containers", "Unable to remove containers");
        }
        log.debug("<<<removeContainers");
        return result.getResultObject();
    }

    // Takes the same leading arguments as removeContainers, without the structure option. It
    // returns CanDeleteSubtreeTask's Boolean as is, with no success check or logging.
    public Boolean canRemoveSubtree(TeamsIdentifier topContainer, int depth, ContainerConstants.DeleteUoiOptions assetOption, ContainerConstants.DeleteUoiOptions containerOption, SecuritySession session) throws BaseTeamsException
    {
        CanDeleteSubtreeTask task = new CanDeleteSubtreeTask(topContainer, depth, assetOption, containerOption);
        return super.executeTask(task, session).getResultObject();
    }

    // Inserts childIds under parentCotainerId at pos. The plain list is wrapped in
    // NestedTreeUtils.UoiList because InsertChildrenTask takes that type. A failure raises the
    // append-child-assets message key.
    public ListOperationResult insertChildren(ContainerPosition pos, List<TeamsIdentifier> childIds, TeamsIdentifier parentCotainerId, SecuritySession session) throws BaseTeamsException
    {
        log.debug(">>>insertChildren");
        checkOrphanRoot(parentCotainerId);
        InsertChildrenTask task = new InsertChildrenTask(new NestedTreeUtils.UoiList(childIds), parentCotainerId, pos);

        TaskResult<ListOperationResult> result = super.executeTask(task, session);

        if (!result.isResultSuccessful())
        {
            throw new BaseTeamsException("message.error.container.unable-to-append-child-assets",
                    "Unable to insert children");
        }

        log.debug("<<<insertChildren");
        return result.getResultObject();
    }

    // Same as insertChildren, but the children come from a SelectionContext instead of an explicit
    // id list. The argument order differs too: the parent comes before pos here.
    public ListOperationResult insertChildrenBySelectionContext(SelectionContext selectionContext, TeamsIdentifier parentContainerId, ContainerPosition pos, SecuritySession session) throws BaseTeamsException
    {
        log.debug(">>>insertChildren");
        checkOrphanRoot(parentContainerId);
        InsertChildrenTask task = new InsertChildrenTask(selectionContext, parentContainerId, pos);

        TaskResult<ListOperationResult> result = super.executeTask(task, session);

        if (!result.isResultSuccessful())
        {
            throw new BaseTeamsException("message.error.container.unable-to-append-child-assets",
                    "Unable to insert children");
        }

        log.debug("<<<insertChildren");
        return result.getResultObject();
    }

    // Moves childIds from parentContainer to newParentContainer at pos. Only the destination goes
    // through checkOrphanRoot; the current parent is passed to MoveContainersTask unchecked.
    public ListOperationResult moveContainers(TeamsIdentifier parentContainer, List<TeamsIdentifier> childIds, TeamsIdentifier newParentContainer, ContainerPosition pos, SecuritySession session) throws BaseTeamsException
    {
        log.debug(">>>moveContainers");
        checkOrphanRoot(newParentContainer);
        MoveContainersTask task = new MoveContainersTask(parentContainer, new NestedTreeUtils.UoiList(childIds), newParentContainer, pos);

        TaskResult<ListOperationResult> result = super.executeTask(task, session);

        if (!result.isResultSuccessful())
        {
            throw new BaseTeamsException("message.error.container.unable-to-move-containers",
                    "Unable to move containers");
        }
        log.debug("<<<moveContainers");
        return result.getResultObject();
    }

    // Selection-context form of moveContainers. The same destination check and failure message
    // apply, and the children are resolved from selectionContext by MoveContainersTask.
    public ListOperationResult moveContainersBySelectionContext(TeamsIdentifier parentContainer, SelectionContext selectionContext, TeamsIdentifier newParentContainer, ContainerPosition pos, SecuritySession session) throws BaseTeamsException
    {
        log.debug(">>>moveContainersBySelectionContext");
        checkOrphanRoot(newParentContainer);
        MoveContainersTask task = new MoveContainersTask(parentContainer, selectionContext, newParentContainer, pos);

        TaskResult<ListOperationResult> result = super.executeTask(task, session);

        if (!result.isResultSuccessful())
        {
            throw new BaseTeamsException("message.error.container.unable-to-move-containers",
                    "Unable to move containers");
        }
        log.debug("<<<moveContainersBySelectionContext");
        return result.getResultObject();
    }

    // Copies a single container's subtree under newTopId at position, to depth. copyContainer is
    // wrapped in a one-element list, so the same CopySubtreeTask constructor as copySubtreeList is
    // used.
    public AssetIdentifier copySubtree(TeamsIdentifier newTopId, TeamsIdentifier copyContainer, ContainerPosition position, int depth, SubtreeCopyRequest request, SecuritySession session) throws BaseTeamsException
    {
        log.debug(">>>copySubtree");        
        checkOrphanRoot(newTopId);
        List<TeamsIdentifier> copyContainers = new ArrayList<>();
        copyContainers.add(copyContainer);
        
        CopySubtreeTask task = new CopySubtreeTask(newTopId, copyContainers, position, depth, request);
        
        TaskResult<BulkAssetResult> result = super.executeTask(task, session);
        BulkAssetResult bulkAssetResult = result.getResultObject();
        // Failure here is judged by BulkAssetResult.isSuccessful, whereas the list variants throw
        // only on a specific result code.
        if (!bulkAssetResult.isSuccessful())
        {
            throw new BaseTeamsException("message.error.container.unable-to-copy-subtree",
                    "Unable to copy subtree");
        }

        log.debug("<<<copySubtree");
        // Returns element 0 of the bulk result list, cast to AssetIdentifier. With one source
        // container, that is the only copy requested.
        return (AssetIdentifier) ((List) bulkAssetResult.getResultObject()).get(0);
    }

    // List form of copySubtree. Every container in copyContainers is copied under newTopId by a
    // single CopySubtreeTask run.
    public List<AssetIdentifier> copySubtreeList(TeamsIdentifier newTopId, List<TeamsIdentifier> copyContainers, ContainerPosition position, int depth, SubtreeCopyRequest request, SecuritySession session) throws BaseTeamsException
    {
        log.debug(">>>copySubtree");
        checkOrphanRoot(newTopId);

        CopySubtreeTask task = new CopySubtreeTask(newTopId, copyContainers, position, depth, request);

        TaskResult<BulkAssetResult> result = super.executeTask(task, session);
        BulkAssetResult bulkAssetResult = result.getResultObject();

        // Only a result code of 2 raises an exception. For any other code, the list held by the
        // bulk result is returned as it stands.
        if (bulkAssetResult.getResultCode() == 2)
        {
            throw new BaseTeamsException("message.error.container.unable-to-copy-subtree",
                    "Unable to copy subtree");
        }

        log.debug("<<<copySubtree");
        return (List<AssetIdentifier>) bulkAssetResult.getResultObject();
    }

    // Same as copySubtreeList, but the containers to copy are taken from a SelectionContext. The
    // same result-code test decides whether to throw.
    public List<AssetIdentifier> copySubtreeListUsingSelectionContext(TeamsIdentifier newTopId, SelectionContext context , ContainerPosition position, int depth, SubtreeCopyRequest request, SecuritySession session) throws BaseTeamsException
    {
        log.debug(">>>copySubtree");
        checkOrphanRoot(newTopId);
        
        CopySubtreeTask task = new CopySubtreeTask(newTopId, context, position, depth, request);

        TaskResult<BulkAssetResult> result = super.executeTask(task, session);
        BulkAssetResult bulkAssetResult = result.getResultObject();

        if (bulkAssetResult.getResultCode() == 2)
        {
            throw new BaseTeamsException("message.error.container.unable-to-copy-subtree",
                    "Unable to copy subtree");
        }

        log.debug("<<<copySubtree");
        return (List<AssetIdentifier>) bulkAssetResult.getResultObject();
    }
    
    // Runs the same task as copySubtreeListUsingSelectionContext but returns the whole
    // BulkAssetResult with no check, so the caller reads the result code and list itself.
    public BulkAssetResult copySubtreeListReturnBulkAssetResult(TeamsIdentifier newTopId, SelectionContext context , ContainerPosition position, int depth, SubtreeCopyRequest request, SecuritySession session) throws BaseTeamsException
    {        
        log.debug(">>>copySubtree");
        checkOrphanRoot(newTopId);
        
        CopySubtreeTask task = new CopySubtreeTask(newTopId, context, position, depth, request);

        TaskResult<BulkAssetResult> result = super.executeTask(task, session);
        BulkAssetResult bulkAssetResult = result.getResultObject();

      
        log.debug("<<<copySubtree");
        return bulkAssetResult;

    }

    // Adds childIds under parentId without a position argument, unlike insertChildren. The id list
    // is wrapped in a UoiList for AppendChildrenTask.
    public ListOperationResult appendChildren(List<TeamsIdentifier> childIds, TeamsIdentifier parentId, SecuritySession session) throws BaseTeamsException
    {
        log.debug(">>>appendChildren");
        checkOrphanRoot(parentId);
        AppendChildrenTask task = new AppendChildrenTask(new NestedTreeUtils.UoiList(childIds), parentId);

        TaskResult<ListOperationResult> result = super.executeTask(task, session);

        if (!result.isResultSuccessful())
        {
            throw new BaseTeamsException("message.error.container.unable-to-append-child-assets",
                    "Unable to add children");
        }
        log.debug("<<<appendChildren");
        return result.getResultObject();
    }


    // Detaches assetIds from parentId. Note that the parent comes first here, the reverse of
    // appendChildren. There is no orphan-root check, since nothing is being placed under the
    // parent.
    public ListOperationResult detachChildren(TeamsIdentifier parentId, List<TeamsIdentifier> assetIds, SecuritySession session) throws BaseTeamsException
    {
        log.debug(">>>detachChildren");
        DetachChildrenTask task = new DetachChildrenTask(new NestedTreeUtils.UoiList(assetIds), parentId);

        TaskResult<ListOperationResult> result = super.executeTask(task, session);

        if (!result.isResultSuccessful())
        {
            throw new BaseTeamsException("message.error.container.unable-to-detach-child-assets",
                    "Unable to detach children");
        }

        log.debug("<<<detachChildren");
        return result.getResultObject();
    }

    // Asks IsDescendantTask whether child lies below parent. A failed run raises an exception
    // instead of returning false, so false always comes from the task itself.
    public Boolean isDescendant(TeamsIdentifier parent, TeamsIdentifier child, SecuritySession session) throws BaseTeamsException
    {
        log.debug(">>>isDescendant");
        IsDescendantTask task = new IsDescendantTask(parent, child);

        TaskResult<Boolean> result = super.executeTask(task, session);

        if (!result.isResultSuccessful())
        {
            throw new BaseTeamsException("message.error.container.unable-to-test_descendancy",
                    "Unable to test descendancy");
        }
        log.debug("<<<isDescendant");
        return result.getResultObject();
    }

    // Tests whether parentId may take the given children. Both lists are wrapped in UoiList, while
    // ignoreTree and parentId go to CanContainTask as they are. The answer is a
    // ListOperationResult rather than a Boolean.
    public ListOperationResult canContain(List<TeamsIdentifier> children, TeamsIdentifier ignoreTree,
            List<TeamsIdentifier> ignoredParents, TeamsIdentifier parentId,
            SecuritySession session) throws BaseTeamsException
    {
        log.debug(">>>canContain");
        CanContainTask task = new CanContainTask(new NestedTreeUtils.UoiList(children), ignoreTree, new NestedTreeUtils.UoiList(ignoredParents), parentId);

        TaskResult<ListOperationResult> result = super.executeTask(task, session);
        if (!result.isResultSuccessful())
        {
            throw new BaseTeamsException("message.error.container-unable-to-test-containment",
                    "Unable to test containment");
        }
        log.debug("<<<canContain");
        return result.getResultObject();
    }

    // Single-id form of getContainers. The id is wrapped in a one-element list and
    // GetContainersByIdTask is run with the same load request.
    public Container getContainer(AssetIdentifier id, AssetDataLoadRequest request, SecuritySession session) throws BaseTeamsException
    {
        List<AssetIdentifier> list = new ArrayList<>();
        list.add(id);
        GetContainersByIdTask task = new GetContainersByIdTask(list, request);

        TaskResult<List<Container>> result = super.executeTask(task, session);

        if (!result.isResultSuccessful())
        {
            throw new BaseTeamsException("message.error.container.unable-to-get-containers", "Unable to get containers");
        }

        List<Container> containers = result.getResultObject();
        log.trace("<<getContainers()");
        // A null or empty task result yields null rather than an exception, so an id that loads
        // nothing reaches the caller as null. Otherwise the first element is returned.
        return containers != null && containers.size() > 0 ? containers.get(0): null;
    }

    // Loads a Container for each identifier in ids, shaped by request. A raw TaskResult is used,
    // so the result object is cast to List<Container> on return.
    public List<Container> getContainers(List<AssetIdentifier> ids, AssetDataLoadRequest request, SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>getContainers()");

        GetContainersByIdTask task = new GetContainersByIdTask(ids, request);

        TaskResult result = super.executeTask(task, session);

        if (!result.isResultSuccessful())
        {
            throw new BaseTeamsException("message.error.container.unable-to-get-containers", "Unable to get containers");
        }

        log.trace("<<getContainers()");
        return (List<Container>) result.getResultObject();
    }

    /**
     * Gets the container structure below the given top nodes as tree nodes.
     * @param topNodes
     * @param loadAssets - if true include child assets
     * @param uoiLimit
     * @param depth
     * @param filter
     * @param session
     * @return list of tree nodes
     * @throws BaseTeamsException
     */
    public List<DefaultMutableTreeNode> getFullStructure(List<TeamsIdentifier> topNodes, boolean loadAssets, int uoiLimit, int depth,
                                                         ContainerConstants.ChildFilter filter,
                                                         SecuritySession session)
            throws BaseTeamsException
    {

        // The top nodes are wrapped in a UoiList. loadAssets, uoiLimit, depth and filter go to
        // GetFullStructureTask unchanged, and its tree nodes are returned without a success check.
        GetFullStructureTask task = new GetFullStructureTask(new NestedTreeUtils.UoiList(topNodes), loadAssets, uoiLimit, depth, filter);
        return super.executeTask(task, session).getResultObject();
    }

    /**
     * Checks whether the given containers or their descendants contain a policy which can be assigned to a user.
     *
     * @param topNodes
     * @param depth
     * @param childType
     * @param securityFilter
     * @param session
     * @return
     * @throws BaseTeamsException
     */
    public boolean hasAssignablePolicies(List<TeamsIdentifier> topNodes, int depth,
                                         ContainerConstants.ChildType childType, ContainerConstants.ChildFilter securityFilter, SecuritySession session) throws BaseTeamsException
    {
        // The task's Boolean is auto-unboxed into the primitive return type, so a null result
        // object would throw NullPointerException at the return.
        CheckAssignablePoliciesTask task = new CheckAssignablePoliciesTask(topNodes, depth, childType, securityFilter);

        return super.executeTask(task, session).getResultObject();
    }

    // Rejects a parent that is a RootIdentifier whose isDetached() is true. Any other identifier
    // passes, including null, because instanceof is false for null. The exception reuses the
    // create-container message key even when called from move, copy, insert or append.
    private void checkOrphanRoot(TeamsIdentifier parentId) throws BaseTeamsException
    {
        if (parentId instanceof RootIdentifier)
        {
            RootIdentifier root = (RootIdentifier) parentId;
            if (root.isDetached())
            {
                throw new BaseTeamsException(
                    "message.error.container.unable-to-create-container",
                    "Unable to create container");
            }
        }
    }

    // Returns a map from identifiers to lists of identifiers built by
    // RetrieveRelatedContainersTask. Note that the task takes request before containers, the
    // reverse of this method's order.
    public Map<TeamsIdentifier, List<TeamsIdentifier>> retrieveRelatedContainers(List<TeamsIdentifier> containers, RelatedContainersRequest request, SecuritySession session) throws BaseTeamsException
    {
        RetrieveRelatedContainersTask task = new RetrieveRelatedContainersTask(request, containers);
        return super.executeTask(task, session).getResultObject();
    }

    // Returns the property-template exceptions of containerId. The initial null is always
    // overwritten by the task's result object, and there is no success check.
    public List<PropertyTemplateExcept> getContainerPropertyTemplateExcepts(TeamsIdentifier containerId, SecuritySession session) throws BaseTeamsException
    {
        List<PropertyTemplateExcept> templates = null;
        GetPropertyTemplateExceptsByIdTask task = new GetPropertyTemplateExceptsByIdTask(containerId);
        templates = super.executeTask(task, session).getResultObject();

        return templates;
    }

    // The initial false is always replaced by the task's result, cast to Boolean. Unlike
    // replaceContainerPropertyTemplateExcepts, no container id is given; the task works from the
    // list alone.
    public Boolean updateContainerPropertyTemplateExcepts(List<PropertyTemplateExcept> templateExcepts, SecuritySession session) throws BaseTeamsException
    {
        Boolean operationComplete = false;
        UpdateContainerTemplateExceptsTask task = new UpdateContainerTemplateExceptsTask(templateExcepts);
        operationComplete = (Boolean) super.executeTask(task, session).getResultObject();
        return operationComplete;
    }

    // Hands containerId and templateExcepts together to ReplaceContainerTemplateExceptsTask. The
    // returned Boolean is the task's result object, with no success check.
    public Boolean replaceContainerPropertyTemplateExcepts(TeamsIdentifier containerId, List<PropertyTemplateExcept> templateExcepts, SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>replaceContainerPropertyTemplateExcepts()");
        Boolean operationComplete = false;
        ReplaceContainerTemplateExceptsTask task = new ReplaceContainerTemplateExceptsTask(containerId, templateExcepts);
        operationComplete = (Boolean) super.executeTask(task, session).getResultObject();
        log.trace("<<replaceContainerPropertyTemplateExcepts()");
        return operationComplete;
    }

    // Removes the given exceptions through RemoveContainerTemplateExceptsTask and returns its
    // Boolean. The false assigned first is never returned on its own.
    public Boolean removeContainerPropertyTemplateExcepts(List<PropertyTemplateExcept> templateExcepts, SecuritySession session) throws BaseTeamsException
    {
        Boolean deleted = false;
        RemoveContainerTemplateExceptsTask task = new RemoveContainerTemplateExceptsTask(templateExcepts);
        deleted = (Boolean) super.executeTask(task, session).getResultObject();
        return deleted;
    }

    // Sets propertyTemplateId as the default property template of containerId and returns the
    // task's Boolean as is.
    public Boolean updateContainerDefaultPropertyTemplate(TeamsIdentifier containerId, TeamsIdentifier propertyTemplateId, SecuritySession session) throws BaseTeamsException
    {
        Boolean updated = false;
        UpdateContainerPropertyTemplate task = new UpdateContainerPropertyTemplate(containerId, propertyTemplateId);
        updated = super.executeTask(task, session).getResultObject();

        return updated;
    }
    
    // Resolves the path strings relative to relativeContainerId into ContainerPath objects via
    // RetrieveContainerPathForStringTask, without a success check.
    public List<ContainerPath> stringToContainerPath(List<String> path,  TeamsIdentifier relativeContainerId, SecuritySession session) throws BaseTeamsException
    {
        RetrieveContainerPathForStringTask task = new RetrieveContainerPathForStringTask(path, relativeContainerId);
        TaskResult<List<ContainerPath>> result = super.executeTask(task, session);
        return result.getResultObject();
    }
    
    // Looks up the identifiers of child assets of parentContainerId whose names are in assetNames,
    // as returned by GetChildAssetsWithNameTask.
    public List<AssetIdentifier> getChidAssetsWithNames (TeamsIdentifier parentContainerId, List<String> assetNames, SecuritySession session) throws BaseTeamsException
    {
        GetChildAssetsWithNameTask getChildAssetTask = new GetChildAssetsWithNameTask(parentContainerId, assetNames);
        TaskResult<List<AssetIdentifier>> result = super.executeTask(getChildAssetTask, session);
        return result.getResultObject();
    }
    
    // Finds the containers that use templateId as their default property template, loaded as
    // described by request. A failed run raises the get-containers message key.
    public List<Container> retrieveContainersByDefaultPropertyTemplateId(AssetIdentifier templateId, AssetDataLoadRequest request, SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>retrieveContainersByDefaultPropertyTemplateId()");

        RetrieveContainersByDefaultPropertyTemplateIdTask task = new RetrieveContainersByDefaultPropertyTemplateIdTask(templateId, request);
        TaskResult<List<Container>> result = super.executeTask(task, session);
        if (!result.isResultSuccessful())
        {
            throw new BaseTeamsException("message.error.container.unable-to-get-containers", "Unable to get containers");
        }
        log.trace("<<retrieveContainersByDefaultPropertyTemplateId()");
        return result.getResultObject();
    }
    
    // Counterpart of retrieveContainersByDefaultPropertyTemplateId for containers that reference
    // templateId through a property-template exception. The failure message is the same.
    public List<Container> retrieveContainersByPropertyTemplateExceptId(AssetIdentifier templateId, AssetDataLoadRequest request, SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>retrieveContainersByPropertyTemplateExceptId()");

        RetrieveContainersByPropertyTemplateExceptIdTask task = new RetrieveContainersByPropertyTemplateExceptIdTask(templateId, request);
        TaskResult<List<Container>> result = super.executeTask(task, session);
        if (!result.isResultSuccessful())
        {
            throw new BaseTeamsException("message.error.container.unable-to-get-containers", "Unable to get containers");
        }
        log.trace("<<retrieveContainersByPropertyTemplateExceptId()");
        return result.getResultObject();
    }
    
    
    // Nested count map for one parent, built by GetMapOfChildsAssetCountTask. It has the same
    // shape and failure message as getAltMapForChildCounts.
    public Map<String, Map<String, Long>> getMapForChildAssetCounts(TeamsIdentifier parentContainerId, SecuritySession session) throws BaseTeamsException
    {
        log.debug(">>>getMapForChildAssetCounts");
        GetMapOfChildsAssetCountTask task = new GetMapOfChildsAssetCountTask(parentContainerId);

        TaskResult<Map<String, Map<String, Long>>> result = super.executeTask(task, session);

        if (!result.isResultSuccessful())
        {
            throw new BaseTeamsException("message.error.container-unable-to-get-child-count",
                    "Unable to get child count");
        }

        Map<String, Map<String, Long>> map = result.getResultObject();
        log.debug("<<<getMapForChildAssetCounts");
        return map;
    }

    // Passes containerId, assetId, contentInfo, dataRequest and renditionType to
    // SetContainerRenditionsTask and returns its Boolean. The false assigned first is always
    // overwritten.
    public Boolean addOrUpdateRenditionContent(TeamsIdentifier containerId, AssetIdentifier assetId, ContentInfo contentInfo, ContentDataRequest dataRequest, String renditionType, SecuritySession session) throws BaseTeamsException
    {
        Boolean updated = false;
        log.trace(">>addOrUpdateRenditionContent()");
        SetContainerRenditionsTask task = new SetContainerRenditionsTask(containerId, assetId, contentInfo, dataRequest, renditionType);
        updated = super.executeTask(task, session).getResultObject();
        log.trace("<<addOrUpdateRenditionContent()");
        return updated;
    }

    // Removes the renditions of containerId through RemoveContainerRenditionsTask and returns the
    // task's Boolean.
    public Boolean deleteRenditionContent(TeamsIdentifier containerId, SecuritySession session) throws BaseTeamsException
    {
        Boolean deleted = false;
        log.trace(">>deleteRenditionContent()");
        RemoveContainerRenditionsTask task = new RemoveContainerRenditionsTask(containerId);
        deleted = super.executeTask(task, session).getResultObject();
        log.trace("<<deleteRenditionContent()");
        return deleted;
    }
    
    // Edits a folder through the general asset-edit task. Only the identifier, metadata and
    // security policies are copied from folderEditDataSet into a new AssetEditDataSet.
    public void updateFolder(FolderEditDataSet folderEditDataSet, SecuritySession session) throws BaseTeamsException 
    {
        log.trace(">>updateFolder");
        AssetEditDataSet assetEditDataSet = new AssetEditDataSet();
        assetEditDataSet.setAssetIdentifier(folderEditDataSet.getAssetIdentifier());
        assetEditDataSet.setMetadata(folderEditDataSet.getMetadata());
        assetEditDataSet.setSecurityPolicies(folderEditDataSet.getSecurityPolicies());
        AssetEditTask assetEditTask = new AssetEditTask(assetEditDataSet);
        // The TaskResult is discarded, so the method ends normally unless executeTask throws.
        super.executeTask(assetEditTask, session);
        log.trace("<<updateFolder");
    }

    // Returns the root containers as built by GetRootContainersWithCountsTask. The task takes no
    // arguments, so only the session shapes the outcome.
    public List<Container> getRootContainersWithCounts(SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>getRootContainersWithCounts");
        GetRootContainersWithCountsTask task = new GetRootContainersWithCountsTask();
        TaskResult<List<Container>> result = super.executeTask(task, session);
        List<Container> rootContainerList = result.getResultObject();
        log.trace("<<getRootContainersWithCounts");
        return rootContainerList;
    }
    
    // Single-root form of getRootContainersWithCounts for rootId, without a success check.
    public Container getRootContainerWithCounts(RootIdentifier rootId, SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>getRootContainerWithCounts");
        GetRootContainerWithCountsTask task = new GetRootContainerWithCountsTask(rootId);
        TaskResult<Container> result = super.executeTask(task, session);
        Container rootContainer = result.getResultObject();
        log.trace("<<getRootContainerWithCounts");
        return rootContainer;
    }

    // Restores a deleted container hierarchy chosen by selectionContext, applying
    // assetStateOptions. It uses the executeTask overload that accepts a TaskRequest.
    public BulkAssetResult unDeleteContainerHierarchy(SelectionContext selectionContext, AssetStateOptions assetStateOptions, SecuritySession session) throws BaseTeamsException
    {
        log.debug(">>>unDeleteContainerHierarchy");
        //create the task
        UnDeleteContainerHierarchyTask task = new UnDeleteContainerHierarchyTask(selectionContext, assetStateOptions);
        TaskRequest request = new TaskRequest();
        // CONTINUE_AND_PROCESS_REMAINING asks the bulk run to carry on with the remaining items
        // after an error instead of stopping at the first one.
        request.setBulkErrorHandlingAction(BulkProcessingConstants.ErrorHandlingActions.CONTINUE_AND_PROCESS_REMAINING);
        //execute the task
        TaskResult result = executeTask(task, request, session);
        log.debug("<<<unDeleteContainerHierarchy");
        // The outcome is read from getResultDetails, not getResultObject, and cast to
        // BulkAssetResult. Nothing is thrown on failure, so callers must inspect the returned
        // result.
        return (BulkAssetResult) result.getResultDetails();
    }

    // Selection-context form of detachChildren. It uses the same task and failure message and,
    // likewise, has no orphan-root check.
    public ListOperationResult detachChildrenBySelectionContext(TeamsIdentifier parentId, SelectionContext selectionContext, SecuritySession session) throws BaseTeamsException
    {
        log.debug(">>detachChildrenBySelectionContext");
        DetachChildrenTask task = new DetachChildrenTask(selectionContext, parentId);

        TaskResult<ListOperationResult> result = super.executeTask(task, session);

        if (!result.isResultSuccessful())
        {
            throw new BaseTeamsException("message.error.container.unable-to-detach-child-assets",
                    "Unable to detach children");
        }

        log.debug("<<detachChildrenBySelectionContext");
        return result.getResultObject();
    }

    // Returns the ContainerPropertyTemplate that RetrieveAllContainerPropertyTemplatesTask builds
    // for containerId, without a success check.
    public ContainerPropertyTemplate retrieveAllContainerPropertyTemplates(TeamsIdentifier containerId, SecuritySession session) throws BaseTeamsException
    {
        RetrieveAllContainerPropertyTemplatesTask task = new RetrieveAllContainerPropertyTemplatesTask(containerId);
        TaskResult<ContainerPropertyTemplate> result = super.executeTask(task, session);
        return result.getResultObject();
    }

    // The caller's containerPaths map is handed to GetPathWithChildrenTask along with the node
    // ids. The returned map is the task's result object.
    public Map<TeamsIdentifier, List<ContainerPath>> retrievePathWithChildren(List<TeamsIdentifier> nodeId, Map<TeamsIdentifier, List<ContainerPath>> containerPaths, SecuritySession session) throws BaseTeamsException
    {
        log.debug(">>retrievePathWithSiblings");
        GetPathWithChildrenTask task = new GetPathWithChildrenTask(nodeId, containerPaths);
        TaskResult<Map<TeamsIdentifier, List<ContainerPath>>> result = super.executeTask(task, session);
        log.debug("<<retrievePathWithSiblings");
        return result.getResultObject();
    }

    // Detaches objectId from the parents listed in parentIds, wrapped in a UoiList for
    // DetachParentsTask. The returned identifiers come from the task, and a failed run raises the
    // detach-parents message key.
    public List<TeamsIdentifier> detachParents(TeamsIdentifier objectId, List<TeamsIdentifier> parentIds, SecuritySession session) throws BaseTeamsException
    {
        log.debug(">>>detachParents");
        DetachParentsTask task = new DetachParentsTask(new NestedTreeUtils.UoiList(parentIds), objectId);

        TaskResult<List<TeamsIdentifier>> result = super.executeTask(task, session);

        if (!result.isResultSuccessful())
        {
            throw new BaseTeamsException("message.error.container.unable-to-detach-parents",
                    "Unable to detach parents");
        }

        log.debug("<<<detachParents");
        return result.getResultObject();
    }

    // Returns a page of recently accessed containers. startIndex, count, request and
    // sortCriteriaList go to RetrieveRecentAccessContainersTask unchanged, and the result is
    // returned without a success check.
    public List<Container> getRecentAccessContainers(int startIndex, int count, AssetDataLoadRequest request, List<RecentAccessContainerSortCriteria> sortCriteriaList, SecuritySession session) throws BaseTeamsException
    {
        log.debug(">>>getRecentAccessContainers");
        RetrieveRecentAccessContainersTask task = new RetrieveRecentAccessContainersTask(startIndex, count, request, sortCriteriaList);

        TaskResult<List<Container>> result = super.executeTask(task, session);
        List<Container> containerList = result.getResultObject();
        log.debug("<<<getRecentAccessContainers");
        return containerList;
    }

}
