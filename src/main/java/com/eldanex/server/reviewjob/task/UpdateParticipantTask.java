/*
 * Replaces the role list of a participant already on a review job, after checking that the job
 * exists and that the caller is its admin, and refuses any update that would leave the job with no
 * Job Manager. validateRequestAndParameters rejects a missing job id, participant or user id, or
 * an empty role list. executeTask loads the job, the stored participant entity and that
 * participant's old roles, and compares old and new manager membership. It then writes the new
 * roles through ReviewJobStorageManager and, unless events are suppressed, raises a participant
 * update event. Each failure is a BaseTeamsException carrying a message key.
 */
package com.eldanex.server.reviewjob.task;

import com.eldanex.common.NameValue;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.reviewjob.ReviewJob;
import com.eldanex.reviewjob.ReviewJobConstants;
import com.eldanex.reviewjob.ReviewJobParticipant;
import com.eldanex.reviewjob.ReviewJobRole;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.reviewjob.entity.ReviewJobParticipantEntity;
import com.eldanex.server.reviewjob.entity.ReviewJobStorageManager;
import com.eldanex.server.reviewjob.utils.ReviewJobUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.common.common.WorkflowEvents;

/**
 * Updates the applied roles (list of necessary approvals) for an
 * existing participant.
 */
public class UpdateParticipantTask extends ReviewJobBaseTask
{
    private static final Log log = LogFactory
            .getLog(UpdateParticipantTask.class);

    /**
     * Set once by the constructor and read by both validation and execution.
     */
    private TeamsIdentifier _reviewJobId;
    private ReviewJobParticipant _participant;

    public UpdateParticipantTask(TeamsIdentifier reviewJobId,
            ReviewJobParticipant participant)
    {
        _reviewJobId = reviewJobId;
        _participant = participant;
    }

    /**
     * @see com.eldanex.server.reviewjob.task.ReviewJobBaseTask#validateRequestAndParameters(com.eldanex.server.common.task.TaskRequest,
     *      com.eldanex.security.SecuritySession)
     */
    protected void validateRequestAndParameters(TaskRequest request,
            SecuritySession session) throws BaseTeamsException
    {
        super.assertParameterNotNull("reviewJobId", _reviewJobId);
        // The participant is checked before the next two lines because both of them call methods
        // on it.
        super.assertParameterNotNull("participant", _participant);
        super.assertParameterNotNull("userId", _participant.getUserId());
        super.assertListNotEmpty("roleList", _participant.getRoleList());
    }

    /**
     * @see com.eldanex.server.common.task.BaseTask#executeTask(com.eldanex.server.common.task.TaskRequest,
     *      com.eldanex.security.SecuritySession)
     */
    protected TaskResult executeTask(TaskRequest request,
            SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>>executeTask");
        ReviewJob reviewJob = ReviewJobStorageManager.getInstance()
                .retrieveReviewJobById(_reviewJobId, request.getStorageContext());
        if (reviewJob == null)
            throw new BaseTeamsException("message.error.reviewjob.not-found",
                    "No Review Job found with id [" + _reviewJobId.asString()
                            + "]");

        boolean isAdmin = ReviewJobUtils.isValidAdmin(request, reviewJob,
                session.getUserId());
        if (!isAdmin)
            throw new BaseTeamsException(
                    "message.error.reviewjob.not-authorized", null);

        // The lookup uses the job id plus the user id. A null result means the user is not on this
        // job and leads to the not-found exception in the else branch.
        ReviewJobParticipantEntity entityToUpdate = ReviewJobStorageManager
                .getInstance().retrieveReviewJobParticipantEntityById(
                        _reviewJobId, _participant.getUserId(),
                        request.getStorageContext());
        if (entityToUpdate != null)
        {
            // Detect if the user will be changed to Review Job Manager.
             ReviewJobRole jobManagerRole = new ReviewJobRole();
             jobManagerRole.setId(ReviewJobConstants.JOB_MANAGER_ROLE_ID);
             // contains compares with equals, so this probe role, which has only the manager id
             // set, matches only if ReviewJobRole equality considers the id.
             boolean makingJobManager = _participant.getRoleList().contains(jobManagerRole);

             // Check if the user was a manager prior on the job
             ReviewJobParticipant oldParticipantDef = entityToUpdate.populateObjectFromEntity();
             boolean wasJobManager = oldParticipantDef.getRoleList().contains(jobManagerRole);
             
          // If the participant is being updated and  (s)he was
             // the job manager and now is being demoted to a non-manager
             // a check is performed to make sure there's at least
             // one alternate job manager to avoid job participant
             // inconsistencies
             if (!makingJobManager && wasJobManager)
             {
                 // Only a demotion reaches this point: the new roles lack the manager role while
                 // the old ones had it. Promotions, and updates that keep the role or never had
                 // it, skip this query. The query is given this user's id, and if it finds no
                 // other manager the update is refused before anything is written.
                 boolean otherJobManagers = ReviewJobStorageManager
                         .getInstance()
                         .alternateJobManagersExist(_reviewJobId,
                                 _participant.getUserId(),
                                 request.getStorageContext());
                 if (!otherJobManagers)
                     throw new BaseTeamsException(
                             "message.error.reviewjob.no-manager",
                             "No remaining participant with Job Manager role");
             }
            // The entity is changed in memory and then saved, and both steps happen only after
            // every check above has passed.
            entityToUpdate.populateEntityFromObject(_reviewJobId, _participant);
            ReviewJobStorageManager.getInstance().updateParticipantEntity(
                    entityToUpdate, request.getStorageContext());
            
            
            
            if (!request.isEventSendingSuppressed())
            {
                // Add the data
                List<NameValue> dataList = new ArrayList<NameValue>();
                dataList.add(new NameValue(
                        "_userIdKey",
                        entityToUpdate.getUserId().asString()));
                
                if(makingJobManager) {
                    // This entry is added only when the user ends up with the manager role. A
                    // value of true means the user was already a manager, and false means this
                    // update promotes them.
                    dataList.add(new NameValue(
                            "Review Job User Was Manager",
                            wasJobManager));
                }

                // Raise the event
                String message = "A participant from a Review Job has been updated.";
                // The event carries the job, not the participant, so the affected user is
                // identified only through the _userIdKey entry.
                raiseReviewJobEvent(
                        session,
                        WorkflowEvents.UPDATE_REVIEWJOB_PARTICIPANT_EVENT_ID,
                        reviewJob, 22, dataList, message);
            }
        }
        else
            throw new BaseTeamsException(
                    "message.error.reviewjob.participant.not-found",
                    "Participant not found with user id ["
                            + _participant.getUserId() + "]");

        log.trace("<<<executeTask");
        return new TaskResult();
    }
}
