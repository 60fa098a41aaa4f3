/*
 * Reads build details from a properties file under the directory named by the TEAMS_HOME system
 * property, and returns them as a string map when the task runs. The file is loaded once, in the
 * static initializer, into a shared Properties object. Each executeTask call then copies four keys
 * from it into a fresh map wrapped in a TaskResult. The request and session are not used, and
 * validation does nothing.
 */
package com.eldanex.server.system.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *         Retrieves the build number, version, date and patch level from the
 *         build.properties file under TEAMS_HOME and returns them in a Map.
 * 
 */
public class RetrieveSystemDetailsTask extends TeamsTask<Map<String, String>> {

	private static final Log log = LogFactory
			.getLog(RetrieveSystemDetailsTask.class);

	/**
	 * Shared by all instances of the task. It is filled once by the static block below and only
	 * read after that.
	 */
	private static Properties buildProperties = null;
	// Load the build properties once when the class is loaded
	static {
		try {
			// get throws BaseTeamsException when TEAMS_HOME is unset or empty, and the catch below
			// logs it so the class still loads. For example, TEAMS_HOME=/opt/teams gives
			// /opt/teams/data/cs/global/build.properties.
			String configPath = get("TEAMS_HOME")
					+ "/data/cs/global/build.properties";

			File buildPropertyFile = new File(configPath);
			InputStream inStream = null;

			inStream = new FileInputStream(buildPropertyFile);
			buildProperties = new Properties();
			buildProperties.load(inStream);

		} catch (Exception e) {
			// Any failure is logged rather than rethrown, because a static initializer cannot
			// throw checked exceptions. This covers an unset property, a missing file and a load
			// error.
			log.error(e);
		}
	}

	/**
	 * @see com.eldanex.server.common.task.TeamsTask#validateRequestAndParameters(com.eldanex.server.common.task.TaskRequest,
	 *      com.eldanex.security.SecuritySession)
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {

	}

	@Override
	protected TaskResult<Map<String, String>> executeTask(
			TaskRequest request, SecuritySession session)
			throws BaseTeamsException {

		log.debug(">>RetrieveSystemDetailsTask");

		TaskResult<Map<String, String>> propertiesResult = new TaskResult<Map<String, String>>();

		Map<String, String> propertiesMap = new HashMap();

		// Values are copied into a map built for this call, so each result gets its own map.
		Map<String, String> buildPropertiesMap = retrieveBuildProperties();
		propertiesMap.putAll(buildPropertiesMap);

		propertiesResult.setResultObject(propertiesMap);

		log.debug("<<RetrieveSystemDetailsTask");
		return propertiesResult;
	}

	private static Map<String, String> retrieveBuildProperties()
			throws BaseTeamsException {

		log.debug(">>retrieveBuildProperties");

		Map<String, String> buildPropertiesMap = new HashMap<String, String>();

		// A key that is absent from the file is stored with a null value, which HashMap accepts.
		buildPropertiesMap.put("BUILD_NUMBER",
				buildProperties.getProperty("BUILD_NUMBER"));
		buildPropertiesMap.put("BUILD_VERSION",
				buildProperties.getProperty("BUILD_VERSION"));
		buildPropertiesMap.put("BUILD_DATE_STRING",
				buildProperties.getProperty("BUILD_DATE_STRING"));
		buildPropertiesMap.put("PATCH_VERSION",
				buildProperties.getProperty("PATCH_VERSION"));

		log.debug("<<retrieveBuildProperties");
		return buildPropertiesMap;
	}

	private static String get(String name) throws BaseTeamsException {
		String value = System.getProperty(name);
		// The value comes from a JVM system property, not an environment variable. An empty string
		// is rejected the same way as an unset one.
		if (value == null || value.isEmpty()) {
			throw new BaseTeamsException("message.error.system.settings.retrieval.failed", "Unable to retrieve the system property name=[" + name + "]");
		}
		return value;
	}
}
