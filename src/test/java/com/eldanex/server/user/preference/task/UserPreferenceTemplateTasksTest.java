/*
 * Executes the two template tasks against a TaskRequest whose Session proxy answers createCriteria
 * with a Criteria proxy returning a fixed template list. Any other session call throws
 * AssertionError. A lookup by name therefore depends only on the listed templates. The setup also
 * shows that the copy task is refused before it writes, since a save would reach the session and
 * raise an AssertionError instead of the expected BaseTeamsException.
 */
package com.eldanex.server.user.preference.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.junit.Test;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.ErrorCode;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.storage.StorageContext;
import com.eldanex.server.user.preference.entity.UserPreferenceTemplateEntity;
import com.eldanex.user.preference.UserPreferenceTemplate;

/**
 * Templates by name: an unknown name gives no template; copying a user's preferences to a template
 * name that is already taken is refused before anything is written.
 */
public class UserPreferenceTemplateTasksTest
{
	/** A request whose session answers every Criteria with the given templates and fails on any write. */
	private static TaskRequest requestWithTemplates(final List<?> templates)
	{
		// Chained Criteria calls such as add or addOrder get the proxy back, so any restriction
		// the task builds is ignored and list returns the templates as given.
		final Criteria criteria = (Criteria) Proxy.newProxyInstance(Criteria.class.getClassLoader(),
				new Class<?>[] { Criteria.class }, (proxy, m, args) -> {
					if (m.getName().equals("list"))
					{
						return templates;
					}
					return m.getReturnType().isInstance(proxy) ? proxy : null;
				});
		StorageContext context = new StorageContext();
		context.setHibernateSession((Session) Proxy.newProxyInstance(Session.class.getClassLoader(),
				new Class<?>[] { Session.class }, (proxy, m, args) -> {
					if (m.getName().equals("createCriteria"))
					{
						return criteria;
					}
					// Any call other than createCriteria, such as save or flush, fails the test at
					// once.
					throw new AssertionError("unexpected session call " + m.getName());
				}));
		return new TaskRequest(context);
	}

	private static UserPreferenceTemplateEntity template(long id, String name)
	{
		UserPreferenceTemplate t = new UserPreferenceTemplate();
		t.setName(name);
		UserPreferenceTemplateEntity e = new UserPreferenceTemplateEntity();
		e.setTemplate(t);
		// The entity's id is what the lookup test expects to come back as the template's
		// identifier.
		e.setId(id);
		return e;
	}

	@Test
	public void unknownTemplateNameGivesNoTemplate() throws Exception
	{
		// An empty list means no template has that name, and the task's result is null rather than
		// an error.
		assertNull(new GetUserPreferenceTemplateByNameTask("Editors")
				.executeTask(requestWithTemplates(new ArrayList<Object>()), null).getResultObject());
	}

	@Test
	public void templateByNameIsTheStoredTemplate() throws Exception
	{
		UserPreferenceTemplate found = new GetUserPreferenceTemplateByNameTask("Editors")
				.executeTask(requestWithTemplates(Arrays.asList(template(5, "Editors"))), null).getResultObject();
		// The entity's id 5 reaches the returned template as its template identifier.
		assertEquals(Long.valueOf(5), found.getPrefTemplateId().getTeamsNumberId());
	}

	@Test
	public void copyToATakenTemplateNameIsRefused() throws Exception
	{
		try
		{
			// The name Editors is already listed, so the task must fail on the name check before
			// anything is written.
			new CopyUserPreferencesToNewTemplateTask("Editors", "copy", "ann")
					.executeTask(requestWithTemplates(Arrays.asList(template(5, "Editors"))), null);
			fail("a taken name must be refused");
		}
		catch (BaseTeamsException e)
		{
			// The error code marks the template as invalid, which tells this refusal apart from a
			// failure of the session proxy.
			assertEquals(ErrorCode.PREFERENCES.INVALID_USER_PREFERENCE_TEMPLATE, e.getErrorCode());
		}
	}
}
