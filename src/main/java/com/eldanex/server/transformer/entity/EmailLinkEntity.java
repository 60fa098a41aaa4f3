package com.eldanex.server.transformer.entity;

import java.io.Serializable;
import java.util.Date;

/**
 * Email link Entity class
 *
 */

public class EmailLinkEntity implements Serializable {

	/**
	 * Fixed serialization version; change it only if older serialized forms should be rejected.
	 */
	private static final long serialVersionUID = 7252152275208561508L;

	/**
	 * Set from the managed directory's id, so each directory maps to one row and saving it again
	 * overwrites that row.
	 */
	private String id;
	// Asset properties XML of selected Assets
	private byte[] assetObj;
	// Email Link start Date
	private Date startDate;
	// Email Link end Date
	private Date endDate;
	// Link Days available
	private Long daysAvail;
	// Max allowed Hits
	private Long maxHits;
	// User Id executed the transformer
	private String userId;
	// TO and CC Email Addresses
	private String emailAddrs;
	// Current Hits
	private Long currHits;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public byte[] getAssetObj() {
		return assetObj;
	}

	public void setAssetObj(byte[] assetObj) {
		this.assetObj = assetObj;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public Long getMaxHits() {
		return maxHits;
	}

	public void setMaxHits(Long maxHits) {
		this.maxHits = maxHits;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getEmailAddrs() {
		return emailAddrs;
	}

	public void setEmailAddrs(String emailAddrs) {
		this.emailAddrs = emailAddrs;
	}

	public Long getCurrHits() {
		return currHits;
	}

	public void setCurrHits(Long currHits) {
		this.currHits = currHits;
	}

	public void setDaysAvail(Long daysAvail) {
		this.daysAvail = daysAvail;
	}

	public Long getDaysAvail() {
		return daysAvail;
	}

}
