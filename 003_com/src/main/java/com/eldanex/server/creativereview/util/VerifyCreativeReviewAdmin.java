/*
 * Static helpers that decide who may administer a creative review and whether requests for it
 * should run under a proxy user's session. isValidAdmin loads the review through the storage
 * manager, raises an error when it does not exist, and grants admin rights to the review's owner
 * or, failing that, to a reviewer whose stored record carries the admin flag.
 * getProxySecuritySession opens a local session for the user named in the ASSET_PROXY_USER
 * preference, but only when strict-only mode is off and the review's mode is not 1.
 * isStrictModeOnly reads the server-wide strict setting that this proxy check depends on.
 */
package com.eldanex.server.creativereview.util;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.prefs.Preferences;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.creativereview.entity.CreativeReviewEntity;
import com.eldanex.server.creativereview.entity.CreativeReviewJobEntity;
import com.eldanex.server.creativereview.entity.CreativeReviewStorageManager;
import com.eldanex.server.creativereview.entity.CreativeReviewUserEntity;
import com.eldanex.server.security.session.task.CreateLocalSessionTask;
import com.eldanex.user.UserIdentifier;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class VerifyCreativeReviewAdmin {
   private static final Log log = LogFactory.getLog(VerifyCreativeReviewAdmin.class);

   private VerifyCreativeReviewAdmin() {
   }

   /**
    * Ownership is checked first and the reviewer table is queried only if that fails; for example,
    * a non-owner with a reviewer record whose admin flag is true gets true, and a non-owner with
    * no reviewer record gets false.
    */
   public static boolean isValidAdmin(TaskRequest request, TeamsIdentifier creativeReviewId, UserIdentifier userId) throws BaseTeamsException {
      boolean isAdmin = false;
      // A missing review raises the not-exist error instead of returning false, so callers must
      // handle that exception.
      CreativeReviewEntity reviewEntity = CreativeReviewStorageManager.getInstance().retrieveCreativeReviewById(creativeReviewId, userId, request.getStorageContext());
      if(reviewEntity == null){
         throw new BaseTeamsException("message.error.creative.review.not-exist", null);
      }
      if (reviewEntity != null) {
         CreativeReviewJobEntity thisReview = reviewEntity.getCreativeReview();

         // userId must be non-null because equals is called on it; a review with no job entity
         // falls through to the reviewer lookup.
         if (thisReview != null && userId.equals(thisReview.getOwnerUserId())) {
            isAdmin = true;
         }
      }
      if (!isAdmin) {
         CreativeReviewUserEntity userEntity = CreativeReviewStorageManager.getInstance().getReviewer(creativeReviewId, userId, request.getStorageContext());
         if (userEntity != null && userEntity.getIsAdmin()) {
            isAdmin = true;
         }
      }
      return isAdmin;
   }

   /**
    * Returns null when the review is not found, strict-only mode is on, or the review is in mode
    * 1; the caller's session only supplies the user id for the lookup.
    */
   public static SecuritySession getProxySecuritySession(TeamsIdentifier creativeReviewId, TaskRequest request, SecuritySession session) throws BaseTeamsException {

      CreativeReviewEntity reviewEntity = CreativeReviewStorageManager.getInstance().retrieveCreativeReviewById(creativeReviewId, session.getUserId(), request.getStorageContext());
      // mode 1 is strict review, which never uses the proxy user
      if (reviewEntity != null && !isStrictModeOnly() && (reviewEntity.getCreativeReview().getMode().intValue() != 1)) {
         SecuritySession securitySession = null;
         // Get the proxy user name from the preferences
         String proxyUserName = Preferences.getPreference("CREATIVEREVIEW", "SERVER", "ASSET_PROXY_USER");

         TeamsTask<SecuritySession> authenticationTask = new CreateLocalSessionTask(proxyUserName);
         // The session task runs with a null session, so the new session is built from the proxy
         // user name alone.
         TaskResult<SecuritySession> authenticationResult = authenticationTask.execute(request, securitySession);
         securitySession = authenticationResult.getResultObject();

         return securitySession;
      }
      return null;

   }

   /**
    * Only the exact string "N" turns strict mode off; an unset preference defaults to "Y", and
    * values such as "n" or "no" also count as strict.
    */
   public static boolean isStrictModeOnly() throws BaseTeamsException {
      String strictModeOnly = Preferences.getPreference("CREATIVEREVIEW", "SERVER", "STRICT_MODE_ONLY", "Y"); //$NON-NLS-1$
      if (strictModeOnly.equals("N")) { //$NON-NLS-1$
         return false;
      } else {
         return true;
      }

   }
}
