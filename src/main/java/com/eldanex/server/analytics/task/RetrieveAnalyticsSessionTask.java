/*
 * Returns an AnalyticsSession for the caller's security session. It reuses a session cached under
 * that session's id, or, when none is usable, logs in to the ticket service with stored
 * credentials and caches the new session. invalidSession decides whether the cached object can be
 * reused. Failures to read credentials and failures to log in are rethrown as BaseTeamsException
 * with different message keys.
 */
package com.eldanex.server.analytics.task;

import com.eldanex.analytics.AnalyticsSession;
import com.eldanex.analytics.MessageKeyCatalog;
import com.eldanex.common.cache.CacheManager;
import com.eldanex.common.encryption.encryption.IhubLoginCredentials;
import com.eldanex.common.encryption.encryption.IhubLoginDataReader;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.weldero.mediamanager.otds.OtdsServices;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveAnalyticsSessionTask extends TeamsTask<AnalyticsSession> {

	private static final Log log = LogFactory.getLog(RetrieveAnalyticsSessionTask.class);

	public RetrieveAnalyticsSessionTask() {
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {}

	@Override
	protected TaskResult<AnalyticsSession> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		log.trace(">>>ExecuteTask. RetrieveIhubAuthTokenTask");
		AnalyticsSession ihubAuthSession = null;
		IhubLoginCredentials ihubCredentials = null;
		
		// The cache category is the security session id as text, so id 42 gives "42"; each
		// security session gets its own cached analytics session under the fixed key "Analytics
		// Session".
		String sessionCategory = Integer.toString(session.getId());
		ihubAuthSession = (AnalyticsSession)CacheManager.getInstance().getCachedObject(sessionCategory, "Analytics Session");
		
		// A cached session with a non-empty ticket and login name is returned as it is, with no
		// call to the ticket service.
		if (invalidSession(ihubAuthSession)){
			try {
				ihubCredentials = IhubLoginDataReader.getIhubLoginCredentials();
			} catch (Exception e) {
				throw new BaseTeamsException(MessageKeyCatalog.ANALYTICS_IHUB_CREDENTIALS_FAILED, e.getMessage());
			}
			try {
				String url = ihubCredentials.getUrl();
				String authToken = null;
				// If the credentials hold no URL, the ticket is requested for a user by name and
				// password. If they hold one, the URL is passed along with the name and password
				// to the external-user request.
				if (url == null){
					authToken = OtdsServices.requestTicketForUser(ihubCredentials.getUsername(), ihubCredentials.getPassword());
				} else {
					authToken = OtdsServices.requestTicketForExternalUser(ihubCredentials.getUrl(), ihubCredentials.getUsername(), ihubCredentials.getPassword());
				}
				ihubAuthSession = new AnalyticsSession(ihubCredentials.getUsername(), authToken);
				// The cache is written only after a ticket was obtained. If either ticket call
				// throws, nothing is cached and the next call tries again.
				CacheManager.getInstance().setCachedObject(sessionCategory, "Analytics Session", ihubAuthSession);
			} catch (Exception e) {
				throw new BaseTeamsException(MessageKeyCatalog.ANALYTICS_IHUB_LOGIN_FAILED, e.getMessage());
			}
		}

		TaskResult<AnalyticsSession> result = new TaskResult<AnalyticsSession>();
		result.setResultObject(ihubAuthSession);
		log.trace("<<<ExecuteTask. RetrieveIhubAuthTokenTask");
		return result;
	}
	
	/**
	 * Returns true (invalid) for a null session, a null or empty ticket, or a null or empty login
	 * name, checked in that order; otherwise returns false.
	 */
	private boolean invalidSession(AnalyticsSession ihubSession){
		boolean isOK = false;
		boolean isInvalid = true;

		if (ihubSession == null){
			return isInvalid;
		}
		String ticket = ihubSession.getOtdsValidatedTicket();
		if (ticket == null || ticket.isEmpty()){
			return isInvalid;
		}
		String username = ihubSession.getLoginName();
		if (username == null || username.isEmpty()){
			return isInvalid;
		}
		return isOK;
	}

}
