/*
 * Builds the list of assets for one export job from an export list's elements: single assets
 * (optionally moved to their latest version), the members of sets, and the hits of saved searches,
 * each appended as an ExportAsset to the job data's shared asset list. If the export request
 * carries a link request, links are then traversed from the collected ids, recorded on the job
 * data, and linked assets that pass the deleted and permission check are added. fetchAssets then
 * loads every entry in one bulk call, moves failures into the export result unless the action is
 * all-or-nothing, and trims supporting content. The export list, export request and job data must
 * be supplied before execution, and validation rejects a missing one.
 */
package com.eldanex.server.export.task;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetContentInfo;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.BulkAssetResult;
import com.eldanex.asset.services.AssetDataLoadRequest;
import com.eldanex.common.bulk.BulkProcessingConstants;
import com.eldanex.common.bulk.BulkProcessingResult;
import com.eldanex.common.exception.BaseTeamsException;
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
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Inputs live in instance fields rather than in the TaskRequest, and the job data's asset list and
 * export result are changed in place, so an instance is prepared for one job before it is
 * executed.
 */
public class CollectExportListAssetsTask extends TeamsTask
{

    private static final Log log = LogFactory
                                         .getLog(CollectExportListAssetsTask.class);

    /**
     * Only read: its element list drives collection and its id, name and description are logged.
     */
    private ExportList _exportList;

    /**
     * Supplies the content request, link request, error handling action and asset data load
     * request used throughout execution.
     */
    private ExportRequest _exportRequest;

    /**
     * Shared output: its asset list is appended to and pruned, its export result gains failures,
     * links are added to it, and it becomes the result object.
     */
    private ExportJobData _exportTaskData;
    
    /**
     * When false, search elements add nothing and are only logged at debug level.
     */
    private boolean _includeSearches = true;
    
    
    /**
     * With this constructor the three setters must be called first, or
     * validateRequestAndParameters fails on the null fields.
     */
    public CollectExportListAssetsTask()
    {
        // do nothing
    }


    public CollectExportListAssetsTask(ExportList exportList,
            ExportRequest exportReqest, ExportJobData exportTaskData)
    {
        _exportList = exportList;
        _exportRequest = exportReqest;
        _exportTaskData = exportTaskData;
    }


    @Override
    protected void validateRequestAndParameters(TaskRequest request,
            SecuritySession session) throws BaseTeamsException
    {
        // Each assertion raises on a null value, so execution never starts with a missing input.
        super.assertParameterNotNull("exportList", _exportList);
        super.assertParameterNotNull("exportRequest", _exportRequest);
        super.assertParameterNotNull("exportTaskData", _exportTaskData);
        // supporting content can only be exported together with master content
        ExportContentRequest contentReq = _exportRequest.getContentRequest();
        if (contentReq != null)
        {
            // For example, supporting true with master false is rejected, while master true with
            // supporting false passes and later makes fetchAssets strip all supporting content; a
            // null content request skips the check.
            if (contentReq.isExportSupportingContent() && (!contentReq.isExportMasterContent()))
            {
                throw new BaseTeamsException ("message.error.common.invalid-request", "The export content request is invalid: cannot export supporting files without exporting master file");
            }
        }
    }


    /**
     * Set whether to include saved searches when collecting assets. Default is true;
     * @param includeSearches
     */
    public void setIncludeSearches(boolean includeSearches)
    {
        _includeSearches = includeSearches;
    }

    
    public void setExportTaskData(ExportJobData exportControl)
    {
        _exportTaskData = exportControl;
    }


    public void setExportList(ExportList exportList)
    {
        _exportList = exportList;
    }


    /**
     * The export request is the same object that fetchAssets receives as its preferences.
     */
    public void setPreferences(ExportRequest preferences)
    {
        _exportRequest = preferences;
    }


    @Override
    protected TaskResult executeTask(TaskRequest request, SecuritySession session)
            throws BaseTeamsException
    {
        log.trace(">>>ExecuteTask. AssetCollectionTask");

        if (log.isInfoEnabled())
        {
            log.info("Export asset collection start for Job Id [" + _exportTaskData.getJobId() + "].");
            log.info("ExportList has Id [" + _exportList.getId() + "], name [" + _exportList.getName() + "], and description [" + _exportList.getDescription() + "].");
        }

        boolean debug = log.isDebugEnabled();

        // Entries added here become the job's output; anything already in the list is kept and is
        // also fetched below.
        List<ExportAsset> exportAssetList = _exportTaskData.getExportAssetList();

        List<ExportElement> elementArray = _exportList.getElementList();
        // An empty or null element list returns a bare TaskResult with no BulkProcessingResult, so
        // no result code is set.
        if ((elementArray == null) || (elementArray.isEmpty()))
        {
            // can't do anything if no elements
            log.warn("No elements within the export list " + _exportList.getName());
            return new TaskResult();
        }
        
        // Failures from the latest-version lookup, the link checks and the fetch are all gathered
        // in this one result.
        ExportResult exportResult = _exportTaskData.getExportResult();
        
        // go through elements collecting, then expanding, assets
        Iterator<ExportElement> it = elementArray.iterator();
        while (it.hasNext())
        {
            ExportElement element = it.next();
            if (element instanceof AssetExportElement)
            {
                AssetExportElement assetElement = (AssetExportElement) element;
                log.debug("Export list element - Asset Id [" + assetElement.getAssetId() + "].");
                // add asset to list of assets to be exported
                AssetIdentifier assetId = assetElement.getAssetId();
                // The latest id replaces the stored one, but the entry keeps the original element,
                // so its subfile selection still applies in fetchAssets.
                if (assetElement.isUseLatestVersion())
                {
                    try
                    {
                        assetId = queryLatestAsset(assetId, request, session);
                    } catch (BaseTeamsException bte)
                    {
                        log.warn("Unable to retrieve lastest version of asset " + assetId);
                        // This check reads the bulk error handling action from the TaskRequest,
                        // whereas the link and fetch checks read it from the export request.
                        if (BulkProcessingConstants.ErrorHandlingActions.ALL_OR_NOTHING.equals(request.getBulkErrorHandlingAction()))
                        {
                            throw bte;
                        } else
                        {
                            // The failure is recorded under the original id, and continue keeps
                            // the asset out of the list.
                            exportResult.addFailedAsset(assetId, bte);
                        }
                        continue;
                    }
                }
                ExportAsset exportAsset = new ExportAsset(assetId, assetElement);
                exportAssetList.add(exportAsset);
            }
            else if (element instanceof SetExportElement)
            {
                SetExportElement setElement = (SetExportElement) element;
                TeamsNumberIdentifier setId = setElement.getSetId();
                if (debug)
                {
                    log.debug("Export list element - Set Id [" + setId + "].");
                }
                // Returns null for a set with no elements, hence the check below.
                List<AssetIdentifier> setAssetIds = querySetForAssets(setId, request, session);
                // an empty set yields null
                if (setAssetIds != null)
                {
                    Iterator<AssetIdentifier> setAssetIdIter = setAssetIds.iterator();
                    while (setAssetIdIter.hasNext())
                    {
                        AssetIdentifier setAssetId = setAssetIdIter.next();
                        if (debug)
                        {
                            log.debug("Export list element - Set Id [" + setId + "] - Asset Id [" + setAssetId + "].");
                        }
                        // Set members carry the set element, so only the strip-all case in
                        // fetchAssets trims their supporting content.
                        ExportAsset exportAsset = new ExportAsset(setAssetId, setElement);
                        exportAssetList.add(exportAsset);
                    }
                }
            }
            else if (element instanceof SearchExportElement)
            {
                if (_includeSearches)
                {
                    SearchExportElement searchElement = (SearchExportElement) element;
                    TeamsNumberIdentifier searchId = searchElement.getSearchId();
                    if (debug)
                    {
                        log.debug("Export list element - Search Id [" + searchId + "].");
                    }
                    // Never returns null; a search with no hits gives an empty list, so the loop
                    // simply does not run.
                    List<AssetIdentifier> searchAssetIds = runSearchForAssets(searchId, request, session);
                    for (int i = 0; i < searchAssetIds.size(); i++)
                    {
                        AssetIdentifier searchAssetId = (AssetIdentifier) searchAssetIds.get(i);
                        if (debug)
                        {
                            log.debug("Export list element - Search Id [" + searchId + "] - Asset Id [" + searchAssetId + "].");
                        }
                        ExportAsset exportAsset = new ExportAsset(searchAssetId, searchElement);
                        exportAssetList.add(exportAsset);
                    }
                }
                else
                {
                    log.debug("Skipping searches");
                }
            }
            else
            {
                // Unknown element types are skipped with a warning and do not fail the job.
                log.warn("Unexpected export element type: " + element.getClass().getName());
            }
        }

        // if this export includes links, now get the linked assets as well
        if ((_exportRequest.getLinkRequest() != null) && (!exportAssetList.isEmpty()))
        {
            Collection<AssetIdentifier> linkedAssetIds = retrieveLinkedAssets(exportAssetList, _exportRequest.getLinkRequest().getNumberOfLinkIterations(), _exportRequest.getLinkRequest().getLinkTypesToTraverse(), _exportTaskData, request, session);
            // A default load request is enough here, because the entities are only used for the
            // deleted and permission check.
            AssetDataLoadRequest loadRequest = new AssetDataLoadRequest();
            // The array order fixes the order of the returned entities, which is how each entity
            // is matched to its id.
            AssetIdentifier[] linkAssetIds = linkedAssetIds.toArray(new AssetIdentifier[0]);
            RetrieveAssetsAndDataTask getAssetDataTask = new RetrieveAssetsAndDataTask(linkAssetIds, loadRequest);
            TaskResult taskResult = getAssetDataTask.execute(request, session);
            AssetEntity[] assetEntityArray = (AssetEntity[]) ((AssetEntity[]) taskResult.getResultObject());

            // elements in assetEntityArray correspond directly with entries in linkAssetIds
            boolean canExport = true;
            if ((linkedAssetIds != null) && (!linkedAssetIds.isEmpty()))
            {
                for (int i = 0; i < assetEntityArray.length; i++)
                {
                    // Reset for each entity so that one rejected asset does not suppress the ones
                    // after it.
                    canExport = true;
                    // An entity that could not be loaded is skipped without being recorded as
                    // failed.
                    if (assetEntityArray[i] == null)
                    {
                        continue;
                    }
                    try
                    {
                        // check if the user can export
                        checkForUnwantedAsset(assetEntityArray[i], session);
                    }
                    catch (BaseTeamsException bte)
                    {
                        // check the error handling action
                        if (BulkProcessingConstants.ErrorHandlingActions.ALL_OR_NOTHING.equals(_exportRequest.getErrorHandlingAction()))
                        {
                            throw bte;
                        }
                        canExport = false;
                    }
                    if (canExport)
                    {
                        // note that the export element is null for this asset
                        ExportAsset exportAsset = new ExportAsset(assetEntityArray[i].getAsset().getAssetId(), null);
                        exportAssetList.add(exportAsset);
                    }
                }
            }
        }

        
        // get full metadata (and possibly content info) for these assets
        fetchAssets(exportAssetList, exportResult, _exportRequest, request, session);


        BulkProcessingResult res = new BulkProcessingResult();
        // Code 0 means no failures, 2 means failures left nothing to export, 1 means failures with
        // some assets remaining; for example, three assets with one deleted under a
        // non-all-or-nothing action leaves two and gives code 1.
        if ((exportResult.getListOfFailedAssetId() == null) || (exportResult.getListOfFailedAssetId().isEmpty()))
        {
            res.setResultCode(0);
        }
        else if (exportAssetList.isEmpty())
        {
            res.setResultCode(2);
        }
        else
        {
            res.setResultCode(1);
        }
        // The job data itself is returned, carrying the asset list, the export result and the
        // links.
        res.setResultObject(_exportTaskData);

        TaskResult taskResult = new TaskResult(res);


        if (log.isInfoEnabled())
        {
            log.info("Export asset collection end for Job Id [" + _exportTaskData.getJobId() + "].");
        }
        log.trace("<<<ExecuteTask. AssetCollectionTask");
        return taskResult;
    }


    /**
     * The history is requested in descending version order, so index 0 is the newest version; an
     * empty history falls back to the given id, and task exceptions propagate to the caller's
     * error handling.
     */
    private AssetIdentifier queryLatestAsset(AssetIdentifier assetId, TaskRequest request, SecuritySession session)
            throws BaseTeamsException
    {
        log.trace(">>>QueryLatestAsset");
        AssetIdentifier latestAssetId = null;
        // do not create a result set, and do not sort ascending by version
        boolean createResultSet = false;
        boolean sortAscendingByVersion = false;
        RetrieveAssetHistoryTask historyTask = new RetrieveAssetHistoryTask(assetId, createResultSet, sortAscendingByVersion);
        TaskResult taskResult = historyTask.execute(request, session);
        BulkAssetResult assetVersionResult = (BulkAssetResult) taskResult.getResultObject();
        List assetIds = assetVersionResult.getListOfSuccessfulAssetId();
        if ((assetIds == null) || (assetIds.size() == 0))
        {
            latestAssetId = assetId;
            log.warn("Unable to get asset history for asset id [" + assetId + "].");
        }
        else
        {
            // if the asset history returned anything, then take the first value
            latestAssetId = (AssetIdentifier) assetIds.get(0);
        }
        if (log.isDebugEnabled())
        {
            log.debug("Found latest version asset id [" + latestAssetId + "] for specified asset id [" + assetId + "].");
        }
        log.trace("<<<QueryLatestAsset");
        return latestAssetId;
    }


    private List<AssetIdentifier> querySetForAssets(TeamsNumberIdentifier setId, TaskRequest request, SecuritySession session)
            throws BaseTeamsException
    {
        log.trace(">>>QuerySetForAssets");

        if (log.isDebugEnabled())
        {
            log.debug("Input Set Id is [" + setId + "].");
        }
        RetrieveSetsTask setTask = new RetrieveSetsTask(setId);
        TaskResult result = setTask.execute(request, session);
        // Only the first set in the returned list is read.
        Set set = (Set) ((List) result.getResultObject()).get(0);
        Collection<SetElement> elements = set.getElements();
        List<AssetIdentifier> assetIds = null;
        if ((elements != null) && (elements.size() > 0))
        {
            assetIds = new ArrayList<AssetIdentifier>();
            // get each asset id in the set
            Iterator iterator = elements.iterator();
            while (iterator.hasNext())
            {
                SetElement setElement = (SetElement) iterator.next();
                // Each element id is converted through its string form into an asset identifier.
                AssetIdentifier assetId = new AssetIdentifier(setElement.getElementId().asString());
                assetIds.add(assetId);
                if (log.isDebugEnabled())
                {
                    log.debug("Set Id [" + setId + "] has asset Id [" + assetId + "].");
                }
            }
            log.trace("<<<QuerySetForAssets");
            return assetIds;
        }
        // set was empty. return null
        if (log.isWarnEnabled())
        {
            log.warn("Set Id [" + setId + "] has no elements. Returning null.");
        }
        log.trace("<<<QuerySetForAssets. No assets in Set.");
        // Null rather than an empty list signals an empty set to the caller.
        return null;
    }


    private List<AssetIdentifier> runSearchForAssets(TeamsNumberIdentifier searchId, TaskRequest request, SecuritySession session)
            throws BaseTeamsException
    {
        log.trace(">>>RunSearchForAssets");
        if (log.isDebugEnabled())
        {
            log.debug("Input Search Id is [" + searchId + "].");
        }

        Integer maxHits = new Integer(-1);
        ExecuteSavedSearchTask searchTask = new ExecuteSavedSearchTask(searchId, maxHits);
        TaskResult searchTaskResult = searchTask.executeTask(request, session);
        SearchResultSummary searchSummary = (SearchResultSummary) searchTaskResult.getResultObject();
        List<AssetIdentifier> assetIds = new ArrayList<AssetIdentifier>();

        // Only a positive hit count leads to a result-set read; otherwise the empty list is
        // returned.
        long hitCount = searchSummary.getHitCount();
        if (hitCount > 0)
        {
            if (log.isDebugEnabled())
            {
                log.debug("Search hit count is [" + hitCount + "].");
            }
            TeamsNumberIdentifier resultSetId = searchSummary.getId();
            if (log.isDebugEnabled())
            {
                log.debug("Search result set id is [" + resultSetId + "].");
            }
            // Positions run from 1 through the hit count, so 25 hits request positions 1 to 25;
            // the long count is narrowed to int.
            int resultSetStartPosition = 1;
            int resultSetEndPosition = (int) hitCount;
            RetrieveAssetIdsFromResultSetTask getAssetIdsFromResultSetTask = 
                new RetrieveAssetIdsFromResultSetTask(resultSetId.getTeamsNumberId()
                        .intValue(), resultSetStartPosition, resultSetEndPosition);
            TaskResult getTaskResult = getAssetIdsFromResultSetTask.execute(request, session);
            AssetIdentifier[] idArray = (AssetIdentifier[]) ((AssetIdentifier[]) getTaskResult.getResultObject());
            for (int i = 0; i < idArray.length; i++)
            {
                AssetIdentifier id = idArray[i];
                assetIds.add(id);
                if (log.isDebugEnabled())
                {
                    log.debug("Search Id [" + searchId + "] has asset Id [" + id + "].");
                }
            }
        } else
        {
            // no hits returned
            log.warn("Search Id [" + searchId + "] returned no results.");
            log.trace("<<<RunSearchForAssets. No assets in Search.");
        }
        log.trace("<<<RunSearchForAssets");
        return assetIds;
    }


    private Collection<AssetIdentifier> retrieveLinkedAssets(Collection<ExportAsset> exportAssetList, Integer linkLevelsToFollow, TeamsIdentifier[] linkTypeIds, ExportJobData exportControl, TaskRequest request, SecuritySession session)
            throws BaseTeamsException
    {
        log.trace(">>retrieveLinkedAssets()");
        
        // Using a set removes duplicate ids, so an asset reached through several elements is
        // traversed once; null ids are left out.
        java.util.Set<AssetIdentifier> inputAssetIdSet = new HashSet<AssetIdentifier>(exportAssetList.size(), 1);
        java.util.Set<AssetIdentifier> outputAssetIdSet = new HashSet<AssetIdentifier>();
        Iterator<ExportAsset> it = exportAssetList.iterator();
        while (it.hasNext())
        {
            ExportAsset exportAsset = it.next();
            if (exportAsset.getAssetId() != null)
            {
                inputAssetIdSet.add(exportAsset.getAssetId());
            }
        }

        boolean debug = log.isDebugEnabled();
        // One traversal task is reused, and its asset id is replaced on each pass of the loop.
        RetrieveLinksByTraversingLinkTypesTask traverseTask = new RetrieveLinksByTraversingLinkTypesTask((AssetIdentifier)null, linkTypeIds, linkLevelsToFollow);
        Iterator<AssetIdentifier> idIter = inputAssetIdSet.iterator();
        while (idIter.hasNext())
        {
            AssetIdentifier assetId = idIter.next();
            if (debug)
            {
                log.debug("Traversing links for asset " + assetId);
            }
            traverseTask.setAssetId(assetId);
            Link[] links = (Link[])traverseTask.execute(request, session).getResultObject();
            if ((links != null) && (links.length > 0))
            {
                for (int i = 0; i < links.length; i++)
                {
                    AssetIdentifier destAssetId = new AssetIdentifier(links[i].getLinkDestinationId().asString());
                    if (debug)
                    {
                        log.debug("Found link to asset " + destAssetId);
                    }
                    // For example, if A links to B and C and B is already an input, only C is
                    // added, so each linked asset appears once and no input asset is added again.
                    if ((!inputAssetIdSet.contains(destAssetId)) && (!outputAssetIdSet.contains(destAssetId)))
                    {
                        outputAssetIdSet.add(destAssetId);
                        if (debug)
                        {
                            log.debug("Added asset " + destAssetId + " to output set");
                        }
                    }
                    else
                    {
                        if (debug)
                        {
                            log.debug("Asset " + destAssetId + " ignored as it is part of the input or output set");
                        }
                    }
                }
                // Every link found is recorded on the job data, including links whose destination
                // was already present.
                exportControl.addLinks(Arrays.asList(links));
            }
            else
            {
                if (debug)
                {
                    log.debug("No links found");
                }
            }
        }

        log.trace("<<retrieveLinkedAssets()");

        // The returned set never contains an input id, only newly reached assets.
        return outputAssetIdSet;
    }

    private void fetchAssets(List<ExportAsset> exportAssetList, 
            ExportResult result,
            ExportRequest preferences, TaskRequest request,
            SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>>FetchAssets");

        // Null means an empty or null list, so nothing is fetched and the export result is left
        // unchanged.
        AssetIdentifier[] assetIdArray = getAssetIdArray(exportAssetList);
        // If input array is null or empty, there is nothing
        // to fetch. Return to main.
        if (assetIdArray == null)
        {
            log.trace("<<<FetchAssets. Input ExportAsset list was null or empty.");
            return;
        }

        AssetDataLoadRequest loadRequest = generateDataLoadRequest(preferences);

        RetrieveAssetsAndDataTask getAssetDataTask = new RetrieveAssetsAndDataTask(assetIdArray, loadRequest);
        TaskResult taskResult = getAssetDataTask.execute(request, session);
        // The entities come back in the same order as assetIdArray, and so in the same order as
        // the list.
        AssetEntity[] assetEntityArray = (AssetEntity[]) ((AssetEntity[]) taskResult.getResultObject());

        // elements in assetEntityArray correspond directly with entries in exportAssetList
        ListIterator<ExportAsset> exportAssetIter = exportAssetList.listIterator();
        int i = 0;
        // A null content request means no stripping; otherwise stripping applies when supporting
        // content was not requested.
        boolean stripSupportingContent = (preferences.getContentRequest() != null) && (!preferences.getContentRequest().isExportSupportingContent());
        if (log.isDebugEnabled())
        {
            log.debug("Stripping supporting content? " + stripSupportingContent);
        }
        
        while (exportAssetIter.hasNext())
        {
            // The array index advances together with the iterator even after removals, because the
            // array was built before any entry was removed.
            AssetEntity assetEntity = (AssetEntity) assetEntityArray[i++];
            ExportAsset exportAsset = (ExportAsset) exportAssetIter.next();
            // entry could be null if unable to load asset data
            if (assetEntity == null)
            {
                log.warn("Could not load data for asset id [" + exportAsset.getAssetId() + "]. Loader did not return entity.");
                BaseTeamsException bte = new BaseTeamsException ("message.error.export.asset-not-accessible", "Unable to load asset " + exportAsset.getAssetId(), exportAsset.getAssetId());
                if (BulkProcessingConstants.ErrorHandlingActions.ALL_OR_NOTHING.equals(_exportRequest.getErrorHandlingAction()))
                {
                    throw bte;
                }
                
                result.addFailedAsset(exportAsset.getAssetId(), bte);
                // Removing through the ListIterator keeps iteration valid and drops the asset from
                // the job's output.
                exportAssetIter.remove();
                continue;
            }
            // make sure the asset is the correct one
            if (!exportAsset.getAssetId().equalsId(assetEntity.getEntityId()))
            {
                throw new BaseTeamsException("message.error.exportlist.database.error", "Input asset id does not match returned asset id.");
            }
            // check if the user can export
            try
            {
                checkForUnwantedAsset(assetEntity, session);
            }
            catch(BaseTeamsException bte)
            {
                // check the error handling action
                if (BulkProcessingConstants.ErrorHandlingActions.ALL_OR_NOTHING.equals(_exportRequest.getErrorHandlingAction()))
                {
                    throw bte;
                }
                result.addFailedAsset(exportAsset.getAssetId(), bte);
                exportAssetIter.remove();
                continue;
            }
            
            // now get the Asset
            Asset asset = assetEntity.getAsset();


            // Trimming happens only when content info exists and either everything is stripped or
            // the element is an AssetExportElement that does not include all subfiles; set, search
            // and linked entries only reach it through stripping.
            if ((asset.getAssetContentInfo() != null) && (stripSupportingContent || ((exportAsset.getExportElement() instanceof AssetExportElement) && !((AssetExportElement)exportAsset.getExportElement()).isIncludeAllSubfiles())))
            {
                if (!stripSupportingContent)
                {
                    // reduce the supporting content to those wanted
                    ExportElement exportElement = exportAsset.getExportElement();
                    if (exportElement != null && (exportElement instanceof AssetExportElement))
                    {
                        // A null selection removes all supporting content, while a non-null
                        // selection keeps only the listed items.
                        List<TeamsIdentifier> selectedSubfilesContentIds = ((AssetExportElement)exportElement).getSubfilesContentIdsToExport();
                        if (selectedSubfilesContentIds != null)
                        {
                            updateSupportingContent(asset, selectedSubfilesContentIds);
                        }
                        else
                        {
                            asset.getAssetContentInfo().setSupportingContent(null);
                        }
                    }
                    else
                    {
                        asset.getAssetContentInfo().setSupportingContent(null);
                    }
                }
                else
                {
                    // remove all supporting content
                    asset.getAssetContentInfo().setSupportingContent(null);
                }
            }
            
            
            // update exportAsset object with Asset
            exportAsset.setAsset(asset);
            
            if (log.isDebugEnabled())
            {
                log.debug("Fetched Asset content for Asset Id [" + asset.getAssetId() + "]. Set Asset in ExportAsset for this Asset Id.");
            }
        }

        log.trace("<<<FetchAssets");
    }

    
    private AssetIdentifier[] getAssetIdArray(List<ExportAsset> exportAssetList)
    {
        log.trace(">>>GetAssetIdArray");
        // Null instead of an empty array lets fetchAssets return early.
        if ((exportAssetList == null) || (exportAssetList.size() == 0))
        {
            log.trace("<<<GetAssetIdArray. Input was null or empty");
            return null;
        }
        AssetIdentifier[] assetIdArray = new AssetIdentifier[exportAssetList.size()];

        for (int i = 0; i < exportAssetList.size(); i++)
        {
            ExportAsset exportAsset = (ExportAsset) exportAssetList.get(i);
            assetIdArray[i] = exportAsset.getAssetId();
        }

        log.trace("<<<GetAssetIdArray");
        return assetIdArray;
    }

    
    private AssetDataLoadRequest generateDataLoadRequest(ExportRequest request)
    {
        log.trace(">>>GenerateDataLoadRequest");
        // The request's own load request is used when present; content info is added only when
        // master content is exported.
        AssetDataLoadRequest loadRequest = request.getAssetDataLoadRequest();
        if (loadRequest == null)
        {
            loadRequest = new AssetDataLoadRequest();
        }
        // add in the content info stuff based on the configured steps from the
        // request
        if ((request.getContentRequest() != null) && (request.getContentRequest().isExportMasterContent()))
        {
            loadRequest.setLoadAssetContentInfo(true);
        }

        log.trace("<<<GenerateDataLoadRequest");
        return loadRequest;
    }

    /**
     * Returns normally for an exportable asset and throws otherwise; the deleted state is tested
     * first, so a deleted asset without permission is reported as deleted.
     */
    private void checkForUnwantedAsset(AssetEntity assetEntity, SecuritySession session)
            throws BaseTeamsException
    {
        log.trace(">>>checkForUnwantedAsset");
        Asset asset = assetEntity.getAsset();
        AccessControlDescriptor acd = asset.getAccessControlDescriptor();
        if (asset.isDeleted())
        {
            if (log.isInfoEnabled())
            {
                log.info("Removed Asset Id [" + asset.getAssetId() + "] from export because asset was deleted.");
            }
            throw new BaseTeamsException ("message.error.export.asset-deleted", "Asset is in the deleted state and cannot be exported", asset.getAssetId());
        }
        else if (!acd.hasPermission("text.securityPolicy.permission.ExportPermission")) 
        {
            if (log.isDebugEnabled())
            {
                log.debug("Removed Asset Id [" + asset.getAssetId() + "] from export because asset does not have export permission for user [" + session.getUserId() + "].");
            }
            throw new BaseTeamsException ("message.error.export.no-asset-export-permission", "Export permission is not granted for asset " +  asset.getAssetId(), asset.getAssetId());
        }
            
        log.trace("<<<checkForUnwantedAsset");
    }

    /**
     * Keeps, in their original order, only the supporting items whose ids are selected; for
     * example, items [s1, s2, s3] with selection [s3, s1] become [s1, s3].
     */
    private void updateSupportingContent(Asset asset, List<TeamsIdentifier> selectedSupportingContentIds)
    {
        AssetContentInfo assetContentInfo = asset.getAssetContentInfo();
        if (assetContentInfo != null)
        {
            List<ContentInfo> contentInfoList = assetContentInfo.getSupportingContentList();
            if ((contentInfoList != null) && (contentInfoList.size() > 0))
            {
                List<ContentInfo> supportingContentList = null;
                for (ContentInfo contentInfo:contentInfoList)
                {
                    if (selectedSupportingContentIds.contains(contentInfo.getId()))
                    {
                        if (supportingContentList == null)
                        {
                            supportingContentList = new ArrayList<ContentInfo>();
                        }
                        supportingContentList.add(contentInfo);
                    }
                }
                // When no item matches, the list is set to null rather than to an empty list.
                assetContentInfo.setSupportingContentList(supportingContentList);
            }
            // else no supporting content in the content info
        }
    }
}
