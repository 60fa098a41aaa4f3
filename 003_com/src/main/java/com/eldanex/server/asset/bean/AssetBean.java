package com.eldanex.server.asset.bean;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetConstants;
import com.eldanex.asset.AssetEditDataSet;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.AssetList;
import com.eldanex.asset.AssetStateOptions;
import com.eldanex.asset.AssetUnlockCriteria;
import com.eldanex.asset.BulkAssetResult;
import com.eldanex.asset.BulkEditDataSet;
import com.eldanex.asset.BulkEditJob;
import com.eldanex.asset.BulkEditRequest;
import com.eldanex.asset.interfaces.AssetService;
import com.eldanex.asset.interfaces.AssetServiceLocal;
import com.eldanex.asset.selection.SelectionContext;
import com.eldanex.asset.services.AssetDataLoadRequest;
import com.eldanex.asset.services.RetrieveAssetsCriteria;
import com.eldanex.bpm.InstantiateProcessResult;
import com.eldanex.bpm.ProcessInstanceId;
import com.eldanex.bpm.context.BulkEditJobProcessContext;
import com.eldanex.bpm.context.ProcessContextFactory;
import com.eldanex.common.CollectionSummary;
import com.eldanex.common.bulk.BulkProcessingConstants;
import com.eldanex.common.bulk.BulkProcessingResult;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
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
import com.eldanex.server.asset.task.IsAssetSelectiveDeletedTask;
import com.eldanex.server.asset.task.LockAssetContentTask;
import com.eldanex.server.asset.task.LockAssetsTask;
import com.eldanex.server.asset.task.PurgeAssetsTask;
import com.eldanex.server.asset.task.RaiseBulkEditProcessingEventTask;
import com.eldanex.server.asset.task.RenameAssetTask;
import com.eldanex.server.asset.task.RetrieveAssetHistoryTask;
import com.eldanex.server.asset.task.RetrieveAssetIdsFromResultSetTask;
import com.eldanex.server.asset.task.RetrieveAssetPositionsByIdTask;
import com.eldanex.server.asset.task.RetrieveAssetVersionsTask;
import com.eldanex.server.asset.task.RetrieveAssetsAndDataFromCriteriaTask;
import com.eldanex.server.asset.task.RetrieveAssetsByMD5Task;
import com.eldanex.server.asset.task.RetrieveBulkEditJobStatusTask;
import com.eldanex.server.asset.task.SendAssetCheckOutEventTask;
import com.eldanex.server.asset.task.SubscribeAssetTask;
import com.eldanex.server.asset.task.UnDeleteAssetVersionsTask;
import com.eldanex.server.asset.task.UnSubscribeAssetTask;
import com.eldanex.server.asset.task.UndeleteAssetsTask;
import com.eldanex.server.asset.task.UnlockAssetContentTask;
import com.eldanex.server.asset.task.UnlockAssetsTask;
import com.eldanex.server.bpm.task.InitiateBulkEditProcessTask;
import com.eldanex.server.common.bean.TeamsSessionBean;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;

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

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.ejb3.annotation.Clustered;

/**
 * Session bean through which all asset related calls are serviced. <br>
 * <br>
 * The <code>AssetBean</code> is responsible for implementations of interface methods defined in  
 * {@link AssetService},{@link AssetServiceLocal} interfaces. 
 * <br/>
 * @see AssetServiceLocal
 * @see AssetService
 * 
 */
@Stateless
@Local(AssetServiceLocal.class)
@Remote(AssetService.class)
@Resources({
    // The data source, JMS connection factory and event destination are bound under these names
    // for the tasks this bean runs; a task that looks one up by its name breaks if a name is
    // changed here alone.
    @Resource (type=javax.sql.DataSource.class, name="jdbc/teamsdb", mappedName="java:/jdbc/teamsdb"),
    @Resource (type=javax.jms.ConnectionFactory.class, name="jms/eldanex/XAConnectionFactory", mappedName="java:/JmsXA"),
    @Resource (type=javax.jms.Destination.class, name="jms/eldanex/EventDest", mappedName="TEAMS/events")
})
@Clustered
public class AssetBean extends TeamsSessionBean {

	// Only method entry and exit are logged here, at trace level for most calls and at debug level
	// for the selection-context variants, so raising the level of this logger is what exposes
	// those markers.
	private final static Log log = LogFactory.getLog(AssetBean.class);

	/**
	 * 
	 * @param resultSetId
	 *            - Identifier of the result set on which operation needs to be
	 *            performed.
	 * @param startPos
	 *            - Start position of the range of assets in the result set.
	 * @param endPos
	 * 	           - End position of the range of assets in the result set.
	 * @return    An array of <code>AssetIdentifier</code> for all assets in the
	 *            result set within the given range specified by the start and
	 *            end positions.
	 * @throws BaseTeamsException
	 */
	public AssetIdentifier[] retrieveAssetIdsFromResultSet(int resultSetId,
			int startPos, int endPos, SecuritySession session)
			throws BaseTeamsException {
		log.trace(">>retrieveAssetIdsFromResultSet()");
		// The range form of the task is used here. The positions form is used by
		// retrieveAssetIdsFromResultSetForPositions.
		RetrieveAssetIdsFromResultSetTask task = new RetrieveAssetIdsFromResultSetTask(
				resultSetId, startPos, endPos);
		// A read-only request is used because this only reads ids from an existing result set.
		TaskResult result = executeTask(task,
				super.buildReadOnlyTaskRequest(), session);
		log.trace("<<retrieveAssetIdsFromResultSet()");
		// The ids come from the result object, not from the bulk result details.
		return (AssetIdentifier[]) result.getResultObject();
	}
	
	/**
	 * Given the asset id's it returns the positions of the assets 
	 * in the given result set. 
	 * @param resultSetId
	 * @param assetIdList
	 * @param session
	 * @return - The asset positional information for each asset id in the assetIdList. 
	 *           The positions are specified as a list of integer values. 
	 *           If the given asset id does not exist in the result set  
	 *           then the the corresponding position value is set to -1 in the result list.
	 * @throws BaseTeamsException
	 */
    public List<Integer> retrieveAssetPositionsById(
            int resultSetId,
            List<AssetIdentifier> assetIdList,
            SecuritySession session) throws BaseTeamsException {
        log.trace(">>retrieveAssetPositionsById()");
        RetrieveAssetPositionsByIdTask task = 
            new RetrieveAssetPositionsByIdTask(resultSetId, 
                    assetIdList);
        // A read-only request is used. The javadoc says that an id not found in the result set
        // maps to -1.
        TaskResult<List<Integer>> result = 
            executeTask(task, super.buildReadOnlyTaskRequest(), session);
        log.trace("<<retrieveAssetPositionsById()");
        return result.getResultObject();
    }
	
	/**
	 * 
	 * @param resultSetId
	 *            - Identifier of result set on which the operation needs to be performed.
	 * @param positions
	 *            - Positions of the assets in the result set.
	 * @return    An array of <code>AssetIdentifier</code> for the 
	 * 			  assets at given positions the result set. 
	 * @throws BaseTeamsException
	 */
	public AssetIdentifier[] retrieveAssetIdsFromResultSetForPositions(
			int resultSetId, int[] positions, SecuritySession session)
			throws BaseTeamsException {
		log.trace(">>retrieveAssetIdsFromResultSet()");
		// The same task class as the range lookup is used, built from explicit positions instead
		// of a start and end. The trace messages reuse the range method's name.
		RetrieveAssetIdsFromResultSetTask task = new RetrieveAssetIdsFromResultSetTask(
				resultSetId, positions);
		TaskResult result = executeTask(task,
				super.buildReadOnlyTaskRequest(), session);
		log.trace("<<retrieveAssetIdsFromResultSet()");
		return (AssetIdentifier[]) result.getResultObject();
	}

	/**
	 * 
	 * @param assetIds  
	 * 			 - Identifiers of assets that need to be locked.
     * @param session
	 * @return  The <code>BulkAssetResult</code> object which lists the asset identifiers of the 
     *          successful and failed assets.
	 * @throws BaseTeamsException
	 */
	public BulkAssetResult lockAssets(AssetIdentifier[] assetIds,
			SecuritySession session) throws BaseTeamsException {
		// The assets are locked one by one, and failures are collected in the returned bulk
		// result.
		log.trace(">>lockAssets()");
		LockAssetsTask task = new LockAssetsTask(assetIds);
		// The request sets continue-and-process-remaining, so one failed asset does not stop the
		// others.
		TaskRequest request = new TaskRequest();
		request.setBulkErrorHandlingAction(BulkProcessingConstants.ErrorHandlingActions.CONTINUE_AND_PROCESS_REMAINING);
		TaskResult result = executeTask(task, request, session);
		log.trace("<<lockAssets()");
		// The bulk outcome is read from the result details, not from the result object.
		return (BulkAssetResult) result.getResultDetails();
	}

	/**
	 * Lock the assets specified by the selection context. <br/><br/> If
     * <code>lockAllVersions</code> flag is true then explode the supplied asset id list (which
	 * can include multiple leaf asset versions and multiple families) to 
     * lock down all versions of all families in all the versions hierarchy.
	 * 
	 * @param selectionContext - 
	 * 					Selection Context object.
	 * @param lockAllVersions - 
	 * 					Flag indicating whether all or only selected asset versions should be locked.					
     * @param session
	 * @return 
	 * 			The BulkResult object.
	 * 			
	 * @throws BaseTeamsException
	 */
	public BulkAssetResult lockAssetsBasedOnSelectionContext(
			SelectionContext selectionContext,
			boolean lockAllVersions, 
			SecuritySession session) throws BaseTeamsException {

		log.debug(">>lockAssetsBasedOnSelectionContext()");

		LockAssetsTask task = null;
		// With lockAllVersions set, the selection is first expanded to every version id by a
		// read-only task. The lock is then applied to that explicit id array rather than to the
		// selection context.
		if (lockAllVersions) {

			RetrieveAssetVersionsTask versionsTask = new RetrieveAssetVersionsTask(
					selectionContext);
			// The expansion runs under a read-only request. Only the lock task that follows runs
			// with the continue-and-process-remaining setting.
			TaskResult<List<AssetIdentifier>> versionsResult = executeTask(
					versionsTask, super.buildReadOnlyTaskRequest(), session);

			List<AssetIdentifier> assetIdList = versionsResult
					.getResultObject();

			// If the expansion returns an empty list, a lock task is still run, with a zero-length
			// array.
			task = new LockAssetsTask(assetIdList
					.toArray(new AssetIdentifier[assetIdList.size()]));
		} else {
			// Without lockAllVersions, the selection context itself defines which assets are
			// locked.
			task = new LockAssetsTask(selectionContext);
		}

		// Lock failures on single assets are collected in the result details instead of aborting
		// the call.
		TaskRequest request = new TaskRequest();
		request.setBulkErrorHandlingAction(BulkProcessingConstants.ErrorHandlingActions.CONTINUE_AND_PROCESS_REMAINING);
		TaskResult result = executeTask(task, request, session);

		log.debug("<<lockAssetsBasedOnSelectionContext()");

		return (BulkAssetResult) result.getResultDetails();
	}	
	
	/**
	 * This method first assigns a lock on the assets identified by 
	 * <code>assetIds</code>, then executes 
	 * any server side handler for the "Asset Checkout" of appropriate asset type.
     * The search index is updated to reflect the lock details.<br>
	 * The <code>AssetEventContext</code> provided to these handlers 
	 * includes the list of "successfully" locked assets as the checked out assets.
	 * This context can be used to override the default behavior of an asset checkout. 
	 * <br/>
	 * Exceptions are thrown by an extension handler or during processing to send an asset
	 *  contentCheckOut event to the clients are ignored. The code continues execution 
	 * even if the exception of the above kind occurs. 
	 * Rest of the assets continue to checkout even if an exception occurs while 
	 * checking-out one of the assets from the list.
	 * 
	 * @see com.eldanex.asset.events.handlers.AssetCheckOutHandler
	 * 
	 * @param assetIds
	 *            - List of assets to checkout.
	 * @param session
	 * @return A <code>BulkAssetResult</code> object which lists the
	 *         asset identifiers of successful and failed assets.
	 * 
	 * @throws BaseTeamsException
	 */
	public BulkAssetResult checkoutAssets(
			List<AssetIdentifier> assetIds, SecuritySession session)
			throws BaseTeamsException {
		
		log.trace(">>checkoutAssets()");

		// Lock the assets.
		LockAssetContentTask task = new LockAssetContentTask(assetIds);

		// Each asset is locked on its own. A failure on one is recorded in the result details, and
		// the remaining assets are still processed instead of the whole call stopping.
		TaskRequest request = new TaskRequest();
		request.setBulkErrorHandlingAction(BulkProcessingConstants.ErrorHandlingActions.CONTINUE_AND_PROCESS_REMAINING);
		TaskResult result = executeTask(task, request, session);
		
		
		// Only assets whose lock succeeded are passed on to the checkout event, so a failed lock
		// never produces a checkout event for that asset.
		List<AssetIdentifier>  succesfulAssetIds =
		    result.getResultDetails().getSuccessfulObjects();
		// The event task is run directly through execute rather than through executeTask, so it
		// goes outside the bean's usual task execution path. Its outcome is not checked, and the
		// lock result is returned either way.
		SendAssetCheckOutEventTask eventTask = 
		    new SendAssetCheckOutEventTask(succesfulAssetIds.toArray(new AssetIdentifier[0]));
		    
		TaskRequest eventTaskRequest = new TaskRequest();
		// The request is a fresh default one, with no bulk error-handling action set on it.
		eventTask.execute(eventTaskRequest, session);


		log.trace("<<checkoutAssets()");
		return (BulkAssetResult) result.getResultDetails();
	}

   /**
    * This method first assigns a lock on the assets identified by 
    * <code>selectionContext</code>, then executes 
    * any server side handler for the "Asset Checkout" of appropriate asset type.
     * The search index is updated to reflect the lock details.<br>
    * The <code>AssetEventContext</code> provided to these handlers 
    * includes the list of "successfully" locked assets as the checked out assets.
    * This context can be used to override the default behavior of an asset checkout. 
    * <br/>
    * Exceptions are thrown by an extension handler or during processing to send an asset
    *  contentCheckOut event to the clients are ignored. The code continues execution 
    * even if the exception of the above kind occurs. 
    * Rest of the assets continue to checkout even if an exception occurs while 
    * checking-out one of the assets from the list.
    * 
    * @see com.eldanex.asset.events.handlers.AssetCheckOutHandler
    * 
    * @param selectionContext
    *            - Selection context used for identifying assets to checkout.
    * @param session
    * @return A <code>BulkAssetResult</code> object which identifies the 
    *         AssetIds of successful and failed assets.
    * 
    * @throws BaseTeamsException
    */
	public BulkAssetResult checkoutAssetsBasedOnSelectionContext(
			SelectionContext selectionContext, SecuritySession session)
			throws BaseTeamsException {
		
		log.debug(">>checkoutAssetsBasedOnSelectionContext()");

		// Lock the assets.
		LockAssetContentTask task = new LockAssetContentTask(
			selectionContext);

		TaskRequest request = new TaskRequest();
		request.setBulkErrorHandlingAction(BulkProcessingConstants.ErrorHandlingActions.CONTINUE_AND_PROCESS_REMAINING);
		TaskResult result = executeTask(task, request, session);
	
        // As in checkoutAssets, only the ids whose lock succeeded get the checkout event, and the
        // event's outcome does not change the returned result.
        List<AssetIdentifier>  succesfulAssetIds =
            result.getResultDetails().getSuccessfulObjects();
        // An empty success list still builds the task, with a zero-length array.
        SendAssetCheckOutEventTask eventTask = 
            new SendAssetCheckOutEventTask(succesfulAssetIds
                    .toArray(new AssetIdentifier[0]));
            
        // The event task is executed directly with a default request, not through executeTask.
        TaskRequest eventTaskRequest = new TaskRequest();
        eventTask.execute(eventTaskRequest, session);		

		log.debug("<<checkoutAssetsBasedOnSelectionContext()");
		return (BulkAssetResult) result.getResultDetails();
	}
	
	/**
	 * Removes the lock on the assets identified by <code>assetIds</code>.
	 * 
	 * @param assetIds
	 *            - Asset identifiers of assets that needs to be unlocked.
	 * @param session
	 * @return A <code>BulkAssetResult</code> object which identifies the
	 *         asset identifiers of successful and failed assets.
	 * @throws BaseTeamsException
	 */
	public BulkAssetResult cancelCheckoutOfAssets(List<AssetIdentifier> assetIds,
			SecuritySession session) throws BaseTeamsException {
			
		// The content lock on each listed asset is removed one by one, and per-asset failures are
		// collected.
		log.trace(">>cancelCheckoutOfAssets()");

		UnlockAssetContentTask task = new UnlockAssetContentTask(assetIds);

		TaskRequest request = new TaskRequest();
		request.setBulkErrorHandlingAction(BulkProcessingConstants.ErrorHandlingActions.CONTINUE_AND_PROCESS_REMAINING);
		TaskResult result = executeTask(task, request, session);
		
		log.trace("<<cancelCheckoutOfAssets()");
		return (BulkAssetResult) result.getResultDetails();
	}
	
	/**
	 * Removes the lock on the assets identified by <code>selectionContext</code>.
	 * 
	 * @param selectionContext
	 *            - Selection context used for identifying assets to unlock.
	 * @param session
	 * @return A <code>BulkAssetResult</code> object which identifies the 
	 *         AssetIds of successful and failed assets.
	 * @throws BaseTeamsException
	 */
	public BulkAssetResult cancelCheckoutOfAssetsBasedOnSelectionContext(SelectionContext selectionContext,
			SecuritySession session) throws BaseTeamsException {
			
		log.debug(">>cancelCheckoutOfAssetsBasedOnSelectionContext()");

		// The selection context defines which assets have their content lock removed.
		UnlockAssetContentTask task = new UnlockAssetContentTask(selectionContext);
		
		TaskRequest request = new TaskRequest();
		request.setBulkErrorHandlingAction(BulkProcessingConstants.ErrorHandlingActions.CONTINUE_AND_PROCESS_REMAINING);
		TaskResult result = executeTask(task, request, session);
		
		log.debug("<<cancelCheckoutOfAssetsBasedOnSelectionContext()");
		return (BulkAssetResult) result.getResultDetails();
	}	
	
	/**
	 * Removes the lock on the assets identified by <code>assetIds</code>.
	 * 
	 * @param assetIds
	 *            - Identifiers of assets to unlocked.
	 * @param session
	 * @return A <code>BulkAssetResult</code> object which identifies the 
	 * 		   AssetIds of successful and failed assets.
	 * 
	 * @throws BaseTeamsException
	 */
	public BulkAssetResult unlockAssets(AssetIdentifier[] assetIds,
			SecuritySession session) throws BaseTeamsException {
		
		log.trace(">>unlockAssets()");
		
		// This undoes lockAssets for the given ids, and per-asset failures are collected.
		UnlockAssetsTask task = new UnlockAssetsTask(assetIds);

		TaskRequest request = new TaskRequest();
		request.setBulkErrorHandlingAction(BulkProcessingConstants.ErrorHandlingActions.CONTINUE_AND_PROCESS_REMAINING);
		TaskResult result = executeTask(task, request, session);
		
		log.trace("<<unlockAssets()");
		return (BulkAssetResult) result.getResultDetails();
	}	
	
	/**
	 * Unlock the assets specified by the selection context. <br/>
	 * 
	 * @param selectionContext
	 *            - Selection Context object.
	 * @param session
	 * @return The BulkResult object.
	 * 			 
	 * @throws BaseTeamsException
	 */
	public BulkAssetResult unlockAssetsBasedOnSelectionContext(SelectionContext selectionContext,
			SecuritySession session) throws BaseTeamsException {

		log.debug(">>unlockAssetsBasedOnSelectionContext()");
				
		// The selection context defines which assets are unlocked.
		UnlockAssetsTask task = new UnlockAssetsTask(selectionContext);
		
		TaskRequest request = new TaskRequest();
		request.setBulkErrorHandlingAction(BulkProcessingConstants.ErrorHandlingActions.CONTINUE_AND_PROCESS_REMAINING);
		TaskResult result = executeTask(task, request, session);
		
		log.debug("<<unlockAssetsBasedOnSelectionContext()");
		
		return (BulkAssetResult) result.getResultDetails();
	}	

	/**
	 * Unlock the assets specified by the given unlock criteria. <br/>
	 * 
	 * @param assetUnlockCriteria - AssetUnlockCriteria object specifying target assets for unlock.
	 * 
	 * @param session - client security session.
	 * 
	 * @return The BulkAssetResult object.
	 * 			 
	 * @throws BaseTeamsException
	 */
    public BulkAssetResult unlockAssetsBasedOnCriteria(AssetUnlockCriteria assetUnlockCriteria,
            SecuritySession session) throws BaseTeamsException {

        log.debug(">>unlockAssetsBasedOnCriteria()");

        // The unlock criteria select the target assets. The request continues past per-asset
        // failures.
        UnlockAssetsTask task = new UnlockAssetsTask(assetUnlockCriteria);

        TaskRequest request = new TaskRequest();
        request.setBulkErrorHandlingAction(BulkProcessingConstants.ErrorHandlingActions.CONTINUE_AND_PROCESS_REMAINING);
        TaskResult result = executeTask(task, request, session);

        log.debug("<<unlockAssetsBasedOnCriteria()");

        return (BulkAssetResult) result.getResultDetails();
    }	
	
	/**
	 * This method will create a list of all targetted assets
	 * and return its resultset id.
	 * @param session
	 * @return TeamsNumberIdentifier for the result set.
	 * @throws BaseTeamsException
	 */
    public TeamsNumberIdentifier createAssetIdResultSet(
            AssetIdentifier[] assetIds,
            SecuritySession session) throws BaseTeamsException {
        log.trace(">>createAssetIdResultSet()");
        // No bulk error-handling action is set, so the default request from executeTask applies.
        CreateAssetIdResultSetTask task = new CreateAssetIdResultSetTask(
                assetIds);
        
        TaskResult result = super.executeTask(task, session);
        // An unsuccessful result raises an exception instead of returning a possibly missing
        // identifier.
        if (result.isResultSuccessful() == false) {
            throw new BaseTeamsException("message.error.default", "Unable to create asset id result set.");
        }
        log.trace("<<createAssetIdResultSet()");
        
		return (TeamsNumberIdentifier) result.getResultObject();
    }	
    
    
    /**
     * This method will retrieve the history of supplied asset id.
     * 
     * @param assetId           - for which the history will be returned
     * @param createResultSet   - if true then the history will be returned as
     *                            asset id list.
     * @param sortAscendingByVersion - if true then result set will be sorted ascending by version.    
     * @param session
     * @return Containing the asset id of the return history.
     * @throws BaseTeamsException
     */
    public BulkAssetResult retrieveAssetHistory(AssetIdentifier assetId,
            boolean createResultSet,
            boolean sortAscendingByVersion,
            SecuritySession session) throws BaseTeamsException {
        log.trace(">>retrieveAssetHistory()");
        // The history is read from the result object. An unsuccessful result raises an exception
        // instead.
        RetrieveAssetHistoryTask task = new RetrieveAssetHistoryTask(
                assetId,
                createResultSet,
                sortAscendingByVersion);
        
        TaskResult result = super.executeTask(task, session);
        if (result.isResultSuccessful() == false) {
            throw new BaseTeamsException("message.error.default", "Unable to retrieve asset history.");
        }
        log.trace("<<retrieveAssetHistory()");
        
		return (BulkAssetResult) result.getResultObject();
    }    
    
    /**
     * Retrieve a list of assets based on the <code>RetrieveAssetsCriteria</code>.
     * The asset data specified in the <code>AssetDataLoadRequest</code>
     *  includes any meta data, relationships etc.
     *  All asset related data is loaded via separate SQL queries to maintain
     *  0(n) complexity, where n is the number of assets to be loaded.
     * @param criteria  - The retrieval criteria to retrieve the assets.
     * @param retrievalRequest 
     * @param session
     * @return The fully loaded and populated array of assets specified by the retrieval criteria.
     * 
     * @throws BaseTeamsException
     */
    public Asset[] retrieveAssets(RetrieveAssetsCriteria criteria, 
    		AssetDataLoadRequest retrievalRequest,
    		SecuritySession session) throws BaseTeamsException {
    	log.trace(">>retrieveAssets()");
        RetrieveAssetsAndDataFromCriteriaTask task =
        	new RetrieveAssetsAndDataFromCriteriaTask(criteria, retrievalRequest);
        
        // Continue-and-process-remaining is set here too, yet any unsuccessful result still makes
        // the call throw rather than return partial assets.
        TaskRequest request = new TaskRequest();
        request.setBulkErrorHandlingAction(BulkProcessingConstants.ErrorHandlingActions.CONTINUE_AND_PROCESS_REMAINING);
        TaskResult result = super.executeTask(task, request, session);
        
        // The bulk failures are not returned to the caller; they surface only as the generic
        // exception.
        if (result.isResultSuccessful() == false) {
            throw new BaseTeamsException("message.error.default", "Unable to retrieve assets");
        }
        log.trace("<<retrieveAssets()");
        
        return (Asset[]) result.getResultObject();
    }   
    
    
    /**
     * Retrieve a list of assets based on the <code>SelectionContext</code>.
     * The asset data specified in the <code>AssetDataLoadRequest</code>
     *  includes any meta data, relationships etc.
     * @param context
     * @param retrievalRequest 
     * @param startIndex
     * @param count
     * @param groupBy
     * @param session
     * @return The list of assets specified by the selection context.
     * @throws BaseTeamsException
     */
    public AssetList retrieveAssetsForContext(SelectionContext context, 
            AssetDataLoadRequest retrievalRequest, Long startIndex, Long count,
            AssetConstants.GroupingAttribute groupBy,
            SecuritySession session) throws BaseTeamsException {
        
        // The trace marker reads retrieveAssets even though this is the context form. No exit
        // marker is logged here.
        log.trace(">>retrieveAssets()");
        // Grouping, paging start and count are passed in as given, and null values go to the task
        // unchanged.
        RetrieveAssetsForContextTask task =
            new RetrieveAssetsForContextTask(context, groupBy, startIndex, count, retrievalRequest);
        
        // The result object is returned without a success check, unlike retrieveAssets.
        TaskResult<AssetList> taskResult = super.executeTask(task, session);        
        return taskResult.getResultObject();
    }       

    /**
     * This method will rename an existing asset.
     * 
     * @param assetId       - asset to rename
     * @param newName       - new name
     * @param session
     * @throws BaseTeamsException
     */
    public void renameAsset(AssetIdentifier assetId, String newName,
        SecuritySession session) throws BaseTeamsException {
        log.trace(">>renameAsset()");
        // No result is checked or returned here. Failures reach the caller only as exceptions from
        // the task execution.
        RenameAssetTask task = new RenameAssetTask(assetId, newName);        
        executeTask(task, session);
        log.trace("<<renameAsset()");
    }    

    
    /**
     * Load a fully populated set of assets based on the MD5 values provided.
     * @param md5Values - The current MD5 values of the assets to be loaded.
     * @param dataRequest - Specifies which data to be loaded for the assets.
     * @param session     - The security session of the client.
     * @return An array of fully loaded assets which have the MD5 values as provided.
     * @throws BaseTeamsException
     */
    public Asset[] retrieveAssetsByMD5(String[] md5Values, 
            AssetDataLoadRequest dataRequest, 
            SecuritySession session) throws BaseTeamsException {
        
        log.trace(">>retrieveAssetsByMD5()");
        // set up the task.
        RetrieveAssetsByMD5Task task = new RetrieveAssetsByMD5Task(md5Values, dataRequest);

        // execute the task.
        TaskResult result = executeTask(task, super.buildReadOnlyTaskRequest(), session);
                
        // An unsuccessful lookup raises an exception instead of returning null or an empty array.
        if (result.isResultSuccessful() == true) {
            log.trace("<<retrieveAssetsByMD5()");
            
            return (Asset[]) result.getResultObject();
        } else {
            throw new BaseTeamsException("ComponentMsg131126",
            		"An error occurred loading assets");
        }     

        
    }    
    
    /**
     * Soft delete the specified assets.
     * The search index is marked to reflect this deletion.
     * Assets can be recovered by un-deleting them.
     * 
     * @param assetIdList
     *            - List of asset identifiers of the assets to delete.
     * @param session
     * @return
     * 		   - BulkAssetResult - identifiers of failed and successful assets.
     * @throws BaseTeamsException
     */
    public BulkAssetResult deleteAssets(List<AssetIdentifier> assetIdList, SecuritySession session)
               throws BaseTeamsException {
    	
    	log.trace(">>deleteAssets()");
        
    	// This is a soft delete, which undeleteAssets can reverse. Per-asset failures are
    	// collected, and processing continues.
    	DeleteAssetsTask task = new DeleteAssetsTask(assetIdList);
		TaskRequest request = new TaskRequest();
		request.setBulkErrorHandlingAction(BulkProcessingConstants.ErrorHandlingActions.CONTINUE_AND_PROCESS_REMAINING);
		TaskResult result = executeTask(task, request, session);
		
		log.trace("<<deleteAssets()");
		
		return (BulkAssetResult) result.getResultDetails();
    }   
    
    /**
     * Undelete the specified assets.
     * The search index is marked to reflect this deletion.
     * 
     * @param assetIdList
     *            - List of asset identifiers of the assets to undelete.
     * @param session
     * @return
     *            - BulkAssetResult - identifiers of failed and successful assets.
     *            
     * @throws BaseTeamsException
     */
    public BulkAssetResult undeleteAssets(List<AssetIdentifier> assetIdList, SecuritySession session)
               throws BaseTeamsException {
    	
    	log.trace(">>undeleteAssets()");
        
    	// This reverses deleteAssets for each listed id, and failures are collected in the result
    	// details.
    	UndeleteAssetsTask task = new UndeleteAssetsTask(assetIdList);
        TaskRequest request = new TaskRequest();
        request.setBulkErrorHandlingAction(BulkProcessingConstants.ErrorHandlingActions.CONTINUE_AND_PROCESS_REMAINING);
        TaskResult result = executeTask(task, request, session);
        
        log.trace("<<undeleteAssets()");
        
        return (BulkAssetResult) result.getResultDetails();
    }	
    
    /**
     * Undelete assets based on selection context.
     * 
     * @param context - The selection context
     * @param session
     * @return BulkAssetResult - identifiers of failed and successful assets.
     *             
     * @throws BaseTeamsException
     */
    public BulkAssetResult undeleteAssetsBySelectionContext(SelectionContext context, SecuritySession session)
               throws BaseTeamsException {
        
        log.trace(">>undeleteAssets()");
        
        // The context form of the undelete uses the same task class, built from a selection
        // context.
        UndeleteAssetsTask task = new UndeleteAssetsTask(context);
        TaskRequest request = new TaskRequest();
        request.setBulkErrorHandlingAction(BulkProcessingConstants.ErrorHandlingActions.CONTINUE_AND_PROCESS_REMAINING);
        TaskResult result = executeTask(task, request, session);
        
        log.trace("<<undeleteAssets()");
        
        return (BulkAssetResult) result.getResultDetails();
    }   
    
    /**
     * Permanently delete the specified assets.
     * The search index is marked to reflect this deletion.
     * Assets cannot be recovered after this action.
     * 
     * @param assetIdList
     *            - List of asset identifiers of the assets to purge.
     * @param session
     * @return
     *            - BulkAssetResult - identifiers of failed and successful assets.
     *            
     * @throws BaseTeamsException
     */
    public BulkAssetResult purgeAssets(List<AssetIdentifier> assetIdList, SecuritySession session)
               throws BaseTeamsException {
    	
    	log.trace(">>purgeAssets()");
        
    	// This deletes permanently, as the javadoc says. Per-asset failures do not stop the rest
    	// of the list.
    	PurgeAssetsTask task = new PurgeAssetsTask(assetIdList);	
		TaskRequest request = new TaskRequest();
        request.setBulkErrorHandlingAction(BulkProcessingConstants.ErrorHandlingActions.CONTINUE_AND_PROCESS_REMAINING);
        TaskResult result = executeTask(task, request, session);
        
        log.trace("<<purgeAssets()");
        
        return (BulkAssetResult) result.getResultDetails();
    } 
	
	/**
	 * 
	 * Send the CheckOut event for the assets to Client.
	 * 
	 * @param asset - The assets for which checkOut event needs to be send.
	 * @throws BaseTeamsException
	 */
    public void sendAssetCheckOutEvent(Asset[] asset, SecuritySession session)
           throws BaseTeamsException {
    	
    	log.trace(">>sendAssetCheckOutEvent()");
        
        // The event task is run directly with a default request, not through executeTask, and
        // nothing is returned.
        SendAssetCheckOutEventTask task = new SendAssetCheckOutEventTask(asset);
        TaskRequest request = new TaskRequest();
        task.execute(request,session);
        
        log.trace("<<sendAssetCheckOutEvent()");
        
              
    }       
    
    /**
     * Delete the (binary) contents of the specified assets, and leave the Catalog
     * entry of all the assets as it is. Each asset (or leaf version of asset) will have 
     * a version history with one entry for each deleted leaf version.
     * 
     * The system managed field ASSET_CURRENT_VERSION_STATUS will be set to 
     * DELETED for the matching assets in the Search Index
     * 
     * @param assetIdList - List of AssetIdentifier of the assets to delete           
     * @param session
     * @return BulkAssetResult - list of identifiers of failed and successful assets.
     * @throws BaseTeamsException
     */
    public BulkAssetResult contentDeleteAssets(List<AssetIdentifier> assetIdList, SecuritySession session)
               throws BaseTeamsException {
    	
    	log.trace(">>contentDeleteAssets()");
        
    	// The "SEL_DEL" mode makes the same delete task used by deleteAssets remove content only,
    	// while the catalog entries stay in place.
    	DeleteAssetsTask task = new DeleteAssetsTask(assetIdList,"SEL_DEL");
		TaskRequest request = new TaskRequest();
		request.setBulkErrorHandlingAction(BulkProcessingConstants.ErrorHandlingActions.CONTINUE_AND_PROCESS_REMAINING);
		TaskResult result = executeTask(task, request, session);
		
		log.trace("<<contentDeleteAssets()");
		
		return (BulkAssetResult) result.getResultDetails();
    }

    
    /**
     * Delete the asset versions specified from the repository.
     * Asset versions that can be deleted for selective delete asset support
     * 1. Highest version of any asset
     * 2. First/Last child asset of a parent
     * 
     * 
     * Each asset version will have a version history with one entry for each deleted leaf version.
     * The system managed field ASSET_CURRENT_VERSION_STATUS will be set to 
     * DELETED for the matching versions of each asset in the Search Index
     * Each asset version present in the repository will see its status updated to deleted.
     * 
     * @param assetIdList
     *            - List of asset identifiers of assets to delete.
     * @param session
     * @return
     *            - BulkAssetResult -  list of IDs of failed and successful assets.
     * @throws BaseTeamsException
     */
    public BulkAssetResult deleteAssetVersions(List<AssetIdentifier> assetIdList, SecuritySession session)
               throws BaseTeamsException {
    	
    	log.trace(">>deleteAssetVersions()");
        
    	// The javadoc limits which versions can be deleted. Versions the task rejects show up as
    	// failed ids in the result.
    	DeleteAssetVersionsTask task = new DeleteAssetVersionsTask(assetIdList);
		TaskRequest request = new TaskRequest();
		request.setBulkErrorHandlingAction(BulkProcessingConstants.ErrorHandlingActions.CONTINUE_AND_PROCESS_REMAINING);
		TaskResult result = executeTask(task, request, session);
		
		log.trace("<<deleteAssetVersions()");
		
		return (BulkAssetResult) result.getResultDetails();
    } 
    
    /**
     * Undelete the asset versions specified from the repository.
     * 
     * @param assetIdList
     *            - List of asset identifiers of assets to undelete.
     * @param session
     * @return
     *            - BulkAssetResult - identifiers of failed and successful assets.
     * @throws BaseTeamsException
     */
    public BulkAssetResult unDeleteAssetVersions(List<AssetIdentifier> assetIdList, SecuritySession session)
               throws BaseTeamsException {
    	
    	log.trace(">>unDeleteAssetVersions()");
        
    	// This reverses deleteAssetVersions for each listed id.
    	UnDeleteAssetVersionsTask task = new UnDeleteAssetVersionsTask(assetIdList);
		TaskRequest request = new TaskRequest();
		request.setBulkErrorHandlingAction(BulkProcessingConstants.ErrorHandlingActions.CONTINUE_AND_PROCESS_REMAINING);
		TaskResult result = executeTask(task, request, session);
		
		log.trace("<<unDeleteAssetVersions()");
		
		return (BulkAssetResult) result.getResultDetails();
    }
    
    /**
     * Undelete the asset versions specified by the <code>SelectionContext</code> param.
     * 
     * @param context - selection context
     * @param session
     * @return
     *            - BulkAssetResult - result.
     * @throws BaseTeamsException
     */
    public BulkAssetResult unDeleteAssetVersionsBySelectionContext(SelectionContext context, SecuritySession session)
               throws BaseTeamsException {
    	
    	log.trace(">>unDeleteAssetVersions()");
        
    	// The context form of the version undelete uses the same task class, built from a
    	// selection context.
    	UnDeleteAssetVersionsTask task = new UnDeleteAssetVersionsTask(context);
		TaskRequest request = new TaskRequest();
		request.setBulkErrorHandlingAction(BulkProcessingConstants.ErrorHandlingActions.CONTINUE_AND_PROCESS_REMAINING);
		TaskResult result = executeTask(task, request, session);
		
		log.trace("<<unDeleteAssetVersions()");
		
		return (BulkAssetResult) result.getResultDetails();
    }    
    
    /**
     * Delete the contents of asset versions specified from the repository.
     * Asset versions that can be deleted for selective delete asset support
     * 
     * The system managed field ASSET_CURRENT_VERSION_STATUS will be set to 
     * CONTENT_DELETED for the matching versions of each asset in the Search Index
     * Each asset version present in the repository will see its status updated to deleted.
     * @param assetIdList
     *            - List of specific versions of asset identifiers to delete.
     * @param session
     * @return
     *            - BulkAssetResult -  list of identifiers of failed and successful assets.
     * @throws BaseTeamsException
     */
    public BulkAssetResult contentDeleteAssetVersions(List<AssetIdentifier> assetIdList, SecuritySession session)
               throws BaseTeamsException {
    	
    	log.trace(">>contentDeleteAssetVersions()");
        
    	// Only the content of the listed versions is deleted, and per-version failures are
    	// collected.
    	ContentDeleteAssetVersionsTask task = new ContentDeleteAssetVersionsTask(assetIdList);
		TaskRequest request = new TaskRequest();
		request.setBulkErrorHandlingAction(BulkProcessingConstants.ErrorHandlingActions.CONTINUE_AND_PROCESS_REMAINING);
		TaskResult result = executeTask(task, request, session);
		
		log.trace("<<contentDeleteAssetVersions()");
		
		return (BulkAssetResult) result.getResultDetails();
    } 

    /**
     * Tells whether the given asset has been selectively deleted.
     */
    public Boolean isSelectiveDelete(AssetIdentifier assetID, SecuritySession session)throws BaseTeamsException{
		  log.trace(">>isSelectiveDelete()");
	        
		  // The answer is the task's result object, and it is returned without a success check.
		  IsAssetSelectiveDeletedTask task = new IsAssetSelectiveDeletedTask(assetID);
 		 TaskResult<Boolean> result = super.executeTask(task, session);
        log.trace("<<isSelectiveDelete()");     
        return result.getResultObject();
	 }

    /**
     * Subscribe the user session to the given asset.
     */
    public BulkAssetResult subscribeToAsset(AssetIdentifier assetId,
                                            SecuritySession session)
            throws BaseTeamsException {
        log.trace(">>subscribeToAsset()");
        // The single id is wrapped in a list because the subscribe task takes a list or a context.
        List<AssetIdentifier> assetIds = new ArrayList<AssetIdentifier>();
        assetIds.add(assetId);
        SubscribeAssetTask task = new SubscribeAssetTask(assetIds);
        // No bulk error-handling action is set for the single-asset form, unlike the context form.
        TaskResult<BulkAssetResult> result = super.executeTask(task, session);
        log.trace("<<subscribeToAsset()");
        return (BulkAssetResult) result.getResultDetails();
   }
    
    /**
     * Subscribe the user session to assets specified by selection context.
     */
    public BulkAssetResult subscribeToAssetBySelectionContext(SelectionContext context, SecuritySession session)
    throws BaseTeamsException {
        log.trace(">>subscribeToAsset()");
        SubscribeAssetTask task = new SubscribeAssetTask(context);
        // For a selection context, processing continues past per-asset subscribe failures.
        TaskRequest request = new TaskRequest();
        request.setBulkErrorHandlingAction(BulkProcessingConstants.ErrorHandlingActions.CONTINUE_AND_PROCESS_REMAINING);
        TaskResult<BulkAssetResult> result = super.executeTask(task, request, session);
        log.trace("<<subscribeToAsset()");
        
        return (BulkAssetResult) result.getResultDetails();
   }    
    
    /**
     * Unsubscribe the user session from the given asset.
     */
    public BulkAssetResult unSubscribeToAsset(AssetIdentifier assetId,
                                              SecuritySession session)
            throws BaseTeamsException {
        log.trace(">>unSubscribeToAsset()");
        // The single id is wrapped in a list for the unsubscribe task, which takes a list or a
        // context.
        List<AssetIdentifier> assetIds = new ArrayList<AssetIdentifier>();
        assetIds.add(assetId);
        UnSubscribeAssetTask task = new UnSubscribeAssetTask(assetIds);
        TaskResult<BulkAssetResult> result = super.executeTask(task, session);
        log.trace("<<unSubscribeToAsset()");
        return (BulkAssetResult) result.getResultDetails();
   }
    
   /**
    * Unsubscribe the user session to asset specified by selection context.
    * @param context
    * @param session
    * @return
    * @throws BaseTeamsException
    */
   public BulkAssetResult unSubscribeToAssetBySelectionContext(SelectionContext context, SecuritySession session)
   throws BaseTeamsException {
       log.trace(">>unSubscribeToAsset()");
       UnSubscribeAssetTask task = new UnSubscribeAssetTask(context);
       // For a selection context, processing continues past per-asset unsubscribe failures.
       TaskRequest request = new TaskRequest();
       request.setBulkErrorHandlingAction(BulkProcessingConstants.ErrorHandlingActions.CONTINUE_AND_PROCESS_REMAINING);
       TaskResult<BulkAssetResult> result = super.executeTask(task, request, session);
       log.trace("<<unSubscribeToAsset()");
       
       return (BulkAssetResult) result.getResultDetails();
   }       
    
	/**
	 * This call is used for processing the bulk edit request. The <code>BulkEditDataSet</code>
	 * specifies "which" assets have to be edited or delete and the "changes" to be done to the
	 * assets.
	 * 
	 * @param bulkEditDataSet
	 * @param session
	 * @return The status of the BulkEdit operation for each asset.
	 */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public List<Map<AssetIdentifier, List<TeamsIdentifier>>> bulkEditAssets(BulkEditDataSet bulkEditDataSet,
			SecuritySession session) throws BaseTeamsException {

		log.trace(">>bulkEditAssets");

		// This is the older bulk edit path. It runs in its own new transaction, because the method
		// is marked REQUIRES_NEW.
		BulkEditTask<List<Map<AssetIdentifier, List<TeamsIdentifier>>>> bulkEditTask = 
			new BulkEditTask<List<Map<AssetIdentifier, List<TeamsIdentifier>>>>(bulkEditDataSet);
		
		TaskResult result = super.executeTask(bulkEditTask, session);
		List<Map<AssetIdentifier, List<TeamsIdentifier>>> resultSet = null;

		// An unsuccessful result returns null instead of throwing, so callers have to check for
		// null.
		if (result.isResultSuccessful()) {
			resultSet = (List<Map<AssetIdentifier, List<TeamsIdentifier>>>) result
					.getResultObject();
		}
		
		log.trace("<<bulkEditAssets");
		
		return resultSet;
	}
	
    /**
     * This call is used for updating an existing asset metadata. The <code>AssetEditDataSet</code>
     * specifies details about the asset to be updated and the "changes" to be done to the
     * asset.
	 * 
	 * @param assetEditDataSet
	 * @param session
	 */
	public void updateAsset(AssetEditDataSet assetEditDataSet, SecuritySession session) 
		throws BaseTeamsException {
		
		log.trace(">>updateAsset");
		
		// No result is returned. Errors reach the caller only as exceptions from executeTask.
		AssetEditTask assetEditTask = new AssetEditTask(assetEditDataSet);
		super.executeTask(assetEditTask, session);
		
		log.trace("<<updateAsset");
	}

	public Map<String, Long> countAssetsByContentType(
			SelectionContext context, AssetConstants.GroupingAttribute groupBy,
			SecuritySession session) throws BaseTeamsException {		
		
		// The count per group comes from the aggregate summary's group-to-count map, keyed by the
		// groupBy attribute.
		AggregateAssetTask task = new AggregateAssetTask(context, groupBy);
		TaskResult<CollectionSummary> result = super.executeTask(task, session);
		
		// A null result object would throw here. No success check is made first.
		return result.getResultObject().getGroupToCountMap();
	}

    public BulkAssetResult deleteAssetsUsingSelectionContext(SelectionContext context, AssetStateOptions assetStateOptions, SecuritySession session) throws BaseTeamsException {
	    
	    // The asset state options are passed to the task together with the context, and per-asset
	    // failures are collected.
	    DeleteAssetsUsingSelectionContext deleteAssetsTask =
	        new DeleteAssetsUsingSelectionContext(context,assetStateOptions);
	    TaskRequest request = new TaskRequest();
	    request.setBulkErrorHandlingAction(BulkProcessingConstants.ErrorHandlingActions.CONTINUE_AND_PROCESS_REMAINING);
	    TaskResult<BulkAssetResult> result = super.executeTask(deleteAssetsTask, request, session);
	    
        return (BulkAssetResult) result.getResultDetails();        
    }

    /* (non-Javadoc)
     * @see com.eldanex.asset.interfaces.AssetService#createBulkEditJob(com.eldanex.asset.selection.SelectionContext, com.eldanex.bpm.ProcessInstanceId, com.eldanex.security.SecuritySession)
     */
    public BulkEditJob createBulkEditJob(SelectionContext context, ProcessInstanceId processInstanceId,
            SecuritySession session) throws BaseTeamsException {
       
       // The job is built from the selection context and tied to the given process instance.
       CreateBulkEditJobTask createJobTask = new CreateBulkEditJobTask(context, processInstanceId);
       TaskResult<BulkEditJob> result = super.executeTask(createJobTask, session);
       return result.getResultObject();
    }

    /* (non-Javadoc)
     * @see com.eldanex.asset.interfaces.AssetService#bulkEditAssetsNew(com.eldanex.asset.BulkEditJob, com.eldanex.security.SecuritySession)
     */
	public BulkProcessingResult<List<TeamsIdentifier>> bulkEditAssetsNew(BulkEditJob bulkEditJob, SecuritySession session) 
		throws BaseTeamsException {
		
    	// This is the newer bulk edit path, which works from a job rather than a data set. The
    	// cast relies on the task's result object being a processing result.
    	BulkEditAssetsTask bulkEditAssetsTask = new BulkEditAssetsTask(bulkEditJob);
		return (BulkProcessingResult<List<TeamsIdentifier>>)
			(super.executeTask(bulkEditAssetsTask, session)).getResultObject();	
	}
	
	public ProcessInstanceId initiateBulkEditProcess(
			BulkEditRequest request, SecuritySession session)
			throws BaseTeamsException {

        // The cast assumes that the factory returns a BulkEditJobProcessContext for that class
        // key.
        BulkEditJobProcessContext processContext = (BulkEditJobProcessContext)
        ProcessContextFactory.getInstance().createContext(
                BulkEditJobProcessContext.class, session);

        // A new job that carries only the request is placed in the process context before the
        // process is started.
        BulkEditJob bulkEditJob = new BulkEditJob();
		bulkEditJob.setBulkEditRequest(request);
		
		processContext.setBulkEditJob(bulkEditJob);
        InitiateBulkEditProcessTask initiateBulkEditTask =
            new InitiateBulkEditProcessTask(processContext);
        TaskResult<InstantiateProcessResult> result = super.executeTask(
                initiateBulkEditTask, session);
        // Only the process instance id is returned. The job's progress is read later through
        // getBulkEditJobStatus.
        return (result.getResultObject()).getProcessInstanceId();
	}

	public BulkEditJob getBulkEditJobStatus(Long jobId,
			SecuritySession session) throws BaseTeamsException {
		
        // The job status is looked up by id, and a missing job yields whatever result object the
        // task returns.
        RetrieveBulkEditJobStatusTask task =
            new RetrieveBulkEditJobStatusTask(jobId);
        TaskResult<BulkEditJob> bulkEditJob = super.executeTask(
                task, session);
        return bulkEditJob.getResultObject();
	}

    // A new transaction is started for this call, so the raised event commits or rolls back on its
    // own and does not depend on a caller's transaction.
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public void raiseBulkEditEvent(BulkEditJob bulkEditJob, SecuritySession session) throws BaseTeamsException {
		// The job is handed to the task as given; this bean does not read or check its state
		// first.
		RaiseBulkEditProcessingEventTask task = new RaiseBulkEditProcessingEventTask(bulkEditJob);
		super.executeTask(task, session);
	}
}
