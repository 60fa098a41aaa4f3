package com.eldanex.common.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * Configuration variables in setting values are expanded from system properties; unknown ones stay.
 */
public class ConfigurationUtilTest
{
	@Test
	public void expandsKnownVariablesAndKeepsUnknownOnes()
	{
		System.setProperty("CONFIG_UTIL_TEST_DIR", "/opt/teams");
		assertEquals("/opt/teams/data/${NO_SUCH_CONFIG_VARIABLE}/x",
				ConfigurationUtil.expandConfigVariables("${CONFIG_UTIL_TEST_DIR}/data/${NO_SUCH_CONFIG_VARIABLE}/x"));
		assertNull(ConfigurationUtil.expandConfigVariables(null));
	}
}
