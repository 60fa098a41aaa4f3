/*
 * Applies one bulk edit request to a set of assets through the EditTask hooks: metadata appends,
 * metadata replacements from the misc and empty sections, categories, security policies, links and
 * link types. Several fields carry state between hooks. assetIdEntityMap is built in
 * processMetadataSection and read by getAssetEntities. failedAssets and bulkProcessingResult are
 * filled by checkErrorHandlingActions. When the action is CONTINUE_AND_PROCESS_REMAINING and
 * returnBulkProcessingResult is set, each failure is recorded and its assets are removed from the
 * task's asset list, so later steps skip them. Start and finish events are published under a job
 * id stamped from the clock when the edit starts.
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
import com.eldanex.common.exception.ErrorCode;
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
	 * Maps each asset id to its entity so that a subset of ids can be turned back into entities.
	 * An id missing from the map yields a null entity.
	 */
	private Map<AssetIdentifier, AssetEntity> assetIdEntityMap = new HashMap<AssetIdentifier, AssetEntity>();
	/**
	 * Stamped in editStarted and reused by the finish events, both as the object id and in the
	 * name "Bulk Edit <id>".
	 */
	private long bulkJobId;
	
	/*
	 * Determines if the task should return a result of type BulkProcessingResult
	 */
	private boolean returnBulkProcessingResult;

	/*
	 * This flag is set to true, when the bulk edit task is called in the batch mode.
	 */
	private boolean suppressBatchLevelEvents;
	
	/*
	 * Holds the assets for which the bulk edit operation has succeeded, the assets for which the bulk
	 * edit has failed and the exception that caused the failure.
	 */
	private BulkProcessingResult<List<TeamsIdentifier>> bulkProcessingResult = new BulkProcessingResult<List<TeamsIdentifier>>();
	
	/*Holds the set of failed assets during bulk edit. This is used if the error
	handling action is set to 'CONTINUE_AND_PROCESS_REMAINING'. It is kept apart from the list of failed assets
	in bulkProcessingResult.*/
	
	private final Set<TeamsIdentifier> failedAssets = new HashSet<TeamsIdentifier>();
	
	/*
	 * The TaskResult object that is returned by bulk edit
	 */
	private TaskResult result;

	/**
	 * Constructor
	 * 
	 * @param bulkEditDataSet
	 */
	public BulkEditTask(BulkEditDataSet bulkEditDataSet) {
		// The ids come from the data set's asset id list and are passed to the base task as an
		// array.
		super(bulkEditDataSet.getAssetIdentifierList()
				.toArray(new AssetIdentifier[0]), bulkEditDataSet);
	}

	/**
	 * Constructor
	 * 
	 * @param bulkEditDataSet
	 */
	BulkEditTask(BulkEditDataSet bulkEditDataSet, boolean suppressBatchLevelEvents) {
		super(bulkEditDataSet.getAssetIdentifierList()
				.toArray(new AssetIdentifier[0]), bulkEditDataSet);
		
		// When true, editStarted and editFinished publish no start or finish events, even if the
		// request itself allows events.
		this.suppressBatchLevelEvents = suppressBatchLevelEvents;
	}
	
	public boolean isReturnBulkProcessingResult() {
		return returnBulkProcessingResult;
	}

	/**
	 * Read during execution by checkErrorHandlingActions, processNonMetadataSection and
	 * getTaskResult, so it has to be set before the task runs.
	 */
	public void setReturnBulkProcessingResult(boolean returnBulkProcessingResult) {
		this.returnBulkProcessingResult = returnBulkProcessingResult;
	}
	/**
	 * Overridden with an empty body, so no request or parameter checks run at this level.
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {

	}

	@Override
	protected void processMetadataSection(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		log.trace(">>processMetadataSection()");
		AssetIdentifier assetId = null;
		// The map is filled from the current asset list before any section runs, because every
		// later id-to-entity lookup depends on it.
		for (AssetEntity assetEntity : getAssets()) {
			assetId = assetEntity.getAsset().getAssetId();
			assetIdEntityMap.put(assetId, assetEntity);
		}
		BulkEditDataSet bulkEditDataSet = (BulkEditDataSet) super.getEditDataSet();
		// A fresh result is created on each call. Its result object stays unset when there is no
		// metadata or no append section.
		result = new TaskResult<List<Map<AssetIdentifier, List<TeamsIdentifier>>>>();
		
		List<Map<AssetIdentifier, List<TeamsIdentifier>>> resultObject = null;
		try {
			Map<BulkEditDataSet.METADATA_SECTION_ID, List<Object>> metadataSection = bulkEditDataSet.getMetadata();
			if (metadataSection != null && !metadataSection.isEmpty()) {
				
				resultObject= processMetadataSection(metadataSection, request, session);
				// Null here means the data set had no append section.
				if (resultObject!=null){
				result.setResultObject(resultObject);
				}

			}
		} catch (BaseTeamsException bte) {
			throw bte;
		}
		log.trace("<<processMetadataSection()");
	}

	private List<Map<AssetIdentifier, List<TeamsIdentifier>>> processMetadataSection(
			Map<BulkEditDataSet.METADATA_SECTION_ID, List<Object>> metadataSection,
			TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		log.trace(">>processMetadataSection()");
		// Create a container for results of any append operation that fail
		List<Map<AssetIdentifier, List<TeamsIdentifier>>> appendResultList=null;
		// The append section is processed first, then the misc-edit entries, then the
		// empty-section entries. Both of the last two go through the same replace path.
		List<Object> appendMetadataSection = metadataSection
				.get(BulkEditDataSet.METADATA_SECTION_ID.METADATA_APPEND_SECTION);
		if (appendMetadataSection != null) {
			appendResultList = processAppendMetadata(appendMetadataSection, request, session);
		}
		List<Object> miscMetadataSection = metadataSection.get(BulkEditDataSet.METADATA_SECTION_ID.METADATA_MISC_EDIT_SECTION);
		if (miscMetadataSection != null) {
			for (int i = 0; i < miscMetadataSection.size(); i++) {
				// Each entry must be an Object[] holding an AssetIdentifier[] at index 0 and a
				// MetadataField[] at index 1. Null or zero-length entries are skipped.
				Object[] miscObj = (Object[]) miscMetadataSection.get(i);
				if (miscObj != null && miscObj.length > 0) {
					processMiscMetadataSection(miscObj, request, session);
				}
			}
		}
		List<Object> emptyMetadataSection = metadataSection.get(BulkEditDataSet.METADATA_SECTION_ID.METADATA_EMPTY_SECTION);
		if (emptyMetadataSection != null) {
			for (int i = 0; i < emptyMetadataSection.size(); i++) {
				Object[] emptyObj = (Object[]) emptyMetadataSection.get(i);
				if (emptyObj != null && emptyObj.length > 0) {
					processMiscMetadataSection(emptyObj, request, session);
				}
			}
		}
		log.trace("<<processMetadataSection()");
		// Holds one map of failed fields per processed append entry, or null when the append
		// section was absent.
		return appendResultList;
	}

	private List<Map<AssetIdentifier, List<TeamsIdentifier>>> processAppendMetadata(
			List<Object> appendMetadataSection, 
			TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		log.trace(">>processAppendMetadata()");
		List<AssetIdentifier> assetIdList = null;
		Map<TeamsIdentifier, MetadataValue> idValueMap = null;
		Object[] data = null;
		AssetEntity[] assetEntities = null;
		MetadataCollection metadataCollection = null;
		AssetIdentifier assetIdentifier = null;
		List<Map<AssetIdentifier, List<TeamsIdentifier>>> appendResultList = new ArrayList<Map<AssetIdentifier, List<TeamsIdentifier>>>();
		Map<AssetIdentifier, List<TeamsIdentifier>> failedAssetIds = null;
		List<TeamsIdentifier> failedFields=null;
		// Each entry is an Object[] holding the target asset id list at index 0 and a map from
		// field id to the value to append at index 1.
		for (Object dataObject : appendMetadataSection) {
		try {	
			data = (Object[]) dataObject;
			assetIdList = (List<AssetIdentifier>) data[0];
			idValueMap = (Map<TeamsIdentifier, MetadataValue>) data[1];
				//remove failed assets
				assetIdList.removeAll(failedAssets);
				
				if(assetIdList.isEmpty())
					continue;
				
			// it is recognized that the assetEntities here could be a subset of
			// the assets of the
			// superclass, hence a call to super#getAssets() would be incorrect.
			assetEntities = getAssetEntities(assetIdList);
			// Maps each asset in this entry to the ids of the fields whose append failed.
			failedAssetIds=new HashMap<AssetIdentifier, List<TeamsIdentifier>>();

			Set<TeamsIdentifier> fieldsIds = idValueMap.keySet();

			// Retrieve the current metadata of the assets
			AssetIdMap assetIdMap = retrieveMetadataForAssets(assetEntities,
					fieldsIds.toArray(new TeamsIdentifier[0]), null, request, session);

			for (AssetEntity assetEntity : assetEntities) {
				assetIdentifier = assetEntity.getAsset().getAssetId();
				metadataCollection = (MetadataCollection) assetIdMap.getAssociatedObjectForAssetId(assetIdentifier);
				AppendMetadataForAssetTask task = new AppendMetadataForAssetTask(
						assetEntity, metadataCollection, idValueMap);
				TaskResult result = task.execute(request, session);
				// The append task returns the ids of the fields it could not append, and an empty
				// list means every field succeeded.
				failedFields = (List<TeamsIdentifier>) result.getResultObject();
				if (!failedFields.isEmpty()){
					// Merging only happens when an id repeats in the entry. For example, asset A
					// listed twice that fails f1 and then f2 is stored as [f2, f1].
					if(failedAssetIds.get(assetIdentifier)==null){
						failedAssetIds.put(assetIdentifier, failedFields);}
					else{
						failedFields.addAll(failedAssetIds.get(assetIdentifier));
						failedAssetIds.put(assetIdentifier, failedFields);	
					}		
				}	
			}
			
			// Field failures are escalated to asset failures only when a BulkProcessingResult is
			// wanted. In that case every asset with a failed field is reported together under one
			// exception. Without the flag, failures are only returned in the map.
			if(returnBulkProcessingResult){
				if(failedAssetIds.size()>0){
					checkErrorHandlingActions(new BaseTeamsException("","Error appending metadata to assets" ),converToTeamsIdList(failedAssetIds.keySet()));
				}
			}
			// This is still reached after a swallowed failure, so the result list keeps one map
			// per entry even in continue mode.
			appendResultList.add(failedAssetIds);
		} catch(BaseTeamsException e){
			 // Any failure inside an entry reports all of that entry's ids. In continue mode the
			 // loop moves on to the next entry; otherwise the exception leaves this method.
			 checkErrorHandlingActions(e,assetIdList);
			 
		}
		}
		
		log.trace("<<processAppendMetadata()");
		return appendResultList;
	}

	private void processMiscMetadataSection(Object[] miscMetadataSection,
			TaskRequest request, SecuritySession session)
			throws BaseTeamsException {
		log.trace(">>processMiscMetadataSection()");
		MetadataField[] metadataFieldsToSave;
		AssetIdentifier[] assetIds=null;
		
		try{
		// Index 0 must be an AssetIdentifier[]. The filtered copy below leaves the caller's array
		// unchanged.
		assetIds = (AssetIdentifier[]) miscMetadataSection[0];
		
		//filter out failed assets
		List<AssetIdentifier> filteredAssetIds = new ArrayList<AssetIdentifier>();
		if(failedAssets.size() > 0){		
			for(AssetIdentifier assetId: assetIds){
				if (!failedAssets.contains(assetId))
					filteredAssetIds.add(assetId);
			}
			assetIds = filteredAssetIds.toArray(new AssetIdentifier[0]);
		}
		// Returns early when no ids remain, either because the entry was empty or because all its
		// assets failed earlier. The exit trace is skipped in that case.
		if(assetIds.length == 0) {
			return;
		}
		// Index 1 holds the fields whose values replace the current ones on these assets.
		metadataFieldsToSave = (MetadataField[]) miscMetadataSection[1];
		AssetEntity[] assetEntities = getAssetEntities(Arrays
				.asList(assetIds));
		replaceMetadata(metadataFieldsToSave, assetEntities, request, session);	
		} catch(BaseTeamsException e){
			
			// When filtering happened, only the ids left after filtering are reported as failed.
			checkErrorHandlingActions(e, Arrays.asList(assetIds));		
		}
		log.trace("<<processMiscMetadataSection()");
	}

	private void sendStartEvent(long eventId, TaskRequest request, SecuritySession session) throws BaseTeamsException {
		log.trace(">>sendStartEvent()");
		// The total is the size of the asset list when the edit starts.
		Event startEvent = new Event(EventConstants.EventContextType.INFO,
				2883584, BulkLogEvents.START_BULK_EDIT,
				new NameValue[] { new NameValue("Total Assets",
						super.getAssets().length) });
		// The event is tagged as a JOB with the job id, so the finish events can be grouped with
		// it.
		startEvent.setObjectType("JOB");
		startEvent.setObjectId(Long.toString(eventId));
		startEvent.setObjectName("Bulk Edit " + eventId);
		EventPublisher.sendTeamsEvent(startEvent, false, session);
		log.trace("<<sendStartEvent()");
	}

	private void sendFinishEvents(long eventId, boolean success, TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		
		//Do not send events, if the event sending is suppressed.
		if (request.isEventSendingSuppressed()) {
			return;
		}
		
		log.trace(">>sendFinishEvent()");
		// This counts the asset list as it stands now, which can be smaller than at the start if
		// failed assets were filtered out.
		int totalAssets = super.getAssets().length;
		// One event per asset plus a summary event in the last slot. For example, 3 assets give an
		// array of length 4.
		Event[] events = new Event[totalAssets + 1];
		// Get the asset specific event
		TeamsIdentifier assetEventId = (success) ? BulkLogEvents.SUCCESS_BULK_EDIT
				: BulkLogEvents.FAIL_BULK_EDIT;
		String eId = Long.toString(eventId);
		// Create the asset specific events.
		AssetEntity[] assets = super.getAssets();
		NameValue[] values;
		for (int i = 0; i < assets.length; i++) {
			values = new NameValue[] { new NameValue("Asset Id", assets[i].getAsset().getAssetId().asString()) };
			events[i] = new Event(EventConstants.EventContextType.INFO,
					2883584,
					assetEventId, values);
			events[i].setObjectType("JOB");
			events[i].setObjectName(assets[i].getAsset().getName());
			events[i].setObjectId(eId);
		}
		// Create bulk edit event
		values = new NameValue[] { new NameValue("Total Assets", totalAssets),
				new NameValue("No passed", ((success) ? totalAssets : 0)),
				new NameValue("No failed", ((success) ? 0 : totalAssets)) };
		events[events.length - 1] = new Event(EventConstants.EventContextType.INFO,
				2883584, BulkLogEvents.END_BULK_EDIT,
				values);
		events[events.length - 1].setObjectName("Bulk Edit " + eventId);
		events[events.length - 1].setObjectId(eId);
		events[events.length - 1].setObjectType("JOB");
		// All per-asset events and the summary are published in a single call.
		EventPublisher.sendTeamsEvents(events, false, session);
		log.trace("<<sendFinishEvent()");

	}

	/**
	 * Returns the entities in the same order as the ids.
	 */
	private AssetEntity[] getAssetEntities(
			List<AssetIdentifier> assetIdList) {
		List<AssetEntity> assetEntityList = new ArrayList<AssetEntity>();
		for (AssetIdentifier assetIdentifier : assetIdList) {
			assetEntityList.add(assetIdEntityMap.get(assetIdentifier));
		}
		return assetEntityList.toArray(new AssetEntity[0]);
	}

	private AssetIdMap retrieveMetadataForAssets(AssetEntity[] assetEntities,
			TeamsIdentifier[] metadataFieldIds,
			MetadataTableSortRequest tableSortRequest, TaskRequest request, SecuritySession session)
			throws BaseTeamsException {
		log.trace(">>retrieveMetadataForAssets()");
		RetrieveMetadataTask task = new RetrieveMetadataTask(assetEntities,
				metadataFieldIds, tableSortRequest);
		// Multilingual values are loaded as well, together with the requested fields.
		task.setLoadMultilingualMetadata(true);
		TaskResult result = task.execute(request, session);
		// An unsuccessful retrieval is turned into an exception so that the caller's catch treats
		// the whole entry as failed.
		if (!result.isResultSuccessful()) {
			throw new BaseTeamsException(
					"messsage.error.asset.cant-load-metadata",
					"Unable to retreive metadata");
		}
		AssetIdMap metaMap = (AssetIdMap) result.getResultObject();
		log.trace("<<retrieveMetadataForAssets()");
		return metaMap;
	}

	@Override
	protected void editStarted(TaskRequest request, SecuritySession session)
			throws BaseTeamsException {
		// The id is taken from the clock in milliseconds when the edit starts.
		bulkJobId = System.currentTimeMillis();
		
		// Events are sent only when neither the request nor the constructor flag suppresses them.
		if (!request.isEventSendingSuppressed() && !suppressBatchLevelEvents) {
			sendStartEvent(bulkJobId, request, session);
		}
	}

	@Override
	protected void editFinished(TaskRequest request, SecuritySession session, boolean succeeded)
			throws BaseTeamsException {
		if (!request.isEventSendingSuppressed() && !suppressBatchLevelEvents) {
			sendFinishEvents(bulkJobId, succeeded, request, session);
		}	
	}
	
	/**
	 * Return the TaskResult that we are going to return - this is either the
	 * result of the metadata append operations or, when
	 * returnBulkProcessingResult is set, a BulkProcessingResult.
	 */
	@Override
	protected TaskResult getTaskResult() {
		// With the flag set, any append result collected earlier is replaced. Both the details and
		// the object of the result hold the BulkProcessingResult.
		if (returnBulkProcessingResult) {
			result= new TaskResult<BulkProcessingResult<List<TeamsIdentifier>>>();
			result.setResultDetails(bulkProcessingResult);
			result.setResultObject(bulkProcessingResult);
			
		}

		// Without the flag, this returns the result built in processMetadataSection, or null if
		// that method never ran.
		return result;
	}
	
	
	@Override
	public final void processNonMetadataSection(TaskRequest request, SecuritySession session) throws BaseTeamsException {

	try {
		
		// The sections are processed in this order: categories, security policies, links, link
		// types.
		BulkEditDataSet bulkEditDataSet = (BulkEditDataSet) getEditDataSet();
		
		EditDataSet.CategorySection categorySection = bulkEditDataSet.getCategories();
		if (categorySection != null) {
			editingSupport.processCategorySection(categorySection, request,session);
		}

		EditDataSet.SecurityPolicySection securityPolicySection = bulkEditDataSet
				.getSecurityPolicies();
		
		if (securityPolicySection != null) {		
	Map<List<TeamsIdentifier>, Exception> failedObjectsToExceptionMap = null;
	// Returns a map from each list of failed ids to its exception. Each entry is passed to the
	// error-handling check.
	failedObjectsToExceptionMap = editingSupport.processSecurityPolicySection(
					securityPolicySection, request, session);
			
			if (failedObjectsToExceptionMap != null) {
				for (Map.Entry<List<TeamsIdentifier>, Exception> entry : failedObjectsToExceptionMap
						.entrySet()) {
					Exception cause = entry.getValue();
					try{
					checkErrorHandlingActions(cause,  entry.getKey());
					}catch(Exception e)
					{
						// A rethrown BaseTeamsException is passed on unchanged. Any other
						// exception is wrapped with the general error code and keeps the original
						// cause.
						if (e instanceof BaseTeamsException) {
							throw (BaseTeamsException) e;
						}	
						//Wrap the root cause as a general error
						throw new BaseTeamsException(ErrorCode.COMMON.GEN, "", cause );
					}
				}
			}
		}
			
		BulkEditDataSet.LinkSection linkSection = bulkEditDataSet.getLinks();
		
		if (linkSection != null) {
		processLinkSection(linkSection, request, session);
		}	
		BulkEditDataSet.LinkTypeSection linkTypeSection = bulkEditDataSet.getLinkTypes();
		
		if (linkTypeSection != null) {
			processLinkTypeSection(linkTypeSection, request, session);
			}
	} 
	catch (BaseTeamsException bte)
		{
		// Any BaseTeamsException from these sections reports every remaining asset. In continue
		// mode this marks them all failed and skips the sections not yet run.
		checkErrorHandlingActions(bte,converToTeamsIdList(getAssetIdList()));
		} 
	
	finally {
			// This runs even when an exception propagates.
			if (returnBulkProcessingResult) {
				List<List<TeamsIdentifier>> listTeamsId = new ArrayList<List<TeamsIdentifier>>();
				// The successful objects are the asset ids still in the list after filtering. The
				// conversion returns null when none remain, so the success list is only set when
				// at least one asset is left.
				listTeamsId.add(converToTeamsIdList(getAssetIdList()));
				if(listTeamsId.get(0)!=null){
					bulkProcessingResult.setSuccessfulObjects(listTeamsId);
				}
				
			}
		}
		
	}
	
	@Override
	protected boolean hasMetadataChanges() {

		BulkEditDataSet bulkEditDataSet = (BulkEditDataSet) getEditDataSet();

		Map<BulkEditDataSet.METADATA_SECTION_ID, List<Object>> map = bulkEditDataSet
				.getMetadata();

		// True only when at least one of the misc-edit, append or empty sections is present and
		// non-empty.
		boolean metadataChanges = map != null
				&& !map.isEmpty()
				&& ((map.get(BulkEditDataSet.METADATA_SECTION_ID.METADATA_MISC_EDIT_SECTION) != null && map
						.get(BulkEditDataSet.METADATA_SECTION_ID.METADATA_MISC_EDIT_SECTION)
						.size() > 0)
						|| (map.get(BulkEditDataSet.METADATA_SECTION_ID.METADATA_APPEND_SECTION) != null && map
								.get(BulkEditDataSet.METADATA_SECTION_ID.METADATA_APPEND_SECTION)
								.size() > 0) || (map
						.get(BulkEditDataSet.METADATA_SECTION_ID.METADATA_EMPTY_SECTION) != null && map
						.get(BulkEditDataSet.METADATA_SECTION_ID.METADATA_EMPTY_SECTION)
						.size() > 0));

		return metadataChanges;
	}
	
	protected void processLinkSection(BulkEditDataSet.LinkSection linkSection, TaskRequest request, SecuritySession session) throws BaseTeamsException {
		log.trace(">>processLinkSection()");
		EditDataSet.EDIT_MODE editMode = linkSection.getEditMode();
		AssetEntity[] assetEntities= getAssets();
		// APPEND adds the given links to every current asset, and REMOVE deletes the given link
		// assignments. Other modes do nothing here.
		if(editMode==EditDataSet.EDIT_MODE.APPEND){
			Link[] links = linkSection.getLinksToBeAppended();
			// add links to each asset
			AddOrUpdateLinkAssignmentsTask task = new AddOrUpdateLinkAssignmentsTask(assetEntities, links);
			TaskResult result = task.execute(request, session);
			if (!result.isResultSuccessful()) {
				// A failed result is turned into an exception, which is handled by the catch in
				// processNonMetadataSection.
				throw new BaseTeamsException("message.error.asset.links.add-links-failed", "Unable to save links");
			}
		}
		else if(editMode==EditDataSet.EDIT_MODE.REMOVE){
			// remove individual link from asset
			LinkIdentifier[] linkIdentifiers = linkSection.getLinksToBeRemoved();			
			// delete specific links from asset
			RemoveLinkAssignmentsTask task = new RemoveLinkAssignmentsTask(assetEntities, linkIdentifiers);
			TaskResult result = task.execute(request, session);
			if (!result.isResultSuccessful()) {
				throw new BaseTeamsException("message.error.asset.links.delete-links-failed", "Unable to remove links");
			}
		}
		log.trace("<<processLinkSection()");
	}
	
	
	/**
	 * Method for Bulk Link Replace and Bulk Link Delete.
	 * 
	 * @param linkTypeSection
	 *            The LinkTypeSection that has the list of Link Type Ids to be
	 *            replaced or removed
	 * @param request
	 *            The Task Request
	 * @param session
	 *            The Security Session
	 * @throws BaseTeamsException
	 */
	protected void processLinkTypeSection(BulkEditDataSet.LinkTypeSection linkTypeSection, TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		log.trace(">>processLinkTypeSection()");

		EditDataSet.EDIT_MODE editMode = linkTypeSection.getEditMode();
		AssetEntity[] assetEntities = getAssets();
		// Removes every link of the given types from all current assets.
		if (editMode == EditDataSet.EDIT_MODE.REMOVE) {
			TeamsIdentifier[] linkTypesToBeRemoved = linkTypeSection.getLinkTypesToBeRemoved();
			RemoveLinksByLinkTypeTask task = new RemoveLinksByLinkTypeTask(assetEntities, linkTypesToBeRemoved);
			TaskResult result = task.execute(request, session);
			if (!result.isResultSuccessful()) {
				throw new BaseTeamsException("message.error.asset.links.delete-links-failed", "Unable to remove links");
			}
		} else if (editMode == EditDataSet.EDIT_MODE.REPLACE) {
			// TO DO
		}

		log.trace("<<processLinkTypeSection()");
	}
	
	
	@Override
	protected <E extends Exception> void checkErrorHandlingActions(E e,
			Collection<? extends TeamsIdentifier> failedIds) throws E {

		// With CONTINUE_AND_PROCESS_REMAINING, the exception is swallowed and the ids are
		// recorded, but only when returnBulkProcessingResult is set; without that flag there is no
		// result to record the failure in, so it is rethrown. Any other action rethrows the
		// original exception unchanged.
		if (BulkProcessingConstants.ErrorHandlingActions.CONTINUE_AND_PROCESS_REMAINING.equals(errorHandlingAction)) {
			// errorHandlingAction comes from the base task.
			if(returnBulkProcessingResult){
				List<TeamsIdentifier> teamsIdList=new ArrayList<TeamsIdentifier>();
				// This holds new copies of the ids, or null when failedIds is empty. In that case
				// nothing is recorded and the exception is still swallowed.
				teamsIdList=converToTeamsIdList(failedIds);
				
				if(bulkProcessingResult.getFailedObjects() == null) {					
					bulkProcessingResult.setFailedObjects(new ArrayList<List<TeamsIdentifier>>());
				}
				
				if(bulkProcessingResult.getFailedObjectToExceptionMap()== null) {
					bulkProcessingResult.setFailedObjectToExceptionMap(new HashMap<List<TeamsIdentifier>, Exception>());
				}
				
				if(teamsIdList!=null && teamsIdList.size()>0){
					bulkProcessingResult.getFailedObjects().add(teamsIdList);
					// Keyed by the same list object that was added to the failed objects, so each
					// failed group maps to the exception that caused it.
					bulkProcessingResult.getFailedObjectToExceptionMap().put(teamsIdList, e);
					
					// Adding the ids here lets every later append and replace step filter these
					// assets out.
					failedAssets.addAll(teamsIdList);
				
					//filter the failed assets from the asset entity list
					filterFailedAssets();
				}
			} else {
				throw e;
			}
			
		}
		else {
			throw e;
		}
	}

	/**
	 * Remove the failed assets from Asset List
	 */
	private void filterFailedAssets() {
			
			//Remove failed assets from assets and assetIdList
			List<AssetIdentifier> assetIdsList= getAssetIdList();
			// The id list is first pruned by id, then rebuilt below from the surviving entities.
			assetIdsList.removeAll(failedAssets);
			setAssetIdList(assetIdsList);
			List<AssetEntity> assetEntities = getAssetList();
			Iterator<AssetEntity> assetEntityIterator = assetEntities.listIterator();
			List<AssetEntity> filteredAssetEntities = new ArrayList<AssetEntity>();
			
			List<AssetIdentifier> filteredAssetIds = new ArrayList<AssetIdentifier>();
			
			
			while(assetEntityIterator.hasNext()) {
				AssetEntity assetEntity = assetEntityIterator.next();				
				//remove failed assets from assets
					
				if(!failedAssets.contains(assetEntity.getAsset().getAssetId()))	{
					filteredAssetEntities.add(assetEntity);
					filteredAssetIds.add(assetEntity.getAsset().getAssetId());
				}					
			}
			
			// Both the entity array and the id list end up with only non-failed assets, in entity
			// order.
			setAssets(filteredAssetEntities.toArray(new AssetEntity[0]));
			setAssetIdList(filteredAssetIds);
	
	}
	
	/**
	 * Copies each id into a new TeamsIdentifier built from its string form. An empty input returns
	 * null instead of an empty list, and callers check for that null. For example, {A, B} gives a
	 * list of two, while an empty set gives null.
	 */
	private List<TeamsIdentifier> converToTeamsIdList(Collection<? extends TeamsIdentifier> teamsIds) {
		List<TeamsIdentifier> teamsIdsList = new ArrayList<TeamsIdentifier>();
		boolean atleastOneElement = false;
		Iterator<? extends TeamsIdentifier> idIterator = teamsIds.iterator();
		while (idIterator.hasNext()) {
			atleastOneElement = true;
			teamsIdsList.add(new TeamsIdentifier(idIterator.next().asString()));
		}
		return atleastOneElement ? teamsIdsList : null;
	}
}
