/*
 * Loads the review comments stored for one job and groups them by asset id into an
 * AssetReviewCommentsCollection. executeTask reads the entities from JobStorageManager, creates
 * one list per asset the first time that asset appears, and appends each comment in the order
 * storage returned them.
 */
package com.weldero.server.job.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.weldero.job.task.AssetReviewComment;
import com.weldero.job.task.AssetReviewCommentsCollection;
import com.weldero.server.job.entity.AssetReviewCommentEntity;
import com.weldero.server.job.entity.JobStorageManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GetAssetReviewCommentsByJobIdTask extends TeamsTask<AssetReviewCommentsCollection> {

    private final static Log log = LogFactory.getLog(GetAssetReviewCommentsByJobIdTask.class);

    /**
     * Identifier of the job whose comments are read; validateRequestAndParameters rejects a null
     * value.
     */
    private Long jobId;

    public GetAssetReviewCommentsByJobIdTask(Long jobId) {
        this.jobId = jobId;
    }

	@Override
    protected void validateRequestAndParameters(TaskRequest req,
            SecuritySession sess) throws BaseTeamsException {
        super.assertParameterNotNull("jobId", this.jobId);
    }

    @Override
    protected TaskResult<AssetReviewCommentsCollection> executeTask(
            TaskRequest request, SecuritySession session)
            throws BaseTeamsException {
    	log.trace(">>executeTask()");
    	
    	// Stays null when storage returns null, so callers must tell a null result apart from the
    	// empty collection that an empty entity list produces.
    	AssetReviewCommentsCollection assetReviewCommentsCollection = null;
    	
    	log.debug("Retrieving asset review comments from the job. Job id - " + this.jobId);
    	 
    	List<AssetReviewCommentEntity> assetReviewCommentEntities = JobStorageManager.getInstance().getAssetReviewCommentsByJobId(this.jobId, request.getStorageContext());
    	if(assetReviewCommentEntities != null) {
    		assetReviewCommentsCollection = new AssetReviewCommentsCollection();
    		// The map is attached before it is filled, so the collection holds every entry added
    		// in the loop; grouping relies on AssetIdentifier equality as a HashMap key.
    		Map<AssetIdentifier,List<AssetReviewComment>> assetReviewCommentsMap = new HashMap<AssetIdentifier,List<AssetReviewComment>>();
    		assetReviewCommentsCollection.setAssetReviewCommentsMap(assetReviewCommentsMap);
    		for(AssetReviewCommentEntity assetReviewCommentEntity : assetReviewCommentEntities) {
        		List<AssetReviewComment> assetReviewComments = assetReviewCommentsMap.get(assetReviewCommentEntity.getAssetReviewComment().getAssetId());
        		// First comment for an asset: create its list and register it so later comments
        		// for that asset append to it, e.g. comments on A, B, A give A two entries and B
        		// one.
        		if(assetReviewComments == null) {
        			assetReviewComments = new ArrayList<AssetReviewComment>();
        			assetReviewCommentsMap.put(assetReviewCommentEntity.getAssetReviewComment().getAssetId(), assetReviewComments);
        		}
        		assetReviewComments.add(assetReviewCommentEntity.getAssetReviewComment());
        	}
    	}
    	
        TaskResult<AssetReviewCommentsCollection> taskResult = new TaskResult<AssetReviewCommentsCollection>();
        taskResult.setResultObject(assetReviewCommentsCollection);
        
        log.trace("<<executeTask()");
        return taskResult;
    }
}
