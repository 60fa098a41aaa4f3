/*
 * Holds the flags of a Hightail subscription: two primitive flags for business account and
 * approval, and nullable Boolean flags for archiving, for passcodes on share and approval spaces
 * (allowed, required, complexity), for expiration dates and for recipient verification. A Boolean
 * field that was never set stays null, so its getter returns null. Only archiveEnabled also has an
 * isArchiveEnabled that reduces null to false.
 */
package com.eldanex.hightail;

import java.io.Serializable;

/**
 * What the Hightail account's subscription allows.
 */
public class SubscriptionInfo implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * This field is primitive, so an unset value reads as false, never null.
	 */
	private boolean businessAccount;
	private boolean approvalEnabled;
	/**
	 * This is a wrapper type with three states: true, false, or unset (null).
	 */
	private Boolean archiveEnabled;
	/**
	 * This and the remaining Boolean flags have getters that return null when unset. Assigning
	 * such a result straight to a boolean unboxes it and throws NullPointerException.
	 */
	private Boolean sharePasscodeAllowed;
	private Boolean approvalPasscodeAllowed;
	private Boolean sharePasscodeRequired;
	private Boolean approvalPasscodeRequired;
	private Boolean sharePasscodeComplexityEnabled;
	private Boolean approvalPasscodeComplexityEnabled;
	private Boolean expirationDateAllowed;
	private Boolean verifyRecipientsAllowed;

	/**
	 * @return true when the subscription allows archiving spaces
	 */
	public boolean isArchiveEnabled()
	{
		// Boolean.TRUE.equals turns both null and FALSE into false without unboxing, so an unset
		// archive flag reads as false.
		return Boolean.TRUE.equals(archiveEnabled);
	}

	public boolean isBusinessAccount()
	{
		return businessAccount;
	}

	public void setBusinessAccount(boolean businessAccount)
	{
		this.businessAccount = businessAccount;
	}

	public boolean isApprovalEnabled()
	{
		return approvalEnabled;
	}

	public void setApprovalEnabled(boolean approvalEnabled)
	{
		this.approvalEnabled = approvalEnabled;
	}

	/**
	 * Returns the flag as stored, null included; use isArchiveEnabled for a plain yes or no.
	 */
	public Boolean getArchiveEnabled()
	{
		return archiveEnabled;
	}

	public void setArchiveEnabled(Boolean archiveEnabled)
	{
		this.archiveEnabled = archiveEnabled;
	}

	public Boolean getSharePasscodeAllowed()
	{
		return sharePasscodeAllowed;
	}

	public void setSharePasscodeAllowed(Boolean sharePasscodeAllowed)
	{
		this.sharePasscodeAllowed = sharePasscodeAllowed;
	}

	public Boolean getApprovalPasscodeAllowed()
	{
		return approvalPasscodeAllowed;
	}

	public void setApprovalPasscodeAllowed(Boolean approvalPasscodeAllowed)
	{
		this.approvalPasscodeAllowed = approvalPasscodeAllowed;
	}

	public Boolean getSharePasscodeRequired()
	{
		return sharePasscodeRequired;
	}

	public void setSharePasscodeRequired(Boolean sharePasscodeRequired)
	{
		this.sharePasscodeRequired = sharePasscodeRequired;
	}

	public Boolean getApprovalPasscodeRequired()
	{
		return approvalPasscodeRequired;
	}

	public void setApprovalPasscodeRequired(Boolean approvalPasscodeRequired)
	{
		this.approvalPasscodeRequired = approvalPasscodeRequired;
	}

	public Boolean getSharePasscodeComplexityEnabled()
	{
		return sharePasscodeComplexityEnabled;
	}

	public void setSharePasscodeComplexityEnabled(Boolean sharePasscodeComplexityEnabled)
	{
		this.sharePasscodeComplexityEnabled = sharePasscodeComplexityEnabled;
	}

	public Boolean getApprovalPasscodeComplexityEnabled()
	{
		return approvalPasscodeComplexityEnabled;
	}

	public void setApprovalPasscodeComplexityEnabled(Boolean approvalPasscodeComplexityEnabled)
	{
		this.approvalPasscodeComplexityEnabled = approvalPasscodeComplexityEnabled;
	}

	public Boolean getExpirationDateAllowed()
	{
		return expirationDateAllowed;
	}

	public void setExpirationDateAllowed(Boolean expirationDateAllowed)
	{
		this.expirationDateAllowed = expirationDateAllowed;
	}

	public Boolean getVerifyRecipientsAllowed()
	{
		return verifyRecipientsAllowed;
	}

	public void setVerifyRecipientsAllowed(Boolean verifyRecipientsAllowed)
	{
		this.verifyRecipientsAllowed = verifyRecipientsAllowed;
	}
}
