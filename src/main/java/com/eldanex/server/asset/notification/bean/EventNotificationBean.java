/*
 * Consumes event messages from the event-notify queue and passes each event to the external
 * notification services, recording failures inside the event itself. The class names of services
 * that fail are written back into the event data as FAILED_SERVICE_1, FAILED_SERVICE_2 and so on.
 * The event is then re-sent to the same queue, so the next delivery notifies only those services.
 * If a delivery ends with as many failures as it started with, or anything else throws, the
 * container transaction is marked for rollback and nothing is re-sent.
 */
package com.eldanex.server.asset.notification.bean;

import com.eldanex.asset.notification.ExternalNotificationService;
import com.eldanex.common.NameValue;
import com.eldanex.common.ejb.JNDIConstants;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.message.util.JmsUtil;
import com.eldanex.event.Event;
import com.eldanex.event.utils.EventUtils;
import com.eldanex.server.asset.notification.ExternalNotificationManager;

import java.util.ArrayList;
import java.util.List;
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
	@ActivationConfigProperty(propertyName = "destination", propertyValue = "java:global/jms/opentext/event-notify"),
	@ActivationConfigProperty(propertyName = "destinationType", propertyValue = "javax.jms.Queue")   
}
)

@Resources(value =
    {
	@Resource(type = DataSource.class, name = "jdbc/teamsdb", lookup = "java:jboss/jdbc/teamsdb"),
    @Resource(type = ConnectionFactory.class, name = "jms/eldanex/XAConnectionFactory", lookup = "java:jboss/jms/JmsXA") 
    }   

)
public class EventNotificationBean implements MessageListener {
	
	private static final Log log = LogFactory
	.getLog(EventNotificationBean.class);

	// Context injected by the container; this bean uses it only to mark the current transaction
	// for rollback.
	@Resource 
	private MessageDrivenContext _context;

	protected MessageDrivenContext getMessageDrivenContext() {
	    return _context;
	}
	
	// A message that is not a MapMessage, like any error other than a service's
	// BaseTeamsException, reaches the outer Throwable catch and rolls the transaction back.
	public void onMessage(Message message) {
		Event event = null;
		List<ExternalNotificationService> externalNotificationServices = null;
		
		try {
			event = EventUtils.buildEvent((MapMessage) message);
			if (log.isDebugEnabled()) {
				log.debug("Processing event " + event.toString());
			}
			
			externalNotificationServices = ExternalNotificationManager.getExternalNotificationServices();
			List<String> newFailedServices = new ArrayList<String>();
			List<String> failedServices = new ArrayList<String>();
			// If no services are configured, the message is consumed and no work is done.
			if (externalNotificationServices!=null && externalNotificationServices.size()>0){
				NameValue[] data = event.getData();
				if (data!=null) {
					
					// Every entry whose name starts with FAILED_SERVICE_ (case-insensitive) is
					// collected here.
					for (NameValue nameValue : data) {
						// regionMatches with ignoreCase set to true compares only the first 15
						// characters, so a name shorter than the prefix never matches.
						if (nameValue.getName() != null && nameValue.getName().regionMatches(true, 0, "FAILED_SERVICE_", 0, ("FAILED_SERVICE_").length())){
							failedServices.add(nameValue.getValue());
						}				
					}				
				}
				
				for (ExternalNotificationService externalNotificationService : externalNotificationServices) {
					log.debug("Invoking External Notification Service. Service Class Name: " + externalNotificationService.getClass().getName());
					
					try{
						// On a retry only the services that failed before are notified again
						if (failedServices.size()==0 || 
								failedServices.contains(externalNotificationService.getClass().getName())){
							externalNotificationService.notify(event);
						}
					}
					catch (BaseTeamsException bte){
						log.error("Unable to send notification to " + externalNotificationService.getClass().getName());
						newFailedServices.add(externalNotificationService.getClass().getName());	
					}
					
				}
				
				if (newFailedServices.size()!=0){
					// The two counts decide between re-sending and rolling back. Take services A,
					// B and C, with A and C failing on the first delivery: 2 differs from 0, so
					// the event goes back with A and C. If only C fails the next time, 1 differs
					// from 2, and the event goes back with C alone. If C fails again, 1 equals 1
					// and the transaction is rolled back.
					if (newFailedServices.size()!=failedServices.size()){
						List<NameValue> newData = new ArrayList<NameValue>();	
						
						if (event.getData()!=null){
							// The existing entries are kept, except earlier FAILED_SERVICE_ names,
							// which the new ones appended after them replace.
							for (NameValue nameValue : event.getData()) {
								if (nameValue.getName() == null || !nameValue.getName().regionMatches(true, 0, "FAILED_SERVICE_", 0, ("FAILED_SERVICE_").length())){
									newData.add(nameValue);
								}
							}
						}
											
						// Numbering restarts at 1 on each re-send, so the suffixes carry no retry
						// count.
						int i = 1;
						for (String failedService : newFailedServices) {
							NameValue value = new NameValue("FAILED_SERVICE_" + i, failedService);
							newData.add(value);	
							i++;
						}
						
						event.setData(newData);
						
						Map<String, Object> eventMap = EventUtils.createEventMap(event, event.getUserId().asString());
						// The event is re-sent to the same event-notify queue this bean listens
						// on, through the local JNDI prefix.
						String destinationName = JNDIConstants.MESSAGING_DESTINATION_JNDI_LOCAL_PREFIX + "/jms/opentext/event-notify";
						JmsUtil.sendMessages(JmsUtil.XA_CONNECTION_FACTORY_JNDI_NAME, destinationName, "", JmsUtil.buildMessageListForOneMessageMap( eventMap ), true, true );
					}
					else{
						_context.setRollbackOnly();
					}
				}
			}
			
		} catch (Throwable t) {
			log.error("Task execution failed: " + t, t);
			_context.setRollbackOnly();
		}
	}
}
