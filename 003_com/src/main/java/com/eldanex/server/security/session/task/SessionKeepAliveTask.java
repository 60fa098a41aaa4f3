package com.eldanex.server.security.session.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.security.session.entity.SecuritySessionStorageManager;
import com.eldanex.server.user.entity.ClientSessionEntity;

import java.util.Calendar;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Updates the time 'pinged' for the session to allow
 * a client to indicate that it is still actively connected
 * to the server, even though the user may be idle.
 * <br>
 * A minimum time interval between updates is required.
 */
public class SessionKeepAliveTask extends TeamsTask<SecuritySession>
{
	private static final Log log = LogFactory.getLog(SessionKeepAliveTask.class);
	
	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException
	{
	}

	@Override
	protected TaskResult<SecuritySession> executeTask(TaskRequest request, SecuritySession session)
			throws BaseTeamsException
	{
		// Without a session there is no id to look up, so the call fails instead of raising a
		// NullPointerException.
		if(session == null)
		{
			throw new BaseTeamsException(
					"message.error.security.session.invalid",
					"The keep-alive could not be performed because the session is null.");	
		}
		Long sessionId = new Long(session.getId());
		if (log.isDebugEnabled())
			log.debug("Session keep-alive requested for session: " + session.getId());
		
		ClientSessionEntity sessionEntity = SecuritySessionStorageManager.getInstance().retrieveClientSessionEntity(
				request.getStorageContext(), sessionId);
		
		// Only update if enough time has passed since the last update
		Date timeLastPinged = sessionEntity.getTimePinged();
		// The store is written at most once every 30 seconds per session, however often clients
		// ping. This is skipped silently, and the task still returns an empty result.
		if (minimumTimeElapsed(timeLastPinged))
		{
			SecuritySessionStorageManager.getInstance().setLastPingTime(request.getStorageContext(), sessionId);
		}
		else
		{
			if (log.isDebugEnabled())
				log.debug("Not updating ping time for session: " + sessionId + " : Minimum time has not elapsed");
		}
		
		return new TaskResult<SecuritySession>();
	}
	
	private boolean minimumTimeElapsed(Date timeLastPinged)
	{
		// True if more than 30 seconds have passed since the last ping
		boolean minTimeElapsed = false;
		Date date = Calendar.getInstance().getTime();
		// The division is integer long division before widening to double, so 30999 ms gives 30.0,
		// which does not pass. A null timeLastPinged throws here.
		double elapsedSeconds = (date.getTime() - timeLastPinged.getTime())/1000;
		
		// The check is strictly greater than, so an update needs at least 31 whole seconds since
		// the last ping.
		if (elapsedSeconds > 30) // Set this value for the min keep-alive update
		{
			minTimeElapsed = true;
		}
		return minTimeElapsed;
	}
}
