/*
 * Loads the stored keyframes of an asset's video that lie within the video's SMPTE in and out
 * points and within a given keyframe position window, then attaches their content. With no
 * requested data source, each keyframe's content is fetched as a byte array and also set as its
 * thumbnail. With a data source, ContentInfo records are read in one batch by content id and set
 * on the keyframes, and content data is fetched too when the source is byte array, file, input
 * stream or URL. The keyframe entities are updated in place, so the list from the storage manager
 * is what the result carries.
 */
package com.eldanex.server.video.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.content.ContentData;
import com.eldanex.content.ContentData.ContentDataSource;
import com.eldanex.content.ContentDataRequest;
import com.eldanex.content.ContentInfo;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.content.entity.ContentInfoEntity;
import com.eldanex.server.content.entity.ContentInfoEntityStorageManager;
import com.eldanex.server.content.task.RetrieveContentTask;
import com.eldanex.server.video.entity.VideoKeyframeEntity;
import com.eldanex.server.video.entity.VideoKeyframeEntityStorageManager;
import com.eldanex.server.video.util.VideoMetadataUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Gets list of concrete video keyframes that are associated with an asset's video, and
 * that are within the asset's video clipping range.
 *
 */
public class RetrieveKeyframesTask extends TeamsTask<List>
{
    private static final Log log = LogFactory.getLog(RetrieveKeyframesTask.class);
    private AssetIdentifier assetId = null;
    /**
     * Keyframe position bounds passed to the storage query alongside the SMPTE range.
     */
    private int keyframePositionIn = 0;
    private int keyframePositionOut = 0;
    /**
     * Null means fetch bytes and set thumbnails; any other value selects the ContentInfo path in
     * executeTask.
     */
    private ContentDataSource requestedDataType = null;

    /**
     * Always throws, so the asset id, positions and data source must come through the
     * four-argument constructor.
     */
    public RetrieveKeyframesTask()
    {
        throw new IllegalArgumentException("use alternative constructor");
    }

    public RetrieveKeyframesTask(AssetIdentifier assetId, int keyframePositionIn, int keyframePositionOut, ContentDataSource requestedDataType)
    {
        this.assetId = assetId;
        this.keyframePositionIn = keyframePositionIn;
        this.keyframePositionOut = keyframePositionOut;
        this.requestedDataType = requestedDataType;
    }

    @Override
    @SuppressWarnings("unchecked")
    public TaskResult<List> executeTask(TaskRequest taskRequest, SecuritySession securitySession) throws BaseTeamsException
    {
        log.trace("executeTask() enter");

        VideoMetadataUtil videoMetadataUtil = new VideoMetadataUtil();
        // Loading the video metadata supplies the asset id and SMPTE range that bound the keyframe
        // query.
        videoMetadataUtil.load(assetId, taskRequest, securitySession);

        List videoKeyframeEntityList =
                VideoKeyframeEntityStorageManager.getInstance().retrieveKeyframes(videoMetadataUtil.getAssetId(),
                        videoMetadataUtil.getSmpteIn(), videoMetadataUtil.getSmpteOut(), this.keyframePositionIn,
                        this.keyframePositionOut, taskRequest.getStorageContext());

        // The branch is chosen by requestedDataType alone; both loaders update the same entity
        // objects that go into the result.
        if (requestedDataType == null) {
            loadKeyframeContentData(videoKeyframeEntityList, taskRequest, securitySession);
        }
        else {
            loadKeyframeContentInfo(videoKeyframeEntityList, taskRequest, securitySession);
        }

        TaskResult<List> taskResult = new TaskResult<List>();
        // The original list is returned; its entities already carry the loaded content.
        taskResult.getResultDetails().setResultObject(videoKeyframeEntityList);
        taskResult.getResultDetails().setResultCode(0);

        log.trace("executeTask() exit");
        return taskResult;
    }

    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
    }

    private void loadKeyframeContentData(List<VideoKeyframeEntity> videoKeyframeEntityList, TaskRequest request, SecuritySession session)
            throws BaseTeamsException {

        log.trace(">>>LoadKeyframeContentData");

        // The requested data type stays null here, so each per-keyframe fetch defaults it to a
        // byte array and stores the bytes as the keyframe thumbnail.
        for (Object entityObj : videoKeyframeEntityList) {
            loadKeyframeContentData((VideoKeyframeEntity)entityObj, request, session);
        }

        log.trace("<<<LoadKeyframeContentData");
    }

    private void loadKeyframeContentData(VideoKeyframeEntity entity, TaskRequest request, SecuritySession session) throws BaseTeamsException {

        File destinationFile = null;
        ContentDataRequest dataRequest = null;
        // Example: with requestedDataType null the fetch uses BYTE_ARRAY; with FILE it uses FILE
        // and no thumbnail is set.
        ContentDataSource dataType = (this.requestedDataType == null) ? ContentData.ContentDataSource.BYTE_ARRAY : this.requestedDataType;

        TeamsIdentifier contentId = entity.getVideoKeyframe().getObjectId();
        // Keyframes with no content object id are left untouched.
        if (contentId != null) {

            if (log.isDebugEnabled()) {
                log.debug("Fetching keyframe content for Id [" + entity.getVideoKeyframe().getId().getTeamsId() + "] ...");
            }

            // destinationFile and dataRequest are always null in this call.
            RetrieveContentTask fetchContentTask =
                    new RetrieveContentTask(contentId, dataType, destinationFile, dataRequest);
            TaskResult taskResult = fetchContentTask.execute(request, session);
            ContentData contentData = ((ContentData)taskResult.getResultObject());

            // Content data is attached only when the keyframe already has a ContentInfo; on the
            // ContentInfo path that info was set just before this call.
            if (entity.getVideoKeyframe().getContentInfo() != null) {
                entity.getVideoKeyframe().getContentInfo().setContentData(contentData);
            }

            // Only the default byte-array fetch fills the thumbnail, from the content bytes.
            if (this.requestedDataType == null) {
                entity.getVideoKeyframe().setThumbnail(contentData.getContentBytes());
            }

            if (log.isDebugEnabled()) {
                log.debug("Succeeded in fetching keyframe content for Id [" + entity.getVideoKeyframe().getId().getTeamsId() + "].");
            }
        }

    }

    private List<VideoKeyframeEntity> loadKeyframeContentInfo(List<VideoKeyframeEntity> videoKeyframeEntityList, TaskRequest request, SecuritySession session)
            throws BaseTeamsException {

        // Sized for every keyframe but filled from the front only with ids that exist; for three
        // keyframes where the second has no id, the array holds the first and third ids then one
        // null slot.
        TeamsIdentifier[] contentIds = new TeamsIdentifier[videoKeyframeEntityList.size()];

        int i = 0;
        for (VideoKeyframeEntity entity : videoKeyframeEntityList) {

            if (entity.getVideoKeyframe().getObjectId() != null) {
                contentIds[i] = entity.getVideoKeyframe().getObjectId();
                i++;
            }
        }

        // One storage call returns ContentInfo entities keyed by content id for the whole batch.
        Map<TeamsIdentifier, ContentInfoEntity> map = ContentInfoEntityStorageManager.getInstance().retrieveContentInfoEntitiesById(contentIds, request.getStorageContext());

        List<VideoKeyframeEntity> vidoVideoKeyframeEntityList = new ArrayList<VideoKeyframeEntity>(videoKeyframeEntityList.size());

        //Set the ContentInfo on each keyframe that has content, and load its content data for data source requests
        for (VideoKeyframeEntity entity : videoKeyframeEntityList) {
            VideoKeyframeEntity videoKeyframeEntity = entity;

            if (entity.getVideoKeyframe().getObjectId() != null) {
                // Every keyframe with an id needs an entry in the map from the batch read.
                ContentInfo contentInfo = map.get(entity.getVideoKeyframe().getObjectId()).getContentInfo();
                videoKeyframeEntity.getVideoKeyframe().setContentInfo(contentInfo);
            }

            // Any other non-null data source stops at setting ContentInfo without fetching the
            // content data.
            if (this.requestedDataType == ContentDataSource.BYTE_ARRAY || this.requestedDataType == ContentDataSource.FILE
                    || this.requestedDataType == ContentDataSource.INPUTSTREAM || this.requestedDataType == ContentDataSource.URL) {
                // The single-keyframe overload then fetches with the requested data source, not
                // the byte-array default, and sets no thumbnail.
                loadKeyframeContentData(videoKeyframeEntity, request, session);
            }

            // The new list holds the same entity objects in the same order as the input.
            vidoVideoKeyframeEntityList.add(videoKeyframeEntity);
        }


        return vidoVideoKeyframeEntityList;
    }

}
