/*
 * Deletes the stored content behind an asset's video rollover. It looks up rollover entities for
 * the one asset and takes the object id of the first. It resolves that id to content info entities
 * and hands them to a delete-content task. The asset id is fixed at construction and checked for
 * null in validation, and execution returns an empty result whether or not anything was deleted.
 */
package com.eldanex.server.video.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.content.ContentDataRequest;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.content.entity.ContentInfoEntity;
import com.eldanex.server.content.entity.ContentInfoEntityStorageManager;
import com.eldanex.server.content.task.DeleteContentTask;
import com.eldanex.server.video.entity.VideoRolloverEntity;
import com.eldanex.server.video.entity.VideoRolloverStorageManager;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PurgeVideoRolloverTask extends TeamsTask<Void> {

	private static final Log	log	= LogFactory.getLog(PurgeVideoDataTask.class);

	private AssetIdentifier assetId = null;
	
	public PurgeVideoRolloverTask(AssetIdentifier assetId){
		this.assetId = assetId;
	}
	
	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		super.assertParameterNotNull("assetId" , this.assetId);
	}

	@Override
	protected TaskResult<Void> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		
		log.trace(">>executeTask()");
		
		// The storage lookup takes a set of asset ids, so the single id is wrapped in a
		// one-element set.
		Set<AssetIdentifier> assetIds = new HashSet<AssetIdentifier>();
		assetIds.add(assetId);
		
		List<VideoRolloverEntity> videoRolloverEntities = VideoRolloverStorageManager.getInstance().getVideoRolloverObjectsByAsssetIds(assetIds, request.getStorageContext());
		
		// No rollover entity for the asset means nothing is purged; if the lookup returns several
		// entities, only the first entity's object id is used.
		if(videoRolloverEntities != null && videoRolloverEntities.size() > 0) {
			
			TeamsIdentifier[] contentIds = new TeamsIdentifier[1];
			
			contentIds[0] = videoRolloverEntities.get(0).getObjectId();
			
            Map<TeamsIdentifier, ContentInfoEntity> map = ContentInfoEntityStorageManager.getInstance().retrieveContentInfoEntitiesById(contentIds, request.getStorageContext());
        
            // A null or empty map means the object id resolved to no content, so no delete task is
            // built.
            if (map != null && map.size() > 0) {
           
                ContentDataRequest contentDataRequest = new ContentDataRequest();
               
                Boolean ignoreContentDeletionErrors = true;
            	// The delete task is told to ignore content deletion errors and, on the next line,
            	// to skip its shared thumbnail and preview check; it runs under the same request
            	// and session as this task.
            	DeleteContentTask deleteTask = new DeleteContentTask(map.values().toArray(new ContentInfoEntity[0]), contentDataRequest, ignoreContentDeletionErrors);
            	deleteTask.setIgnoreSharedThumbnailAndPreviewCheck(true);
            	
            	deleteTask.execute(request, session);
            }
		}
		
		log.trace("<<executeTask()");
		return new TaskResult<Void>();
	}


}
