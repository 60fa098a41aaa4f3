package com.eldanex.server.search.intervalprofile.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.search.intervalprofile.entity.IntervalFacetProfileStorageManager;
import com.eldanex.server.storage.StorageContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Task to lock an interval facet profile.
 */
public final class LockIntervalFacetProfileTask extends TeamsTask{

    /**
     * Log init.
     */
    private static final Log log = LogFactory.getLog(LockIntervalFacetProfileTask.class); 

    /**
     * Checked for null only; the storage manager decides if the profile can be locked.
     */
    private TeamsIdentifier profileId;

    /**
     * Class constructor. Execute task using props.
     * @param profileId An identifier to get the interval facet profile object.
     */
    public LockIntervalFacetProfileTask(TeamsIdentifier profileId) {
        super();
        setIntervalProfileId(profileId);

    } // public LockIntervalFacetProfileTask

    /**
     * Validate the task request.
     *
     * @param request Task request object.
     *
     * @throws BaseTeamsException Thrown if there is an input validation error.
     */
    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        if (profileId == null) {
            throw new IllegalArgumentException("Cannot lock with null profileId");
        }

    } // validateRequestAndParameters

    /**
     * Lock an interval facet profile object.
     *
     * @param request Task request object.
     *
     * @return For success, returns a TaskResult with empty details. For failure, 
     * throws an exception.
     *
     * @throws BaseTeamsException Thrown if there is a problem locking.
     */
    @Override
    protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException  {
        log.trace(">>executeTask()");

        // Get a storage manager instance.
        // The storage manager interfaces with the database and knows all about our persistence classes.
        IntervalFacetProfileStorageManager storageManager = IntervalFacetProfileStorageManager.getInstance();
        
        //Get StorageContext from the request
        StorageContext context = request.getStorageContext();
        
        // Create task result object.
        TaskResult taskResult = new TaskResult();

        // Run the storage manager method to lock the interval facet profile.
        storageManager.lockIntervalFacetProfile(profileId, context, session);

        // Return the result.
        return taskResult;

    } // executeTask

    // Properties.

    public void setIntervalProfileId(TeamsIdentifier profileId) { this.profileId = profileId; }

} // public final class LockIntervalFacetProfileTask
