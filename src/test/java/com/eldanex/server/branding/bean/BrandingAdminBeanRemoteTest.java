/*
 * Exercises BrandingAdminBean on the deployed server through the internal session. The first test
 * adds two basic brandings, one with an extended property, reads all brandings back and expects a
 * branding with an empty name to be refused. The second test writes a small group tree straight
 * into the database with fixed negative ids: a top group, its child, and two sibling grandchildren
 * that hold the session's user. It then checks that only the nearer ancestor's branding reaches
 * the user, and deletes every row it wrote in a finally block.
 */
package com.eldanex.server.branding.bean;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.eldanex.branding.BasicBrandConfiguration;
import com.eldanex.branding.Branding;
import com.eldanex.branding.interfaces.BrandingAdminService;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.test.Database;
import com.eldanex.test.DeployedServer;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * BrandingAdminBean on the deployed server, with the internal session: two basic brandings (one with
 * an extended property) are added and all brandings are read back to the client, the extended
 * property with them; a branding without a name is refused.
 */
public class BrandingAdminBeanRemoteTest
{
	/**
	 * Builds a BASIC branding whose location equals its name, with a fixed primary colour and the
	 * given extended map. Null is passed for brandings with no extended property.
	 */
	private static Branding branding(String name, Map<String, byte[]> extended)
	{
		Branding branding = new Branding();
		branding.setName(name);
		branding.setLocation(name);
		branding.setConfigurationType(Branding.ConfigurationType.BASIC);
		BasicBrandConfiguration basic = new BasicBrandConfiguration();
		basic.setPrimaryColor("#102030");
		basic.setExtendedBrandConfigurations(extended);
		branding.setBasicBrandConfiguration(basic);
		return branding;
	}

	/**
	 * Matches by the string form of the id against the id that addBranding returned. fail throws,
	 * so the trailing return null is never reached.
	 */
	private static Branding find(List<Branding> brandings, TeamsIdentifier id)
	{
		for (Branding branding : brandings)
		{
			if (branding.getId().asString().equals(id.asString()))
			{
				return branding;
			}
		}
		fail("branding " + id + " not read back");
		return null;
	}

	@Test
	public void brandingsAreAddedAndReadBack() throws BaseTeamsException
	{
		SecuritySession session = DeployedServer.session();
		BrandingAdminService bean = DeployedServer.bean("BrandingAdminBean", BrandingAdminService.class);
		// The nanoTime suffix keeps the names distinct from those of earlier runs.
		String name = "br" + System.nanoTime();
		Map<String, byte[]> extended = new HashMap<String, byte[]>(Collections.singletonMap("footer", new byte[] { 1, 2, 3 }));
		TeamsIdentifier first = bean.addBranding(branding(name + "a", extended), session);
		TeamsIdentifier second = bean.addBranding(branding(name + "b", null), session);
		try
		{
			// An empty name is expected to be refused with message id ComponentMsg65546.
			bean.addBranding(branding("", null), session);
			fail("a branding without a name was added");
		}
		catch (BaseTeamsException e)
		{
			assertEquals("ComponentMsg65546", e.getMessageId());
		}

		List<Branding> all = bean.retrieveAllBrandings(session);
		Branding a = find(all, first);
		assertEquals(name + "a", a.getName());
		// Byte arrays are compared by content, which shows the extended property came back intact.
		assertArrayEquals(new byte[] { 1, 2, 3 }, a.getBasicBrandConfiguration().getExtendedBrandConfigurations().get("footer"));
		assertEquals("#102030", find(all, second).getBasicBrandConfiguration().getPrimaryColor());
	}

	@Test
	public void aUserOfTwoSiblingGroupsGetsTheBrandingOfTheirParentAndNotOfFartherAncestors() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		BrandingAdminService bean = DeployedServer.bean("BrandingAdminBean", BrandingAdminService.class);
		String name = "brg" + System.nanoTime();
		TeamsIdentifier top = bean.addBranding(branding(name + "top", null), session);
		TeamsIdentifier parent = bean.addBranding(branding(name + "parent", null), session);
		// The same four ids as the inserts below; the cleanup deletes in finally use this list.
		String groups = "(-7411, -7412, -7413, -7414)";
		try (Connection db = Database.connect())
		{
			try
			{
				// Four public groups are named with the suffixes t, p, a and b after the unique
				// name, for top, parent and the two siblings.
				Database.prepare(db, "insert into USER_GROUPS (ID, NAME, OWNERSHIP_TYPE) values (-7411, ?, 'PUBLIC'), (-7412, ?, 'PUBLIC'),"
						+ " (-7413, ?, 'PUBLIC'), (-7414, ?, 'PUBLIC')", name + "t", name + "p", name + "a", name + "b").executeUpdate();
				// Builds the hierarchy -7411 → -7412 → {-7413, -7414}, so the two siblings share
				// parent -7412 and -7411 is two levels up.
				Database.prepare(db, "insert into USER_GROUP_HIERARCHIES (PARENT_GROUP_ID, CHILD_GROUP_ID) values (-7411, -7412), (-7412, -7413),"
						+ " (-7412, -7414)").executeUpdate();
				// The session's user is a member of the two siblings only, not of the parent or
				// the top group.
				Database.prepare(db, "insert into USER_GROUP_USERS (USER_GROUP_ID, USER_ID) values (-7413, ?), (-7414, ?)",
						session.getUserId().asString(), session.getUserId().asString()).executeUpdate();
				// Only the top group and the parent carry brandings; the user's own groups have
				// none.
				bean.addUserGroupBranding(new TeamsNumberIdentifier(-7411L), top, session);
				bean.addUserGroupBranding(new TeamsNumberIdentifier(-7412L), parent, session);

				List<String> ids = new ArrayList<String>();
				for (Branding branding : bean.retrieveBrandingsForCurrentUser(session))
				{
					ids.add(branding.getId().asString());
				}
				// The user receives the parent's branding but not the top group's.
				assertTrue(ids.contains(parent.asString()));
				assertFalse(ids.contains(top.asString()));
			}
			finally
			{
				// Rows are deleted in order: branding links, memberships, hierarchy edges, then
				// the groups they reference. Deleting hierarchies by CHILD_GROUP_ID removes all
				// three edges because every child id is in the list. Running in finally clears the
				// rows even when an assertion fails.
				Database.prepare(db, "delete from OTMM_USER_GROUP_BRANDINGS where USER_GROUP_ID in " + groups).executeUpdate();
				Database.prepare(db, "delete from USER_GROUP_USERS where USER_GROUP_ID in " + groups).executeUpdate();
				Database.prepare(db, "delete from USER_GROUP_HIERARCHIES where CHILD_GROUP_ID in " + groups).executeUpdate();
				Database.prepare(db, "delete from USER_GROUPS where ID in " + groups).executeUpdate();
			}
		}
	}
}
