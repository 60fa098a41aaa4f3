/*
 * Sends e-mail notifications for a subscription event about an asset or collection. executeTask
 * reads participant ids from the event data, resolves an AssetNotificationInfo and passes it to
 * sendNotification. That method picks the recipient source from the three collection flags and
 * fills the info with the event's topic, comment, message and acting user. It then groups
 * addresses by locale and sends one composed email per locale. The task returns an empty
 * TaskResult in every case; missing asset details or recipients are only logged.
 */
package com.eldanex.server.workflow.legacy.task;

import com.eldanex.common.NameValue;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.event.Event;
import com.eldanex.event.EventConfiguration;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.storage.StorageContext;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.eldanex.server.user.task.RetrieveUserByParticipantIdTask;
import com.eldanex.server.workflow.legacy.AssetNotificationInfo;
import com.eldanex.server.workflow.legacy.ProjectOwner;
import com.eldanex.user.TeamsUser;
import com.eldanex.user.UserIdentifier;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.admin.eventlog.email.EmailClient;
import evsara.admin.eventlog.email.EmailInfo;
import evsara.admin.eventlog.workflow.EmailComposer;
import evsara.common.common.WorkflowEvents;

public class LegacySendAssetNotificationTask extends TeamsTask
{
	private static final Log log = LogFactory.getLog(LegacySendAssetNotificationTask.class);
	private Event _event;
	private EventConfiguration _eventConfiguration;
	private boolean _collectionAssetsEvent;
	private boolean _collectionSubscribedAssetEvent;
	private boolean _collectionUsersEvent;

	/**
	 * Here the three flags stay false, so recipients are looked up by asset id plus the event's
	 * additional participant ids.
	 */
	public LegacySendAssetNotificationTask(Event event, EventConfiguration config)
	{
		_event = event;
		_eventConfiguration = config;
	}

	/**
	 * For collection subscriptions; the flags choose the recipients: assets added to or removed from
	 * the collection the event names go to the collection's subscribers; an asset event goes to those
	 * subscribed to the asset through a collection; a collection permission or promotion event goes
	 * to the users the event names ("User Id").
	 */
	public LegacySendAssetNotificationTask(Event event, EventConfiguration config, boolean collectionAssetsEvent,
		boolean collectionSubscribedAssetEvent, boolean collectionUsersEvent)
	{
		this(event, config);
		_collectionAssetsEvent = collectionAssetsEvent;
		_collectionSubscribedAssetEvent = collectionSubscribedAssetEvent;
		_collectionUsersEvent = collectionUsersEvent;
	}

	/**
	 * @see TeamsTask#executeTask(TaskRequest, SecuritySession)
	 */
	@Override
	@SuppressWarnings({"unchecked", "unused"})
	protected TaskResult executeTask(TaskRequest request, SecuritySession session)
		throws BaseTeamsException
	{
		log.trace(">>executeTask()");

		if (log.isDebugEnabled()) log.debug("Acting on notification on subscription event " + _event.getEventId());

		String primaryParticipantId = null;
		String[] additionalParticipantIds = null;
		// Scans every event data pair, and if a name repeats, the last value wins. The id list is
		// split on commas with Commons Lang, which drops empty tokens, so "a,,b" gives two ids; an
		// absent pair leaves the array null.
		NameValue[] data = _event.getData();
		if (data != null)
		{
			for (int i = 0; i < data.length; i++)
			{
				if ("participant.primary.id".equals(data[i].getName()))
				{
					primaryParticipantId = data[i].getValue();
				}
				else if ("participant.ids".equals(data[i].getName()))
				{
					final String ids = data[i].getValue();
					additionalParticipantIds = StringUtils.split(ids, ',');
				}
			}
		}

		// A null info means the asset details could not be resolved, so nothing is sent and the
		// task still succeeds.
		// A collection event names the collection, whose id and name come from the event.
		AssetNotificationInfo info = (_collectionAssetsEvent || _collectionUsersEvent)
			? AssetNotificationTaskHelper.collectionInfo(_event)
			: AssetNotificationTaskHelper.retrieveInfo(_event, primaryParticipantId, request, session);
		if (info != null)
		{
			final String assetId = info.getAssetId();
			sendNotification(assetId, _event, info, primaryParticipantId, additionalParticipantIds,
				request, session, _eventConfiguration);
		}
		else
		{
			log.error("Unable to send notification for event " + _event);
		}

		if (log.isTraceEnabled()) log.trace("<<executeTask()");
		return new TaskResult();
	}

	/*
	 * Determines and sends email notifications for the event.
	 */
	private void sendNotification(String assetId, Event event, AssetNotificationInfo info, String primaryParticipantId,
		String[] additionalParticipantIds, TaskRequest request, SecuritySession session,
		EventConfiguration config) throws BaseTeamsException
	{
		if (log.isDebugEnabled()) log.debug("Beginning notification for asset " + assetId + " with event " + event + ".");

		final StorageContext context = request.getStorageContext();
		String assetName = info.getAssetName();
		// The flags are checked in order. The users flag wins over the other two. Either the
		// collection-assets or the collection-subscribed flag then selects collection subscribers,
		// with the second flag passed on to tell which. Otherwise the asset id and the extra
		// participant ids are used.
		Map<UserIdentifier, String> userIdEmailMap = _collectionUsersEvent
			? AssetNotificationTaskHelper.queryForUserEmails(event.getData(), context)
			: (_collectionAssetsEvent || _collectionSubscribedAssetEvent)
				? AssetNotificationTaskHelper.queryForCollectionSubscriberEmails(assetId, _collectionSubscribedAssetEvent, context)
				: AssetNotificationTaskHelper.queryForEmails(assetId, additionalParticipantIds, context);

		List<ProjectOwner> owners = Collections.EMPTY_LIST;
		// Owners are loaded only for the project-comment-added event and otherwise stay an empty
		// list for the composer. They are fetched before the recipient check, so that lookup runs
		// even when nobody is mailed.
		if (WorkflowEvents.PROJECT_COMMENT_ADDED_EVENT_ID.equalsId(event.getEventId()))
		{
			owners = ParticipantTaskHelper.retrieveOwners(assetId, context);
		}

		// A null map and an empty map both end the notification without sending; they differ only
		// in the log message.
		if (userIdEmailMap == null)
		{
			if (log.isDebugEnabled()) log.debug("No recipients found for this event: " + event.getEventId());
			return;
		}
		else if (userIdEmailMap.isEmpty())
		{
			if (log.isDebugEnabled()) log.info("No participant to recieve the notification");
			return;
		}

		String comment = null;
		String topic = null;
		NameValue[] eventData = event.getData();
		if (eventData != null)
		{
			for (int i=0; i<eventData.length; i++)
			{
				if ("topic.name".equals(eventData[i].getName()))
				{
					topic = eventData[i].getValue();
				}
				else if ("topic.comment".equals(eventData[i].getName()))
				{
					comment = eventData[i].getValue();
				}
			}
		}
		info.setComment(comment);
		info.setTopic(topic);
		info.setEventMessage(config.getMessage());
		// An acting user already on the info is kept. Otherwise the primary participant's name is
		// preferred over the event user's name, and with neither the field stays null.
		if (info.getActionUser() == null)
		{
			if (primaryParticipantId != null)
			{
				info.setActionUser(retrieveParticipantName(primaryParticipantId, request, session));
			}
			else if (event.getUserId() != null)
			{
				info.setActionUser(ParticipantTaskHelper.retrieveUser(event.getUserId(), request, session).getName());
			}
		}
		final String emailOption = SystemSettingTaskHelper.getSystemSetting("EVENT_LOGGING",
			"SERVER", "SUBSCRIPTION_EMAIL_OPTION", "TO");
		// The setting defaults to TO. TO in any letter case gives false, BCC in any case gives
		// true, and any other value also gives false, so addresses go in the To field unless BCC
		// is set.
		boolean inBcc = emailOption.equalsIgnoreCase("TO") ? false : emailOption.equalsIgnoreCase("BCC");
		// Grouping by locale string lets each group get an email composed in its own locale; three
		// users spread over two locales receive two emails.
		final Map<String, List<String>> localeEmailListMap = AssetNotificationTaskHelper.
			findLocalesForUserIds(userIdEmailMap, request, session);
		for (Map.Entry<String, List<String>> entry : localeEmailListMap.entrySet())
		{
			final String localeString = entry.getKey();
			final List<String> emailAddrList = entry.getValue();
			final EmailInfo email = EmailComposer.composeEmail(assetId, assetName, info,
				owners, emailAddrList, inBcc, localeString);
			if (log.isInfoEnabled())
			{
				log.info("Sending asset notification email:\n" +
					"server: " + email.getEmailServer() + "\n" +
					"from:   " + email.getFromEmail() + "\n" +
					"subject: " + email.getEmailSubject() + "\n" +
					"body: \n" + email.getBodyText());
			}

			EmailClient.sendMail(email, null);
		}
		log.debug("Email sent");
	}

	/**
	 * Retrieves name of participant specified by given participant id.
	 */
	private String retrieveParticipantName(String primaryParticipantId,
		TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		// Runs the user lookup as a nested task with the same request and session, then formats
		// the name as last name, a comma and a space, then first name.
		TeamsUser user = new RetrieveUserByParticipantIdTask(primaryParticipantId).
			execute(request, session).getResultObject();
		return user.getLastName() + ", " + user.getFirstName();
	}

	/**
	 * @see TeamsTask#validateRequestAndParameters(TaskRequest, SecuritySession)
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
		throws BaseTeamsException
	{
		super.assertParameterNotNull("event", _event);
	}

}
