package com.eldanex.server.export.task;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetContentInfo;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.BulkAssetResult;
import com.eldanex.asset.services.AssetDataLoadRequest;
import com.eldanex.common.bulk.BulkProcessingConstants;
import com.eldanex.common.bulk.BulkProcessingResult;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.utils.LogUtils;
import com.eldanex.content.ContentInfo;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.export.AssetExportElement;
import com.eldanex.export.ExportAsset;
import com.eldanex.export.ExportContentRequest;
import com.eldanex.export.ExportElement;
import com.eldanex.export.ExportJobData;
import com.eldanex.export.ExportList;
import com.eldanex.export.ExportRequest;
import com.eldanex.export.ExportResult;
import com.eldanex.export.SearchExportElement;
import com.eldanex.export.SetExportElement;
import com.eldanex.links.Link;
import com.eldanex.search.SearchResultSummary;
import com.eldanex.security.AccessControlDescriptor;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.links.task.RetrieveLinksByTraversingLinkTypesTask;
import com.eldanex.server.asset.task.RetrieveAssetHistoryTask;
import com.eldanex.server.asset.task.RetrieveAssetIdsFromResultSetTask;
import com.eldanex.server.asset.task.RetrieveAssetsAndDataTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.search.task.ExecuteSavedSearchTask;
import com.eldanex.server.set.task.RetrieveSetsTask;
import com.eldanex.set.Set;
import com.eldanex.set.SetElement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Task that uses an input <code>ExportList</code> to 
 * collect the assets needed for an export process instance.
 * 
 * <p>The task behaviour proceeds as described below.
 * <ol>
 * <li>Crawl the <code>ExportList</code> elements and collect corresponding Asset Ids.
 *   <p>
 * <li>Collect additional assets if there is a link request.
 * 		<ul>
 * 		<li>Follow the link types specified in the link request
 *      for the number of levels specified in the exportRequest,
 *      excluding supplied Asset Ids from the output list.
 * 		</ul>
 * <li>Retrieve Asset data.
 * <li>Filter unwanted Assets <code>FetchAssets</code>:
 * 		<ul>
 *  	<li>Filter Assets in the deleted state.
 *  	<li>Filter Assets to which there is no export permission.
 * 		</ul>
 * <li>Strip unrequested content <code>FetchAssets</code>:
 * 		<ul>
 *  	<li>Strip Asset content.
 *  	<li>Strip Asset preview and thumbnail content.
 * 		</ul>
 * </ol>
 */
public class CollectExportListAssetsTask extends TeamsTask {

    private static final Log log = LogFactory.getLog(CollectExportListAssetsTask.class);

    private ExportList _exportList;
    
    private ExportRequest _exportRequest;

	private ExportJobData _exportTaskData;
	
	private boolean _includeSearches = true;

    /**
     * Creates a default CollectExportListAssets Task instance. A task invoked using this 
     * constructor must be initialized with an exportList, export request and export task data.
     */
    public CollectExportListAssetsTask() {
    }

    /**
     * Creates a CollectExportListAssets Task instance with the specified exportList, export request
     * and export task data. These parameters describe what assets should be included in the 
     * export process. Invoking the task causes the collection of assets and data corresponding 
     * to the export process inputs.
     * 
     * @param exportList the user specified lists of assets, sets and search requests.
     * @param exportReqest user specified preferences and options.
     * @param exportTaskData object that mantains state associated with an export process.
     */
    public CollectExportListAssetsTask(ExportList exportList, ExportRequest exportReqest, 
    									ExportJobData exportTaskData) {
    
    	_exportList = exportList;
    	_exportRequest = exportReqest;
    	_exportTaskData = exportTaskData;
    
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) 
    	throws BaseTeamsException {
    	
        super.assertParameterNotNull("exportList", _exportList);
        super.assertParameterNotNull("exportRequest", _exportRequest);
        super.assertParameterNotNull("exportTaskData", _exportTaskData);
        
        ExportContentRequest contentReq = _exportRequest.getContentRequest();
        // Supporting files are only reachable through master content info, so asking for them
        // without the master is rejected before any work is done.
        if ((contentReq != null)
        		&& contentReq.isExportSupportingContent()
				&& (!contentReq.isExportMasterContent())){
            
            throw new BaseTeamsException("message.error.common.invalid-request", "The export content request is invalid: cannot export supporting files without exporting master file");
        }
        
    }
    
    /**
     * Sets whether saved searches should be executed or not as part
     * of the export.
     * 
     * @param includeSearches if true (default) searches are executed,
     * otherwise they are skipped.
     */
    public void setIncludeSearches(boolean includeSearches) {
    	_includeSearches = includeSearches;
    }
    
    /**
     * Sets the internal export task data used to track operation status at 
     * runtime.
     * 
     * @param exportControl - the export task data to set 
     */
    public void setExportTaskData(ExportJobData exportControl) {
        this._exportTaskData = exportControl;
    }
    
    /**
     * Sets the internal exportList used to generate the results. 
     * 
     * @param exportList the exportList used to generate the results. 
     */
    public void setExportList(ExportList exportList) {
        this._exportList = exportList;
    }

    /**
     * Sets the preference object used to customize the results.
     * 
     * @param preferences the preference object used to customize the results.
     */
    public void setPreferences(ExportRequest preferences) {
        this._exportRequest = preferences;
    }

    /* 
     * Collects the assets for an export process. 
     * 
     * @param request the TaskRequest
     * @param session the SecuritySession
     * @throws BaseTeamsException on error
     */
    @Override
    @SuppressWarnings("unchecked")
    protected TaskResult executeTask(TaskRequest request, SecuritySession session) 
    	throws BaseTeamsException {

        log.trace(">>>ExecuteTask. AssetCollectionTask");
        
        if (log.isInfoEnabled()) {
            log.info("Export asset collection start for Job Id ["
                            + _exportTaskData.getJobId() + "].");
            log.info("ExportList has Id [" + _exportList.getId()
                            + "], name ["
                            + _exportList.getName()
                            + "], and description ["
                            + _exportList.getDescription() + "].");
        }

        boolean debug = log.isDebugEnabled();
        // Assets are appended to the list held by the job data, so the collected list is visible
        // to later export steps through _exportTaskData.
        List<ExportAsset> exportAssetList = _exportTaskData.getExportAssetList();
        
        // Collect assets from the various list element types.
        List<ExportElement> elementArray = _exportList.getElementList();
        if (elementArray == null || elementArray.isEmpty()) {
        	log.warn("No elements within the export list " + _exportList.getName());
        	// An empty list returns a bare TaskResult with no BulkProcessingResult, unlike the
        	// normal path.
        	return new TaskResult();
        }
        ExportResult exportResult = _exportTaskData.getExportResult();
        
        for (Object element: elementArray) {

	        if (element instanceof AssetExportElement) {
	        	
	        	AssetExportElement assetElement = (AssetExportElement) element;
	        
	        	log.debug("Export list element - Asset Id ["
	                        + assetElement.getAssetId() + "].");
	            
	    		AssetIdentifier assetId = assetElement.getAssetId();
	            
	            // Get the latest asset version if the user wants to ALWAYS get the latest asset version.
	            if (assetElement.isUseLatestVersion()) {
	            	
	            	try {

	            		// On success the export uses the newest version's id in place of the id
	            		// stored in the list element.
	            		assetId = queryLatestAsset(assetId, request, session);
	            	
	            	}
	            	catch (BaseTeamsException bte) {

	            		log.warn("Unable to retrieve lastest version of asset " + assetId);
						if (log.isDebugEnabled()) {
		    				LogUtils.logException(bte, "Unable to retrieve lastest version of asset", false);
		    			}
						
						// Under ALL_OR_NOTHING one failed lookup aborts the whole collection;
						// otherwise the asset is recorded as failed and left out of the export.
						if(BulkProcessingConstants.ErrorHandlingActions.ALL_OR_NOTHING.equals(request.getBulkErrorHandlingAction())) {
							 throw bte;
						}
						else{
							 // The id recorded is the one from the list element, because the
							 // lookup did not produce a newer one.
							 exportResult.addFailedAsset(assetId, null);
						     continue;
						}
	            		
	            	}
                
	            }
	            
	            ExportAsset exportAsset = new ExportAsset(assetId, assetElement);
                exportAssetList.add(exportAsset);
	            
	        }
	        else if (element instanceof SetExportElement) {
	        	
	        	SetExportElement setElement = (SetExportElement) element;
	        	
	            TeamsNumberIdentifier setId = setElement.getSetId();
	            if (debug) {
	            	log.debug("Export list element - Set Id [" + setId + "].");
	            }
	                           
	            // querySetForAssets returns null, never an empty list, for a set with no elements.
	            List setAssetIds = querySetForAssets(setId, request, session);
	            // an empty set yields no asset ids
	            if (setAssetIds == null) {
	            	continue;
	            }
	           
	            for (Object assetId : setAssetIds) {
	            	
		            if (debug) {
		            	log.debug("Export list element - Set Id [" + setId
		                        + "] - Asset Id [" + assetId + "].");
		            }

		            ExportAsset exportAsset = new ExportAsset((AssetIdentifier)assetId, setElement);
		            exportAssetList.add(exportAsset);
	            }
	            
	        }
	        else if (element instanceof SearchExportElement) {
	        	
	        	// Searches can be turned off with setIncludeSearches; sets and single assets are
	        	// always collected.
	        	if (!_includeSearches) {
	        		log.debug("Skipping searches");
	        		continue;
	        	}
	        	
	        	SearchExportElement searchElement = (SearchExportElement) element;
	        	
	            TeamsNumberIdentifier searchId = searchElement.getSearchId();
	            if (debug) {
	            	log.debug("Export list element - Search Id [" + searchId + "].");
	            }
            
	            // runSearchForAssets always returns a list, empty when the search has no hits, so
	            // no null check is needed.
	            List<AssetIdentifier> searchAssetIds = runSearchForAssets(searchId, request, session);
	           
	            for (int j = 0; j < searchAssetIds.size(); j++) {
	            	
	            	AssetIdentifier searchAssetId = searchAssetIds.get(j);
	            	
		            if (debug) {
		            	log.debug("Export list element - Search Id [" + searchId
		                        + "] - Asset Id [" + searchAssetId + "].");
		            }

		            ExportAsset exportAsset = new ExportAsset(searchAssetId, searchElement);
		            exportAssetList.add(exportAsset);
	            }
	            
	        }
	        else {
	        	log.warn("Unexpected export element type: " + element.getClass().getName());
	        }
	        
        }

        // If there are assets and the user has sought to traverse links then traverse.
        if ((_exportRequest.getLinkRequest() != null) && (!exportAssetList.isEmpty())) {

            // Input assets are traversed for links before fetchAssets filters them, so links are
            // followed even from assets that are later dropped as deleted or lacking permission.
            Collection<AssetIdentifier> linkedAssetIds = retrieveLinkedAssets(exportAssetList,
            		_exportRequest.getLinkRequest().getNumberOfLinkIterations(), 
            		_exportRequest.getLinkRequest().getLinkTypesToTraverse(), 
            		_exportTaskData, request, session);
            
            // Get the linked asset data and filter results
            AssetDataLoadRequest loadRequest = new AssetDataLoadRequest();
			
            // The linked id collection comes from retrieveLinkedAssets, which never returns null,
            // so the null test below only matters for the empty case.
            AssetIdentifier[] linkAssetIds =
            	linkedAssetIds.toArray(new AssetIdentifier[0]);
            
            RetrieveAssetsAndDataTask getAssetDataTask = new RetrieveAssetsAndDataTask(
            		linkAssetIds, loadRequest);
	        TaskResult taskResult = getAssetDataTask.execute(request, session);
	        AssetEntity[] assetEntityArray = (AssetEntity[]) taskResult.getResultObject();
       
	        boolean canExport = true;
	        
	        // When no linked ids are found the load above still runs with an empty array; this
	        // guard skips looping over its result.
	        if (linkedAssetIds != null && !linkedAssetIds.isEmpty()) {
	        	
		        // The linked entities are filtered here but are loaded again by fetchAssets below,
		        // because the new ExportAsset entries are appended to exportAssetList before that
		        // call.
		        for (int i = 0; i < assetEntityArray.length; i++) {
		         	
		         	if (assetEntityArray[i] == null) {
		         		continue;
		         	}
		         	
		         	canExport = true;
		            
		            try {
		            	checkForUnwantedAsset(assetEntityArray[i], session);
		            }
		            catch (BaseTeamsException bte) {
		            	// This uses the export request's error handling action, while the
		            	// latest-version lookup above uses the task request's bulk action; the two
		            	// settings can differ.
		            	if(BulkProcessingConstants.ErrorHandlingActions.ALL_OR_NOTHING
						.equals(_exportRequest.getErrorHandlingAction())){
						  throw bte;
					    }
		            	canExport = false;
		            }
		     
		            if (canExport) {
		            	// Linked assets get a default AssetExportElement, so their original,
		            	// subfile, preview and thumbnail stripping in fetchAssets follows that
		            	// element's defaults, not the element that pulled them in.
		            	AssetExportElement exportElement = new AssetExportElement(assetEntityArray[i].getAsset().getAssetId());
		            	ExportAsset exportAsset = new ExportAsset(assetEntityArray[i].getAsset().getAssetId(), exportElement);
		            	exportAssetList.add(exportAsset);
		            }  
		            
		        }
		        
	        }

        }

        // Fetch assets from the Database, filter and prune after database fetch.
        fetchAssets(exportAssetList, exportResult,  _exportRequest, request, session);
         
		BulkProcessingResult res = new BulkProcessingResult();
		
		// 0 = success, 1 = partial success, 2 = failure
		if (exportResult.getListOfFailedAssetId() == null || exportResult.getListOfFailedAssetId().isEmpty()) {
			
			res.setResultCode(0);
			
		} else if (exportAssetList.isEmpty()) {
			
			res.setResultCode(2);
			
		} else {
			
			res.setResultCode(1);
			
		}
		res.setResultObject(_exportTaskData);

		TaskResult taskResult = new TaskResult(res);

        if (log.isInfoEnabled()) {
            log.info("Export asset collection end for Job Id ["
                            + _exportTaskData.getJobId() + "].");
        }

        log.trace("<<<ExecuteTask. AssetCollectionTask");
        
        return taskResult;
    }

    // Returns the identifier of the latest version for the asset with provided identifier.
    private AssetIdentifier queryLatestAsset(AssetIdentifier assetId,
            TaskRequest request,
            SecuritySession session) throws BaseTeamsException {

        log.trace(">>>QueryLatestAsset");
        
        AssetIdentifier latestAssetId = null;
        boolean createResultSet = false;
        boolean sortAscendingByVersion = false;
        
        RetrieveAssetHistoryTask historyTask = new RetrieveAssetHistoryTask(assetId,
                createResultSet, sortAscendingByVersion);

        TaskResult taskResult = historyTask.execute(request, session);
        BulkAssetResult assetVersionResult = (BulkAssetResult) taskResult.getResultObject();

        // History is requested with descending version order, so the first successful id is the
        // latest version.
        List assetIds = assetVersionResult.getListOfSuccessfulAssetId();
        if (assetIds == null || assetIds.size() == 0) {

        	// With no history found, the requested id is used as is, so the export goes on with
        	// the given version.
        	latestAssetId = assetId;
        	log.warn("Unable to get asset history for asset id [" + assetId + "].");
        	
        } else {

        	latestAssetId = (AssetIdentifier) assetIds.get(0);
        	if (log.isDebugEnabled()) {
        		log.debug("Found latest version asset id [" + latestAssetId
        				+ "] for specified asset id [" + assetId + "].");
        	}

        }
        
        log.trace("<<<QueryLatestAsset");
        
        return latestAssetId;
    }

    // Returns the assets associated with the Set identified by the provided Id
    private List<AssetIdentifier> querySetForAssets(TeamsNumberIdentifier setId, 
            TaskRequest request, SecuritySession session)
            throws BaseTeamsException {
    	
    	log.trace(">>>QuerySetForAssets");
    	
    	if (log.isDebugEnabled()) {
    		log.debug("Input Set Id is [" + setId + "].");
    	}
    	
    	RetrieveSetsTask setTask = new RetrieveSetsTask(setId);
    	TaskResult result = setTask.execute(request, session);
    	
    	// Assumes the set task returns at least one set; the first entry is taken as the requested
    	// set.
    	Set set = (Set) ((List) result.getResultObject()).get(0);
    	Collection elements = set.getElements();
    	
        List<AssetIdentifier> assetIds = null;
    	
    	if (elements != null && elements.size()  > 0) {
    		
    		assetIds = new ArrayList<AssetIdentifier>();

    		for (Iterator iterator = elements.iterator(); iterator.hasNext();) {
    			
    			SetElement setElement = (SetElement) iterator.next();	
    			// Each set element id is turned into an asset id through its string form.
    			AssetIdentifier assetId = new AssetIdentifier(
    					setElement.getElementId().asString());
				assetIds.add(assetId);
				
				if (log.isDebugEnabled()) {
					log.debug("Set Id [" + setId + "] has asset Id [" + assetId + "].");
				}
				
			}
    		
			log.trace("<<<QuerySetForAssets");
			return assetIds;
				
    	} 
    	
    	if (log.isWarnEnabled()){
    		log.warn("Set Id [" + setId + "] has no elements. Returning null.");
    	}
    	
    	log.trace("<<<QuerySetForAssets. No assets in Set.");
    	
        return null;
    }

    // Runs the saved search specified by the provided Search Id, gets the result set and returns the assets.
    private List<AssetIdentifier> runSearchForAssets(TeamsNumberIdentifier searchId, TaskRequest request,
            SecuritySession session) throws BaseTeamsException {

    	log.trace(">>>RunSearchForAssets");
    	
    	if (log.isDebugEnabled()) {
    		log.debug("Input Search Id is [" + searchId + "].");
    	}
    	
    	// A maximum of -1 is passed to the saved search; all hits are then read from the result
    	// set.
    	Integer maxHits = new Integer(-1);
    	
    	// Run the saved search with the provided id.
    	ExecuteSavedSearchTask searchTask = new ExecuteSavedSearchTask(searchId, maxHits);
        TaskResult searchTaskResult = searchTask.executeTask(request, session);
    	SearchResultSummary searchSummary = (SearchResultSummary) searchTaskResult.getResultObject();
    	
    	List<AssetIdentifier> assetIds = new ArrayList<AssetIdentifier>();
    	long hitCount = searchSummary.getHitCount();
    	
    	// Get the asset ids.
    	if (hitCount > 0) {
    		
    		if (log.isDebugEnabled()) {
    			log.debug("Search hit count is [" + hitCount + "].");
    		}
 
        	// Get the result set id.
         	TeamsNumberIdentifier resultSetId = searchSummary.getId();
         	
         	if (log.isDebugEnabled()) {
        	     log.debug("Search result set id is [" + resultSetId + "].");
        	  }
         	
        	// Run the get asset ids from result set task specifying the result set id for the search.
        	int resultSetStartPosition = 1;
        	int resultSetEndPosition = (int) hitCount;
        	RetrieveAssetIdsFromResultSetTask getAssetIdsFromResultSetTask = 
        		new RetrieveAssetIdsFromResultSetTask(resultSetId.getTeamsNumberId().intValue(),
        			resultSetStartPosition, resultSetEndPosition);
        	TaskResult  getTaskResult = getAssetIdsFromResultSetTask.execute(request, session);
        	
        	// Extract the assets and return them.
        	AssetIdentifier[] idArray = (AssetIdentifier[]) getTaskResult.getResultObject();
        	
        	for (int i = 0; i < idArray.length; i++) {
        		
    			AssetIdentifier id = idArray[i];	
   				assetIds.add(id);
    			
    			if (log.isDebugEnabled()) {
    					log.debug("Search Id [" + searchId + "] has asset Id [" + id + "].");
    				}
    		}
    			
    	} else {
    		
    		log.warn("Search Id [" + searchId + "] returned no results.");
    		log.trace("<<<RunSearchForAssets. No assets in Search.");
    		
    	}
    	
    	log.trace("<<<RunSearchForAssets");
    	
    	return assetIds;
    }

    //
    // Retrieves all the assets linked to the set of assets whose identifiers
    // are passed-in as parameter to this function. Follows the links depending
    // on the number of levels passed-in as parameter to this function. Only
    // follows the links for the specified link types. Does not include input
    // assets in the return set.
    //
    private Collection<AssetIdentifier> retrieveLinkedAssets(
    										Collection<ExportAsset> exportAssetList,
    										Integer linkLevelsToFollow,
    										TeamsIdentifier[] linkTypeIds,
    										ExportJobData exportControl,
    										TaskRequest request,
    										SecuritySession session)
    	throws BaseTeamsException {

    	log.trace(">>retrieveLinkedAssets()");

    	// Isolate the assetIds.
    	java.util.Set<AssetIdentifier> inputAssetIdSet = new HashSet<AssetIdentifier>(exportAssetList.size(), 1); 
    	java.util.Set<AssetIdentifier> outputAssetIdSet = new HashSet<AssetIdentifier>(); 

    	for (ExportAsset exportAsset : exportAssetList) {
    		if (exportAsset.getAssetId() != null) {
    			inputAssetIdSet.add(exportAsset.getAssetId());
    		}
    	}

    	boolean debug = log.isDebugEnabled();

		// Search for links for each of the assets
    	RetrieveLinksByTraversingLinkTypesTask traverseTask = new RetrieveLinksByTraversingLinkTypesTask(
				(AssetIdentifier)null, linkTypeIds, linkLevelsToFollow);

		for (AssetIdentifier assetId : inputAssetIdSet) { 

			// Traverse links for this asset
			if (debug) {
				log.debug("Traversing links for asset " + assetId);
			}

			traverseTask.setAssetId(assetId);
			Link[] links = traverseTask.execute(request, session).getResultObject();

			// Add the destionation assets to the return list.
			if (links != null && links.length > 0) {

				for (int i = 0; i < links.length; i++) {

					AssetIdentifier destAssetId = new AssetIdentifier(links[i].getLinkDestinationId().asString());
					if (debug) {
						log.debug("Found link to asset " + destAssetId);
					}

					// Don't include destination assets that are already input or output assets.
					if (!inputAssetIdSet.contains(destAssetId) && !outputAssetIdSet.contains(destAssetId)) {
						outputAssetIdSet.add(destAssetId);
						if (debug) {
							log.debug("Added asset " + destAssetId + " to output set");
						}
					} else {
						if (debug) {
							log.debug("Asset " + destAssetId + " ignored as it is part of the input or output set");
						}
					}

				}

				// Add these links to the map of links to be exported.
				exportControl.addLinks(Arrays.asList(links));

			} else {
				
				if (debug) {
					log.debug("No links found");
				}
				
			}
		}

		log.trace("<<retrieveLinkedAssets()");
		
		return outputAssetIdSet;
    }

    //Fetches Assets whose Ids are provided as parameter, filters according to export preferences and provided export criteria
    private void fetchAssets(List<ExportAsset> exportAssetList, ExportResult result, 
    							ExportRequest preferences, TaskRequest request, SecuritySession session)
        throws BaseTeamsException {
    
        log.trace(">>>FetchAssets");
        
		// Make an id array from the list of ExportAsset.
        AssetIdentifier[] assetIdArray = getAssetIdArray(exportAssetList);
        // A null array means there is nothing to fetch; the loader is never called with an empty
        // list here.
        if (assetIdArray == null) {

        	log.trace("<<<FetchAssets. Input ExportAsset list was null or empty.");
        	return;

        }

        // fetch assets
        AssetDataLoadRequest loadRequest = generateDataLoadRequest(preferences);
        RetrieveAssetsAndDataTask getAssetDataTask = new RetrieveAssetsAndDataTask(
        															assetIdArray, loadRequest);
        TaskResult taskResult = getAssetDataTask.execute(request, session);
        AssetEntity[] assetEntityArray = (AssetEntity[]) taskResult.getResultObject();

        ListIterator<ExportAsset> exportAssetIter = exportAssetList.listIterator();
    	int i = 0;
    	// strip supporting content if it was not requested
    	boolean stripSupportingContent = (preferences.getContentRequest() != null
    			&& !preferences.getContentRequest().isExportSupportingContent());
    	
    	if(log.isDebugEnabled())
    		log.debug("Stripping supporting content? " + stripSupportingContent);
    	
    	Map<AssetIdentifier, ExportAsset> vidoeClipExportAssetMap = new HashMap<AssetIdentifier, ExportAsset>();

        while (exportAssetIter.hasNext()) {

        	// Assumes the loader returns one entity per requested id, in the same order as
        	// exportAssetList; i advances in step with the iterator even when an element is
        	// removed, so index i keeps pointing at the entity for the current ExportAsset.
        	AssetEntity assetEntity = assetEntityArray[i++];
        	ExportAsset exportAsset = exportAssetIter.next();
            
			// status check
            if (assetEntity == null) {

            	BaseTeamsException bte = new  BaseTeamsException(
            		"message.error.export.asset-not-accessible", 
					"Unable to load asset " + exportAsset.getAssetId(), 
					exportAsset.getAssetId());

				if(BulkProcessingConstants.ErrorHandlingActions.ALL_OR_NOTHING
					.equals(_exportRequest.getErrorHandlingAction())){
					  
					throw bte;
				 }

				if (log.isDebugEnabled()) {
					LogUtils.logException(bte, "Could not load data for asset id ["
							+ exportAsset.getAssetId()
							+ "]. Loader did not return entity.", false);
				 }

				result.addFailedAsset(exportAsset.getAssetId(), null);
				exportAssetIter.remove();
				continue;
			}
			
			// verify fetched Asset is the one requested
			if (!exportAsset.getAssetId().equalsId(assetEntity.getEntityId())) {
				throw new BaseTeamsException("message.error.exportlist.database.error", 
						"Input asset id does not match returned asset id.");
			}
			
            //check for export permission and deleted
            try {
        		checkForUnwantedAsset(assetEntity, session);
            } catch (BaseTeamsException bte) {
            	
            	if (BulkProcessingConstants.ErrorHandlingActions.ALL_OR_NOTHING
						.equals(_exportRequest.getErrorHandlingAction())) {
            		throw bte;
            	}
            	
            	result.addFailedAsset(exportAsset.getAssetId(), bte);
            	
            	// Strip asset from the list.
            	exportAssetIter.remove();
            	continue;
            	
            }
            
			//remove the master content if not required.
			Asset asset = assetEntity.getAsset();
			
			if ((asset.getAssetContentInfo() != null)
					&& (exportAsset.getExportElement() instanceof AssetExportElement)){
				
				// Master content is dropped for asset elements that do not ask for the original;
				// set, search and linked elements keep whatever was loaded.
				if (!((AssetExportElement)exportAsset.getExportElement()).isIncludeOriginalContent()) {
					
					asset.setAssetContentInfo(null);
				
				} else {
					
					if (!((AssetExportElement)exportAsset.getExportElement()).isIncludeAllSubfiles()) {
						
						// Subfiles are kept in part only when supporting content was requested; a
						// chosen subfile list narrows it, and no list removes all supporting
						// content.
						if(!stripSupportingContent){
							
							ExportElement exportElement = exportAsset.getExportElement();
							if (exportElement != null
									&& (exportElement instanceof AssetExportElement)){
								
								List<TeamsIdentifier> selectedSubfilesContentIds = ((AssetExportElement)exportElement).getSubfilesContentIdsToExport();
								if(selectedSubfilesContentIds != null){
									updateSupportingContent(asset, selectedSubfilesContentIds);
								} else
									asset.getAssetContentInfo().setSupportingContent(null);
								
							} else
								asset.getAssetContentInfo().setSupportingContent(null);
							
						} else
							asset.getAssetContentInfo().setSupportingContent(null);
						
					}
					//else keep the supporting file.
				}
			} else if (asset.getAssetContentInfo() != null && stripSupportingContent) {
				// set and search elements: remove all supporting content
				asset.getAssetContentInfo().setSupportingContent(null);
			}
			
			//remove preview content if not required
			if(asset.getRenditionContent() != null 
					&& (exportAsset.getExportElement() instanceof AssetExportElement)
					&& (!((AssetExportElement)exportAsset.getExportElement()).isIncludePreview() 
							&& !((AssetExportElement)exportAsset.getExportElement()).isIncludeThumbnail())){

				asset.setRenditionContent(null);

			}
			
			// replace asset data in the export asset
			exportAsset.setAsset(asset);
			
			/* Video clip assets that are transformed but also need their original
			 * are added once more as plain asset elements so the original is exported too.
			 * */
			if("CLIP".equalsIgnoreCase(asset.getContentSubType())){
				
				ExportElement exportElement = exportAsset.getExportElement();
				if (exportElement != null
						&& (exportElement instanceof AssetExportElement)
						//if a transformer is configured and the original is wanted when transformed
						&& (exportElement.getExportTransformer() != null &&
								((AssetExportElement)exportElement).isIncludeOriginalContentIfTransformed())){
						
					// The copy uses a default element without a transformer, so the original is
					// exported next to the transformed output; it shares the same Asset object.
					ExportAsset clipExportAsset = new ExportAsset(asset.getAssetId(), new AssetExportElement());
					clipExportAsset.setAsset(asset);
					if(!vidoeClipExportAssetMap.containsKey(asset.getAssetId())) //to avoid duplicates
						vidoeClipExportAssetMap.put(asset.getAssetId(), clipExportAsset);
				} 
			}
			if (log.isDebugEnabled()) {
	            log.debug("Fetched Asset content for Asset Id ["
	                            + asset.getAssetId()
	                            + "]. Set Asset in ExportAsset for this Asset Id.");
	        }
        }
        
        //if there are any video clip assets for re-transformation add them to fetched assets list.
        if(vidoeClipExportAssetMap.size() > 0){
        	// Copies are appended after the loop because adding through the list while the
        	// ListIterator is open would break iteration.
        	exportAssetList.addAll(vidoeClipExportAssetMap.values());
        }
        
        log.trace("<<<FetchAssets");
    }

    private AssetIdentifier[] getAssetIdArray(List<ExportAsset> exportAssetList) {
    	
    	log.trace(">>>GetAssetIdArray");
    	
    	AssetIdentifier[] assetIdArray = null;
    	
    	if (exportAssetList == null || exportAssetList.size() == 0) {

    		log.trace("<<<GetAssetIdArray. Input was null or empty");

    		return assetIdArray;
    	}
    	
    	assetIdArray = new AssetIdentifier[exportAssetList.size()];
    	
    	for (int i = 0; i < exportAssetList.size(); i++) {
    		
    		ExportAsset exportAsset = exportAssetList.get(i);
    		
    		assetIdArray[i] = exportAsset.getAssetId();
    	}

    	log.trace("<<<GetAssetIdArray");

    	return assetIdArray;
    	
    }
    
    // Generate the AssetDataLoadRequest needed to load required asset data.
    private AssetDataLoadRequest generateDataLoadRequest(ExportRequest request) {
    	
    	log.trace(">>>GenerateDataLoadRequest");

    	// Configure the asset load request
    	AssetDataLoadRequest loadRequest = request.getAssetDataLoadRequest();
    	// The caller's load request object is changed in place when one is supplied.
    	if (loadRequest == null) {
    		loadRequest = new AssetDataLoadRequest();
        }
        
    	if (request.getContentRequest() != null) {
    		
    		if (request.getContentRequest().isExportMasterContent()) {
    			loadRequest.setLoadAssetContentInfo(true);
    		}
    		
    		// Preview export also loads thumbnail, synopsis and PDF preview info.
    		if (request.getContentRequest().isExportPreviewContent()) {
    			loadRequest.setLoadThumbnailAndKeywordInfo(true);
    			loadRequest.setLoadPreviewAndSynopsisInfo(true);
    			loadRequest.setLoadPdfPreviewInfo(true);
    		}
    		
    		if (request.getContentRequest().isExportThumbnailContent()) {
    			loadRequest.setLoadThumbnailAndKeywordInfo(true);
    		}
    	}
    	
    	log.trace("<<<GenerateDataLoadRequest");
    	
    	return loadRequest;
    }
    
    // Throws if the asset is in the deleted state or if the requesting user
    // does not have Export Permission for it.
    private void checkForUnwantedAsset(AssetEntity assetEntity, SecuritySession session) 
    	throws BaseTeamsException {

    	log.trace(">>>checkForUnwantedAsset");
    	
		Asset asset = assetEntity.getAsset();
		AccessControlDescriptor acd = asset.getAccessControlDescriptor();

		// Deleted state is checked first, so a deleted asset reports that failure even when export
		// permission is also missing.
		if (asset.isDeleted()) {

			if (log.isInfoEnabled()) {
				log.info("Removed Asset Id [" + asset.getAssetId()
						+ "] from export because asset was deleted.");
			}

			throw new BaseTeamsException("message.error.export.asset-deleted",
					"Asset is in the deleted state and cannot be exported",
					asset.getAssetId());

		}

		// Permission is read from the descriptor loaded with the asset, so it reflects the session
		// that loaded it.
		if (!acd.hasPermission("text.securityPolicy.permission.ExportPermission")) {

			if (log.isDebugEnabled()) {
				log.debug("Removed Asset Id ["
						+ asset.getAssetId()
						+ "] from export because asset does not have export permission for user ["
						+ session.getUserId() + "].");
			}

			throw new BaseTeamsException(
					"message.error.export.no-asset-export-permission",
					"Export permission is not granted for asset "
							+ asset.getAssetId(), asset.getAssetId());

		}
		
		log.trace("<<<checkForUnwantedAsset");
    }

	private void updateSupportingContent(Asset asset,
			List<TeamsIdentifier> selectedSupportingContentIds) {
		AssetContentInfo assetContentInfo = asset.getAssetContentInfo();
		if(assetContentInfo != null){
			List<ContentInfo> contentInfoList = assetContentInfo.getSupportingContentList();
			if(contentInfoList != null && contentInfoList.size() > 0){
				// Stays null when no chosen id matches, so the asset ends up with no supporting
				// content list instead of an empty one.
				List<ContentInfo> supportingContentList = null;
				for(ContentInfo ci: contentInfoList){
					if(selectedSupportingContentIds.contains(ci.getId())){
						if(supportingContentList == null) supportingContentList = new ArrayList<ContentInfo>();
						supportingContentList.add(ci);
					}
				}
				assetContentInfo.setSupportingContentList(supportingContentList);
			}
		}
	}
}
