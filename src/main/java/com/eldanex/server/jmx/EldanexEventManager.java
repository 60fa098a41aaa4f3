/*
 * Gives JMX control over a consumer that replays events from the dead-letter queue.
 * startEventRecovery creates and starts a JmsMessageConsumer with this object as its listener, and
 * stopEventRecovery closes it and clears the field. For each MapMessage, onMessage rebuilds an
 * Event for logging, resends the message to the client internal event topic and acknowledges it.
 * The consumer field is the only state: both control methods treat non-null as running.
 */
package com.eldanex.server.jmx;

import com.eldanex.common.message.util.JmsMessageConsumer;
import com.eldanex.common.message.util.JmsUtil;
import com.eldanex.event.Event;
import com.eldanex.event.EventConstants;
import com.eldanex.event.utils.EventUtils;

import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageListener;

import org.apache.activemq.artemis.api.jms.ActiveMQJMSConstants;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EldanexEventManager implements EldanexEventManagerMBean, MessageListener {
    private static final Log log = LogFactory.getLog(EldanexEventManager.class);

    /**
     * The DLQ Consumer
     */
    private JmsMessageConsumer _messageConsumer;

    @Override
    public String startEventRecovery() throws Exception {
        // A second start while a consumer exists creates nothing and only returns the
        // already-started text.
        if (_messageConsumer == null) {
            log.info("Starting event recovery message consumer...");
            // With INDIVIDUAL_ACKNOWLEDGE a message stays on the DLQ until acknowledge is called after
            // it is successfully resent; acknowledging it does not take the messages before it along.
            _messageConsumer = new JmsMessageConsumer(this, "java:global/jms/queue/DLQ", ActiveMQJMSConstants.INDIVIDUAL_ACKNOWLEDGE);
            _messageConsumer.startConsuming();
            return "Event recovery started...";
        } else {
            log.info("Event recovery consumer already started");
        }
        
        return "Event recovery already started";
    }

    @Override
    public String stopEventRecovery() throws Exception {
        if (_messageConsumer != null) {
            // The field is cleared after close, so a later start builds a fresh consumer instead
            // of reusing a closed one.
            _messageConsumer.close();
            _messageConsumer = null;
        } else {
            return "Event recovery already stopped";
        }        

        return "Event recovery stopped";
    }

    @Override
    public void start() throws Exception {
    }

    @Override
    public void stop() throws Exception {
    }

    @Override
    public void onMessage(Message message) {
        log.trace(">>onMessage()");
        
        if (log.isDebugEnabled()) {
            log.debug("Recieved message " + message.toString());
        }
        
        // Messages of other types are never acknowledged here, so under individual acknowledge
        // they remain on the DLQ.
        if (message instanceof MapMessage) {
            try {
                // The built Event serves only the log line; the original message is what gets
                // resent.
                Event event = EventUtils.buildEvent((MapMessage) message);
                if (log.isInfoEnabled()) {
                    log.info("Recovering event " + event);
                }
                JmsUtil.sendMessage(JmsUtil.CONNECTION_FACTORY_JNDI_NAME, 
                        EventConstants.CLIENT_INTERNAL_EVENT_TOPIC, message, false, true);
                // Acknowledging only after the send means a failed send skips this line, and the
                // message stays on the DLQ for a later attempt.
                message.acknowledge();
                log.info("Message resent");

            } catch (Exception e) {
                log.error("Exception: " + e, e);
            }
        }
        log.trace("<<onMessage()");
    }

}
