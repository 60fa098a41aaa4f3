/*
 * Message-driven bean on the logout queue that turns each incoming MapMessage into a
 * LogoutCleanupTask for the inherited EldanexMessageBean. getTaskToExecute reads the user id,
 * session id and ignore-error flag from the message, and isSecuritySessionInfoInMessage reports
 * that the message carries no security session data.
 */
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
 * Message-Driven Bean implementation class for: LogoutMessageListenerBean
 */
@MessageDriven(
		messageListenerInterface = MessageListener.class,
		activationConfig = {
				@ActivationConfigProperty(propertyName = "destination", propertyValue = "java:global/jms/TEAMS/logout"),
				@ActivationConfigProperty(propertyName = "destinationType", propertyValue = "javax.jms.Queue")
		}
)
@Resources({
        @Resource(type=DataSource.class, 
				  name="jdbc/teamsdb", 
				  lookup="java:jboss/jdbc/teamsdb")
})
public class LogoutMessageListenerBean extends EldanexMessageBean {
	
	private static final Log log = LogFactory.getLog(LogoutMessageListenerBean.class);
	
	// The queue name and the three MapMessage keys read below; senders must use the same key
	// strings.
	public static final String LOGOUT_QUEUE_NAME = "TEAMS/logout";
	public static final String SESSION_ID_PARAM = "sessionId";
	public static final String USER_ID_PARAM = "userId";
	public static final String IGNORE_ERROR_PARAM = "ignoreError";
	
	@Override
	public TeamsTask getTaskToExecute(MapMessage message) throws JMSException, BaseTeamsException {
		log.trace(">>getTaskToExecute()");
		Boolean ignoreError = false;
		String userId = message.getString(USER_ID_PARAM);
		String sessionIdParam = message.getString(SESSION_ID_PARAM);
		// A missing or non-numeric sessionId makes parseInt throw NumberFormatException, so no
		// task is built. Example: "42" gives 42.
		int sessionId = Integer.parseInt(sessionIdParam);
		String ignoreErrorParam=message.getString(IGNORE_ERROR_PARAM);
		// Boolean.valueOf gives true only for "true" ignoring case; null or any other text gives
		// false.
		ignoreError=Boolean.valueOf(ignoreErrorParam);
		if (log.isDebugEnabled()) {
			log.debug(new StringBuilder("LogoutMessageListenerBean: received logout cleanup message ").append("for session ").append(sessionId).toString());
		}
		TeamsTask task = new LogoutCleanupTask(sessionId,userId,ignoreError.booleanValue());
		log.trace("<<getTaskToExecute()");
		return task;

	}
	
	@Override
	public boolean isSecuritySessionInfoInMessage() {
		return false;
	}
	

}
