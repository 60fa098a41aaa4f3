/*
 * Consumes map messages from the media-response dead-letter queue and marks the matching media
 * analysis queue entry as failed. For each message it opens a local session for the login name in
 * the message and loads the queue entry by job id. It then sets the error text, ERROR status and
 * end time, saves the entry, and updates the asset's media analysis date. The asset is unlocked
 * whether or not those updates succeed. The outer finally logs the session out, closes the storage
 * context and clears session log data, and exceptions are logged rather than rethrown.
 */
package com.weldero.server.mediaanalysis.bean;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.utils.LogUtils;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.task.UnlockAssetsTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.security.session.task.CreateLocalSessionTask;
import com.eldanex.server.security.session.task.LogoutTask;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.weldero.mediaanalysis.MediaAnalysisMetadataHelper;
import com.weldero.mediaanalysis.MediaAnalysisQueue;
import com.weldero.mediaanalysis.MediaAnalysisQueueStatus;
import com.weldero.server.mediaanalysis.task.RetrieveMediaAnalysisQueuebyJobIdTask;
import com.weldero.server.mediaanalysis.task.UpdateAssetsinMediaAnalysisQueueTask;
import com.weldero.server.mediaanalysis.util.MediaAnalysisServerUtil;

import java.util.Calendar;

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

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * MDB listens for failed MA response asset jobs.
 */
@MessageDriven(activationConfig = { @ActivationConfigProperty(propertyName = "destination", propertyValue = "java:global/jms/analysis/media-response-DLQ"), @ActivationConfigProperty(propertyName = "destinationType", propertyValue = "javax.jms.Queue") })
@Resources(value = { @Resource(type = DataSource.class, name = "jdbc/teamsdb", lookup = "java:jboss/jdbc/teamsdb"), @Resource(type = ConnectionFactory.class, name = "jms/eldanex/XAConnectionFactory", lookup = "java:jboss/jms/JmsXA") })
public class MAJobResponseProcessingDLQBean implements MessageListener
{
    private static final Log log = LogFactory.getLog(MAJobResponseProcessingDLQBean.class);
    // Injected by the container; exposed only through getMessageDrivenContext.
    @Resource
    private MessageDrivenContext _context;

    /**
     * <p>
     * Obtain the message driven context for this MDB.
     * </p>
     */
    protected MessageDrivenContext getMessageDrivenContext()
    {
        return _context;
    }

	/**
	 * Will be called in case of message error.
	 */
	public void onMessage(Message msg)
	{
		// Declared before the try so the finally blocks can clean up whatever was created before a
		// failure.
		MediaAnalysisQueue maQueue = null;
		SecuritySession internalSession = null;
		String loginName = null;
		String jobId = null;
		TaskRequest taskRequest = null;
		try
		{
			// A message that is not a MapMessage throws ClassCastException here, which ends in the
			// Throwable catch. A missing key yields a null login name or job id.
			MapMessage message = (MapMessage) msg;
			loginName = message.getString("LoginName");
			jobId = message.getString("JobID");
			log.debug("Retreiving MA Queue by Job Id:" + jobId);

			// This one TaskRequest is shared by every task in the method, and its storage context
			// is closed in the outer finally.
			taskRequest = new TaskRequest();
			CreateLocalSessionTask sessionTask = new CreateLocalSessionTask(loginName);
			internalSession = sessionTask.execute(taskRequest, null).getResultObject();

			RetrieveMediaAnalysisQueuebyJobIdTask task = new RetrieveMediaAnalysisQueuebyJobIdTask(jobId);
			maQueue = task.execute(taskRequest, internalSession).getResultObject();

			// Update the queue status in teams to error
			// because Asset is locked by some other User.
			try
			{
				// If the lookup yields null, nothing is updated and no unlock is attempted.
				if (maQueue != null)
				{
					maQueue.setErrorDetails("Saving Analysis data failed due to locked by some other user!");
					maQueue.setStatus(MediaAnalysisQueueStatus.ERROR);
					maQueue.setEndTime(Calendar.getInstance().getTime());
					UpdateAssetsinMediaAnalysisQueueTask updateMaStatusTask = new UpdateAssetsinMediaAnalysisQueueTask(maQueue);

					updateMaStatusTask.execute(taskRequest, internalSession).getResultObject();

					// Update the media analysis date of the asset.
					String mdbDefaultCmId = SystemSettingTaskHelper.getSystemSetting("IMPORT", "SERVER", "DEFAULT_CONTENT_MANAGER_ID"); //$NON-NLS-1$ //$NON-NLS-2$
					// The default content manager id setting is passed as the fallback for the
					// speaker-index setting.
					String speakerIndexCmId = SystemSettingTaskHelper.getSystemSetting("IMPORT", "SERVER", "VIDEO_SPEAKER_CONTENT_MANAGER_ID", mdbDefaultCmId);
					final MediaAnalysisServerUtil mautil = new MediaAnalysisServerUtil(maQueue.getAssetId(), new MediaAnalysisMetadataHelper(null, null, null, internalSession,null,speakerIndexCmId), internalSession, taskRequest);

					// Runs only after the queue entry has been saved as ERROR, so a failed save
					// skips this date update.
					mautil.updateUOISMADate();
				}
			}
			finally
			{
				// Runs even if the save or date update threw. An unlock failure is caught and
				// logged so it does not replace that exception, which still reaches the outer
				// catches.
				if (maQueue != null)
				{
					try
					{
						UnlockAssetsTask unlockAssetsTask = new UnlockAssetsTask(maQueue.getAssetId().asAssetIdArray());
						unlockAssetsTask.execute(taskRequest, internalSession);
					}
					catch (BaseTeamsException tse1)
					{
						log.error("Failed to unlock asset", tse1);
					}
				}
			}
		}
		catch (BaseTeamsException tse)
		{
			log.error("Failed to populate the metadata required for Media Analysis!", tse);
		}
		catch (Throwable te)
		{
			log.error("Task execution failed: " + te, te);
		}
		finally
		{
			// Logout is skipped when session creation failed or the session has no user id. Any
			// error during logout is only logged, so the cleanup steps that follow still run.
			if (internalSession != null && internalSession.getUserId() != null && taskRequest != null)
			{
				try
				{
					LogoutTask logoutTask = new LogoutTask(false, internalSession.getUserId().toString(), null, Integer.valueOf(internalSession.getId()), false);
					logoutTask.execute(taskRequest, internalSession);
				}
				catch (Throwable e)
				{
					String errorMsg = ExceptionUtils.getFullStackTrace(e);
					log.warn("An error occurred while logging out internal session:" + errorMsg);
				}
			}
			// Closed in its own try so that a logout failure cannot prevent releasing connections.
			if (taskRequest != null && taskRequest.getStorageContext() != null)
			{
				try
				{
					taskRequest.getStorageContext().close();
				}
				catch (Throwable e)
				{
					String errorMsg = ExceptionUtils.getFullStackTrace(e);
					log.warn("An error occurred while closing connections:" + errorMsg);
				}
			}
			// Clears logging data tied to the session, only when session logging is on.
			if (LogUtils.IS_SESSION_LOGGING_ENABLED)
			{
				LogUtils.clearSessionLogData("ASYNC-SERVER");
			}
		}
	}
}
