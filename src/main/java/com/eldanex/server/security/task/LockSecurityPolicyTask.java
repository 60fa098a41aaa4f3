package com.eldanex.server.security.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.security.entity.SecurityPolicyStorageManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * @class LockSecurityPolicyTask
 *
 * Allows a user to acquire a write lock on a given Security Policy object.
 */
public class LockSecurityPolicyTask extends SecurityTask
{
   private static final Log log =
      LogFactory.getLog( LockSecurityPolicyTask.class );

   private TeamsNumberIdentifier _securityPolicyId;

   /**
    * Stores the id as given. A null is rejected only when the task executes.
    */
   public LockSecurityPolicyTask( TeamsNumberIdentifier secutityPolicyId )
   {
      _securityPolicyId = secutityPolicyId;
   }

   @Override
   protected TaskResult executeTask( TaskRequest request,
      SecuritySession session ) throws BaseTeamsException
   {
      log.debug( ">>>ExecuteTask." );

      // make sure parameters are not null
      assertParameterNotNull( "SecurityPolicyId", _securityPolicyId );

      // Assert session user has edit access to the security policy
      assertUserHasSecurityPolicyEditAccess( _securityPolicyId,
         request.getStorageContext(), session,
         "Must have edit access to lock security policy." );

      // Only edit access is checked first. Whether a lock already held by someone else is an error
      // is left to the storage manager.
      SecurityPolicyStorageManager.getInstance().lockSecurityPolicy(
         _securityPolicyId, request.getStorageContext(), session );

      // Result code 0 means the lock was obtained. Failures are thrown as exceptions.
      TaskResult taskResult = new TaskResult();
      taskResult.getResultDetails().setResultCode( 0 );

      log.debug( "<<<ExecuteTask." );

      return taskResult;
   }

}
