package com.eldanex.server.metadata.admin.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.metadata.admin.LookupDomain;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Executes a task to retrieve the lookup domains from the DB or the staging file.
 *
 */
public class RetrieveAllDomainsTask extends TeamsTask<LookupDomain[]>
{
	/** The logger for this class */
    private static final Log log = LogFactory.getLog(RetrieveAllDomainsTask.class);

    /** When set to TRUE we never check for the work-in-progress staging file */
    private boolean _forceLoadFromDB = false;

    /** Indicates whether domain values are to be loaded or not */
	private boolean _loadDomainValues = false;
    
    /** Creates a new instance of RetrieveAllDomainsTask */
    public RetrieveAllDomainsTask(boolean forceLoadFromDB, boolean loadDomainValues)
    {
        _forceLoadFromDB = forceLoadFromDB;
        // Domain values are honored only on the database path; the staging path ignores this flag.
        this._loadDomainValues = loadDomainValues;
    }
	 
    /** Creates a new instance of RetrieveAllDomainsTask without loading domain values */
    public RetrieveAllDomainsTask(boolean forceLoadFromDB)
    {
        // Leaves domain values off, since the field defaults to false.
        _forceLoadFromDB = forceLoadFromDB;
    }

    /**
     * @see com.eldanex.server.common.task.TeamsTask#executeTask(com.eldanex.server.common.task.TaskRequest, com.eldanex.security.SecuritySession)
     */
    protected TaskResult<LookupDomain[]> executeTask(TaskRequest request, SecuritySession session)
        throws BaseTeamsException
    {
    	// Tries the staging file unless forced, then the database if the staging task returned
    	// null.
    	log.trace(">>executeTask()");

        TaskResult<LookupDomain[]> result = null;
        boolean loadedWip = false;
        
        // try to load from WIP
        if (!_forceLoadFromDB)
        {
            // The staging task is built without the domain-values flag, so values are never
            // requested from it.
            RetrieveAllDomainsWIPTask wipTask = 
                new RetrieveAllDomainsWIPTask();
            
            TaskResult<LookupDomain[]> wipTaskResult = wipTask.execute(request, session);
            
            if (wipTaskResult != null)
            {
                result = wipTaskResult;
                // A non-null staging result is kept even if its domain array is null, and the
                // database is not queried.
                loadedWip = true;
            }
        }

        log.debug("RetrieveAllDomainsTask..._forceLoadFromDB " + _forceLoadFromDB + " loadedWip " + loadedWip + " _loadDomainValues " + _loadDomainValues);

        // if we couldn't load from WIP try to load from DB
        if (!loadedWip)
        {
            RetrieveAllDomainsFromDBTask dbTask = 
                new RetrieveAllDomainsFromDBTask(_loadDomainValues);
            
            result = dbTask.execute(request, session);
        }

        log.trace("<<executeTask()");
        
        return result;
    }    

	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException
	{
		// Empty
	}

}
