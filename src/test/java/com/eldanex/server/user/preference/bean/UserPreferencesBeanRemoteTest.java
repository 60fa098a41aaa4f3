/*
 * Drives the deployed UserPreferencesBean through its remote interface, using the session and bean
 * lookup from DeployedServer, so each test depends on the server's seeded preferences and
 * templates. Template names and logins carry System.nanoTime, which keeps repeated runs against
 * one database from colliding. Preference values are sent as XML strings wrapped in
 * UserPreferenceValue, built by the value and sortElement helpers and keyed by preference
 * identifier. They are read back through retrieveUserPreferenceDataByIds as a list of
 * UserPreferenceData per identifier. A refusal is checked by the message id of the
 * BaseTeamsException the bean throws.
 */
package com.eldanex.server.user.preference.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.test.DeployedServer;
import com.eldanex.user.TeamsUser;
import com.eldanex.user.interfaces.UserService;
import com.eldanex.user.preference.UserPreferenceData;
import com.eldanex.user.preference.UserPreferenceTemplate;
import com.eldanex.user.preference.UserPreferenceValue;
import com.eldanex.user.preference.interfaces.UserPreferencesService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * UserPreferencesBean's preference templates on the deployed server, with the internal session: two
 * templates are made from a user's preferences, one is given a new description, the other removed;
 * the default template (id 1) cannot be removed. A new user's time zone and "imported by me" date range
 * (preferences of sql/postgresql/95-seed-preferences.sql) are set, checked against
 * $TEAMS_HOME/data/UserPreferences.xsd and the seeded date ranges, and read back; a value that is not
 * well-formed, or that breaks the schema, is refused. Elements that share a SORT_INDEX are all read back.
 */
public class UserPreferencesBeanRemoteTest
{
	@Test
	public void templatesAreMadeUpdatedAndRemoved() throws BaseTeamsException
	{
		SecuritySession session = DeployedServer.session();
		UserPreferencesService bean = DeployedServer.bean("UserPreferencesBean", UserPreferencesService.class);
		// The nanosecond suffix keeps both template names apart from those of earlier runs; the
		// two names differ only in their -a and -b endings.
		String name = "tpl-" + System.nanoTime();
		// Both templates are copied with the same third argument, TSERVER, as it stands; the bean
		// answers true when the template is made.
		assertTrue(bean.copyUserPreferencesToNewTemplate(name + "-a", "first", "TSERVER", session));
		assertTrue(bean.copyUserPreferencesToNewTemplate(name + "-b", "second", "TSERVER", session));
		// Only the description of -a changes; its name stays the key by which it is read back
		// below.
		bean.updateUserPreferenceTemplate(name + "-a", "changed", session);
		try
		{
			// Id 1 is the default template, and the bean must throw rather than return false, so
			// reaching fail means the removal went through.
			bean.removeUserPreferenceTemplate(new TeamsNumberIdentifier(1L), session);
			fail("the default template was removed");
		}
		catch (BaseTeamsException e)
		{
			assertEquals("message.error.defaultuserpreferencetemplate.cannot-remove", e.getMessageId());
		}

		// Reading -a back by name shows the update was stored: its description is no longer first.
		assertEquals("changed", bean.getUserPreferenceTemplateByName(name + "-a", session).getDescription());
		UserPreferenceTemplate second = bean.getUserPreferenceTemplateByName(name + "-b", session);
		assertEquals("second", second.getDescription());
		// Removal goes by the identifier the bean assigned, not by name, so the template is looked
		// up first to get that id.
		assertTrue(bean.removeUserPreferenceTemplate(second.getPrefTemplateId(), session));
		// Once removed, a lookup by name gives null rather than throwing, and the list of all
		// template names no longer has it either.
		assertNull(bean.getUserPreferenceTemplateByName(name + "-b", session));
		assertFalse(bean.getAllUserPreferenceTemplateNames(session).contains(name + "-b"));
	}

	/**
	 * Preference ids serve as keys both in the value map sent to the bean and in the map read
	 * back.
	 */
	private static final TeamsIdentifier TIMEZONE = new TeamsIdentifier("ELDANEX.PREFERENCE.DEFAULT_TIMEZONE");
	private static final TeamsIdentifier DATE_RANGE = new TeamsIdentifier("ELDANEX.PREFERENCE.SEARCH.MY_IMPORTED_DATE_RANGE");

	/**
	 * Builds a preference with one element of the given TYPE holding one value at SORT_INDEX 1.
	 * The value is placed into the attribute as given, so it must not contain quotes or angle
	 * brackets. For example value(TIMEZONE, "TIMEZONE", "X") gives PREFERENCE_ID set to TIMEZONE's
	 * string, one PREFERENCE_ELEMENT with TYPE="TIMEZONE" and one PREFERENCE_VALUE with VALUE="X".
	 */
	private static UserPreferenceValue value(TeamsIdentifier preferenceId, String type, String value)
	{
		return new UserPreferenceValue("<PREFERENCE PREFERENCE_ID=\"" + preferenceId.asString() + "\"><PREFERENCE_ELEMENT TYPE=\""
				+ type + "\"><PREFERENCE_VALUE VALUE=\"" + value + "\" SORT_INDEX=\"1\"/></PREFERENCE_ELEMENT></PREFERENCE>");
	}

	@Test
	public void aUsersPreferenceValuesAreSetAndReadBack() throws BaseTeamsException
	{
		SecuritySession session = DeployedServer.session();
		UserPreferencesService bean = DeployedServer.bean("UserPreferencesBean", UserPreferencesService.class);
		// The remainder modulo 1,000,000,000 keeps the login to at most nine digits after prefs
		// while still changing from run to run.
		String login = "prefs" + (System.nanoTime() % 1000000000L);
		TeamsUser user = new TeamsUser();
		user.setLoginName(login);
		user.setName("Prefs " + login);
		user.setFirstName("Prefs");
		user.setLastName(login);
		// Group 1, domain OTDS and user type 2 are passed as they stand; UserTypeBeanRemoteTest
		// reads user type 2 as STANDARD.
		user.setGroupId(1L);
		user.setDomainName("OTDS");
		user.setUserTypeId(new TeamsNumberIdentifier(2L));
		// The returned user carries the id the server assigned, and every preference call below is
		// made for that id.
		TeamsUser created = DeployedServer.bean("UserBean", UserService.class)
				.createEldanexUser(user, new ArrayList<Object>(), false, false, null, session);

		Map<TeamsIdentifier, UserPreferenceValue> values = new HashMap<TeamsIdentifier, UserPreferenceValue>();
		values.put(TIMEZONE, value(TIMEZONE, "TIMEZONE", "Europe/Paris_(GMT+01:00) Paris"));
		values.put(DATE_RANGE, value(DATE_RANGE, "DATE RANGE", "LAST_7_DAYS"));
		// Both preferences are set in one call, each keyed by its own id.
		bean.setUserPreferences(created.getUserId(), values, session);
		// Each id maps to a list of elements; with one element per preference, both reads take
		// index 0.
		Map<TeamsIdentifier, List<UserPreferenceData>> read = bean.retrieveUserPreferenceDataByIds(created.getUserId(),
				Arrays.asList(TIMEZONE, DATE_RANGE), session);
		assertEquals(Arrays.asList("Europe/Paris_(GMT+01:00) Paris"), read.get(TIMEZONE).get(0).getValues());
		// The element type comes back with its space, exactly as sent.
		assertEquals("DATE RANGE", read.get(DATE_RANGE).get(0).getType());
		assertEquals(Arrays.asList("LAST_7_DAYS"), read.get(DATE_RANGE).get(0).getValues());

		Map<TeamsIdentifier, UserPreferenceValue> broken = new HashMap<TeamsIdentifier, UserPreferenceValue>();
		// The opening tag is never closed, so the XML is not well-formed; the expected message id
		// is the same one the schema test below expects.
		broken.put(TIMEZONE, new UserPreferenceValue("<PREFERENCE PREFERENCE_ID=\"" + TIMEZONE.asString() + "\">"));
		try
		{
			bean.setUserPreferences(created.getUserId(), broken, session);
			fail("a value that is not well-formed was set");
		}
		catch (BaseTeamsException e)
		{
			assertEquals("message.error.userpreference.invalid.value", e.getMessageId());
		}
	}

	private static final TeamsIdentifier SORT_CRITERIA = new TeamsIdentifier("ELDANEX.PREFERENCE.GENERAL.SORT_CRITERIA");

	/**
	 * Creates a fresh user in the same way as the set-and-read test, so the preferences written
	 * belong to a user no earlier run touched.
	 */
	private static TeamsUser createUser(SecuritySession session) throws BaseTeamsException
	{
		String login = "prefs" + (System.nanoTime() % 1000000000L);
		TeamsUser user = new TeamsUser();
		user.setLoginName(login);
		user.setName("Prefs " + login);
		user.setFirstName("Prefs");
		user.setLastName(login);
		user.setGroupId(1L);
		user.setDomainName("OTDS");
		user.setUserTypeId(new TeamsNumberIdentifier(2L));
		return DeployedServer.bean("UserBean", UserService.class).createEldanexUser(user, new ArrayList<Object>(), false, false, null, session);
	}

	/**
	 * Puts SORT_INDEX on the element rather than on the value, unlike value above; three calls
	 * with index 1 give three elements that tie on their index.
	 */
	private static String sortElement(String value, int sortIndex)
	{
		return "<PREFERENCE_ELEMENT TYPE=\"SORT\" SORT_INDEX=\"" + sortIndex + "\"><PREFERENCE_VALUE VALUE=\"" + value + "\"/></PREFERENCE_ELEMENT>";
	}

	@Test
	public void elementsThatShareASortIndexAreAllReadBack() throws BaseTeamsException
	{
		SecuritySession session = DeployedServer.session();
		UserPreferencesService bean = DeployedServer.bean("UserPreferencesBean", UserPreferencesService.class);
		TeamsUser created = createUser(session);
		Map<TeamsIdentifier, UserPreferenceValue> values = new HashMap<TeamsIdentifier, UserPreferenceValue>();
		// NAME, DATE and SIZE are written in that order, all with sort index 1.
		values.put(SORT_CRITERIA, new UserPreferenceValue("<PREFERENCE PREFERENCE_ID=\"" + SORT_CRITERIA.asString() + "\">"
				+ sortElement("NAME", 1) + sortElement("DATE", 1) + sortElement("SIZE", 1) + "</PREFERENCE>"));
		bean.setUserPreferences(created.getUserId(), values, session);

		List<UserPreferenceData> read = bean.retrieveUserPreferenceDataByIds(created.getUserId(), Arrays.asList(SORT_CRITERIA), session)
				.get(SORT_CRITERIA);
		// Only the values of each element are compared, in the order the bean returns the
		// elements.
		List<List<String>> readValues = new ArrayList<List<String>>();
		for (UserPreferenceData data : read)
		{
			readValues.add(data.getValues());
		}
		// The expected list matches the order written, so a tie on SORT_INDEX must neither drop an
		// element nor reorder them.
		assertEquals(Arrays.asList(Arrays.asList("NAME"), Arrays.asList("DATE"), Arrays.asList("SIZE")), readValues);
	}

	@Test
	public void aValueThatBreaksTheSchemaIsRefused() throws BaseTeamsException
	{
		SecuritySession session = DeployedServer.session();
		UserPreferencesService bean = DeployedServer.bean("UserPreferencesBean", UserPreferencesService.class);
		TeamsUser created = createUser(session);
		Map<TeamsIdentifier, UserPreferenceValue> values = new HashMap<TeamsIdentifier, UserPreferenceValue>();
		// well-formed, but the element has no TYPE, which UserPreferences.xsd requires
		values.put(SORT_CRITERIA, new UserPreferenceValue("<PREFERENCE PREFERENCE_ID=\"" + SORT_CRITERIA.asString()
				+ "\"><PREFERENCE_ELEMENT><PREFERENCE_VALUE VALUE=\"NAME\"/></PREFERENCE_ELEMENT></PREFERENCE>"));
		try
		{
			// The same message id as for the unclosed tag, so a caller cannot tell a schema
			// failure from a value that is not well-formed.
			bean.setUserPreferences(created.getUserId(), values, session);
			fail("a value that breaks the schema was set");
		}
		catch (BaseTeamsException e)
		{
			assertEquals("message.error.userpreference.invalid.value", e.getMessageId());
		}
	}
}
