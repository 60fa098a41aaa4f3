/*
 * Holds one stored set of collaboration credentials: a name, a description, a key and value pair,
 * and two timestamps.
 */
package com.weldero.collaboration;

import java.io.Serializable;
import java.util.Date;

/**
 * CollaborationCredentials value type of the collaboration area, carried between the server and its clients.
 */
public class CollaborationCredentials implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * A boxed Long, null until set.
	 */
	private Long id;
	private Date lastUpdateDate;
	private Date createDate;
	/**
	 * Plain strings kept exactly as given; no setter trims or checks them.
	 */
	private String credentialName;

	/**
	 * The dates are returned by reference, so changes made to a returned Date show in this object.
	 */
	public Date getLastUpdateDate() {
		return lastUpdateDate;
	}

	public void setLastUpdateDate(Date lastUpdateDate) {
		this.lastUpdateDate = lastUpdateDate;
	}

	public Date getCreateDate() {
		return createDate;
	}

	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}

	public String getCredentialName() {
		return credentialName;
	}

	public void setCredentialName(String credentialName) {
		this.credentialName = credentialName;
	}

	/**
	 * These fields are declared after the first accessors; declaration order has no effect on
	 * behaviour.
	 */
	private String description;
	/**
	 * authKey and authValue form one key/value pair, stored and returned unchanged.
	 */
	private String authKey;
	private String authValue;

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getAuthKey() {
		return authKey;
	}

	public void setAuthKey(String authKey) {
		this.authKey = authKey;
	}

	public String getAuthValue() {
		return authValue;
	}

	public void setAuthValue(String authValue) {
		this.authValue = authValue;
	}

	/**
	 * @return the id of the stored credentials
	 */
	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}
}
