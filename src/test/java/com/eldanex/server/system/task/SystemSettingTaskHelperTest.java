package com.eldanex.server.system.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import com.eldanex.common.prefs.PrefData;
import com.eldanex.common.prefs.TPrefJApi;

/**
 * Server settings (read through the settings cache here, as the server keeps them): a setting with
 * a value gives it, one without gives the default, and the stored type decides how it is read.
 */
public class SystemSettingTaskHelperTest
{
	private static void cache(String name, String value, PrefData.PrefDataType type)
	{
		PrefData data = new PrefData("FOUNDATION_TEST", "SERVER", name);
		data.setValue(value);
		data.setDataType(type);
		data.setCacheable(true);
		new TPrefJApi().addToCache(data);
	}

	@Test
	public void settingWithValueIsRead()
	{
		cache("WITH_VALUE", "smtp.example", PrefData.PrefDataType.STRING);

		assertEquals("smtp.example", SystemSettingTaskHelper.getSystemSetting("FOUNDATION_TEST", "SERVER", "WITH_VALUE", "fallback"));
	}

	@Test
	public void settingWithoutValueGivesTheDefault()
	{
		// a missing setting is cached without a value, as SystemStorageManager gives it
		cache("WITHOUT_VALUE", null, PrefData.PrefDataType.STRING);
		cache("INT_WITHOUT_VALUE", null, PrefData.PrefDataType.INTEGER);

		assertEquals("fallback", SystemSettingTaskHelper.getSystemSetting("FOUNDATION_TEST", "SERVER", "WITHOUT_VALUE", "fallback"));
		assertNull(SystemSettingTaskHelper.getSystemSetting("FOUNDATION_TEST", "SERVER", "WITHOUT_VALUE"));
		assertEquals(7, SystemSettingTaskHelper.getIntSystemSetting("FOUNDATION_TEST", "SERVER", "INT_WITHOUT_VALUE", 7));
	}

	@Test
	public void storedTypeDecidesHowTheSettingIsRead()
	{
		cache("INTERVAL", "30", PrefData.PrefDataType.INTEGER);

		assertEquals(30, SystemSettingTaskHelper.getIntSystemSetting("FOUNDATION_TEST", "SERVER", "INTERVAL", 7));
		assertEquals("fallback", SystemSettingTaskHelper.getSystemSetting("FOUNDATION_TEST", "SERVER", "INTERVAL", "fallback"));
	}
}
