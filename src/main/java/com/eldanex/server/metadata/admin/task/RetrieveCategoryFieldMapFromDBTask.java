/*
 * Loads the category-to-field mappings from storage and returns them as an array of
 * MetadataCategoryFieldMap. executeTask calls loadCategoryFieldMap, which turns each
 * MetadataCategoryFieldMapEntity from MetadataEntityStorageManager into a map object holding
 * category id, field id and field sequence. When debug logging is on, the array is also serialized
 * to XML for the log. Whether loading succeeds or throws, the local caches of
 * MetadataEntityStorageManager and MetadataFieldDomainEntityStorageManager are cleared afterwards.
 */
package com.eldanex.server.metadata.admin.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.metadata.MetadataCategoryFieldMap;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.entity.util.JDBCUtil;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.metadata.entity.MetadataCategoryFieldMapEntity;
import com.eldanex.server.metadata.entity.MetadataEntityStorageManager;
import com.eldanex.server.metadata.entity.MetadataFieldDomainEntityStorageManager;
import com.eldanex.server.storage.StorageContext;
import com.eldanex.xml.jaxb.util.JaxbSerializationUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveCategoryFieldMapFromDBTask extends
		TeamsTask<MetadataCategoryFieldMap[]> {

	private static final Log log = LogFactory
			.getLog(RetrieveCategoryFieldMapFromDBTask.class);

	@Override
	protected TaskResult<MetadataCategoryFieldMap[]> executeTask(
			TaskRequest request, SecuritySession session)
			throws BaseTeamsException {
		log.trace(">>executeTask()");

		try {
			// The null start value is always replaced, since loadCategoryFieldMap either returns
			// an array or throws.
			MetadataCategoryFieldMap[] map = null;

			map = loadCategoryFieldMap(request);

			// The guard keeps the XML serialization of the whole array from running when debug
			// output is off; the root element is named MetadataCategoryFieldMaps.
			if (log.isDebugEnabled()) {
				String xmlString = JaxbSerializationUtil
						.serializeObjectArrayToString(map,
								"MetadataCategoryFieldMaps");
				log.debug("MetadataCategoryFieldMaps XML = " + xmlString);
			}

			// Place result object
			TaskResult<MetadataCategoryFieldMap[]> result = new TaskResult<MetadataCategoryFieldMap[]>();
			result.setResultObject(map);

			log.trace("<<executeTask()");
			return result;
		} finally {
			// Placed in finally so both caches are cleared after the result is built and also when
			// loading throws.
			MetadataEntityStorageManager.getInstance().clearLocalCache();
			MetadataFieldDomainEntityStorageManager.getInstance()
					.clearLocalCache();
		}
	}

	/**
	 * Keeps the order of the entity list, so entry i becomes array element i; an empty list gives
	 * an empty array, not null.
	 */
	private MetadataCategoryFieldMap[] loadCategoryFieldMap(TaskRequest request)
			throws BaseTeamsException {
		List<MetadataCategoryFieldMapEntity> categoryFieldMapEntities = MetadataEntityStorageManager
				.getInstance().retrieveCategoryFieldMapEntities(
						request.getStorageContext());

		// The array is sized from the list before the loop, so every slot is filled exactly once.
		MetadataCategoryFieldMap[] categoryFieldMapArray = new MetadataCategoryFieldMap[categoryFieldMapEntities
				.size()];
		for (int i = 0; i < categoryFieldMapEntities.size(); i++) {
			MetadataCategoryFieldMapEntity entity = categoryFieldMapEntities
					.get(i);
			// Each entity yields a new MetadataCategoryFieldMap built from its category id, field
			// id and field sequence, passed in that order.
			categoryFieldMapArray[i] = new MetadataCategoryFieldMap(
					entity.getCategoryId(), entity.getFieldId(),
					entity.getFieldSequence());
		}

		return categoryFieldMapArray;
	}

	private String retrieveVersionInfo(StorageContext storageContext)
			throws BaseTeamsException {
		String majorVersion = null;
		String minorVersion = null;
		StringBuilder version = new StringBuilder();

		Connection connection = storageContext.getJDBCConnection();
		PreparedStatement versionStatement = null;
		ResultSet resultSet = null;
		try {
			String metadataVersionQuery = "Select major_version, minor_version from eldanex_version_info where component = ? ";
			versionStatement = connection
					.prepareStatement(metadataVersionQuery);
			versionStatement.setString(1, "METADATA");
			resultSet = versionStatement.executeQuery();
			if (resultSet.next()) {
				majorVersion = resultSet.getString(1);
				minorVersion = resultSet.getString(2);
			}
		} catch (SQLException e) {
			throwSQLException(e,
					"Caught SQL Exception while loading metadata configuration version info.");
		} finally {
			// ALWAYS close result set and statement
			JDBCUtil.closeStatementAndResultSetWithoutSQLException(
					versionStatement, resultSet);
		}

		version.append(majorVersion).append(".").append(minorVersion);
		return version.toString();
	}

	private void throwSQLException(SQLException e, String debugMsg)
			throws BaseTeamsException {
		String msgId = "message.error.user.sql.exception";
		BaseTeamsException bte = new BaseTeamsException(msgId, debugMsg);
		bte.initCause(e);
		throw bte;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {

	}

}
