/*
 * Consumes event messages from a JMS topic, one per onMessage call, and dispatches each event in
 * up to two ways chosen by its stored configuration: to the in-process listeners from
 * ServerEventListenerManager when internal handling is enabled, and onto the API event topic when
 * external publishing is enabled. A fresh EventContext per message supplies the internal session
 * used to load configurations and the task request whose storage context is closed when processing
 * ends. Any failure is logged and rethrown unchecked.
 */
package com.eldanex.server.event.bean;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.message.util.JmsUtil;
import com.eldanex.common.utils.LogUtils;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.event.Event;
import com.eldanex.event.EventConfiguration;
import com.eldanex.event.EventConstants;
import com.eldanex.event.utils.EventUtils;
import com.eldanex.server.event.EldanexEventListener;
import com.eldanex.server.event.EventContext;
import com.eldanex.server.event.ServerEventListenerManager;
import com.eldanex.server.event.task.RetrieveEventConfigurationsTask;

import java.util.Iterator;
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
 * Message bean that listens for TEAMS events. Cycles through
 * registered EldanexEventListeners for each event and provides some
 * other common event processing.
 */
@MessageDriven(
  activationConfig = {
    @ActivationConfigProperty(propertyName="destination", propertyValue="java:global/jms/TEAMS/events"),
    @ActivationConfigProperty(propertyName="destinationType", propertyValue="javax.jms.Topic")
  }
)
@Resources({
  @Resource(name = "jdbc/teamsdb", type = DataSource.class, lookup = "java:jboss/jdbc/teamsdb"),
  @Resource(name = "jdbc/artesiadb-no-tx", type = DataSource.class, lookup = "java:jboss/jdbc/artesiadb-no-tx"),
  @Resource(name = "jms/eldanex/XAConnectionFactory", type = ConnectionFactory.class, lookup = "java:jboss/jms/JmsXA"),
  @Resource(name = "jms/eldanex/ApiEventDest", type = Destination.class, lookup = "java:global/jms/eldanex/events-api"),
  @Resource(name = "jms/opentext/event-notify", type = Destination.class, lookup = "java:global/jms/opentext/event-notify")
})
public class EventMessageBean implements MessageListener {

  private static final Log log = LogFactory.getLog (EventMessageBean.class) ;

  @Resource
  private MessageDrivenContext _context;
  
  protected MessageDrivenContext getMessageDrivenContext() {
    return this._context;
  }
  
  /**
   * Process the event message received from JMS.
   *
   * @param message The JMS message
   */
  public void onMessage (Message message) {
    log.trace (">>onMessage()");

    // Created before the try so the finally block can close its task request's storage context
    // even when building the event fails.
    EventContext eventContext = new EventContext();
    try {
      // Any message that is not a MapMessage fails this cast and goes to the catch block like any
      // other error.
      Event event = EventUtils.buildEvent ((MapMessage) message) ;
      if (log.isDebugEnabled ()) log.debug ("Received event " + event);

      // Uses the context's own task request, so the storage context opened by this lookup is the
      // one closed in finally; the first getInternalSecuritySession call logs in the server user.
      Map<TeamsIdentifier,EventConfiguration> configMap = (new RetrieveEventConfigurationsTask()).execute(eventContext.getTaskRequest(), eventContext.getInternalSecuritySession()).getResultObject();
      
      EventConfiguration config = configMap.get(event.getEventId());
      // An unknown event id only logs a warning, and both dispatch branches below are then skipped
      // because each tests config for null.
      if(config == null) {
        log.warn("No event configuration found for event " + event.getEventId());
      }
      // Set before any listener runs so listeners can read the configuration through the context.
      eventContext.setEventConfiguration(config);

      if (config != null && config.isEnabledInternal()) {
        List<EldanexEventListener> listeners = ServerEventListenerManager.getListeners();
        if(listeners != null && ! listeners.isEmpty()) {
          Iterator<EldanexEventListener> it = listeners.iterator();
          while(it.hasNext()) {
            EldanexEventListener listener = it.next();
            // Each listener decides for itself whether it handles this event; an exception from
            // any listener stops the loop and fails the whole message.
            if(listener.isListeningToEvent(event, eventContext)) {
              listener.processEvent(event, eventContext);
            }
          }
        }
      }

      // Checked separately from the internal flag, so an event may reach the listeners, the API
      // topic, both or neither.
      if(config != null && config.isEnabledExternal()) {
        // Publish to API Event topic
        Map<String, Object> eventMap = EventUtils.createEventMap(event,(event.getUserId().asString()));
        log.info("Sending event to API topic...");
        JmsUtil.sendMessages(JmsUtil.XA_CONNECTION_FACTORY_JNDI_NAME, EventConstants.SERVER_API_EVENT_TOPIC, "Teams Event", JmsUtil.buildMessageListForOneMessageMap(eventMap), true);
      }
    }

    catch (Throwable t) {
      log.error ("Unable to process event with message " + message + ": " + t);
      if (t instanceof BaseTeamsException) LogUtils.logException((BaseTeamsException)t, null, true);
      // Wrapping every Throwable in an unchecked exception lets the failure propagate out of
      // onMessage to the container instead of being swallowed here.
      RuntimeException re = new RuntimeException ("Unable to process internal event: " + t, t) ;
      throw re;
    }
    finally {
      // Close failures are only logged as warnings, so they never replace an exception already
      // thrown from the catch block.
      if(eventContext.getTaskRequest().getStorageContext() != null) {
        try {
          eventContext.getTaskRequest().getStorageContext().close();
        }
        catch (BaseTeamsException e) {
          log.warn("An error occurred while closing connections");
          LogUtils.logException(e, null, false);
        }
      }
    }
    log.trace ("<<onMessage()");
  }
}
