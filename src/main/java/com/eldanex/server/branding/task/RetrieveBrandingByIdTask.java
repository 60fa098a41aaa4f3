/*
 * Returns one branding by its identifier, using a storage manager passed to the constructor
 * instead of a singleton. There is no parameter validation, so the identifier goes to storage as
 * given. If storage finds nothing, a NoBrandingExistsException is thrown instead of returning a
 * null result.
 */
package com.eldanex.server.branding.task;

import com.eldanex.branding.Branding;
import com.eldanex.branding.NoBrandingExistsException;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.branding.entity.BrandingStorageManagerInterface;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

public class RetrieveBrandingByIdTask extends TeamsTask {

	/**
	 * Injected through the constructor, so the lookup can run against any implementation of the
	 * interface.
	 */
	private BrandingStorageManagerInterface _brandingStorageManager;
	private TeamsIdentifier _brandingId;

	public RetrieveBrandingByIdTask(TeamsIdentifier brandingId, BrandingStorageManagerInterface brandingStorageManager) {
		setBrandingStorageManager(brandingStorageManager);
		_brandingId = brandingId;
	}

	/**
	 * Left empty, so a null identifier is not rejected here and the storage lookup decides what
	 * happens to it.
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {

	}

	@Override
	protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		TaskResult taskResult = new TaskResult();
		Branding brandingEntity = getBrandingStorageManager().retrieveBrandingById(_brandingId, request.getStorageContext());

		if (brandingEntity == null) {
			// A dedicated exception type lets callers tell a missing branding apart from other
			// failures without checking a message key.
			throw new NoBrandingExistsException();
		}

		taskResult.setResultObject(brandingEntity);
		return taskResult;
	}

	/**
	 * Kept private because only this task uses the injected manager.
	 */
	private BrandingStorageManagerInterface getBrandingStorageManager() {
		return _brandingStorageManager;
	}

	private void setBrandingStorageManager(BrandingStorageManagerInterface brandingStorageManager) {
		this._brandingStorageManager = brandingStorageManager;
	}
}
