package com.weldero.server.activity.step.asset;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.AssetStateOptions;
import com.eldanex.asset.BulkAssetResult;
import com.eldanex.asset.selection.AssetIdsSelectionContext;
import com.eldanex.common.bulk.BulkProcessingConstants;
import com.eldanex.common.bulk.BulkProcessingResult;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.ErrorCode;
import com.eldanex.common.serialization.JAXBSerializer;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.task.UndeleteAssetUsingSelectionContext;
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
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This activity is responsible for restoring (undeleting) the set of assets
 * (and folders) and stores the result of the un-delete activity to the context.
 * It uses the {@link UndeleteAssetUsingSelectionContext} task for executing the
 * un-delete activity in a batch.
 * 
 */
public class UndeleteAssetsStep extends AbstractBaseStep {

    private static final Log log = LogFactory
            .getLog(UndeleteAssetsStep.class);

    /**
     * Job context property to store the assets ids to be un-deleted.
     */
    private static final String ASSET_IDS = "assetIds";

    /**
     * To specify whether to un-delete all versions, subfolders, and folder
     * contents.
     */
    private static final String ASSET_OPTIONS = "assetOptions";

    /**
     * output properties variable. Job Context variable to store the result of
     * the un-delete asset operation. Possible result could be
     * SUCCESS,FAILED,etc..
     */
    private static final String UNDELETE_ASSETS_RESULT = "undeleteAssetsResult";

    /**
     * output properties variable. Job Context variable to store the details of
     * the un-delete operation. Result of the operation is stored in
     * "undeleteAssetsResult" property but additional details (example: Error
     * messages) are stored using this property
     */
    private static final String UNDELETE_ASSETS_DETAILS = "undeleteAssetsDetails";

    /**
     * Declares the undelete options view, the asset id input and the two outputs: the result word
     * and the detailed bulk result.
     */
    protected void initializeProperties(
            Set<ActionProperty> actionProperties) {
        ActionProperty assetOptionsProperty;

        // The default value "UnDeleteAssets" names the view that is edited through
        // AssetStateOptionsParam. At run time the property value is deserialized as
        // AssetStateOptions.
        assetOptionsProperty = new ActionProperty(
                ASSET_OPTIONS,
                "Specify whether to undelete all versions, subfolders, and folder contents.",
                "Undelete options", true, DisplayType.NAMED_VIEW,
                "UnDeleteAssets", PropertyType.INPUT);
        assetOptionsProperty
                .setViewClass("com.weldero.mediamanager.restapi.params.AssetStateOptionsParam");
        actionProperties.add(assetOptionsProperty);

        // this is the input assetIds context variable
        actionProperties
                .add(new ActionProperty(
                        ASSET_IDS,
                        "The job context variable that stores the IDs of deleted assets or folders to be restored.",
                        "Assets", true,
                        PropertyDataType.STRING, "{assetIds}",
                        PropertyType.INPUT));
        // this is the result of un-deleting the assets. The possible values are
        // SUCCESS, PARTIAL_SUCCESS, FAILED
        actionProperties
                .add(new ActionProperty(
                        UNDELETE_ASSETS_RESULT,
                        "The job context variable that stores the result of the deletion. Possible results are success, failed, or partial success.",
                        "Undelete result", false,
                        PropertyDataType.STRING, "{"
                                + UNDELETE_ASSETS_RESULT + "}",
                        PropertyType.OUTPUT));
        // this is for storing additional details. Example: Error details
        actionProperties
                .add(new ActionProperty(
                        UNDELETE_ASSETS_DETAILS,
                        "The job context variable that stores error details.",
                        "Error details", false, PropertyDataType.STRING,
                        "{" + UNDELETE_ASSETS_DETAILS + "}",
                        PropertyType.OUTPUT));
    }

    /**
     * Reads the ids and the serialized undelete options, runs the undelete in bulk, then writes
     * the outcome and the details to the job context.
     */
    @Override
    protected StepStatus executeBaseStep(JobData jobData,
            JobContext jobContext, SecuritySession securitySession)
            throws BaseTeamsException {
        log.trace(">>executeBaseStep UnDeleteAssets");
        // get the assets ids context variable
        String folderIdStr = getBeanProperties().get(ASSET_IDS);
        // get the asset option(deleted options)
        String assetUndeleteOptions = getBeanProperties().get(
                ASSET_OPTIONS);
        log.trace("Asset Options for performing the un-delete operation : "
                + assetUndeleteOptions);
        Object assetIdsObject = getDataFromContext(folderIdStr, jobContext);
        // The id check comes before deserializing the options, so a missing id value is reported
        // first.
        if (assetIdsObject == null) {
            throw new BaseTeamsException(
                    ErrorCode.ACTIVITIES.INVALID_REQUEST, "Asset ids cannot be null");
        }
        // get the assets ids from context variable if set
        List<AssetIdentifier> assetIdList = getAssetIds(assetIdsObject);
        if (log.isDebugEnabled()) {
            log.debug("Un-deleting the assets with id's:  ");
            for (AssetIdentifier assetId : assetIdList) {
                log.debug(assetId);
            }
        }
        JAXBSerializer jaxbSerializer = new JAXBSerializer();
        // The options string is required by the property definition. A string that does not
        // deserialize stops the step before any asset is touched.
        AssetStateOptions assetStateOptions = jaxbSerializer.deserializeBean(
                assetUndeleteOptions, AssetStateOptions.class);

        BulkAssetResult undeleteAssetResult = unDelete(assetIdList,
                assetStateOptions, jobContext, securitySession);
        updateJobContext(undeleteAssetResult, jobContext);
        log.trace("<<executeBaseStep unDeleteAssets");
        return StepStatus.COMPLETED;
    }

    /**
     * this method will perform un-delete activity on the assets passed as
     * param. After the un-delete operation is completed, the result,exception
     * details are populated and returned as return value.
     * 
     * @param assetIdList
     *            List of assets that needs to be un-deleted. Here we use
     *            List<AssetIdentifier> return by getAssetIds(Object) method.
     * @param assetStateOptions
     *            AssetStateOptions details
     * @param jobContext
     *            the job context
     * @param securitySession
     *            the security session
     * @return BulkAssetResult
     * @throws BaseTeamsException
     *             if the un-delete task fails
     */
    protected BulkAssetResult unDelete(
            List<AssetIdentifier> assetIdList,
            AssetStateOptions assetStateOptions, JobContext jobContext,
            SecuritySession securitySession) throws BaseTeamsException {
        log.trace(">>unDelete");
        TaskRequest request = getTaskRequest();
        // This lets the remaining assets be restored when some fail, and those failures are
        // reported through the bulk result.
        request.setBulkErrorHandlingAction(BulkProcessingConstants.ErrorHandlingActions.CONTINUE_AND_PROCESS_REMAINING);
        AssetIdsSelectionContext assetIdSelectionContext = new AssetIdsSelectionContext();

        List<TeamsIdentifier> teamsIdList = new ArrayList<TeamsIdentifier>(
                assetIdList.size());
        for (AssetIdentifier assetId : assetIdList) {
            teamsIdList.add(new TeamsIdentifier(assetId.asString()));
        }

        assetIdSelectionContext.setAssetIds(teamsIdList);
        // call undeletetask
        UndeleteAssetUsingSelectionContext undeleteAssetUsingSelectionContext = new UndeleteAssetUsingSelectionContext(
                assetIdSelectionContext, assetStateOptions);
        // getResultDetails gives the per-item bulk result instead of a single success flag.
        BulkAssetResult undeleteAssetResult = (BulkAssetResult) undeleteAssetUsingSelectionContext
                .execute(request, securitySession).getResultDetails();
        log.trace("<<unDelete");
        return undeleteAssetResult;
    }

    /**
     * this method will set the result of the undelete operation and
     * undeleteAssetDetails in JobContext.
     * 
     * @param result
     *            BulkAssetResult object of unDelete operation. Result of
     *            execution will have entries in the failed details.
     * @param jobContext
     *            the job context to store the result in
     * @throws BaseTeamsException
     *             if the result cannot be stored
     */
    protected void updateJobContext(BulkAssetResult result,
            JobContext jobContext) throws BaseTeamsException {
        // Maps the bulk result code to SUCCESS (0), PARTIAL_SUCCESS (1) or FAILED (2). For a null
        // result or any other code, no result word is written, but the details variable is still
        // set.
        log.trace(">>updateJobContext");
        // result codes: 0 = succeeded, 1 = partial success, 2 = failed
        if (result != null
                && result.getResultCode() == 2) {
            setDataToContext(
                    getBeanProperties().get(UNDELETE_ASSETS_RESULT),
                    "FAILED", jobContext);
        } else if (result != null
                && result.getResultCode() == 0) {
            setDataToContext(
                    getBeanProperties().get(UNDELETE_ASSETS_RESULT),
                    "SUCCESS", jobContext);
        } else if (result != null
                && result.getResultCode() == 1) {
            setDataToContext(
                    getBeanProperties().get(UNDELETE_ASSETS_RESULT),
                    "PARTIAL_SUCCESS", jobContext);
        }
        // Exception details are filled in on the result before it is stored, so the details
        // variable carries the error information.
        ActivityUtils.updateExceptionDetails((BulkProcessingResult) result);
        setDataToContext(
                getBeanProperties().get(UNDELETE_ASSETS_DETAILS),
                result, jobContext);
        log.trace("<<updateJobContext");
    }

}
