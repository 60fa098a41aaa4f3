package com.eldanex.server.recent.bean;

import static org.junit.Assert.assertEquals;

import com.eldanex.common.io.ObjectSerializationUtils;
import com.eldanex.test.Database;
import com.eldanex.test.DeployedServer;
import com.eldanex.user.UserIdentifier;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Map;

import org.junit.Test;

/**
 * UsersRecentLoginBean on the deployed server, sent what the web client's login sends (its sender lies
 * outside this program; remote JMS as the messaging user of scripts/start.sh): each user's latest login
 * time lands in USERS_RECENT_LOGIN, a later login replaces an earlier one, a login without a user id is
 * dropped. The table is read from the database (DB_* as in scripts/settings.sh): nothing in the server
 * reads it for a client.
 */
public class UsersRecentLoginBeanRemoteTest
{
	private static void sendLogin(UserIdentifier userId, long time) throws Exception
	{
		DeployedServer.send("opentext.users-recent-login", false,
			Map.of("PARAMETER__USER_ID", ObjectSerializationUtils.serializeObject(userId), "PARAMETER__LOGIN_TIME", time));
	}

	/** The stored login time of a user once it is the expected one (waits up to 30 s), else the last read. */
	private static Long awaitLogin(String userId, long expected) throws Exception
	{
		Long stored = null;
		try (Connection db = Database.connect();
			PreparedStatement read = db.prepareStatement("select LAST_LOGIN_DT from USERS_RECENT_LOGIN where USER_ID = ?"))
		{
			read.setString(1, userId);
			for (int i = 0; i < 60 && (stored == null || stored != expected); i++)
			{
				Thread.sleep(500);
				try (ResultSet rs = read.executeQuery())
				{
					stored = rs.next() ? rs.getTimestamp(1).getTime() : null;
				}
			}
		}
		return stored;
	}

	@Test
	public void latestLoginOfEachUserIsStored() throws Exception
	{
		String first = "rl-" + System.nanoTime() + "-a";
		String second = "rl-" + System.nanoTime() + "-b";
		long time = 1700000000000L;
		sendLogin(null, time);
		sendLogin(new UserIdentifier(first), time);
		assertEquals(Long.valueOf(time), awaitLogin(first, time));
		sendLogin(new UserIdentifier(first), time + 60000);
		sendLogin(new UserIdentifier(second), time + 1000);
		assertEquals(Long.valueOf(time + 60000), awaitLogin(first, time + 60000));
		assertEquals(Long.valueOf(time + 1000), awaitLogin(second, time + 1000));
	}
}
