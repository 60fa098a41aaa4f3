/*
 * Looks up content info entities for a non-empty list of ids and returns them as an array in the
 * same order as the ids.
 */
package com.eldanex.server.content.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.content.entity.ContentInfoEntity;
import com.eldanex.server.content.entity.ContentInfoEntityStorageManager;

import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class RetrieveContentInfoTask extends TeamsTask<ContentInfoEntity[]>
{
	private static final Log 				log 						= LogFactory.getLog(RetrieveContentInfoTask.class);
	
	private List<TeamsIdentifier> 			_contentIdList;
	
	public RetrieveContentInfoTask(List<TeamsIdentifier> idList)
	{
		this._contentIdList = idList;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		super.assertParameterNotNull("idList", _contentIdList);
		
		// A null or empty id list is rejected, so once validation has passed the lookup gets at
		// least one id.
		super.assertListNotEmpty("idList", _contentIdList);
	}

	@Override
	protected TaskResult<ContentInfoEntity[]> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>>ExecuteTask");
		TaskResult<ContentInfoEntity[]> result = new TaskResult<ContentInfoEntity[]>();
		TeamsIdentifier[] idArray = _contentIdList.toArray(new TeamsIdentifier[_contentIdList.size()]);
		// The lookup returns a map keyed by id, so the list order is restored by walking the id
		// array below.
		Map<TeamsIdentifier, ContentInfoEntity> map = ContentInfoEntityStorageManager.getInstance().retrieveContentInfoEntitiesById(idArray, request.getStorageContext());
		ContentInfoEntity[] entityArray;
		// When the lookup finds nothing, the result is a zero-length array rather than an array of
		// nulls.
		if (!map.isEmpty())
		{
			entityArray = new ContentInfoEntity[idArray.length];
			for (int i = 0; i < idArray.length; i++)
			{
				// Each slot follows the id list's order, and an id missing from the map leaves
				// null; for example ids [a, b, c] with only a and c found give [a, null, c].
				entityArray[i] = map.get(idArray[i]);
			}
		}
		else
		{
			entityArray = new ContentInfoEntity[0];
		}
		result.setResultObject(entityArray);
		log.trace("<<<ExecuteTask");
		return result;
	}

}
