/*
 * Wraps a lookup of a proxy security session for a creative review as a task: the review id given
 * at construction must be non-null in validation, and executeTask passes it with the caller's
 * request and session to VerifyCreativeReviewAdmin, returning the session it yields.
 */
package com.eldanex.server.creativereview.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.creativereview.util.VerifyCreativeReviewAdmin;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GetProxySecuritySessionTask extends TeamsTask<SecuritySession> {

    private static final Log log = LogFactory.getLog(GetProxySecuritySessionTask.class);

    /**
     * Set only by the constructor and never reassigned.
     */
    private TeamsIdentifier _creativeReviewId;

    public GetProxySecuritySessionTask(TeamsIdentifier reviewId) {
        _creativeReviewId = reviewId;
    }

    protected TaskResult<SecuritySession> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        log.trace(">>>ExecuteTask. GetProxySecuritySessionTask");

        // Any BaseTeamsException from the lookup propagates out, so no result is built.
        SecuritySession proxySession = VerifyCreativeReviewAdmin.getProxySecuritySession(_creativeReviewId, request, session);
        log.trace("<<<ExecuteTask. GetProxySecuritySessionTask");

        TaskResult<SecuritySession> r = new TaskResult<SecuritySession>();
        // The proxy session is returned unchanged as the result object.
        r.setResultObject(proxySession);
        log.trace("<<<ExecuteTask. GetProxySecuritySessionTask");
        return r;
    }

    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        // Only the review id is checked here; request and session are not.
        super.assertParameterNotNull("reviewId", _creativeReviewId);
    }
}
