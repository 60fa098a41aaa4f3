/*
 * Builds and sends the creative-review notification emails for one workflow event. executeTask
 * reads the sender address and the subject and body templates configured for the event's id, then
 * picks a branch by event id. Each branch reads values from the event's name/value data, collects
 * recipient addresses from the review's reviewers or from one named reviewer, and fills the
 * $-placeholders in the templates. After the branch, a null sender is an error, and mail goes out
 * only when a review or task due date was found, with one message per recipient.
 */
package com.eldanex.server.creativereview.task;

import com.eldanex.common.NameValue;
import com.eldanex.common.TeamsConstants;
import com.eldanex.common.email.EmailMessage;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.event.Event;
import com.eldanex.event.EventConfiguration;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.creativereview.entity.CreativeReviewEntity;
import com.eldanex.server.creativereview.entity.CreativeReviewStorageManager;
import com.eldanex.server.creativereview.entity.CreativeReviewUserEntity;
import com.eldanex.server.creativereview.util.EmailHelper;
import com.eldanex.user.UserIdentifier;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.admin.eventlog.workflow.ConfigReader;
import evsara.common.common.WorkflowEvents;

public class SendCreativeReviewNotificationEmailTask extends TeamsTask
{
    private static final Log log = LogFactory.getLog(SendCreativeReviewNotificationEmailTask.class);

    /**
     * Drives the whole task: its id selects the branch, its object id names the review, and its
     * object name and data fill the templates.
     */
    private Event _event;
    private EventConfiguration _eventConfiguration;

    public SendCreativeReviewNotificationEmailTask(Event event, EventConfiguration config)
    {
        this._event = event;
        this._eventConfiguration = config;
    }

    @Override
    protected TaskResult<String> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        log.debug(">>SendCreativeReviewNotificationEmailTask");

        String fromEmailAddress = null;
        List<String> recipientList = new ArrayList();
        String reviewDueDate = null;
        String taskDueDate = null;
        String reviewerId = null;
        // Loaded for the review named by the event's object id before the branch is chosen, so it
        // is read even by branches that mail a single reviewer; "fullName" and true are passed to
        // the storage manager as given.
        List<CreativeReviewUserEntity> reviewers = CreativeReviewStorageManager.getInstance().getReviewerList(
                new TeamsIdentifier(_event.getObjectId()), "fullName", true, request.getStorageContext());
        // Built once and substituted for $REVIEW_URL in the body by every branch.
        String reviewUrl = EmailHelper.getReviewUrl(new TeamsIdentifier(_event.getObjectId())); 

        // Returned with no data on every path, so the caller learns of failure only through
        // exceptions.
        TaskResult taskResult = new TaskResult();

        // All three templates are keyed by the event id string. If no branch below matches the
        // event id, they stay unfilled and, with no due date found, nothing is sent.
        fromEmailAddress = ConfigReader.getEmailFrom(_event.getEventId().asString());
        String subject = ConfigReader.getEmailSubject(_event.getEventId().asString());
        String body = ConfigReader.getEmailBody(_event.getEventId().asString());

        // Start of a review: every reviewer is mailed whatever its status, and reviewers whose
        // address lookup returns null are dropped silently.
        if (this._event.getEventId().equalsId(WorkflowEvents.START_REVIEW_EVENT_ID))
        {
            NameValue[] eventData = _event.getData();
            if (eventData != null)
            {
                // If "Review Due" appears more than once, the last entry wins, as in every scan of
                // the event data below.
                for (int i=0; i<eventData.length; i++)
                    if ("Review Due".equals(eventData[i].getName()))
                        reviewDueDate = eventData[i].getValue();
            }

            for (CreativeReviewUserEntity user : reviewers)
            {
                String emailAddress = EmailHelper.getEmailAddress(user.getUserId(), request, session);
                if (emailAddress != null)
                    recipientList.add(emailAddress);
            }

            subject = subject.replace("$REVIEW_NAME", this._event.getObjectName());
            subject = subject.replace("$DUE_DATE", reviewDueDate);
            // Only the URL is filled in the body here; review name and due date go into the
            // subject only.
            body = body.replace("$REVIEW_URL", reviewUrl);
        }
        else if (this._event.getEventId().equalsId(WorkflowEvents.UPDATE_REVIEW_EVENT_ID))
        {
            NameValue[] eventData = _event.getData();
            if (eventData != null)
            {
                for (int i=0; i<eventData.length; i++)
                    if ("Review Due".equals(eventData[i].getName()))
                        reviewDueDate = eventData[i].getValue();
            }
            // Without a "Review Due" entry nothing is collected or filled, and the due-date gate
            // below then sends no mail. For example, an update event carrying no due date leaves
            // reviewDueDate null, so no email goes out.
            if (reviewDueDate != null)
            {
                for (CreativeReviewUserEntity user : reviewers)
                {
                    // Reviewers with status id 1004 are skipped, here and in every later branch
                    // that checks the status.
                    if (user.getStatusId().intValue() != 1004L)
                    {
                        String emailAddress = EmailHelper.getEmailAddress(user.getUserId(), request, session);
                        if (emailAddress != null)
                            recipientList.add(emailAddress);
                    }
                }

                subject = subject.replace("$REVIEW_NAME", this._event.getObjectName());
                subject = subject.replace("$DUE_DATE", reviewDueDate);
                body = body.replace("$REVIEW_NAME", this._event.getObjectName());
                body = body.replace("$DUE_DATE", reviewDueDate);
                body = body.replace("$REVIEW_URL", reviewUrl);

            }
        }
        else if (this._event.getEventId().equalsId(WorkflowEvents.UPDATE_REVIEWER_EVENT_ID))
        {
            NameValue[] eventData = _event.getData();
            if (eventData != null)
            {
                for (int i=0; i<eventData.length; i++)
                {
                    // All three keys are read in one pass, and any of them may be absent.
                    if ("Review Due".equals(eventData[i].getName()))
                        reviewDueDate = eventData[i].getValue();
                    if ("_userIdKey".equals(eventData[i].getName()))
                        reviewerId = eventData[i].getValue();
                    if ("Review Task Due".equals(eventData[i].getName()))
                        taskDueDate = eventData[i].getValue();
                }
            }

            // Acts only when a task due date came with the event. If only "Review Due" was
            // present, the recipient list stays empty and the log-and-return path below is taken.
            if (taskDueDate != null)
            {
                // The reviewer is fetched by review id and the "_userIdKey" value only to check
                // its status; the address is then looked up by that same user id.
                CreativeReviewUserEntity user = CreativeReviewStorageManager.getInstance().getReviewer(
                        new TeamsIdentifier(_event.getObjectId()), new UserIdentifier(reviewerId),
                        request.getStorageContext());
                
                if (user.getStatusId().intValue() != 1004L)
                {
                    String emailAddress = EmailHelper.getEmailAddress(new UserIdentifier(reviewerId), request, session);
                    if (emailAddress != null)
                        recipientList.add(emailAddress);
                }

                subject = subject.replace("$REVIEW_NAME", this._event.getObjectName());
                // The subject prefers the review due date and falls back to the task due date,
                // while the body always shows the task due date. For example, Review Due "A" and
                // Review Task Due "B" put "A" in the subject and "B" in the body.
                subject = subject.replace("$DUE_DATE", reviewDueDate != null ? reviewDueDate : taskDueDate);
                body = body.replace("$REVIEW_NAME", this._event.getObjectName());
                body = body.replace("$DUE_DATE", taskDueDate);
                body = body.replace("$REVIEW_URL", reviewUrl);
            }
        }

        else if (this._event.getEventId().equalsId(WorkflowEvents.ADD_ASSETS_TO_REVIEW_EVENT_ID))
        {
            // The review is loaded as the session user to read its status; a null result skips the
            // branch, so no due date is set and nothing is sent.
            CreativeReviewEntity reviewEntity = CreativeReviewStorageManager.getInstance().retrieveCreativeReviewById(
                    new TeamsIdentifier(_event.getObjectId()), session.getUserId(), request.getStorageContext());
                if (reviewEntity != null) {
                    // Mail goes out only when the review status is 2. Any other status leaves
                    // reviewDueDate null, so the send gate below sends nothing.
                    if (reviewEntity.getCreativeReview().getStatus().intValue() == 2L) {
                        NameValue[] eventData = _event.getData();
                        if (eventData != null) {
                            for (int i = 0; i < eventData.length; i++) {
                                if ("Review Due".equals(eventData[i].getName())) {
                                    reviewDueDate = eventData[i].getValue();
                                }
                            }
                        }                           
                        for (CreativeReviewUserEntity user : reviewers)
                        {
                            if (user.getStatusId().intValue() != 1004L)
                            {
                                String emailAddress = EmailHelper.getEmailAddress(user.getUserId(), request, session);
                                if (emailAddress != null)
                                    recipientList.add(emailAddress);
                            }
                        }

                        subject = subject.replace("$REVIEW_NAME", this._event.getObjectName());
                        subject = subject.replace("$DUE_DATE", reviewDueDate);
                        body = body.replace("$REVIEW_URL", reviewUrl);
                    }
                }
        } else if (this._event.getEventId().equalsId(WorkflowEvents.ADD_USER_TO_REVIEW_EVENT_ID))
        {
            CreativeReviewEntity reviewEntity = CreativeReviewStorageManager.getInstance().retrieveCreativeReviewById(
                    new TeamsIdentifier(_event.getObjectId()), session.getUserId(), request.getStorageContext());
            if (reviewEntity != null) {
                // The same status-2 gate as the asset branch; otherwise no due date is set and no
                // mail goes out.
                if (reviewEntity.getCreativeReview().getStatus().intValue() == 2L) {
                    NameValue[] eventData = _event.getData();
                    if (eventData != null) {
                        for (int i = 0; i < eventData.length; i++) {
                            if ("_userIdKey".equals(eventData[i].getName())) {
                                reviewerId = eventData[i].getValue();
                            }
                        }
                    }
                    // Here the due date comes from the stored review, not the event data, and is
                    // formatted with the system date pattern.
                    Date dueDate = reviewEntity.getCreativeReview().getDueDate();
                    SimpleDateFormat sdf = new SimpleDateFormat(TeamsConstants.SYSTEM_DATE_FORMAT);
                    reviewDueDate = sdf.format(dueDate);

                    // Only the user named by "_userIdKey" is mailed, with no status check.
                    String emailAddress = EmailHelper.getEmailAddress(new UserIdentifier(reviewerId), request, session);
                    if (emailAddress != null) {
                        recipientList.add(emailAddress);
                    }

                    subject = subject.replace("$REVIEW_NAME", this._event.getObjectName());
                    subject = subject.replace("$DUE_DATE", reviewDueDate);
                    body = body.replace("$REVIEW_URL", reviewUrl);
                }
            }
        }
        else if (this._event.getEventId().equalsId(WorkflowEvents.REVIEW_NOTIFICATION_EVENT_ID))
        {
            String notificationMessage = null;
            NameValue[] eventData = _event.getData();
            if (eventData != null)
            {
                for (int i=0; i<eventData.length; i++)
                {
                    if ("Review Due".equals(eventData[i].getName()))
                        reviewDueDate = eventData[i].getValue();
                    if ("_userIdKey".equals(eventData[i].getName()))
                        reviewerId = eventData[i].getValue();
                    if ("Message".equals(eventData[i].getName()))
                        notificationMessage = eventData[i].getValue();
                }
            }


            // Both overdue checks run before the reviewer's status check, and either one being
            // true adds the past-due sentence to the body.
            boolean isReviewOverdue = CreativeReviewStorageManager.getInstance().isReviewOverdue(
                    new TeamsIdentifier(_event.getObjectId()), request.getStorageContext());
            boolean isReivewUserOverdue = CreativeReviewStorageManager.getInstance().isReviewUserOverdue(
                    new TeamsIdentifier(_event.getObjectId()), new UserIdentifier(reviewerId),
                    request.getStorageContext());


            CreativeReviewUserEntity user = CreativeReviewStorageManager.getInstance().getReviewer(
                    new TeamsIdentifier(_event.getObjectId()), new UserIdentifier(reviewerId),
                    request.getStorageContext());
            if (user.getStatusId().intValue() != 1004L)
            {
                String emailAddress = EmailHelper.getEmailAddress(new UserIdentifier(reviewerId), request, session);
                if (emailAddress != null)
                    recipientList.add(emailAddress);
            }

            subject = subject.replace("$REVIEW_NAME", this._event.getObjectName());
            subject = subject.replace("$DUE_DATE", reviewDueDate);
            if (isReviewOverdue || isReivewUserOverdue)
                body = body.replace("$OVER_DUE", "This review is past due. ");
            else
                body = body.replace("$OVER_DUE", "");
            body = body.replace("$REVIEW_URL", reviewUrl);
            // A missing "Message" entry turns $MESSAGE into an empty string instead of leaving the
            // placeholder in the body.
            body = body.replace("$MESSAGE", notificationMessage != null ? notificationMessage : "");
        }

        // Checked after the branch, so a missing sender fails the task for every event id, even
        // one that no branch handles.
        if (fromEmailAddress == null)
        {
            throw new BaseTeamsException ("message.error.review.notification.email.failed",
                    "The notification could not be sent because the from email address was null.");
        }

        // No recipients but a due date: with only the review due date set, this is logged and the
        // task returns normally; with a task due date set, it fails. No recipients and no due date
        // falls through to the send gate, which then sends nothing.
        if (recipientList.size() == 0 && (reviewDueDate != null || taskDueDate != null))
        {
            if (taskDueDate == null)
                log.info("There are changes for the review or task other than the due date, won't send out email notifications.");
            else
                throw new BaseTeamsException ("message.error.review.notification.email.failed",
                        "The notification could not be sent because the recipient email address was empty.");
            return taskResult;
        }

        // The due dates act as the send gate, so a branch that found neither sends no mail even if
        // recipients were collected.
        if (reviewDueDate != null || taskDueDate != null)
        {
            // Each address gets its own message with a one-entry recipient list. The list is not
            // de-duplicated, so an address collected twice is mailed twice.
            for (String toAddress : recipientList)
            {
                EmailMessage message = new EmailMessage();
                message.setSender(fromEmailAddress);
                message.setSubject(subject);
                message.setBody(body);

                List<String> recipient = new ArrayList();
                recipient.add(toAddress);
                message.setRecipientList(recipient);
                //send message
                com.eldanex.common.email.EmailHelper emailHelper = new com.eldanex.common.email.EmailHelper();
                // Sending uses the fully qualified common EmailHelper, not the creative-review
                // EmailHelper used for address lookup, and a new instance is made per message.
                emailHelper.sendEmail(message);
            }
        }

        log.debug("<<SendCreativeReviewNotificationEmailTask");
        return taskResult;
    }
 

    /**
     * No checks are made; the event and configuration are used as given.
     */
    @Override
    protected void validateRequestAndParameters( TaskRequest request, SecuritySession session )
            throws BaseTeamsException
    {
        // nothing to validate right now
    }
}
