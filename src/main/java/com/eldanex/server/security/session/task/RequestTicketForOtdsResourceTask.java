/*
 * Exchanges the session's OTDS-validated ticket for a ticket scoped to one resource. The
 * constructor captures the old ticket from the session it is given, so the session passed to
 * executeTask is not consulted for it. validateRequestAndParameters rejects a null ticket or a
 * null or empty resource id. executeTask then calls OtdsServices and wraps any returned ticket in
 * a new OtdsSession. Any failure during that call is logged and swallowed, so the caller gets a
 * result whose object is null instead of an exception.
 */
package com.eldanex.server.security.session.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.utils.LogUtils;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.session.OtdsSession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.weldero.mediamanager.otds.OtdsServices;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RequestTicketForOtdsResourceTask extends TeamsTask<OtdsSession> {

    private static final Log log = LogFactory.getLog(RequestTicketForOtdsResourceTask.class);

    private String resourceId;
    private String ticket;

    public RequestTicketForOtdsResourceTask(String targetResource, SecuritySession session)
    {
        // Reading the ticket here means a later change to the session's ticket does not affect
        // this task.
        ticket = session.getOtdsValidatedOTMMTicket();
        resourceId = targetResource;
    }

    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        super.assertParameterNotNull("Old ticket", ticket);
        super.assertParameterNotNull("Target resource", resourceId);
        // The null test repeats the assertion above; the added rule is the empty check, so "" is
        // rejected with an invalid-parameter error.
        if (resourceId == null || resourceId.isEmpty())
        {
            throw new BaseTeamsException("message.error.security.invalid.parameter", "The resourceId cannot be empty");
        }
    }

    protected TaskResult<OtdsSession> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        log.trace(">>RequestTicketForOtdsResourceTask");
        String otdsResourceTicket = null;
        OtdsSession oldTicket = null;

        try {
            otdsResourceTicket = OtdsServices.requestTicketForResource(ticket, resourceId);

            // A null ticket from the service leaves oldTicket null, which gives the same result as
            // a failure.
            if (otdsResourceTicket != null) {
                oldTicket = new OtdsSession();
                oldTicket.setTicket(otdsResourceTicket);
            }
        } catch(Throwable e) {
            // The inner try throws and at once catches its own exception. Its only effect is to
            // log a BaseTeamsException: either the caught one, or a wrapper holding the original
            // cause. Nothing escapes the method.
            try
            {
                BaseTeamsException bte;
                if(e instanceof BaseTeamsException)
                {
                    bte = (BaseTeamsException) e;
                } else {
                    bte = new BaseTeamsException("message.error.common.internal-processing-error", "Unable to get ticket", e);
                }
                throw bte;
            }
            catch (BaseTeamsException t)
            {
                LogUtils.logException(t);
            }
        }

        //populate result with the OTDS session (null if no ticket was obtained)
        TaskResult<OtdsSession> taskResult = new TaskResult<OtdsSession>();
        taskResult.setResultObject(oldTicket);
        log.trace("<<RequestTicketForOtdsResourceTask");
        return taskResult;
    }
}
