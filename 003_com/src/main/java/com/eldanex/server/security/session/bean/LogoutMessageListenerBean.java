package com.eldanex.server.security.session.bean;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.server.common.bean.EldanexMessageBean;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.security.session.task.LogoutCleanupTask;

import javax.annotation.Resource;
import javax.annotation.Resources;
import javax.ejb.ActivationConfigProperty;
import javax.ejb.MessageDriven;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.MessageListener;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This MDB consumes logout messages off the TEAMS/logout queue.
 *
 */
@MessageDriven(
	messageListenerInterface = MessageListener.class,
	activationConfig = {
	@ActivationConfigProperty(
	    propertyName = "destination", 
	    propertyValue = LogoutMessageListenerBean.LOGOUT_QUEUE_NAME),
	@ActivationConfigProperty(
	    propertyName = "destinationType", 
	    propertyValue = "javax.jms.Queue")
	    }
)
@Resources(
	@Resource(type=DataSource.class,
		name="jdbc/teamsdb",
		mappedName="java:/jdbc/teamsdb")
		)
public class LogoutMessageListenerBean 
    extends EldanexMessageBean
{
    private final static Log log = LogFactory.getLog(LogoutMessageListenerBean.class);
    public static final String LOGOUT_QUEUE_NAME = "TEAMS/logout";
    public static final String SESSION_ID_PARAM = "sessionId";
    public static final String USER_ID_PARAM = "userId";
    
	/**
	 * returns task to execute based on message. Message is an instance of MapMessage with 
	 * the following key/value pairs:
	 * sessionId: the id of the session to be cleaned up
	 * userId: the id of the user
	 * 
	 */
    @Override
    public TeamsTask getTaskToExecute(MapMessage message) 
        throws JMSException, BaseTeamsException
    {
        log.trace(">>getTaskToExecute()");
        // Both values are read from MapMessage entries under the keys SESSION_ID_PARAM and
        // USER_ID_PARAM.
        String userId = message.getString(USER_ID_PARAM);
        String sessionIdParam = message.getString(SESSION_ID_PARAM);
        // The session id arrives as a string; a missing or non-numeric value throws
        // NumberFormatException, and a value beyond the int range overflows the parse.
        int sessionId = Integer.parseInt(sessionIdParam);

        if(log.isDebugEnabled()) {
            StringBuilder debugStr = new StringBuilder();
            debugStr.append("LogoutMessageListenerBean: received logout cleanup message ")
            	.append("for session ").append(sessionId);
            log.debug(debugStr.toString());
        }
        log.trace("<<getTaskToExecute()");
        // The user id is passed through unchecked and may be null if the key is absent.
        return new LogoutCleanupTask(sessionId, userId);
    }

    /**
     * This is false because the message does not contain a serialized security session object;
     * it contains only
     *  SESSION_ID_PARAM : the id of the session
     *	USER_ID_PARAM : the id of the user
     * @return false
     */
	@Override
	public boolean isSecuritySessionInfoInMessage() {		
		return false;
	}

}
