/*
 * Fetches content storage types from the ContentManagerEntityStorageManager singleton and returns
 * them as a list inside a TaskResult. A task built with a type id yields a one-entry list holding
 * that type's lookup; a task built with no id yields every type the manager returns. Validation
 * checks nothing, so the null id left by the no-argument constructor is the normal way to ask for
 * all types.
 */
package com.eldanex.server.content.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.content.ContentStorageType;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.content.entity.ContentManagerEntityStorageManager;

import java.util.ArrayList;
import java.util.List;

public class RetrieveStorageTypeTask extends TeamsTask<List<ContentStorageType>> {
	/**
	 * Stays null unless the one-argument constructor is used; executeTask treats null as "retrieve
	 * all".
	 */
	private TeamsIdentifier _storageTypeId;

	public RetrieveStorageTypeTask() {

	}

	public RetrieveStorageTypeTask(final TeamsIdentifier storageTypeId) {
		this._storageTypeId = storageTypeId;
	}

	protected TaskResult<List<ContentStorageType>> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		List<ContentStorageType> storageTypeMap = new ArrayList<ContentStorageType>();

		if (_storageTypeId != null) {
			ContentStorageType contentStorageType = ContentManagerEntityStorageManager.getInstance().retrieveContentStorageTypeById(_storageTypeId, request.getStorageContext());
			// Exactly one entry is added on this path, whatever the lookup returns, so the result
			// is a list in both cases.
			storageTypeMap.add(contentStorageType);
		} else {
			// Replaces the empty list built above with the list returned by the manager,
			// unchanged.
			storageTypeMap = ContentManagerEntityStorageManager.getInstance().retrieveAllContentStorageTypes(request.getStorageContext());
		}
		TaskResult<List<ContentStorageType>> result = new TaskResult<List<ContentStorageType>>();
		result.setResultObject(storageTypeMap);
		return result;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {

	}
}
