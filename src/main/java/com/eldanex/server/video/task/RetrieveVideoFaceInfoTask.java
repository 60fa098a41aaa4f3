/*
 * Looks up the face records stored for a video asset and returns their VideoFaceInfo objects,
 * attaching a record's thumbnail content info when it has one. Thumbnails are fetched one record
 * at a time through a content-info retrieval task under the caller's request and session. The
 * class does not extend the task base class, so callers invoke executeTask directly and the class
 * itself validates no parameters.
 */
package com.eldanex.server.video.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.content.entity.ContentInfoEntity;
import com.eldanex.server.content.task.RetrieveContentInfoTask;
import com.weldero.mediaanalysis.video.VideoFaceInfo;
import com.weldero.server.mediaanalysis.entity.MediaAnalysisStorageManager;
import com.weldero.server.mediaanalysis.entity.VideoFaceInfoEntity;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveVideoFaceInfoTask {
    private static final Log log = LogFactory.getLog(RetrieveVideoFaceInfoTask.class);
    private AssetIdentifier assetId = null;

    public RetrieveVideoFaceInfoTask(AssetIdentifier assetId) {
        this.assetId = assetId;
    }

    public TaskResult<List<VideoFaceInfo>> executeTask(TaskRequest taskRequest, SecuritySession securitySession)
            throws BaseTeamsException {
        log.trace("executeTask() enter");
        List<VideoFaceInfoEntity> faceInfoEntities = MediaAnalysisStorageManager.getInstance().retrieveVidoFacesInfo(
                assetId, taskRequest.getStorageContext());
        // Stays null when no face records exist, so callers then receive a null result object
        // rather than an empty list.
        List<VideoFaceInfo> faceInfoList = null;
        if (faceInfoEntities != null && faceInfoEntities.size() > 0) {
            faceInfoList = new ArrayList<VideoFaceInfo>(faceInfoEntities.size());
            for (VideoFaceInfoEntity entity : faceInfoEntities) {
                // The face info taken from the entity is changed in place when a thumbnail is
                // found, and is then added to the list.
                VideoFaceInfo faceInfo = entity.getVideofaceInfo();
                if (entity.getThumbnailObjectId() != null) {
                    RetrieveContentInfoTask task = new RetrieveContentInfoTask(entity.getThumbnailObjectId()
                            .asTeamsIdList());
                    TaskResult result = task.execute(taskRequest, securitySession);
                    ContentInfoEntity[] infoEntity = (ContentInfoEntity[]) result.getResultObject();
                    // Only the first returned content info is used; a null or empty result leaves
                    // the face info's thumbnail as the entity supplied it.
                    if (infoEntity != null && infoEntity.length != 0 && infoEntity[0].getContentInfo() != null) {
                        faceInfo.setThumbnailInfo(infoEntity[0].getContentInfo());
                    }
                }

                faceInfoList.add(faceInfo);
            }
        }
        TaskResult<List<VideoFaceInfo>> taskResult = new TaskResult<List<VideoFaceInfo>>();
        taskResult.setResultObject(faceInfoList);
        log.trace("executeTask() exit");
        return taskResult;
    }

}
