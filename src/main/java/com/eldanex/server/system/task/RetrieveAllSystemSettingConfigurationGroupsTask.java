/*
 * Returns every system setting configuration group by reading them all from the shared
 * SystemStorageManager with the request's storage context. The task takes no parameters, so
 * validation accepts any input. The list from the storage manager is placed directly in the task
 * result without filtering or sorting.
 */
package com.eldanex.server.system.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.system.entity.SystemStorageManager;
import com.eldanex.system.SystemSettingConfigurationGroup;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Returns all system settings configuration groups for the components 
 * 
 *
 */

public class RetrieveAllSystemSettingConfigurationGroupsTask extends TeamsTask<List<SystemSettingConfigurationGroup>>
{
    /**
     * Used only for debug entry and exit messages.
     */
    private static final Log log = LogFactory.getLog(RetrieveAllSystemSettingConfigurationGroupsTask.class);


    /**
     * Constructor
     * 
     */
    public RetrieveAllSystemSettingConfigurationGroupsTask()
    {       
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
    protected TaskResult<List<SystemSettingConfigurationGroup>> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        if (log.isDebugEnabled())
            log.debug(">>>RetrieveAllSystemSettingConfigurationGroupsTask");
        
        TaskResult<List<SystemSettingConfigurationGroup>> taskResult = new TaskResult<List<SystemSettingConfigurationGroup>>();
        // Any storage failure propagates as BaseTeamsException before the result is filled.
        List<SystemSettingConfigurationGroup> groupsList = SystemStorageManager.getInstance().retrieveAllSystemSettingConfigurationGroups(request.getStorageContext());
        
        // The list is stored as returned; whether it can be empty or null depends on the storage
        // manager.
        taskResult.setResultObject(groupsList);
        
        if (log.isDebugEnabled())
            log.debug("<<<RetrieveAllSystemSettingConfigurationGroupsTask");
        
        // The caller receives the same list object that the storage manager returned.
        return taskResult;
        
    }
}
