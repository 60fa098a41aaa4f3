package com.eldanex.server.user.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.LicenseException;
import com.eldanex.common.utils.LogUtils;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.license.LicenseInfo;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.license.task.GetLicenseInfoTask;
import com.eldanex.server.user.entity.UserStorageManager;
import com.eldanex.server.user.preference.task.GetUserPreferenceTemplateByNameTask;
import com.eldanex.server.user.preference.task.RemoveUserPreferenceValuesByIdTask;
import com.eldanex.server.user.preference.task.RetrieveUserPreferencesTask;
import com.eldanex.server.workflow.task.UpdateParticipantTask;
import com.eldanex.user.ParticipantData;
import com.eldanex.user.TeamsUser;
import com.eldanex.user.UserIdentifier;
import com.eldanex.user.preference.UserPreferenceConstants;
import com.eldanex.user.preference.UserPreferenceTemplate;
import com.eldanex.user.preference.UserPreferenceValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Updates a user and its participant record, resolves the preference template, persists the user,
 * then publishes an enable, disable or update event when a previous record exists.
 */
public class UpdateUserTask extends UserTask
{
    private static final Log log = LogFactory.getLog(UpdateUserTask.class);

    /** The Teams user */
    TeamsUser m_user;
    /** User group list */
    List m_userGroups;
    /** Whether the user is a user group admin */
    boolean m_isUserGrpAdmin;
    /** Whether the user is a security policy admin */
    boolean m_isSecPolicyAdmin;
    /** Name of the preference template for the user */
    String m_prefTemplate;


    /**
     * Update user task.
     *
     *  @param user The Teams User object
     *  @param userGroups User group list
     *  @param isCandidateUserGroupAdministrator Whether the user is a user
     *      group admin
     *  @param isCandidateSecurityPolicyAdministrator Whether the user is a
     *      security policy admin
     *  @param preferenceTemplate Name of the preference template for the user
     */
    public UpdateUserTask(TeamsUser user, List userGroups,
                          Boolean isCandidateUserGroupAdministrator,
                          Boolean isCandidateSecurityPolicyAdministrator,
                          String preferenceTemplate)
    {
        // The Boolean flags are unboxed into primitive fields, so a null flag throws a
        // NullPointerException here rather than at execution.
        m_user=user;
        m_userGroups=userGroups;
        m_isUserGrpAdmin=isCandidateUserGroupAdministrator;
        m_isSecPolicyAdmin=isCandidateSecurityPolicyAdministrator;
        m_prefTemplate = preferenceTemplate;
    }


    /**
     * @see com.eldanex.server.common.task.TeamsTask#executeTask( TaskRequest, SecuritySession)
     */
    @Override
    protected TaskResult executeTask(TaskRequest request, SecuritySession session)
            throws BaseTeamsException
    {
    	log.debug(">>>updateUserTask");
        assertParameterNotNull("Teams User",m_user);
        assertParameterNotNull("Teams User ID",m_user.getUserId());
        assertParameterNotNull("Teams User login",m_user.getLoginName());
        assertParameterNotNull("Participant data",m_user.getParticipant());
        assertParameterNotNull("Teams User first name",m_user.getParticipant().getFirstName());
        assertParameterNotNull("Teams User last name",m_user.getParticipant().getLastName());
        ParticipantData participantData=m_user.getParticipant();
        assertParameterNotNull("Participant UOI ID",participantData.getUoiId());
        
        // The old record is read before anything is written, so the disabled-state comparison and
        // the event choice reflect the stored state.
        TeamsUser oldUser = retrieveOldUser(request, session);

        // The licence check applies only when the incoming user is enabled; disabling or keeping a
        // user disabled never consults the licence.
        if (!m_user.isDisabled())
        {
        	 //Retrieve user
             UserIdentifier[] userList = {m_user.getUserId()};
             // This second retrieval is not used afterwards, though it still costs a round trip.
             TeamsTask task = new RetrieveTeamsUsersTask(userList);
             TaskResult result = task.execute(request, session);
             TeamsUser[] usersReturned = (TeamsUser[])result.getResultObject();

	        //If the user is being enabled from a disabled state, then ensure that the
	        //maximum limit for users (if license states that there is one) has not already been reached
            if (oldUser != null && oldUser.isDisabled())
	        {
	        	// Stays true when the user was already enabled, so only a disabled-to-enabled
	        	// transition can fail here.
	        	boolean canEnable = true;
	        	try
	        	{
		        	task = new GetLicenseInfoTask();
			        result = task.execute(request, session);
			        LicenseInfo licenseInfo = (LicenseInfo)result.getResultObject();
			        int maxUsers = licenseInfo.getMaxUsers();
			        
			        task = new RetrieveEnabledUserCountTask();
			        result = task.execute(request, session);
			        int currentUsers = ((Integer)result.getResultObject()).intValue();
			        
			        // A limit of zero or below means unlimited. With maxUsers 10 and currentUsers
			        // 10 enabling fails; with currentUsers 9 it succeeds, since the user being
			        // enabled is not yet counted.
			        canEnable = (maxUsers <= 0 || maxUsers > currentUsers);
	        	}
	        	catch (LicenseException e)
	        	{
	        		// A licence lookup failure blocks enabling instead of letting the user
	        		// through.
	        		canEnable = false;
	        		LogUtils.logException(e);
	        	}
	        	
	        	if (!canEnable)
	        		throw new BaseTeamsException("message.error.security.license.cannotenableusers", "No users can be enabled because the maximum number of licensed Eldanex users has been reached.");
	        }
        }

        //Ensure teams user id is set on participant
        if (participantData.getTeamsUserId()==null)
        {
            // Links the participant to the user before the participant update, so the participant
            // record always carries the user id.
            participantData.setTeamsUserId(m_user.getUserId().asString());
        }
        // The display name is always rebuilt as "Last, First" and overwrites any name supplied by
        // the caller.
        m_user.setName(participantData.getLastName()+", "+participantData.getFirstName());
        //Update the participant record.
        TeamsTask task=new UpdateParticipantTask(participantData);
        // The participant is written before the template and user updates; a later failure leaves
        // this change in place.
        task.execute(request, session);

        //The preference template must be validated

        if (m_prefTemplate == null || m_prefTemplate.isEmpty())
        {
        	//No preference template name was passed in; the default template is applied below.
        	m_user.setUserPrefTemplateId(null);
        }
        else
        {
        	GetUserPreferenceTemplateByNameTask templateNameTask = new GetUserPreferenceTemplateByNameTask(m_prefTemplate);
        	UserPreferenceTemplate template = (UserPreferenceTemplate) templateNameTask.execute(request, session).getResultObject();

        	// Preferences are cleared only when the resolved template differs from the one already
        	// on the user, compared by numeric id; passing the same template again keeps existing
        	// preferences.
        	if (template == null || template.getPrefTemplateId() == null || m_user.getUserPrefTemplateId() == null
        			|| !m_user.getUserPrefTemplateId().getTeamsNumberId().equals(template.getPrefTemplateId().getTeamsNumberId()))
        	{
        		//User has no preference template assigned OR user has a different user
        		//preference template assigned to them. Set user preference template and clear
        		//any existing preferences for this user.
	        	if (template == null || template.getPrefTemplateId() == null)
	            {
	        		// An unknown template name silently falls back to the default template below
	        		// rather than raising an error.
	        		m_user.setUserPrefTemplateId(null);
	            }
	    		else
	    		{
	            	m_user.setUserPrefTemplateId(template.getPrefTemplateId());
	            	if (log.isDebugEnabled())
            		{
		            	log.debug("A non-default user preference template was specified for user: " + m_user.getLoginName()
		            			+ " - template name: " + template.getName() 
		            			+ " - template id: " + template.getPrefTemplateId());
		            	log.debug("Because a preference template has been assigned to the user, delete the existing preferences for this user.");
            		}

            		//Retrieve existing user preferences for the user.
            		TeamsTask retrieveUserPrefsTask = new RetrieveUserPreferencesTask(m_user.getUserId());
            		TaskResult retrieveUserPrefsResult = retrieveUserPrefsTask.execute(request, session);

            		//Form the list of user preference ids
            		Map <TeamsIdentifier, UserPreferenceValue> retrievedUserPrefs = (Map<TeamsIdentifier, UserPreferenceValue>)retrieveUserPrefsResult.getResultObject();
            		// Every stored preference id is removed, not only those the new template
            		// defines.
            		List<TeamsIdentifier> userPrefsList = new ArrayList<TeamsIdentifier>(retrievedUserPrefs.keySet());

            		//Attempt to clear the user preferences
		            if (log.isDebugEnabled())
		            {
		            	log.debug("Attempt to clear user preferences for user: " + m_user.getLoginName());
		            }

		            //Remove the user preferences for the user
		            TeamsTask removeUserPrefsTask = new RemoveUserPreferenceValuesByIdTask(m_user.getUserId(), userPrefsList);
            		TaskResult removeUserPrefsResult = removeUserPrefsTask.execute(request, session);
		            // Ids the removal could not delete are returned but not acted on.
		            List<TeamsIdentifier> userPrefsNotRemoved = (List<TeamsIdentifier>)removeUserPrefsResult.getResultObject();

		            if (log.isDebugEnabled())
		            {
		            	log.debug("User preferences have been removed");
		            }
	    		}
        	}
        }

        // After this block the user always carries a template id, explicit or default.
        if (m_user.getUserPrefTemplateId() == null)
        {
        	m_user.setUserPrefTemplateId(UserPreferenceConstants.DEFAULT_TEMPLATE_ID);
        	if (log.isDebugEnabled())
        	{
	        	log.debug("DEFAULT_TEMPLATE_ID was applied as a user preference template - id: " + UserPreferenceConstants.DEFAULT_TEMPLATE_ID);
        	}
        }

        // The raw template name is passed as well, including null or empty when none was given.
        TeamsUser user=UserStorageManager.getInstance().updateUser(m_user,m_userGroups,
                m_isUserGrpAdmin,
                m_isSecPolicyAdmin, m_prefTemplate, request.getStorageContext(), session);

        TaskResult taskResult=new TaskResult();
        taskResult.setResultObject(user);
        // Result code 0 marks success.
        taskResult.getResultDetails().setResultCode(0);

        // No event is logged when there was no previous record.
        if (oldUser != null && oldUser.isDisabled() != m_user.isDisabled())
        {
        	if (m_user.isDisabled())
        		super.logUserEvent(request, session, new TeamsIdentifier(String.valueOf(100010)), 10, m_user.getLoginName(), m_user.getEmailAddress());
        	else
        		super.logUserEvent(request, session, new TeamsIdentifier(String.valueOf(90009)), 9, m_user.getLoginName(), m_user.getEmailAddress());
        }
        else if (oldUser != null)
        {
        	// A plain update event is logged when the disabled state is unchanged.
        	super.logUserEvent(request, session, new TeamsIdentifier(String.valueOf(80009)), 8, m_user.getLoginName(), m_user.getEmailAddress());
        }
        log.debug("<<<updateUserTask");
        return taskResult;
    }
    
    /**
     * Returns the first stored user for the id, or null when none comes back.
     */
    private TeamsUser retrieveOldUser(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
    	UserIdentifier[] userList = {m_user.getUserId()};
        TeamsTask task = new RetrieveTeamsUsersTask(userList);
        TaskResult result = task.execute(request, session);
        TeamsUser[] usersReturned = (TeamsUser[])result.getResultObject();
        TeamsUser oldUser = (usersReturned != null && usersReturned.length > 0) ? usersReturned[0] : null; 
        return oldUser;
    }
    
}
