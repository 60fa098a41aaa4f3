/*
 * Creates a project asset and gives it its own security. A system user group and a system security
 * policy, both named from the new entity id, are created, and the policy grants that group all
 * permissions. The project is then assigned that policy plus the caller's policies, and the
 * session user is linked to it as participant and owner. executeTask runs these steps in a fixed
 * order: setupProjectSecurity appends the new policy id to the shared _securityPolicyIds field
 * before executeTask reads that field. Any failed subtask stops the run with a BaseTeamsException.
 */
package com.eldanex.server.workflow.task;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.bulk.BulkProcessingConstants;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.links.Link;
import com.eldanex.links.LinkTypeConstants;
import com.eldanex.metadata.MetadataConstants;
import com.eldanex.security.SecurityPermissions;
import com.eldanex.security.SecurityPolicy;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.UserCriteria;
import com.eldanex.security.UserGroup;
import com.eldanex.security.UserGroupConstants;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.links.task.AddOrUpdateLinkAssignmentsTask;
import com.eldanex.server.asset.security.task.AssignSecurityPolicesToNewAssetsTask;
import com.eldanex.server.asset.task.CreateAssetEntitiesTask;
import com.eldanex.server.asset.task.RetrieveAssetTask;
import com.eldanex.server.common.task.TaskExecutionOptions;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.security.task.CreateSecurityPolicyTask;
import com.eldanex.server.security.task.UpdateSecurityPolicyPermissionsTask;
import com.eldanex.server.security.task.UpsertUserGroupTask;
import com.eldanex.server.user.task.RetrieveUsersTask;
import com.eldanex.user.TeamsUser;
import com.eldanex.workflow.ProjectIdentifier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Creates a teams based project.
 *  
 */
public class CreateProjectTask extends TeamsTask<ProjectIdentifier>{

	/**
	 * Holds the caller's policy ids until setupProjectSecurity replaces it with a new list that
	 * also ends with the project's own policy id; executeTask reads it only after that
	 * replacement, so a null argument is tolerated.
	 */
	private Collection<TeamsNumberIdentifier> _securityPolicyIds;
	/**
	 * May be null, in which case no name is set on the project asset.
	 */
	private String _projectName;
	private static final Log log = LogFactory.getLog(CreateProjectTask.class);


    /**
     * Initializes the members of the task.
     * 
     * @param projectName
     * @param securityPolicyIds
     */
    public CreateProjectTask(String projectName,
            Collection<TeamsNumberIdentifier> securityPolicyIds) {

    	// The collection reference is stored as given; the caller's collection is never modified,
    	// because setupProjectSecurity copies it before adding to it.
    	_projectName = projectName;
        _securityPolicyIds = securityPolicyIds;
    }

    /**
     * No validation is performed.
     */
    @Override
    protected void validateRequestAndParameters(TaskRequest request,
                                                 SecuritySession session)
            throws BaseTeamsException {

    }

    /**
     * Steps: create the asset entity, build the project's group and policy, attach all policy ids
     * to the asset, assign them, then add the user links. The result object is a ProjectIdentifier
     * made from the new entity id.
     */
    @Override
    protected TaskResult<ProjectIdentifier> executeTask(TaskRequest request,
    		SecuritySession session)
            throws BaseTeamsException {

        log.trace(">>executeTask()");

        // Create the project asset
        Asset projectAsset = new Asset();
        // The session user becomes the creator, and the same user is later looked up for the
        // ownership links.
        projectAsset.setCreatorId(session.getUserId());
        projectAsset.setMetadataModelId(MetadataConstants.PROJECT_MODEL_ID);
        // The asset is created in state "LOCKED" with content type "NONE", and createProjectLinks
        // sets ignore-locks on its link task.
        projectAsset.setAssetState("LOCKED");
        projectAsset.setContentType("NONE");
        if (_projectName != null) {
            projectAsset.setName(_projectName);
        }
        
        if (log.isDebugEnabled()) {
            log.debug("Saving project asset " + projectAsset);
        }

        CreateAssetEntitiesTask createTask = new CreateAssetEntitiesTask(
                new Asset[] {projectAsset});
        TaskResult createResult = createTask.execute(request, session);
        // An unsuccessful create stops the task before any security objects exist.
        if (!createResult.isResultSuccessful()) {
            throw new BaseTeamsException("message.error.workflow.create-project-failed", "Unable to create project");
        }

        // Exactly one asset was submitted, so element 0 of the result array is the project entity;
        // its entity id names the security objects and becomes the returned identifier.
        AssetEntity projectEntity = ((AssetEntity[])createResult.getResultObject())[0];
        if (log.isDebugEnabled()) {
            log.debug("Created project " + projectEntity.getEntityId());
        }

        // Create the user group and security policy for default MURs on the project
        setupProjectSecurity(projectEntity, request, session);

        // assign the matching user security policies
        ArrayList<SecurityPolicy> policyList = new ArrayList<SecurityPolicy>(_securityPolicyIds.size());
        // Runs over the list built by setupProjectSecurity. For example, caller ids [5, 9] and a
        // new project policy 42 give policies 5, 9, 42 in that order. Each SecurityPolicy carries
        // only its id.
        for (TeamsNumberIdentifier policyId : _securityPolicyIds) {
            SecurityPolicy policy = new SecurityPolicy(policyId);
            policyList.add(policy);
        }
        // The policies are placed on the entity's asset, so the entity handed to the assignment
        // task below carries them.
        projectEntity.getAsset().setSecurityPolicyList(policyList);

        ArrayList<AssetEntity> entityList = new ArrayList<AssetEntity>(1);
        entityList.add(projectEntity);


        // This failure uses its own message key rather than the create-project-failed key used by
        // the other steps.
        if (!(new AssignSecurityPolicesToNewAssetsTask(entityList)).execute(request, session).isResultSuccessful()) {
            throw new BaseTeamsException("message.error.workflow.unable-to-assign-project-security-policies", "Unable to assign security polices to the project");
        }
            
       // Create the user and project asset links
       createProjectLinks(projectEntity, request, session);

       
       log.trace("<<executeTask()");
       TaskResult<ProjectIdentifier> result = new TaskResult<ProjectIdentifier>();
       // The identifier string is the entity id's string form, the same value embedded in the
       // TPROJ_ security names.
       result.setResultObject(new ProjectIdentifier(projectEntity.getEntityId().asString()));
       return result;
    }

    /**
     * Looks up the session user and that user's asset. It builds three links between the user and
     * the project and saves them in one task that receives both entities.
     */
    private void createProjectLinks(AssetEntity projectEntity, TaskRequest request,
                                 SecuritySession session) throws BaseTeamsException {
        log.trace(">>createProjectLinks()");
        
        // Create the links between the user and project
        TeamsUser user = retrieveUser(request, session);
        AssetIdentifier projectId = projectEntity.getAsset().getAssetId();
        // The user's asset id comes from the UoiId of the user's participant record, not from the
        // session user id.
        AssetIdentifier userAssetId = new AssetIdentifier(user.getParticipant().getUoiId());
        // The user entity is fetched so it can be passed to the link task alongside the project
        // entity.
        AssetEntity userEntity = new RetrieveAssetTask(userAssetId, true).execute(request, session).getResultObject();
        //Create the user to project link
        Link userLink = new Link(projectId, userAssetId, LinkTypeConstants.PROJECT_HAS_PARTICIPANT_OF_LINK_TYPE_ID);
        userLink.setFollowLatestVersionOfDestination(true);
        //Create a link to say the project is owned by the user.
        Link ownerLink = new Link(projectId, userAssetId, LinkTypeConstants.PROJECT_OWNED_BY_LINK_TYPE_ID);
        ownerLink.setFollowLatestVersionOfDestination(true);
        //Create a link to say the user is owner of the project.
        Link recipOwnerLink = new Link(userAssetId, projectId, LinkTypeConstants.PROJECT_OWNER_OF_LINK_TYPE_ID);
        // All three links follow the latest version of their destination. The last link points the
        // other way, from user to project.
        recipOwnerLink.setFollowLatestVersionOfDestination(true);
        Link[] links = {userLink, ownerLink, recipOwnerLink};
        
        AddOrUpdateLinkAssignmentsTask linksTask = new AddOrUpdateLinkAssignmentsTask(new AssetEntity[] {projectEntity, userEntity}, links);
        linksTask.setIgnoreLocks(true);
        // A failed link save aborts the whole creation with create-project-failed.
        if (!linksTask.execute(request, session).isResultSuccessful()) {
            throw new BaseTeamsException("message.error.workflow.create-project-failed", "Unable to add links");
        }

        log.trace("<<createProjectLinks()");
    }

    /**
     * Builds one name from the entity id, for example entity id 1234 gives TPROJ_1234. That name
     * is used for both the user group and the policy. One permission row grants the group all
     * permissions on the policy, and the policy id is then appended to _securityPolicyIds.
     */
    private void setupProjectSecurity(AssetEntity projectEntity, TaskRequest request, SecuritySession session)
        throws BaseTeamsException {

        log.trace(">>setupProjectSecurity()");

        String securityName = "TPROJ_" + projectEntity.getEntityId().asString();

        // Create the user group for the project
        TeamsNumberIdentifier userGroupId = createUserGroup(securityName, projectEntity.getEntityId(), request, session);

        // Create the security policy for default MURs on the project
        TeamsNumberIdentifier policyId = createSecurityPolicy(securityName, projectEntity.getEntityId(), request, session);

        // assign the all rights MUR
        SecurityPermissions perms = new SecurityPermissions();
        perms.setSecurityPolicyId(policyId);
        perms.setUserGroupId(userGroupId);
        perms.setAllPermissions(true);

        List<SecurityPermissions> permList = new ArrayList<SecurityPermissions>(1);
        permList.add(perms);

        UpdateSecurityPolicyPermissionsTask updateTask = new UpdateSecurityPolicyPermissionsTask(permList);
        // ALL_OR_NOTHING options are pushed onto the request just for this update and removed
        // right after it succeeds. The same bracketing is used in createUserGroup and
        // createSecurityPolicy.
        request.addExecutionOptions(new TaskExecutionOptions(BulkProcessingConstants.ErrorHandlingActions.ALL_OR_NOTHING, true, false));
        if (!updateTask.execute(request, session).isResultSuccessful()) {
            throw new BaseTeamsException("message.error.workflow.create-project-failed", "Unable to update security policy permissions");
        }
        request.removeExecutionOptions();

        // Add the new policy id to the list of assigned policies
        if ((_securityPolicyIds != null) && (!_securityPolicyIds.isEmpty())) {
            // A null or empty input becomes a fresh one-slot list. Otherwise the caller's ids are
            // copied in their order, so the add below never alters the caller's collection.
            _securityPolicyIds = new ArrayList<TeamsNumberIdentifier>(_securityPolicyIds); // make sure the policy ids list is mutable
        }
        else {
            _securityPolicyIds = new ArrayList<TeamsNumberIdentifier>(1);
        }
        // The project's own policy always ends up as the last id, which the loop in executeTask
        // relies on reading after this call.
        _securityPolicyIds.add(policyId);

        log.trace("<<setupProjectSecurity()");
    }

    /**
     * Upserts a group with the given name, a description naming the project and system ownership,
     * and returns the group id taken from the task's result object.
     */
    private TeamsNumberIdentifier createUserGroup(String securityName, TeamsIdentifier projectId,
        TaskRequest request, SecuritySession session) throws BaseTeamsException {

        UserGroup userGroup = new UserGroup(securityName,
                "System generated user group for project " + projectId.asString(),
                UserGroupConstants.EVERYONE_USER_GROUP_ID);

        userGroup.setOwnershipType("SYSTEM");
                
        if (log.isDebugEnabled()) {
            log.debug("Creating user group " + securityName);
        }

        request.addExecutionOptions(new TaskExecutionOptions(BulkProcessingConstants.ErrorHandlingActions.ALL_OR_NOTHING, true, false));

        UpsertUserGroupTask upsertTask = new UpsertUserGroupTask(UserGroupConstants.EVERYONE_USER_GROUP_ID, userGroup);
        TaskResult result = upsertTask.execute(request, session);
        if (!result.isResultSuccessful()) {
            throw new BaseTeamsException("message.error.workflow.create-project-failed", "Could not create user group");
        }

        request.removeExecutionOptions();

        TeamsNumberIdentifier userGroupId = (TeamsNumberIdentifier)result.getResultObject();

        if (log.isDebugEnabled()) {
            log.debug("Created user group with id " + userGroupId);
        }
        
        return userGroupId;
    }

    /**
     * Creates a system-owned policy with the session user as its only administrator and returns
     * the new policy id from the task's result object.
     */
    private TeamsNumberIdentifier createSecurityPolicy(String securityName, TeamsIdentifier projectId,
            TaskRequest request, SecuritySession session)
        throws BaseTeamsException {

        // A TeamsUser carrying only the session user's id is used to name the administrator.
        TeamsUser user = new TeamsUser();
        user.setUserId(session.getUserId());

        SecurityPolicy policy = new SecurityPolicy();
        policy.setName(securityName);
        policy.setDescription("System generated security policy for project " + projectId.asString());
        policy.setAdministrators(new TeamsUser[] {user});
        policy.setOwnershipType("SYSTEM");

        CreateSecurityPolicyTask createPolicyTask = new CreateSecurityPolicyTask(policy);
        request.addExecutionOptions(new TaskExecutionOptions(BulkProcessingConstants.ErrorHandlingActions.ALL_OR_NOTHING, true, false));
        
        TaskResult policyResult = createPolicyTask.execute(request, session);
        if (!policyResult.isResultSuccessful()) {
            throw new BaseTeamsException("message.error.workflow.create-project-failed", "Unable to create security policy");
        }

        request.removeExecutionOptions();

        return (TeamsNumberIdentifier)policyResult.getResultObject();
    }

    /**
     * Fetches users matching the session user id and requires exactly one. A null or empty result
     * and more than one match each raise create-project-failed with the user id as an argument.
     */
    private TeamsUser retrieveUser(TaskRequest request, SecuritySession session)
        throws BaseTeamsException {

        log.trace(">>retrieveUser()");
        // Retrieve the user of the current session
        UserCriteria criteria = new UserCriteria();
        criteria.setUserId(session.getUserId());
        // Unchecked cast of the untyped result object to a list of users.
        List<TeamsUser> userList = (List<TeamsUser>)new RetrieveUsersTask(criteria).execute(request, session).getResultObject();

        if ((userList == null) || (userList.isEmpty())) {
            throw new BaseTeamsException("message.error.workflow.create-project-failed",
                "Cannot retrieve user with id " + session.getUserId(), session.getUserId());
        }

        if (userList.size() > 1) {
            throw new BaseTeamsException("message.error.workflow.create-project-failed",
                "Mulitple results found for user with id " + session.getUserId(), session.getUserId());
        }

        log.trace("<<retrieveUser()");
        return userList.get(0);
    }
}
