/*
 * Loads every metadata model from the database through the MetadataEntityStorageManager singleton
 * and returns them as a MetadataModel array inside a TaskResult. executeTask picks one of two
 * loaders by the _loadCategories flag. Each loader turns storage entities into models one for one.
 * A finally block then clears the local caches of both storage managers.
 * RetrieveAllMetadataModelsTask in this document runs this task when the work-in-progress file
 * yields no result.
 */
package com.eldanex.server.metadata.admin.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.metadata.MetadataModel;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.entity.util.JDBCUtil;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.metadata.entity.MetadataEntityStorageManager;
import com.eldanex.server.metadata.entity.MetadataFieldDomainEntityStorageManager;
import com.eldanex.server.metadata.entity.MetadataModelEntity;
import com.eldanex.server.storage.StorageContext;
import com.eldanex.xml.jaxb.util.JaxbSerializationUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Retrieves an array of all metadata models
 *
 */
public class RetrieveAllMetadataModelsFromDBTask extends TeamsTask<MetadataModel[]>
{
	private static final Log log = LogFactory.getLog(RetrieveAllMetadataModelsFromDBTask.class);
	/**
	 * Chooses the loader in executeTask: true calls retrieveAllMetadataModelEntities, false calls
	 * retrieveAllModelsWithoutCategories; the no-arg constructor leaves it false.
	 */
	private boolean _loadCategories = false;
	
	
	public RetrieveAllMetadataModelsFromDBTask()
	{
		
	}
	
	public RetrieveAllMetadataModelsFromDBTask(boolean loadCategories) 
	{
		_loadCategories = loadCategories;
	}
	
	@Override
	protected com.eldanex.server.common.task.TaskResult<MetadataModel[]> executeTask(
			TaskRequest request, SecuritySession session)throws BaseTeamsException 
	{
		log.trace(">>executeTask()");
		try
		{
			MetadataModel[] metadataModels = null;
			if (_loadCategories)
			{
				metadataModels = loadModelsWithCategories(request);
				
			}
			else
				metadataModels = loadModels(request);
			
			// Serializing the whole array to XML is costly, so it only happens when debug logging
			// is on; it has no effect on the returned result.
			if(log.isDebugEnabled())
			{
				String xmlString = JaxbSerializationUtil.serializeObjectArrayToString(metadataModels, "MetadataModels");
				log.debug("MetadataModels XML = "+ xmlString);
			}
					
			TaskResult<MetadataModel[]> result = new TaskResult<MetadataModel[]>();
			result.setResultObject(metadataModels);
			log.trace("<<executeTask()");
			return result;
			
		}
		finally
		{
			// Runs whether loading succeeded or threw, so every call to this task ends with both
			// storage manager caches cleared.
			MetadataEntityStorageManager.getInstance().clearLocalCache();
			MetadataFieldDomainEntityStorageManager.getInstance().clearLocalCache();
		}
		
	}
	
	
	private MetadataModel[] loadModels(TaskRequest request) throws BaseTeamsException
	{
		//retrieve all metadata entites from db
		Map idToModelEntityMap = MetadataEntityStorageManager.getInstance().retrieveAllModelsWithoutCategories(request.getStorageContext());
		// The array order is the iteration order of the returned map's values, which this method
		// does not control; an empty map gives an empty array.
		MetadataModelEntity[] modelEntities = (MetadataModelEntity[]) idToModelEntityMap.values().toArray(new MetadataModelEntity[idToModelEntityMap.values().size()]);
		//convert the metadta models entites to array of metadta models
		MetadataModel[] models = new MetadataModel[modelEntities.length];
		for (int i = 0; i < models.length; i++) 
		{
			models[i] = modelEntities[i].getModel();
		}
		
		return models;
	}
	
	/**
	 * Takes the entity array straight from the storage manager instead of unpacking a map, and
	 * models[i] is always the model of modelEntities[i].
	 */
	private MetadataModel[] loadModelsWithCategories(TaskRequest request) throws BaseTeamsException
	{
		MetadataModelEntity[] modelEntities = MetadataEntityStorageManager.getInstance().retrieveAllMetadataModelEntities(request.getStorageContext());
		MetadataModel[] models = new MetadataModel[modelEntities.length];
		for (int i = 0; i < models.length; i++) 
		{
			models[i] = modelEntities[i].getModel();
		}
		
		return models;
		
	}
	
	/**
	 * Implemented but not used at the moment. Returns the metadata component version as "major.minor".
	 */
	private String retrieveVersionInfo(StorageContext storageContext) throws BaseTeamsException
	{										
		// If no row matches, both parts stay null and StringBuilder appends them as the text null,
		// giving "null.null"; if several rows match, only the first is read.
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
			// throwSQLException always throws, so the version string is never built after a SQL
			// failure; the finally block still closes the statement and result set first.
			throwSQLException(e, "Caught SQL Exception while loading metadata configuration version info." );
		}finally{
			// Only the statement and result set are closed; the connection taken from the storage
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
