/*
 * Restores deleted folders in a job step by reusing the asset-undelete step it extends.
 * executeBaseStep resolves the folder IDs from the job context through the variable named by
 * FOLDER_IDS, deserializes the HTML-escaped folder options into AssetStateOptions, and calls the
 * inherited unDelete. Its override of updateJobContext then writes a text status and the full bulk
 * result to the folder-specific output variables.
 */
package com.weldero.server.activity.step.folder;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.AssetStateOptions;
import com.eldanex.asset.BulkAssetResult;
import com.eldanex.common.bulk.BulkProcessingResult;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.ErrorCode;
import com.eldanex.common.serialization.JAXBSerializer;
import com.eldanex.security.SecuritySession;
import com.weldero.activity.ActionProperty;
import com.weldero.activity.DisplayType;
import com.weldero.activity.PropertyDataType;
import com.weldero.activity.PropertyType;
import com.weldero.job.JobContext;
import com.weldero.server.activity.step.asset.UndeleteAssetsStep;
import com.weldero.server.activity.util.ActivityUtils;
import com.weldero.server.job.step.JobData;
import com.weldero.server.job.step.StepStatus;

import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UndeleteFoldersStep extends UndeleteAssetsStep {

    private static final Log log = LogFactory.getLog(UndeleteFoldersStep.class);

    /**
     * The four keys below replace the parent step's property names for this step.
     */
    private static final String FOLDER_IDS = "folderIds";

    private static final String FOLDER_OPTIONS = "folderOptions";

    private static final String UNDELETE_FOLDERS_RESULT = "undeleteFoldersResult";

    private static final String UNDELETE_FOLDERS_DETAILS = "undeleteFoldersDetails";

    @Override
    protected void initializeProperties(Set<ActionProperty> actionProperties) {

        // The options are required and edited through the "UnDeleteFolders" named view;
        // executeBaseStep deserializes this value as AssetStateOptions.
        ActionProperty folderOptionsActionproperty = new ActionProperty(FOLDER_OPTIONS, "Specify whether to undelete subfolders and folder contents.", "Undelete options", Boolean.valueOf(true), DisplayType.NAMED_VIEW, "UnDeleteFolders", PropertyType.INPUT);
        folderOptionsActionproperty.setViewClass("com.weldero.mediamanager.restapi.params.AssetStateOptionsParam");
        actionProperties.add(folderOptionsActionproperty);

        // The value is the name of a context variable, "{assetIds}" by default, and not the IDs
        // themselves.
        actionProperties.add(new ActionProperty(FOLDER_IDS, "The activity context variable that stores the IDs of deleted folders to be restored.", "Folder", Boolean.valueOf(true), PropertyDataType.STRING, "{assetIds}", PropertyType.INPUT));
        // Both output properties are optional; if they are unset, updateJobContext passes null
        // names to setDataToContext.
        actionProperties.add(new ActionProperty(UNDELETE_FOLDERS_RESULT, "The activity context variable that stores the result of the deletion. Possible results are success, failed, or partial success.", "Undelete result", Boolean.valueOf(false), PropertyDataType.STRING, "{undeleteFoldersResult}", PropertyType.OUTPUT));
        actionProperties.add(new ActionProperty(UNDELETE_FOLDERS_DETAILS, "The activity context variable that store error details .", "Error details", Boolean.valueOf(false), PropertyDataType.STRING, "{undeleteFoldersDetails}", PropertyType.OUTPUT));
    }

    @Override
    protected StepStatus executeBaseStep(JobData jobData, JobContext jobContext, SecuritySession securitySession) throws BaseTeamsException {
        log.trace(">>executeBaseStep UnDeleteFolders");

        String folderIdStr = getBeanProperties().get(FOLDER_IDS);
        String folderOptions = getBeanProperties().get(FOLDER_OPTIONS);
        log.trace("Folder Options for performing the un-delete operation : " + folderOptions);
        // Now get the asset ids as list from the context object.
        Object assetIdsObject = getDataFromContext(folderIdStr, jobContext);
        // A missing context value fails the step before any undelete work starts.
        if (assetIdsObject == null) {
            throw new BaseTeamsException(ErrorCode.ACTIVITIES.INVALID_REQUEST, "Folder ids cannot be null");
        }

        // The inherited getAssetIds turns the raw context object into a typed ID list.
        List<AssetIdentifier> assetIdList = getAssetIds(assetIdsObject);

        // The guard avoids walking the list when debug logging is off.
        if (log.isDebugEnabled()) {
            log.debug("Un-deleting the folders with id's:  ");
            for (AssetIdentifier assetId : assetIdList) {
                log.debug(assetId);
            }
        }

        // Now invoke the undelete asset/folder tasks
        folderOptions = StringEscapeUtils.unescapeHtml(folderOptions);
        JAXBSerializer jaxbSerializer = new JAXBSerializer();
        AssetStateOptions assetStateOptions = jaxbSerializer.deserializeBean(folderOptions, AssetStateOptions.class);

        // The folder IDs and options go to the inherited unDelete, and updateJobContext below
        // receives the returned bulk result.
        BulkAssetResult undeleteFolderResult = unDelete(assetIdList, assetStateOptions, jobContext, securitySession);

        // Update the job context with the result
        updateJobContext(undeleteFolderResult, jobContext);

        log.trace("<<executeBaseStep UnDeleteFolders");
        return StepStatus.COMPLETED;
    }

    @Override
    protected void updateJobContext(BulkAssetResult result, JobContext jobContext) throws BaseTeamsException {
        log.trace(">>updateJobContext");
        // Result codes map as 2 to FAILED, 0 to SUCCESS and 1 to PARTIAL_SUCCESS; any other code,
        // or a null result, leaves the result variable unwritten.
        if (result != null && (result.getResultCode() == 2)) {
            setDataToContext(getBeanProperties().get(UNDELETE_FOLDERS_RESULT), "FAILED", jobContext);
        } else if (result != null && (result.getResultCode() == 0)) {
            setDataToContext(getBeanProperties().get(UNDELETE_FOLDERS_RESULT), "SUCCESS", jobContext);
        } else if (result != null && (result.getResultCode() == 1)) {
            setDataToContext(getBeanProperties().get(UNDELETE_FOLDERS_RESULT), "PARTIAL_SUCCESS", jobContext);
        }
        // ActivityUtils.updateExceptionDetails runs on the result before the whole object is
        // stored as the details variable, so any changes it makes are included in what later steps
        // read.
        ActivityUtils.updateExceptionDetails((BulkProcessingResult) result);
        setDataToContext(getBeanProperties().get(UNDELETE_FOLDERS_DETAILS), result, jobContext);
        log.trace("<<updateJobContext");
    }

}
