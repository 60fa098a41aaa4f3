/*
 * Links a user group to a branding by storing a UserGroupBranding record. Any earlier link for the
 * group is deleted first, so after a successful run the group's link is the one given here.
 * Validation requires both identifiers and their inner ids to be non-null. The task returns an
 * empty TaskResult.
 */
package com.eldanex.server.branding.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.UserGroupBranding;
import com.eldanex.server.branding.entity.BrandConfigurationStorageManager;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.storage.StorageContext;

public class AddUserGroupBrandingTask extends TeamsTask<TeamsIdentifier>
{

    /**
     * Converted with asLong when the link is built and when the old link is deleted.
     */
    private TeamsNumberIdentifier userGroupId = null;
    /**
     * Converted with asString for the stored link record.
     */
    private TeamsIdentifier brandingId = null;

	public static final int FIELD_LENGTH = 255;

    public AddUserGroupBrandingTask(TeamsNumberIdentifier userGroupId, TeamsIdentifier brandingId){
        this.userGroupId = userGroupId;
        this.brandingId = brandingId;
    }

	protected TaskResult executeTask(TaskRequest request, SecuritySession securitySession) throws BaseTeamsException
	{
        // get storage context
        StorageContext storageContext = request.getStorageContext();
        // Both identifiers are converted here, so the null checks in validateRequestAndParameters
        // are what keep these calls from failing.
        UserGroupBranding ugb = new UserGroupBranding(this.userGroupId.asLong(), this.brandingId.asString());

        // The delete is keyed by group id only, so an existing link to a different branding is
        // replaced instead of sitting beside the new one.
        BrandConfigurationStorageManager.getInstance().deleteUserGroupBranding(this.userGroupId.asLong(), storageContext);
        BrandConfigurationStorageManager.getInstance().addUserGroupBranding(ugb, storageContext);

        return new TaskResult();
	}

	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		// Both the wrapper and its inner id are checked, because a wrapper holding a null id would
		// still fail at the conversions in executeTask.
		if (this.userGroupId == null || this.userGroupId.getId() == null) {
			String message = "Invalid user group Id provided";
			String userMessageKey = "message.error.invalid.data.usergroup";
			throw new BaseTeamsException(userMessageKey, message);
		}

        if (this.brandingId == null || this.brandingId.getId() == null) {
			String message = "Invalid branding Id provided";
			String userMessageKey = "message.error.invalid.data.branding";
			throw new BaseTeamsException(userMessageKey, message);
		}
	}
}
