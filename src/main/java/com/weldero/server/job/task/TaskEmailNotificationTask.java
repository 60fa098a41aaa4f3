/*
 * Sends localized notification emails for a task event. executeTask reads task fields from the
 * event's name/value data and loads the stored task. It continues only when that task exists and
 * has notification turned on. getUserIdEmailMap turns the task's comma-separated assigned user
 * ids, its user group and, on completion or update events, the initiator into a user-to-address
 * map of active, email-enabled users with non-blank addresses. findLocalesForUserIds groups those
 * addresses by each user's locale. For each locale, a sender, subject and body are read from
 * ConfigReader, their placeholders are filled, and one single-recipient message is sent per
 * address.
 */
package com.weldero.server.job.task;

import com.eldanex.common.NameValue;
import com.eldanex.common.config.ConfigurationUtil;
import com.eldanex.common.email.EmailHelper;
import com.eldanex.common.email.EmailMessage;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.event.Event;
import com.eldanex.event.EventConstants;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.security.entity.SecurityStorageManager;
import com.eldanex.server.system.task.RetrieveLocaleForUserTask;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.eldanex.server.user.entity.UserStorageManager;
import com.eldanex.system.LocaleBundle;
import com.eldanex.system.SystemServiceConstants;
import com.eldanex.user.TeamsUser;
import com.eldanex.user.UserIdentifier;
import com.weldero.server.job.entity.TaskEntity;
import com.weldero.server.job.entity.TaskStorageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.admin.eventlog.workflow.ConfigReader;

/**
 * Task notification email task.  For task events that this email notification is triggered to task assignee in group.
 */
public class TaskEmailNotificationTask extends TeamsTask<String>  {

	private static final Log log = LogFactory.getLog( TaskEmailNotificationTask.class );
	/**
	 * The event whose data and id drive every execution. It is set once by the constructor and not
	 * reassigned here, so one task instance serves one event.
	 */
	private Event event;

	public TaskEmailNotificationTask(Event event){
		this.event = event;
	}


	/**
	 * @see com.eldanex.server.common.task.TeamsTask#executeTask(TaskRequest, SecuritySession)
	 */
	@Override
	protected TaskResult<String> executeTask( TaskRequest taskRequest, SecuritySession session )
	throws BaseTeamsException {

		log.debug( ">>executeTask" );

		//get the event data.
		Set<String> recipients = new HashSet<String>();
		String taskId = null;
		// Each field stays null when its name is absent from the event data. Nulls later become
		// empty strings in the message text, except taskId, whose absence skips sending entirely.
		String taskName = null;
		String taskPriority = null;
		String taskDueDate = null;
		String taskInitiatedBy = null;
		String taskUpdatedBy = null;
		String taskCompletedBy = null;

		// When getData returns null, every field stays null and no mail is sent.
		NameValue[] eventData = event.getData();
		if(eventData != null )
		{
			for(int i =0; i< eventData.length; i++)
			{
				// Names are matched exactly and case-sensitively, and unknown names are ignored.
				// If a name repeats, the last value wins because later iterations overwrite the
				// variable.
				if("Task Id".equals(eventData[i].getName()))
				{
					taskId = eventData[i].getValue();
				}
				else if("Task Name".equals(eventData[i].getName()))
				{
					taskName = eventData[i].getValue();
				}
				else if("Task Priority".equals(eventData[i].getName()))
				{
					taskPriority = eventData[i].getValue();
				}
				else if("Task Due Date".equals(eventData[i].getName()))
				{
					taskDueDate = eventData[i].getValue();
				}
				else if("Task Initiated By".equals(eventData[i].getName()))
				{
					taskInitiatedBy = eventData[i].getValue();
				}
				else if("Task Updated By".equals(eventData[i].getName()))
				{
					taskUpdatedBy = eventData[i].getValue();
				}
				else if("Task Completed By".equals(eventData[i].getName()))
				{
					taskCompletedBy = eventData[i].getValue();
				}

			}
		}
		// Stays null when the task has no assigned user ids, which getUserIdEmailMap treats as
		// having no individual assignees.
		String [] userIds = null;
		//send e-mail
		if(taskId != null){
			// taskId must be a decimal long. A value such as "12a" makes the Long constructor
			// below throw NumberFormatException.
			if(taskName != null){
				log.debug( "Sending task notification email. Task Name - "+taskName+ " and Event Id - "+event.getEventId());
			}else{
				log.debug( "Sending task notification email. Task Id - "+taskId+ " and Event Id - "+event.getEventId());
				}
			// Get task data
			TaskEntity entity = TaskStorageManager.getInstance().
					getTaskEntity( new Long(taskId), taskRequest.getStorageContext() );
			// A missing task, or one with notification off, ends the task with no email and no
			// error.
			if( entity != null && entity.getNotify()) {
				// StringUtils.split drops empty tokens, so "u1,,u2" yields ["u1","u2"].
				if(entity.getAssignedUserIds()!=null ){
					//assigned to users
					userIds = StringUtils.split(entity.getAssignedUserIds(),",");
					/*for the task completion or task update the person who
					has created the task is notified as well*/
					if(taskInitiatedBy != null && (EventConstants.TASK_COMPLETED_EVENT_ID.equalsId(event.getEventId()) || EventConstants.TASK_UPDATED_EVENT_ID.equalsId(event.getEventId()))){
						// On completion or update events the initiator is appended as one more id.
						// For example, ["u1","u2"] with initiator "u9" becomes ["u1","u2","u9"].
						userIds = Arrays.copyOf(userIds, userIds.length+1);
						userIds[userIds.length - 1] = taskInitiatedBy;
					}
				}
				if(entity.getUserGroupId()!=null ){
					//assigned to group
					recipients.addAll(getEmailAddress(entity.getUserGroupId(), taskRequest, session));
					/*for the task completion or task update the person who
					has created the task is notified as well*/
					if(taskInitiatedBy != null && (EventConstants.TASK_COMPLETED_EVENT_ID.equalsId(event.getEventId()) || EventConstants.TASK_UPDATED_EVENT_ID.equalsId(event.getEventId()))){
						List<String> initiatorEmails = getEmailAddress(new String[]{taskInitiatedBy}, taskRequest, session);
						// The id-based getEmailAddress returns null when the user lookup finds
						// nothing, hence this check.
						if (initiatorEmails != null) {
							recipients.addAll(initiatorEmails);
						}
					}
				}
				// Builds the real recipient set: assigned users, group members and the initiator
				// where applicable. Each is kept only if active, email-enabled and holding a
				// non-blank address.
				Map<UserIdentifier, String> userIdEmailMap = getUserIdEmailMap(userIds, entity.getUserGroupId(),
						taskInitiatedBy,event.getEventId(), taskRequest, session);
				// Every user in the map lands in exactly one locale bucket, so this map is empty
				// only when no user passed the filters.
				Map<String, List<String>> localeEmailListMap = findLocalesForUserIds(userIdEmailMap, taskRequest, session);
				// A task with notification on but no reachable recipient is reported as a failure
				// rather than skipped.
				if (localeEmailListMap.isEmpty()) {
				throw new BaseTeamsException( "message.error.review.notification.email.failed",
					"The notification could not be sent because the recipient email address list was empty." );
				}
				// One pass per locale, each reading its own localized texts, so users in different
				// locales get different wording for the same event.
				for(Map.Entry<String, List<String>> entry : localeEmailListMap.entrySet()) {
					String localeString = entry.getKey();
					List<String> emailAddrList = entry.getValue();
					//read the localized sender, subject and body for the event
					String from = ConfigReader.getEmailFrom(event.getEventId().asString(), localeString);
					String subject = ConfigReader.getEmailSubject(event.getEventId().asString(), localeString);
					String body = ConfigReader.getEmailBody(event.getEventId().asString(), localeString);

					// Without a configured subject, a fixed English subject is used.
					if(subject == null)
						subject = "Task Notification";

						// Default body
					if(body == null)
						body = "Please note that there is a task for you.\n\n\t Task Name      : $TASK_NAME \n\n Please do not reply to this message.  It is an automated email from the Media Management system.";

						// String.replace substitutes every occurrence. A missing task name becomes
						// empty so no literal placeholder remains.
						subject = subject.replace("$TASK_NAME",taskName != null ? taskName : "");
						body = body.replace("$TASK_NAME",taskName != null ? taskName : "");


					// Priority and due date are substituted only in the body, so a $DUE_DATE in a
					// configured subject stays as written.
					if(taskPriority != null)
						body = body.replace("$TASK_PRIORITY",taskPriority);
					else
						body = body.replace("$TASK_PRIORITY","");

						if(taskDueDate != null)
							body = body.replace("$DUE_DATE",taskDueDate);
						else
							body = body.replace("$DUE_DATE","");

					// Initiator, completer and updater are placed in both subject and body as the
					// raw values from the event data.
					if(taskInitiatedBy != null){
							body = body.replace("$TASK_INITIATED_BY",taskInitiatedBy);
							subject = subject.replace("$TASK_INITIATED_BY",taskInitiatedBy);
					}
						else{
							body = body.replace("$TASK_INITIATED_BY","");
							subject = subject.replace("$TASK_INITIATED_BY","");
						}

					if(taskCompletedBy != null){
							body = body.replace("$TASK_COMPLETED_BY",taskCompletedBy);
							subject = subject.replace("$TASK_COMPLETED_BY",taskCompletedBy);
					}
						else{
							body = body.replace("$TASK_COMPLETED_BY","");
							subject = subject.replace("$TASK_COMPLETED_BY","");
						}

					if(taskUpdatedBy != null){
							body = body.replace("$TASK_UPDATED_BY",taskUpdatedBy);
							subject = subject.replace("$TASK_UPDATED_BY",taskUpdatedBy);
					}
						else{
							body = body.replace("$TASK_UPDATED_BY","");
							subject = subject.replace("$TASK_UPDATED_BY","");
						}

					// Without a configured sender for this event and locale, a fixed sender
					// address is used.
					if(from == null)
						from = "MediaManagement@notify.example";

					if ( emailAddrList.size() == 0 )
						throw new BaseTeamsException( "message.error.task.notification.email.failed",
								"The notification could not be sent because the recipient email address was empty." );

						// Logs the final text for this locale after every placeholder has been
						// replaced.
						log.debug( "Sending Task notification email:\n" +
								"from:   " + from + "\n" +
								"subject: " + subject + "\n" +
								"body: \n" + body );

						// Send email
						log.debug( "Sending Task notification email to the recipient." );
					// Each address gets its own EmailMessage with a one-entry recipient list, so
					// no message lists several recipients. If sendEmail throws, nothing here
					// catches it, and the remaining addresses and locales go unsent.
					for (String toAddress : emailAddrList) {
						EmailMessage emailMessage = new EmailMessage();
						emailMessage.setSender( from );
						emailMessage.setSubject( subject );
						emailMessage.setBody( body );
						log.debug("\n" + toAddress);
						List<String> recipient = new ArrayList<String>();
						recipient.add(toAddress);
						emailMessage.setRecipientList(recipient);
						// A fresh helper is created for each message.
						EmailHelper emailHelper = new EmailHelper();
						emailHelper.sendEmail( emailMessage );
					}
				}

			}
		}

		log.debug( "<<executeTask" );

		// Callers get null instead of a TaskResult on every path that does not throw.
		return null;
	}


	/**
	 * @see TeamsTask#validateRequestAndParameters(com.eldanex.server.common.task.TaskRequest, com.eldanex.security.SecuritySession)
	 */
	@Override
	protected void validateRequestAndParameters( TaskRequest taskRequest, SecuritySession session ) throws BaseTeamsException{}


	/**
	 * Retrieve the e-mail address for users
	 */
	public List<String> getEmailAddress(String[] userIds, TaskRequest taskRequest, SecuritySession session)
		throws BaseTeamsException {

		log.trace(">>getEmailAddress");

		// Stays null when userIds is null or the lookup returns null. Otherwise the list may be
		// empty, so callers must check for null.
		List<String> emailList = null;

		if( userIds != null ) {
			UserIdentifier[] userIdentifiers = null;

			// Convert userIds to UserIdentifier[]
			userIdentifiers = new UserIdentifier[userIds.length];

			for(int i=0; i < userIds.length; i++) {
				// Each raw id string is wrapped as given, without trimming.
				userIdentifiers[i] = new UserIdentifier(userIds[i]);
			}

			// Get TeamsUsers
			TeamsUser[] users = UserStorageManager.getInstance().
					retrieveTeamsUsers( userIdentifiers, taskRequest.getStorageContext(), session );

			if( users != null )
			{
				// Capacity is the number of users found, and the list may end shorter after
				// filtering.
				emailList = new ArrayList<String>( users.length );

				for(TeamsUser user : users) {
	                /*
                     * Email is sent to the user if the user is active and the email is enabled.
                     */
					if(!user.isDisabled() && user.isEmailEnabled()) {
						String emailAddress = user.getEmailAddress();

						// Blank addresses such as "" or "  " are skipped, so no message is built
						// for them.
						if (!StringUtils.isBlank(emailAddress)) {
							emailList.add(user.getEmailAddress());
						}
					}
				}
			}
		}

		log.trace("<<getEmailAddress");

		return emailList;
	}


	/**
	 * Retrieve the e-mail address for the users of a group
	 */
	public List<String> getEmailAddress(Long groupIdentifier, TaskRequest taskRequest, SecuritySession session)
		throws BaseTeamsException{

		// Unlike the id-based overload, this returns a non-null list. The group lookup result is
		// used without a null check.
		log.debug( ">>getEmailAddress()");

		// Get TeamsUsers
		List<?> users = SecurityStorageManager.getInstance().
				retrieveUserGroupUsers( new TeamsNumberIdentifier(groupIdentifier),
						taskRequest.getStorageContext(), session );
		List<String> emailList = new ArrayList<String>(users.size());
		for(Object obj : users) {
		    // Elements of the group list must be TeamsUser. Anything else fails this cast with
		    // ClassCastException.
		    TeamsUser user = (TeamsUser)obj;
            /*
             * Email is sent to the user if the user is active and the email is enabled.
             */
			if(!user.isDisabled() && user.isEmailEnabled()) {
				String emailAddress = user.getEmailAddress();

				if (!StringUtils.isBlank(emailAddress)) {
					emailList.add(user.getEmailAddress());
				}
			}
		}

		log.debug( "<<getEmailAddress()");

		return emailList;
	}



	/**
	 * Retrieve the users e-mail address
	 *
	 * @return userIdEmailMap
	 * @throws BaseTeamsException
	 */
	private Map<UserIdentifier, String> getUserIdEmailMap(String[] userIds, Long groupIdentifier, String taskInitiatedBy, TeamsIdentifier eventId,
			TaskRequest taskRequest, SecuritySession session)
			throws BaseTeamsException {

		// Applies the same filters as the two getEmailAddress overloads but keys each address by
		// user id. Entries with equal UserIdentifier keys collapse, and a later put replaces the
		// earlier address.
		log.trace(">>getUserIdEmailMap()");
		Map<UserIdentifier, String> userIdEmailMap = new HashMap();

		// userIds already holds the initiator when executeTask appended it, so this branch covers
		// the initiator for user-assigned tasks.
		if (userIds != null) {
			UserIdentifier[] userIdentifiers = null;

			// Convert userIds to UserIdentifier[]
			userIdentifiers = new UserIdentifier[userIds.length];

			for (int i = 0; i < userIds.length; i++) {
				userIdentifiers[i] = new UserIdentifier(userIds[i]);
			}

			// Get TeamsUsers
			TeamsUser[] users = UserStorageManager.getInstance().retrieveTeamsUsers(userIdentifiers,
					taskRequest.getStorageContext(), session);

			if (users != null) {
				for (TeamsUser user : users) {
					/*
					 * Email is sent to the user if the user is active and the email is enabled.
					 */
					if (!user.isDisabled() && user.isEmailEnabled()) {
						String emailAddress = user.getEmailAddress();

						if (!StringUtils.isBlank(emailAddress)) {
							userIdEmailMap.put(user.getUserId(), user.getEmailAddress());
						}
					}
				}
			}
		}

		// Group members are added after individual assignees, so their addresses replace any
		// earlier entry under the same user id.
		if (groupIdentifier != null) {
			// Get TeamsUsers
			List<?> users = SecurityStorageManager.getInstance().retrieveUserGroupUsers(
					new TeamsNumberIdentifier(groupIdentifier), taskRequest.getStorageContext(), session);

			for (Object obj : users) {
				TeamsUser user = (TeamsUser) obj;
				/*
				 * Email is sent to the user if the user is active and the email is enabled.
				 */
				if (!user.isDisabled() && user.isEmailEnabled()) {
					String emailAddress = user.getEmailAddress();

					if (!StringUtils.isBlank(emailAddress)) {
						userIdEmailMap.put(user.getUserId(), user.getEmailAddress());
					}
				}
			}
			/*for the task completion or task update the person who
							has created the task is notified as well*/
			if (taskInitiatedBy != null && (EventConstants.TASK_COMPLETED_EVENT_ID.equalsId(eventId) ||
					EventConstants.TASK_UPDATED_EVENT_ID.equalsId(eventId))) {
				// The initiator lookup sits inside the group branch, so for a group-assigned task
				// the initiator is added here on completion or update events.
				UserIdentifier[] userIdentifiers = null;
				// Convert the initiator to UserIdentifier[]
				userIdentifiers = new UserIdentifier[1];
				userIdentifiers[0] = new UserIdentifier(taskInitiatedBy);
				// A one-element lookup. If it returns null, or the initiator is disabled or has no
				// usable address, nothing is added.
				TeamsUser[] userls = UserStorageManager.getInstance().retrieveTeamsUsers(userIdentifiers,
						taskRequest.getStorageContext(), session);

				if (userls != null) {
					for (TeamsUser user : userls) {
						/*
						 * Email is sent to the user if the user is active and the email is enabled.
						 */
						if(!user.isDisabled() && user.isEmailEnabled()) {
							String emailAddress = user.getEmailAddress();

							if (!StringUtils.isBlank(emailAddress)) {
								userIdEmailMap.put( user.getUserId(), user.getEmailAddress());
							}
						}
					}
				}
			}
		}

		log.trace("<<getUserIdEmailMap()");
		return userIdEmailMap;
	}

	/**
	 * Finds the locale for each user and groups the users' email addresses by locale.
	 * Users whose locale cannot be retrieved fall back to the default locale.
	 *
	 * @return	Map<String, List<String>>
	 */
	private Map<String, List<String>> findLocalesForUserIds(Map<UserIdentifier, String> userIdEmailMap, TaskRequest taskRequest, SecuritySession session) {
		log.trace(">>findLocalesForUserIds()");

		// Keys are locale strings and values are the addresses of users in that locale, filled in
		// the input map's iteration order.
		Map<String, List<String>> returnMap = new HashMap<String, List<String>>();

		// The fallback locale is read once per call from the COMMON/CLIENT system setting, with
		// configuration variables expanded.
		String defaultLocaleString = ConfigurationUtil.expandConfigVariables(SystemSettingTaskHelper.getSystemSetting
				("COMMON", "CLIENT", SystemServiceConstants.DEFAULT_LOCALE));

		for(Map.Entry<UserIdentifier, String> entry : userIdEmailMap.entrySet()) {
			// Reset to the default for every user, so a failed lookup never inherits the previous
			// user's locale.
			String localeString = defaultLocaleString;
			try {
				RetrieveLocaleForUserTask retriveLocalTask = new RetrieveLocaleForUserTask(entry.getKey());
				// Any exception from running the lookup, including a NullPointerException from a
				// null result or bundle, is caught below and leaves the default in place.
				LocaleBundle localeBundle = retriveLocalTask.execute(taskRequest, session).getResultObject();
				localeString = localeBundle.getLocaleString();
			} catch(Exception e) {
				// Failures are only logged, and the user still gets mail in the default locale.
				log.warn("Unable to retrieve Locale user preference, using DEFAULT_LOCALE");
			}

			// For example, with default "en", user A in "fr", B whose lookup fails and C in "en"
			// give {fr=[a], en=[b, c]}, with b and c in iteration order.
			List<String> emailAddrList = returnMap.get(localeString);
			if(emailAddrList == null) {
				emailAddrList = new ArrayList<String>();
			}

			emailAddrList.add(entry.getValue());
			// Storing the list back matters only when it was just created. For an existing list it
			// re-stores the same reference.
			returnMap.put(localeString, emailAddrList);
		}

		log.trace("<<findLocalesForUserIds()");

		return returnMap;
	}
}
