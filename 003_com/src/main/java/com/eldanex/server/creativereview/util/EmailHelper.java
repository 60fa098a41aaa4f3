package com.eldanex.server.creativereview.util;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.prefs.Preferences;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.user.entity.UserStorageManager;
import com.eldanex.user.TeamsUser;
import com.eldanex.user.UserIdentifier;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.common.common.TForwardEmail;

/**
 * This helper class retrieves the user's information and 
 * a lot of other related information via configuration.
 * 
 */
public class EmailHelper 
{
	/**
	 * The logger is keyed by class name string rather than the Class object; both give the same
	 * category.
	 */
	private static final Log log = LogFactory.getLog(EmailHelper.class.getName());
	public static final String DEFAULT_EMAIL_SUBJECT = "Creative Review";
	
	/**
	 * Send email to a person
	 * @param toAddr email address to send email to
	 * @param subject the email subject
	 * @param body the email body
	 * @throws BaseTeamsException
	 */
	public static void sendEmail(String toAddr, String subject, String body) 
	throws BaseTeamsException
	{
		log.debug(">>sendEmail() - to: " + toAddr);
		
		
		// This TForwardEmail is never sent; the four-argument overload builds and sends its own.
		TForwardEmail fEmail = new TForwardEmail();
		fEmail.setDestination(toAddr);
		
		// The sender address comes from the CREATIVEREVIEW/SERVER/EMAIL_FROM_ADDRESS preference
		// and must be configured.
		String fromAddr = Preferences.getPreference("CREATIVEREVIEW", 
				"SERVER",
				"EMAIL_FROM_ADDRESS");
		// A missing from address fails the send with an exception instead of mailing without a
		// sender.
		if (fromAddr == null)
		{
			throw new BaseTeamsException("From email address is null", 
					"The Email_From_Address is not configured, please check " +
					"TResource.");
		}
		
		sendEmail(toAddr, fromAddr, subject, body);
		
		log.debug("sendEmail()<<");
	}
	
	
	/**
	 * Send email to a person
	 * @param toAddr email address to send email to
	 * @param fromAddr From email address
	 * @param subject the email subject
	 * @param body the email body
	 * @throws BaseTeamsException
	 */
	public static void sendEmail(String toAddr, String fromAddr, String subject,
			String body) 
	throws BaseTeamsException
	{
		// The debug log includes the full body, so message content appears in logs when debug is
		// on.
		log.debug(">>sendEmail() - to: " + toAddr + " - from: " + fromAddr + " - subject: " + 
				subject + " - body:" + body);
		
		TForwardEmail fEmail = new TForwardEmail();
		
		fEmail.setDestination(toAddr);
		fEmail.setFrom(fromAddr);
		fEmail.setSubject(subject);
		fEmail.setBody(body);
		// The mail server comes from COMMON/SERVER/EMAIL_SERVER; without it nothing is sent and an
		// exception is thrown.
		String emailServer = Preferences.getPreference("COMMON", "SERVER", "EMAIL_SERVER");
		if (emailServer != null) {
			fEmail.setServer(emailServer);
		} else {
			log.error("No email server is defined in Tresource: COMMON\\SERVER\\EMAIL_SERVER");
			throw new BaseTeamsException("error.delivery.transformer.email", 
					"No email server is defined in Tresource: COMMON\\SERVER\\EMAIL_SERVER");
		}
		
		fEmail.send();
		
			
		log.debug("sendEmail()<<");
	}
	
	
	/**
	 * Get the EmailAdress of the user
	 * @param userId The userId which email address to be retrieved.
	 * @param request The task request.
	 * @param session The session security object
	 * @return The email address
	 * @throws BaseTeamsException
	 */
	public static String getEmailAddress(UserIdentifier userId, TaskRequest request, SecuritySession session) 
	throws BaseTeamsException
	{
		// The lookup API takes an array, so the single id is wrapped in a one-element array.
		UserIdentifier[] userIds = {userId};
		
		TeamsUser[] users = UserStorageManager.getInstance().retrieveTeamsUsers(
	    		userIds,  request.getStorageContext(), session);
		
		// The loop returns the first user found; if no user matches, the method returns null.
		for (TeamsUser user : users)
		{
			return user.getEmailAddress();
		}
		
		return null;
	}

	/**
	 * Get the login name of the user
	 * @param userId The userId whose name is to be retrieved.
	 * @param request The task request.
	 * @param session The session security object
	 * @return The name
	 * @throws BaseTeamsException
	 */
	public static String getName(UserIdentifier userId, TaskRequest request, SecuritySession session) 
	throws BaseTeamsException
	{
		UserIdentifier[] userIds = {userId};
		
		TeamsUser[] users = UserStorageManager.getInstance().retrieveTeamsUsers(
	    		userIds,  request.getStorageContext(), session);
		
		// Returns the login name of the first user found, or null when the lookup returns no
		// users.
		for (TeamsUser user : users)
		{
			return user.getLoginName();
		}
		
		return null;
	}
	
	/**
	 * Get the URL for the review id that is passed in.
	 * @param reviewId
	 * @return the review URL, or an empty string if no base URL is configured
	 * @throws BaseTeamsException
	 */
	public static String getReviewUrl(TeamsIdentifier reviewId) 
	throws BaseTeamsException
	{
		String webAppsUrl = Preferences.getPreference(
        		"WEB_APPLICATIONS", 
        		"CONFIG", 
        		"WEB_APPS_BASE_URL");
        
        // With no WEB_APPS_BASE_URL configured, the builder stays empty and an empty string is
        // returned.
        StringBuilder reviewUrl = new StringBuilder();
        
        // <base url>/otmm/ux-html/?p=reviews/myReviews@/<reviewId>
        if (webAppsUrl != null)
        {
        	reviewUrl.append(webAppsUrl);
        	reviewUrl.append("/otmm/ux-html/?p=reviews/myReviews@/");
        	reviewUrl.append(reviewId.asString());
        }
        
        return reviewUrl.toString();
	}
}
