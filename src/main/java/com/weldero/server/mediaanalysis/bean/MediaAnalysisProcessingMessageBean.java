/*
 * Starts the shared media analysis queue processor each time a message arrives on the media job
 * processor topic. Each delivery reads the current system settings, pushes them into the processor
 * singleton and then calls startProcessing, so a changed setting is picked up on the next message.
 */
package com.weldero.server.mediaanalysis.bean;

import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.weldero.mediamanager.server.scheduler.jobs.AsyncMediaAnalysisQueueProcessor;

import javax.annotation.Resource;
import javax.ejb.ActivationConfigProperty;
import javax.ejb.MessageDriven;
import javax.ejb.MessageDrivenContext;
import javax.jms.Message;
import javax.jms.MessageListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The message content is never read; its arrival alone is the trigger.
 */
@MessageDriven(activationConfig = { @ActivationConfigProperty(propertyName = "destination", propertyValue = "java:global/jms/analysis/media-job-processor"),
		@ActivationConfigProperty(propertyName = "destinationType", propertyValue = "javax.jms.Topic") })
public class MediaAnalysisProcessingMessageBean implements MessageListener {
	private static final Log log = LogFactory.getLog(MediaAnalysisProcessingMessageBean.class);

	@Resource
	private MessageDrivenContext context;

	// Gives subclasses access to the context injected by the container.
	protected MessageDrivenContext getMessageDrivenContext() {
		return context;
	}

	public void onMessage(final Message message) {
		log.debug(">>Start processing Media Analysis job");
		try {
			AsyncMediaAnalysisQueueProcessor jobProcessor = AsyncMediaAnalysisQueueProcessor.getInstance();
			String dbType = SystemSettingTaskHelper.getSystemSetting("COMMON", "SERVER", "DB_TYPE");
			// MAX_ACTIVE_JOBS falls back to 2 and the source language to en_US when unset; the
			// other settings have no default given here.
			int maxJobCount = SystemSettingTaskHelper.getIntSystemSetting("MEDIAANALYSIS", "GENERAL", "MAX_ACTIVE_JOBS", 2);
			String mediaAnalysisURL = SystemSettingTaskHelper.getSystemSetting("MEDIAANALYSIS", "GENERAL", "MEDIAANALYSIS_ACCESS_URL");
			// Ensures a trailing slash: a setting of base becomes base/, while base/ stays as is.
			// If the setting is missing, endsWith throws before any setter has run, the catch
			// below logs it and the processor is not started for this message.
			mediaAnalysisURL = mediaAnalysisURL.endsWith("/") ? mediaAnalysisURL : mediaAnalysisURL + "/";
			String callBackURL = SystemSettingTaskHelper.getSystemSetting("MEDIAANALYSIS", "GENERAL", "OTMM_CALLBACK_URL");
			String contentManagerId = SystemSettingTaskHelper.getSystemSetting("MEDIAANALYSIS", "GENERAL", "CONTENT_MANAGER_ID");
			String language = SystemSettingTaskHelper.getSystemSetting("MEDIAANALYSIS", "GENERAL", "DEFAULT_SOURCE_LANGUAGE", "en_US");
			jobProcessor.setDbType(dbType);
			jobProcessor.setMaxActiveJobs(maxJobCount);
			jobProcessor.setMediaAnalysisURL(mediaAnalysisURL);
			jobProcessor.setCallBackURL(callBackURL);
			jobProcessor.setContentManagerId(contentManagerId);
			jobProcessor.setLanguage(language);
			// Every setter runs before startProcessing so the processor starts with this message's
			// settings.
			jobProcessor.startProcessing();
		} catch (Throwable t) {
			log.error("Unable to start processing Media Analysis job:", t);
		}
		log.debug("<<Start processing Media Analysis job");
	}
}
