/*
 * Looks up the projects linked to one asset and returns their IDs, names and descriptions. The
 * asset ID is fixed by the constructor and checked for null during validation. executeTask hands
 * that ID and the request's storage JDBC connection to getProjects, which runs one parameterized
 * query and gathers each column into its own list. The lists become a ProjectResultSet wrapped in
 * a TaskResult.
 */
package com.eldanex.server.workflow.legacy.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.entity.util.JDBCUtil;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.workflow.ProjectResultSet;

public class LegacyGetAssetProjectsTask extends TeamsTask<ProjectResultSet>
{
	private static final Log log = LogFactory.getLog(LegacyGetAssetProjectsTask.class);
	
	private String _assetId;

	public LegacyGetAssetProjectsTask(String assetId)
	{
		_assetId = assetId;
	}
	
	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		// make sure asset id was set
		super.assertParameterNotNull("projectId", _assetId);
	}

	@Override
	protected TaskResult<ProjectResultSet> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>executeTask()");
		if (log.isDebugEnabled())
			log.debug("Getting parent projects for asset " + _assetId);
		//get the data
		ProjectResultSet rs = getProjects(_assetId, request.getStorageContext().getJDBCConnection());
		if (log.isDebugEnabled())
			log.debug("Result: " + rs);

		TaskResult<ProjectResultSet> result = new TaskResult<ProjectResultSet>();
		result.setResultObject(rs);
		log.trace("<<executeTask()");
		return result;
	}

	private ProjectResultSet getProjects(String assetID, Connection conn) 
		throws BaseTeamsException
	{
		
		ProjectResultSet result = null;
		ArrayList<String> vIDs = new ArrayList<String>(), vNames = new ArrayList<String>(), 
				vDesc = new ArrayList<String>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// The join on uois keeps only rows whose asset ID also appears as a uois.uoi_id.
			String sql = "SELECT project_id, project_name, project_description from at_project_assets, uois where asset_id = ? and asset_id = uois.uoi_id ";

			stmt = conn.prepareStatement(sql);
			if (log.isDebugEnabled())
				log.debug("SQL: " + sql + " for assetId"+assetID + ".");
			stmt.setString(1, assetID);

			rs = stmt.executeQuery();
			// When the query matches nothing, the loop adds nothing and the result holds three
			// empty arrays rather than being null.
			if (rs != null)
			{
				while (rs.next())
				{
					// The three lists grow together, so index i in each array describes the same
					// row.
					vIDs.add(rs.getString(1));
					vNames.add(rs.getString(2));
					vDesc.add(rs.getString(3));
				}
			}

			String[] projectIDs = vIDs.toArray(new String[vIDs.size()]);
			String[] projectNames = vNames.toArray(new String[vNames.size()]);
			String[] projectDesc = vDesc.toArray(new String[vDesc.size()]);
			
			// Arguments go in the order names, IDs, descriptions, which differs from the query's
			// column order.
			result = new ProjectResultSet(projectNames, projectIDs, projectDesc);
			return result;
		}
		catch (SQLException e)
		{
			// The SQLException is kept as the cause, and its text is appended to the message.
			throw new BaseTeamsException(
					"message.error.common.database.error",
					"Unable to retrieve parent projects of asset " + assetID + ": " + e, e);
		}
		finally
		{
			// This closes the statement and result set on both success and failure; the connection
			// is left open.
			JDBCUtil.closeStatementAndResultSetWithoutSQLException(stmt, rs);
		}
	}

}
