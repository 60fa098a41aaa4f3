/*
 * Turns an externally issued ticket string into a logged-in SecuritySession. executeTask first
 * calls getOTMMValidatedTicket, which loads a ticket-validation service class by name and asks it
 * to validate the stored ticket, turning each failure into a BaseTeamsException with a specific
 * ErrorCode. The validated ticket's user id, with everything from its last '@' removed, becomes
 * the login id. The inherited LoginUserTask steps then run in order: retrieve the user, validate
 * credentials, check the user may log in, and register the login. Each instance holds one ticket,
 * set by the constructor.
 */
package com.eldanex.server.security.session.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.ErrorCode;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.user.TeamsUser;
import com.weldero.otds.InvalidTicketException;
import com.weldero.otds.OtdsException;
import com.weldero.otds.OtdsTicket;

import java.lang.reflect.Method;
import java.net.ConnectException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GetSecuritySessionTask extends LoginUserTask
{
    private static final Log log = LogFactory
            .getLog(GetSecuritySessionTask.class);
    /**
     * Raw ticket supplied by the caller; getOTMMValidatedTicket reads it, and it is appended to
     * several error messages.
     */
    private String _otmmSpecificOTDSTicket;

    public GetSecuritySessionTask(String otmmSpecificOTDSTicket,
            String clientHost)
    {
        // No login id or password is passed up; executeTask fills in the login id later from the
        // validated ticket.
        super(null, null, clientHost);
        this._otmmSpecificOTDSTicket = otmmSpecificOTDSTicket;
    }

    /**
     * Left empty, so no request or parameter checks run before executeTask and the ticket is
     * checked only by the validation call.
     */
    @Override
    protected void validateRequestAndParameters(TaskRequest request,
            SecuritySession session) throws BaseTeamsException
    {
    }

    @Override
    protected TaskResult<SecuritySession> executeTask(TaskRequest request,
            SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>getSecuritySessionTask");
        SecuritySession newSession = null;
        OtdsTicket otdsValidatedOTMMTicket = getOTMMValidatedTicket();
        // A null ticket can only come from the invoked method returning null, because
        // getOTMMValidatedTicket rethrows every exception it catches.
        if (otdsValidatedOTMMTicket == null)
        {
            throw new BaseTeamsException(
                    "message.error.security.invalid.user",
                    "Unable to retrieve ticket from OTDS for Media Management resource for ticket"
                            + _otmmSpecificOTDSTicket);
        }
        try
        {
            String userId = otdsValidatedOTMMTicket.getUserId();
            // Keeps the part before the last '@', so a user id of 'u1@realm' becomes login id
            // 'u1'; the id is expected to contain '@'.
            super.setLoginId(userId.substring(0, userId.lastIndexOf("@")));
        }
        catch (InvalidTicketException e)
        {
            throw new BaseTeamsException(
                    "message.error.security.invalid.user",
                    "Unable to retrieve user from OTDS validated Ticket for Media Management resource"
                            + _otmmSpecificOTDSTicket);
        }
        // The lookup relies on the login id set just above, so this step must follow the ticket
        // parsing.
        TeamsUser teamsUser = retrieveUser(request, session);
        validateUserCredentials(teamsUser, request, newSession);
        // validateUserCanLogin has to pass before registerUserLogin creates the session.
        validateUserCanLogin(teamsUser, request, session);
        // registerUserLogin receives the validated ticket's encoded form, not the raw ticket
        // string the caller passed in.
        newSession = registerUserLogin(teamsUser,
                otdsValidatedOTMMTicket.getEncoded(), request, session);
        TaskResult<SecuritySession> taskResult = new TaskResult<SecuritySession>();
        taskResult.setResultObject(newSession);
        taskResult.getResultDetails().setResultCode(0);
        log.trace(">>getSecuritySessionTask");
        return taskResult;
    }

    protected OtdsTicket getOTMMValidatedTicket() throws BaseTeamsException
    {
        OtdsTicket otdsTicket = null;
        try
        {
            final String OTDS_SERVICES_CLASS = "com.weldero.mediamanager.otds.OtdsServices";
            // If the class cannot be found, Class.forName throws ClassNotFoundException, which has
            // no OtdsException cause and so ends up as UNKNOWN_LOGIN_ERROR below.
            Class otdsServices = Class.forName(OTDS_SERVICES_CLASS);
            Method retrieveTicketMethod = otdsServices.getDeclaredMethod(
                    "requestValidatedOTMMTicket", String.class);
            otdsTicket = (OtdsTicket) retrieveTicketMethod.invoke(otdsServices,
                    _otmmSpecificOTDSTicket);
        }
        catch (Exception exception)
        {
            // Reflection wraps anything thrown by the target method in InvocationTargetException,
            // so the service's own OtdsException shows up as the cause rather than as the caught
            // exception.
            Throwable cause = exception.getCause();
            if (cause != null && cause instanceof OtdsException)
            {
                Throwable primaryCause = cause.getCause();
                OtdsException otdsEx = (OtdsException) cause;
                int errCode = otdsEx.getErrorCode();
                // A ConnectException one or two levels below the OtdsException means the server
                // could not be reached; this test runs before any error-code comparison, so it
                // wins even when a known code is also set.
                if (primaryCause != null
                        && (primaryCause instanceof ConnectException
                        || (primaryCause.getCause() != null && primaryCause
                                .getCause() instanceof ConnectException)))
                {
                    throw new BaseTeamsException(
                            ErrorCode.SECURITY.OTDS_CONNECTION_FAILED,
                            "Authentication server refused Connection. Unable to communicate with Authentication server. Check Authentication server configuration.",
                            exception);
                }
                else if (errCode == -805306367)
                {
                    // Each remaining branch maps one exact error code from the exception to its
                    // own ErrorCode; the numbers are compared as they stand.
                    throw new BaseTeamsException(
                            ErrorCode.SECURITY.ACCOUNT_LOCKED,
                            "User account is locked for the user with the ticket:"
                                    + _otmmSpecificOTDSTicket, exception);
                }
                else if (errCode == -805306368)
                {
                    throw new BaseTeamsException(
                            ErrorCode.SECURITY.USER_PASSWORD_EXPIRED,
                            "Password expired for the user with the ticket :"
                                    + _otmmSpecificOTDSTicket, exception);
                }
                else if (errCode == -805306366)
                {
                    throw new BaseTeamsException(
                            ErrorCode.SECURITY.PASSWORD_NEEDS_TO_CHANGE_AFTER_RESET,
                            "User has to change password on first login is enabled in authentication server. Change password for the user with the ticket:"
                                    + _otmmSpecificOTDSTicket, exception);
                }
                else if (errCode == -805306355)
                {
                    throw new BaseTeamsException(
                            ErrorCode.SECURITY.INVALID_USER,
                            "Unable to retrieve ticket from OTDS for Media Management resource for ticket"
                                    + _otmmSpecificOTDSTicket, exception);
                }
                else
                {
                    // Any other code from the service, including codes with no branch above, is
                    // reported as UNKNOWN_LOGIN_ERROR.
                    throw new BaseTeamsException(
                            ErrorCode.SECURITY.UNKNOWN_LOGIN_ERROR,
                            "Unknown error occured while communicating with authentication server. Check authentication server configuration.",
                            exception);
                }
            }
            else
            {
                // Reached when the failure has no OtdsException cause, for example a missing class
                // or method, or an access failure in the reflective call.
                throw new BaseTeamsException(
                        ErrorCode.SECURITY.UNKNOWN_LOGIN_ERROR,
                        "Unknown error occured while communicating with authentication server. Check authentication server configuration.",
                        exception);
            }
        }
        // Null only when the invoked method itself returned null; executeTask treats that as an
        // invalid user.
        return otdsTicket;
    }

}
