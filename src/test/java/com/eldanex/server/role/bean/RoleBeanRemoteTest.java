/*
 * A single test against the role service. It makes three custom features with a nanosecond suffix
 * so that each run creates new ones. It then tries to create a role first without a feature list
 * and then with two of the features, and reads back which features the role has enabled.
 */
package com.eldanex.server.role.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.role.Feature;
import com.eldanex.role.Role;
import com.eldanex.role.RoleFeatureEnablement;
import com.eldanex.role.RoleIdentifier;
import com.eldanex.role.interfaces.RoleService;
import com.eldanex.security.SecuritySession;
import com.eldanex.test.DeployedServer;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

/**
 * RoleBean on the deployed server, with the internal session: two custom features are made, a new role
 * is given both (its id 10000 or above), the role's feature permissions list them and a third feature
 * is not enabled for it; a role without a feature list is refused.
 */
public class RoleBeanRemoteTest
{
	/**
	 * The id and the action are the same string, for example "TEST.FET.123.A".
	 */
	private static Feature feature(String id)
	{
		Feature feature = new Feature();
		feature.setId(new TeamsIdentifier(id));
		feature.setAction(id);
		feature.setCustomFET("Y");
		return feature;
	}

	@Test
	public void newRoleHasTheFeaturesItWasGiven() throws BaseTeamsException
	{
		SecuritySession session = DeployedServer.session();
		RoleService bean = DeployedServer.bean("RoleBean", RoleService.class);
		String id = "TEST.FET." + System.nanoTime();
		Feature first = bean.createOrUpdateFeature(feature(id + ".A"), session);
		Feature second = bean.createOrUpdateFeature(feature(id + ".B"), session);
		Feature other = bean.createOrUpdateFeature(feature(id + ".C"), session);
		Role role = new Role();
		role.setName("role " + id);
		role.setDescription("two features");
		try
		{
			// A null feature list is refused, and the exception's data names the missing parameter
			// as "features". The same Role object is then reused for the successful create.
			bean.createOrUpdateRole(role, null, session);
			fail("a role without a feature list was made");
		}
		catch (BaseTeamsException e)
		{
			assertEquals("features", e.getData().get("ParameterName"));
		}
		Role created = bean.createOrUpdateRole(role, Arrays.asList(first, second), session);
		assertTrue(created.getId() >= 10000);

		RoleIdentifier roleId = new RoleIdentifier(created.getId());
		Set<String> enabled = new TreeSet<String>();
		// Only enabled permissions are collected, into a sorted set, so the comparison ignores
		// order. The expected set is the two given feature ids, for example {TEST.FET.123.A,
		// TEST.FET.123.B}.
		for (RoleFeatureEnablement permission : bean.retrieveFeaturePermissionsForRole(roleId, session))
		{
			if (permission.isEnabled())
			{
				enabled.add(permission.getFeatureId().asString());
			}
		}
		assertEquals(new TreeSet<String>(Arrays.asList(id + ".A", id + ".B")), enabled);
		assertTrue(bean.areFeaturesEnabledForRole(roleId, Arrays.asList(first, second), session));
		// The third feature exists but was never given to the role, so a list holding only it is
		// reported as not enabled.
		assertFalse(bean.areFeaturesEnabledForRole(roleId, Collections.singletonList(other), session));
	}
}
