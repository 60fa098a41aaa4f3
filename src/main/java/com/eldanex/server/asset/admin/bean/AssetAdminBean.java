package com.eldanex.server.asset.admin.bean;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetDeleteCriteria;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.AssetUndeleteCriteria;
import com.eldanex.asset.BulkAssetResult;
import com.eldanex.asset.LockedAssetsCriteria;
import com.eldanex.asset.LockedAssetsSortOptions;
import com.eldanex.asset.admin.interfaces.AssetAdminService;
import com.eldanex.asset.admin.interfaces.AssetAdminServiceLocal;
import com.eldanex.common.bulk.BulkProcessingConstants;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.admin.task.CreateTransientAssetsTask;
import com.eldanex.server.asset.admin.task.RetrieveAssetsCheckedOutByUserTask;
import com.eldanex.server.asset.admin.task.RetrieveCurrentUserLockedAssetsCountTask;
import com.eldanex.server.asset.admin.task.RetrieveCurrentUserPagedLockedAssetsTask;
import com.eldanex.server.asset.admin.task.RetrieveDeletedAssetsCountTask;
import com.eldanex.server.asset.admin.task.RetrieveDeletedAssetsIdsTask;
import com.eldanex.server.asset.admin.task.RetrieveDeletedAssetsTask;
import com.eldanex.server.asset.admin.task.RetrieveDeletedPagedAssetsTask;
import com.eldanex.server.asset.admin.task.RetrieveLockedAssetsCountByCriteriaTask;
import com.eldanex.server.asset.admin.task.RetrieveLockedAssetsCountTask;
import com.eldanex.server.asset.admin.task.RetrievePagedLockedAssetsByCriteriaTask;
import com.eldanex.server.asset.admin.task.RetrievePagedLockedAssetsTask;
import com.eldanex.server.asset.admin.task.RetrieveTransientAssetsTask;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.task.UndeleteAssetsTask;
import com.eldanex.server.common.bean.TeamsSessionBean;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;

import java.util.List;

import javax.annotation.Resource;
import javax.annotation.Resources;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The declared resources map the component names the tasks look up, for the database, the XA JMS
 * connection factory and the event destination, onto server JNDI names. Renaming either side
 * breaks the lookups made at run time.
 */
@Stateless
@Local(AssetAdminServiceLocal.class)
@Remote(AssetAdminService.class)
@Resources({
    
    @Resource(type=DataSource.class,
            name="jdbc/teamsdb",
            lookup="java:jboss/jdbc/teamsdb"),
    @Resource(type=ConnectionFactory.class,
            name="jms/eldanex/XAConnectionFactory",
            lookup="java:jboss/jms/JmsXA"),
    @Resource(type=Destination.class,
            name="jms/eldanex/EventDest",
            lookup="java:global/jms/TEAMS/events")
            
})
public class AssetAdminBean extends TeamsSessionBean
{
    // This logger is shared by all instances. The methods log only at trace level, on entry and
    // exit.
    private static final Log LOGGER =
        LogFactory.getLog(AssetAdminBean.class);
    
    // Returns every deleted asset as an Asset array, unpaged. The array is never null; it is empty
    // when nothing is found.
    public Asset[] retrieveDeletedAssets(SecuritySession session) 
        throws BaseTeamsException
    {
        LOGGER.trace(">>retrieveDeletedAssets()");
        RetrieveDeletedAssetsTask lockTask = new RetrieveDeletedAssetsTask();
        // The read-only request is used because this only queries. A failed result is turned into
        // a BaseTeamsException below.
        TaskResult result = super.executeTask(
                lockTask, super.buildReadOnlyTaskRequest(), session);

        if (!result.isResultSuccessful())
        {
            throw new BaseTeamsException(
                    "ComponentMsg131113",
                    "Unable to retrieve deleted assets");
        }
        // A null entity array means the task found nothing, and it is mapped to an empty array so
        // callers never receive null.
        AssetEntity[] assetEntities = (AssetEntity[])result.getResultObject();
        
        Asset[] assets = null;
        if (assetEntities == null)
        {
            assets = new Asset[0];
        }
        else
        {
            // The output array has the same length and order as the entity array, one Asset per
            // entity.
            assets = new Asset[assetEntities.length];
            for (int i=0; i<assets.length; i++)
            {
                assets[i] = assetEntities[i].getAsset();
            }
        }
        LOGGER.trace("<<retrieveDeletedAssets()");
        return assets;
    }

    // Returns the assets checked out by the user of the given session. The array is never null.
    public Asset[] retrieveAssetsCheckedOutByUser(SecuritySession userSession)
        throws BaseTeamsException
    {
        LOGGER.trace(">>retrieveAssetsCheckedOutByUser()");
        RetrieveAssetsCheckedOutByUserTask coTask
            = new RetrieveAssetsCheckedOutByUserTask();
        // The task works from the session passed in, so the user is decided by that session and
        // not by a parameter.
        TaskResult result = super.executeTask(
                coTask, super.buildReadOnlyTaskRequest(), userSession);
        
        if (!result.isResultSuccessful())
        {
            throw new BaseTeamsException(
                    "ComponentMsg131112",
                    "Unable to retrieve checked out assets");
        }
        // As in retrieveDeletedAssets, a null entity array becomes a zero-length Asset array.
        AssetEntity[] assetEntities = (AssetEntity[])result.getResultObject();
        
        Asset[] assets = null;
        if (assetEntities == null)
        {
            assets = new Asset[0];
        }
        else
        {
            assets = new Asset[assetEntities.length];
            for (int i=0; i<assets.length; i++)
            {
                assets[i] = assetEntities[i].getAsset();
            }
        }
        LOGGER.trace("<<retrieveAssetsCheckedOutByUser()");
        return assets;
    }
    
    /**
     * Create transient assets
     *
     * @param assetIds assets to include
     * @param timeout length of time that the assets should be available.
     * @param session instance of {@link SecuritySession}
     * @return a collection id that may be used to retrieve the assets previously
     * populated to this collection
     * @throws BaseTeamsException when this task results in any error.
     */
    public Long createTransientAssets(AssetIdentifier [] assetIds, Long timeout, SecuritySession session) throws BaseTeamsException
    {
        LOGGER.trace(">>>CreateTransientAssets");        
        Long returnValue = null;
        CreateTransientAssetsTask task = new CreateTransientAssetsTask(assetIds, timeout);
        // This goes through executeTask without a read-only request, because the task creates the
        // transient collection. The result is not checked for success, and whatever object the
        // task returns is passed back as is.
        TaskResult result = super.executeTask(task, session);
        returnValue = (Long)result.getResultObject();        
        LOGGER.trace("<<<CreateTransientAssets");        
        return returnValue;
    }
    
    /**
     * Returns a list of asset id's in the transient collection
     *
     * @param collectionId the transient collection in which the assets are stored
     * @param session instance of {@link SecuritySession}
     * @return an array of {@link AssetIdentifier}
     * @throws BaseTeamsException when this task results in any error.
     */
    public AssetIdentifier [] retrieveTransientAssets(Long collectionId, SecuritySession session) throws BaseTeamsException
    {
        AssetIdentifier [] returnValue = null;
        LOGGER.trace(">>>RetrieveTransientAssets");        
        RetrieveTransientAssetsTask task = new RetrieveTransientAssetsTask(collectionId);
        // The result is not checked for success here, so a missing or empty collection comes back
        // as whatever the task produced, which may be null.
        TaskResult result = super.executeTask(task, session);
        returnValue = (AssetIdentifier [])result.getResultObject();
        LOGGER.trace("<<<RetrieveTransientAssets");        
        return returnValue;
    } 
    
    /**
     * Retrieve paginated list of deleted assets.
     *
     * @param assetDeleteCriteria instance of {@link AssetDeleteCriteria}
     * @param session instance of {@link SecuritySession}
     * @param pageNumber page number to retrieve.
     * @param pageSize page size displayed.
     * @return list of {@link Asset} depends on page size and page number.
     * @throws BaseTeamsException when this task results in any error.
     */
    public List<Asset> retrieveDeletedPagedAssets(AssetDeleteCriteria assetDeleteCriteria,
    		SecuritySession session, Integer pageNumber, Integer pageSize) throws BaseTeamsException
    {
    	LOGGER.trace(">>retrieveDeletedPagedAssets()");
    	
    	// The page number and size are passed to the task unchanged; any range checks or defaults
    	// are applied there.
    	RetrieveDeletedPagedAssetsTask assetkTask = 
    		new RetrieveDeletedPagedAssetsTask(assetDeleteCriteria, pageNumber, pageSize); 
    	
    	TaskResult result = super.executeTask(
    			assetkTask, super.buildReadOnlyTaskRequest(), session);
    	
    	if (!result.isResultSuccessful())
    	{
    		throw new BaseTeamsException(
    				"ComponentMsg131113",
    				"Unable to retrieve deleted assets for paginated request...");
    	}
    	
    	// The unchecked cast depends on the task returning a List of Asset on success.
    	@SuppressWarnings("unchecked")
		List<Asset> assetList = (List<Asset>) result.getResultObject();
    	// The size() call in this trace line expects a non-null list whenever the task reports
    	// success.
    	LOGGER.trace("<<retrieveDeletedPagedAssets() " + assetList.size());        
    	return assetList;
    	
    }
    
    
    /**
     * Retrieve deleted assets count based on search criteria
     *
     * @param assetDeleteCriteria instance of {@link AssetDeleteCriteria}
     * @param session instance of {@link SecuritySession}
     * @return deleted assets count based on search criteria
     * @throws BaseTeamsException when this task results in any error.
     */
    public Integer retrieveDeletedAssetsCount(AssetDeleteCriteria assetDeleteCriteria, 
            SecuritySession session) throws BaseTeamsException
    {
        LOGGER.trace(">>retrieveDeletedAssetsCount()");
        
        // A null or empty criteria is passed to the task as is. Whatever filtering it means is
        // decided in the task.
        RetrieveDeletedAssetsCountTask assetkTask = 
                new RetrieveDeletedAssetsCountTask(assetDeleteCriteria);
        
        TaskResult result = super.executeTask(
                assetkTask, super.buildReadOnlyTaskRequest(), session);
        
        if (!result.isResultSuccessful())
        {
            throw new BaseTeamsException(
                    "ComponentMsg131113",
                    "Unable to retrieve deleted assets count");
        }
        
        // The count comes back as a boxed Integer from the task, so callers should be ready for
        // null.
        Integer count = (Integer) result.getResultObject();
        LOGGER.trace("<<retrieveDeletedAssetsCount()" + count);        
        return count;
        
    }
    
    
    // Undeletes every asset that matches the criteria. The criteria must not be null, because its
    // flag is read before the task runs.
    public BulkAssetResult undeleteAllAssets(AssetUndeleteCriteria criteria, SecuritySession session) 
        throws BaseTeamsException
    {
        LOGGER.trace(">>undeleteAllAssets()");
        UndeleteAssetsTask task = new UndeleteAssetsTask(criteria);

        // Set this so we're allowed to undelete assets deleted by other users
        task.setAllowOperationsOnAssetsLockedByOtherUsers(criteria.isUndeleteAssetsDeletedByOtherUsers());

        // A plain TaskRequest is built here instead of the read-only one the lookups use, because
        // undeleting changes asset state.
        TaskRequest request = new TaskRequest();
        // With this action, one asset that fails to undelete does not stop the rest; each failure
        // is reported in the returned BulkAssetResult instead.
        request.setBulkErrorHandlingAction(BulkProcessingConstants.ErrorHandlingActions.CONTINUE_AND_PROCESS_REMAINING);
        // The task is run directly rather than through super.executeTask, and the result is not
        // checked for success, so per-asset failures reach the caller only through the result
        // details.
        TaskResult<BulkAssetResult> result  =
                task.execute(request, session);


        LOGGER.trace("<<undeleteAllAssets()");        
        // The caller gets the bulk details, not the result object, so per-asset outcomes must be
        // read from them.
        return (BulkAssetResult) result.getResultDetails();       
    }
    
    
    // Returns only the identifiers of deleted assets, which is lighter than loading full Asset
    // objects.
    public List<AssetIdentifier> retrieveDeletedAssetIds(SecuritySession session) 
            throws BaseTeamsException
        {
            LOGGER.trace(">>retrieveDeletedAssetIds()");
            RetrieveDeletedAssetsIdsTask lockTask = new RetrieveDeletedAssetsIdsTask();
            TaskResult result = super.executeTask(
                    lockTask, super.buildReadOnlyTaskRequest(), session);

            if (!result.isResultSuccessful())
            {
                throw new BaseTeamsException(
                        "ComponentMsg131113",
                        "Unable to retrieve deleted assets");
            }
            // This cast is unchecked, and the list may be null if the task returns none.
            List<AssetIdentifier> assetIds = (List<AssetIdentifier>) result.getResultObject();
            
            LOGGER.trace("<<retrieveDeletedAssetIds()");
            return assetIds;
        }
    
    /**
     * Retrieve paginated list  of locked assets.
     *
     * @param session instance of {@link SecuritySession}
     * @param pageNumber page number to retrieve.
     * @param pageSize page size displayed.
     * @return list of {@link Asset} depends on page size and page number.
     * @throws BaseTeamsException when this task results in any error.
     */
    
    public List<Asset> retrievePagedLockedAssets(SecuritySession session,int pageNumber, 
            int pageSize) throws BaseTeamsException
    {
        LOGGER.trace(">>retrievePagedLockedAssets()");
        
        // This uses the constructor without criteria, so no criteria-based filtering or sorting is
        // given to the task.
        RetrievePagedLockedAssetsTask assetkTask = 
            new RetrievePagedLockedAssetsTask(pageNumber, pageSize); 
        
        TaskResult result = super.executeTask(
                assetkTask, super.buildReadOnlyTaskRequest(), session);
        
        if (!result.isResultSuccessful())
        {
            throw new BaseTeamsException(
                    "ComponentMsg131112",
                    "Unable to retrieve locked assets for paginated request...");
        }
        
        @SuppressWarnings("unchecked")
        List<Asset> assetList = (List<Asset>) result.getResultObject();
        LOGGER.trace("<<retrieveDeletedPagedAssets() " + assetList.size());        
        return assetList;
        
    }
    
    /**
     * Retrieve paginated list  of locked assets using the given criteria.
     *
     * @param session instance of {@link SecuritySession}
     * @param lockedAssetsCriteria instance of {@link LockedAssetsCriteria}
     * @param pageNumber page number to retrieve.
     * @param pageSize page size displayed.
     * @return list of {@link Asset} depends on page size and page number.
     * @throws BaseTeamsException when this task results in any error.
     */
    
    public List<Asset> retrievePagedLockedAssetsBySortOptions(SecuritySession session, 
            LockedAssetsCriteria lockedAssetsCriteria,int pageNumber, 
            int pageSize) throws BaseTeamsException
    {
        LOGGER.trace(">>retrievePagedLockedAssetsBySortOptions()");
        
        // This reuses the same paged task, built with the criteria, so the sorting and filtering
        // come from lockedAssetsCriteria.
        RetrievePagedLockedAssetsTask assetkTask = 
            new RetrievePagedLockedAssetsTask(lockedAssetsCriteria,pageNumber, pageSize); 
        
        TaskResult result = super.executeTask(
                assetkTask, super.buildReadOnlyTaskRequest(), session);
        
        if (!result.isResultSuccessful())
        {
            throw new BaseTeamsException(
                    "ComponentMsg131112",
                    "Unable to retrieve locked assets for paginated request...");
        }
        
        @SuppressWarnings("unchecked")
        List<Asset> assetList = (List<Asset>) result.getResultObject();
        LOGGER.trace("<<retrieveDeletedPagedAssetsBySortOptions() " + assetList.size());        
        return assetList;
        
    }
    
    
    /**
     * Method used to get the total count of locked assets
     * @param session instance of {@link SecuritySession}
     * @throws BaseTeamsException
     */
    
    public Integer retrieveLockedAssetsCount(SecuritySession session) 
    throws BaseTeamsException
    {
        LOGGER.trace(">>retrieveLockedAssetsCount()");

        // This uses the constructor without criteria, giving the total count of locked assets.
        RetrieveLockedAssetsCountTask assetkTask = 
            new RetrieveLockedAssetsCountTask();

        TaskResult result = super.executeTask(
                assetkTask, super.buildReadOnlyTaskRequest(), session);
        
        if (!result.isResultSuccessful())
        {
            throw new BaseTeamsException(
                    "ComponentMsg131112",
                    "Unable to retrieve locked assets for paginated request...");
        }
        
        Integer count = (Integer) result.getResultObject();
        LOGGER.trace("<<retrieveLockedAssetsCount() " + count);        
        return count;
    }
    
    // This uses the same count task as retrieveLockedAssetsCount, but built with the criteria, so
    // the count is limited by what the criteria select.
    public Integer retrieveLockedAssetsCountByPrivilege(LockedAssetsCriteria lockAssetsCriteria, SecuritySession session) 
    throws BaseTeamsException
    {
        LOGGER.trace(">>retrieveLockedAssetsCountByPrivilege()");

        RetrieveLockedAssetsCountTask assetkTask = 
            new RetrieveLockedAssetsCountTask(lockAssetsCriteria);

        TaskResult result = super.executeTask(
                assetkTask, super.buildReadOnlyTaskRequest(), session);
        
        if (!result.isResultSuccessful())
        {
            throw new BaseTeamsException(
                    "ComponentMsg131112",
                    "Unable to retrieve locked assets for paginated request...");
        }
        
        Integer count = (Integer) result.getResultObject();
        LOGGER.trace("<<retrieveLockedAssetsCountByPrivilege() " + count);        
        return count;
    }

    // This uses the dedicated by-criteria task, which is separate from
    // RetrievePagedLockedAssetsTask. Its page arguments should be matched with
    // retrieveLockedAssetsCountByCriteria so that paging stays consistent.
    public List<Asset> retrievePagedLockedAssetsByCriteria(LockedAssetsCriteria lockAssetsCriteria,
                                                           int pageNumber,
                                                           int pageSize,
                                                           SecuritySession session) throws BaseTeamsException
    {
        // Filters the locked assets by the given criteria and returns the requested page

        LOGGER.trace(">>retrievePagedLockedAssetsByCriteria()");

        RetrievePagedLockedAssetsByCriteriaTask task =
                new RetrievePagedLockedAssetsByCriteriaTask(lockAssetsCriteria, pageNumber, pageSize);

        // The typed TaskResult removes the need for a cast. The list may still be null if the task
        // returns none.
        TaskResult<List<Asset>> result = super.executeTask(
                task, super.buildReadOnlyTaskRequest(), session);

        if (!result.isResultSuccessful())
        {
            throw new BaseTeamsException(
                    "ComponentMsg131112",
                    "Unable to retrieve locked assets for paginated request.");
        }

        List<Asset> assetsList = result.getResultObject();
        LOGGER.trace("<<retrievePagedLockedAssetsByCriteria()");
        return assetsList;
    }

    /**
     * Retrieve paginated list  of locked assets for current user.
     *
     * @param session instance of {@link SecuritySession}
     * @param pageNumber page number to retrieve.
     * @param pageSize page size displayed.
     * @return list of {@link Asset} depends on page size and page number.
     * @throws BaseTeamsException when this task results in any error.
     */
    
    public List<Asset> retrieveCurrentUserPagedLockedAssets(SecuritySession session,int pageNumber, 
            int pageSize) throws BaseTeamsException
    {
        LOGGER.trace(">>retrieveCurrentUserPagedLockedAssets()");
        
        // Unlike the other locked-asset methods, this task limits results to the user of the
        // session.
        RetrieveCurrentUserPagedLockedAssetsTask assetkTask = 
            new RetrieveCurrentUserPagedLockedAssetsTask(pageNumber, pageSize); 
        
        TaskResult result = super.executeTask(
                assetkTask, super.buildReadOnlyTaskRequest(), session);
        
        if (!result.isResultSuccessful())
        {
            throw new BaseTeamsException(
                    "ComponentMsg131112",
                    "Unable to retrieve locked assets for paginated request...");
        }
        
        @SuppressWarnings("unchecked")
        List<Asset> assetList = (List<Asset>) result.getResultObject();
        LOGGER.trace("<<retrieveCurrentUserPagedLockedAssets() " + assetList.size());        
        return assetList;
        
    }
    
    /**
     * Retrieve paginated list  of locked assets for current user using the given sort options.
     *
     * @param session instance of {@link SecuritySession}
     * @param lockedAssetsSortOptions instance of {@link LockedAssetsSortOptions}
     * @param pageNumber page number to retrieve.
     * @param pageSize page size displayed.
     * @return list of {@link Asset} depends on page size and page number.
     * @throws BaseTeamsException when this task results in any error.
     */
    
    public List<Asset> retrieveCurrentUserPagedLockedAssetsBySortOptions(SecuritySession session, 
            LockedAssetsSortOptions lockedAssetsSortOptions,int pageNumber, 
            int pageSize) throws BaseTeamsException
    {
        LOGGER.trace(">>retrieveCurrentUserPagedLockedAssetsBySortOptions()");
        
        // This is the same current-user task, built with the sort options, which affect ordering
        // only.
        RetrieveCurrentUserPagedLockedAssetsTask assetkTask = 
            new RetrieveCurrentUserPagedLockedAssetsTask(lockedAssetsSortOptions,pageNumber, pageSize); 
        
        TaskResult result = super.executeTask(
                assetkTask, super.buildReadOnlyTaskRequest(), session);
        
        if (!result.isResultSuccessful())
        {
            throw new BaseTeamsException(
                    "ComponentMsg131112",
                    "Unable to retrieve locked assets for paginated request...");
        }
        
        @SuppressWarnings("unchecked")
        List<Asset> assetList = (List<Asset>) result.getResultObject();
        LOGGER.trace("<<retrieveCurrentUserPagedLockedAssetsBySortOptions() " + assetList.size());        
        return assetList;
        
    }
    
    /**
     * Method used to get the total count of locked assets for current user
     * @param session instance of {@link SecuritySession}
     * @throws BaseTeamsException
     */
    
    public Integer retrieveCurrentUserLockedAssetsCount(SecuritySession session) 
    throws BaseTeamsException
    {
        LOGGER.trace(">>retrieveCurrentUserLockedAssetsCount()");

        // This count matches the current-user paged methods, so it can be used to work out their
        // page count. For example, 45 locked assets with a page size of 20 give 3 pages.
        RetrieveCurrentUserLockedAssetsCountTask assetkTask = 
            new RetrieveCurrentUserLockedAssetsCountTask();

        TaskResult result = super.executeTask(
                assetkTask, super.buildReadOnlyTaskRequest(), session);
        
        if (!result.isResultSuccessful())
        {
            throw new BaseTeamsException(
                    "ComponentMsg131112",
                    "Unable to retrieve locked assets for paginated request...");
        }
        
        Integer count = (Integer) result.getResultObject();
        LOGGER.trace("<<retrieveCurrentUserLockedAssetsCount() " + count);        
        return count;
    }

    public Integer retrieveLockedAssetsCountByCriteria(LockedAssetsCriteria lockAssetsCriteria,
                                                       SecuritySession session) throws BaseTeamsException
    {
        LOGGER.trace(">>retrieveLockedAssetsCountByCriteria()");

        // This should be paired with retrievePagedLockedAssetsByCriteria, using the same criteria,
        // so that the total matches the pages.
        RetrieveLockedAssetsCountByCriteriaTask task =
                new RetrieveLockedAssetsCountByCriteriaTask(lockAssetsCriteria);

        // A failed result throws below; on success the count is returned unboxed-ready and may be
        // null.
        TaskResult<Integer> result = super.executeTask(
                task, super.buildReadOnlyTaskRequest(), session);

        if (!result.isResultSuccessful())
        {
            throw new BaseTeamsException(
                    "ComponentMsg131112",
                    "Unable to retrieve locked assets count.");
        }

        Integer count = result.getResultObject();
        LOGGER.trace("<<retrieveLockedAssetsCountByCriteria()");
        return count;
    }
}
