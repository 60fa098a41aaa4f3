/*
 * Tests authenticateUserSession against a fake Hibernate session built from JDK dynamic proxies.
 * createQuery returns a query proxy that records named parameters, and uniqueResult answers a
 * count of 1 or 0 from them, so the manager's own query runs against fixed data without a
 * database. Both sessions share id 7 and differ only in user, so the second assertion passes only
 * if the query binds the user.
 */
package com.eldanex.server.security.session.entity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.hibernate.query.Query;
import org.hibernate.Session;
import org.junit.Test;

import com.eldanex.security.SecuritySession;
import com.eldanex.server.storage.StorageContext;

import evsara.admin.security.TSecCtx;

/**
 * A session is authenticated only by a stored client session of its id that belongs to its user.
 */
public class AuthenticateUserSessionTest
{
	/** A context whose one stored client session has id 7 and belongs to user u1. */
	private static StorageContext contextWithSessionSevenOfUserOne()
	{
		StorageContext context = new StorageContext();
		context.setHibernateSession((Session) Proxy.newProxyInstance(Session.class.getClassLoader(),
				new Class<?>[] { Session.class }, (session, sm, sargs) -> {
					// Every Session method except createQuery returns null, so the code under test
					// gets nothing useful from any other call on the session.
					if (!sm.getName().equals("createQuery"))
					{
						return null;
					}
					final String hql = (String) sargs[0];
					final Map<String, Object> params = new HashMap<String, Object>();
					return Proxy.newProxyInstance(Query.class.getClassLoader(), new Class<?>[] { Query.class },
							(query, qm, qargs) -> {
								if (qm.getName().equals("uniqueResult"))
								{
									// Worked case: sessionId 7 with userId u1 gives 1, and
									// sessionId 7 with userId u2 gives 0, but only when the HQL
									// names :userId; otherwise any user of session 7 counts. The
									// id must be bound as a Long, since an Integer 7 is not equal
									// to it.
									boolean idMatches = Long.valueOf(7L).equals(params.get("sessionId"));
									boolean userMatches = !hql.contains(":userId") || "u1".equals(params.get("userId"));
									return Long.valueOf(idMatches && userMatches ? 1L : 0L);
								}
								// Two-argument calls whose first argument is a String are taken as
								// setParameter(name, value) and recorded; all other calls are
								// ignored.
								if (qargs != null && qargs.length == 2 && qargs[0] instanceof String)
								{
									params.put((String) qargs[0], qargs[1]);
								}
								// Returning the proxy itself wherever the return type accepts a
								// Query keeps chained calls working; any other method gets null.
								return qm.getReturnType().isInstance(query) ? query : null;
							});
				}));
		return context;
	}

	@Test
	public void sessionIdOfAnotherUsersSessionIsNotAuthenticated() throws Exception
	{
		SecuritySession owner = new SecuritySession(new TSecCtx(7, "u1", "ann", 5, "Editors", "Ann", null, null));
		SecuritySession other = new SecuritySession(new TSecCtx(7, "u2", "bob", 5, "Editors", "Bob", null, null));

		assertTrue(SecuritySessionStorageManager.getInstance().authenticateUserSession(owner, contextWithSessionSevenOfUserOne()));
		assertFalse(SecuritySessionStorageManager.getInstance().authenticateUserSession(other, contextWithSessionSevenOfUserOne()));
	}
}
