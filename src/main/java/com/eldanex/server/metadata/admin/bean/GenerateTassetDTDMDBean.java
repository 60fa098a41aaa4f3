package com.eldanex.server.metadata.admin.bean;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.metadata.admin.task.GenerateTassetDtdTask;

import javax.ejb.ActivationConfigProperty;
import javax.ejb.MessageDriven;
import javax.jms.Message;
import javax.jms.MessageListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * GenerateTassetDTDMDBean is a JMS MDB which listens on the GenerateTassetDTD
 * topic. When a message is received, it executes the
 * {@link GenerateTassetDtdTask}
 */
@MessageDriven(activationConfig = {@ActivationConfigProperty(propertyName = "destination",
        propertyValue = "java:global/jms/opentext/GenerateTassetDTD"),
        @ActivationConfigProperty(propertyName = "destinationType", propertyValue = "javax.jms.Topic")})
public class GenerateTassetDTDMDBean implements MessageListener {

    private static final Log log = LogFactory.getLog(GenerateTassetDTDMDBean.class);

    // Each topic message starts one synchronous DTD generation with no security session, using a
    // fresh request whose storage context is closed afterwards.
    public void onMessage(Message message) {
        log.trace(">>onMessage");
        log.debug("Started generating Tasset DTD file.");
        TaskRequest taskRequest = new TaskRequest();
        try {
            GenerateTassetDtdTask generateTassetDtdTask = new GenerateTassetDtdTask();
            // Generation runs synchronously (the task has no asynchronous mode) so that the finally
            // block closes the storage context only after the task has finished with it.
            generateTassetDtdTask.execute(taskRequest, null);
            log.info("Generated Tasset.dtd file.");
        } catch (Throwable e) {
            log.error(e);
        } finally {
            // A storage context exists only if the task opened one on this request, so null is
            // checked before closing it.
            if (taskRequest.getStorageContext() != null) {
                try {
                    taskRequest.getStorageContext().close();
                } catch (BaseTeamsException e) {
                    log.error(e);
                }
            }
        }
        log.debug("Created Tasset DTD file.");
        log.trace("<<onMessage");
    }
}
