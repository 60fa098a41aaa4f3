package com.weldero.collaboration;

import java.io.Serializable;

/**
 * CollaborationUser value type of the collaboration area, carried between the server and its clients.
 */
public class CollaborationUser implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private String emailAddress;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}


}
