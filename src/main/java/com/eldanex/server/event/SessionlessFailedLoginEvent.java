package com.eldanex.server.event;

import com.eldanex.event.Event;
import com.eldanex.event.EventConstants;

import evsara.common.common.WorkflowEvents;

/**
 * A failed session login event outside of
 * a session context. Takes the place of the
 * normal failed login event that requires a login
 * to fail before it can be fired.
 *
 */
public class SessionlessFailedLoginEvent extends Event {

	/**
	 * The user id serves as both object name and object id because no session or user record is
	 * available when the login fails.
	 */
	public SessionlessFailedLoginEvent(String userId) {
		// Uses the same workflow context and login workflow event as an ordinary login, so
		// listeners and configuration treat it like a normal failed login.
		super(EventConstants.EventContextType.WORKFLOW, 4, WorkflowEvents.USER_LOGIN_WF);
      
        super.setObjectName(userId);     	
        super.setObjectId(userId);    	
        super.setObjectType("USER");

        super.setMessage(ServerEventConstants.LOGIN_FAILED_EVENT_MESSAGE);    
     
	}
}
