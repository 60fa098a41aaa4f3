/*
 * Builds and caches a map from content named-area names to directory paths read from preferences.
 * executeTask first looks in the CONTENT_INFO cache region under a class-specific key. Only on a
 * miss does it read the comma-separated name list, resolve each name's directory preference,
 * expand configuration variables in it and store the finished map back in the cache. Later calls
 * are served from that entry while it remains cached, so preference changes made meanwhile are not
 * seen through this task.
 */
package com.eldanex.server.content.task;

import com.eldanex.common.cache.CacheManager;
import com.eldanex.common.config.ConfigurationUtil;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.prefs.Preferences;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GetNamedContentAreasMapTask extends TeamsTask<Map<String, String>>
{
	private static final Log    log                      = LogFactory.getLog(GetNamedContentAreasMapTask.class);

	/**
	 * Prefixing the class name keeps this key apart from other entries in the shared CONTENT_INFO
	 * region; the char '-' is appended as text, giving the class name, a hyphen, then
	 * NAMED_AREAS_CACHE_KEY.
	 */
	private static final String NAMED_AREAS_CACHE_KEY =  GetNamedContentAreasMapTask.class.getName() + '-' + 
        "NAMED_AREAS_CACHE_KEY";

	/* (non-Javadoc)
	 * @see com.eldanex.server.common.task.TeamsTask#validateRequestAndParameters(com.eldanex.server.common.task.TaskRequest, com.eldanex.security.SecuritySession)
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		// no validation required

	}

	/* (non-Javadoc)
	 * @see com.eldanex.server.common.task.TeamsTask#executeTask(com.eldanex.server.common.task.TaskRequest, com.eldanex.security.SecuritySession)
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected TaskResult<Map<String, String>> executeTask(TaskRequest request, SecuritySession session)
											  throws BaseTeamsException
	{
		if (log.isTraceEnabled())
		{
			log.trace(">>executeTask()");
		}

		Map<String, String> contentAreaMap = (Map<String, String>) CacheManager.getInstance().getCachedObject(
			"CONTENT_INFO", NAMED_AREAS_CACHE_KEY);

		if (contentAreaMap == null)
		{
			contentAreaMap = new HashMap<String, String>();

			String namedAreaString = Preferences.getPreference("CONTENT", "CONFIG", "NAMED_AREA_NAMES",
																"IMPORT_WORKING_AREA");

			// StringUtils.split drops empty tokens from adjacent commas but keeps spaces, so "A,
			// B" yields "A" and " B", which the trim below turns into "B".
			String[] names = StringUtils.split(namedAreaString, ',');

			for (int i = 0; i < names.length; i++)
			{
				String name = names[i].trim();

				// Each trimmed name is itself the preference key that holds that area's directory.
				String dir = Preferences.getPreference("CONTENT", "CONFIG", name, true);

				// A name with no directory preference is logged and left out, so the cached map
				// holds only the areas that resolved.
				if (dir == null)
				{
					log.warn("No preference found for content named area \"" + name + "\"");
				}
				else
				{
					dir = ConfigurationUtil.expandConfigVariables(dir);
					contentAreaMap.put(name, dir);

					if (log.isInfoEnabled())
					{
						log.info("Mapped directory " + dir + " to content named area \"" + name + "\"");
					}
				}
			}

			CacheManager.getInstance().setCachedObject("CONTENT_INFO", NAMED_AREAS_CACHE_KEY, contentAreaMap);
		}

		TaskResult<Map<String, String>> result = new TaskResult<Map<String, String>>();
		result.setResultObject(contentAreaMap);

		if (log.isTraceEnabled())
		{
			log.trace("<<executeTask()");
		}

		return result;
	}

}
