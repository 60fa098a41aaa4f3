/*
 * Creates a local user and its participant record in a fixed order. First it sets the license type
 * and, for Standard users only, enforces the license user cap. Then it validates the required
 * fields and creates a locked participant asset visible through security policy 1. It resolves the
 * preference template, persists the user through UserStorageManager, and creates the participant
 * linked to both the asset id and the new user id. Finally it unlocks the asset, saves two
 * container lock rows keyed by the user id, and logs a user event when the unlock reports success.
 */
package com.eldanex.server.user.task;

import com.eldanex.asset.Asset;
import com.eldanex.common.MetadataModelConstants;
import com.eldanex.common.NameValue;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.LicenseException;
import com.eldanex.entity.TeamsIdMap;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.license.LicenseInfo;
import com.eldanex.role.RoleFeatureEnablement;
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
import com.eldanex.user.UserConstants;
import com.eldanex.user.preference.UserPreferenceConstants;
import com.eldanex.user.preference.UserPreferenceTemplate;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Session;

/**
 * Service task that creates a user and user object.
 * 
 */
public class CreateUserTask extends UserTask
{
    private static final Log log = LogFactory.getLog(CreateUserTask.class);
    
    /**
     * The user to create; executeTask mutates it in place (license type, display name, preference
     * template id) before handing it to the storage manager.
     */
    private TeamsUser m_user;
    /**
     * Passed unchanged to UserStorageManager.createUser as the groups for the new user.
     */
    private List m_userGroups;
    private boolean m_isUserGrpAdmin;
    private boolean m_isSecPolicyAdmin;
    private String m_prefTemplate;

    private List<RoleFeatureEnablement> roleFeatures = null;

    /**
     * Constructs a new CreateUserTask.
     * 
     * @param user Represents the user to be created.
     * @param userGroups List of teams Ids for user group which contain the new user
     * @param isCandidateUserGroupAdministrator Indicates if the new user is administrator of the user group
     * @param isCandidateSecurityPolicyAdministrator Indicates if the new user is administrator of the security policy containing the user
     * @param preferenceTemplate The user's preference template
     */
    public CreateUserTask(TeamsUser user,
            List userGroups,
            Boolean isCandidateUserGroupAdministrator, 
            Boolean isCandidateSecurityPolicyAdministrator, String preferenceTemplate)
    {
        // The Boolean arguments are auto-unboxed into the primitive fields here, so passing null
        // for either flag throws a NullPointerException at construction.
        m_user = user;
        m_userGroups = userGroups;
        m_isUserGrpAdmin = isCandidateUserGroupAdministrator;
        m_isSecPolicyAdmin = isCandidateSecurityPolicyAdministrator;
        m_prefTemplate = preferenceTemplate;

    }

    /**
     * Executes the task of creating a User.
     * 
     */
    @Override
    protected TaskResult executeTask(TaskRequest request, SecuritySession session)
    throws BaseTeamsException
    {
        log.debug(">>>CreateUserTask");
        
        TeamsTask task = null;
        TaskResult result = null;
        
        //Check if max users reached before creating new user and if we are creating a standard user
        boolean maxUsersReached = false;
        // currentUsers and maxUsers stay 0 for non-Standard license types, so the cap check below
        // is skipped entirely for them.
        int currentUsers = 0, maxUsers = 0;
        
        //set user license type
        UserConstants.LicenseType licenseType = UserStorageManager.getInstance().getLicenseTypeForUser(request, session, m_user);
        // The storage manager decides the license type; it must be set before the comparison
        // below, which reads it back from the user.
        m_user.setLicenseType(licenseType);
        
        // The case-insensitive string comparison against Standard's name means only Standard users
        // count toward the licensed maximum.
        if ( m_user.getLicenseType().getLicenseType().equalsIgnoreCase(UserConstants.LicenseType.Standard.toString()) )
        {
        	task = new RetrieveUserTypeToCountMap();
        	result = task.execute(request, session);
        	Map<String,Integer> map = (Map<String,Integer>) result.getResultObject();
        	// The count of enabled Standard users is read from the map under the key
        	// "StandardEnabled".
        	currentUsers = map.get("StandardEnabled").intValue();
        	
        	task = new GetLicenseInfoTask();
            result = task.execute(request, session);
            LicenseInfo licenseInfo = (LicenseInfo) result.getResultObject();
            maxUsers = licenseInfo.getMaxUsers();
            // A maxUsers of 0 or less means no cap. For example, with maxUsers 50, 49 existing
            // users pass but 50 existing users throw LicenseException.
            maxUsersReached =  maxUsers > 0 && currentUsers >= maxUsers;
            
            if ( maxUsersReached )
            {
                throw new LicenseException("message.error.security.license.maxusersreached", 
                        "Eldanex license maximum number of users has been reached.");
            }
        }

        
        // Validation runs after the license check, so a capped license rejects the request before
        // field errors are reported.
        assertParameterNotNull("Teams User", m_user);
        assertParameterNotNull("Teams User login", m_user.getLoginName());
        assertParameterNotNull("Participant data", m_user.getParticipant());
        assertParameterNotNull("Teams User first name", m_user.getParticipant().getFirstName());
        assertParameterNotNull("Teams User last name", m_user.getParticipant().getLastName());
        assertParameterNotNull("Teams User domain name", m_user.getDomainName());
        assertParameter("Teams User first name", m_user.getParticipant().getFirstName().length() > 0,
                "Name must have non zero length");
        assertParameter("Teams User last name", m_user.getParticipant().getLastName().length() > 0,
                "Name must have non zero length");
        assertParameter("Teams User domain name", m_user.getDomainName().length() > 0,
                "User domain name must have non zero length");

        // A reference to the participant is kept so it can later be completed with the asset and
        // user ids and passed to CreateParticipantTask.
        ParticipantData participant = m_user.getParticipant();
        
        // Set the users name field to be lastname, firstname
        m_user.setName(m_user.getParticipant().getLastName()
                + ", "
                + m_user.getParticipant().getFirstName());

        if(log.isDebugEnabled())
            log.debug("Creating the asset to which the new "
                    + "user-participant will be associated.");
        
        Date now = new Date();
        
        // Create participant asset outside the users hierarchy, then assign to everyone policy, unlock when finished
        Asset[] assets = new Asset[1];
        // The asset is created LOCKED, with both state and lock owned by the caller and stamped
        // with the same time. It stays locked until UnlockAssetsTask runs after the participant
        // exists.
        Asset asset = new Asset(null);
        asset.setName(m_user.getName());
        asset.setMetadataModelId(MetadataModelConstants.METADATA_MODEL_ID__PARTICIPANT);
        asset.setAssetState("LOCKED");
        asset.setAssetStateUserId(session.getUserId());
        asset.setAssetStateLastUpdateDate(now);
        asset.setAssetLockStateUserId(session.getUserId());
        asset.setAssetLockStateLastUpdateDate(now);
        assets[0] = asset;
 
        task = new CreateAssetEntitiesTask(assets);
        result = task.execute(request, session);
        
        AssetEntity[] assetEntities = (AssetEntity[])result.getResultObject();
        
        if(log.isDebugEnabled())
        	if(assetEntities != null && assetEntities.length > 0)
        		log.debug("Created assetId = " + assetEntities[0].getAsset().getAssetId());
        	else
        		log.debug("Unable to create asset.");

        // The asset id of the first created entity identifies the participant. It is used both for
        // the policy assignment and as the participant's UOI id.
        TeamsIdentifier participantAssetId = assetEntities[0].getAsset().getAssetId();

        
        // Put participant asset in everyone so that users everywhere may see participant records
        if(log.isDebugEnabled())
            log.debug("Trying to assign new asset to security policy " +
	                    "number one (Everyone).");

		// Policy id 1 is the one the debug message calls Everyone; assigning it lets users
		// everywhere see participant records.
		TeamsNumberIdentifier everyoneSecurityPolicyId = new TeamsNumberIdentifier(new Long("1"));
		
		List securityPolicyIdList = new ArrayList();
		securityPolicyIdList.add(everyoneSecurityPolicyId);
		
		TeamsIdMap entityIdToPolicyIdListMap = new TeamsIdMap();
		// The map pairs the single asset id with a one-element list of policy ids.
		entityIdToPolicyIdListMap.putTeamsIdAndAssociatedObject(participantAssetId, securityPolicyIdList);
		
		SecurityPolicyEntityStorageManager.getInstance().assignPoliciesToEntities(entityIdToPolicyIdListMap,
							session, request.getStorageContext());
        
        
        if(log.isDebugEnabled())
            log.debug("Now creating user through UserStorageManager.");
        // Before we save the user to the db, we look up the preference template id
        // to associate the user w/.
    	if(m_prefTemplate != null && StringUtils.isNotEmpty(m_prefTemplate) && m_user.getUserPrefTemplateId() == null) {
        	GetUserPreferenceTemplateByNameTask templateNameTask = new GetUserPreferenceTemplateByNameTask(m_prefTemplate);
        	UserPreferenceTemplate template = 
        		templateNameTask.execute(request, session).getResultObject();
        	
        	// A template without an id is treated the same as one that was not found.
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
        	// Any path that leaves the id null, including an empty name or an unknown template,
        	// falls back to the default template.
        	m_user.setUserPrefTemplateId(UserPreferenceConstants.DEFAULT_TEMPLATE_ID);
        }
        // The returned user, not m_user, supplies the user id used for the participant and lock
        // rows below.
        TeamsUser user = UserStorageManager.getInstance().createUser(m_user,
                m_userGroups,
                m_isUserGrpAdmin,
                m_isSecPolicyAdmin,
                request.getStorageContext(),
                session);
        
        if(log.isDebugEnabled())
            log.debug("Now creating participant record.");
        
        // This step must follow createUser, because the participant needs the persisted user's id
        // as well as the asset id created earlier.
        participant.setUoiId(assetEntities[0].getAsset().getAssetId().asString());
        participant.setTeamsUserId(user.getUserId().asString());
        task = new CreateParticipantTask(participant);
        task.execute(request, session);

		// Unlock participant asset(s), remove lock
        task = new UnlockAssetsTask(asset.getAssetId());
        // The unlock's result stays in result and later decides whether the creation event is
        // logged.
        task.execute(request, session);
        
        // Each lock key is the user id with a suffix. For example, user id 12 gives keys "12N" and
        // "12Y". DeleteUserTask looks up and deletes rows with these same keys.
        ObjectLockEntity privateFolderLockEntity = new ObjectLockEntity(user.getUserId().asString()+"N", "CONTAINER", "UNLOCKED");
        ObjectLockEntity privateOrphanLockEntity = new ObjectLockEntity(user.getUserId().asString()+"Y", "CONTAINER", "UNLOCKED");
        Session hibSession = request.getStorageContext().getHibernateSession();
        hibSession.save(privateOrphanLockEntity);
        hibSession.save(privateFolderLockEntity);
        // The flush sends both inserts to the database now, within the request's storage context
        // session, rather than at a later flush.
        hibSession.flush();
        
        TaskResult taskResult = new TaskResult();
        
        taskResult.setResultObject(user);
        // Result code 0 is set unconditionally; failures in earlier steps surface as exceptions
        // instead.
        taskResult.getResultDetails().setResultCode(0);
        
        // The event is recorded only when the unlock task's result reports success.
        if(result.isResultSuccessful()) {
        	List<NameValue> nvList = new ArrayList<NameValue>();
        	nvList.add(new NameValue("First Name", m_user.getParticipant().getFirstName()));
        	nvList.add(new NameValue("Last Name", m_user.getParticipant().getLastName()));
        	// Records event id 40007 with value 4, the login, email, user id and the first and
        	// last names as name/value details.
        	super.logUserEvent(request, session, 
            		new TeamsIdentifier(String.valueOf(40007)),
            		4,
            		m_user.getLoginName(),
            		m_user.getEmailAddress(),
            		m_user.getUserId(),
            		nvList);
        }
        
        log.debug("<<<CreateUserTask");

        return taskResult;
    }
}
