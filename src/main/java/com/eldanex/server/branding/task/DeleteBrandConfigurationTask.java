/*
 * Deletes a branding through the BrandConfigurationStorageManager singleton, using the identifier
 * given to the constructor. Validation accepts any non-null identifier, and the task returns an
 * empty TaskResult.
 */
package com.eldanex.server.branding.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.branding.entity.BrandConfigurationStorageManager;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

public class DeleteBrandConfigurationTask extends TeamsTask
{

	/**
	 * Passed to the storage manager without change; it is not checked against existing brandings
	 * before the delete.
	 */
	private TeamsIdentifier _brandingId = null;

    public DeleteBrandConfigurationTask(TeamsIdentifier branding){
       _brandingId = branding;
    }

	protected TaskResult executeTask(TaskRequest request, SecuritySession securitySession) throws BaseTeamsException
	{
        BrandConfigurationStorageManager.getInstance().deleteBranding(_brandingId,request.getStorageContext());
		return new TaskResult();
	}

	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
        // Only null is rejected here, so an identifier that matches no stored branding still
        // reaches deleteBranding.
        if (_brandingId == null) {
            String message = "The Branding id not null.";
            String userMessageKey = "message.error.invalid.data.branding";
            throw new BaseTeamsException(userMessageKey, message);
        }
    }
}
