package com.eldanex.server.metadata.admin.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.metadata.admin.LookupDomain;
import com.eldanex.metadata.admin.MetadataConfiguration;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveMetadataConfigurationTask extends TeamsTask<MetadataConfiguration>
{
    private static final Log log = LogFactory.getLog(RetrieveMetadataConfigurationTask.class);
    
    private boolean _forceLoadFromDB = false;
    private boolean _loadDomainValues = true;

    /**
     * Constructor
     * 
     * @param forceLoadFromDB
     *            - if set to true, will force a load from the database
     *            regardless of whether a WIP file exists
     */
    public RetrieveMetadataConfigurationTask(boolean forceLoadFromDB)
    {
        _forceLoadFromDB = forceLoadFromDB;
    }
    
    /**
     * Constructor
     * 
     * @param forceLoadFromDB
     *            - if set to true, will force a load from the database
     *            regardless of whether a WIP file exists
     * @param loadDomainValues
     *            - if set to true a all lookup values will be loaded, if set to false only domains
     *            will be loaded
     */
    public RetrieveMetadataConfigurationTask(boolean forceLoadFromDB, boolean loadDomainValues)
    {
        _forceLoadFromDB = forceLoadFromDB;
        _loadDomainValues = loadDomainValues;
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest taskRequest, SecuritySession securitySession)
            throws BaseTeamsException
    {
    }

    @Override
    protected TaskResult<MetadataConfiguration> executeTask(TaskRequest taskRequest, SecuritySession securitySession)
            throws BaseTeamsException
    {
        log.trace(">>executeTask()");

        TaskResult<MetadataConfiguration> result = null;
        boolean loadedWip = false;

        // The work-in-progress file is tried first unless the caller forces a database read.
        if (!_forceLoadFromDB)
        {
            RetrieveMetadataConfigurationWorkInProgressTask wipTask = new RetrieveMetadataConfigurationWorkInProgressTask();
            TaskResult<MetadataConfiguration> wipTaskResult = wipTask.execute(taskRequest, securitySession);

            // A null result means there was no file or it could not be read, so control falls
            // through to the database load.
            if (wipTaskResult.getResultObject() != null)
            {
                MetadataConfiguration mc = wipTaskResult.getResultObject();
                // Marks the configuration so callers can tell unsaved edits apart from the stored
                // configuration.
                mc.setFromWorkInProgress(true);
                result = wipTaskResult;
                loadedWip = true;
                
                // If caller requests only domains but no domain values, then null out the lookup values
                if (!_loadDomainValues)
                {
                    for (LookupDomain domain : mc.getLookupDomains())
                    {
                        domain.setDomainValues(null);
                    }
                }
            }
        }
        
        log.debug("RetrieveMetadataConfigurationTask..._forceLoadFromDB " + _forceLoadFromDB
                + " loadedWip " + loadedWip + " _loadDomainValues " + _loadDomainValues);

        // The database path also serves as the fallback whenever the work-in-progress file was
        // missing or unreadable.
        if (!loadedWip)
        {
            RetrieveMetadataConfigurationFromDBTask dbTask = new RetrieveMetadataConfigurationFromDBTask(_loadDomainValues);
            result = dbTask.execute(taskRequest, securitySession);
        }

        log.trace("<<executeTask()");
        return result;
    }
}
