/*
 * Receives JMS map messages from the security queue and turns each one into a task for the
 * inherited message bean to run. Only the delete-security-policy message type is recognized. It
 * yields a DeleteSecurityPolicyAsyncTask built from the policy id in the message and this bean's
 * message-driven context, and any other type raises BaseTeamsException.
 */
package com.eldanex.server.security.bean;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.server.common.bean.EldanexMessageBean;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.security.task.DeleteSecurityPolicyAsyncTask;

import javax.annotation.Resource;
import javax.annotation.Resources;
import javax.ejb.ActivationConfigProperty;
import javax.ejb.MessageDriven;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.MessageListener;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * implements message listener for TEAMS security messages on destination
 * "java:global/jms/TEAMS/security"
 * 
 * 
 */
@MessageDriven(
	messageListenerInterface = MessageListener.class,
	activationConfig = {
		@ActivationConfigProperty(propertyName = "destination"
			, propertyValue = "java:global/jms/TEAMS/security")
		, @ActivationConfigProperty(propertyName = "destinationType"
			, propertyValue = "javax.jms.Queue")
	})
@Resources({
	// These bindings match the ones on SecurityBean, giving tasks run here the same short names
	// for the database, the JMS factory and the event destination.
	@Resource(type=DataSource.class, name="jdbc/teamsdb", lookup="java:jboss/jdbc/teamsdb"),
	@Resource(type=ConnectionFactory.class, name="jms/eldanex/XAConnectionFactory", lookup="java:jboss/jms/JmsXA"),
	@Resource(type=Destination.class, name="jms/eldanex/EventDest", lookup="java:global/jms/TEAMS/events")
})
public class SecurityMessageListenerBean extends EldanexMessageBean
{
	private static final Log log = LogFactory.getLog(SecurityMessageListenerBean.class);
	
	@Override
	public TeamsTask getTaskToExecute(MapMessage message) throws JMSException, BaseTeamsException
	{
		log.trace(">>getTaskToExecute()");

		// The JMS type header picks the task, and comparing from the constant side sends a message
		// without a type to the else branch instead of throwing NullPointerException.
		if ("MESSAGE_TYPE__DELETE_SECURITY_POLICY".equals(message.getJMSType()))
		{
			// getObject returns null when the entry is absent, so the task can receive a null id,
			// and an entry of any type other than Long fails the cast.
			Long securityPolicyId = (Long) message.getObject("PARAMETER__SECURITY_POLICY_ID");
			
			TeamsTask task = new DeleteSecurityPolicyAsyncTask(securityPolicyId, super.getMessageDrivenContext());
			log.trace("<<getTaskToExecute()");
			return task;
		}
		else 
		{
			// message type not handled
			throw new BaseTeamsException("message.error.security.internal.error", "Invalid JMS message type: " + message.getJMSType());
		}
	}

	// Returns true for every message this bean receives.
	@Override
	public boolean isSecuritySessionInfoInMessage()
	{
		return true;
	}
	
}
