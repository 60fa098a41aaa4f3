/*
 * Resets a user's directory password to a newly generated one and emails it to the user. The event
 * given to the constructor supplies the sender, recipient, domain and login name as name/value
 * pairs, and its event ID selects the configured subject and body templates. The password is
 * generated for the domain, set on the directory account named login@domain, and only after the
 * server reports code 0 is the email built and sent. Every failure, including this task's own
 * validation errors, reaches the caller as one wrapped BaseTeamsException.
 */
package com.eldanex.server.user.task;

import com.eldanex.common.NameValue;
import com.eldanex.common.email.EmailHelper;
import com.eldanex.common.email.EmailMessage;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.event.Event;
import com.eldanex.event.EventConfiguration;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.weldero.mediamanager.otds.admin.OtdsAdminUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.admin.eventlog.workflow.ConfigReader;

public class SendUserResetPasswordEmailTask extends TeamsTask {
	private static final Log log = LogFactory.getLog(SendUserResetPasswordEmailTask.class);
	/**
	 * Event whose data pairs carry the four required values and whose ID keys the email subject
	 * and body templates.
	 */
	private Event _event;
	private EventConfiguration _eventConfiguration;
	 
    public SendUserResetPasswordEmailTask(Event event, EventConfiguration eventConfiguration){
    	_event = event;
    	_eventConfiguration = eventConfiguration;
    }
	 
    @Override
	protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
    	// The matching exit message is logged only on success, because failures leave through the
    	// catch block.
    	log.debug(">>SendUserResetPasswordEmailTask");
 
    	String fromEmailAddress = null;
    	String toEmailAddress = null;
    	String domainName = null;
    	String loginname = null;
    	TaskResult taskResult = new TaskResult();
    	  
    	try {
    		//get from and to from event data	  
    		NameValue nameValueList[] = _event.getData();
              
    		// Names other than the four below are ignored, and a repeated name keeps its last
    		// value.
    		if (nameValueList != null) {
    			for (int i = 0; i < nameValueList.length; i++) {
    				if ("from.email.address".equals(nameValueList[i].getName())) {
    					fromEmailAddress = nameValueList[i].getValue();
    				} else if ("to.email.address".equals(nameValueList[i].getName())) {
    					toEmailAddress = nameValueList[i].getValue();
    				} else if ("domain.name".equals(nameValueList[i].getName())) {
    					domainName = nameValueList[i].getValue();
    				} else if ("loginname".equals(nameValueList[i].getName())) {
    					loginname = nameValueList[i].getValue();
    				}
    			}
    		}

    		// Values are checked in a fixed order, so only the first missing one is reported, e.g.
    		// a missing sender hides a missing login name.
    		if (fromEmailAddress == null) {
    			throw new BaseTeamsException(
    					"message.error.send.user.reset.password.email.failed",
    					"The password could not be reset because the from email address was null.");
    		} else if (toEmailAddress == null) {
    			throw new BaseTeamsException(
    					"message.error.send.user.reset.password.email.failed",
    					"The password could not be reset because the to email address was null.");
    		} else if (domainName == null) {
    			throw new BaseTeamsException(
    					"message.error.send.user.reset.password.email.failed",
    					"The password could not be reset because the domain was null.");
    		} else if (loginname == null) {
    			throw new BaseTeamsException(
    					"message.error.send.user.reset.password.email.failed",
    					"The password could not be reset because the loginname was null.");
    		}
              
    		// Builds the directory login as login@domain, e.g. "jdoe" in domain "corp" becomes
    		// "jdoe@corp".
    		String otdsLoginName = new StringBuffer(loginname).append('@').append(domainName).toString();

    		if( log.isInfoEnabled() ){
    			log.info("Resetting password for user: " + otdsLoginName);
    		}

    		//generate new password
    		GenerateUserPasswordTask genPassTask = new GenerateUserPasswordTask(domainName);
    		// Called directly rather than through execute, and the new password comes back as the
    		// result object.
    		TaskResult<String> genPassTaskResult = genPassTask.executeTask(request, session);

    		String newPassword = (String) genPassTaskResult.getResultObject();

    		//reset password
    		OtdsAdminUtil otdsAdminUtil = new OtdsAdminUtil();
    		// A code other than 0 means the password was not set, so no email is sent.
    		int resultCode = otdsAdminUtil.resetUserPassword(otdsLoginName, newPassword);

    		if( log.isDebugEnabled() ){
    			log.debug( "Reset password code from server is :" + resultCode );
    		}
    		// Throwing here keeps the email from announcing a password the server did not accept.
    		if (resultCode != 0) {
    			throw new BaseTeamsException(
    					"message.error.send.user.reset.password.email.failed",
    					"The password could not be reset, the server returned code " + resultCode + ".");
    		}
    		//send email
    		String subject = ConfigReader.getEmailSubject(_event.getEventId().asString());        	
    		// The subject gets the bare login name, not the login@domain form, and String.replace
    		// swaps every occurrence of the placeholder.
    		subject = subject.replace("$LOGIN_NAME",loginname);
    		String body = ConfigReader.getEmailBody(_event.getEventId().asString());
    		// The body is the only place the new password appears.
    		body = body.replace("$PASSWORD", newPassword);

    		EmailMessage message = new EmailMessage();
    		message.setSender(fromEmailAddress);
    		message.setSubject(subject);
    		message.setBody(body);

    		// The message always has exactly one recipient, the address taken from the event data.
    		List<String> recipientList = new ArrayList<String>();
    		recipientList.add(toEmailAddress);

    		message.setRecipientList(recipientList);
        	  
    		EmailHelper emailHelper = new EmailHelper();
    		emailHelper.sendEmail(message);
    	} catch (Exception e) {
    		// This also catches the BaseTeamsExceptions thrown above, so their specific messages
    		// survive only as the cause of the generic one.
    		log.error("Error sending reset password email:  " +e);
    		throw new BaseTeamsException("message.error.send.user.reset.password.email.failed",
    				"Error sending reset password email",e);
    	}
    	    	   
    	log.debug("<<SendUserResetPasswordEmailTask");
    	// Nothing is ever set on this result; success is signalled only by returning without an
    	// exception.
    	return taskResult;
    	    
	}

	/**
	 * Performs no checks; all validation happens inside executeTask.
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
    	  
	}  
	 
}
