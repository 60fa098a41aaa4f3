package com.eldanex.common.prefs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.eldanex.common.SystemProperty;
import com.eldanex.common.cache.CacheManager;
import com.eldanex.common.ejb.util.EjbJndiUtil;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.server.storage.StorageContext;
import com.eldanex.server.system.entity.SystemStorageManager;
import com.eldanex.server.system.task.RetrieveSystemSettingsByPrefDataIdTask;
import com.eldanex.system.interfaces.SystemService;

/**
 * Reads settings (component / key / name). Inside the server a setting comes from the system
 * settings table (through {@link RetrieveSystemSettingsByPrefDataIdTask}); where the table has no
 * value, and in client JVMs, it comes from the settings file: {@code COMPONENT.KEY.NAME=value}
 * lines in $TEAMS_HOME/config/teams-preferences.properties, else in teams-preferences.properties
 * on the classpath. Settings read are cached (cache category PREFERENCES).
 */
public class TPrefJApi
{
	private static final Log log = LogFactory.getLog(TPrefJApi.class);

	/** Cache category of settings (the one that AddOrUpdateSystemSettingTask clears when a setting changes). */
	public static final String CACHE_CATEGORY = "PREFERENCES";

	/** Name of the settings file. */
	public static final String PREFERENCES_FILE = "teams-preferences.properties";

	private static Properties fileSettings;

	public TPrefJApi()
	{
	}

	/**
	 * @return the setting's value
	 * @throws PreferenceException when the setting has no value or cannot be read
	 */
	public String TPrefGetString(String component, String key, String name) throws PreferenceException
	{
		PrefData data = getPrefData(component, key, name);
		if (data == null || data.getValue() == null)
		{
			throw new PreferenceException("No value for setting " + component + "/" + key + "/" + name);
		}
		return data.getValue();
	}

	/**
	 * @return the setting's value as an int
	 * @throws PreferenceException when the setting has no value or it is not a number
	 */
	public int TPrefGetInt(String component, String key, String name) throws PreferenceException
	{
		String value = TPrefGetString(component, key, name);
		try
		{
			return Integer.parseInt(value.trim());
		}
		catch (NumberFormatException e)
		{
			throw new PreferenceException("Setting " + component + "/" + key + "/" + name + " is not a number: " + value, e);
		}
	}

	/**
	 * @return the setting (with a null value when it has none); null only when it cannot be read
	 */
	public PrefData getPrefData(String component, String key, String name)
	{
		PrefData data = searchCache(component, key, name);
		if (data != null)
		{
			return data;
		}
		PrefDataId id = new PrefDataId(component, key, name);
		if (EjbJndiUtil.isInsideServer())
		{
			try
			{
				data = new RetrieveSystemSettingsByPrefDataIdTask(id).executeTask(null, null).getResultObject();
			}
			catch (BaseTeamsException e)
			{
				log.warn("Unable to read setting " + id + " from the system settings: " + e);
			}
		}
		if (data == null || data.getValue() == null)
		{
			String value = getFileSettings().getProperty(component + "." + key + "." + name);
			if (value != null || data == null)
			{
				data = new PrefData(id);
				data.setValue(value);
				data.setCacheable(true);
			}
		}
		if (data.isCacheable())
		{
			addToCache(data);
		}
		return data;
	}

	/**
	 * The public system settings (those readable without a session), keyed by id: read from the
	 * database inside the server, else from the server's SystemBean.
	 */
	public Map<PrefDataId, PrefData> retrievePublicSystemConfiguration() throws BaseTeamsException
	{
		if (!EjbJndiUtil.isInsideServer())
		{
			return EjbJndiUtil.lookupRemote("SystemBean", SystemService.class).retrievePublicSystemConfiguration();
		}
		StorageContext context = new StorageContext();
		try
		{
			return SystemStorageManager.getInstance().retrievePublicSystemConfiguration(context);
		}
		finally
		{
			context.close();
		}
	}

	/**
	 * @return the cached setting, or null when it is not cached
	 */
	public PrefData searchCache(String component, String key, String name)
	{
		return (PrefData) CacheManager.getInstance().getCachedObject(CACHE_CATEGORY, new PrefDataId(component, key, name));
	}

	public void addToCache(PrefData data)
	{
		CacheManager.getInstance().setCachedObject(CACHE_CATEGORY, data.getPrefDataId(), data);
	}

	/**
	 * Drops the setting from the cache, so that the next read gets its current value.
	 */
	public void deleteCache(String component, String key, String name)
	{
		CacheManager.getInstance().removeCachedObject(CACHE_CATEGORY, new PrefDataId(component, key, name));
	}

	private static synchronized Properties getFileSettings()
	{
		if (fileSettings == null)
		{
			Properties props = new Properties();
			ClassLoader cl = TPrefJApi.class.getClassLoader();
			load(props, cl == null ? null : cl.getResourceAsStream(PREFERENCES_FILE), "classpath:" + PREFERENCES_FILE);
			String home = SystemProperty.getTeamsHome();
			if (home != null)
			{
				File f = new File(new File(home, "config"), PREFERENCES_FILE);
				if (f.isFile())
				{
					try
					{
						load(props, new FileInputStream(f), f.getPath());
					}
					catch (IOException e)
					{
						log.warn("Unable to read " + f + ": " + e);
					}
				}
			}
			fileSettings = props;
		}
		return fileSettings;
	}

	private static void load(Properties props, InputStream in, String where)
	{
		if (in == null)
		{
			return;
		}
		try
		{
			props.load(in);
		}
		catch (IOException e)
		{
			log.warn("Unable to read " + where + ": " + e);
		}
		finally
		{
			try
			{
				in.close();
			}
			catch (IOException e)
			{
				// nothing to do
			}
		}
	}
}
