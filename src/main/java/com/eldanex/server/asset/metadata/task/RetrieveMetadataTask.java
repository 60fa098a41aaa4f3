package com.eldanex.server.asset.metadata.task;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetContentInfo;
import com.eldanex.asset.AssetIdMap;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.MetadataFieldConstants;
import com.eldanex.common.cache.CacheManager;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.lang.DuplicateObjectChecker;
import com.eldanex.common.sql.SqlStatementData;
import com.eldanex.common.sql.SqlUtil;
import com.eldanex.content.ContentManagerInfo;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.CascadingDomainValue;
import com.eldanex.metadata.DomainValue;
import com.eldanex.metadata.MetadataCollection;
import com.eldanex.metadata.MetadataElement;
import com.eldanex.metadata.MetadataField;
import com.eldanex.metadata.MetadataModel;
import com.eldanex.metadata.MetadataTableField;
import com.eldanex.metadata.MetadataTableFieldSortCriteria;
import com.eldanex.metadata.MetadataTableSortRequest;
import com.eldanex.metadata.MetadataUtils;
import com.eldanex.metadata.MetadataValue;
import com.eldanex.metadata.MultilingualMetadataValue;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.content.task.RetrieveAssetContentInfoTask;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.metadata.entity.AssetMetadataFieldLockStorageManager;
import com.eldanex.server.asset.task.AssetTask;
import com.eldanex.server.common.entity.DatabaseConfiguration;
import com.eldanex.server.common.plugin.ServerPluginResources;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.content.task.RetrieveContentManagerInfoMapTask;
import com.eldanex.server.metadata.MetadataFieldsDataMap;
import com.eldanex.server.metadata.entity.ExtMetaDatasourceEntity;
import com.eldanex.server.metadata.entity.ExtMetaDatasourceEntityStorageManager;
import com.eldanex.server.metadata.entity.MetadataEntityStorageManager;
import com.eldanex.server.metadata.entity.MetadataFieldEntity;
import com.eldanex.server.metadata.entity.MetadataModelEntity;
import com.eldanex.server.metadata.entity.MetadataTableEntity;
import com.eldanex.server.metadata.task.RetrieveModelsTask;
import com.eldanex.server.metadata.util.MetadataSqlBuilderUtil;
import com.eldanex.server.metadata.util.MetadataTaskUtils;
import com.eldanex.server.storage.StorageContext;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.eldanex.server.user.preference.task.RetrieveUserPreferenceDataTask;
import com.eldanex.server.video.StreamingUrlGenerator;
import com.eldanex.server.video.util.VideoMetadataUtil;
import com.eldanex.user.preference.UserPreferenceData;
import com.eldanex.video.Generator.StreamingURLGenerator;

import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This task will retrieve metadata for specified fields for a list of assets.
 * These assets can be identified by specifying an array of AssetIdentifiers,
 * or an array of asset entities. This array of asset entities or asset ids will
 * be referred to simply as the "list of asset ids" in this javadoc.
 * 
 */
public final class RetrieveMetadataTask extends AssetTask<AssetIdMap<MetadataCollection>> {

	/** Logger for this class */
	private static final Log log = LogFactory.getLog(RetrieveMetadataTask.class);

	/**
	 * The ids of the fields whose metadata will be retrieved.
	 */
	private TeamsIdentifier[] _fieldIds;

	/**
	 * The list of asset ids is processed in batches of at most this many ids.
	 */
	private static final int MAX_BATCH_SIZE = 2000;

	/**
	 * If non-null, holds the sort criteria used when retrieving tabular fields.
	 * 
	 * @see com.eldanex.metadata.MetadataTableFieldSortCriteria
	 */
	private MetadataTableSortRequest _tableSortRequest;

	private SecuritySession _session;

	private TaskRequest _request;

	private static MetadataTaskUtils metadataTaskUtils = MetadataTaskUtils.getInstance();

	private static final String VIDEO = "VIDEO";
	private static final String TRANSCODE = "TRANSCODE";
	private static final String STREAMING_URL_GENERATOR = "STREAMING_URL_GENERATOR";
	private static final String DEFAULT_URL_GENERATOR_IMPL = "com.eldanex.server.video.DefaultStreamingUrlGenerator";
	private Map<String, String> assetIdToContentType = new HashMap<String, String>();
	
	/**
	 * If true, only metadata fields that are valid for the given assets
	 * metadata model will be returned in the result map. By default, if there
	 * are metadata fields configured on an asset that are not valid for the
	 * asset's assigned metadata model, they would be returned.
	 */
	private boolean filterFieldsByModel = false;

	/**
	 * The Id of the user preference to filter fields.
	 */
	private TeamsIdentifier preferenceId;

	/**
	 * Mapping the metadata fields based on the metadata model id.
	 */
	private Map<TeamsIdentifier, List<TeamsIdentifier>> modelIdToFilterFieldsMap;

	/** If true, multilingual metadata values are retrieved. */
	private boolean _loadMultilingualMetadata = false;

	public RetrieveMetadataTask() {
		super((AssetIdentifier[]) null);
	}

	/**
	 * Creates a new <code>RetrieveMetadataTask</code> instance which will
	 * retrieve metadata for the given asset identifiers and metadata field ids.
	 * 
	 * @param assetIds an array of asset identifiers
	 * @param fieldIds an array of metadata field identifiers
	 */
	public RetrieveMetadataTask(AssetIdentifier[] assetIds, TeamsIdentifier[] fieldIds) {
		super(assetIds);
		setFieldIds(fieldIds);

	}

	/**
	 * Same as above, but accepts asset entities and also specifies whether to
	 * load multilingual metadata.
	 */
	public RetrieveMetadataTask(AssetEntity[] assets, TeamsIdentifier[] fieldIds,
			boolean loadMultilingualMetadata) {
		super(assets);
		setFieldIds(fieldIds);
		setLoadMultilingualMetadata(loadMultilingualMetadata);
	}

	/**
	 * Same as above, but accepts any array of asset entities. The asset ids of
	 * the asset entities will be used.
	 */
	public RetrieveMetadataTask(AssetEntity[] assets, TeamsIdentifier[] fieldIds) {
		super(assets);
		setFieldIds(fieldIds);
	}

	/**
	 * Same as above, but accepts a single asset entity.
	 * 
	 * @param assetEntity
	 * @param fieldIds
	 */
	public RetrieveMetadataTask(AssetEntity assetEntity, TeamsIdentifier[] fieldIds) {
		super(new AssetEntity[] { assetEntity });
		setFieldIds(fieldIds);
	}

	/**
	 * Same as above, but also takes sort criteria for tabular fields.
	 * 
	 * @see com.eldanex.metadata.MetadataTableFieldSortCriteria
	 */
	public RetrieveMetadataTask(AssetEntity[] assets, TeamsIdentifier[] fieldIds,
			MetadataTableSortRequest tableSortRequest) {
		super(assets);
		setFieldIds(fieldIds);
		setTableSortRequest(tableSortRequest);
	}

	public RetrieveMetadataTask(AssetIdentifier[] assetIds, TeamsIdentifier[] fieldIds,
			MetadataTableSortRequest tableSortRequest) {

		super(assetIds);
		setFieldIds(fieldIds);
		setTableSortRequest(tableSortRequest);
	}

	/**
	 * Same as above, but can be configured to filter metadata by model. Uses
	 * asset entities.
	 */
	public RetrieveMetadataTask(AssetEntity[] assets, TeamsIdentifier preferenceId,
			boolean filterFieldsByModel, MetadataTableSortRequest tableSortRequest) {
		super(assets);
		setPreferenceId(preferenceId);
		setFilterFieldsByModel(filterFieldsByModel);
		setTableSortRequest(tableSortRequest);
	}

	/**
	 * Same as above, but can be configured to filter metadata by model. Uses
	 * asset entities.
	 */
	public RetrieveMetadataTask(AssetEntity[] assets, TeamsIdentifier[] fieldIds,
			TeamsIdentifier preferenceId, boolean filterFieldsByModel,
			MetadataTableSortRequest tableSortRequest) {
		super(assets);
		setFieldIds(fieldIds);
		setPreferenceId(preferenceId);
		setFilterFieldsByModel(filterFieldsByModel);
		setTableSortRequest(tableSortRequest);
	}

	/**
	 * Same as above, but also specifies whether to load multilingual metadata.
	 */
	public RetrieveMetadataTask(AssetEntity[] assets, TeamsIdentifier[] fieldIds,
			TeamsIdentifier preferenceId, boolean filterFieldsByModel,
			MetadataTableSortRequest tableSortRequest, boolean loadMultilingualMetadata) {
		super(assets);
		setFieldIds(fieldIds);
		setPreferenceId(preferenceId);
		setFilterFieldsByModel(filterFieldsByModel);
		setTableSortRequest(tableSortRequest);
		setLoadMultilingualMetadata(loadMultilingualMetadata);
	}

	/**
	 * Same as above, but also specifies whether to load multilingual metadata.
	 */
	public RetrieveMetadataTask(AssetIdentifier[] assets, TeamsIdentifier[] fieldIds,
			TeamsIdentifier preferenceId, boolean filterFieldsByModel,
			MetadataTableSortRequest tableSortRequest, boolean loadMultilingualMetadata) {
		super(assets);
		setFieldIds(fieldIds);
		setPreferenceId(preferenceId);
		setFilterFieldsByModel(filterFieldsByModel);
		setTableSortRequest(tableSortRequest);
		setLoadMultilingualMetadata(loadMultilingualMetadata);
	}

	@Override
	protected TaskResult<AssetIdMap<MetadataCollection>> executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		log.trace(">>executeTask()");

		TaskResult<AssetIdMap<MetadataCollection>> res = new TaskResult<AssetIdMap<MetadataCollection>>();

		this._request = request;
		this._session = session;

		// load assets
		super.loadAssetsAndSetAssetIds(request, true, session);
         
		setAssetIdToContentTypeMap();
		List<TeamsIdentifier> preferredMetadataFields = null;
		if (preferenceId != null) {
			preferredMetadataFields = getPreferredMetadataFieldIds(preferenceId, request, session);
		}

		TeamsIdentifier[] metadataFieldIds = null;
		// Preference fields come first and the explicitly requested ids are appended without
		// repeats, so the result has no duplicates.
		if (preferredMetadataFields != null && preferredMetadataFields.size() > 0) {
			if (_fieldIds != null) {
				preferredMetadataFields = new ArrayList<TeamsIdentifier>(preferredMetadataFields);
				for (TeamsIdentifier fieldId : _fieldIds) {
					if (!preferredMetadataFields.contains(fieldId)) {
						// This adds to a copy of the list returned by getPreferredMetadataFieldIds,
						// so the list stored in the session cache is left as it was.
						preferredMetadataFields.add(fieldId);
					}
				}
			}
			metadataFieldIds = preferredMetadataFields.toArray(new TeamsIdentifier[] {});
		} else if (_fieldIds != null) {
			metadataFieldIds = _fieldIds;
		}

		// With neither a preference nor field ids the task returns an empty map without querying
		// anything.
		if (metadataFieldIds != null) {
			int noOfFields = metadataFieldIds.length;

			// filter out the list of metadata fields based on user permissions
			metadataFieldIds = metadataTaskUtils.filterFields(metadataFieldIds, request, session);

			if (metadataFieldIds == null) {
				log.warn("message.error.security.field.do-not-have-permission" + "User does not have permission to some restricted fields ");

			} else if (metadataFieldIds != null && noOfFields != metadataFieldIds.length) {
				log.warn("message.error.security.field.do-not-have-permission" + "User does not have permission to some restricted fields ");
			}

			MetadataField[] fields = retrieveFields(metadataFieldIds);
			log.debug("Got fields");

			// setup a map to hold our results;
			AssetIdMap<MetadataCollection> assetIdToMetadataCollectionMap = buildAssetIdToMetadataCollectionMap(fields);

			// build a object to help us map fields into tables
			MetadataFieldsDataMap fieldsMap = new MetadataFieldsDataMap(fields);

			// retrieve the scalar metadata
			if (fieldsMap.getScalarTableNames().size() > 0) {
				log.debug("Scalar metadata found.");
				retrieveScalarMetadata(fieldsMap, assetIdToMetadataCollectionMap);
			}

			// Multilingual values are added onto scalar values, so this step must run after
			// retrieveScalarMetadata.
			if (_loadMultilingualMetadata && fieldsMap.getScalarMultilingualTableNames().size() > 0) {
				log.debug("Scalar multilingual metadata found.");
				retrieveScalarMultilingualMetadata(fieldsMap, assetIdToMetadataCollectionMap);
			}

			// retrieve the tabular metadata
			if (fieldsMap.getTabularTableNames().size() > 0) {

				log.debug("Tabular metadata found.");
				retrieveTabularMetadata(fieldsMap, assetIdToMetadataCollectionMap);

			}

			// retrieve the external metadata, if any - the external metadata
			// will be used to complete the asset metadata collections
			if (fieldsMap.getExternalDatasourceIds().size() > 0) {
				log.debug("External metadata found.");
				retrieveExternalMetadata(request.getStorageContext(), fieldsMap,
						assetIdToMetadataCollectionMap, session);
			} // end if external metadata found

			// retrieve metadata field locks
			AssetMetadataFieldLockStorageManager manager = new AssetMetadataFieldLockStorageManager();
			Map<AssetIdentifier, List<TeamsIdentifier>> assetMetadataFieldLockMap = new HashMap<AssetIdentifier, List<TeamsIdentifier>>();
			// The lock map stays empty when no field is locked anywhere, which skips the per-asset
			// lock query.
			if (manager.hasLockedMetadataFields(request.getStorageContext())) {
				assetMetadataFieldLockMap = manager.getMapOfAssetIdsToMetadataFieldIds(
						super.getAssetIdList(), request.getStorageContext(), session);
			}
			// assign locked values to proper metadata fields
			lockMetadataFieldsOnAssets(assetIdToMetadataCollectionMap, assetMetadataFieldLockMap);

			// Filtering runs last so locked flags and external values are already set on the
			// elements that are kept.
			if (filterFieldsByModel) {
				updateAssetMetadataWithValidFields(assetIdToMetadataCollectionMap, metadataFieldIds,
						request, session);
			}

			res.setResultObject(assetIdToMetadataCollectionMap);

			log.trace("<<executeTask()");
		} else {
			res.setResultObject(new AssetIdMap<MetadataCollection>());
		}
		return res;
	}

	public void lockMetadataFieldsOnAssets(AssetIdMap assetIdToMetadataCollectionMap,
			Map<AssetIdentifier, List<TeamsIdentifier>> assetIdToMetadataFieldIdMap) {

		Iterator<AssetIdentifier> assetIdentifierIterator = assetIdToMetadataCollectionMap.asMap()
				.keySet().iterator();
		AssetIdentifier assetId = null;
		MetadataCollection collection = null;

		while (assetIdentifierIterator.hasNext()) {
			assetId = assetIdentifierIterator.next();
			collection = (MetadataCollection) assetIdToMetadataCollectionMap
					.getAssociatedObjectForAssetId(assetId);
			lockMetadataFieldValuesOnCollection(collection, assetIdToMetadataFieldIdMap.get(assetId));
		}

	}

	public void lockMetadataFieldValuesOnCollection(MetadataCollection collection,
			List<TeamsIdentifier> lockedMetadataFieldIds) {

		TeamsIdentifier id = null;

		// An asset with no locked fields has no map entry, so a null list just means nothing to
		// lock.
		if (lockedMetadataFieldIds == null || collection == null) {
			return;
		}

		for (MetadataElement element : collection.getMetadataElementList()) {
			if (element.isField() == false) {
				continue;
			}

			// For a tabular field every non-null row value is marked locked, not just the first.
			if (element.isTabular()) {
				id = ((MetadataTableField) element).getId();

				if (lockedMetadataFieldIds.contains(id)) {
					MetadataValue[] values = ((MetadataTableField) element).getValues();
					for (MetadataValue value : values) {
						if (value ==null) {
							continue;
						}
						value.setIsLocked(true);
					}
				}

			} else {
				id = ((MetadataField) element).getId();

				// if the field in the collection is a locked metadata field
				// update the value
				if (lockedMetadataFieldIds.contains(id)) {

					MetadataValue value = ((MetadataField) element).getValue();

					if (value != null) {
						((MetadataField) element).getValue().setIsLocked(true);
					}
				}
			}
		}

	}

	/**
	 * Retrieves external metadata and stores it into the provided map.
	 * 
	 * @param context the storage context
	 * @param fieldsMap the map of metadata field data
	 * @param assetIdToMetadataCollectionMap the map used to store the retrieved
	 *            metadata
	 * @param session user session
	 * @throws BaseTeamsException in case of problems
	 */
	private void retrieveExternalMetadata(StorageContext context, MetadataFieldsDataMap fieldsMap,
			AssetIdMap assetIdToMetadataCollectionMap, SecuritySession session)
			throws BaseTeamsException {
		log.debug(">>retrieveExternalMetadata()");

		Iterator extIds = fieldsMap.getExternalDatasourceIds().iterator();
		boolean debug = log.isDebugEnabled();

		ServerPluginResources resources = new ServerPluginResources(context, session);

		while (extIds.hasNext()) {
			TeamsIdentifier extId = (TeamsIdentifier) extIds.next();
			if (debug) {
				log.debug("Processing external datasource " + extId);
			}

			ExtMetaDatasourceEntity dsEntity = ExtMetaDatasourceEntityStorageManager.getInstance()
					.retrieveDatasourceById(extId, context, session);

			// determine which fields are associated with the current datasource
			List fieldList = fieldsMap.getFieldsForExternalDatasourceId(extId);

			// build a map which uses asset ids as keys and values of
			// MetadataCollections
			// that is populated with metadata fields associated with the
			// current datasource
			AssetIdMap<MetadataCollection> extAssetIdToMCMap = buildAssetIdToMetadataCollectionMap((MetadataField[]) fieldList
					.toArray(new MetadataField[fieldList.size()]));
			log.debug("Calling datasource...");

			// The datasource fills a separate map built only from its own fields; its values are
			// then copied into the main result map.
			dsEntity.getDatasource().retrieveMetadataValuesForAssetsByAssetId(extAssetIdToMCMap,
					this._tableSortRequest, resources);
			if (debug) {
				log.debug("Datasource returned the map:" + extAssetIdToMCMap);
			}

			RetrieveMetadataTaskHelper.copyMetadataValuesBetweenMaps(extAssetIdToMCMap,
					assetIdToMetadataCollectionMap, this._request, session);
		}

		log.debug("<<retrieveExternalMetadata()");

	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
			throws BaseTeamsException {
		super.validateRequestAndParameters(request, session);
		// Duplicate ids are rejected before execution with the ComponentMsg655385 error.
		checkForDuplicateFields();
	}

	/**
	 * Iterates through all tables containing tabular metadata, retrieving the
	 * values for the fields on those tables. The field values are stored into
	 * the provided map of asset ids to metadata collections
	 * 
	 * @param fieldsMap
	 * @param assetIdToMetadataCollectionMap
	 * @throws BaseTeamsException
	 */
	private void retrieveTabularMetadata(MetadataFieldsDataMap fieldsMap,
			AssetIdMap assetIdToMetadataCollectionMap) throws BaseTeamsException {
		log.trace(">>retrieveTabularMetadata()");

		boolean debug = log.isDebugEnabled();
		Iterator tableNames = fieldsMap.getTabularTableNames().iterator();
		while (tableNames.hasNext()) {
			String table = (String) tableNames.next();
			if (debug) {
				log.debug("Processing table " + table);
			}

			List fieldList = fieldsMap.getTabularFieldsForTable(table);

			MetadataTableFieldSortCriteria[] sortCriteria = null;

			if (this._tableSortRequest != null) {
				// All fields of one tabular table share the parent table, so the first field is
				// enough to look up its sort criteria.
				TeamsIdentifier parentTableId = ((MetadataTableField) fieldList.get(0))
						.getParentTable().getId();
				sortCriteria = this._tableSortRequest.getSortCriteriaForTable(parentTableId);
				if (debug) {
					log.debug("Sort criteria=" + sortCriteria);
				}

			}

			// break up requests into whatever the max batch size is
			AssetIdentifier[] assetIds = super.getAssetIds();
			// Integer division gives the number of full batches; for example 4500 ids give two
			// batches of 2000, and the remainder check below handles the last 500.
			for (int i = 0; i < (assetIds.length / MAX_BATCH_SIZE); i++) {
				AssetIdentifier[] subArray = new AssetIdentifier[MAX_BATCH_SIZE];

				System.arraycopy(assetIds, i * MAX_BATCH_SIZE, subArray, 0, MAX_BATCH_SIZE);
				retrieveTabularMetadataBatch(subArray, table, fieldList, sortCriteria,
						assetIdToMetadataCollectionMap);
			}

			// The remainder batch starts at the first id after the full batches; for 4500 ids that
			// is index 4000 with 500 ids.
			if (assetIds.length % MAX_BATCH_SIZE != 0) {
				// also do the rest

				AssetIdentifier[] subArray = new AssetIdentifier[assetIds.length % MAX_BATCH_SIZE];

				System.arraycopy(assetIds, assetIds.length / MAX_BATCH_SIZE * MAX_BATCH_SIZE,
						subArray, 0, assetIds.length % MAX_BATCH_SIZE);

				retrieveTabularMetadataBatch(subArray, table, fieldList, sortCriteria,
						assetIdToMetadataCollectionMap);
			}

		}

		log.trace("<<retrieveTabularMetadata()");
	}

	private void retrieveTabularMetadataBatch(AssetIdentifier[] subArray, String table,
			List fieldList, MetadataTableFieldSortCriteria[] sortCriteria,
			AssetIdMap assetIdToMetadataCollectionMap) throws BaseTeamsException {
		PreparedStatement s = null;
		ResultSet rs = null;

		try {

			Connection c = this._request.getStorageContext().getJDBCConnection();
			// Whether the table has a SEQ_NUM column is checked on each batch before the SQL is
			// built, since the SQL depends on it.
			boolean containsTableSequenceColumn = MetadataSqlBuilderUtil.containsColumn(c, table,
					"SEQ_NUM");

			SqlStatementData sql = MetadataSqlBuilderUtil.buildTabularMetadataRetrievalSql(table,
					fieldList, subArray, sortCriteria, containsTableSequenceColumn);
			if (log.isDebugEnabled()) {
				log.debug("Executing sql: " + sql.getSql());
			}

			s = c.prepareStatement(sql.getSql());

			if (sql.getObjectToBoundVariableIndexMap() != null
					&& sql.getObjectToBoundVariableIndexMap().size() > 0) {
				Set<Map.Entry> entries = sql.getObjectToBoundVariableIndexMap().entrySet();

				// Only String bind values are set; a non-String entry is skipped and its
				// placeholder is left unbound.
				for (Map.Entry entry : entries) {
					if (entry.getValue() instanceof String) {
						s.setString((Integer) entry.getKey(), (String) entry.getValue());
					}
				}
			}
			rs = s.executeQuery();

			log.debug("Query complete.");

			fillTabularMetadata(rs, assetIdToMetadataCollectionMap, sql);

			// Closing here is repeated in finally; a second close on already closed JDBC objects
			// is allowed and has no effect.
			try {
				rs.close();
				s.close();
			} catch (SQLException se) {
				log.warn("Unable to close result set:" + se, se);
			}
		} catch (SQLException e) {
			throw new BaseTeamsException("message.error.default", "database error", e);
		}

		finally {
			try {

				if (rs != null) {
					rs.close();
				}

				if (s != null) {
					s.close();
				}

			} catch (SQLException e) {
				String msg = new StringBuffer("SQLException while closing statement:").append(e)
						.toString();
				log.warn(msg, e);
			}
		} // end finally
	}

	private void retrieveScalarMultilingualMetadata(MetadataFieldsDataMap fieldsMap,
			AssetIdMap assetIdToMetadataCollectionMap) throws BaseTeamsException {
		log.trace(">>retrieveScalarMultilingualMetadata()");

		boolean debug = log.isDebugEnabled();
		Iterator tableNames = fieldsMap.getScalarMultilingualTableNames().iterator();
		while (tableNames.hasNext()) {
			String table = (String) tableNames.next();
			if (debug) {
				log.debug("Processing table " + table);
			}

			List<MetadataField> fieldList = fieldsMap.getScalarMultilingualFieldsForTable(table);

			AssetIdentifier[] assetIds = super.getAssetIds();
			for (int i = 0; i < (assetIds.length / MAX_BATCH_SIZE); i++) {
				AssetIdentifier[] subArray = new AssetIdentifier[MAX_BATCH_SIZE];

				System.arraycopy(assetIds, i * MAX_BATCH_SIZE, subArray, 0, MAX_BATCH_SIZE);
				retrieveScalarMultilingualMetadataBatch(subArray, table, fieldList,
						assetIdToMetadataCollectionMap);
			}

			if (assetIds.length % MAX_BATCH_SIZE != 0) {
				// also do the rest

				AssetIdentifier[] subArray = new AssetIdentifier[assetIds.length % MAX_BATCH_SIZE];

				System.arraycopy(assetIds, assetIds.length / MAX_BATCH_SIZE * MAX_BATCH_SIZE,
						subArray, 0, assetIds.length % MAX_BATCH_SIZE);

				retrieveScalarMultilingualMetadataBatch(subArray, table, fieldList,
						assetIdToMetadataCollectionMap);
			}

		}

		log.trace("<<retrieveScalarMultilingualMetadata()");
	}

	private void retrieveScalarMultilingualMetadataBatch(AssetIdentifier[] subArray, String table,
			List<MetadataField> fieldList, AssetIdMap assetIdToMetadataCollectionMap)
			throws BaseTeamsException {
		PreparedStatement s = null;
		ResultSet rs = null;

		try {

			Connection c = this._request.getStorageContext().getJDBCConnection();

			SqlStatementData sql = MetadataSqlBuilderUtil
					.buildScalarMultilingualMetadataRetrievalSql(table, fieldList, subArray);
			if (log.isDebugEnabled()) {
				log.debug("Executing sql: " + sql.getSql());
			}

			s = c.prepareStatement(sql.getSql());

			if (sql.getObjectToBoundVariableIndexMap() != null
					&& sql.getObjectToBoundVariableIndexMap().size() > 0) {
				Set<Map.Entry> entries = sql.getObjectToBoundVariableIndexMap().entrySet();

				for (Map.Entry entry : entries) {
					if (entry.getValue() instanceof String) {
						s.setString((Integer) entry.getKey(), (String) entry.getValue());
					}
				}
			}
			rs = s.executeQuery();

			log.debug("Query complete.");

			fillScalarMultilingualMetadata(rs, assetIdToMetadataCollectionMap, sql);

			try {
				rs.close();
				s.close();
			} catch (SQLException se) {
				log.warn("Unable to close result set:" + se, se);
			}
		} catch (SQLException e) {
			throw new BaseTeamsException("message.error.default", "database error", e);
		}

		finally {
			try {

				if (rs != null) {
					rs.close();
				}

				if (s != null) {
					s.close();
				}

			} catch (SQLException e) {
				String msg = new StringBuffer("SQLException while closing statement:").append(e)
						.toString();
				log.warn(msg, e);
			}
		} // end finally
	}

	/**
	 * Fills the tabular fields of the collections in the map from the result
	 * set of a tabular query.
	 * 
	 * @param rs the result set returned from the query
	 * @param assetIdToMetadataCollectionMap the map used to store the
	 *            MetadataField data
	 * @param sql
	 */
	private void fillTabularMetadata(ResultSet rs, AssetIdMap assetIdToMetadataCollectionMap,
			SqlStatementData sql) throws BaseTeamsException, SQLException {
		log.debug(">>fillTabularMetadata()");
		TeamsIdentifier[] fieldIds = (TeamsIdentifier[]) sql.getResultSetIndexArray();

		MetadataCollection mc = null;
		String currentId = null; // the current asset id
		// Column 1 holds the asset id and field i is in column i + 2, matching the order of the
		// result set index array built with the SQL.
		int rsOffset = 2; // format is assetId, field1, field2, etc.
		boolean debug = log.isDebugEnabled();
		while (rs.next()) {
			String assetId = rs.getString(1);

			if (debug) {
				log.debug("Processing asset " + assetId);
			}

			// Rows are expected to arrive grouped by asset id; the collection lookup is only
			// repeated when the id changes, so interleaved ids still work but cost extra lookups.
			if (!assetId.equals(currentId)) {
				// our current asset id has changed - get the collection

				mc = (MetadataCollection) assetIdToMetadataCollectionMap
						.getAssociatedObjectForAssetId(new AssetIdentifier(assetId));
				currentId = assetId;
			}

			for (int i = 0; i < fieldIds.length; i++) {
				MetadataTableField tableField = (MetadataTableField) mc
						.findElementById(fieldIds[i]);
				if (debug) {
					log.debug("Processing field " + tableField.getId());
				}
				int index = rsOffset + i;

				MetadataValue value = extractValueFromResultSet(rs, index, tableField);
				// Each row adds one value to every tabular field of the table, so row order
				// decides value order and the sort criteria used in the SQL carry through.
				tableField.addValue(value);
			}

		}

		log.debug("<<fillTabularMetadata()");
	}// fillTabularMetadata()

	private void fillScalarMultilingualMetadata(ResultSet rs,
			AssetIdMap assetIdToMetadataCollectionMap, SqlStatementData sql)
			throws BaseTeamsException, SQLException {
		log.debug(">>fillScalarMultilingualMetadata()");
		TeamsIdentifier[] fieldIds = (TeamsIdentifier[]) sql.getResultSetIndexArray();

		MetadataCollection mc = null;
		String currentId = null; // the current asset id
		// Columns 1 and 2 hold the asset id and locale id, so field i is in column i + 3; for
		// example the first field (i = 0) is column 3.
		int rsOffset = 3; // format is assetId, localeId, field1, field2, etc.
		boolean debug = log.isDebugEnabled();
		while (rs.next()) {
			String assetId = rs.getString(1);
			String localeId = rs.getString(2);

			if (debug) {
				log.debug("Processing asset " + assetId);
			}

			if (!assetId.equals(currentId)) {
				// our current asset id has changed - get the collection

				mc = (MetadataCollection) assetIdToMetadataCollectionMap
						.getAssociatedObjectForAssetId(new AssetIdentifier(assetId));
				currentId = assetId;
			}

			for (int i = 0; i < fieldIds.length; i++) {
				MetadataField multilingualField = (MetadataField) mc.findElementById(fieldIds[i]);
				if (debug) {
					log.debug("Processing field " + multilingualField.getId());
				}

				// use the existing metadata value already
				MetadataValue metdataValue = multilingualField.getValue();

				int index = rsOffset + i;

				MultilingualMetadataValue multilingualValue = extractMultilingualValueFromResultSet(
						rs, index, localeId, multilingualField);
				// A null from the extractor, for a non CHAR field, a domained field or a SQL NULL,
				// is still passed on as is.
				metdataValue.addMultilingualValue(multilingualValue);
			}
		}

		log.debug("<<fillTabularMetadata()");
	}

	private void checkForDuplicateFields() throws BaseTeamsException {
		log.debug("::checkForDuplicateFields()");

		// A null field id array is passed straight to the checker; when preference fields alone
		// are used, that is the normal case.
		Object o = DuplicateObjectChecker.findFirstDuplicate(_fieldIds);
		if (o != null) {
			log.debug("Duplicate found.");

			TeamsIdentifier id = (TeamsIdentifier) o;
			StringBuffer msg = new StringBuffer(
					"Cannot specify the same field twice. Field ").append(id.asString())
					.append(" was found to be a duplicate");
			throw new BaseTeamsException("ComponentMsg655385", msg.toString());

		}
	}

	/**
	 * @param fieldsMap
	 * @param assetIdToMetadataCollectionMap
	 * @throws BaseTeamsException
	 */
	private void retrieveScalarMetadata(MetadataFieldsDataMap fieldsMap,
			AssetIdMap assetIdToMetadataCollectionMap) throws BaseTeamsException {
		log.debug(">>retrieveScalarMetadata()");
		// break up requests into whatever the max batch size is
		AssetIdentifier[] assetIds = super.getAssetIds();
		for (int i = 0; i < (assetIds.length / MAX_BATCH_SIZE); i++) {
			AssetIdentifier[] subArray = new AssetIdentifier[MAX_BATCH_SIZE];

			System.arraycopy(assetIds, i * MAX_BATCH_SIZE, subArray, 0, MAX_BATCH_SIZE);
			retrieveScalarMetadataForBatch(fieldsMap, assetIdToMetadataCollectionMap, subArray);
		}

		if (assetIds.length % MAX_BATCH_SIZE != 0) {
			// also do the rest

			AssetIdentifier[] subArray = new AssetIdentifier[assetIds.length % MAX_BATCH_SIZE];

			System.arraycopy(assetIds, assetIds.length / MAX_BATCH_SIZE * MAX_BATCH_SIZE, subArray,
					0, assetIds.length % MAX_BATCH_SIZE);

			retrieveScalarMetadataForBatch(fieldsMap, assetIdToMetadataCollectionMap, subArray);

		}
	}

	private void retrieveScalarMetadataForBatch(MetadataFieldsDataMap fieldsMap,
			AssetIdMap assetIdToMetadataCollectionMap, AssetIdentifier[] subArray)
			throws BaseTeamsException {

		SqlStatementData scalarSQL = MetadataSqlBuilderUtil.buildScalarMetadataRetrievalSql(
				fieldsMap, subArray);
		log.debug("Scalar SQL built.");

		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			Connection c = _request.getStorageContext().getJDBCConnection();
			ps = c.prepareStatement(scalarSQL.getSql());
			if (scalarSQL.getObjectToBoundVariableIndexMap() != null
					&& scalarSQL.getObjectToBoundVariableIndexMap().size() > 0) {
				Set<Map.Entry> entries = scalarSQL.getObjectToBoundVariableIndexMap().entrySet();

				for (Map.Entry entry : entries) {
					if (entry.getValue() instanceof String) {
						ps.setString((Integer) entry.getKey(), (String) entry.getValue());
					}
				}
			}

			if (log.isDebugEnabled()) {
				log.debug("Executing sql: " + scalarSQL.getSql());
			}

			rs = ps.executeQuery();
			log.debug("Query returned.");

			while (rs.next()) {
				String assetId = rs.getString(1);

				MetadataCollection mc = (MetadataCollection) assetIdToMetadataCollectionMap
						.getAssociatedObjectForAssetId(new AssetIdentifier(assetId));

				// Scalar rows are not grouped per asset like the tabular ones; each row fills one
				// asset's collection directly, so one row per asset is expected.
				fillScalarMetadata(mc, rs, scalarSQL);
				
				// The content type map is built from the loaded asset entities, so a row for an
				// asset not in that list gets null here and no URL is built.
				String contentType = getAssetIdToContentTypeMap(assetId);
				
				// Only video and audio assets get their streaming URL rebuilt, and this runs once
				// per result row after the scalar values are filled.
				if(contentType != null && (contentType.equals(VIDEO) || contentType.equals("AUDIO"))) {
					
					buildAbsoluteURL(assetId, mc);
				}
			}
		} catch (SQLException e) {
			throw new BaseTeamsException("message.error.default", "database error", e);
		}

		finally {
			try {

				if (rs != null) {
					rs.close();
				}

				if (ps != null) {
					ps.close();
				}

			} catch (SQLException e) {
				String msg = new StringBuffer(
						"SQLException, unable to close statement or result set:").append(e)
						.toString();
				log.warn(msg, e);
			}
		} // end finally

		log.debug("<<retrieveScalarMetadata()");
	}

	private MetadataValue extractValueFromResultSet(ResultSet rs, int index, MetadataField field)
			throws SQLException, BaseTeamsException {
		String datatype = field.getDataType();

		TeamsIdentifier fieldId = field.getId();

		Object value = null;

		if ("CHAR".equals(datatype)) {
			value = rs.getString(index);

		} else if ("NUMBER".equals(datatype)) {
			value = rs.getBigDecimal(index);

		} else if ("INTEGER".equals(datatype)) {
			// getInt, getLong and getFloat return 0 for SQL NULL, so the wasNull check below is
			// what turns those zeros back into null.
			value = new Integer(rs.getInt(index));

		} else if ("LONG".equals(datatype)) {
			value = new Long(rs.getLong(index));

		} else if ("FLOAT".equals(datatype)) {
			value = new Float(rs.getFloat(index));

		} else if ("DATE".equals(datatype)) {
			value = rs.getTimestamp(index);

		} else if ("BLOB".equals(datatype)) {
			Blob b = rs.getBlob(index);

			// Without this check a NULL BLOB would be dereferenced when reading its length.
			if (!rs.wasNull()) {
				// Values longer than Integer.MAX_VALUE cannot be held in one byte array or string,
				// so they are rejected before extraction.
				checkFieldSize(fieldId, b.length());
				value = SqlUtil.extractBytesFromBlob(b);
			}

		} else if ("CLOB".equals(datatype)) {

			// Postgres and HANA read CLOB columns as plain strings
			if ((DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.Postgresql) || (DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.HANA) ) {

				value = rs.getString(index);

			} else {

				Clob c = rs.getClob(index);

				if (!rs.wasNull()) {
					checkFieldSize(fieldId, c.length());
					value = SqlUtil.extractStringFromClob(c);
				}
			}

		} else {
			// this shouldn't happen
			log.warn("Unexpected data type:" + datatype + " for field " + fieldId);

		}

		// rs.wasNull() following a call to the appropriate getXXX() method is
		// the
		// recommended way to test for NULL values of primitive datatypes (e.g.
		// int, float)

		if (rs.wasNull()) {
			value = null;
		}

		MetadataValue mv = new MetadataValue(value);

		// Domain lookup runs only for non-null values; the raw value is replaced by the matching
		// domain value object.
		if (value != null && field.isDomained()) {

			// get domain values for the given value
			DomainValue dv = RetrieveMetadataTaskHelper.getDomainValue(field, mv, this._request,
					this._session);

			mv.setValue(dv);

		}
		// An empty cascading group id is treated like no group. When a field is both domained and
		// cascading, the cascading value replaces the domain value.
		if (value != null && field.getCascadingGroupId() != null
				&& !field.getCascadingGroupId().getTeamsId().equals("")) {
			// get cascading domain values for the given value
			CascadingDomainValue cdv = RetrieveMetadataTaskHelper.getCascadingDomainValue(field,
					mv, this._request, this._session);

			mv.setValue(cdv);

		}

		return mv;
	}

	private MultilingualMetadataValue extractMultilingualValueFromResultSet(ResultSet rs,
			int index, String localeId, MetadataField field) throws SQLException,
			BaseTeamsException {

		TeamsIdentifier fieldId = field.getId();

		String value = null;

		// Multilingual values exist only for plain CHAR fields; other types and domained or
		// cascading fields return null after a warning.
		if (!"CHAR".equals(field.getDataType())) {
			// multilingual values will only be retrieved for CHAR fields

			log.warn("Unexpected data type:" + field.getDataType() + " for field " + fieldId);
			return null;
		}

		if (field.isDomained()
				|| (field.getCascadingGroupId() != null && !field.getCascadingGroupId()
						.getTeamsId().equals(""))) {
			// multilingual values are not extracted for domained fields
			log.warn("Attempting to extract multilingual data from domained field for field "
					+ fieldId);
			return null;
		}

		value = rs.getString(index);

		// rs.wasNull() following a call to the appropriate getXXX() method is
		// the
		// recommended way to test for NULL values of primitive datatypes (e.g.
		// int, float)
		if (rs.wasNull()) {
			return null;
		}

		return new MultilingualMetadataValue(localeId, value);
	}

	private void fillScalarMetadata(MetadataCollection col, ResultSet rs, SqlStatementData sql)
			throws BaseTeamsException, SQLException {
		log.debug(">>fillScalarMetadata()");

		TeamsIdentifier[] fieldIds = (TeamsIdentifier[]) sql.getResultSetIndexArray();

		boolean debug = log.isDebugEnabled();
		// Column 1 holds the asset id, so the field at position i of the result set index array is
		// read from column i + 2; for example the third field (i = 2) is column 4.
		int rsOffset = 2;// format is assetId, field1, field2, etc.

		for (int i = 0; i < fieldIds.length; i++) {

			TeamsIdentifier fieldId = fieldIds[i];

			// The field must already be in the collection cloned from the template; a field id
			// missing from it makes mf null and fails with a NullPointerException.
			MetadataField mf = (MetadataField) col.findElementById(fieldId, false);
			String datatype = mf.getDataType();

			if (debug) {
				log.debug("Filling field " + fieldId + ",datatype is " + datatype);
			}

			int index = rsOffset + i;

			MetadataValue mv = extractValueFromResultSet(rs, index, mf);

			mf.setValue(mv);

		}

		log.debug("<<fillScalarMetadata()");

	}

	/**
	 * Verifies that the value of the given field is not too big
	 * 
	 * @param fieldId field identifier
	 * @param fieldValueLength value length
	 */
	private void checkFieldSize(TeamsIdentifier fieldId, long fieldValueLength)
			throws BaseTeamsException {
		// The length comes back as a long; anything above Integer.MAX_VALUE makes the task fail
		// with an exception rather than truncate.
		if (fieldValueLength > Integer.MAX_VALUE) {
			StringBuffer buf = new StringBuffer("The value of field ").append(fieldId).append(
					" exceeds the maximum size allowed for a metadata value.");
			throw new BaseTeamsException("ComponentMsg655384", buf.toString());
		}
	}

	private AssetIdMap<MetadataCollection> buildAssetIdToMetadataCollectionMap(
			MetadataField[] fields) {

		AssetEntity[] assetEntities = super.getAssets();

		// Every asset gets its own deep clone of the template so values filled for one asset never
		// show up on another.
		AssetIdMap<MetadataCollection> ret = new AssetIdMap<MetadataCollection>(assetEntities.length);

		MetadataCollection templateCollection = new MetadataCollection();

		for (int i = 0; i < fields.length; i++) {
			templateCollection.addMetadataElement(fields[i]);
		}

		Map<TeamsIdentifier, List<TeamsIdentifier>> modelsToRequiredFieldsMap = new HashMap<TeamsIdentifier, List<TeamsIdentifier>>();
		for (AssetEntity assetEntity : assetEntities) {
			Asset asset = assetEntity.getAsset();

			MetadataCollection clone = MetadataUtils
					.createDeepClone(templateCollection);

			// Required flags are set per metadata model on each asset's clone; the looked-up list
			// for each model is cached in this local map for the rest of the call.
			if (MetadataUtils.isRequiredFieldsByModelConfigured()) {
				TeamsIdentifier modelId = asset.getMetadataModelId();

				List<TeamsIdentifier> requiredMetadataFieldIds = modelsToRequiredFieldsMap
						.get(modelId);
				if (requiredMetadataFieldIds == null) {
					requiredMetadataFieldIds = MetadataUtils
							.retrieveRequiredMetadataFieldIdsByModel(modelId);
				}

				// A model with no required-field list is not cached, so it is looked up again for
				// each asset with that model.
				if (requiredMetadataFieldIds != null) {
					modelsToRequiredFieldsMap.put(modelId, requiredMetadataFieldIds);
					for (TeamsIdentifier fieldId : requiredMetadataFieldIds) {
						for (MetadataField metadataField : clone.getAllMetadataFields()) {
							if (fieldId.equalsId(metadataField.getId())) {
								metadataField.setRequired(true);
								break;
							}
						}
					}
				}
			}

			ret.putAssetIdAndAssociatedObject(asset.getAssetId(), clone);
		}

		return ret;
	}

	private MetadataField[] retrieveFields(TeamsIdentifier[] metadataFieldsToRetrieve)
			throws BaseTeamsException {
		log.trace(">>retrieveFields()");

		MetadataFieldEntity[] fieldEntities = MetadataEntityStorageManager.getInstance()
				.retrieveFieldEntities(_request.getStorageContext(), metadataFieldsToRetrieve);
		MetadataField[] fields = new MetadataField[fieldEntities.length];
		for (int i = 0; i < fields.length; i++) {
			// Fields are cloned so the values set on them never touch the field entities returned
			// by the storage manager.
			fields[i] = MetadataUtils.createCloneForField(fieldEntities[i].getMetadataField());
		}

		log.trace("<<retrieveFields()");
		return fields;
	}

	/**
	 * Sets the ids of the fields for which their metadata will be retrieved.
	 * 
	 * @param identifiers the ids of the fields. If null and no preference
	 *            supplies fields, an empty result is returned.
	 */
	public void setFieldIds(TeamsIdentifier[] identifiers) {
		_fieldIds = identifiers;
	}

	/**
	 * If non-null, the task will use the sort criteria contained in this
	 * request when retrieving tabular metadata.
	 */
	public void setTableSortRequest(MetadataTableSortRequest request) {
		_tableSortRequest = request;
	}

	/**
	 * @param filterFieldsByModel whether to filter fields by metadata model
	 */
	public void setFilterFieldsByModel(boolean filterFieldsByModel) {
		this.filterFieldsByModel = filterFieldsByModel;
	}

	/**
	 * @param preferenceId The Id of the preference
	 */
	public void setPreferenceId(TeamsIdentifier preferenceId) {
		this.preferenceId = preferenceId;
	}

	public void setLoadMultilingualMetadata(boolean loadMultilingualMetadata) {
		this._loadMultilingualMetadata = loadMultilingualMetadata;
	}

	private void buildAbsoluteURL(String assetId, MetadataCollection mc){
		// Both location fields come back as null when they were not among the requested fields,
		// and then no URL work is done.
		MetadataField lowResolutionLocation = (MetadataField)mc.findElementById(MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_LOW_RES_LOC);
		MetadataField highResolutionLocation = (MetadataField)mc.findElementById(MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_HI_RES_LOC);
		if (lowResolutionLocation == null && highResolutionLocation == null){
			// short circuit if there isn't a low or high res location to process
			return;
		}

		AssetEntity[] assetEntities = super.getAssets();

		List<AssetEntity> nullAssetContentEntities = new ArrayList<AssetEntity>();
		for(AssetEntity ae: assetEntities) {
			if (ae.getAsset().getAssetContentInfo() == null){
				nullAssetContentEntities.add(ae);
			}
		}

		if (!nullAssetContentEntities.isEmpty()){
			try {
				// Content info is fetched in one call for every asset lacking it, not only the
				// current one; a failure logs and skips URL generation for this row without
				// failing the task.
				AssetIdMap<AssetContentInfo> idToContentMap = (AssetIdMap) new RetrieveAssetContentInfoTask(nullAssetContentEntities.toArray(new AssetEntity[0]), null).execute(_request, _session).getResultObject();
				for(AssetEntity ae: nullAssetContentEntities) {
					AssetContentInfo aci = idToContentMap.getAssociatedObjectForAssetId(ae.getAsset().getAssetId());
					ae.getAsset().setAssetContentInfo(aci);
				}
			} catch (BaseTeamsException bte){
				log.error("Unable to load content info:"+ bte);
				return;
			}
		}

		Asset currentAsset = null;
		for (AssetEntity ae : assetEntities){
			// Asset ids are compared as strings because the id comes from the result set column,
			// not from an AssetIdentifier.
			if (ae.getAsset().getTeamsId().asString().equals(assetId)) {
				currentAsset = ae.getAsset();

				// For clips, merge in the metadata retrieved from the parent asset
				boolean isClip = ("CLIP".equalsIgnoreCase(currentAsset.getContentSubType()));
				if (isClip){
					MetadataValue metadataValue = mc.getValueForField(MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_PARENT_ID);
					if (metadataValue != null && StringUtils.isNotBlank(metadataValue.getStringValue())){
						AssetIdentifier parentAssetId = new AssetIdentifier(metadataValue.getStringValue());

						try {
							List<TeamsIdentifier> fieldIds = new ArrayList<TeamsIdentifier>();
							fieldIds.add(com.eldanex.video.MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_PROXY_INTERNAL_PROXY_OBJECT_ID);
							fieldIds.add(com.eldanex.video.MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_SET_DEFAULT_PROXY);

							// The clip's own collection is merged with the parent's video metadata
							// before the URL is generated, so the generator sees proxy fields the
							// clip itself may lack.
							MetadataCollection parentMetadata = VideoMetadataUtil.retrieveClipMetadataFromParent(parentAssetId, null, this._request, this._session);
							if (parentMetadata != null){
								MetadataUtils.mergeMetadataCollections(mc, parentMetadata, true);
							}
						} catch (BaseTeamsException bte){
							log.error("An error occurred while retrieving the metadata of the video asset:" + parentAssetId);
						}
					}
				}
				currentAsset.setMetadata(mc);
				break;
			}
		}

		String urlGenerator = SystemSettingTaskHelper.getSystemSetting(VIDEO,
				TRANSCODE, STREAMING_URL_GENERATOR, DEFAULT_URL_GENERATOR_IMPL);

		Object streamingUrlGenerator = null;
		try {

			RetrieveContentManagerInfoMapTask contentManagerInfoTask = new RetrieveContentManagerInfoMapTask();
			Map<TeamsIdentifier, ContentManagerInfo> contentManagersMap = (Map) contentManagerInfoTask.execute(_request, _session).getResultObject();

			// The generator class comes from a system setting and is created by reflection; any
			// failure, including an unknown class name, is logged and leaves the field values as
			// read from the database.
			streamingUrlGenerator = Class.forName(urlGenerator).newInstance();

			// The newer interface receives the whole asset and the content manager map, while the
			// older one only receives the low and high resolution location fields.
			if(streamingUrlGenerator instanceof StreamingUrlGenerator) {
				StreamingUrlGenerator generator = (StreamingUrlGenerator) streamingUrlGenerator;
				generator.generateUrl(currentAsset, contentManagersMap, this._session);
			} else if (streamingUrlGenerator instanceof StreamingURLGenerator){
				log.warn("Default streaming url generator is implementing deprecated interface...");
				StreamingURLGenerator generator = (StreamingURLGenerator) streamingUrlGenerator;

				List<MetadataField> fieldList = new ArrayList<MetadataField>();
				if (lowResolutionLocation != null){
					fieldList.add(lowResolutionLocation);
				}
				if (highResolutionLocation != null){
					fieldList.add(highResolutionLocation);
				}
				generator.buildURL(fieldList, currentAsset.getContentType());
			}

		} catch (Exception e) {
			log.error("Unable to generate Streaming url:", e);
		}

		// Content info fetched above was only needed to build the streaming URL, so it is removed
		// from the matching asset to leave the entity as it was loaded.
		for (AssetEntity ae: nullAssetContentEntities){
			// currentAsset stays null when no loaded asset matches assetId; the content info
			// borrowed for this call is cleared again here so only the current asset's loaded info
			// is dropped.
			if (ae.getAsset().getAssetId().asString().equals(currentAsset.getAssetId().asString())) {
				ae.getAsset().setAssetContentInfo(null);
				break;
			}
		}
	}// end method

	private void setAssetIdToContentTypeMap() {
		AssetEntity[] assetEntity = super.getAssets();

		for (int i = 0; i < assetEntity.length; i++) {
			assetIdToContentType.put(assetEntity[i].getId(), assetEntity[i].getContentType());
		}

	}

	private String getAssetIdToContentTypeMap(String assetId) {
		return assetIdToContentType.get(assetId);
	}
	
	/**
	 * Filters the map of asset entities to metadata collections based on valid metadata fields.
	 * 
	 * @param assetIdToMetadataCollectionMap
	 * @param metadataFieldIds
	 * @param request
	 * @param session
	 * @throws BaseTeamsException
	 */
	private void updateAssetMetadataWithValidFields(
			AssetIdMap<MetadataCollection> assetIdToMetadataCollectionMap,
			TeamsIdentifier[] metadataFieldIds, TaskRequest request, SecuritySession session)
			throws BaseTeamsException {
		Map<TeamsIdentifier, List<TeamsIdentifier>> modelIdToFieldsMap = new HashMap<TeamsIdentifier, List<TeamsIdentifier>>();

		AssetEntity[] assetEntities = super.getAssets();

		for (AssetEntity assetEntity : assetEntities) {
			TeamsIdentifier metadataModelId = assetEntity.getAsset().getMetadataModelId();

			List<TeamsIdentifier> validMetadataFieldIds = null;

			// The valid field list is cached per model for this call, so assets sharing a model
			// reuse one lookup.
			if (modelIdToFieldsMap.containsKey(metadataModelId)) {
				// Found the metadata model id in the map
				validMetadataFieldIds = modelIdToFieldsMap.get(metadataModelId);
			} else {
				List<TeamsIdentifier> preferredMetadataFieldIds = new ArrayList<TeamsIdentifier>();

				// With only a preference and no explicit ids, the preference fields configured for
				// the asset's model are the valid list, and a model with no entry leaves it null.
				if (modelIdToFilterFieldsMap != null && _fieldIds == null) {
					// Only the preference fields configured for the asset's
					// model are used
					validMetadataFieldIds = modelIdToFilterFieldsMap.get(metadataModelId);
				} else {

					if (modelIdToFilterFieldsMap != null
							&& modelIdToFilterFieldsMap.get(metadataModelId) != null) {
						preferredMetadataFieldIds.addAll(modelIdToFilterFieldsMap
								.get(metadataModelId));
					}
					if (_fieldIds != null) {
						for (TeamsIdentifier fieldId : _fieldIds) {
							preferredMetadataFieldIds.add(fieldId);
						}
					}
				}

				// With explicit ids, a field is kept only if it is in the asset's model and was
				// requested or preferred for that model.
				if (validMetadataFieldIds == null && _fieldIds != null) {
					validMetadataFieldIds = new ArrayList<TeamsIdentifier>();
					RetrieveModelsTask retrieveModelsTask = new RetrieveModelsTask(metadataModelId);
					TaskResult taskResult = retrieveModelsTask.execute(request, session);

					MetadataModelEntity metadataModelEntity = (MetadataModelEntity) taskResult
							.getResultObject();

					MetadataModel metadataModel = metadataModelEntity.getModel();
					for (TeamsIdentifier fieldId : metadataFieldIds) {
						if (metadataModel.findElementById(fieldId) != null
								&& preferredMetadataFieldIds.contains(fieldId)) {
							validMetadataFieldIds.add(fieldId);
						}
					}
				}

			}

			AssetIdentifier assetIdentifier = assetEntity.getAsset().getAssetId();

			MetadataCollection metadataCollection = assetIdToMetadataCollectionMap
					.getAssociatedObjectForAssetId(assetIdentifier);

			MetadataCollection newMetadataCollection = new MetadataCollection();

			// An asset with no valid fields is mapped to null instead of an empty collection, so
			// callers must expect null values in the result map.
			if (validMetadataFieldIds != null && validMetadataFieldIds.size() > 0) {
				// The list of valid fields for the asset's(metadata model)
				// exists
				for (TeamsIdentifier metadataFieldId : validMetadataFieldIds) {
					MetadataElement metadataElement = metadataCollection
							.findElementById(metadataFieldId);
					if (metadataElement != null) {
						// Kept elements are the same objects as in the old collection, so their
						// filled values and lock flags carry over.
						newMetadataCollection.addMetadataElement(metadataElement);
					}
				}

				// Update the map with the valid fields as the metadata
				// collection
				assetIdToMetadataCollectionMap.putAssetIdAndAssociatedObject(assetIdentifier,
						newMetadataCollection);
			} else {
				// Update the map with the null metadata collection
				assetIdToMetadataCollectionMap.putAssetIdAndAssociatedObject(assetIdentifier, null);
			}

		}
	}

	/**
	 * This method will get the list of metadata fields which are added for a
	 * specific user preference
	 * 
	 * @param preferenceId The id of the user preference
	 * @param request task request object
	 * @param session security session object
	 * @return list of metadata field ids
	 * @throws BaseTeamsException
	 */
	private List<TeamsIdentifier> getPreferredMetadataFieldIds(TeamsIdentifier preferenceId,
			TaskRequest request, SecuritySession session) throws BaseTeamsException {
		// Preference results are cached per session under two keys: the flat field list and the
		// per-model field map.
		Map<String, List<TeamsIdentifier>> preferredMetadataFieldsMap = (Map<String, List<TeamsIdentifier>>) CacheManager
				.getInstance().getCachedObject(String.valueOf(session.getId()), "USER_PREFERENCES");

		Map<String, Map<TeamsIdentifier, List<TeamsIdentifier>>> preferredFieldsByModelMap = (Map<String, Map<TeamsIdentifier, List<TeamsIdentifier>>>) CacheManager
				.getInstance().getCachedObject(String.valueOf(session.getId()),
						"USER_PREFERENCES_BY_MODEL");

		List<TeamsIdentifier> preferredMetadataFields = null;

		if (preferredMetadataFieldsMap != null) {
			// Setting modelIdToFilterFieldsMap here is a side effect that
			// updateAssetMetadataWithValidFields relies on later.
			preferredMetadataFields = preferredMetadataFieldsMap.get(preferenceId.asString());
		}

		if (preferredFieldsByModelMap != null) {
			modelIdToFilterFieldsMap = preferredFieldsByModelMap.get(preferenceId.asString());
		}

		// Both cache entries are rebuilt from the stored preference when either one is missing.
		if ((preferredMetadataFields == null) || preferredFieldsByModelMap == null) {
			// The list to hold the preference id
			List<TeamsIdentifier> preferenceIdList = new ArrayList<TeamsIdentifier>();
			preferenceIdList.add(preferenceId);

			RetrieveUserPreferenceDataTask retrieveUserPreferenceDataTask = new RetrieveUserPreferenceDataTask(
					session.getUserId(), preferenceIdList);
			TaskResult<Map<TeamsIdentifier, List<UserPreferenceData>>> taskResult = retrieveUserPreferenceDataTask
					.execute(request, session);

			Map<TeamsIdentifier, List<UserPreferenceData>> userPreferenceDataMap = taskResult
					.getResultObject();

			// An unknown or empty preference fails the task instead of falling back to the
			// explicit field ids.
			if (userPreferenceDataMap != null && userPreferenceDataMap.size() > 0) {
				// At least there is a valid preference
				List<UserPreferenceData> userPreferenceDataList = userPreferenceDataMap
						.get(preferenceId);
				if (userPreferenceDataList != null && userPreferenceDataList.size() > 0) {
					// The list that hold the metadata field ids

					preferredMetadataFields = new ArrayList<TeamsIdentifier>();
					modelIdToFilterFieldsMap = new HashMap<TeamsIdentifier, List<TeamsIdentifier>>();

					for (UserPreferenceData userPreferenceData : userPreferenceDataList) {
						// for each preference do the below
						if ("MODEL".equalsIgnoreCase(userPreferenceData.getType())) {
							String modelId = null;
							if (userPreferenceData.getValues() != null
									&& userPreferenceData.getValues().size() > 0) {
								// Get the model id of the specified metadata
								// model
								modelId = userPreferenceData.getValues().get(0);

								log.debug("Model Id: " + modelId);
							}

							List<TeamsIdentifier> fieldIds = new ArrayList<TeamsIdentifier>();

							// Process the metadata field group or field or
							// table fields
							List<UserPreferenceData> subPreferenceDataList = userPreferenceData
									.getSubPreferences();
							if (subPreferenceDataList != null) {
								for (UserPreferenceData subPreferenceData : subPreferenceDataList) {
									// A field group holds field entries one level deeper; anything
									// else is handled directly as a field, table field or table.
									if ("FIELD GROUP"
											.equalsIgnoreCase(subPreferenceData.getType())) {
										// Metadata field group can contain a
										// list of metadata fields
										List<UserPreferenceData> fieldPreferenceDataList = subPreferenceData
												.getSubPreferences();
										if (fieldPreferenceDataList != null) {
											for (UserPreferenceData fieldPreferenceData : fieldPreferenceDataList) {
												processFields(fieldPreferenceData, fieldIds, request);
											}
										}

									} else {
										processFields(subPreferenceData, fieldIds, request);
									}
								}
							}

							// Add the fields to the overall list of preferred
							// fields
							for (TeamsIdentifier fieldId : fieldIds) {
								if (!preferredMetadataFields.contains(fieldId)) {
									preferredMetadataFields.add(fieldId);
								}
							}

							if (modelId != null) {
								// Add the fields to overall map with model id
								// as the key
								modelIdToFilterFieldsMap.put(new TeamsIdentifier(modelId), fieldIds);
							}

						}
					}

					if (preferredMetadataFieldsMap == null) {
						preferredMetadataFieldsMap = new HashMap<String, List<TeamsIdentifier>>();
					}

					preferredMetadataFieldsMap.put(preferenceId.asString(), preferredMetadataFields);

					CacheManager.getInstance().setCachedObject(String.valueOf(session.getId()),
							"USER_PREFERENCES", preferredMetadataFieldsMap);

					// Put the metadata fields into the cache
					if (preferredFieldsByModelMap == null) {
						preferredFieldsByModelMap = new HashMap<String, Map<TeamsIdentifier, List<TeamsIdentifier>>>();
					}

					preferredFieldsByModelMap.put(preferenceId.asString(), modelIdToFilterFieldsMap);
					CacheManager.getInstance().setCachedObject(String.valueOf(session.getId()),
							"USER_PREFERENCES_BY_MODEL", preferredFieldsByModelMap);

				} else {
					throw new BaseTeamsException("message.error.metadata.invalid-preference-id",
							"No user preference with the specified id[" + preferenceId.asString()
									+ "] was found while retrieving the metadata");
				}
			} else {
				throw new BaseTeamsException("message.error.metadata.invalid-preference-id",
						"No user preference with the specified id[" + preferenceId.asString()
								+ "] was found while retrieving the metadata");
			}
		}

		return preferredMetadataFields;
	}

	private void processFields(UserPreferenceData userPreferenceData,
			List<TeamsIdentifier> fieldIds, TaskRequest request) throws BaseTeamsException {
		// FIELD and TABLEFIELD values are trimmed and added as ids; repeats are skipped.
		if ("FIELD".equalsIgnoreCase(userPreferenceData.getType())) {
			for (String value : userPreferenceData.getValues()) {
				TeamsIdentifier metadataField = new TeamsIdentifier(value.trim());
				if (!fieldIds.contains(metadataField)) {
					fieldIds.add(metadataField);
				}
			}
		} else if ("TABLEFIELD".equalsIgnoreCase(userPreferenceData.getType())) {
			for (String value : userPreferenceData.getValues()) {
				TeamsIdentifier metadataField = new TeamsIdentifier(value.trim());
				if (!fieldIds.contains(metadataField)) {
					fieldIds.add(metadataField);
				}
			}
		}else if ("TABLE".equalsIgnoreCase(userPreferenceData.getType())){
			for (String value : userPreferenceData.getValues()) {
				
				// TABLE values are not trimmed; a table that cannot be found is skipped, otherwise
				// all of its table field ids are added.
				MetadataTableEntity  metadataTableEntity  = MetadataEntityStorageManager.getInstance().retrieveMetadataTableEntityById(
						request.getStorageContext(),new TeamsIdentifier(value));  
				if(metadataTableEntity != null){
					MetadataTableField[] metadataTableFields = metadataTableEntity.getTable().getTableFields();
					if(metadataTableFields != null){
						for(MetadataTableField metadataTableField : metadataTableFields){
							if (!fieldIds.contains(metadataTableField.getId())) {
								fieldIds.add(metadataTableField.getId());
							}							
						}
					}
							
				}
			}		
		
		}
	}
}
