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

/**
 * Update the basic details of an existing user. The user must 
 * exist in the Eldanex system prior to execution of this task
 * 
 * 
 */
public class UpdateBasicUserTask extends UserTask
{
	//---------------------------------------------------------------------------
	//	Static Members
	//---------------------------------------------------------------------------
	private static final Log log = LogFactory.getLog(UpdateBasicUserTask.class);
	
	/**
	 * These fields are package-private and written only by the constructor; executeTask reads them
	 * and does not change them.
	 */
	UserIdentifier m_userId;
	String m_loginName;
	String m_password;
	String m_firstName;
	String m_lastName;
	RoleIdentifier m_roleId;
	
	/**
	 * Constructs the task for execution with the information passed in.
	 * 
	 * @param userId Identifier of the user to update
	 * @param loginName The new login name
	 * @param password The new password
	 * @param firstName The new first name
	 * @param lastName The new last name
	 * @param roleId The new role
	 */
	public UpdateBasicUserTask( 
			UserIdentifier userId, 
			String loginName, 
			String password, 
			String firstName,
			String lastName,
			RoleIdentifier roleId ) 
	{
		m_userId	= userId;
		m_loginName	= loginName;
		m_password	= password;
		m_firstName	= firstName;
		m_lastName	= lastName;
		m_roleId	= roleId;
	}

	@Override
	protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		log.debug(">>>UpdateBasicUserTask");

		// All six inputs are required, so a partial update such as a changed first name alone is
		// rejected before anything is read or written.
		assertParameterNotNull("User Id",			m_userId);
		assertParameterNotNull("Login Name",		m_loginName);
		assertParameterNotNull("First Name",		m_firstName);
		assertParameterNotNull("Last Name",			m_lastName);
		assertParameterNotNull("Password",			m_password);
		assertParameterNotNull("Role Id",			m_roleId);
		
		//---------------------------------------------------------------------
		//	Use the existing TeamsUser entity ojbect.  This maintains all existing
		//  values that shouldn't be updated.
		//---------------------------------------------------------------------
		UserIdentifier[] userIds = new UserIdentifier[1];
		userIds[0] = m_userId;
		
		TeamsTask task = null;
		TaskResult taskResult = null;
		
		// The current user is loaded first so that the update starts from the stored entity, and
		// fields this task does not set keep their values when the whole entity is sent to OTDS.
		UserCriteria criteria = new UserCriteria();
		criteria.setUserId(m_userId);
		task = new RetrieveUsersTask(criteria);
		taskResult = task.execute(request, session);
		
		@SuppressWarnings("unchecked")
	    List<TeamsUser> users = (List<TeamsUser>)taskResult.getResultObject();
		assertParameterNotNull("User not available", users);
		
		// Only the first entry is used. The null check above does not cover an empty list, and
		// get(0) on one throws IndexOutOfBoundsException.
		TeamsUser user = users.get(0);
		// The display name is built as "last, first", so "Smith" and "Ann" give "Smith, Ann"; it
		// is rebuilt on every update from the two name inputs.
		user.setName		(m_lastName+", "+m_firstName);
		user.setLoginName	(m_loginName);
		user.setLastName	(m_lastName);
		// The new password is passed to the entity through setsUserId before the update is sent.
		user.setsUserId		(m_password);
		user.setFirstName	(m_firstName);
		user.setGroupId		(m_roleId.getTeamsNumberId());
		
		// Both administrator-candidate flags are read from the stored state of the user, because
		// the OTDS update below takes them as arguments.
		task = new RetrieveIsSecurityPolicyCandidateAdministratorTask(m_userId);
		taskResult = task.execute(request, session);
		final boolean secPolCand = (Boolean) taskResult.getResultObject();
		
		task = new RetrieveIsUserGroupCandidateAdministratorTask(m_userId);
		taskResult = task.execute(request, session);
		final boolean userGrpCand = (Boolean) taskResult.getResultObject();

		final OtdsAdminUtil otdsAdminUtil = new OtdsAdminUtil();

		try {
			// A null group list is passed, so this update leaves group membership out; any failure
			// is rethrown as a BaseTeamsException that names the login.
			otdsAdminUtil.updateUser(user, null, userGrpCand, secPolCand);
		} catch ( Exception e ) {
			throw new BaseTeamsException( "User Update failed", "Unable to Update user: " + user.getLoginName(), e );
		}
		
		taskResult = new TaskResult<TeamsUser>();
		taskResult.setResultObject(user);
		// The result code is set to 0 by hand, so the success check below passes whenever
		// updateUser did not throw.
		taskResult.getResultDetails().setResultCode(0);
		
		// audit the update of the user
		if ( taskResult.isResultSuccessful() )	
		{
			// The audit entry records the new login name, but takes the e-mail address and id from
			// the stored entity.
			super.logUserEvent(
					request,
					session,
					new TeamsIdentifier(String.valueOf(80009)),
					8,
					m_loginName,
					user.getEmailAddress(),
					user.getUserId());
		}

		log.debug("<<<UpdateBasicUserTask");
		
		return taskResult;
	}
}
