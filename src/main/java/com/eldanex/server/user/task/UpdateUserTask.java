/*
 * Applies an edit to an existing user account. It checks license limits, handles enabling and
 * disabling, updates the linked participant record and sorts out the preference template before
 * saving through the user storage manager. executeTask first loads the stored copy of the user
 * with retrieveOldUser, then compares it with the edited m_user. That comparison decides the
 * license checks, the session logouts and which audit event is published. The constructor
 * arguments are held in fields and read only during executeTask. When the template assignment
 * changes, the user's existing preference values are deleted and removal of the user's cached
 * preference data is broadcast.
 */
package com.eldanex.server.user.task;

import com.eldanex.cache.CacheConstants;
import com.eldanex.common.cache.CacheManager;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.ErrorCode;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.license.LicenseInfo;
import com.eldanex.role.RoleFeatureEnablement;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.license.task.GetLicenseInfoTask;
import com.eldanex.server.security.session.entity.SecuritySessionStorageManager;
import com.eldanex.server.security.session.task.LogoutTask;
import com.eldanex.server.user.entity.UserStorageManager;
import com.eldanex.server.user.preference.task.GetUserPreferenceTemplateByNameTask;
import com.eldanex.server.user.preference.task.RemoveUserPreferenceValuesByIdTask;
import com.eldanex.server.user.preference.task.RetrieveUserPreferencesTask;
import com.eldanex.server.workflow.task.UpdateParticipantTask;
import com.eldanex.user.ClientSession;
import com.eldanex.user.ParticipantData;
import com.eldanex.user.TeamsUser;
import com.eldanex.user.UserConstants;
import com.eldanex.user.UserIdentifier;
import com.eldanex.user.preference.UserPreferenceConstants;
import com.eldanex.user.preference.UserPreferenceTemplate;
import com.eldanex.user.preference.UserPreferenceValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UpdateUserTask extends UserTask {

    private static final Log log = LogFactory.getLog(UpdateUserTask.class);
    
     /**
      * The edited user; executeTask also changes it in place (license type, display name, template
      * id) before it is saved.
      */
     TeamsUser m_user;
     List m_userGroups;
     boolean m_isUserGrpAdmin;
     boolean m_isSecPolicyAdmin;
     String m_prefTemplate;
     /**
      * Stays false when the five-argument constructor is used; it is only passed on to
      * UserStorageManager.updateUser.
      */
     boolean restrictedUpdate = false;
     
     private List<RoleFeatureEnablement> roleFeatures = null;
     
     /**
     * Use this contructor to have complete control over the information of the user group.
     */
     public UpdateUserTask(TeamsUser user, List userGroups, Boolean isCandidateUserGroupAdministrator, Boolean isCandidateSecurityPolicyAdministrator, String preferenceTemplate )
     {
        m_user = user;  
        m_userGroups = userGroups;
        // Unboxing means the admin flags must be non-null Booleans, or construction throws
        // NullPointerException.
        m_isUserGrpAdmin = isCandidateUserGroupAdministrator.booleanValue();
        m_isSecPolicyAdmin = isCandidateSecurityPolicyAdministrator.booleanValue();
        m_prefTemplate = preferenceTemplate;
    }

     public UpdateUserTask(TeamsUser user, List userGroups, Boolean isCandidateUserGroupAdministrator, Boolean isCandidateSecurityPolicyAdministrator, String preferenceTemplate,Boolean restrictedUpdate )
     {
        m_user = user;  
        m_userGroups = userGroups;
        m_isUserGrpAdmin = isCandidateUserGroupAdministrator.booleanValue();
        m_isSecPolicyAdmin = isCandidateSecurityPolicyAdministrator.booleanValue();
        m_prefTemplate = preferenceTemplate;
        // Unboxed as well, so a null restrictedUpdate throws NullPointerException here.
        this.restrictedUpdate = restrictedUpdate;
    }

    @Override
    protected TaskResult executeTask(TaskRequest request, SecuritySession session)
            throws BaseTeamsException {

        log.debug(">>>updateUserTask");     
        
        // These checks run before any storage access, so a missing login, name or participant
        // fails the task with no side effects.
        assertParameterNotNull("Teams User",m_user);
        assertParameterNotNull("Teams User ID",m_user.getUserId());
        assertParameterNotNull("Teams User login",m_user.getLoginName());
        assertParameterNotNull("Participant data",m_user.getParticipant());
        assertParameterNotNull("Teams User first name",m_user.getParticipant().getFirstName());
        assertParameterNotNull("Teams User last name",m_user.getParticipant().getLastName());
        
        ParticipantData participantData = m_user.getParticipant();
        assertParameterNotNull("Participant UOI ID",participantData.getUoiId());
        
        boolean canEnable = false;
                  
        // The stored state of the same user id, or null when retrieval returns no user; the
        // license, logout and audit steps below test it against the edited user.
        TeamsUser oldUser = retrieveOldUser(request, session);
        // Only a system administrator session may grant the system administrator role; a user who
        // already had that role may keep it when edited by anyone.
        if(!session.isSystemAdministrator()&& !TeamsUser.isSystemAdministrator(oldUser.getRoleId()) && 
        		TeamsUser.isSystemAdministrator(m_user.getRoleId()))
        	throw new BaseTeamsException(ErrorCode.SECURITY.NON_ADMIN_CANNOT_ADD_SYSADMIN , "Non system administrative users cannot make other users as system administrator.");

        
        // License seats are checked only when the edited user is enabled, so disabling a user
        // never hits the limit.
        if(!m_user.isDisabled()) {
            TeamsTask task = null;
            TaskResult result = null;
	        // The license type comes from the storage manager and is written onto m_user, so the
	        // comparisons below and the saved record both use it.
	        UserConstants.LicenseType licenseType=UserStorageManager.getInstance().getLicenseTypeForUser(request,session,m_user);
	        m_user.setLicenseType(licenseType);	      	        
	            
	        if(oldUser != null){
	            task = new GetLicenseInfoTask();
	            result = task.execute(request, session);
	            LicenseInfo licenseInfo = (LicenseInfo)result.getResultObject();
	            int maxUsers = licenseInfo.getMaxUsers();
	            
	            
	            // Re-enabling a disabled Standard user needs a free seat; maxUsers <= 0 means no
	            // limit. For example, maxUsers 10 with 10 enabled Standard users gives canEnable
	            // false and throws, while 9 enabled lets the update go ahead.
	            if(oldUser.isDisabled()) {
	                if(m_user.getLicenseType().getLicenseType().equalsIgnoreCase(UserConstants.LicenseType.Standard.toString())){
	                    canEnable = true;

	                    task = new RetrieveUserTypeToCountMap();
	                    result = task.execute(request, session);
	                    Map<String,Integer> map = (Map<String,Integer>)result.getResultObject();

	                    int currentUsers = map.get("StandardEnabled");
	    				canEnable = (maxUsers <= 0 || maxUsers > currentUsers);
	    				 
	    				if (!canEnable) {
	    	                throw new BaseTeamsException("message.error.security.license.cannotupdateusers",
	    	                        "User cannot be updated as the maximum number of entitled Standard users has been reached.");
	    	            }
	                } 
	                
	            } else {
	                // The user stays enabled but moves from ReadOnly to Standard. Here canEnable
	                // is true when the limit is already reached, which causes the throw. For
	                // example, maxUsers 5 with 5 enabled Standard users throws; maxUsers 0 never
	                // does.
	                if(oldUser.getLicenseType().getLicenseType().equalsIgnoreCase(UserConstants.LicenseType.ReadOnly.toString()) && 
	                        m_user.getLicenseType().getLicenseType().equalsIgnoreCase(UserConstants.LicenseType.Standard.toString())) {
	                    
	                    task = new RetrieveUserTypeToCountMap();
	                    result = task.execute(request, session);
	    				Map<String,Integer> map = (Map<String,Integer>)result.getResultObject();
	    				
	    				int currentUsers = map.get( "StandardEnabled");
	                    canEnable = maxUsers > 0 && currentUsers >= maxUsers;
	                    
	                    
	                    if(canEnable) 
	    					throw new BaseTeamsException("message.error.security.license.cannotupdateusers",
	    									"User cannot be updated as the maximum number of entitled Standard users has been reached.");
	                    
	                }
	            }			           	                      	            	            
	        }
             
             // Acts only when the enabled or disabled state actually changes between the stored
             // and the edited user.
             if(oldUser != null && oldUser.isDisabled() != m_user.isDisabled()) {
	             if(m_user.isDisabled()) {
	            	 	// Disabling your own account is refused before any session is logged out.
	            	 	if (m_user.getUserId().equalsId(session.getUserId())) {
	            	 		throw new BaseTeamsException(ErrorCode.SECURITY.USER_SELF_DISABLE_NOT_ALLOWED,"You cannot disable current user account. UserName - "+m_user.getLoginName());
	            	 	}
	            	 				 
	            	    //clear the sessions of the disabled user
	            	    List<ClientSession> clientSessions = SecuritySessionStorageManager.getInstance().retrieveClientSessionsByUserId(m_user.getUserId().asString(),request.getStorageContext());
	            	    if (clientSessions!=null) {
	            	    		for(ClientSession clientSession:clientSessions) {
	        	                	// Each open client session of the disabled user is logged out
	        	                	// one by one, using the acting administrator's session.
	        	                	LogoutTask logoutTask = new LogoutTask(false, clientSession.getUserId(),null, (int)clientSession.getSessionId(), false);
	        	                	logoutTask.execute(request, session);
	        	                } 
	            	    }
	                
	             }
             }
        }
        
        
         // Links the participant to the user id if it is not yet linked, before the participant is
         // saved.
         if(participantData.getTeamsUserId()==null) {
        	 participantData.setTeamsUserId(m_user.getUserId().asString());
         }
        // The display name is always rebuilt from the participant as "Last, First".
        m_user.setName(participantData.getLastName() + ", " +  participantData.getFirstName());
        TeamsTask task = new UpdateParticipantTask(participantData);
        task.execute(request, session);

        boolean isPrefTemplateUpdated = false;
        // A null or empty template name falls to the else branch, which clears the template id;
        // the DEFAULT template is then applied below.
        if (m_prefTemplate != null && !m_prefTemplate.isEmpty()) {

            // Get the preference template by name
            GetUserPreferenceTemplateByNameTask templateNameTask = new GetUserPreferenceTemplateByNameTask(m_prefTemplate);
            TaskResult templateNameResult = templateNameTask.execute(request, session);
            UserPreferenceTemplate templateName = (UserPreferenceTemplate) templateNameResult.getResultObject();

            // if the retrieved template is different than the template currently
            // associated to the current user then we need to delete the
            // existing user preferences so that the new ones get loaded from
            // the new template
            if (templateName == null || templateName.getPrefTemplateId() == null
                    || !m_user.getUserPrefTemplateId().getTeamsNumberId().equals(templateName.getPrefTemplateId().getTeamsNumberId()) ) {
            	// Reached when the named template was not found or differs from the user's current
            	// one. A template that is not found clears the id, so the default is used.
            	isPrefTemplateUpdated=true;
                
                if (templateName != null && templateName.getPrefTemplateId() != null) {
                    m_user.setUserPrefTemplateId(templateName.getPrefTemplateId());
                    
                    if(log.isDebugEnabled()){
                        log.debug("A non-default user preference template was specified for user: " + m_user.getLoginName() + 
                            " - template name: " + templateName.getName() + " - template id: " + templateName.getPrefTemplateId());
                        log.debug("Because a preference template has been assigned to the user, delete the existing preferences for this user.");
                    }                
                    
    
                    TeamsTask retrieveUserPrefsTask = new RetrieveUserPreferencesTask(m_user.getUserId());
                    TaskResult retrieveUserPrefsResult = retrieveUserPrefsTask.execute(request, session);
                    Map<TeamsIdentifier, UserPreferenceValue> retrievedUserPrefs = (Map<TeamsIdentifier, UserPreferenceValue>) retrieveUserPrefsResult.getResultObject();
                    // Every stored preference id of the user is handed to the removal task, so no
                    // old value survives the template switch.
                    List<TeamsIdentifier> userPrefsList = new ArrayList(retrievedUserPrefs.keySet());
                    if(log.isDebugEnabled()){
                        log.debug("Attempt to clear user preferences for user: " + m_user.getLoginName());
                    }
                    TeamsTask removeUserPrefsTask = new RemoveUserPreferenceValuesByIdTask(m_user.getUserId(), userPrefsList);
                    TaskResult removeUserPrefsResult = removeUserPrefsTask.execute(request, session);
                    // no exception thrown, so assume we successfully removed
                    // the user preferences
                    List<TeamsIdentifier> userPrefsNotRemoved = (List<TeamsIdentifier>) removeUserPrefsResult.getResultObject();
                    
                    if(log.isDebugEnabled()){
                        log.debug("User preferences have been removed");
                    }
                    
                } else {
                    m_user.setUserPrefTemplateId(null);
                }
            }
        } else {
            m_user.setUserPrefTemplateId(null);
        }
        
        // if no pref template has been set then make sure DEFAULT template is
        // associated with the user
        if (m_user.getUserPrefTemplateId() == null) {
        	// Covers both places that cleared the template id above, and marks the cache for
        	// removal because the assignment changed.
        	isPrefTemplateUpdated = true;
            m_user.setUserPrefTemplateId(UserPreferenceConstants.DEFAULT_TEMPLATE_ID);
            if(log.isDebugEnabled()){
                log.debug("DEFAULT_TEMPLATE_ID was applied as a user preference template - id: " + UserPreferenceConstants.DEFAULT_TEMPLATE_ID);
            }
        }

        
        // Saves the user with its groups and admin flags; the template name is passed as the
        // caller gave it, alongside the template id already set on m_user.
        TeamsUser user = UserStorageManager.getInstance().updateUser(m_user, m_userGroups, m_isUserGrpAdmin, m_isSecPolicyAdmin, m_prefTemplate, request.getStorageContext(),restrictedUpdate, session);
        
        TaskResult taskResult = new TaskResult();
        taskResult.setResultObject(user);
        // Result code 0 is set only after the save returned without an exception.
        taskResult.getResultDetails().setResultCode(0);
        // One audit event is published: one id for a disable, another for an enable, and a third
        // for any other edit. No event is published when no stored user was found.
        if(oldUser != null && oldUser.isDisabled() != m_user.isDisabled()) {
            if(m_user.isDisabled()) {
                super.logUserEvent(request, session, new TeamsIdentifier(String.valueOf(100010)),
                        10, m_user.getLoginName(),m_user.getEmailAddress(), m_user.getUserId());
            } else {
                super.logUserEvent(request, session, new TeamsIdentifier(String.valueOf(90009)),
                        9, m_user.getLoginName(),m_user.getEmailAddress(), m_user.getUserId());
            }
        } else if(oldUser != null) {
            super.logUserEvent(request, session, new TeamsIdentifier(String.valueOf(80009)),
                8, m_user.getLoginName(), m_user.getEmailAddress(),  m_user.getUserId());
        }
        // Removal of the user's cached preference data is broadcast on the server topic, keyed by
        // user id, so servers reload it.
        if(isPrefTemplateUpdated) {
	      	CacheManager.getInstance().broadcastRemoveCachedObject(CacheConstants.CACHE_TOPIC_SERVER,
	      			"USER_PREFERENCE_DATA", 
						m_user.getUserId().asString());	
			
	      }
        
        log.debug("<<<updateUserTask");   
        return taskResult;
    }


    /**
     * Looks up the single edited user id and returns the first user found, or null when the result
     * is null or empty.
     */
    private TeamsUser retrieveOldUser(TaskRequest request, SecuritySession session)
            throws BaseTeamsException {
        UserIdentifier[] userList = {m_user.getUserId()};
        TeamsTask task = new RetrieveTeamsUsersTask(userList);
        TaskResult result = task.execute(request, session);
        TeamsUser[] usersReturned = (TeamsUser[]) result.getResultObject();
        TeamsUser oldUser = null;
        if(usersReturned != null && usersReturned.length > 0){
            oldUser = usersReturned[0];
        }
        return oldUser;
    }

}
