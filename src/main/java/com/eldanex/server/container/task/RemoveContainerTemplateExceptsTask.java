/*
 * Deletes a non-empty list of property template exceptions. The list is converted to storage
 * entities by TemplateExceptsUtils and handed to ContainerStorageManager within the request's
 * storage context, and the task reports true once that call returns.
 */
package com.eldanex.server.container.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.container.PropertyTemplateExcept;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.container.entity.ContainerPropertyTemplateExceptEntity;
import com.eldanex.server.container.entity.ContainerStorageManager;
import com.eldanex.server.storage.StorageContext;

import java.util.List;

public class RemoveContainerTemplateExceptsTask extends TeamsTask<Object>
{
    /**
     * Exceptions to delete, taken as given by the constructor.
     */
    private List<PropertyTemplateExcept> _deletedTemplates;

    public RemoveContainerTemplateExceptsTask(List<PropertyTemplateExcept> templatesToBeDeleted)
    {
        this._deletedTemplates = templatesToBeDeleted;
    }

    @Override
    protected TaskResult<Object> executeTask(TaskRequest request, SecuritySession session)
            throws BaseTeamsException
    {
        TaskResult<Object> result = new TaskResult<Object>();
        StorageContext context = request.getStorageContext();
        List<ContainerPropertyTemplateExceptEntity> deleteableEntities = TemplateExceptsUtils
                .convertToEntities(_deletedTemplates);
        ContainerStorageManager.getInstance().removePropertyTemplateExcepts(deleteableEntities,
                context);

        // true is set only after removal returns; a storage failure surfaces as the thrown
        // exception, not as a false result.
        result.setResultObject(true);

        return result;

    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
            throws BaseTeamsException
    {
        assertParameterNotNull("deleted Templates", _deletedTemplates);
        // An empty list is rejected as well as a null one.
        assertListNotEmpty("deleted Templates", _deletedTemplates);
    }
 }
