package com.eldanex.server.video.legacy.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.video.legacy.bean.LegacyVideoStorageManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.fielded.data.PlayerMapInfo;

/**
 * Task that returns the player map entries for one os_id, read through LegacyVideoStorageManager
 * using the storage context of the request.
 */
public final class LegacyRetrievePlayerMapInfoTask extends TeamsTask<PlayerMapInfo[]>
{
	/** Holds an instance of a Logger for this class. */
	private static final Log log = LogFactory.getLog(LegacyRetrievePlayerMapInfoTask.class);
	
	/** Holds the os_id of the map to retrieve. */
	private int _osId;
	
	/**
	 * Full argument constructor.
	 * 
	 * @param osId	ID of the map to retrieve.
	 */
	public LegacyRetrievePlayerMapInfoTask(int osId)
	{
		// Any int is accepted; nothing here checks that the ID is positive or that a map with it
		// exists.
		_osId = osId;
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
	protected TaskResult<PlayerMapInfo[]> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>executeTask()");
		
		// The result array is passed on unchanged, so an unknown ID yields whatever the storage
		// manager returns for it.
		final PlayerMapInfo[] info =
			LegacyVideoStorageManager.getInstance().retrievePlayerMapInfo(_osId, request.getStorageContext());
		
		final TaskResult<PlayerMapInfo[]> result = new TaskResult<PlayerMapInfo[]>();
		result.setResultObject(info);
		
		log.trace("<<executeTask()");
		return result;
	}
}
