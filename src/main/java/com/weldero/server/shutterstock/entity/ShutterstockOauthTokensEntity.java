/*
 * Holds one user's Shutterstock OAuth tokens in stored form, keyed by the user identifier, and
 * converts to and from the ShutterstockOauthTokens value object. The access and refresh tokens are
 * kept encrypted here. populateEntityFromObject encrypts them on the way in and
 * populateObjectFromEntity decrypts them on the way out, so the two methods must be used as a
 * pair.
 */
package com.weldero.server.shutterstock.entity;

import com.eldanex.common.encryption.common.EncryptionException;
import com.eldanex.common.encryption.encryption.EncryptDecrypt;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.server.common.entity.TeamsEntity;
import com.eldanex.user.UserIdentifier;
import com.weldero.server.shutterstock.ShutterstockOauthTokens;

import java.util.Date;

public class ShutterstockOauthTokensEntity implements TeamsEntity {
	private UserIdentifier id;
	private String accessToken;
	private String refreshToken;
	private Date expiryDate;
	
	@Override
	public UserIdentifier getEntityId() {
		return getId();
	}

	public UserIdentifier getId() {
		return id;
	}

	public void setId(UserIdentifier id) {
		this.id = id;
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

	/**
	 * A null argument leaves every field unchanged. A null token stays null instead of being
	 * encrypted, and the expiry date is copied as is. An EncryptionException becomes a
	 * BaseTeamsException with the write-failed message key.
	 */
	public void populateEntityFromObject(ShutterstockOauthTokens object) throws BaseTeamsException {
		try {
			if(object!=null) {
				this.id = object.getUserId();
				if(object.getAccessToken()!=null) {
					this.accessToken = EncryptDecrypt.encryptString(object.getAccessToken());
				} else {
					this.accessToken = null;
				}
				if(object.getRefreshToken()!=null) {
					this.refreshToken = EncryptDecrypt.encryptString(object.getRefreshToken());
				} else {
					this.refreshToken = null;
				}
				this.expiryDate = object.getExpiryDate();
			}
		} catch(EncryptionException e) {
			throw new BaseTeamsException("message.error.shutterstock.tokens.write-failed", "An error occured storing the Shutterstock Oauth Tokens.", e);
		}
	}

	/**
	 * Always returns a new object, even when every field is null. Decryption failures are reported
	 * with the read-failed key.
	 */
	public ShutterstockOauthTokens populateObjectFromEntity() throws BaseTeamsException {
		ShutterstockOauthTokens object = new ShutterstockOauthTokens();
		try {
			object.setUserId(this.id);
			if(this.accessToken!=null) {
				// The stored ciphertext is trimmed first, so surrounding whitespace picked up in
				// storage does not reach the decrypter.
				object.setAccessToken(EncryptDecrypt.decryptString(this.accessToken.trim()));
			} else {
				object.setAccessToken(null);
			}
			if(this.refreshToken!=null) {
				object.setRefreshToken(EncryptDecrypt.decryptString(this.refreshToken.trim()));
			} else {
				object.setRefreshToken(null);
			}
			object.setExpiryDate(this.expiryDate);
		} catch(EncryptionException e) {
			throw new BaseTeamsException("message.error.shutterstock.tokens.read-failed", "An error occured retrieving the Shutterstock Oauth Tokens.", e);
		}
		return object;
	}
}
