package com.eldanex.server.branding.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.eldanex.branding.Branding;
import com.eldanex.branding.NoBrandingExistsException;
import com.eldanex.branding.interfaces.BrandingService;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.test.DeployedServer;

import org.junit.Test;

/**
 * BrandingBean on the deployed server, with the internal session: of two brandings added, one is made
 * the default, which a user is then given and which cannot be deleted; the other is deleted and no
 * longer found by its id.
 */
public class BrandingBeanRemoteTest
{
	private static Branding branding(String name)
	{
		Branding branding = new Branding();
		branding.setName(name);
		branding.setLocation(name);
		return branding;
	}

	@Test
	public void defaultBrandingIsGivenAndKept() throws BaseTeamsException
	{
		SecuritySession session = DeployedServer.session();
		BrandingService bean = DeployedServer.bean("BrandingBean", BrandingService.class);
		String name = "brand" + System.nanoTime();
		TeamsIdentifier first = bean.addBranding(branding(name + "a"), null, session);
		TeamsIdentifier second = bean.addBranding(branding(name + "b"), null, session);
		Branding chosen = bean.retrieveBrandingById(second);
		bean.setDefaultBranding(chosen, session);

		Branding given = bean.retrieveBranding(session.getUserId(), session);
		assertEquals(second.asString(), given.getId().asString());
		assertEquals(name + "b", given.getName());
		try
		{
			bean.deleteBranding(given, session);
			fail("the default branding was deleted");
		}
		catch (BaseTeamsException e)
		{
			assertEquals("message.error.delete.default.branding", e.getMessageId());
		}

		bean.deleteBranding(bean.retrieveBrandingById(first), session);
		try
		{
			bean.retrieveBrandingById(first);
			fail("a deleted branding was found");
		}
		catch (NoBrandingExistsException e)
		{
			// deleted
		}
		assertEquals(name + "b", bean.retrieveBrandingById(second).getLocation());
	}
}
