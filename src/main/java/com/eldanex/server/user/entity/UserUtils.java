/*
 * Looks up the logged-in user's timezone preference by running RetrieveUserPreferenceDataTask for
 * one preference id and turning the first stored value into a java.util.TimeZone. Any missing map,
 * list, entry or value, a value without an underscore, or any exception during the lookup leaves
 * the result null, so callers must handle null instead of catching an error.
 */
package com.eldanex.server.user.entity;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.user.preference.task.RetrieveUserPreferenceDataTask;
import com.eldanex.user.preference.UserPreferenceData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UserUtils
{
	/**
	 * The identifier representing the timezone preference name
	 */
	private final static TeamsIdentifier USER_TIMEZONE_PREF = new TeamsIdentifier(
			"ELDANEX.PREFERENCE.DEFAULT_TIMEZONE");

	private static final Log log = LogFactory.getLog(UserUtils.class);

	/**
	 * Retrieve the user's timezone.
	 * 
	 * @param session
	 *            The security session.
	 * @param request
	 *            The TaskRequset
	 * @return The timezone
	 */
	public static TimeZone getUserTimeZone(SecuritySession session, TaskRequest request)
	{
		// Stays null unless every check below passes, and null is what callers receive in all
		// other cases.
		TimeZone uTimeZone = null;

		try
		{
			// Retrieve the preference for the logged-in user
			List<TeamsIdentifier> preferenceIdList = new ArrayList<TeamsIdentifier>();
			// Only the timezone preference is requested, so the result map is expected to hold at
			// most this one key.
			preferenceIdList.add(USER_TIMEZONE_PREF);

			RetrieveUserPreferenceDataTask task = new RetrieveUserPreferenceDataTask(session
					.getUserId(), preferenceIdList);

			// The task result is untyped here, so the cast to the preference map is unchecked; a
			// different result type would fail inside the try and end up as a null timezone.
			@SuppressWarnings("unchecked")
			Map<TeamsIdentifier, List<UserPreferenceData>> prefData = task
					.execute(request, session).getResultObject();

			if (prefData != null && !prefData.isEmpty())
			{
				List<UserPreferenceData> timeZonePrefValue = prefData
						.get(USER_TIMEZONE_PREF);

				if (timeZonePrefValue != null && !timeZonePrefValue.isEmpty())
				{

					// Only the first preference entry and, below, its first value are used; any
					// others are ignored.
					UserPreferenceData uTimeZonePrefData = timeZonePrefValue.get(0);

					if (uTimeZonePrefData != null && uTimeZonePrefData.getValues() != null
							&& !uTimeZonePrefData.getValues().isEmpty())
					{
						String uTimeZonePref = uTimeZonePrefData.getValues().get(0);

						// The zone id is the text before the first underscore, so "ABC_123" passes
						// "ABC" to TimeZone.getTimeZone, which returns GMT for ids it does not
						// recognise; a value with no underscore yields null.
						if (StringUtils.isNotBlank(uTimeZonePref) && uTimeZonePref.indexOf("_") != -1)
						{
							uTimeZone = TimeZone.getTimeZone(uTimeZonePref.substring(0, uTimeZonePref.indexOf("_")));
						}
					}

				}
				else
				{
					// Logged only when the timezone key is absent or empty; an empty map or an
					// unusable value returns null without this message.
					log.debug("No preference found for timezone for user:" + session.getLoginName());
				}
			}
		}
		catch (Exception e)
		{
			// The exception is not rethrown and its stack trace is not logged; the method falls
			// through and returns null.
			log.error("Unable to retrieve timezone preference for user:"
					+ session.getUserId().asString());
		}

		return uTimeZone;
	}

}
