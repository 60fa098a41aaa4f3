package evsara.common.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.eldanex.common.exception.BaseTeamsException;

import evsara.admin.eventlog.email.EmailClient;
import evsara.admin.eventlog.email.EmailInfo;

/**
 * An email forwarded by the older (evsara) code: mail server, sender, recipients (comma or
 * semicolon separated), CC and reply-to addresses, subject and a plain or HTML body; sent through
 * {@link EmailClient}.
 */
public class TForwardEmail
{
	private String server;
	private String from;
	private String destination;
	private String ccDestination;
	private String replyToDestination;
	private String subject;
	private String body;
	private boolean html;

	public void setServer(String server)
	{
		this.server = server;
	}

	public void setFrom(String from)
	{
		this.from = from;
	}

	public void setDestination(String destination)
	{
		this.destination = destination;
	}

	public void setCCDestination(String ccDestination)
	{
		this.ccDestination = ccDestination;
	}

	/**
	 * The address replies should go to (kept for the mail; the mail client sets no Reply-To header).
	 */
	public void setReplyToDestination(String replyToDestination)
	{
		this.replyToDestination = replyToDestination;
	}

	public String getReplyToDestination()
	{
		return replyToDestination;
	}

	public void setSubject(String subject)
	{
		this.subject = subject;
	}

	public void setBody(String body)
	{
		this.body = body;
	}

	public void setHTML(boolean html)
	{
		this.html = html;
	}

	/**
	 * Sends the email.
	 *
	 * @throws IllegalStateException if it cannot be sent (no server or recipient, or a mail error)
	 */
	public void send()
	{
		EmailInfo info = new EmailInfo(server);
		info.setEmailFrom(from);
		info.setEmailSubject(subject);
		info.setDestEmails(split(destination));
		List<String> cc = split(ccDestination);
		if (!cc.isEmpty())
		{
			info.setEmailCCs(cc);
		}
		info.setBodyText(body);
		info.setContentType(html ? "text/html; charset=UTF-8" : "text/plain; charset=UTF-8");
		try
		{
			EmailClient.sendMail(info, Collections.emptyList());
		}
		catch (BaseTeamsException e)
		{
			throw new IllegalStateException("Unable to send email to " + destination + ": " + e.getDebugMessage(), e);
		}
	}

	private static List<String> split(String addresses)
	{
		List<String> list = new ArrayList<String>();
		if (addresses != null)
		{
			for (String a : addresses.split("[,;]"))
			{
				if (a.trim().length() > 0)
				{
					list.add(a.trim());
				}
			}
		}
		return list;
	}
}
