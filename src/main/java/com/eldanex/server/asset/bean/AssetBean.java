package com.eldanex.server.asset.bean;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetConstants.GroupingAttribute;
import com.eldanex.asset.AssetEditDataSet;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.AssetList;
import com.eldanex.asset.AssetStateOptions;
import com.eldanex.asset.AssetUnlockCriteria;
import com.eldanex.asset.BulkAssetResult;
import com.eldanex.asset.BulkEditDataSet;
import com.eldanex.asset.BulkEditJob;
import com.eldanex.asset.BulkEditRequest;
import com.eldanex.asset.DuplicateCheckRequestCriteria;
import com.eldanex.asset.interfaces.AssetService;
import com.eldanex.asset.interfaces.AssetServiceLocal;
import com.eldanex.asset.selection.SelectionContext;
import com.eldanex.asset.services.AssetDataLoadRequest;
import com.eldanex.asset.services.RetrieveAssetsCriteria;
import com.eldanex.common.CollectionSummary;
import com.eldanex.common.bulk.BulkProcessingConstants.ErrorHandlingActions;
import com.eldanex.common.bulk.BulkProcessingResult;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.recent.RecentAccessAssetSortCriteria;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.content.task.RetrieveAssetsForContextTask;
import com.eldanex.server.asset.task.AggregateAssetTask;
import com.eldanex.server.asset.task.AssetEditTask;
import com.eldanex.server.asset.task.BulkEditAssetsTask;
import com.eldanex.server.asset.task.BulkEditTask;
import com.eldanex.server.asset.task.ContentDeleteAssetVersionsTask;
import com.eldanex.server.asset.task.CreateAssetIdResultSetTask;
import com.eldanex.server.asset.task.CreateBulkEditJobTask;
import com.eldanex.server.asset.task.DeleteAssetVersionsTask;
import com.eldanex.server.asset.task.DeleteAssetsTask;
import com.eldanex.server.asset.task.DeleteAssetsUsingSelectionContext;
import com.eldanex.server.asset.task.DuplicateAssetCheckTask;
import com.eldanex.server.asset.task.IsAssetSelectiveDeletedTask;
import com.eldanex.server.asset.task.LockAssetContentTask;
import com.eldanex.server.asset.task.LockAssetsTask;
import com.eldanex.server.asset.task.PurgeAssetsTask;
import com.eldanex.server.asset.task.RaiseBulkEditProcessingEventTask;
import com.eldanex.server.asset.task.ReleaseLocksAssetsTask;
import com.eldanex.server.asset.task.RenameAssetTask;
import com.eldanex.server.asset.task.RetrieveAssetHistoryTask;
import com.eldanex.server.asset.task.RetrieveAssetIdsFromResultSetTask;
import com.eldanex.server.asset.task.RetrieveAssetPositionsByIdTask;
import com.eldanex.server.asset.task.RetrieveAssetVersionsTask;
import com.eldanex.server.asset.task.RetrieveAssetsAndDataFromCriteriaTask;
import com.eldanex.server.asset.task.RetrieveAssetsByMD5Task;
import com.eldanex.server.asset.task.RetrieveBulkEditJobStatusTask;
import com.eldanex.server.asset.task.RetrieveRecentAccessAssetsTask;
import com.eldanex.server.asset.task.SendAssetCheckOutEventTask;
import com.eldanex.server.asset.task.SubscribeAssetTask;
import com.eldanex.server.asset.task.UnDeleteAssetVersionsTask;
import com.eldanex.server.asset.task.UnSubscribeAssetTask;
import com.eldanex.server.asset.task.UndeleteAssetUsingSelectionContext;
import com.eldanex.server.asset.task.UndeleteAssetsTask;
import com.eldanex.server.asset.task.UnlockAssetContentTask;
import com.eldanex.server.asset.task.UnlockAssetsTask;
import com.eldanex.server.common.bean.TeamsSessionBean;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.weldero.server.job.step.bulkedit.InitiateBulkEditJobTask;

import java.util.ArrayList;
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

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Combines all tasks that operate on Assets.
 */
@Stateless
@Local({AssetServiceLocal.class})
@Remote({AssetService.class})

@Resources({
	// These map the component's environment names to JBoss JNDI entries: the team database, the
	// XA-capable JMS connection factory and the event destination. The tasks run through this bean
	// reach their resources under these names, so renaming an entry here changes what those
	// lookups find.
	@Resource(name = "jdbc/teamsdb", type = DataSource.class, lookup = "java:jboss/jdbc/teamsdb"),
	@Resource(name = "jms/eldanex/XAConnectionFactory", type = ConnectionFactory.class, lookup = "java:jboss/jms/JmsXA"),
	@Resource(name = "jms/eldanex/EventDest", type = Destination.class, lookup = "java:global/jms/TEAMS/events")	
})
public class AssetBean extends TeamsSessionBean
{
    /**
     * Component used for logging.
     */
    private static final Log log = LogFactory.getLog(AssetBean.class);

    /**
     * Retrieves a list of asset identifiers for a given set of assets in a
     * result set.
     * 
     * @param resultSetId
     *            the result set from which the assets are retrieved
     * @param startPos
     *            the first asset in the specified asset range that will be
     *            retrieved
     * @param endPos
     *            the last asset in the specified asset range that will be
     *            retrieved
     * @param session
     *            session information
     * 
     * @return asset identifiers for assets in the specified result set
     * 
     * @throws BaseTeamsException
     *             thrown if the asset identifiers cannot be retrieved
     */
    public AssetIdentifier[] retrieveAssetIdsFromResultSet(int resultSetId,
            int startPos, int endPos, SecuritySession session)
            throws BaseTeamsException
    {
        log.trace(">>retrieveAssetIdsFromResultSet()");
        
        RetrieveAssetIdsFromResultSetTask task =
                new RetrieveAssetIdsFromResultSetTask(resultSetId, startPos,
                        endPos);
        TaskResult result = executeTask(task, super
                            .buildReadOnlyTaskRequest(), session);

        log.trace("<<retrieveAssetIdsFromResultSet()");

        return (AssetIdentifier[]) result.getResultObject();
    }
    
    /**
     * Takes a list of asset identifiers and returns the asset position within
     * the provided result set.
     * 
     * @param resultSetId
     *            the result set from which the assets are retrieved
     * @param assetIdList
     *            the asset identifiers for which the positions are retrieved
     * @param session
     *            security session information
     * 
     * @return List<Integer> the asset positions map from original list
     * 
     * @throws BaseTeamsException
     *             thrown if the asset identifiers cannot be retrieved
     */
    public List<Integer> retrieveAssetPositionsById(int resultSetId,
            List<AssetIdentifier> assetIdList, SecuritySession session)
            throws BaseTeamsException
    {
        log.trace(">>retrieveAssetPositionsById()");
        
        RetrieveAssetPositionsByIdTask task =
                new RetrieveAssetPositionsByIdTask(resultSetId, assetIdList);
        TaskResult<List<Integer>> result = executeTask(task, super
                            .buildReadOnlyTaskRequest(), session);

        log.trace("<<retrieveAssetPositionsById()");

        return result.getResultObject();
    }    

    /**
     * Retrieves a list of asset identifiers for a given set of assets in a
     * result set.
     * 
     * @param resultSetId
     *            the result set from which the assets are retrieved
     * @param positions
     *            positions within the result set
     * @param session
     *            session information
     * 
     * @return asset identifiers for assets in the specified result set
     * 
     * @throws BaseTeamsException
     *             thrown if the asset identifiers cannot be retrieved
     */
    public AssetIdentifier[] retrieveAssetIdsFromResultSetForPositions(
            int resultSetId, int[] positions, SecuritySession session)
            throws BaseTeamsException
    {
        log.trace(">>retrieveAssetIdsFromResultSet()");

        
        RetrieveAssetIdsFromResultSetTask task =
                new RetrieveAssetIdsFromResultSetTask(resultSetId, positions);
        TaskResult result = executeTask(task, super
                            .buildReadOnlyTaskRequest(), session);

        log.trace("<<retrieveAssetIdsFromResultSet()");

        return (AssetIdentifier[]) result.getResultObject();
    }

    /**
     * Locks one or more assets.
     * 
     * @param assetIds
     *            the unique identifiers of the assets
     * @param session
     *            session information
     * 
     * @return a result that indicates success or failure of the lock operation
     * 
     * @throws BaseTeamsException
     *             thrown if the assets cannot be locked
     */
    public BulkAssetResult lockAssets(AssetIdentifier[] assetIds,
            SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>lockAssets()");
        
        LockAssetsTask task = new LockAssetsTask(assetIds);
        
        
        // execute the task with a custom task request
        // that indicates to the bulk processor to treat errors on 
        // individual records individually as opposed to failing 
        // with the first error
        TaskRequest request = new TaskRequest();
        request
                .setBulkErrorHandlingAction(
                		ErrorHandlingActions.CONTINUE_AND_PROCESS_REMAINING);
        TaskResult result = executeTask(task, request, session);
        

        log.trace("<<lockAssets()");

        // The bulk details are returned, not the result object. Callers inspect the successful and
        // failed ids there.
        return (BulkAssetResult) result.getResultDetails();
    }

    /**
     * Lock assets based on a selection context.
     * 
     * @param selectionContext
     *            the selection context that identifies the assets to be locked
     * @param lockAllVersions
     * 			  if true, all asset versions are locked
     * @param session
     *            security session information
     * 
     * @return {@link BulkAssetResult} with details about the operation
     * @throws BaseTeamsException
     */
    
    public BulkAssetResult lockAssetsBasedOnSelectionContext(
    		SelectionContext selectionContext, boolean lockAllVersions, SecuritySession session)
            throws BaseTeamsException
    {
    	log.debug(">>lockAssetsBasedOnSelectionContext()");

    	LockAssetsTask task;
    	// With lockAllVersions set, the selection is first expanded to every version of the
    	// selected assets, and those explicit ids are locked. Otherwise the lock task receives the
    	// selection context itself and resolves the assets on its own.
    	if(lockAllVersions) {
    		//retrieve all versions of the selected asset and lock them
    		RetrieveAssetVersionsTask versionsTask = new RetrieveAssetVersionsTask(selectionContext);
        	// The version lookup only reads, so it uses the read-only request. Only the later lock
        	// step uses the bulk request that continues past errors.
        	TaskResult<List<AssetIdentifier>> versionsResult = executeTask(versionsTask, super.buildReadOnlyTaskRequest(), session);
        	List<AssetIdentifier> assetIdList = versionsResult.getResultObject();
    		// An empty version list yields an empty array, so the lock task is then given no ids.
    		task = new LockAssetsTask(assetIdList.toArray(new AssetIdentifier[assetIdList.size()]));
    	}
    	else
    		task = new LockAssetsTask(selectionContext);
    	
        
        // execute the task with a custom task request that indicates to the
        // bulk processor to treat errors on individual records individually
        // as opposed to failing with the first error
        TaskRequest request = new TaskRequest();
        request
                .setBulkErrorHandlingAction(
                			ErrorHandlingActions.CONTINUE_AND_PROCESS_REMAINING);
        
        TaskResult result = executeTask(task, request, session);

        log.debug("<<lockAssetsBasedOnSelectionContext()");

        return (BulkAssetResult) result.getResultDetails();
    }
    
    /**
     * Perform a "checkout" of an asset - which simply
     * locks the content of the asset in order to perform
     * an update to the file.
     * 
     * @param assetIds the assets to checkout (lock)
     * @param session security session
     * 
     * @return result of checking the assets out
     * 
     * @throws BaseTeamsException
     */
    public BulkAssetResult checkoutAssets(List<AssetIdentifier> assetIds,
            SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>checkoutAssets()");
        
        LockAssetContentTask task = new LockAssetContentTask(assetIds);
        
        // execute the task with a custom task request
        // that indicates to the bulk processor to treat errors on 
        // individual records individually as opposed to failing 
        // with the first error
        TaskRequest request = new TaskRequest();
        request
                .setBulkErrorHandlingAction(
                		ErrorHandlingActions.CONTINUE_AND_PROCESS_REMAINING);
        
        TaskResult result = executeTask(task, request, session);
        
        // ---------------------------------------------------------------------------
        // POST PROCESSING: Send asset check-out event
        // ---------------------------------------------------------------------------
        List<AssetIdentifier>  succesfulAssetIds = result.getResultDetails().getSuccessfulObjects();
        SendAssetCheckOutEventTask eventTask = new SendAssetCheckOutEventTask(succesfulAssetIds.toArray(new AssetIdentifier[0]));
        TaskRequest eventTaskRequest = new TaskRequest();
        // The event task is run through its own execute call with a fresh default request, not
        // through executeTask. It therefore does not use the continue-on-error request that the
        // lock step used.
        eventTask.execute(eventTaskRequest, session);
        // ---------------------------------------------------------------------------
        
        log.trace("<<checkoutAssets()");

        return (BulkAssetResult) result.getResultDetails();    	
    }
    
    
    /**
     * Checkout assets based on a selection context.
     * 
     * @param selectionContext the selection context
     * @param session security session
     * 
     * @return result of the bulk checkout operation
     * 
     * @throws BaseTeamsException
     */
    public BulkAssetResult checkoutAssetsBasedOnSelectionContext(
    		SelectionContext selectionContext, SecuritySession session)
            throws BaseTeamsException
    {
    	log.debug(">>checkoutAssetsBasedOnSelectionContext()");

        LockAssetContentTask task = new LockAssetContentTask(selectionContext);
        
        // execute the task with a custom task request that indicates to the
        // bulk processor to treat errors on individual records individually
        // as opposed to failing with the first error
        TaskRequest request = new TaskRequest();
        request
                .setBulkErrorHandlingAction(
                			ErrorHandlingActions.CONTINUE_AND_PROCESS_REMAINING);
        
        TaskResult result = executeTask(task, request, session);

        
        // ---------------------------------------------------------------------------
        // POST PROCESSING: Send asset check-out event
        // ---------------------------------------------------------------------------
        List<AssetIdentifier>  succesfulAssetIds = result.getResultDetails().getSuccessfulObjects();
        SendAssetCheckOutEventTask eventTask = new SendAssetCheckOutEventTask(succesfulAssetIds.toArray(new AssetIdentifier[0]));
        TaskRequest eventTaskRequest = new TaskRequest();
        // The event is sent through a direct execute call with a default request, as in
        // checkoutAssets.
        eventTask.execute(eventTaskRequest, session);
        // ---------------------------------------------------------------------------
        

        log.debug("<<checkoutAssetsBasedOnSelectionContext()");

        return (BulkAssetResult) result.getResultDetails();
    }
    
    
    /**
     * Cancels the "checkout" of an asset - which simply
     * unlocks the content of the asset.
     * 
     * @param assetIds the assets to cancel
     * @param session security session
     * 
     * @return result of the cancel operation
     * 
     * @throws BaseTeamsException
     */
    public BulkAssetResult cancelCheckoutOfAssets(List<AssetIdentifier> assetIds,
            SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>cancelCheckoutOfAssets()");
        
        UnlockAssetContentTask task = new UnlockAssetContentTask(assetIds);
        
        // execute the task with a custom task request
        // that indicates to the bulk processor to treat errors on 
        // individual records individually as opposed to failing 
        // with the first error
        TaskRequest request = new TaskRequest();
        request
                .setBulkErrorHandlingAction(
                		ErrorHandlingActions.CONTINUE_AND_PROCESS_REMAINING);
        

        TaskResult result = executeTask(task, request, session);

        log.trace("<<cancelCheckoutOfAssets()");

        return (BulkAssetResult) result.getResultDetails();    	
    }  
    
    
    /**
     * Cancel the check-out of assets based on a selection context.
     * 
     * @param selectionContext the selection context
     * @param session security session
     * 
     * @return result of the bulk unlock operation
     * 
     * @throws BaseTeamsException
     */
    public BulkAssetResult cancelCheckoutOfAssetsBasedOnSelectionContext(
    		SelectionContext selectionContext, SecuritySession session)
            throws BaseTeamsException
    {
    	log.debug(">>cancelCheckoutOfAssetsBasedOnSelectionContext()");

    	UnlockAssetContentTask task = new UnlockAssetContentTask(selectionContext);
        
        // execute the task with a custom task request that indicates to the
        // bulk processor to treat errors on individual records individually
        // as opposed to failing with the first error
        TaskRequest request = new TaskRequest();
        request
                .setBulkErrorHandlingAction(
                		ErrorHandlingActions.CONTINUE_AND_PROCESS_REMAINING);
        
        TaskResult result = executeTask(task, request, session);

        log.debug("<<cancelCheckoutOfAssetsBasedOnSelectionContext()");

        return (BulkAssetResult) result.getResultDetails();
    }    
    
    
    /**
     * Unlocks one or more assets.
     * 
     * @param assetIds the unique identifiers of the assets
     * @param session the caller's session information
     * 
     * @return a result that indicates success or failure of the unlock operation
     * 
     * @throws BaseTeamsException unable to unlock the assets
     * 
     */
    public BulkAssetResult unlockAssets(AssetIdentifier[] assetIds,
            SecuritySession session)
        throws BaseTeamsException
    {
        log.trace(">>unlockAssets()");
        
        UnlockAssetsTask task = new UnlockAssetsTask(assetIds);
        
        // execute the task with a custom task request
        // that indicates to the bulk processor to treat errors on 
        // individual records individually as opposed to failing 
        // with the first error
        TaskRequest request = new TaskRequest();
        request
                .setBulkErrorHandlingAction(
                		ErrorHandlingActions.CONTINUE_AND_PROCESS_REMAINING);
        
        TaskResult result = executeTask(task, request, session);
        

        log.trace("<<unlockAssets()");

        return (BulkAssetResult)result.getResultDetails();

    }
      
    /**
     * Unlocks assets based on a selection context.
     * 
     * @param selectionContext the context that identifies the assets for the operation
     * @param session session information
     * 
     * @return {@link BulkAssetResult} with details about the operation
     * @throws BaseTeamsException
     */
    public BulkAssetResult unlockAssetsBasedOnSelectionContext(SelectionContext selectionContext,
            SecuritySession session)
    	throws BaseTeamsException
    {
    	log.debug(">>unlockAssetsBasedOnSelectionContext()");
    	
        UnlockAssetsTask task = new UnlockAssetsTask(selectionContext);
        
        // execute the task with a custom task request that indicates to the
        // bulk processor to treat errors on individual records individually
        // as opposed to failing with the first error
        TaskRequest request = new TaskRequest();
        request.setBulkErrorHandlingAction(ErrorHandlingActions.CONTINUE_AND_PROCESS_REMAINING);
        
        TaskResult result = executeTask(task, request, session);
        log.debug("<<unlockAssetsBasedOnSelectionContext()");

        return (BulkAssetResult)result.getResultDetails();
    }
    
    
    /**
     * Release locks on assets for the given criteria.
     * 
     * @param assetUnlockCriteria
     *            an object that contains data about the assets to unlock
     *            based on the specified criteria
     * @param session
     *            the caller's session information
     *
     * @return a BulkAssetResult that contains details about the success or
     *         failure of the unlock operation
     *            
     * @throws BaseTeamsException unable to unlock the assets
     */
    public BulkAssetResult releaseLocksonAssetsBasedOnCriteria(
    		AssetUnlockCriteria assetUnlockCriteria, 
    		SecuritySession session) throws BaseTeamsException {

    	log.debug(">>releaseLocksonAssetsBasedOnCriteria()");
    	
    	ReleaseLocksAssetsTask task  = new ReleaseLocksAssetsTask(assetUnlockCriteria);
    	
        // execute the task with a custom task request that indicates to the
        // bulk processor to treat errors on individual records individually
        // as opposed to failing with the first error
        TaskRequest request = new TaskRequest();
        request.setBulkErrorHandlingAction(ErrorHandlingActions.CONTINUE_AND_PROCESS_REMAINING);
        
    	TaskResult result = executeTask(task, request, session);
    	
    	log.debug("<<releaseLocksonAssetsBasedOnCriteria()");  	
    	
        return (BulkAssetResult)result.getResultDetails();
	}
    
    /**
     * Unlocks one or more assets based on the specified criteria.
     * 
     * @param assetUnlockCriteria
     *            an object that contains data about the assets to unlock
     *            based on the specified criteria
     * @param session
     *            the caller's session information
     *
     * @return a BulkAssetResult that contains details about the success or
     *         failure of the unlock operation
     *            
     * @throws BaseTeamsException unable to unlock the assets
     */
     
    public BulkAssetResult unlockAssetsBasedOnCriteria(
    		AssetUnlockCriteria assetUnlockCriteria, 
    		SecuritySession session) throws BaseTeamsException {

    	log.debug(">>unlockAssetsBasedOnCriteria()");
        	
        UnlockAssetsTask task = new UnlockAssetsTask(assetUnlockCriteria);
        
        // execute the task with a custom task request that indicates to the
        // bulk processor to treat errors on individual records individually
        // as opposed to failing with the first error
        TaskRequest request = new TaskRequest();
        request.setBulkErrorHandlingAction(ErrorHandlingActions.CONTINUE_AND_PROCESS_REMAINING);
        
    	TaskResult result = executeTask(task, request, session);
    	
    	log.debug("<<unlockAssetsBasedOnCriteria()");  	
    	
        return (BulkAssetResult)result.getResultDetails();
    }
    
   
    /**
     * Creates an asset result set from a collection of asset identifiers.
     * 
     * @param assetIds
     *            the assets that will be included in the result set
     * @param session
     *            session information
     * 
     * @return the identifier of the new result set
     * 
     * @throws BaseTeamsException
     *             thrown if the result set cannot be created
     */
    public TeamsNumberIdentifier createAssetIdResultSet(
            AssetIdentifier[] assetIds, SecuritySession session)
            throws BaseTeamsException
    {
        log.trace(">>createAssetIdResultSet()");

        CreateAssetIdResultSetTask task =
                new CreateAssetIdResultSetTask(assetIds);
        // This uses the executeTask overload without an explicit request, so the base class's
        // default request applies.
        TaskResult result = super.executeTask(task, session);

        // A task that returns without success is turned into a generic exception here. Callers
        // therefore never receive a null or partial result set id.
        if (!result.isResultSuccessful())
        {
            throw new BaseTeamsException("message.error.default",
                    "Unable to create asset id result set.");
        }

        log.trace("<<createAssetIdResultSet()");

        return (TeamsNumberIdentifier) result.getResultObject();
    }
    
    
    /**
     * Retrieves the version history for an asset.
     * 
     * @param assetId
     *            the identifier of the asset whose history will be retrieved
     * @param createResultSet
     *            if true, then a result set is created for the return assets
     * @param sortAscendingByVersion
     *            if true, the history is sorted by ascending version
     * @param session
     *            security session information
     * 
     * @return a result set that contains one Asset object for each item in the
     *         asset history
     */
    public BulkAssetResult retrieveAssetHistory(AssetIdentifier assetId,
            boolean createResultSet, boolean sortAscendingByVersion, SecuritySession session)
            throws BaseTeamsException
    {
        log.trace(">>retrieveAssetHistory()");

        RetrieveAssetHistoryTask task =
                new RetrieveAssetHistoryTask(assetId, createResultSet,
                    sortAscendingByVersion);
        TaskResult result = super.executeTask(task, session);

        // Failure becomes an exception here, so the returned value is the history result object,
        // not the bulk details that most other methods return.
        if (!result.isResultSuccessful())
        {
            throw new BaseTeamsException("message.error.default",
                    "Unable to retrieve asset history.");
        }

        log.trace("<<retrieveAssetHistory()");

        return (BulkAssetResult) result.getResultObject();
    }
       
    //**********************
    // retrieveAssets
    //**********************
    /**
     * Retrieve asset based on provided asset criteria.
     * 
     * @param criteria criteria to use for asst retrieval
     * @param request asset data load settings
     * @param session security session information
     * @return the list of assets
     * @throws BaseTeamsException
     */
    public Asset[] retrieveAssets(RetrieveAssetsCriteria criteria,
    		AssetDataLoadRequest request, SecuritySession session)
    	throws BaseTeamsException
    {
    	log.trace(">>retrieveAssets()");
    	
    	RetrieveAssetsAndDataFromCriteriaTask task;
    	task = new RetrieveAssetsAndDataFromCriteriaTask(criteria, request);  
         
        TaskRequest taskRequest = new TaskRequest(); 
        taskRequest.setBulkErrorHandlingAction(ErrorHandlingActions.CONTINUE_AND_PROCESS_REMAINING);
            
        TaskResult result = super.executeTask(task, taskRequest, session);

        // Per-record errors are allowed to continue, but an overall unsuccessful result still
        // throws. A successful result may therefore still come from a run where some records
        // failed.
        if(!result.isResultSuccessful()) {
			throw new BaseTeamsException("message.error.default", "Unable to retrieve assets");    		
    	}
    	
        log.trace("<<retrieveAssets()");
        	
    	return(Asset[]) result.getResultObject();
    }
    
    
    /**
     * Returns the assets for the context selection.
     * Additionally, start postion and count are taken into account.
     * 
     * @param context Selection context defitnion
     * @param retrievalRequest asset data load settings
     * @param startIndex Start index for the retrievak (can be ommitted)
     * @param count Number of rows to return (can be omitted)
     * @param groupBy The group by attribute
     * @param session Security session information
     * @return the assets for the context selection
     * @throws BaseTeamsException if the assets cannot be retrieved
     */
    public AssetList retrieveAssetsForContext(SelectionContext context, 
    		AssetDataLoadRequest retrievalRequest,
    		Long startIndex,
    		Long count,
    		GroupingAttribute groupBy,
    		SecuritySession session
    		)
    		throws BaseTeamsException
    {
    	log.trace(">>retrieveAssets()");
    	// startIndex and count are boxed Longs. Either may be null when paging is not wanted, and
    	// the task receives them as given.
    	RetrieveAssetsForContextTask task = new RetrieveAssetsForContextTask(context, groupBy, startIndex, 
    			count, retrievalRequest);
    	TaskResult<AssetList> taskResult = super.executeTask(task, session);    			
        return taskResult.getResultObject();
    }    
    
    
    
    /**
     * Renames an asset.
     * 
     * @param assetId the asset to rename
     * @param newName the new name of the asset
     * @param session security session information
     */
    public void renameAsset(AssetIdentifier assetId, String newName, SecuritySession session) 
    	throws BaseTeamsException
    {
    	log.trace(">>renameAsset()");

    	RenameAssetTask task = new RenameAssetTask(assetId, newName);
        this.executeTask(task, session);
        
        log.trace("<<renameAsset()");        
        
    }
    
    
    /**
     * Retrieves assets by MD5 value.
     * 
     * @param md5Values the MD5 values; one asset per MD5 value is returned
     * @param dataRequest specifies the asset data to retrieve
     * @param session security session information
     * 
     * @return one asset per MD5 value
     */
    public Asset[] retrieveAssetsByMD5(String[] md5Values,
            AssetDataLoadRequest dataRequest, SecuritySession session)
        throws BaseTeamsException
    {
        log.trace(">>retrieveAssetsByMD5()");
        
        RetrieveAssetsByMD5Task task = 
        	new RetrieveAssetsByMD5Task(md5Values, dataRequest);
        TaskResult result = executeTask(task, super
        		.buildReadOnlyTaskRequest(), session);
        
        // Failure is reported under a specific message key rather than the default one used by the
        // other retrieve methods.
        if(!result.isResultSuccessful())
        {
        	throw new BaseTeamsException("ComponentMsg131126", 
        		"An error occurred loading assets");
        }
        
        log.trace("<<retrieveAssetsByMD5()");        
        
        return(Asset[]) result.getResultObject();
    }

    
    /**
     * Delete one or more assets from the system; the files are
     * placed in the recycle bin 
     * 
     * @param assetIdList the assets to delete
     * @param session session
     * 
     * @return result of the deleted objects
     * 
     * @throws BaseTeamsException
     */
    public BulkAssetResult deleteAssets(List<AssetIdentifier>  assetIdList,
    		SecuritySession session)
    	throws BaseTeamsException
    {
    	log.trace(">>deleteAssets()");
    	
    	DeleteAssetsTask task = new DeleteAssetsTask(assetIdList);
    	
        // execute the task with a custom task request that indicates to the
        // bulk processor to treat errors on individual records individually
        // as opposed to failing with the first error
        TaskRequest request = new TaskRequest();
        request.setBulkErrorHandlingAction(ErrorHandlingActions.CONTINUE_AND_PROCESS_REMAINING);

        TaskResult result = executeTask(task, request, session);
        
        log.trace("<<deleteAssets()");
        
        return  (BulkAssetResult)result.getResultDetails();
    }
    
    /**
     * Undelete one or more assets from the system; the files 
     * are removed from the recycle bin
     * 
     * @param assetIdList the assets to delete
     * @param session session
     * 
     * @return result of the objects undeleted
     * 
     * @throws BaseTeamsException
     */
    public BulkAssetResult undeleteAssets(List<AssetIdentifier>  assetIdList,
    		SecuritySession session)
    	throws BaseTeamsException
    {
    	log.trace(">>undeleteAssets()");
    	
    	UndeleteAssetsTask task = new UndeleteAssetsTask(assetIdList);
    	
        // execute the task with a custom task request that indicates to the
        // bulk processor to treat errors on individual records individually
        // as opposed to failing with the first error
        TaskRequest request = new TaskRequest();
        request.setBulkErrorHandlingAction(ErrorHandlingActions.CONTINUE_AND_PROCESS_REMAINING);

        TaskResult result = executeTask(task, request, session);
        
        log.trace("<<undeleteAssets()");
        
        return  (BulkAssetResult)result.getResultDetails();
    }
    
    /**
     * Undelete one or more assets from the system; the files 
     * are removed from the recycle bin
     * 
     * @param context The context for the resources to undelete
     * @param session session
     * 
     * @return result of the objects undeleted
     * 
     * @throws BaseTeamsException
     */
    public BulkAssetResult undeleteAssetsBySelectionContext(SelectionContext context, SecuritySession session)
    throws BaseTeamsException
    {
    	log.trace(">>undeleteAssets()");
    	UndeleteAssetsTask task = new UndeleteAssetsTask(context);
    	
        // execute the task with a custom task request that indicates to the
        // bulk processor to treat errors on individual records individually
        // as opposed to failing with the first error
        TaskRequest request = new TaskRequest();
        request.setBulkErrorHandlingAction(ErrorHandlingActions.CONTINUE_AND_PROCESS_REMAINING);

        TaskResult result = executeTask(task, request, session);
        
        log.trace("<<undeleteAssets()");
        
        return  (BulkAssetResult)result.getResultDetails();
    }    

    
    /**
     * Purge one or more assets from the system; the assets are
     * permanently removed from the system. This also immediately
     * removes the files as well as the asset records from the
     * database.
     * 
     * @param assetIdList the assets to purge
     * @param session session
     * 
     * @return result of the objects purged
     * 
     * @throws BaseTeamsException
     */
    public BulkAssetResult purgeAssets(List<AssetIdentifier>  assetIdList,
    		SecuritySession session)
    	throws BaseTeamsException
    {
    	log.trace(">>purgeAssets()");
    	PurgeAssetsTask task = new PurgeAssetsTask(assetIdList);
    	
    	// if the user is a System Administrator, allow the purge 
    	// to occur even if the asset is locked
    	if (session.isSystemAdministrator()) {
    		task.setAllowOperationsOnAssetsLockedByOtherUsers(true);
    	}
    	
        // execute the task with a custom task request that indicates to the
        // bulk processor to treat errors on individual records individually
        // as opposed to failing with the first error
        TaskRequest request = new TaskRequest();
        request.setBulkErrorHandlingAction(ErrorHandlingActions.CONTINUE_AND_PROCESS_REMAINING);

        TaskResult result = executeTask(task, request, session);
        
        log.trace("<<purgeAssets()");
        
        return  (BulkAssetResult)result.getResultDetails();
    }
    
    
    /**
     * Purge one or more assets from the system; similar to the {@link AssetBean#purgeAssets(List, SecuritySession)}
     * method except this method does NOT perform lock validation.
     * 
     * <p>
     *   <b><i>Important:</i></b> This task should be used with caution;
     *      it can bypass asset locking states. 
     * </p>
     *  
     * @param assetIdList the assets to purge
     * @param session session
     * 
     * @return result of the objects purged
     * 
     * @throws BaseTeamsException
     */
    public BulkAssetResult purgeAssetsWithNoLockValidation(List<AssetIdentifier>  assetIdList,
    		SecuritySession session)
    	throws BaseTeamsException
    {
    	log.trace(">>purgeAssetsWithNoLockValidation()");
    	PurgeAssetsTask task = new PurgeAssetsTask(assetIdList);

    	// allow purge of the asset if it's locked
    	task.setAllowOperationsOnAssetsLockedByOtherUsers(true);
    	
        // execute the task with a custom task request that indicates to the
        // bulk processor to treat errors on individual records individually
        // as opposed to failing with the first error
        TaskRequest request = new TaskRequest();
        request.setBulkErrorHandlingAction(ErrorHandlingActions.CONTINUE_AND_PROCESS_REMAINING);

        TaskResult result = executeTask(task, request, session);
        
        log.trace("<<purgeAssetsWithNoLockValidation()");
        
        return  (BulkAssetResult)result.getResultDetails();
    }    

    /**
     * Sends an asset check-out event.
     * 
     * @param asset The {@link Asset} for which the check-out event will be sent.
     * @param session session information
     */
    public void sendAssetCheckOutEvent(Asset[] asset, SecuritySession session) 
    	throws BaseTeamsException
    {
    	log.trace(">>sendAssetCheckOutEvent()");
        
    	SendAssetCheckOutEventTask task = new SendAssetCheckOutEventTask(asset);
    	TaskRequest request = new TaskRequest();
        task.execute(request, session);

        
        log.trace("<<sendAssetCheckOutEvent()");
    	
    }

    
    /**
     * Delete content for one or more assets from the system.
     * 
     * <p>
     * This operation will only remove the contents
     * for assets that are selected for deletion; otherwise, 
     * it will skip the operation. 
     * </p>
     * 
     * @param assetIdList
     *            the assets to delete
     * @param session
     *            session information
     * 
     * @return asset deletion result; indicates whether the operation succeeded
     *         for the entire asset set or just a subset
     * 
     * @throws BaseTeamsException
     *             thrown if the assets cannot be deleted
     */    
    public BulkAssetResult contentDeleteAssets(List<AssetIdentifier>  assetIdList,
    		SecuritySession session)
    	throws BaseTeamsException
    {
    	log.trace(">>contentDeleteAssets()");
    	
    	// "delete" the asset with a "SEL_DEL" asset state
    	DeleteAssetsTask task = new DeleteAssetsTask(assetIdList,"SEL_DEL");
    	
        // execute the task with a custom task request that indicates to the
        // bulk processor to treat errors on individual records individually
        // as opposed to failing with the first error
        TaskRequest request = new TaskRequest();
        request.setBulkErrorHandlingAction(ErrorHandlingActions.CONTINUE_AND_PROCESS_REMAINING);

        TaskResult result = executeTask(task, request, session);
        
        log.trace("<<contentDeleteAssets()");
        
        return  (BulkAssetResult)result.getResultDetails();
    }  
    
    /**
     * Delete one or more asset versions from the system; the files are
     * selected for deletion and placed in the recycle bin.	
     * 
     * @param assetIdList the assets to delete
     * @param session session
     * 
     * @return result of the deleted objects
     * 
     * @throws BaseTeamsException
     */
    public BulkAssetResult deleteAssetVersions(List<AssetIdentifier>  assetIdList,
    		SecuritySession session)
    	throws BaseTeamsException
    {
    	log.trace(">>deleteAssetVersions()");
    	
    	DeleteAssetVersionsTask task = new DeleteAssetVersionsTask(assetIdList);
    	
        // execute the task with a custom task request that indicates to the
        // bulk processor to treat errors on individual records individually
        // as opposed to failing with the first error
        TaskRequest request = new TaskRequest();
        request.setBulkErrorHandlingAction(ErrorHandlingActions.CONTINUE_AND_PROCESS_REMAINING);

        TaskResult result = executeTask(task, request, session);
        
        log.trace("<<deleteAssetVersions()");
        
        return  (BulkAssetResult)result.getResultDetails();
    }    
    
    
    /**
     * Undelete one or more asset versions from the system; the files 
     * are removed from the recycle bin.
     * 
     * @param assetIdList the assets to undelete
     * @param session session
     * 
     * @return result of the objects undeleted
     * 
     * @throws BaseTeamsException
     */
    public BulkAssetResult unDeleteAssetVersions(List<AssetIdentifier>  assetIdList,
    		SecuritySession session)
    	throws BaseTeamsException
    {
    	log.trace(">>unDeleteAssetVersions()");
    	
    	UnDeleteAssetVersionsTask task = new UnDeleteAssetVersionsTask(assetIdList);
    	
        // execute the task with a custom task request that indicates to the
        // bulk processor to treat errors on individual records individually
        // as opposed to failing with the first error
        TaskRequest request = new TaskRequest();
        request.setBulkErrorHandlingAction(ErrorHandlingActions.CONTINUE_AND_PROCESS_REMAINING);

        TaskResult result = executeTask(task, request, session);
        
        log.trace("<<unDeleteAssetVersions()");
        
        return  (BulkAssetResult)result.getResultDetails();
    }
    
    
    /**
     * Undelete one or more asset versions from the system; the files 
     * are removed from the recycle bin.
     * 
     * @param selContext the selection context that identifies the assets to undelete
     * @param session session
     * 
     * @return result of the objects undeleted
     * 
     * @throws BaseTeamsException
     */
    public BulkAssetResult unDeleteAssetVersionsBySelectionContext(SelectionContext selContext ,SecuritySession session)
    	throws BaseTeamsException
    {
    	log.trace(">>unDeleteAssetVersions()");
    	
    	UnDeleteAssetVersionsTask task = new UnDeleteAssetVersionsTask(selContext);
    	
        // execute the task with a custom task request that indicates to the
        // bulk processor to treat errors on individual records individually
        // as opposed to failing with the first error
        TaskRequest request = new TaskRequest();
        request.setBulkErrorHandlingAction(ErrorHandlingActions.CONTINUE_AND_PROCESS_REMAINING);

        TaskResult result = executeTask(task, request, session);
        
        log.trace("<<unDeleteAssetVersions()");
        
        return  (BulkAssetResult)result.getResultDetails();
    }    
    
    
    
    /**
     * Delete content for one or more asset versions from the system.
     * 
     * 
     * @param assetIdList the assets to content delete
     * @param session session
     * 
     * @return result of the content delete operation
     * 
     * @throws BaseTeamsException
     */
    public BulkAssetResult contentDeleteAssetVersions(List<AssetIdentifier>  assetIdList,
    		SecuritySession session)
    	throws BaseTeamsException
    {
    	log.trace(">>contentDeleteAssetVersions()");
    	
    	ContentDeleteAssetVersionsTask task = new ContentDeleteAssetVersionsTask(assetIdList);
    	
        // execute the task with a custom task request that indicates to the
        // bulk processor to treat errors on individual records individually
        // as opposed to failing with the first error
        TaskRequest request = new TaskRequest();
        request.setBulkErrorHandlingAction(ErrorHandlingActions.CONTINUE_AND_PROCESS_REMAINING);

        TaskResult result = executeTask(task, request, session);
        
        log.trace("<<contentDeleteAssetVersions()");
        
        return  (BulkAssetResult)result.getResultDetails();
    }      
    
    
    /**
     * Determines whether or not an asset is marked for 
     * selective deletion.
     * 
     * @param assetID the asset to test
     * @param session security session information
     */
    public Boolean isSelectiveDelete(AssetIdentifier assetID, SecuritySession session)
    	throws BaseTeamsException
    {
    	log.trace(">>isSelectiveDelete()");
    	// The Boolean is the task's result object, returned unboxed-free. Callers should allow for
    	// a null value rather than relying on true or false.
    	IsAssetSelectiveDeletedTask task = new IsAssetSelectiveDeletedTask(assetID);
		TaskResult<Boolean> result = super.executeTask(task, session);
		
		log.trace("<<isSelectiveDelete()");
		return result.getResultObject();
    }
    

    
    /**
     * Subscribes the caller to notifications of changes to the specified
     * asset.
     * 
     * @param assetId the asset for the subscription
     * @param session session information
     * 
     * @return the result of the asset subscription operation
     */
    public BulkAssetResult subscribeToAsset(AssetIdentifier assetId, SecuritySession session)
    	throws BaseTeamsException
    {
    	log.trace(">>subscribeToAsset()");
    	
		// The single id is wrapped in a one-element list because the subscribe task takes a list.
		// A null id becomes a list holding null.
		List<AssetIdentifier> assetIds = new ArrayList<AssetIdentifier>();
		assetIds.add(assetId);
		
		SubscribeAssetTask task = new SubscribeAssetTask(assetIds);
		// No continue-on-error request is built here; with one asset there is nothing remaining to
		// process after an error.
		TaskResult<BulkAssetResult> result = super.executeTask(task, session);
		
		log.trace("<<subscribeToAsset()");
		return (BulkAssetResult)result.getResultDetails();
    }
    /**
     * Subscribes the caller to notifications of changes to the specified
     * assets.
     * 
     * @param selectionCriteria 
     * 		the criteria used to select which assets should be subscribed to
     * @param session 
     * 		session information
     * 
     * @return 
     * 		the result of the asset subscription operation
     */
    public BulkAssetResult subscribeToAssetBySelectionContext(SelectionContext selectionCriteria, SecuritySession session)
    	throws BaseTeamsException
    {
    	log.trace(">>subscribeToAsset()");
    	
		SubscribeAssetTask task = new SubscribeAssetTask(selectionCriteria);
		TaskRequest taskRequest = new TaskRequest();
		// For a selection that can cover many assets, errors on single assets are recorded and the
		// rest are still subscribed.
		taskRequest.setBulkErrorHandlingAction(ErrorHandlingActions.CONTINUE_AND_PROCESS_REMAINING);
		
		TaskResult<BulkAssetResult> result = super.executeTask(task, taskRequest, session);
		
		log.trace("<<subscribeToAsset()");
		return (BulkAssetResult)result.getResultDetails();
    }
    
    /**
     * Subscribes the caller to notifications of changes to the specified
     * asset.
     * 
     * @param context The {@link SelectionContext} used for this operation
     * @param pageIndex The index of the page to display
     * @param pageSize The amount of searches per page to display
     * @param session The asset session for this operation
     * 
     * @return The result of the asset subscription operation
     */
    public BulkAssetResult subscribeToAssetBySelectionContextByPageLimit(SelectionContext context, 
    	Integer pageIndex, Integer pageSize, SecuritySession session)
    	throws BaseTeamsException
    {
    	log.trace(">>subscribeToAssetBySelectionContextByPageLimit()");
    	
		// Paging values are passed through unchanged; this method applies no range checks to
		// pageIndex or pageSize.
		SubscribeAssetTask task = new SubscribeAssetTask(context, pageIndex, pageSize);
		TaskRequest taskRequest = new TaskRequest();
		taskRequest.setBulkErrorHandlingAction(ErrorHandlingActions.CONTINUE_AND_PROCESS_REMAINING);
		
		TaskResult<BulkAssetResult> result = super.executeTask(task, taskRequest, session);
		
		log.trace("<<subscribeToAssetBySelectionContextByPageLimit()");
		return (BulkAssetResult)result.getResultDetails();
    }
    
    /**
     * Unsubscribes the caller from notifications of changes to the specified
     * asset.
     * 
     * @param assetId the asset for which the subscription is removed
     * @param session session information
     * 
     * @return the result of the asset subscription operation
     */
    public BulkAssetResult unSubscribeToAsset(AssetIdentifier assetId, SecuritySession session)
    	throws BaseTeamsException
    {
    	log.trace(">>unSubscribeToAsset()");
    	
		// The single id is wrapped in a list for the unsubscribe task, the same as in
		// subscribeToAsset.
		List<AssetIdentifier> assetIds = new ArrayList<AssetIdentifier>();
		assetIds.add(assetId);
		
		UnSubscribeAssetTask task = new UnSubscribeAssetTask(assetIds);
		TaskResult<BulkAssetResult> result = super.executeTask(task, session);
		
		log.trace("<<unSubscribeToAsset()");
		return (BulkAssetResult)result.getResultDetails();
    }
    /**
     * Unsubscribes the caller from notifications of changes to the specified
     * assets.
     * 
     * @param selectionCriteria 
     * 		the criteria used to select which assets should be unsubscribed from
     * @param session 
     * 		session information
     * 
     * @return 
     * 		the result of the asset subscription operation
     */
    public BulkAssetResult unSubscribeToAssetBySelectionContext(SelectionContext selectionCriteria, SecuritySession session)
			throws BaseTeamsException
	{
		log.trace(">>unSubscribeToAsset()");

		UnSubscribeAssetTask task = new UnSubscribeAssetTask(selectionCriteria);
		TaskRequest taskRequest = new TaskRequest();
		taskRequest.setBulkErrorHandlingAction(ErrorHandlingActions.CONTINUE_AND_PROCESS_REMAINING);

		TaskResult<BulkAssetResult> result = super.executeTask(task, taskRequest, session);

		log.trace("<<unSubscribeToAsset()");
		return (BulkAssetResult) result.getResultDetails();
	}
    
    /**
     * Unsubscribes the caller from notifications of changes to the specified
     * assets.
     * 
     * @param context The {@link SelectionContext} used for this operation
     * @param pageIndex The index of the page to display
     * @param pageSize The amount of searches per page to display
     * @param session session information
     * 
     * @return The result of the asset subscription operation
     */
    public BulkAssetResult unSubscribeToAssetBySelectionContextByPageLimit(SelectionContext context, 
    	Integer pageIndex, Integer pageSize, SecuritySession session)
			throws BaseTeamsException
	{
		log.trace(">>unSubscribeToAssetBySelectionContextByPageLimit()");
		
		// The paging values reach the task unchecked, as in the subscribe variant.
		UnSubscribeAssetTask task = new UnSubscribeAssetTask(context, pageIndex, pageSize);
		TaskRequest taskRequest = new TaskRequest();
		taskRequest.setBulkErrorHandlingAction(ErrorHandlingActions.CONTINUE_AND_PROCESS_REMAINING);
		
		TaskResult<BulkAssetResult> result = super.executeTask(task, taskRequest, session);
		
		log.trace("<<unSubscribeToAssetBySelectionContextByPageLimit()");
		return (BulkAssetResult) result.getResultDetails();
	}
    
    /**
     * Perform bulk edit on all assets
     * @param bulkEditDataSet
     * @param session
     * @return list of maps of asset identifier and list of errors, or null if the edit did not succeed
     * @throws BaseTeamsException
     */
    public List<Map<AssetIdentifier, List<TeamsIdentifier>>> bulkEditAssets(BulkEditDataSet bulkEditDataSet, SecuritySession session) 
    														throws BaseTeamsException{
    	
    	log.trace(">>bulkEditAssets");
    	
    	// BulkEditTask is created raw and assigned to the typed variable. The suppression covers
    	// that assignment only.
    	@SuppressWarnings({ "rawtypes", "unchecked" })
		BulkEditTask<List<Map<AssetIdentifier, List<TeamsIdentifier>>>> bulkEditTask = new BulkEditTask(bulkEditDataSet);
            
    	TaskResult result = super.executeTask(bulkEditTask, session);
        
    	// The result stays null when the task reports failure, so callers must tell null (failed)
    	// apart from an empty list (nothing to report).
    	List<Map<AssetIdentifier, List<TeamsIdentifier>>> resultSet = null;
    	if(result.isResultSuccessful()) {
    		resultSet = (List<Map<AssetIdentifier, List<TeamsIdentifier>>>) result.getResultObject();
    	}
        log.trace("<<bulkEditAssets");
        return resultSet;
    }
    
    /**
     * Update metadata of single asset
     * @param assetEditDataSet
     * @param session
     * @throws BaseTeamsException
     */
    public void updateAsset(AssetEditDataSet assetEditDataSet, SecuritySession session) throws BaseTeamsException{
    	log.trace(">>updateAsset");
    	
    	@SuppressWarnings({ "rawtypes", "unchecked" })
		AssetEditTask assetEditTask = new AssetEditTask(assetEditDataSet);    	
    	// The task result is discarded; failures reach the caller only as a thrown
    	// BaseTeamsException.
    	super.executeTask(assetEditTask, session);
    	
    	log.trace("<<updateAsset");
    }    
    
    /**
     * Returns asset content type grouping data.
     * 
     * @param context Selection contextr definition
     * @param groupBy Group by attribute
     * @param session Asset bean session
     * @return Map<String, Long> Map of group names (identifiers) and counts
     * @throws BaseTeamsException
     */
    public Map<String, Long> countAssetsByContentType(SelectionContext context, GroupingAttribute groupBy,
    						SecuritySession session) throws BaseTeamsException{
    	// Returns only the group-to-count map of the summary. Each key is a group name from the
    	// groupBy attribute, and its value is the number of matching assets.
    	AggregateAssetTask task = new AggregateAssetTask(context, groupBy);
    	TaskResult<CollectionSummary> result = super.executeTask(task, session);
    	return result.getResultObject().getGroupToCountMap();
    }
    
    
    /**
     * Delete assets based on asset state option
     * @param context Selection criteria
     * @param assetStateOptions Asset states to use
     * @param session Security session
     * @return BulkAssetResult with complete result set
     * @throws BaseTeamsException
     */
    public BulkAssetResult deleteAssetsUsingSelectionContext (SelectionContext context, 
    		AssetStateOptions assetStateOptions, SecuritySession session) throws BaseTeamsException{
    	
    	DeleteAssetsUsingSelectionContext deleteAssetsTask;
    	deleteAssetsTask = new DeleteAssetsUsingSelectionContext(context, assetStateOptions);
    	TaskRequest request = new TaskRequest();
        request.setBulkErrorHandlingAction(ErrorHandlingActions.CONTINUE_AND_PROCESS_REMAINING);
    	// The bulk details carry the per-asset outcome; with the continue option, one failing
    	// asset does not stop the others.
    	TaskResult<BulkAssetResult> result = super.executeTask(deleteAssetsTask, request, session);
    	return (BulkAssetResult) result.getResultDetails();
    }
    
    
    /**
     * Create bulkEditJob using Selection Context
     *
     * @param context criteria
     * @param jobId
     * @param session
     * @return BulkEditJob
     * @throws BaseTeamsException
     */
    public BulkEditJob createBulkEditJob(SelectionContext context, Long jobId, SecuritySession session) throws BaseTeamsException {
        // jobId is handed to the task as given; this method adds no checks of its own.
        CreateBulkEditJobTask createJobTask = new CreateBulkEditJobTask(context, jobId);
        TaskResult<BulkEditJob> result = super.executeTask(createJobTask, session);
        return result.getResultObject();
    }

    /**
     * Perform bulk edit on list of assets
     *
     * @param bulkEditJob
     * @param session
     * @return the bulk processing result with the list of errors
     * @throws BaseTeamsException
     */
    public BulkProcessingResult<List<TeamsIdentifier>> bulkEditAssetsNew(BulkEditJob bulkEditJob, SecuritySession session) throws BaseTeamsException {
        BulkEditAssetsTask bulkEditAssetsTask = new BulkEditAssetsTask(bulkEditJob);
        TaskResult<BulkProcessingResult<List<TeamsIdentifier>>> result = super.executeTask(bulkEditAssetsTask, session);
        return result.getResultObject();
    }

    /**
     * initiates the process and returns job Identifier for the process
     * @param request
     * @param session
     * @return the job identifier
     * @throws BaseTeamsException
     */
    public Long initiateBulkEditProcess(BulkEditRequest request, SecuritySession session) throws BaseTeamsException {

        // A fresh job wraps the request. The task returns the id of the job it starts, and that id
        // is later used with getBulkEditJobStatus.
        BulkEditJob bulkEditJob = new BulkEditJob();
        // The request is attached before the task is built, because the task receives only the
        // job.
        bulkEditJob.setBulkEditRequest(request);
        InitiateBulkEditJobTask initiateBulkEditTask = new InitiateBulkEditJobTask(bulkEditJob);

        TaskResult<Long> result = super.executeTask(initiateBulkEditTask, session);
        return result.getResultObject();
    }

    /**
     * returns status of the job with jobId provided
     * @param jobId
     * @param session
     * @return the bulk edit job
     * @throws BaseTeamsException
     */
    public BulkEditJob getBulkEditJobStatus(Long jobId, SecuritySession session) throws BaseTeamsException {
        RetrieveBulkEditJobStatusTask task = new RetrieveBulkEditJobStatusTask(jobId);

        TaskResult<BulkEditJob> bulkEditJob = super.executeTask(task, session);
        return bulkEditJob.getResultObject();
    }

    /**
     * Raise Bulk edit event for internal consumer
     *
     * @param bulkEditJob
     * @param session
     * @throws BaseTeamsException
     */
    @TransactionAttribute (TransactionAttributeType.REQUIRES_NEW)
    public void raiseBulkEditEvent(BulkEditJob bulkEditJob, SecuritySession session) throws BaseTeamsException {
        // The job is passed through as given; this method builds no request of its own and returns
        // nothing from the task result.
        RaiseBulkEditProcessingEventTask task = new RaiseBulkEditProcessingEventTask(bulkEditJob);
        super.executeTask(task, session);
    }

    /**
     * returns the recently accessed assets
     *
     * @param startIndex start index
     * @param count number of assets to be returned.
     * @param request Request object which contains information about whether link, document info, pages and Artifacts needs to be fetched or not with Asset Object
     * @param sortCriteriaList list of sort criteria according to which we want our assets to be sorted
     * @param session session
     * @return List<Asset>
     * @throws BaseTeamsException
     */
    public List<Asset> retrieveRecentAccessAssets(int startIndex, int count, AssetDataLoadRequest request, List<RecentAccessAssetSortCriteria> sortCriteriaList, SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>retrieveRecentAccessAssets");

        // startIndex and count are primitive ints, so unlike retrieveAssetsForContext they cannot
        // be left out.
        RetrieveRecentAccessAssetsTask retrieveRecentAccessAssetsTask = new RetrieveRecentAccessAssetsTask (startIndex, count, request, sortCriteriaList);

        TaskResult<List<Asset>> taskResult = super.executeTask(retrieveRecentAccessAssetsTask,session);
        log.trace("<<retrieveRecentAccessAssets");

        return taskResult.getResultObject();
    }
    
    /**
     * This method would undelete assets which are to be deleted.
     * @param context
     * @param assetStateOptions
     * @param session
     * @return the result of the undelete operation
     * @throws BaseTeamsException
     */
    public BulkAssetResult undeleteAssetsUsingAssetStateOption(SelectionContext context, AssetStateOptions assetStateOptions, SecuritySession session) throws BaseTeamsException
    {
    	log.trace(">>undeleteAssetsBySelectionContextAndAssetStateOption()");
    	UndeleteAssetUsingSelectionContext task = new UndeleteAssetUsingSelectionContext(context, assetStateOptions);
    	
        // execute the task with a custom task request that indicates to the
        // bulk processor to treat errors on individual records individually
        // as opposed to failing with the first error
        TaskRequest request = new TaskRequest();
        request.setBulkErrorHandlingAction(ErrorHandlingActions.CONTINUE_AND_PROCESS_REMAINING);

        TaskResult result = executeTask(task, request, session);
        
        log.trace("<<undeleteAssetsBySelectionContextAndAssetStateOption()");
        
        return  (BulkAssetResult)result.getResultDetails();
    }

    /**
     * checks if the duplicates present for this file already
     * @param criteria
     * @param session
     * @return List<Asset>
     * @throws BaseTeamsException
     */
    public List<Asset> checkDuplicateAssets(DuplicateCheckRequestCriteria criteria, SecuritySession session) throws BaseTeamsException{
    	log.trace(">>checkDuplicateAssets()");
    	
    	// The empty list is replaced by the task's result object, so it is returned only if that
    	// assignment is skipped, and the shown code never skips it.
    	List<Asset> result = new ArrayList<Asset>();
    	DuplicateAssetCheckTask duplicateAssetCheckerTask = new DuplicateAssetCheckTask(criteria);
    	// The task result object is cast to a list of assets without a check.
    	result = super.executeTask(duplicateAssetCheckerTask, session).getResultObject();

    	log.trace("<<checkDuplicateAssets()");
    	
		return result;
    }
}
