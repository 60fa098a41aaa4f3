/*
 * Loads every metadata table from the database through retrieveAllMetadataTableAndFieldEntities on
 * the MetadataEntityStorageManager singleton and returns them as a MetadataTable array inside a
 * TaskResult. executeTask loads the tables and logs them as XML only under debug. It always clears
 * the local caches of both storage managers on the way out. RetrieveAllMetadataTablesTask in this
 * document runs this task when the work-in-progress file yields no result.
 */
package com.eldanex.server.metadata.admin.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.metadata.MetadataTable;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.entity.util.JDBCUtil;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.metadata.entity.MetadataEntityStorageManager;
import com.eldanex.server.metadata.entity.MetadataFieldDomainEntityStorageManager;
import com.eldanex.server.metadata.entity.MetadataTableEntity;
import com.eldanex.server.storage.StorageContext;
import com.eldanex.xml.jaxb.util.JaxbSerializationUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Retrieves an array of all metadata tables
 *
 */
public class RetrieveAllMetadataTablesFromDBTask extends TeamsTask<MetadataTable[]>
{
	private static final Log log = LogFactory.getLog(RetrieveAllMetadataTablesFromDBTask.class);
	
	@Override
	protected com.eldanex.server.common.task.TaskResult<MetadataTable[]> executeTask(
			TaskRequest request, SecuritySession session)throws BaseTeamsException 
	{
		log.trace(">>executeTask()");
		try
		{
			MetadataTable[] tables = null;
			
			tables = loadMetadataTables(request);
			
			// Serializing all tables to XML only happens when debug logging is on, so normal runs
			// skip its cost.
			if(log.isDebugEnabled())
			{
				String xmlString = JaxbSerializationUtil.serializeObjectArrayToString(tables, "MetadataTables");
				log.debug("MetadataTables XML = "+ xmlString);
			}
					
			TaskResult<MetadataTable[]> result = new TaskResult<MetadataTable[]>();
			result.setResultObject(tables);
			log.trace("<<executeTask()");
			return result;
			
		}
		finally
		{
			// Runs whether loading succeeded or threw, so both storage manager caches are cleared
			// each time this task ends.
			MetadataEntityStorageManager.getInstance().clearLocalCache();
			MetadataFieldDomainEntityStorageManager.getInstance().clearLocalCache();
		}
		
	}

	private MetadataTable[] loadMetadataTables(TaskRequest request) throws BaseTeamsException 
	{
		MetadataTableEntity[] metadataTableEntities = MetadataEntityStorageManager.getInstance().retrieveAllMetadataTableAndFieldEntities(request.getStorageContext());
		MetadataTable[] metadataTables = new MetadataTable[metadataTableEntities.length];
		// Builds one table per entity, in the order the storage manager returned them; no entities
		// gives an empty array.
		for (int i = 0; i < metadataTables.length; i++) 
		{
			metadataTables[i] = metadataTableEntities[i].getTable();
		}
		return metadataTables;
	}
	
	/**
	 * Implemented but not used at the moment. Returns the metadata component version as "major.minor".
	 */
	private String retrieveVersionInfo(StorageContext storageContext) throws BaseTeamsException
	{										
		// With no matching row, both parts stay null and the result becomes the text "null.null";
		// only the first row is read when several match.
		String majorVersion = null;
		String minorVersion = null;
		StringBuilder version = new StringBuilder();
		Connection connection = storageContext.getJDBCConnection();
		PreparedStatement versionStatement = null;
		ResultSet resultSet = null;

		try{

			String metadataVersionQuery = "Select major_version, minor_version from eldanex_version_info where component = ? ";
			versionStatement = connection.prepareStatement(metadataVersionQuery);
			versionStatement.setString(1, "METADATA");

			resultSet = versionStatement.executeQuery();
			if (resultSet.next()) {
				majorVersion = resultSet.getString(1);
				minorVersion = resultSet.getString(2);
			}

		}catch(SQLException e){
			// throwSQLException always throws, so after a SQL failure the version is never built;
			// the finally block closes the statement and result set before the exception leaves.
			throwSQLException(e, "Caught SQL Exception while loading metadata configuration version info." );
		}finally{
			// Only the statement and result set are closed here; the connection from the storage
			// context is not closed.
			JDBCUtil.closeStatementAndResultSetWithoutSQLException(versionStatement, resultSet);
		}		
		
		version.append(majorVersion).append(".").append(minorVersion);
		return version.toString();
	}
	
	/**
	 * Always throws: the SQLException becomes the cause of a BaseTeamsException with a fixed
	 * message id and the given debug text.
	 */
	private void throwSQLException(SQLException e, String debugMsg) throws BaseTeamsException 	
	{
		String msgId = "message.error.user.sql.exception";
		BaseTeamsException bte = new BaseTeamsException(msgId, debugMsg);
		bte.initCause(e);
		throw bte;

	}
		
	
	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {

	}
	
	
}
