/*
 * Exposes security-policy operations (create, update, delete, lock, administrators, permissions,
 * asset-membership checks and lookups) as a stateless, clustered EJB with both local and remote
 * views. Every public method follows one path: log an entry marker, wrap the arguments in a
 * dedicated task object, hand it with the caller's session to the inherited executeTask, log an
 * exit marker, and for queries cast the task result to the declared return type. The bean keeps no
 * per-call state of its own; only the static logger is shared, so calls can run in any order and
 * on any pooled instance.
 */
package com.eldanex.server.security.bean;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecurityPermissions;
import com.eldanex.security.SecurityPermissionsSummary;
import com.eldanex.security.SecurityPolicy;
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
import com.eldanex.server.security.task.RetrieveSecurityPermissionsSummaryTask;
import com.eldanex.server.security.task.RetrieveSecurityPoliciesByNameTask;
import com.eldanex.server.security.task.RetrieveSecurityPoliciesTask;
import com.eldanex.server.security.task.RetrieveSecurityPolicyAdministratorsTask;
import com.eldanex.server.security.task.RetrieveSecurityPolicyCandidateAdministratorsTask;
import com.eldanex.server.security.task.RetrieveSecurityPolicyPermissionsByUserTask;
import com.eldanex.server.security.task.RetrieveSecurityPolicyPermissionsTask;
import com.eldanex.server.security.task.UnLockSecurityPolicyTask;
import com.eldanex.server.security.task.UpdateSecurityPolicyPermissionsTask;
import com.eldanex.server.security.task.UpdateSecurityPolicyTask;
import com.eldanex.user.TeamsUser;
import com.eldanex.user.UserIdentifier;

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
 * The container pools instances of this class and may route a call to any of them, which holds
 * only because no method reads or writes instance fields.
 */
@Stateless
@Local(SecurityPolicyServiceLocal.class)
@Remote(SecurityPolicyService.class)
@Resources({
  // Each entry binds a name in the bean's java:comp/env context to a server resource by its mapped
  // JNDI name, so a lookup under jdbc/teamsdb or the two jms names resolves there.
  @Resource(type = javax.sql.DataSource.class, name="jdbc/teamsdb", mappedName="java:/jdbc/teamsdb"),
  @Resource(type = javax.jms.ConnectionFactory.class, name="jms/eldanex/XAConnectionFactory", mappedName="java:/JmsXA"), 
  @Resource(type = javax.jms.Destination.class, name="jms/eldanex/EventDest", mappedName="TEAMS/events") 
})
@Clustered
public class SecurityPolicyBean extends TeamsSessionBean
{
  // Shared by all pooled instances; the ">>>" and "<<<" messages bracket each call, and a missing
  // "<<<" line after a ">>>" shows that executeTask threw.
  private static final Log log = LogFactory.getLog(SecurityPolicyBean.class);


  // The task's result object must be a TeamsNumberIdentifier, the key of the new policy; any other
  // type fails the cast with a ClassCastException, and a null result is returned as null.
  public TeamsNumberIdentifier createSecurityPolicy(SecurityPolicy securityPolicy, SecuritySession session)
    throws BaseTeamsException
  {
    log.debug(">>>CreateSecurityPolicy");
    // Built fresh per call so no task state leaks between requests handled by the same pooled
    // instance.
    TeamsTask task = new CreateSecurityPolicyTask(securityPolicy);
    TaskResult result = executeTask(task, session);
    TeamsNumberIdentifier id = (TeamsNumberIdentifier)result.getResultObject();
    log.debug("<<<CreateSecurityPolicy");
    return id;
  }


  // Always returns null, whatever the task produced, so callers cannot use the return value to
  // find the policy's identifier.
  public TeamsNumberIdentifier updateSecurityPolicy(SecurityPolicy securityPolicy, SecuritySession session)
    throws BaseTeamsException
  {
    log.debug(">>>UpdateSecurityPolicy");
    TeamsTask task = new UpdateSecurityPolicyTask(securityPolicy);
    executeTask(task, session);
    log.debug("<<<UpdateSecurityPolicy");
    return null;
  }


  // Runs the delete task and returns nothing; failure is reported only through a
  // BaseTeamsException or other exception from executeTask.
  public void deleteSecurityPolicy(TeamsNumberIdentifier securityPolicyId, SecuritySession session)
    throws BaseTeamsException
  {
    log.debug(">>>DeleteSecurityPolicy");
    TeamsTask task = new DeleteSecurityPolicyTask(securityPolicyId);
    executeTask(task, session);
    log.debug("<<<DeleteSecurityPolicy");
 }


  // The list is passed to the task untyped, so its element types are not checked here; a wrong
  // element type can only surface inside the task.
  public void updateSecurityPolicyPermissions(List permissionsList, SecuritySession session)
    throws BaseTeamsException
  {
    log.debug(">>>UpdateSecurityPolicyPermissions");
    TeamsTask task = new UpdateSecurityPolicyPermissionsTask(permissionsList);
    executeTask(task, session);
    log.debug("<<<UpdateSecurityPolicyPermissions");
  }


  // Takes no filter beyond the session, which executeTask receives along with the task.
  public SecurityPolicy[] retrieveAllSecurityPolicies(SecuritySession session)
    throws BaseTeamsException 
  {
      log.debug(">>>RetrieveAllSecurityPolicies");
      TeamsTask task = new RetrieveAllSecurityPoliciesTask();
      TaskResult result = executeTask(task, session);
      log.debug("<<<RetrieveAllSecurityPolicies");

      // The cast is to an array type, so the task must return exactly SecurityPolicy[] (or a
      // subtype array); a List would fail the cast.
      return (SecurityPolicy[])result.getResultObject();
  }


  
  // The raw list of identifiers is handed unchanged to the task; whether duplicates or an empty
  // list are accepted is decided there.
  public SecurityPolicy[] retrieveSecurityPolicies(List securityPoliciesIds, SecuritySession session)
    throws BaseTeamsException
  {
    log.debug(">>>RetrieveSecurityPolicies");
    TeamsTask task = new RetrieveSecurityPoliciesTask(securityPoliciesIds);
    TaskResult result = executeTask(task, session);
    log.debug("<<<RetrieveSecurityPolicies");
    return (SecurityPolicy[])result.getResultObject();
  }



 
  // The user to look up is passed explicitly, separate from the session that executeTask receives.
  public SecurityPolicy[] retrieveAdministratorSecurityPolicies(UserIdentifier userIdentifier,
    SecuritySession session) throws BaseTeamsException
  {
    log.debug(">>>RetrieveAdministratorSecurityPolicies");
    TeamsTask task = new RetrieveAdministratorSecurityPoliciesTask(userIdentifier);
    TaskResult result = executeTask(task, session);
    log.debug("<<<RetrieveAdministratorSecurityPolicies");
    return (SecurityPolicy[])result.getResultObject();
  }


  // Needs both a policy identifier and a user group identifier, and returns one
  // SecurityPermissions object for that pair.
  public SecurityPermissions retrieveSecurityPolicyPermissions(TeamsNumberIdentifier securityPolicyId,
    TeamsNumberIdentifier userGroupId, SecuritySession session) throws BaseTeamsException
  {
    log.debug(">>>RetrieveSecurityPolicyPermissions");
    TeamsTask task = new RetrieveSecurityPolicyPermissionsTask(securityPolicyId, userGroupId);
    TaskResult result = executeTask(task, session);
    log.debug("<<<RetrieveSecurityPolicyPermissions");
    return (SecurityPermissions)result.getResultObject();
  }


  // Unlike the group-based lookup above, this returns an array of SecurityPermissions for the
  // given policy and user.
  public SecurityPermissions[] retrieveSecurityPolicyPermissionsByUser(TeamsNumberIdentifier securityPolicyId,
    UserIdentifier userIdentifier,
    SecuritySession session) throws BaseTeamsException
  {
    log.debug(">>>RetrieveSecurityPolicyPermissionsByUser");
    TeamsTask task = new RetrieveSecurityPolicyPermissionsByUserTask(securityPolicyId, userIdentifier);
    TaskResult result = executeTask(task, session);
    log.debug("<<<RetrieveSecurityPolicyPermissionsByUser");
    return (SecurityPermissions[])result.getResultObject();
  }


  // Combines a user and an asset into one task and returns a single SecurityPermissionsSummary
  // object.
  public SecurityPermissionsSummary retrieveSecurityPermissionsSummary(UserIdentifier userIdentifier, AssetIdentifier assetIdentifier, 
    SecuritySession session) throws BaseTeamsException
  {
    log.debug(">>>RetrieveSecurityPermissionsSummary");
    TeamsTask task = new RetrieveSecurityPermissionsSummaryTask(userIdentifier, assetIdentifier);
    TaskResult result = executeTask(task, session);
    log.debug("<<<RetrieveSecurityPermissionsSummary");
    return (SecurityPermissionsSummary)result.getResultObject();
  }


  // The permission name is passed as a plain string to the task together with the policy and
  // parent group identifiers.
  public UserGroup[] retrieveChildUserGroupsWithPermissionDifferences(TeamsNumberIdentifier securityPolicyId, TeamsNumberIdentifier userGroupId,
    String permissionName, SecuritySession session) throws BaseTeamsException
  {
    log.debug(">>>RetrieveChildUserGroupsWithPermissionDifferences");
    TeamsTask task = new RetrieveChildUserGroupsWithPermissionDifferencesTask(securityPolicyId, userGroupId, permissionName);
    TaskResult result = executeTask(task, session);
    log.debug("<<<RetrieveChildUserGroupsWithPermissionDifferences");
    return (UserGroup[])result.getResultObject();
  }


  // Lock and unlock are separate tasks; this method returns nothing.
  public void lockSecurityPolicy(TeamsNumberIdentifier securityPolicyId, SecuritySession session)
    throws BaseTeamsException
  {
      log.debug(">>>LockSecurityPolicy");
      TeamsTask task = new LockSecurityPolicyTask(securityPolicyId);
      executeTask(task, session);
      log.debug("<<<LockSecurityPolicy");
  }


  // The Boolean is passed as an object, so null can reach the task as well as true or false; the
  // task decides what each means.
  public void unLockSecurityPolicy(TeamsNumberIdentifier securityPolicyId,
    Boolean failSilently, SecuritySession session) throws BaseTeamsException
  {
      log.debug(">>>UnLockSecurityPolicy");
      TeamsTask task = new UnLockSecurityPolicyTask(securityPolicyId, failSilently);
      executeTask(task, session);
      log.debug("<<<UnLockSecurityPolicy");
  }


  // Add and remove both take a policy identifier plus an untyped user list and differ only in
  // which task they build.
  public void addSecurityPolicyAdministrators(TeamsNumberIdentifier securityPolicyId,
    List users, SecuritySession session) throws BaseTeamsException
  {
      log.debug(">>>AddSecurityPolicyAdministrators");
      TeamsTask task = new AddSecurityPolicyAdministratorsTask(securityPolicyId, users);
      executeTask(task, session);
      log.debug("<<<AddSecurityPolicyAdministrators");
  }


  // Returns nothing; the list contents are not inspected here.
  public void removeSecurityPolicyAdministrators(TeamsNumberIdentifier securityPolicyId, List users,
    SecuritySession session) throws BaseTeamsException
  {
      log.debug(">>>RemoveSecurityPolicyAdministrators");
      TeamsTask task = new RemoveSecurityPolicyAdministratorsTask(securityPolicyId, users);
      executeTask(task, session);
      log.debug("<<<RemoveSecurityPolicyAdministrators");
  }


  // Returns the task result cast to TeamsUser[] for the given policy.
  public TeamsUser[] retrieveSecurityPolicyAdministrators(TeamsNumberIdentifier securityPolicyId, 
    SecuritySession session) throws BaseTeamsException
  {
      log.debug(">>>RetrieveSecurityPolicyAdministrators");
      TeamsTask task = new RetrieveSecurityPolicyAdministratorsTask(securityPolicyId);
      TaskResult result = executeTask(task, session);
      log.debug("<<<RetrieveSecurityPolicyAdministrators");
      return (TeamsUser[])result.getResultObject();
  }


  // Takes only the session, so any narrowing of candidates is left to the task and the session
  // passed with it.
  public TeamsUser[] retrieveSecurityPolicyCandidateAdministrators(SecuritySession session) throws BaseTeamsException
  {
      log.debug(">>>RetrieveSecurityPolicyCandidateAdministrators");
      TeamsTask task = new RetrieveSecurityPolicyCandidateAdministratorsTask();
      TaskResult result = executeTask(task, session);
      log.debug("<<<RetrieveSecurityPolicyCandidateAdministrators");
      return (TeamsUser[])result.getResultObject();
  }


  // No arguments beyond the session reach the task, so the result set depends only on the task and
  // that session.
  public SecurityPolicy[] retrieveMemberEditableSecurityPolicies(SecuritySession session)
    throws BaseTeamsException
  {
    log.debug(">>>RetrieveMemberEditableSecurityPolicies");
    TeamsTask task = new RetrieveMemberEditableSecurityPoliciesTask();
    TaskResult result = executeTask(task, session);
    log.debug("<<<RetrieveMemberEditableSecurityPolicies");
    return (SecurityPolicy[])result.getResultObject();
  }


  // Returns a Boolean object rather than a primitive, so a null task result is returned as null
  // instead of failing on unboxing.
  public Boolean canEditAssetMembership(AssetIdentifier assetId, SecuritySession session)
    throws BaseTeamsException
  {
    log.debug(">>>CanEditAssetMembership");
    TeamsTask task = new CanEditAssetMembershipTask(assetId);
    TaskResult result = executeTask(task, session);
    log.debug("<<<CanEditAssetMembership");
    // A caller that unboxes this into a boolean will get a NullPointerException when the result is
    // null.
    return (Boolean)result.getResultObject();
  }


  // Same Boolean handling as canEditAssetMembership, but with no asset argument.
  public Boolean canEditSomeAssetMembership(SecuritySession session) throws BaseTeamsException
  {
    // The log text names the task class instead of the method, so log searches must use this
    // string.
    log.debug(">>>CanEditSomeAssetMembershipTask");
    TeamsTask task = new CanEditSomeAssetMembershipTask();
    TaskResult result = executeTask(task, session);
    log.debug("<<<CanEditSomeAssetMembershipTask");
    return (Boolean)result.getResultObject();
  }


  // The name string goes to the task unchanged; trimming and case handling, if any, happen there.
  public SecurityPolicy[] retrieveSecurityPoliciesByName(String securityPolicyName, SecuritySession session)
    throws BaseTeamsException
  {
      log.debug(">>>RetrieveSecurityPolicies (By Name).");
      TeamsTask task = new RetrieveSecurityPoliciesByNameTask(securityPolicyName);
      TaskResult result = executeTask(task, session);
      log.debug("<<<RetrieveSecurityPolicies (By Name).");

      return (SecurityPolicy[])result.getResultObject();
  }

  // The cast to a generic List is unchecked: only List itself is verified at run time, and a wrong
  // element type fails later where an element is used as a TeamsNumberIdentifier.
  public List<TeamsNumberIdentifier> retrieveAssetViewableSecurityPolicyIdList(SecuritySession session) throws BaseTeamsException
  {
      log.debug(">>>RetrieveAssetViewableSecurityPolicyIdList");
      TeamsTask task = new RetrieveAssetViewableSecurityPolicyIdListTask();
      TaskResult result = executeTask(task, session);
      log.debug("<<<RetrieveAssetViewableSecurityPolicyIdList");

      // Suppressing the unchecked-cast warning would not change this run-time behaviour.
      return (List<TeamsNumberIdentifier>)result.getResultObject();
  }

  // Same unchecked List cast as the identifier variant, here returning full SecurityPolicy objects
  // rather than their identifiers.
  public List<SecurityPolicy> retrieveAssetViewableSecurityPolicyList(SecuritySession session) throws BaseTeamsException
  {
      log.debug(">>>RetrieveAssetViewableSecurityPolicyList");
      TeamsTask task = new RetrieveAssetViewableSecurityPolicyListTask();
      TaskResult result = executeTask(task, session);
      log.debug("<<<RetrieveAssetViewableSecurityPolicyList");

      return (List<SecurityPolicy>)result.getResultObject();
  }
}
