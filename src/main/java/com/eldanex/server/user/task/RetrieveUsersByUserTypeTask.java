/*
 * Lists the users that belong to one user type. The type is loaded by id to learn its name: users
 * of the type named like UserCriteria.UserTypeEnum.INTERNAL are returned only to system
 * administrators, and users of any other type are returned to every caller. Each stored entity is
 * unwrapped to its TeamsUser, and the list goes into a TaskResult with result code 0.
 */
package com.eldanex.server.user.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.UserCriteria;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.user.entity.TeamsUserEntity;
import com.eldanex.server.user.entity.UserStorageManager;
import com.eldanex.server.usertype.entity.UserTypeStorageManager;
import com.eldanex.user.TeamsUser;
import com.eldanex.usertype.UserType;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveUsersByUserTypeTask extends TeamsTask<List<TeamsUser>>
{
	
	private static final Log log = LogFactory.getLog(RetrieveUsersByUserTypeTask.class);
	
	/**
	 * Id of the user type to list, required to be non-null by validateRequestAndParameters.
	 */
	private Long userTypeId;
    
    /**
     * Create Task
     * 
     * @param userTypeId
     */
    public RetrieveUsersByUserTypeTask(Long userTypeId)
    {
		this.userTypeId = userTypeId;
    }    
    
    /**
     * Assert that UserType Id is not null
     * 
     */
    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
            throws BaseTeamsException
    {
        super.assertParameterNotNull("User Type Id", userTypeId);
    }
	
	@Override
	protected TaskResult executeTask(TaskRequest request, SecuritySession session)
			throws BaseTeamsException
	{
		log.debug(">>RetrieveUsersByUserTypeTask");
		List<TeamsUser> results = new ArrayList<TeamsUser>();
		List<TeamsUserEntity> resultsEntity = new ArrayList<TeamsUserEntity>();
		// The type is loaded only for its name, which decides whether the administrator check
		// below applies.
		UserType userType = UserTypeStorageManager.getInstance().retrieveUserTypeById(this.userTypeId, request.getStorageContext());
		// The stored name must match the enum constant's name exactly, since equals is
		// case-sensitive; a type named "internal" would skip the administrator check.
		if(userType.getName().equals(UserCriteria.UserTypeEnum.INTERNAL.name())){
			if(session.isSystemAdministrator()){
				resultsEntity = UserStorageManager.getInstance()
						.retrieveUsersByUserType(this.userTypeId, request.getStorageContext());
			}else{
				// A non-administrator is not refused with an exception; resultsEntity stays the
				// empty list created above, so the caller gets an empty result.
				log.info("Only System Administrator can fetch the users of user type id : "+this.userTypeId);
			}
		}
		else {
			resultsEntity = UserStorageManager.getInstance()
					.retrieveUsersByUserType(this.userTypeId, request.getStorageContext());
		}
		
		// Converts storage entities into TeamsUser objects, keeping the order returned by storage.
		for (TeamsUserEntity ute : resultsEntity)
		{
			results.add(ute.getTeamsUser());
		}
        TaskResult<List<TeamsUser>> taskResult = new TaskResult<List<TeamsUser>>();
        taskResult.setResultObject(results);
        // Result code 0 is set on every path that reaches here, including the empty list returned
        // to non-administrators asking for internal users.
        taskResult.getResultDetails().setResultCode(0);
        log.debug("<<RetrieveUsersByUserTypeTask");
        return taskResult;
	}
}
