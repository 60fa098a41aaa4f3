package com.eldanex.server.timer;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.utils.LogUtils;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.security.session.task.LoginServerUserTask;
import com.eldanex.server.security.session.task.LoginUserTask;
import com.eldanex.server.security.session.task.LogoutTask;
import com.eldanex.server.security.session.task.ValidateSessionTask;

/**
 * Base class for timers. Uses internal security session and automatically logs
 * out existing user session. By default, uses cache as the internal security
 * context.
 * 
 */
public abstract class BaseTimer implements EldanexTimer {

	/**
	 * handle to the internal session object.
	 */
	private SecuritySession _internalSecuritySession;

	/**
	 * Initialize each timer
	 * 
	 * @throws com.eldanex.common.exception.BaseTeamsException
	 */
	@Override
	public void initialize() throws BaseTeamsException {

	}

	/**
	 * Default implementation will log the user in the first time the timer is
	 * attempted as the cache internal user to get a session. The login task
	 * can be overriden.
	 * 
	 * @param request
	 * @return
	 * @throws BaseTeamsException
	 */
	protected SecuritySession getInternalSecuritySession(TaskRequest request) throws BaseTeamsException {
		// The login runs lazily, only on first use, and the session is then reused for every later
		// task until timerCancelled clears it.
		if (_internalSecuritySession == null) {
			LoginUserTask loginUserTask = createLoginTask();
			// The login runs with a null session, because no session exists yet.
			_internalSecuritySession = loginUserTask.execute(request, null).getResultObject();
		}
		return _internalSecuritySession;
	}

	/**
	 * Sets the internal session.
	 * 
	 * @param internalSecuritySession
	 */
	protected void setInternalSecuritySession(SecuritySession internalSecuritySession) {
		_internalSecuritySession = internalSecuritySession;
	}

	/**
	 * Executes the task using the internal security session.
	 * 
	 * @param task
	 * @throws BaseTeamsException
	 */
	protected void executeTask(TeamsTask task) 
			throws BaseTeamsException {
		
		// A fresh request is created for each task, so each task run gets its own storage context.
		TaskRequest taskRequest = new TaskRequest();
		try {
			task.execute(taskRequest, getInternalSecuritySession(taskRequest));
		}
	    finally {
	        // The storage context is closed even when the task fails. A failure to close is
	        // logged, so it does not hide the task's own exception.
	        if (taskRequest.getStorageContext() != null) {
	            try {
	                taskRequest.getStorageContext().close();
	            } catch (BaseTeamsException bte) {
	                LogUtils.logException(bte, "Unable to close storage context", false);
	            }
        }
	    }

	}

	/**
	 * Creates the login task to get an initial session.
	 * 
	 * @return
	 */
	protected LoginUserTask createLoginTask() {
		// Subclasses can override this to log in as a different server user.
		return new LoginServerUserTask("base.timer.cache");
	}

	/**
	 * Logout the session
	 */
	@Override
	public void timerCancelled() {
		if (_internalSecuritySession != null) {
			TaskRequest taskRequest = new TaskRequest();
			// Suppresses events during logout, so shutting down the timer sends no notifications.
			taskRequest.setEventSendingSuppressed(true);
			try {
	            boolean isValid = (Boolean)(new ValidateSessionTask()).execute(taskRequest, _internalSecuritySession).getResultObject();
	            // Logs out only a session that is still valid. If the session is invalid, the
	            // field is left as it is.
	            if (isValid) {
	                new LogoutTask(false).execute(taskRequest, _internalSecuritySession);
	                _internalSecuritySession = null;
	            }
			} catch (BaseTeamsException e) {
				LogUtils.logException(e, "Unable to logout existing user", true);
			}
		}
	}
}
