/*
 * Searches one asset's stored speech-text entries for a given string and returns the matching
 * VideoSpeechText items. executeTask first repeats the insights task's checks on the asset: its
 * model id must belong to the media analysis video field group, and its content must be VIDEO or
 * AUDIO. It then hands the asset id and search string to MediaAnalysisStorageManager, which does
 * the matching. The result is null when nothing matches.
 */
package com.weldero.server.mediaanalysis.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.services.AssetDataLoadRequest;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.task.RetrieveAssetsAndDataTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.metadata.admin.task.RetrieveMetadataModelsByFieldGroupTask;
import com.weldero.mediaanalysis.video.VideoSpeechText;
import com.weldero.server.mediaanalysis.entity.MediaAnalysisStorageManager;
import com.weldero.server.mediaanalysis.entity.VideoSpeechTextEntity;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Get videoSpeechText data for given search string
 */
public class SearchMediaAnalysisVideoSpeechTextTask extends TeamsTask<List<VideoSpeechText>> {

    private static final Log log = LogFactory.getLog(SearchMediaAnalysisVideoSpeechTextTask.class);
    private AssetIdentifier assetId = null;
    private String searchString = null;

    public SearchMediaAnalysisVideoSpeechTextTask(AssetIdentifier assetId, String searchString) {
        this.assetId = assetId;
        this.searchString = searchString;
    }

    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
            throws BaseTeamsException {
        super.assertParameterNotNull("assetId", this.assetId);
        // Both values are required; the search string is passed to storage as given.
        super.assertParameterNotNull("searchString", this.searchString);
    }

    @Override
    protected TaskResult<List<VideoSpeechText>> executeTask(TaskRequest request, SecuritySession session)
            throws BaseTeamsException {
        log.debug(">>>SearchMediaAnalysisVideoSpeechTextTask");
        // Check field group
        RetrieveMetadataModelsByFieldGroupTask fieldGroupToModelMapTask = new RetrieveMetadataModelsByFieldGroupTask(
                "ELDANEX.CATEGORY.MEDIA ANALYSIS VIDEO");
        List<Integer> fieldGroupToModelList = (List) fieldGroupToModelMapTask.execute(request, session)
                .getResultObject();

        // Unlike the insights task, a null or empty model list does not fail here: the asset
        // checks are skipped and the search still runs.
        if (fieldGroupToModelList != null && fieldGroupToModelList.size() > 0) {
            // make sure asset exists
            AssetDataLoadRequest dataRequest = new com.eldanex.asset.services.AssetDataLoadRequest();
            AssetIdentifier[] assetIdentifiers = { this.assetId };
            RetrieveAssetsAndDataTask task = new RetrieveAssetsAndDataTask(assetIdentifiers, dataRequest);
            AssetEntity[] assetEntity = task.execute(request, session).getResultObject();
            // make sure asset field group matches get its model name
            for (AssetEntity asset : assetEntity) {
                // With && binding tighter than ||, this fails when the model id is not listed or
                // when the content type is neither VIDEO nor AUDIO.
                if (!fieldGroupToModelList.contains(asset.getAsset().getLegacyModelId())
                        || (!asset.getContentType().equals("VIDEO"))
                        && (!asset.getContentType().equals("AUDIO"))) {
                    throw new BaseTeamsException("ComponentMsg131126",
                            "Invalid asset Id to retreive video insights " + this.assetId);
                }
            }
        }

        // The matching rules live in the storage manager; this task only unwraps what it returns.
        List<VideoSpeechTextEntity> speechTextEntities = MediaAnalysisStorageManager.getInstance()
                .searchVideoSpeechTextInsights(assetId, searchString, request.getStorageContext());
        // Stays null, not an empty list, when there are no matches.
        List<VideoSpeechText> speechTextList = null;
        if (speechTextEntities != null && speechTextEntities.size() > 0) {
            speechTextList = new ArrayList<VideoSpeechText>(speechTextEntities.size());
            for (VideoSpeechTextEntity entity : speechTextEntities) {
                speechTextList.add(entity.getVideoSpeechText());
            }

        }
        TaskResult<List<VideoSpeechText>> result = new TaskResult<List<VideoSpeechText>>();
        result.setResultObject(speechTextList);
        log.debug("<<<SearchMediaAnalysisVideoSpeechTextTask");

        return result;
    }

}
