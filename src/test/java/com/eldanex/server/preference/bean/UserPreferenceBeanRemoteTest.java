package com.eldanex.server.preference.bean;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.preference.UserPreferenceTemplate;
import com.eldanex.preference.interfaces.UserPreferenceService;
import com.eldanex.security.SecuritySession;
import com.eldanex.test.DeployedServer;
import com.eldanex.user.UserIdentifier;
import com.eldanex.user.preference.interfaces.UserPreferencesService;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

/**
 * UserPreferenceBean on the deployed server, with the internal session: two sections of a user's stored
 * preferences are written, one written again replaces it, both read back; a template made from the
 * user's preferences (a row per section) exists by its name and is listed once by each listing of UserPreferencesBean
 * (names, templates, ids with names), one from a user without preferences is refused.
 */
public class UserPreferenceBeanRemoteTest
{
	private static UserPreferenceTemplate template(String name, String userId)
	{
		UserPreferenceTemplate template = new UserPreferenceTemplate();
		template.setName(name);
		template.setUserId(new UserIdentifier(userId));
		return template;
	}

	@Test
	public void sectionsAreStoredAndCopiedIntoATemplate() throws BaseTeamsException
	{
		SecuritySession session = DeployedServer.session();
		UserPreferenceService bean = DeployedServer.bean("UserPreferenceBean", UserPreferenceService.class);
		String section = "sec-" + System.nanoTime();
		bean.updateUserPreference("TSERVER", section + "-a", "<a>1</a>".getBytes(StandardCharsets.UTF_8), session);
		bean.updateUserPreference("TSERVER", section + "-b", "<b>2</b>".getBytes(StandardCharsets.UTF_8), session);
		bean.updateUserPreference("TSERVER", section + "-a", "<a>3</a>".getBytes(StandardCharsets.UTF_8), session);
		assertArrayEquals("<a>3</a>".getBytes(StandardCharsets.UTF_8), bean.retrieveUserPreference("TSERVER", section + "-a", session));
		assertArrayEquals("<b>2</b>".getBytes(StandardCharsets.UTF_8), bean.retrieveUserPreference("TSERVER", section + "-b", session));

		try
		{
			bean.createPreferenceTemplate(template(section + "-none", "nobody-" + section), Boolean.FALSE, session);
			fail("a template was made from a user without preferences");
		}
		catch (BaseTeamsException e)
		{
			assertTrue(e.getMessage(), e.getMessage().contains("no preferences"));
		}
		assertFalse(bean.doesPreferenceTemplateExist(section + "-none", session));
		bean.createPreferenceTemplate(template(section + "-tpl", "TSERVER"), Boolean.FALSE, session);
		assertTrue(bean.doesPreferenceTemplateExist(section + "-tpl", session));
		assertTrue(Arrays.asList(bean.retrievePreferenceTemplateNames(session)).contains(section + "-tpl"));
		UserPreferencesService preferences = DeployedServer.bean("UserPreferencesBean", UserPreferencesService.class);
		assertEquals(1, Collections.frequency(preferences.getAllUserPreferenceTemplateNames(session), section + "-tpl"));
		assertEquals(1, preferences.getAllUserPreferenceTemplates(session).stream().filter(t -> t.getName().equals(section + "-tpl")).count());
		assertEquals(1, Collections.frequency(preferences.getAllUserPreferenceTemplateData(session).values(), section + "-tpl"));
	}
}
