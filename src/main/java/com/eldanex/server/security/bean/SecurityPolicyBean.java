/*
 * Exposes security-policy operations as session-bean methods. Each method wraps its arguments in a
 * dedicated task object, hands that task and the caller's SecuritySession to the inherited
 * executeTask, and casts the returned TaskResult's result object to the declared return type. No
 * state is kept between calls, since the only field is a static logger, so calls need no
 * particular order at this layer. Any sequencing, such as locking a policy before changing it, is
 * left to the tasks and their callers. Every method writes a ">>>" debug line on entry and a "<<<"
 * line after its task returns.
 */
package com.eldanex.server.security.bean;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecurityPermissions;
import com.eldanex.security.SecurityPermissionsSummary;
import com.eldanex.security.SecurityPolicy;
import com.eldanex.security.SecurityPolicyPermissionsTreeNode;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.UserGroup;
import com.eldanex.security.interfaces.SecurityPolicyService;
import com.eldanex.security.interfaces.SecurityPolicyServiceLocal;
import com.eldanex.server.common.bean.TeamsSessionBean;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.security.task.AddSecurityPolicyAdministratorsTask;
import com.eldanex.server.security.task.CanEditAssetMembershipTask;
import com.eldanex.server.security.task.CanEditSomeAssetMembershipTask;
import com.eldanex.server.security.task.CreateSecurityPolicyTask;
import com.eldanex.server.security.task.DeleteSecurityPolicyTask;
import com.eldanex.server.security.task.LockSecurityPolicyTask;
import com.eldanex.server.security.task.RemoveSecurityPolicyAdministratorsTask;
import com.eldanex.server.security.task.RetrieveAdministratorSecurityPoliciesTask;
import com.eldanex.server.security.task.RetrieveAllSecurityPoliciesTask;
import com.eldanex.server.security.task.RetrieveAssetViewableSecurityPolicyIdListTask;
import com.eldanex.server.security.task.RetrieveAssetViewableSecurityPolicyListTask;
import com.eldanex.server.security.task.RetrieveChildUserGroupsWithPermissionDifferencesTask;
import com.eldanex.server.security.task.RetrieveMemberEditableSecurityPoliciesTask;
import com.eldanex.server.security.task.RetrievePermissionStatusMapByUserTask;
import com.eldanex.server.security.task.RetrieveSecurityPermissionsSummaryTask;
import com.eldanex.server.security.task.RetrieveSecurityPoliciesByNameTask;
import com.eldanex.server.security.task.RetrieveSecurityPoliciesTask;
import com.eldanex.server.security.task.RetrieveSecurityPolicyAdministratorsTask;
import com.eldanex.server.security.task.RetrieveSecurityPolicyCandidateAdministratorsTask;
import com.eldanex.server.security.task.RetrieveSecurityPolicyPermissionsByUserTask;
import com.eldanex.server.security.task.RetrieveSecurityPolicyPermissionsTask;
import com.eldanex.server.security.task.RetrieveSecurityPolicyPermissionsTreeTask;
import com.eldanex.server.security.task.UnLockSecurityPolicyTask;
import com.eldanex.server.security.task.UpdateSecurityPolicyPermissionsTask;
import com.eldanex.server.security.task.UpdateSecurityPolicyTask;
import com.eldanex.user.TeamsUser;
import com.eldanex.user.UserIdentifier;

import java.util.List;
import java.util.Map;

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

/**
 * Stateless means the container may serve any call with any pooled instance, which is why nothing
 * per-caller is held in fields. The same methods are offered through both the local and the remote
 * business interface, and remote callers pass their arguments by value.
 */
@Stateless
@Local(SecurityPolicyServiceLocal.class)
@Remote(SecurityPolicyService.class)
@Resources(value = {
        @Resource(name = "jdbc/teamsdb", type = DataSource.class, lookup = "java:jboss/jdbc/teamsdb"),
        @Resource(name = "jms/eldanex/XAConnectionFactory", type = ConnectionFactory.class, lookup = "java:jboss/jms/JmsXA"),
        @Resource(name = "jms/eldanex/EventDest", type = Destination.class, lookup = "java:global/jms/TEAMS/events")
})
public class SecurityPolicyBean extends TeamsSessionBean {

    // The logger is static and shared by all pooled instances. Only debug-level messages are
    // written, so with debug disabled these methods log nothing.
    private static final Log log = LogFactory.getLog(SecurityPolicyBean.class);

    // Returns whatever identifier the create task stores as its result object. If the task stores
    // none, the cast passes null through to the caller.
    public TeamsNumberIdentifier createSecurityPolicy( SecurityPolicy securityPolicy, SecuritySession securitySession )
            throws BaseTeamsException {
        log.debug(">>>CreateSecurityPolicy");

        TeamsTask task = new CreateSecurityPolicyTask(securityPolicy);
        // A BaseTeamsException from executeTask propagates unchanged and the exit debug line is
        // then skipped. The same holds in every method here, so a ">>>" line without a matching
        // "<<<" in the log marks a call that failed.
        TaskResult result = executeTask(task, securitySession);

        TeamsNumberIdentifier id = (TeamsNumberIdentifier) result.getResultObject();

        log.debug("<<<CreateSecurityPolicy");
        return id;
    }

    public TeamsNumberIdentifier updateSecurityPolicy( SecurityPolicy securityPolicy, SecuritySession securitySession )
            throws BaseTeamsException {
        log.debug(">>>UpdateSecurityPolicy");

        TeamsTask task = new UpdateSecurityPolicyTask(securityPolicy);
        // The TaskResult is not kept, so the value this method returns does not come from the
        // update task.
        executeTask(task, securitySession);

        log.debug("<<<UpdateSecurityPolicy");
        return null;
    }

    // Nothing is returned, so success is signalled only by the absence of an exception.
    public void deleteSecurityPolicy( TeamsNumberIdentifier securityPolicyIdentifier, SecuritySession securitySession )
            throws BaseTeamsException {
        log.debug(">>>DeleteSecurityPolicy");

        TeamsTask task = new DeleteSecurityPolicyTask(securityPolicyIdentifier);
        executeTask(task, securitySession);

        log.debug("<<<DeleteSecurityPolicy");
    }

    // The raw List is forwarded as is, with no check on its element type. The caller must supply
    // whatever element type the update task expects.
    public void updateSecurityPolicyPermissions( List permissions, SecuritySession securitySession )
            throws BaseTeamsException {
        log.debug(">>>UpdateSecurityPolicyPermissions");

        TeamsTask task = new UpdateSecurityPolicyPermissionsTask(permissions);
        executeTask(task, securitySession);

        log.debug("<<<UpdateSecurityPolicyPermissions");
    }

    // The task is built with no arguments, so the session is the only caller-specific input to
    // what comes back.
    public SecurityPolicy[] retrieveAllSecurityPolicies( SecuritySession securitySession ) throws BaseTeamsException {
        log.debug(">>>RetrieveAllSecurityPolicies");

        TeamsTask task = new RetrieveAllSecurityPoliciesTask();
        TaskResult result = executeTask(task, securitySession);

        log.debug("<<<RetrieveAllSecurityPolicies");
        // The cast checks the array's runtime component type, not its elements. For example, an
        // Object[] holding only SecurityPolicy instances would still throw ClassCastException
        // here.
        return (SecurityPolicy[]) result.getResultObject();
    }

    // The identifier list is forwarded unchanged. Handling of its order, duplicates or an empty
    // list is up to the task.
    public SecurityPolicy[] retrieveSecurityPolicies( List securityPolicyIdentifiers, SecuritySession securitySession )
            throws BaseTeamsException {
        log.debug(">>>RetrieveSecurityPolicies");

        TeamsTask task = new RetrieveSecurityPoliciesTask(securityPolicyIdentifiers);
        TaskResult result = executeTask(task, securitySession);

        log.debug("<<<RetrieveSecurityPolicies");
        return (SecurityPolicy[]) result.getResultObject();
    }

    // The administrator is an explicit argument separate from the session, so the query can name a
    // user other than the one the session belongs to.
    public SecurityPolicy[] retrieveAdministratorSecurityPolicies( UserIdentifier administratorIdentifier,
            SecuritySession securitySession ) throws BaseTeamsException {
        log.debug(">>>RetrieveAdministratorSecurityPolicies");

        TeamsTask task = new RetrieveAdministratorSecurityPoliciesTask(administratorIdentifier);

        TaskResult result = executeTask(task, securitySession);
        log.debug("<<<RetrieveAdministratorSecurityPolicies");
        return (SecurityPolicy[]) result.getResultObject();
    }

    // Takes a policy and a user group and returns a single permissions object for that pair.
    public SecurityPermissions retrieveSecurityPolicyPermissions( TeamsNumberIdentifier securityPolicyIdentifier,
            TeamsNumberIdentifier userGroupIdentifier, SecuritySession securitySession ) throws BaseTeamsException {
        log.debug(">>>RetrieveSecurityPolicyPermissions");

        TeamsTask task = new RetrieveSecurityPolicyPermissionsTask(securityPolicyIdentifier, userGroupIdentifier);
        TaskResult result = executeTask(task, securitySession);

        log.debug("<<<RetrieveSecurityPolicyPermissions");
        return (SecurityPermissions) result.getResultObject();
    }

    // Unlike retrieveSecurityPolicyPermissions, this variant is keyed by a user rather than a user
    // group and returns an array of permissions objects.
    public SecurityPermissions[] retrieveSecurityPolicyPermissionsByUser( TeamsNumberIdentifier securityPolicyId,
            UserIdentifier userId, SecuritySession securitySession ) throws BaseTeamsException {
        log.debug(">>>RetrieveSecurityPolicyPermissionsByUser");

        TeamsTask task = new RetrieveSecurityPolicyPermissionsByUserTask(securityPolicyId, userId);
        TaskResult result = executeTask(task, securitySession);

        log.debug("<<<RetrieveSecurityPolicyPermissionsByUser");
        return (SecurityPermissions[]) result.getResultObject();
    }

    // Combines a user and an asset into one summary object. No policy identifier is passed, so the
    // task works out which policies apply.
    public SecurityPermissionsSummary retrieveSecurityPermissionsSummary( UserIdentifier userIdentifier,
            AssetIdentifier assetIdentifier, SecuritySession securitySession ) throws BaseTeamsException {
        log.debug(">>>RetrieveSecurityPermissionsSummary");

        TeamsTask task = new RetrieveSecurityPermissionsSummaryTask(userIdentifier, assetIdentifier);
        TaskResult result = executeTask(task, securitySession);

        log.debug("<<<RetrieveSecurityPermissionsSummary");
        return (SecurityPermissionsSummary) result.getResultObject();
    }

    // Forwards the policy, the parent group and the permission name unchanged, and returns the
    // child groups the task selects.
    public UserGroup[] retrieveChildUserGroupsWithPermissionDifferences(
            TeamsNumberIdentifier securityPolicyIdentifier, TeamsNumberIdentifier parentUserGroupIdentifier,
            String permissionName, SecuritySession securitySession ) throws BaseTeamsException {
        log.debug(">>>RetrieveChildUserGroupsWithPermissionDifferences");

        TeamsTask task = new RetrieveChildUserGroupsWithPermissionDifferencesTask(securityPolicyIdentifier,
                parentUserGroupIdentifier, permissionName);
        TaskResult result = executeTask(task, securitySession);

        log.debug("<<<RetrieveChildUserGroupsWithPermissionDifferences");
        return (UserGroup[]) result.getResultObject();
    }

    // The lock task is run for its effect only, and no lock token or result is returned to the
    // caller.
    public void lockSecurityPolicy( TeamsNumberIdentifier securityPolicyIdentifier, SecuritySession securitySession )
            throws BaseTeamsException {
        log.debug(">>>LockSecurityPolicy");

        TeamsTask task = new LockSecurityPolicyTask(securityPolicyIdentifier);
        executeTask(task, securitySession);

        log.debug("<<<LockSecurityPolicy");
    }

    // deleteLockOnly is a boxed Boolean that is never unboxed here. A null value therefore reaches
    // the unlock task as null rather than raising NullPointerException in this method.
    public void unLockSecurityPolicy( TeamsNumberIdentifier securityPolicyIdentifier, Boolean deleteLockOnly,
            SecuritySession securitySession ) throws BaseTeamsException {
        log.debug(">>>UnLockSecurityPolicy");

        TeamsTask task = new UnLockSecurityPolicyTask(securityPolicyIdentifier, deleteLockOnly);
        executeTask(task, securitySession);

        log.debug("<<<UnLockSecurityPolicy");
    }

    // Uses the same argument shape as removeSecurityPolicyAdministrators, a policy identifier plus
    // a raw list of user identifiers forwarded unchanged.
    public void addSecurityPolicyAdministrators( TeamsNumberIdentifier securityPolicyIdentifier, List userIdentifiers,
            SecuritySession securitySession ) throws BaseTeamsException {
        log.debug(">>>AddSecurityPolicyAdministrators");

        TeamsTask task = new AddSecurityPolicyAdministratorsTask(securityPolicyIdentifier, userIdentifiers);
        executeTask(task, securitySession);

        log.debug("<<<AddSecurityPolicyAdministrators");
    }

    // Mirrors addSecurityPolicyAdministrators. Nothing is returned, so confirming the result
    // requires a later call to retrieveSecurityPolicyAdministrators.
    public void removeSecurityPolicyAdministrators( TeamsNumberIdentifier securityPolicyIdentifier,
            List userIdentifiers, SecuritySession securitySession ) throws BaseTeamsException {
        log.debug(">>>RemoveSecurityPolicyAdministrators");

        TeamsTask task = new RemoveSecurityPolicyAdministratorsTask(securityPolicyIdentifier, userIdentifiers);
        executeTask(task, securitySession);

        log.debug("<<<RemoveSecurityPolicyAdministrators");
    }

    // Returns the users the task reports as administrators of the given policy.
    public TeamsUser[] retrieveSecurityPolicyAdministrators( TeamsNumberIdentifier securityPolicyIdentifier,
            SecuritySession securitySession ) throws BaseTeamsException {
        log.debug(">>>RetrieveSecurityPolicyAdministrators");

        TeamsTask task = new RetrieveSecurityPolicyAdministratorsTask(securityPolicyIdentifier);
        TaskResult result = executeTask(task, securitySession);

        log.debug("<<<RetrieveSecurityPolicyAdministrators");
        return (TeamsUser[]) result.getResultObject();
    }

    // Takes no policy argument, so the candidate list does not depend on a particular policy at
    // this layer.
    public TeamsUser[] retrieveSecurityPolicyCandidateAdministrators( SecuritySession securitySession )
            throws BaseTeamsException {
        log.debug(">>>RetrieveSecurityPolicyCandidateAdministrators");

        TeamsTask task = new RetrieveSecurityPolicyCandidateAdministratorsTask();
        TaskResult result = executeTask(task, securitySession);

        log.debug("<<<RetrieveSecurityPolicyCandidateAdministrators");
        return (TeamsUser[]) result.getResultObject();
    }

    // Like retrieveAllSecurityPolicies, the task takes no arguments and the session is the only
    // caller-specific input.
    public SecurityPolicy[] retrieveMemberEditableSecurityPolicies( SecuritySession securitySession )
            throws BaseTeamsException {
        log.debug(">>>RetrieveMemberEditableSecurityPolicies");

        TeamsTask task = new RetrieveMemberEditableSecurityPoliciesTask();
        TaskResult result = executeTask(task, securitySession);

        log.debug("<<<RetrieveMemberEditableSecurityPolicies");
        return (SecurityPolicy[]) result.getResultObject();
    }

    // The result is a boxed Boolean. A caller that unboxes it directly gets NullPointerException
    // if the task stored no result object.
    public Boolean canEditAssetMembership( AssetIdentifier assetIdentifier, SecuritySession securitySession )
            throws BaseTeamsException {
        log.debug(">>>CanEditAssetMembership");

        TeamsTask task = new CanEditAssetMembershipTask(assetIdentifier);
        TaskResult result = executeTask(task, securitySession);

        log.debug("<<<CanEditAssetMembership");
        return (Boolean) result.getResultObject();
    }

    // The same boxed-Boolean contract as canEditAssetMembership, but without naming an asset.
    public Boolean canEditSomeAssetMembership( SecuritySession securitySession ) throws BaseTeamsException {
        log.debug(">>>CanEditSomeAssetMembershipTask");

        TeamsTask task = new CanEditSomeAssetMembershipTask();
        TaskResult result = executeTask(task, securitySession);

        log.debug("<<<CanEditSomeAssetMembershipTask");
        return (Boolean) result.getResultObject();
    }

    // The name is forwarded unchanged, and the result is an array, so callers must handle zero or
    // several policies coming back.
    public SecurityPolicy[] retrieveSecurityPoliciesByName( String securityPolicyName, SecuritySession securitySession )
            throws BaseTeamsException {
        log.debug(">>>RetrieveSecurityPolicies (By Name).");
        TeamsTask task = new RetrieveSecurityPoliciesByNameTask(securityPolicyName);
        TaskResult result = executeTask(task, securitySession);
        log.debug("<<<RetrieveSecurityPolicies (By Name).");
        return (SecurityPolicy[]) result.getResultObject();
    }

    // Returns policy identifiers only. retrieveAssetViewableSecurityPolicyList below returns the
    // full policy objects from a separate task.
    public List<TeamsNumberIdentifier> retrieveAssetViewableSecurityPolicyIdList( SecuritySession securitySession )
            throws BaseTeamsException {
        log.debug(">>>RetrieveAssetViewableSecurityPolicyIdList");
        TeamsTask task = new RetrieveAssetViewableSecurityPolicyIdListTask();
        TaskResult result = executeTask(task, securitySession);
        log.debug("<<<RetrieveAssetViewableSecurityPolicyIdList");
        // This generic cast is unchecked and only verifies that the object is a List. An element
        // of another type would fail later, when the caller reads it as a TeamsNumberIdentifier.
        return (List<TeamsNumberIdentifier>) result.getResultObject();
    }

    // Companion to retrieveAssetViewableSecurityPolicyIdList, returning SecurityPolicy objects
    // instead of identifiers.
    public List<SecurityPolicy> retrieveAssetViewableSecurityPolicyList( SecuritySession securitySession )
            throws BaseTeamsException {
        log.debug(">>>RetrieveAssetViewableSecurityPolicyList");
        TeamsTask task = new RetrieveAssetViewableSecurityPolicyListTask();
        TaskResult result = executeTask(task, securitySession);
        log.debug("<<<RetrieveAssetViewableSecurityPolicyList");
        // This cast is unchecked in the same way as the identifier-list cast above, so the element
        // type is verified only when elements are read.
        return (List<SecurityPolicy>) result.getResultObject();
    }

    // Returns the single root node of the permissions tree the task builds for one policy.
    public SecurityPolicyPermissionsTreeNode retrieveSecurityPolicyPermissionsTree( TeamsNumberIdentifier securityPolicyId,
            SecuritySession securitySession ) throws BaseTeamsException {
        log.debug(">>>retrieveSecurityPolicyPermissionsTree");
        TeamsTask task = new RetrieveSecurityPolicyPermissionsTreeTask(securityPolicyId);
        TaskResult result = executeTask(task, securitySession);
        log.debug("<<<retrieveSecurityPolicyPermissionsTree");
        return (SecurityPolicyPermissionsTreeNode) result.getResultObject();
    }

    // The policy identifier list and the POLICY_PERM string are forwarded unchanged. The result
    // maps policy identifiers to Boolean values.
    public Map<TeamsNumberIdentifier, Boolean> retrievePermissionStatusMapByUser(
            List<TeamsNumberIdentifier> secPolicyIdList, String POLICY_PERM, SecuritySession securitySession )
            throws BaseTeamsException {
        log.debug(">>>retrievePermissionStatusMapByUser");

        TeamsTask task = new RetrievePermissionStatusMapByUserTask(secPolicyIdList, POLICY_PERM);
        TaskResult result = executeTask(task, securitySession);

        log.debug("<<<retrievePermissionStatusMapByUser");
        // The cast is unchecked and only confirms a Map. Its key and value types are verified only
        // when entries are read, and a Boolean value may still be null.
        return (Map<TeamsNumberIdentifier, Boolean>) result.getResultObject();
    }

}
