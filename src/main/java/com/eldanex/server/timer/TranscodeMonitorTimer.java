/*
 * A singleton timer that runs TranscodeMonitorTask on each firing. The task runs under a session
 * for the user named by the TRANSCODE/SERVER/PROXY_TRANSCODE_USER system setting. That session is
 * held in a static field and reused while SecuritySessionStorageManager still authenticates it;
 * otherwise it is replaced through CreateLocalSessionTask. Each run uses a fresh TaskRequest whose
 * storage context is closed afterwards. On cancellation, the timer first lets BaseTimer log out
 * its own internal session, then logs out this transcode session.
 */
package com.eldanex.server.timer;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.utils.LogUtils;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.security.session.entity.SecuritySessionStorageManager;
import com.eldanex.server.security.session.task.CreateLocalSessionTask;
import com.eldanex.server.security.session.task.LogoutTask;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.eldanex.server.transcode.task.TranscodeMonitorTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Timer that runs the TranscodeMonitorTask under the transcode proxy user's session.
 */
public class TranscodeMonitorTimer extends BaseTimer{

	private static final Log log = LogFactory.getLog(TranscodeMonitorTimer.class);
	/**
	 * Created eagerly; with the private constructor, getInstance is the only way to reach the
	 * timer.
	 */
	private final static TranscodeMonitorTimer transcodeMonitorTimer = new TranscodeMonitorTimer();
	private static SecuritySession securitySession = null;

	private TranscodeMonitorTimer() {
	}

	public static TranscodeMonitorTimer getInstance() {
		return transcodeMonitorTimer;
	}

	/**
	 * Validates previous security session and replaces the session if found invalid. Creates new if
	 * security session is null.
	 */
	private SecuritySession getSecuritySession(TaskRequest request) throws BaseTeamsException {
        // A null session counts as invalid without calling the storage manager, so the first run
        // always creates one.
        boolean isValidSession = securitySession == null ? false : SecuritySessionStorageManager.getInstance()
                .authenticateUserSession(securitySession, request.getStorageContext());

        if (!isValidSession) {
    		// The user name is read again each time a session has to be replaced, so a changed
    		// setting takes effect on the next replacement.
    		String transcodeUserName = SystemSettingTaskHelper.getSystemSetting("TRANSCODE",
    				"SERVER", "PROXY_TRANSCODE_USER");

            TeamsTask<SecuritySession> authenticationTask = new CreateLocalSessionTask(transcodeUserName);
            // The old, failed session (null on the first run) is passed as the caller's session
            // for creating the new one.
            TaskResult<SecuritySession> authenticationResult = authenticationTask.execute(request, securitySession);
            securitySession = authenticationResult.getResultObject();
        }

        return securitySession;
	}

	@Override
	public void executeTimer() throws BaseTeamsException	 {
		log.trace(">>executeTimer()");
		
		TeamsTask task = new TranscodeMonitorTask();

		TaskRequest taskRequest = new TaskRequest();
		try {
			// The session is resolved with the same request as the task, so both share its storage
			// context.
			task.execute(taskRequest, getSecuritySession(taskRequest));
		} catch (BaseTeamsException e) {
			// Failures from session creation or from the monitor task are logged rather than
			// rethrown, so a single bad run does not end executeTimer with an exception.
			LogUtils.logException(e, "Transcode Monitor Exception exception.", true);
		} finally {
			// This close is not wrapped in a try block, so a BaseTeamsException from it escapes
			// executeTimer.
			if (taskRequest.getStorageContext() != null) {
				taskRequest.getStorageContext().close();
			}
		}

		log.trace("<<executeTimer()");
	}
	
	@Override
	public void timerCancelled() {
		super.timerCancelled();
		if (securitySession != null) {
			TaskRequest taskRequest = new TaskRequest();
			try {
				LogoutTask task = new LogoutTask(false);
				task.execute(taskRequest, securitySession);
				// The field is cleared only after a successful logout; if logout fails, the old
				// session stays in place.
				securitySession = null;
			} catch (BaseTeamsException e) {
				LogUtils.logException(e, "Unable to logout existing user", true);
			}finally{
				try {
					taskRequest.getStorageContext().close();
				} catch (BaseTeamsException e) {
					// A failure to close after logout is only logged at debug level, so
					// timerCancelled never throws.
					log.debug("caught BaseTeamsException while closing connection "+ e);
				}
			}
		}
	}
}
