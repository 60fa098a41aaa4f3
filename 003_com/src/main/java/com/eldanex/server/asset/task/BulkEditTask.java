/*
 * Applies one bulk edit data set to many assets at once by filling in the metadata and
 * non-metadata hooks of the inherited edit flow. Metadata comes in two kinds of batches. Append
 * batches run per asset through AppendMetadataForAssetTask, and miscellaneous batches go through
 * the inherited replaceMetadata. Categories, security policies, links and link types are applied
 * to the whole current asset set. Failures go through checkErrorHandlingActions, which either
 * rethrows them or, when processing may continue and a bulk result was requested, records them and
 * drops the failed assets so later batches and steps skip them.
 */
package com.eldanex.server.asset.task;

import com.eldanex.asset.AssetIdMap;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.BulkEditDataSet;
import com.eldanex.asset.EditDataSet;
import com.eldanex.common.NameValue;
import com.eldanex.common.bulk.BulkProcessingConstants;
import com.eldanex.common.bulk.BulkProcessingResult;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.event.Event;
import com.eldanex.event.EventConstants;
import com.eldanex.event.EventPublisher;
import com.eldanex.links.Link;
import com.eldanex.links.LinkIdentifier;
import com.eldanex.metadata.MetadataCollection;
import com.eldanex.metadata.MetadataField;
import com.eldanex.metadata.MetadataTableSortRequest;
import com.eldanex.metadata.MetadataValue;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.links.task.AddOrUpdateLinkAssignmentsTask;
import com.eldanex.server.asset.links.task.RemoveLinkAssignmentsTask;
import com.eldanex.server.asset.links.task.RemoveLinksByLinkTypeTask;
import com.eldanex.server.asset.metadata.task.AppendMetadataForAssetTask;
import com.eldanex.server.asset.metadata.task.RetrieveMetadataTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.bulkedit.BulkLogEvents;

public class BulkEditTask<T> extends EditTask<T> {
	private static final Log log = LogFactory.getLog(BulkEditTask.class);

	/**
	 * Asset id to entity lookup, filled from getAssets() at the start of processMetadataSection;
	 * getAssetEntities reads only this map, so the batch helpers depend on that fill having run
	 * first.
	 */
	private Map<AssetIdentifier, AssetEntity> assetIdEntityMap = new HashMap<AssetIdentifier, AssetEntity>();
	/**
	 * Job id shared by the start and finish events; editStarted sets it from the current time in
	 * milliseconds.
	 */
	private long bulkJobId;

	//Bulk processing result flag and result object
	private boolean returnBulkProcessingResult;
	/**
	 * Collects failed id lists with their exceptions and, after the non-metadata step, the
	 * remaining asset ids as successful; it is only filled when returnBulkProcessingResult is
	 * true.
	 */
	private BulkProcessingResult<List<TeamsIdentifier>> bulkProcessingResult = new BulkProcessingResult<List<TeamsIdentifier>>();

	//Set of failed assets
	private final Set<TeamsIdentifier> failedAssets = new HashSet<TeamsIdentifier>();

	/**
	 * Result returned by getTaskResult when no bulk result was requested; processMetadataSection
	 * creates it and stores the append failure list in it when append batches ran.
	 */
	private TaskResult result;

	/**
	 * The data set's asset id list is handed to the base edit task as an array, which becomes the
	 * set of assets to work on.
	 */
	public BulkEditTask(BulkEditDataSet bulkEditDataSet) {
		super(bulkEditDataSet.getAssetIdentifierList().toArray(new AssetIdentifier[0]), bulkEditDataSet);
	}

	public boolean isReturnBulkProcessingResult() {
		return returnBulkProcessingResult;
	}

	public void setReturnBulkProcessingResult(boolean returnBulkProcessingResult) {
		this.returnBulkProcessingResult = returnBulkProcessingResult;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		// nothing to validate
	}

	/**
	 * This function processes the meta data section of the bulk edit data set.
	 * It segregates the metadata for append and the miscellaneous metadata
	 * edits and processes accordingly.
	 * @param request
	 * @param session
	 * @throws BaseTeamsException
	 */
	@Override
	protected void processMetadataSection(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		log.trace(">>processMetadataSection()");
		AssetIdentifier assetId = null;
		//Assets to be worked upon
		for (AssetEntity assetEntity : getAssets()) {
			// The map is built from the assets currently held, so assets already filtered out as
			// failed are absent from it.
			assetId = assetEntity.getAsset().getAssetId();

			assetIdEntityMap.put(assetId, assetEntity);
		}
		BulkEditDataSet bulkEditDataSet = (BulkEditDataSet) super.getEditDataSet();

		// A fresh result is made on each call, so it has no result object when the data set
		// carries no metadata.
		result = new TaskResult();

		List<Map<AssetIdentifier, List<TeamsIdentifier>>> resultObject = null;

		try {
			Map<BulkEditDataSet.METADATA_SECTION_ID, List<Object>> metadataSection = bulkEditDataSet.getMetadata();
			if (metadataSection != null && metadataSection.isEmpty() == false) {
				resultObject = processMetadataSection(metadataSection,request,session);
				if (resultObject != null) {
					result.setResultObject(resultObject);
				}
			}
		} catch (BaseTeamsException bte) {
			throw bte;
		}
		log.trace("<<processMetadataSection()");
	}

	/**
	 * Runs the append section first and then each miscellaneous batch in list order, so assets
	 * that fail while appending are already excluded from the miscellaneous batches. Only the
	 * append failure list is returned, and it is null when there is no append section.
	 */
	private List<Map<AssetIdentifier, List<TeamsIdentifier>>> processMetadataSection(Map<BulkEditDataSet.METADATA_SECTION_ID, List<Object>> metadataSection, TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		log.trace(">>processMetadataSection()");

		List<Map<AssetIdentifier, List<TeamsIdentifier>>> appendResultList = null;

		List<Object> appendMetadataSection = metadataSection.get(BulkEditDataSet.METADATA_SECTION_ID.METADATA_APPEND_SECTION);
		if (appendMetadataSection != null) {
			appendResultList = processAppendMetadata(appendMetadataSection, request, session);
		}

		List<Object> miscMetadataSection = metadataSection.get(BulkEditDataSet.METADATA_SECTION_ID.METADATA_MISC_EDIT_SECTION);
		if (miscMetadataSection != null) {
			for (int i = 0; i < miscMetadataSection.size(); i++) {
				// Each miscellaneous entry is an array of target asset ids followed by the fields
				// to write; null or empty entries are skipped.
				Object[] miscObj = (Object[]) miscMetadataSection.get(i);
				if (miscObj != null && miscObj.length > 0) {
					processMiscMetadataSection(miscObj, request, session);
				}
			}
		}
		log.trace("<<processMetadataSection()");
		return appendResultList;
	}


	/**
	 * This function is used to append metadata fields to multiple assets.
	 *
	 * @param appendMetadataSection
	 * @param request
	 * @param session
	 * @throws BaseTeamsException
	 */
	private List<Map<AssetIdentifier, List<TeamsIdentifier>>> processAppendMetadata(List<Object> appendMetadataSection, TaskRequest request, SecuritySession session) throws BaseTeamsException {
		// Each entry is a two-element array: the target asset ids and a map from field id to the
		// value to append. For each entry, the current values of those fields are loaded for all
		// of its assets in one call, then each asset gets its own append task. The returned list
		// holds one map per processed entry, from asset id to the fields that failed for it.
		log.trace(">>processAppendMetadata()");

		List<AssetIdentifier> assetIdList = null;
		Map<TeamsIdentifier, MetadataValue> idValueMap = null;
		Object[] data = null;
		List<Map<AssetIdentifier, List<TeamsIdentifier>>> appendResultList
		= new ArrayList<Map<AssetIdentifier, List<TeamsIdentifier>>>();

		Map<AssetIdentifier, List<TeamsIdentifier>> failedAssetIds = null;

		for (Object dataObject : appendMetadataSection) {
			try {
				data = (Object[])dataObject;
				assetIdList = (List<AssetIdentifier>)data[0];
				idValueMap = (Map<TeamsIdentifier, MetadataValue>)data[1];

				// Drops assets that failed earlier; this changes the list held inside the data set
				// entry itself.
				assetIdList.removeAll(failedAssets);

				// An entry whose assets have all failed adds no map to the returned list.
				if(assetIdList.isEmpty()){
					continue;
				}

				AssetEntity[] assetEntities = getAssetEntities(assetIdList);
				// A new map is made for each entry, so failed fields are never merged across
				// entries.
				failedAssetIds = new HashMap<AssetIdentifier, List<TeamsIdentifier>>();
				Set<TeamsIdentifier> fieldsIds = idValueMap.keySet();
				AssetIdMap assetIdMap
				= retrieveMetadataForAssets(assetEntities, fieldsIds.toArray(new TeamsIdentifier[0]), null, request, session);
				MetadataCollection metadataCollection = null;
				AssetIdentifier assetIdentifier = null;

				for (AssetEntity assetEntity : assetEntities) {
					assetIdentifier = assetEntity.getAsset().getAssetId();
					metadataCollection = (MetadataCollection)assetIdMap.getAssociatedObjectForAssetId(assetIdentifier);

					//The task returns a list of failed fields
					AppendMetadataForAssetTask task
					= new AppendMetadataForAssetTask(assetEntity, metadataCollection, idValueMap);

					TaskResult result = task.execute(request, session);
					// The append task reports field-level failures in its result object instead of
					// throwing, so the loop goes on to the next asset.
					List<TeamsIdentifier> failedFields = (List<TeamsIdentifier>)result.getResultObject();

					if(!failedFields.isEmpty()){
						//Merge with the fields already recorded as failed for this asset
						if(failedAssetIds.get(assetIdentifier)== null){
							failedAssetIds.put(assetIdentifier, failedFields);
						} else{
							// An asset id listed twice in one entry merges its failures: fields
							// [A] and then [B] leave [B, A] under that id.
							failedFields.addAll(failedAssetIds.get(assetIdentifier));
							failedAssetIds.put(assetIdentifier, failedFields);
						}
					}
				}//End of assets processing loop

			// Field failures count as asset failures only when a bulk result was requested; every
			// asset with at least one failed field is then passed on as failed.
			if(returnBulkProcessingResult){
				if(failedAssetIds.size() > 0){
					checkErrorHandlingActions(new BaseTeamsException("", "Error appending metadata to assets"), converToTeamsIdList(failedAssetIds.keySet()));
				}
			}

			// An entry in which every asset succeeded still adds an empty map.
			appendResultList.add(failedAssetIds);
			} catch(BaseTeamsException e){
				// A thrown error fails every asset still in this entry; if processing may
				// continue, the loop moves on to the next entry.
				checkErrorHandlingActions(e, assetIdList);
			}
		}//End of bulk processing

		log.trace("<<processAppendMetadata()");
		return appendResultList;
	}

	private void processMiscMetadataSection(Object[] miscMetadataSection, TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		log.trace(">>processMiscMetadataSection()");
		AssetIdentifier[] assetIds = null;
		MetadataField[] metadataFieldsToSave = null;
		try {
			// Filtering runs only once some asset has failed; otherwise the array from the entry
			// is used as it is.
			assetIds = (AssetIdentifier[])miscMetadataSection[0];

			List<AssetIdentifier> filteredAssetIds = new ArrayList<AssetIdentifier>();
			//Remove failed assets from processing list
			if(failedAssets.size() > 0){
				for (AssetIdentifier assetId : assetIds) {
					if(!failedAssets.contains(assetId)){
						filteredAssetIds.add(assetId);
					}
				}

				assetIds = filteredAssetIds.toArray(new AssetIdentifier[0]);
			}
			// When every target asset has already failed, the batch returns without calling
			// replaceMetadata.
			if(assetIds.length==0){
				return;
			}

			metadataFieldsToSave = (MetadataField[])miscMetadataSection[1];
			AssetEntity[] assetEntities = getAssetEntities(Arrays.asList(assetIds));
			// replaceMetadata is inherited; a BaseTeamsException from it fails every asset in this
			// batch.
			replaceMetadata(metadataFieldsToSave, assetEntities, request, session);
		} catch (BaseTeamsException e) {
			checkErrorHandlingActions(e, Arrays.asList(assetIds));
		}

		log.trace("<<processMiscMetadataSection()");

	}
	private void sendStartEvent(long eventId, TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		// Publishes one INFO event for the job start, carrying the number of assets held at that
		// moment, with the job id as the object id.
		log.trace(">>sendStartEvent()");
		Event startEvent = new Event(
				EventConstants.EventContextType.INFO,
				2883584,
				BulkLogEvents.START_BULK_EDIT,
				new NameValue[] {
						new NameValue("Total Assets", super.getAssets().length)});
		startEvent.setObjectType("JOB");
		startEvent.setObjectId(Long.toString(eventId));
		startEvent.setObjectName("Bulk Edit " + eventId);
		EventPublisher.sendTeamsEvent(startEvent, false, session);
		log.trace("<<sendStartEvent()");
	}

	private void sendFinishEvents(long eventId, boolean success, TaskRequest request,
			SecuritySession session) throws BaseTeamsException {

		// Suppression is checked here as well as in editFinished, so a direct call also sends
		// nothing when events are suppressed.
		if(request.isEventSendingSuppressed()){
			return;
		}

		log.trace(">>sendFinishEvent()");

		// Counted after failed assets were removed, so only the assets still held appear in these
		// events.
		int totalAssets = super.getAssets().length;

		//One event per asset, plus a final summary event
		Event[] events = new Event[totalAssets + 1];
		// One outcome applies to all assets: either every asset gets the success event or every
		// asset gets the failure event.
		TeamsIdentifier assetEventId = success? BulkLogEvents.SUCCESS_BULK_EDIT : BulkLogEvents.FAIL_BULK_EDIT; 
		String eId = Long.toString(eventId);
		NameValue[] values;

		//Update Each Individual Asset Event
		AssetEntity assets[] = super.getAssets();
		// Fills indices 0 to n-1; for example, 3 assets give 4 events, and index 3 is left for the
		// summary.
		for(int i=0; i<assets.length; i++){
			values = new NameValue[1];
			values[0] = new NameValue("Asset Id", assets[i].getAsset().getAssetId().asString());

			events[i] = new Event(EventConstants.EventContextType.INFO,
					2883584,
					assetEventId, values); 

			events[i].setObjectType("JOB");
			events[i].setObjectName(assets[i].getAsset().getName());
			events[i].setObjectId(eId);
		}

		//Final Event
		values = new NameValue[3];
		values[0] = new NameValue("Total Assets", totalAssets);
		// The counts are all-or-nothing: with 4 assets, success reports 4 passed and 0 failed, and
		// failure reports 0 passed and 4 failed.
		values[1] = new NameValue("No passed", success ? totalAssets : 0);
		values[2] = new NameValue("No failed", success ? 0 : totalAssets);

		events[events.length - 1] = new Event(EventConstants.EventContextType.INFO,
				2883584,
				BulkLogEvents.END_BULK_EDIT, values);
		events[events.length - 1].setObjectName("Bulk Edit " + eventId);
		events[events.length - 1].setObjectId(eId);
		events[events.length - 1].setObjectType("JOB");

		EventPublisher.sendTeamsEvents(events, false, session);
		log.trace("<<sendFinishEvent()");
	}

	private AssetEntity[] getAssetEntities(List<AssetIdentifier> assetIdList) {
		// Looks up each id in assetIdEntityMap in list order; an id missing from the map gives a
		// null element in the returned array.
		List<AssetEntity> assetEntityList = new ArrayList<AssetEntity>();
		for (AssetIdentifier assetIdentifier : assetIdList) {
			assetEntityList.add(assetIdEntityMap.get(assetIdentifier));
		}
		return assetEntityList.toArray(new AssetEntity[0]);
	}

	private AssetIdMap retrieveMetadataForAssets(AssetEntity[] assetEntities, TeamsIdentifier[] metadataFieldIds,
			MetadataTableSortRequest tableSortRequest, TaskRequest request, SecuritySession session) throws BaseTeamsException {
		// Loads the given fields for all given assets in one RetrieveMetadataTask call and returns
		// its map from asset id to MetadataCollection; an unsuccessful result becomes a
		// BaseTeamsException.
		log.trace(">>retrieveMetadataForAssets()");
		RetrieveMetadataTask task = new RetrieveMetadataTask(assetEntities, metadataFieldIds, tableSortRequest);
		TaskResult result = task.execute(request, session);
		if(result.isResultSuccessful() == false) {
			throw new BaseTeamsException("messsage.error.asset.cant-load-metadata", "Unable to retreive metadata");
		}
		AssetIdMap metaMap = (AssetIdMap)result.getResultObject();
		log.trace("<<retrieveMetadataForAssets()");
		return metaMap;
	}

	@Override
	protected void editStarted(TaskRequest request, SecuritySession session) throws BaseTeamsException {
			// Set before the suppression check, so editFinished has a job id even when no start
			// event was sent.
			bulkJobId = System.currentTimeMillis();
		if (!request.isEventSendingSuppressed()) {
			sendStartEvent(bulkJobId, request, session);
		}
	}

	@Override
	protected void editFinished(TaskRequest request, SecuritySession session, boolean succeeded) throws BaseTeamsException {
		if (!request.isEventSendingSuppressed()) {
			sendFinishEvents(bulkJobId, succeeded, request, session);
		}
	}

	@Override
	protected TaskResult getTaskResult(){
		//Return the bulk processing result when it was requested
		if(returnBulkProcessingResult){
			// When a bulk result was requested, a new result carries bulkProcessingResult as both
			// its details and its object, and the append failure list is no longer returned.
			result = new TaskResult();
			result.setResultDetails(bulkProcessingResult);
			result.setResultObject(bulkProcessingResult);
		}
		return result;
	}

	@Override
	public final void processNonMetadataSection(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		// Applies categories and security policies through the inherited editingSupport, then
		// links and then link types, each only when its section is present. A BaseTeamsException
		// stops the remaining sections and is reported against all assets still held.
		try {
			BulkEditDataSet bulkEditDataSet = (BulkEditDataSet) getEditDataSet();


			// -----------------------------------------------------------
			// Category: Get Category section and process to see what
			// action to perform
			EditDataSet.CategorySection categorySection = bulkEditDataSet.getCategories();
			if (categorySection != null) {
				editingSupport.processCategorySection(categorySection,
						request, session);
			}
			// -----------------------------------------------------------
			// Policy: Get Policy section and process to see what
			// action to perform
			EditDataSet.SecurityPolicySection securityPolicySection = bulkEditDataSet.getSecurityPolicies();
			if (securityPolicySection != null) {
				editingSupport.processSecurityPolicySection(securityPolicySection, request, session);
			}
			// -----------------------------------------------------------
			// Links: Get Links section and process to see what action to
			// perform
			BulkEditDataSet.LinkSection linkSection = bulkEditDataSet.getLinks();
			if (linkSection != null) {
				processLinkSection(linkSection, request, session);
			}
			// -----------------------------------------------------------
			// LinkTypes: Get LinkType section and process to see what
			// action to perform
			BulkEditDataSet.LinkTypeSection linkTypeSection = bulkEditDataSet.getLinkTypes();
			if (linkTypeSection != null) {
				processLinkTypeSection(linkTypeSection, request, session);
			}
		} catch (BaseTeamsException e1) {
			//This step applies to all assets, so all of them are reported as failed
			checkErrorHandlingActions(e1, converToTeamsIdList(getAssetIdList()));
		} finally{
			// The finally block also runs when the failure is rethrown; it stores the ids still
			// held, after failed ones were filtered out, as one successful list.
			if(returnBulkProcessingResult){
				List<List<TeamsIdentifier>> listTeamsId = new ArrayList<List<TeamsIdentifier>>();
				listTeamsId.add(converToTeamsIdList(getAssetIdList()));
				// converToTeamsIdList returns null when no assets remain, so no successful list is
				// set in that case.
				if(listTeamsId.get(0)!=null){
					bulkProcessingResult.setSuccessfulObjects(listTeamsId);
				}
			}
		}
	}

	@Override
	protected boolean hasMetadataChanges() {
		BulkEditDataSet bulkEditDataSet = (BulkEditDataSet) getEditDataSet();
		Map<BulkEditDataSet.METADATA_SECTION_ID, List<Object>> map = bulkEditDataSet.getMetadata();
		// True only for a non-null, non-empty metadata map, the same test processMetadataSection
		// applies before it processes anything.
		boolean metadataChanges = (map != null && map.isEmpty() == false);
		return metadataChanges;
	}


	/**
	 * Processes any changes to the links for the asset(s)
	 *
	 * @param linkSection
	 * @param request
	 * @param session
	 * @throws BaseTeamsException
	 */
	protected void processLinkSection(BulkEditDataSet.LinkSection linkSection,
			TaskRequest request, SecuritySession session)
	throws BaseTeamsException {
		log.trace(">>processLinkSection()");
		// Only the APPEND and REMOVE modes act; any other mode makes no change. Both tasks cover
		// all assets currently held, and an unsuccessful result becomes a BaseTeamsException,
		// which processNonMetadataSection handles.
		EditDataSet.EDIT_MODE editMode = linkSection.getEditMode();
		AssetEntity[] assetEntities = getAssets();

		if (editMode == EditDataSet.EDIT_MODE.APPEND) {

			// add list of links
			Link[] links = linkSection.getLinksToBeAppended();
			AddOrUpdateLinkAssignmentsTask task= new AddOrUpdateLinkAssignmentsTask(assetEntities, links);
			TaskResult result = task.execute(request, session);
			if (result.isResultSuccessful() == false) {
				throw new BaseTeamsException("message.error.asset.links.add-links-failed", "Unable to save links");
			}
		}
		else if (editMode == EditDataSet.EDIT_MODE.REMOVE) {

			// remove list of links
			LinkIdentifier[] linkIdentifiers = linkSection.getLinksToBeRemoved();
			RemoveLinkAssignmentsTask task= new RemoveLinkAssignmentsTask(assetEntities, linkIdentifiers);
			TaskResult result = task.execute(request, session);
			if (result.isResultSuccessful() == false) {
				throw new BaseTeamsException("message.error.asset.links.delete-links-failed", "Unable to remove links");
			}

		}
		log.trace("<<processLinkSection()");
	}


	/**
	 * Processes any changes to the List of LinkTypes for the
	 * asset(s)
	 *
	 * @param linkTypeSection
	 * @param request
	 * @param session
	 * @throws BaseTeamsException
	 */
	protected void processLinkTypeSection(BulkEditDataSet.LinkTypeSection linkTypeSection,
			TaskRequest request, SecuritySession session)
	throws BaseTeamsException {
		log.trace(">>processLinkTypeSection()");
		// Only REMOVE does anything here: it deletes links of the listed types from all assets
		// currently held.
		EditDataSet.EDIT_MODE editMode = linkTypeSection.getEditMode();
		AssetEntity[] assetEntities = getAssets();

		if (editMode == EditDataSet.EDIT_MODE.REMOVE) {
			TeamsIdentifier[] linkTypesToBeRemoved = linkTypeSection.getLinkTypesToBeRemoved();
	        RemoveLinksByLinkTypeTask task = new RemoveLinksByLinkTypeTask(assetEntities, linkTypesToBeRemoved);
	        TaskResult result = task.execute(request, session);
			if (result.isResultSuccessful() == false) {
				throw new BaseTeamsException("message.error.asset.links.delete-links-failed", "Unable to remove links");
			}
		}
		else if (editMode == EditDataSet.EDIT_MODE.REPLACE) {
		}
		log.trace("<<processLinkTypeSection()");
	}

	/**
	 * Checks the error handling action, and rethrows the exception if the
	 * action is not continue
	 * @param e
	 * @throws E
	 */
	@Override
	protected  <E extends Exception> void checkErrorHandlingActions(E e, Collection<? extends TeamsIdentifier> failedIds) throws E {
		// Any action other than CONTINUE_AND_PROCESS_REMAINING rethrows the exception. With
		// CONTINUE and no bulk result requested, there is no result to record the failure in, so
		// it is rethrown too.
		if (BulkProcessingConstants.ErrorHandlingActions.CONTINUE_AND_PROCESS_REMAINING.equals(this.errorHandlingAction)) {
			if (this.returnBulkProcessingResult){

				List<TeamsIdentifier> teamsIdList =new ArrayList<TeamsIdentifier>();
				teamsIdList = converToTeamsIdList(failedIds);

				// The failure containers are created on the first recorded failure.
				if(bulkProcessingResult.getFailedObjects() == null){
					bulkProcessingResult.setFailedObjects(new ArrayList<>());
				}

				if(bulkProcessingResult.getFailedObjectToExceptionMap() == null){
					bulkProcessingResult.setFailedObjectToExceptionMap(new HashMap<>());
				}

				// When failedIds is empty, converToTeamsIdList gives null, and the call returns
				// without recording anything or rethrowing.
				if((teamsIdList!=null) && (teamsIdList.size() > 0)){

					bulkProcessingResult.getFailedObjects().add(teamsIdList);
					// The exception is keyed by the same list object that was added to the failed
					// objects, which ties each failure group to its cause.
					bulkProcessingResult.getFailedObjectToExceptionMap().put(teamsIdList, e);

					// Adding the ids to failedAssets makes later metadata batches skip these
					// assets, and filterFailedAssets removes them from what getAssets() returns to
					// the remaining steps.
					failedAssets.addAll(teamsIdList);
					filterFailedAssets();
				}
			} else {
				throw e;
			}
		} else {
			throw e;
		}
	}

	private void filterFailedAssets(){
		// Removes failed ids from the inherited id list, then rebuilds both the asset array and
		// the id list from the entities whose id is not in failedAssets. The second setAssetIdList
		// replaces the first, so the final id list follows the order of the entities.
		List<AssetIdentifier> assetIdsList = getAssetIdList();
		assetIdsList.removeAll(failedAssets);
		setAssetIdList(assetIdsList);

		List<AssetEntity> assetEntities = getAssetList();
		Iterator<AssetEntity> assetEntityIterator = assetEntities.listIterator();

		List<AssetEntity> filteredAssetEntities = new ArrayList<AssetEntity>();
		List<AssetIdentifier> filteredAssetIds = new ArrayList<AssetIdentifier>();

		while(assetEntityIterator.hasNext()){
			AssetEntity assetEntity = assetEntityIterator.next();
			if(!failedAssets.contains(assetEntity.getAsset().getAssetId())){
				filteredAssetEntities.add(assetEntity);
				filteredAssetIds.add(assetEntity.getAsset().getAssetId());
			}
		}

		setAssets(filteredAssetEntities.toArray(new AssetEntity[0]));
		setAssetIdList(filteredAssetIds);
	}

	private List<TeamsIdentifier> converToTeamsIdList(Collection<? extends TeamsIdentifier> teamsIds){
		// Copies each id into a new TeamsIdentifier built from its string form; an empty
		// collection returns null rather than an empty list, and callers test for that.
		List<TeamsIdentifier> teamsIdsList = new ArrayList<TeamsIdentifier>();
		boolean atleastOneElement = false;
		for (TeamsIdentifier teamsId : teamsIds) {
			atleastOneElement = true;
			teamsIdsList.add(new TeamsIdentifier(teamsId.asString()));
		}
		return atleastOneElement ? teamsIdsList : null;
	}
}
