package com.eldanex.server.system.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.system.entity.SystemStorageManager;
import com.eldanex.system.SystemConfigurationData;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Delete the given system settings of a system setting component in the repository.
 * 
 *
 */

public class DeleteSystemSettingsTask extends TeamsTask
{
    private static final Log log = LogFactory.getLog(DeleteSystemSettingsTask.class);

    private List<SystemConfigurationData> systemConfigurationDataList;
    
    private TeamsNumberIdentifier componentId;

    /**
     * Constructor
     * 
     * @param componentId The id of the component of the settings to be deleted.
     * @param systemConfigurationDataList A list of SystemConfigurationData to be deleted according to their id values.
     *                    
     */
    public DeleteSystemSettingsTask(TeamsNumberIdentifier componentId,List<SystemConfigurationData> systemConfigurationDataList)
    {
        this.systemConfigurationDataList = systemConfigurationDataList;
        this.componentId = componentId;
    }

    /**
     * @see com.eldanex.server.common.task.TeamsTask#validateRequestAndParameters(com.eldanex.server.common.task.TaskRequest,
     *      com.eldanex.security.SecuritySession)
     */
    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
    }

    /**
     * @see com.eldanex.server.common.task.TeamsTask#executeTask(com.eldanex.server.common.task.TaskRequest,
     *      com.eldanex.security.SecuritySession)
     */
    @Override
    protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        if (log.isTraceEnabled())
        {
            log.trace(">>>DeleteSystemSettingsTask");
        }
        // Each setting is matched for deletion by its id value within the given component.
        SystemStorageManager.getInstance().deleteSystemSetting(this.componentId, this.systemConfigurationDataList, request.getStorageContext());
        if (log.isTraceEnabled())
        {
            log.trace("<<<DeleteSystemSettingsTask");
        }
        TaskResult taskResult = new TaskResult();
        // The result code is set explicitly to 0 after a delete that did not throw.
        taskResult.getResultDetails().setResultCode(0);
        return taskResult;
    }
}
