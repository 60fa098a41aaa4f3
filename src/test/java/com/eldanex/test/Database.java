package com.eldanex.test;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The running server's database, as scripts/settings.sh names it (DB_HOST, DB_PORT, DB_NAME, DB_USER, DB_PASSWORD,
 * with the same defaults): for a test that must leave a row as a part of the program it cannot run would leave it.
 */
public final class Database
{
	private Database()
	{
	}

	private static String env(String name, String defaultValue)
	{
		String value = System.getenv(name);
		return value != null && !value.isEmpty() ? value : defaultValue;
	}

	/** A new connection (auto-commit). */
	public static Connection connect() throws Exception
	{
		return DriverManager.getConnection("jdbc:postgresql://" + env("DB_HOST", "localhost") + ":" + env("DB_PORT", "5432") + "/"
			+ env("DB_NAME", "teamsdb"), env("DB_USER", "teams"), env("DB_PASSWORD", "teams"));
	}

	/** A statement of conn whose parameters are bound to values, in order (closed with conn). */
	public static PreparedStatement prepare(Connection conn, String sql, Object... values) throws SQLException
	{
		PreparedStatement st = conn.prepareStatement(sql);
		for (int i = 0; i < values.length; i++)
			st.setObject(i + 1, values[i]);
		return st;
	}

	/** The ids of the events logged in WORKFLOW_LOGS for an object, in order, once count of them are there (or after 30 s). */
	public static List<String> workflowLogs(String objectId, int count) throws Exception
	{
		return logs("WORKFLOW_LOGS", "OBJECT_ID = ?", count, objectId);
	}

	/** The ids of the events logged in WORKFLOW_LOGS for an object of a type (USER, TERM, ...: two types can share an id), as workflowLogs. */
	public static List<String> workflowLogs(String objectType, String objectId, int count) throws Exception
	{
		return logs("WORKFLOW_LOGS", "OBJECT_ID = ? AND OBJECT_TYPE = ?", count, objectId, objectType);
	}

	/** The ids of the events logged in STATUS_LOGS for an object, as workflowLogs. */
	public static List<String> statusLogs(String objectId, int count) throws Exception
	{
		return logs("STATUS_LOGS", "OBJECT_ID = ?", count, objectId);
	}

	private static List<String> logs(String table, String condition, int count, Object... values) throws Exception
	{
		List<String> events = new ArrayList<String>();
		try (Connection db = connect())
		{
			for (int i = 0; i < 60 && events.size() < count; i++)
			{
				Thread.sleep(500);
				events.clear();
				ResultSet rs = prepare(db, "SELECT EVENT_ID FROM " + table + " WHERE " + condition + " ORDER BY EVENT_ID", values).executeQuery();
				while (rs.next())
					events.add(rs.getString(1));
			}
		}
		return events;
	}
}
