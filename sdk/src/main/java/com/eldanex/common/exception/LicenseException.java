package com.eldanex.common.exception;

/**
 * Thrown when the licence does not allow an access: no valid licence, an expired one, or the
 * licensed number of users of a role reached.
 */
public class LicenseException extends BaseTeamsException
{
	private static final long serialVersionUID = 1L;

	private int maxUsers;
	private long trialDays;
	private long trialStartTime;

	public LicenseException(String messageId, String debugMessage)
	{
		super(messageId, debugMessage);
	}

	/** The licensed number of users (0: no limit). */
	public int getMaxUsers()
	{
		return maxUsers;
	}

	public void setMaxUsers(int maxUsers)
	{
		this.maxUsers = maxUsers;
	}

	/** The trial period in milliseconds (0: no trial). */
	public long getTrialDays()
	{
		return trialDays;
	}

	public void setTrialDays(long trialDays)
	{
		this.trialDays = trialDays;
	}

	/** When the trial began, in milliseconds since 1970. */
	public long getTrialStartTime()
	{
		return trialStartTime;
	}

	public void setTrialStartTime(long trialStartTime)
	{
		this.trialStartTime = trialStartTime;
	}
}
