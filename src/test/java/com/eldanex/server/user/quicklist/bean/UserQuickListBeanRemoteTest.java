/*
 * Drives the deployed UserQuickListBean with the session from DeployedServer. Lists and members
 * are built by the list and user helpers, then created, read back and edited through the bean. A
 * module id made unique with System.nanoTime keeps each run's lists apart, so the query by owner
 * and module sees only the two lists made here.
 */
package com.eldanex.server.user.quicklist.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.test.DeployedServer;
import com.eldanex.user.UserIdentifier;
import com.eldanex.user.quicklist.QuickListSortCriteria;
import com.eldanex.user.quicklist.UserQuickList;
import com.eldanex.user.quicklist.UserQuickListUser;
import com.eldanex.user.quicklist.interfaces.UserQuickListService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * UserQuickListBean on the deployed server, with the internal session: two quick lists of one module
 * are made and listed by name for their owner, two users are put on one and one taken off again; a
 * missing list is refused.
 */
public class UserQuickListBeanRemoteTest
{
	/**
	 * A private list (isPublic N) whose description repeats its name.
	 */
	private static UserQuickList list(String name, String module)
	{
		UserQuickList list = new UserQuickList();
		list.setName(name);
		list.setDescription(name);
		list.setModuleId(module);
		list.setIsPublic("N");
		return list;
	}

	/**
	 * Ties a user id to a list id; the list id must be the one the bean returned on creation.
	 */
	private static UserQuickListUser user(TeamsIdentifier listId, String userId)
	{
		UserQuickListUser user = new UserQuickListUser();
		user.setQuicklistId(listId);
		user.setUserId(new UserIdentifier(userId));
		return user;
	}

	@Test
	public void listsAreMadeAndHoldTheirUsers() throws BaseTeamsException
	{
		SecuritySession session = DeployedServer.session();
		UserQuickListService bean = DeployedServer.bean("UserQuickListBean", UserQuickListService.class);
		String module = "mod-" + System.nanoTime();
		try
		{
			// A null list is refused, and the exception's data names the offending parameter
			// quicklist.
			bean.createQuickList(null, session);
			fail("a missing quick list was made");
		}
		catch (BaseTeamsException e)
		{
			assertEquals("quicklist", e.getData().get("ParameterName"));
		}
		// b-list is created before a-list, so the name order checked below cannot come from
		// creation order.
		TeamsIdentifier second = bean.createQuickList(list("b-list", module), session);
		TeamsIdentifier first = bean.createQuickList(list("a-list", module), session);

		List<String> names = new ArrayList<String>();
		// Reads from offset 0 with at most 10 rows and default sort criteria; false is passed as
		// it stands.
		for (UserQuickList found : bean.getQuickLists(session.getUserId(), module, false, new QuickListSortCriteria(), 0, 10, session))
		{
			names.add(found.getName());
		}
		assertEquals(Arrays.asList("a-list", "b-list"), names);

		// Two users are added, then TSERVER is removed by user id alone, which leaves only user 1.
		bean.addUsersToQuickList(first, Arrays.asList(user(first, "TSERVER"), user(first, "1")), session);
		bean.removeUsersFromQuickList(first, Collections.singletonList(new UserIdentifier("TSERVER")), session);
		List<UserQuickListUser> users = bean.getQuickListUsers(first, session);
		assertEquals(1, users.size());
		assertEquals("1", users.get(0).getUserId().asString());
		// The other list was never given users, so membership stays per list.
		assertTrue(bean.getQuickListUsers(second, session).isEmpty());
	}
}
