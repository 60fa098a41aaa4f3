/*
 * Answers which stored field locks apply to a set of assets, and attaches to each lock the current
 * metadata value of the locked field. executeTask loads the assets, drops field ids the session
 * may not read, and builds one metadata collection per asset from the requested field definitions.
 * It then fills those collections from scalar tables and tabular tables, querying at most 2000
 * asset ids per statement, and from external datasources. Finally it matches the stored locks
 * against the filled collections. The request and session from executeTask are kept in fields
 * because the JDBC, domain-lookup and lock helpers read them later, so those helpers only work
 * during an executeTask call.
 */
package com.eldanex.server.asset.metadata.task;

import com.eldanex.asset.AssetIdMap;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.lang.DuplicateObjectChecker;
import com.eldanex.common.sql.SqlStatementData;
import com.eldanex.common.sql.SqlUtil;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.CascadingDomainValue;
import com.eldanex.metadata.DomainValue;
import com.eldanex.metadata.MetadataCollection;
import com.eldanex.metadata.MetadataElement;
import com.eldanex.metadata.MetadataField;
import com.eldanex.metadata.MetadataTableField;
import com.eldanex.metadata.MetadataTableFieldSortCriteria;
import com.eldanex.metadata.MetadataTableSortRequest;
import com.eldanex.metadata.MetadataUtils;
import com.eldanex.metadata.MetadataValue;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.metadata.entity.AssetMetadataFieldLock;
import com.eldanex.server.asset.metadata.entity.AssetMetadataFieldLockStorageManager;
import com.eldanex.server.asset.task.AssetTask;
import com.eldanex.server.common.entity.DatabaseConfiguration;
import com.eldanex.server.common.plugin.ServerPluginResources;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.metadata.MetadataFieldsDataMap;
import com.eldanex.server.metadata.entity.ExtMetaDatasourceEntity;
import com.eldanex.server.metadata.entity.ExtMetaDatasourceEntityStorageManager;
import com.eldanex.server.metadata.entity.MetadataEntityStorageManager;
import com.eldanex.server.metadata.entity.MetadataFieldEntity;
import com.eldanex.server.metadata.util.MetadataSqlBuilderUtil;
import com.eldanex.server.metadata.util.MetadataTaskUtils;
import com.eldanex.server.storage.StorageContext;

import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds per-run state: the field ids (which executeTask may replace with a filtered array), an
 * optional table sort request, and the request and session captured at the start of each
 * execution.
 */
public final class RetrieveAssetMetadataFieldLocksTask extends AssetTask {
	private static final Log log 
	= LogFactory.getLog(RetrieveAssetMetadataFieldLocksTask.class);	
	
	/**
	 * The requested metadata field ids; validation rejects the request if this holds the same id
	 * twice.
	 */
	private TeamsIdentifier[] _fieldIds;
    /**
     * Optional; used to order tabular rows and passed to external datasources, never used for
     * scalar fields.
     */
    private MetadataTableSortRequest _tableSortRequest;
    /**
     * Set at the start of executeTask and read by the domain-value lookups in
     * extractValueFromResultSet and by the lock lookup.
     */
    private SecuritySession _session;
    /**
     * Set at the start of executeTask; every JDBC connection and the lock storage context come
     * from this request.
     */
    private TaskRequest _request;

    /**
     * Passes a null asset array to the superclass, so assets and field ids have to be supplied
     * some other way, such as setFieldIds, before the task runs.
     */
    public RetrieveAssetMetadataFieldLocksTask() {
		super((AssetIdentifier[]) null);
	}
    
    public RetrieveAssetMetadataFieldLocksTask(
            AssetIdentifier[] assetIds, 
            TeamsIdentifier[] fieldIds) {
        super(assetIds);
        setFieldIds(fieldIds);
    }
    
    public RetrieveAssetMetadataFieldLocksTask(
            AssetEntity[] assets, 
            TeamsIdentifier[] fieldIds) {
        super(assets);
        setFieldIds(fieldIds);
    }
    
    public RetrieveAssetMetadataFieldLocksTask(
            AssetEntity assetEntity, 
            TeamsIdentifier[] fieldIds) {
        // Wraps the single entity in a one-element array so it goes through the same superclass
        // path as the array constructors.
        super(new AssetEntity[] { assetEntity });
        setFieldIds(fieldIds);
    }
    
    public RetrieveAssetMetadataFieldLocksTask(
            AssetEntity[] assets, 
            TeamsIdentifier[] fieldIds, 
            MetadataTableSortRequest tableSortRequest) {    
        super(assets);
        setFieldIds(fieldIds);
        setTableSortRequest(tableSortRequest);
    }
    
    public RetrieveAssetMetadataFieldLocksTask(
            AssetIdentifier[] assetIds, 
            TeamsIdentifier[] fieldIds, 
            MetadataTableSortRequest tableSortRequest) {
        super(assetIds);
        setFieldIds(fieldIds);
        setTableSortRequest(tableSortRequest);
    }
    
    @Override
    protected TaskResult<List<AssetMetadataFieldLock>> executeTask(
            TaskRequest request, SecuritySession session) 
	        throws BaseTeamsException {
    	
    	// The order below matters: assets are loaded first so getAssetIds is populated, fields are
    	// filtered before their containers are built, and locks are read only after all three
    	// value sources have filled the collections.
    	log.trace(">>executeTask()");
	
        TaskResult<List<AssetMetadataFieldLock>> res = new TaskResult<List<AssetMetadataFieldLock>>();
        
        this._request = request;
        this._session = session;
        
        //Load the specified assets and set their ids.
        super.loadAssetsAndSetAssetIds(request, true, session);
        
        //Filter out any secure fields that the user doesn't have permission
        //to access; only a warning is logged when fields were filtered out.
        if (_fieldIds != null) {
	        int noOfFields = _fieldIds.length;
	        // filterFields returns a new array, and the old length is kept so that a shorter
	        // result shows some fields were removed; e.g. 5 requested and 3 returned logs the
	        // warning.
	        _fieldIds = new MetadataTaskUtils().filterFields(_fieldIds, request, session);
	        // Removing restricted fields only logs a warning, and the task then continues with
	        // whatever fields remain.
	        if ((_fieldIds == null) 
	        		|| (_fieldIds != null && noOfFields != _fieldIds.length)) {
	        	log.warn("message.error.security.field.do-not-have-permissionUser does not have permission to some restricted fields ");            
	        }
        }
        
        //Retrieve the metadata
        MetadataField[] fields = retrieveFields();
        log.debug("Got fields");
        
        // Each asset id maps to its own collection containing every requested field, and each
        // retrieve step below writes values into these collections.
        AssetIdMap assetIdToMetadataCollectionMap 
            = buildAssetIdToMetadataCollectionMap(fields);
        
        MetadataFieldsDataMap fieldsMap = new MetadataFieldsDataMap(fields);        
        
        // Each source is queried only when the fields map has fields of that kind; a request made
        // only of scalar fields runs just the scalar queries.
        if (fieldsMap.getScalarTableNames().size() > 0) {
            log.debug("Scalar metadata found.");
            retrieveScalarMetadata(fieldsMap, assetIdToMetadataCollectionMap);
        }
        
        if (fieldsMap.getTabularTableNames().size() > 0) {
            log.debug("Tabular metadata found.");
            retrieveTabularMetadata(fieldsMap, assetIdToMetadataCollectionMap);
        }
        
        if (fieldsMap.getExternalDatasourceIds().size() > 0) {
        	log.debug("External metadata found.");
            retrieveExternalMetadata(request.getStorageContext(), fieldsMap, 
                    assetIdToMetadataCollectionMap, session);
        }
        
        // The result object is null when storage reports no locks at all, and an empty list when
        // locks exist but none match a requested field.
        List<AssetMetadataFieldLock> locks = getAssetMetadataFieldLocks(assetIdToMetadataCollectionMap);
                
        res.setResultObject(locks);
        
        log.trace("<<executeTask()");
        return res;
    }     
    
    /**
     * Reads every stored lock for the task's asset id list and keeps only those whose asset is in
     * the map and whose field is among the requested fields. A kept lock on a plain field gets a
     * one-element list holding that field's value. A kept lock on a table field gets all of that
     * field's row values in row order. Locks on any other kind of element are dropped.
     */
    protected List<AssetMetadataFieldLock> getAssetMetadataFieldLocks(AssetIdMap assetIdToMetadataCollectionMap) throws BaseTeamsException{    	
    	List<AssetMetadataFieldLock> metadataFieldLocks = null;
    	AssetMetadataFieldLockStorageManager manager = 
			new AssetMetadataFieldLockStorageManager();	
    	metadataFieldLocks = manager.getAssetMetadataFieldLocks(
                super.getAssetIdList(), _request.getStorageContext(), _session);		
		// A null or empty lock list from storage returns null rather than an empty list, so
		// callers have to handle both null and empty.
		List<AssetMetadataFieldLock> locks = 
			(metadataFieldLocks != null) && (metadataFieldLocks.size() > 0) ? new ArrayList<AssetMetadataFieldLock>() : null;							
		if (locks == null) {
			return locks;
		}
		MetadataCollection collection = null;
		AssetIdentifier assetIdentifier = null;
		TeamsIdentifier metadataFieldId = null;
		MetadataValue metadataValue = null;
		MetadataElement metadataElement = null;
		List<MetadataValue> metadataValueList = null;
		Set<AssetIdentifier> assetIdentifiers = assetIdToMetadataCollectionMap.asMap().keySet();
		
		for(AssetMetadataFieldLock assetMetadataFieldLock : metadataFieldLocks){
			assetIdentifier = assetMetadataFieldLock.getAssetId();
			// Locks for assets that are not in the map are skipped, so no collection lookup is
			// made for them.
			if(assetIdentifiers.contains(assetIdentifier)){
				metadataFieldId = assetMetadataFieldLock.getMetadataFieldId();
				collection = ((MetadataCollection) assetIdToMetadataCollectionMap.getAssociatedObjectForAssetId(assetIdentifier));
				// A null result means the locked field was not requested, or was filtered out for
				// permissions, so the lock is not returned.
				metadataElement = collection.findElementById(metadataFieldId);
				if(metadataElement != null){
					if (metadataElement.isField()) {
						// The value may hold a null payload when the scalar query returned no row
						// for this asset, but the lock is still returned.
						metadataValue = ((MetadataField)metadataElement).getValue(); 
						metadataValueList = new ArrayList<MetadataValue>();
						metadataValueList.add(metadataValue);
					    assetMetadataFieldLock.setMetadataValue(metadataValueList);
					    locks.add(assetMetadataFieldLock);
					}else if (metadataElement.isTabular()) {
						// Arrays.asList gives a fixed-size list backed by the field's value array,
						// so the lock sees that array rather than a copy.
						metadataValueList =  Arrays.asList(((MetadataTableField)metadataElement).getValues());
					    assetMetadataFieldLock.setMetadataValue(metadataValueList);
					    locks.add(assetMetadataFieldLock);
					}
				}
			}
		}
		return locks;
    }
    
    /**
     * Runs once for each external datasource referenced by the requested fields. Each datasource
     * fills a separate asset map that holds only its own fields. Those values are then copied into
     * the main map, so a datasource never sees fields that belong to other sources.
     */
    private void retrieveExternalMetadata(StorageContext context, 
            MetadataFieldsDataMap fieldsMap, 
            AssetIdMap assetIdToMetadataCollectionMap,
            SecuritySession session)
            throws BaseTeamsException {
        
    	log.debug(">>retrieveExternalMetadata()");
    	
        Iterator extIds 
            = fieldsMap.getExternalDatasourceIds().iterator();
        
        boolean debug = log.isDebugEnabled(); 
        
        // A single resources object is built here and handed to every datasource in the loop.
        ServerPluginResources resources 
            = new ServerPluginResources(context, session);
        
        while (extIds.hasNext()) {
            TeamsIdentifier extId 
                = (TeamsIdentifier) extIds.next();
            
            if (debug) {
            	log.debug("Processing external datasource " + extId);
            }
            
            ExtMetaDatasourceEntity dsEntity
                = ExtMetaDatasourceEntityStorageManager.getInstance()
                    .retrieveDatasourceById(extId, context, session);
                    
            List fieldList = fieldsMap.getFieldsForExternalDatasourceId(extId);
            
            // The per-datasource map has one collection per task asset, just like the main map,
            // but each collection holds only this datasource's fields.
            AssetIdMap extAssetIdToMCMap 
                = buildAssetIdToMetadataCollectionMap(
                        (MetadataField[]) fieldList.toArray(
                                new MetadataField[fieldList.size()]));
            
            log.debug("Calling datasource...");
            // The datasource fills extAssetIdToMCMap in place, and the same table sort request
            // used for database tables is passed through.
            dsEntity.getDatasource()
                .retrieveMetadataValuesForAssetsByAssetId(
                        extAssetIdToMCMap, _tableSortRequest, resources);
            
            if (debug) {
            	log.debug("Datasource returned the map:" + extAssetIdToMCMap);
            }
            
            // Copying values back into the main map is what lets getAssetMetadataFieldLocks find
            // external values.
            RetrieveMetadataTaskHelper.copyMetadataValuesBetweenMaps(extAssetIdToMCMap, 
                    assetIdToMetadataCollectionMap, _request, session);
        }
        log.debug("<<retrieveExternalMetadata()");
    }
        
    @Override
    protected void validateRequestAndParameters(
            TaskRequest request, SecuritySession session)
            throws BaseTeamsException {
    	
        // The superclass checks run first, and the request is then rejected if any field id
        // appears more than once.
        super.validateRequestAndParameters(request, session);
        checkForDuplicateFields();
    }

    /**
     * Executes the select query that will retrieve tabular metadata for all the
     * specified asset ids for each table specified in the fields map.  Metadata
     * values retrieved are then copied into the map of assets ids to MetadataCollection.
     * 
     * @param fieldsMap Contains requested fields mapped by table.
     * 
     * @param assetIdToMetadataCollectionMap The asset id to MetadataCollection Map.
     * @throws BaseTeamsException Error accessing the data.
     */
    private void retrieveTabularMetadata(
            MetadataFieldsDataMap fieldsMap, 
            AssetIdMap assetIdToMetadataCollectionMap)  
            throws BaseTeamsException {
        
    	// Makes one pass per tabular table, and each pass issues one query per batch of up to 2000
    	// asset ids.
    	log.trace(">>retrieveTabularMetadata()");
    	
        boolean debug = log.isDebugEnabled();
        
        Iterator tableNames = fieldsMap.getTabularTableNames().iterator();
        
        while (tableNames.hasNext()) {
            String table = (String) tableNames.next();
            
            if (debug) {
            	log.debug("Processing table " + table);
            }
            
            // All tabular fields stored in this table are fetched together, so each result row
            // fills one value for every field in the list.
            List fieldList = fieldsMap.getTabularFieldsForTable(table);
            
            MetadataTableFieldSortCriteria[] sortCriteria = null;
            
            // The parent table of the first field in the list is used to look up the sort criteria
            // for the whole list, which therefore has to be non-empty.
            if (_tableSortRequest != null) {
                TeamsIdentifier parentTableId 
                    = ((MetadataTableField) fieldList.get(0)).getParentTable().getId();
                sortCriteria = _tableSortRequest.getSortCriteriaForTable(parentTableId);
                if (debug) {
                	log.debug("Sort criteria=" + sortCriteria);
                }
            }   
            
            // Worked example: 4500 assets run 4500/2000 = 2 full batches covering indexes 0-1999
            // and 2000-3999, then one remainder batch of 500 copied from offset 2*2000 = 4000.
            // Exactly 4000 assets give two batches and no remainder. Zero assets run no query at
            // all.
            final int MAX_NUM_ASSETS_TO_RETRIEVE_PER_BATCH = 2000;
            AssetIdentifier[] assetIds = super.getAssetIds();
            
            //Batch up the queries if asset id count exceeds the max.
            for (int i = 0; i < (assetIds.length / MAX_NUM_ASSETS_TO_RETRIEVE_PER_BATCH); i++) {
                AssetIdentifier[] subArray = new AssetIdentifier[MAX_NUM_ASSETS_TO_RETRIEVE_PER_BATCH];
                System.arraycopy(assetIds, i*MAX_NUM_ASSETS_TO_RETRIEVE_PER_BATCH, subArray, 0, MAX_NUM_ASSETS_TO_RETRIEVE_PER_BATCH);
                retrieveTabularMetadataBatch(subArray, table, fieldList, sortCriteria, assetIdToMetadataCollectionMap);
            }
            // The remainder batch is sized length % 2000 so that the last query binds no null ids.
            if ((assetIds.length % MAX_NUM_ASSETS_TO_RETRIEVE_PER_BATCH) != 0 ) {
                AssetIdentifier[] subArray = new AssetIdentifier[assetIds.length % MAX_NUM_ASSETS_TO_RETRIEVE_PER_BATCH];
                System.arraycopy(assetIds, (assetIds.length / MAX_NUM_ASSETS_TO_RETRIEVE_PER_BATCH * MAX_NUM_ASSETS_TO_RETRIEVE_PER_BATCH), 
                        subArray, 0, (assetIds.length % MAX_NUM_ASSETS_TO_RETRIEVE_PER_BATCH));
                retrieveTabularMetadataBatch(subArray, table, fieldList, sortCriteria, assetIdToMetadataCollectionMap);
            }
        }
        log.trace("<<retrieveTabularMetadata()");
    }

    /**
     * Runs one tabular query for one batch of assets. The SQL builder is told whether the table
     * has a SEQ_NUM column, and the results are appended to each asset's table fields. The
     * connection comes from the request's storage context and is not closed here.
     */
    private void retrieveTabularMetadataBatch(AssetIdentifier[] subArray, String table, List fieldList, MetadataTableFieldSortCriteria[] sortCriteria, AssetIdMap assetIdToMetadataCollectionMap) throws BaseTeamsException {
        PreparedStatement s = null;
        ResultSet rs = null;
        try {
            Connection c = _request.getStorageContext().getJDBCConnection();
            SqlStatementData sql = MetadataSqlBuilderUtil.buildTabularMetadataRetrievalSql(
                    table, fieldList, subArray, sortCriteria, MetadataSqlBuilderUtil.containsColumn(c, table, "SEQ_NUM"));
            if(log.isDebugEnabled()) {
            	log.debug("Executing sql: " + sql.getSql());                
            }
            // The bound-variable map uses 1-based JDBC parameter indexes as keys; only String
            // values are bound, and entries of any other type are passed over.
            s = c.prepareStatement(sql.getSql());
            
            //Bind variables if necessary.
            if (sql.getObjectToBoundVariableIndexMap() != null
                    && sql.getObjectToBoundVariableIndexMap().size() > 0) {
                Set<Map.Entry> entries = sql.getObjectToBoundVariableIndexMap().entrySet();
                for (Map.Entry entry : entries) {
                    if (entry.getValue() instanceof String) {
                        s.setString(((Integer) entry.getKey()).intValue(), (String) entry.getValue());
                    }
                }
            }
            
            rs = s.executeQuery();
            log.debug("Query complete.");
            
            //Copy the result set data to the metadata collections
            //related to each asset.
            fillTabularMetadata(rs, assetIdToMetadataCollectionMap, sql);
            
            // The result set is closed in the try block, so a failure while filling skips this
            // close, though the finally block still closes the statement. A failed close is only
            // logged.
            try {
                rs.close();
            } catch (SQLException se) {
                log.warn("Unable to close result set:" + se, se);
            }   
        } catch (SQLException e) {
            // Any SQLException is wrapped into the task's exception type with a generic message
            // key, and the cause is kept.
            throw new BaseTeamsException("message.error.default", 
                "database error", e);
        } finally {
            if (s != null) {
                try {
                    s.close();
                } catch (SQLException e1) {

                    String msg
                        = new StringBuffer("SQLException while closing statement:")
                        	.append(e1).toString();
                    log.warn(msg, e1);
                }
            }
        }
    }

    /**
     * Iterate the result set and fill the metadata collections in the
     * supplied map with tabular data.
     * 
     * @param rs Result set containing tabular metadata values.
     * 
     * @param assetIdToMetadataCollectionMap The map of asset ids to 
     * metadata collections found in this result set.
     * 
     * @param sql The SQL used to build the result set.
     * 
     * @throws BaseTeamsException Error filling metadata.
     * @throws SQLException Error filling metadata.
     */
    private void fillTabularMetadata(
            ResultSet rs, 
            AssetIdMap assetIdToMetadataCollectionMap, 
            SqlStatementData sql) throws BaseTeamsException, SQLException {
        
    	// Each result row is one table row for one asset: column 1 holds the asset id, and column
    	// i+2 holds the value of fieldIds[i].
    	log.debug(">>fillTabularMetadata()");
    	
        TeamsIdentifier[] fieldIds = (TeamsIdentifier[]) sql.getResultSetIndexArray();
        MetadataCollection mc = null;
        String currentId = null;
        final int rsOffset = 2;
        boolean debug = log.isDebugEnabled();
        
        while (rs.next()) {
            String assetId = rs.getString(1);
            
            if (debug) {
            	log.debug("Processing asset " + assetId);
            }
            
            // The collection lookup is reused while consecutive rows carry the same asset id, so
            // grouping rows by asset saves lookups but is not needed for correctness.
            if (!assetId.equals(currentId)) {
                mc = (MetadataCollection) assetIdToMetadataCollectionMap
                        .getAssociatedObjectForAssetId(new AssetIdentifier(assetId));            
                currentId = assetId;
            }
            
            for (int i = 0; i < fieldIds.length; i++) {
                // The cast assumes every id in the index array names a table field present in the
                // asset's collection, which holds because the SQL was built from the table's
                // fields.
                MetadataTableField tableField 
                    = (MetadataTableField) mc.findElementById(fieldIds[i]);
                
                if (debug) {
                	log.debug("Processing field " + tableField.getId());
                }
                
                int index = rsOffset + i;
                MetadataValue value = extractValueFromResultSet(rs, index, tableField);
                // Values are appended, so the order of rows in the result set becomes the order of
                // the table's values; the sort criteria take effect here.
                tableField.addValue(value);
            }
        }
        log.debug("<<fillTabularMetadata()");
    }

    /**
     * Verifies that all the fields in the tasks request is unique.
     * @throws BaseTeamsException Request contains duplicate fields.
     */
    private void checkForDuplicateFields() throws BaseTeamsException {
    	// Worked example: ids [A, B, A] make findFirstDuplicate return A, and the exception
    	// message names A.
    	log.debug("::checkForDuplicateFields()");
        Object o = DuplicateObjectChecker.findFirstDuplicate(_fieldIds);
        if (o != null) {
        	log.debug("Duplicate found.");
            TeamsIdentifier id = (TeamsIdentifier) o;
            StringBuffer msg = new StringBuffer("Cannot specify the same field twice.")
            	.append(" Field ").append(id.asString()).append(" was found to be a duplicate");
            throw new BaseTeamsException(
                "ComponentMsg655385", 
                msg.toString());
        }
    }
    
    /**
     * Executes the select query that will retrieve scalar metadata for all the
     * specified asset ids, and then copies the data to the specified map.
     * 
     * @param fieldsMap Field data.
     * 
     * @param assetIdToMetadataCollectionMap The asset id to MetadataCollection Map.
     * @throws BaseTeamsException Error accessing the data.
     */
    private void retrieveScalarMetadata(
            MetadataFieldsDataMap fieldsMap, 
            AssetIdMap assetIdToMetadataCollectionMap)
            throws BaseTeamsException {
        
    	log.debug(">>retrieveScalarMetadata()");
    	
        // Uses the same 2000-per-batch split as the tabular path, but one query per batch covers
        // every scalar table in the fields map.
        final int MAX_NUM_ASSETS_TO_RETRIEVE_PER_BATCH = 2000;
        AssetIdentifier[] assetIds = super.getAssetIds();
        
        //Batch up the queries if asset id count exceeds the max.
        for (int i = 0; i < (assetIds.length / MAX_NUM_ASSETS_TO_RETRIEVE_PER_BATCH); i++) {
            AssetIdentifier[] subArray = new AssetIdentifier[MAX_NUM_ASSETS_TO_RETRIEVE_PER_BATCH];
            System.arraycopy(assetIds, i*MAX_NUM_ASSETS_TO_RETRIEVE_PER_BATCH, subArray, 0, MAX_NUM_ASSETS_TO_RETRIEVE_PER_BATCH);
            retrieveScalarMetadataBatch(subArray, fieldsMap, assetIdToMetadataCollectionMap);
        }
        if ((assetIds.length % MAX_NUM_ASSETS_TO_RETRIEVE_PER_BATCH) != 0 ) {
            AssetIdentifier[] subArray = new AssetIdentifier[assetIds.length % MAX_NUM_ASSETS_TO_RETRIEVE_PER_BATCH];
            System.arraycopy(assetIds, (assetIds.length / MAX_NUM_ASSETS_TO_RETRIEVE_PER_BATCH * MAX_NUM_ASSETS_TO_RETRIEVE_PER_BATCH), 
                    subArray, 0, (assetIds.length % MAX_NUM_ASSETS_TO_RETRIEVE_PER_BATCH));
            retrieveScalarMetadataBatch(subArray, fieldsMap, assetIdToMetadataCollectionMap);
        }
        log.debug("<<retrieveScalarMetadata()");
    }

    /**
     * The query method used by the parent method, this executes the actual sql.
     */
    private void retrieveScalarMetadataBatch(AssetIdentifier[] assetIds,
            MetadataFieldsDataMap fieldsMap,
            AssetIdMap assetIdToMetadataCollectionMap)
            throws BaseTeamsException {
        // Each row is expected to be one asset: column 1 holds its id, and the remaining columns
        // follow the builder's result-set index array.
        SqlStatementData scalarSQL 
            = MetadataSqlBuilderUtil.buildScalarMetadataRetrievalSql(
                    fieldsMap, assetIds);
        log.debug("Scalar SQL built.");
        
        PreparedStatement ps = null;
        ResultSet rs = null;
        
        try {
            Connection c = _request.getStorageContext().getJDBCConnection();            
            ps = c.prepareStatement(scalarSQL.getSql());
            
            //Bind variables if necessary.
            if (scalarSQL.getObjectToBoundVariableIndexMap() != null
                    && scalarSQL.getObjectToBoundVariableIndexMap().size() > 0) {
                Set<Map.Entry> entries = scalarSQL.getObjectToBoundVariableIndexMap().entrySet();
                for (Map.Entry entry : entries) {
                    if (entry.getValue() instanceof String) {
                        ps.setString(((Integer) entry.getKey()).intValue(), (String) entry.getValue());
                    }
                }
            }
            
            if (log.isDebugEnabled()) {
            	log.debug("Executing sql: " + scalarSQL.getSql());
            }
            rs = ps.executeQuery();
            log.debug("Query returned.");
            
            // fillScalarMetadata replaces each field's value, so if one asset appeared in several
            // rows, the values from its last row would remain.
            while (rs.next()) {
                String assetId = rs.getString(1);
                
                //Now populate the metadata collection for the current row.
                MetadataCollection mc = (MetadataCollection) assetIdToMetadataCollectionMap
                        .getAssociatedObjectForAssetId(new AssetIdentifier(assetId));
                fillScalarMetadata(mc, rs, scalarSQL);
            }     
        } catch (SQLException e) {
            throw new BaseTeamsException("message.error.default", 
                "database error", e);
        } finally {
            // The result set and statement are both closed in this finally block, and a close
            // failure is only logged, so the original outcome still stands.
            try {
                if (rs != null) {
                    rs.close();
                }
                if (ps != null) {
                    ps.close();
                }
            } catch (SQLException e1) {
                String msg
                    = new StringBuffer("SQLException, unable to close statement" +
                    		" or result set:").append(e1).toString();
                log.warn(msg, e1);
            }        
        }
    }
    
     /**
      * Reads one column using the JDBC getter that matches the field's data type string, treats
      * SQL NULL as a null value, and then wraps the value for domain or cascading lookups. NUMBER
      * and FLOAT are both read as Float.
      */
     private MetadataValue extractValueFromResultSet(ResultSet rs, int index, 
            MetadataField field) throws SQLException, BaseTeamsException {
        
        String datatype = field.getDataType();
        TeamsIdentifier fieldId = field.getId();
        
        Object value = null; 
        
        // An unrecognised type only logs a warning and produces a MetadataValue with a null
        // payload; it does not raise an error.
        if ("CHAR".equals(datatype)) {
            value = rs.getString(index);
        } else if ("NUMBER".equals(datatype)) {
            value = new Float(rs.getFloat(index));
        } else if ("INTEGER".equals(datatype)) {
            value = new Integer(rs.getInt(index));
        } else if ("LONG".equals(datatype)) {
            value = new Long(rs.getLong(index));
        } else if ("FLOAT".equals(datatype)) {
            value = new Float(rs.getFloat(index));
        } else if ("DATE".equals(datatype)) {
            value = rs.getTimestamp(index);
        } else if ("BLOB".equals(datatype)) {
            Blob b = rs.getBlob(index);
            // wasNull is checked before the Blob is used, so a NULL column never reaches the
            // length check or the extraction.
            if (!rs.wasNull()) {
                // The size is checked before the bytes are extracted, so a value longer than the
                // limit fails fast and is never materialised.
                checkFieldSize(fieldId, b.length());
                value = SqlUtil.extractBytesFromBlob(b);
            }
        } else if ("CLOB".equals(datatype)
                && DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.Postgresql) {
            // Postgres reads CLOB columns as plain strings (as RetrieveMetadataTask does)
            value = rs.getString(index);
        } else if ("CLOB".equals(datatype)) {
            Clob c = rs.getClob(index);
            if (!rs.wasNull()) {
                checkFieldSize(fieldId, c.length());
                value = SqlUtil.extractStringFromClob(c);
            }
        } else {
            log.warn("Unexpected data type:" + datatype + " for field " 
                    + fieldId);
        }
        
        //NOTE: Cannot rely on value begin null, just because it is not
        //BLOB or CLOB does not mean the actual value won't be null.  The only
        //way to determine the value was null is to call the wasNull() method.
        if (rs.wasNull()) {
            value = null;
        }
        
        MetadataValue mv = new MetadataValue(value);
        
        //If the field is domained, replace the stored value with a DomainValue
        //object containing the value and the term.
        if (value != null && field.isDomained()) {
            DomainValue dv = RetrieveMetadataTaskHelper.getDomainValue(field, mv, _request, _session);
            mv.setValue(dv);
        }
        //If the field belongs to a cascading group, replace the stored value
        //with a CascadingDomainValue.
        if (value != null && (field.getCascadingGroupId() != null
        		&& !field.getCascadingGroupId().getTeamsId().equals(""))) {
        	CascadingDomainValue cdv = RetrieveMetadataTaskHelper.getCascadingDomainValue(field, mv, _request, _session);
            mv.setValue(cdv);
        }
        
        return mv;
    }
    
    /**
     * Iterate the result set and fill the supplied metadata collection object
     * with data.
     * 
     * @param rs Result set containing scalar metadata values.
     * 
     * @param mc  The metadata collection to fill.
     * 
     * @param sql The SQL used to build the result set.
     * 
     * @throws BaseTeamsException Error filling metadata.
     * @throws SQLException Error filling metadata.
     */
    private void fillScalarMetadata(MetadataCollection mc, 
            ResultSet rs, SqlStatementData sql) 
            throws BaseTeamsException, SQLException {
        log.debug(">>fillScalarMetadata()");        
        // Scalar columns start at index 2 because column 1 holds the asset id, so fieldIds[i] is
        // read from column i + 2.
        TeamsIdentifier[] fieldIds = (TeamsIdentifier[]) sql.getResultSetIndexArray();
        boolean debug = log.isDebugEnabled();
        final int rsOffset = 2;  //Column 1 holds the asset id.        
        for (int i = 0; i < fieldIds.length; i++) {
            TeamsIdentifier fieldId = fieldIds[i];
            // The cast requires each id in the index array to name a plain field in this asset's
            // collection, because getDataType is called on the result straight away.
            MetadataField mf = (MetadataField) mc.findElementById(fieldId, false);
            String datatype = mf.getDataType();
            
            if (debug) {
            	log.debug("Filling field " + fieldId + ",datatype is " + datatype);
            }
            
            int index = rsOffset + i;
            MetadataValue mv = extractValueFromResultSet(rs, index, mf);
            // setValue replaces any earlier value, unlike the tabular path, which appends.
            mf.setValue(mv);
        }
        log.debug("<<fillScalarMetadata()");
    }
    
    /**
     * Verifies that the field is not too large to be stored.  
     * The metadata engine imposes restrictions on the size of 
     * metadata.
     * @param fieldId identifies the field.
     * @param fieldValueLength Length of the field value.
     * @throws BaseTeamsException The metadata field value is too large.
     */
    private void checkFieldSize(TeamsIdentifier fieldId, long fieldValueLength) throws BaseTeamsException {
        // The limit is Integer.MAX_VALUE, 2147483647 characters or bytes, since Java arrays and
        // strings are int-indexed; e.g. a LOB of length 3000000000 throws before any extraction.
        final long maxMetadataValueLength = Integer.MAX_VALUE;
        if ( fieldValueLength > maxMetadataValueLength ) {
            StringBuffer buf 
                = new StringBuffer("The value of field ").append(fieldId)
                    .append(" exceeds the maximum size allowed for a " +
                    		"metadata value.");
            throw new BaseTeamsException(
                    "ComponentMsg655384", 
                    buf.toString());
        }
    }
    
    /**
     * Creates a map of asset ids to cloned metadata collection objects.  These
     * objects are initialized to contain the supplied metadata fields.  
     * 
     * <br><br>The collections at this stage are just the containers for the metadata
     * fields requested.
     */
    private AssetIdMap buildAssetIdToMetadataCollectionMap(MetadataField[] fields) {
        // Used for the main map and for each external datasource's map. The collection has as many
        // entries as there are task asset ids, whatever subset of fields is passed in.
        AssetIdentifier[] assetIds = super.getAssetIds();
        AssetIdMap ret = new AssetIdMap(assetIds.length);
        
        // The template only gathers the fields; it is never stored, and each asset gets the result
        // of its own createDeepClone call on it.
        MetadataCollection templateCollection = new MetadataCollection();
        for (int i = 0; i < fields.length; i++) {
            templateCollection.addMetadataElement(fields[i]);
        }
        
        for (int i = 0; i < assetIds.length; i++) {
            MetadataCollection clone 
                = MetadataUtils.createDeepClone(templateCollection);
            ret.putAssetIdAndAssociatedObject(assetIds[i], clone);        
        }

        return ret;
    }

    /**
     * Returns the MetadataField objects indicated by the tasks field id array.
     * These objects are used as a set of "containers" to store the data that is
     * retrieved.
     * Each MetadataField instance is cloned from the stored field entity.
     */
    private MetadataField[] retrieveFields() throws BaseTeamsException {
        log.trace(">>retrieveFields()");
        
        // The entity array is fetched for the possibly filtered _fieldIds, and it sets both the
        // length and the order of the returned fields.
        MetadataFieldEntity[] fieldEntities =
            MetadataEntityStorageManager.getInstance().retrieveFieldEntities(_request.getStorageContext(), _fieldIds);
        
        MetadataField[] fields = new MetadataField[fieldEntities.length];
        
        for (int i = 0; i < fields.length; i++) {
            // Every field passes through createCloneForField, and the results are the containers
            // that the retrieve steps fill.
            fields[i] = MetadataUtils.createCloneForField(fieldEntities[i].getMetadataField());            
        }
        log.trace("<<retrieveFields()");
        return fields;
    }
    
    /**
     * executeTask replaces this array with its permission-filtered version, so reading the field
     * after a run gives the filtered ids.
     */
    public void setFieldIds(TeamsIdentifier[] identifiers) {
        this._fieldIds = identifiers;
    }
    
    /**
     * Null means tabular rows and external datasources get no sort criteria.
     */
    public void setTableSortRequest(MetadataTableSortRequest request) {
        this._tableSortRequest = request;
    }    
}
