/*
 * Removes the branding link of a user group through the BrandConfigurationStorageManager
 * singleton. The delete is selected by the group id alone. Validation checks only that the group
 * identifier is non-null, and the task returns an empty TaskResult.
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

public class DeleteUserGroupBrandingTask extends TeamsTask<TeamsIdentifier>
{

    /**
     * The only value that decides which link is deleted.
     */
    private TeamsNumberIdentifier userGroupId = null;
	/**
	 * Given to the constructor, but the storage call does not use it.
	 */
	private TeamsIdentifier brandingId = null;

    public DeleteUserGroupBrandingTask(TeamsNumberIdentifier userGroupId, TeamsIdentifier brandingId)
    {
        this.userGroupId = userGroupId;
        this.brandingId = brandingId;
    }

	protected TaskResult executeTask(TaskRequest request, SecuritySession securitySession) throws BaseTeamsException
	{
        // get storage context
        StorageContext storageContext = request.getStorageContext();
        @SuppressWarnings("unused")
		UserGroupBranding ugb = new UserGroupBranding(this.userGroupId.asLong(), this.brandingId.asString());

        // Removal is keyed only by the group id, so whatever link the group has is deleted,
        // whichever branding the task was built with.
        BrandConfigurationStorageManager.getInstance().deleteUserGroupBranding(this.userGroupId.asLong(), storageContext);

        return new TaskResult();
	}

	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
        // Unlike the add task, this checks neither the inner id nor brandingId.
        if (this.userGroupId == null) {
			String message = "Invalid user group Id provided";
			String userMessageKey = "message.error.invalid.data.usergroup";
			throw new BaseTeamsException(userMessageKey, message);
		}
    }
}
