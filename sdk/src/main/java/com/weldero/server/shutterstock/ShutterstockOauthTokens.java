/*
 * Carries one user's OAuth token pair, access and refresh, together with the Date the tokens
 * expire. The no-argument constructor leaves every field null, and the four-argument constructor
 * sets all of them at once.
 */
package com.weldero.server.shutterstock;

import com.eldanex.user.UserIdentifier;
import java.io.Serializable;
import java.util.Date;

/**
 * ShutterstockOauthTokens value type of the shutterstock area, carried between the server and its clients.
 */
public class ShutterstockOauthTokens implements Serializable {

	private static final long serialVersionUID = 1L;

	private UserIdentifier userId;
	private String accessToken;
	private String refreshToken;
	/**
	 * The constructor and setter keep the caller's Date object itself, and the getter returns it.
	 * Changing that Date afterwards therefore changes this expiry too.
	 */
	private Date expiryDate;

	public ShutterstockOauthTokens() {
	}

	public ShutterstockOauthTokens(UserIdentifier userId, String accessToken, String refreshToken, Date expiryDate) {
		this.userId = userId;
		this.accessToken = accessToken;
		this.refreshToken = refreshToken;
		this.expiryDate = expiryDate;
	}

	public UserIdentifier getUserId() {
		return userId;
	}

	public void setUserId(UserIdentifier userId) {
		this.userId = userId;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getRefreshToken() {
		return refreshToken;
	}

	public void setRefreshToken(String refreshToken) {
		this.refreshToken = refreshToken;
	}

	public Date getExpiryDate() {
		return expiryDate;
	}

	public void setExpiryDate(Date expiryDate) {
		this.expiryDate = expiryDate;
	}


}
