/*
 * Consumes event messages from a JMS topic, rebuilds each one into an Event, and routes it by its
 * configuration: internally to the cached server listeners and externally to an API destination.
 * One EventContext per message carries the TaskRequest and a lazily obtained server security
 * session, which the configuration lookup and every listener share. Failures are logged and
 * rethrown as a RuntimeException, and the request's storage context is closed in every case.
 */
package com.eldanex.server.event.bean;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.message.util.JmsUtil;
import com.eldanex.common.utils.LogUtils;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.event.Event;
import com.eldanex.event.EventConfiguration;
import com.eldanex.event.utils.EventUtils;
import com.eldanex.server.event.EldanexEventListener;
import com.eldanex.server.event.EventContext;
import com.eldanex.server.event.ServerEventListenerManager;
import com.eldanex.server.event.task.RetrieveEventConfigurationsTask;

import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.annotation.Resources;
import javax.ejb.ActivationConfigProperty;
import javax.ejb.MessageDriven;
import javax.ejb.MessageDrivenContext;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Subscribes to the TEAMS/events topic, and each published message triggers one onMessage call.
 */
@MessageDriven(activationConfig = {
	    @ActivationConfigProperty(propertyName  = "destination", propertyValue="TEAMS/events"),
	    @ActivationConfigProperty(propertyName  = "destinationType", propertyValue="javax.jms.Topic")
})
@Resources( {
    // The ApiEventDest name declared here is the one looked up through java:/comp/env when events
    // are forwarded externally.
    @Resource(name="jdbc/teamsdb", type=DataSource.class, mappedName="java:/jdbc/teamsdb"),
    @Resource(name="jms/eldanex/XAConnectionFactory", type=ConnectionFactory.class, mappedName="java:/JmsXA"),
	@Resource(name="jms/eldanex/ApiEventDest", type=Destination.class, mappedName="jms/eldanex/events-api")
	})
public class EventMessageBean implements MessageListener 
{
	@Resource private MessageDrivenContext _context;
	
    private static final Log log = LogFactory.getLog(EventMessageBean.class);	
	protected MessageDrivenContext getMessageDrivenContext() 
	{
		return this._context;
	}
	
	public void onMessage(Message message) 
	{
	    log.trace(">>onMessage()");	    
	    
		// Created for each message, so a listener never sees session or storage state held in an
		// earlier event's context.
		EventContext eventContext = new EventContext();
		
		try 
		{		
			//event and the associated configuration
			Event event = EventUtils.buildEvent((MapMessage)message);
			
			if(log.isDebugEnabled())
			{
				log.debug("Received event " + event);
			}
			
			// Configurations are fetched for every message by running the task directly with the
			// context's request and internal server session, not a caller's session.
			Map<TeamsIdentifier, EventConfiguration> config = null;
			
			EventConfiguration eventConfig = null;
			
			//obtain the event configuration
				config = (Map<TeamsIdentifier, EventConfiguration>)
		             (new RetrieveEventConfigurationsTask().execute(eventContext.getTaskRequest(), eventContext.getInternalSecuritySession()).getResultObject());
			
				eventConfig = config.get(event.getEventId());
			
				// An unknown event id only produces a warning; with a null configuration, neither
				// the listeners nor the external topic receive the event.
				if(eventConfig == null)
				{
					log.warn("No event configuration found for event " + event.getEventId());
				}
				eventContext.setEventConfiguration(eventConfig);
			
			// Listeners run in their configured order and share one context; an exception from one
			// stops the remaining listeners and the external send.
			if(eventConfig!=null && eventConfig.isEnabledInternal())
			{
		        List<EldanexEventListener> list = ServerEventListenerManager.getListeners();
		        
		        if(list != null && !list.isEmpty())
		        {
		            for(EldanexEventListener cursor : list)
		            {
		            	if(cursor.isListeningToEvent(event, eventContext))
		            	{
		            		cursor.processEvent(event, eventContext);
		            	}	
		            }		            
		        }
			}
			
			//forward the event to the API producer topic if an event configuration exists
			//and the external event delivery is enabled
			if(eventConfig != null && eventConfig.isEnabledExternal())
			{
				// Needs a user id on the event; a null one ends in the catch block below.
				Map<String, Object> eventMap = EventUtils.createEventMap(event, event.getUserId().asString());
			
			    log.info("Sending event to API topic...");
				JmsUtil.sendMessages(JmsUtil.XA_CONNECTION_FACTORY_JNDI_NAME,
											"java:/comp/env/jms/eldanex/ApiEventDest",
			                                "Teams Event",
			                                JmsUtil.buildMessageListForOneMessageMap(eventMap), true);
            }
		}
		catch(Throwable t) 
		{
		    log.error("Unable to process event with message " + message + ": " + t);
		    if(t instanceof BaseTeamsException)
		    {
		        LogUtils.logException((BaseTeamsException)t, null, true);
		    }

		    // Wrapping every Throwable in a RuntimeException hands the failure to the container as
		    // a system exception.
		    RuntimeException re = new RuntimeException("Unable to process internal event: " + t, t);		    
		    throw re;
		}
		finally
		{
			// The shared TaskRequest may have opened storage during login, configuration retrieval
			// or a listener; it is closed once here, and a failure to close is only logged.
			if(eventContext.getTaskRequest().getStorageContext() != null)
			{
				try
				{
					eventContext.getTaskRequest().getStorageContext().close();
				}
				catch(BaseTeamsException ex)
				{
					log.warn("An error occurred while closing connections");
					LogUtils.logException(ex, null, false);
				}
			}
		}
		// Reached only on success, because the catch block always rethrows.
		log.trace("<<onMessage()");	    		
	}
}
