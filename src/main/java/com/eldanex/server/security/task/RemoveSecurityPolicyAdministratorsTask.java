/*
 * Removes a list of administrators from one security policy. It checks that the policy id and the
 * user list are non-null and that every element is a UserIdentifier, then requires edit access and
 * an edit lock on the policy. Each identifier is converted to its asString form for the storage
 * manager, and an audit entry is written to the server log afterwards.
 */
package com.eldanex.server.security.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.log.SecurityPolicyLogMessage;
import com.eldanex.server.log.ServerLog;
import com.eldanex.server.security.entity.SecurityPolicyStorageManager;
import com.eldanex.user.UserIdentifier;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Removes administrators from a security policy.
 */
public class RemoveSecurityPolicyAdministratorsTask extends SecurityTask
{

   private static final Log log = LogFactory.getLog( RemoveSecurityPolicyAdministratorsTask.class );

   private TeamsNumberIdentifier policyId;
   private List users;

   public RemoveSecurityPolicyAdministratorsTask(
      TeamsNumberIdentifier policyId, List users )
   {
      this.policyId = policyId;
      this.users = users;
   }

   @Override
   protected TaskResult executeTask( TaskRequest request,
      SecuritySession session ) throws BaseTeamsException
   {
      log.debug( ">>>RemoveSecurityPolicyAdministratorsTask" );

      // make sure parameters are not null
      assertParameterNotNull( "Security Policy Id", policyId );
      // This checks only for null; unlike the user-group version, which calls assertListNotEmpty,
      // no emptiness check is made here.
      assertParameterNotNull( "List of users", users );

      // make sure users are valid types
      assertListContainsUserIdentifier( users,
         "List of users must be UserIdentifier." );

      // Assert that user has security policy edit access to the security
      // policies in question.
      assertUserHasSecurityPolicyEditAccess( policyId,
         request.getStorageContext(), session,
         "Asserting user has security policy edit access." );

      // Assert that the security policies are locked.
      assertSecurityPolicyIsLocked( policyId, request.getStorageContext(),
         session, "User must have an edit lock on the security policy." );

      // Convert the user identifiers to their string form
      List userStringList = new ArrayList();

      // The cast below depends on assertListContainsUserIdentifier having vetted every element; if
      // an empty list gets past the earlier checks, the loop does not run and an empty list goes
      // to storage.
      for ( int i = 0; i < users.size(); i++ )
      {
         UserIdentifier userIdentifier = (UserIdentifier) users.get( i );

         userStringList.add( userIdentifier.asString() );
      }

      // Storage receives the string forms in list order; for example, two identifiers give a
      // two-element list of their asString values.
      SecurityPolicyStorageManager.getInstance().removeSecurityPolicyAdministrators(
         policyId, userStringList, request.getStorageContext(), session );

      TaskResult taskResult = new TaskResult();
      taskResult.getResultDetails().setResultCode( 0 );

      // The audit entry is built from the original UserIdentifier list rather than the strings,
      // and only after the removal call has returned without throwing.
      SecurityPolicyLogMessage msg =
         new SecurityPolicyLogMessage( "RemoveAdministrator", users, policyId );

      ServerLog.log( msg, request.getStorageContext(), session );

      log.debug( "<<<RemoveSecurityPolicyAdministratorsTask" );

      return taskResult;
   }
}
