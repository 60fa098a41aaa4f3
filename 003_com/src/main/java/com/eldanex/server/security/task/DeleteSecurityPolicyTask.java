package com.eldanex.server.security.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.message.util.JmsUtil;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecurityPolicy;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.security.entity.PermissionsStorageManager;
import com.eldanex.server.security.entity.SecurityPolicyStorageManager;
import com.eldanex.server.security.entity.SystemStorageManager;
import com.eldanex.server.storage.StorageContext;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * @class DeleteSecurityPolicyTask
 *
 * Task to delete a SecurityPolicy object from the system.
 */
public class DeleteSecurityPolicyTask extends SecurityTask
{
   private static final Log log =
      LogFactory.getLog( DeleteSecurityPolicyTask.class );

   private TeamsNumberIdentifier policyId;

   public DeleteSecurityPolicyTask( TeamsNumberIdentifier policyId )
   {
      this.policyId = policyId;
   }

   @Override
   protected TaskResult executeTask( TaskRequest request,
      SecuritySession session ) throws BaseTeamsException
   {
      log.debug( ">>>DeleteSecurityPolicyTask. Policy Id = " + policyId );

      // make sure parameters are not null
      assertParameterNotNull( "SecurityPolicy", policyId );

      // check if policyId is 1
      if ( policyId.getTeamsNumberId().longValue() == 1 )
      {
         throw new BaseTeamsException(
            "message.error.security.security.policy.no.delete",
            "Deleting security policy (1) is not allowed." );
      }

      // Check if this security policy is one of the reserved security policies
      // in which case deletion should not be allowed.
      checkReservedPolicies( policyId, request.getStorageContext(), session );

      // Assert that user has security policy edit access to the security
      // policies in question.
      assertUserHasSecurityPolicyEditAccess( policyId,
         request.getStorageContext(), session,
         "Asserting user has security policy edit access." );

      // Assert that the security policies are locked.
      assertSecurityPolicyIsLocked( policyId, request.getStorageContext(),
         session, "User must have an edit lock on the security policy." );

      TeamsNumberIdentifier[] securityPolicyIds = new TeamsNumberIdentifier[] {
         policyId
      };
      String[] ownershipTypes = new String[] {
         "PUBLIC"
      };
      String[] status = new String[] {
         "NORMAL"
      };

      // Query for the security policy to be deleted
      SecurityPolicy[] securityPolicies = SecurityPolicyStorageManager.getInstance().retrieveSecurityPolicies(
         securityPolicyIds, ownershipTypes, status,
         request.getStorageContext(), session );

      // The policy must be PUBLIC with status NORMAL before anything is removed.
      if ( securityPolicies.length == 0 )
      {
         throw new BaseTeamsException(
            "message.error.security.security.policy.no.delete",
            "Security policy is not available for deletion." );
      }

      // Delete the Security Policy Permission records
      log.debug( "Deleting security policy permission records." );

      // Permission and administrator rows are removed before the policy row is marked DELETED, so
      // nothing still grants access through a policy that is on its way out.
      PermissionsStorageManager.getInstance().removeSecurityPolicyPermissions(
         policyId, request.getStorageContext(), session );

      // Delete SecurityPolicy administrator records
      log.debug( "Deleting security policy administrators" );

      SecurityPolicyStorageManager.getInstance().removeSecurityPolicyAdministrators(
         policyId, request.getStorageContext(), session );

      log.debug( "Marking the security policy as about to be deleted." );

      // The query above has already confirmed the policy is present.
      SecurityPolicy securityPolicy = securityPolicies[0];

      // mark the policy as to be deleted
      securityPolicy.setStatus( "DELETED" );

      // The policy row is only flagged here. The governed objects are removed later by whatever
      // consumes the JMS message below.
      SecurityPolicyStorageManager.getInstance().updateSecurityPolicy(
         securityPolicy, request.getStorageContext(), session );

      // send message to delete the TEAMS objects governed by this policy.
      // The message data map includes the security session info.
      Map messageData = new HashMap();
      messageData.put( "PARAMETER__SECURITY_POLICY_ID",
         policyId.getTeamsNumberId() );

      // The listener receives the caller's session info along with the policy id and no other
      // session, so this must come before the message is built.
      JmsUtil.addSecuritySessionInfoToMessageMap( messageData, session );

      String queueName = "TEAMS/security";
      String messageType = "MESSAGE_TYPE__DELETE_SECURITY_POLICY";

      // The message is sent through the XA connection factory, so it can enlist in the same
      // transaction as the storage updates above.
      JmsUtil.sendMessages( JmsUtil.XA_CONNECTION_FACTORY_JNDI_NAME,
         queueName, messageType, JmsUtil.buildMessageListForOneMessageMap(
            messageData ), true, true );

      // Log the message being sent to the Security JMS queue.
      if ( log.isDebugEnabled() )
      {
         StringBuffer buff = new StringBuffer(
            "Sent JMS message. Queue [" ).append( queueName ).append(
            "], JMS Message Type [" ).append( messageType ).append(
            "], Security Policy Id [" ).append( policyId ).append( "]." );
         log.debug( buff.toString() );
      }

      // A result code of 0 reports success. Failures surface as a thrown BaseTeamsException, never
      // as a nonzero code here.
      TaskResult taskResult = new TaskResult();
      taskResult.getResultDetails().setResultCode( 0 );
      
      // Unlock security policies
      assertSecurityPolicyIsUnLocked( policyId, request.getStorageContext(),
         session );

      log.debug( "<<<DeleteSecurityPolicyTask" );

      return taskResult;
   }

   /*
    * Checks that the security policy is not a reserved security policy. If it
    * is then an exception is thrown. Currently the reserved security policies
    * are stored in the system parameters table.
    * 
    * @param currentPolicyId TeamsNumberIdentifier
    * 
    * @throws BaseTeamsException
    */
   private void checkReservedPolicies(
      TeamsNumberIdentifier currentPolicyId, StorageContext context,
      SecuritySession session ) throws BaseTeamsException
   {
      // Check if we are trying to delete a reserved security policy.
      String category = "SECURITY";
      // The reserved ids come from system parameters in category SECURITY, not from constants, so
      // they can differ between installations.
      String assetName = "DEFAULT_ASSET_POLICY";
      String videoName = "DEFAULT_VIDEO_API_POLICY";
      long assetPolicyId = -1;
      String assetPolicyIdStr = null;
      long videoPolicyId = -1;
      String videoPolicyIdStr = null;

      // Get the system id for the reserved security policies.
      assetPolicyIdStr = SystemStorageManager.getInstance().querySystemParameters(
         category, assetName, context, session );

      videoPolicyIdStr = SystemStorageManager.getInstance().querySystemParameters(
         category, videoName, context, session );

      // The default asset policy parameter must exist. The video one is optional and is only
      // logged when missing.
      if ( assetPolicyIdStr != null )
      {
         // The parameter is expected to hold a decimal id. A non-numeric value throws
         // NumberFormatException instead of BaseTeamsException.
         assetPolicyId = Long.parseLong( assetPolicyIdStr );
         // making sure we are not trying to delete the default security policy
         // for assets
         if ( assetPolicyId == currentPolicyId.getTeamsNumberId().longValue() )
         {
            BaseTeamsException bte = new BaseTeamsException(
               "message.error.security.security.policy.no.delete",
               "Deleting a reserved security policy is not allowed." );
            Map map = new HashMap();
            map.put( "category", category );
            map.put( "name", assetName );
            map.put( "currentPolicyId", currentPolicyId );
            bte.setData( map );
            throw bte;
         }
         else
         {
            // making sure we are not trying to delete the default security
            // policy for videos
            if ( videoPolicyIdStr != null )
            {
               videoPolicyId = Long.parseLong( videoPolicyIdStr );
               if ( videoPolicyId == currentPolicyId.getTeamsNumberId().longValue() )
               {
                  BaseTeamsException bte = new BaseTeamsException(
                     "message.error.security.security.policy.no.delete",
                     "Deleting a reserved security policy is not allowed." );
                  Map map = new HashMap();
                  map.put( "category", category );
                  map.put( "name", videoName );
                  map.put( "currentPolicyId", currentPolicyId );
                  bte.setData( map );
                  throw bte;
               }
            }
            else
            {
               log.info( "Default video security policy record is not present in system_parameters table." );
            }
         }
      }
      else
      {
         BaseTeamsException bte = new BaseTeamsException(
            "message.error.security.internal.error",
            "Error getting default security policy id from the system_parameters table." );
         Map map = new HashMap();
         map.put( "category", category );
         map.put( "name", assetName );
         bte.setData( map );
         throw bte;
      }
   }

   /*
    * Locks the security policy if it is not already locked.
    *
    * @throws BaseTeamsException
    */
   private void assertSecurityPolicyIsLocked(
      TeamsNumberIdentifier securityPolicyId, StorageContext context,
      SecuritySession session ) throws BaseTeamsException
   {
      // Unlike the inherited check with a message argument, this variant acquires the lock itself
      // rather than failing when none is held.
      boolean securityPolicyIsLocked = SecurityPolicyStorageManager.getInstance().securityPolicyIsLocked(
         securityPolicyId, context, session );

      // If they are not locked this will lock them down.
      if ( !securityPolicyIsLocked )
      {
         SecurityPolicyStorageManager.getInstance().lockSecurityPolicy(
            securityPolicyId, context, session );
      }
   }

   /*
    * Unlock the security policy
    * 
    * @throws BaseTeamsException
    */
   private void assertSecurityPolicyIsUnLocked(
      TeamsNumberIdentifier securityPolicyId, StorageContext context,
      SecuritySession session ) throws BaseTeamsException
   {
      // The true argument is passed on every call from this class.
      SecurityPolicyStorageManager.getInstance().unLockSecurityPolicy(
         securityPolicyId, true, context, session );
   }
}
