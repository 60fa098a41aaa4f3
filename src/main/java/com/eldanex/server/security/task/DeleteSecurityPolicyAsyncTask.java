/*
 * Finishes deleting a security policy in the background. It reassigns orphaned assets, removes the
 * policy's asset assignments in batches, reads the policy for the audit trail and deletes the
 * policy row. Orphaned assets go to the default asset policy named in system parameters before
 * anything is removed. The policy is looked up as PUBLIC with status DELETED, the state
 * DeleteSecurityPolicyTask sets before queuing its message. Failures in the delete phase are
 * rethrown as one invalid-state exception carrying the original cause.
 */
package com.eldanex.server.security.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecurityPolicy;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.log.SecurityPolicyLogMessage;
import com.eldanex.server.log.ServerLog;
import com.eldanex.server.security.entity.SecurityPolicyEntityStorageManager;
import com.eldanex.server.security.entity.SecurityPolicyStorageManager;
import com.eldanex.server.security.entity.SecurityStorageManager;
import com.eldanex.server.security.entity.SystemStorageManager;
import com.eldanex.server.storage.StorageContext;

import javax.ejb.MessageDrivenContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The task will make security policy assignment records for orphaned assets and then issue the deletes for all of
 * the security policy asset assignment records that is currently tied to this security policy.  Finally the task
 * will delete the actual security policy.
 */
public class DeleteSecurityPolicyAsyncTask extends SecurityTask
{
    private static final Log log = LogFactory.getLog(DeleteSecurityPolicyAsyncTask.class);

    /**
     * Boxed id; it is unboxed when passed to the orphan step, so a null id fails with
     * NullPointerException before any row changes.
     */
    private Long    securityPolicyId;
    private MessageDrivenContext mdContext = null;

    public DeleteSecurityPolicyAsyncTask(Long securityPolicyId, MessageDrivenContext mdContext)
    {
      this.securityPolicyId = securityPolicyId;
      this.mdContext = mdContext;
    }

    protected TaskResult executeTask(TaskRequest request, SecuritySession session)
            throws BaseTeamsException
    {
      log.debug(">>>DeleteSecurityPolicyAsyncTask. Security Policy Id [ "+securityPolicyId+"]. Non-batching version.");

      StorageContext context = request.getStorageContext();
      TeamsNumberIdentifier tnIdSecurityPolicyId = new TeamsNumberIdentifier(securityPolicyId);
      int rowCount;
      // Upper bound on the assignment rows removed per storage call.
      int batchSize = 2000;

      // This routine creates a security policy assignment record for each orphaned asset.
      makeSecurityPolicyAssignmentRecordsForOrphanedAssets(securityPolicyId, context, session);

      try
      {
        // Repeats until a call affects zero rows; if each call removes up to batchSize rows, 4500
        // assignments give counts 2000, 2000, 500 and 0, which is four calls.
        do
        {
          log.debug("Deleting Security Policy Asset assignments. Batchsize = "+batchSize);
          // Delete all of the security policy asset assignment records for this this security policy.
          rowCount = SecurityPolicyEntityStorageManager.getInstance().unassignAssetsFromPolicy(tnIdSecurityPolicyId, batchSize, context);
          log.debug("Delete of Security Policy Asset assignments succeeded. Affected row count = "+rowCount);

        } while(rowCount != 0);

        log.debug("Query for the policy so that we can put the name in the audit record.");
        TeamsNumberIdentifier[] securityPolicyIds = new TeamsNumberIdentifier[] {new TeamsNumberIdentifier(securityPolicyId) };
        String[] ownershipTypes = new String[] {"PUBLIC"};
        String[] status = new String[] {"DELETED"};

        // Read before the delete so the policy's details are still available for the audit
        // message.
        SecurityPolicy[] securityPolicies = SecurityPolicyStorageManager.getInstance().retrieveSecurityPolicies(securityPolicyIds,
                                                                                   ownershipTypes, status, context, session);

        log.debug("Deleting the Security Policy.");

        // Delete the security policy record.
        SecurityPolicyStorageManager.getInstance().deleteSecurityPolicy(new TeamsNumberIdentifier(securityPolicyId), context, null);

        // Auditing needs exactly one match; zero or several matches only log an error, and the
        // delete still counts as successful.
        if (securityPolicies != null && securityPolicies.length == 1)
        {
          SecurityPolicy policy = securityPolicies[0];
          SecurityPolicyLogMessage msg = new SecurityPolicyLogMessage("DeletePolicy", policy);
          ServerLog.log(msg, request.getStorageContext(), session);
          log.debug("Sent auditing data to audit table.");
        }
        else
        {
          log.error("Failed to get security policy information for auditing purposes.");
        }

        log.debug("Delete of Security Policy and Auditing succeeded.");
 
      }
      catch (Exception e)
      {
        // Every exception in the delete phase, including a BaseTeamsException from storage, is
        // rewrapped with the policy id in the message, and initCause keeps the original for
        // diagnosis.
        BaseTeamsException bte = new BaseTeamsException("message.error.security.invalid.state",
                "Delete of security policy data failed [securityPolicyId="+securityPolicyId+"]. Rolling back.");
        bte.initCause(e);
        throw bte;
      }

      // Reached only when all deletes succeed.
      TaskResult taskResult = new TaskResult();
      taskResult.getResultDetails().setResultCode(0);
      log.debug("<<<DeleteSecurityPolicyAsyncTask. Non-batching version.");
      return taskResult;
    }

    // This routine creates a security policy assignment record for each orphaned asset.
    // This routine is non-batching.
    private void makeSecurityPolicyAssignmentRecordsForOrphanedAssets(long currentSecurityPolicyId,
                                                                      StorageContext context,
                                                                      SecuritySession session )
    throws BaseTeamsException
    {
        // The default policy is looked up first, so a missing or non-numeric parameter stops the
        // task before any asset is reassigned.
        log.debug(">>>MakeSecurityPolicyAssignmentRecordsForOrphanedAssets. Non-batching version.");
        // Get the default security policy ID from the system_parameters table.
        long defaultSecurityPolicyId = getDefaultSecurityPolicyId(context,session);
        try
        {
            // Passes the id being deleted and the default id to storage, which moves the orphaned
            // assets of the first to the second.
            SecurityStorageManager.getInstance().assignOrphanedAssetsToPolicy(currentSecurityPolicyId, defaultSecurityPolicyId, context);
        }
        catch (Exception e)
        {
          // Any failure, checked or unchecked, is wrapped in an invalid-state exception with the
          // original as its cause.
          BaseTeamsException bte = new BaseTeamsException("message.error.security.invalid.state",
          "Exception in makeSecurityPolicyAssignmentRecordsForOrphanedAssets");
          bte.initCause(e);
          throw bte;
        }
      log.debug("<<<MakeSecurityPolicyAssignmentRecordsForOrphanedAssets");
    }


    /**
     * Get the default security policy id from the system_parameters table.
     *
     * @param   context
     * @return  security policy ID.
     * @throws  BaseTeamsException
     */
    private long getDefaultSecurityPolicyId(StorageContext context, SecuritySession session) throws BaseTeamsException
    {
        String category = "SECURITY";
        String name = "DEFAULT_ASSET_POLICY";
        // The -1 sentinel is never returned, because a null parameter throws below.
        long policyId = -1;
        String policyIdStr = SystemStorageManager.getInstance().querySystemParameters(category, name, context, session);
        if (policyIdStr != null)
        {
            // Long.parseLong throws NumberFormatException for text that is not a decimal long, and
            // nothing here catches it.
            policyId = Long.parseLong(policyIdStr);
        }
        else
        {
            log.error("Error getting default security policy id from the system_parameters table.");
            throw new BaseTeamsException("message.error.security.internal.error",
              "Error getting default security policy id from the system_parameters table.");
        }
        return policyId;
    }
}
