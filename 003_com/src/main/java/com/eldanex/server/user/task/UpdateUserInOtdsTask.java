/*
 * Checks and completes an edited user, then writes it to the directory through OtdsAdminUtil and
 * returns it. Before writing, it loads the stored copy of the user to fill in a missing domain and
 * to enforce the licensed user limit when a disabled user is re-enabled. It then sets derived
 * fields on the passed user: the participant's user ID, a display name, and a preference template
 * ID that falls back to the default. Writes to synchronized partitions are refused. The same
 * TeamsUser object given to the constructor is changed in place and returned as the result.
 */
package com.eldanex.server.user.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.LicenseException;
import com.eldanex.common.prefs.Preferences;
import com.eldanex.common.utils.LogUtils;
import com.eldanex.license.LicenseInfo;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.license.task.GetLicenseInfoTask;
import com.eldanex.server.user.preference.task.GetUserPreferenceTemplateByNameTask;
import com.eldanex.user.ParticipantData;
import com.eldanex.user.TeamsUser;
import com.eldanex.user.UserIdentifier;
import com.eldanex.user.preference.UserPreferenceConstants;
import com.eldanex.user.preference.UserPreferenceTemplate;
import com.weldero.mediamanager.otds.admin.OtdsAdminUtil;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UpdateUserInOtdsTask extends UserTask {
    private static final Log log = LogFactory.getLog(UpdateUserTask.class);
    
	/**
	 * Changed in place by executeTask and returned as its result, so the caller's object is
	 * changed too.
	 */
	TeamsUser m_user;                    
    List m_userGroups;                 
    boolean m_isUserGrpAdmin;
    boolean m_isSecPolicyAdmin;
    /**
     * Template name; null or empty means the user gets the default template.
     */
    String m_prefTemplate;
    /**
     * Read once when the class loads; used as the domain when neither the new nor the stored user
     * has one.
     */
    private static String OTMM_DEF_PARTITION = Preferences.getPreference("OTDS", "GENERAL", "OTMM_USER_PARTITION");
    
    public UpdateUserInOtdsTask(TeamsUser user, List userGroups, Boolean isCandidateUserGroupAdministrator,
    		 Boolean isCandidateSecurityPolicyAdministrator, String preferenceTemplate)
    {
    	m_user = user;
        m_userGroups = userGroups;
        m_isUserGrpAdmin = isCandidateUserGroupAdministrator;
        m_isSecPolicyAdmin = isCandidateSecurityPolicyAdministrator;
        m_prefTemplate = preferenceTemplate;
    }
    
    @Override
    protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException 
    {
    	log.debug(">>>updateOtdsUserTask");
    	
        assertParameterNotNull("Teams User", m_user);
        assertParameterNotNull("Teams User ID", m_user.getUserId());
        assertParameterNotNull("Teams User login", m_user.getLoginName());
        
        assertParameterNotNull("Participant data", m_user.getParticipant()	);
        assertParameterNotNull("Teams User first name", m_user.getParticipant().getFirstName());
        assertParameterNotNull("Teams User last name", m_user.getParticipant().getLastName());
        ParticipantData participantData = m_user.getParticipant();
        assertParameterNotNull("Participant UOI ID", participantData.getUoiId());
        
        // Fetched before any field is changed; null when no user exists with this ID.
        TeamsUser oldUser = retrieveOldUser(request, session);
        
        //handle enabling user logic...
        if( !m_user.isDisabled() ){
        
            UserIdentifier[] userList = {m_user.getUserId()};
                       
           TeamsTask task = new RetrieveTeamsUsersTask(userList);
           TaskResult result = task.execute(request, session);
           
           if( oldUser != null )
           {    
	           //fall back to the old user's domain, then the default OTMM partition, if domain name is empty
	           String userDomain = m_user.getDomainName();
	           // A domain from the stored user is used even if it is empty, since only null there
	           // triggers the partition default.
	           if( userDomain == null || userDomain.length() == 0 ){
	        	   userDomain = oldUser.getDomainName() != null ? oldUser.getDomainName() : OTMM_DEF_PARTITION;
					   // Written back so the synchronized-partition check and the directory update
					   // below see the resolved domain.
					   m_user.setDomainName(userDomain);
				}            	
	           
	           // Only a change from disabled to enabled counts against the license; users already
	           // enabled are not checked.
	           if( oldUser.isDisabled() ){
						boolean canEnable = true;
						try{
							task = new GetLicenseInfoTask();
							result = task.execute(request, session);
							LicenseInfo licenseInfo = (LicenseInfo)result.getResultObject();
				   
							int maxUsers = licenseInfo.getMaxUsers();
							
							task = new RetrieveEnabledUserCountTask();
							result = task.execute(request, session);
				   
							int currentUsers = ((Integer) result.getResultObject()).intValue(); 
							// A maximum of zero or less lets enabling proceed whatever the count;
							// otherwise, with a maximum of 10, 9 enabled users passes and 10
							// fails.
							canEnable = maxUsers <= 0 || maxUsers > currentUsers ? true : false;
						}catch( LicenseException le ){
							// A license that cannot be read blocks the enable rather than allowing
							// it.
							canEnable = false;
							LogUtils.logException(le);
						}
					
						if( !canEnable ){
							throw new BaseTeamsException( "message.error.security.license.cannotenableusers", 
								"No users can be enabled because the maximum number of licensed Eldanex users has been reached."  );
						}      
	   			}                           
           }        
        }
        
        if( participantData.getTeamsUserId() == null ){
        	// Only filled when empty, so an existing link to a user ID is kept.
        	participantData.setTeamsUserId( m_user.getUserId().asString() );
        }

        // Display name is "Last, First", e.g. "Doe, Jane".
        m_user.setName(participantData.getLastName() + ", " + participantData.getFirstName());

        //get user prefs template object
        if( m_prefTemplate != null && !m_prefTemplate.isEmpty() ){
           	GetUserPreferenceTemplateByNameTask templateNameTask = new GetUserPreferenceTemplateByNameTask(m_prefTemplate);
            UserPreferenceTemplate template = (UserPreferenceTemplate)templateNameTask.execute(request, session).getResultObject();
       	
            //if user's template is not the same as passed in template,		
				if( m_user.getUserPrefTemplateId() == null || template == null || template.getPrefTemplateId() == null
						|| !m_user.getUserPrefTemplateId().getTeamsNumberId().equals(template.getPrefTemplateId().getTeamsNumberId()) ){
					// A name that finds no template, or a template without an ID, clears the
					// user's ID so the default is applied below.
					if( template != null && template.getPrefTemplateId() != null ){
						m_user.setUserPrefTemplateId( template.getPrefTemplateId() ); 	
						if( log.isDebugEnabled() ){
							log.debug("A non-default user preference template was specified for user: " + m_user.getLoginName() + 
										" - template name: " + template.getName() + " - template id: " + template.getPrefTemplateId());
							log.debug("Because a preference template has been assigned to the user, " +
										"delete the existing preferences for this user.");
						}	
					}else{
						m_user.setUserPrefTemplateId( null ); 
					}
				}
        }else{
		  	// No template name clears any existing template ID, so the default below replaces it.
		  	m_user.setUserPrefTemplateId( null ); 
        }
		
        //if passed in user's template id is null, use default
        if( m_user.getUserPrefTemplateId() == null ){
			m_user.setUserPrefTemplateId( UserPreferenceConstants.DEFAULT_TEMPLATE_ID );
			if( log.isDebugEnabled() ){
				log.debug("DEFAULT_TEMPLATE_ID was applied as a user preference template - id: " + UserPreferenceConstants.DEFAULT_TEMPLATE_ID);
			}
        }
			
        TeamsTask task = null;          // Task to run
        TaskResult result = null;       // Result from tasks
        
        //validate that the update is to non-synchronized Partition
        task = new RetrieveIsSynchronizedPartitionTask(m_user.getDomainName());
        result = task.execute(request, session);
      	Boolean isSyncPartition = (Boolean) result.getResultObject();
      	if (isSyncPartition) {
      		throw new BaseTeamsException("message.error.security.write.to.ldap", "User upate failed. Contact system administrator.");
      	}

        OtdsAdminUtil otdsAdminUtil = new OtdsAdminUtil();
		try
		{
			//Update user
			otdsAdminUtil.updateUser(m_user, m_userGroups, m_isUserGrpAdmin, m_isSecPolicyAdmin );
		}
		catch(Exception e)
		{
			// Any failure from the directory call is wrapped with the user's login name in the
			// message.
			throw new BaseTeamsException("User Update failed", "Unable to Update user: " + m_user.getLoginName(), e);
		}
		
		log.debug("<<<updateOtdsUserTask");
		
		TaskResult<TeamsUser> taskResult = new TaskResult();
		taskResult.setResultObject(m_user);
		
		return taskResult; 
    }
    
    
  	/** Returns old TeamsUser object
  	 * 
  	 * @param request
  	 * @param session
  	 * @throws BaseTeamsException
  	 */
  	private TeamsUser retrieveOldUser(TaskRequest request, SecuritySession session)
  		throws BaseTeamsException
  	{
        // Looks up by the new user's ID and returns the first match, or null when nothing is
        // found.
        UserIdentifier[] userList = {m_user.getUserId()};
        
        TeamsTask task = new RetrieveTeamsUsersTask(userList);
        TaskResult result = task.execute(request, session);
        TeamsUser[] usersReturned = (TeamsUser[])result.getResultObject();
        TeamsUser oldUser = usersReturned != null && usersReturned.length > 0 ? usersReturned[0] : null;
        return oldUser;
  	}  
}
