package com.eldanex.common.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * Settings read outside the server come from teams-preferences.properties; a setting without a
 * value gives the default (or null), and TPrefJApi refuses it.
 */
public class PreferencesTest
{
	@Test
	public void settingWithValueIsRead()
	{
		assertEquals("POSTGRESQL", Preferences.getPreference("COMMON", "SERVER", "DB_TYPE", "ORACLE"));
	}

	@Test
	public void settingWithoutValueGivesTheDefault()
	{
		assertEquals("fallback", Preferences.getPreference("COMMON", "SERVER", "NO_SUCH_SETTING", "fallback"));
		assertNull(Preferences.getPreference("COMMON", "SERVER", "NO_SUCH_SETTING"));
		assertEquals(42, Preferences.getIntPreference("COMMON", "SERVER", "NO_SUCH_SETTING", 42));
	}

	@Test
	public void nonNumericIntSettingGivesTheDefault()
	{
		assertEquals(5, Preferences.getIntPreference("COMMON", "SERVER", "DB_TYPE", 5));
	}

	@Test
	public void tprefRefusesASettingWithoutValue()
	{
		try
		{
			new TPrefJApi().TPrefGetString("COMMON", "SERVER", "NO_SUCH_SETTING");
			fail("expected PreferenceException");
		}
		catch (PreferenceException e)
		{
			// expected
		}
	}
}
