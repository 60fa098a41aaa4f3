/*
 * Static helpers for review jobs cover admin checks, proxy security sessions, user and participant
 * validation, and tallying task statuses into a summary. A user is an admin if they started the
 * job, are a job manager, or match the configured job admin login. Proxy sessions are returned
 * only when strict-only mode is off and the job's mode is not strict. They are cached per caller
 * session id and checked again on each reuse. Otherwise a local session is created for the
 * configured proxy user and cached, unless the caller already is that user.
 */
package com.eldanex.server.reviewjob.utils;

import com.eldanex.common.cache.CacheManager;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.reviewjob.ReviewJob;
import com.eldanex.reviewjob.ReviewJobConstants;
import com.eldanex.reviewjob.ReviewJobMode;
import com.eldanex.reviewjob.ReviewJobParticipant;
import com.eldanex.reviewjob.ReviewJobTask;
import com.eldanex.reviewjob.ReviewJobTaskSummary;
import com.eldanex.reviewjob.ReviewJobTaskType;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.reviewjob.entity.ReviewJobStorageManager;
import com.eldanex.server.security.session.entity.SecuritySessionStorageManager;
import com.eldanex.server.security.session.task.CreateLocalSessionTask;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.eldanex.server.user.entity.UserStorageManager;
import com.eldanex.user.TeamsUser;
import com.eldanex.user.UserIdentifier;

import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class ReviewJobUtils {

    private static final Log log = LogFactory.getLog(ReviewJobUtils.class);

    private ReviewJobUtils() {
    }

    /**
     * A missing job raises a not-found error instead of returning false.
     */
    public static boolean isValidAdmin(TaskRequest request, TeamsIdentifier reviewJobId, UserIdentifier userId) 
	    throws BaseTeamsException 
    {
    	ReviewJob reviewJob = ReviewJobStorageManager.getInstance().retrieveReviewJobById(reviewJobId, request.getStorageContext());
   		if (reviewJob == null) {
   			throw new BaseTeamsException("message.error.reviewjob.not-found",  
    				"No Review Job found with id [" + reviewJobId.asString() + "]");
    	}
   		
   		return isValidAdmin(request, reviewJob, userId);
	}
    
    /**
     * The checks run from cheapest to costliest, each only if the earlier ones failed: initiator
     * comparison, then the storage job-manager lookup, then the configured admin login. userId
     * must be non-null, since equals is called on it.
     */
    public static boolean isValidAdmin(TaskRequest request, ReviewJob reviewJob, UserIdentifier userId) 
	    throws BaseTeamsException 
    {
		boolean isAdmin = false;
		
		if (reviewJob == null) {
    		throw new BaseTeamsException("message.error.reviewjob.not-found",
    				"ReviewJob is null");
    	}
		
		if (userId.equals(reviewJob.getInitiatorUserId())) {
			isAdmin = true;
		}
		
		if (!isAdmin) {
			isAdmin = ReviewJobStorageManager.getInstance().isJobManager(reviewJob.getId(),
					userId, request.getStorageContext());
		}

		if (!isAdmin) {
			isAdmin = isJobAdminUser(request, userId);
		}
				
		return isAdmin;
	}

    public static SecuritySession getProxySecuritySession(ReviewJob reviewJob, TaskRequest request,
		    SecuritySession session) throws BaseTeamsException
	{
		SecuritySession securitySession = null;
		
		if (reviewJob == null) {
    		throw new BaseTeamsException("message.error.reviewjob.not-found",
    				"ReviewJob is null");
    	}
		
		// The job's mode alone decides whether a proxy session applies.
		securitySession = getProxySecuritySession(reviewJob.getMode(), request, session);
		return securitySession;
	}		
    
    public static SecuritySession getProxySecuritySession(ReviewJobMode reviewJobMode,  
    		TaskRequest request, SecuritySession session)
	    throws BaseTeamsException 
    {
    	// The setting defaults to strict-only, so no proxy session is ever produced unless it is
    	// explicitly set to "N".
    	if(isStrictModeOnly()) {
    		return null;
    	}
    	
		SecuritySession securitySession = null;
		
		// A missing mode is treated like strict mode and also yields null.
		if (reviewJobMode == null || ReviewJobConstants.STRICT_REVIEW_MODE.equals(reviewJobMode.getId()) ) {
    		return securitySession;
		}

		//session id is used as the cache key for the proxy session
        String sessionCategory = Integer.toString(session.getId());
        // The category is the caller's session id, so each caller session has its own cached proxy
        // entry under the fixed name.
        securitySession = (SecuritySession)CacheManager.getInstance().getCachedObject(
        		sessionCategory, "ReviewJob_ProxySession");
        
        //If there is proxy session the validate the session to ensure it is valid
        if (securitySession != null) {
        	boolean isValid = isProxySessionValid(securitySession, request);
        	// A cached session that no longer authenticates is dropped so that a new one is built
        	// below.
        	if (!isValid) securitySession = null;
        }
        
        //If no proxy session (or invalid) next find proxy session
        if (securitySession == null) {
            String proxyUserName = SystemSettingTaskHelper.getSystemSetting("COLLABORATION", "CONFIG", "ASSET_PROXY_USER");
            String currentLoginUser = session.getLoginName();
            
            // The proxy user setting has no default, so leaving it unset makes every non-strict
            // call fail here.
            if (proxyUserName == null) {
            	throw new BaseTeamsException("message.error.reviewjob.proxy-user.invalid",
        			"Proxy User is null");
            }            
            
            //If the proxy user is the same as the current login user, then no proxy is required
            if (currentLoginUser!= null && currentLoginUser.equals(proxyUserName)) {
            	// This reuse is not cached, so this branch runs again on every call for the proxy
            	// user itself.
            	securitySession = session;
            } else {
                // The new session is cached under the caller's session id, so later calls reuse it
                // while it still authenticates.
                TeamsTask<SecuritySession> authenticationTask = new CreateLocalSessionTask(proxyUserName);
                TaskResult<SecuritySession> authenticationResult = authenticationTask.execute(request, securitySession);
                securitySession = authenticationResult.getResultObject();                
                CacheManager.getInstance().setCachedObject(sessionCategory,
                		"ReviewJob_ProxySession", securitySession);
            }
        }
                
		return securitySession;
	}
    
    /**
     * Strict-only mode is checked before the job lookup, so no storage access happens in that
     * case. A job id that finds no job reaches the overload, which throws not-found.
     */
    public static SecuritySession getProxySecuritySessionByJobId(TeamsIdentifier reviewJobId,  
    		TaskRequest request, SecuritySession session) throws BaseTeamsException 
    {   	
    	if(isStrictModeOnly()) {
    		return null;
    	}    	
    	
		SecuritySession securitySession = null;
		
		//Next find the mode of the review job using the jobId
		ReviewJob reviewJob = ReviewJobStorageManager.getInstance().retrieveReviewJobById(reviewJobId, request.getStorageContext());
		securitySession = getProxySecuritySession(reviewJob, request, session);
		
		return securitySession;
	}    
    
	public static boolean isStrictModeOnly() throws BaseTeamsException {
		// Only the exact value "N" turns strict-only off; any other value, including lowercase
		// "n", keeps it on.
		String strictModeOnly = SystemSettingTaskHelper.getSystemSetting("COLLABORATION", "CONFIG", "STRICT_MODE_ONLY", "Y");

		if(strictModeOnly.equals("N")) {
			return false;
		}

		return true;
	}    

	/**
	 * Returns null for an existing, enabled user, and otherwise an error code saying whether the
	 * user is missing or disabled.
	 */
	public static ReviewJobConstants.ERROR validateUser(UserIdentifier userId, TaskRequest request,
			SecuritySession session) throws BaseTeamsException 
	{
		ReviewJobConstants.ERROR result = null;
		final TeamsUser teamsUser = retrieveTeamsUser(userId, request);

		if (teamsUser != null) {
			if (teamsUser.isDisabled()) {
				result = ReviewJobConstants.ERROR.USER_DISABLED;
			}
		} else {
			result = ReviewJobConstants.ERROR.USER_NOT_FOUND;
		}

		return result;
	}
    
    /**
     * True only when userId appears among the participants stored for the job and task type. A
     * null userId or taskTypeId returns false without any lookup.
     */
    public static boolean isValidForTask(TeamsIdentifier reviewJobId, UserIdentifier userId, Integer taskTypeId, 
    		TaskRequest request, SecuritySession session)
	    throws BaseTeamsException 
		{
				boolean validUserForTask = false;

				if (userId != null && taskTypeId != null) {
						
					final List<ReviewJobParticipant> eligibleUserList = ReviewJobStorageManager.getInstance().retrieveReviewJobParticipantList(reviewJobId, 
				    		taskTypeId, null, true, request.getStorageContext());
		    	
					if (eligibleUserList != null) {	
						for (ReviewJobParticipant user : eligibleUserList) {            	
							if (userId.equals(user.getUserId())) {
								validUserForTask = true;
				        		break;
				        	}
				        }
					}
				}

				return validUserForTask;
		}	
	

	/**
	 * This method has no func implementation
	 */
	public static ReviewJobConstants.ERROR validateUserForTask(UserIdentifier userId,  ReviewJobTaskType taskType, TaskRequest request,
			SecuritySession session) {

		ReviewJobConstants.ERROR result = null;		
		
		/* TODO 
		 * To validate if user is valid for Task, need to add code to check input file groups, user acccess on assets,
		 * roles, etc.
		 */
		return result; 		
	}
    
    /**
     * Each call increments exactly one counter, or none for an unknown status. Overdue applies
     * only to not-started and in-progress tasks, and both go into the same overdue counter. For
     * example, status 1002 with now after the due date adds 1 to the overdue count and leaves the
     * in-progress count unchanged.
     */
    public static void addTaskToSummary(ReviewJobTask task, ReviewJobTaskSummary taskSummary, Date now) {	
    	final Integer statusId = task.getTaskStatus().getId();
		final boolean overdue = isOverdue(now, task.getDueDate());
		
		// task status ids: 1000 draft, 1001 not started, 1002 in progress, 1003 completed, 1004 declined
		switch (statusId) {
			case 1000:
				taskSummary.setDraftCount(taskSummary.getDraftCount() + 1);
				break;            
			case 1001:
				if (overdue) {
					taskSummary.setOverdueCount(taskSummary.getOverdueCount() + 1);
				} else  {
					taskSummary.setNotStartedNotOverdueCount(taskSummary.getNotStartedNotOverdueCount() + 1);
				}
				break;
			case 1002:
				if (overdue) {
					taskSummary.setOverdueCount(taskSummary.getOverdueCount() + 1);

				} else {
					taskSummary.setInProgressNotOverdueCount(taskSummary.getInProgressNotOverdueCount() + 1);
					
				}
				
				break;
			case 1003:
				taskSummary.setCompletedCount(taskSummary.getCompletedCount() + 1);
				break;
			case 1004:
				taskSummary.setDeclinedCount(taskSummary.getDeclinedCount() + 1);
				break;
			default:
			}
    }


	/**
	 * A task with no due date is never overdue, and because the test is strictly after, a task
	 * exactly at its due date is not overdue either. now must be non-null.
	 */
	public static boolean isOverdue(Date now, Date dueDate) {
		if (dueDate != null && now.after(dueDate)) {
			return true;
		} else {
			return false;
		}
	}
	
	private static boolean isProxySessionValid(SecuritySession proxySession, TaskRequest request) 
			throws BaseTeamsException 
	{
		boolean isValid = false;
		
		if (proxySession != null) {
			// Validity is whatever the stored session authentication reports for this request's
			// storage context.
			isValid = SecuritySessionStorageManager.getInstance().authenticateUserSession(proxySession, request.getStorageContext());
		}
		
		return isValid;
	}
	
	/**
	 * The trimmed setting is compared as one whole login name, case-sensitively. An unknown user
	 * or a missing setting gives false.
	 */
	public static boolean isJobAdminUser(TaskRequest request, UserIdentifier userId) 
		throws BaseTeamsException 
	{
		boolean isJobAdmin = false;
		final TeamsUser teamsUser = retrieveTeamsUser(userId, request);
		
		if (teamsUser != null) {
			String loginId = teamsUser.getLoginName();
			String adminUser = SystemSettingTaskHelper.getSystemSetting("COLLABORATION", "CONFIG", "JOB_ADMIN_USER");
			
			if (adminUser != null) {
				adminUser = adminUser.trim();
				if (adminUser.equals(loginId)) {
					isJobAdmin = true;
				}
			}
		}
		
		return isJobAdmin;
	}
	
	public static TeamsUser retrieveTeamsUser(UserIdentifier userId, TaskRequest request) 
		throws BaseTeamsException 
	{
		TeamsUser teamsUser = null;
		// The storage call takes an array, so the single id is wrapped, and the result is the
		// first user returned, or null when none is found.
		final UserIdentifier[] userIds = { userId };

		final TeamsUser[] users = UserStorageManager.getInstance().retrieveTeamsUsers(userIds,
				request.getStorageContext(), null);

		if (users != null && users.length > 0) {
			teamsUser = users[0];
		}

		return teamsUser;
	}

	/**
	 * Simplified jobs (style ReviewJobConstants.STYLE_SIMPLIFIED) use the simple roles.
	 */
	public static boolean isSimplifiedJob(Integer style) {
		return ReviewJobConstants.STYLE_SIMPLIFIED.equals(style);
	}

	/**
	 * True when the task's id is one of the ids.
	 */
	public static boolean taskInIdList(ReviewJobTask task, List<TeamsIdentifier> taskIdList) {
		// Null guards return false instead of throwing, and matching uses equalsId rather than
		// equals.
		if (task == null || task.getId() == null || taskIdList == null) {
			return false;
		}
		for (TeamsIdentifier taskId : taskIdList) {
			if (task.getId().equalsId(taskId)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True when the task type is the given one.
	 */
	public static boolean isTaskType(ReviewJobConstants.TASK_TYPE type, ReviewJobTaskType taskType) {
		// Compares the numeric id of the task type with the enum's value; a null task type or id
		// gives false.
		return taskType != null && taskType.getId() != null && taskType.getId().intValue() == type.getValue();
	}
}
