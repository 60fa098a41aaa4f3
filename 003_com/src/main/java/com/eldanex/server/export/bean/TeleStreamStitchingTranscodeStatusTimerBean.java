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
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.sql.DataSource;

import net.telestream.mdml.Action;
import net.telestream.mdml.Failure;
import net.telestream.mdml.Status;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.ejb3.annotation.Clustered;

/**
 *  This timer will take a set of jobs and respective assets and
 *  request the most recent status at a set time interval.
 *
 *  Finished and failed jobs will be processed and properly updated
 *  in our system.  When all of the assets are complete, we will
 *  notify the user and terminate the timer.
 */
@Stateless
@Local(TelestreamStitchingTranscodeStatusTimerServiceLocal.class)
@Remote(TelestreamStitchingTranscodeStatusTimerService.class)
@Resources(
        {
                //Bind a  datasource
                @Resource(type = DataSource.class, name = "jdbc/teamsdb", mappedName = "java:/jdbc/teamsdb"),
                @Resource(type = ConnectionFactory.class, name = "jms/eldanex/XAConnectionFactory", mappedName = "java:/JmsXA"),
                @Resource(type = Destination.class, name = "jms/eldanex/EventDest", mappedName = "TEAMS/events")
        }
)
@Clustered
public class TeleStreamStitchingTranscodeStatusTimerBean extends TeamsSessionBean implements TimedObject
{
	
	private static final Log log = LogFactory.getLog(TeleStreamStitchingTranscodeStatusTimerBean.class);

   private static final int TELESTREAM_ASSET_FINISHED = 3000701;
   private static final int TELESTREAM_ASSET_FAILED = 3000702;
   private static final int TELESTREAM_JOB_STARTED = 3000703;
   private static final int TELESTREAM_JOB_FINISHED = 3000704;
   private static final int TELESTREAM_JOB_FAILED = 3000705;
   private static final int TELESTREAM_COMPONENT_ID = 3000700;


	/**
	 * EJBTimer method called on expiration of Timer.
	 * It requests the latest status of every uuid still being tracked,
	 * fires asset events as assets finish or fail, and fires the job
	 * event and cancels the timer once all assets are done.
	 * This is called at regular intervals, as defined in
	 * monitorTelestreamStitchingTranscodeContent().
	 */
	public void ejbTimeout(Timer timer)
	{
		log.debug(">>ejbTimeout()");
		
      // The info map is the same Hashtable passed to createTimer; the counters written back at the
      // end carry the running totals from one expiry to the next.
      Hashtable timerData = (Hashtable)timer.getInfo();
      Hashtable assetIds = (Hashtable)timerData.get("uuidsByAssetId");

      String userId = (String)timerData.get("userId");
      String telestreamIp = (String)timerData.get("telestreamIp");
      // Auto-unboxing; a missing "telestreamPort" entry throws NullPointerException here, before
      // the try block, so the timer is not cancelled.
      int telestreamPort = (Integer)timerData.get("telestreamPort");
      String exportId = (String)timerData.get("exportId");

      // timer contains a running total for processed and failed
      int totalErrors = (Integer)timerData.get("totalErrors");
      int totalProcessed = (Integer)timerData.get("totalProcessed");

      // Kept outside the try so the catch blocks can log which asset and uuid were being processed
      // when the failure happened.
      String uuid = "";
      String assetId = "";

		log.debug("TeleStreamStitchingTranscodeStatusTimerBean::ejbTimeout::Data " +
                "being processed\n\t" + assetIds.toString());

      try {
         Set keys = assetIds.keySet();
         Iterator assetIdIterator = keys.iterator();

         // check each asset in our working stack for completion
         // we will then get specific about each uuid
         while(assetIdIterator.hasNext())
         {
            // iterate thru the uuids for each assetId
            assetId = (String) assetIdIterator.next();
            ArrayList uuids = (ArrayList)assetIds.get(assetId);
            boolean assetFailed = false;

            log.debug("Processing assetId: " + assetId);

            // loop backwards so we can delete at will without shifting
            // the elements still to be visited
            for(int j = uuids.size()-1; j >= 0; j--)
            {
               uuid = (String) uuids.get(j);
               log.debug("Processing uuid: " + uuid);
               
               // One HTTP request per uuid on every expiry; a connection or parse error is logged
               // and the uuid is polled again on the next expiry.
               Status status;
               try {
                  status = getMessageStatus(telestreamIp, telestreamPort, uuid);
               } catch (Exception e) {
                  log.error("TeleStreamStitchingTranscodeStatusTimerBean::ejbTimeout::" +
                          "AssetID="+assetId+"::uuid="+uuid+"::status request threw Exception", e);
                  continue;
               }
               // status is dereferenced here, so the null check further down is never reached with
               // a null status; a null would throw and cancel the timer instead.
               Action action = status.getLatestAction();
               String type = action.getType();
               
               Failure failure = status.getLatestFailure();

               log.debug("TeleStreamStitchingTranscodeStatusTimerBean::ejbTimeout::Message accepted");
               
               if( status == null || failure != null ) {
                  
                  // failure.getDetail() runs whenever this branch is taken, so the branch relies
                  // on failure being non-null.
                  fireEvent(assetId, TELESTREAM_ASSET_FAILED, userId, failure.getDetail());

                  if (status == null) {
                     log.debug("TeleStreamStitchingTranscodeStatusTimerBean::ejbTimeout::status == null::Message not found: " + exportId);
                  }
                  if (failure != null) {
                     log.debug("TeleStreamStitchingTranscodeStatusTimerBean::ejbTimeout::Message failed: " + failure.getDetail());
                  }
                  // After this removal the "complete" check below is skipped, so index j is
                  // removed only once.
                  uuids.remove(j);
                  totalErrors++;
                  assetFailed = true;
               }
              
               
               // A finished uuid is dropped so it is not polled again; the asset itself only
               // counts once all its uuids are gone.
               if (failure == null && type.equalsIgnoreCase("complete")) {
                  uuids.remove(j);
               }
               
               if( type.equalsIgnoreCase("monitor")) {
                  log.debug("TeleStreamStitchingTranscodeStatusTimerBean::ejbTimeout::Message accepted");
               }
               if( type.equalsIgnoreCase("localize")) {
                  log.debug("TeleStreamStitchingTranscodeStatusTimerBean::ejbTimeout::Message localizing");
               }
               if( type.equalsIgnoreCase("translate")) {
                  log.debug("TeleStreamStitchingTranscodeStatusTimerBean::ejbTimeout::Message transcoding");
               }
               if( type.equalsIgnoreCase("deliver")) {
                  log.debug("TeleStreamStitchingTranscodeStatusTimerBean::ejbTimeout::Message delivering");
               }
               if( type.equalsIgnoreCase("notify")) {
                  log.debug("TeleStreamStitchingTranscodeStatusTimerBean::ejbTimeout::Message notifying");
               }
            } // end for uuids

            // current assetId is processed because all uuids finished
            // lets remove it and mark it
            if (uuids.size() == 0) {
               log.debug("TeleStreamStitchingTranscodeStatusTimerBean::ejbTimeout::" +
                       "fully processed assetId = " +  assetId);

               // remove through the iterator so the iteration can go on
               assetIdIterator.remove();
               // totalProcessed counts completed assets; an asset whose last uuid failed is not
               // counted and gets no finished event.
               if (!assetFailed) {
                  totalProcessed++;
                  fireEvent(assetId, TELESTREAM_ASSET_FINISHED, userId);
               }
            }
         } // end while assetIds

         // processed all of the assetId's
         // lets marked everything as done
         if (assetIds.size() == 0) {

            log.debug("TeleStreamStitchingTranscodeStatusTimerBean::ejbTimeout::" +
                    "fully processed all assetId's from hashtable");

            StringBuffer sb = new StringBuffer();
            sb.append("Telestream Transcoding Job:\n\tTotal Assets Processed:" +
                    (totalProcessed+totalErrors) + "\n");
            sb.append("\tTotal Errors:" + totalErrors + "\n");

            // A single failure anywhere in the job turns the job event into the failed one.
            if (totalErrors == 0) {
               fireEvent(exportId, TELESTREAM_JOB_FINISHED, userId, sb.toString());
            } else {
               fireEvent(exportId, TELESTREAM_JOB_FAILED, userId, sb.toString());
            }
            
            log.debug("TeleStreamStitchingTranscodeStatusTimerBean::ejbTimeout::\n" + sb.toString());
            // Stops further expiries; nothing else ends the timer apart from the catch blocks
            // below.
            timer.cancel();
         }
      }
      catch (BaseTeamsException te)
      {
        log.error("TeleStreamStitchingTranscodeStatusTimerBean::ejbTimeout::" +
                "AssetID="+assetId+"::uuid="+uuid+"::threw BaseTeamsException", te);
        // Any error cancels the timer, so the remaining uuids are never polled again and no job
        // finished or failed event is fired.
        timer.cancel();
      }catch(Exception e){
         log.error("TeleStreamStitchingTranscodeStatusTimerBean::ejbTimeout::" +
                "AssetID="+assetId+"::uuid="+uuid+"::threw Exception", e);
         timer.cancel();
      }
		
		// update our timer information.
      timerData.put("totalErrors", totalErrors);
      timerData.put("totalProcessed", totalProcessed);

		log.debug("<<ejbTimeout()");
	}
	
	
   /**
    * Creates a timer that polls the status of the given uuids at the given
    * interval and fires the job started event.
    */
   public void monitorTelestreamStitchingTranscodeContent( int interval, 
                                                            Hashtable uuidsByAssetId, 
                                                            String exportId,
                                                            String userId, 
                                                            String telestreamIp, 
                                                            int telestreamPort ) 
   {
      log.debug(">>monitorTelestreamStitchingTranscodeContent()");
		 
      // Everything the timer needs is packed into its serializable info map, because the stateless
      // bean keeps no fields between calls.
      Hashtable ht = new Hashtable();

      ht.put("uuidsByAssetId", uuidsByAssetId);
      ht.put("exportId", exportId);
      ht.put("userId", userId);
      ht.put("telestreamIp", telestreamIp);
      ht.put("telestreamPort", new Integer(telestreamPort));
      // Seeded here but never read by ejbTimeout.
      ht.put("totalFiles", new Integer(0));
      ht.put("totalErrors", new Integer(0));
      ht.put("totalProcessed", new Integer(0));

      // The first expiry is immediate (0 ms delay), then one every interval milliseconds.
      super.getSessionContext().getTimerService().createTimer(0L, interval, ht);

      try {
         // The timer already exists, so a failure to fire the start event is only logged and
         // polling goes on.
         fireEvent(exportId, TELESTREAM_JOB_STARTED, userId);
      } catch(BaseTeamsException te)	{
         log.error("ejbTimeout()::", te);		
      }

		 log.debug("<<monitorTelestreamStitchingTranscodeContent()");
   }

   private Status getMessageStatus(String host, int port, String uuid) 
            throws Exception
   {
      URL method = new URL("http", host, port, "/Procedure?method=getMessageStatus&uuid="+uuid);

      URLConnection connection = method.openConnection();
      connection.setUseCaches(false);
      connection.connect();
      int capacity = connection.getContentLength();
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      InputStream in = connection.getInputStream();
      byte[] buffer = new byte[8192];
      // A negative content length means the length is unknown, so the loop reads until end of
      // stream; otherwise it stops after exactly capacity bytes.
      long remaining = (capacity < 0) ? Long.MAX_VALUE : capacity;
      
      for(int length = 0; remaining > 0 && length != -1; )
      {
         // The cast is safe because the value is at most buffer.length (8192).
         length = in.read(buffer, 0, (int) Math.min(buffer.length, remaining));
         if(length > 0)
         {
            out.write(buffer, 0, length);
            remaining -= length;
         }
      }
      // The body is decoded as UTF-8 whatever charset the response declares.
      return new Status(new String(out.toByteArray(), "UTF8"));

   }
	
	
	/**
    * For Eldanex Use - Fires an Eldanex event
    *
    * @param objectId the id of the object the event is about
    * @param eventId the id of the event
    * @param userId the id of the user
    * @throws BaseTeamsException if objectId or userId is null
    */
   private void fireEvent(String objectId, int eventId, String userId)
   throws BaseTeamsException
   {
      if(objectId == null || userId == null)
         throw new BaseTeamsException("error.object.id.user.id.cannot.be.null",
                 "Object id and User id cannot be null");

      //Fire an event
      fireEvent(objectId, eventId, null, null, userId, "");
   }

   /**
    * For Eldanex Use - Fires an Eldanex event
    *
    * @param objectId the id of the object the event is about
    * @param eventId the id of the event
    * @param userId the id of the user
    * @param eventMessage the event message
    * @throws BaseTeamsException if objectId or userId is null
    */
   private void fireEvent(String objectId, int eventId, String userId, String eventMessage)
   throws BaseTeamsException
   {
      if(objectId == null || userId == null)
         throw new BaseTeamsException("error.object.id.user.id.cannot.be.null",
                 "Object id and User id cannot be null");

      //Fire an event
      fireEvent(objectId, eventId, null, null, userId, eventMessage);
   }

   /**
    * For Eldanex Use - Fires an Eldanex event
    *
    * @param assetId the id of the object the event is about
    * @param eventId the id of the event
    * @param fromState not used
    * @param toState not used
    * @param userId the id of the user
    * @param eventMessage the event message
    * @throws BaseTeamsException
    */
   private void fireEvent(String assetId, int eventId,
                         String fromState, String toState, String userId, String eventMessage) 
            throws BaseTeamsException
   {

      // The event type is the numeric event id turned into a string; the component id is always
      // TELESTREAM_COMPONENT_ID.
      Event event = new Event(EventConstants.EventContextType.JOB, TELESTREAM_COMPONENT_ID, 
                              new TeamsIdentifier(Integer.toString(eventId)));

      // Export ids are passed as the object id too, so the object type is always "JOB" even for
      // asset events.
      event.setObjectData(assetId, "", "JOB");
      event.setMessage(eventMessage);

      Map<String, Object> eventMap = EventUtils.createEventMap(event, userId);
      List<Map<String, Object>> eventList = new ArrayList<Map<String, Object>>(1);    
      eventList.add(eventMap);

      JmsUtil.sendMessages(JmsUtil.CONNECTION_FACTORY_JNDI_NAME, "TEAMS/events", "Teams Event", eventList, true);
   }


}
