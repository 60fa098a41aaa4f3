/*
 * Finds active users by first and last name, one page at a time, and turns each into a
 * ReviewJobParticipantCandidate that carries the user id, full name and email address. executeTask
 * builds a UserCriteria from the name, runs RetrieveUsersPaginationTask with the same request and
 * session, and maps the users it returns.
 */
package com.eldanex.server.reviewjob.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.reviewjob.ReviewJobParticipantCandidate;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.UserCriteria;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.user.task.RetrieveUsersPaginationTask;
import com.eldanex.user.TeamsUser;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * get users with given name with active status and other
 * filters
 * 
 */
public class RetrieveCandidateParticipantListTask extends TeamsTask<List<ReviewJobParticipantCandidate>> {
    private static final Log log = LogFactory.getLog(RetrieveCandidateParticipantListTask.class);

    private String _name = null;
    /**
     * Page start, passed unchanged to the pagination task.
     */
    private int _offset = 0;
    /**
     * Page size, passed unchanged to the pagination task.
     */
    private int _limit = 0;

    /**
     * Constructor to get Users with given name, offset and limit
     * 
     * @param name
     * @param offset
     * @param limit
     */
    public RetrieveCandidateParticipantListTask(String name, int offset, int limit) {
        _name = name;
        _offset = offset;
        _limit = limit;
    }

    @Override
    protected TaskResult<List<ReviewJobParticipantCandidate>> executeTask(TaskRequest request,
            SecuritySession session) throws BaseTeamsException {
        log.trace(">>executeTask()");

        // create user search criteria using name and active status
        UserCriteria userCriteria = new UserCriteria();
        userCriteria.setFirstAndLastName(_name);
        userCriteria.setUsersToShow(UserCriteria.UserSearchOptionEnum.ACTIVE_ONLY.name());
        userCriteria.setEmailAddressStatus(UserCriteria.emailAddressStatusEnum.ACTIVE_ONLY);
        userCriteria.setFetId(new TeamsIdentifier("JOB_PARTICIPANT"));
        userCriteria.setSortByName(UserCriteria.sortNameEnum.FIRST_AND_LAST_NAME.name());

        // execute user retrieve pagination task with user search criteria
        RetrieveUsersPaginationTask usersTask = new RetrieveUsersPaginationTask(userCriteria, _offset, _limit, false);
        // The nested task runs under the caller's request and session, so it uses the same storage
        // context and the same permission checks.
        TaskResult usersResult = usersTask.execute(request, session);

        // extract the users list from the returned task result
        List<TeamsUser> userList = (List<TeamsUser>) usersResult.getResultObject();
        List<ReviewJobParticipantCandidate> candidateList = new ArrayList<ReviewJobParticipantCandidate>();
        if (userList != null) {
            for (TeamsUser user : userList) {
                ReviewJobParticipantCandidate candidate = new ReviewJobParticipantCandidate();
                candidate.setId(user.getUserId());
                candidate.setFullName(user.getName());
                candidate.setUserEmailAddress(user.getEmailAddress());
                candidateList.add(candidate);
            }
        }
        TaskResult<List<ReviewJobParticipantCandidate>> result = new TaskResult<List<ReviewJobParticipantCandidate>>();
        result.setResultObject(candidateList);
        log.trace("<<executeTask()");
        return result;
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
            throws BaseTeamsException {
        // Only null is rejected, so an empty name still reaches the user search.
        assertParameterNotNull("name", _name);
    }

}
