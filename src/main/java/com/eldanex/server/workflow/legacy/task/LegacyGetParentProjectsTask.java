/*
 * Looks up the parent projects of one child project in the at_parent_projects table and returns
 * their names and IDs together in a ProjectResultSet. executeTask takes the JDBC connection from
 * the request's storage context and hands it to getProjects, then wraps the result in a
 * TaskResult. getProjects closes only the statement and result set it creates, so the connection
 * stays with whoever owns the storage context.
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

/**
 * Retrieves the parent projects of a given project ID.
 */
public class LegacyGetParentProjectsTask extends TeamsTask<ProjectResultSet>
{
    private static final Log log = LogFactory.getLog(LegacyGetParentProjectsTask.class);

    /**
     * ID of the child project whose parents are wanted; it is set once in the constructor and read
     * by both validation and execution.
     */
    private String _projectId;

    public LegacyGetParentProjectsTask(String projectId)
    {
        _projectId = projectId;
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
            throws BaseTeamsException
    {
        // The child project ID is the only input, so it is the only value checked here.
        super.assertParameterNotNull("projectId", _projectId);
    }

    @Override
    protected TaskResult<ProjectResultSet> executeTask(TaskRequest request, SecuritySession session)
            throws BaseTeamsException
    {
        log.trace(">>executeTask()");

        if (log.isDebugEnabled())
        {
            log.debug("Getting parent projects for project " + _projectId);
        }
        ProjectResultSet rs = getProjects(_projectId, request.getStorageContext().getJDBCConnection());
        if (log.isDebugEnabled())
        {
            log.debug("Result: " + rs);
        }

        TaskResult<ProjectResultSet> result = new TaskResult<ProjectResultSet>();
        result.setResultObject(rs);

        log.trace("<<executeTask()");
        return result;
    }

    private ProjectResultSet getProjects(String projectID, Connection conn) throws BaseTeamsException
    {
        ProjectResultSet result = null;
        // vIDs and vNames are filled in lockstep, one entry each per row, so index i in both lists
        // refers to the same parent project.
        ArrayList<String> vIDs = new ArrayList<String>();
        ArrayList<String> vNames = new ArrayList<String>();
        String[] projectIDs;
        String[] projectNames;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try
        {
            // The child ID is bound as a parameter rather than joined into the SQL text.
            stmt = conn.prepareStatement("SELECT parent_project_id, parent_project_name from at_parent_projects where child_project_id = ?");

            stmt.setString(1, projectID);
            rs = stmt.executeQuery();
            if (rs != null)
            {
                // With no matching rows both lists stay empty and the arrays below have length 0,
                // so the caller gets a ProjectResultSet with empty arrays rather than null; with
                // two rows both arrays have length 2.
                while (rs.next())
                {
                    vIDs.add(rs.getString(1));
                    vNames.add(rs.getString(2));
                }
            }

            projectIDs = vIDs.toArray(new String[vIDs.size()]);
            projectNames = vNames.toArray(new String[vNames.size()]);

            // Names are passed before IDs, which is the reverse of the column order in the query.
            result = new ProjectResultSet(projectNames, projectIDs, null);

        }
        catch (SQLException e)
        {
            // Any SQLException from preparing, binding or reading is wrapped with the common
            // database error key; the finally block still runs first.
            throw new BaseTeamsException("message.error.common.database.error",
                    "Unable to retrieve parent projects: " + e, e);
        }
        finally
        {
            // Runs on both success and failure, so the statement and result set are released even
            // when the exception above is thrown.
            JDBCUtil.closeStatementAndResultSetWithoutSQLException(stmt, rs);
        }
        return result;
    }
}
