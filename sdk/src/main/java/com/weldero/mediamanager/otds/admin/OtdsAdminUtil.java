package com.weldero.mediamanager.otds.admin;

import java.io.Serializable;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.user.TeamsUser;
import com.weldero.mediamanager.otds.OtdsServices;
import com.weldero.otds.OtdsException;

/**
 * Administers OTDS users and groups over its REST interface, signed in as the OTDS administrator.
 */
public class OtdsAdminUtil implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Deletes the user (name@partition) from OTDS.
	 * @throws BaseTeamsException when OTDS is not configured
	 * @throws OtdsException when OTDS refuses or cannot be reached
	 */
	public void deleteUser(String userId) throws BaseTeamsException, OtdsException {
		OtdsServices.adminRequest("DELETE", OtdsServices.userPath(userId), null);
	}

	/**
	 * Sets a new password for the user (name@partition).
	 * @return 0 when OTDS took the password
	 * @throws BaseTeamsException when OTDS is not configured
	 * @throws OtdsException when OTDS refuses or cannot be reached
	 */
	public int resetUserPassword(String userId, String newPassword) throws BaseTeamsException, OtdsException {
		JSONObject body = new JSONObject();
		body.put("newPassword", newPassword);
		OtdsServices.adminRequest("PUT", OtdsServices.userPath(userId) + "/password", body);
		return 0;
	}

	/**
	 * Has OTDS consolidate the group with its directory.
	 * @throws BaseTeamsException when OTDS is not configured
	 * @throws OtdsException when OTDS refuses or cannot be reached
	 */
	public static void consolidateOtdsUserGroup(String otdsGroupId) throws BaseTeamsException, OtdsException {
		JSONObject body = new JSONObject();
		body.put("objectToConsolidate", otdsGroupId);
		OtdsServices.adminRequest("POST", OtdsServices.CONSOLIDATION_URL_PATH, body);
	}

	/**
	 * Creates the user in its OTDS partition (the user's domain) with its name, first and last
	 * name, e-mail address and description. The user groups and the candidate administrator flags
	 * are the server's own and are not sent to OTDS.
	 * @throws BaseTeamsException when OTDS is not configured
	 * @throws OtdsException when OTDS refuses or cannot be reached
	 */
	public void createUser(TeamsUser user, List userGroups, boolean isUserGroupAdmin, boolean isSecurityPolicyAdmin)
			throws BaseTeamsException, OtdsException {
		JSONObject body = userBody(user);
		body.put("userPartitionID", user.getDomainName());
		body.put("name", user.getLoginName());
		OtdsServices.adminRequest("POST", "otdsws/rest/users", body);
	}

	/**
	 * Updates the user's attributes in OTDS, as createUser writes them.
	 * @throws BaseTeamsException when OTDS is not configured
	 * @throws OtdsException when OTDS refuses or cannot be reached
	 */
	public void updateUser(TeamsUser user, List userGroups, boolean isUserGroupAdmin, boolean isSecurityPolicyAdmin)
			throws BaseTeamsException, OtdsException {
		OtdsServices.adminRequest("PUT", OtdsServices.userPath(user.getLoginName() + "@" + user.getDomainName()),
				userBody(user));
	}

	/** The user's attributes as OTDS names them. */
	private static JSONObject userBody(TeamsUser user) {
		JSONArray values = new JSONArray();
		addValue(values, "givenName", user.getFirstName());
		addValue(values, "sn", user.getLastName());
		addValue(values, "displayName", user.getName());
		addValue(values, "mail", user.getEmailAddress());
		addValue(values, "description", user.getDescription());
		JSONObject body = new JSONObject();
		body.put("values", values);
		return body;
	}

	private static void addValue(JSONArray values, String name, String value) {
		if (value != null) {
			JSONArray list = new JSONArray();
			list.add(value);
			JSONObject attribute = new JSONObject();
			attribute.put("name", name);
			attribute.put("values", list);
			values.add(attribute);
		}
	}
}
