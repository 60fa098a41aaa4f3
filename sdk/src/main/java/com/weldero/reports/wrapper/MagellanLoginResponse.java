package com.weldero.reports.wrapper;

import java.io.Serializable;

/**
 * MagellanLoginResponse value type of the reports.wrapper area, carried between the server and its clients.
 */
public class MagellanLoginResponse implements Serializable {

	private static final long serialVersionUID = 1L;

	private String authToken;

	/**
	 * @return the token that authorizes later Magellan API calls (null when the login failed)
	 */
	public String getAuthToken() {
		return authToken;
	}

	public void setAuthToken(String authToken) {
		this.authToken = authToken;
	}

	private String error;

	/**
	 * @return the error the login answered with, or null
	 */
	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}
}
