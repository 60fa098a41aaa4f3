/*
 * Decides who may administer a creative review and supplies the session used for asset access in
 * managed mode. isValidAdmin first loads the review and grants admin rights to its owner. Only
 * when that fails does it look up the user's reviewer record for its admin flag.
 * getProxySecuritySession relies on isStrictModeOnly, which reads the STRICT_MODE_ONLY system
 * setting, and returns a session for the configured proxy user only when strict mode is off and
 * the review's mode is not 1.
 */
package com.eldanex.server.creativereview.util;

import com.eldanex.common.exception.BaseTeamsException;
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
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.eldanex.user.UserIdentifier;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class VerifyCreativeReviewAdmin {
	private static final Log log = LogFactory.getLog(VerifyCreativeReviewAdmin.class);
	
	/*************************************************************************************
     * Constructor.  Do not allow this class to be constructed.
     */
    private VerifyCreativeReviewAdmin() {}

    /**
     * Throws when the review cannot be loaded for this user, so false means the review was found
     * but the user is neither its owner nor a reviewer flagged as admin.
     */
    public static boolean isValidAdmin(TaskRequest request, TeamsIdentifier creativeReviewId, UserIdentifier userId) throws BaseTeamsException {
    	boolean isAdmin = false;
    	//1.check whether the user owns the creative review
    	CreativeReviewEntity reviewEntity = CreativeReviewStorageManager.getInstance().retrieveCreativeReviewById(creativeReviewId, userId, request.getStorageContext());
    	if (reviewEntity == null) { throw new BaseTeamsException ("message.error.creative.review.not-exist", null); }
    	if (reviewEntity != null) {
    		CreativeReviewJobEntity thisReview = reviewEntity.getCreativeReview();
    		// Ownership alone is enough, while a missing job entity falls through to the reviewer
    		// check instead of failing.
    		if (thisReview != null && userId.equals(thisReview.getOwnerUserId())) {
    			isAdmin = true;
    		}
    	}
    	//if it doesn't, then 2.find user's permission in this creative review
    	if (!isAdmin) {
    		// Reached only for non-owners, so an owner never needs a reviewer record.
    		CreativeReviewUserEntity userEntity = CreativeReviewStorageManager.getInstance().getReviewer(creativeReviewId, userId, request.getStorageContext());
	    	if (userEntity != null && userEntity.getIsAdmin()) {
	    		isAdmin = true;
	    	}
    	}
        return isAdmin;
    }
    
    /**
     * Returns null when the review is not found, when strict mode is on, or when the review's mode
     * is 1, so callers must handle a null session.
     */
    public static SecuritySession getProxySecuritySession(TeamsIdentifier creativeReviewId, TaskRequest request, SecuritySession session) throws BaseTeamsException {
    	CreativeReviewEntity reviewEntity = CreativeReviewStorageManager.getInstance().retrieveCreativeReviewById(creativeReviewId, session.getUserId(), request.getStorageContext());
    	if (reviewEntity != null && !isStrictModeOnly() && reviewEntity.getCreativeReview().getMode().intValue() != 1) {
    		//this is managed mode
    		SecuritySession securitySession = null;
    		String proxyUserName = SystemSettingTaskHelper.getSystemSetting("CREATIVEREVIEW", "SERVER", "ASSET_PROXY_USER");
    		TeamsTask<SecuritySession> authenticationTask = new CreateLocalSessionTask(proxyUserName);
    		// securitySession is still null at this point, so the local session for the proxy user
    		// is created without any caller session.
    		TaskResult<SecuritySession> authenticationResult = authenticationTask.execute(request, securitySession);
    		securitySession = authenticationResult.getResultObject();
    		return securitySession;
    	} else {
    		return null;
    	}
    }
    
    public static boolean isStrictModeOnly() throws BaseTeamsException {
    	String strictModeOnly = SystemSettingTaskHelper.getSystemSetting("CREATIVEREVIEW", "SERVER", "STRICT_MODE_ONLY", "Y");
    	// Only the exact string N turns strict mode off; any other value, such as n or Y, keeps it
    	// on.
    	if (strictModeOnly.equals("N")) {
    		return false;
    	}
    	return true;
    }
}
