/*
 * Carries out the actual password reset for a reset event. It reads the addresses, login name,
 * domain and user id from the event's name-value data, generates a new password for the domain,
 * sets it on the account "login@domain" through OtdsAdminUtil, and emails it to the user. The
 * subject and body come from ConfigReader by event id and locale; the user's locale preference is
 * used when it can be read, and the client default otherwise. Every failure is rethrown as a
 * BaseTeamsException with the send-failed message key.
 */
package com.eldanex.server.user.task;

import com.eldanex.common.NameValue;
import com.eldanex.common.config.ConfigurationUtil;
import com.eldanex.common.email.EmailHelper;
import com.eldanex.common.email.EmailMessage;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.prefs.Preferences;
import com.eldanex.event.Event;
import com.eldanex.event.EventConfiguration;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.system.task.RetrieveLocaleForUserTask;
import com.eldanex.system.LocaleBundle;
import com.eldanex.system.SystemServiceConstants;
import com.eldanex.user.UserIdentifier;
import com.weldero.mediamanager.otds.admin.OtdsAdminUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.admin.eventlog.workflow.ConfigReader;

public class SendUserResetPasswordEmailTask extends TeamsTask {
	private static final Log log = LogFactory.getLog(SendUserResetPasswordEmailTask.class);

	private Event _event;
	private EventConfiguration _eventConfiguration;

	public SendUserResetPasswordEmailTask(Event event, EventConfiguration config) {
		_event = event;
		_eventConfiguration = config;
	}

	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
	}

	protected TaskResult<String> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        log.debug(">>SendUserResetPasswordEmailTask");

        String fromEmailAddress = null;
        String toEmailAddress = null;
        String domainName = null;
        String loginname = null;
        String userId = null;
        String otdsLoginName = null;
        TaskResult taskResult = new TaskResult();

        try {	        
        	// Get the data that was sent with the event.
	        NameValue[] eventData = _event.getData();

	        // Loop through the data and get the parts.
	        if (eventData != null) {
    	        // Names not listed here are ignored, and when a name repeats, the last value wins.
    	        for (int i = 0; i < eventData.length; i++) {
    	            if ("from.email.address".equals(eventData[i].getName())) {
    	                fromEmailAddress = eventData[i].getValue();
    	            } else if ("to.email.address".equals(eventData[i].getName())) {
    	                toEmailAddress = eventData[i].getValue();
    	            } else if ("domain.name".equals(eventData[i].getName())) {
    	                domainName = eventData[i].getValue();
    	            } else if ("loginname".equals(eventData[i].getName())) {
    	                loginname = eventData[i].getValue();
    	            } else if ("User Id".equals(eventData[i].getName())) {
    	            	userId = eventData[i].getValue();
    	            }
    	        }
    	    }

	        // Verify we have everything we need
	        if (fromEmailAddress == null) {
	            // Required fields are checked in the order from, to, domain, login name, so only
	            // the first missing one is reported. The user id isn't required here and only
	            // affects the locale lookup.
	            throw new BaseTeamsException("message.error.send.user.reset.password.email.failed",
	                                         "The password could not be reset because " +
                                            "the from email address was null.");
	        } else if (toEmailAddress == null) {
	            throw new BaseTeamsException("message.error.send.user.reset.password.email.failed",
	                                         "The password could not be reset because " +
	                                        "the to email address was null.");
	        } else if (domainName == null) {
	            throw new BaseTeamsException("message.error.send.user.reset.password.email.failed",
	                                         "The password could not be reset because " +
	                                        "the domain was null.");
	        } else if (loginname == null) {
	            throw new BaseTeamsException("message.error.send.user.reset.password.email.failed",
	                                         "The password could not be reset because " +
	                                        "the loginname was null.");
	        }
	      
	        // For login name "user1" and domain "partA" this yields "user1@partA", the account
	        // name passed to resetUserPassword.
	        otdsLoginName = new StringBuffer(loginname)
	        						.append('@')
	        						.append(domainName)
	        						.toString();
	        
    	    if (log.isInfoEnabled()) {
    	    	log.info("Resetting password for user: " + otdsLoginName);
    	    }

    	    GenerateUserPasswordTask genPassTask = new GenerateUserPasswordTask(domainName);
    	    // Generates the new password for the user's domain by calling executeTask directly
    	    // with this task's request and session.
    	    TaskResult<String> genPassTaskResult = genPassTask.executeTask(request, session);
    	    String newPassword = genPassTaskResult.getResultObject();
    	    
	        OtdsAdminUtil otdsAdminUtil = new OtdsAdminUtil();
    	    int resultCode = otdsAdminUtil.resetUserPassword(otdsLoginName, newPassword);

    	    if (log.isDebugEnabled()) {
    	        log.debug("Reset password code from server is :" + resultCode);
    	    }
    	    // Any nonzero code, such as 3, aborts before the email is built; only zero is taken as
    	    // success.
    	    if (resultCode != 0) {
    	        throw new BaseTeamsException("message.error.send.user.reset.password.email.failed",
    	                                     "The password could not be reset, the server returned code " + resultCode + ".");
    	    }
    	    
    	    // By this point the password has already been changed on the server. Any later
    	    // failure, such as a missing template or a mail error, is still reported as an error,
    	    // although the new password is in effect.
    	    String localeString  = ConfigurationUtil.expandConfigVariables(Preferences.getPreference("COMMON", "CLIENT", SystemServiceConstants.DEFAULT_LOCALE));
    	    // Any exception in the user's locale lookup leaves localeString at the expanded client
    	    // default preference.
    	    try {
    	    	//retrieve user locale from user preference
    	    	RetrieveLocaleForUserTask retriveLocalTask = new RetrieveLocaleForUserTask(new UserIdentifier(userId));    		
    	    	LocaleBundle localeBundle=retriveLocalTask.execute(request, session).getResultObject();
    	    	localeString=localeBundle.getLocaleString();
    	    }catch(Exception e){
    	    	//Do not break, fall back to the default locale preference.
    	    		log.warn("Unable to retrieve Locale user preference, using DEFAULT_LOCALE");
    	    	}
    	    //Load the email text from the config file.
	    	   String subject = ConfigReader.getEmailSubject(_event.getEventId().asString(), localeString);
    		   // String.replace swaps every occurrence, so every "$LOGIN_NAME" in the subject and
    		   // every "$PASSWORD" in the body is filled in.
    		   subject = subject.replace("$LOGIN_NAME", loginname);
    		   String body = ConfigReader.getEmailBody(_event.getEventId().asString(), localeString);
    		   body = body.replace("$PASSWORD", newPassword);
        
    		// Send the email to the user.
    		EmailMessage message = new EmailMessage();
    		message.setSender(fromEmailAddress);
    		message.setSubject(subject);
    		message.setBody(body);
    		List<String> recipientList = new ArrayList<String>();
    		// The email has a single recipient, the to address from the event. The sender is the
    		// from address, which ResetUserPasswordByLoginNameTask fills with the administrator's
    		// address.
    		recipientList.add(toEmailAddress);
    		message.setRecipientList(recipientList);
    		EmailHelper emailHelper = new EmailHelper();
    		emailHelper.sendEmail(message);	

        } catch(Exception e) {
            log.error("Error sending reset password email:  "+e);

            // This also wraps the BaseTeamsExceptions thrown above, so callers see the send-failed
            // key with the specific exception as its cause.
            throw new BaseTeamsException("message.error.send.user.reset.password.email.failed",
                                         "Error sending reset password email", e);
        }

        log.debug("<<SendUserResetPasswordEmailTask");
        // Returned without a result object; a normal return means the password was reset and the
        // email was handed to EmailHelper.
        return taskResult;
	}

}
