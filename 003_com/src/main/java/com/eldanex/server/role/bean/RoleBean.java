/*
 * Stateless session bean that serves role, permission and feature requests, both locally and
 * remotely. Each public method wraps its arguments in a new server task and passes that task, with
 * the caller's SecuritySession, to the inherited executeTask. It then unwraps the task result's
 * result object, casting it to the type it returns. Methods declared void drop the result. The
 * bean keeps no state between calls beyond its static logger. Two methods read the caller's own
 * role id from the session and delegate to their role-specific counterparts.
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

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.ejb3.annotation.Clustered;

/**
 * The container creates pooled instances with no per-client state and exposes the same methods
 * through the local and the remote business interface.
 */
@Stateless
@Local(RoleServiceLocal.class)
@Remote(RoleService.class)
@Resources({
    // Declares a JDBC data source, a JMS XA connection factory and a JMS destination in the bean's
    // component environment, each mapped to a global name on the server.
    @Resource(type = javax.sql.DataSource.class, name = "jdbc/teamsdb", mappedName = "java:/jdbc/teamsdb"), 
    @Resource(type = javax.jms.ConnectionFactory.class, name = "jms/eldanex/XAConnectionFactory", mappedName = "java:/JmsXA"), 
    @Resource(type = javax.jms.Destination.class, name = "jms/eldanex/EventDest", mappedName = "TEAMS/events") 
})
@Clustered
/**
 * Session bean exposing role, role permission and feature operations,
 * each delegated to a corresponding server task.
 */
public class RoleBean extends TeamsSessionBean {

    // Shared by every instance; it logs only at trace level, on entry to and exit from each
    // operation.
    private static final Log log = LogFactory.getLog(RoleBean.class);

    // The no-argument task takes no filter, and its result object is cast to a Role array; a task
    // returning any other type fails here with ClassCastException.
    public Role[] retrieveRoles(SecuritySession session) throws BaseTeamsException {
        log.trace(">>retrieveRoles");
        TeamsTask task = new RetrieveRolesTask();
        TaskResult result = executeTask(task, session);
        log.trace("<<retrieveRoles");
        return (Role[]) result.getResultObject();
    }

    public RestrictedFunctionalityToken[] retrieveRestrictedFunctionalityTokens(SecuritySession session) throws BaseTeamsException {
        log.trace(">>retrieveRestrictedFunctionalityTokens");
        TeamsTask task = new RetrieveRestrictedFunctionalityTokensTask();
        TaskResult result = executeTask(task, session);
        log.trace("<<retrieveRestrictedFunctionalityTokens");
        return (RestrictedFunctionalityToken[]) result.getResultObject();
    }

    // Uses the same task class as retrieveRolePermissionsForRole, but built without a role id, and
    // returns the whole array it produces.
    public RolePermissions[] retrieveRolePermissionsForAllRoles(SecuritySession session) throws BaseTeamsException {
        log.trace(">>retrieveRolePermissionsForAllRoles");
        TeamsTask task = new RetrieveRolePermissionsTask();
        TaskResult result = executeTask(task, session);
        log.trace("<<retrieveRolePermissionsForAllRoles");
        return (RolePermissions[]) result.getResultObject();
    }

    // Expects the task to return an array with at least one entry and returns only the first. An
    // empty array raises ArrayIndexOutOfBoundsException, and a null result raises
    // NullPointerException.
    public RolePermissions retrieveRolePermissionsForRole(RoleIdentifier roleId, SecuritySession session) throws BaseTeamsException {
        log.trace(">>retrieveRolePermissionsForRole");
        TeamsTask task = new RetrieveRolePermissionsTask(roleId);
        TaskResult result = executeTask(task, session);
        RolePermissions[] rolesArray = (RolePermissions[]) result.getResultObject();
        RolePermissions rolePermissions = rolesArray[0];
        log.trace("<<retrieveRolePermissionsForRole");
        return rolePermissions;
    }

    // Hands the whole list to a single task and returns the list that task produces, which may
    // differ from the one passed in.
    public List<Role> createOrUpdateRoles(List<Role> roles, SecuritySession session) throws BaseTeamsException {
        log.trace(">>createOrUpdateRoles");
        SaveUpdateRolesTask task = new SaveUpdateRolesTask(roles);
        TaskResult<List<Role>> result = executeTask(task, session);
        log.trace(">>createOrUpdateRoles");
        return result.getResultObject();
    }

    // Returns the list the delete task produces rather than the list it was given.
    public List<Role> removeRoles(List<Role> roles, SecuritySession session) throws BaseTeamsException {
        log.trace(">>removeRoles");
        DeleteRolesTask task = new DeleteRolesTask(roles);
        TaskResult<List<Role>> result = executeTask(task, session);
        log.trace(">>removeRoles");
        return result.getResultObject();
    }

    public List<Feature> retrieveAllFeatures(SecuritySession session) throws BaseTeamsException {
        log.trace(">>retrieveAllFeatures");
        RetrieveAllFeaturesTask task = new RetrieveAllFeaturesTask();
        TaskResult<List<Feature>> result = executeTask(task, session);
        log.trace(">>retrieveAllFeatures");
        return result.getResultObject();
    }

    // The four strings are passed unchanged to a task named for regular-expression matching; this
    // method does no pattern checking itself.
    public List<Feature> findFeatures(String action, String actionDetails, String target, String targetDetails, SecuritySession session) throws BaseTeamsException {
        log.trace(">>findFeatures");
        FindFeaturesByRegExpTask task = new FindFeaturesByRegExpTask(action, actionDetails, target, targetDetails);
        TaskResult<List<Feature>> result = executeTask(task, session);
        log.trace(">>findFeatures");
        return result.getResultObject();
    }

    public List<Feature> createOrUpdateFeatures(List<Feature> features, SecuritySession session) throws BaseTeamsException {
        log.trace(">>createOrUpdateFeatures");
        SaveUpdateFeatureTask task = new SaveUpdateFeatureTask(features);
        TaskResult<List<Feature>> result = executeTask(task, session);
        log.trace(">>createOrUpdateFeatures");
        return result.getResultObject();
    }

    // Features are given by identifier, not as Feature objects. Nothing is returned, so a caller
    // learns of a failure only through a thrown BaseTeamsException.
    public void removeFeatures(List<TeamsIdentifier> features, SecuritySession session) throws BaseTeamsException {
        log.trace(">>removeFeatures");
        DeleteFeaturesTask task = new DeleteFeaturesTask(features);
        executeTask(task, session);
        log.trace(">>removeFeatures");
    }

    public void enableFeaturesForRole(RoleIdentifier id, List<Feature> features, SecuritySession session) throws BaseTeamsException {
        log.trace(">>enableFeaturesForRole");
        // asLong is called before the task runs, so a null id fails with NullPointerException
        // without executing anything. The same holds for every method here that takes a
        // RoleIdentifier.
        EnableFeaturesForRoleTask task = new EnableFeaturesForRoleTask(id.asLong(), features);
        executeTask(task, session);
        log.trace(">>enableFeaturesForRole");
    }

    public void disableFeaturesForRole(RoleIdentifier id, List<Feature> features, SecuritySession session) throws BaseTeamsException {
        log.trace(">>disableFeaturesForRole");
        DisableFeaturesForRoleTask task = new DisableFeaturesForRoleTask(id.asLong(), features);
        executeTask(task, session);
        log.trace(">>disableFeaturesForRole");
    }


    // Needs only the role id; the task is given no feature list.
    public void disableAllFeaturesForRole(RoleIdentifier id, SecuritySession session) throws BaseTeamsException {
        log.trace(">>disableAllFeaturesForRole");
        DisableAllFeaturesForRoleTask task = new DisableAllFeaturesForRoleTask(id.asLong());
        executeTask(task, session);
        log.trace(">>disableAllFeaturesForRole");
    }


    // The result is a list of enablement entries for the given role, returned unchanged from the
    // task.
    public List<RoleFeatureEnablement> retrieveFeaturePermissionsForRole(RoleIdentifier id, SecuritySession session) throws BaseTeamsException {
        log.trace(">>retrieveFeaturePermissions");
        RetrieveRoleFeaturePermissionsTask task = new RetrieveRoleFeaturePermissionsTask(id.asLong());
        TaskResult<List<RoleFeatureEnablement>> result = executeTask(task, session);
        log.trace(">>retrieveFeaturePermissions");
        return result.getResultObject();
    }

    // Resolves the role from the caller's own session, so a client can read its own feature
    // permissions without knowing its role id.
    public List<RoleFeatureEnablement> retrieveFeaturePermissions(SecuritySession session) throws BaseTeamsException {
        log.trace(">>retrieveFeaturePermissions");
        List<RoleFeatureEnablement> result = retrieveFeaturePermissionsForRole(session.getUserRoleId(), session);
        log.trace(">>retrieveFeaturePermissions");
        return result;
    }

    // The task reports a Boolean for the whole list. The result is unboxed at the return, so a
    // null result object ends in NullPointerException.
    public boolean areFeaturesEnabledForRole(RoleIdentifier id, List<Feature> features, SecuritySession session) throws BaseTeamsException {
        log.trace(">>areFeaturesEnabled");
        CheckRoleFeaturePermissionsTask task = new CheckRoleFeaturePermissionsTask(id.asLong(), features);
        TaskResult<Boolean> result = executeTask(task, session);
        log.trace(">>areFeaturesEnabled");
        return result.getResultObject().booleanValue();
    }

    // Same check as areFeaturesEnabledForRole, applied to the role that session.getUserRoleId
    // returns.
    public boolean areFeaturesEnabled(List<Feature> features, SecuritySession session) throws BaseTeamsException {
        log.trace(">>areFeaturesEnabled");
        boolean result = areFeaturesEnabledForRole(session.getUserRoleId(), features, session);
        log.trace(">>areFeaturesEnabled");
        return result;
    }

    // Saves one role together with its feature list in a single task and returns the Role that
    // task yields.
    public Role createOrUpdateRole(Role role, List<Feature> features, SecuritySession session) throws BaseTeamsException {
        log.trace(">>createOrUpdateRole");
        CreateUpdateRoleTask task = new CreateUpdateRoleTask(role, features);
        TaskResult<Role> result = executeTask(task, session);
        log.trace("<<createOrUpdateRole");
        return result.getResultObject();
    }

    // Handles one feature, unlike createOrUpdateFeatures, which works through a list in one task.
    public Feature createOrUpdateFeature(Feature feature, SecuritySession session) throws BaseTeamsException {
        log.trace(">>createOrUpdateFeature");
        CreateUpdateFeatureTask task = new CreateUpdateFeatureTask(feature);
        TaskResult<Feature> result = executeTask(task, session);
        log.trace("<<createOrUpdateFeature");
        return result.getResultObject();
    }
}
