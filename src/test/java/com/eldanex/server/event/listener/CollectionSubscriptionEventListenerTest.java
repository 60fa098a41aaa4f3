/*
 * The collection subscription listener's choice of recipients is tested with no database behind
 * it. A dynamic proxy stands in for the JDBC connection and its statements and result sets, and
 * one handler, answer, records each prepared SQL text and each string bound to it. Result sets
 * report no rows, so no subscriber is found and no mail is sent. The process method sets up the
 * context with this connection and a Hibernate session that fails on any use, then runs the
 * listener. Each test then checks which query was prepared and which ids were bound.
 */
package com.eldanex.server.event.listener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.hibernate.Session;
import org.junit.BeforeClass;
import org.junit.Test;

import com.eldanex.common.NameValue;
import com.eldanex.common.prefs.PrefData;
import com.eldanex.common.prefs.TPrefJApi;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.event.Event;
import com.eldanex.event.EventConstants;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.event.EventContext;
import com.eldanex.server.security.util.SecuritySessionValidationUtil;

import evsara.admin.security.TSecCtx;
import evsara.common.common.WorkflowEvents;

/**
 * The collection subscription listener picks the recipients of its notification by event id:
 * subscribers of the collection, subscribers of the asset through a collection, or the users the
 * event names. Run on a recording JDBC connection (no subscriber found, so nothing is mailed); the mail of a permission
 * event on the deployed server: CollectionBeanRemoteTest.
 */
public class CollectionSubscriptionEventListenerTest
{
	/** SQL prepared on the connection, and the values bound to it (by index). */
	private final List<String> sql = new ArrayList<String>();
	/**
	 * Parameter index mapped to bound value; as a TreeMap it prints in index order, for example
	 * {1=201, 2=202}. JUnit makes a new instance for each test, so both fields start empty every
	 * time.
	 */
	private final Map<Integer, String> bound = new TreeMap<Integer, String>();

	@BeforeClass
	public static void noSkippedEvents()
	{
		// The setting is cached with no value, so the listener's read of
		// SKIP_NOTIFICATION_FOR_EVENTS is answered from the cache and not from the database.
		PrefData skip = new PrefData("SERVER", "EVENTS", "SKIP_NOTIFICATION_FOR_EVENTS");
		skip.setCacheable(true);
		new TPrefJApi().addToCache(skip);
	}

	/**
	 * One handler serves the Connection, PreparedStatement and ResultSet proxies alike, and it
	 * tells them apart only by the name of the method called.
	 */
	private Object answer(Object proxy, Method method, Object[] args)
	{
		String name = method.getName();
		if ("prepareStatement".equals(name))
		{
			sql.add((String) args[0]);
			// The statement proxy uses this same handler, so its setString and executeQuery calls
			// are also recorded and answered here.
			return proxy(PreparedStatement.class, this::answer);
		}
		if ("setString".equals(name))
		{
			bound.put((Integer) args[0], (String) args[1]);
		}
		if ("executeQuery".equals(name))
		{
			return proxy(ResultSet.class, this::answer);
		}
		// Every other call gets false for boolean methods and null for the rest, so
		// ResultSet.next() reports no row at once.
		return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
	}

	@SuppressWarnings("unchecked")
	private static <T> T proxy(Class<T> type, InvocationHandler h)
	{
		return (T) Proxy.newProxyInstance(CollectionSubscriptionEventListenerTest.class.getClassLoader(), new Class<?>[] { type }, h);
	}

	private void process(Event event) throws Exception
	{
		// The session is built locally and returned from the context as the listener's internal
		// session.
		final SecuritySession session = new SecuritySession(new TSecCtx(7, "101", "events", 2, "Admin", "Events", "101", "local"));
		// Gives the local session the validation key that server-side session validation checks.
		SecuritySessionValidationUtil.setValidationKey(session);
		EventContext context = new EventContext()
		{
			@Override
			public SecuritySession getInternalSecuritySession()
			{
				return session;
			}
		};
		// The listener's JDBC work goes through the recording connection.
		context.getTaskRequest().getStorageContext().setJDBCConnection(proxy(Connection.class, this::answer));
		// Any use of Hibernate throws an error, so the test fails if the listener goes through
		// Hibernate instead of the JDBC connection.
		context.getTaskRequest().getStorageContext().setHibernateSession(proxy(Session.class, (p, m, a) -> {
			throw new UnsupportedOperationException("no database");
		}));
		CollectionSubscriptionEventListener listener = new CollectionSubscriptionEventListener();
		assertTrue(listener.isListeningToEvent(event, context));
		listener.processEvent(event, context);
		// Every event must lead to exactly one prepared query.
		assertEquals(1, sql.size());
	}

	private static Event event(TeamsIdentifier eventId, String objectId, String objectType, NameValue... data)
	{
		Event event = new Event(EventConstants.EventContextType.WORKFLOW, 8, eventId, data);
		// Sets the event's object id and type; the object name is the same fixed text in every
		// test.
		event.setObjectData(objectId, "the name", objectType);
		return event;
	}

	@Test
	public void assetsAddedToACollectionGoToTheCollectionSubscribers() throws Exception
	{
		// The asset id in the event data is not bound; only the collection id is.
		process(event(WorkflowEvents.ADD_ASSETS_COLLECTION_EVENT_ID, "coll-1", "COLLECTION", new NameValue("Asset Id", "a-9")));

		assertTrue(sql.get(0).contains("tl.link_type = 'USR-CST'"));
		assertTrue(sql.get(0).endsWith("tl.dest_value = ?"));
		// The collection id is bound as the only parameter.
		assertEquals("{1=coll-1}", bound.toString());
	}

	@Test
	public void assetEventGoesToThoseSubscribedToTheAssetThroughACollection() throws Exception
	{
		process(event(WorkflowEvents.SAVE_METADATA_CHANGES_WF, "a-9", "ASSET"));

		assertTrue(sql.get(0).contains("tl.link_type = 'USR-CST'"));
		// The asset id is bound inside the subquery over at_latest_uoi.
		assertTrue(sql.get(0).endsWith("(SELECT latest_uoi_id FROM at_latest_uoi WHERE uoi_id = ?)"));
		assertEquals("{1=a-9}", bound.toString());
	}

	@Test
	public void permissionEventGoesToTheUsersItNames() throws Exception
	{
		process(event(WorkflowEvents.COLLECTION_PERMISSIONS_GRANTED_EVENT_ID, "coll-1", "COLLECTION",
			new NameValue("User Id", "201"), new NameValue("Access Permission", "View"), new NameValue("User Id", "202")));

		// Each of the two "User Id" values fills one placeholder in the order given, while the
		// Access Permission entry is not bound.
		assertTrue(sql.get(0).endsWith("p.teams_user_id IN (?, ?)"));
		assertEquals("{1=201, 2=202}", bound.toString());
	}
}
