package com.weldero.server.activity.step.asset;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.AssetStateOptions;
import com.eldanex.asset.BulkAssetResult;
import com.eldanex.asset.selection.AssetIdsSelectionContext;
import com.eldanex.common.bulk.BulkProcessingConstants;
import com.eldanex.common.bulk.BulkProcessingResult;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.serialization.JAXBSerializer;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.task.DeleteAssetsUsingSelectionContext;
import com.eldanex.server.asset.task.LockAssetsTask;
import com.eldanex.server.asset.task.RetrieveAssetVersionsTask;
import com.eldanex.server.asset.task.UnlockAssetsTask;
import com.eldanex.server.common.task.TaskRequest;
import com.weldero.activity.ActionProperty;
import com.weldero.activity.DisplayType;
import com.weldero.activity.PropertyDataType;
import com.weldero.activity.PropertyType;
import com.weldero.job.JobContext;
import com.weldero.server.activity.util.ActivityUtils;
import com.weldero.server.job.step.AbstractBaseStep;
import com.weldero.server.job.step.JobData;
import com.weldero.server.job.step.StepStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <h1>Delete Assets Step Implementation</h1>
 * This class overrides the executeBaseStep method of the AbstractBaseStep.
 * This executeBaseStep() dynamically read the properties needed for the DeleteAssets
 * from the Job context based on the information entered by the user in the JobTemplate.
 * And does the delete operation on the assets and saves the result in the Job context.
 * 
 * <p>
 *
 */
public class DeleteAssetsStep extends AbstractBaseStep {

	/** The log. */
    private static final Log log = LogFactory.getLog(DeleteAssetsStep.class);
    
    /** The Constant ASSET_IDS to hold Key property. */
    private static final String ASSET_IDS = "assetIds";
    
    /** The Constant ASSET_OPTIONS to hold Key property. */
    private static final String ASSET_OPTIONS = "assetOptions";
    
    /** The Constant DELETE_ASSETS_RESULT to hold Key property. */
    private static final String DELETE_ASSETS_RESULT = "deleteAssetsResult";
    
    /** The Constant DELETE_ASSETS_DETAILS to hold Key property. */
    private static final String DELETE_ASSETS_DETAILS = "deleteAssetsDetails";
    

    /* (non-Javadoc)
     * @see com.weldero.server.job.step.AbstractBaseStep#initializeProperties(java.util.Set)
     */
    protected void initializeProperties(Set<ActionProperty> actionProperties) {

        ActionProperty actionProperty = new ActionProperty(
        									ASSET_OPTIONS,
        								    "Specify delete options.",
        									"Delete options", 
        									Boolean.valueOf(true), 
		                                	DisplayType.NAMED_VIEW, 
		                                    "DeleteAssets", 
		                                    PropertyType.INPUT);
        actionProperty.setViewClass("com.weldero.mediamanager.restapi.params.AssetStateOptionsParam");
        actionProperties.add(actionProperty);
        
        actionProperty = new ActionProperty(
        					ASSET_IDS,
                            "The job context variable that stores the IDs of assets to be deleted.",
                            "Assets", 
                            Boolean.valueOf(true), 
                            PropertyDataType.STRING,
                            "{assetIds}",
                            PropertyType.INPUT);
        actionProperties.add(actionProperty);
        
        actionProperty = new ActionProperty(
        					DELETE_ASSETS_RESULT,
                            "The job context variable that stores the result of the deletion. "+ 
                            "Possible results are success, failed, or partial success.",
                            "Delete result", 
                            Boolean.valueOf(false), 
                            PropertyDataType.STRING,
                            "{deleteAssetsResult}",
                            PropertyType.OUTPUT);
        actionProperties.add(actionProperty);
        
        actionProperty = new ActionProperty(
        					DELETE_ASSETS_DETAILS,
                            "The job context variable that stores error details.",
                            "Error details", 
                            Boolean.valueOf(false),
                            PropertyDataType.STRING,
                            "{deleteAssetsDetails}",
                            PropertyType.OUTPUT);
        actionProperties.add(actionProperty);
    }
    
    /* (non-Javadoc)
     * @see com.weldero.server.job.step.AbstractBaseStep#executeBaseStep(com.weldero.server.job.step.JobData, com.weldero.job.JobContext, com.eldanex.security.SecuritySession)
     */
    @Override
	protected StepStatus executeBaseStep(JobData jobData, JobContext jobContext,
			SecuritySession securitySession) throws BaseTeamsException {
		
		log.trace(">>executeBaseStep DeleteAssets");
		
		String assetIdStr = getBeanProperties().get(ASSET_IDS);
		String assetOptions = getBeanProperties().get(ASSET_OPTIONS);
		log.debug("Asset Options for performing the delete operation : "+assetOptions);
		Object assetIdsObject = getDataFromContext(assetIdStr, jobContext);
		List<AssetIdentifier> assetIdList = getAssetIds(assetIdsObject);
		
		if(log.isDebugEnabled()){
			log.debug("Deleting the assets with id's:  ");
			for(AssetIdentifier assetId : assetIdList){
				log.debug(assetId);
			}
		}
		
		JAXBSerializer jaxbSerializer = new JAXBSerializer();
		AssetStateOptions assetStateOptions = jaxbSerializer.deserializeBean(assetOptions, AssetStateOptions.class);				
		BulkAssetResult result = delete(assetIdList,assetStateOptions,securitySession);			
		updateJobContext(result,jobContext);
		log.trace("<<executeBaseStep DeleteAssets");
		return StepStatus.COMPLETED;
	}

    /**
     * Delete the assets or asset versions specified from the asset list.
     *
     * @param assetIdList List of assets
     * @param assetStateOptions Asset options
     * @param securitySession Security Session
     * @return BulkAssetResult BulkAssetResult
     * @throws BaseTeamsException Base Teams Exception
     */
    @SuppressWarnings("unchecked")
    protected BulkAssetResult delete(List<AssetIdentifier> assetIdList, AssetStateOptions assetStateOptions, SecuritySession securitySession) throws BaseTeamsException {
    	BulkAssetResult deleteAssetResult = null;
		BulkAssetResult lockedAssetResult = null;
		boolean assetsLocked = false;
		log.trace(">>delete");
		TaskRequest request = getTaskRequest();
		try{
			// With all versions requested, the list is widened to every version first; the lookup
			// runs read-only and the mode is reset before locking.
			if (assetStateOptions != null && assetStateOptions.getApplyToAllVersions()) {
				RetrieveAssetVersionsTask task = new RetrieveAssetVersionsTask(assetIdList);
				request.getStorageContext().setReadOnlyMode(true);
				assetIdList = (List<AssetIdentifier>) task.execute(request, securitySession).getResultObject();
			}
			request.getStorageContext().setReadOnlyMode(false);

			// We will be locking the assets, we will continue and process them even if
			// there is an error.
			request.setBulkErrorHandlingAction(BulkProcessingConstants.ErrorHandlingActions.CONTINUE_AND_PROCESS_REMAINING);
			// LockAssetTask, Task representing a lock assets operation in teams.
			LockAssetsTask lockAssetTask = new LockAssetsTask(assetIdList.toArray(new AssetIdentifier[assetIdList.size()]));
			lockedAssetResult = (BulkAssetResult) lockAssetTask.execute(request, securitySession).getResultDetails();
			// Marks that locks are held, so the finally block unlocks them if a later step throws.
			assetsLocked = true;
			// Only assets that locked are deleted; if none locked, nothing is deleted and the lock
			// result alone is returned.
			if (lockedAssetResult != null && !lockedAssetResult.getListOfSuccessfulAssetId().isEmpty()) {

				List<TeamsIdentifier> lockedAssetIdList = new ArrayList<TeamsIdentifier>(lockedAssetResult.getListOfSuccessfulAssetId().size());
				for (AssetIdentifier lockedAssetId : lockedAssetResult.getListOfSuccessfulAssetId()) {
					lockedAssetIdList.add(new TeamsIdentifier(lockedAssetId.asString()));
				}
				AssetIdsSelectionContext lockedIdsSelectionContext = new AssetIdsSelectionContext();
				lockedIdsSelectionContext.setAssetIds(lockedAssetIdList);

				// Versions were already expanded above, so expanding again in the delete would
				// repeat work. This changes the caller's options object and assumes it is not
				// null.
				assetStateOptions.setApplyToAllVersions(false);

				// DeleteAssetsUsingSelectionContext, Task representing a delete assets operation in teams.
				DeleteAssetsUsingSelectionContext deleteAssetsUsingSelectionContext = new DeleteAssetsUsingSelectionContext(
						lockedIdsSelectionContext, assetStateOptions);
				deleteAssetResult = (BulkAssetResult) deleteAssetsUsingSelectionContext
						.execute(request, securitySession)
						.getResultDetails();
				// After the delete runs, successfully deleted assets no longer need unlocking;
				// only failed ones are unlocked below, and errors there are logged, not thrown.
				assetsLocked = false;
				if(deleteAssetResult != null && deleteAssetResult.getListOfFailedAssetId() != null && !deleteAssetResult.getListOfFailedAssetId().isEmpty()){
					try {
						AssetIdentifier[] assetIds = deleteAssetResult.getListOfFailedAssetId().toArray(new AssetIdentifier[deleteAssetResult.getListOfFailedAssetId().size()]);
						UnlockAssetsTask unlockAssetsTask = new UnlockAssetsTask(assetIds);
						unlockAssetsTask.execute(request, securitySession);
					} catch (Throwable t) {
						log.warn("An error occurred unlocking the assets" + t);
					}
				}
			}
		}
		finally{
			try {
				// Reached when the lock step succeeded but the delete threw or never cleared the
				// flag; unlock errors are logged so they do not hide the original exception.
				if(assetsLocked){
					UnlockAssetsTask unlockAssetsTask = new UnlockAssetsTask(lockedAssetResult.getListOfSuccessfulAssetId().toArray(new AssetIdentifier[0]));
					unlockAssetsTask.execute(request, securitySession);
				}
			} catch (Throwable t) {
				log.warn("An error occurred unlocking the assets" + t);
			}
		}
		// The lock and delete results are combined so the job sees one outcome for both stages.
		BulkAssetResult result = mergeBulkProcessingResults(lockedAssetResult, deleteAssetResult);
		log.trace("<<delete");
		return result;
    }
    
    
    /**
	 * The method which will merge the two BulkProcessingResult object. This
	 * method will be used for populating the final BulkProcessingResult object
	 * to be returned to the user.
	 * <p>
	 * The method is used to merge the BulkProcessingResult objects of Asset
	 * locking and deleting, in the above delete(List<AssetIdentifier> assetIdList,
	 * AssetStateOptions assetStateOptions, SecuritySession securitySession)
	 * method. The BulkProcessingResult objects of the above two stages are
	 * combined in the final BulkProcessingResult object.
	 * <p>
	 * Method returns the BulkProcessingResult object having the information of
	 * the final merged result.
	 * 
	 * @param result1 BulkAssetResult
	 * @param result2 BulkAssetResult
	 * @return the merged object BulkProcessingResult
	 */
    private BulkAssetResult mergeBulkProcessingResults(BulkAssetResult result1, BulkAssetResult result2){

		BulkAssetResult mergedResults = new BulkAssetResult();

		// This value is discarded: with both inputs null the method returns null on the next
		// check.
		if (result1 == null && result2 == null) {
			mergedResults.setResultObject(Boolean.FALSE);
		}

		if (result1 == null) {
			return result2;
		}
		if (result2 == null) {
			return result1;
		}

		// Result codes: 0 = success, 1 = partial success, 2 = error.
		if(result1.getResultCode() == 0
				&& result2.getResultCode() == 0){
			mergedResults.setResultCode(0);
			mergedResults.setResultObject(Boolean.TRUE);
		}
		else if(result2.getResultCode() == 2){
			mergedResults.setResultCode(2);
			mergedResults.setResultObject(Boolean.FALSE);
		}
		else{
			mergedResults.setResultCode(1);
			mergedResults.setResultObject(Boolean.FALSE);
		}
		// Setting ObjectToExceptionMap, used for setting exception details for each failed object.
		if(result1.getFailedObjectToExceptionMap() != null && !result1.getFailedObjectToExceptionMap().isEmpty()){
			if(result2.getFailedObjectToExceptionMap() != null && !result2.getFailedObjectToExceptionMap().isEmpty()){
				// On a key present in both maps, the delete stage exception replaces the lock
				// stage one.
				Map<AssetIdentifier, BaseTeamsException> combinedMap = new HashMap<AssetIdentifier, BaseTeamsException>(result1.getFailedObjectToExceptionMap());
				combinedMap.putAll(result2.getFailedObjectToExceptionMap());
				mergedResults.setFailedObjectToExceptionMap(combinedMap);
			}
			else{
				mergedResults.setFailedObjectToExceptionMap(result1.getFailedObjectToExceptionMap());
			}
		}
		else if(result2.getFailedObjectToExceptionMap() != null && !result2.getFailedObjectToExceptionMap().isEmpty()){
			mergedResults.setFailedObjectToExceptionMap(result2.getFailedObjectToExceptionMap());
		}

		// Setting the results for the successful object.
		List<AssetIdentifier> mergedSuccessfulObjectList = result2.getSuccessfulObjects();
		if (mergedSuccessfulObjectList != null) {
			mergedResults.setSuccessfulObjects(mergedSuccessfulObjectList);
		}
		// Setting the results for the Ignored object.
		List<AssetIdentifier> mergedIgnoredObjectList = mergeLists(result1.getIgnoredObjects(), result2.getIgnoredObjects());
		if (mergedIgnoredObjectList != null) {
			mergedResults.setIgnoredObjects(mergedIgnoredObjectList);
		}
		// Setting the results for the Failed object.
		List<AssetIdentifier> mergedFailedObjectList = mergeLists(result1.getFailedObjects(), result2.getFailedObjects());
		if (mergedFailedObjectList != null) {
			mergedResults.setFailedObjects(mergedFailedObjectList);
		}
		return mergedResults;
	}
	
    /**
	 * The method used to merge two AssetIdentifiers. Method having implemented
	 * removing the duplicate from the two list.
	 * <p>
	 * Method will be returning a List of AssetIdentifiers having elements from
	 * both lists list1, and list2. Duplicate values will be filtered.
	 * 
	 * @param list1 First list.
	 * @param list2 Second list
	 * @return Combined List of both.
	 */
    private List<AssetIdentifier> mergeLists(List<AssetIdentifier> list1, List<AssetIdentifier> list2){
		// Null or empty inputs are skipped; if both are, null is returned and the caller leaves
		// that list unset.
		List<AssetIdentifier> combinedList = null;
		if (list1 != null && !list1.isEmpty()) {
			if (list2 != null && !list2.isEmpty()) {
				// Going through sets drops duplicates but loses the original order.
				Set<AssetIdentifier> fromList1 = new HashSet<AssetIdentifier>(list1);
				Set<AssetIdentifier> fromList2 = new HashSet<AssetIdentifier>(list2);
				fromList1.addAll(fromList2);
				combinedList = new ArrayList<AssetIdentifier>(fromList1);
			} else {
				return list1;
			}
		} else if (list2 != null && !list2.isEmpty()) {
			return list2;
		}
		return combinedList;
	}

    
    
    /**
     * Update job context.
     *
     * @param result BulkAssetResult the delete result for the Assets
     * @param jobContext JobContext
     * @throws BaseTeamsException Base Teams Exception
     */
	protected void updateJobContext(BulkAssetResult result, JobContext jobContext) throws BaseTeamsException {
		log.trace(">>updateJobContext");

		// Set the status into the appropriate variable
		// of the job context.
		if(result != null && result.getResultCode() == 2){
			setDataToContext(getBeanProperties().get(DELETE_ASSETS_RESULT),"FAILED",jobContext);
		}
		else if(result != null && result.getResultCode() == 0){
			setDataToContext(getBeanProperties().get(DELETE_ASSETS_RESULT),"SUCCESS",jobContext);
		}
		else if(result != null && result.getResultCode() == 1){
			setDataToContext(getBeanProperties().get(DELETE_ASSETS_RESULT),"PARTIAL_SUCCESS",jobContext);
		}
		
		// The cast relies on BulkAssetResult being a BulkProcessingResult; result may be null
		// here.
		ActivityUtils.updateExceptionDetails((BulkProcessingResult) result);
		// Set the deleteAssetsDetails
		setDataToContext(getBeanProperties().get(DELETE_ASSETS_DETAILS),result, jobContext);
		
		log.trace("<<updateJobContext");
	}
}
