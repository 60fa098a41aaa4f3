/*
 * Writes one system configuration setting through the shared SystemStorageManager and then
 * broadcasts a clear of the PREFERENCES cache category on the server cache topic.
 * validateRequestAndParameters rejects a null setting and, for a setting whose data type reads as
 * Integer, a value that is not an integer. executeTask stores the setting with the request's
 * storage context and clears the cache only after the store call returns. The result carries no
 * object.
 */
package com.eldanex.server.system.task;

import com.eldanex.cache.CacheConstants;
import com.eldanex.cache.CacheManagerBroadcastHelper;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.system.entity.SystemStorageManager;
import com.eldanex.system.SystemConfigurationData;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Adds or updates a system setting in the repository and clears the server preferences cache.
 *
 */

public class AddOrUpdateSystemSettingTask extends TeamsTask
{
    private static final Log log = LogFactory.getLog(AddOrUpdateSystemSettingTask.class);

    /**
     * The setting given to the constructor; it is validated and then handed unchanged to the
     * storage manager.
     */
    private SystemConfigurationData systemConfigurationData;

    /**
     * Constructor
     * 
     * @param systemConfigurationData the setting to add/update
     */
    public AddOrUpdateSystemSettingTask(SystemConfigurationData systemConfigurationData)
    {
        this.systemConfigurationData = systemConfigurationData;
    }

    /**
     * @see com.eldanex.server.common.task.TeamsTask#validateRequestAndParameters(com.eldanex.server.common.task.TaskRequest,
     *      com.eldanex.security.SecuritySession)
     */
    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        super.assertParameterNotNull("SystemConfigurationData ", this.systemConfigurationData);
        
        // The integer check runs only when the data type's text equals "Integer" ignoring case and
        // the value is non-empty: type INTEGER with value "42" is checked and passes, while an
        // empty value or a String-typed setting skips the check. A value of spaces counts as
        // non-empty, so it is checked.
        if(StringUtils.equalsIgnoreCase(this.systemConfigurationData.getDataType().toString(), "Integer") && StringUtils.isNotEmpty(this.systemConfigurationData.getValue())){
            super.assertValueType(this.systemConfigurationData.getValue(), "java.lang.Integer");
        }
    }

    /**
     * @see com.eldanex.server.common.task.TeamsTask#executeTask(com.eldanex.server.common.task.TaskRequest,
     *      com.eldanex.security.SecuritySession)
     */
    @Override
    protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        if (log.isDebugEnabled())
            log.debug(">>> AddOrUpdateSystemSettingTask");

        SystemStorageManager.getInstance().addOrUpdateSystemSetting(this.systemConfigurationData, request.getStorageContext());
        
        //Clear cache on the all servers in cluster
        if (log.isDebugEnabled())
            log.debug("Clearing cache...");
        
        // Reached only if the store call did not throw, so a storage failure leaves the caches as
        // they were; only the PREFERENCES category is named.
        CacheManagerBroadcastHelper cachemanagerbroadcasthelper = new CacheManagerBroadcastHelper(CacheConstants.CACHE_TOPIC_SERVER, new String[]
        { "PREFERENCES" });
        cachemanagerbroadcasthelper.clearRemoteCacheCategories();

        if (log.isDebugEnabled())
            log.debug("<<< AddOrUpdateSystemSettingTask");
        
        // An empty result, since storing a single setting returns no identifier here.
        return new TaskResult();
    }

}
