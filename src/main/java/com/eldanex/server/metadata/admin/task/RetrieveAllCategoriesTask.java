package com.eldanex.server.metadata.admin.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.metadata.MetadataCategory;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Executes a task to retrieve the metadata categories from the DB or the staging file.
 *
 */
public class RetrieveAllCategoriesTask extends TeamsTask<MetadataCategory[]>
{
	/** The logger for this class */
    private static final Log log = LogFactory.getLog(RetrieveAllCategoriesTask.class);

    /** When set to TRUE we never check for the work-in-progress staging file */
    private boolean _forceLoadFromDB = false;

    /** Creates a new instance of RetrieveAllCategoriesTask */
    public RetrieveAllCategoriesTask(boolean forceLoadFromDB)
    {
        _forceLoadFromDB = forceLoadFromDB;
    }
    
    /**
     * @see com.eldanex.server.common.task.TeamsTask#executeTask(com.eldanex.server.common.task.TaskRequest, com.eldanex.security.SecuritySession)
     */
    protected TaskResult<MetadataCategory[]> executeTask(TaskRequest request, SecuritySession session)
        throws BaseTeamsException
    {
    	// The staging file is tried first unless a database load was forced; the database is used
    	// only when the staging task returns null.
    	log.trace(">>executeTask()");

        TaskResult<MetadataCategory[]> result = null;
        boolean loadedWip = false;

        // try to load from WIP
        if (!_forceLoadFromDB)
        {
            RetrieveAllCategoriesWIPTask wipTask = 
                new RetrieveAllCategoriesWIPTask();

            // Exceptions from the staging task are not caught here and end the task without trying
            // the database.
            TaskResult<MetadataCategory[]> wipTaskResult = wipTask.execute(request, session);

            if (wipTaskResult != null)
            {
                // A non-null staging result is used even if its category array is null, and the
                // database is skipped.
                result = wipTaskResult;
                loadedWip = true;
            }
        }

        log.debug("RetrieveAllCategoriesTask..._forceLoadFromDB " + _forceLoadFromDB + " loadedWip " + loadedWip);

        // if we couldn't load from WIP try to load from DB
        if (!loadedWip)
        {
            RetrieveAllCategoriesFromDBTask dbTask = 
                new RetrieveAllCategoriesFromDBTask();

            // The database task returns categories without their fields.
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
