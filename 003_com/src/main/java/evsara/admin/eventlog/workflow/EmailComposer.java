/*
 * Builds the notification email for one workflow event. composeEmail gets the mail server and a
 * per-event custom email from ConfigReader. It fills the sender and subject with defaults, or
 * passes a configured subject through EmailParser token substitution, and sends participant
 * addresses to BCC or To. A configured body gets token substitution and is returned unchanged
 * after that; otherwise a plain-text body is assembled from the ProjectNotificationInfo fields and
 * the owners' contact details.
 */
package evsara.admin.eventlog.workflow;

import com.eldanex.common.prefs.Preferences;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.server.workflow.legacy.ProjectNotificationInfo;
import com.eldanex.server.workflow.legacy.ProjectOwner;

import java.util.Calendar;
import java.util.Collection;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.admin.eventlog.email.EmailInfo;

public class EmailComposer {

	private static final Log log = LogFactory.getLog(EmailComposer.class);

	/**
	 * Read once when the class loads; only "Y" in any letter case turns conversion on, and every
	 * other value, including the "N" default, leaves subjects untouched.
	 */
	private static final boolean CONVERT_EMAIL_SUBJECT_TO_ASCII = "Y".equalsIgnoreCase(Preferences.getPreference(
				"EVENT_LOGGING", "SERVER", "CONVERT_EMAIL_SUBJECT_TO_ASCII", "N"));
	
	public static EmailInfo composeEmail(String projectId, String projectName,
			ProjectNotificationInfo info,
			List<ProjectOwner> owners,
			Collection<String> participantEmails,
			boolean inBcc) {
		TeamsIdentifier eventId = info.getEventId();
		String emailServer = ConfigReader.getEmailServer();
		
		// Without a configured server the caller gets an EmailInfo with a null server and no
		// sender, subject, recipients or body.
		if (emailServer == null) {
			log.warn("No mail server configured for notification");
			return new EmailInfo(null);
		}
		
		// Determine subject, default if required
		
		CustomEmail custEmail = ConfigReader.getCustomEmail(eventId.asString());
		
		String from = custEmail.getFrom();
		
		if (from == null) {
			from = "Eldanex";
		}

		String subject = custEmail.getSubject();
		
		// The default subject is used literally; only a configured subject goes through
		// EmailParser, so tokens such as $UNIT_NAME are expanded only there.
		if (subject == null) {
			subject = "Eldanex workflow notification";
		}
		else {
			subject = EmailParser.parse(subject, projectId, projectName,
					info, owners);
		}

		if(CONVERT_EMAIL_SUBJECT_TO_ASCII)
		{
			try	 { 
				// The round trip through ASCII bytes drops characters ASCII cannot hold; subject
				// is reassigned only after both steps succeed, so a charset error is logged and
				// the earlier subject is sent.
				byte[] subjectBytes = subject.getBytes("ASCII"); 
				subject = new String(subjectBytes,"ASCII");
			}
			catch(Exception e)
			{
				log.error("Unsupported character encoding: " + e.getMessage());
			}
		}
		
		if (log.isDebugEnabled()) {
			log.debug("Preparing email with subject: '" + subject + "'");
		}
			
		EmailInfo email = new EmailInfo(emailServer);
		email.setEmailFrom(from);
		email.setEmailSubject(subject);
		// In BCC the participants cannot see each other's addresses; as destination addresses they
		// can.
		if (inBcc) {
			// put the participants in the BCC
			email.setEmailBCCs(participantEmails);
		}
		else {
			// participants are recipients of the email
			email.setDestEmails(participantEmails);
		}
		
		// Set body text, ContentType, if defined
		
		String emailBody= custEmail.getBodyText();

		// A configured body takes priority, gets the same token substitution as the subject and
		// carries the configured content type, while the default body below sets none.
		if(emailBody != null) {
			emailBody	= EmailParser.parse(emailBody, projectId, projectName,
					info, owners);
			email.setBodyText(emailBody);
			email.setContentType(custEmail.getContentType());
			// a custom body is returned without any of the default processing
			return email;
		}

		
		// Taken once and printed at the end of the body in Date.toString() form, in the JVM's
		// default time zone.
		Calendar cld	= Calendar.getInstance();
		String time	= cld.getTime().toString();

		StringBuilder textBody = new StringBuilder(8192);
		
		// message
		textBody.append("You are notified of an event about a project you are a participant of: \n\n");

		// event
		String eventMsg = info.getEventMessage();
		if (eventMsg != null)
			textBody.append("  Event:            ").append(eventMsg).append("\n");
		
		// project

		textBody.append("  Project:          ").append(projectName).append("\n");
		
		// participants

		if (info != null) {
			// Names are joined with ", ", so ["Ann", "Bo"] prints "Participant(s):   Ann, Bo"; an
			// empty list prints no line.
			if (info.getParticipantNames() != null) {
				List<String> participants = info.getParticipantNames();
				int size = participants.size();
				if (size > 0) {
					StringBuilder sbf = new StringBuilder();
					sbf.append(participants.get(0));
					for (int i=1; i<size; i++) {
						sbf.append(", ").append(participants.get(i));
					}
					textBody.append("  Participant(s):   ").append(sbf.toString()).append("\n");
				}
			}
			
			if (info.getCheckinAssetName() != null)
				textBody.append("  Asset:            ").append(info.getCheckinAssetName()).append("\n");
			
			if (info.getAssetNames() != null) {
				List<String> assetNames = info.getAssetNames();
				int size = assetNames.size();
				if (size > 0) {
					StringBuilder bf = new StringBuilder();
					bf.append(assetNames.get(0));
					for (int i=1; i<size; i++) {
						bf.append(", ").append(assetNames.get(i));
					}
					textBody.append("  Asset(s):   ").append(bf.toString()).append("\n");
				}			
			}
			
			if (info.getTaskName() != null)
				textBody.append("  Task Name:        ").append(info.getTaskName()).append("\n");

			if (info.getFromStateName() != null)
				textBody.append("  From State:       ").append(info.getFromStateName()).append("\n");

			if (info.getToStateName() != null)
				textBody.append("  To State:         ").append(info.getToStateName()).append("\n");

			if (info.getTaskDueDate() != null)
				textBody.append("  Task Due Date:    ").append(info.getTaskDueDate()).append("\n");

			if (info.getProjectDueDate() != null)
				textBody.append("  Project Due Date: ").append(info.getProjectDueDate()).append("\n");
		}
				
		// Contact blocks appear only when at least one owner is given; a missing phone or email
		// leaves its label with nothing after it.
		if (owners != null && !owners.isEmpty()) {
			textBody.append("\nIf this message reached you in error, or you have further questions\n");
			textBody.append("about this notification, please contact the project owner(s)\n\n");
	
			// print the contact details of each owner
			for (ProjectOwner owner : owners) {
				textBody.append("  Name:  ").append(owner.getFirstName()).append(" ").append(owner.getLastName()).append("\n");
				textBody.append("  Phone: ");
				if (owner.getPhone() != null) {
					textBody.append(owner.getPhone()).append("\n");
				}
				else {
					textBody.append("\n");
				}
				
				if (owner.getEmail() != null)
					textBody.append("  Email: mailto:").append(owner.getEmail()).append("\n\n");
				else
					textBody.append("  Email: \n\n");
				
			}
			
		}
		
		textBody.append("This notification was sent: ").append(time).append("\n\n");
		
		email.setBodyText(textBody.toString());
		
		return email;
	}
}
