package com.eldanex.server.creativereview.util;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.eldanex.server.user.entity.UserStorageManager;
import com.eldanex.user.TeamsUser;
import com.eldanex.user.UserIdentifier;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.common.common.TForwardEmail;

/**
 * Static helpers for sending review emails and looking up user details; every system setting is
 * read fresh on each call.
 */
public class EmailHelper {

    private static final Log log = LogFactory.getLog(EmailHelper.class.getName());
    
    public static final String DEFAULT_EMAIL_SUBJECT = "Creative Review";
    
	/**
	 * The "from" address comes from the CREATIVEREVIEW\SERVER\EMAIL_FROM_ADDRESS setting, and a
	 * missing value fails the call before any email is built.
	 */
	public static void sendEmail(final String to, final String subject, final String body)
            throws BaseTeamsException {
        log.debug(">>sendEmail() - to: " + to);
        
		// The message object built here is never sent; the four-argument overload builds and sends
		// its own.
		TForwardEmail fEmail = new TForwardEmail();
		fEmail.setDestination(to);
		// Get the from email address
        String from = SystemSettingTaskHelper.getSystemSetting("CREATIVEREVIEW", "SERVER", 
                "EMAIL_FROM_ADDRESS");
        if (from == null) {
            throw new BaseTeamsException("From email address is null", 
                    "The Email_From_Address is not configured, please check TResource.");
        }
        
        sendEmail(to, from, subject, body);
        log.debug("sendEmail()<<");
    }
    
    
    public static void sendEmail(final String to, final String from, final String subject, final String body)
            throws BaseTeamsException {
        // The debug line includes the full body, so message contents reach the log whenever debug
        // is on.
        log.debug(">>sendEmail() - to: " + to + " - from: "+from+ " - subject: "+subject + " - body:"+body);
    	
		TForwardEmail fEmail = new TForwardEmail();
		fEmail.setDestination(to);
		fEmail.setFrom(from);
		fEmail.setSubject(subject);
		fEmail.setBody(body);
		
		// Get the email server name
		String emailServer = SystemSettingTaskHelper.getSystemSetting("COMMON", "SERVER", 
                "EMAIL_SERVER");
		// Without COMMON\SERVER\EMAIL_SERVER the call is logged and then throws, so no send is
		// attempted.
		if (emailServer == null){
			log.error("No email server is defined in Tresource: COMMON\\SERVER\\EMAIL_SERVER");
			throw new BaseTeamsException("error.delivery.transformer.email", 
			        "No email server is defined in Tresource: COMMON\\SERVER\\EMAIL_SERVER");
		}
		
		fEmail.setServer(emailServer);
		
		fEmail.send();
        log.debug("sendEmail()<<");
	}
    
    
    /**
     * Get the E-mail address of the user identified by userId.
     * 
     * @param userId
     * @param taskRequest
     * @param securitySession
     * @throws BaseTeamsException 
     */
    public static String getEmailAddress(final UserIdentifier userId, final TaskRequest taskRequest, 
            final SecuritySession securitySession) throws BaseTeamsException {
        final UserIdentifier[] userIds = new UserIdentifier[] { userId };
        TeamsUser[] users = UserStorageManager.getInstance().
            retrieveTeamsUsers(userIds, taskRequest.getStorageContext(), securitySession);
        
        // Disabled users, users with email notification off and users with a blank address all
        // give null, so callers must handle null as "do not mail".
        for (TeamsUser user : users) {
            // Only enabled users with email notification enabled.
            if (!user.isDisabled() && user.isEmailEnabled()) {
                String emailAddress = user.getEmailAddress();
                
                if (!StringUtils.isBlank(emailAddress)) {
                    return user.getEmailAddress();
                }
            }
        }
        
        return null;
    }
    
    
    /**
     * Get the name of the user identified by userId.
     * 
     * @param userId
     * @param taskRequest
     * @param securitySession
     * @throws BaseTeamsException 
     */
    public static String getName(final UserIdentifier userId, final TaskRequest taskRequest, 
            final SecuritySession securitySession) throws BaseTeamsException {
        final UserIdentifier[] userIds = new UserIdentifier[] { userId };
        TeamsUser[] users = UserStorageManager.getInstance().
            retrieveTeamsUsers(userIds, taskRequest.getStorageContext(), securitySession);
        
        // Only the first user returned counts; if the lookup returns no user, the result is null.
        for (TeamsUser user : users) {
            return user.getLoginName();
        }
        
        return null;
    }
    
    
    /**
     * Return the review URL based on the base URL retrieved from the TResource and the review ID
     * that has been passed in.
     * 
     * @param reviewId The {@link TeamsIdentifier} identifying the Review to retrieve.
     * @return The {@link String} URL pointing to the Review.
     * @throws BaseTeamsException
     */
    public static String getReviewUrl(final TeamsIdentifier reviewId) throws BaseTeamsException {
        String webAppsUrl = SystemSettingTaskHelper.getSystemSetting("WEB_APPLICATIONS", "CONFIG", 
                "WEB_APPS_BASE_URL");
        StringBuilder reviewUrl = new StringBuilder();
        
        if (webAppsUrl != null) {
            reviewUrl.append(webAppsUrl);
            reviewUrl.append("/otmm/ux-html/?p=reviews/myReviews@/");
            reviewUrl.append(reviewId.asString());
        }
            
        return reviewUrl.toString();
    }
    
    
    /**
     * Return true if the user (identified by userId) is enabled.
     * 
     * @param userId
     * @param taskRequest
     * @param securitySession
     * @throws BaseTeamsException 
     */
    public static boolean isUserEnabled(final UserIdentifier userId, final TaskRequest taskRequest, 
            final SecuritySession securitySession) throws BaseTeamsException {
        final UserIdentifier[] userIds = new UserIdentifier[] { userId };
        TeamsUser[] users = UserStorageManager.getInstance().
            retrieveTeamsUsers(userIds, taskRequest.getStorageContext(), securitySession);
        
        // A null or empty lookup result counts as not enabled; otherwise only the first user
        // decides.
        if (users != null) {
            for (TeamsUser user : users) {
                if (user.isDisabled()) {
                    return false;
                }
                
                return true;
            }
        }
        
        return false;
    }
    
}
