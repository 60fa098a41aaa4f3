package com.weldero.job;

import com.eldanex.user.UserIdentifier;
import java.io.Serializable;

/**
 * JobUser value type of the job area, carried between the server and its clients.
 */
public class JobUser implements Serializable {

	private static final long serialVersionUID = 1L;

	private UserIdentifier userId;
	private String name;

	public UserIdentifier getUserId() {
		return userId;
	}

	public void setUserId(UserIdentifier userId) {
		this.userId = userId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}


}
