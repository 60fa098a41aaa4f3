package com.eldanex.server.search.intervalprofile.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.search.intervalprofile.IntervalFacetProfile;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.search.intervalprofile.entity.IntervalFacetProfileStorageManager;
import com.eldanex.server.storage.StorageContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
* This task creates a new Interval Facet Profile in the database.
*/
public final class CreateIntervalFacetProfileTask extends IntervalFacetProfileTask {

    /**
     * Log init.
     */
    private static final Log log = LogFactory.getLog(CreateIntervalFacetProfileTask.class); 

    /**
     * Set once by the constructor; validation trims the id and name of this same object in place.
     */
    private IntervalFacetProfile _intervalProfile;

    /**
     * Class constructor. Execute task using input DTO.
     * @param intervalProfile A DTO containing the interval facet profile contents.
     */
    public CreateIntervalFacetProfileTask(IntervalFacetProfile intervalProfile) {
        super();
        setIntervalProfile(intervalProfile);

    } // public CreateIntervalFacetProfileTask

    /**
    * Validate that required fields are there before inserting into the db.
    * The id and name are trimmed in place.
    *
    * @param request Task request object.
    *
    * @throws BaseTeamsException Declared for callers; missing or empty fields raise IllegalArgumentException.
    */
    private void validateRequiredFields(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        if (_intervalProfile == null) {
            throw new IllegalArgumentException("Cannot save a null Interval Facet Profile.");
        }
        if (_intervalProfile.getId() == null) {
            throw new IllegalArgumentException("Interval facet profile has no id");
        }
        // The id is rebuilt from its trimmed string, so " abc " is stored as "abc" and an
        // all-blank id becomes empty and fails just below.
        _intervalProfile.setId(new TeamsIdentifier(_intervalProfile.getId().asString().trim()));
        if (_intervalProfile.getId().asString().length() == 0) {
            throw new IllegalArgumentException("Interval facet profile has empty id");
        }
        if (_intervalProfile.getName() == null) {
            throw new IllegalArgumentException("Interval facet profile has no name");
        }
        // Trimming before the length check means a name of only spaces is rejected as empty, and
        // the stored name never has outer whitespace.
        _intervalProfile.setName(_intervalProfile.getName().trim());
        if (_intervalProfile.getName().length() == 0) {
            throw new IllegalArgumentException("Interval facet profile has empty name");
        }
        // The session is checked last, so a bad id or name is reported before a missing session.
        if (session == null) {
            throw new IllegalArgumentException("Cannot retrieve Interval Facet Profile with a null SecuritySession.");
        }

    } // private void validateRequiredFields

    /**
     * Validate the task request.
     *
     * @param request Task request object.
     *
     * @throws BaseTeamsException Thrown if there is an input validation error.
     */
    @Override
    public void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        // Required fields come first: validateIntervals reads the profile's subclass and lists and
        // would fail on a null profile.
        validateRequiredFields(request, session);
        validateIntervals(_intervalProfile, request, session);

    } // validateRequestAndParameters

    /**
     * Create the interval facet profile in the database.
     *
     * @param request Task request object.
     *
     * @return For success, returns the created IntervalFacetProfile in a
     * TaskResult object. For failure, throws an exception.
     *
     * @throws BaseTeamsException Thrown if the profile name already exists or
     * no profile is returned after creation.
     */
    @Override
    protected TaskResult<IntervalFacetProfile> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        log.trace(">>executeTask()");

        // Get a storage manager instance.
        // The storage manager interfaces with the database and knows all about our persistence classes.
        IntervalFacetProfileStorageManager storageManager = IntervalFacetProfileStorageManager.getInstance();

        // Run the storage manager method to create the new IntervalFacetProfile.
        StorageContext context = request.getStorageContext();
        
        // The name check runs before the insert; a duplicate name stops the task with nothing
        // written.
        boolean nameExists = this.checkIntervalFacetProfileNameExists(_intervalProfile, context, session, storageManager);
        if (nameExists){
        	// The first argument is a message key; the second is the fallback text.
        	throw new BaseTeamsException("message.error.intervalprofile.duplicate.name","Interval Facet Profile name already exists");
        }
        IntervalFacetProfile newProfile = storageManager.createIntervalFacetProfile(_intervalProfile, context, session);
        // A null from the storage manager is treated as a failure rather than handed back as a
        // successful result.
        if (newProfile == null) {
            throw new BaseTeamsException("message.error.intervalprofile.not.found","Null Interval Facet Profile returned after creation");
        }

        // Create task result object, add result to task result object, return task result object.
        TaskResult<IntervalFacetProfile> taskResult = new TaskResult<IntervalFacetProfile>();
        // The result carries the object returned by storage, not the input DTO.
        taskResult.getResultDetails().setResultObject(newProfile);
        log.trace("<<executeTask()");
        return taskResult; 

    } // executeTask

    // Properties.

    public void setIntervalProfile(IntervalFacetProfile intervalProfile) { _intervalProfile = intervalProfile; }

} // public final class CreateIntervalFacetProfileTask
