/*
 * Builds a settings tree on the deployed SystemBean, in the order each level needs the id of the
 * one above: a group, then a component under the group id, then two string settings under the
 * component id. The search is given the lowercased shared prefix. Its rows are checked for name,
 * value, and the group and component they belong to.
 */
package com.eldanex.server.system.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.prefs.PrefDataType;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.system.SystemConfigurationData;
import com.eldanex.system.SystemSettingComponent;
import com.eldanex.system.SystemSettingConfigurationGroup;
import com.eldanex.system.SystemSettingsSearchResponse;
import com.eldanex.system.interfaces.SystemService;
import com.eldanex.test.DeployedServer;

import java.util.List;

import org.junit.Test;

/**
 * SystemBean's settings on the deployed server, with the internal session: a group, a component and
 * two settings are added, and the settings search finds both with their group and component (one
 * row per setting: SEARCH_SYSTEM_SETTINGS_BY_CRITERIA_POSTGRES); a search without a string is refused.
 */
public class SystemBeanRemoteTest
{
	/**
	 * Adds one enabled string setting to the given component. Nothing is returned, so the test
	 * finds settings only through the search.
	 */
	private static void setting(SystemService bean, TeamsNumberIdentifier component, String name, String value, SecuritySession session)
		throws BaseTeamsException
	{
		SystemConfigurationData data = new SystemConfigurationData();
		data.setComponentId(component);
		data.setName(name);
		data.setValue(value);
		data.setDataType(PrefDataType.STRING);
		data.setEnabled(true);
		bean.addOrUpdateSystemSetting(data, session);
	}

	@Test
	public void addedSettingsAreFoundBySearch() throws BaseTeamsException
	{
		SecuritySession session = DeployedServer.session();
		SystemService bean = DeployedServer.bean("SystemBean", SystemService.class);
		// Example: a nanoTime of 42 yields SYS_42, with group SYS_42_GROUP, component SYS_42_COMP,
		// and settings SYS_42_A and SYS_42_B.
		String name = "SYS_" + System.nanoTime();
		SystemSettingConfigurationGroup group = new SystemSettingConfigurationGroup();
		group.setName(name + "_GROUP");
		group.setEnabled(true);
		TeamsNumberIdentifier groupId = bean.addSystemSettingConfigurationGroup(group, session);
		SystemSettingComponent component = new SystemSettingComponent();
		component.setGroupId(groupId);
		component.setComponent(name + "_COMP");
		component.setKey("KEY");
		component.setEnabled(true);
		TeamsNumberIdentifier componentId = bean.addSystemSettingComponent(component, session);
		setting(bean, componentId, name + "_A", "one", session);
		setting(bean, componentId, name + "_B", "two", session);
		try
		{
			bean.searchSystemSettings(null, session);
			fail("a search without a string was run");
		}
		catch (BaseTeamsException e)
		{
			assertTrue(e.getMessage(), e.getMessage().contains("searchString cannot be null"));
		}

		// The lowercased prefix, such as sys_42_, must still match SYS_42_A and SYS_42_B, so the
		// search cannot depend on case. The run-unique prefix keeps other settings out of the
		// result.
		List<SystemSettingsSearchResponse> found = bean.searchSystemSettings(name.toLowerCase() + "_", session).getSystemSettingsSearchResponses();
		assertEquals(2, found.size());
		// The checks need the _A setting at index 0 and the _B setting at index 1.
		assertEquals(name + "_A", found.get(0).getName());
		assertEquals("two", found.get(1).getValue());
		assertEquals(name + "_GROUP", found.get(1).getGroupName());
		// The response holds the component id as a string, so the identifier is compared through
		// asString.
		assertEquals(componentId.asString(), found.get(0).getComponentId());
		assertEquals(name + "_COMP", found.get(0).getComponentName());
	}
}
