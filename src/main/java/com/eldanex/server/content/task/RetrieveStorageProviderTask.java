/*
 * Fetches content storage providers from the ContentManagerEntityStorageManager singleton and
 * returns them as a list inside a TaskResult. When the task is built with a provider id,
 * executeTask looks up that single provider and returns a one-entry list; when it is built with
 * the no-argument constructor, it returns the whole list the manager produces. Validation checks
 * nothing, so a null id is not an error but simply selects the retrieve-all path.
 */
package com.eldanex.server.content.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.content.ContentStorageProvider;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.content.entity.ContentManagerEntityStorageManager;

import java.util.ArrayList;
import java.util.List;

public class RetrieveStorageProviderTask extends TeamsTask<List<ContentStorageProvider>> {
	/**
	 * Left null by the no-argument constructor, and that null is exactly what sends executeTask
	 * down the retrieve-all branch.
	 */
	private TeamsIdentifier _storageProviderId;

	public RetrieveStorageProviderTask() {

	}

	public RetrieveStorageProviderTask(final TeamsIdentifier storageProviderId) {
		this._storageProviderId = storageProviderId;
	}

	protected TaskResult<List<ContentStorageProvider>> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		List<ContentStorageProvider> storageProviderList = new ArrayList<ContentStorageProvider>();

		if (_storageProviderId != null) {
			ContentStorageProvider storageProvider = ContentManagerEntityStorageManager.getInstance().retrieveContentStorageProviderById(_storageProviderId, request.getStorageContext());
			// The list holds exactly one entry on this path, whatever the lookup hands back, so
			// callers can read both cases as a list.
			storageProviderList.add(storageProvider);
		} else {
			// The empty ArrayList built above is discarded here and the manager's own list becomes
			// the result object.
			storageProviderList = ContentManagerEntityStorageManager.getInstance().retrieveAllContentStorageProviders(request.getStorageContext());
		}
		TaskResult<List<ContentStorageProvider>> result = new TaskResult<List<ContentStorageProvider>>();
		result.setResultObject(storageProviderList);
		return result;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {

	}
}
