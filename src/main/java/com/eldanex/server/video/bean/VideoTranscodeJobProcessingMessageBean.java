/*
 * Starts video transcoding when a message arrives on a JMS topic. onMessage reads the login name
 * and session id from a MapMessage and loads three system settings: the maximum number of active
 * jobs, the database type and a buffer size. It copies all of these onto the shared
 * AsyncVideoTranscodeJobProcessor instance before calling startProcessing. Each message therefore
 * overwrites the processor's settings first, so startProcessing runs with the values from the
 * latest message.
 */
package com.eldanex.server.video.bean;

import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.eldanex.server.video.transcode.AsyncVideoTranscodeJobProcessor;

import javax.annotation.Resource;
import javax.ejb.ActivationConfigProperty;
import javax.ejb.MessageDriven;
import javax.ejb.MessageDrivenContext;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@MessageDriven(activationConfig = {
@ActivationConfigProperty(propertyName = "destination", propertyValue = "java:global/jms/video/transcode-job-processor"),
@ActivationConfigProperty(propertyName = "destinationType", propertyValue = "javax.jms.Topic") })
public class VideoTranscodeJobProcessingMessageBean implements MessageListener {
	
	// Injected by the container; the bean itself only exposes it through getMessageDrivenContext.
	@Resource private MessageDrivenContext context;
	private static final Log log = LogFactory.getLog(VideoTranscodeJobProcessingMessageBean.class);

	public VideoTranscodeJobProcessingMessageBean() {
		super();
	}	
	
    protected MessageDrivenContext getMessageDrivenContext() {
        return context;
    }

	public void onMessage(Message message) {
		log.debug(">>Start processing video transcode job");
		try {
			MapMessage mapMessage = (MapMessage)message;
			String loginName = mapMessage.getString("loginName");
			int sessionId =  mapMessage.getInt("sessionId");
			AsyncVideoTranscodeJobProcessor jobProcessor = AsyncVideoTranscodeJobProcessor.getInstance();
			// If a setting is missing, the int settings fall back to their defaults: 2 concurrent
			// jobs, and a buffer of 100 that is multiplied by 1024, giving 102400.
			int maxJobCount = SystemSettingTaskHelper.getIntSystemSetting("TRANSCODE", "FFMPEG", "MAX_ACTIVE_JOBS",2);
			String dbType = SystemSettingTaskHelper.getSystemSetting("COMMON", "SERVER","DB_TYPE");
			int maxBufferSize = SystemSettingTaskHelper.getIntSystemSetting("COMMON", "SERVER", "MAX_BUFFER_SIZE",100)*1024;
			jobProcessor.setDbType(dbType);
			jobProcessor.setMaxActiveJobs(maxJobCount);
			jobProcessor.setMaxBufferSize(maxBufferSize);
			jobProcessor.setSessionId(sessionId);	
			jobProcessor.setloginName(loginName);
			jobProcessor.startProcessing();
		} catch (Throwable t) {
			log.error("Unable to start processing video transcode job:", t);
		}
		
		log.debug("<<Start processing video transcode job");
	}

}
