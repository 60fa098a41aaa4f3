/*
 * Sends the notification email for one subscription event on an asset or project. executeTask
 * reads the primary participant ID and a comma-separated list of extra participant IDs from the
 * event's name/value data. It then fetches AssetNotificationInfo through
 * AssetNotificationTaskHelper and passes everything to sendNotification. That method gathers
 * recipient addresses and, for project comment events, adds the project owners' addresses. It
 * fills the info with topic, comment, message and acting user, picks TO or BCC from a server
 * preference, then composes and sends the email. A missing info object or an empty recipient list
 * ends the work without sending.
 */
package com.eldanex.server.workflow.legacy.task;

import com.eldanex.common.NameValue;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.prefs.Preferences;
import com.eldanex.event.Event;
import com.eldanex.event.EventConfiguration;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.storage.StorageContext;
import com.eldanex.server.user.task.RetrieveUserByParticipantIdTask;
import com.eldanex.server.workflow.legacy.AssetNotificationInfo;
import com.eldanex.server.workflow.legacy.ProjectOwner;
import com.eldanex.user.TeamsUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.admin.eventlog.email.EmailClient;
import evsara.admin.eventlog.email.EmailInfo;
import evsara.admin.eventlog.workflow.EmailComposer;
import evsara.common.common.WorkflowEvents;

/**
 * Composes and sends email for a single asset notification. Also used for
 * project notifications
 */
public class LegacySendAssetNotificationTask extends TeamsTask
{
    private static final Log log = LogFactory.getLog(LegacySendAssetNotificationTask.class);
    /**
     * The event being acted on; its ID, its data pairs and its user ID drive every lookup.
     */
    private Event _event;
    /**
     * Supplies the event message text that is placed into the info for the email.
     */
    private EventConfiguration _eventConfiguration;

    public LegacySendAssetNotificationTask(Event event, EventConfiguration config)
    {
        _event = event;
        _eventConfiguration = config;
    }

    @Override
    protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>executeTask()");

        if (log.isDebugEnabled())
        {
            log.debug("Acting on notification on subscription event " + _event.getEventId());
        }

        // Be defensive and assume worst case: all null
        String primaryParticipantId = null;
        String[] additionalParticipantIds = null;

        // Every pair is scanned, so a later duplicate key overrides an earlier one.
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
                    String ids = data[i].getValue();
                    // StringUtils.split drops empty tokens, so "a,,b" gives [a, b], and a null
                    // value gives null.
                    additionalParticipantIds = StringUtils.split(ids, ',');
                }
            }
        }

        // A null info means the notification details could not be retrieved; the event is logged
        // as an error and no email is sent.
        AssetNotificationInfo info = AssetNotificationTaskHelper.retrieveInfo(_event, primaryParticipantId, request,
                session);
        if (info != null)
        {
            String assetId = info.getAssetId();
            sendNotification(assetId, _event, info, primaryParticipantId, additionalParticipantIds, request, session,
                    _eventConfiguration);
        }
        else
        {
            log.error("Unable to send notification for event " + _event);
        }

        log.trace("<<executeTask()");
        return new TaskResult();
    }

    private void sendNotification(String assetId, Event event, AssetNotificationInfo info,
            String primaryParticipantId, String[] additionalParticipantIds, TaskRequest request,
            SecuritySession session, EventConfiguration config) throws BaseTeamsException
    {
        if (log.isDebugEnabled())
        {
            log.debug("Beginning notification for asset " + assetId + " with event " + event + ".");
        }

        StorageContext context = request.getStorageContext();

        String assetName = info.getAssetName();

        List<String> emailAddrs = AssetNotificationTaskHelper.queryForEmails(assetId, additionalParticipantIds,
                context);
        // Stays empty unless the event is a project comment; in that case it holds the project
        // owners, which are also passed to the composer.
        List<ProjectOwner> owners = Collections.EMPTY_LIST;
        // For Comments added
        if (WorkflowEvents.PROJECT_COMMENT_ADDED_EVENT_ID.equalsId(event.getEventId()))
        {
            List<String> projEmails = null;
            owners = ParticipantTaskHelper.retrieveOwners(assetId, context);

            log.debug("Looking for emails related to project.");
            List<String> sender = new ArrayList<String>(1);
            sender.add(primaryParticipantId);
            // The sender list holds only the primary participant ID and is passed, with the
            // owners, to the project address lookup.
            projEmails = ParticipantTaskHelper.retrieveEmailAddrs(assetId, event.getEventId(), owners, sender, 0, 0,
                    0, context);

            // combining the emailAddrs
            HashSet<String> emailSet = new HashSet<String>();
            // Merging through a HashSet removes addresses found in both lists: for example, [a, b]
            // and [b, c] become three recipients, and the original order is not kept.
            if (emailAddrs != null)
                emailSet.addAll(emailAddrs);
            if (projEmails != null)
                emailSet.addAll(projEmails);
            emailAddrs = new ArrayList<String>(emailSet);
        }

        // A null list and an empty list both stop here with nothing sent; after the merge above,
        // the list is never null.
        if (emailAddrs == null)
        {
            if (log.isDebugEnabled())
            {
                log.debug("No recipients found for this event: " + event.getEventId());
            }
            return;
        }
        if (emailAddrs.isEmpty())
        {
            if (log.isDebugEnabled())
            {
                log.info("No participant to recieve the notification");
            }
            return;
        }

        // set additional info for asset
        String comment = null;
        String topic = null;

        // The same last-wins scan as in executeTask; a missing key leaves the topic or comment
        // null.
        NameValue[] eventData = event.getData();
        if (eventData != null)
        {
            for (int i = 0; i < eventData.length; i++)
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
        // An action user already set in the info is kept. Otherwise the primary participant's name
        // is used, then the event user's name; if neither ID exists, the action user stays null.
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

        // updating the email template for subscription email option preference.
        String emailOption = Preferences.getPreference("EVENT_LOGGING", "SERVER", "SUBSCRIPTION_EMAIL_OPTION", "TO");
        // Only a case-insensitive "BCC" gives true: "bcc" gives true, while "TO" or any other
        // value such as "CC" gives false.
        boolean inBcc = emailOption.equalsIgnoreCase("TO") ? false : emailOption.equalsIgnoreCase("BCC");

        // Construct the email
        EmailInfo email = EmailComposer.composeEmail(assetId, assetName, info, owners, emailAddrs, inBcc);

        // send email
        if (log.isInfoEnabled())
        {
            log.info("Sending asset notification email:\n" + "server: " + email.getEmailServer() + "\n" + "from:   "
                    + email.getFromEmail() + "\n" + "subject: " + email.getEmailSubject() + "\n" + "body: \n"
                    + email.getBodyText());

        }

        EmailClient.sendMail(email, null);
        log.debug("Email sent");
    }

    private String retrieveParticipantName(String primaryParticipantId, TaskRequest request, SecuritySession session)
            throws BaseTeamsException
    {
        // Runs a nested task with the same request and session to look up the user for this
        // participant ID.
        TeamsUser user = (TeamsUser) new RetrieveUserByParticipantIdTask(primaryParticipantId).execute(request, session)
                .getResultObject();
        // Formats the name as "LAST, FIRST", with a comma and a space between last and first name.
        return user.getLastName() + ", " + user.getFirstName();
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
            throws BaseTeamsException
    {
        // Only the event is checked here; the configuration is used in sendNotification without a
        // null check.
        super.assertParameterNotNull("event", _event);
    }

}
