/*
 * Applies a bulk edit of security policies to a set of assets and writes the outcome into job
 * context variables. initializeProperties declares two required inputs (the serialized edit
 * request and the context variable holding asset IDs) and two optional outputs (a status string
 * and an error-details object). executeBaseStep checks and resolves the inputs, deserializes the
 * request with JAXBSerializer and runs BulkEditAssetsTask. A non-null result then goes to
 * updateJobContext, which turns the result code into a status string and rebuilds the result keyed
 * by single identifiers.
 */
package com.weldero.server.activity.step.asset;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.BulkEditJob;
import com.eldanex.asset.BulkEditRequest;
import com.eldanex.common.bulk.BulkProcessingResult;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.ErrorCode;
import com.eldanex.common.serialization.JAXBSerializer;
import com.eldanex.entity.TeamsIdentifier;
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

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.util.StringUtils;

public class UpdateSecurityPoliciesStep extends AbstractBaseStep {

    private static final Log log = LogFactory.getLog(UpdateSecurityPoliciesStep.class);

    /**
     * Each constant is both a bean property name and, wrapped in braces, the default name of the
     * job context variable that property points to.
     */
    private static final String ASSET_IDS = "assetIds";

    private static final String SECURITY_POLICY_DATA = "securityPolicyData";

    private static final String UPDATE_SECURITY_POLICY_RESULT = "updateSecurityPoliciesResult";

    private static final String UPDATE_SECURITY_POLICY_DETAILS = "updateSecurityPoliciesDetails";

    @Override
    protected void initializeProperties(Set<ActionProperty> actionProperties) {

        // The edit request is required and is entered through the named view "SecurityPolicies";
        // its stored value is the serialized BulkEditRequest that executeBaseStep deserializes.
        ActionProperty securityPolicyDataProperty = new ActionProperty(SECURITY_POLICY_DATA,
                "Specify whether to remove, replace, or append selected " + "security policies.", "Update options",
                Boolean.valueOf(true), DisplayType.NAMED_VIEW, "SecurityPolicies", PropertyType.INPUT);

        securityPolicyDataProperty.setViewClass("com.weldero.mediamanager.restapi.params.BulkEditRequestParam");
        actionProperties.add(securityPolicyDataProperty);

        // The property's value names a job context variable, defaulting to "{assetIds}", rather
        // than holding the IDs themselves.
        actionProperties.add(new ActionProperty(ASSET_IDS,
                "The job context variable that stores the IDs of " + "assets that will be updated.", "Assets", Boolean.valueOf(true),
                PropertyDataType.STRING, "{" + ASSET_IDS + "}", PropertyType.INPUT));

        // Both outputs are optional; updateJobContext falls back to these same brace placeholders
        // when the properties are absent.
        actionProperties.add(new ActionProperty(UPDATE_SECURITY_POLICY_RESULT,
                "The job context variable that stores the result "
                        + "of the update. Possible results are success, failed, or partial " + "success.",
                "Update result", Boolean.valueOf(false), PropertyDataType.STRING, "{" + UPDATE_SECURITY_POLICY_RESULT + "}",
                PropertyType.OUTPUT));

        actionProperties.add(new ActionProperty(UPDATE_SECURITY_POLICY_DETAILS, "The job context variable that stores error details.",
                "Error details", Boolean.valueOf(false), PropertyDataType.STRING, "{" + UPDATE_SECURITY_POLICY_DETAILS + "}",
                PropertyType.OUTPUT));
    }

    @Override
    protected StepStatus executeBaseStep(JobData jobData, JobContext jobContext, SecuritySession securitySession)
            throws BaseTeamsException {
        log.trace(">>executeBaseStep UpdateSecurityPoliciesStep");

        // The request is checked before anything is read from the job context, so a missing
        // request fails the step with INVALID_REQUEST without touching the asset lookup.
        String securityPolicyData = getBeanProperties().get(SECURITY_POLICY_DATA);

        if (StringUtils.isEmpty(securityPolicyData)) {
            throw new BaseTeamsException(ErrorCode.ACTIVITIES.INVALID_REQUEST, "Security policy data cannot be null.");
        }
        log.trace("Security Policy Data : " + securityPolicyData);

        String assetIdStr = getBeanProperties().get(ASSET_IDS);

        // The property value is resolved against the job context, and a null result is rejected.
        // getAssetIds then turns whatever object the variable holds into asset identifiers.
        Object assetIdsObject = getDataFromContext(assetIdStr, jobContext);

        if (assetIdsObject == null) {
            throw new BaseTeamsException(ErrorCode.ACTIVITIES.INVALID_REQUEST, "Asset ids cannot be null");
        }

        List<AssetIdentifier> assetIdList = getAssetIds(assetIdsObject);

        // The guard keeps the per-asset loop from running unless debug logging is enabled.
        if (log.isDebugEnabled()) {
            log.debug("Updating security policies for assets with id's:  ");
            for (AssetIdentifier assetId : assetIdList) {
                log.debug(assetId);
            }
        }

        JAXBSerializer jaxbSerializer = new JAXBSerializer();
        BulkEditRequest bulkEditRequest = jaxbSerializer.deserializeBean(securityPolicyData,
                BulkEditRequest.class);

        BulkEditJob bulkEditJob = new BulkEditJob();
        bulkEditJob.setBulkEditRequest(bulkEditRequest);

        // The task wraps a BulkEditJob that carries the request. It runs with batching off and
        // events on, and it takes the asset list directly.
        BulkEditAssetsTask bulkEditAssetsTask = new BulkEditAssetsTask(bulkEditJob);
        bulkEditAssetsTask.setProcessInBatches(false);
        bulkEditAssetsTask.setSendEvents(true);
        bulkEditAssetsTask.setAssetIds(assetIdList);

        TaskResult<BulkProcessingResult<List<TeamsIdentifier>>> taskResult = bulkEditAssetsTask.execute(getTaskRequest(),
                securitySession);

        AssetIdentifier[] assetIds = new AssetIdentifier[assetIdList.size()];
        assetIds = assetIdList.toArray(assetIds);

        // The step returns COMPLETED whatever the task reports, so failed assets are only visible
        // through the output variables. If the task result or its result object is null, neither
        // output variable is written.
        if (taskResult != null) {
            BulkProcessingResult<List<TeamsIdentifier>> result = taskResult.getResultObject();
            if (result != null) {
                updateJobContext(result, jobContext);
            }
        }

        log.trace("<<executeBaseStep UpdateSecurityPoliciesStep");
        return StepStatus.COMPLETED;
    }

    /**
     * Copies the task's result into a BulkProcessingResult whose entries are single identifiers
     * instead of lists of identifiers, and stores it together with a status string.
     */
    private void updateJobContext(BulkProcessingResult<List<TeamsIdentifier>> result, JobContext jobContext) {
        log.trace(">>updateJobContext()");

        BulkProcessingResult<TeamsIdentifier> newResult = new BulkProcessingResult<TeamsIdentifier>();
        String updateMetadataResult = getBeanProperties().get(UPDATE_SECURITY_POLICY_RESULT);
        if (updateMetadataResult == null) {
            updateMetadataResult = "{" + UPDATE_SECURITY_POLICY_RESULT + "}";
        }
        // The code and aggregate exception are copied first; the code may be overwritten with 2
        // just below.
        newResult.setResultCode(result.getResultCode());
        newResult.setAggregateException(result.getAggregateException());

        // Result codes: 2 = failed, 1 = partial success, 0 = success
        if (result != null && (result.getResultCode() == 2
                || (result.getFailedObjects() != null && result.getFailedObjects().size() > 0))) {
            // Any failed object forces FAILED and code 2, even when the reported code is 0 or 1.
            // For example, code 1 with three failed objects is stored as FAILED. A code other than
            // 0, 1 or 2 with no failures writes no status at all.
            setDataToContext(updateMetadataResult, "FAILED", jobContext);
            newResult.setResultCode(2);
        } else if (result != null && (result.getResultCode() == 1)) {
            setDataToContext(updateMetadataResult, "PARTIAL_SUCCESS", jobContext);
        } else if (result != null && (result.getResultCode() == 0)) {
            setDataToContext(updateMetadataResult, "SUCCESS", jobContext);
        }

        // Each identifier list is converted with ActivityUtils.convertTeamsIdList; a null or empty
        // list leaves that field unset on the new result.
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

        // This runs on the original result before its exception map is read below.
        ActivityUtils.updateExceptionDetails(result);

        if (result.getFailedObjectToExceptionMap() != null) {
            // Each identifier in a failed list maps to that list's exception, so a key [a, b] with
            // exception e gives a→e and b→e. If an identifier appears in several lists, the entry
            // put last wins.
            Map<TeamsIdentifier, Exception> idToExceptionMap = new HashMap<TeamsIdentifier, Exception>();
            for (java.util.Map.Entry<List<TeamsIdentifier>, Exception> entry : result.getFailedObjectToExceptionMap()
                    .entrySet()) {
                for (TeamsIdentifier teamsIdentifier : entry.getKey()) {
                    idToExceptionMap.put(teamsIdentifier, entry.getValue());
                }
            }
            newResult.setFailedObjectToExceptionMap(idToExceptionMap);
        }

        // The details variable receives the whole rebuilt result object, not a string.
        String updateMetadataResultDetails = getBeanProperties().get(UPDATE_SECURITY_POLICY_DETAILS);
        if (updateMetadataResultDetails == null) {
            updateMetadataResultDetails = "{" + UPDATE_SECURITY_POLICY_DETAILS + "}";
        }
        setDataToContext(updateMetadataResultDetails, newResult, jobContext);

        log.trace("<<updateJobContext()");
    }
}
