package com.eldanex.server.asset.metadata.legacy.task;

import com.eldanex.asset.AssetIdMap;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.metadata.services.MetadataBasedOnAssetPropertyRequest;
import com.eldanex.asset.services.AssetDataLoadRequest;
import com.eldanex.common.bulk.BulkProcessingConstants;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdMap;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.links.LinkType;
import com.eldanex.metadata.MetadataCollection;
import com.eldanex.metadata.MetadataField;
import com.eldanex.metadata.MetadataTableField;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.links.task.RetrieveLinkTypesForSourcesTask;
import com.eldanex.server.asset.metadata.task.RetrieveMetadataBasedOnPropertyTask;
import com.eldanex.server.asset.task.RetrieveAssetsAndDataTask;
import com.eldanex.server.asset.util.AssetEntityUtil;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.legacy.LegacyConstants;
import com.eldanex.server.metadata.legacy.entity.LegacyMetadataEntityStorageManager;
import com.eldanex.server.metadata.util.MetadataTaskUtils;
import com.eldanex.server.storage.StorageContext;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.common.xdr.StatMsg;
import evsara.uoi.engine.AssetsAndFields;
import evsara.uoi.engine.ContentTypePropertyValueHash;
import evsara.uoi.engine.DisplayPrefsForModel;
import evsara.uoi.engine.UoiMetaCommonFields;
import evsara.uoi.engine.UoiMetaFields;
import evsara.uoi.engine.UoiMetaFieldsRequest;
import evsara.uoi.engine.UoiMetaValueHash;
import evsara.uoi.engine.UoiScalarMetaValue;
import evsara.uoi.engine.UoiTabularMetaValue;

/**
 * 
 * @exclude
 */
public final class LegacyRetrieveAssetMetaFieldsTask extends TeamsTask<UoiMetaFields[]> {
    private static final Log log = LogFactory.getLog(LegacyRetrieveAssetMetaFieldsTask.class);
    private UoiMetaFieldsRequest _metaFieldsRequest;
    private AssetsAndFields _assetsAndFieldsRequest;
    private boolean _loadThumbnail;
    private DisplayPrefsForModel[] _modelPrefs;
    private String[] _contentTypes;
    private StorageContext _context;
    private TaskRequest _request;
    private SecuritySession _session;
    private static MetadataTaskUtils metadataTaskUtils = MetadataTaskUtils.getInstance();
    
    public LegacyRetrieveAssetMetaFieldsTask(UoiMetaFieldsRequest metaFieldsRequest) {
        setMetaFieldsRequest(metaFieldsRequest);
    }
    
    public LegacyRetrieveAssetMetaFieldsTask(AssetsAndFields assetsAndFieldsRequest) {
        setAssetsAndFieldsRequest(assetsAndFieldsRequest);
    }
    
    /**
     * {@inheritDoc}
     * @see com.eldanex.server.common.task.TeamsTask#executeTask(com.eldanex.server.common.task.TaskRequest, com.eldanex.security.SecuritySession)
     */    
    @Override
    protected TaskResult<UoiMetaFields[]> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        log.trace(">>executeTask()");
        
        if(log.isDebugEnabled()) {
            log.debug("Request object: " + request);
        }
        
        // Bulk errors are set to continue, so one failing asset does not abort the others. Those
        // assets come back as null entries, which buildUoiMetadataFields turns into error structs.
        request.setBulkErrorHandlingAction(BulkProcessingConstants.ErrorHandlingActions.CONTINUE_AND_PROCESS_REMAINING);
        
        _context = request.getStorageContext();
        _request = request;
        _session = session;
        
        /// disable permissions checking while loading the assets
        request.setPermissionsCheckingSuppressed(true);
        AssetEntity[] allAssets;
        // Permission checks are suppressed only around the asset load and switched back on right
        // after, so the content type and link type queries below run with normal checks.
        try {
            allAssets = loadAssets(request, session);
        } finally {
            request.setPermissionsCheckingSuppressed(false);        
        }
        
        //  there may be null entries within the asset array, filter them out.
        AssetEntity[] nonNullAssets = AssetEntityUtil.buildArrayWithoutNulls(allAssets);
        
        AssetIdMap idToContentTypeHashMap = null;
        TeamsIdMap idToLinkTypeListMap = null;
        
        //  if there were no assets retrieved, don't bother with the other queries below
        if (nonNullAssets != null && nonNullAssets.length > 0){
            
            // Content type properties are loaded only when the request names content types, and
            // thumbnail link types only when a thumbnail was asked for. When either is skipped its
            // map stays null, and buildUoiMetadataFields treats null as "nothing to add".
            if (_contentTypes != null && _contentTypes.length > 0){ 
                log.debug("Loading content type properties.");
                idToContentTypeHashMap = loadContentTypeProperties(nonNullAssets,
                        request, session);
            }
            
            if (_loadThumbnail) {
                log.debug("Retrieving link types...");
                TaskResult linkRes = (new RetrieveLinkTypesForSourcesTask(AssetEntityUtil
                        .getIdsFromAssetEntityArray(nonNullAssets))).execute(
                        request, session);
                // The map is keyed by TeamsIdentifier (the entity id), not by AssetIdentifier, so
                // lookups below must use getEntityId().
                idToLinkTypeListMap = (TeamsIdMap)linkRes.getResultObject();
            }
            
        }
        
        
        // The full array, nulls included, is passed so each result stays at the same index as its
        // requested asset. A null asset gets an error struct in its slot instead of being dropped.
        UoiMetaFields[] ret = buildUoiMetadataFields(allAssets, idToContentTypeHashMap, idToLinkTypeListMap);
        
        if (log.isDebugEnabled()) {
            log.debug("Returning values:");
            for (int i = 0; i < ret.length; i++) {
                log.debug("Value " + i + ":" + ret[i]);
            }
        }
        
        //  package the results up in the task result
        TaskResult<UoiMetaFields[]> result = new TaskResult<UoiMetaFields[]>();
        result.setResultObject(ret);
        
        log.trace("<<executeTask()");
        
        return result;
    }
    
    /**
     * {@inheritDoc}
     * @see com.eldanex.server.common.task.TeamsTask#validateRequestAndParameters(com.eldanex.server.common.task.TaskRequest, com.eldanex.security.SecuritySession)
     */
    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {}
    
    /**
     * Loads all assets and the requested data.
     * @param request the task request.
     * @param session the security session object.
     * @return the assets, unfiltered.
     * @throws BaseTeamsException
     */
    private AssetEntity[] loadAssets(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        log.trace(">>loadAssets()");
        RetrieveAssetsAndDataTask assetsTask = null;
        // Exactly one of the two request kinds is set at a time, because each setter clears the
        // other. A non-null meta fields request means assets are chosen by view id and page
        // positions, otherwise by the explicit asset id strings.
        if (_metaFieldsRequest != null){
            int viewId = _metaFieldsRequest.getId();
            int[] pagePos = _metaFieldsRequest.getPagePositions();
            assetsTask = new RetrieveAssetsAndDataTask(viewId, pagePos,
                   buildAssetRetrievalRequest(_loadThumbnail, _modelPrefs));
            
        } else {
            assetsTask = new RetrieveAssetsAndDataTask(
                    AssetEntityUtil.getIdsFromStrings(_assetsAndFieldsRequest
                            .getAssetIds()), buildAssetRetrievalRequest(
                            _loadThumbnail, _modelPrefs));
        }
            
        TaskResult result = assetsTask.execute(request, session);
        
        // A failed retrieval of the whole set is fatal. Individual missing assets show up as null
        // entries in a successful result.
        if (!result.isResultSuccessful()) {
            log.error("Asset retrieval failed.");
            throw new BaseTeamsException("ComponentMsg131126", "Unable to retrieve assets");
        }
        log.trace("<<loadAssets()");
        return (AssetEntity[])result.getResultDetails().getResultObject();
    }
    
    /**
     * Builds the meta fields struct when an asset comes back as null.
     * 
     * @return the fully-populated UoiMetaFields struct.
     */
    private UoiMetaFields buildUoiMetaFieldsForNullAsset(){
        log.trace("::buildUoiMetaFieldsForNullAsset()");
        UoiMetaFields ret = new UoiMetaFields(LegacyMetaTaskHelper.getUoiMetaCommonFieldsForNullAsset());        
        // Status code -2 marks an asset that could not be loaded. Loaded assets get status 0 with
        // a null message.
        ret.setStatMessage(new StatMsg("Error getting common fields for the asset", LegacyConstants.ASSET_UNAVAILABLE));                
        return ret;
    }
    
    /**
     * Builds the UoiMetaFields array, based on the given objects.
     * 
     * @param assets the assets, possibly containing null entries.
     * 
     * @param idToContentTypeHashMap hashmap that maps asset id to content type hash
     * 
     * @param idToLinkTypeListMap hashmap that maps teams id to list of link types
     * 
     * @return the fully-populated UoiMetaFields array.
     * @throws BaseTeamsException
     */
    private UoiMetaFields[] buildUoiMetadataFields(AssetEntity[] assets,
            AssetIdMap idToContentTypeHashMap, TeamsIdMap idToLinkTypeListMap) throws BaseTeamsException {
        log.trace(">>buildUoiMetadataFields()");
        
        //  build a map of asset id to the AssetEntity's getUoiMetaCommonFields()
        //  values
        Map idToUoiMetaCommonFieldsMap = LegacyMetaTaskHelper.buildIdToUoiMetaCommonFieldsMap(assets);
        
        String[] emptyLinks = new String[0];
        
        
        UoiMetaFields[] ret = new UoiMetaFields[assets.length];
        
        boolean debug = log.isDebugEnabled();
        
        // Output has one entry per input slot, so ret.length always equals assets.length.
        for (int i = 0; i < assets.length; i++) {
            
            if (assets[i] == null){
                ret[i] = buildUoiMetaFieldsForNullAsset();             
            } else {
                
                UoiMetaFields u = new UoiMetaFields(null);
                
                //  use only the basic common fields built for the asset
                u.setCommonFields((UoiMetaCommonFields)idToUoiMetaCommonFieldsMap.get(assets[i].getAsset().getAssetId()));
                u.setStatMessage(new StatMsg(null, 0));
                ret[i] = u;  
                
                TeamsIdentifier id = assets[i].getEntityId();
                AssetIdentifier assetId = assets[i].getAsset().getAssetId();
                                
                if (debug) {
                    log.debug("Processing asset " + id);
                }
                
                // The legacy-to-field id map is fetched and filtered again for every asset; it is
                // not cached on the task.
                u.setMetaValueHash(buildMetadataValueHash(assets[i], _modelPrefs, getLegacyIdToFieldIdMap()));
                
                // An asset missing from the content type map keeps whatever content type hash
                // UoiMetaFields starts with.
                if (idToContentTypeHashMap != null && idToContentTypeHashMap.containsAssetId(assetId)){
                    log.debug("Content type hash found.");
                    u.setContentTypePropertyValueHash((ContentTypePropertyValueHash) idToContentTypeHashMap.getAssociatedObjectForAssetId(assetId));                    
                }
                
                // The idToLinkTypeListMap is created only when _loadThumbnail is set to true
                if (idToLinkTypeListMap != null && idToLinkTypeListMap.containsTeamsId(id)){
                    log.debug("Link type list found.");
                    List linkTypeList = (List) idToLinkTypeListMap.getAssociatedObjectForTeamsId(id);
                    
                    //  convert to an array of strings, and set it on the struct
                    String[] linkTypes = new String[linkTypeList.size()];
                    for (int linkTypeIdx = 0; linkTypeIdx < linkTypes.length; linkTypeIdx++) {                            
                        linkTypes[linkTypeIdx] = ((LinkType)linkTypeList.get(linkTypeIdx)).getId().asString();
                    }
                    u.getCommonFields().setLinkTypes(linkTypes);
                    //  set the UoiMetaCommonFields.properties value
                    u.getCommonFields().setProperties(1);
                    if (debug) {
                        log.debug("Loaded link types " + linkTypes);                
                    }
                } else {
                    //  set the link types to an empty array
                    u.getCommonFields().setLinkTypes(emptyLinks);                        
                }
                
                //  do permissions checks.
                if (!assets[i].getAsset().getAccessControlDescriptor().hasPermission("text.securityPolicy.permission.SummaryViewPermission") &&
                       !assets[i].getAsset().getAccessControlDescriptor().hasPermission("text.securityPolicy.permission.PreviewViewPermission")) {
                    if (log.isInfoEnabled()){
                        log.info("Nullified thumbnail and theme for asset " + assets[i].getAsset().getAssetId() + " due to permissions failure");
                    }                                               
                    u.getCommonFields().setThumbnail(null);
                    u.getCommonFields().setTheme(null);
                }
                
            }        

        }
        
        log.trace("<<buildUoiMetadataFields()");
        
        return ret;
    }
    
    /**
     * Convert the metadata object populated by the TeamsServer to the UoiMetaValueHash
     *     required by the front end code. 
     * @param asset the asset, with its metadata loaded.
     * @param prefs display preferences for the associated asset
     * @param legacyIdToFieldIdMap a map of legacy ids to field ids
     * @return the converted metadata struct.
     */
    private UoiMetaValueHash buildMetadataValueHash(AssetEntity asset, DisplayPrefsForModel[] prefs, Map legacyIdToFieldIdMap) throws BaseTeamsException{
        if(log.isDebugEnabled()) {
            log.trace(">>buildMetadataValueHash()");
            log.debug("Building metadata for asset " + asset.getEntityId());
        }
        UoiMetaValueHash ret = new UoiMetaValueHash();    
        MetadataCollection mc = asset.getAsset().getMetadata();
        // Null prefs yield an empty value hash, not an error. A model with no matching prefs, or
        // prefs with no display fields, only logs a warning and also yields an empty hash.
        if (prefs != null){    
            //  we have to look through the preferences to find the display prefs for
            //  the asset's metadata model; the first match is used.
            int modelId = asset.getAsset().getLegacyModelId();   
            DisplayPrefsForModel modelPrefs = null;
            for (int pIndex = 0; pIndex < prefs.length; pIndex++) {
                // Only the first prefs entry whose model id matches is used; later duplicates are
                // ignored.
                if (modelId == prefs[pIndex].getModelId()){
                    modelPrefs = prefs[pIndex];
                    break;
                }    
            }
            
            if (modelPrefs != null){
                
                // A metadata collection must be present once prefs match the asset's model,
                // because the fields were requested for that model.
                if (mc == null){
                    throw new BaseTeamsException("ComponentMsg655376", "Model metadata was specified but could not be retrieved.");
                }    
                
                boolean debug = log.isDebugEnabled();
                //  look through the list of desired fields and add them to the converted object.
                Integer[] legacyIds = modelPrefs.getDisplayFields();
                if (legacyIds != null){                
                    for (int idx = 0; idx < legacyIds.length; idx++) {
                        // A legacy id that is absent from the map, or was removed by filtering,
                        // makes the whole call fail rather than skipping that field.
                        TeamsIdentifier fieldId = getFieldIdForLegacyId(legacyIdToFieldIdMap, legacyIds[idx]);                        
                        
                        MetadataField field = (MetadataField)mc.findElementById(fieldId, true);
                        if (field == null) {
                            throw new BaseTeamsException("ComponentMsg655393", "Unable to find metadata field with id " + fieldId + " with an FMC id of " + legacyIds[idx] + ", please verify your FMC configuration");
                        }
                        if (!field.isTabular()){
                            String val = LegacyMetaTaskHelper.getValueAsString(field.getValue());
                            ret.put(legacyIds[idx], new UoiScalarMetaValue(val));                                
                        } else {
                            MetadataTableField tf = (MetadataTableField)field;
                            // Tabular fields become one string per row, in row order. A table with
                            // zero rows gives an empty array.
                            String[] vals = new String[tf.getRowCount()];
                            for (int v = 0; v < vals.length; v++) {
                                vals[v] = LegacyMetaTaskHelper.getValueAsString(tf.getValueAt(v));
                            }
                            ret.put(legacyIds[idx], new UoiTabularMetaValue(vals));
                        }                            
                        if (debug){
                            log.debug("Processed field " + fieldId + " with legacy id " + legacyIds[idx]);
                        }
                    }
                } else {
                    log.warn("No metadata fields found for model " + modelId);
                }    
            } else {
                log.warn("No metadata preferences found for model " + modelId);    
            }
        } else {
            log.debug("No metadata found");
        }
        
        log.trace("<<buildMetadataValueHash()");
        
        return ret;
    }
    
    /**
     * Fetches the content type properties.
     * @param assets the assets to fetch content types for.
     * @param request the original task request.
     * @param session the original security session.
     * @return the content type properties map.
     * @throws BaseTeamsException
     */
    private AssetIdMap loadContentTypeProperties(AssetEntity[] assets,
            TaskRequest request, SecuritySession session)
            throws BaseTeamsException {
        log.trace(">>loadContentTypeProperties()");
        
        MetadataBasedOnAssetPropertyRequest metaRequest = getContentTypePropertiesRequest();
        
        RetrieveMetadataBasedOnPropertyTask metaTask = new RetrieveMetadataBasedOnPropertyTask(assets, metaRequest);
        
        TaskResult result = metaTask.execute(request, session);
        
        AssetIdMap ret = null;
        
        if (!result.isResultSuccessful()) {
            log.error("Unable to load content type properties.");
            throw new BaseTeamsException("ComponentMsg131127", "Unable to load content type properties.");                
        } else {
            log.debug("Processing results...");
            
            AssetIdMap idToMetadataCollectionMap = (AssetIdMap)result.getResultDetails().getResultObject();
            
            Iterator keys = idToMetadataCollectionMap.getAssetIdSet().iterator();
            
            boolean debug = log.isDebugEnabled();
            
            while (keys.hasNext()){
                AssetIdentifier id = (AssetIdentifier)keys.next();
                if (debug) {
                    log.debug("Processing asset " + id);
                }
                MetadataCollection mc = (MetadataCollection)idToMetadataCollectionMap.getAssociatedObjectForAssetId(id);
                
                ContentTypePropertyValueHash contentTypeHash = new ContentTypePropertyValueHash();
                
                //  reuse the map, replacing each metadata collection with
                //  its content type hash
                idToMetadataCollectionMap.putAssetIdAndAssociatedObject(id, contentTypeHash);
                
                //  loop through the array, add name-value pairs to
                //  hashtable
                MetadataField[] fields = mc.getAllMetadataFields();
                if (fields != null){
                    for (int i = 0; i < fields.length; i++) {
                        String val = LegacyMetaTaskHelper.getValueAsString(fields[i].getValue());
                        // A null value is stored as an empty string, so the hash never holds
                        // nulls.
                        if (val == null){
                            val = "";
                        }
                        contentTypeHash.setProperty(fields[i].getName(), val);
                        if (debug){
                            log.debug("Added field " + fields[i].getName() + "=" + val);
                        }
                    }        
                }            
            }   
            
            ret = idToMetadataCollectionMap;
            
        }
        
        log.trace("<<loadContentTypeProperties()");
        
        return ret;
    }
    
    /**
     * Builds the MetadataBasedOnAssetPropertyRequest object, requesting all of the 
     * fields that represent the content type.
     * @return the content type metadata request.
     */
    private MetadataBasedOnAssetPropertyRequest getContentTypePropertiesRequest() throws BaseTeamsException{            
        return LegacyMetadataEntityStorageManager.getInstance().getContentTypePropertiesRequest(_context);
    }
    
    /**
     * Builds a request to load assets and their data.
     * 
     * @param loadThumb should the thumbnails be loaded
     * @param prefs preferences for the models
     * @return the asset load request.
     * @throws BaseTeamsException
     */
    private AssetDataLoadRequest buildAssetRetrievalRequest(boolean loadThumb, DisplayPrefsForModel[] prefs) throws BaseTeamsException {        
        AssetDataLoadRequest ret = new AssetDataLoadRequest();
        // Thumbnail and preview loading both follow the single thumbnail flag. Metadata is always
        // loaded, while vocabulary terms and security policies never are.
        ret.setLoadThumbnailAndKeywords(loadThumb, true);
        ret.setLoadPreviewAndSynopsis(loadThumb, false);
        ret.setLoadMetadata(true);
        ret.setLoadVocabularyTerms(false);
        ret.setLoadSecurityPolicies(false);
        ret.setMetadataRetrievalRequest(buildMetadataRequest(prefs, getLegacyIdToFieldIdMap()));                
        return ret;
    }
    
    /**
     * Retrieves the legacy id to field id map.
     * @return the map, filtered.
     * @throws BaseTeamsException
     */
    private Map getLegacyIdToFieldIdMap() throws BaseTeamsException {
        Map<Integer, TeamsIdentifier> map = LegacyMetadataEntityStorageManager.getInstance().getLegacyIdToFieldIdMap(_context);
        // The raw map is filtered using the request and session saved in executeTask. This method
        // therefore relies on executeTask having set _request and _session first.
        map = metadataTaskUtils.filterLegacyIdToFieldIdMap(map,
                _request, _session);
        return map;
    }
    
    /**
     * Builds an asset property based structure for requesting the given models
     * and fields.
     * @param prefs display preferences for the models
     * @param legacyIdToFieldIdMap the legacy id to field id map
     * @return an asset property based structure containing the necessary fields
     *     for the models.
     * @throws BaseTeamsException
     */
    private MetadataBasedOnAssetPropertyRequest buildMetadataRequest(DisplayPrefsForModel[] prefs, Map legacyIdToFieldIdMap) throws BaseTeamsException {
        log.trace(">>buildMetadataRequest()");
        
        MetadataBasedOnAssetPropertyRequest ret = new MetadataBasedOnAssetPropertyRequest();                
        
        try {
            //  set the AssetPropertyName to "metadataModelId" so the server can execute
            //  the field retrieval task.
            ret.setAssetPropertyName("metadataModelId");
        } catch(Exception e){
            String msg = new StringBuffer(
                    "Unable to access method getMetadataModelId on the Asset object:")
                    .append(e).toString();
            throw new BaseTeamsException("message.error.default", msg, e);
        }
        
        boolean debug = log.isDebugEnabled();
        
        //  this returns a map containing Integer -> TeamsIdentifier mappings
        Map modelIdMap = LegacyMetadataEntityStorageManager.getInstance()
                .retrieveLegacyIdToModelIdMap(_context);

        if (prefs != null) {
            for (int pIndex = 0; pIndex < prefs.length; pIndex++) {
                // Every prefs model must map to a known model id; any unknown legacy model id
                // fails the whole request.
                Integer legacyModelId = new Integer(prefs[pIndex].getModelId());
                TeamsIdentifier modelId = (TeamsIdentifier) modelIdMap.get(legacyModelId);
                
                if (modelId == null) {
                    throw new BaseTeamsException("ComponentMsg655376", "Invalid model id: " + legacyModelId);
                }
                
                if (debug){
                    log.debug("Processing model " + modelId);
                }
                
                Integer[] legacyIds = prefs[pIndex].getDisplayFields();
                // A prefs entry with null display fields registers no fields for its model.
                if (legacyIds == null) {
                    log.debug("No fields specified");
                } else {
                    
                    TeamsIdentifier[] fieldIds = new TeamsIdentifier[legacyIds.length];

                    //  build an array of MetadataField ids
                    for (int idx = 0; idx < legacyIds.length; idx++) {
                        fieldIds[idx] = getFieldIdForLegacyId(legacyIdToFieldIdMap, legacyIds[idx]);
                        if (debug){
                            log.debug("Added field " + fieldIds[idx]);
                        }
                    }
                    
                    ret.setMetadataFieldsForPropertyValue(modelId, fieldIds);
                }
            }
        }

        log.trace("<<buildMetadataRequest()");
        
        return ret;
    }
    
    /**
     * Retrieves a single field id from the map.
     * @param legacyIdToFieldIdMap the map.
     * @param id the id to retrieve.
     * @return the field id.
     * @throws BaseTeamsException if not found.
     */
    private TeamsIdentifier getFieldIdForLegacyId(Map legacyIdToFieldIdMap, Integer id) throws BaseTeamsException {      
        TeamsIdentifier ret = (TeamsIdentifier)legacyIdToFieldIdMap.get(id);
        if (ret == null){
            throw new BaseTeamsException("ComponentMsg655393", "No field found for FMC id " + id + ". Please validate the FIELDED_MODEL_COLUMNS and FMC_TO_FIELD_MAP tables.");
        } else {
            return ret;
        }         
    }
    
    /**
     * Sets the given {@link UoiMetaFieldsRequest} on the task.
     * @param metaFieldsRequest the request.
     */
    public void setMetaFieldsRequest(UoiMetaFieldsRequest metaFieldsRequest){
        _metaFieldsRequest = metaFieldsRequest;
        _assetsAndFieldsRequest = null;
        
        // Flags, prefs and content types are copied at set time, so later changes to the request
        // object are not seen by the task.
        _loadThumbnail = _metaFieldsRequest.thumbRequested();
        _modelPrefs = _metaFieldsRequest.getModelDispPrefs();
        _contentTypes = _metaFieldsRequest.getContentTypes();
    }
    
    /**
     * Sets the given {@link AssetsAndFields} on the task.
     * @param assetsAndFieldsRequest the request.
     */
    public void setAssetsAndFieldsRequest(AssetsAndFields assetsAndFieldsRequest) {
        _assetsAndFieldsRequest = assetsAndFieldsRequest;
        _metaFieldsRequest = null;
        
        _loadThumbnail = _assetsAndFieldsRequest.thumbRequested();
        _modelPrefs = _assetsAndFieldsRequest.getDisplayPrefs();
        _contentTypes = _assetsAndFieldsRequest.getContentTypes();
    }
}
