/*
 * Reports the result of a Shutterstock token check: a valid flag and, for logging in again, a
 * client id and redirect URL, plus a free providerInfo string.
 */
package com.weldero.mediamanager.shutterstock;

import java.io.Serializable;

/**
 * Whether the user's Shutterstock tokens are valid; when not, the client id and redirect URL the client needs to log in again.
 */
public class TokenValidation implements Serializable {

	private static final long serialVersionUID = 1L;

	private boolean valid;
	private String redirectUrl;
	private String providerInfo;

	public TokenValidation() {
	}

	public TokenValidation(boolean valid) {
		this.valid = valid;
	}

	/**
	 * Argument order is valid, clientId, redirectUrl; providerInfo stays null unless
	 * setProviderInfo is called.
	 */
	public TokenValidation(boolean valid, String clientId, String redirectUrl) {
		this.valid = valid;
		this.clientId = clientId;
		this.redirectUrl = redirectUrl;
	}

	public boolean isValid() {
		return valid;
	}

	public void setValid(boolean valid) {
		this.valid = valid;
	}

	public String getRedirectUrl() {
		return redirectUrl;
	}

	public void setRedirectUrl(String redirectUrl) {
		this.redirectUrl = redirectUrl;
	}

	public String getProviderInfo() {
		return providerInfo;
	}

	public void setProviderInfo(String providerInfo) {
		this.providerInfo = providerInfo;
	}

	/**
	 * Declared below the methods but an ordinary instance field; the three-argument constructor
	 * assigns it like the others.
	 */
	private String clientId;

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}


}
