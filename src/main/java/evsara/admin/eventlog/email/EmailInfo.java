package evsara.admin.eventlog.email;

import java.io.File;
import java.util.Collection;

/**
 * Encapsulates data required to send an email.
 */
public class EmailInfo
{
	/** mail server host */
	private String _emailServer = null;

	/** from email address */
	private String _from = null;
	/** email subject */
	private String _subject = null;
	/** destination email addresses */
	private Collection<String> _destAddrs = null;
	/** cc email addresses */
	private Collection<String> _ccAddrs = null;
	/** bcc email addresses */
	private Collection<String> _bccAddrs = null;	
	/** email text body */
	private String _bodyText = null;

	/**
	 * Held and exposed for callers, but the mail client sets the body type itself and does not
	 * read this value.
	 */
	private String _contentType = null;
	/** list of files to be attached. */
	private Collection<File> _attachmentFiles = null;

	private String _transportProtocol = null;
	private String _storeProtocol = null;
	
	/**
	 * Only the server is fixed at construction; every other field stays null until set, and the
	 * mail client supplies defaults for null sender and protocols.
	 */
	public EmailInfo(String mailServer)
	{
		_emailServer = mailServer;
		_contentType = "text/plain";
	}
	
	public String getEmailServer()
	{
		return _emailServer;
	}

	/**
	 * @return the destEmails
	 */
	public Collection<String> getDestEmails()
	{
		// Returns the caller's own collection; the mail client removes invalid addresses from it
		// in place.
		return _destAddrs;
	}

	/**
	 * @return the from
	 */
	public String getFromEmail()
	{
		return _from;
	}

	/**
	 * @return the subject
	 */
	public String getEmailSubject()
	{
		return _subject;
	}

	/**
	 * @return the ccEmails
	 */
	public Collection<String> getEmailCCs()
	{
		return _ccAddrs;
	}

	/**
	 * @return the bccEmails
	 */
	public Collection<String> getEmailBCCs()
	{
		return _bccAddrs;
	}

	/**
	 * @return the bodyText
	 */
	public String getBodyText()
	{
		return _bodyText;
	}

	/**
	 * @return the contentType
	 */
	public String getContentType()
	{
		return _contentType;
	}

	/**
	 * @return the attachmentFiles
	 */
	public Collection<File> getAttachmentFiles()
	{
		return _attachmentFiles;
	}
	/**
	 * @return the storeProtocol
	 */
	public String getStoreProtocol()
	{
		return _storeProtocol;
	}

	/**
	 * @return the transportProtocol
	 */
	public String getTransportProtocol()
	{
		return _transportProtocol;
	}

	/**
	 * Sets the email address from where this email is currently originating from.
	 * 
	 * @param from the from to set
	 */
	public void setEmailFrom(String from)
	{
		_from = from;
	}

	/**
	 * Sets the email subject string. 
	 * 
	 * @param subject the subject to set
	 */
	public void setEmailSubject(String subject)
	{
		_subject = subject;
	}

	/**
	 * Sets the destination email addresses collection.
	 * 
	 * @param destAddrs the destEmails to set
	 */
	public void setDestEmails(Collection<String> destAddrs)
	{
		_destAddrs = destAddrs;
	}

	/**
	 * Sets the CC email addresses collection.
	 * 
	 * @param ccAddrs the ccEmails to set
	 */
	public void setEmailCCs(Collection<String> ccAddrs)
	{
		_ccAddrs = ccAddrs;
	}

	/**
	 * Sets the BCC email addresses collection.
	 * 
	 * @param bccAddrs the bccEmails to set
	 */
	public void setEmailBCCs(Collection<String> bccAddrs)
	{
		_bccAddrs = bccAddrs;
	}
	
	/**
	 * Sets the body of the email.
	 * 
	 * @param text
	 */
	public void setBodyText(String text)
	{
		_bodyText = text;
	}
	
	public void setContentType(String type)
	{	
		// Null is ignored so the content type never becomes null; it stays at "text/plain" or the
		// last value set.
		if(type != null)
		{
			_contentType = type;
		}
	}

	/**
	 * @param storeProtocol the storeProtocol to set
	 */
	public void setStoreProtocol(String storeProtocol)
	{
		_storeProtocol = storeProtocol;
	}

	/**
	 * @param transportProtocol the transportProtocol to set
	 */
	public void setTransportProtocol(String transportProtocol)
	{
		this._transportProtocol = transportProtocol;
	}

	/**
	 * @param attachmentFiles the attachmentFiles to set
	 */
	public void setAttachmentFiles(Collection<File> attachmentFiles)
	{
		this._attachmentFiles = attachmentFiles;
	}	
}
