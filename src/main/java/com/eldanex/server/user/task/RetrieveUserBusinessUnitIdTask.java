/*
 * Resolves one user's business unit id as a TeamsIdentifier. validateRequestAndParameters rejects
 * a null user id, and executeTask loads the user through UserStorageManager, reads the
 * participant's business unit string, and wraps it. A user that cannot be loaded raises
 * BaseTeamsException, while a user with no business unit produces a result whose object is null.
 */
package com.eldanex.server.user.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.user.entity.UserStorageManager;
import com.eldanex.user.TeamsUser;
import com.eldanex.user.UserIdentifier;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * RetrieveUserBusinessUnitIdTask class is used for retrieving a BusinessUnitId from associated user
 * 
 * 
 */
public class RetrieveUserBusinessUnitIdTask extends
        TeamsTask<TeamsIdentifier>
{
    
	private static final Log log = LogFactory.getLog(RetrieveUserBusinessUnitIdTask.class);
    
    /**
     * The only input, set once by the constructor and read by both overridden methods.
     */
    private UserIdentifier _userId;
    
    /**
     * Constructor
     * 
     * @param userId
     */
    public RetrieveUserBusinessUnitIdTask(UserIdentifier userId)
    {
    	_userId = userId;
    }    
    
    /**
     * executeTask executes the Task
     * 
     */
    @Override
    protected TaskResult<TeamsIdentifier> executeTask(TaskRequest request,
            SecuritySession session) throws BaseTeamsException
    {
    	log.debug(">>RetrieveUserBusinessUnitIdTask");
    	
        TaskResult<TeamsIdentifier> taskResult = new TaskResult<TeamsIdentifier>();
        TeamsIdentifier businessUnitId = null;
        // retrieveTeamsUsers takes an array of ids, so the single id is wrapped in a one-element
        // array.
        UserIdentifier [] users = new UserIdentifier[1];
        users[0] = _userId;
        
        TeamsUser[] teamsUsers = UserStorageManager.getInstance().retrieveTeamsUsers(users, request.getStorageContext(), session);
        
        if (teamsUsers != null && teamsUsers.length != 0){
        	// Only the first returned user is read, which matches the single id that was
        	// requested.
        	String businessUnit = teamsUsers[0].getParticipant().getBusinessUnitId();
        	
        	// A null business unit is not an error; the result object stays null rather than
        	// holding an identifier built from null.
        	if(businessUnit != null)
        		businessUnitId = new TeamsIdentifier(businessUnit);
        	
        	taskResult.setResultObject(businessUnitId);
        }else{
        	// A null or empty lookup result is reported as a failure to retrieve the user, not as
        	// a missing business unit.
        	throw new BaseTeamsException("message.error.user.unable-to-retrieve-user", "Unable to retrieve User");
        }
        
        log.debug("<<RetrieveUserBusinessUnitIdTask");
        return taskResult;
    }

	/* (non-Javadoc)
	 * @see com.eldanex.server.common.task.TeamsTask#validateRequestAndParameters(com.eldanex.server.common.task.TaskRequest, com.eldanex.security.SecuritySession)
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException 
	{
		// The assertion is expected to raise an error for a null id, which stops a null user id
		// from being sent to storage.
		super.assertParameterNotNull("userId", _userId);
	}
}
