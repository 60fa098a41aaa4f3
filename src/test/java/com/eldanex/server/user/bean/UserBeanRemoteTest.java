package com.eldanex.server.user.bean;

import static org.junit.Assert.assertEquals;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.test.DeployedServer;
import com.eldanex.user.interfaces.UserService;

import java.util.Map;

import org.junit.Test;

/**
 * UserBean's user counts on the deployed server, with the internal session: the enabled user count
 * is the "All" entry of the count map, the enabled standard and read-only users together.
 */
public class UserBeanRemoteTest
{
	@Test
	public void enabledUserCountIsTheSumOfTheEnabledTypes() throws BaseTeamsException
	{
		SecuritySession session = DeployedServer.session();
		UserService bean = DeployedServer.bean("UserBean", UserService.class);
		Map<String, Integer> counts = bean.retrieveUserTypeToCountMap(session);
		int enabled = counts.get("StandardEnabled") + counts.get("ReadOnlyEnabled");
		assertEquals(Integer.valueOf(enabled), counts.get("All"));
		assertEquals(Integer.valueOf(enabled), bean.retrieveEnabledUserCount(session));
	}
}
