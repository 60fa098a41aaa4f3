/*
 * Looks up one reviewer of a review and turns the stored user record into a Reviewer result. The
 * constructor stores the review and user ids, validation rejects either being null, and execution
 * reads the record, then the role and status lookup lists, all through the request's storage
 * context. Role and status are resolved by matching the record's ids against those lists, with a
 * fallback status id when none is stored. When no record exists the result carries null.
 */
package com.eldanex.server.creativereview.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.creativereview.ReviewUserStatus;
import com.eldanex.creativereview.Reviewer;
import com.eldanex.creativereview.ReviewerRole;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.creativereview.entity.CreativeReviewStorageManager;
import com.eldanex.server.creativereview.entity.CreativeReviewUserEntity;
import com.eldanex.user.UserIdentifier;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Get a creative review user from a given user id
 *
 */
public class GetReviewerForReviewTask extends TeamsTask<Reviewer> {

    private static final Log log = LogFactory.getLog(GetReviewerForReviewTask.class);
    /**
     * Set once in the constructor and read by both validation and execution; neither field is
     * changed afterwards.
     */
    private TeamsIdentifier _reviewId;
    private UserIdentifier _userId;

    /**
     * Constructor
     */
    public GetReviewerForReviewTask(TeamsIdentifier creativeReviewId, UserIdentifier userId) {
        _reviewId = creativeReviewId;
        _userId = userId;
    }

    /**
     * Validates request and parameters for this task.
     * @param request  TaskRequest sent to this task.
     * @throws com.eldanex.common.exception.BaseTeamsException
     */
    @Override
    protected void validateRequestAndParameters(TaskRequest request,
            SecuritySession session) throws BaseTeamsException {

        // Only null is rejected here; whether the ids name an existing review or one of its
        // members is not checked, so an unknown pair reaches execution and yields a null result.
        super.assertParameterNotNull("creativeReviewId", _reviewId);
        super.assertParameterNotNull("userId", _userId);
    }

    /**
     * Main execution point for the task.
     * @param request
     * @param session
     * @return
     * @throws com.eldanex.common.exception.BaseTeamsException
     */
    @Override
    protected TaskResult<Reviewer> executeTask(TaskRequest request,
            SecuritySession session) throws BaseTeamsException {

        List<ReviewerRole> roleList = null;
        List<ReviewUserStatus> statusList = null;
        Reviewer user = null;
        CreativeReviewUserEntity userEntity = null;
        log.trace(">>>ExecuteTask. GetReviewerForReviewTask");

        // Returns null when the user is not a reviewer on this review, which skips all mapping
        // below and leaves the result object null.
        userEntity = CreativeReviewStorageManager.getInstance().getReviewer(_reviewId, _userId, request.getStorageContext());

        if (userEntity != null) {

            user = new Reviewer();
            // The role and status lists are fetched only once a record is found, so a missing
            // reviewer costs a single storage call.
            roleList = CreativeReviewStorageManager.getInstance().getReviewerRoleList(request.getStorageContext());
            statusList = CreativeReviewStorageManager.getInstance().getReviewerStatusList(request.getStorageContext());

            user.setDueDate(userEntity.getDueDate());
            user.setUserId(userEntity.getUserId());
            user.setFullName(userEntity.getFullName());
            user.setIsAdministrator(userEntity.getIsAdmin());
            user.setFirstName(userEntity.getFirstName());
            user.setLastName(userEntity.getLastName());

                // Linear search for the first role whose id equals the record's role id; if none
                // matches, setRoleType is never called and the role stays as a new Reviewer holds
                // it.
                for(ReviewerRole role : roleList) {
                    if(role.getRoleIdAsInteger().equals(userEntity.getRoleId())) {
                        user.setRoleType(role);
                        break;
                    }
                }
            
            // Statuses are keyed by id for the lookup below; if two statuses share an id, the
            // later one in the list wins.
            Map<Integer, ReviewUserStatus> reviewerStatusMap = new HashMap<Integer, ReviewUserStatus>();

            for(ReviewUserStatus reviewUserStatus : statusList) {

                reviewerStatusMap.put(reviewUserStatus.getId(), reviewUserStatus);
            }

            // A stored status id is looked up directly, and when none is stored id 1001 is used
            // instead; in both cases an id absent from the map gives a null status type, since
            // HashMap.get returns null for a missing key.
            if (userEntity.getStatusId() != null) {
                user.setStatusType(reviewerStatusMap.get(userEntity.getStatusId()));
            } else {
                //Default status when none is stored
                user.setStatusType(reviewerStatusMap.get(1001));
            }
        }

        // The result is built on both paths, so an absent reviewer gives a TaskResult whose object
        // is null rather than an exception.
        TaskResult<Reviewer> r = new TaskResult<Reviewer>();
        r.setResultObject(user);
        log.trace("<<<ExecuteTask. GetReviewerForReviewTask");
        return r;
    }
}
