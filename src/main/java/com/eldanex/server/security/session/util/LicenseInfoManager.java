/*
 * Reads the settings once at construction through NastyLicenseFileUtil.getInfo into a six-slot
 * string array, then parses four slots into fields. Those fields are the premium flag, maximum
 * user count, trial length and trial start time. The getters return what was parsed, and the
 * setters replace those values in memory for this instance only.
 */
package com.eldanex.server.security.session.util;

import com.eldanex.common.exception.BaseTeamsException;

public class LicenseInfoManager {

	private boolean _isPremium = false;
	private long _trialDays = 0L;
	private long _trialStartTime = 0L;
	private int _maxUsers = 0;

	private static final String PREMIUM_LICENSE = "Premium";

	private static final int LICENSE_INFO_SIZE = 6;

	private static final int LICENSE_TYPE_INDEX = 1;

	private static final int MAX_USER_COUNT_INDEX = 2;
	private static final int NUM_TRIAL_DAYS_INDEX = 3;
	private static final int TRIAL_START_TIME_INDEX = 4;
	public LicenseInfoManager() throws BaseTeamsException {
		init();
	}

	private void init() throws BaseTeamsException {
		String[] licenseInfo = new String[LICENSE_INFO_SIZE];
		NastyLicenseFileUtil.getInfo(licenseInfo);
		// The match ignores case, so "premium" and "PREMIUM" both count; any other value leaves
		// the flag at its false default, and a null slot throws NullPointerException.
		if (licenseInfo[LICENSE_TYPE_INDEX].equalsIgnoreCase(PREMIUM_LICENSE)) {
			this._isPremium = true;
		}
		// Non-numeric text in this slot or the next two throws NumberFormatException out of the
		// constructor.
		this._maxUsers = Integer.parseInt(licenseInfo[MAX_USER_COUNT_INDEX]);

		// calculate trial days
        this._trialDays = 86400000L * Integer.parseInt(licenseInfo[NUM_TRIAL_DAYS_INDEX]);

		// get trial start time
		this._trialStartTime = Long.parseLong(licenseInfo[TRIAL_START_TIME_INDEX]);

	}

	public boolean isPremium() {
		return this._isPremium;
	}

	public void setPremium(boolean premium) {
		this._isPremium = premium;
	}

	public int getMaxUsers() {
		return this._maxUsers;
	}

	public void setMaxUsers(int maxUsers) {
		this._maxUsers = maxUsers;
	}

	public long getTrialDays() {
		return this._trialDays;
	}

	public void setTrialDays(long trialDays) {
		this._trialDays = trialDays;
	}

	public long getTrialStartTime() {
		return this._trialStartTime;
	}

	public void setTrialStartTime(long trialStartTime) {
		this._trialStartTime = trialStartTime;
	}
}
