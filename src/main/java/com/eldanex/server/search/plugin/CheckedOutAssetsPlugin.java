/*
 * Answers asset searches with the assets returned by RetrieveAssetsCheckedOutByUserTask, run
 * against the request's storage context and security session. The unpaged, paged and hit-count
 * entry points all delegate to runSearch with an offset and a row limit. runSearch runs the task,
 * optionally drops assets whose content-status date is older than a date taken from the search
 * conditions, tallies type counts when the search asks for them, and copies one page of asset ids
 * into the result. Calls share no state beyond the static logger, and initialize does nothing.
 */
package com.eldanex.server.search.plugin;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.MetadataFieldConstants;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.container.Container;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.MetadataConstants;
import com.eldanex.search.Search;
import com.eldanex.search.SearchCondition;
import com.eldanex.search.SearchScalarCondition;
import com.eldanex.search.SearchSuggestionRequest;
import com.eldanex.search.SearchSuggestionResult;
import com.eldanex.search.SearchTypeCounts;
import com.eldanex.server.asset.admin.task.RetrieveAssetsCheckedOutByUserTask;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.common.plugin.ServerPluginResources;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.search.SearchPluginInterface;
import com.eldanex.server.search.SearchPluginResult;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Search plugin that searches for the assets checked out by the user
 * 
 */
public class CheckedOutAssetsPlugin implements SearchPluginInterface
{
    private static Log log = LogFactory.getLog(CheckedOutAssetsPlugin.class);

    public static final TeamsIdentifier PLUGIN_ID = new TeamsIdentifier(
	    "ELDANEX.PLUGIN.CHECKED OUT ASSETS");

    public void initialize(Map attributes) throws BaseTeamsException
    {
    }

    public SearchPluginResult runAssetSearch(Search search,
	    ServerPluginResources resources, Integer maxHits,
	    boolean applySecurity) throws BaseTeamsException
    {
	// maxHits becomes the row limit from offset zero, and runSearch treats zero or a negative
	// limit as no limit at all.
	return runSearch(search, resources, 0, maxHits, applySecurity);
    }

    /**
     * Runs the full search with a limit of zero, which runSearch reads as unlimited, so the count
     * is every checked-out asset that passes the date filter.
     */
    public Integer getAssetSearchExpectedHitCount(Search search,
	    ServerPluginResources resources, boolean applySecurity)
	    throws BaseTeamsException
    {
	if(log.isDebugEnabled()) {
	    log.debug("In getAssetSearchExpectedHitCount");
	}

	// TODO implement a real "hitcount only" retrieval instead of performing
	// full search
	AssetIdentifier[] assetIds = runAssetSearch(search, resources,
		new Integer(0), applySecurity).getAssetIds();

	return new Integer(assetIds.length);
    }

    public SearchPluginResult runPagedAssetSearch(Search search,
	    ServerPluginResources resources, Long offset, Long pageSize,
	    boolean applySecurity) throws BaseTeamsException
    {
	// Offset and page size are narrowed to int, so values beyond the int range wrap, and a null
	// for either fails on unboxing.
	return runSearch(search, resources, offset.intValue(), pageSize
		.intValue(), applySecurity);
    }

    public SearchPluginResult runDirectAssetRetrievalSearch(Search search,
	    ServerPluginResources resources, Integer maxHits,
	    Integer startPos, Integer endPos, boolean applySecurity)
	    throws BaseTeamsException
    {
	return null;
    }

    private SearchPluginResult runSearch(Search search,
	    ServerPluginResources resources, Integer start, Integer rows,
	    boolean applySecurity) throws BaseTeamsException
    {
	log.trace(">>runSearch()");

	int rowsDesired = rows;
	// A non-positive row count means "return everything from start onward".
	if(rows <= 0) {
	    rowsDesired = Integer.MAX_VALUE;
	}
	
	RetrieveAssetsCheckedOutByUserTask task = new RetrieveAssetsCheckedOutByUserTask();
	TaskRequest taskr = new TaskRequest(resources.getStorageContext());
	TaskResult<AssetEntity[]> result = task.execute(taskr, resources
		.getSecuritySession());
	// A failed task raises an error instead of yielding an empty result, so callers never confuse
	// a failure with having nothing checked out.
	if(!result.isResultSuccessful()) {
	    throw new BaseTeamsException("ComponentMsg131112",
		    "Unable to retrieve checked out assets");
	}

	AssetEntity[] assetEntities = result.getResultObject();
	SearchTypeCounts searchTypeCounts = null;

	// The filter runs only when a content-status date condition is present; it also drops null
	// entries and entities without an asset.
	Date contentStateDate = getContentStateDate(search);
	if (contentStateDate != null && assetEntities != null){
		assetEntities = filterAssetEntities(assetEntities, contentStateDate);
	}
	
	AssetIdentifier[] assets;
	if(assetEntities == null) {
	    assets = new AssetIdentifier[0];

	    // With no entities, type counts are still returned (default-constructed) when requested,
	    // so the caller receives an object rather than null.
	    if(search.isTypeCountsRequested()) {
		searchTypeCounts = new SearchTypeCounts();
	    }
	}
	else {
	    if(search.isTypeCountsRequested()) {
		long assetCount = 0;
		long containerCount = 0;
		long userCount = 0;

		// tally up the counts
		for(int entityIdx = 0; entityIdx < assetEntities.length; entityIdx++) {
		    if(assetEntities[entityIdx] == null) {
			continue;
		    }
		    Asset asset = assetEntities[entityIdx].getAsset();
		    if(asset == null) {
			continue;
		    }

		    // Containers are classified first, then participant-model assets count as users, and
		    // everything else counts as a plain asset; null entries and missing assets are
		    // skipped.
		    if(asset instanceof Container) {
			containerCount++;
		    }
		    else if(MetadataConstants.PARTICIPANT_MODEL_ID.equals(asset
			    .getMetadataModelId())) {
			userCount++;
		    }
		    else {
			assetCount++;
		    }
		}

		searchTypeCounts = new SearchTypeCounts(assetCount,
			containerCount, userCount);
	    }

	    // An offset at or past the end yields an empty page, while the total hit count still
	    // reports every entity.
	    if(assetEntities.length <= start) {
		assets = new AssetIdentifier[0];
	    }
	    else {
		// The page is the smaller of the limit and the entities left after start; for example, 10
		// entities with start 4 and rows 10 give 6 ids, taken from indexes 4 through 9.
		int returnedIds = rowsDesired;
		if((assetEntities.length - start) < rowsDesired) {
		    returnedIds = assetEntities.length - start;
		}

		assets = new AssetIdentifier[returnedIds];
		int entityIdx = start;
		int idIdx = 0;
		for(; (entityIdx < assetEntities.length) && (idIdx < returnedIds); entityIdx++, idIdx++) {
		    assets[idIdx] = assetEntities[entityIdx].getAsset()
			    .getAssetId();
		}
	    }
	}
	
	log.debug("runSearch retrieved " + assets.length + " assets");
	SearchPluginResult searchPluginResult = new SearchPluginResult();
	// The result always reports the security filter as applied and the ids as unordered, whatever
	// applySecurity says.
	searchPluginResult.setSecurityFilterApplied(true);
	searchPluginResult.setSearchResultCreated(false);
	searchPluginResult.setAssetIdsAreOrdered(false);
	searchPluginResult.setHitCount(new Long(assets.length));
	// Hit count is the size of this page, while total hit count is the number of entities after
	// date filtering but before paging.
	searchPluginResult.setTotalHitCount(new Long(assetEntities == null ? 0 : assetEntities.length));
	searchPluginResult.setAssetIds(assets);
	searchPluginResult.setSearchTypeCounts(searchTypeCounts);

	log.debug("<<runSearch()");
	return searchPluginResult;

    }

    public SearchSuggestionResult retrieveSearchSuggestions(
	    SearchSuggestionRequest suggestionRequest,
	    ServerPluginResources resources, Integer maxSuggestions)
	    throws BaseTeamsException
    {
	// Suggestions are always refused for this plugin.
	throw new BaseTeamsException(
		"message.error.search.suggestions.unsupported",
		"search suggestions not supported by this plugin");
    }
    
	/*
     * Return date content status date from selected filters.
     */
    private Date getContentStateDate(Search search)throws BaseTeamsException{
    	// If several content-status conditions are present, the last one with a non-empty value
    	// sets the date.
    	Date contentStateDate = null;
    	List<SearchCondition>  filterConditionList = search.getConditionList();
		if(filterConditionList !=null){
			for (SearchCondition filterCondition : filterConditionList) {
				if (filterCondition == null){
					continue;
				}
				
				// The field id is read only for scalar conditions, and other condition types are
				// ignored.
				TeamsIdentifier fieldId = filterCondition instanceof SearchScalarCondition ? ((SearchScalarCondition) filterCondition).getMetadataFieldId() : null;
				if(filterCondition instanceof SearchScalarCondition && MetadataFieldConstants.METADATA_FIELD_ID__DATE_CONTENT_STATUS.equalsId(fieldId)){
					String dateString = ((SearchScalarCondition) filterCondition).getValue();
					if(StringUtils.isNotEmpty(dateString)){
						try {
							// The value must match month/day/year with 24-hour time and is read in
							// the default time zone; a SimpleDateFormat is lenient by default, so
							// an out-of-range month or day rolls over rather than failing.
							contentStateDate = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").parse(dateString);
						} catch (ParseException e) {
							log.error("Invalid date format found for ELDANEX.FIELD.DATE CONTENT STATUS");
							throw new BaseTeamsException(
									"message.error.search.invalid.date", "Invalid date format found for ELDANEX.FIELD.DATE CONTENT STATUS", e);
						}
					}
				}
			}
		}
		
		return contentStateDate;
    }
    
    private AssetEntity[] filterAssetEntities(AssetEntity[] entities, Date contentStateDate) {
    	List<AssetEntity> assetList = new ArrayList<AssetEntity>();
    	
    	for (AssetEntity entity: entities) {
    		if (entity !=null && entity.getAsset() != null) {
    			boolean haveValidAsset = true;
    			if (contentStateDate != null){
    				Date assetContentStDate = entity.getAsset().getContentStateLastUpdateDate();
    				// Assets without a content-state update date are kept; an asset is dropped
    				// only when its date falls strictly before the cutoff, so an equal date
    				// passes.
    				if(assetContentStDate !=null && assetContentStDate.compareTo(contentStateDate) < 0){
    					haveValidAsset = false;
    				}
    			}
    			if (haveValidAsset){
    				assetList.add(entity);
    			}
			}
			
		}	
    	// The returned array keeps the task's original order, minus the dropped entries.
    	return assetList.toArray(new AssetEntity[assetList.size()]);

    }
	
}
