/*
 * Adds a list of users as administrators of one security policy, as a SecurityTask step. Checks
 * run first: non-null arguments, element type, the caller's edit access and the caller's edit
 * lock. The UserIdentifier list is then turned into strings for the storage manager, and a log
 * event is written with the original identifier list. The result carries code 0 and no result
 * object.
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
 * Task which add administrators to Security Policy.
 *
 */
public class AddSecurityPolicyAdministratorsTask extends SecurityTask {

   // private variables
   private static final Log log = LogFactory.getLog(AddSecurityPolicyAdministratorsTask.class);
   /**
    * Identifier of the policy that receives the new administrators.
    */
   private TeamsNumberIdentifier policyId;
   /**
    * Raw list whose elements must be UserIdentifier instances; it is read, never modified.
    */
   private List users;


   public AddSecurityPolicyAdministratorsTask(TeamsNumberIdentifier policyId, List users) {
      this.policyId = policyId;
      this.users = users;
   }

   @Override
   protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
      log.debug(">>>AddSecurityPolicyAdministratorsTask");
      assertParameterNotNull("Security Policy Id", this.policyId);
      assertParameterNotNull("List of users", this.users);
      // The loop below casts every element to UserIdentifier, so this check has to pass before
      // that cast runs.
      assertListContainsUserIdentifier(this.users, "List of users must be UserIdentifier.");

      // Edit access is checked before the lock, so a caller without access fails on the access
      // message even when the policy is also unlocked.
      assertUserHasSecurityPolicyEditAccess(this.policyId, request.getStorageContext(), session,
                    "Asserting user has security policy edit access.");
      assertSecurityPolicyIsLocked(this.policyId, request.getStorageContext(), session,
                    "User must have an edit lock on the security policy.");


      // The storage manager receives each user's asString form, one per element in list order;
      // duplicates are passed through unchanged.
      List userStringList = new ArrayList();
      for (int i=0; i<users.size(); i++) {
         UserIdentifier userIdentifier = (UserIdentifier)users.get(i);
         userStringList.add(userIdentifier.asString());
      }

      // Add the administrators.
      SecurityPolicyStorageManager.getInstance().addSecurityPolicyAdministrators(this.policyId, userStringList, request.getStorageContext(), session);

      TaskResult taskResult = new TaskResult();
      taskResult.getResultDetails().setResultCode(0);

      // log event
      SecurityPolicyLogMessage msg = new SecurityPolicyLogMessage("AddAdministrator", this.users, this.policyId);
      ServerLog.log(msg, request.getStorageContext(), session);


      log.debug("<<<AddSecurityPolicyAdministratorsTask");
      return taskResult;
   }

}
