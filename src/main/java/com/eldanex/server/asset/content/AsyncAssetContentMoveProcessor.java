/*
 * Moves the content of a list of assets in the background and then announces the outcome as an
 * event. The caller constructs the processor with a job id, a move request, the asset ids and a
 * session, and then calls startProcessing, which runs run() on a daemon thread. run() works
 * through the ids in batches of at most maxActiveJobs MoveSingleAssetContentProcessor workers, all
 * writing into one shared BulkAssetResult, and joins every worker of a batch before starting the
 * next. It then sets a result code, publishes a completion event carrying the serialized request
 * and result, and finally sends a logout message for the session.
 */
package com.eldanex.server.asset.content;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.BulkAssetResult;
import com.eldanex.asset.content.services.AssetContentMoveRequest;
import com.eldanex.common.NameValue;
import com.eldanex.common.ejb.JNDIConstants;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.io.ObjectSerializationUtils;
import com.eldanex.common.message.util.JmsUtil;
import com.eldanex.common.utils.LogUtils;
import com.eldanex.event.Event;
import com.eldanex.event.EventConstants;
import com.eldanex.event.utils.EventUtils;
import com.eldanex.security.SecuritySession;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AsyncAssetContentMoveProcessor implements Runnable {

    private static final Log log = LogFactory.getLog(AsyncAssetContentMoveProcessor.class);


    /**
     * Thread that executes this object's run(). It is created in the constructor but not started
     * until startProcessing(), so a thread set through setQueueProcessor before that call is the
     * one that gets started.
     */
    private Thread queueProcessor;

    /**
     * Upper bound on workers running at once. It must be at least 1: it sizes the batch array, and
     * the index i only advances inside the inner loop.
     */
    private int maxActiveJobs = 5;

    private SecuritySession session = null;

    private AssetContentMoveRequest assetContentMoveRequest = null;
    
    private String assetMoveJobId = null;
    
    private List<AssetIdentifier> assetIds = null;

    public AsyncAssetContentMoveProcessor(String jobId, AssetContentMoveRequest request, 
                                          List<AssetIdentifier> assetIds, SecuritySession session) {
        this.session = session;
        this.assetMoveJobId = jobId;
        this.assetContentMoveRequest = request;
        this.assetIds = assetIds;
        // As a daemon thread, an unfinished move does not keep the JVM alive at shutdown.
        this.queueProcessor = new Thread(this);
        this.queueProcessor.setDaemon(true);
    }

    public Thread getQueueProcessor() {
        return this.queueProcessor;
    }

    public void setQueueProcessor(Thread t) {
        this.queueProcessor = t;
    }

    public void run() {
        
        try {

            if (LogUtils.IS_SESSION_LOGGING_ENABLED) {
                // Session log data is tagged "ASYNC-SERVER" for this thread and cleared under the
                // same tag in the finally block.
                LogUtils.setSessionLogData(session, "ASYNC-SERVER");
            }
            
            int count;
            int i;
            int j;
            int k;

            List<AssetIdentifier> assetIdentifiers = assetIds;
            // Shared by every worker of the job. The workers lock on this object while adding to
            // its success, failure and exception collections.
            BulkAssetResult assetConentMoveResult = new BulkAssetResult();
            i = 0;


            // A null or empty list starts no workers. The result stays empty, so it is reported
            // with result code 2.
            if (assetIdentifiers != null && assetIdentifiers.size() > 0) {

                log.trace("Count of assets retrieved for moving:" + assetIdentifiers.size());
                log.info("Started moving asset content for the job:" + assetMoveJobId);

                // loop thru list of items and start a new thread for each
                // asset, at most maxActiveJobs at a time
                while (i < assetIdentifiers.size()) {

                    count = 0;

                    MoveSingleAssetContentProcessor[] processors = new MoveSingleAssetContentProcessor[maxActiveJobs];

                    // Worker threads start inside the worker's constructor, so a batch runs
                    // concurrently as it is built. Example: with 12 ids and maxActiveJobs 5, the
                    // passes cover j=0..4, then 5..9, then 10..11 (count 2), and i reaches 12,
                    // which ends the while loop.
                    for (j = i; j < assetIdentifiers.size() && count < maxActiveJobs; count++, j++) {
                        processors[count] =
                            new MoveSingleAssetContentProcessor(assetIds.get(j), assetContentMoveRequest, 
                                                                assetConentMoveResult, session);
                        i++;
                    } // END for j

                    // wait for all processors to complete
                    for (k = 0; k < count; k++) {

                        log.trace("Waiting for triggered threads to complete processing asset content move for job:"+ assetMoveJobId);
                        // Joining every worker of the batch makes the next batch wait until this
                        // one has finished, which keeps the number of live workers within
                        // maxActiveJobs. An interrupted join jumps to the catch block, so no
                        // completion event is sent.
                        processors[k].getProcessor().join();

                    } // END for k

                } // END while (i <  assetIdentifiers.size())

            } // END if assetIDS

            log.debug("Completed moving the asset content for the job:" + assetMoveJobId);

            // Result code 2 means nothing succeeded (this includes an empty input), 0 means
            // successes and no failures, and 1 means a mix. For example, 3 successes and 1 failure
            // give 1.
            if(assetConentMoveResult.getSuccessfulObjects().isEmpty()){
                assetConentMoveResult.setResultCode(2);      
            } else  if(assetConentMoveResult.getFailedObjects().isEmpty()){
                assetConentMoveResult.setResultCode(0);
            } else {
                assetConentMoveResult.setResultCode(1);
                
            }
            
            Event teamsEvent = null;            
                            
            log.info("Sending asset content move completed event for the job:"+assetMoveJobId );
            teamsEvent =  new Event(EventConstants.EventContextType.INFO, 
                                                        8, 
                                                        EventConstants.ASSET_CONTENT_MOVE_COMPLETED);                

            teamsEvent.setObjectData(assetMoveJobId,
                                     "Asset Content Move:"+assetMoveJobId,
                                     "CONTENT");
            teamsEvent.setMessage("Asset content move completed event for the job:"+assetMoveJobId);

            List<NameValue> eventCustomValues = new ArrayList<NameValue>();
            // The request and the result travel as Base64 text of their serialized form, so a
            // consumer must decode the text and deserialize it to read them.
            eventCustomValues.add(new NameValue(
                    "PARAMETER__ASSET_CONTENT_MOVE_REQUEST", getEncodedStringFromObject(assetContentMoveRequest)));
            
            eventCustomValues.add(new NameValue(
                    "PARAMETER__ASSET_CONTENT_MOVE_RESULT",getEncodedStringFromObject(assetConentMoveResult)));

            // The JobId entry is added only when the request carries a non-null, non-zero job id.
            if (assetContentMoveRequest.getJobId() != null && assetContentMoveRequest.getJobId().longValue() != 0L) {
                eventCustomValues.add(new NameValue("JobId",
                        assetContentMoveRequest.getJobId().longValue()));
            }

            teamsEvent.setData(eventCustomValues);
            // The event map is built for the session's user and sent as a one-element list to the
            // event topic.
            Map<String, Object> eventMap = EventUtils.createEventMap(teamsEvent,session.getUserId().asString());
            ArrayList<Map<String, Object>> msgList = new ArrayList<Map<String, Object>>(1);
            msgList.add(eventMap);
            JmsUtil.sendMessages(JmsUtil.CONNECTION_FACTORY_JNDI_NAME,
                                 EventConstants.TEAMS_EVENT_TOPIC, "Teams Event",
                                 msgList, true, false);           

        } catch (Exception e) {
            // Any failure above, such as serialization IOException or join interruption, ends here
            // without a completion event. The finally block still runs.
            log.error("Unable to process move assets content for the job:"+this.assetMoveJobId,e);
        } finally {
            try {
                // The session handed to this job is logged out through a JMS message whether
                // processing succeeded or failed.
                if (this.session != null) {
                    log.debug("logging out the new session created ");
                    sendLogoutMessage(this.session.getId(), this.session.getUserId().asString(), true);
                    log.debug("logged out the new session created ");
                }
            } catch (BaseTeamsException bte) {
                // A logout failure is logged and not rethrown, so the session log data below is
                // still cleared.
                log.warn("An error occurred while releasing resources");
                LogUtils.logException(bte, null, false);
            }
            if (LogUtils.IS_SESSION_LOGGING_ENABLED) {
                LogUtils.clearSessionLogData("ASYNC-SERVER");
            }
        }

        log.debug("<<MoveAssetsContentsBean");
    }


    /**
     * Starts the thread once. A second call throws IllegalThreadStateException because
     * Thread.start cannot be repeated.
     */
    public void startProcessing() {
        this.queueProcessor.start();
    }

    /**
     * Set this before startProcessing. run() reads the value each time it builds a batch array.
     */
    public void setMaxActiveJobs(int maxJobCount) {
        this.maxActiveJobs = maxJobCount;
    }

    /**
     * Java-serializes the object and Base64-encodes the bytes. The encoded bytes are ASCII, so
     * turning them into a String with the default charset keeps them intact.
     */
    private String getEncodedStringFromObject(Serializable object) throws IOException {
        byte[] resultBytes = ObjectSerializationUtils.serializeObject(object);
        byte[] b64 = Base64.encodeBase64(resultBytes);
        return new String(b64);
    }


    /**
     * Builds a three-entry map of session id, user id and ignore flag and sends it to the logout
     * destination under the local JNDI prefix. run() catches the declared BaseTeamsException.
     */
    private void sendLogoutMessage(Integer sessionId, String userId, Boolean ignoreError) throws BaseTeamsException {

        HashMap map = new HashMap();
        map.put("sessionId", sessionId);
        map.put("userId", userId);
        map.put("ignoreError", ignoreError);

        if (log.isDebugEnabled()) {
            log.debug("sending asynchronous message to logout cleanup process for sessionId " + sessionId);
        }
        JmsUtil.sendMessages(JmsUtil.CONNECTION_FACTORY_JNDI_NAME,
                JNDIConstants.MESSAGING_DESTINATION_JNDI_LOCAL_PREFIX + "/jms/TEAMS/logout",
                "logout", JmsUtil.buildMessageListForOneMessageMap(map), true);
    }
}
