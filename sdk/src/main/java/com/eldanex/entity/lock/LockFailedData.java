package com.eldanex.entity.lock;

import java.io.Serializable;

/**
 * Why a lock or unlock of an object was refused, with the object's lock state.
 */
public class LockFailedData implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** The reasons a lock can be refused. */
	public static enum LockFailureEnum
	{
		ALREADY_LOCKED,
		ENTITY_DELETED,
		LOCKED_BY_ANOTHER_USER,
		LOCK_ATTEMPT_IGNORED,
		LOCK_CRITERIA_NOT_MET,
		METDATA_ONLY_ASSET,
		NOT_LATEST_VERSION,
		USER_DOES_NOT_HAVE_PERMISSION
	}

	private LockFailureEnum failure;
	private LockDetails lockDetails;

	public LockFailedData()
	{
	}

	public LockFailedData(LockFailureEnum failure, LockDetails lockDetails)
	{
		this.failure = failure;
		this.lockDetails = lockDetails;
	}

	public LockFailureEnum getFailure()
	{
		return failure;
	}

	public void setFailure(LockFailureEnum failure)
	{
		this.failure = failure;
	}

	public LockDetails getLockDetails()
	{
		return lockDetails;
	}

	public void setLockDetails(LockDetails lockDetails)
	{
		this.lockDetails = lockDetails;
	}

	@Override
	public String toString()
	{
		return "Lock failed (" + failure + ")" + (lockDetails == null ? "" : ": " + lockDetails);
	}
}
