/*
 * Receives import activity completion events from a JMS topic, reads JOB_INSTANCE_ID from the map
 * message and passes the job to AssetImportManager for completion handling. The boolean from
 * removeCompletedImportJob decides whether this receiver does that handling at all. Any failure,
 * including a message that is not a MapMessage, ends in one error log line instead of leaving
 * onMessage.
 */
package com.eldanex.asset.bulk.bean;

import com.weldero.mediamanager.asset.bulk.AssetImportManager;

import javax.ejb.ActivationConfigProperty;
import javax.ejb.MessageDriven;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Message driven bean which received asset import activity completion events
 *
 */
@MessageDriven(activationConfig = {
  @ActivationConfigProperty(propertyName = "destination", propertyValue = "java:global/jms/opentext/AssetImporterActCompletion"),
  @ActivationConfigProperty(propertyName = "destinationType", propertyValue = "javax.jms.Topic") })
public class AssetImporterActivityCompletionMDB implements MessageListener {

  private static final Log log = LogFactory.getLog(AssetImporterActivityCompletionMDB.class);

  public void onMessage(Message message) {

    log.trace(">>AssetImporterActivityCompletionMDB");
    // loginName and userId are never assigned in this method, so both reach
    // handleImportJobCompletion as null.
    String jobId = null, loginName = null, userId = null;
    try {
      MapMessage mapMessage = (MapMessage) message;
      jobId = mapMessage.getString("JOB_INSTANCE_ID");
      log.info("Received import completion for the job:" + jobId);
      if (jobId != null) {
        // Completion handling runs only when removeCompletedImportJob returns true; a false result
        // or a missing JOB_INSTANCE_ID ends the call after the info log.
        boolean removed = AssetImportManager.getInstance().removeCompletedImportJob(jobId);
        if (removed) {
          log.debug("Processing import job completion on the initiated node for the job:" + jobId);
          AssetImportManager.getInstance().handleImportJobCompletion(jobId, loginName, userId);
        }
      }
    } catch (Throwable t) {
      log.error("Unable to process import completion event for the job:" + jobId, t);
    }
    log.trace("<<AssetImporterActivityCompletionMDB");
  }
}
