/*
 * Deletes a branding through the injected storage manager unless it is the current default
 * branding. The default is looked up first and compared with equals, and a match raises a
 * BaseTeamsException with a user message key. The task returns an empty TaskResult.
 */
package com.eldanex.server.branding.task;

import com.eldanex.branding.Branding;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.branding.entity.BrandingStorageManagerInterface;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.storage.StorageContext;

public class DeleteBrandingTask extends BaseBrandingTask {

	public DeleteBrandingTask(Branding brandingEntity, BrandingStorageManagerInterface brandingStorageManager) {
		super(brandingEntity, brandingStorageManager);
	}

	@Override
    protected TaskResult executeTask(TaskRequest request, SecuritySession securitySession) throws BaseTeamsException {
		// get storage context
		StorageContext storageContext = request.getStorageContext();

		//Prevent deleting the default branding
		Branding defaultBranding = getBrandingStorageManager().retrieveDefaultBranding(storageContext, securitySession);
		// Whether the two count as the same branding depends on Branding.equals. When no default
		// exists, nothing is protected and the delete goes ahead.
		if(defaultBranding != null && defaultBranding.equals(getBranding())) {
			throw new BaseTeamsException(
					"message.error.delete.default.branding",
			"Deleting the default Branding information is not allowed.");

		}

		// Reached only when the branding is not the default, so the default branding cannot be
		// removed by this task.
		getBrandingStorageManager().deleteBranding(getBranding(), storageContext, securitySession);
		return new TaskResult();
	}

	/**
	 * This empty override replaces the BaseBrandingTask checks, so deletes skip the null and
	 * field-length validation.
	 */
	@Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
	}
}
