package com.eldanex.server.metadata.admin.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.metadata.CascadingGroup;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Executes a task to retrieve the cascading groups from the DB or the staging file.
 *
 */
public class RetrieveAllCascadingGroupsTask extends TeamsTask<CascadingGroup[]>
{
	/** The logger for this class */
    private static final Log log = LogFactory.getLog(RetrieveAllCascadingGroupsTask.class);

    /** When set to TRUE we never check for the work-in-progress staging file */
    private boolean _forceLoadFromDB = false;

    /** Creates a new instance of RetrieveAllCascadingGroupsTask */
    public RetrieveAllCascadingGroupsTask(boolean forceLoadFromDB)
    {
        _forceLoadFromDB = forceLoadFromDB;
    }
    
    /**
     * @see com.eldanex.server.common.task.TeamsTask#executeTask(com.eldanex.server.common.task.TaskRequest, com.eldanex.security.SecuritySession)
     */
    protected TaskResult<CascadingGroup[]> executeTask(TaskRequest request, SecuritySession session)
        throws BaseTeamsException
    {
    	// Reads the work-in-progress staging file first unless forced to the database, then falls
    	// back to the database when the staging read yields no result.
    	log.trace(">>executeTask()");
    	
    	TaskResult<CascadingGroup[]> result = null;
    	boolean loadedWip = false;
        
    	// try to load from WIP
        if (!_forceLoadFromDB)
        {
           RetrieveAllCascadingGroupsWIPTask wipTask = 
        	   new RetrieveAllCascadingGroupsWIPTask();
            
            // A null result from the staging task means no usable staging file; an exception
            // thrown by it is not caught here and ends this task.
            TaskResult<CascadingGroup[]> wipTaskResult = wipTask.execute(request, session);
            
            if (wipTaskResult != null)
            {
                // A non-null result is returned as is, even if its cascading group array is null
                // or empty; the database is then not consulted.
                result = wipTaskResult;
                loadedWip = true;
            }
        }
        
        log.debug("RetrieveAllCascadingGroupsTask..._forceLoadFromDB " + _forceLoadFromDB + " loadedWip " + loadedWip);
        
        // if we couldn't load from WIP try to load from DB
        if (!loadedWip)
        {
            RetrieveAllCascadingGroupsFromDBTask dbTask = 
                new RetrieveAllCascadingGroupsFromDBTask();
            
            // Runs when forced or when the staging file gave nothing, so the database is the only
            // source on this path.
            result = dbTask.execute(request, session);
        }
        
        log.trace("<<executeTask()");
        return result;
    }

	/**
	 * No request checks are made; both sources read everything, so no parameters are needed.
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException
	{
		// Empty
	}
}
