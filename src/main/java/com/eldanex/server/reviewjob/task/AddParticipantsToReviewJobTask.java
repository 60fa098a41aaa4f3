/*
 * Adds participants to a review job after confirming that the job exists and that the caller
 * administers it. Each requested participant is first checked against the job's stored
 * participants and then validated by ReviewJobUtils.validateUser. Those that pass are collected in
 * a map keyed by user id, which drops repeats within the request. The survivors are stored in one
 * call, their ids become the result's valid list, and an event is raised unless event sending is
 * suppressed; each rejected participant carries an error code in the returned result.
 */
package com.eldanex.server.reviewjob.task;

import com.eldanex.common.NameValue;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.reviewjob.ReviewJob;
import com.eldanex.reviewjob.ReviewJobConstants;
import com.eldanex.reviewjob.ReviewJobParticipant;
import com.eldanex.reviewjob.ReviewJobResult;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.reviewjob.entity.ReviewJobStorageManager;
import com.eldanex.server.reviewjob.utils.ReviewJobUtils;
import com.eldanex.user.UserIdentifier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.common.common.WorkflowEvents;

/**
 * A TeamsTask implementation used to add participants to a Review Job.
 */
public class AddParticipantsToReviewJobTask extends ReviewJobBaseTask<ReviewJobResult>
{
    private static final Log log = LogFactory
            .getLog(AddParticipantsToReviewJobTask.class);
    private TeamsIdentifier _reviewJobId;
    private List<ReviewJobParticipant> _participantList;

    public AddParticipantsToReviewJobTask(
            TeamsIdentifier reviewJobId, List<ReviewJobParticipant> participantList)
    {
        super();
        this._reviewJobId = reviewJobId;
        _participantList = participantList;
    }						

    @Override
    protected void validateRequestAndParameters(TaskRequest request,
            SecuritySession session) throws BaseTeamsException
    {
        super.assertParameterNotNull("reviewJobId", this._reviewJobId);
        super.assertParameterNotNull("participantList", this._participantList);
        // Every participant needs a user id and a non-empty role list, so one bad entry rejects
        // the whole request before anything is stored.
        for (ReviewJobParticipant participant : _participantList){
            super.assertParameterNotNull("participant.userId", participant.getUserId());
            super.assertListNotEmpty("participant.roleList", participant.getRoleList());
        }
    }

    @Override
    protected TaskResult<ReviewJobResult> executeTask(TaskRequest request, SecuritySession session)
            throws BaseTeamsException
    {
        log.trace(">>>executeTask");
        // get current reviewjob and check if current userId is an administrator.
        ReviewJob reviewJob = ReviewJobStorageManager.getInstance().retrieveReviewJobById(_reviewJobId, request.getStorageContext());
        // A missing job is thrown as an error before authorization, unlike per-participant
        // problems, which are only recorded in the result.
        if (reviewJob==null)
        {
            throw new BaseTeamsException("message.error.reviewjob.not-found", "No Review Job found with id [" + _reviewJobId.asString() + "]");
        }

        boolean isAdmin = ReviewJobUtils.isValidAdmin(request, reviewJob, session.getUserId());
        if (!isAdmin)
        {
            throw new BaseTeamsException("message.error.reviewjob.not-authorized", null);
        }

        TaskResult<ReviewJobResult> result = new TaskResult<ReviewJobResult>();
        ReviewJobResult rjResult = new ReviewJobResult();

        // get existing participant map
        Map<UserIdentifier, ReviewJobParticipant> existingParticipantMap = ReviewJobStorageManager.getInstance().retrieveReviewJobParticipantMap(_reviewJobId, request.getStorageContext());

        // prepare new participant map to be added.
        Map<TeamsIdentifier, ReviewJobParticipant> newParticipantMap = new HashMap<TeamsIdentifier, ReviewJobParticipant>(_participantList.size());

        // The checks run in order: a user already on the job gets EXISTING_ELEMENT, then a
        // non-null validateUser code is recorded as the error, and otherwise the first occurrence
        // is kept. For example, [U1, U2, U1] with U2 already a member yields U1 once as valid, an
        // EXISTING_ELEMENT error for U2, and the second U1 dropped with no error.
        for (ReviewJobParticipant participant : _participantList){
            if(existingParticipantMap.get(participant.getUserId()) == null){
                ReviewJobConstants.ERROR userValidation = ReviewJobUtils.validateUser(participant.getUserId(), request, session);
                if(userValidation == null){
                    if(!isAlreadyAdded(participant.getUserId(), newParticipantMap)){
                        newParticipantMap.put(participant.getUserId(), participant);
                    }
                }
                else{
                    rjResult.appendError(participant.getUserId(), userValidation);
                }
            }
            else{
                rjResult.appendError(participant.getUserId(), ReviewJobConstants.ERROR.EXISTING_ELEMENT);
            }
        }
        // When nothing survives, storage, the valid list and the event are all skipped, and the
        // result holds only errors.
        if(!newParticipantMap.isEmpty()){
            List<ReviewJobParticipant> filteredParticipantList = new ArrayList<ReviewJobParticipant>(newParticipantMap.values());
            ReviewJobStorageManager.getInstance().addParticipantsToReviewJob(_reviewJobId, filteredParticipantList, request.getStorageContext());
            // Valid ids come from the HashMap's key set, so their order need not match the request
            // order.
            List<TeamsIdentifier> filteredUserIdList = new ArrayList<TeamsIdentifier>(newParticipantMap.keySet());
            rjResult.setValidIdList(filteredUserIdList);
            if(!request.isEventSendingSuppressed()){
                // send events.
                String message = "New participants have been added to a Review Job.";
                List<NameValue> dataList = new ArrayList<NameValue>();
                for (ReviewJobParticipant participant: filteredParticipantList)
                {
                    // The event carries one entry per stored participant, keyed by the literal
                    // name shown.
                    dataList.add(new NameValue("_userIdKey", participant.getUserId().asString()));
                }
                raiseReviewJobEvent(session, WorkflowEvents.ADD_PARTICIPANT_TO_REVIEWJOB_EVENT_ID,
                                    reviewJob, 22, dataList, message);
            }

        }
        result.setResultObject(rjResult);
        log.trace("<<<executeTask");
        return result;
    }
    

    
    /**
     * Reports whether the user id is already a key of the map being built; this is what makes
     * later duplicates in the request be skipped.
     */
    private boolean isAlreadyAdded(UserIdentifier userId, Map<TeamsIdentifier, ReviewJobParticipant> addingMap){
        if(addingMap.containsKey(userId)){
            return true;
        }
        return false;
    }

}
