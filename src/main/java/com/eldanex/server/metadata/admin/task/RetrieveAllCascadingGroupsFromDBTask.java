/*
 * Reads all cascading groups through a nested task and returns them as an array in the TaskResult,
 * logging their XML form when debug logging is on. executeTask delegates to loadCascadingGroups,
 * which runs RetrieveAllCasacdingGroupsWithoutElementsTask and turns the values of its id-keyed
 * map into an array. Whether the load succeeds or throws, the finally block clears the local
 * caches of both metadata storage managers. retrieveVersionInfo and throwSQLException form a
 * separate JDBC path that reads the metadata version row and wraps SQL errors.
 */
package com.eldanex.server.metadata.admin.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.CascadingGroup;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.entity.util.JDBCUtil;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.metadata.entity.MetadataEntityStorageManager;
import com.eldanex.server.metadata.entity.MetadataFieldDomainEntityStorageManager;
import com.eldanex.server.storage.StorageContext;
import com.eldanex.xml.jaxb.util.JaxbSerializationUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveAllCascadingGroupsFromDBTask extends TeamsTask<CascadingGroup[]>
{


	private static final Log log = LogFactory.getLog(RetrieveAllCascadingGroupsFromDBTask.class);

	@Override
	protected TaskResult<CascadingGroup[]> executeTask(TaskRequest request, SecuritySession session)
			throws BaseTeamsException
	{
		log.trace(">>executeTask()");
		// The try exists for its finally block: both caches are cleared after every run, including
		// one where loading throws.
		try
		{
			// Load all cascading groups from the database.
	        CascadingGroup[] groups = null;
            groups = loadCascadingGroups(request, session);
            if (log.isDebugEnabled())
            {
            	// The array is serialized, under the name CascadingGroups, only when debug logging
            	// is enabled, so its cost is skipped otherwise.
            	String xmlString = JaxbSerializationUtil.serializeObjectArrayToString(groups,
    									"CascadingGroups");
    
                log.debug("MetadataCascadingGroups XML = " + xmlString);
            }
			TaskResult<CascadingGroup[]> result = new TaskResult<CascadingGroup[]>();
			result.setResultObject(groups);
	
			log.trace("<<executeTask()");
			return result;
		}
		finally
		{
			// Make sure a request to use the cache again will cause a reload from the database. 
			MetadataEntityStorageManager.getInstance().clearLocalCache();
			MetadataFieldDomainEntityStorageManager.getInstance().clearLocalCache();
		}
	}

	
    private CascadingGroup[] loadCascadingGroups(TaskRequest request, 
    											SecuritySession session) throws BaseTeamsException
    {
    	
    	RetrieveAllCasacdingGroupsWithoutElementsTask task = 
    								new RetrieveAllCasacdingGroupsWithoutElementsTask();
    	
    	// The nested task runs with the same request and session; its result object is cast
    	// unchecked to a map from group id to group, and only the map's values are used, in the
    	// map's iteration order.
    	Map<TeamsIdentifier,CascadingGroup> cascadingGroupIdMap = (Map) task.execute(request, session)
    								.getResultObject();
    	
        // Collect the groups from the id map into a list.
        List<CascadingGroup> cascadingGroups = new ArrayList<CascadingGroup>(cascadingGroupIdMap.values());
    	
        if (cascadingGroups != null)
        {
            return cascadingGroups.toArray(new CascadingGroup[cascadingGroups.size()]);
        }
        
		return null;
    }
    

	
    
    /**
     * Retrieve Version Info.
     * 
     * @param storageContext StorageContext
     * 
     * @return the metadata version as "major.minor"
     */
    private String retrieveVersionInfo(StorageContext storageContext) throws BaseTeamsException
    {
        String majorVersion = null;
        String minorVersion = null;
        StringBuilder version = new StringBuilder();
        
        // The connection belongs to the storage context; only the statement and result set are
        // closed in the finally block.
        Connection connection = storageContext.getJDBCConnection();
        PreparedStatement versionStatement = null;
        ResultSet resultSet = null;
        try
        {
            String metadataVersionQuery = "Select major_version, minor_version from " +
                "eldanex_version_info" + " where component = ? ";
            versionStatement = connection.prepareStatement(metadataVersionQuery);
            versionStatement.setString(1, "METADATA");
            
            resultSet = versionStatement.executeQuery();
            
            // Only the first row is read. With no row for METADATA, both parts stay null and the
            // result becomes null.null, since StringBuilder appends a null String as that text;
            // with 3 and 1 the result is 3.1.
            if (resultSet.next())
            {
                majorVersion = resultSet.getString(1);
                minorVersion = resultSet.getString(2);
            }
        }
        catch (SQLException e)
        {
            // throwSQLException always throws, so the version string below is built only when the
            // query succeeded.
            throwSQLException(e, "Caught SQL Exception while loading metadata configuration "
                +"version info." );
        }
        finally
        {
            JDBCUtil.closeStatementAndResultSetWithoutSQLException(
                    versionStatement, resultSet);
        }
        version.append(majorVersion).append(".").append(minorVersion);
        return version.toString();
    }



    /**
     * Throw a SQLException wrapped in a BaseTeamsException.
     * 
     * @param e the SQLException
     * @throws BaseTeamsException 
     */
    private void throwSQLException(SQLException e, String debugMsg) throws BaseTeamsException
    {
        String msgId = "message.error.user.sql.exception";
        // The fixed message id is paired with the caller's debug text, and initCause keeps the
        // original SQLException as the cause of the thrown exception.
        BaseTeamsException bte = new BaseTeamsException(msgId, debugMsg);
        bte.initCause(e);
        throw bte;
    }


	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException
	{
		// No parameters to validate	
	}

}
