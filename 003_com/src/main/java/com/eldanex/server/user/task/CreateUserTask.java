/*
 * Creates a user in the Teams database together with the participant asset, participant record and
 * private folder lock rows that belong to it. executeTask enforces the license user limit and
 * validates the required fields. It then creates a locked participant asset and assigns it to
 * security policy 1. After resolving the preference template it stores the user through
 * UserStorageManager. The new asset id and the new user id are linked in a participant record, and
 * the asset is unlocked. The user id then keys two container lock rows. The order matters: the
 * asset id is needed for the policy and participant steps, and the stored user id is needed for
 * the participant and lock rows.
 */
package com.eldanex.server.user.task;

import com.eldanex.asset.Asset;
import com.eldanex.common.MetadataModelConstants;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.LicenseException;
import com.eldanex.entity.TeamsIdMap;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.license.LicenseInfo;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.task.CreateAssetEntitiesTask;
import com.eldanex.server.asset.task.UnlockAssetsTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.license.task.GetLicenseInfoTask;
import com.eldanex.server.lock.entity.ObjectLockEntity;
import com.eldanex.server.security.entity.SecurityPolicyEntityStorageManager;
import com.eldanex.server.user.entity.UserStorageManager;
import com.eldanex.server.user.preference.task.GetUserPreferenceTemplateByNameTask;
import com.eldanex.server.workflow.task.CreateParticipantTask;
import com.eldanex.user.ParticipantData;
import com.eldanex.user.TeamsUser;
import com.eldanex.user.preference.UserPreferenceConstants;
import com.eldanex.user.preference.UserPreferenceTemplate;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Session;

/**
 * Adds a new user to the Teams database.
 */
public class CreateUserTask extends UserTask
{
    private final static Log log = LogFactory.getLog(CreateUserTask.class);

    /**
     * Caller-supplied user that receives its composed name and template id here; the stored copy
     * returned by UserStorageManager is what the task returns.
     */
    private TeamsUser m_user;

    /**
     * Raw list of group identifiers, passed unchanged to UserStorageManager.createUser.
     */
    private List m_userGroups;

    private boolean m_isUserGrpAdmin;

    private boolean m_isSecPolicyAdmin;

    private String m_prefTemplate;

    public CreateUserTask(TeamsUser user, List userGroups,
            Boolean isCandidateUserGroupAdministrator,
            Boolean isCandidateSecurityPolicyAdministrator, String preferenceTemplate)
    {
        m_user = user;
        m_userGroups = userGroups;
        // The Boolean arguments are unboxed, so null values throw NullPointerException when the
        // task is constructed.
        m_isUserGrpAdmin = isCandidateUserGroupAdministrator;
        m_isSecPolicyAdmin = isCandidateSecurityPolicyAdministrator;
        m_prefTemplate = preferenceTemplate;
    }

    /**
     * Runs the <code>CreateUserTask</code> task.
     * 
     * @param request
     *            the task request.
     * @param session
     *            the current user session.
     * @return a result object containing the created user.
     */
    @Override
    protected TaskResult executeTask(TaskRequest request, SecuritySession session)
            throws BaseTeamsException
    {
        log.debug(">>>CreateUserTask");

        TeamsTask task = null;
        TaskResult result = null;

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
            
            // A non-positive license maximum disables the limit; otherwise creation is refused
            // once the enabled-user count equals or exceeds it, e.g. 10 of 10.
            maxUsersReached = (maxUsers > 0) && (currentUsers >= maxUsers);
        }
        catch (Exception e)
        {
            // Any failure while counting users or reading the license, including a null result,
            // blocks creation as if the limit had been reached.
            maxUsersReached = true;
        }

        // throw exception if maximum number of users has been reached
        if (maxUsersReached)
        {
            throw new LicenseException("message.error.security.license.maxusersreached",
                    "Eldanex license maximum number of users has been reached.");
        }

        // Unlike the OTDS variant, domain name is required here with no default, and no password
        // field is checked.
        assertParameterNotNull("Teams User", m_user);
        assertParameterNotNull("Teams User login", m_user.getLoginName());
        assertParameterNotNull("Participant data", m_user.getParticipant());
        assertParameterNotNull("Teams User first name", m_user.getParticipant()
                .getFirstName());
        assertParameterNotNull("Teams User last name", m_user.getParticipant()
                .getLastName());
        assertParameterNotNull("Teams User domain name", m_user.getDomainName());
        assertParameter("Teams User first name", m_user.getParticipant().getFirstName()
                .length() > 0, "Name must have non zero length");
        assertParameter("Teams User last name", m_user.getParticipant().getLastName()
                .length() > 0, "Name must have non zero length");
        assertParameter("Teams User domain name", m_user.getDomainName().length() > 0,
                "User domain name must have non zero length");

        // This same ParticipantData instance is later given the asset id and user id and then
        // passed to CreateParticipantTask.
        ParticipantData participant = m_user.getParticipant();

        // create the user's name from the first and last name
        m_user.setName(m_user.getParticipant().getLastName() + ", "
                + m_user.getParticipant().getFirstName());

        // assosiate the user object with an asset
        log.debug("Creating the asset to which the new user-participant will be associated.");

        // A single-element array is needed because CreateAssetEntitiesTask works on an array of
        // assets.
        Asset[] assets = new Asset[1];
        Asset asset = new Asset(null);
        asset.setName(m_user.getName());
        asset.setMetadataModelId(MetadataModelConstants.METADATA_MODEL_ID__PARTICIPANT);
        // The asset is created LOCKED by the session user and stays in that state until
        // UnlockAssetsTask runs after the participant record exists.
        asset.setAssetState("LOCKED");
        asset.setAssetStateUserId(session.getUserId());
        asset.setAssetStateLastUpdateDate(new java.util.Date());
        assets[0] = asset;
        task = new CreateAssetEntitiesTask(assets);
        result = task.execute(request, session);

        AssetEntity[] assetEntities = (AssetEntity[]) result.getResultObject();
        if (log.isDebugEnabled())
        {
            if ((assetEntities != null) && (assetEntities.length > 0))
            {
                log.debug("Created assetId = " + assetEntities[0].getAsset().getAssetId());
            }
            else
            {
                log.debug("Unable to create asset.");
            }
        }

        // The first created entity's asset id is reused for the policy assignment and later as the
        // participant's uoi id.
        TeamsIdentifier participantAssetId = assetEntities[0].getAsset().getAssetId();

        // Assign the new asset to security policy one (i.e. Everyone);
        log.debug("Trying to assign new asset to security policy number one (Everyone).");
        // assignPoliciesToEntities takes a map from entity id to a list of policy ids, so policy 1
        // is wrapped in a one-element list keyed by the new asset id.
        TeamsNumberIdentifier everyoneSecurityPolicyId = new TeamsNumberIdentifier(new Long(
                "1"));
        List securityPolicyIdList = new ArrayList();
        securityPolicyIdList.add(everyoneSecurityPolicyId);
        TeamsIdMap entityIdToPolicyIdListMap = new TeamsIdMap();
        entityIdToPolicyIdListMap.putTeamsIdAndAssociatedObject(participantAssetId,
                securityPolicyIdList);
        SecurityPolicyEntityStorageManager.getInstance().assignPoliciesToEntities(
                entityIdToPolicyIdListMap, session, request.getStorageContext());

        log.debug("Now creating user through UserStorageManager.");

        // A template id already present on the user wins; a template name that cannot be resolved
        // clears the id so that the default applies next.
        if ((m_prefTemplate != null) && (m_prefTemplate != "")
                && (m_user.getUserPrefTemplateId() == null))
        {
            GetUserPreferenceTemplateByNameTask templateNameTask = new GetUserPreferenceTemplateByNameTask(
                    m_prefTemplate);
            UserPreferenceTemplate template = (UserPreferenceTemplate) templateNameTask
                    .execute(request, session).getResultObject();

            if ((template != null) && (template.getPrefTemplateId() != null))
            {
                m_user.setUserPrefTemplateId(template.getPrefTemplateId());
            }
            else
            {
                m_user.setUserPrefTemplateId(null);
            }
        }

        // The user is stored only after a template id is guaranteed and the participant asset
        // exists with its policy.
        if (m_user.getUserPrefTemplateId() == null)
        {
            m_user.setUserPrefTemplateId(UserPreferenceConstants.DEFAULT_TEMPLATE_ID);
        }

        // call user storage manager to create the new user in the database
        TeamsUser user = UserStorageManager.getInstance().createUser(m_user, m_userGroups,
                m_isUserGrpAdmin, m_isSecPolicyAdmin, request.getStorageContext(), session);

        log.debug("Now creating participant record.");
        // assemble the participant data
        participant.setUoiId(assetEntities[0].getAsset().getAssetId().asString());
        // The user id comes from the user returned by the storage manager, since that is the
        // stored record, not from m_user.
        participant.setTeamsUserId(user.getUserId().asString());
        task = new CreateParticipantTask(participant);
        task.execute(request, session);

        // Unlock the asset.
        task = new UnlockAssetsTask(asset.getAssetId());
        // asset.getAssetId() is read from the local Asset object passed to
        // CreateAssetEntitiesTask, and the unlock runs only after the participant record has been
        // created.
        task.execute(request, session);

        // Add lock records for the user's two "virtual" private folders, whose ids are
        // the user's id plus the letter "N" and the user's id plus the letter "Y".
        ObjectLockEntity privateFolderLockEntity = new ObjectLockEntity(
                user.getUserId().asString() + "N", "CONTAINER",
                "UNLOCKED");
        // For a user id "123", the two rows get the ids "123N" and "123Y", both as UNLOCKED
        // containers.
        ObjectLockEntity privateOrphanLockEntity = new ObjectLockEntity(
                user.getUserId().asString() + "Y", "CONTAINER",
                "UNLOCKED");

        Session hibSession = request.getStorageContext().getHibernateSession();
        hibSession.save(privateOrphanLockEntity);
        hibSession.save(privateFolderLockEntity);
        // The flush writes both lock rows to the database within this task instead of waiting for
        // the session to flush later.
        hibSession.flush();

        TaskResult taskResult = new TaskResult<TeamsUser>();
        taskResult.setResultObject(user);
        // Result code 0 is set explicitly on the returned result.
        taskResult.getResultDetails().setResultCode(0);

        // At this point result still holds the outcome of UnlockAssetsTask, so the user event is
        // logged only when the unlock reported success.
        if (result.isResultSuccessful())
        {
            // Passes event id 40007, the value 4, and m_user's login and email to the inherited
            // logUserEvent.
            super.logUserEvent(request, session, new TeamsIdentifier(String
                    .valueOf(40007)),
                    4, m_user.getLoginName(), m_user
                            .getEmailAddress());
        }

        log.debug("<<<CreateUserTask");

        return (taskResult);
    }
}
