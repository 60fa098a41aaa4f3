/*
 * Sends one notification email per recipient when a job event fires. executeTask reads the event's
 * name/value data to get the job instance id, the job name, the owner ids and the watcher ids.
 * Owners are mailed with the role Manager first, then watchers with the role Watcher. For each
 * group, getUserIdEmailMap keeps only usable addresses, findLocalesForUserIds buckets them by
 * locale, and sendEmail loads a sender, subject and body per locale, fills in the placeholders and
 * sends. Nothing is sent unless the event data carries JOB_INSTANCE_ID, and the returned result
 * never holds a value.
 */
package com.weldero.server.job.task;

import com.eldanex.common.NameValue;
import com.eldanex.common.config.ConfigurationUtil;
import com.eldanex.common.email.EmailHelper;
import com.eldanex.common.email.EmailMessage;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.event.Event;
import com.eldanex.notifications.OtmmNotificationConstants;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.system.task.RetrieveLocaleForUserTask;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.eldanex.server.user.entity.UserStorageManager;
import com.eldanex.system.LocaleBundle;
import com.eldanex.system.SystemServiceConstants;
import com.eldanex.user.TeamsUser;
import com.eldanex.user.UserIdentifier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.admin.eventlog.workflow.ConfigReader;

public class JobEmailNotificationTask extends TeamsTask<String> {

	private static final Log log = LogFactory.getLog(TaskEmailNotificationTask.class);

	/**
	 * Event whose data decides the recipients and whose id selects the configured email templates;
	 * it is set once by the constructor and read by executeTask and sendEmail.
	 */
	private Event event;

	public JobEmailNotificationTask(Event event) {

		this.event = event;
	}

	/**
	 * Placeholder replaced by the job name in both subject and body, or removed when the event
	 * data gave no job name.
	 */
	private final String JOB_NAME ="$JOB_NAME";
	/**
	 * Placeholder replaced only in the body, with the recipient group's role, Manager or Watcher.
	 */
	private final String USER_ROLE ="$USER_ROLE";

	
	private final String WATCHER_ROLE ="Watcher";
	private final String MANAGER_ROLE ="Manager";
	
	/**
	 * Makes no checks, so every decision about missing event data is taken in executeTask.
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {

	}

	@Override
	protected TaskResult<String> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		String taskId = null;
		String workflowJobName = null;
		String workflowManagerUsers = null;
		String workflowWatcherUsers = null;

		// Each matching entry just reassigns its variable, so when a name appears twice the later
		// value wins.
		NameValue[] eventData = event.getData();

		if (eventData != null) {
			for (int i = 0; i < eventData.length; i++) {

				if  ("JOB_INSTANCE_ID".equals(eventData[i]
						.getName())) {
					taskId = eventData[i].getValue();
				} else if ("JOB_NAME".equals(eventData[i]
						.getName())) {
					workflowJobName = eventData[i].getValue();
				} else if ("USER_OWNER".equals(eventData[i]
						.getName())) {
					workflowManagerUsers = eventData[i].getValue();
				} else if ("USER_WATCHER".equals(eventData[i]
						.getName())) {
					workflowWatcherUsers = eventData[i].getValue();
				}

			}

			// The job instance id alone gates sending; the job name may be null because it is only
			// used for logging and placeholder text.
			if (taskId != null) {
				if (workflowJobName != null) {
					log.debug("Sending job initiation notification email. Job Name - " + workflowJobName + " and Event Id - "
							+ event.getEventId());
				} else {
					log.debug("Sending job initiation notification email. Job Id - " + taskId + " and Event Id - "
							+ event.getEventId());
				}
				
				// Ids are comma-separated, and StringUtils.split drops empty tokens but does not
				// trim, so "u1,,u2" gives two ids while " u2" keeps its leading space. An
				// exception while mailing managers stops the watcher mail below.
				if(workflowManagerUsers != null && !workflowManagerUsers.isBlank() ) {
					String[] managerIds = StringUtils.split(workflowManagerUsers,",");			
					Map<UserIdentifier, String> userIdEmailMap = getUserIdEmailMap(managerIds, event.getEventId(), request, session);
					sendEmail(userIdEmailMap, workflowJobName,MANAGER_ROLE, request, session);				
				}
				
				if(workflowWatcherUsers != null && !workflowWatcherUsers.isBlank() ) {
					String[] watcherIds = StringUtils.split(workflowWatcherUsers,",");			
					Map<UserIdentifier, String> userIdEmailMap = getUserIdEmailMap(watcherIds, event.getEventId(), request, session);
					sendEmail(userIdEmailMap, workflowJobName,WATCHER_ROLE, request, session);				
				}
				
		
			}
		}

		// Empty result: callers get no value back, and failures reach them only as exceptions.
		return new TaskResult<String>();

	}

	/* This method will retrieve teams user object and return a map with user and email id */
	
	private Map<UserIdentifier, String> getUserIdEmailMap(String userIds[], TeamsIdentifier eventId,
			TaskRequest request, SecuritySession session) throws BaseTeamsException {

		// Fetches all the ids in one storage call. Users who are disabled, have email turned off
		// or have a blank address are left out, so the map can be empty even when ids were given.
		log.trace(">>getUserIdEmailMap()");
		Map<UserIdentifier, String> userIdEmailMap = new HashMap<UserIdentifier, String>();

		if (userIds != null) {
			UserIdentifier[] userIdentifiers = null;
			userIdentifiers = new UserIdentifier[userIds.length];
			for (int i = 0; i < userIds.length; i++) {
				userIdentifiers[i] = new UserIdentifier(userIds[i]);
			}
			TeamsUser[] users = UserStorageManager.getInstance().retrieveTeamsUsers(userIdentifiers,
					request.getStorageContext(), session);
			if (users != null) {
				for (TeamsUser user : users) {
					if (!user.isDisabled() && user.isEmailEnabled()) {
						String emailAddress = user.getEmailAddress();
						if (!StringUtils.isBlank(emailAddress)) {
							userIdEmailMap.put(user.getUserId(), user.getEmailAddress());
						}
					}
				}
			}			
		}
		return userIdEmailMap;
	}

	/* This method will do locale based emailing on the list of users */
	
	private void sendEmail(Map<UserIdentifier, String> userIdEmailMap, String workflowJobName,String userRole,
			TaskRequest request, SecuritySession session) throws BaseTeamsException {

		// retrieve user locale and send accordingly
		if (userIdEmailMap != null && userIdEmailMap.size() > 0) {

			// Grouping by locale means each locale's templates are loaded once per group, not once
			// per user.
			Map<String, List<String>> localeEmailListMap = findLocalesForUserIds(userIdEmailMap, request, session);

			if (localeEmailListMap.isEmpty()) {
				throw new BaseTeamsException("message.error.review.notification.email.failed",
						"The notification could not be sent because the recipient email address list was empty.");
			}
			// retrieve email message bundles based on locale, and send
			for (Map.Entry<String, List<String>> entry : localeEmailListMap.entrySet()) {

				String localeString = entry.getKey();
				// Turning the list into a set drops repeated addresses, so two users who share one
				// address in the same locale get a single email.
				Set<String> emailAddrList = entry.getValue().stream().collect(Collectors.toSet());
				String from = null;				
				String subject = null;
				String body = null;

				try {

					// Templates are looked up by event id string, locale and the notification
					// email type. A failure in any of the three lookups becomes the same
					// BaseTeamsException.
					from = ConfigReader.getEmailFrom(event.getEventId().asString(), localeString,
							OtmmNotificationConstants.EMAIL_TYPE, session);

					subject = ConfigReader.getEmailSubject(event.getEventId().asString(), localeString,
							OtmmNotificationConstants.EMAIL_TYPE, session);

					body = ConfigReader.getEmailBody(event.getEventId().asString(), localeString,
							OtmmNotificationConstants.EMAIL_TYPE, session);

					// Sender and subject fall back to fixed defaults when the lookup returns null;
					// the body has no fallback.
					from = from != null ? from : "noreply@mail.example";
					subject = subject != null ? subject : "Job initiation Notification";

				} catch (Exception e) {
					throw new BaseTeamsException("message.error.review.notification.email.failed",
							"The notification could not be sent because could not retrieve email.");

				}

				// String.replace swaps every occurrence. Example: the subject "Job $JOB_NAME
				// started" with job name Weld-1 becomes "Job Weld-1 started", and with no name it
				// becomes "Job  started".
				if (workflowJobName != null) {
					body = body.replace(JOB_NAME, workflowJobName);
					subject = subject.replace(JOB_NAME, workflowJobName);
				} else {
					body = body.replace(JOB_NAME, "");
					subject = subject.replace(JOB_NAME, "");
				}
				if (userRole != null) {
					body = body.replace(USER_ROLE, userRole);
				} else {
					body = body.replace(USER_ROLE, "");

				}				
				
				if (emailAddrList.size() == 0) {
					throw new BaseTeamsException("message.error.task.notification.email.failed",
							"The notification could not be sent because the recipient email address was empty.");
				}

				log.debug("Sending job notification email to the recipient.");

				// Each address gets its own message, so no recipient sees the others. If a send
				// throws, the remaining addresses and locales are skipped.
				for (String toAddress : emailAddrList) {

					EmailMessage message = new EmailMessage();

					message.setSender(from);

					message.setSubject(subject);

					message.setBody(body);

					log.debug("\n" + toAddress);

					List<String> recipient = new ArrayList<String>();

					recipient.add(toAddress);

					message.setRecipientList(recipient);

					EmailHelper emailHelper = new EmailHelper();

					emailHelper.sendEmail(message);

				}

			}
		}
	}
	

	/* This method will retrieve the Locale from user preferences if present, otherwise the system default locale */
	private Map<String, List<String>> findLocalesForUserIds(Map<UserIdentifier, String> userIdEmailMap,
			TaskRequest request, SecuritySession session) {

		log.trace(">>findLocalesForUserIds()");

		Map<String, List<String>> returnMap = new HashMap<String, List<String>>();

		// The default locale is read once per call from the COMMON/CLIENT system setting, with
		// configuration variables expanded. It is used for any user whose own locale cannot be
		// read.
		String defaultLocaleString = ConfigurationUtil.expandConfigVariables(SystemSettingTaskHelper.getSystemSetting(
				"COMMON", "CLIENT", SystemServiceConstants.DEFAULT_LOCALE));
		
			for (Map.Entry<UserIdentifier, String> entry : userIdEmailMap.entrySet()) {

				String localeString = defaultLocaleString;
				try {
					// retrieve locale for user
					RetrieveLocaleForUserTask retriveLocalTask = new RetrieveLocaleForUserTask(entry.getKey());
					// Any exception here, including one from a null result object, leaves
					// localeString at the default and only logs a warning.
					LocaleBundle localeBundle = retriveLocalTask.execute(request, session)
							.getResultObject();
					localeString = localeBundle.getLocaleString();
				} catch (Exception e) {
					log.warn("Unable to retrieve Locale user preference, using DEFAULT_LOCALE");
				}

				// Gets or creates this locale's list; putting it back is harmless when the list
				// already existed.
				List<String> emailAddrList = returnMap.get(localeString);

				if (emailAddrList == null) {
					emailAddrList = new ArrayList<String>();
				}

				emailAddrList.add(entry.getValue());
				returnMap.put(localeString, emailAddrList);
			}
		

		log.trace("<<findLocalesForUserIds()");

		return returnMap;
	}
}
