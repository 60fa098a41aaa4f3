/*
 * Creates a user account in the OTDS directory after checking the target partition and the license
 * user limit, and returns the prepared user. executeTask first puts the user in the configured
 * default partition when no domain is given. It then refuses partitions that
 * RetrieveIsSynchronizedPartitionTask reports as synchronized and enforces the license maximum.
 * Next it validates the required fields, composes the display name and resolves a preference
 * template id. Finally OtdsAdminUtil.createUser receives the user, its groups and both
 * administrator flags. The same m_user object is changed step by step and is handed back as the
 * result.
 */
package com.eldanex.server.user.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.LicenseException;
import com.eldanex.common.prefs.Preferences;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.license.LicenseInfo;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.license.task.GetLicenseInfoTask;
import com.eldanex.server.user.preference.task.GetUserPreferenceTemplateByNameTask;
import com.eldanex.user.TeamsUser;
import com.eldanex.user.preference.UserPreferenceConstants;
import com.eldanex.user.preference.UserPreferenceTemplate;
import com.weldero.mediamanager.otds.admin.OtdsAdminUtil;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Adds a new user to OTDS.
 */
public class CreateUserInOtdsTask extends UserTask
{
    private final static Log log = LogFactory.getLog(CreateUserInOtdsTask.class);

    /**
     * Changed in place during execution (domain, name, template id), and this same object is
     * returned as the task result.
     */
    private TeamsUser m_user;
    private List<TeamsNumberIdentifier> m_userGroups;
    private boolean m_isUserGrpAdmin;
    private boolean m_isSecPolicyAdmin;
    /**
     * Name of a preference template, used only when the user has no template id yet.
     */
    private String m_prefTemplate;

    /**
     * Read once when the class loads, and supplies the partition for users that arrive without a
     * domain name.
     */
    private static String OTMM_DEF_PARTITION = Preferences
            .getPreference("OTDS", "GENERAL", "OTMM_USER_PARTITION");

    public CreateUserInOtdsTask(TeamsUser user, List<TeamsNumberIdentifier> userGroups,
            Boolean isCandidateUserGroupAdministrator,
            Boolean isCandidateSecurityPolicyAdministrator, String preferenceTemplate) {
        this.m_user = user;
        this.m_userGroups = userGroups;
        // Both Boolean arguments are unboxed into primitive fields, so callers must pass non-null
        // values or the constructor throws NullPointerException.
        this.m_isUserGrpAdmin = isCandidateUserGroupAdministrator;
        this.m_isSecPolicyAdmin = isCandidateSecurityPolicyAdministrator;
        this.m_prefTemplate = preferenceTemplate;
    }

    /**
     * Runs the <code>CreateUserInOtdsTask</code> task.
     * 
     * @param request
     *            the task request.
     * @param session
     *            the current user session.
     * @return a result object containing the created user.
     */
    @Override
    protected TaskResult executeTask(TaskRequest request, SecuritySession session)
            throws BaseTeamsException {
        log.debug(">>>CreateOtdsUserTask");

        // The domain is defaulted before anything else so that the synchronized-partition check
        // and the domain assertions below both see the partition actually used.
        String userDomain = m_user.getDomainName();
		if (userDomain == null || userDomain.length()==0) {
			log.warn("User domain is empty. Creating user in default partition");
			m_user.setDomainName(OTMM_DEF_PARTITION);
		}

		TeamsTask task = null;
		TaskResult result = null;

		// Check if the user domain is read-only. If yes, user creation isn't
		// allowed
		task = new RetrieveIsSynchronizedPartitionTask(
				m_user.getDomainName());
		// The result object is cast to Boolean and unboxed, so the task must return a non-null
		// Boolean; true aborts creation before any license or field checks.
		result = task.execute(request, session);
		Boolean isSyncPartition = (Boolean) result.getResultObject();

		if (isSyncPartition) {
			throw new BaseTeamsException(
					"message.error.security.write.to.ldap",
					"User Creation failed.  Contact system administrator.");
		}

        // check if maximum number of users has been reached per license
        boolean maxUsersReached = false;
        int currentUsers = 0;
        int maxUsers = 0;
        try
        {
            // first get number of enabled users
            task = new RetrieveEnabledUserCountTask();
            result = task.execute(request, session);
            currentUsers = ((Integer) result.getResultObject()).intValue();

            // next get max users allowed per license
            task = new GetLicenseInfoTask();
            result = task.execute(request, session);
            LicenseInfo licenseInfo = (LicenseInfo) result.getResultObject();
            maxUsers = licenseInfo.getMaxUsers();
            
            // A limit of zero or less means no limit; with maxUsers 50, a count of 49 passes while
            // 50 or more is rejected.
            maxUsersReached = (maxUsers > 0) && (currentUsers >= maxUsers);
        }
        catch (Exception e)
        {
            // Any failure while counting users or reading the license, including a null result, is
            // treated as the limit being reached.
            maxUsersReached = true;
        }

        // throw exception if maximum number of users has been reached
        if (maxUsersReached)
        {
            throw new LicenseException("message.error.security.license.maxusersreached",
                    "Eldanex license maximum number of users has been reached.");
        }

        // Validation runs only after the partition and license checks have passed, so those checks
        // apply even to incomplete users.
        assertParameterNotNull("Teams User", m_user);
        assertParameterNotNull("Teams User login", m_user.getLoginName());
        assertParameterNotNull("Participant data", m_user.getParticipant());
        assertParameterNotNull("Teams User first name", m_user.getParticipant()
                .getFirstName());
        assertParameterNotNull("Teams User last name", m_user.getParticipant()
                .getLastName());
        assertParameterNotNull("Teams User password", m_user.getsUserId());
        assertParameterNotNull("Teams User domain name", m_user.getDomainName());
        assertParameter("Teams User first name", m_user.getParticipant().getFirstName()
                .length() > 0, "Name must have non zero length");
        assertParameter("Teams User last name", m_user.getParticipant().getLastName()
                .length() > 0, "Name must have non zero length");
        assertParameter("Teams User domain name", m_user.getDomainName().length() > 0,
                "User domain name must have non zero length");
        assertParameter("Teams User password", m_user.getsUserId().length() > 0,
                "User password must have non zero length");

        // The display name is built from both name parts, which were checked non-empty above;
        // first name "First" and last name "Last" give "Last, First".
        m_user.getParticipant();

        // create the user's name from the first and last name
        m_user.setName(m_user.getParticipant().getLastName() + ", "
                + m_user.getParticipant().getFirstName());
        
        // The template is looked up by name only when the user carries no template id yet, so an
        // id already set by the caller is kept.
        if ((m_prefTemplate != null) && (m_prefTemplate != "")
                && (m_user.getUserPrefTemplateId() == null)) {
            GetUserPreferenceTemplateByNameTask templateNameTask = new GetUserPreferenceTemplateByNameTask(
                    m_prefTemplate);
            UserPreferenceTemplate template = (UserPreferenceTemplate) templateNameTask
                    .execute(request, session).getResultObject();

            // An unknown template name, or one without an id, leaves the id null, which the
            // default check below then replaces.
            if ((template != null) && (template.getPrefTemplateId() != null)) {
                m_user.setUserPrefTemplateId(template.getPrefTemplateId());
            } else {
                m_user.setUserPrefTemplateId(null);
            }
        }

        // This guarantees a non-null template id before the user is sent to OTDS.
        if (m_user.getUserPrefTemplateId() == null) {
            m_user.setUserPrefTemplateId(UserPreferenceConstants.DEFAULT_TEMPLATE_ID);
        }

        OtdsAdminUtil otdsAdminUtil = new OtdsAdminUtil();
        // Any exception from the OTDS call is wrapped in a BaseTeamsException that names the
        // login, with the cause attached.
        try {
			otdsAdminUtil.createUser(m_user, m_userGroups, m_isUserGrpAdmin,
					m_isSecPolicyAdmin);
		} catch (Exception e) {
			throw new BaseTeamsException("User Creation failed",
					"Unable to create user: " + m_user.getLoginName(), e);
        }        
        
        // The result object is the prepared m_user, not an object read back from OTDS.
        TaskResult taskResult = new TaskResult<TeamsUser>();
        taskResult.setResultObject(m_user);

        log.debug("<<<CreateOtdsUserTask");

        return (taskResult);
    }
}
