/*
 * Singleton timer that runs a TranscodeMonitorTask on each run, under a session for the user named
 * by the TRANSCODE/SERVER/PROXY_TRANSCODE_USER preference. That session is kept in a static field
 * and checked against the session store on every run. It is recreated through
 * CreateLocalSessionTask when it is missing or fails authentication. Cancellation logs out both
 * the base class's internal session and this transcode session.
 */
package com.eldanex.server.timer;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.prefs.Preferences;
import com.eldanex.common.utils.LogUtils;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.security.session.entity.SecuritySessionStorageManager;
import com.eldanex.server.security.session.task.CreateLocalSessionTask;
import com.eldanex.server.security.session.task.LogoutTask;
import com.eldanex.server.transcode.task.TranscodeMonitorTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Timer that runs the {@link TranscodeMonitorTask} using a session
 * of the configured transcode user.
 *
 */
public class TranscodeMonitorTimer extends BaseTimer {
	private static final Log log = LogFactory
			.getLog(TranscodeMonitorTimer.class);
	private static final TranscodeMonitorTimer transcodeMonitorTimer = new TranscodeMonitorTimer();
	/**
	 * Kept across runs and shared with timerCancelled. Null means no session has been created yet,
	 * or the last one was logged out.
	 */
	private static SecuritySession securitySession = null;

	/**
	 * Singleton constructor instance.
	 */
	private TranscodeMonitorTimer() {
	}

	/**
	 * Static getter for TranscodeMonitorTimer instance.
	 * 
	 * @return the singleton instance
	 */
	public static TranscodeMonitorTimer getInstance() {
		return transcodeMonitorTimer;
	}
	
	/**
	 * Returns the cached transcode user session, creating a new one
	 * if there is none or it is no longer valid.
	 * 
	 * @param request
	 * @return securitySession
	 */
	private SecuritySession getSecuritySession(TaskRequest request) throws BaseTeamsException{

		// A null session skips the store check and counts as invalid. Otherwise validity comes
		// from authenticateUserSession, using the request's storage context.
		boolean isValidSession  = securitySession==null? false:SecuritySessionStorageManager.getInstance()
		.authenticateUserSession(securitySession, request.getStorageContext());
		
		if (!isValidSession) 
		{
			String transcodeUserName = Preferences.getPreference(
							"TRANSCODE", "SERVER", "PROXY_TRANSCODE_USER");
			
			TeamsTask<SecuritySession> authenticationTask = new CreateLocalSessionTask(transcodeUserName);
			// The old session, whether invalid or null, is passed as the calling session of the
			// create task.
			TaskResult<SecuritySession> authenticationResult = authenticationTask.execute(request, securitySession);
			securitySession = authenticationResult.getResultObject();
		}

		return securitySession;
		
	}
	
	@Override
	public void executeTimer() throws BaseTeamsException {
		log.trace(">>executeTimer()");
			TeamsTask task = new TranscodeMonitorTask();

            // A fresh request is made for each run. getSecuritySession uses its storage context
            // first, then the task, which closes that context in its finally block.
            TaskRequest taskRequest = new TaskRequest() ;
			try {
				task.execute(taskRequest, getSecuritySession(taskRequest));
			} catch (BaseTeamsException e) {
				// Failures here, including a failure to create the session, are logged and not
				// rethrown.
				LogUtils.logException(e, "Transcode Monitor Exception exception.", true);
			}
		log.trace("<<executeTimer()");
	}

	@Override
	public void timerCancelled() {
		// Logs out the inherited internal session. The transcode session is a separate field and
		// is handled below.
		super.timerCancelled();
	
		
        if (securitySession != null) 
        {
            TaskRequest taskRequest = new TaskRequest() ;
            
            try
            {
                new LogoutTask(false).execute(taskRequest, securitySession) ;                
                // The field is cleared only after a successful logout. If logout fails, the old
                // session stays and the next run revalidates it.
                securitySession = null ;
            }
            catch (BaseTeamsException e)
            {
                LogUtils.logException(e, "Unable to logout existing user", true) ;
            }
            
        }
		
	}
	
    
}
