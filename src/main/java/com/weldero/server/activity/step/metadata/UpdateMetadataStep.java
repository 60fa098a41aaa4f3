/*
 * Job step that applies one bulk metadata edit to a set of assets taken from the job context.
 * executeBaseStep resolves the asset ids and turns the "metadata" property into a BulkEditRequest.
 * It evaluates each plain string value as an expression against the context, then runs a
 * BulkEditAssetsTask without batching. updateJobContext then writes a status word and a
 * per-identifier copy of the task result into the context variables named by the two output
 * properties.
 */
package com.weldero.server.activity.step.metadata;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.BulkEditDataSet;
import com.eldanex.asset.BulkEditJob;
import com.eldanex.asset.BulkEditRequest;
import com.eldanex.common.bulk.BulkProcessingResult;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.ErrorCode;
import com.eldanex.common.serialization.JAXBSerializer;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.MetadataValue;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.task.BulkEditAssetsTask;
import com.eldanex.server.common.task.TaskResult;
import com.weldero.activity.ActionProperty;
import com.weldero.activity.DisplayType;
import com.weldero.activity.PropertyDataType;
import com.weldero.activity.PropertyType;
import com.weldero.job.JobContext;
import com.weldero.server.activity.util.ActivityUtils;
import com.weldero.server.job.step.AbstractBaseStep;
import com.weldero.server.job.step.JobData;
import com.weldero.server.job.step.StepStatus;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UpdateMetadataStep extends AbstractBaseStep {

    private static final Log log = LogFactory.getLog(UpdateMetadataStep.class);

    /**
     * Registers two required inputs and two optional outputs. The defaults in braces are
     * context-variable references, which executeBaseStep and updateJobContext read or write
     * through getDataFromContext and setDataToContext.
     */
    protected void initializeProperties(Set<ActionProperty> actionProperties) {
    	
    	ActionProperty metadataProperty  = new ActionProperty("metadata", "Specify the metadata to update.", "Metadata", Boolean.valueOf(true), DisplayType.NAMED_VIEW, "EditMetadata", PropertyType.INPUT);
    	metadataProperty.setViewClass("com.weldero.mediamanager.restapi.params.BulkEditRequestParam");
    	
        actionProperties.add(metadataProperty);
        actionProperties.add(new ActionProperty("assetIds", "The activity context variable that stores the IDs of the assets that will be updated.", "Assets", Boolean.valueOf(true), PropertyDataType.STRING, "{assetIds}", PropertyType.INPUT));
        actionProperties.add(new ActionProperty("updateMetadataResult", "The activity context variable that stores the result of the deletion. Possible results are success, failed, or partial success.", "Update result", Boolean.valueOf(false), PropertyDataType.STRING, "{updateMetadataResult}", PropertyType.OUTPUT));
        actionProperties.add(new ActionProperty("updateMetadataDetails", "The activity context variable that store error details.", "Error details", Boolean.valueOf(false), PropertyDataType.STRING, "{updateMetadataDetails}", PropertyType.OUTPUT));

    }

    @SuppressWarnings("unchecked")
    @Override
    protected StepStatus executeBaseStep(JobData jobData, JobContext jobContext, SecuritySession securitySession) throws BaseTeamsException {
        log.debug("Updating assets/folders metadata.");
             
        // The property holds the name of a context variable, not the ids themselves; the ids are
        // looked up in the job context, and a missing value stops the step before any conversion.
        String assetIdStr = getBeanProperties().get("assetIds");
        Object assetIdsObject = getDataFromContext(assetIdStr, jobContext);
        if (assetIdsObject == null) {
            throw new BaseTeamsException(ErrorCode.ACTIVITIES.INVALID_REQUEST, "Asset ids cannot be null.");
        }
        List<AssetIdentifier> assetIdList = getAssetIds(assetIdsObject);
        // The guard keeps the per-id loop from running at all when debug logging is off.
        if (log.isDebugEnabled()) {
            log.debug("Updating metdata of the assets with id's:  ");
            for (AssetIdentifier assetId : assetIdList) {
                log.debug(assetId);
            }
        }
               
        String metadata = getBeanProperties().get("metadata");
        if (metadata == null) {
            throw new BaseTeamsException(ErrorCode.ACTIVITIES.INVALID_REQUEST, "Metadata cannot be null.");
        }
        // HTML entities are decoded before JAXB parsing, so text stored as &lt;a&gt; reaches the
        // deserializer as the markup <a>.
        metadata = StringEscapeUtils.unescapeHtml(metadata);
        JAXBSerializer jaxbSerializer = new JAXBSerializer();
        BulkEditRequest bulkEditRequest = jaxbSerializer.deserializeBean(metadata, BulkEditRequest.class);
        
        Map<BulkEditDataSet.METADATA_SECTION_ID, Map<TeamsIdentifier, List<MetadataValue>>> metadataValues = bulkEditRequest.getMetadataValues();
        
        // Walks every section and field of the request and rewrites values in place. Only non-null
        // values that are neither domain nor cascading-domain values and whose value is a String
        // are replaced by ActivityUtils.parseExpression evaluated against the job context. Every
        // other value goes to the task unchanged.
        for (Map<TeamsIdentifier, List<MetadataValue>> value : metadataValues.values()) {
        	for (TeamsIdentifier teamsId : value.keySet()) {
        		List<MetadataValue> values = value.get(teamsId);
        		// A field mapped to a null list is skipped rather than failing the step.
        		if (values != null) {
        			for (MetadataValue metadataValue : values) {
        				if (metadataValue != null && !metadataValue.isDomainValue() && !metadataValue.isCascadingDomainValue() && metadataValue.getValue() != null && metadataValue.getValue() instanceof String) {
        					Object modifiedValue = ActivityUtils.parseExpression(metadataValue.getValue(), jobContext);
        					log.debug("Parsed metadata value from[" + metadataValue.getValue() + "] to[" + modifiedValue + "]");
        					metadataValue.setValue(modifiedValue);
        				}
        			}
        		}
        	}
        }
                          
		BulkEditJob bulkEditJob = new BulkEditJob();
		bulkEditJob.setBulkEditRequest(bulkEditRequest);
		
		BulkEditAssetsTask bulkEditAssetsTask = new BulkEditAssetsTask(bulkEditJob);
		// Batching is switched off, and the resolved asset list is handed to the task directly.
		bulkEditAssetsTask.setProcessInBatches(false);
		bulkEditAssetsTask.setAssetIds(assetIdList);
		
		TaskResult<BulkProcessingResult<List<TeamsIdentifier>>> taskResult = bulkEditAssetsTask.execute(this.getTaskRequest(), securitySession);
		// If the task returns no result, or its result object is null, the output variables are
		// left unset and the step still reports COMPLETED.
		if (taskResult != null) {
			BulkProcessingResult<List<TeamsIdentifier>> result = taskResult.getResultObject();
			if (result != null) {
				updateJobContext(result, jobContext);
			}		
		}
		
        log.debug("Successfully updated the folders/assets metadata.");

        return StepStatus.COMPLETED;
    }
    

   	/**
   	 * Maps the task's result code to a status word: 0 is SUCCESS, 1 is PARTIAL_SUCCESS and 2 is
   	 * FAILED; any other code leaves the result variable unset. It then rebuilds the result so
   	 * every identifier stands on its own instead of inside a list.
   	 */
   	private void updateJobContext(BulkProcessingResult<List<TeamsIdentifier>> result, JobContext jobContext) {
        log.trace(">>updateJobContext()");
         
        BulkProcessingResult<TeamsIdentifier> newResult = new BulkProcessingResult();
        
        String updateMetadataResult = getBeanProperties().get("updateMetadataResult");
        // When the property is absent, the step falls back to the same placeholder as the declared
        // default, so the status still lands in a predictable variable.
        if (updateMetadataResult == null) {
            updateMetadataResult = "{updateMetadataResult}";
        }
        
        if (result != null && result.getResultCode() == 2) {
            setDataToContext(updateMetadataResult, "FAILED", jobContext);
        } else if (result != null && result.getResultCode() == 0) {
        	setDataToContext(updateMetadataResult, "SUCCESS", jobContext);
        } else if (result != null && result.getResultCode() == 1) {
        	setDataToContext(updateMetadataResult, "PARTIAL_SUCCESS", jobContext);
        }
        
        // The result is dereferenced without a check here; executeBaseStep only calls this method
        // with a non-null result.
        newResult.setResultCode(result.getResultCode());
        newResult.setAggregateException(result.getAggregateException());
        
        // Each list is converted only when it is non-empty, so a null or empty list leaves the
        // matching field of newResult at whatever BulkProcessingResult sets by default.
        if (result.getFailedObjects() != null && result.getFailedObjects().size() > 0) {
        	List<TeamsIdentifier> failedIds = ActivityUtils.convertTeamsIdList(result.getFailedObjects());
        	newResult.setFailedObjects(failedIds);
        } 
        
        if (result.getSuccessfulObjects() != null && result.getSuccessfulObjects().size() > 0) {
        	List<TeamsIdentifier> successfulIds = ActivityUtils.convertTeamsIdList(result.getSuccessfulObjects());        		
        	newResult.setSuccessfulObjects(successfulIds);
        } 
		
        if (result.getIgnoredObjects() != null && result.getIgnoredObjects().size() > 0) {
        	List<TeamsIdentifier> ignoredIds = ActivityUtils.convertTeamsIdList(result.getIgnoredObjects());
        	newResult.setIgnoredObjects(ignoredIds);
    	}        
        
        ActivityUtils.updateExceptionDetails(result);
        
        if (result.getFailedObjectToExceptionMap() != null) {
            Map<TeamsIdentifier, Exception> idToExceptionMap = new HashMap<TeamsIdentifier, Exception>();
            // The source map keys lists of identifiers that share one exception, and each
            // identifier is flattened to its own entry. For example, [a, b] -> e becomes a -> e
            // and b -> e. If one identifier appears under two keys, the entry visited last wins.
            for (Map.Entry<List<TeamsIdentifier>, Exception> entry : result.getFailedObjectToExceptionMap().entrySet()) {
                for (TeamsIdentifier teamsIdentifier : entry.getKey()) {
                    idToExceptionMap.put(teamsIdentifier, entry.getValue());
                }
            }
            newResult.setFailedObjectToExceptionMap(idToExceptionMap);        
        }
        
        String updateMetadataResultDetails = getBeanProperties().get("updateMetadataDetails");
        if (updateMetadataResultDetails == null) {
        	updateMetadataResultDetails = "{updateMetadataDetails}";
        }
        // Stores the whole rebuilt result object in the context variable, not a string summary, so
        // later steps can read the failed, successful and ignored ids.
        setDataToContext(updateMetadataResultDetails, newResult, jobContext);
        log.trace("<<updateJobContext()");
    } 


}
