package evsara.admin.eventlog.workflow;

/**
 * The email template of one event in one locale: sender, subject, body and its content type.
 */
public class CustomEmail
{
	private String from;
	private String subject;
	private String bodyText;
	private String contentType;

	public CustomEmail(String from, String subject, String bodyText, String contentType)
	{
		this.from = from;
		this.subject = subject;
		this.bodyText = bodyText;
		this.contentType = contentType;
	}

	public String getFrom()
	{
		return from;
	}

	public String getSubject()
	{
		return subject;
	}

	public String getBodyText()
	{
		return bodyText;
	}

	public String getContentType()
	{
		return contentType;
	}
}
