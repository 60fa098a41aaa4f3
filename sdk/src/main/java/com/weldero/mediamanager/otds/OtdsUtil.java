package com.weldero.mediamanager.otds;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.UserGroup;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.eldanex.system.PasswordRules;
import com.weldero.otds.OtdsException;

import org.json.simple.JSONObject;

/**
 * OtdsUtil value type of the mediamanager.otds area, carried between the server and its clients.
 */
public class OtdsUtil implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The password rules of the user partition, from the settings OTDS/PASSWORD_RULES
	 * (MIN_LENGTH, MIN_DIGITS, MIN_UPPER_CASE, MIN_LOWER_CASE, MIN_SPECIAL_CHARACTERS).
	 */
	public static PasswordRules retrievePasswordRules(String userPartition) {
		PasswordRules rules = new PasswordRules();
		rules.setUserPartition(userPartition);
		rules.setMinimumLength(SystemSettingTaskHelper.getIntSystemSetting("OTDS", "PASSWORD_RULES", "MIN_LENGTH", 8));
		rules.setMinimumDigits(SystemSettingTaskHelper.getIntSystemSetting("OTDS", "PASSWORD_RULES", "MIN_DIGITS", 1));
		rules.setMinimumUpperCase(SystemSettingTaskHelper.getIntSystemSetting("OTDS", "PASSWORD_RULES", "MIN_UPPER_CASE", 1));
		rules.setMinimumLowerCase(SystemSettingTaskHelper.getIntSystemSetting("OTDS", "PASSWORD_RULES", "MIN_LOWER_CASE", 1));
		rules.setMinimumSpecialCharacters(SystemSettingTaskHelper.getIntSystemSetting("OTDS", "PASSWORD_RULES", "MIN_SPECIAL_CHARACTERS", 0));
		return rules;
	}

	private static final String UPPER = "ABCDEFGHJKLMNPQRSTUVWXYZ";
	private static final String LOWER = "abcdefghijkmnopqrstuvwxyz";
	private static final String DIGITS = "23456789";
	private static final String SPECIAL = "!#$%&*+-=?@_";

	/**
	 * A random password that meets the rules of the user partition: at least the minimum number of
	 * digits, upper case, lower case and special characters, filled up to the minimum length.
	 */
	public static String generateUserPassword(PasswordRules rules, String userPartition) {
		SecureRandom random = new SecureRandom();
		List<Character> chars = new ArrayList<Character>();
		addRandom(chars, DIGITS, rules.getMinimumDigits(), random);
		addRandom(chars, UPPER, rules.getMinimumUpperCase(), random);
		addRandom(chars, LOWER, rules.getMinimumLowerCase(), random);
		addRandom(chars, SPECIAL, rules.getMinimumSpecialCharacters(), random);
		addRandom(chars, UPPER + LOWER + DIGITS, rules.getMinimumLength() - chars.size(), random);
		Collections.shuffle(chars, random);
		StringBuilder password = new StringBuilder(chars.size());
		for (Character c : chars) {
			password.append(c.charValue());
		}
		return password.toString();
	}

	private static void addRandom(List<Character> chars, String alphabet, int count, Random random) {
		for (int i = 0; i < count; i++) {
			chars.add(Character.valueOf(alphabet.charAt(random.nextInt(alphabet.length()))));
		}
	}

	/**
	 * The names of the users that are members of the OTDS group.
	 * @throws com.eldanex.common.exception.BaseTeamsException when OTDS is not configured, refuses or cannot be reached
	 */
	public static List<String> retrieveUsersForOtdsGroup(String otdsGroupId)
			throws BaseTeamsException {
		List<String> names = new ArrayList<String>();
		try {
			JSONObject reply = OtdsServices.adminRequest("GET", OtdsServices.groupPath(otdsGroupId) + "/members", null);
			for (JSONObject member : OtdsServices.objects(reply, "_users")) {
				if (member.get("name") != null) {
					names.add((String) member.get("name"));
				}
			}
		} catch (OtdsException e) {
			throw new BaseTeamsException("message.error.otds.request.failed",
					"Cannot retrieve the members of OTDS group " + otdsGroupId + ": " + e.getMessage(), e);
		}
		return names;
	}

	/**
	 * The OTDS groups whose names match the filter, at most count of them, as user groups named
	 * like the OTDS group and mapped to its id.
	 * @throws com.eldanex.common.exception.BaseTeamsException when OTDS is not configured
	 * @throws com.weldero.otds.OtdsException when OTDS refuses or cannot be reached
	 */
	public static List<UserGroup> retrieveUserGroupsFromOtdsWithFilter(String filter, int count)
			throws BaseTeamsException, OtdsException {
		String path = "otdsws/rest/groups?page_size=" + count;
		if (filter != null) {
			try {
				path += "&where_filter=" + URLEncoder.encode(filter, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				throw new IllegalStateException(e);
			}
		}
		List<UserGroup> groups = new ArrayList<UserGroup>();
		for (JSONObject group : OtdsServices.objects(OtdsServices.adminRequest("GET", path, null), "_groups")) {
			UserGroup userGroup = new UserGroup();
			userGroup.setName((String) group.get("name"));
			userGroup.setOtdsGroupMapping((String) group.get("id"));
			groups.add(userGroup);
		}
		return groups;
	}
}
