/*
 * Shared helpers for user tasks. The edit-access check lets system administrators pass, or a user
 * who is among those looked up for the current session user; otherwise it throws with both ids
 * attached. Audit events are published with two fixed name/value entries followed by any extra
 * ones the caller adds. validateRequestAndParameters is empty, so subclasses check their own
 * inputs.
 */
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
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Abstract Task class containing helper functions used by user tasks
 */
public abstract class UserTask <ResultType> extends TeamsTask<ResultType>
{
	private static final Log log = LogFactory.getLog(UserTask.class);
	
	 protected void assertUserHasUserEditAccess(UserIdentifier userId, StorageContext context, 
	     		SecuritySession session, String debugMessage)
	            throws BaseTeamsException
	    {
		 	if (log.isDebugEnabled())
			{
	    		log.trace(">>>AssertUserHasUserEditAccess");
		 		StringBuffer buff = new StringBuffer("Checking to see if user [").append(session.getUserId());
		 		buff.append("] has edit access to user [").append(userId).append("].");
		 		log.debug(buff.toString());
			}
	     	
	     	// First determine if this user is a system-level admin
	     	if (session.isSystemAdministrator())
	     	{
	     		log.debug("<<<AssertUserHasUserEditAccess. Current user has Administrator role.");
	     		return;
	     	}
	     	
	     	// They are not, so find users groups for which this user is an admin
	     	UserIdentifier adminUserId = session.getUserId();
	     	// The users looked up for the acting user; access is granted only if the target id
	     	// equals one of their ids.
	     	TeamsUser[] users = 
	     		UserStorageManager.getInstance().retrieveUserGroupAdministratorsUsers(adminUserId, context, session);
	     	
	     	if (users != null)
	     	{
	     		for (int i=0; i<users.length; i++)
	     		{
	     			TeamsUser user = users[i];
	     			if (userId.equals(user.getUserId()))
	     			{
	     				log.debug("<<<AssertUserHasUserEditAccess. Current user is user group administrator of specified user.");
	     				return;
	     			}
	     		}
	     	}
	     	
	     	// Current user is NOT a System-level Administrator nor a User Group Admin for the specified user.
	     	BaseTeamsException bte = 
	     		new BaseTeamsException("message.error.user.no.edit.access",debugMessage);
	     	// Both ids are attached to the exception so the error message can name the acting user
	     	// and the target user.
	     	Map map = new HashMap();
	     	map.put("CurrentUser",adminUserId);
	     	map.put("SpecifiedUser",userId);
	        bte.setData(map);
	        
	        log.trace("<<<AssertUserHasUserEditAccess");
	        throw bte;
	     	
	    }
	 
	 /**
	  * Left empty on purpose for user tasks, so no request validation happens at this level.
	  */
	 @Override
	 protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException{
		 
	 }
	 
	/**
	 * Publishes the event with only the two standard name/value entries.
	 */
	protected void logUserEvent(TaskRequest request, SecuritySession session, TeamsIdentifier eventId, int componentId, String userLogin,String emailId,UserIdentifier userId){
		logUserEvent(request,session,eventId,componentId,userLogin, emailId, userId,null);
	 }

	protected void logUserEvent(TaskRequest request, SecuritySession session, TeamsIdentifier eventId, int componentId, String userLogin,String emailId,UserIdentifier userId,List<NameValue> nvList){
        try {
            // Two slots are kept for the fixed entries, and i starts after them. For example,
            // three extra entries give an array of five, with the extras at positions 2 to 4.
            int nvSize= 2, i=2;
            if(nvList!=null) nvSize+=nvList.size();
            
            Event event = new Event(EventConstants.EventContextType.WORKFLOW,
                    componentId,eventId);
            // Without a user id, the login name is used as both the object id and the label.
            if (userId != null)
            	event.setObjectData(userId.toString(), userLogin, 
            			"USER");
            else
            	event.setObjectData(userLogin, userLogin, 
            			"USER");
            NameValue nameValues[] = new NameValue[nvSize];
            // "User Id" records the acting session user, not the user the event is about.
            nameValues[0] = new NameValue("User Id",session.getUserId().asString());
            nameValues[1] = new NameValue("Email Id",emailId);
            if(nvList!=null) for(NameValue nv:nvList) { nameValues[i] = nv; i++; }
            event.setData(nameValues);
            EventPublisher.sendTeamsEvent(event, true, session);
        }catch (BaseTeamsException e) {
            log.error(new StringBuffer("Couldn't log event: ").append(e.getMessage()),e);
        }
    }
}
