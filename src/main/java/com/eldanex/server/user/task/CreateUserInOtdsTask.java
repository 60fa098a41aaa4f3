package com.eldanex.server.user.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.LicenseException;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.license.LicenseInfo;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.license.task.GetLicenseInfoTask;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.eldanex.server.user.preference.task.GetUserPreferenceTemplateByNameTask;
import com.eldanex.user.TeamsUser;
import com.eldanex.user.preference.UserPreferenceConstants;
import com.eldanex.user.preference.UserPreferenceTemplate;
import com.weldero.mediamanager.otds.admin.OtdsAdminUtil;

import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * CreateUserInOtdsTask is closely modeled after CreateUserTask with the exception 
 * that this task creates/invokes OTDS client calls
 */
public class CreateUserInOtdsTask extends UserTask
{
    private static final Log log = LogFactory.getLog(CreateUserInOtdsTask.class);
    
    private TeamsUser m_user;
    private List<TeamsNumberIdentifier> m_userGroups;
    private boolean m_isUserGrpAdmin;
    private boolean m_isSecPolicyAdmin;
    private String m_prefTemplate;

    /**
     * Constructs a new CreateUserInOtdsTask.
     * 
     * @param user Represents the user to be created.
     * @param userGroups List of teams Ids for user group which contain the new user
     * @param isCandidateUserGroupAdministrator Indicates if the new user is administrator of the user group
     * @param isCandidateSecurityPolicyAdministrator Indicates if the new user is administrator of the security policy containing the user
     * @param preferenceTemplate The user's preference template
     */
    public CreateUserInOtdsTask(TeamsUser user,
            List<TeamsNumberIdentifier> userGroups,
            Boolean isCandidateUserGroupAdministrator, 
            Boolean isCandidateSecurityPolicyAdministrator, String preferenceTemplate)
    {
        m_user = user;
        m_userGroups = userGroups;
        m_isUserGrpAdmin = isCandidateUserGroupAdministrator;
        m_isSecPolicyAdmin = isCandidateSecurityPolicyAdministrator;
        m_prefTemplate = preferenceTemplate;

    }

    /**
     * Executes the task of creating an Otds  User
     * 
     */
    @Override
    protected TaskResult executeTask(TaskRequest request, SecuritySession session)
    throws BaseTeamsException
    {
        log.debug(">>>CreateOtdsUserTask");
        
        // If the user's domain name is empty, put it in the default partition
        String userDomain = m_user.getDomainName();
        // The partition setting is read on every run, even when the user already has a domain. It
        // is applied only when the domain is null or empty.
        String OTMM_OTDS_USER_PARTITION_KEY = SystemSettingTaskHelper.getSystemSetting("OTDS", 
                "GENERAL", "OTMM_USER_PARTITION");
        if ( userDomain == null || userDomain.length() == 0 )
        {
            log.warn("User domain is empty. Creating user in default partition");
            // Setting the domain before the assertions below means the non-empty domain checks
            // pass whenever this system setting is non-empty.
            m_user.setDomainName(OTMM_OTDS_USER_PARTITION_KEY);
        }

        TeamsTask task = null;
        TaskResult result = null;
        
        //Check if we are inserting into the sync partition
        task = new RetrieveIsSynchronizedPartitionTask(m_user.getDomainName());
        // This runs after the domain default, so the synchronized-partition check sees the
        // partition the user will actually be created in.
        result = task.execute(request, session);
        Boolean isSyncPartition = (Boolean)result.getResultObject();
        
        // Creation in a synchronized partition is rejected before any license lookup or OTDS call
        // is made.
        if(isSyncPartition)
        {
            //We don't want to allow inserts into the synchronized partition
            throw new BaseTeamsException("message.error.security.write.to.ldap", "User Creation failed.  Contact system administrator.");
        }

	    //Check if max users reached before creating a new user
	    boolean maxUsersReached = false;
	    int currentUsers = 0, maxUsers = 0;
        // Any failure while counting users or reading the license counts as the limit being
        // reached, so creation is refused with a LicenseException. This includes a missing
        // "StandardEnabled" entry.
        try
        {
        	task = new RetrieveUserTypeToCountMap();
        	result = task.execute(request, session);
        	Map<String,Integer> map = (Map<String,Integer>) result.getResultObject();
        	currentUsers = map.get("StandardEnabled").intValue();
        	task = new GetLicenseInfoTask();
            result = task.execute(request, session);
            LicenseInfo licenseInfo = (LicenseInfo) result.getResultObject();
            maxUsers = licenseInfo.getMaxUsers();
            // A maximum of zero or less means no limit. For example, a maximum of 10 with 10
            // enabled standard users blocks creation, and 9 allows it.
            maxUsersReached =  maxUsers > 0 && currentUsers >= maxUsers;
        }
        catch(Exception e) {
        	maxUsersReached = true;
        }
        if ( maxUsersReached )
        {
            throw new LicenseException("message.error.security.license.maxusersreached", 
                    "Eldanex license maximum number of users has been reached.");
        }
        
        // Parameter validation comes after the partition and license checks, so a malformed user
        // can still fail first with one of those errors.
        assertParameterNotNull("Teams User", m_user);
        assertParameterNotNull("Teams User login", m_user.getLoginName());
        assertParameterNotNull("Participant data", m_user.getParticipant());
        assertParameterNotNull("Teams User first name", m_user.getParticipant().getFirstName());
        assertParameterNotNull("Teams User last name", m_user.getParticipant().getLastName());
        // The value from getsUserId is validated under the password label. It must be non-null
        // here and non-empty below.
        assertParameterNotNull("Teams User password", m_user.getsUserId());
        assertParameterNotNull("Teams User domain name", m_user.getDomainName());
        assertParameter("Teams User first name", m_user.getParticipant().getFirstName().length() > 0,
                "Name must have non zero length");
        assertParameter("Teams User last name", m_user.getParticipant().getLastName().length() > 0,
                "Name must have non zero length");
        assertParameter("Teams User domain name", m_user.getDomainName().length() > 0,
                "User domain name must have non zero length");
        assertParameter("Teams User password", m_user.getsUserId().length() > 0,
                "User password must have non zero length");

        m_user.getParticipant();
        
        // Set the users name field to be lastname, firstname
        m_user.setName(m_user.getParticipant().getLastName()
                + ", "
                + m_user.getParticipant().getFirstName());
        
        // An id already set on the user takes precedence. The template name is looked up only when
        // no id is present.
        if(m_prefTemplate != null && !m_prefTemplate.isEmpty() && m_user.getUserPrefTemplateId() == null) {
        	// Before we save the user to the db, we look up the preference template id to associate the user w/.
        	GetUserPreferenceTemplateByNameTask templateNameTask = new GetUserPreferenceTemplateByNameTask(m_prefTemplate);
        	UserPreferenceTemplate template = 
        		templateNameTask.execute(request, session).getResultObject();
        	
        	// An unknown template name does not fail creation. The id is cleared, and the default
        	// below takes over.
        	if (template != null && template.getPrefTemplateId() != null ) {
        		m_user.setUserPrefTemplateId(template.getPrefTemplateId());
        	}
        	else {
        		// Because we don't know the type of null passed to us from the operation, we set it ourselves.
        		m_user.setUserPrefTemplateId(null);
        	}
        }
        // If we haven't found any preference, set the default
        if (m_user.getUserPrefTemplateId() == null) {
        	// This is reached both when no template name was given and when the lookup found
        	// nothing.
        	m_user.setUserPrefTemplateId(UserPreferenceConstants.DEFAULT_TEMPLATE_ID);
        }
        
        //Create the user in OTDS
        OtdsAdminUtil otdsAdminUtil = new OtdsAdminUtil();
        
        // Any exception from the OTDS call is wrapped with the login name. No storage calls are
        // made in this task before this point.
        try
        {
            otdsAdminUtil.createUser(m_user, m_userGroups, m_isUserGrpAdmin, m_isSecPolicyAdmin);
        }
        catch(Exception e)
        {
            throw new BaseTeamsException("User Creation failed", "Unable to create user: " + m_user.getLoginName(), e);
        }
        
        TaskResult<TeamsUser> taskResult = new TaskResult<TeamsUser>();
        // The result is the same user object that was passed in. Its domain, display name and
        // template id may have been changed along the way.
        taskResult.setResultObject(m_user);

        log.debug("<<<CreateOtdsUserTask");

        return taskResult;
    }
}
