package com.eldanex.user;

/**
 * Constants of TEAMS users: the licence types a user can hold.
 */
public class UserConstants
{
	/**
	 * The licence a user holds: a standard (full) licence or a read-only one.
	 */
	public enum LicenseType
	{
		Standard("standard"), ReadOnly("readonly");

		private final String licenseType;

		private LicenseType(String licenseType)
		{
			this.licenseType = licenseType;
		}

		/**
		 * @return the licence type as stored in the user record
		 */
		public String getLicenseType()
		{
			return licenseType;
		}
	}
}
