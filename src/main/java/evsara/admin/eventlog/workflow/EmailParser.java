/*
 * Fills a notification message template by replacing fixed dollar-prefixed tokens with values from
 * a ProjectNotificationInfo, the project id and name, the owner list, the current time and the
 * configured web server URL. The public parse runs one private parse pass per token, in a fixed
 * order, over one shared StringBuilder. Each pass rescans the whole buffer, so text inserted by an
 * earlier token that contains a later token is replaced too.
 */
package evsara.admin.eventlog.workflow;

import com.eldanex.server.workflow.legacy.ProjectNotificationInfo;
import com.eldanex.server.workflow.legacy.ProjectOwner;

import java.util.Calendar;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EmailParser {

	private static final Log log = LogFactory.getLog(EmailParser.class);

	/**
	 * Template tokens: each appearance of these exact strings in the message is replaced, and a
	 * token with no value becomes a single space.
	 */
	private static final String UNIT_ID 				= "$UNIT_ID";
	private static final String UNIT_NAME 				= "$UNIT_NAME";
	private static final String EVENT_NAME 				= "$EVENT_NAME";
	private static final String PARTICIPANTS 			= "$PARTICIPANTS";
	private static final String ITEM_NAMES 				= "$ITEM_NAMES";
	private static final String EVENT_TRIGGERED_BY 		= "$EVENT_TRIGGERED_BY";
	private static final String OWNER_NAME 				= "$PROJECT_OWNER_NAME";
	private static final String OWNER_PHONE 			= "$PROJECT_OWNER_PHONE";
	private static final String OWNER_EMAIL 			= "$PROJECT_OWNER_EMAIL";
	private static final String PROJECT_OWNERS 			= "$PROJECT_OWNERS";
	private static final String FROM_STATE 				= "$FROM_STATE";
	private static final String TO_STATE 				= "$TO_STATE";
	private static final String PROJECT_DUE_DATE 		= "$PROJECT_DUE_DATE";
	private static final String TASK_NAME 				= "$TASK_NAME";
	private static final String TASK_DUE_DATE 			= "$TASK_DUE_DATE";
	private static final String NOTIFICATION_TIME 		= "$NOTIFICATION_TIME";
	private static final String TOPIC 					= "$TOPIC";
	private static final String COMMENT 				= "$COMMENT";
	private static final String TEAMS_WEBSERVER_URL 	= "$TEAMS_WEBSERVER_URL";

	
	/**
	 * Returns null when message is null, and the message unchanged with no tokens replaced when
	 * info is null.
	 */
	public static String parse(String message, String projectId, String projectName,
			ProjectNotificationInfo info,
			List<ProjectOwner> owners) {
		
		if(message == null) {
			log.error("The message to be parsed is null");
			return null;
		}
		
		if (info == null) {
			return message;
		}
		
		StringBuilder buf = new StringBuilder(message);
		
		// <Event> parsing
		
		parse(buf, UNIT_ID, projectId);

		parse(buf, UNIT_NAME, projectName);
		
		String projectEvent = info.getEventMessage();
		
		parse(buf, EVENT_NAME, projectEvent);

		// <Participants>
		
		String replacement = null;
		
		List<String> participants = info.getParticipantNames();
		
		// Participants are joined with ", ", so ["Ann", "Bo"] gives "Ann, Bo"; a null or empty
		// list leaves replacement null, which blanks the token.
		if (participants != null && participants.size() > 0) {
			int size = participants.size();
			String part = participants.get(0);
			StringBuilder bf = new StringBuilder();
			bf.append(part);
			for (int i=1; i<size; i++) {
				part = participants.get(i);
				bf.append(", ").append(part);
			}
			replacement = bf.toString();
		}
		
		parse(buf, PARTICIPANTS, replacement);

		// <Asset/Set/PDL Name> parsing 
		
		String unitName;
		
		// A check-in asset name takes precedence; otherwise assets, sets and PDLs are listed
		// together.
		unitName = info.getCheckinAssetName();
		if (unitName != null) {
			
			parse(buf, ITEM_NAMES, unitName);
		}
		else {
			List<String> assetNames = info.getAssetNames();
			List<String> setNames = info.getSetNames();
			List<String> pdlNames = info.getPDLNames();
			
			// The array is sized to hold every name exactly, so the three copy loops fill it from
			// index zero with no gaps.
			String[] names = new String[assetNames.size() + setNames.size() + pdlNames.size()];
			
			if (names.length != 0) {
				StringBuilder buff = new StringBuilder("");
				
				log.debug("Preparing email with "+assetNames.size()+" assets, "
							+setNames.size()+" sets, and "
							+pdlNames.size()+" PDLs.");
				
				int counter = 0;
				for (int i=0; i<assetNames.size(); i++) {
					names[counter] = assetNames.get(i);
					counter++;
				}
				
				for (int j=0; j<setNames.size(); j++) {
					names[counter] = "Set: "+setNames.get(j);
					counter++;
				}
				
				for (int k=0; k<pdlNames.size(); k++) {
					names[counter] = "PDL: "+pdlNames.get(k);
					counter++;
				}
				
				// With assets [a], sets [s] and PDLs [p] the result is "a, Set: s, PDL: p".
				unitName = names[0];
				buff.append(unitName);
				for (int q=1; q<names.length; q++) {
					unitName = names[q];
					buff.append(", ").append(unitName);
				}
				
				replacement = buff.toString();
				
				parse(buf, ITEM_NAMES, replacement);
			}
			else {
				parse(buf, ITEM_NAMES, null);
			}
		}

		// <UserName> parsing 

		String userName = info.getActionUser();
		
		parse(buf, EVENT_TRIGGERED_BY, userName);

		// <OwnerFirstName/OwnerLastName/OwnerPhone/OwnerEmail> parsing 
		
		if (owners != null && owners.size() > 0) {
			int size = owners.size();
			// Only the first owner fills the single-owner name, phone and email tokens, while
			// every owner goes into the PROJECT_OWNERS block.
			ProjectOwner owner = owners.get(0);
			String name = owner.getFirstName() + " " + owner.getLastName();
			String phone = owner.getPhone();
			String email = owner.getEmail();
	
			// parse first owner
			parse(buf, OWNER_NAME, name);
			parse(buf, OWNER_PHONE, phone);
			parse(buf, OWNER_EMAIL, email);
			
			// Each owner block is a Name, Phone and Email line, with a blank label when the phone
			// or email is null.
			StringBuilder sbf = new StringBuilder();
			sbf.append("   Name:  ").append(name).append("\n");
			if (phone != null) {
				sbf.append("   Phone: ").append(phone).append("\n");
			}
			else {
				sbf.append("   Phone: \n");
			}
			
			if (email != null)
				sbf.append("   Email: mailto:").append(email);
			else
				sbf.append("   Email: ");
			
			// parse the rest of owners
			for (int k=1; k<size; k++) {
				owner = owners.get(k);
				name = owner.getFirstName() + " " + owner.getLastName();
				phone = owner.getPhone();
				email = owner.getEmail();
				
				// Owner blocks are separated by a blank line, and the email line has no trailing
				// newline.
				sbf.append("\n\n");
				sbf.append("   Name:  ").append(name).append("\n");
				if (phone != null) {
					sbf.append("   Phone: ").append(phone).append("\n");
				}
				else {
					sbf.append("   Phone: \n");
				}
				
				if (email != null)
					sbf.append("   Email: mailto:").append(email);
				else
					sbf.append("   Email: ");
			}
			
			parse(buf, PROJECT_OWNERS, sbf.toString());		
		}
		else {
			// With no owners all four owner tokens are blanked to a single space.
			parse(buf, OWNER_NAME, null);
			parse(buf, OWNER_PHONE, null);
			parse(buf, OWNER_EMAIL, null);
			parse(buf, PROJECT_OWNERS, null);
		}

		// <FromState> parsing 

		String fromStateName;
		
		fromStateName = info.getFromStateName();
		
		parse(buf, FROM_STATE, fromStateName);
		
		// <ToState> parsing 
		
		String toStateName;
		
		toStateName = info.getToStateName();
		
		parse(buf, TO_STATE, toStateName);
		
		// <ProjectDueDate> parsing
		
		String projectDueDate = info.getProjectDueDate();
		
		parse(buf, PROJECT_DUE_DATE, projectDueDate);
		
		// <TaskName> parsing
		
		String taskName;
		
		taskName = info.getTaskName();
		
		parse(buf, TASK_NAME, taskName);

		// <TaskDueDate> parsing
		
		String taskDueDate = info.getTaskDueDate();
		
		parse(buf, TASK_DUE_DATE, taskDueDate);

		// <NotificationTime> parsing
		
		Calendar cld	= Calendar.getInstance();
		
		// Uses the server's current time in the default Date.toString format, not a time taken
		// from info.
		String time	= cld.getTime().toString();
		
		parse(buf, NOTIFICATION_TIME, time);

    	// <Topic> parsing
		
		String topic = info.getTopic();
		// A null topic becomes an empty string, so the token is removed rather than turned into a
		// space.
		if (topic == null) {
			topic = "";
		}
		parse(buf, TOPIC, topic);

    	// <Comment> parsing
		
		String comment = info.getComment();
		if (comment == null) {
			comment = "";
		}
		parse(buf, COMMENT, comment);
    	

		// <TeamsWebserverUrl> parsing
		
		String url = ConfigReader.getWebserverURL();
		
		parse(buf, TEAMS_WEBSERVER_URL, url);

		return buf.toString();
	}

	
	/**
	 * Replaces every occurrence of token in buf in place and leaves buf untouched when the token
	 * does not appear.
	 */
	private static void parse(StringBuilder buf, String token, String replacement) {
		int tokenLength = token.length();
		String msg = buf.toString();
		
		if(msg.indexOf(token) < 0) {
			return;	
		}

		StringBuilder newBuf = new StringBuilder();
		
		if (replacement == null) {
			replacement = " ";
		}
		
		// Each step copies the text before the token plus the replacement, then continues after
		// the token. Text that has already been inserted is never rescanned, so a replacement that
		// contains its own token cannot loop.
		for(int index = msg.indexOf(token); index >= 0 && replacement != null; index = msg.indexOf(token)) {
				
			newBuf.append(msg.substring(0, index)).append(replacement);
			msg = msg.substring(index + tokenLength);
		}
		
		// The text after the last token is dropped when it is only whitespace. For example, "Hi
		// $TOPIC\n" with topic "x" becomes "Hi x".
		if(msg != null && msg.trim().equals("") == false) {
			newBuf.append(msg);
		}

		// The builder is cleared and refilled so the caller's StringBuilder reference sees the
		// result.
		buf.setLength(0);
		buf.append(newBuf.toString());
	}
	
}
