/*
 * Holds one outgoing email as plain settable fields with no checks of its own; EmailHelper checks
 * and reads the sender, recipients, subject and body when it sends.
 */
package com.eldanex.common.email;

import java.io.Serializable;
import java.util.List;

/**
 * An email to send: sender, recipients, subject and body (HTML when it starts with a tag).
 */
public class EmailMessage implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String sender;
	private List<String> recipientList;
	private String subject;
	private String body;

	public String getSender()
	{
		return sender;
	}

	public void setSender(String sender)
	{
		this.sender = sender;
	}

	public List<String> getRecipientList()
	{
		return recipientList;
	}

	/**
	 * The list is stored as given, not copied; EmailHelper refuses a null or empty one and copies
	 * it before sending.
	 */
	public void setRecipientList(List<String> recipientList)
	{
		this.recipientList = recipientList;
	}

	public String getSubject()
	{
		return subject;
	}

	public void setSubject(String subject)
	{
		this.subject = subject;
	}

	public String getBody()
	{
		return body;
	}

	public void setBody(String body)
	{
		this.body = body;
	}
}
