/*
 * Describes a contact to share a space with, by name, e-mail address and ContactSource, plus an id
 * in the system (otmmUserId) and an id in Hightail (hightailUserId). The three-argument
 * constructor leaves both ids null, and they are filled only through their setters.
 */
package com.eldanex.hightail;

import com.eldanex.hightail.HightailConstants.ContactSource;
import com.eldanex.user.UserIdentifier;
import java.io.Serializable;

/**
 * A contact to share a Hightail space with: name, e-mail address, source and ids.
 */
public class UserContact implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String name;
	private String email;
	private ContactSource source;
	/**
	 * This is a UserIdentifier, while the Hightail id is a plain string, and the two fields are
	 * set independently.
	 */
	private UserIdentifier otmmUserId;
	private String hightailUserId;

	public UserContact()
	{
	}

	public UserContact(String name, String email, ContactSource source)
	{
		this.name = name;
		this.email = email;
		this.source = source;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getEmail()
	{
		return email;
	}

	public void setEmail(String email)
	{
		this.email = email;
	}

	public ContactSource getSource()
	{
		return source;
	}

	public void setSource(ContactSource source)
	{
		this.source = source;
	}

	public UserIdentifier getOtmmUserId()
	{
		return otmmUserId;
	}

	public void setOtmmUserId(UserIdentifier otmmUserId)
	{
		this.otmmUserId = otmmUserId;
	}

	public String getHightailUserId()
	{
		return hightailUserId;
	}

	public void setHightailUserId(String hightailUserId)
	{
		this.hightailUserId = hightailUserId;
	}
}
