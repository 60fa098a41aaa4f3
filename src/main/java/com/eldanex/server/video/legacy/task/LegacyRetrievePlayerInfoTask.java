package com.eldanex.server.video.legacy.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.video.legacy.bean.LegacyVideoStorageManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.fielded.data.PlayerInfo;

/**
 * Task that returns the player information for the given content types, read through
 * LegacyVideoStorageManager using the storage context of the request.
 */
public final class LegacyRetrievePlayerInfoTask extends TeamsTask<PlayerInfo[]>
{
	/** Holds an instance of a Logger for this class. */
	private static final Log log = LogFactory.getLog(LegacyRetrievePlayerInfoTask.class);
	
	/** Holds the supported list of supported content types. */
	private String[] _contentTypes;
	
	/**
	 * Full argument constructor.
	 * 
	 * @param contentTypes	optional list of content types.
	 */
	public LegacyRetrievePlayerInfoTask(String[] contentTypes)
	{
		// Stored as passed, so null or an empty array reaches retrievePlayerInfo unchanged; this
		// task applies no default.
		_contentTypes = contentTypes;
	}

	/**
	 * @see com.eldanex.server.common.task.TeamsTask#validateRequestAndParameters(TaskRequest,SecuritySession)
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		/* no parameters to be validated */
	}

	/**
	 * @see com.eldanex.server.common.task.TeamsTask#executeTask(TaskRequest,SecuritySession)
	 */
	@Override
	protected TaskResult<PlayerInfo[]> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>executeTask()");
		
		// The array from the storage manager is returned as is, with no filtering or null check.
		final PlayerInfo[] info =
			LegacyVideoStorageManager.getInstance().retrievePlayerInfo(_contentTypes, request.getStorageContext());
		
		final TaskResult<PlayerInfo[]> result = new TaskResult<PlayerInfo[]>();
		result.setResultObject(info);
		
		log.trace("<<executeTask()");
		return result;
	}
}
