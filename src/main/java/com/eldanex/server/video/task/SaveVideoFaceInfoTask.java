/*
 * Saves a list of face records for a video asset, first storing any attached thumbnail image as
 * new content. The asset must load and be locked by the session before anything is written. Then,
 * for each face info that has a thumbnail, its thumbnail bytes are stored as a JPEG under the
 * content manager chosen from system settings, and its thumbnail is replaced by the stored content
 * info. A face info entity is created for the asset for every item in the list.
 */
package com.eldanex.server.video.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.content.ContentDataRequest;
import com.eldanex.content.ContentInfo;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.task.AssetTask;
import com.eldanex.server.common.entity.util.TeamsIdUtil;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.content.entity.ContentInfoEntity;
import com.eldanex.server.content.task.StoreNewContentTask;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.weldero.mediaanalysis.video.VideoFaceInfo;
import com.weldero.server.mediaanalysis.entity.MediaAnalysisStorageManager;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SaveVideoFaceInfoTask extends AssetTask {

    private static final Log log = LogFactory.getLog(SaveVideoFaceInfoTask.class);

    private AssetIdentifier videoAssetId = null;
    /**
     * Validation rejects an empty list. Its VideoFaceInfo objects are changed in place when their
     * thumbnails are stored.
     */
    List<VideoFaceInfo> videoFaceInfoList;

    public SaveVideoFaceInfoTask(AssetIdentifier videoAssetId, List<VideoFaceInfo> videoFaceInfoList) {
        super(videoAssetId);
        this.videoAssetId = videoAssetId;
        this.videoFaceInfoList = videoFaceInfoList;
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
            throws BaseTeamsException {
        assertParameterNotNull("Video Asset ID", videoAssetId);
        assertListNotEmpty("Video Face Info List", videoFaceInfoList);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        log.debug(">>SaveVideoFaceInfoTask");
        TaskResult result = new TaskResult();
        // Loads the asset given to the base constructor and checks that it is locked before any
        // content or entity is created, so an unlocked asset fails with nothing written by this
        // task.
        super.loadAssetsAndSetAssetIds(request, true, session);
        super.validateAssetsAreLocked(getAssets(), session);

        try {
            log.debug("Saving VideoFaceInfo...");
            if (!videoFaceInfoList.isEmpty()) {
                for (VideoFaceInfo videoFaceInfo : videoFaceInfoList) {
                    if (videoFaceInfo.getThumbnailInfo() != null) {
                        // The thumbnail is stored first because that call swaps the face info's
                        // thumbnail for content info carrying the stored content's id, so the face
                        // info passed to the entity creation below already refers to the stored
                        // content.
                        storeVideoSpeakerThumbnailContent(videoAssetId, videoFaceInfo, request, session);
                    }
                    MediaAnalysisStorageManager.getInstance().createVideoFaceInfoEntity(videoFaceInfo, videoAssetId,
                            request.getStorageContext());
                }
            }
        } catch (BaseTeamsException e) {

            // Only BaseTeamsException is caught; it is logged with the video asset id and rethrown
            // unchanged.
            StringBuilder builder = new StringBuilder("Save VideoFaceInfo task failed for video asset [")
                    .append(videoAssetId).append("].");

            log.error(builder.toString(), e);
            throw e;
        }

        log.trace("<<SaveVideoFaceInfoTask");

        return result;
    }

    /**
     * store the video speaker thumbnail in the content manager.
     * 
     * @param assetId
     *        video asset id
     * @param videoFaceInfo
     *        VideoSpeaker which contains thumbnail.
     * 
     * @param request
     * @param session
     * @throws BaseTeamsException
     */
    private void storeVideoSpeakerThumbnailContent(AssetIdentifier assetId, VideoFaceInfo videoFaceInfo,
            TaskRequest request, SecuritySession session) throws BaseTeamsException {

        log.trace(">>>storeVideoSpeakerThumbnailContent");

        if (log.isDebugEnabled()) {
            log.debug("Storing content for videoFaceInfo - assetId [" + assetId);
        }

        TeamsIdentifier contentManagerId = this.getContentManagerId();

        ContentDataRequest contentDataRequest = null;

        // create the content info to be stored
        ContentInfo contentInfo = new ContentInfo();
        // Only the raw bytes are copied from the incoming thumbnail; every other property of the
        // new content info is set here.
        contentInfo.setContentBytes(videoFaceInfo.getThumbnailInfo().getContentData().getContentBytes());

        contentInfo.setContentKind("VIDEOSPEAKER");
        contentInfo.setName(videoFaceInfo.getName());
        contentInfo.setMimeType("image/jpeg");
        contentInfo.setContentManagerId(contentManagerId);

        // The content file name is built from this generated id plus a .jpg suffix, which matches
        // the JPEG mime type set above.
        contentInfo.setId(TeamsIdUtil.generateUniqueId());
        contentInfo.setContentFileName(contentInfo.getId().toString() + ".jpg");

        // Width and height are marked as indeterminable rather than read from the image.
        contentInfo.setHeight(ContentInfo.INDETERMINABLE_RESOLUTION);
        contentInfo.setWidth(ContentInfo.INDETERMINABLE_RESOLUTION);

        ContentInfo[] contentInfoArray = new ContentInfo[] { contentInfo };
        StoreNewContentTask task = new StoreNewContentTask(contentInfoArray, contentDataRequest);
        TaskResult taskResult = task.execute(request, session);

        Object resultObject = taskResult.getResultObject();
        List<ContentInfoEntity> entityList = (List<ContentInfoEntity>) resultObject;

        if (entityList == null || entityList.size() == 0) {
            log.error("StoreNewContentTask returned null or empty content info entity list.");
        }

        ContentInfoEntity entity = entityList.get(0);

        // The stored entity's id replaces the generated one, so the face info ends up with the id
        // the content store returned.
        TeamsIdentifier objectId = entity.getContentInfo().getId();
        contentInfo.setId(objectId);

        // The face info now points at the newly built content info, bytes included, instead of the
        // thumbnail it arrived with.
        videoFaceInfo.setThumbnailInfo(contentInfo);

        if (log.isDebugEnabled()) {
            log.debug("Stored content for videoFaceInfo - objectId [" + objectId + "] - assetId [" + assetId);
        }

        log.trace("<<<storeVideoSpeakerThumbnailContent");

    }

    /**
     * Reads the video speaker content manager id from the IMPORT/SERVER system settings and passes
     * the general default content manager id as the fallback value. The chosen string is then
     * wrapped in a TeamsIdentifier.
     */
    private TeamsIdentifier getContentManagerId() {
        log.trace(">>>GetContentManagerId");

        String name = "VIDEO_SPEAKER_CONTENT_MANAGER_ID";
        String defaultContentManagerId = SystemSettingTaskHelper.getSystemSetting("IMPORT",
                "SERVER", "DEFAULT_CONTENT_MANAGER_ID");

        String id = SystemSettingTaskHelper.getSystemSetting("IMPORT",
                "SERVER", name, defaultContentManagerId);

        if (log.isDebugEnabled()) {
            log.debug("Content Manager Id for Keyframe content [" + id + "].");
        }
        log.trace(">>>GetContentManagerId");
        return new TeamsIdentifier(id);
    }
}
