package com.eldanex.server.user.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.LicenseException;
import com.eldanex.common.utils.LogUtils;
import com.eldanex.license.LicenseInfo;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.license.task.GetLicenseInfoTask;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.eldanex.server.user.preference.task.GetUserPreferenceTemplateByNameTask;
import com.eldanex.user.ParticipantData;
import com.eldanex.user.TeamsUser;
import com.eldanex.user.UserIdentifier;
import com.eldanex.user.preference.UserPreferenceConstants;
import com.eldanex.user.preference.UserPreferenceTemplate;
import com.weldero.mediamanager.otds.admin.OtdsAdminUtil;

import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Update all user details of an existing user in OTDS. The user must exist in the Eldanex system prior to execution
 * of this task.
 * 
 * 
 */
public class UpdateUserInOtdsTask extends UserTask
{
	//---------------------------------------------------------------------------
	//	Static Members
	//---------------------------------------------------------------------------
	private static final Log log = LogFactory.getLog(UpdateUserTask.class);
	
	/**
	 * These fields are package-private. The Boolean constructor arguments are unboxed into the two
	 * flags, so passing null for either throws NullPointerException.
	 */
	TeamsUser m_user = null;
	List m_userGroups = null;
	boolean m_isUserGrpAdmin = false;
	boolean m_isSecPolicyAdmin = false;
	String m_prefTemplate = null;

	/**
	 * Constructures the task to execute with the information passed in.
	 * 
	 * @param user User entity to update
	 * @param userGroups The new list of userGroups for the user.
	 */
	public UpdateUserInOtdsTask( 
			TeamsUser user, 
			List userGroups,
			Boolean isCandidateUserGroupAdministrator,
			Boolean isCandidateSecurityPolicyAdministrator,
			String preferenceTemplate)
	{
		m_user			= user;
		m_userGroups	= userGroups;
		m_isUserGrpAdmin= isCandidateUserGroupAdministrator;
		m_isSecPolicyAdmin= isCandidateSecurityPolicyAdministrator;
		m_prefTemplate	= preferenceTemplate;
	}

	@Override
	protected TaskResult executeTask(
			TaskRequest request, SecuritySession session)
			throws BaseTeamsException
	{
		log.debug(">>>updateOtdsUserTask");
	
		// Names and the participant UOI id must be present, because the display name and the OTDS
		// entry are built from the participant data.
		assertParameterNotNull("Teams User",		m_user);
		assertParameterNotNull("Teams User ID",		m_user.getUserId());
		assertParameterNotNull("Teams User login",	m_user.getLoginName());
	
		assertParameterNotNull("Participant data", m_user.getParticipant());
		assertParameterNotNull("Teams User first name", m_user.getParticipant().getFirstName());
		assertParameterNotNull("Teams User last name", m_user.getParticipant().getLastName());
	
		// Assert the participant object of the TeamsUser
		ParticipantData participantData = m_user.getParticipant();
		assertParameterNotNull("Participant UOI ID", participantData.getUoiId());
		
		//check if user could be enabled after changes have been made
		TeamsUser oldUser = retrieveOldUser(request, session);
		
		if(!m_user.isDisabled())
		{
			//If disabled flag is set, we don't need to check the user license. Thus, evaluating it
			// will be done if disabled is false.
			UserIdentifier[] userList = new UserIdentifier[]{m_user.getUserId()};
			
			// The result of this lookup is not read afterwards; the stored user comes from
			// retrieveOldUser.
			TeamsTask task = new RetrieveTeamsUsersTask(userList);
			TaskResult result = task.execute(request, session);
			
			// An empty incoming domain falls back first to the stored user's domain and then to
			// the OTDS "OTMM_USER_PARTITION" setting. This runs only for enabled users whose
			// stored record exists.
			if(oldUser != null)
			{
				// Default the domain name from the old user or the default OTMM user partition
				String otmmDefaultPartition = SystemSettingTaskHelper.getSystemSetting( "OTDS", "GENERAL", "OTMM_USER_PARTITION" );
				String userDomain = m_user.getDomainName();
				if(userDomain == null || userDomain.length() == 0) {
					userDomain = oldUser.getDomainName() != null ? oldUser.getDomainName() : otmmDefaultPartition;
					m_user.setDomainName(userDomain);
				}
				
				// If the old user was disabled, and there is incoming update canceling the disable
				// then verify the counter for enabled users
				if(oldUser.isDisabled())
				{
					// re-enabling a user so make sure there is an available license
					boolean canEnable = true;
					
					try
					{
						task = new GetLicenseInfoTask();
						result = task.execute(request, session);
						
						LicenseInfo licenseInfo = (LicenseInfo)result.getResultObject();
						int maxUsers = licenseInfo.getMaxUsers();
						
						task = new RetrieveUserTypeToCountMap();
						result = task.execute(request, session);
						
						@SuppressWarnings("unchecked")
					    Map<String, Integer> map = (Map<String, Integer>)result.getResultObject();
						int currentUsers = map.get("StandardEnabled");
						
						// The rule matches the disabled-flag task: a maximum of zero or less is
						// unlimited, otherwise the enabled count must be below the maximum, and a
						// LicenseException refuses the change.
						canEnable = maxUsers <= 0 || maxUsers > currentUsers;
					}
					catch(LicenseException le)
					{
						canEnable = false;
						LogUtils.logException(le);
					}
					
					if(!canEnable)
						throw new BaseTeamsException( "message.error.security.license.cannotenableusers", "No users can be enabled because the maximum number of licensed Eldanex users has been reached." );
				}
			}
		}
		
		// The participant is linked to the user id only when no link exists yet, so an existing
		// link is never overwritten.
		if ( participantData.getTeamsUserId() == null ) {
			participantData.setTeamsUserId( m_user.getUserId().asString() );
		}
		
		// The display name is always rebuilt from the participant data in "last, first" form,
		// replacing any name the caller set.
		m_user.setName(participantData.getLastName() + ", " + participantData.getFirstName());
		
		// If no user preference template name was specified, then set the user preference
		// template id to null.
		if(m_prefTemplate != null && !m_prefTemplate.isEmpty())
		{
			// if the user preference template to assign is different than what this user is currently
			// assigned to, then make the assignement.
			GetUserPreferenceTemplateByNameTask templateNameTask = new GetUserPreferenceTemplateByNameTask(m_prefTemplate);
			
			UserPreferenceTemplate template =
				templateNameTask.execute(request, session).getResultObject() ;
			
			// A name that matches no template clears the assignment, and the block below then
			// applies the default template.
			if ((template==null) || (template.getPrefTemplateId() == null)) {
				m_user.setUserPrefTemplateId(null);
			} else if (m_user.getUserPrefTemplateId() == null || !m_user.getUserPrefTemplateId().getTeamsNumberId().equals(template.getPrefTemplateId().getTeamsNumberId())) {
				m_user.setUserPrefTemplateId(template.getPrefTemplateId());
				if (log.isDebugEnabled())
				{
					log.debug("A non-default user preference template was specified for user: " + m_user.getLoginName()
							+ " - template name: " + template.getName()
							+ " - template id: " + template.getPrefTemplateId());
					log.debug("Because a preference template has been assigned to the user, delete the existing preferences for this user.");								
				}
			}
		} 
		else
		{
			m_user.setUserPrefTemplateId(null);
		}
		
		// If no template has been applied to this user, assign the DEFAULT_TEMPLATE_ID (=set the
		// system default) to the user.
		if (m_user.getUserPrefTemplateId() == null) 
		{
			// After this point the user always has a template id, so OTDS never receives a null
			// template.
			m_user.setUserPrefTemplateId(UserPreferenceConstants.DEFAULT_TEMPLATE_ID);
			if (log.isDebugEnabled())
			{
				log.debug("DEFAULT_TEMPLATE_ID was applied as a user preference template - id: " + UserPreferenceConstants.DEFAULT_TEMPLATE_ID);
			}
		}
		
		///////////////////////// begin check to disallow writing to Sync Partition ///////////////////////////////
		TeamsTask task = null;
		TaskResult result = null;
		
		// Users in a synchronized partition cannot be written from here. This check runs after the
		// domain defaulting above, so the domain it tests is the defaulted one.
		task = new RetrieveIsSynchronizedPartitionTask(m_user.getDomainName());
		result = task.execute(request, session);
		Boolean isSyncPartition = (Boolean) result.getResultObject();
		// A null result would throw NullPointerException when unboxed here.
		if(isSyncPartition){
			throw new BaseTeamsException( "message.error.security.write.to.ldap", "User upate failed. Contact system administrator." );
		}
		////////////////////////////////////////////////////////////////////////////////////////////////////////

		final OtdsAdminUtil otdsAdminUtil = new OtdsAdminUtil();

		try {
			// Any failure from OTDS is wrapped as a BaseTeamsException that names the login.
			otdsAdminUtil.updateUser(m_user, m_userGroups, m_isUserGrpAdmin, m_isSecPolicyAdmin);
		} catch ( Exception e ) {
			throw new BaseTeamsException( "User Update failed", "Unable to Update user: " + m_user.getLoginName(), e );
		}

		log.debug("<<<updateOtdsUserTask");
		
		// Unlike the other update tasks, the result code is left unset here.
		final TaskResult<TeamsUser> taskResult = new TaskResult<TeamsUser>();
		taskResult.setResultObject(m_user);
		
		return taskResult;
	}

	private TeamsUser retrieveOldUser(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		UserIdentifier[] userList = new UserIdentifier[]{m_user.getUserId()};
		
		TeamsTask task = new RetrieveTeamsUsersTask(userList);
		TaskResult result = task.execute(request, session);
		
		TeamsUser[] usersReturned = (TeamsUser[])result.getResultObject();
		// Returns null when no stored user is found, and then the domain default and the license
		// check are skipped.
		TeamsUser oldUser = usersReturned != null && usersReturned.length > 0
				? usersReturned[0]
				: null;
		return oldUser;
	}
}
