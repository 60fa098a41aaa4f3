package com.weldero.mediamanager.otds;

import java.io.Serializable;

/**
 * OtdsUtil value type of the mediamanager.otds area, carried between the server and its clients.
 */
public class OtdsUtil implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The password rules of the user partition, from the settings OTDS/PASSWORD_RULES
	 * (MIN_LENGTH, MIN_DIGITS, MIN_UPPER_CASE, MIN_LOWER_CASE, MIN_SPECIAL_CHARACTERS).
	 */
	public static com.eldanex.system.PasswordRules retrievePasswordRules(String userPartition) {
		com.eldanex.system.PasswordRules rules = new com.eldanex.system.PasswordRules();
		rules.setUserPartition(userPartition);
		rules.setMinimumLength(com.eldanex.server.system.task.SystemSettingTaskHelper.getIntSystemSetting("OTDS", "PASSWORD_RULES", "MIN_LENGTH", 8));
		rules.setMinimumDigits(com.eldanex.server.system.task.SystemSettingTaskHelper.getIntSystemSetting("OTDS", "PASSWORD_RULES", "MIN_DIGITS", 1));
		rules.setMinimumUpperCase(com.eldanex.server.system.task.SystemSettingTaskHelper.getIntSystemSetting("OTDS", "PASSWORD_RULES", "MIN_UPPER_CASE", 1));
		rules.setMinimumLowerCase(com.eldanex.server.system.task.SystemSettingTaskHelper.getIntSystemSetting("OTDS", "PASSWORD_RULES", "MIN_LOWER_CASE", 1));
		rules.setMinimumSpecialCharacters(com.eldanex.server.system.task.SystemSettingTaskHelper.getIntSystemSetting("OTDS", "PASSWORD_RULES", "MIN_SPECIAL_CHARACTERS", 0));
		return rules;
	}
}
