/*
 * Message-driven bean that consumes MapMessages from the TEAMS/security queue and, through its
 * base class, turns each one into a task to execute. getTaskToExecute chooses the task from the
 * message's JMS type: only the delete-security-policy type is handled, and any other type raises a
 * BaseTeamsException.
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
 * Bound to a JMS queue, so each message is delivered to a single consumer.
 */
@MessageDriven
(
	messageListenerInterface = MessageListener.class,
	activationConfig = { 
	    @ActivationConfigProperty(propertyName = "destination", propertyValue = "TEAMS/security"),
		@ActivationConfigProperty(propertyName = "destinationType", propertyValue = "javax.jms.Queue")	    
	}
)
@Resources ({  
    @Resource(name="jdbc/teamsdb", type=DataSource.class, mappedName="java:/jdbc/teamsdb"),
    @Resource(name="jms/eldanex/XAConnectionFactory", type=ConnectionFactory.class, mappedName="java:/JmsXA"),
    @Resource(name="jms/eldanex/EventDest", type= Destination.class, mappedName="TEAMS/events")
})
public class SecurityMessageListenerBean extends EldanexMessageBean
{
	
	private static final Log log = LogFactory.getLog(SecurityMessageListenerBean.class);


    /**
     * {@inheritDoc}
     * @see com.eldanex.server.common.bean.EldanexMessageBean#getTaskToExecute(javax.jms.MapMessage)
     */
	public TeamsTask getTaskToExecute(MapMessage message) throws JMSException, BaseTeamsException
	{
	    log.trace(">>getTaskToExecute()");
	    
		if( "MESSAGE_TYPE__DELETE_SECURITY_POLICY".equals(message.getJMSType()) )
		{
			// MapMessage.getObject returns null for an absent entry, so a missing id reaches the
			// task as null; a value stored as any other type fails this cast with
			// ClassCastException.
			Long securityPolicyId = (Long) message.getObject("PARAMETER__SECURITY_POLICY_ID");
			
			// The task receives the message-driven context from the base class together with the
			// policy id.
			TeamsTask task = new DeleteSecurityPolicyAsyncTask(securityPolicyId, super.getMessageDrivenContext()); 
			
		    // The exit trace is written only on this handled path.
		    log.trace("<<getTaskToExecute()");
			return task;
		}
		else
		{
			// an invalid/unexpected message type. This is an error.
			throw new BaseTeamsException("message.error.security.internal.error", "Invalid JMS message type: " + message.getJMSType());
		}
	}

    /**
     * {@inheritDoc}
     * @see com.eldanex.server.common.bean.EldanexMessageBean#isSecuritySessionInfoInMessage()
     */
    public boolean isSecuritySessionInfoInMessage()
    {
        // Constant true for every message; its effect depends on how the base class reads this
        // flag.
        return true;
    }
	
}
