/*
 * Carries what the licence allows: the maximum number of users, the length of the trial in days
 * and the trial's start time. All three are primitives that stay zero under the no-argument
 * constructor.
 */
package com.eldanex.license;

import java.io.Serializable;

/**
 * What the licence allows: the number of users, the trial days and the start of the trial.
 */
public class LicenseInfo implements Serializable
{
	private static final long serialVersionUID = 1L;

	private int maxUsers;
	private long trialDays;
	private long trialStartTime;

	public LicenseInfo()
	{
	}

	/**
	 * Fills all three values at once, in the order users, trial days, start time.
	 */
	public LicenseInfo(int maxUsers, long trialDays, long trialStartTime)
	{
		this.maxUsers = maxUsers;
		this.trialDays = trialDays;
		this.trialStartTime = trialStartTime;
	}

	public int getMaxUsers()
	{
		return maxUsers;
	}

	public void setMaxUsers(int maxUsers)
	{
		this.maxUsers = maxUsers;
	}

	public long getTrialDays()
	{
		return trialDays;
	}

	public void setTrialDays(long trialDays)
	{
		this.trialDays = trialDays;
	}

	public long getTrialStartTime()
	{
		return trialStartTime;
	}

	public void setTrialStartTime(long trialStartTime)
	{
		this.trialStartTime = trialStartTime;
	}
}
