/*
 * Builds the EmailInfo for a workflow event notification sent to a project's participants. The
 * mail server and a CustomEmail template chosen by event and locale come from ConfigReader. A
 * template subject or body is passed through EmailParser together with the project, event info and
 * owners. When the template has no body, a plain-text body is built from whichever event fields
 * are set, followed by owner contact details and a send timestamp. A missing mail server skips all
 * of this and returns an EmailInfo with no server, sender or recipients.
 */
package evsara.admin.eventlog.workflow;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.eldanex.server.workflow.legacy.ProjectNotificationInfo;
import com.eldanex.server.workflow.legacy.ProjectOwner;

import java.util.Calendar;
import java.util.Collection;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.admin.eventlog.email.EmailInfo;

/**
 * Composes an e-mail message
 */
public class EmailComposer {

    private static final Log log = LogFactory.getLog(EmailComposer.class);

    /**
     * Composes an e-mail message
     */
    public static EmailInfo composeEmail(String projectId, String projectName,
            ProjectNotificationInfo info, List<ProjectOwner> owners,
            Collection<String> participantEmails, boolean inBcc) {
        // Delegates with a null locale string, so both overloads share one code path.
        return composeEmail(projectId, projectName, info, owners,
                participantEmails, inBcc, null);

    }

    /**
     * Composes an e-mail message for a given locale.
     */
    public static EmailInfo composeEmail(String projectId, String projectName,
            ProjectNotificationInfo info, List<ProjectOwner> owners,
            Collection<String> participantEmails, boolean inBcc, String localeString) {
        TeamsIdentifier eventId = info.getEventId();

        String emailServer = ConfigReader.getEmailServer();
        // Without a server nothing can be sent, but callers still get an object rather than null:
        // it carries a null server and none of the fields set below.
        if (emailServer == null) {
            log.warn("No mail server configured for notification");
            return new EmailInfo( null );
        }

        // The template is looked up by the event id's string form plus the locale. Its from,
        // subject and body are each checked for null separately below.
        CustomEmail custEmail = ConfigReader.getCustomEmail(eventId
                .asString(), localeString);
        String from = custEmail.getFrom();
        if (from == null) {
            from = "Eldanex";
        }

        String subject = custEmail.getSubject();
        // Only a template subject goes through EmailParser; the fixed default subject is used as
        // is.
        if (subject == null) {
            subject = "Eldanex workflow notification";
        } else {
            subject = EmailParser.parse(subject, projectId, projectName, info,
                    owners);
        }
        // Enabled only when the EVENT_LOGGING/SERVER setting is Y or y; an unset setting defaults
        // to N.
        boolean convertEmailSubjectToAscii = "Y"
                .equalsIgnoreCase(SystemSettingTaskHelper.getSystemSetting("EVENT_LOGGING", "SERVER", "CONVERT_EMAIL_SUBJECT_TO_ASCII", "N"));
        if (convertEmailSubjectToAscii) {
            try {
                // Encoding to ASCII replaces each character outside ASCII with the charset's
                // replacement byte, so 'Café' comes back as 'Caf?' while pure ASCII text is
                // unchanged. If this fails, the error is logged and the subject is left as it was.
                byte[] subjectBytes = subject.getBytes("ASCII");
                subject = new String(subjectBytes, "ASCII");
            } catch (Exception e) {
                log.error("Unsupported character encoding: " + e.getMessage());
            }
        }

        if (log.isDebugEnabled()) {
            log.debug("Preparing email with subject: '" + subject + "'");
        }

        EmailInfo email = new EmailInfo(emailServer);
        email.setEmailFrom(from);
        email.setEmailSubject(subject);
        // With inBcc the participants go to BCC rather than To, so recipients do not see one
        // another's addresses.
        if (inBcc) {
            email.setEmailBCCs( participantEmails );
        } else {
            email.setDestEmails( participantEmails );
        }

        String emailBody = custEmail.getBodyText();
        // A template body takes precedence. It is parsed, given the template's content type and
        // returned at once, so none of the default text below is built.
        if (emailBody != null) {
            emailBody = EmailParser.parse(emailBody, projectId, projectName,
                    info, owners);    //Parser returns a modified string
            email.setBodyText( emailBody );
            email.setContentType( custEmail.getContentType() );
            
            return email;
        }

        // If we make it this far, we'll use the default message text formatting

        Calendar cld = Calendar.getInstance();
        // The timestamp uses Date.toString in the JVM's default time zone. It is taken before the
        // body is assembled and printed in the closing line.
        String time = cld.getTime().toString();
        // The initial capacity of 8192 characters only avoids regrowth; the builder still grows
        // past it if needed.
        StringBuilder textBody = new StringBuilder(1024 * (8));

        textBody
                .append("You are notified of an event about a project you are a participant of: \n\n");

        // Write out the event info
        String eventMsg = info.getEventMessage();
        // The event line and the other optional lines appear only when their value is set. The
        // Project line is always written, and a null projectName prints as 'null'.
        if (eventMsg != null) {
            textBody.append("  Event:            ").append(eventMsg).append(
                    "\n");
        }
        textBody.append("  Project:          ").append(projectName).append(
                "\n");

        if (info != null) {
            if (info.getParticipantNames() != null) {
                List<String> participants = info.getParticipantNames();
                int size = participants.size();
                // Joins the names with ', ' and no trailing separator, so [Ann, Bo, Cy] gives
                // 'Ann, Bo, Cy'. An empty list prints no line at all.
                if (size > 0) {
                    StringBuilder sbf = new StringBuilder();
                    // Let's handle the first entry outside the FOR loop
                    sbf.append(participants.get(0));
                    for (int i = 1; i < size; i++) {
                        sbf.append(", ").append(participants.get(i));
                    }
                    textBody.append("  Participant(s):   ").append(
                            sbf.toString()).append("\n");
                }
            }

            if (info.getCheckinAssetName() != null) {
                textBody.append("  Asset:            ").append(
                        info.getCheckinAssetName()).append("\n");
            }

            // Joined the same way as the participants. This line can appear in addition to the
            // single check-in Asset line above.
            if (info.getAssetNames() != null) {
                List<String> assetNames = info.getAssetNames();
                int size = assetNames.size();
                if (size > 0) {
                    StringBuilder bf = new StringBuilder();
                    // Let's handle the first entry outside the FOR loop
                    bf.append(assetNames.get(0));
                    for (int i = 1; i < size; i++) {
                        bf.append(", ").append(assetNames.get(i));
                    }
                    textBody.append("  Asset(s):   ").append(bf.toString())
                            .append("\n");
                }
            }

            if (info.getTaskName() != null) {
                textBody.append("  Task Name:        ").append(info.getTaskName())
                        .append("\n");
            }

            if (info.getFromStateName() != null) {
                textBody.append("  From State:       ").append(
                        info.getFromStateName()).append("\n");
            }

            if (info.getToStateName() != null) {
                textBody.append("  To State:         ").append(
                        info.getToStateName()).append("\n");
            }

            if (info.getTaskDueDate() != null) {
                textBody.append("  Task Due Date:    ").append(
                        info.getTaskDueDate()).append("\n");
            }
            if (info.getProjectDueDate() != null) {
                textBody.append("  Project Due Date: ").append(
                        info.getProjectDueDate()).append("\n");
            }
        }

        // The owner contact block appears only when at least one owner is given.
        if (owners != null && !owners.isEmpty()) {
            textBody.append("\n");
            textBody
                    .append(
                            "If this message reached you in error, or you have further questions")
                    .append("\n");
            textBody.append("about this notification, please contact the project owner(s)")
                    .append("\n").append("\n");

            for (ProjectOwner owner : owners) {
                textBody.append("  Name:  ").append(owner.getFirstName())
                        .append(" ").append(owner.getLastName()).append("\n");

                textBody.append("  Phone: ");

                // The Phone and Email labels are written for every owner; a null value leaves the
                // label with nothing after it.
                if (owner.getPhone() != null) {
                    textBody.append(owner.getPhone()).append("\n");
                } else {
                    textBody.append("\n");
                }
                if (owner.getEmail() != null) {
                    // A present address is written with a mailto: prefix and followed by a blank
                    // line that separates owners.
                    textBody.append("  Email: mailto:").append(
                            owner.getEmail()).append("\n").append("\n");

                } else {
                    textBody.append("  Email: ").append("\n").append("\n");
                }
            }
        }
        // The footer always ends the default body. No content type is set on this path, unlike the
        // template path above.
        textBody.append("This notification was sent: ").append(time).append("\n").append("\n");
        email.setBodyText( textBody.toString() );

        return email;
    }

}
