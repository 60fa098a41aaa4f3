/*
 * Adds or updates one system setting configuration group and returns the group's identifier from
 * the storage manager. Validation only rejects a null group. executeTask stores the group with the
 * request's storage context, puts the returned identifier into the task result, and then
 * broadcasts a clear of the PREFERENCES category on the server cache topic. Because the clear
 * comes after the store call, a failing store throws before any cache is cleared.
 */
package com.eldanex.server.system.task;

import com.eldanex.cache.CacheConstants;
import com.eldanex.cache.CacheManagerBroadcastHelper;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.system.entity.SystemStorageManager;
import com.eldanex.system.SystemSettingConfigurationGroup;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Add or update a system setting configuration group 
 * 
 *
 */

public class AddorUpdateSystemSettingConfigurationGroupTask extends TeamsTask<TeamsNumberIdentifier>
{
    private static final Log log = LogFactory.getLog(AddorUpdateSystemSettingConfigurationGroupTask.class);

    /**
     * The group passed to the constructor; it is the only input the task uses besides the
     * request's storage context.
     */
    private SystemSettingConfigurationGroup systemSettingConfigurationGroup;

    /**
     * Constructor
     * 
     * @param systemSettingConfigurationGroup - the configuration group to add or update.
     */
    public AddorUpdateSystemSettingConfigurationGroupTask(SystemSettingConfigurationGroup systemSettingConfigurationGroup)
    {
        this.systemSettingConfigurationGroup = systemSettingConfigurationGroup;
    }
    
    /**
     * @see com.eldanex.server.common.task.TeamsTask#validateRequestAndParameters(com.eldanex.server.common.task.TaskRequest,
     *      com.eldanex.security.SecuritySession)
     */
    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        // The group's own contents are not checked here; any further checks are left to the
        // storage manager.
        super.assertParameterNotNull("SystemSettingConfigurationGroup", this.systemSettingConfigurationGroup);
    }

    /**
     * @see com.eldanex.server.common.task.TeamsTask#executeTask(com.eldanex.server.common.task.TaskRequest,
     *      com.eldanex.security.SecuritySession)
     */
    @Override
    protected TaskResult<TeamsNumberIdentifier> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        if (log.isDebugEnabled())
            log.debug(">>>AddorUpdateSystemSettingConfigurationGroupTask.executeTask()");
        
        TaskResult<TeamsNumberIdentifier> taskResult = new TaskResult<TeamsNumberIdentifier>();
        // The storage manager decides between add and update and returns the identifier of the
        // stored group, which callers can use for a group that had no identifier yet.
        TeamsNumberIdentifier id = SystemStorageManager.getInstance().addorUpdateSystemSettingConfigurationGroup(this.systemSettingConfigurationGroup, request.getStorageContext());
        
        // The identifier is set on the result before the cache clear, but the result is only
        // returned if the clear also succeeds.
        taskResult.setResultObject(id);
        
        //Clear cache on the all servers in cluster
        if (log.isDebugEnabled())
            log.debug("Clearing cache...");
        
        // Same clear as the single-setting and component tasks: only the PREFERENCES category, on
        // the server topic.
        CacheManagerBroadcastHelper cachemanagerbroadcasthelper = new CacheManagerBroadcastHelper(CacheConstants.CACHE_TOPIC_SERVER, new String[]
        { "PREFERENCES" });
        cachemanagerbroadcasthelper.clearRemoteCacheCategories();
        
        if (log.isDebugEnabled())
            log.debug("<<<AddorUpdateSystemSettingConfigurationGroupTask.executeTask()");
        
        // The result's object is the identifier from the storage manager.
        return taskResult;
    }
}
