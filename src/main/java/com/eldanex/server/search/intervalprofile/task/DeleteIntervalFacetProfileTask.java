package com.eldanex.server.search.intervalprofile.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.search.intervalprofile.entity.IntervalFacetProfileStorageManager;
import com.eldanex.server.storage.StorageContext;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Task to delete an interval facet profile that is locked by the current user.
 */
public final class DeleteIntervalFacetProfileTask extends TeamsTask {

    /**
     * Log init.
     */
    private static final Log log = LogFactory.getLog(DeleteIntervalFacetProfileTask.class); 

    /**
     * Checked for null only; existence of the profile is left to the lock lookup.
     */
    private TeamsIdentifier _profileId;

    /**
     * Class constructor. Execute task using props.
     * @param profileId An identifier to get the interval facet profile object.
     */
    public DeleteIntervalFacetProfileTask(TeamsIdentifier profileId) {
        super();
        setProfileId(profileId);

    } // public DeleteIntervalFacetProfileTask

    /**
     * Validate the task request.
     *
     * @param request Task request object.
     *
     * @throws BaseTeamsException Thrown if there is an input validation error.
     */
    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        if (_profileId == null) {
            throw new IllegalArgumentException("Cannot delete Interval Facet Profile with null profileId");
        }

    } // validateRequestAndParameters

    /**
     * Delete an interval facet profile.
     *
     * @param request Task request object.
     *
     * @return For success, returns a TaskResult with empty details. For failure, 
     * throws an exception.
     *
     * @throws BaseTeamsException Thrown if the profile is not locked or is locked
     * by a different user.
     */
    @Override
    protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        log.trace(">>executeTask()");

        // Get a storage manager instance.
        // The storage manager interfaces with the database and knows all about our persistence classes.
        IntervalFacetProfileStorageManager storageManager = IntervalFacetProfileStorageManager.getInstance();

        //Get StorageContext from the request
        StorageContext context = request.getStorageContext();
        
        // Create task result object.
        TaskResult taskResult = new TaskResult();

        // Check who has the lock; only the current user's lock allows deletion, else return the error.
        String currentUserId = session.getUserId().asString();
        // A null lock user means no one holds the lock, and deletion is refused in that case too.
        String lockUserId = storageManager.getIntervalFacetProfileLockUserId(_profileId, context); 
        if (lockUserId == null) {
            throw new BaseTeamsException("message.error.intervalprofile.is.not.locked","The Interval Facet Profile is not locked.");
        } else if (!lockUserId.equals(currentUserId)) {
            // Extra context for the error: the profile id and the user who asked, not the lock
            // holder.
            Map data = new HashMap();
            data.put("Interval Facet Profile Id", _profileId);
            data.put("Current User Id", currentUserId);
            throw new BaseTeamsException("message.error.intervalprofile.is.locked.by.another.user","The Interval Facet Profile is locked by a different user.", data);
        } else {

            // Run the storage manager method to delete the interval facet profile.
            storageManager.deleteIntervalFacetProfile(_profileId, context, session);

        } // if

        // Return the result.
        return taskResult;

    } // executeTask

    // Properties.

    public void setProfileId(TeamsIdentifier profileId) { _profileId = profileId; }

} // public final class DeleteIntervalFacetProfileTask
