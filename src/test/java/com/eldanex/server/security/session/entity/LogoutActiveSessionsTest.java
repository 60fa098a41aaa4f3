/*
 * Runs SecuritySessionStorageManager.logoutAllActiveSessions against a Hibernate Session faked
 * with dynamic proxies, so no database is used. The fake session answers only getNamedQuery; each
 * query it hands out lists the same two sessions of user u1, records the second argument of each
 * two-argument call as a bound value, and logs each executeUpdate with the query's short name and
 * those values. The logged deletes are then compared with the one expected.
 */
package com.eldanex.server.security.session.entity;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.hibernate.query.Query;
import org.hibernate.Session;
import org.junit.Test;

import com.eldanex.security.SecuritySession;
import com.eldanex.server.storage.StorageContext;
import com.eldanex.server.user.entity.ClientSessionEntity;

import evsara.admin.security.TSecCtx;

/**
 * Ending a user's other sessions removes each of that user's sessions but the calling one, one by
 * one, and no session of any other user.
 */
public class LogoutActiveSessionsTest
{
	/**
	 * A client session row with the given id and user, marked as not a web client.
	 */
	private static ClientSessionEntity sessionOf(long id, String userId)
	{
		ClientSessionEntity e = new ClientSessionEntity(id);
		e.setUserId(userId);
		e.setIsWebClient("N");
		return e;
	}

	@Test
	public void onlyTheUsersOtherSessionsAreRemoved() throws Exception
	{
		final List<String> deletes = new ArrayList<String>();
		StorageContext context = new StorageContext();
		context.setHibernateSession((Session) Proxy.newProxyInstance(Session.class.getClassLoader(),
				new Class<?>[] { Session.class }, (session, sm, sargs) -> {
					if (!sm.getName().equals("getNamedQuery"))
					{
						return null;
					}
					// Keeps the text after the last dot, so a fully prefixed query name is
					// recorded by its short name.
					final String name = ((String) sargs[0]).substring(((String) sargs[0]).lastIndexOf('.') + 1);
					final List<Object> params = new ArrayList<Object>();
					return Proxy.newProxyInstance(Query.class.getClassLoader(), new Class<?>[] { Query.class },
							(query, qm, qargs) -> {
								if (qm.getName().equals("list"))
								{
									return Arrays.asList(sessionOf(7, "u1"), sessionOf(8, "u1"));
								}
								if (qm.getName().equals("executeUpdate"))
								{
									deletes.add(name + " " + params);
									return 1;
								}
								// Two-argument calls are treated as parameter binds; only the
								// value is kept, in call order.
								if (qargs != null && qargs.length == 2)
								{
									params.add(qargs[1]);
								}
								// Chained calls that return Query get the same proxy back so the
								// chain goes on; other calls get null.
								return qm.getReturnType().isInstance(query) ? query : null;
							});
				}));

		// The caller's session id 7 and user u1 match the first listed row, so only row 8 is left
		// to delete.
		SecuritySession caller = new SecuritySession(new TSecCtx(7, "u1", "ann", 5, "Editors", "Ann", null, null));
		SecuritySessionStorageManager.getInstance().logoutAllActiveSessions(caller, context);

		// Exactly one delete, bound with 8 and u1; session 7 is skipped.
		assertEquals(Arrays.asList("DELETE_SESSION_QUERY [8, u1]"), deletes);
	}
}
