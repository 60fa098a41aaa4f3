package com.eldanex.server.content.task;

import com.eldanex.common.cache.CacheManager;
import com.eldanex.common.config.ConfigurationUtil;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.system.task.SystemSettingTaskHelper;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Gets a map of the configured named content areas. The key of the map is the
 * named area name and the value is the directory name.
 */
public class GetNamedContentAreasMapTask extends TeamsTask<Map<String, String>> {
    /** Use Commons Logging API */
    private static final Log log = LogFactory.getLog(GetNamedContentAreasMapTask.class);

    /**
     * Key is the class name plus "-NAMED_AREAS_CACHE_KEY" under the CONTENT_INFO category, which
     * the content manager tasks clear.
     */
    private static final String NAMED_AREAS_CACHE_KEY = GetNamedContentAreasMapTask.class.getName() + '-'
            + "NAMED_AREAS_CACHE_KEY";

    /**
     * This task has no parameters to validate.
     * 
     * @param taskRequest
     *            The <code>TaskRequest</code> object which contains information
     *            to perform the task.
     * @param securitySession
     *            The security session.
     * @throws BaseTeamsException
     *             If an error occurs while validating the request.
     */
    @Override
    protected void validateRequestAndParameters(TaskRequest taskRequest, SecuritySession securitySession)
            throws BaseTeamsException {
    }

    /**
     * Execute the task to get the named areas map.
     * 
     * @param taskRequest
     *            The <code>TaskRequest</code> object which contains information
     *            to perform the task.
     * @param securitySession
     *            The security session.
     * @throws BaseTeamsException
     *             If an error occurs while executing the task.
     */
    @Override
    protected TaskResult<Map<String, String>> executeTask(TaskRequest taskRequest, SecuritySession securitySession)
            throws BaseTeamsException {
        log.trace(">>executeTask()");

        @SuppressWarnings("unchecked")
        Map<String, String> contentAreaMap = (Map<String, String>) CacheManager.getInstance().getCachedObject(
                "CONTENT_INFO", NAMED_AREAS_CACHE_KEY);

        // On a cache miss the map is rebuilt from settings and stored; the cached map instance
        // itself is returned to callers.
        if (contentAreaMap == null) {
            contentAreaMap = new HashMap<String, String>();

            // get the configured named area names
            String namedAreaNames = SystemSettingTaskHelper.getSystemSetting(
                    "CONTENT",
                    "CONFIG",
                    "NAMED_AREA_NAMES",
                    "IMPORT_WORKING_AREA");

            // loop thru the names, get the directory, and add to the map
            String[] namedAreaNameArray = StringUtils.split(namedAreaNames, ',');
            for (int i = 0; i < namedAreaNameArray.length; i++) {
                String namedAreaName = namedAreaNameArray[i].trim();
                String directory = SystemSettingTaskHelper.getSystemSetting(
                        "CONTENT", "CONFIG",
                        namedAreaName);

                // Names without a directory setting are logged and left out of the map rather than
                // failing the task.
                if (directory == null) {
                    log.warn("No preference found for content named area \"" + namedAreaName + "\"");
                } else {
                    // expand config variables
                    directory = ConfigurationUtil.expandConfigVariables(directory);

                    // add to the hash
                    contentAreaMap.put(namedAreaName, directory);

                    if (log.isInfoEnabled()) {
                        log.info("Mapped directory " + directory + " to content named area \"" + namedAreaName + "\"");
                    }
                }

            }

            // The map is cached even if empty, so missing settings are not looked up again until
            // the category is cleared.
            CacheManager.getInstance().setCachedObject("CONTENT_INFO", NAMED_AREAS_CACHE_KEY,
                    contentAreaMap);
        }

        TaskResult<Map<String, String>> taskResult = new TaskResult<Map<String, String>>();
        taskResult.setResultObject(contentAreaMap);

        log.trace("<<executeTask()");
        return taskResult;
    }

}
