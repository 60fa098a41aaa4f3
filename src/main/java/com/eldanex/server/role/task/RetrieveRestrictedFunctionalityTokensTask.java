/*
 * Fetches the restricted functionality tokens from the RoleStorageManager singleton for the
 * request's storage context and session, and wraps them in a TaskResult with result code 0. Trace
 * lines mark entry and exit; a BaseTeamsException from storage is not caught, so it propagates and
 * the exit trace is skipped.
 */
package com.eldanex.server.role.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.role.RestrictedFunctionalityToken;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.role.entity.RoleStorageManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Task that retrieves the restricted functionality tokens from the RoleStorageManager
 * @see com.eldanex.role.RestrictedFunctionalityToken  RestrictedFunctionalityToken
 *
 */
public class RetrieveRestrictedFunctionalityTokensTask extends TeamsTask<RestrictedFunctionalityToken[]> {
    /** logger for this class */
    private static final Log log = LogFactory.getLog(RetrieveRestrictedFunctionalityTokensTask.class);

    /**
     * Main logic body
     * @return Task result
     */
    @Override
    protected TaskResult<RestrictedFunctionalityToken[]> executeTask(TaskRequest req, SecuritySession session) throws BaseTeamsException {
        log.trace(">>RetrieveRestrictedFunctionalityTokensTask"); //$NON-NLS-1$

        RestrictedFunctionalityToken[] rfts = null;

        TaskResult<RestrictedFunctionalityToken[]> result = new TaskResult<RestrictedFunctionalityToken[]>();
        // The session is passed through to the storage manager, and this task makes no permission
        // check of its own.
        rfts = RoleStorageManager.getInstance().retrieveRestrictedFunctionalityTokens(req.getStorageContext(), session);
        result.setResultObject(rfts);

        // Result code 0 is set only after the lookup has returned, so an exception thrown by
        // storage never produces a result with this code.
        result.getResultDetails().setResultCode(0);

        log.trace("<<RetrieveRestrictedFunctionalityTokensTask");
        return result;
    }

    /**
     * Does nothing.
     */
    @Override
    protected void validateRequestAndParameters(TaskRequest req, SecuritySession session) throws BaseTeamsException{
    }
}
