package com.eldanex.common.exception;

import com.eldanex.entity.lock.LockFailedData;

/**
 * Thrown when an object cannot be locked or unlocked; carries why, and the object's lock state.
 */
public class LockException extends BaseTeamsException
{
	private static final long serialVersionUID = 1L;

	private final LockFailedData lockFailedData;

	public LockException(LockFailedData lockFailedData)
	{
		super("message.error.lock." + (lockFailedData == null || lockFailedData.getFailure() == null ? "failed"
				: lockFailedData.getFailure().name().toLowerCase().replace('_', '-')), String.valueOf(lockFailedData));
		this.lockFailedData = lockFailedData;
	}

	public LockFailedData getLockFailedData()
	{
		return lockFailedData;
	}
}
