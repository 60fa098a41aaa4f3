/*
 * Exposes role and feature administration as a stateless session bean with local and remote views.
 * Each public method builds one task object from its arguments and hands it, with the caller's
 * SecuritySession, to the inherited executeTask. It then returns the task result's object, cast to
 * the expected type. The class declares no instance fields, so its methods need no particular call
 * order. The methods that take no role id resolve the role from the session and delegate to their
 * ForRole counterparts.
 */
package com.eldanex.server.role.bean;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.role.Feature;
import com.eldanex.role.RestrictedFunctionalityToken;
import com.eldanex.role.Role;
import com.eldanex.role.RoleFeatureEnablement;
import com.eldanex.role.RoleIdentifier;
import com.eldanex.role.RolePermissions;
import com.eldanex.role.interfaces.RoleService;
import com.eldanex.role.interfaces.RoleServiceLocal;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.bean.TeamsSessionBean;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.role.task.CheckRoleFeaturePermissionsTask;
import com.eldanex.server.role.task.CreateUpdateFeatureTask;
import com.eldanex.server.role.task.CreateUpdateRoleTask;
import com.eldanex.server.role.task.DeleteFeaturesTask;
import com.eldanex.server.role.task.DeleteRolesTask;
import com.eldanex.server.role.task.DisableAllFeaturesForRoleTask;
import com.eldanex.server.role.task.DisableFeaturesForRoleTask;
import com.eldanex.server.role.task.EnableFeaturesForRoleTask;
import com.eldanex.server.role.task.FindFeaturesByRegExpTask;
import com.eldanex.server.role.task.RetrieveAllFeaturesTask;
import com.eldanex.server.role.task.RetrieveRestrictedFunctionalityTokensTask;
import com.eldanex.server.role.task.RetrieveRoleFeaturePermissionsTask;
import com.eldanex.server.role.task.RetrieveRolePermissionsTask;
import com.eldanex.server.role.task.RetrieveRolesTask;
import com.eldanex.server.role.task.SaveUpdateFeatureTask;
import com.eldanex.server.role.task.SaveUpdateRolesTask;

import java.util.List;

import javax.annotation.Resource;
import javax.annotation.Resources;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Stateless 
@Local(RoleServiceLocal.class)
@Remote(RoleService.class)
@Resources({
// Each entry declares a name in the bean's environment and the global JNDI name it is bound to.
// Declared at class level, they can be looked up by name rather than injected into fields.
@Resource(type=DataSource.class,		
			name="jdbc/teamsdb",		
			lookup="java:jboss/jdbc/teamsdb" ),
	@Resource(type=ConnectionFactory.class,
			name="jms/eldanex/XAConnectionFactory", 
			lookup="java:jboss/jms/JmsXA" ),
	@Resource(type=Destination.class, name="jms/eldanex/EventDest",                                     					
   					 lookup="java:global/jms/TEAMS/events" )
     })
public class RoleBean extends TeamsSessionBean
{	
	// Shared by all instances of the bean; each public method writes one trace line on entry and
	// another after its task returns.
	private static final Log log = LogFactory.getLog(RoleBean.class);


	/**
	 * Retrieve all available roles. 
	 *
	 * @param session
	 * @return
	 * @throws BaseTeamsException
	 */
	 public Role[] retrieveRoles(
			SecuritySession session)
				throws BaseTeamsException
	 {
		log.trace(">>retrieveRoles");
		TeamsTask task = new RetrieveRolesTask();
		// The task runs under the caller's session; the cast below holds only because this task
		// stores a Role array as its result.
		TaskResult result = executeTask(task, session);
		log.trace("<<retrieveRoles");
		return (Role[]) result.getResultObject();
	}

	 /**
	  * Retrieve all the Restricted Functional Tokens
	  *
	  * @param session
	  * @return
	  * @throws BaseTeamsException
	  */	 
	 public RestrictedFunctionalityToken[] retrieveRestrictedFunctionalityTokens(SecuritySession session) 
	 		throws BaseTeamsException
	 {
		log.trace(">>retrieveRestrictedFunctionalityTokens");
		TeamsTask task = new RetrieveRestrictedFunctionalityTokensTask();
		// The raw TaskResult type is why the result object needs an explicit array cast here.
		TaskResult result = executeTask(task, session);
		log.trace("<<retrieveRestrictedFunctionalityTokens");
		return (RestrictedFunctionalityToken[]) result.getResultObject();
	 }


	/**
	 * Retrieve all the Role Permissions.
	 *
	 * @param session
	 * @return
	 * @throws BaseTeamsException
	 */	 
	public RolePermissions[] retrieveRolePermissionsForAllRoles(SecuritySession session) 
			throws BaseTeamsException
	{
		log.trace(">>retrieveRolePermissionsForAllRoles");
		// Built without a role id, so the task is asked for the permissions of every role;
		// retrieveRolePermissionsForRole passes one instead.
		TeamsTask task = new RetrieveRolePermissionsTask();
		TaskResult result = executeTask(task, session);
		log.trace("<<retrieveRolePermissionsForAllRoles");
		return (RolePermissions[]) result.getResultObject();
	}


	// Runs the same permissions task, restricted to one role, and keeps only the first array
	// element. This relies on the task returning at least one entry, since an empty array would
	// raise ArrayIndexOutOfBoundsException at the index read below.
	public RolePermissions retrieveRolePermissionsForRole(RoleIdentifier roleId, SecuritySession session) 
		throws BaseTeamsException
	{
		log.trace(">>retrieveRolePermissionsForRole");
		TeamsTask task = new RetrieveRolePermissionsTask(roleId);
		TaskResult result = executeTask(task, session);
		RolePermissions[] rolesArray = (RolePermissions[]) result.getResultObject();
		RolePermissions rolePermissions = rolesArray[0];
		log.trace("<<retrieveRolePermissionsForRole");
		return rolePermissions;
	}


	/**
	 * Creates or Updates Roles.
	 *
	 * @param roles List of roles to be created or updated
	 * @param session
	 * @return
	 * @throws BaseTeamsException
	 */	 
	public List<Role> createOrUpdateRoles(List<Role> roles, SecuritySession session)
			throws BaseTeamsException
	{
		log.trace(">>createOrUpdateRoles");
		SaveUpdateRolesTask task = new SaveUpdateRolesTask(roles);
		// The generic TaskResult lets the list be returned without a cast, unlike the
		// array-returning methods above.
		TaskResult<List<Role>> result = executeTask(task, session);
		log.trace(">>createOrUpdateRoles");
		return result.getResultObject();
	}


	/**
	 * Delete Roles.
	 *
	 * @param roles
	 * @param session Security session identifying the caller.
	 * @return
	 * @throws BaseTeamsException
	 */
	public List<Role> removeRoles(List<Role> roles, 
			SecuritySession session) 
		throws BaseTeamsException
	{
		log.trace(">>removeRoles");
		// The returned list is whatever the delete task stores as its result.
		DeleteRolesTask task = new DeleteRolesTask(roles);
		TaskResult<List<Role>> result = executeTask(task, session);
		log.trace(">>removeRoles");
		return result.getResultObject();
	}
	
	public List<Feature> retrieveAllFeatures(SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>retrieveAllFeatures");
		// No arguments reach this task, so the call returns the same list for any caller's
		// request.
		RetrieveAllFeaturesTask task = new RetrieveAllFeaturesTask();
		TaskResult<List<Feature>> result = executeTask(task, session);
		log.trace(">>retrieveAllFeatures");
		return result.getResultObject();
	}


	public List<Feature> findFeatures(
			String action, String actionDetails, 
			String target,String targetDetails,
			SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>findFeatures");
		// The four strings reach the task unchanged and in constructor order (action,
		// actionDetails, target, targetDetails), so swapping two arguments changes the query.
		FindFeaturesByRegExpTask task = new FindFeaturesByRegExpTask(action, actionDetails, target, targetDetails);
		TaskResult<List<Feature>> result =  executeTask(task, session);
		log.trace(">>findFeatures");
		return result.getResultObject();			
	}

	public List<Feature> createOrUpdateFeatures(List<Feature> features, SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>createOrUpdateFeatures");
		// Batch form of createOrUpdateFeature: one task and one executeTask call cover the whole
		// list.
		SaveUpdateFeatureTask task = new SaveUpdateFeatureTask(features);
		TaskResult<List<Feature>> result = executeTask(task, session);
		log.trace(">>createOrUpdateFeatures");
		return result.getResultObject();
	}


	public void removeFeatures(List<TeamsIdentifier> features, SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>removeFeatures");
		// Features are named by identifier here, and the task result is discarded.
		DeleteFeaturesTask task = new DeleteFeaturesTask(features);
		executeTask(task, session);
		log.trace(">>removeFeatures");
	}

	public void enableFeaturesForRole(RoleIdentifier id, List<Feature> features, SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>enableFeaturesForRole");
		// The role id is unwrapped with asLong before the task is built, so a null id fails here
		// with a NullPointerException and no task runs.
		EnableFeaturesForRoleTask task = new EnableFeaturesForRoleTask(id.asLong(), features);
		executeTask(task, session);
		log.trace(">>enableFeaturesForRole");
	}

	public void disableFeaturesForRole(RoleIdentifier id, List<Feature> features, SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>disableFeaturesForRole");
		// Same shape as enableFeaturesForRole, with the listed features passed to the disabling
		// task.
		DisableFeaturesForRoleTask task = new DisableFeaturesForRoleTask(id.asLong(), features);
		executeTask(task, session);
		log.trace(">>disableFeaturesForRole");
	}

	public void disableAllFeaturesForRole(RoleIdentifier id, SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>disableAllFeaturesForRole");
		// Only the numeric role id reaches the task; no feature list is needed.
		DisableAllFeaturesForRoleTask task = new DisableAllFeaturesForRoleTask(id.asLong());
		executeTask(task, session);
		log.trace(">>disableAllFeaturesForRole");
	}

	public List<RoleFeatureEnablement> retrieveFeaturePermissionsForRole(RoleIdentifier id, SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>retrieveFeaturePermissions");
		// The role is passed as its numeric id, and the list of enablement entries comes back from
		// the task result.
		RetrieveRoleFeaturePermissionsTask task = new RetrieveRoleFeaturePermissionsTask(id.asLong());
		TaskResult<List<RoleFeatureEnablement>> result = executeTask(task, session);
		log.trace(">>retrieveFeaturePermissions");
		return result.getResultObject();
	}

	public List<RoleFeatureEnablement> retrieveFeaturePermissions(SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>retrieveFeaturePermissions");
		// The role comes from the user who owns the session, so the answer depends on the caller
		// rather than on an argument.
		List<RoleFeatureEnablement> result = retrieveFeaturePermissionsForRole(session.getUserRoleId(), session);
		log.trace(">>retrieveFeaturePermissions");
		return result;
	}

	public boolean areFeaturesEnabledForRole(RoleIdentifier id, List<Feature> features, SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>areFeaturesEnabled");
		CheckRoleFeaturePermissionsTask task = new CheckRoleFeaturePermissionsTask(id.asLong(), features);
		TaskResult<Boolean> result = executeTask(task, session);
		log.trace(">>areFeaturesEnabled");
		// The task stores a single Boolean; booleanValue unboxes it, so a null result would raise
		// a NullPointerException here.
		return result.getResultObject().booleanValue();
	}

	/**
	 * Checks if list of included Feature ids are enabled for the current logged in user's Role.
	 *
	 * @param features the list of features to check if they are enabled for the current logged in user's Role
	 * @return
	 * @throws BaseTeamsException
	 */
	public boolean areFeaturesEnabled(List<Feature> features, SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>areFeaturesEnabled");
		// Same check as areFeaturesEnabledForRole, with the role taken from the session's user.
		boolean result = areFeaturesEnabledForRole(session.getUserRoleId(), features, session);
		log.trace(">>areFeaturesEnabled");
		return result;
	}

    /**
     * Creates a new role or updates an existing role with the given features
     * @param role
     * @param features
     * @param session
     * @return role
     */
	public Role createOrUpdateRole(Role role, List<Feature> features, SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>createOrUpdateRole");
        // The role and its feature list go to one task and are handled in a single executeTask
        // call.
        CreateUpdateRoleTask task = new CreateUpdateRoleTask(role, features);
        TaskResult<Role> result = executeTask(task, session);
        log.trace("<<createOrUpdateRole");
        return result.getResultObject();
    }

	public Feature createOrUpdateFeature(Feature feature, SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>createOrUpdateFeature");
		// Single-feature form of createOrUpdateFeatures; the returned feature is the one the task
		// stores as its result.
		CreateUpdateFeatureTask task = new CreateUpdateFeatureTask(feature);
		TaskResult<Feature> result = executeTask(task, session);
		log.trace("<<createOrUpdateFeature");
		return result.getResultObject();
	}

}
