/*
 * Fetches the next value of a named SQL Server sequence over the caller's connection, which stays
 * open, and reports every failure as BaseTeamsException.
 */
package com.eldanex.common.internal;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import com.eldanex.common.exception.BaseTeamsException;

/**
 * Draws values from SQL Server sequences.
 */
public class SequenceHelper
{
	private SequenceHelper()
	{
	}

	/**
	 * @return the next value of the SQL Server sequence (NEXT VALUE FOR name)
	 */
	public static long getNextSqlServerSequenceValue(String sequenceName, Connection conn) throws BaseTeamsException
	{
		// The name is pasted into the SQL text, so only letters, digits, underscores and dots
		// pass, with no leading digit or dot: "dbo.seq" passes, "seq;x" fails.
		if (sequenceName == null || !sequenceName.matches("[A-Za-z_][A-Za-z0-9_.]*"))
		{
			throw new BaseTeamsException("message.error.common.internal-processing-error", "Invalid sequence name: " + sequenceName);
		}
		Statement st = null;
		try
		{
			st = conn.createStatement();
			ResultSet rs = st.executeQuery("SELECT NEXT VALUE FOR " + sequenceName);
			if (!rs.next())
			{
				throw new BaseTeamsException("message.error.common.database.error", "Sequence " + sequenceName + " gave no value");
			}
			return rs.getLong(1);
		}
		catch (SQLException e)
		{
			throw new BaseTeamsException("message.error.common.database.error", "Unable to select sequence value: " + e, e);
		}
		finally
		{
			// Closing the statement also closes its result set; a failed close is ignored so it
			// cannot replace the returned value or the exception already thrown.
			if (st != null)
			{
				try
				{
					st.close();
				}
				catch (SQLException e)
				{
					// nothing to do
				}
			}
		}
	}
}
