package com.eldanex.server.search.intervalprofile.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.search.intervalprofile.IntervalFacetProfile;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.search.intervalprofile.entity.IntervalFacetProfileStorageManager;
import com.eldanex.server.storage.StorageContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Get an interval facet profile for a specific id.
 */
public final class RetrieveIntervalFacetProfileByIdTask extends TeamsTask<IntervalFacetProfile> {

    /**
     * Log init.
     */
    private static final Log log = LogFactory.getLog(RetrieveIntervalFacetProfileByIdTask.class); 

    /**
     * Checked for null before execution, along with the session.
     */
    private TeamsIdentifier profileId;

    /**
     * Class constructor. Execute task using props.
     *
     * @param profileId Interval facet profile id for the interval facet profile to be retrieved.
     */
    public RetrieveIntervalFacetProfileByIdTask(TeamsIdentifier profileId) {
        super();
        setIntervalProfileId(profileId);

    } // public RetrieveIntervalFacetProfileByIdTask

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
            throw new IllegalArgumentException("Cannot retrieve Interval Facet Profile with a null profileId.");
        }
        // The session is required because the retrieval runs on its behalf.
        if (session == null) {
            throw new IllegalArgumentException("Cannot retrieve Interval Facet Profile with a null SecuritySession.");
        }

    } // validateRequestAndParameters

    /**
     * Get an interval facet profile using the interval facet profile id.
     *
     * @param request Task request object.
     *
     * @return For success, returns a TaskResult with the interval facet profile details object in
     * the result details. For failure, throws an exception.
     *
     * @throws BaseTeamsException Thrown if there is a problem retrieving the interval facet profile.
     */
    @Override
    protected TaskResult<IntervalFacetProfile> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        log.trace(">>executeTask()");
        
        // Get a storage manager instance.
        // The storage manager interfaces with the database and knows all about our persistence classes.
        IntervalFacetProfileStorageManager storageManager = IntervalFacetProfileStorageManager.getInstance();
        StorageContext context = request.getStorageContext();

        // Run the storage manager method to retrieve the interval facet profile.
        IntervalFacetProfile intervalProfile =  
            storageManager.retrieveIntervalFacetProfileById(profileId, true, context, session);

        // Create task result object.
        TaskResult<IntervalFacetProfile> taskResult = new TaskResult<IntervalFacetProfile>();
        // The result is set directly on the TaskResult, unlike the create task, and may be null if
        // storage finds nothing.
        taskResult.setResultObject(intervalProfile);
        log.trace("<<executeTask()");
        return taskResult;

    } // executeTask

    // Properties.

    public void setIntervalProfileId(TeamsIdentifier profileId) { this.profileId = profileId; }

} // public final class RetrieveIntervalFacetProfileByIdTask
