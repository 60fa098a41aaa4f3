/*
 * Sends one e-mail through JavaMail, built from the fields of an EmailInfo plus optional
 * attachment files. sendMail first checks that a server is set and that a TO list, or failing that
 * a BCC list, is non-empty, then drops unusable addresses from the recipient collections. It fills
 * session properties from the info and from system settings for the port, the HELO host name and
 * whether SMTP login is used. It then builds a multipart message with the attachments followed by
 * the body text, sends it, and turns each checked failure into a BaseTeamsException.
 */
package evsara.admin.eventlog.email;

import com.eldanex.common.email.SMTPAuthenticator;
import com.eldanex.common.encryption.common.EncryptionException;
import com.eldanex.common.encryption.encryption.SMTPAuthenticationData;
import com.eldanex.common.encryption.encryption.SMTPAuthenticationDataReader;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.server.system.task.SystemSettingTaskHelper;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * TEAMS uses this class to send e-mail messages.
 * 
 * 
 */
public class EmailClient {
	private static final Log log = LogFactory.getLog(EmailClient.class);
	
	/**
	 * Used when the EmailInfo leaves the transport or store protocol null.
	 */
	private static final String DEFAULT_TRANSPORT_PROTOCOL = "smtp";
	private static final String DEFAULT_STORE_PROTOCOL = "pop3";

	
	/**
	 * Send an e-mail message with optional attachments to the recipients
	 * described by the given e-mail information.
	 *
     * @param info information regarding the email to be sent
     * @param attachmentFiles attachment files
	 */
	public static void sendMail(EmailInfo info, List<File> attachmentFiles) throws BaseTeamsException {
		if (info == null) {
			throw new BaseTeamsException("message.error.common.request-parameter-not-valid", "EmailInfo cannot be null");
		}
		
		String mailServer = info.getEmailServer();
		String from = info.getFromEmail();
		String subject = info.getEmailSubject();
		Collection<String> destEmails = info.getDestEmails();
		Collection<String> ccEmails = info.getEmailCCs();
		Collection<String> bccEmails = info.getEmailBCCs();
		String bodyText = info.getBodyText();
		String storeProtocol = info.getStoreProtocol();
		String transportProtocol = info.getTransportProtocol();
		
		// CC addresses alone never satisfy this check; either TO or BCC must be non-empty.
		if (destEmails != null && !destEmails.isEmpty()) {
			validate(mailServer, destEmails);
		} else {
			validate(mailServer, bccEmails);
		}
		
		// Runs after validate, so the emptiness check counts entries before invalid ones are
		// dropped; a list emptied here is skipped below by its size check.
		sanitizeEmailAddrs(destEmails);
		sanitizeEmailAddrs(ccEmails);
		sanitizeEmailAddrs(bccEmails);
		
		// Whitespace runs in the sender are joined with underscores, e.g. "Job Server" becomes
		// "Job_Server".
		if (from == null) {
			from = "TEAMS";
		} else {
			from = parseEmailAddr(from);
		}
		
		if (storeProtocol == null) {
			storeProtocol = DEFAULT_STORE_PROTOCOL;
		}
		
		if (transportProtocol == null) {
			transportProtocol = DEFAULT_TRANSPORT_PROTOCOL;
		}
		
		Properties p = new Properties();
		p.put("mail.host", mailServer);
		// mail.from is what msg.setFrom() reads from the session further down.
		p.put("mail.user", from);
		p.put("mail.from", from);
		p.put("mail.store.protocol", storeProtocol);
		p.put("mail.transport.protocol", transportProtocol);
		
		/** SMTP mail.smtp.localhost */
		if (transportProtocol.equalsIgnoreCase("smtp")) {
			// mail.smtp.localhost is the host name JavaMail sends in its SMTP HELO/EHLO greeting;
			// without this setting JavaMail picks the local name itself.
			String FQDN = SystemSettingTaskHelper.getSystemSetting("COMMON", "SERVER", "EMAIL_SMTP_FROM_HOST");
			if (FQDN != null) {
				p.put("mail.smtp.localhost", FQDN);
				log.debug("Setting mail.smtp.localhost property: " + FQDN);
			}
		}

		Session session = Session.getInstance(p, null);

		try {
			// Falls back to port 25 when the setting is absent.
			int port = SystemSettingTaskHelper.getIntSystemSetting("COMMON", "SERVER", "EMAIL_SERVER_PORT", 25);			  
			p.put("mail.smtp.port", port);
			
			// Boolean.parseBoolean treats only "true", in any case, as enabled, so any other value
			// turns login off.
			boolean emailServerAuthenticationEnabled = Boolean.parseBoolean(SystemSettingTaskHelper.getSystemSetting("COMMON",
            	"SERVER", "EMAIL_SERVER_AUTHENTICATION_ENABLED", "false"));

			if (!emailServerAuthenticationEnabled) {
				session = Session.getInstance(p, null);
		        session.getProperties().put("mail.smtp.auth", false);
			} else {
				// Reading the stored credentials can throw EncryptionException, which is wrapped
				// below.
				SMTPAuthenticationData smtpData = SMTPAuthenticationDataReader.getSMTPAuthenticationData();
				
				Authenticator authenticator = new SMTPAuthenticator(smtpData.getUsername(), smtpData.getPassword());
				session = Session.getInstance(p, authenticator);
				session.getProperties().put("mail.smtp.auth", true);
			}

			MimeMessage msg = new MimeMessage(session);
			msg.setFrom();

			// Shared fill index for the three address arrays, reset before each one; each array is
			// sized to its collection after sanitizing.
			int i = 0;

			if (destEmails != null && destEmails.size() > 0) {
				int destCount = destEmails.size();
				InternetAddress[] addressList = new InternetAddress[destCount];
				for (String dest : destEmails) {
					addressList[i++] = new InternetAddress(dest);
				}
				msg.setRecipients(Message.RecipientType.TO, addressList);
			}

			if (ccEmails != null && ccEmails.size() > 0) {
				int ccCount = ccEmails.size();
				InternetAddress[] ccList = new InternetAddress[ccCount];
				
				i = 0;
				for (String cc : ccEmails) {
					ccList[i++] = new InternetAddress(cc);
				}
				msg.setRecipients(Message.RecipientType.CC, ccList);
			}

			if (bccEmails != null && bccEmails.size() > 0) {
				int bccCount = bccEmails.size();
				InternetAddress[] bccList = new InternetAddress[bccCount];
				i = 0;
				for (String bcc : bccEmails) {
					bccList[i++] = new InternetAddress(bcc);
				}
				msg.setRecipients(Message.RecipientType.BCC, bccList);		
			}

			// An empty or null subject leaves the Subject header unset.
			if (subject != null && subject.length() > 0) {
				msg.setSubject(subject, "UTF-8");
			}

			// Parts are added in order: all attachments first, then the body text as the last
			// part.
			Multipart multipart = new MimeMultipart();        	
			
			/** attachments **/
			if (attachmentFiles != null) {    	        
				int fileCount = attachmentFiles.size();
    	        
				for (int k=0; k<fileCount; k++) {
					File f = attachmentFiles.get(k);
    	            
					/** create MimeBodyPart for attachment **/
					MimeBodyPart bodyPart = new MimeBodyPart();
    	        
					FileDataSource fds = new FileDataSource(f);
    	                
					bodyPart.setHeader("Content-Type", "text/plain; charset=UTF-8");

					/** set handler with DataSource object
					 *  as well as description, disposition and
					 *  attachment file name
					 **/
					bodyPart.setDataHandler(new DataHandler(fds));
					bodyPart.setDescription("File Attachment: " + fds.getName(), "UTF-8");
					bodyPart.setDisposition(Part.ATTACHMENT);
					// The name is Base64 encoded-word encoded so that non-ASCII file names survive
					// in the header.
					bodyPart.setFileName(MimeUtility.encodeText(fds.getName(), "UTF-8", "B"));

					/** add BodyPart to MimeMultipart object */
					multipart.addBodyPart(bodyPart);
				}
			}

			/** if message has been provided **/
			if (bodyText != null) {
				/** convert message content to MimeBodyPart **/
				String contentType = "text/plain; charset=UTF-8";

				// With a null bodyText the message carries only attachments, or nothing at all
				// when there are none.
				MimeBodyPart bodyPart = new MimeBodyPart();
				bodyPart.setHeader("Content-Type", "text/plain; charset=UTF-8");

				/** create DataSource object with passed in message content as well as MimeType **/
				bodyPart.setDataHandler(new DataHandler(new ByteArrayDataSource(bodyText, contentType)));
				bodyPart.setText(bodyText, "UTF-8");

				multipart.addBodyPart(bodyPart);
			}

			msg.setContent(multipart);
			msg.setSentDate(new java.util.Date());
			
			// send the message
			Transport.send(msg);
		} 
		catch (MessagingException e) {
	    	// Each checked failure is wrapped with the same message key, and the cause is kept.
	    	throw new BaseTeamsException("message.error.common.internal-processing-error", "EmailClient::sendMail() error: " + e.getMessage(), e);
		}
		catch (UnsupportedEncodingException e) {
	    	throw new BaseTeamsException("message.error.common.internal-processing-error", "EmailClient::sendMail() error: " + e.getMessage(), e);
		}
		catch (EncryptionException e) {
	    	throw new BaseTeamsException("message.error.common.internal-processing-error", "EmailClient::sendMail() error: " + e.getMessage(), e);
		}
		catch (IOException e) {
	    	throw new BaseTeamsException("message.error.common.internal-processing-error", "EmailClient::sendMail() error: " + e.getMessage(), e);
		}
	}
	
	/**
	 * Throws when the server is null or when the given recipient list is null or empty; sendMail
	 * passes the TO list or, when that is empty, the BCC list.
	 */
	private static void validate(String mailServer, Collection<String> destEmails) throws BaseTeamsException {
		if (mailServer == null) {
			throw new BaseTeamsException("message.error.common.request-parameter-not-valid", "Mail server is null");
		}
		if (destEmails == null) {
			throw new BaseTeamsException("message.error.common.request-parameter-not-valid", "Destination E-mail address is null");
		}
		if (destEmails.isEmpty()) {
			throw new BaseTeamsException("message.error.common.request-parameter-not-valid", "Destination E-mail address list is empty");
		}
	}
	
	/**
	 * Splits on whitespace and joins with "_", e.g. " a b  c " gives "a_b_c".
	 */
	private static String parseEmailAddr(String from) {
		// join whitespace-separated tokens with underscores
		StringBuilder result = new StringBuilder();
		StringTokenizer tokens = new StringTokenizer(from.trim());
		result.append(tokens.nextToken());
		while (tokens.hasMoreTokens()) {
			result.append("_").append(tokens.nextToken());
		}
		return result.toString();
	}
	
	private static void sanitizeEmailAddrs(Collection<String> emailAddrs) {
		if (emailAddrs == null) {
			return;
		}
		
		// can't modify the underlying collection while its being iterated so
		// track invalid addresses here
		List<String> invalidAddrs = new ArrayList<String>();
				
		for (String addr : emailAddrs) {
			try {
				if (addr == null || addr.trim().equals("")){
					invalidAddrs.add(addr);
					continue;
				}
				
				/** 
				 * This is *not* ensuring that the email address uses a valid
				 * domain or that it can actually *receive* email. It only
				 * checks that the email address is formatted correctly.
				 */
				new InternetAddress(addr);
			} catch (AddressException exp) {
				invalidAddrs.add(addr);
			}
		}
		
		if (!invalidAddrs.isEmpty()) {
			for (String addr : invalidAddrs) {
				// Collection.remove drops one matching element per call; a repeated invalid
				// address is recorded once per occurrence, so every copy is removed.
				emailAddrs.remove(addr);
				log.error("Invalid email address removed from recipients: " + addr);
			}
		}
	}

}
