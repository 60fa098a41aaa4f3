package evsara.admin.eventlog.email;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.prefs.Preferences;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.MessagingException;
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
 * An email client that can be used to sent an email with or without attachment.
 */
public class EmailClient
{
	/** log */
	private static final Log log = LogFactory.getLog(EmailClient.class);

	/** default transport protocol */
	private static final String DEFAULT_TRANSPORT_PROTOCOL = "smtp";
	/** default storage protocol */
	private static final String DEFAULT_STORE_PROTOCOL = "pop3";

	/**
	 * Sends an e-mail with or without attachments.
	 * 
	 * @param emailClientInfo - information about the email to be sent.
	 * @param attachmentFiles - Collection of list of file objects to be attached.  This can be null if there are not any attachments.
	 * 
	 * @throws BaseTeamsException - thrown if some problems encountered during sending the email.
	 */
	public static void sendMail(EmailInfo emailClientInfo, List<File> attachmentFiles) throws BaseTeamsException
	{
		if (emailClientInfo == null)
		{
			throw new BaseTeamsException("message.error.common.request-parameter-not-valid",
					"EmailInfo cannot be null");
		}

		String mailServer = emailClientInfo.getEmailServer();
		String from = emailClientInfo.getFromEmail();
		String subject = emailClientInfo.getEmailSubject();
		Collection<String> destEmails = emailClientInfo.getDestEmails();
		Collection<String> ccEmails = emailClientInfo.getEmailCCs();
		Collection<String> bccEmails = emailClientInfo.getEmailBCCs();		
		String bodyText = emailClientInfo.getBodyText();		
		String storeProtocol = emailClientInfo.getStoreProtocol();
		String transportProtocol = emailClientInfo.getTransportProtocol();

		if (destEmails != null && !destEmails.isEmpty())
		{
			// With no To list the BCC list must be present and non-empty; CC alone is never enough
			// to pass validation.
			validate(mailServer, destEmails);
		}
		else
		{
			// For BCC types of emails where To and CC addresses may be null
			validate(mailServer, bccEmails);
		}

		// Runs after validation, so a list that held only invalid addresses can end up empty and
		// the message may go out with no recipients in that field.
		sanitizeEmailAddrs(destEmails);
		sanitizeEmailAddrs(ccEmails);
		sanitizeEmailAddrs(bccEmails);

		if (from == null)
		{
			// Without a sender, a fixed name is used as both mail.user and mail.from.
			from = "TEAMS";
		}
		else
		{
			// Whitespace inside the sender is turned into underscores, e.g. "Jane Doe" becomes
			// "Jane_Doe".
			from = parseEmailAddr(from);
		}

		if (storeProtocol == null)
		{
			storeProtocol = DEFAULT_STORE_PROTOCOL;
		}
		if (transportProtocol == null)
		{
			transportProtocol = DEFAULT_TRANSPORT_PROTOCOL;
		}
		
		Properties p = new Properties();
		p.put("mail.host", mailServer); // mail server
		p.put("mail.user", from);
		p.put("mail.from", from);
		p.put("mail.store.protocol", storeProtocol);
		p.put("mail.transport.protocol", transportProtocol);

		// If a Fully Qualified Domain Name is configured and the transport protocol is SMTP, set it.
		// The EHLO command in SMTP will use this name (instead of the default localhost.localdomain) to advertise host name
		// to connected hosts and some firewalls like Barracuda may validate name against DNS & block it (if it cant resolve),
		// or anti-spam programs may reject email if not able to resolve name.
		if(transportProtocol.equalsIgnoreCase(DEFAULT_TRANSPORT_PROTOCOL) == true)
		{
			String FQDN = Preferences.getPreference("COMMON", "SERVER", "EMAIL_SMTP_FROM_HOST");
			if(FQDN != null)
			{
				p.put("mail.smtp.localhost", FQDN);
				log.debug("Setting mail.smtp.localhost property: "+FQDN);
			}
		}
		
		Session session = Session.getInstance(p, null);

		try
		{
			MimeMessage msg = new MimeMessage(session);
			// With no argument, the sender is taken from the session's mail.from property set
			// above, so that property must be set before this point.
			msg.setFrom(); // sets the "From" field from the session's mail properties set above
			
			if (destEmails != null && destEmails.size() > 0)
			{
				InternetAddress[] addressList = null;
				int i = 0;
				int destCount = destEmails.size();
				addressList = new InternetAddress[destCount];
	
				for (String dest : destEmails)
				{
					// Addresses passed sanitizing already, so this constructor should not throw
					// for them.
					addressList[i++] = new InternetAddress(dest);
				}
				msg.setRecipients(Message.RecipientType.TO, addressList);
			}
	
			if (ccEmails != null && ccEmails.size() > 0)
			{
				int i = 0;
	
				int ccCount = ccEmails.size();
				InternetAddress[] ccList = new InternetAddress[ccCount];
	
				for (String cc : ccEmails)
				{
					ccList[i++] = new InternetAddress(cc);
				}
				msg.setRecipients(Message.RecipientType.CC, ccList);
			}
			
			if (bccEmails != null && bccEmails.size() > 0)
			{
				int i = 0;
	
				int bccCount = bccEmails.size();
				InternetAddress[] bccList = new InternetAddress[bccCount];
	
				for (String bcc : bccEmails)
				{
					bccList[i++] = new InternetAddress(bcc);
				}
				msg.setRecipients(Message.RecipientType.BCC, bccList);
			}
			
			if (subject != null && subject.length() > 0)
			{
				msg.setSubject(subject, "UTF-8");
			}
			
			// create the Multipart and its parts to it
			MimeMultipart multipart = new MimeMultipart();
	
			// Attachments come from the method argument; the attachment list held in EmailInfo is
			// not read here.
			if (attachmentFiles != null)
			{
				int fileCount = attachmentFiles.size();
	
				for (int k = 0; k < fileCount; k++)
				{
					File f = attachmentFiles.get(k);
	
					MimeBodyPart bodyPart = new MimeBodyPart();
					FileDataSource fds = new FileDataSource(f);
											
			        // TODO: Prepare dynamic content-type
					bodyPart.setHeader("Content-Type", "text/plain; charset=UTF-8");
					bodyPart.setDataHandler(new DataHandler(fds));
	
					// MimeType Machinations
					bodyPart.setDescription("File Attachment: " + fds.getName(), "UTF-8");
					bodyPart.setDisposition(Part.ATTACHMENT);
					// Base64-encodes the file name so names outside ASCII survive the header.
					bodyPart.setFileName(MimeUtility.encodeText(fds.getName(), "UTF-8", "B"));
					multipart.addBodyPart(bodyPart);
				}
			}
	
			if (bodyText != null)
			{
				// TODO: Prepare dynamic content-type
				String contentType = "text/plain; charset=UTF-8";
				MimeBodyPart bodyPart = new MimeBodyPart();
				bodyPart.setHeader("Content-Type", contentType);
				bodyPart.setDataHandler(new DataHandler(new ByteArrayDataSource(bodyText, contentType)));
				// Replaces the data handler set just above with a UTF-8 text body.
				bodyPart.setText(bodyText, "UTF-8");
	
				multipart.addBodyPart(bodyPart);
			}
	
			// add the Multipart to the message
			msg.setContent(multipart);
			// Attachments are added before the body text, so the body follows them in the
			// multipart.
			msg.setSentDate(new Date());
	
			// Sends with the session properties; no explicit connect or credentials are used.
			Transport.send(msg);
			
		}
		catch(MessagingException e)
		{
			throw new BaseTeamsException("message.error.common.internal-processing-error",
					"EmailClient::sendMail() error: " + e.getMessage(), e);

		}
		catch(UnsupportedEncodingException e)
		{
			// Encoding failures of the attachment file names are ignored.
		}
	}

	/**
	 * validates the given mail server and the destination emails
	 * 
	 * @param destEmails - list of destination email addresses.
	 * @param mailServer - mail server domain.
	 * @throws BaseTeamsException - thrown if some problems encountered during the validation.
	 */
	private static void validate(String mailServer, Collection<String> destEmails)
			throws BaseTeamsException
	{
		if (mailServer == null)
		{
			throw new BaseTeamsException("message.error.common.request-parameter-not-valid",
					"Mail server is null");
		}
		if (destEmails == null)
		{
			throw new BaseTeamsException("message.error.common.request-parameter-not-valid",
					"Destination E-mail address is null");
		}
		if (destEmails.isEmpty() == true)
		{
			throw new BaseTeamsException("message.error.common.request-parameter-not-valid",
					"Destination E-mail address list is empty");
		}
	}

	/**
	 * parses the given email address.
	 * 
	 * @param from - from email address.
	 * @return - parsed email address string.
	 */
	private static String parseEmailAddr(String from)
	{
		StringBuilder parsedName = new StringBuilder();
		StringTokenizer tokens = new StringTokenizer(from.trim());

		// Throws NoSuchElementException when the sender is empty or only whitespace.
		parsedName.append(tokens.nextToken());

		while (tokens.hasMoreTokens())
		{
			parsedName.append("_").append(tokens.nextToken());
		}

		return parsedName.toString();
	}

	/**
	 * Checks if the list of email addresses have any empty, null or malformed entries, and removes any such entries from the list of email addresses.
	 * 
	 * @param emailAddrs - the list of the email addresses
	 */
	private static void sanitizeEmailAddrs(Collection<String> emailAddrs)
	{
		if(emailAddrs == null)
		{
			return;
		}
		
		List<String> invalidAddrs = new ArrayList<String>();
		
		// Invalid entries are collected first and removed after the loop; removing while iterating
		// would throw ConcurrentModificationException.
		for(String addr: emailAddrs)
		{
			try
			{
				if((addr == null) || (addr.trim().equals("")) )
				{
					invalidAddrs.add(addr);
				}
				else
				{
					new InternetAddress(addr);
				}
			}
			catch (AddressException exp) 
			{
				invalidAddrs.add(addr);
			}
		}
		
		if(invalidAddrs.isEmpty() == false)
		{
			for(String addr: invalidAddrs)
			{
				// Needs a modifiable collection; an unmodifiable one throws here. remove() drops
				// only one matching element per call, but duplicates are also listed once each.
				emailAddrs.remove(addr);
				log.error("Invalid email address removed from recipients: "+addr);
			}				
		}
	}
}
