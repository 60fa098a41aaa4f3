/*
 * Loads metadata values for a set of assets and returns them as a map from asset id to a filled
 * MetadataCollection. executeTask first settles the list of field ids, merging fields named in a
 * cached or freshly loaded user preference with any ids passed in. It then drops fields the
 * session may not see and builds one collection of empty fields per asset. Scalar values, tabular
 * values and external-datasource values are then filled into those collections, in that order.
 * Lock flags are set next, and when model filtering is on, each collection is cut down to the
 * fields valid for the asset's metadata model. Helper methods rely on the request, session and
 * preference state that executeTask stores in fields before it calls them.
 */
package com.eldanex.server.asset.metadata.task;

import com.eldanex.asset.AssetIdMap;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.MetadataFieldConstants;
import com.eldanex.common.cache.CacheManager;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.lang.DuplicateObjectChecker;
import com.eldanex.common.prefs.Preferences;
import com.eldanex.common.sql.SqlStatementData;
import com.eldanex.common.sql.SqlUtil;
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
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.metadata.entity.AssetMetadataFieldLockStorageManager;
import com.eldanex.server.asset.task.AssetTask;
import com.eldanex.server.common.plugin.ServerPluginResources;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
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
import com.eldanex.server.user.preference.task.RetrieveUserPreferenceDataTask;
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

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A task over a set of assets whose result is an AssetIdMap of MetadataCollection. Field ids,
 * preference id, sort request and model-filter flag must be set through a constructor or setter
 * before the task runs.
 */
public final class RetrieveMetadataTask extends AssetTask<AssetIdMap<MetadataCollection>>
{
    /**
     * Shared logger; most methods check isDebugEnabled once and keep the answer in a local, so
     * that log messages are only built when debug output is on.
     */
    private static final Log log = LogFactory.getLog(RetrieveMetadataTask.class);

    /**
     * The fields to retrieve.
     */
    private TeamsIdentifier [] _fieldIds;

    /**
     * Any sorting information for tabular data.
     */
    private MetadataTableSortRequest _tableSortRequest;

    /**
     * Session of the current execution, stored by executeTask so that extractValueFromResultSet
     * can pass it on when resolving domain and cascading domain values.
     */
    private SecuritySession _session;

    /**
     * Request of the current execution, stored by executeTask. The JDBC batch methods take their
     * connection from its storage context, so they may only run after executeTask has set it.
     */
    private TaskRequest _request;

    /**
     * Single shared helper instance used to strip out field ids the session has no permission to
     * read.
     */
    private static MetadataTaskUtils metadataTaskUtils = MetadataTaskUtils.getInstance();
    /**
     * The three keys below, together with the default class name, are passed to
     * Preferences.getPreference to choose which StreamingURLGenerator implementation builds
     * streaming URLs.
     */
    private static final String VIDEO = "VIDEO" ;
    private static final String TRANSCODE = "TRANSCODE";
    private static final String STREAMING_URL_GENERATOR = "STREAMING_URL_GENERATOR" ;
    /**
     * Fully qualified class name that is instantiated by reflection when no generator preference
     * is set.
     */
    private static final String DEFAULT_URL_GENERATOR_IMPL = "com.eldanex.server.asset.generator.DefaultStreamingURLGenerator" ;

    /**
     * Asset id to content type, filled once per execution by setAssetIdToContentTypeMap and read
     * for each scalar row to decide whether streaming URLs must be built.
     */
    private Map<String, String> assetIdToContentType = new HashMap<String, String>();

    /**
     * When true, executeTask's final step keeps in each asset's collection only the fields valid
     * for that asset's metadata model.
     */
    private boolean filterFieldsByModel = false;

    /**
     * Id of a user preference whose field list is merged with _fieldIds. It is left null when only
     * explicit field ids are used.
     */
    private TeamsIdentifier preferenceId;

    /**
     * Per-model field lists taken from the preference. It is set by getPreferredMetadataFieldIds,
     * either from the session cache or from a fresh build, and read by
     * updateAssetMetadataWithValidFields.
     */
    private Map<TeamsIdentifier, List<TeamsIdentifier>> modelIdToFilterFieldsMap;

    /**
     * No-argument form with a null asset array; assets and field ids are expected to be supplied
     * later, for example through setFieldIds.
     */
    public RetrieveMetadataTask()
    {
         super((AssetIdentifier[]) null);
    }

    public RetrieveMetadataTask(AssetIdentifier [] assetIds, TeamsIdentifier [] fieldIds)
    {
        super(assetIds);
        setFieldIds(fieldIds);
    }

    public RetrieveMetadataTask(AssetEntity [] assets, TeamsIdentifier [] fieldIds)
    {
        super(assets);
        setFieldIds(fieldIds);
    }

    public RetrieveMetadataTask(AssetEntity assetEntity, TeamsIdentifier [] fieldIds)
    {
        // A single asset is wrapped in a one-element array, so it is handled by the same batch
        // path as many assets.
        super(new AssetEntity[]{assetEntity});
        setFieldIds(fieldIds);
    }

    public RetrieveMetadataTask(AssetEntity [] assets, TeamsIdentifier[] fieldIds, MetadataTableSortRequest tableSortRequest)
    {
        super(assets);
        setFieldIds(fieldIds);
        setTableSortRequest(tableSortRequest);
    }

    public RetrieveMetadataTask(AssetIdentifier [] assetIds, TeamsIdentifier[] fieldIds, MetadataTableSortRequest tableSortRequest)
    {
        super(assetIds);
        setFieldIds(fieldIds);
        setTableSortRequest(tableSortRequest);
    }
    
    
    /**
     * Preference-driven form with no explicit field ids, so the preference's field list is the
     * only source of fields to load.
     */
    public RetrieveMetadataTask(AssetEntity [] assets, TeamsIdentifier preferenceId, boolean filterFieldsByModel,  MetadataTableSortRequest tableSortRequest)
    {
        super(assets);
        setPreferenceId(preferenceId);
        setFilterFieldsByModel(filterFieldsByModel);
        setTableSortRequest(tableSortRequest);
    }
    
    /**
     * Combines explicit field ids with a preference. In executeTask the preferred fields come
     * first and passed ids not already present are appended after them.
     */
    public RetrieveMetadataTask(AssetEntity [] assets, TeamsIdentifier[] fieldIds, TeamsIdentifier preferenceId, boolean filterFieldsByModel, MetadataTableSortRequest tableSortRequest)
    {
        super(assets);
        setFieldIds(fieldIds);
        setPreferenceId(preferenceId);
        setFilterFieldsByModel(filterFieldsByModel);
        setTableSortRequest(tableSortRequest);
    }
            

    /**
     * Drives the whole retrieval. It resolves the field ids, filters them by permission, loads
     * field definitions, builds a collection per asset, fills scalar, tabular and external values,
     * applies locks and, if enabled, filters by model. When neither a preference nor field ids
     * give any fields, the result is an empty AssetIdMap.
     */
    protected TaskResult<AssetIdMap<MetadataCollection>> executeTask(TaskRequest request, SecuritySession session)
        throws BaseTeamsException
    {
        log.trace(">>executeTask()");

        TaskResult<AssetIdMap<MetadataCollection>> res;
        res = new TaskResult<AssetIdMap<MetadataCollection>>();

        // Both values must be stored before any helper runs, because the batch queries, domain
        // lookups and external copy read them from these fields.
        _request = request;
        _session = session;

        //Load the assets (if they haven't been loaded already)
        super.loadAssetsAndSetAssetIds(request, true, session);

        // Must follow loading, since the content types come from the loaded asset entities.
        setAssetIdToContentTypeMap();

        List<TeamsIdentifier> preferredMetadataFields = null;
        AssetIdMap<MetadataCollection> assetIdToMetadataCollectionMap = null;
        
        // A preference lookup may throw when the preference cannot be found, which aborts the
        // whole task.
        if(preferenceId!=null)
        {
            preferredMetadataFields = getPreferredMetadataFieldIds(preferenceId, request, session);
        }
        
        TeamsIdentifier [] metadataFieldIds = null;
        
        // Consider preferred metadata fields over passed metadata fields
        if(preferredMetadataFields != null && preferredMetadataFields.size() > 0)
        {
            // Pass preferred field id and passed field id
            if(_fieldIds != null)
            {
                // The list may be the one stored inside the cached preference map, so it is copied
                // before ids are appended. Otherwise the cached entry would grow on every call.
                // For example, preferred [A, B] plus passed [B, C] gives [A, B, C], and the cache
                // still holds [A, B].
                preferredMetadataFields = new ArrayList<TeamsIdentifier>(preferredMetadataFields);
                for (TeamsIdentifier fieldId : _fieldIds) 
                {
                    if (!preferredMetadataFields.contains(fieldId)) 
                    {
                        preferredMetadataFields.add(fieldId);
                    }
                }
            }
            
            // Populate metadata field id array
            metadataFieldIds = preferredMetadataFields.toArray( new TeamsIdentifier[0]);
            
        }
        else if(_fieldIds != null)
        {
            //Pass only field ids
            metadataFieldIds = _fieldIds;
        }

        if(metadataFieldIds!=null)
        {
            // The count before permission filtering is kept, so that a shorter array afterwards
            // shows that some requested fields were removed.
            int noOfFields = metadataFieldIds.length;
            
            // Filter fields to retrieve
            metadataFieldIds = metadataTaskUtils.filterFields(metadataFieldIds, request, session);

            // Check if user do not have permission for at least one field
            if (metadataFieldIds == null || metadataFieldIds != null && noOfFields != metadataFieldIds.length) 
            {
                log.warn("message.error.security.field.do-not-have-permission" +
                        "User does not have permission to some restricted fields " );
            }
            
            //Get the fully loaded data to retrieve.
            MetadataField[] fields = retrieveFields(metadataFieldIds);
            log.debug("Got fields");

            // Every asset gets its own collection holding all the requested fields before any
            // value is read, so the fill steps below only set values on elements that already
            // exist.
            assetIdToMetadataCollectionMap = buildAssetIdToMetadataCollectionMap(fields);

            // Groups the fields by storage kind: scalar tables, tabular tables and external
            // datasources. Each group is handled by its own retrieval path below.
            MetadataFieldsDataMap fieldsMap = new MetadataFieldsDataMap(fields);

            //Retrieve the scalar metadata, if any.
            if (fieldsMap.getScalarTableNames().size() > 0)
            {
                log.debug("Scalar metadata found.");
                retrieveScalarMetadata(fieldsMap, assetIdToMetadataCollectionMap);
            }

            //Retrieve the tabular metadata, if any.
            if (fieldsMap.getTabularTableNames().size() > 0)
            {
                log.debug("Tabular metadata found.");
                retrieveTabularMetadata(fieldsMap, assetIdToMetadataCollectionMap);
            }

            //Retrieve the external metadata, if any.
            if (fieldsMap.getExternalDatasourceIds().size() > 0)
            {
                log.debug("External metadata found.");
                retrieveExternalMetadata(request.getStorageContext(), fieldsMap, assetIdToMetadataCollectionMap, session);
            }

            // Get the metadata field lock status for every asset
            AssetMetadataFieldLockStorageManager manager = new AssetMetadataFieldLockStorageManager();
            // Lock data is read for every asset handled by this task, and it must be applied after
            // all values are filled, because locking sets a flag on value objects that must
            // already exist.
            Map<AssetIdentifier, List<TeamsIdentifier>> assetMetadataFieldLockMap = manager.
                getMapOfAssetIdsToMetadataFieldIds(super.getAssetIdList(), request.getStorageContext(), session);
            lockMetadataFieldsOnAssets(assetIdToMetadataCollectionMap, assetMetadataFieldLockMap);

            // Runs last, so the elements it moves into new per-model collections already carry
            // their values and lock flags.
            if(filterFieldsByModel)
            {
                updateAssetMetadataWithValidFields(assetIdToMetadataCollectionMap, metadataFieldIds, request, session);
            }

            res.setResultObject(assetIdToMetadataCollectionMap);

            log.trace("<<executeTask()");

        }
        else
        {
            res.setResultObject(new AssetIdMap<MetadataCollection>());
        }

        return res;
    }

    /**
     * This method iterates through the assetIdToMetadataCollectionMap and locks the values
     * of the fields that are locked on each asset.
     *
     * @param assetIdToMetadataCollectionMap map of asset id to the corresponding/fully loaded metadata
     * collection object.
     * @param assetIdToMetadataFieldIdMap List of metadata field Ids that are locked, keyed by asset
     * id.
     */
    public void lockMetadataFieldsOnAssets(AssetIdMap assetIdToMetadataCollectionMap, 
        Map<AssetIdentifier, List<TeamsIdentifier>> assetIdToMetadataFieldIdMap )
    {
        Iterator assetIdentifierIterator = assetIdToMetadataCollectionMap.asMap().keySet().iterator();
        AssetIdentifier assetId = null;
        MetadataCollection collection = null;
        while (assetIdentifierIterator.hasNext())
        {
            assetId = (AssetIdentifier) assetIdentifierIterator.next();
            // Get metadata collection obj
            collection = (MetadataCollection) assetIdToMetadataCollectionMap.getAssociatedObjectForAssetId(assetId);
            // for each field, lock its values if it is locked
            lockMetadataFieldValuesOnCollection(collection, assetIdToMetadataFieldIdMap.get(assetId));
        }


    }

    /**
     * This method iterates through the metadata collection obj and locks the values
     * of the locked fields.
     * @param collection fully loaded metadata collection obj.
     * @param lockedMetadataFieldIds List of metadata field Ids that are locked.
     */
    public void lockMetadataFieldValuesOnCollection(MetadataCollection collection, List<TeamsIdentifier>
        lockedMetadataFieldIds )
    {
        // Nothing is done when either the list or the collection is null. A tabular field locks
        // every non-null value in its column, while a scalar field locks its single value if it
        // has one. Elements that are not fields are skipped.
        TeamsIdentifier id = null;
        if((lockedMetadataFieldIds!=null) && (collection!=null))
        {
            for (final MetadataElement element : collection.getMetadataElementList())
            {
                if (element.isField())
                {
                    if (element.isTabular())
                    {
                        id = ((MetadataTableField) element).getId();
                        if (lockedMetadataFieldIds.contains(id))
                        {
                            //Lock all the field values associated with the table field obj
                            MetadataValue[] values = ((MetadataTableField) element).getValues();
                            for (MetadataValue value : values)
                            {
                                if(value!=null)
                                {
                                    value.setIsLocked(true);
                                }
                            }
                        }

                    }
                    else
                    {
                        id = ((MetadataField) element).getId();
                        if (lockedMetadataFieldIds.contains(id))
                        {
                            MetadataValue value= ((MetadataField) element).getValue();
                            if(value!=null)
                            {
                                //lock the field value
                                ((MetadataField) element).getValue().setIsLocked(true);
                            }

                        }
                    }
                }
            }
        }
    }

    /**
     * This method invokes the external datasources and copies the metadata for external fields into the
     * asset/collections map.
     */
    private void retrieveExternalMetadata(StorageContext context,
                                          MetadataFieldsDataMap fieldsMap,
                                          AssetIdMap assetIdToMetadataCollectionMap,
                                          SecuritySession session)
        throws BaseTeamsException
    {
        log.debug(">>retrieveExternalMetadata()");

        // Each datasource id found among the requested fields is processed in turn. One
        // ServerPluginResources built from the context and session is shared by every datasource
        // call.
        Iterator extIds = fieldsMap.getExternalDatasourceIds().iterator();

        final boolean debug = log.isDebugEnabled();

        final ServerPluginResources resources = new ServerPluginResources(context, session);

        while (extIds.hasNext())
        {
            TeamsIdentifier extId = (TeamsIdentifier) extIds.next();
            if (debug)
            {
                log.debug("Processing external datasource " + extId);
            }

            // Loads the datasource definition, whose getDatasource() object performs the actual
            // value lookup for this group of fields.
            final ExtMetaDatasourceEntity dsEntity = ExtMetaDatasourceEntityStorageManager.getInstance()
                                                     .retrieveDatasourceById(extId, context, session);
            List fieldList = fieldsMap.getFieldsForExternalDatasourceId(extId);

            //The ext datasource only loads a single field collection per
            //asset, so we build a special map for it.
            final AssetIdMap<MetadataCollection> extAssetIdToMCMap =
                buildAssetIdToMetadataCollectionMap((MetadataField[])fieldList.toArray(new MetadataField[fieldList.size()]));

            log.debug("Calling datasource...");

            //Call the datasource, get the collections.
            dsEntity.getDatasource()
                .retrieveMetadataValuesForAssetsByAssetId(extAssetIdToMCMap, _tableSortRequest,  resources);

            if (debug)
            {
                log.debug("Datasource returned the map:" + extAssetIdToMCMap);
            }

            //Copy from extAssetIdToMCMap -> assetIdToMetadataCollectionMap
            RetrieveMetadataTaskHelper.copyMetadataValuesBetweenMaps(extAssetIdToMCMap,
                                                                     assetIdToMetadataCollectionMap,
                                                                     _request,
                                                                     session);
        }

        log.debug("<<retrieveExternalMetadata()");
    }


    /**
     * Runs the base checks first, then rejects requests that name the same field id twice.
     */
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
        throws BaseTeamsException
    {
        super.validateRequestAndParameters(request, session);
        checkForDuplicateFields();
    }

    /**
     * For each table holding requested tabular fields, it finds any sort criteria and then queries
     * the assets in batches of 2000. Each batch appends rows to the shared result map, so the
     * batch order does not change which values end up in a collection.
     */
    private void retrieveTabularMetadata(MetadataFieldsDataMap fieldsMap,
                                         AssetIdMap assetIdToMetadataCollectionMap)
        throws BaseTeamsException
    {
        log.trace(">>retrieveTabularMetadata()");

        final boolean debug = log.isDebugEnabled();

        Iterator tableNames = fieldsMap.getTabularTableNames().iterator();

        while (tableNames.hasNext())
        {
            String table = (String) tableNames.next();
            if (debug)
            {
                log.debug("Processing table " + table);
            }

            List fieldList = fieldsMap.getTabularFieldsForTable(table);
            MetadataTableFieldSortCriteria[] sortCriteria = null;
            if(_tableSortRequest!=null )
            {
                // Fields are grouped by table name, so the parent table of the first field stands
                // for the whole group when looking up sort criteria.
                TeamsIdentifier parentTableId = ((MetadataTableField)fieldList.get(0)).getParentTable().getId();
                sortCriteria = _tableSortRequest.getSortCriteriaForTable(parentTableId);
                if (debug)
                {
                    log.debug("Sort criteria=" + sortCriteria);
                }
            }


            AssetIdentifier [] assetIds = super.getAssetIds();

            // Retrieve in batches of 2000 assets
            for(int i=0; i < assetIds.length/2000; i++ )
            {
                AssetIdentifier [] subArray = new AssetIdentifier[2000];

                System.arraycopy(assetIds, i*2000, subArray, 0, 2000);
                retrieveTabularMetadataBatch(subArray, table, fieldList, sortCriteria, assetIdToMetadataCollectionMap);
            }
            // With an exact multiple of 2000, such as 4000, the remainder is 0 and no extra batch
            // is sent. With fewer than 2000 assets the loop above does not run and this block
            // handles them all.
            if(assetIds.length %(2000)!=0)
            {
                AssetIdentifier [] subArray = new AssetIdentifier[assetIds.length%(2000)];
                System.arraycopy(assetIds, (assetIds.length/(2000))*(2000), subArray, 0, assetIds.length%(2000));
                retrieveTabularMetadataBatch(subArray, table, fieldList, sortCriteria, assetIdToMetadataCollectionMap);
            }
        }

        log.trace("<<retrieveTabularMetadata()");
    }

    /**
     * Builds and runs one tabular query for a table and a batch of assets, then hands the result
     * set to fillTabularMetadata. Any SQLException is wrapped in a BaseTeamsException.
     */
    private void retrieveTabularMetadataBatch( AssetIdentifier [] subArray, String table, List fieldList, MetadataTableFieldSortCriteria[] sortCriteria,
                                         AssetIdMap assetIdToMetadataCollectionMap)
        throws BaseTeamsException
    {
        PreparedStatement s = null;
        ResultSet rs = null;

        try
        {
            Connection c = _request.getStorageContext().getJDBCConnection();

            SqlStatementData sql =
                MetadataSqlBuilderUtil.buildTabularMetadataRetrievalSql(table,
                                                                        fieldList,
                                                                        subArray,
                                                                        sortCriteria);

            if (log.isDebugEnabled())
            {
                log.debug("Executing sql: " + sql.getSql());
            }
            s = c.prepareStatement(sql.getSql());

            //Bind any variables to the SQL statement.  Only string
            //variables are bound.
            if (sql.getObjectToBoundVariableIndexMap() != null &&
                sql.getObjectToBoundVariableIndexMap().size() > 0)
            {
                Set<Map.Entry> entries = sql.getObjectToBoundVariableIndexMap().entrySet();
                for (Map.Entry entry : entries)
                {
                    if (entry.getValue() instanceof String)
                    {
                        s.setString( (Integer) entry.getKey(), (String) entry.getValue());
                    }
                }
            }

            //execute the statement
            rs = s.executeQuery();
            log.debug("Query complete.");

            //extract the tabular metadata from the result set.
            fillTabularMetadata( rs, assetIdToMetadataCollectionMap, sql);

            //Close the RS as soon as we're done.
            try{rs.close(); s.close();}catch( SQLException se){log.warn("Unable to close result set:" + se, se);}
        }
        catch (SQLException e)
        {
            throw new BaseTeamsException("message.error.default",
                                         "database error",
                                         e);
        }
        finally
        {
            // Errors while closing are only logged, so a close failure never hides the outcome of
            // the query or the exception already being thrown.
            try
            {
                //Close the result set and/or statement, if they aren't already
                //closed.
                if (rs != null)
                {
                    rs.close();
                }
                if (s != null)
                {
                    s.close();
                }
            }
            catch (SQLException e)
            {
                String msg = new StringBuffer("SQLException while closing statement:").append(e).toString();
                log.warn(msg, e);
            }
        }
    }

    /**
     * Iterates over the result set and fills in the tabular fields.
     * @param rs the <code>ResultSet</code> containing query data.
     * @param assetIdToMetadataCollectionMap a map of asset Ids to
     * MetadataCollection objects.
     * @param sql the sql associated with the rs.
     */
    private void fillTabularMetadata(ResultSet rs,
                                     AssetIdMap assetIdToMetadataCollectionMap,
                                     SqlStatementData sql)
        throws BaseTeamsException, SQLException
    {
        // Each row is one table row for one asset: column 1 holds the asset id and the columns
        // after it follow the order of the statement's result-set index array.
        log.debug(">>fillTabularMetadata()");

        TeamsIdentifier [] fieldIds = (TeamsIdentifier []) sql.getResultSetIndexArray();
        MetadataCollection mc = null;
        String currentId = null;
        // Field values start at JDBC column 2 because column 1 is the asset id. With field ids [X,
        // Y], X is read from column 2 and Y from column 3.
        int rsOffset = 2;
        final boolean debug = log.isDebugEnabled();

        while(rs.next())
        {
            String assetId = rs.getString(1);
            if (debug)
            {
                log.debug("Processing asset " + assetId);
            }

            // Consecutive rows for the same asset reuse the collection found before, which avoids
            // a map lookup for every row when rows arrive grouped by asset.
            if(!assetId.equals(currentId))
            {
                mc = (MetadataCollection) assetIdToMetadataCollectionMap.getAssociatedObjectForAssetId( new AssetIdentifier(assetId));
                currentId = assetId;
            }

            for(int i=0; i < fieldIds.length; i++)
            {
                MetadataTableField tableField = (MetadataTableField) mc.findElementById(fieldIds[i]);
                if (debug)
                {
                    log.debug("Processing field " + tableField.getId());
                }

                final int index = rsOffset + i;
                MetadataValue value = extractValueFromResultSet(rs, index, tableField);
                // Values are appended, not set, so each row adds one entry to the field's column
                // list and the column keeps the order of the rows returned by the query.
                tableField.addValue(value);
            }
        }
        log.debug("<<fillTabularMetadata()");
    }

    /**
     * Iterates through fieldsIds to ensure no duplicates.
     *
     * @throws BaseTeamsException
     * if there are duplicate field IDs.
     */
    private void checkForDuplicateFields()
        throws BaseTeamsException
    {
        // Runs during validation, before any retrieval. It fails on the first id that appears
        // twice in _fieldIds and names that id in the message.
        log.debug("::checkForDuplicateFields()");
        Object o = DuplicateObjectChecker.findFirstDuplicate(_fieldIds);
        if (o != null)
        {
            log.debug("Duplicate found.");
            TeamsIdentifier id = (TeamsIdentifier) o;
            StringBuffer msg = new StringBuffer("Cannot specify the same field twice. Field ").append(id.asString()).append(
                " was found to be a duplicate");
            throw new BaseTeamsException("ComponentMsg655385",
                                         msg.toString());
        }
    }

    /**
     * Same batching as the tabular path: full blocks of 2000 assets followed by one shorter block
     * for the remainder, each sent to retrieveScalarMetadataForBatch.
     */
    private void retrieveScalarMetadata(MetadataFieldsDataMap fieldsMap,
                                        AssetIdMap assetIdToMetadataCollectionMap)
        throws BaseTeamsException
    {
        log.debug(">>retrieveScalarMetadata()");

        AssetIdentifier [] assetIds = super.getAssetIds();
        // Retrieve in batches of 2000 assets
        for(int i=0; i < assetIds.length/2000; i++ )
        {
            AssetIdentifier [] subArray = new AssetIdentifier[2000];

            System.arraycopy(assetIds, i*2000, subArray, 0, 2000);
            retrieveScalarMetadataForBatch( fieldsMap, assetIdToMetadataCollectionMap, subArray);
        }
        if(assetIds.length % 2000 != 0)
        {
            AssetIdentifier [] subArray = new AssetIdentifier[assetIds.length % 2000];
            System.arraycopy(assetIds, (assetIds.length/2000)*(2000), subArray, 0, assetIds.length % 2000);
            retrieveScalarMetadataForBatch( fieldsMap, assetIdToMetadataCollectionMap, subArray);
        }
    }

    /**
     * Runs one scalar query for a batch of assets, fills each returned row into the matching
     * asset's collection, and builds streaming URLs for video and audio assets. SQL errors are
     * wrapped in a BaseTeamsException.
     */
    private void retrieveScalarMetadataForBatch( MetadataFieldsDataMap fieldsMap,
        AssetIdMap assetIdToMetadataCollectionMap, AssetIdentifier [] subArray)
        throws BaseTeamsException
    {
        // The statement covers all scalar tables in fieldsMap for this batch. Its result-set index
        // array tells fillScalarMetadata which field each column holds.
        SqlStatementData scalarSQL =
            MetadataSqlBuilderUtil.buildScalarMetadataRetrievalSql(fieldsMap, subArray);
        log.debug("Scalar SQL built.");

        PreparedStatement ps = null;
        ResultSet rs = null;

        try
        {
            Connection c = _request.getStorageContext().getJDBCConnection();
            ps = c.prepareStatement(scalarSQL.getSql());

            //Bind any variables to the SQL statement.  Only string
            //variables are bound.
            if (scalarSQL.getObjectToBoundVariableIndexMap() != null &&
                scalarSQL.getObjectToBoundVariableIndexMap().size() > 0)
            {
                Set<Map.Entry> entries = scalarSQL.getObjectToBoundVariableIndexMap().entrySet();
                for (Map.Entry entry : entries)
                {
                    if (entry.getValue() instanceof String)
                    {
                        ps.setString( (Integer) entry.getKey(), (String) entry.getValue());
                    }
                }
            }

            if (log.isDebugEnabled())
            {
                log.debug("Executing sql: " + scalarSQL.getSql());
            }
            rs = ps.executeQuery();

            log.debug("Query returned.");
            // Each row carries every scalar value of one asset, so each asset's collection is
            // filled from a single row.
            while (rs.next())
            {
                String assetId = rs.getString(1);

                MetadataCollection mc =
                    (MetadataCollection) assetIdToMetadataCollectionMap.getAssociatedObjectForAssetId(
                    new AssetIdentifier(assetId));

                fillScalarMetadata(mc, rs, scalarSQL);

                // URL building needs the location fields to be filled first, which is why it runs
                // right after fillScalarMetadata for the same row.
                String contentType = getAssetIdToContentTypeMap(assetId);
                
                //Build the absolute url for High and Low Res Asset versions for streaming the media
                if(contentType != null && (contentType.equals("VIDEO")||contentType.equals("AUDIO")))
                    buildAbsoluteURL(mc, contentType);	
            }
        }
        catch (SQLException e)
        {
            throw new BaseTeamsException("message.error.default",
                                         "database error",
                                         e);
        }
        finally
        {
            //Close both the Result Set and the Statement.
            try
            {
                // Result set and statement are closed in the finally block whatever the outcome. A
                // failure while closing is logged rather than thrown.
                if (rs != null)
                {
                    rs.close();
                }
                if (ps != null)
                {
                    ps.close();
                }
            }
            catch (SQLException e1)
            {
                String msg = new StringBuffer(
                    "SQLException, unable to close statement or result set:").append(e1).toString();
                log.warn(msg, e1);
            }
        }

        log.debug("<<retrieveScalarMetadata()");
    }

    /**
     * Extracts a <code>MetadataValue</code> object from column <code>index</code>
     * in a <code>ResultSet</code>.
     *
     * @param rs the result set to extract data from
     * @param index the index of the column to extract, 1 based (JDBC convention).
     * @param field the metadata field common to the values.
     * @return the value.  Its wrapped value may be <b>null<b/>.
     */
    private MetadataValue extractValueFromResultSet(ResultSet rs, int index,
                                                    MetadataField field)
        throws SQLException, BaseTeamsException
    {
        // The field's declared data type decides which JDBC getter reads the column. Primitive
        // getters return 0 for SQL NULL, so the wasNull check below turns such a read back into a
        // null value.
        String datatype = field.getDataType();
        TeamsIdentifier fieldId = field.getId();
        Object value = null;

        if ("CHAR".equals(datatype))
        {
            value = rs.getString(index);
        }

        else if ("NUMBER".equals(datatype))
        {
            value = rs.getBigDecimal(index);
        }
        else if ("INTEGER".equals(datatype))
        {
            value = new Integer(rs.getInt(index));
        }
        else if ("LONG".equals(datatype))
        {
            value = new Long(rs.getLong(index));
        }
        else if ("FLOAT".equals(datatype))
        {
            value = new Float(rs.getFloat(index));
        }
        else if ("DATE".equals(datatype))
        {
            value = rs.getTimestamp(index);
        }
        else if ("BLOB".equals(datatype))
        {
            // BLOB and CLOB sizes are checked before their contents are read, so values longer
            // than an int can hold are rejected instead of being copied into a byte array or
            // string.
            Blob b = rs.getBlob(index);
            if (!rs.wasNull())
            {
                checkFieldSize(fieldId, b.length());
                value = SqlUtil.extractBytesFromBlob(b);
            }
        }
        else if ("CLOB".equals(datatype))
        {
            Clob c = rs.getClob(index);
            if (!rs.wasNull())
            {
                checkFieldSize(fieldId, c.length());
                value = SqlUtil.extractStringFromClob(c);
            }
        }
        else
        {
            // An unknown data type only logs a warning; the value stays null and the field gets an
            // empty MetadataValue.
            log.warn("Unexpected data type:" + datatype + " for field " + fieldId);
        }

        // For example, an INTEGER column holding NULL is read by getInt as 0, and this step makes
        // it null so the value is not reported as zero.
        if (rs.wasNull())
        {
            value = null;
        }

        MetadataValue mv = new MetadataValue(value);

        //If the field is domained, need to get the domain value and continue
        if (value != null && field.isDomained())
        {
            DomainValue dv = RetrieveMetadataTaskHelper.getDomainValue(field, mv, _request, _session);
            mv.setValue(dv);
        }
        
        if(value != null)
        {
            // A field with a cascading group id whose string is not empty gets a
            // CascadingDomainValue instead. If the field is also domained, this replaces the
            // DomainValue set above.
            if(field.getCascadingGroupId()!=null && !field.getCascadingGroupId().getTeamsId().equals(""))
            {
                CascadingDomainValue cdv = RetrieveMetadataTaskHelper.getCascadingDomainValue(field, mv, _request, _session);
                mv.setValue(cdv);
            }
        }
        return mv;
    }

    /**
     * Iterates over the result set and fills in the scalar fields.
     * @param col the collection to fill in.
     * @param rs the <code>ResultSet</code> containing query data.
     * @param sql the sql associated with the rs.
     */
    private void fillScalarMetadata(MetadataCollection col, ResultSet rs,
                                    SqlStatementData sql)
        throws BaseTeamsException, SQLException
    {
        log.debug(">>fillScalarMetadata()");

        // Scalar columns use the same layout as tabular ones: the asset id in column 1, then field
        // values from column 2 in index-array order.
        TeamsIdentifier [] fieldIds = (TeamsIdentifier []) sql.getResultSetIndexArray();
        final boolean debug = log.isDebugEnabled();
        for (int i = 0, rsOffset = 2; i < fieldIds.length; i++)
        {
            final TeamsIdentifier fieldId = fieldIds[i];
            // The field is found in the asset's collection, so the value goes into that asset's
            // own field object and not into the template the collections were built from.
            MetadataField mf = (MetadataField) col.findElementById(fieldId, false);
            String datatype = mf.getDataType();
            if (debug)
            {
                log.debug("Filling field " + fieldId + ",datatype is " + datatype);
            }

            //base 1 in JDBC
            int index = rsOffset + i;
            MetadataValue mv = extractValueFromResultSet(rs, index, mf);
            mf.setValue(mv);
        }

        log.debug("<<fillScalarMetadata()");
    }

    /**
     * Checks to make sure that the field length is not larger than an int.
     * @param fieldId The id of the field.
     * @param fieldValueLength the size of the metadata field's value.
     */
    private void checkFieldSize(TeamsIdentifier fieldId,
                                long fieldValueLength)
        throws BaseTeamsException
    {
        // JDBC reports LOB lengths as long while Java arrays and strings are indexed by int. So
        // any length above 2147483647 is refused with an error naming the field.
        if (fieldValueLength > Integer.MAX_VALUE)
        {
            StringBuffer buf = new StringBuffer("The value of field ");
            buf.append(fieldId).append(" exceeds the maximum size allowed for a metadata value.");
            throw new BaseTeamsException("ComponentMsg655384", buf.toString());
        }
    }


    /**
     * Builds one template collection holding every given field, then gives each asset id its own
     * clone of it. Values filled for one asset therefore go into that asset's collection rather
     * than into the shared template.
     */
    private AssetIdMap<MetadataCollection> buildAssetIdToMetadataCollectionMap(MetadataField [] fields)
    {
        AssetIdentifier [] assetIds = super.getAssetIds();
        AssetIdMap<MetadataCollection> ret = new AssetIdMap<MetadataCollection>(assetIds.length);

        MetadataCollection templateCollection = new MetadataCollection();

        for(int i=0; i < fields.length; i++)
        {
            templateCollection.addMetadataElement(fields[i]);
        }

        for(int i=0; i < assetIds.length; i++)
        {
            MetadataCollection clone = (MetadataCollection) MetadataUtils.createDeepClone(templateCollection);
            ret.putAssetIdAndAssociatedObject(assetIds[i], clone);
        }

        return ret;
    }

    private MetadataField[] retrieveFields(TeamsIdentifier [] metadataFieldsToRetrieve)
        throws BaseTeamsException
    {
        // Loads the stored field entities for the ids and returns a clone of each entity's field,
        // made by MetadataUtils.createCloneForField, for use as the template.
        log.trace(">>retrieveFields()");

        //Get the entity data.
        MetadataFieldEntity[] fieldEntities =
            MetadataEntityStorageManager.getInstance().retrieveFieldEntities(_request.getStorageContext(),
                                                                             metadataFieldsToRetrieve);

        //Create a new collection based on the entities.
        MetadataField[] fields = new MetadataField[fieldEntities.length];

        //Copy fields from the fieldsCollection into a new collection.
        for(int i=0;  i < fields.length; i++)
        {
            fields[i] = MetadataUtils.createCloneForField(fieldEntities[i].getMetadataField());
        }

        log.trace("<<retrieveFields()");

        return fields;
    }


    public void setFieldIds(TeamsIdentifier[] identifiers)
    {
        _fieldIds = identifiers;
    }

    public void setTableSortRequest(MetadataTableSortRequest request)
    {
        _tableSortRequest = request;
    }
    
    public void setFilterFieldsByModel(boolean filterFieldsByModel) 
    {
        this.filterFieldsByModel = filterFieldsByModel;
    }
    
    public void setPreferenceId(TeamsIdentifier preferenceId) 
    {
        this.preferenceId = preferenceId;
    }
    
    //Build the absolute path for the metadata field High and Low Resolution Url
    private void buildAbsoluteURL(MetadataCollection mc, String contentType)
    {
        String urlGenerator = Preferences.getPreference(VIDEO, TRANSCODE, STREAMING_URL_GENERATOR, DEFAULT_URL_GENERATOR_IMPL);
        StreamingURLGenerator streamingURLGenerator = null ;
        
        try{ streamingURLGenerator = (StreamingURLGenerator) Class.forName(urlGenerator).newInstance(); } 
        catch (Exception e){ log.error("Unable to generate Streaming url",e); }
    
        MetadataField lowResolutionLocation  = (MetadataField) mc.findElementById(MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_LOW_RES_LOC);
        MetadataField highResolutionLocation = (MetadataField) mc.findElementById(MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_HI_RES_LOC);
        
        List<MetadataField> metadataFieldList = new ArrayList<MetadataField>();
        
        metadataFieldList.add(lowResolutionLocation);
        metadataFieldList.add(highResolutionLocation);
        
        streamingURLGenerator.buildURL(metadataFieldList,contentType);
    }
    
    private void setAssetIdToContentTypeMap()
    {
        AssetEntity [] assetEntity = super.getAssets();
        // Keys are taken from getId() on each loaded asset entity and values from
        // getContentType(). The map is read back by string asset id for each scalar row.
        for(int i=0;i < assetEntity.length ; i++)
        {
            assetIdToContentType.put(assetEntity[i].getId(), assetEntity[i].getContentType());
        }
    }    
    
    private String getAssetIdToContentTypeMap(String assetId)
    {
       return assetIdToContentType.get(assetId);
    }
    
    /**
     * Replaces each asset's collection with one holding only the fields valid for that asset's
     * metadata model. When no field is valid, the asset's entry is set to null instead of to an
     * empty collection.
     */
    private void updateAssetMetadataWithValidFields(AssetIdMap<MetadataCollection> assetIdToMetadataCollectionMap, 
            TeamsIdentifier[] metadataFieldIds, TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        Map<TeamsIdentifier, List<TeamsIdentifier>> modelIdToFieldsMap = new HashMap<TeamsIdentifier, List<TeamsIdentifier>>();
        AssetEntity[] assetEntities = super.getAssets();
        
        for (AssetEntity assetEntity : assetEntities)
        {
            TeamsIdentifier metadataModelId = assetEntity.getAsset().getMetadataModelId();
            List<TeamsIdentifier> validMetadataFieldIds = null;
            
            if(modelIdToFieldsMap.containsKey(metadataModelId))
            {
                validMetadataFieldIds = modelIdToFieldsMap.get(metadataModelId);
            }
            else
            {
                List<TeamsIdentifier> preferredMetadataFieldIds = new ArrayList<TeamsIdentifier>();
                
                // Use only fields from Filtered fields 
                if(modelIdToFilterFieldsMap != null && _fieldIds == null)
                {
                    validMetadataFieldIds = modelIdToFilterFieldsMap.get(metadataModelId);
                }
                else
                {
                    // Otherwise the allowed ids are the model's preference fields plus every
                    // explicit id. These are matched against the model definition below.
                    if(modelIdToFilterFieldsMap != null)
                    {
                        List<TeamsIdentifier> modelFilterFieldIds = modelIdToFilterFieldsMap.get(metadataModelId);
                        if(modelFilterFieldIds != null)
                        {
                            preferredMetadataFieldIds.addAll(modelFilterFieldIds);
                        }
                    }
                    if(_fieldIds != null)
                    {
                        for (TeamsIdentifier fieldId : _fieldIds) 
                        {
                            preferredMetadataFieldIds.add(fieldId);
                        }
                    }
                }
                
                //No field are filtered for the model so get all the fields for currently filtered field list                     
                if(validMetadataFieldIds == null && _fieldIds != null)
                {
                    validMetadataFieldIds = new ArrayList<TeamsIdentifier>();
                    // Retrieve metadata model
                    RetrieveModelsTask retrieveModelsTask = new RetrieveModelsTask(metadataModelId);
                    TaskResult taskResult = retrieveModelsTask.execute(request, session);
                    MetadataModelEntity metadataModelEntity = (MetadataModelEntity) taskResult.getResultObject();
                    MetadataModel metadataModel = metadataModelEntity.getModel();
                    
                    for (TeamsIdentifier fieldId : metadataFieldIds) 
                    {
                        // check if all the fields exist for the model
                        if(metadataModel.findElementById(fieldId) != null && preferredMetadataFieldIds.contains(fieldId))
                        {
                            validMetadataFieldIds.add(fieldId);
                        }
                    }
                }
            }
            
            AssetIdentifier assetIdentifier = assetEntity.getAsset().getAssetId();
            MetadataCollection metadataCollection = (MetadataCollection) assetIdToMetadataCollectionMap.
                    getAssociatedObjectForAssetId(assetIdentifier);
            MetadataCollection newMetadataCollection = new MetadataCollection();
            
            if(validMetadataFieldIds != null && validMetadataFieldIds.size() > 0)
            {
                for (TeamsIdentifier metadataFieldId : validMetadataFieldIds) 
                {
                    // The elements already filled, including their values and lock flags, are
                    // moved into the new collection, and ids absent from the asset's collection
                    // are skipped.
                    MetadataElement metadataElement = metadataCollection.findElementById(metadataFieldId);
                    
                    if(metadataElement!= null){
                        newMetadataCollection.addMetadataElement(metadataElement);
                    }
                }
                
                assetIdToMetadataCollectionMap.putAssetIdAndAssociatedObject(assetIdentifier, newMetadataCollection);
            }
            else
            {
                assetIdToMetadataCollectionMap.putAssetIdAndAssociatedObject(assetIdentifier, null);
            }
        }
    }
    
    /**
     * Returns the merged field list for a preference and sets modelIdToFilterFieldsMap as a side
     * effect. Both maps are cached per session id, so a rebuild happens only when one of the two
     * cache entries is missing.
     */
    private List<TeamsIdentifier> getPreferredMetadataFieldIds(TeamsIdentifier preferenceId, TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        Map<String, List<TeamsIdentifier>> preferredMetadataFieldsMap = 
                (Map<String, List<TeamsIdentifier>>) CacheManager.getInstance().getCachedObject(String.valueOf(session.getId()), 
                        "USER_PREFERENCES");
        
        Map<String, Map<TeamsIdentifier, List<TeamsIdentifier>>> preferredFieldsByModelMap = 
                (Map<String, Map<TeamsIdentifier, List<TeamsIdentifier>>>) CacheManager.getInstance().getCachedObject(String.valueOf(session.getId()), 
                        "USER_PREFERENCES_BY_MODEL");
          
        List<TeamsIdentifier> preferredMetadataFields = null;
        if(preferredMetadataFieldsMap != null)
        {
            preferredMetadataFields = preferredMetadataFieldsMap.get(preferenceId.asString());
        }
        
        if(preferredFieldsByModelMap != null)
        {
            modelIdToFilterFieldsMap = preferredFieldsByModelMap.get(preferenceId.asString());
        }
        
        // A rebuild runs if this preference has no cached field list or if the per-model cache is
        // missing. It loads the preference data and throws when the preference is unknown or
        // empty.
        if(preferredMetadataFields==null || preferredFieldsByModelMap ==null)
        {
            List<TeamsIdentifier> preferenceIdList = new ArrayList<TeamsIdentifier>();
            preferenceIdList.add(preferenceId) ;
            RetrieveUserPreferenceDataTask retrieveUserPreferenceDataTask = new RetrieveUserPreferenceDataTask(session.getUserId(), preferenceIdList);
            TaskResult<Map<TeamsIdentifier, List<UserPreferenceData>>> taskResult = retrieveUserPreferenceDataTask.execute(request, session);
            Map<TeamsIdentifier, List<UserPreferenceData>> userPreferenceDataMap = taskResult.getResultObject();
            
            if(userPreferenceDataMap != null && userPreferenceDataMap.size() > 0)
            {         
                List<UserPreferenceData> userPreferenceDataList = userPreferenceDataMap.get(preferenceId);
                if(userPreferenceDataList != null && userPreferenceDataList.size() > 0)
                {
                    preferredMetadataFields = new ArrayList<TeamsIdentifier>();
                    modelIdToFilterFieldsMap = new HashMap<TeamsIdentifier, List<TeamsIdentifier>>();
                    
                    for (UserPreferenceData userPreferenceData : userPreferenceDataList) 
                    {
                        // Only MODEL entries contribute fields. Each one's first value is taken as
                        // the model id, and its sub-preferences list fields, tables or field
                        // groups that hold more of them.
                        if("MODEL".equalsIgnoreCase(userPreferenceData.getType()))
                        {
                            String modelId = null;
                           
                            if(userPreferenceData.getValues()!=null && userPreferenceData.getValues().size()>0)
                            {
                              modelId =  userPreferenceData.getValues().get(0);
                              log.debug("Model Id: "+modelId);
                            }
                            
                            List<TeamsIdentifier> fieldIds = new ArrayList<TeamsIdentifier>();
                            List<UserPreferenceData> subPreferenceDataList = userPreferenceData.getSubPreferences();
                            
                            if(subPreferenceDataList != null)
                            {
                                for (UserPreferenceData subPreferenceData : subPreferenceDataList) 
                                {
                                    // Consider fields of field group
                                    if("FIELD GROUP".equalsIgnoreCase(subPreferenceData.getType()))
                                    {
                                        List<UserPreferenceData> fieldPreferenceDataList = subPreferenceData.getSubPreferences();
                                        if(fieldPreferenceDataList != null)
                                        {
                                            for (UserPreferenceData fieldPreferenceData : fieldPreferenceDataList) 
                                            {
                                                processFields(fieldPreferenceData, fieldIds, request);
                                            }
                                        }
                                    }
                                    else
                                    {
                                        // Consider fields/table
                                        processFields(subPreferenceData, fieldIds, request);
                                    }
                                }
                            }                            
                            
                            // Model field lists are merged into one list without repeats, while
                            // each model keeps its own list in the per-model map. For example,
                            // model M1 [A, B] and model M2 [B, C] give [A, B, C].
                            for (TeamsIdentifier fieldId : fieldIds) 
                            {
                                if(!preferredMetadataFields.contains(fieldId))
                                {
                                    preferredMetadataFields.add(fieldId);
                                }
                            }
                            
                            // A MODEL entry without a value still adds its fields to the merged
                            // list, but it gets no per-model entry.
                            if(modelId != null)
                            {
                                modelIdToFilterFieldsMap.put(new TeamsIdentifier(modelId), fieldIds);
                            }
                        }                   
                        
                    }
                    
                    // Existing cache maps are updated in place so that entries for other
                    // preferences in the same session are kept. New maps are created only when the
                    // cache held none.
                    if (preferredMetadataFieldsMap == null) 
                    {
                        preferredMetadataFieldsMap = new HashMap<String, List<TeamsIdentifier>>();
                    }
                    
                    preferredMetadataFieldsMap.put(preferenceId.asString(), preferredMetadataFields);
                    
                    CacheManager.getInstance().setCachedObject(String.valueOf(session.getId()),
                            "USER_PREFERENCES", preferredMetadataFieldsMap);
                    
                    if (preferredFieldsByModelMap == null) 
                    {
                        preferredFieldsByModelMap = new HashMap<String, Map<TeamsIdentifier, List<TeamsIdentifier>>>();
                    }
                    
                    preferredFieldsByModelMap.put(preferenceId.asString(), modelIdToFilterFieldsMap);
                    
                    CacheManager.getInstance().setCachedObject(String.valueOf(session.getId()),
                            "USER_PREFERENCES_BY_MODEL", preferredFieldsByModelMap);
                }
                else
                {
                    throw new BaseTeamsException("message.error.metadata." +
                            "invalid-preference-id", "No user preference with the specified id[" 
                            + preferenceId.asString() + "] was found while retrieving the metadata");
                }
            }
            else
            {
                throw new BaseTeamsException("message.error.metadata." +
                        "invalid-preference-id", "No user preference with the specified id[" 
                        + preferenceId.asString() + "] was found while retrieving the metadata");
            }
        }
        
        return preferredMetadataFields;
    }  
    
    /**
     * Adds field ids from one preference entry to fieldIds without repeats. A FIELD entry lists
     * ids directly and is trimmed, while a TABLE entry adds every field of each stored table it
     * names. Tables that cannot be found and entries of other types add nothing.
     */
    private void processFields(UserPreferenceData userPreferenceData, List<TeamsIdentifier> fieldIds, TaskRequest request) throws BaseTeamsException
    {
        if("FIELD".equalsIgnoreCase(userPreferenceData.getType()))
        {
            // Get all field ids
            for(final String value : userPreferenceData.getValues())
            {
                TeamsIdentifier metadataField = new TeamsIdentifier(value.trim());
                if(!fieldIds.contains(metadataField))
                {
                    fieldIds.add(metadataField);
                }
            }
        }
        else if("TABLE".equalsIgnoreCase(userPreferenceData.getType()))
        {
            for(final String value : userPreferenceData.getValues())
            {
                // Table ids are not trimmed here, unlike field ids above.
                MetadataTableEntity metadataTableEntity = MetadataEntityStorageManager.getInstance().
                    retrieveMetadataTableEntityById(request.getStorageContext(), new TeamsIdentifier(value));
                
                if(metadataTableEntity != null)
                {
                    MetadataTableField[] metadataTableFields = metadataTableEntity.getTable().getTableFields();
                    
                    if(metadataTableFields != null)
                    {
                        for (MetadataTableField metadataTableField : metadataTableFields) 
                        {
                            if(!fieldIds.contains(metadataTableField.getId()))
                            {
                                fieldIds.add(metadataTableField.getId());
                            }
                        }
                    }
                }
            }
        }
    }
}
