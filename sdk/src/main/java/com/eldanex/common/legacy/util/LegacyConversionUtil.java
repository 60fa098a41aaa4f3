package com.eldanex.common.legacy.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.storage.internal.StorageContext;

/**
 * Converts between the ids of the current interfaces and those of the older (legacy) ones.
 */
public final class LegacyConversionUtil
{
	private LegacyConversionUtil()
	{
	}

	/**
	 * The legacy (numeric) id of the metadata model, from the MODELS table; "-1" when the model is unknown.
	 */
	public static String getLegacyModelIdForModel(TeamsIdentifier modelId, SecuritySession session) throws BaseTeamsException
	{
		if (modelId == null)
		{
			return "-1";
		}
		StorageContext context = new StorageContext();
		try
		{
			Connection connection = context.getJDBCConnection();
			try (PreparedStatement ps = connection.prepareStatement("SELECT ID FROM MODELS WHERE MODEL_ID = ?"))
			{
				ps.setString(1, modelId.asString());
				try (ResultSet rs = ps.executeQuery())
				{
					return rs.next() ? String.valueOf(rs.getInt(1)) : "-1";
				}
			}
		}
		catch (SQLException e)
		{
			throw new BaseTeamsException("message.error.common.database.error", "Unable to read the legacy id of model " + modelId.asString() + ": " + e, e);
		}
		finally
		{
			context.close();
		}
	}
}
