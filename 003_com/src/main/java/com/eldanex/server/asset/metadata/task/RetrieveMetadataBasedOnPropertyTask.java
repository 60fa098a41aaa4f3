package com.eldanex.server.asset.metadata.task;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetIdMap;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.metadata.services.MetadataBasedOnAssetPropertyRequest;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.MetadataCollection;
import com.eldanex.metadata.MetadataElement;
import com.eldanex.metadata.MetadataTableSortRequest;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.task.AssetTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>
 * RetrieveMetadataBasedOnPropertyTask is used to extract metadata for a
 * collection of assets. However, in this class (unlike RetrieveMetadataTask)
 * the list of field ids that are extracted can be unique for specific assets
 * based on the content of their metadata model. Furthermore, this task extracts
 * the field ids for an asset using a property of the asset itself.
 * </p>
 * 
 * <p>
 * For example, there might be a MetadataModel with the following MetadataFields
 * in it:
 * <ul>
 * <li>Name
 * <li>Venue
 * <li>Start Date
 * <li>End Date
 * </ul>
 * </p>
 * 
 * <p>
 * Decide, however, only the Name and Venue fields are required for an asset
 * whose urgency property is set to "High". In such a case, the ids for the Name
 * and Venue fields would be associated with assets where urgency="High" and the
 * ids for the Name, Venue, Start and End fields would be associated with all
 * other assets.
 * </p>
 * 
 * <p>
 * The asset property name and the desired metadata field ids per property
 * value are supplied through the MetadataBasedOnAssetPropertyRequest. To
 * facilitate the extraction of a property value for a corresponding AssetEntity
 * objects, the asset-based property MUST be accessible via standard property
 * accessor methods. For example, to access the urgency property, there must be
 * a getUrgency method that accepts no parameters and returns the property.
 * </p>
 */

public class RetrieveMetadataBasedOnPropertyTask extends AssetTask<AssetIdMap<MetadataCollection>> {

    //
    // Private static methods and variables.
    //

    private static final Log log = LogFactory.getLog(RetrieveMetadataBasedOnPropertyTask.class);

    //
    // Private instance variables.
    //

    private MetadataBasedOnAssetPropertyRequest _propertyRequest;
    /**
     * Passed unchanged to the single RetrieveMetadataTask run. It may be null.
     */
    private MetadataTableSortRequest _tableSortRequest;

    /**
     * Constructor that takes the submitted array of AssetEntity instances.
     * 
     * @param assets An array of assets for which metadata will be retrieved.
     * @param propertyRequest The property request object to use for this task.
     */
    public RetrieveMetadataBasedOnPropertyTask(AssetEntity[] assets,
            MetadataBasedOnAssetPropertyRequest propertyRequest) {
        super(assets);
        setPropertyRequest(propertyRequest);
    }

    /**
     * 
     * @param assets An array of assets for which metadata will be retrieved.
     * @param propertyRequest The property request object to use for this task.
     * @param tableSortRequest Specifically adds sort on metadata table columns
     */
    public RetrieveMetadataBasedOnPropertyTask(AssetEntity[] assets,
            MetadataBasedOnAssetPropertyRequest propertyRequest,
            MetadataTableSortRequest tableSortRequest) {
        super(assets);
        setPropertyRequest(propertyRequest);
        setTableSortRequest(tableSortRequest);
    }

    /**
     * Constructor that takes the submitted array of asset ids.
     * 
     * @param assetIds An array of asset ids for which metadata will be retrieved.
     * @param propertyRequest The property request object to use for this task.
     */
    public RetrieveMetadataBasedOnPropertyTask(AssetIdentifier[] assetIds,
            MetadataBasedOnAssetPropertyRequest propertyRequest) {
        super(assetIds);
        setPropertyRequest(propertyRequest);
    }

    /**
     * 
     * @param assetIds An array of asset ids for which metadata will be retrieved.
     * @param propertyRequest The property request object to use for this task.
     * @param tableSortRequest Specifically adds sort on metadata table columns
     */
    public RetrieveMetadataBasedOnPropertyTask(AssetIdentifier[] assetIds,
            MetadataBasedOnAssetPropertyRequest propertyRequest,
            MetadataTableSortRequest tableSortRequest) {
        super(assetIds);
        setPropertyRequest(propertyRequest);
        setTableSortRequest(tableSortRequest);
    }

    public void setPropertyRequest(MetadataBasedOnAssetPropertyRequest request) {
        this._propertyRequest = request;
    }

    public void setTableSortRequest(MetadataTableSortRequest request) {
        this._tableSortRequest = request;
    }

    @Override
	protected TaskResult<AssetIdMap<MetadataCollection>> executeTask(TaskRequest request,
            SecuritySession session) throws BaseTeamsException {               
        TaskResult result;
        // The result of the processing is going to be a map of asset ids
        // to corresponding MetadataCollection instances.
        log.debug(">>executeTask()");

        // Load the assets that will be processed by this task.
        super.loadAssetsAndSetAssetIds(request, true, session);

        // This is the map that will be returned. To start, the keys in the map
        // will be the ids associated with the loaded asset instances and the
        // values
        // will be the empty MetadataCollection objects.
		AssetIdMap<MetadataCollection> assetIdToMetadataCollectionMap = buildAssetIdToMetadataCollectionMap();

        // Get the map where the (key,value) pairs are (asset property value,
        // list of assets that share the property value). This map is used to
        // essentially partition the list of specified assets into disjoint
        // sets that define the asset instances that should be included in the
        // metadata retrieval operation.
		Map<Object, ArrayList<AssetEntity>> assetPropertyToAssetEntityMap = buildAssetPropertyToAssetEntityMap();

        // Read once so the loops below avoid building log strings when debug is off.
        boolean debug = log.isDebugEnabled();

        // Now that we have our map, go through the property values one-by-one
        // collecting the assets and fields to retrieve.
        Iterator propertyKeys = assetPropertyToAssetEntityMap.keySet()
                .iterator();

        // This list contains the ids of all of the fields that should be
        // retrieved. It should contain all fields used for any of the
        // property values.
        List<TeamsIdentifier> fieldIds = new ArrayList<TeamsIdentifier>();

        // This encompasses all of the assets that will be passed to the
        // metadata retrieval activity.
        List<AssetEntity> assetEntities = new ArrayList<AssetEntity>();

        // This will represent the number of property values that match asset
        // instances in the request.
        int numPropertyKeysInRequest = 0;

        // Builds one combined request from the groups of assets that share a property value. The
        // field id lists of all groups are merged without duplicates. For example, High maps to
        // {Name, Venue} and other values map to {Name, Venue, Start, End}: the union is four ids,
        // fetched for all included assets in one call.
        while (propertyKeys.hasNext()) {
            // Keys come from HashMap, so groups are visited in no particular order. A null
            // property value is a valid key here.
            Object key = propertyKeys.next();
            if (debug)
                log.debug("Getting metadata for assets with property value "
                        + key);

            // Determine the list of metadata ids that need to be used for this
            // property.
            TeamsIdentifier[] ids = this._propertyRequest
                    .getMetadataFieldIdsForPropertyValue(key);

            // If no metadata was specified for the property value, simply
            // proceed to the
            // next property value.
            if (ids == null) {
                if (debug)
                    log.debug("Ignoring meta retrieval for property value= "
                            + key + " because no metadata was specified");
                // Assets under this value are left out of retrieval. They still appear in the
                // result with the empty collection created for them earlier.
                continue;
            }

            // We need two collections - one of the asset instances to send
            // along to the meta retrieval task (assetEntities) and one of the
            // unique field IDs that need to be retrieved.

            List<AssetEntity> assetEntityForKeyList = (List<AssetEntity>) assetPropertyToAssetEntityMap
                    .get(key);

            // If there are no assets for the property key, simply proceed to
            // the
            // next property value.
            if ((assetEntityForKeyList != null && !assetEntityForKeyList
                    .isEmpty())) {

                // Counts the groups that contribute assets. Filtering per asset is needed only
                // when two or more groups are merged, because with a single group the union equals
                // that group's own ids.
                numPropertyKeysInRequest++;

                // Update the list of assets that will be sent along to the
                // metadata retrieval task.
                assetEntities.addAll(assetEntityForKeyList);

                // Add the field ids for this property value that are not
                // yet in the list.
                for (TeamsIdentifier teamsIdentifier : ids) {
                    // List.contains keeps the ids unique and in first-seen order. Its cost grows
                    // linearly with the number of ids already collected.
                    if (!fieldIds.contains(teamsIdentifier)) {
                        fieldIds.add(teamsIdentifier);
                    }
                }
            } else {
                if (debug)
                    log
                            .debug("Ignoring meta retrieval for property value= "
                                    + key
                                    + " because no assets contain this property");
            }
        }

        // If there are no assets to retrieve metadata for, skip this phase of
        // execution and simply
        // return the map (which will be empty for all assets).
        if (!assetEntities.isEmpty()) {
            // One retrieval covers every included asset, requesting the union of field ids.
            RetrieveMetadataTask metaTask = new RetrieveMetadataTask();

            metaTask.setTableSortRequest(this._tableSortRequest);

            // Only assets from groups that had field ids are passed. Other assets never reach the
            // retrieval task.
            metaTask.setAssets(assetEntities
                    .toArray(new AssetEntity[assetEntities.size()]));

            metaTask.setFieldIds(fieldIds
                    .toArray(new TeamsIdentifier[fieldIds.size()]));

            // Perform the metadata extraction for the subset of assets.
            TaskResult<AssetIdMap<MetadataCollection>> metadataResult = (TaskResult<AssetIdMap<MetadataCollection>>) metaTask
                    .execute(request, session);

            // Use the helper to take the results and add the individual
            // metadata to the big collection.
            addRetrievedMetadata(metadataResult, assetIdToMetadataCollectionMap,
                    numPropertyKeysInRequest > 1,
                    assetPropertyToAssetEntityMap);
        }

        // Returns every loaded asset id. The assets that were skipped keep an empty
        // MetadataCollection.
        result = new TaskResult();
                result.setResultObject(assetIdToMetadataCollectionMap);
                
        log.debug("<<executeTask()");
        return result;
    }

    /**
     * 
     * Creates the map that will be returned by the method. The keys in the map
     * correspond to the unique AssetEntity ids and the associated objects are
     * MetadataCollection instances. Upon construction, the asset objects don't
     * have any metadata in them so all of the MetadataCollections are initially
     * empty.
     */
	private AssetIdMap<MetadataCollection> buildAssetIdToMetadataCollectionMap() {
        // Get all of the ids associated with the AssetEntity instances in the
        // request.
		AssetIdentifier[] assetIds = super.getAssetIds();

        // Create map and initialize with an empty MetadataCollection instance
        // for
        // each assetId that has been specified.
		AssetIdMap<MetadataCollection> ret = new AssetIdMap<MetadataCollection>(
                assetIds.length);

        // Every loaded asset is mapped to a fresh empty collection, so the result has an entry
        // even for assets that no retrieval touches.
        for (int i = 0; i < assetIds.length; i++) {
            ret.putAssetIdAndAssociatedObject(assetIds[i],
                    new MetadataCollection());
        }

        return ret;
    }

    /**
     * 
     * This method is used to add the retrieved metadata into the metadata map
     * associated with the individual assets.
     * 
     * @param result
     *            The result of the entire metadata retrieval operation.
     * @param idToMetadataMap
     *            This is the map where each key corresponds to a particular
     *            asset id and the associated object is the MetadataCollection
     *            that contains the metadata for that asset.
     * @param filterFields
     *            If true, then the individual fields in the metadata retrieved
     *            for an asset should be filtered to include only the values
     *            associated with the property value of the asset.
     * @param assetPropertyToAssetEntityMap
     *            The map that contains the information about the assets and
     *            their corresponding property values.
     * @throws BaseTeamsException 
     */
    private void addRetrievedMetadata(
            TaskResult<AssetIdMap<MetadataCollection>> result, AssetIdMap<MetadataCollection> idToMetadataMap,
            boolean filterFields,
            Map<Object, ArrayList<AssetEntity>> assetPropertyToAssetEntityMap) throws BaseTeamsException {
        log.trace("::addRetrievedMetadata()");

        AssetIdMap<Object> assetIdToPropertyMap = null;
        Map<Object, Set<TeamsIdentifier>> propertyToFieldIdSetMap = null;

        // The lookup maps are built only on success and only when filtering was requested.
        // Otherwise they stay null and are not read.
        if (result.isResultSuccessful()) {
            // Filtering is required so set up the mapping between
            // asset id and property value as well as property value
            // to field id set.
            if (filterFields) {
                // Asset id to property value, used to find which group an asset belongs to.
                assetIdToPropertyMap = new AssetIdMap<Object>(
                        assetPropertyToAssetEntityMap.size());

                // Property value to a set of field ids. A HashSet makes each element check
                // constant time, where a scan of the array would be linear.
                propertyToFieldIdSetMap = new HashMap<Object, Set<TeamsIdentifier>>(
                        _propertyRequest.getPropertyValueToFieldIdArrayMap()
                                .size());

                Iterator<Map.Entry<Object, ArrayList<AssetEntity>>> propertyEntries = 
                	assetPropertyToAssetEntityMap.entrySet().iterator();

                while (propertyEntries.hasNext()) {
                	Map.Entry<Object, ArrayList<AssetEntity>> entry = propertyEntries.next();
                    Object property = entry.getKey();
                    ArrayList<AssetEntity> assetEntityList = entry.getValue();

                    // Add each asset instance and its associated property to
                    // the first map.
                    for (AssetEntity assetEntity : assetEntityList) {
                        assetIdToPropertyMap
                                .putAssetIdAndAssociatedObject(assetEntity
                                        .getAsset().getAssetId(), property);
                    }

                    // Add the set of field ids for the property to the
                    // secondary map
                    // to facilitate filtering.
                    TeamsIdentifier[] fieldIds = _propertyRequest
                            .getMetadataFieldIdsForPropertyValue(property);
                    Set<TeamsIdentifier> fieldIdSet = null;
                    if (fieldIds != null) {
                        // Copies the request's ids into a set. A value with no ids gets an empty
                        // set, so all of its fields would be filtered out.
                        fieldIdSet = new HashSet(Arrays.asList(fieldIds));
                    } else {
                        fieldIdSet = new HashSet<TeamsIdentifier>();
                    }
                    propertyToFieldIdSetMap.put(property, fieldIdSet);
                }
            }

            // Get the resulting map and start walking its contents.
            AssetIdMap<MetadataCollection> srcIdToMetadataMap = (AssetIdMap<MetadataCollection>) result
                    .getResultDetails().getResultObject();

            boolean debug = log.isDebugEnabled();

            // Walks only the assets that the retrieval returned. Assets absent from that result
            // keep their empty collection.
            Iterator ids = srcIdToMetadataMap.getAssetIdSet().iterator();

            while (ids.hasNext()) {
				AssetIdentifier id = (AssetIdentifier) ids.next();
                MetadataCollection srcCol = srcIdToMetadataMap
                        .getAssociatedObjectForAssetId(id);
                // The target collection exists for every loaded asset because
                // buildAssetIdToMetadataCollectionMap created one per id.
                MetadataCollection col = idToMetadataMap
                        .getAssociatedObjectForAssetId(id);

                // With a single contributing group, every retrieved field belongs to the asset, so
                // the collection is copied whole.
                if (!filterFields) {
                    col.addAll(srcCol);
                }

                // If filtering requested, then use the two maps built above to
                // perform the dirty work. Otherwise, just add the entire list
                // of
                // metadata to the cached MetadataCollection
                else {
                    col.addAll(filterFieldsByPropertyType(id, srcCol,
                            assetIdToPropertyMap, propertyToFieldIdSetMap));
                }

                if (debug)
                    log.debug("Added metadata for asset " + id);
            }

            return;
        }

        // The result was unsuccessful, so throw a BaseTeamsException.
        log.debug("Metadata retrieval failed.");

        // When the failed result carries an aggregate exception, it is wrapped as the cause so the
        // original error is kept.
        if (result.getResultDetails().getAggregateException() != null) {
            log.debug("Aggregate exception was set - using that.");
            throw new BaseTeamsException(
                    "message.error.message.retrieve-metadata-failed",
                    "Metadata retrieval failed.", result.getResultDetails()
                            .getAggregateException());
        }

        log.error("An unknown error occurred while retrieving metadata.");

        // Used only when the failure carries no aggregate exception to wrap.
        throw new BaseTeamsException("ComponentMsg131114",
                "An unknown error occurred while retrieving metadata.");
    }

    /**
     * Keeps only the metadata elements whose ids belong to the property value
     * of the asset.
     */
    private MetadataCollection filterFieldsByPropertyType(AssetIdentifier id,
            MetadataCollection srcCol, AssetIdMap<Object> assetIdToPropertyMap,
            Map<Object, Set<TeamsIdentifier>> propertyToFieldIdSetMap) {
        // Looks up the group of this asset. An asset whose property value is itself null also
        // reads back as null here.
        Object propertyForId = assetIdToPropertyMap
                .getAssociatedObjectForAssetId(id);

        // Without a known property value there is no field set to check against, so the retrieved
        // collection is returned unfiltered.
        if (propertyForId == null) {
            log.warn("Failed to find id " + id + " in assetIdToPropertyMap");
            return srcCol;
        }

        Set<TeamsIdentifier> fieldIdSet = (Set<TeamsIdentifier>) propertyToFieldIdSetMap
                .get(propertyForId);

        if (fieldIdSet == null) {
            log.warn("Failed to find field ids for property "
                    + propertyForId.toString()
                    + " in propertyToFieldIdSetMap");
            return null;
        }

        // A new collection is built, leaving the retrieved collection unchanged.
        MetadataCollection filteredCol = new MetadataCollection();

        for (MetadataElement metadataElement : srcCol.getMetadataElementList()) {
            // Membership depends on the equals and hashCode of the element ids matching those of
            // the requested TeamsIdentifiers.
            if (fieldIdSet.contains(metadataElement.getId())) {
                filteredCol.addMetadataElement(metadataElement);
            } else {
                if (log.isDebugEnabled())
                    log.debug("filtered out "
                            + ((TeamsIdentifier) metadataElement.getId())
                                    .asString());
            }
        }
        return filteredCol;
    }

    /**
     * 
     * This method will build the map of property values to lists of assets
     * contain instances that contain those values.
     * 
     * @return A map where the keys are unique property values obtained from the
     *         collection of asset instances and each key's value is an
     *         arrayList of the asset instances that contain that property
     *         value.
     * 
     * @throws BaseTeamsException
     * 
     */
    private Map<Object, ArrayList<AssetEntity>> buildAssetPropertyToAssetEntityMap()
            throws BaseTeamsException {
        log.debug(">>buildAssetPropertyToAssetEntityMap()");

        // One entry is created per distinct property value. The map is sized for the worst case of
        // every asset having its own value.
        AssetEntity[] assets = super.getAssets();
        HashMap<Object, ArrayList<AssetEntity>> ret = new HashMap<Object, ArrayList<AssetEntity>>(
                assets.length);

        // The accessor is looked up on the Asset class, so the property must be a public
        // no-argument getter declared or inherited there.
        Class assetClass = Asset.class;
        boolean debug = log.isDebugEnabled();

        try {
            // Builds the getter name from the property name. For example, metadataModelId becomes
            // getMetadataModelId.
            String methodName = new StringBuffer("get").append(
                    StringUtils.capitalize(this._propertyRequest
                            .getAssetPropertyName())).toString();

            // Get the Method object corresponding to the method that will be
            // used to
            // get the value of the property indicated by assetName. We assume
            // that
            // the method does not take any arguments and will not throw an
            // exception.
            if (debug)
                log.debug("Using reflection to find method " + methodName);

            // Fails with NoSuchMethodException when no matching public no-argument getter exists.
            // The catch below rethrows it as no.property.found.
            Method propertyMethod = assetClass.getMethod(methodName,
                    (Class[]) null);

			log.debug("Method found.");

			for (int i = 0; i < assets.length; i++) {

				// The getter is invoked on each asset's Asset. Its return value becomes the
				// grouping key, compared with equals and hashCode.
				Object propertyValue = propertyMethod.invoke(assets[i].getAsset(),
                        (Object[]) null);
                // Assets with equal property values share one list, so each asset lands in exactly
                // one group.
                ArrayList<AssetEntity> assetList = (ArrayList<AssetEntity>) ret
                        .get(propertyValue);

                // The key isn't in the map, so add an entry with an empty list
                // as
                // the value.
                if (assetList == null) {
                    assetList = new ArrayList<AssetEntity>();
                    ret.put(propertyValue, assetList);
                }

                // Add the asset instance to the list.

                assetList.add(assets[i]);

                if (debug)
                    log.debug("Got value " + propertyValue + " for asset "
                            + assets[i].getEntityId());
            }
        } catch (Exception e) {
            // Any failure, including an exception thrown inside the getter, aborts the whole
            // grouping with no.property.found and the property name in the message.
            String msg = new StringBuffer(
                    "Exception when attempting to use reflection for asset property ")
                    .append(this._propertyRequest.getAssetPropertyName())
                    .append(':').append(e).toString();

            throw new BaseTeamsException(
                    "message.error.message.no.property.found", msg, e);
        }

        log.debug("<<buildAssetPropertyToAssetEntityMap()");
        return ret;
    }
}
