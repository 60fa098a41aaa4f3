package com.eldanex.server.creativereview.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.container.NestedTreeUtils;
import com.eldanex.creativereview.CreativeReview;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.container.entity.LinkMatrixEntity;
import com.eldanex.server.container.entity.LinkMatrixStorageManager;
import com.eldanex.server.creativereview.entity.CreativeReviewStorageManager;
import com.eldanex.server.creativereview.util.CreativeReviewEventUtil;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Task for creating a creative review.
 */
public class CreateReviewTask extends TeamsTask<TeamsIdentifier> {
    private static final Log log = LogFactory.getLog(CreateReviewTask.class);

    private CreativeReview _review;

    /**
     * Creates a new instance of the CreateReviewTask class.
     * 
     * @param review
     *        the creative review to create
     */
    public CreateReviewTask(CreativeReview review) {
        _review = review;
    }

    /**
     * Creates a new creative review.
     * 
     * @param request
     *        the task request
     * @param session
     *        the security session
     * @return the identifier of the newly created review
     */
    @Override
    protected TaskResult<TeamsIdentifier> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        log.trace(">>>ExecuteTask. CreateReviewTask");

        TeamsIdentifier result = null;
        
        // A review item ID that does not resolve to a folder in the public tree is cleared here
        // before storage, so the stored review may end up ad-hoc even though the caller supplied
        // an ID.
        TeamsIdentifier folderId = _review.getReviewItemId();
        if(folderId!=null) {
        	validatePublicFolder(folderId, request);
        }

        // The review is stored only after the folder check, so any cleared item ID is what gets
        // persisted.
        result = CreativeReviewStorageManager.getInstance().createReview
            (_review, session.getUserId(), request.getStorageContext());
        
        // The generated ID is written back onto the review object so the create event below
        // carries it.
        _review.setId(result);

        // prepare task result
        TaskResult<TeamsIdentifier> r = new TaskResult<TeamsIdentifier>();
        r.setResultObject(result);

        // send an event if requested
        if (!request.isEventSendingSuppressed()) {
            CreativeReviewEventUtil.sendCreateReviewEvent(_review, session);
        }

        log.trace("<<<ExecuteTask. CreateReviewTask");
        return r;
    }

    /**
     * Performs validation on request parameters.
     * 
     * @param request
     *        the request
     * @param session
     *        the security session
     */
    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        // Only the review and its name are required; a null review item ID is allowed and yields
        // an ad-hoc review.
        super.assertParameterNotNull("review", _review); //$NON-NLS-1$
        super.assertParameterNotNull("name", _review.getName()); //$NON-NLS-1$
    }

    /**
     * Verify if the folder used is a public folder.
     * If using a private folder, treat this like an ad-hoc review, 
     * and null the review item ID.
     * 
     * @param folderId the folder ID
     * @param request the task request
     * @throws BaseTeamsException
     */
    private void validatePublicFolder(TeamsIdentifier folderId, TaskRequest request) throws BaseTeamsException{
    	boolean publicFolder = false;
    	// Only the first parent link is checked; an entity linked under several trees counts as
    	// public only if its first listed parent is in the public tree.
    	List<LinkMatrixEntity> parentMatrixEntities = LinkMatrixStorageManager.getInstance().getContainersByChildId(folderId, request.getStorageContext());
	    if(parentMatrixEntities!=null && parentMatrixEntities.size()>0){
	       	// get the default (first) parent of the asset entity 
	       	TeamsIdentifier treeId = parentMatrixEntities.get(0).getNode().getTreeDescriptor().getTreeId();
	       	if(NestedTreeUtils.PUBLIC_TREE_ID.equals(treeId)){
	       		publicFolder = true;
	       	}
	    }
	    
	    // A folder with no parent links at all is treated the same as a private one.
	    if(!publicFolder){
	      	// creative reviews cannot be associated with private folders, treat as ad-hoc review
	    	log.info("Creative Reviews cannot be associated with a private folder, converting to ad-hoc review");
	       	_review.setReviewItemId(null);
	    }
    }
}
