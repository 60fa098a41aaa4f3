/*
 * Removes the face analysis data stored for one video asset: the VideoFaceInfoEntity rows, and
 * then the content behind the thumbnail object that each row references. The steps run in a fixed
 * order. First, the face rows are read and batch-deleted while their thumbnail object ids are
 * collected. Next, those ids are resolved to ContentInfoEntity records through
 * RetrieveContentInfoTask, and finally those records are handed to DeleteContentTask. Each step
 * returns the same empty result early when the step before it produced nothing.
 */
package com.eldanex.server.video.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.content.ContentDataRequest;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.entity.util.HibernateUtil;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.content.entity.ContentInfoEntity;
import com.eldanex.server.content.task.DeleteContentTask;
import com.eldanex.server.content.task.RetrieveContentInfoTask;
import com.weldero.server.mediaanalysis.entity.MediaAnalysisStorageManager;
import com.weldero.server.mediaanalysis.entity.VideoFaceInfoEntity;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PurgeVideoFaceInfoTask extends TeamsTask {
	private static final Log log = LogFactory.getLog(PurgeVideoFaceInfoTask.class);
	AssetIdentifier assetId = null;
	
	public PurgeVideoFaceInfoTask(AssetIdentifier assetId){
		this.assetId = assetId;
	}
	
	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		assertParameterNotNull("assetId", assetId);		
	}

	@Override
	protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		log.trace(">>>ExecuteTask. PurgeVideoSpeakerTask");
		TaskResult result = new TaskResult();
		
		// The face rows are deleted inside this call, before any content is looked up, so the
		// returned ids are all that the later steps use to find the thumbnails.
		List<TeamsIdentifier> objectIdList = queryAndDeleteVideoSpeakerObjectIds(assetId, request);
		// Null means no face rows were found for the asset.
		if(objectIdList == null || objectIdList.size() == 0){
			log.trace("<<<ExecuteTask. PurgeVideoSpeakerTask. No object ids to process.");
			return result;
		}		
		
		ContentInfoEntity[] entityArray = queryForContentInfoEntities(objectIdList, request, session);		
		if(entityArray != null && entityArray.length != 0) {
			log.trace("deleting the VideoSpeaker thumbnail Info");
			deleteContent(entityArray, request, session);
		}else{
			log.trace("<<<ExecuteTask. PurgeVideoSpeakerTask. No content info entities to process.");
			return result;
		}
		log.trace("<<<ExecuteTask. PurgeVideoSpeakerTask");
		return result;
	}

	/**
	 * Returns null rather than an empty list when there are no face rows; otherwise it adds one id
	 * per row, in row order, with duplicates kept.
	 */
	private List<TeamsIdentifier> queryAndDeleteVideoSpeakerObjectIds(AssetIdentifier assetId, TaskRequest request) throws BaseTeamsException{
		log.trace(">>>PurgeVideoSpeakerTask queryAndDeleteVideoSpeakerObjectIds");
		List<TeamsIdentifier> objectIdList = null;
		List<VideoFaceInfoEntity> videoFaceInfoEntities = MediaAnalysisStorageManager.getInstance().retrieveVidoFacesInfo(assetId, request.getStorageContext());		
		if (videoFaceInfoEntities!=null && videoFaceInfoEntities.size()>0) {
			// collect the thumbnail object ids, then delete the face info entities
			objectIdList = new ArrayList<TeamsIdentifier>(videoFaceInfoEntities.size());
			for (int i=0; i<videoFaceInfoEntities.size(); i++) {
				VideoFaceInfoEntity videoFaceInfoEntity = videoFaceInfoEntities.get(i);
				TeamsIdentifier objectId = videoFaceInfoEntity.getThumbnailObjectId();
				if (log.isDebugEnabled()) {
					log.debug("Keyframe object id [" + objectId + "] selected for deletion.");
				}
				objectIdList.add(objectId);
			}	
			// The delete runs in the request's Hibernate session only after every thumbnail id has
			// been read from the entities.
			HibernateUtil.batchDeleteEntities(videoFaceInfoEntities, request.getStorageContext().getHibernateSession());
		}		
		log.trace("<<<PurgeVideoSpeakerTask queryAndDeleteVideoSpeakerObjectIds");
		return objectIdList;
	}

	private ContentInfoEntity[] queryForContentInfoEntities(List<TeamsIdentifier> idList, TaskRequest request, SecuritySession session) throws BaseTeamsException {
		log.trace(">>>PurgeVideoSpeakerTask QueryForContentInfoEntities");
		RetrieveContentInfoTask fetchContentTask = new RetrieveContentInfoTask(idList);
		TaskResult result = fetchContentTask.execute(request, session);
		// The cast relies on RetrieveContentInfoTask returning a ContentInfoEntity array, or null,
		// which the caller treats the same as empty.
		ContentInfoEntity[] entityArray = (ContentInfoEntity[])result.getResultObject();
		log.trace("<<< PurgeVideoSpeakerTask QueryForContentInfoEntities");
		return entityArray;
	}
	
	private void deleteContent(ContentInfoEntity[] entityArray, TaskRequest request, SecuritySession session) throws BaseTeamsException {
		log.trace(">>> PurgeVideoSpeakerTask DeleteContent");
		ContentDataRequest contentDataRequest = new ContentDataRequest();
        // By this point the face rows are already deleted, so this content deletion is the last
        // step of the purge; the ContentDataRequest is left at its defaults, and both
        // DeleteContentTask options are set to true.
        Boolean ignoreContentDeletionErrors = true;
        DeleteContentTask deleteTask = new DeleteContentTask(entityArray, contentDataRequest, ignoreContentDeletionErrors);
        deleteTask.setIgnoreSharedThumbnailAndPreviewCheck(true);
        deleteTask.execute(request, session);
		log.trace("<<< PurgeVideoSpeakerTask DeleteContent");
	}
}
