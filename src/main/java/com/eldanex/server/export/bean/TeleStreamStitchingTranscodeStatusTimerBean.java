/*
 * Polls a Telestream server over HTTP for the status of transcode messages grouped by asset, and
 * publishes asset and job events over JMS as they finish or fail.
 * monitorTelestreamStitchingTranscodeContent packs the asset-to-uuid lists, connection details and
 * zeroed counters into a Hashtable and starts a repeating EJB timer with it. Each ejbTimeout reads
 * that table and asks getMessageStatus about every pending uuid. It drops uuids that completed or
 * failed, and drops assets whose lists are empty. Once no assets remain it sends a finished or
 * failed job summary and cancels the timer, with every event going out through the fireEvent
 * overloads.
 */
package com.eldanex.server.export.bean;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.message.util.JmsUtil;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.event.Event;
import com.eldanex.event.EventConstants;
import com.eldanex.event.utils.EventUtils;
import com.eldanex.export.interfaces.TelestreamStitchingTranscodeStatusTimerService;
import com.eldanex.export.interfaces.TelestreamStitchingTranscodeStatusTimerServiceLocal;
import com.eldanex.server.common.bean.TeamsSessionBean;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;
import javax.annotation.Resources;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;
import javax.ejb.TimedObject;
import javax.ejb.Timer;

import net.telestream.mdml.Action;
import net.telestream.mdml.Failure;
import net.telestream.mdml.Status;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Stateless
@Local(TelestreamStitchingTranscodeStatusTimerServiceLocal.class)
@Remote(TelestreamStitchingTranscodeStatusTimerService.class)
@Resources({
        @Resource(type = javax.sql.DataSource.class, name = "jdbc/teamsdb", lookup = "java:jboss/jdbc/teamsdb"),
        @Resource(type = javax.jms.ConnectionFactory.class, name = "jms/eldanex/XAConnectionFactory", lookup = "java:jboss/jms/JmsXA"),
        @Resource(type = javax.jms.Destination.class, name = "jms/eldanex/EventDest", lookup = "java:global/jms/TEAMS/events") })
public class TeleStreamStitchingTranscodeStatusTimerBean extends TeamsSessionBean implements TimedObject {

    private static final Log log = LogFactory.getLog(TeleStreamStitchingTranscodeStatusTimerBean.class);

    // Telestream Specific Events
    private static final int TELESTREAM_ASSET_FINISHED = 3000701;
    private static final int TELESTREAM_ASSET_FAILED = 3000702;
    private static final int TELESTREAM_JOB_STARTED = 3000703;
    private static final int TELESTREAM_JOB_FINISHED = 3000704;
    private static final int TELESTREAM_JOB_FAILED = 3000705;
    // Telestream Specific Component Id
    private static final int TELESTREAM_COMPONENT_ID = 3000700;

    // Advances the whole job by one polling round per expiry. Pending work is held in the timer's
    // info table: uuids and assets are removed from the nested collections in place, and the
    // counters are stored back into the same table at the end. Any exception escaping the per-uuid
    // status call, including a failed event send, cancels the timer and leaves the remaining uuids
    // unpolled.
    public void ejbTimeout(Timer timer) {

        log.debug(">>ejbTimeout()");

        // get timer info
        Hashtable timerData = (Hashtable)timer.getInfo();
        // These keys must match the ones written by monitorTelestreamStitchingTranscodeContent;
        // the Integer casts unbox directly, so a missing port or counter entry throws a
        // NullPointerException before the try block is entered.
        Hashtable assetIds = (Hashtable)timerData.get("uuidsByAssetId");
        String userId = (String)timerData.get("userId");
        String telestreamIp = (String)timerData.get("telestreamIp");
        int telestreamPort = ((Integer)timerData.get("telestreamPort")).intValue();
        String exportId = (String)timerData.get("exportId");
        int totalErrors = ((Integer)timerData.get("totalErrors")).intValue();
        int totalProcessed = ((Integer)timerData.get("totalProcessed")).intValue();
        // Declared outside the loop so the catch blocks can log the asset and uuid being handled
        // when the failure occurred.
        String uuid = "";
        String assetId = "";

        log.debug("TeleStreamStitchingTranscodeStatusTimerBean::ejbTimeout::Data being processed\n\t" + assetIds.toString());

        // get status for each export, for each asset, until the messages are complete
        try {

            Set keys = assetIds.keySet();
            // An explicit iterator is needed because finished assets are dropped with
            // assetIdIterator.remove(); removing through assetIds during the walk would make the
            // fail-fast key set iterator throw ConcurrentModificationException.
            Iterator assetIdIterator = keys.iterator();

            while (assetIdIterator.hasNext()) {

                assetId = (String)assetIdIterator.next();
                ArrayList uuids = (ArrayList)assetIds.get(assetId);
                boolean assetFailed = false;
                log.debug("Processing assetId: " + assetId);

                // Walks the list backwards so uuids.remove(j) only shifts entries already visited:
                // with [a, b, c], removing c at j=2 leaves a and b at 0 and 1 for the remaining
                // steps.
                for (int j = uuids.size() - 1; j >= 0; j--) {

                    uuid = (String)uuids.get(j);
                    log.debug("Processing uuid: " + uuid);
                    // A connection or parse error is logged and the uuid is polled again on the
                    // next expiry.
                    Status status;
                    try {
                        status = getMessageStatus(telestreamIp, telestreamPort, uuid);
                    } catch (Exception e) {
                        log.error("TeleStreamStitchingTranscodeStatusTimerBean::ejbTimeout::AssetID=" + assetId + "::uuid=" + uuid
                                + "::status request threw Exception", e);
                        continue;
                    }
                    // The latest action type picks the branch below: 'complete' removes the uuid,
                    // while the other listed types only log and leave it to be polled again on the
                    // next expiry.
                    Action action = status.getLatestAction();
                    String type = action.getType();
                    Failure failure = status.getLatestFailure();
                    log.debug("TeleStreamStitchingTranscodeStatusTimerBean::ejbTimeout::Message accepted");

                    // A reported failure wins over the action type: the uuid is removed and
                    // counted here, and the completion branch below requires failure == null, so
                    // the same index is never removed twice.
                    if (status == null || failure != null) {

                        // failed message
                        fireEvent(assetId, TELESTREAM_ASSET_FAILED, userId, failure.getDetail());
                        if (status == null) {
                            log.debug("TeleStreamStitchingTranscodeStatusTimerBean::ejbTimeout::status == null::Message not found: " + exportId);
                        }
                        if (failure != null) {
                            log.debug("TeleStreamStitchingTranscodeStatusTimerBean::ejbTimeout::Message failed: "
                                    + failure.getDetail());
                        }

                        // remove uuid from arraylist
                        uuids.remove(j);
                        // Errors are counted per uuid, not per asset, so one asset with two
                        // failing uuids adds two.
                        totalErrors++;
                        assetFailed = true;
                    }

                    // A completed uuid is removed; its asset counts once below when its list
                    // empties.
                    if (failure == null && type.equalsIgnoreCase("complete")) {

                        // remove uuid from arraylist
                        uuids.remove(j);
                    }

                    if (type.equalsIgnoreCase("monitor")) {
                        log.debug("TeleStreamStitchingTranscodeStatusTimerBean::ejbTimeout::Message accepted");
                    }

                    if (type.equalsIgnoreCase("localize")) {
                        log.debug("TeleStreamStitchingTranscodeStatusTimerBean::ejbTimeout::Message localizing");
                    }

                    if (type.equalsIgnoreCase("translate")) {
                        log.debug("TeleStreamStitchingTranscodeStatusTimerBean::ejbTimeout::Message transcoding");
                    }

                    if (type.equalsIgnoreCase("deliver")) {
                        log.debug("TeleStreamStitchingTranscodeStatusTimerBean::ejbTimeout::Message delivering");
                    }

                    if (type.equalsIgnoreCase("notify")) {
                        log.debug("TeleStreamStitchingTranscodeStatusTimerBean::ejbTimeout::Message notifying");
                    }

                }

                // An asset whose list was already empty when monitoring started also lands here on
                // the first expiry and is counted as processed.
                if (uuids.size() == 0) {

                    // done processing single asset
                    log.debug("TeleStreamStitchingTranscodeStatusTimerBean::ejbTimeout::fully processed assetId = " + assetId);
                    // remove uuid list from hashtable
                    assetIdIterator.remove();
                    // An asset whose last uuid failed is not counted and gets no finished event.
                    if (!assetFailed) {
                        totalProcessed++;
                        // fire event
                        fireEvent(assetId, TELESTREAM_ASSET_FINISHED, userId);
                    }
                }

            }

            // Reached only after every asset has been removed; until then the timer keeps firing
            // at the interval it was created with.
            if (assetIds.size() == 0) {

                // done processing all messages
                log.debug("TeleStreamStitchingTranscodeStatusTimerBean::ejbTimeout::fully processed all assetId's from hashtable");
                StringBuffer sb = new StringBuffer();
                // The reported total is completed assets plus errors.
                sb.append("Telestream Transcoding Job:\n\tTotal Assets Processed:" + (totalProcessed + totalErrors) + "\n");
                sb.append("\tTotal Errors:" + totalErrors + "\n");

                // Example: asset A with three uuids that all complete and asset B with one failing
                // uuid give totalProcessed 1 and totalErrors 1, so the summary reports 2 assets
                // and 1 error and, because errors are non-zero, the job failed event is sent.
                if (totalErrors == 0) {
                    // fully finished, no errors
                    fireEvent(exportId, TELESTREAM_JOB_FINISHED, userId, sb.toString());
                } else {
                    // fully finished, but with errors
                    fireEvent(exportId, TELESTREAM_JOB_FAILED, userId, sb.toString());
                }

                log.debug("TeleStreamStitchingTranscodeStatusTimerBean::ejbTimeout::\n" + sb.toString());
                // Runs only after the summary event was sent; a throw from fireEvent jumps to the
                // catch blocks, which cancel the timer instead.
                timer.cancel();
            }

        } catch (BaseTeamsException te) {

            // on failure, remove timer and allow all queued messages to end
            log.error("TeleStreamStitchingTranscodeStatusTimerBean::ejbTimeout::AssetID=" + assetId + "::uuid=" + uuid
                    + "::threw BaseTeamsException", te);
            // Only the fireEvent calls in the try declare this exception; getMessageStatus
            // failures are caught per uuid and never reach here.
            timer.cancel();

        } catch (Exception e) {

            // on failure, remove timer and allow all queued messages to end
            log.error("TeleStreamStitchingTranscodeStatusTimerBean::ejbTimeout::AssetID=" + assetId + "::uuid=" + uuid
                    + "::threw Exception", e);
            timer.cancel();
        }

        // The autoboxed counters go back into the info table read at the start, holding this
        // round's totals even after the timer was cancelled.
        timerData.put("totalErrors", totalErrors);
        timerData.put("totalProcessed", totalProcessed);

        log.debug("<<ejbTimeout()");
    }

    // The uuid table must map each asset id to an ArrayList of uuid strings, as ejbTimeout casts
    // them. The timer's first expiry is immediate and later ones follow every interval
    // milliseconds.
    public void monitorTelestreamStitchingTranscodeContent(int interval, Hashtable uuidsByAssetId, String exportId, String userId,
            String telestreamIp, int telestreamPort) {

        log.debug(">>monitorTelestreamStitchingTranscodeContent()");

        // build hashtable for storing data
        Hashtable ht = new Hashtable();
        ht.put("uuidsByAssetId", uuidsByAssetId);
        ht.put("exportId", exportId);
        ht.put("userId", userId);
        ht.put("telestreamIp", telestreamIp);
        ht.put("telestreamPort", new Integer(telestreamPort));
        ht.put("totalFiles", new Integer(0));
        ht.put("totalErrors", new Integer(0));
        ht.put("totalProcessed", new Integer(0));

        // start timer immediately
        super.getSessionContext().getTimerService().createTimer(0, interval, ht);

        // fire off event
        try {
            // The started event is sent after the timer exists; if sending fails the error is only
            // logged and the timer keeps running.
            fireEvent(exportId, TELESTREAM_JOB_STARTED, userId);
        } catch (BaseTeamsException te) {
            log.error("ejbTimeout()::", te);
        }

        log.debug("<<monitorTelestreamStitchingTranscodeContent()");
    }

    // Asks the server's Procedure endpoint for one message's status and parses the whole response
    // body into a Status; caches are turned off so every poll reaches the server.
    private Status getMessageStatus(String host, int port, String uuid) throws Exception {

        URL method = new URL("http", host, port,
                "/Procedure?method=getMessageStatus&uuid=" + uuid);
        URLConnection connection = method.openConnection();
        connection.setUseCaches(false);
        connection.connect();
        int capacity = connection.getContentLength();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int total = 0;
        int length = 0;
        InputStream in = connection.getInputStream();

        // Reads up to Content-Length bytes when the server sends it, otherwise until end of
        // stream: with 10000 the loop reads 8192 and then at most 1808 bytes; with -1 it reads
        // full buffers until read returns -1, which also ends the loop early if the body is
        // shorter than announced.
        while ((capacity < 0 || total < capacity) && length != -1) {
            int toRead = capacity < 0 ? buffer.length : Math.min(buffer.length, capacity - total);
            length = in.read(buffer, 0, toRead);
            if (length > 0) {
                bytes.write(buffer, 0, length);
                total += length;
            }
        }

        return (new Status(bytes.toString("UTF8")));
    }

    // Both short overloads reject a null object or user id before anything is built; this one
    // sends an empty message, the next one a caller-supplied text such as a failure detail or the
    // job summary.
    private void fireEvent(String objectId, int eventId, String userId) throws BaseTeamsException {
        if (objectId == null || userId == null) {
            throw new BaseTeamsException("error.object.id.user.id.cannot.be.null", "Object id and User id cannot be null");
        }
        fireEvent(objectId, eventId, null, null, userId, "");
    }

    private void fireEvent(String objectId, int eventId, String userId, String eventMessage) throws BaseTeamsException {
        if (objectId == null || userId == null) {
            throw new BaseTeamsException("error.object.id.user.id.cannot.be.null", "Object id and User id cannot be null");
        }
        fireEvent(objectId, eventId, null, null, userId, eventMessage);
    }

    // Builds a JOB-context event from the Telestream component id with the numeric event id as
    // identifier string, attaches the object id and message, and publishes it as a one-element
    // list to the client internal event topic through JmsUtil.
    private void fireEvent(String assetId, int eventId, String fromState, String toState, String userId, String eventMessage)
            throws BaseTeamsException {
        Event event = new Event(EventConstants.EventContextType.JOB, TELESTREAM_COMPONENT_ID, new TeamsIdentifier(Integer.toString(eventId)));
        event.setObjectData(assetId, "", "JOB");
        event.setMessage(eventMessage);

        Map<String, Object> eventMap = EventUtils.createEventMap(event, userId);

        List<Map<String, Object>> eventList = new ArrayList(1);
        eventList.add(eventMap);

        JmsUtil.sendMessages(JmsUtil.CONNECTION_FACTORY_JNDI_NAME, EventConstants.CLIENT_INTERNAL_EVENT_TOPIC, "Teams Event", eventList,
                true);
    }

}
