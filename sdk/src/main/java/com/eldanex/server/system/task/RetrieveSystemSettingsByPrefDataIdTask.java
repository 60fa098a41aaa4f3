package com.eldanex.server.system.task;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.prefs.PrefData;
import com.eldanex.common.prefs.PrefDataId;
import com.eldanex.common.prefs.TPrefJApi;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.system.entity.SystemStorageManager;

/**
 * Reads one system setting (component / key / name). With a task request the setting is read
 * through the request's storage context; without one (settings read while the storage layer is
 * being set up, e.g. DB_TYPE) it is read with plain JDBC from the server's datasource. A missing
 * setting gives a setting with no value. Cacheable settings are kept in the settings cache.
 */
public class RetrieveSystemSettingsByPrefDataIdTask extends TeamsTask<PrefData>
{
	private static final Log log = LogFactory.getLog(RetrieveSystemSettingsByPrefDataIdTask.class);

	/** The server's datasource, bound by the start. */
	public static final String DATASOURCE_JNDI_NAME = "java:jboss/jdbc/teamsdb";

	/** One setting by component, key and name (the tables of SystemConfigurationDataEntity.hbm.xml). */
	static final String SELECT_SETTING_SQL =
		"SELECT s.VALUE, s.DATA_TYPE, s.DESCRIPTION, s.IS_ENABLED, s.IS_PUBLIC, s.IS_CACHEABLE"
		+ " FROM SYSTEM_SETTINGS s JOIN SYSTEM_SETTINGS_COMPONENT c ON c.ID = s.COMPONENT_ID"
		+ " WHERE c.COMPONENT = ? AND c.KEY_NAME = ? AND s.NAME = ?";

	private final PrefDataId prefDataId;

	public RetrieveSystemSettingsByPrefDataIdTask(PrefDataId prefDataId)
	{
		this.prefDataId = prefDataId;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		super.assertParameterNotNull("prefDataId", prefDataId);
	}

	/**
	 * Public so that the settings helpers can read a setting without a request (request may be null).
	 */
	@Override
	public TaskResult<PrefData> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		TPrefJApi cache = new TPrefJApi();
		PrefData prefData = cache.searchCache(prefDataId.getComponent(), prefDataId.getKey(), prefDataId.getName());
		if (prefData == null)
		{
			if (request != null && request.getStorageContext() != null)
			{
				prefData = SystemStorageManager.getInstance().retrieveSystemSettingsByPrefDataIdTask(prefDataId,
					request.getStorageContext());
			}
			else
			{
				prefData = readWithJdbc();
			}
			if (prefData != null && prefData.isCacheable())
			{
				cache.addToCache(prefData);
			}
		}
		TaskResult<PrefData> result = new TaskResult<PrefData>();
		result.setResultObject(prefData);
		return result;
	}

	private PrefData readWithJdbc() throws BaseTeamsException
	{
		PrefData prefData = new PrefData(prefDataId);
		Connection c = null;
		try
		{
			DataSource ds = (DataSource) new InitialContext().lookup(DATASOURCE_JNDI_NAME);
			c = ds.getConnection();
			PreparedStatement ps = c.prepareStatement(SELECT_SETTING_SQL);
			ps.setString(1, prefDataId.getComponent());
			ps.setString(2, prefDataId.getKey());
			ps.setString(3, prefDataId.getName());
			ResultSet rs = ps.executeQuery();
			if (rs.next())
			{
				prefData.setValue(rs.getString(1));
				prefData.setDescription(rs.getString(3));
				prefData.setEnabled("Y".equalsIgnoreCase(rs.getString(4)));
				prefData.setPublicSystemConfiguration("Y".equalsIgnoreCase(rs.getString(5)));
				prefData.setCacheable("Y".equalsIgnoreCase(rs.getString(6)));
				// as SystemStorageManager reads it: "String" is a string, any other type an integer
				if ("String".equalsIgnoreCase(rs.getString(2)))
				{
					prefData.setDataType(PrefData.PrefDataType.STRING);
					if (prefData.getValue() == null)
					{
						prefData.setValue("");
					}
				}
				else
				{
					prefData.setDataType(PrefData.PrefDataType.INTEGER);
				}
			}
			else
			{
				prefData.setCacheable(true);
			}
			rs.close();
			ps.close();
			return prefData;
		}
		catch (NamingException e)
		{
			throw new BaseTeamsException("message.error.common.database.error", "Datasource not found: " + e, e);
		}
		catch (SQLException e)
		{
			throw new BaseTeamsException("message.error.common.database.error", "Unable to read setting " + prefDataId + ": " + e, e);
		}
		finally
		{
			if (c != null)
			{
				try
				{
					c.close();
				}
				catch (SQLException e)
				{
					log.warn("Unable to close connection: " + e);
				}
			}
		}
	}
}
