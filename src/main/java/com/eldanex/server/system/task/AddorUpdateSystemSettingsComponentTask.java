/*
 * Adds or updates one system setting component, with its list of configuration data, and returns
 * the component's identifier. validateRequestAndParameters rejects a null component and checks
 * that each Integer-typed entry in the list with a non-blank value is an integer. executeTask
 * stores the component with the request's storage context, puts the returned identifier in the
 * result, and then broadcasts a clear of the PREFERENCES category on the server cache topic.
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
import com.eldanex.system.SystemConfigurationData;
import com.eldanex.system.SystemSettingComponent;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Add or update a system settings component 
 * 
 *
 */

public class AddorUpdateSystemSettingsComponentTask extends TeamsTask<TeamsNumberIdentifier>
{
    private static final Log log = LogFactory.getLog(AddorUpdateSystemSettingsComponentTask.class);

    private SystemSettingComponent systemSettingComponent;

    /**
     * Constructor
     * 
     * @param systemSettingComponent - the system setting component to add or update.
     */
    public AddorUpdateSystemSettingsComponentTask(SystemSettingComponent systemSettingComponent)
    {
        this.systemSettingComponent = systemSettingComponent;
    }
    
    /**
     * @see com.eldanex.server.common.task.TeamsTask#validateRequestAndParameters(com.eldanex.server.common.task.TaskRequest,
     *      com.eldanex.security.SecuritySession)
     */
    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        super.assertParameterNotNull("SystemSettingComponent", this.systemSettingComponent);
        // A null list is allowed and skips the per-entry checks; an empty list loops zero times.
        List<SystemConfigurationData> systemconfigurationData = this.systemSettingComponent.getSystemConfigurationDataList();
        
        
        if(systemconfigurationData!=null)
        {
        	for (SystemConfigurationData scd : systemconfigurationData) {
        		 // Uses isNotBlank, so a value of only spaces is skipped here, whereas the
        		 // single-setting task checks such a value. For example an Integer entry with
        		 // value "7" is checked and passes, one with "x7" is checked and fails, and one
        		 // with "  " is not checked.
        		 if(StringUtils.equalsIgnoreCase(scd.getDataType().toString(), "Integer") && StringUtils.isNotBlank(scd.getValue())){
        			 // The first entry that fails stops validation; later entries are not checked.
        			 super.assertValueType(scd.getValue(), "java.lang.Integer");
        		 }
        	}
           
        
        }
    }

    /**
     * @see com.eldanex.server.common.task.TeamsTask#executeTask(com.eldanex.server.common.task.TaskRequest,
     *      com.eldanex.security.SecuritySession)
     */
    @Override
    protected TaskResult<TeamsNumberIdentifier> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        if (log.isDebugEnabled())
            log.debug(">>>AddorUpdateSystemSettingsComponentTask");
        
        TaskResult<TeamsNumberIdentifier> taskResult = new TaskResult<TeamsNumberIdentifier>();
        // This placeholder identifier is replaced on the next line by whatever the storage manager
        // returns.
        TeamsNumberIdentifier id = new TeamsNumberIdentifier();
        id = SystemStorageManager.getInstance().addorUpdateSystemSettingComponent(this.systemSettingComponent, request.getStorageContext());
        
        taskResult.setResultObject(id);
        
        //Clear cache on the all servers in cluster
        if (log.isDebugEnabled())
            log.debug("Clearing cache...");
        
        // Runs only after storage succeeded, so a failed store leaves the PREFERENCES cache
        // untouched.
        CacheManagerBroadcastHelper cachemanagerbroadcasthelper = new CacheManagerBroadcastHelper(CacheConstants.CACHE_TOPIC_SERVER, new String[]
        { "PREFERENCES" });
        cachemanagerbroadcasthelper.clearRemoteCacheCategories();
        
        if (log.isDebugEnabled())
            log.debug("<<<AddorUpdateSystemSettingsComponentTask");
        
        return taskResult;
    }
}
