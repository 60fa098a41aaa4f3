/*
 * Stores a new branding and stamps its creation and update data from the current session user. If
 * no default branding existed before the insert, the new branding is then made the default.
 * Validation first runs the shared checks in BaseBrandingTask and then rejects a branding that
 * already has an id.
 */
package com.eldanex.server.branding.task;

import com.eldanex.branding.Branding;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.branding.entity.BrandingStorageManagerInterface;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.storage.StorageContext;

import java.util.Calendar;
import java.util.Date;

public class AddBrandingTask extends BaseBrandingTask {

	public AddBrandingTask(Branding branding, BrandingStorageManagerInterface brandingStorageManager) {
		super(branding, brandingStorageManager);
	}

	@SuppressWarnings("unchecked")
    @Override
	protected TaskResult executeTask(TaskRequest request, SecuritySession securitySession) throws BaseTeamsException {
		// get storage context
		StorageContext storageContext = request.getStorageContext();
		// One timestamp fills both dates, so a new branding starts with equal create and update
		// times.
		Date createDate = Calendar.getInstance().getTime();
		getBranding().setCreateDate(createDate);
		getBranding().setUpdateDate(createDate);
		getBranding().setCreatorId(securitySession.getUserId());
		getBranding().setUpdateUserId(securitySession.getUserId());
		// The check runs before the insert, so only a branding added when no default existed yet
		// becomes the default, as with the first branding in a storage context.
		boolean defaultDoesNotExist = getBrandingStorageManager().retrieveDefaultBranding(storageContext, securitySession) == null;
		TeamsIdentifier teamsIdentifier = getBrandingStorageManager().addBranding(getBranding(), storageContext, securitySession);
		
		TaskResult taskResult = new TaskResult<TeamsIdentifier>();
		taskResult.setResultObject(teamsIdentifier);
		// The default is set after the insert, once the add call has returned the identifier that
		// is placed in the result.
		if(defaultDoesNotExist)getBrandingStorageManager().setDefaultBranding(getBranding(), storageContext, securitySession);
		return taskResult;
	}

	@Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		super.validateRequestAndParameters(request, session);

		// An id already present marks the branding as stored, so it is refused with a user message
		// key instead of being added again.
		if (getBranding().getId() != null) {
			String message = "The Branding allready has an identifer assigned.";
			String userMessageKey = "message.error.persisted.branding";
			throw new BaseTeamsException(userMessageKey, message);
		}

	}
}
