/*
 * Updates an existing user's login name, first and last names, password field and role. It loads
 * the user by id with RetrieveUsersTask and overwrites those fields on the loaded object. It then
 * asks two tasks whether the user is a candidate administrator for security policies and for user
 * groups. The user and both flags go to OtdsAdminUtil.updateUser with no group list. After the
 * update it logs a user event and returns the updated user.
 */
package com.eldanex.server.user.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.role.RoleIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.UserCriteria;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.user.TeamsUser;
import com.eldanex.user.UserIdentifier;
import com.weldero.mediamanager.otds.admin.OtdsAdminUtil;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UpdateBasicUserTask extends UserTask 
{
    private static final Log log = LogFactory.getLog(UpdateBasicUserTask.class);

    /**
     * All six fields are required; executeTask rejects a null in any of them before any lookup is
     * run.
     */
    UserIdentifier m_userId; 
    String m_loginName;
    String m_password;
    String m_firstName;
    String m_lastName;
    RoleIdentifier m_roleId;
    
    public UpdateBasicUserTask(UserIdentifier userId, String loginName, String password, String firstName, String lastName, RoleIdentifier roleId)
    {
    	m_userId = userId;
        m_loginName = loginName;
        m_password = password;
        m_firstName = firstName;
        m_lastName = lastName;
        m_roleId = roleId;
    }
    
    @Override
    protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException 
    {
    	log.debug(">>>UpdateBasicUserTask");

        assertParameterNotNull("User Id", m_userId);
        assertParameterNotNull("Login Name", m_loginName);
        assertParameterNotNull("First Name", m_firstName);
        assertParameterNotNull("Last Name", m_lastName);
        assertParameterNotNull("Password", m_password);
        assertParameterNotNull("Role Id", m_roleId);
        
        TeamsTask task = null;          // Task to run
        TaskResult taskResult = null;   // Result from tasks
        List users;                     // Users Retrieved from RetrieveUserTask
        UserCriteria criteria;          // Search Criteria
        TeamsUser user;                 // Retrieved user to be updated
        
        // Set up and run Task to Retrieve User to be updated
        criteria = new UserCriteria();
        criteria.setUserId(m_userId);
        task = new RetrieveUsersTask(criteria);
        taskResult = task.execute(request, session);
        // The criteria select by a single id, and only the first user in the returned list is
        // used.
        users = (List)taskResult.getResultObject();

        assertParameterNotNull("User not available", users);   
        user = (TeamsUser)users.get(0);
        // The display name is built as last name, comma, first name. For example, Smith and Jan
        // give "Smith, Jan".
        user.setName(m_lastName + ", " + m_firstName);
        user.setLoginName(m_loginName);
        
        user.setLastName(m_lastName);
        user.setsUserId(m_password);
        user.setFirstName(m_firstName);

        // Set the users new Role
        user.setGroupId(m_roleId.getTeamsNumberId());

    	
        //   Run task to Determine if user is a Security Policy candidate administrator    
        task = new RetrieveIsSecurityPolicyCandidateAdministratorTask(m_userId);
        taskResult = task.execute(request, session);
        // Both candidate flags are read before the update because updateUser takes them as
        // arguments. A null result object would fail when it is unboxed.
        boolean secPolCand = ((Boolean)taskResult.getResultObject()).booleanValue();
    	
        //   Run task to Determine if user is a User Group candidate administrator
        task = new RetrieveIsUserGroupCandidateAdministratorTask(m_userId);
        taskResult = task.execute(request, session);
        boolean userGrpCand = ((Boolean)taskResult.getResultObject()).booleanValue();

		// A failure inside updateUser is wrapped with the login name so the caller sees which user
		// failed. In that case no event is logged.
		OtdsAdminUtil otdsAdminUtil = new OtdsAdminUtil();
		try
		{
			//Update user
			otdsAdminUtil.updateUser(user, null, userGrpCand, secPolCand);
		}
		catch(Exception e)
		{
			throw new BaseTeamsException("User Update failed", "Unable to Update user: " + user.getLoginName(), e);
		}
        
		// A new result replaces the candidate-task result held in taskResult. Its code is set to 0
		// before the success check, and it carries the updated user back to the caller.
		taskResult = new TaskResult();
		taskResult.setResultObject(user);
		taskResult.getResultDetails().setResultCode(0);

		if( taskResult.isResultSuccessful() ){
			// The event id and type number are fixed values, passed along with the new login name
			// and the user's email address.
			super.logUserEvent( request, session, 
			   new TeamsIdentifier( String.valueOf(80009) ),
				8, m_loginName, user.getEmailAddress() );
		}

		log.debug("<<<UpdateBasicUserTask");
		return taskResult;
    }
}
