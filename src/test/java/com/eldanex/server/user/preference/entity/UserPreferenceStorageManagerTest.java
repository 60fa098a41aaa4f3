/*
 * Tests UserPreferenceStorageManager without a database. Each test hands it a StorageContext whose
 * Hibernate Session is a JDK dynamic proxy, and every named query the manager asks for is answered
 * with a canned row list. Rows are keyed by the query's full name, built from the manager's class
 * name and the query name, so a query under any other name gets null rows. Four tests read through
 * retrieveUserPreferences or retrievePreferenceDateRanges. One checks that setUserPreferences
 * writes into the entity the query returned while the caller's map is unmodifiable.
 */
package com.eldanex.server.user.preference.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Session;
import org.hibernate.query.Query;
import org.junit.Test;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.ErrorCode;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.server.storage.StorageContext;
import com.eldanex.user.UserIdentifier;
import com.eldanex.user.preference.UserPreferenceDateRange;
import com.eldanex.user.preference.UserPreferenceValue;

/**
 * Reading a user's preferences: the user's own value wins, the template value fills a preference the
 * user never set, a preference with neither fails; date ranges come back as stored, none as empty.
 */
public class UserPreferenceStorageManagerTest
{
	/**
	 * Prefix of every named-query key: the manager's fully qualified class name plus a dot, so the
	 * user query is looked up as that name followed by USER_PREFERENCE_QUERY.
	 */
	private static final String Q = UserPreferenceStorageManager.class.getName() + ".";

	/** A storage context whose session answers each named query with the given rows. */
	private static StorageContext contextWith(final Map<String, List<?>> rowsByQuery)
	{
		StorageContext context = new StorageContext();
		// Only getNamedQuery is answered; every other Session method returns null from the proxy.
		context.setHibernateSession((Session) Proxy.newProxyInstance(Session.class.getClassLoader(),
				new Class<?>[] { Session.class }, (proxy, m, args) -> {
					if (m.getName().equals("getNamedQuery"))
					{
						// A query name with no entry in the map gives a Query whose list() returns
						// null.
						return query(rowsByQuery.get(args[0]));
					}
					return null;
				}));
		return context;
	}

	private static Query<?> query(final List<?> rows)
	{
		// list() gives the canned rows. Any other method whose return type the proxy satisfies
		// returns the proxy itself, so chained calls such as repeated setParameter keep working;
		// everything else returns null.
		InvocationHandler h = (proxy, m, args) -> {
			if (m.getName().equals("list"))
			{
				return rows;
			}
			return m.getReturnType().isInstance(proxy) ? proxy : null;
		};
		return (Query<?>) Proxy.newProxyInstance(Query.class.getClassLoader(), new Class<?>[] { Query.class }, h);
	}

	/**
	 * An entity with only its preference id set, which is all the retrieval needs from it here.
	 */
	private static UserPreferenceEntity pref(String id)
	{
		UserPreferenceEntity e = new UserPreferenceEntity();
		e.setPrefId(new TeamsIdentifier(id));
		return e;
	}

	@Test
	public void userValueWinsAndTemplateValueFillsTheRest() throws Exception
	{
		Map<String, List<?>> rows = new HashMap<String, List<?>>();
		// User 7 has preferences A and B; the template holds values for both, while the user's own
		// values cover only A.
		rows.put(Q + "USER_PREFERENCE_QUERY", Arrays.asList(pref("A"), pref("B")));
		rows.put(Q + "USER_PREFERENCE_TEMPLATE_VALUE_QUERY", Arrays.asList(
				new UserPreferenceTemplateValueEntity(new TeamsNumberIdentifier(1L), new TeamsIdentifier("A"), new UserPreferenceValue("tA")),
				new UserPreferenceTemplateValueEntity(new TeamsNumberIdentifier(1L), new TeamsIdentifier("B"), new UserPreferenceValue("tB"))));
		rows.put(Q + "USER_PREFERENCE_VALUE_QUERY", new ArrayList<Object>(Arrays.asList(
				new UserPreferenceValueEntity(new TeamsIdentifier("A"), "7", new UserPreferenceValue("mine")))));

		Map<TeamsIdentifier, UserPreferenceValue> prefs = UserPreferenceStorageManager.getInstance()
				.retrieveUserPreferences(new UserIdentifier("7"), contextWith(rows));

		// There is one entry per preference: A takes the user's mine over the template's tA, and B
		// falls back to tB.
		assertEquals(2, prefs.size());
		assertEquals("mine", prefs.get(new TeamsIdentifier("A")).getValue());
		assertEquals("tB", prefs.get(new TeamsIdentifier("B")).getValue());
	}

	@Test
	public void preferenceWithoutAnyValueFailsTheRetrieval() throws Exception
	{
		Map<String, List<?>> rows = new HashMap<String, List<?>>();
		// Preference A has neither a template value nor a user value, so there is nothing to fall
		// back on.
		rows.put(Q + "USER_PREFERENCE_QUERY", Arrays.asList(pref("A")));
		rows.put(Q + "USER_PREFERENCE_TEMPLATE_VALUE_QUERY", new ArrayList<Object>());
		rows.put(Q + "USER_PREFERENCE_VALUE_QUERY", new ArrayList<Object>());
		try
		{
			UserPreferenceStorageManager.getInstance().retrieveUserPreferences(new UserIdentifier("7"), contextWith(rows));
			fail("a preference with no value must fail");
		}
		catch (BaseTeamsException e)
		{
			assertEquals(ErrorCode.PREFERENCES.NO_USER_PREFERENCE_VALUES_FOUND, e.getErrorCode());
		}
	}

	@Test
	public void savingLeavesTheCallersMapAsGiven() throws Exception
	{
		UserPreferenceValueEntity stored = new UserPreferenceValueEntity(new TeamsIdentifier("A"), "7", new UserPreferenceValue("old"));
		Map<String, List<?>> rows = new HashMap<String, List<?>>();
		// The value-by-ids query returns the entity already stored for A, holding old.
		rows.put(Q + "USER_PREFERENCE_VALUE_BY_IDS_QUERY", new ArrayList<Object>(Arrays.asList(stored)));
		Map<TeamsIdentifier, UserPreferenceValue> prefs = new HashMap<TeamsIdentifier, UserPreferenceValue>();
		prefs.put(new TeamsIdentifier("A"), new UserPreferenceValue("new"));
		prefs.put(new TeamsIdentifier("B"), new UserPreferenceValue("b"));

		// The map is unmodifiable, so the call passes only if the manager reads it without adding
		// or removing entries; B has no stored row.
		UserPreferenceStorageManager.getInstance().setUserPreferences(new UserIdentifier("7"),
				Collections.unmodifiableMap(prefs), contextWith(rows));

		// The manager wrote new into the very instance the query returned.
		assertEquals("new", stored.getUserPreferenceValue().getValue());
	}

	@Test
	public void dateRangesComeBackInQueryOrder() throws Exception
	{
		UserPreferenceDateRangeEntity week = new UserPreferenceDateRangeEntity();
		week.setId("LAST_WEEK");
		week.setRange(7);
		UserPreferenceDateRangeEntity month = new UserPreferenceDateRangeEntity();
		month.setId("LAST_MONTH");
		month.setRange(30);
		Map<String, List<?>> rows = new HashMap<String, List<?>>();
		rows.put(Q + "USER_PREFERENCE_DATE_RANGE_QUERY", Arrays.asList(week, month));

		List<UserPreferenceDateRange> ranges = UserPreferenceStorageManager.getInstance().retrievePreferenceDateRanges(contextWith(rows));

		// Both ranges come back in the order of the query rows: LAST_WEEK first, and the second
		// one carries LAST_MONTH's range of 30.
		assertEquals(2, ranges.size());
		assertEquals("LAST_WEEK", ranges.get(0).getId());
		assertEquals(30, ranges.get(1).getRange());
	}

	@Test
	public void noDateRangesGiveAnEmptyList() throws Exception
	{
		Map<String, List<?>> rows = new HashMap<String, List<?>>();
		// The date-range query's list() returns null, and the manager must turn that into an empty
		// list rather than null or an exception.
		rows.put(Q + "USER_PREFERENCE_DATE_RANGE_QUERY", null);
		assertTrue(UserPreferenceStorageManager.getInstance().retrievePreferenceDateRanges(contextWith(rows)).isEmpty());
	}
}
