/*
 * Empties the event-notify-DLQ queue by rebuilding each event from its MapMessage and sending it
 * back to the event-notify queue, where the notification bean processes it again. A failure at any
 * step is logged and marks the container transaction for rollback.
 */
package com.eldanex.server.asset.notification.bean;

import com.eldanex.common.ejb.JNDIConstants;
import com.eldanex.common.message.util.JmsUtil;
import com.eldanex.event.Event;
import com.eldanex.event.utils.EventUtils;

import java.util.Map;

import javax.annotation.Resource;
import javax.annotation.Resources;
import javax.ejb.ActivationConfigProperty;
import javax.ejb.MessageDriven;
import javax.ejb.MessageDrivenContext;
import javax.jms.ConnectionFactory;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@MessageDriven(activationConfig =
{
	@ActivationConfigProperty(propertyName = "destination", propertyValue = "java:global/jms/opentext/event-notify-DLQ"),
	@ActivationConfigProperty(propertyName = "destinationType", propertyValue = "javax.jms.Queue")   
}
)

@Resources(value =
    {
	@Resource(type = DataSource.class, name = "jdbc/teamsdb", lookup = "java:jboss/jdbc/teamsdb"),
    @Resource(type = ConnectionFactory.class, name = "jms/eldanex/XAConnectionFactory", lookup = "java:jboss/jms/JmsXA") 
    }   

)
public class EventNotificationDLQBean implements MessageListener { 
	
	private static final Log log = LogFactory
	.getLog(EventNotificationDLQBean.class);

	@Resource 
	private MessageDrivenContext _context;

	protected MessageDrivenContext getMessageDrivenContext() {
	    return _context;
	}
	
	public void onMessage(Message message) {
		Event event = null;

		try {
			event = EventUtils.buildEvent((MapMessage) message);
			// The map is built the same way the notification bean builds it when re-sending. No
			// FAILED_SERVICE_ entries are added or removed here, so a retry still targets whatever
			// services the event already lists.
			Map<String, Object> eventMap = EventUtils.createEventMap(event, event.getUserId().asString());
			String destinationName = JNDIConstants.MESSAGING_DESTINATION_JNDI_LOCAL_PREFIX + "/jms/opentext/event-notify";
			JmsUtil.sendMessages(JmsUtil.XA_CONNECTION_FACTORY_JNDI_NAME, destinationName, "", JmsUtil.buildMessageListForOneMessageMap( eventMap ), true, true );
			
		} catch (Throwable t) {
			log.error("Task execution failed: " + t, t);
			_context.setRollbackOnly();
		}
	}

}
