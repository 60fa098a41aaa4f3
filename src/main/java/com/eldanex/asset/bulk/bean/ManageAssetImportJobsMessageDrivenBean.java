/*
 * Listens on a JMS queue and, for every message, calls AssetImportManager.manageJobs. The
 * AssetImportJobId read from the map message is used only in log lines and is never passed on.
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
 * Message driven bean which gets triggered on completion of a async import activity
 */
@MessageDriven(activationConfig = {
  @ActivationConfigProperty(propertyName = "destination", propertyValue = "java:global/jms/asset/manage-import-jobs-queue"),
  @ActivationConfigProperty(propertyName = "destinationType", propertyValue = "javax.jms.Queue") })
public class ManageAssetImportJobsMessageDrivenBean implements MessageListener {

  private static final Log log = LogFactory.getLog(ManageAssetImportJobsMessageDrivenBean.class);

  @Override
  public void onMessage(Message message) {

    log.trace(">>ManageAssetImportJobsMessageDrivenBean");
    String assetImportJobId = null;
    try {
      MapMessage mapMessage = (MapMessage) message;
      assetImportJobId = mapMessage.getString("AssetImportJobId");
      log.debug("Received job completion event for the job:" + assetImportJobId);
      // manageJobs takes no arguments, so the work done does not depend on which job id arrived in
      // the message.
      AssetImportManager.getInstance().manageJobs();
    } catch (Throwable t) {
      // Catching Throwable keeps any failure, including a failed MapMessage cast, inside
      // onMessage; the id logged is null when reading it failed.
      log.error("Unable to process job completion event for the job:" + assetImportJobId, t);
    }
    log.trace("<<ManageAssetImportJobsMessageDrivenBean");
  }
}
