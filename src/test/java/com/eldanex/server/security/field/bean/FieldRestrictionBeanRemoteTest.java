/*
 * Runs the deployed field restriction service end to end with one internal session. A helper
 * builds unsaved restrictions, and the test creates two of them under a nanoTime-based name. It
 * then checks that a null update is refused, rewrites the first restriction's description, and
 * reads both back in one call by the ids that create returned.
 */
package com.eldanex.server.security.field.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.field.FieldRestriction;
import com.eldanex.security.field.interfaces.FieldRestrictionService;
import com.eldanex.test.DeployedServer;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

/**
 * FieldRestrictionBean on the deployed server, with the internal session: two restrictions are
 * created, one is given a new description (stored: the update is flushed), both are read back by id;
 * an update without a restriction is refused.
 */
public class FieldRestrictionBeanRemoteTest
{
	/**
	 * Builds a restriction holding only a name and a description; its id stays unset, so a caller
	 * that updates with it must set the id itself.
	 */
	private static FieldRestriction restriction(String name, String description)
	{
		FieldRestriction restriction = new FieldRestriction();
		restriction.setName(name);
		restriction.setDescription(description);
		return restriction;
	}

	@Test
	public void restrictionsAreCreatedUpdatedAndRead() throws BaseTeamsException
	{
		SecuritySession session = DeployedServer.session();
		FieldRestrictionService bean = DeployedServer.bean("FieldRestrictionBean", FieldRestrictionService.class);
		// System.nanoTime gives each run fresh names, so repeated runs on the same database do not
		// meet rows left by earlier runs.
		String name = "fr-" + System.nanoTime();
		TeamsNumberIdentifier first = bean.createFieldRestriction(restriction(name + "-a", "first"), session);
		TeamsNumberIdentifier second = bean.createFieldRestriction(restriction(name + "-b", "second"), session);
		try
		{
			bean.updateFieldRestriction(null, session);
			fail("an update without a restriction was accepted");
		}
		catch (BaseTeamsException e)
		{
			// The refusal is recognised only by its message text, so rewording that server message
			// breaks this assertion.
			assertTrue(e.getMessage(), e.getMessage().contains("Field Restriction cannot be null"));
		}

		FieldRestriction changed = restriction(name + "-a", "changed");
		// The id ties the update to the first restriction; the name is kept as created, so only
		// the description differs.
		changed.setId(first);
		bean.updateFieldRestriction(changed, session);

		// Both ids go in one request; the lookups below find entries in the returned map by
		// identifier, so they depend on TeamsNumberIdentifier equality.
		Map<TeamsNumberIdentifier, FieldRestriction> read = bean.getFieldRestrictionsById(Arrays.asList(first, second), session);
		assertEquals(2, read.size());
		assertEquals("changed", read.get(first).getDescription());
		assertEquals("second", read.get(second).getDescription());
	}
}
