/*
 * Performs the synchronous part of deleting a security policy and queues a message for the rest.
 * executeTask rejects policy 1 and the reserved default policies named in system parameters. It
 * asserts the caller's edit access and edit lock, and requires the policy to exist as PUBLIC with
 * NORMAL status. It then removes the policy's permissions and administrators, marks the policy
 * DELETED, queues a delete message with the policy id and session details, and releases the
 * caller's lock. Asset assignments and the policy row itself are not removed here.
 */
package com.eldanex.server.security.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.message.MessageConstants;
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
 * Delete a security policy.
 */
public class DeleteSecurityPolicyTask extends SecurityTask
{
  private static final Log log = LogFactory.getLog(DeleteSecurityPolicyTask.class);
  /**
   * Id of the policy to delete; checked for null at the start of executeTask.
   */
  private TeamsNumberIdentifier policyId;


  public DeleteSecurityPolicyTask(TeamsNumberIdentifier policyId)
  {
    this.policyId = policyId;
  }


  protected TaskResult executeTask(TaskRequest request, SecuritySession session)
    throws BaseTeamsException
  {
    log.debug(">>>DeleteSecurityPolicyTask. Policy Id = "+policyId);

    assertParameterNotNull("SecurityPolicy", policyId);

    // Policy id 1 is refused outright, before any storage lookup.
    if (policyId.getTeamsNumberId().longValue() == 1)
    {
      throw new BaseTeamsException("message.error.security.security.policy.no.delete", "Deleting security policy (1) is not allowed.");
    }

    // Reserved checks run before the access and lock assertions, so a reserved id is refused even
    // for a caller without edit rights.
    checkReservedPolicies(policyId, request.getStorageContext(), session);

    // Need to check if the user trying to do this has permission to update.
    assertUserHasSecurityPolicyEditAccess(policyId, request.getStorageContext(),
                                             session, "Asserting user has security policy edit access.");

    // The lock is checked but not taken here; the caller must already hold it, and it is released
    // at the end of a successful run.
    assertSecurityPolicyIsLocked(policyId, request.getStorageContext(), session,"User must have an edit lock on the security policy.");

    // Only a PUBLIC policy in NORMAL status is returned; it must be there before anything is removed.
    TeamsNumberIdentifier[] securityPolicyIds = new TeamsNumberIdentifier[] {policyId};
    String[] ownershipTypes = new String[] {"PUBLIC"};
    String[] status = new String[] {"NORMAL"};

    SecurityPolicy[] securityPolicies = SecurityPolicyStorageManager.getInstance().retrieveSecurityPolicies(securityPolicyIds,
                                                                                 ownershipTypes, status, request.getStorageContext(), session);
    // An empty result means the policy is missing, not PUBLIC or not NORMAL. One such case is a
    // policy already marked DELETED by an earlier call, so a repeated delete stops here.
    if (securityPolicies.length == 0)
    {
      throw new BaseTeamsException("message.error.security.security.policy.no.delete", "Security policy is not available for deletion.");
    }

    // Delete the security policy permissions.
    log.debug("Deleting security policy permission records.");
    // Permissions and administrators are removed before the status change; if either call throws,
    // the policy stays NORMAL and no message is sent.
    PermissionsStorageManager.getInstance().removeSecurityPolicyPermissions(policyId,
                                                                      request.getStorageContext(),
                                                                      session);

    log.debug("Deleting security policy administrators");
    SecurityPolicyStorageManager.getInstance().removeSecurityPolicyAdministrators(policyId,
                                                                                  request.getStorageContext(),
                                                                                  session);

    // Mark the security policy as deleted so the AsyncTask knows to select it.
    SecurityPolicy securityPolicy = securityPolicies[0];
    securityPolicy.setStatus("DELETED");
    SecurityPolicyStorageManager.getInstance().updateSecurityPolicy(securityPolicy, request.getStorageContext(), session);

    // Start the asynchronous processing for security policy delete.

    Map messageData = new HashMap();
    // The message carries the identifier's inner number under the key
    // PARAMETER__SECURITY_POLICY_ID, plus the session fields added next.
    messageData.put("PARAMETER__SECURITY_POLICY_ID", policyId.getTeamsNumberId());

    JmsUtil.addSecuritySessionInfoToMessageMap(messageData, session);

    String queueName = MessageConstants.QUEUE_NAME__TEAMS_SECURITY;
    String messageType = "MESSAGE_TYPE__DELETE_SECURITY_POLICY";
    // Sent through the XA connection factory after every database change in this method has been
    // made.
    JmsUtil.sendMessages( JmsUtil.XA_CONNECTION_FACTORY_JNDI_NAME,
                          queueName, messageType, JmsUtil.buildMessageListForOneMessageMap(messageData),
                          true, true);

    // The debug text is built only when debug logging is enabled.
    if ( log.isDebugEnabled() )
    {
      StringBuffer buff = new StringBuffer("Sent JMS message. Queue [");
      buff.append(queueName).append("], JMS Message Type [");
      buff.append(messageType).append("], Security Policy Id [");
      buff.append(policyId).append("].");
      log.debug(buff.toString());
    }

    // if we didn't get an exception with the db call then send back success!
    TaskResult taskResult = new TaskResult();
    taskResult.getResultDetails().setResultCode(0);

    // The caller's edit lock is released only on this success path; any exception thrown earlier
    // leaves it held.
    unlockSecurityPolicy(policyId, request.getStorageContext(), session);

    log.debug("<<<DeleteSecurityPolicyTask");
    return taskResult;
  }


  // Rejects deletion of the reserved policies configured in the system_parameters table.
  private void checkReservedPolicies(TeamsNumberIdentifier currentPolicyId,
                                     StorageContext context, SecuritySession session)
    throws BaseTeamsException
  {

    // Both parameters are read before either is checked, so a missing asset parameter is reported
    // even when the video parameter matches.
    String category = "SECURITY";
    String assetName = "DEFAULT_ASSET_POLICY";
    String videoName = "DEFAULT_VIDEO_API_POLICY";
    long   assetPolicyId = -1;
    String assetPolicyIdStr = null;
    long   videoPolicyId = -1;
    String videoPolicyIdStr = null;

    assetPolicyIdStr = SystemStorageManager.getInstance().querySystemParameters(category, assetName, context, session);
    videoPolicyIdStr = SystemStorageManager.getInstance().querySystemParameters(category, videoName, context, session);

    // The default asset policy parameter is required, and a missing value fails the delete with an
    // internal error. If it parses to the current id, for example "5" against policy 5, the delete
    // is refused.
    if (assetPolicyIdStr != null)
    {
       assetPolicyId = Long.parseLong(assetPolicyIdStr);
       if (assetPolicyId == currentPolicyId.getTeamsNumberId().longValue())
       {
         BaseTeamsException bte = new BaseTeamsException("message.error.security.security.policy.no.delete",
           "Deleting a reserved security policy is not allowed.");

         // The data map names the parameter that matched and the policy id, for the caller to use
         // in reporting.
         Map map = new HashMap();
         map.put("category", category);
         map.put("name", assetName);
         map.put("currentPolicyId", currentPolicyId);
         bte.setData(map);

         throw bte;
       }
    }
    else
    {
      BaseTeamsException bte = new BaseTeamsException("message.error.security.internal.error",
           "Error getting default security policy id from the system_parameters table.");

      Map map = new HashMap();
      map.put("category", category);
      map.put("name", assetName);
      bte.setData(map);

      throw bte;
    }

    // There are no other parms which must be non-null. If default video api policy
    // is not set its OK.
    if (videoPolicyIdStr != null)
    {
      // Same comparison as for the asset policy; a non-numeric value makes Long.parseLong throw
      // NumberFormatException.
      videoPolicyId = Long.parseLong(videoPolicyIdStr);
      if (videoPolicyId == currentPolicyId.getTeamsNumberId().longValue())
      {
        BaseTeamsException bte = new BaseTeamsException("message.error.security.security.policy.no.delete",
          "Deleting a reserved security policy is not allowed.");

        Map map = new HashMap();
        map.put("category", category);
        map.put("name", videoName);
        map.put("currentPolicyId", currentPolicyId);
        bte.setData(map);

        throw bte;
      }
    }
    else
    {
      log.info("Default video security policy record is not present in system_parameters table.");
    }

  }

  /**
   * Acquires the lock when it is absent instead of throwing.
   */
  private void lockSecurityPolicyIfUnlocked(TeamsNumberIdentifier securityPolicyId, StorageContext context, SecuritySession session)
    throws BaseTeamsException
  {
    boolean securityPolicyIsLocked = SecurityPolicyStorageManager.getInstance().securityPolicyIsLocked(securityPolicyId, context, session);
    if (!securityPolicyIsLocked)
    {
       // Take the lock if it is not already held.
       SecurityPolicyStorageManager.getInstance().lockSecurityPolicy(securityPolicyId, context, session);
    }
  }
  private void unlockSecurityPolicy(TeamsNumberIdentifier securityPolicyId, StorageContext context, SecuritySession session)
    throws BaseTeamsException
  {
    SecurityPolicyStorageManager.getInstance().unLockSecurityPolicy(securityPolicyId, true, context, session);
  }
}
