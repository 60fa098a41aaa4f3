/*
 * Message-driven listener that carries out the video staging queued by
 * RaiseAsyncStageVideoMessageTask. It decodes the four message entries and creates an impersonated
 * server session for the user id, because the message carries no session. When session logging is
 * enabled, it tags the log data as ASYNC-SERVER. It then runs StageVideoContentTask. Every failure
 * is logged rather than rethrown, and the finally block clears the session log data.
 */
package com.eldanex.server.manageddirectory.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.AssetIdentifierArray;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.io.ObjectSerializationUtils;
import com.eldanex.common.utils.LogUtils;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.security.session.task.CreateImpersonatedServerSessionTask;
import com.eldanex.user.UserIdentifier;

import java.util.ArrayList;
import java.util.Arrays;

import javax.annotation.Resource;
import javax.annotation.Resources;
import javax.ejb.ActivationConfigProperty;
import javax.ejb.MessageDriven;
import javax.jms.Destination;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The bean consumes from the stage-video destination, declared here as a JMS Topic.
 */
@MessageDriven(
		
		activationConfig =  {
	    				     @ActivationConfigProperty(propertyName = "destination", propertyValue = "java:global/jms/eldanex/Async-stagevideo-content"),
	    				     @ActivationConfigProperty(propertyName = "destinationType", propertyValue ="javax.jms.Topic")
	    					}
			      
			      )
@Resources(
        {
            // These bind the local names jdbc/teamsdb and jms/eldanex/EventDest in the bean's
            // environment to the server-wide JNDI names.
            @Resource(type=DataSource.class,  name="jdbc/teamsdb", mappedName="java:jboss/jdbc/teamsdb"),
            @Resource(type=Destination.class, name="jms/eldanex/EventDest", mappedName="java:global/jms/TEAMS/events")
        })

public class StageAsyncVideoContentMessageBean implements MessageListener {
    private static final Log log = LogFactory.getLog(StageAsyncVideoContentMessageBean.class);
   
    public StageAsyncVideoContentMessageBean() {
    	
    }	

    public void onMessage(Message message) {
             
    	log.debug(">>onMessage");
    	
        // The cast assumes a MapMessage; any other message type throws a ClassCastException, which
        // the catch below logs.
        MapMessage  mapMessage = (MapMessage)message;
        
        AssetIdentifierArray assetIdentifierArray = null;
        TeamsIdentifier managedDirectoryId = null;
        TaskRequest taskRequest = new TaskRequest();
        boolean isProxy;
        String userId;
        
	try {
	    	// Each byte entry is deserialized back into the object the sender serialized under the
	    	// same key.
	    	assetIdentifierArray =(AssetIdentifierArray) ObjectSerializationUtils.deserializeObject(mapMessage.getBytes("AssetIdentifierArray"));
	    	managedDirectoryId = (TeamsIdentifier)ObjectSerializationUtils.deserializeObject(mapMessage.getBytes("ManagedDirectoryId"));
	    	// The deserialized Boolean is unboxed into the primitive flag.
	    	isProxy = (Boolean)ObjectSerializationUtils.deserializeObject(mapMessage.getBytes("isProxy"));
	    	userId= mapMessage.getString("userId");
	    	log.debug("successfully retrieved info from map message");
	    	AssetIdentifier[] assetIds = assetIdentifierArray.getAssetIdentifiers();
	    	
	    	log.debug("Creating the internal security session for the userId " +userId);
	    	// A null session is passed because no caller session exists here; the created session
	    	// acts as the user named in the message.
	    	SecuritySession session = 
	    			new CreateImpersonatedServerSessionTask(new UserIdentifier(userId)).
	    					execute(taskRequest, null).getResultObject();
	    	
	    	// The log data set here is cleared under the same ASYNC-SERVER tag in the finally
	    	// block, so it is not left behind after this message.
	    	if (LogUtils.IS_SESSION_LOGGING_ENABLED) {
	                LogUtils.setSessionLogData(session, "ASYNC-SERVER");
	            }
	    	
	    	
	    	log.debug("invoking the call to stage the content");
	    	// The array is copied into a new ArrayList before being handed to the staging task.
	    	StageVideoContentTask stageVideoContentTaskTask = new StageVideoContentTask(new ArrayList<AssetIdentifier>(Arrays.asList(assetIds)), managedDirectoryId, isProxy);
	    	stageVideoContentTaskTask.execute(taskRequest, session);
	    	
	    	log.debug("video content staged to managed directory successfully");
			
		} catch (Throwable e) {
			log.error("Unable to stage video transcode content to managed directory asynchronously for message "+message+": "+e);
			BaseTeamsException bte;
			if (e instanceof BaseTeamsException) {
				bte = (BaseTeamsException) e;
	        } else {
				bte = new BaseTeamsException("message.error.common.internal-processing-error", "Async video Content staging failed", e);
	            }
	            LogUtils.logException(bte); 
		}finally{
			if (LogUtils.IS_SESSION_LOGGING_ENABLED) {
                LogUtils.clearSessionLogData("ASYNC-SERVER");
            }
        }
        log.debug("<<onMessage");
    }
}
