/*
 * Creates a security policy and makes its creator and listed administrators the policy's
 * administrators. It validates the policy and a non-empty name, and checks create access unless
 * the request suppresses permission checks. The storage manager creates the policy and returns its
 * id, which is then used to add administrators. Each storage step is followed by its own log
 * event, and the new id is returned as the result object.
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
import com.eldanex.server.security.entity.SecurityPolicyStorageManager;
import com.eldanex.user.TeamsUser;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CreateSecurityPolicyTask extends SecurityTask {

   // private variables
   private static final Log log = LogFactory.getLog(CreateSecurityPolicyTask.class);
   private SecurityPolicy policy;


   public CreateSecurityPolicyTask(SecurityPolicy policy) {
      this.policy = policy;
   }

   @Override
   protected TaskResult executeTask(TaskRequest request, SecuritySession session)
       throws BaseTeamsException {
      log.trace(">>>CreateSecurityPolicyTask");
      assertParameterNotNull("SecurityPolicy", policy);
      assertParameterNotNull("SecurityPolicy.name", policy.getName());
      // Only zero length is rejected; a name of spaces passes.
      assertParameter("SecurityPolicy.name", (policy.getName().length() != 0),
                      "Security Policy name cannot be a zero length string.");

      // With suppression on, any session can reach the create call; the choice is logged at info
      // level.
      if (!request.isPermissionsCheckingSuppressed()) {
         assertUserHasSecurityPolicyCreateAccess(request.getStorageContext(), session, "Asserting user has security policy create access.");
      } else {
         log.info("Permissions checking suppressed - skipping check");
      }

      TeamsNumberIdentifier id = SecurityPolicyStorageManager.getInstance().createSecurityPolicy(this.policy, request.getStorageContext(), session);

      // log event
      SecurityPolicyLogMessage msg = new SecurityPolicyLogMessage("CreatePolicy", this.policy);
      ServerLog.log(msg, request.getStorageContext(), session);


      // Administrators are added after creation because the add call needs the id that creation
      // returns.
      TeamsUser[] adminArray = this.policy.getAdministrators();
      String creatorUserId = session.getUserId().asString();
      List users = convertTeamsUserArray(adminArray, creatorUserId);

      //Add the administrators.
      SecurityPolicyStorageManager.getInstance().addSecurityPolicyAdministrators(id, users, request.getStorageContext(), session);

      // log event
      SecurityPolicyLogMessage msg2 = new SecurityPolicyLogMessage("AddAdministrator", users, id);
      ServerLog.log(msg2, request.getStorageContext(), session);


      TaskResult taskResult = new TaskResult();
      taskResult.getResultDetails().setResultCode(0);
      taskResult.getResultDetails().setResultObject(id);

      log.trace("<<<CreateSecurityPolicyTask");
      return taskResult;
   }

   /**
    * Builds string user ids with the creator always first and never repeated. A null or empty
    * admin array yields just the creator. Only the creator is filtered, so other duplicates stay:
    * creator "u1" with admins [u2, u1, u2] gives [u1, u2, u2]. A null element in the array throws
    * NullPointerException at getUserId.
    */
   private List convertTeamsUserArray(TeamsUser[] adminArray, String creatorUserId) {
      List users = new ArrayList();
      users.add(creatorUserId);
      if (adminArray != null && adminArray.length > 0) {
         for (int i = 0; i < adminArray.length; i++) {
            TeamsUser teamsUser = adminArray[i];
            String userId = teamsUser.getUserId().asString();
            // Comparison is on asString forms, so an admin equal to the creator is skipped even
            // when it is a different TeamsUser object.
            if (!userId.equals(creatorUserId)) {
               users.add(userId);
            }
         }
      }
      return users;
   }
}
