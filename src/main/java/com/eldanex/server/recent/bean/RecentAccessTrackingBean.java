package com.eldanex.server.recent.bean;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.AppServerInfo;
import com.eldanex.common.NameValue;
import com.eldanex.common.cache.CacheManager;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.utils.LogUtils;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.event.Event;
import com.eldanex.event.EventConfiguration;
import com.eldanex.event.utils.EventUtils;
import com.eldanex.recent.RecentAccessConstants;
import com.eldanex.recent.RecentAccessObject;
import com.eldanex.server.event.EventContext;
import com.eldanex.server.recent.RecentAccessObjectProcessor;
import com.eldanex.server.recent.task.DeleteRecentAccessObjectsTask;
import com.eldanex.server.recent.task.SaveRecentAccessObjectTask;
import com.eldanex.server.system.task.SystemSettingTaskHelper;

import java.util.Date;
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

import evsara.common.common.WorkflowEvents;

/**
 * Tracking events arrive on this JMS queue, and each message is handled by onMessage.
 */
@MessageDriven(
        activationConfig = { 
            @ActivationConfigProperty(propertyName = "destination", 
                    propertyValue = "java:global/jms/opentext/recent-access-track"), 
            @ActivationConfigProperty(propertyName = "destinationType", 
                    propertyValue = "javax.jms.Queue"), 
        }
)
@Resources({
    @Resource( type = DataSource.class, name = "jdbc/teamsdb", lookup = "java:jboss/jdbc/teamsdb"),
    @Resource( type = ConnectionFactory.class, name = "jms/eldanex/XAConnectionFactory", lookup = "java:jboss/jms/JmsXA")
})
public class RecentAccessTrackingBean implements MessageListener {
	private static final Log log = LogFactory.getLog(RecentAccessTrackingBean.class);
	
    /** Cache key of the event configuration map **/
    private final static String EVENT_CONFIG_CACHE_KEY = "com.eldanex.server.event.entity.EventStorageManager-EVENT_CONFIG";
    
    @Resource 
    private MessageDrivenContext _context;

    /**
     * Returns the message-driven context.
     *
     * @return instance of the MessageDrivenContext.
     */
    protected MessageDrivenContext getMessageDrivenContext() {
        return _context;
    }

    /**
     * Method that allows the TEAMS system to process events in an asynchronous 
     * fashion.
     * 
     * @param _message A Message to process.
     */
    @Override
    public void onMessage( Message _message ) {
	    Event event = null;     	
	    EventContext eventContext = null;
	    
	    /*-----------------------------------------------------------
         * The event context is kept here so that its connections can be 
         * closed after the event has been processed.
         *-----------------------------------------------------------*/
	    String recentAccessAssetEventIdsString = SystemSettingTaskHelper.getSystemSetting("SERVER", "EVENTS", "ASSET_EVENT_IDS_TO_TRACK_RECENT_ACCESS");
	    String recentAccessContainerEventIdsString = SystemSettingTaskHelper.getSystemSetting("SERVER", "EVENTS", "FOLDER_EVENT_IDS_TO_TRACK_RECENT_ACCESS");
	    
	    try{
	        try {
            	// build the event from the message
                event = EventUtils.buildEvent((MapMessage) _message);
                
            	if (log.isDebugEnabled()) {
                	log.debug("Processing event " + event.toString());
                }
                
                TeamsIdentifier eventId = event.getEventId();
                
                // Purge events remove every recent-access row for the purged object instead of
                // recording an access.
                if (WorkflowEvents.PURGE_ASSET_WF.equalsId(eventId) || WorkflowEvents.PURGE_CONTAINER_WF.equalsId(eventId)) {
                	eventContext = new EventContext();
                	
                	DeleteRecentAccessObjectsTask deleteRecentAccessObjectsTask = new DeleteRecentAccessObjectsTask(new AssetIdentifier( event.getObjectId()));
                	deleteRecentAccessObjectsTask.execute(eventContext.getTaskRequest(), eventContext.getInternalSecuritySession());
                } else{
                	// Check to see if the object is not a property template
                	boolean isPropertyTemplate = false;
                	NameValue[] nameValues = event.getData();
                	if(nameValues != null) {
                    	for (NameValue nameValue : nameValues) {
                			// Objects whose CONTENT_TYPE is SHORTCUT are not tracked at all.
                			if ("CONTENT_TYPE".equals(nameValue.getName())
                					&& "SHORTCUT".equals(nameValue.getValue())) {
                				isPropertyTemplate = true;
                			}
                		}
                	}

                	if(!isPropertyTemplate) { // If object is not property template, continue asset/container tracking
                		RecentAccessObject recentAccessObject = new RecentAccessObject();
                		recentAccessObject.setId(new AssetIdentifier(event.getObjectId()));
                		recentAccessObject.setUserId(event.getUserId());
                		recentAccessObject.setAccessDate(new Date());

                		// Build the recent access object as per the trackable object (container/asset)
                		if (recentAccessAssetEventIdsString != null && recentAccessAssetEventIdsString.contains(eventId.asString())) { // Check to see if its required to track recent access asset object
                			recentAccessObject.setObjectType(RecentAccessConstants.RecentAccessObjectType.ASSET.name());
                		} else if (recentAccessContainerEventIdsString != null && recentAccessContainerEventIdsString.contains(eventId.asString())) { // Check to see if its required to track recent access container object
                			recentAccessObject.setObjectType(RecentAccessConstants.RecentAccessObjectType.CONTAINER.name());
                		}
                		
                		// Use the event description as the access note
                		@SuppressWarnings("unchecked")
						Map<TeamsIdentifier, EventConfiguration> eventMap = (Map<TeamsIdentifier, EventConfiguration>) CacheManager.getInstance().getCachedObject("EVENT_INFO", EVENT_CONFIG_CACHE_KEY);
                		// The note is left unset when the event configuration is not cached or the
                		// event has no entry.
                		if (eventMap != null) {
                			EventConfiguration eventConfiguration = eventMap.get(eventId);
                			if(eventConfiguration != null) {
                				recentAccessObject.setAccessNote(eventConfiguration.getDescription());
                			}
                		}

                		//-- Save the recent access object, through the queue processor on TomEE when it is enabled
                		
                		Boolean enableQueueProcessor = Boolean.valueOf(SystemSettingTaskHelper.getSystemSetting("ASSET", "CONFIG", "ENABLE_RECENT_ACCESS_QUEUE_PROCESSOR", "TRUE"));
                		
                		String appServerVariant = AppServerInfo.getProperty("APPLICATION_SERVER");
                		// When the APPLICATION_SERVER property is absent, the object is saved
                		// directly below.
                		if ("TomEE".equalsIgnoreCase(appServerVariant) && enableQueueProcessor) {
                    		RecentAccessObjectProcessor recentAccessObjectProcessor = RecentAccessObjectProcessor.getInstance();
                    		// Queued saves happen on another thread after onMessage returns, so a
                    		// later database failure there is only logged and never rolls back the
                    		// message.
                    		recentAccessObjectProcessor.startProcessing(recentAccessObject);
                    	} else {
                    		// The context is assigned here so that the finally block closes its
                    		// storage connections.
                    		eventContext = new EventContext();
                    		SaveRecentAccessObjectTask saveRecentAccessObjectTask = new SaveRecentAccessObjectTask(recentAccessObject);
                    		saveRecentAccessObjectTask.execute(eventContext.getTaskRequest(), null);
                    	}
                	}
                }
                
            } catch ( Throwable ex ) {
                log.error("Task execution failed: " + ex, ex);
                // Marking the transaction for rollback lets the container redeliver the message.
                _context.setRollbackOnly();
            }
            
        } finally {
            //close teams session and connections
            if (eventContext != null &&  eventContext.getTaskRequest().getStorageContext() != null ) {
            	try {
					eventContext.getTaskRequest().getStorageContext().close();
				} catch (BaseTeamsException e) {
					log.warn("An error occurred while closing connections");
					LogUtils.logException(e, null, false);
				}
            }
        }
	}
}
