/*
 * Deletes one security policy in steps. executeTask first moves the policy's orphaned assets onto
 * the default policy named by the SECURITY/DEFAULT_ASSET_POLICY system parameter. It then removes
 * the policy's asset assignments in batches until none remain, reads the policy for its audit
 * details, deletes it, and logs a "DeletePolicy" audit entry when exactly one policy was read. The
 * orphan step runs outside the try block, so its errors reach the caller as thrown; any exception
 * in the later steps is wrapped in an invalid-state BaseTeamsException with the original as cause.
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
import javax.transaction.UserTransaction;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Removes a security policy.
 *
 */
public class DeleteSecurityPolicyAsyncTask extends SecurityTask 
{
   private static final Log log = LogFactory.getLog(DeleteSecurityPolicyAsyncTask.class);
   private Long securityPolicyId;
   private MessageDrivenContext mdContext;

   /**
    * Create task.
    *
    * @param securityPolicyId
    */
   public DeleteSecurityPolicyAsyncTask(Long securityPolicyId, MessageDrivenContext mdContext) 
   {
      this.securityPolicyId = securityPolicyId;
      this.mdContext = mdContext;

   }

   /**
    * Execute task.
    *
    * @param request
    * @param session
    * @throws BaseTeamsException
    */
   @Override
   protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException 
   {
      log.debug(">>>DeleteSecurityPolicyAsyncTask. Security Policy Id [ " 
            + this.securityPolicyId + "]. Non-batching version.");

      StorageContext context = request.getStorageContext();
      TeamsNumberIdentifier tnIdSecurityPolicyId =
         new TeamsNumberIdentifier(this.securityPolicyId);
      // Passed as the row limit to each unassign call.
      final int batchSize = 2000;
      UserTransaction transaction = null;

      // Runs before the try block, so a failure here is thrown as the helper raised it, before any
      // assignment is removed.
      makeSecurityPolicyAssignmentRecordsForOrphanedAssets(
                  this.securityPolicyId, context, session, transaction);

      try
      {
         int rowCount;
         // remove SEC_POLICY_ASSIGNMENT entries
         do
         {

            log.debug("Deleting Security Policy Asset assignments. Batchsize = " + batchSize);

            // The loop ends only when a call reports zero rows. With 4,500 assignments and batches
            // of 2,000, the calls return 2,000, 2,000, 500 and 0, so four calls are made.
            rowCount =
               SecurityPolicyEntityStorageManager.getInstance().unassignAssetsFromPolicy(
                           tnIdSecurityPolicyId,
                         batchSize,
                         context);
            
            log.debug("Delete of Security Policy Asset assignments succeeded. Affected row count = " + rowCount);
         } while (rowCount != 0);


         // audit the delete of the policy
         // Get the policy name before we delete it, so we can know present
         // more readable info in the audit report.
         log.debug("Query for the policy so that we can put the name in the audit record.");
         TeamsNumberIdentifier[] securityPolicyIds = new TeamsNumberIdentifier[1];
         securityPolicyIds[0] = new TeamsNumberIdentifier(this.securityPolicyId);

         String[] ownershipTypes = new String[1];
         ownershipTypes[0] = "PUBLIC";
         
         String[] status = new String[1];
         status[0] = "DELETED";

         // Must happen before deleteSecurityPolicy while the policy can still be read; the result
         // feeds only the audit step below.
         SecurityPolicy[] securityPolicies =
            SecurityPolicyStorageManager.getInstance().retrieveSecurityPolicies(
                        securityPolicyIds, ownershipTypes, status, context, session);

         
         // now delete the policy
         log.debug("Deleting the Security Policy.");
         // Called with a null session, unlike the other storage calls here.
         SecurityPolicyStorageManager.getInstance().deleteSecurityPolicy(
                     new TeamsNumberIdentifier(this.securityPolicyId), 
                  context, null);

         // A missing or ambiguous lookup only logs an error; the delete itself has already
         // happened and the task still returns result code 0.
         if ((securityPolicies != null) && (securityPolicies.length == 1))
         {
            SecurityPolicy policy = securityPolicies[0];

            // log event
            SecurityPolicyLogMessage msg = new SecurityPolicyLogMessage("DeletePolicy", policy);
            ServerLog.log(msg, request.getStorageContext(), session);



            log.debug("Sent auditing data to audit table.");

         } else {
            log.error("Failed to get security policy information for auditing purposes.");
         }

         log.debug("Delete of Security Policy and Auditing succeeded.");
      }
      catch (Exception e)
      {
         // Catches every Exception from the batch loop, the lookup, the delete and the audit,
         // including BaseTeamsException, and throws one invalid-state BaseTeamsException naming
         // the policy id, with the original kept as cause.
         BaseTeamsException bte =
               new BaseTeamsException("message.error.security.invalid.state",
                           "Delete of security policy data failed [securityPolicyId=" +
                           this.securityPolicyId + "]. Rolling back.");
         bte.initCause(e);
         throw bte;
      }

      TaskResult taskResult = new TaskResult();
            taskResult.getResultDetails().setResultCode(0);

      log.debug("<<<DeleteSecurityPolicyAsyncTask. Non-batching version.");
      return taskResult;
   }

   /**
    * Put the assets with no security policy assigned to a default policy.
    *
    * @param currentSecurityPolicyId
    * @param context
    * @param session
    * @param transaction
    *
    * @throws BaseTeamsException
    */
   private void makeSecurityPolicyAssignmentRecordsForOrphanedAssets(
                                      long currentSecurityPolicyId,
                                      StorageContext context,
                                      SecuritySession session,
                                      UserTransaction transaction)
                               throws BaseTeamsException
   {
      log.debug(
                  ">>>MakeSecurityPolicyAssignmentRecordsForOrphanedAssets. Non-batching version.");

    // Looked up before the try, so a missing parameter surfaces as the internal-error
    // BaseTeamsException rather than the invalid-state wrap.
    long defaultSecurityPolicyId = this.getDefaultSecurityPolicyId(context, session);

    try
    {
       try
       {
           // assign the orphaned assets to the default policy
           SecurityStorageManager.getInstance().assignOrphanedAssetsToPolicy(
                       currentSecurityPolicyId, defaultSecurityPolicyId, context);
       }
       catch (Exception e)
       {
          // Any exception from the reassignment is replaced by this invalid-state exception, which
          // carries the original as cause.
          BaseTeamsException bte =
             new BaseTeamsException("message.error.security.invalid.state", 
                                    "Exception in makeSecurityPolicyAssignmentRecordsForOrphanedAssets");
          bte.initCause(e);
          throw bte;
       }
    }
    catch (Throwable e)
    {
       throw e;
    }

      log.debug("<<<MakeSecurityPolicyAssignmentRecordsForOrphanedAssets");
   }

   /**
    *  Gets the defaultSecurityPolicyId attribute of the
    *  DeleteSecurityPolicyAsyncTask object.
    *
    *@param  context
    *@param  session
    *@return                             the default security policy Id.
    */
   private long getDefaultSecurityPolicyId(StorageContext context,
                                           SecuritySession session)
                                    throws BaseTeamsException {
      // Reads the policy id stored as text under this category and name; for example "17" yields
      // 17.
      String category = "SECURITY";
      String name = "DEFAULT_ASSET_POLICY";
      long policyId = -1;

      String policyIdStr = SystemStorageManager.getInstance().querySystemParameters(category,
                  name, context, session);

      // A null value logs and throws internal-error, so the initial -1 is never returned; a
      // non-numeric value makes Long.parseLong throw NumberFormatException instead.
      if (policyIdStr != null) {
         policyId = Long.parseLong(policyIdStr);
      } else {
         log.error("Error getting default security policy id from the system_parameters table.");
         throw new BaseTeamsException("message.error.security.internal.error",
                                      "Error getting default security policy id from the system_parameters table.");
      }

      return policyId;
   }
   
}
