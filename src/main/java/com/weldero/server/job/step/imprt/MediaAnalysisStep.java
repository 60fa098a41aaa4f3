/*
 * Queues assets from an import job for image analysis, intelligent crop and video/audio analysis.
 * On its first run the step takes asset id lists from the job context. If none of those lists is
 * present, it picks assets from the import's id list instead: an asset qualifies when its model
 * belongs to the field group for a kind of analysis and the asset is not deleted, select-deleted
 * or checked out. It builds one queue entry per asset and kind, clears the analysis date on assets
 * with a version above 1, submits the entries, sets an initiated flag in the context and returns
 * STOP. A later run that finds the flag true turns the status stored in the context into a final
 * step status.
 */
package com.weldero.server.job.step.imprt;

import com.eldanex.asset.AssetIdMap;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.services.AssetDataLoadRequest;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.MetadataCollection;
import com.eldanex.metadata.MetadataField;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.metadata.task.RetrieveMetadataTask;
import com.eldanex.server.asset.metadata.task.SaveMetadataTask;
import com.eldanex.server.asset.task.RetrieveAssetsAndDataTask;
import com.eldanex.server.metadata.admin.task.RetrieveMetadataModelsByFieldGroupTask;
import com.weldero.job.JobContext;
import com.weldero.job.context.ListContextWrapper;
import com.weldero.mediaanalysis.MediaAnalysisJobType;
import com.weldero.mediaanalysis.MediaAnalysisQueue;
import com.weldero.mediaanalysis.MediaAnalysisQueuePriority;
import com.weldero.mediaanalysis.MediaAnalysisQueueStatus;
import com.weldero.server.job.step.AbstractBaseStep;
import com.weldero.server.job.step.JobData;
import com.weldero.server.job.step.StepStatus;
import com.weldero.server.mediaanalysis.task.AddAssetstoMediaAnalysisQueueTask;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Job step that hands assets to the media analysis queue and reports the outcome on a later
 * invocation.
 */
public class MediaAnalysisStep extends AbstractBaseStep {

    private static final Log log = LogFactory.getLog(MediaAnalysisStep.class);

    /**
     * Runs in one of two modes chosen by the initiated flag: report a stored status, or build and
     * submit queue entries. Any BaseTeamsException from the tasks is logged and rethrown.
     */
    @Override
    protected StepStatus executeBaseStep(JobData jobData, JobContext jobContext, SecuritySession securitySession)
            throws BaseTeamsException {
        log.trace(">>executeStep()");
        // A true flag means entries were already submitted, so no assets are queued again.
        Boolean mediaAnalysisStepInitated = (Boolean) getDataFromContext("{mediaAnalysisStepInitated}", jobContext);
        if (mediaAnalysisStepInitated != null && mediaAnalysisStepInitated) {
            String stepStatus =  (String) getDataFromContext("{mediaAnalysisStepStatus}", jobContext);
            // Both COMPLETED_WITH_ERRORS and FAILED, compared ignoring case, give
            // COMPLETED_WITH_ERRORS; any other stored value gives COMPLETED.
            if (stepStatus.equalsIgnoreCase("COMPLETED_WITH_ERRORS")) {
                return StepStatus.COMPLETED_WITH_ERRORS ;
            } else if (stepStatus.equalsIgnoreCase("FAILED")) {
                return StepStatus.COMPLETED_WITH_ERRORS ;
            }
            return StepStatus.COMPLETED;
        }
        // A null list means the context did not supply ids for that kind of analysis.
        List<AssetIdentifier> imageAnalysisAssetIds = null, videoAnalysisAssetIds = null, intelligentCropAssetIds = null;
        ListContextWrapper<AssetIdentifier> imageAssetIdsContextWrapper = (ListContextWrapper<AssetIdentifier>) getDataFromContext("{imageAnalysisAssetIds}", jobContext);
        if (imageAssetIdsContextWrapper != null)
            imageAnalysisAssetIds = imageAssetIdsContextWrapper.getListData();

        ListContextWrapper<AssetIdentifier> videoAssetIdsContextWrapper = (ListContextWrapper<AssetIdentifier>) getDataFromContext("{videoAnalysisAssetIds}", jobContext);
        if (videoAssetIdsContextWrapper != null)
            videoAnalysisAssetIds = videoAssetIdsContextWrapper.getListData();

        ListContextWrapper<AssetIdentifier> cropAssetIdsContextWrapper = (ListContextWrapper<AssetIdentifier>) getDataFromContext("{intelligentCropAssetIds}", jobContext);
        if (cropAssetIdsContextWrapper != null)
            intelligentCropAssetIds = cropAssetIdsContextWrapper.getListData();

        // If even one list was supplied, automatic selection is skipped entirely. Lists that are
        // still null are then skipped by the loops that build entries.
        boolean analysisAssetIdsExists = false;
        if (imageAnalysisAssetIds != null || videoAnalysisAssetIds != null || intelligentCropAssetIds != null) {
            analysisAssetIdsExists = true;
        }
        // Ids from the import step; they are only used when no analysis lists were supplied.
        List<AssetIdentifier> assetIdList = ((ListContextWrapper<AssetIdentifier>) getDataFromContext("{assetIds}",
                jobContext)).getListData(); // asset ids of import step

        try {
            List<MediaAnalysisQueue> analysisQueueList = new ArrayList<>();
            if (!analysisAssetIdsExists) {
                imageAnalysisAssetIds = new ArrayList<>();
                videoAnalysisAssetIds = new ArrayList<>();
                intelligentCropAssetIds = new ArrayList<>();
                boolean isImageModelsExists = false;
                boolean isVideoModelsExists = false;
                boolean isIntelligentCropModelExists = false;
                // Each field group lookup returns the Integer model ids tied to that group. An
                // asset's legacy model id is matched against these lists below.
                RetrieveMetadataModelsByFieldGroupTask fieldGroupToModelMapTask = new RetrieveMetadataModelsByFieldGroupTask(
                        "ELDANEX.CATEGORY.MEDIA ANALYSIS");
                List<Integer> imageFieldGroupToModelList = fieldGroupToModelMapTask
                        .execute(getTaskRequest(), securitySession).getResultObject();
                // A null or empty result disables image analysis; the crop and video checks below
                // follow the same rule.
                if (imageFieldGroupToModelList != null && imageFieldGroupToModelList.size() > 0) {
                    isImageModelsExists = true;
                }

                fieldGroupToModelMapTask = new RetrieveMetadataModelsByFieldGroupTask(
                        "ELDANEX.CATEGORY.INTELLIGENTCROP DATA");
                List<Integer> intelligentCropFieldGroupToModelList = fieldGroupToModelMapTask
                        .execute(getTaskRequest(), securitySession).getResultObject();

                if (intelligentCropFieldGroupToModelList != null && !intelligentCropFieldGroupToModelList.isEmpty()) {
                    isIntelligentCropModelExists = true;
                }

                fieldGroupToModelMapTask = new RetrieveMetadataModelsByFieldGroupTask(
                        "ELDANEX.CATEGORY.MEDIA ANALYSIS VIDEO");
                List<Integer> videoFieldGroupToModelList = fieldGroupToModelMapTask
                        .execute(getTaskRequest(), securitySession).getResultObject();
                if (videoFieldGroupToModelList != null && videoFieldGroupToModelList.size() > 0) {
                    isVideoModelsExists = true;
                }

                // Assets are loaded only when at least one kind of analysis has models. Otherwise
                // the three lists stay empty and the step finishes as COMPLETED.
                if (isImageModelsExists || isVideoModelsExists || isIntelligentCropModelExists) {
                    AssetDataLoadRequest dataRequest = new AssetDataLoadRequest();
                    AssetIdentifier[] assetIdentifiers = assetIdList.toArray(new AssetIdentifier[0]);
                    RetrieveAssetsAndDataTask task = new RetrieveAssetsAndDataTask(assetIdentifiers, dataRequest);
                    AssetEntity[] assetEntity = task.execute(getTaskRequest(), securitySession)
                            .getResultObject();

                    // Deleted, select-deleted and checked-out assets are never queued.
                    for (AssetEntity asset : assetEntity) {
                        if (!asset.getAsset().isDeleted() && !asset.getAsset().isSelectDeleted()
                                && !asset.getAsset().isCheckedOut()) {
                            // A BITMAP asset can land in both the image list and the crop list.
                            // For example, if its model id is in both model lists, it gets two
                            // queue entries.
                            if (StringUtils.equals(asset.getContentType(), "BITMAP")) {
                                if (isImageModelsExists && imageFieldGroupToModelList.contains(asset.getAsset().getLegacyModelId())) {
                                    imageAnalysisAssetIds.add(asset.getAsset().getAssetId());
                                }
                                if (isIntelligentCropModelExists && intelligentCropFieldGroupToModelList.contains(asset.getAsset().getLegacyModelId())) {
                                    intelligentCropAssetIds.add(asset.getAsset().getAssetId());
                                }
                            }  else if ((StringUtils.equals(asset.getContentType(), "VIDEO") || StringUtils.equals(asset.getContentType(), "AUDIO")) && isVideoModelsExists &&
                                    videoFieldGroupToModelList.contains(asset.getAsset().getLegacyModelId())) {
                                        videoAnalysisAssetIds.add(asset.getAsset().getAssetId());
                            }
                        }
                    }
                }
            }

            // Every entry starts as QUEUED with priority NONE. Its timestamp is taken when it is
            // built, and it carries the session user's id.
            if (imageAnalysisAssetIds != null) {
                for (AssetIdentifier assetId : imageAnalysisAssetIds) {
                    MediaAnalysisQueue queue = new MediaAnalysisQueue();
                    queue.setAssetId(assetId);
                    queue.setStatus(MediaAnalysisQueueStatus.QUEUED);
                    queue.setPriority(MediaAnalysisQueuePriority.NONE);
                    queue.setQueuedTime(new Timestamp(Calendar.getInstance().getTimeInMillis()));
                    queue.setJobUserId(securitySession.getUserId().toString());
                    queue.setJobType(MediaAnalysisJobType.IMAGE_ANALYSIS);
                    analysisQueueList.add(queue);
                }
            }

            // Crop entries follow the same pattern, with job type INTELLIGENT_CROP.
            if (intelligentCropAssetIds != null) {
                for (AssetIdentifier assetId : intelligentCropAssetIds) {
                    MediaAnalysisQueue queue = new MediaAnalysisQueue();
                    queue.setAssetId(assetId);
                    queue.setStatus(MediaAnalysisQueueStatus.QUEUED);
                    queue.setPriority(MediaAnalysisQueuePriority.NONE);
                    queue.setQueuedTime(new Timestamp(Calendar.getInstance().getTimeInMillis()));
                    queue.setJobUserId(securitySession.getUserId().toString());
                    queue.setJobType(MediaAnalysisJobType.INTELLIGENT_CROP);
                    analysisQueueList.add(queue);
                }
            }

            // Video entries follow the same pattern, with job type VIDEO_ANALYSIS.
            if (videoAnalysisAssetIds != null) {
                for (AssetIdentifier assetId : videoAnalysisAssetIds) {
                    MediaAnalysisQueue queue = new MediaAnalysisQueue();
                    queue.setAssetId(assetId);
                    queue.setStatus(MediaAnalysisQueueStatus.QUEUED);
                    queue.setPriority(MediaAnalysisQueuePriority.NONE);
                    queue.setQueuedTime(new Timestamp(Calendar.getInstance().getTimeInMillis()));
                    queue.setJobUserId(securitySession.getUserId().toString());
                    queue.setJobType(MediaAnalysisJobType.VIDEO_ANALYSIS);
                    analysisQueueList.add(queue);
                }
            }


            // With nothing to queue, the step returns COMPLETED at once: no flag is set, no
            // metadata is touched and STOP is not returned.
            if (analysisQueueList.size()<=0) {
                return StepStatus.COMPLETED;
            }
            // The count is of queue entries, so an asset queued for both image and crop is counted
            // twice.
            log.info("Added " + analysisQueueList.size() + " assets to Queue for Media Analysis processing");
            // The id list can repeat an asset that has more than one entry.
            List<AssetIdentifier> assetsIdtoAddQList = analysisQueueList.stream().map(MediaAnalysisQueue::getAssetId)
                    .collect(Collectors.toList());
            // Clears the analysis date on versioned assets before the entries are submitted.
            setVersionedAssetsMA(assetsIdtoAddQList, securitySession);
            // The job's otmmJobId parameter goes to the queue task together with the entries.
            Long otmmJobId = (Long)jobData.getJobParameters().get("otmmJobId");
            AddAssetstoMediaAnalysisQueueTask queueTask = new AddAssetstoMediaAnalysisQueueTask(analysisQueueList, otmmJobId );
            queueTask.execute(getTaskRequest(), securitySession);

        } catch (BaseTeamsException e) {
            // Records COMPLETED_WITH_ERRORS in the context before rethrowing, so the failure is
            // visible both there and to the caller.
            setDataToContext("jobStatus", StepStatus.COMPLETED_WITH_ERRORS.name(), jobContext);
            log.error("Error occured while adding Media Analysis assets to queue", e);
            throw e;
        }

        // With this flag set, the next invocation takes the early reporting branch.
        setDataToContext("mediaAnalysisStepInitated",new Boolean(true),jobContext);

        log.trace("<<executeStep()");
        // STOP is returned only after a successful submission. The final status comes from the
        // reporting branch on a later run.
        return StepStatus.STOP;

    }

    /**
     * Fetches the analysis date and asset version fields for all given assets in one retrieval.
     * For each asset with a version above 1, it sets the date value to null and saves that asset's
     * whole metadata collection with import validation rules applied. For example, an asset at
     * version 1 is left unchanged, while one at version 3 has its date cleared and saved.
     */
    private void setVersionedAssetsMA(List<AssetIdentifier> assetstoAddQList, SecuritySession securitySession) throws BaseTeamsException {
        MetadataField version_field = null;
        MetadataField date_field = null;
        // Both field ids are requested together, so a single task call covers every asset.
        TeamsIdentifier[] fieldIds = new TeamsIdentifier[2];
        fieldIds[0] = new TeamsIdentifier("ELDANEX.FIELD.MEDIAANALYSIS.DATE");
        fieldIds[1] = new TeamsIdentifier("ELDANEX.FIELD.ASSET VERSION");
        RetrieveMetadataTask metaTask = new RetrieveMetadataTask(assetstoAddQList.toArray(new AssetIdentifier[0]), fieldIds);
        AssetIdMap<MetadataCollection> assetIdMap = metaTask.execute(getTaskRequest(), securitySession).getResultObject();
        // Loops over the ids in the returned map, not the input list, so only assets with returned
        // metadata are handled.
        for (AssetIdentifier assetId:assetIdMap.getAssetIds()) {
            // Both fields are looked up by id in each asset's collection; the order of the ids in
            // the request array plays no part in this lookup.
            version_field = (MetadataField)assetIdMap.getAssociatedObjectForAssetId(assetId).findElementById(new TeamsIdentifier("ELDANEX.FIELD.ASSET VERSION"));
            date_field = (MetadataField)assetIdMap.getAssociatedObjectForAssetId(assetId).findElementById(new TeamsIdentifier("ELDANEX.FIELD.MEDIAANALYSIS.DATE"));
            // The version is read as an int, and only values strictly greater than 1 lead to a
            // save.
            if (version_field.getValue().getIntValue()>1) {
                //clear the date field
                date_field.getValue().setValue(null);
                // The collection saved is the one just changed, so the null date is written
                // together with the asset's other fetched values.
                SaveMetadataTask saveMetaTask = new SaveMetadataTask(assetId.asAssetIdArray(), assetIdMap.getAssociatedObjectForAssetId(assetId));
                saveMetaTask.setApplyImportValidationRules(true);
                saveMetaTask.execute(getTaskRequest(), securitySession);
            }
        }

    }


}
