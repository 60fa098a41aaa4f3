/*
 * Collects every non-tabular metadata field from the database and returns them as a MetadataField
 * array inside a TaskResult. loadScalarFields reads the id-to-entity map from the
 * MetadataEntityStorageManager singleton and keeps the fields whose isTabular is false.
 * executeTask wraps that array and logs it as XML only under debug. Its finally block clears the
 * local caches of both storage managers whether or not loading succeeded.
 */
package com.eldanex.server.metadata.admin.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.metadata.MetadataField;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.entity.util.JDBCUtil;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.metadata.entity.MetadataEntityStorageManager;
import com.eldanex.server.metadata.entity.MetadataFieldDomainEntityStorageManager;
import com.eldanex.server.metadata.entity.MetadataFieldEntity;
import com.eldanex.server.storage.StorageContext;
import com.eldanex.xml.jaxb.util.JaxbSerializationUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Retrieves an array of all scalar metadata fields
 *
 */
public class RetrieveAllScalarFieldsFromDBTask extends TeamsTask<MetadataField[]>
{
	private static final Log log = LogFactory.getLog(RetrieveAllScalarFieldsFromDBTask.class);
	
	@Override
	protected com.eldanex.server.common.task.TaskResult<MetadataField[]> executeTask(
			TaskRequest request, SecuritySession session)throws BaseTeamsException 
	{
		log.trace(">>executeTask()");
		try
		{
			MetadataField[] fields = null;
			
			fields = loadScalarFields(request);
			
			// Serializing every field to XML is only done when debug logging is on, so normal runs
			// skip that cost.
			if(log.isDebugEnabled())
			{
				String xmlString = JaxbSerializationUtil.serializeObjectArrayToString(fields, "MetadataFields");
				log.debug("MetadataFields XML = "+ xmlString);
			}
					
			TaskResult<MetadataField[]> result = new TaskResult<MetadataField[]>();
			result.setResultObject(fields);
			log.trace("<<executeTask()");
			return result;
			
		}
		finally
		{
			// Runs on success and on failure alike, so both storage manager caches are cleared
			// after each call.
			MetadataEntityStorageManager.getInstance().clearLocalCache();
			MetadataFieldDomainEntityStorageManager.getInstance().clearLocalCache();
		}
		
	}

	private MetadataField[] loadScalarFields(TaskRequest request) throws BaseTeamsException 
	{
		// The map is raw, so its values are cast to MetadataFieldEntity below; only the values are
		// used, never the keys.
		Map fieldIdToEntityMap = MetadataEntityStorageManager.getInstance().retrieveAllFieldIdToEntityMap(request.getStorageContext());
		
		List<MetadataField> allScalarFields = new ArrayList<MetadataField>();
		
		// add all scalar fields to list
		Iterator fieldIterator = fieldIdToEntityMap.values().iterator();
		while( fieldIterator.hasNext() )
		{
			MetadataFieldEntity metadataFieldEntity = (MetadataFieldEntity) fieldIterator.next();
			// Tabular fields are skipped: if the map holds five fields of which two are tabular,
			// the result has three, in the map's value iteration order.
			if( !metadataFieldEntity.getMetadataField().isTabular() )
				allScalarFields.add(metadataFieldEntity.getMetadataField());
		}
		
		// Sizing the target array to the list size lets toArray fill it in place; an empty map, or
		// one with only tabular fields, gives an empty array.
		MetadataField[] allScalarFieldArray = allScalarFields.toArray(new MetadataField[allScalarFields.size()]);
		return allScalarFieldArray;
		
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
			// throwSQLException always throws, so the version is never built after a SQL failure;
			// the finally block closes the statement and result set first.
			throwSQLException(e, "Caught SQL Exception while loading metadata configuration version info." );
		}finally{
			// Only the statement and result set are closed; the connection from the storage
			// context is not closed here.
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
