/*
 * Builds the model-category map array directly from the database, bypassing the work-in-progress
 * file. executeTask calls loadModelCategoryMap, which gets the map entities from
 * MetadataEntityStorageManager through the request's storage context. It copies each entity's
 * category id, model id and category sequence into a new MetadataModelCategoryMap, keeping the
 * list order. Whether the load returns or throws, the local caches of both the entity and
 * field-domain storage managers are cleared afterwards. A private helper reads a version string
 * from a version-info table and turns SQL errors into BaseTeamsException.
 */
package com.eldanex.server.metadata.admin.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.metadata.MetadataModelCategoryMap;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.entity.util.JDBCUtil;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.metadata.entity.MetadataEntityStorageManager;
import com.eldanex.server.metadata.entity.MetadataFieldDomainEntityStorageManager;
import com.eldanex.server.metadata.entity.MetadataModelCategoryMapEntity;
import com.eldanex.server.storage.StorageContext;
import com.eldanex.xml.jaxb.util.JaxbSerializationUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveModelCategoryMapFromDBTask extends TeamsTask<MetadataModelCategoryMap[]>{

	
	//////// static /////////
	
	private static final Log log = LogFactory.getLog(RetrieveModelCategoryMapFromDBTask.class);
	
	//////// methods /////////

	@Override
	protected TaskResult<MetadataModelCategoryMap[]> executeTask(
			TaskRequest request, SecuritySession session)
			throws BaseTeamsException {
		log.trace(">>executeTask()");
		
		try{
			MetadataModelCategoryMap[] map = null;
				map = loadModelCategoryMap(request);
				// Serializing the whole array to XML is done only when debug logging is on,
				// because the string exists solely for the log line.
				if(log.isDebugEnabled()) {
					String xmlString = JaxbSerializationUtil.serializeObjectArrayToString(map, "MetadataModelCategoryMaps");
					log.debug("MetadataModelCategoryMaps XML = " + xmlString);
				}
			
			TaskResult<MetadataModelCategoryMap[]> result = 
				new TaskResult<MetadataModelCategoryMap[]>();
			result.setResultObject(map);
			
			log.trace("<<executeTask()");
			
			return result;
		} finally {
			// clear model category map values cache in entity storage manager and field domain entity storage manager.
			MetadataEntityStorageManager.getInstance().clearLocalCache();
			// Runs in the finally block, so both caches are cleared even when loading throws, and
			// only after the result has been built from them.
			MetadataFieldDomainEntityStorageManager.getInstance().clearLocalCache();
		}
	}

	private MetadataModelCategoryMap[] loadModelCategoryMap(TaskRequest request) 
		throws BaseTeamsException{ 
		
		List<MetadataModelCategoryMapEntity> modelCategoryMapEntities = 
			MetadataEntityStorageManager.getInstance().retrieveModelCategoryMapEntities(request.getStorageContext());
		
		// The array is sized from the entity list, so an empty list gives an empty array rather
		// than null; a null list would fail here.
		MetadataModelCategoryMap[] modelCategoryMapArray = 
			new MetadataModelCategoryMap[modelCategoryMapEntities.size()];
		
		for(int i = 0; i < modelCategoryMapEntities.size(); i++){
			MetadataModelCategoryMapEntity entity = modelCategoryMapEntities.get(i);
			modelCategoryMapArray[i] = 
				new MetadataModelCategoryMap(entity.getCategoryId(), entity.getModelId(), entity.getCategorySequence());
		}
		
		return modelCategoryMapArray;
	}
	
	/**
	 * Joins major and minor version with a dot, reading only the first matching row. With no match
	 * both parts stay null and StringBuilder appends them as the text "null", giving "null.null".
	 */
	private String retrieveVersionInfo(StorageContext storageContext) throws BaseTeamsException { 
		String majorVersion = null; 
		String minorVersion = null; 
		StringBuilder version = new StringBuilder();
		Connection connection = storageContext.getJDBCConnection();
		PreparedStatement versionStatement= null; 
		ResultSet resultSet = null; 
		try { 
			String metadataVersionQuery = "Select major_version, minor_version from eldanex_version_info where component = ? "; 
			versionStatement = connection.prepareStatement(metadataVersionQuery);
			// The component name is bound as a query parameter, so only the METADATA row is
			// selected.
			versionStatement.setString(1, "METADATA");

			resultSet = versionStatement.executeQuery(); 

			if(resultSet.next()) { 
				majorVersion = resultSet.getString(1);
				minorVersion = resultSet.getString(2);
			}
		}catch (SQLException e) { 
			// throwSQLException always throws, so after an SQL error control never reaches the
			// append below.
			throwSQLException(e, "Caught SQL Exception while loading " +
			"metadata configuration version info.");
		}finally{ 
			// Only the statement and result set are closed here; the connection comes from the
			// storage context and is left open for it to manage.
			JDBCUtil.closeStatementAndResultSetWithoutSQLException(
					versionStatement, resultSet);
		} 
		
		version.append(majorVersion).append(".").append(minorVersion);
		return version.toString();
	}

	/**
	 * Wraps the SQL error in a BaseTeamsException with a fixed message id and the given debug
	 * text, keeps the SQL error as its cause, and always throws.
	 */
	private void throwSQLException(SQLException e, String debugMsg)
			throws BaseTeamsException {
		String msgId = "message.error.user.sql.exception";
		
		BaseTeamsException bte = 
			new BaseTeamsException(msgId,debugMsg);
		bte.initCause(e);
		
		throw bte;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		
	}
}
