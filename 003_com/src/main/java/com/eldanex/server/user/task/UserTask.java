package com.eldanex.server.user.task;

import com.eldanex.common.NameValue;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.event.Event;
import com.eldanex.event.EventConstants;
import com.eldanex.event.EventPublisher;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.storage.StorageContext;
import com.eldanex.server.user.entity.UserStorageManager;
import com.eldanex.user.TeamsUser;
import com.eldanex.user.UserIdentifier;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Abstract User Task
 *
 */
public abstract class UserTask<ResultType> extends TeamsTask<ResultType>
{
    /**
     * Shared base for user tasks: edit-access checks, no-op validation and event publishing.
     */
    private static final Log log = LogFactory.getLog(UserTask.class);



    /**
     * Assert that the user specified by the userId parameter can be edited
     *  by the session user.
     *
     *  @param userId The user to be edited.
     *  @param context The storage context.
     *  @param session The security session.
     *  @param debugMessage Message to use when debugging.
     *
     *  @throws BaseTeamsException If the specified user cannot be edited by
     *  the session user.
     */
    protected void assertUserHasUserEditAccess(UserIdentifier userId,
        StorageContext context, SecuritySession session, String debugMessage)
            throws BaseTeamsException
    {
        // The entry trace sits inside a debug-level guard, so it only appears when debug is also
        // enabled.
        if(log.isDebugEnabled())
        {
            log.trace(">>>AssertUserHasUserEditAccess");
            StringBuffer buff = new StringBuffer("Checking to see if user [").append(session.getUserId()).
                append("] has edit access to user [").append(userId).append("].");
            log.debug(buff.toString());
        }

        // System administrators can edit every user, so the group-admin lookup is skipped.
        if(session.isSystemAdministrator())
        {
            log.debug("<<<AssertUserHasUserEditAccess. Current user has Administrator role.");
            return;//If the current user has the Administrator role,
                //then they have edit access to all users.
        }


        UserIdentifier adminUserId = session.getUserId();

        // Users belonging to groups the session user administers; a null result is treated as no
        // users.
        TeamsUser[] users = UserStorageManager.getInstance().
            retrieveUserGroupAdministratorsUsers(adminUserId, context, session);

        if(users != null)
        {
            for(int i = 0; i < users.length; i++)
            {
                TeamsUser user = users[i];

                // Compared by identifier equality; userId must not be null or this throws.
                if(userId.equals(user.getUserId()))
                {
                    log.debug("<<<AssertUserHasUserEditAccess. Current user is user group administrator of specified user.");
                    return;//The current session user is a user group
                        //administrator of the user group for which the
                        //specified user is a member, therefore they have
                        //edit access to the specified user.
                }
            }
        }

        //If current user did not have the Administrator role and was not
            // a group admin of the specified user, then
            //throw an exception.
        BaseTeamsException bte = new BaseTeamsException(
            "message.error.user.no.edit.access", debugMessage);
        // Both ids are attached so the error message can name the current and target users.
        Map map = new HashMap();
        map.put("CurrentUser", adminUserId);
        map.put("SpecifiedUser", userId);
        bte.setData(map);
        log.trace("<<<AssertUserHasUserEditAccess");
        throw bte;
    }




    /**
     * Performs no validation.
     *
     * @param request The task request.
     * @param session The security session.
     *
     * @see com.eldanex.server.common.task.TeamsTask#validateRequestAndParameters(TaskRequest, SecuritySession)
     */
    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
            throws BaseTeamsException
    {
    }

    
    /**
     * Publishes a user event attributed to the session user. Publishing failures are only logged,
     * so the calling task still succeeds after its changes are stored.
     */
    protected void logUserEvent(TaskRequest request, SecuritySession session, TeamsIdentifier eventId, int componentId, String userLogin, String emailId)
    {
    	try
    	{
    		Event event = new Event(EventConstants.EventContextType.WORKFLOW, componentId, eventId);
			event.setObjectData(userLogin, userLogin, "USER");
            NameValue[] nameValues = new NameValue[2];
            nameValues[0] = new NameValue("User Id", session.getUserId().asString());
            nameValues[1] = new NameValue("Email Id", emailId); 
            event.setData(nameValues);
            EventPublisher.sendTeamsEvent(event, true, session);
    	}
		catch(BaseTeamsException e)
		{
			// Swallowed on purpose so that event publishing cannot fail the user update.
			log.error(new StringBuffer("Couldn't log event: ").append(e.getMessage()), e); 
		}
    }
}
