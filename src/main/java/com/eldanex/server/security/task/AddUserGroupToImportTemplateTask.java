/*
 * Assigns a set of user groups to an import template asset, as a TeamsTask typed by Boolean.
 * Validation lives in validateRequestAndParameters and requires a non-null asset id and a
 * non-empty group id array. Execution hands the array to SecurityStorageManager with the request's
 * storage context, passing no session. It returns a fresh TaskResult, with no result code or
 * object set on it.
 */
package com.eldanex.server.security.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.security.entity.SecurityStorageManager;

import java.util.Arrays;

public class AddUserGroupToImportTemplateTask extends TeamsTask<Boolean>
{
    public AddUserGroupToImportTemplateTask(
                    AssetIdentifier assetId,
                    String[] userGroupIds)
    {
        _assetId = assetId;
        _userGroupIds = userGroupIds;
    }


    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
        throws BaseTeamsException
    {
        super.assertParameterNotNull("assetId", _assetId);
        // Arrays.asList wraps the array without copying; a null array throws NullPointerException
        // here rather than reaching the empty check.
        super.assertListNotEmpty("userGroupIds", Arrays.asList(_userGroupIds));
    }

    
    @Override
    protected TaskResult executeTask(TaskRequest request, SecuritySession session)
        throws BaseTeamsException
    {
        // No result code or object is set, unlike the SecurityTask-based tasks that set code 0.
        TaskResult result = new TaskResult();

        SecurityStorageManager.getInstance().assignUserGroupsToImportTemplate(
                        _assetId,
                        _userGroupIds,
                        request.getStorageContext());
    
        return result;
    }

    private AssetIdentifier _assetId;
    private String[] _userGroupIds;
}
