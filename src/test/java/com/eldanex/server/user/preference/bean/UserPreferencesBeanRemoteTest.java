package com.eldanex.server.user.preference.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.test.DeployedServer;
import com.eldanex.user.preference.UserPreferenceTemplate;
import com.eldanex.user.preference.interfaces.UserPreferencesService;

import org.junit.Test;

/**
 * UserPreferencesBean's preference templates on the deployed server, with the internal session: two
 * templates are made from a user's preferences, one is given a new description, the other removed;
 * the default template (id 1) cannot be removed.
 */
public class UserPreferencesBeanRemoteTest
{
	@Test
	public void templatesAreMadeUpdatedAndRemoved() throws BaseTeamsException
	{
		SecuritySession session = DeployedServer.session();
		UserPreferencesService bean = DeployedServer.bean("UserPreferencesBean", UserPreferencesService.class);
		String name = "tpl-" + System.nanoTime();
		assertTrue(bean.copyUserPreferencesToNewTemplate(name + "-a", "first", "TSERVER", session));
		assertTrue(bean.copyUserPreferencesToNewTemplate(name + "-b", "second", "TSERVER", session));
		bean.updateUserPreferenceTemplate(name + "-a", "changed", session);
		try
		{
			bean.removeUserPreferenceTemplate(new TeamsNumberIdentifier(1L), session);
			fail("the default template was removed");
		}
		catch (BaseTeamsException e)
		{
			assertEquals("message.error.defaultuserpreferencetemplate.cannot-remove", e.getMessageId());
		}

		assertEquals("changed", bean.getUserPreferenceTemplateByName(name + "-a", session).getDescription());
		UserPreferenceTemplate second = bean.getUserPreferenceTemplateByName(name + "-b", session);
		assertEquals("second", second.getDescription());
		assertTrue(bean.removeUserPreferenceTemplate(second.getPrefTemplateId(), session));
		assertNull(bean.getUserPreferenceTemplateByName(name + "-b", session));
		assertFalse(bean.getAllUserPreferenceTemplateNames(session).contains(name + "-b"));
	}
}
