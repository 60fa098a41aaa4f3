/*
 * Static helpers that read one system setting, identified by component, key and name, as a String
 * or an int, with a fallback default. Every read goes through getPrefData. That method runs
 * RetrieveSystemSettingsByPrefDataIdTask.executeTask directly, with a null request and a null
 * session. A BaseTeamsException from the task is logged as a warning and treated the same as a
 * missing setting.
 */
package com.eldanex.server.system.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.prefs.PrefData;
import com.eldanex.common.prefs.PrefDataId;
import com.eldanex.server.common.task.TaskResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SystemSettingTaskHelper {

	private static final Log log = LogFactory.getLog(SystemSettingTaskHelper.class);

	private SystemSettingTaskHelper() {
	}
	
	public static String getSystemSetting(String component, String key, String name,
			String defaultValue){
		return getStringSystemSetting(component,key,name, defaultValue);
	}
	 
	public static String getSystemSetting(String component, String key, String name){
		// With no default given, a missing or non-STRING setting yields null.
		return getStringSystemSetting(component,key,name, null);
	}

	public static String getStringSystemSetting(String component, String key,
			String name, String defaultValue) {
		log.debug(">>>getStringSystemSetting");
		PrefData prefData = getPrefData(component,key,name);
		
		String retval = null;
		// A value is returned only when the stored type is STRING; for example, an INTEGER setting
		// holding "30" read here yields defaultValue instead.
		if (prefData != null && prefData.getDataType() == PrefData.PrefDataType.STRING){
			retval = prefData.getValue();
		}
		
		//if no string value was found, fall back to the default value.
		if (retval == null){
			log.debug("No preference value found - returning default value.");
			retval = defaultValue;
		}
		log.debug("<<<getStringSystemSetting");
		return retval; 
	}
	
	
	public static int getIntSystemSetting(String component, String key,
			String name, int defaultValue){
		log.debug(">>>getIntSystemSetting");
		PrefData prefData = getPrefData(component,key,name);
		
		int retval = defaultValue; 
		// Only INTEGER settings are parsed; any other type, or a missing entry, keeps
		// defaultValue. A stored value such as "abc" makes Integer.valueOf throw
		// NumberFormatException to the caller.
		if (prefData != null && prefData.getDataType() == PrefData.PrefDataType.INTEGER){
			if (prefData.getValue() == null) {
				log.debug("No preference value found - returning default value.");
				retval = defaultValue;
			} else {
			retval = Integer.valueOf(prefData.getValue()).intValue();
			}
		}
		
		log.debug("<<<getIntSystemSetting");
		return retval;
	}
	
	public static int getIntSystemSetting(String component, String key, String name){
		// The default of 0 means a missing setting cannot be told apart from a stored 0.
		return getIntSystemSetting(component, key, name, 0);
	}
	
	
	private static PrefData getPrefData(String component, String key, String name){
		log.debug(">>>getPrefData");
		PrefData prefData = null;
		RetrieveSystemSettingsByPrefDataIdTask task = new RetrieveSystemSettingsByPrefDataIdTask(
				new PrefDataId(component, key, name));
		// The empty result created here is still read after the exception is caught, so a failed
		// lookup ends in getResultObject rather than a null dereference.
		TaskResult<PrefData> result = new TaskResult<PrefData>();
		try {
			result = task.executeTask(null, null);
		} catch (BaseTeamsException e) {
			String msg = new StringBuilder().append("Unable to retrieve preference for component=")
					.append(component).append(",key=").append(key)
					.append(",name=").append(name).append(':').append(e)
					.toString();
			log.warn(msg);
		}
		prefData = result.getResultObject();
		log.debug("<<<getPrefData");
		return prefData;
		 
	}

}
