/*
 * Applies one numbered batch of a bulk edit job to assets. It takes the batch's asset ids from the
 * assetIds field or, if that is null, from a file in the job's working directory, then locks them
 * and builds a BulkEditDataSet from the job's security policies and metadata edits. It hands that
 * data set to a BulkEditTask and merges lock failures with the edit outcome into one
 * BulkProcessingResult stored on the job. After every batch, that result is folded into a
 * serialized running result in the working directory. When no file exists for the next batch
 * number, the process context is updated and the end event is sent. The shared job's batch number
 * is then advanced, so batches are expected to run in order starting at 1.
 */
package com.eldanex.server.asset.task;

import com.eldanex.asset.AssetIdMap;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.BulkAssetResult;
import com.eldanex.asset.BulkEditDataSet;
import com.eldanex.asset.BulkEditDataSet.METADATA_SECTION_ID;
import com.eldanex.asset.BulkEditJob;
import com.eldanex.asset.services.AssetServices;
import com.eldanex.bpm.EldanexBpmException;
import com.eldanex.bpm.BPMService;
import com.eldanex.bpm.BpmAuthenticationException;
import com.eldanex.bpm.BpmConnectionException;
import com.eldanex.bpm.ProcessStepStatus;
import com.eldanex.bpm.context.BulkEditJobProcessContext;
import com.eldanex.bpm.context.ProcessContextFactory;
import com.eldanex.common.NameValue;
import com.eldanex.common.bulk.BulkProcessingConstants;
import com.eldanex.common.bulk.BulkProcessingResult;
import com.eldanex.common.encryption.common.EncryptionException;
import com.eldanex.common.encryption.encryption.BPMLoginCredentials;
import com.eldanex.common.encryption.encryption.BPMLoginDataReader;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.io.ObjectSerializationUtils;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.event.Event;
import com.eldanex.event.EventConstants;
import com.eldanex.event.EventPublisher;
import com.eldanex.metadata.MetadataCollection;
import com.eldanex.metadata.MetadataField;
import com.eldanex.metadata.MetadataTableField;
import com.eldanex.metadata.MetadataValue;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.metadata.task.RetrieveMetadataTask;
import com.eldanex.server.asset.util.MergeBulkResultsForBulkEdit;
import com.eldanex.server.bpm.factory.BPMServiceFactoryImpl;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.metadata.entity.MetadataEntityStorageManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.bulkedit.BulkLogEvents;

/**
 * The BulkEditAssetsTask.java class is the TeamsTask implementation which applies one batch of a bulk edit job to assets:
 * it locks the assets, applies security policy and metadata edits, and unlocks them again.
 * 
 */
public class BulkEditAssetsTask extends
		TeamsTask<BulkProcessingResult<List<TeamsIdentifier>>> {

	/**
	 * Asset ids of this batch. When null at execution they are loaded from the batch file. Ids
	 * that fail to lock are removed from this same list during execution.
	 */
	private List<AssetIdentifier> assetIds;
	
	

	/**
	 * @return the assetIds
	 */
	public List<AssetIdentifier> getAssetIds() {
		return assetIds;
	}

	/**
	 * @param assetIds the assetIds to set
	 */
	public void setAssetIds(List<AssetIdentifier> assetIds) {
		this.assetIds = assetIds;
	}

	private static final Log log = LogFactory.getLog(BulkEditTask.class);
	
	/**
	 * Job shared by all batches; executeTask writes its result, failed ids, totals and batch
	 * number into it.
	 */
	private BulkEditJob bulkEditJob;
	

	/**
	 * 
	 * @param bulkEditJob
	 *            BulkEditJob
	 */
	public BulkEditAssetsTask(BulkEditJob bulkEditJob) {
		this.bulkEditJob = bulkEditJob;
	}

	/**
	 * Whether the batch throws or returns early, the finally block stores the result on the job,
	 * unlocks the locked assets if any, runs post processing, and advances the batch number.
	 */
	@Override
	protected TaskResult<BulkProcessingResult<List<TeamsIdentifier>>> executeTask(
			TaskRequest request, SecuritySession session)
			throws BaseTeamsException {

		// Stays false when locking leaves no assets, so the finally block does not try to unlock
		// anything.
		boolean assetsLocked = false;
		// Created up front so the catch and finally blocks have a result object even if the batch
		// fails before the merge.
		BulkProcessingResult<List<TeamsIdentifier>> result = new BulkProcessingResult<List<TeamsIdentifier>>();
		// Kept apart from assetIds so the finally block unlocks exactly the assets that were
		// locked.
		List<AssetIdentifier> lockedAssetIds = new ArrayList<AssetIdentifier>();
		
		try {
			if(assetIds == null) {
				// Batch N reads the file named "assetIdsList" followed by N, for example
				// "assetIdsList3" for batch 3.
				assetIds = this.getAssetIdsToProcess(bulkEditJob.getWorkingDirectory(), bulkEditJob.getBatchNumber());
			}

			LockAssetsTask lockTask = new LockAssetsTask(assetIds.toArray(new AssetIdentifier[0]));
			BulkEditDataSet bulkEditDataSet = new BulkEditDataSet();
			
			// Requested edits keyed first by section, then by field id, each field mapping to its
			// list of new values.
			Map<METADATA_SECTION_ID, Map<TeamsIdentifier, List<MetadataValue>>> metadataFieldModificaions = bulkEditJob.getBulkEditRequest().getMetadataValues();
			Map<METADATA_SECTION_ID, List<Object>> modifiedMetadataMap = new HashMap<METADATA_SECTION_ID, List<Object>>();
			
			List<Object> metadataMiscEdits = new ArrayList<Object>();
			List<Object> metadataAppendEdits = new ArrayList<Object>();
			
			
			// Receives the misc and append edit lists that BulkEditTask applies.
			Map<METADATA_SECTION_ID, List<Object>> bulkEditDatasetMap = new HashMap<METADATA_SECTION_ID, List<Object>>();
						
			
			// A failure on one asset does not stop the remaining assets of the batch.
			request.setBulkErrorHandlingAction(BulkProcessingConstants.ErrorHandlingActions.CONTINUE_AND_PROCESS_REMAINING);

			// Only batch 1 computes the job totals and sends the start event; the event needs the
			// total for its "Total Assets" value.
			if(bulkEditJob.getBatchNumber() == 1) {
				this.setTotalNumberOfAssetsBulkedit();
				this.sendStartEvent(request, session);
			}

			//Lock the assets of this batch; assets that could not be locked are dropped from the batch
			TaskResult lockResult = lockTask.execute(request, session); 
			
			
			// Lock results are kept so that assets that failed to lock can be merged into the
			// final result.
			BulkAssetResult lockAssetsResult = (BulkAssetResult) lockResult.getResultDetails();
			if (!lockResult.getResultDetails().isSuccessful()) {
				// Assets that failed to lock are dropped, so the edit and the unlock both work
				// only on the locked ones.
				assetIds.removeAll(lockResult.getResultDetails().getFailedObjects());
				
			}
			
			lockedAssetIds.addAll(assetIds);
		

			// When nothing is left to edit, the lock result merged with null becomes the batch
			// result; the finally block still runs post processing and advances the batch.
			if (assetIds.size() <= 0) {
				log.warn("No assets to process in this batch ");
				result = (BulkProcessingResult<List<TeamsIdentifier>>) MergeBulkResultsForBulkEdit.mergeBulkProcessingResults((BulkProcessingResult) lockAssetsResult, null);
				TaskResult<BulkProcessingResult<List<TeamsIdentifier>>> noAssetsResult = new TaskResult<BulkProcessingResult<List<TeamsIdentifier>>>();
				noAssetsResult.setResultObject(result);
				return noAssetsResult;
			}
			 // Set only once assets are really locked, which is what enables the unlock in the
			 // finally block.
			 assetsLocked = true;		


			 bulkEditDataSet.setAssetIdentifierList(assetIds);
			 bulkEditDataSet.setSecurityPolicies(bulkEditJob.getBulkEditRequest().getSecurityPolicies());
			 			
			 
			 bulkEditDataSet.setMetadata(modifiedMetadataMap);
			 
			 // Misc edits: each group's current field objects are loaded and overwritten with the
			 // requested values.
			 if((metadataFieldModificaions != null) && metadataFieldModificaions.get(METADATA_SECTION_ID.METADATA_MISC_EDIT_SECTION) != null) {
				TeamsIdentifier[] fieldIdsToEdit = metadataFieldModificaions.get(METADATA_SECTION_ID.METADATA_MISC_EDIT_SECTION).keySet().toArray(new TeamsIdentifier[0]);
				// Only the inner maps are used; each maps asset id strings to the field id strings
				// that apply to them, and each one yields one edit entry.
				Map<String, Map<String, Set<String>>> modelIdsToAssetFieldsMap  =  MetadataEntityStorageManager.getInstance()
						.assetToMetadataFieldMap(assetIds, fieldIdsToEdit, request.getStorageContext());
				
				
			
				for(Map<String, Set<String>> assetIdsToFieldIdMap: modelIdsToAssetFieldsMap.values()) {
					List<AssetIdentifier> assetIdsList = new ArrayList<AssetIdentifier>();
					for(String assetIdentifier : assetIdsToFieldIdMap.keySet()) {
						assetIdsList.add(new AssetIdentifier(assetIdentifier));
					}
					// The first asset's field set is used for the whole group.
					Set<String> modifiedFields = assetIdsToFieldIdMap.get(assetIdsList.get(0).asString());
					List<TeamsIdentifier> modifiedMetadataFields = new ArrayList<TeamsIdentifier>();
					for(String fieldIdStr :   modifiedFields) {
						modifiedMetadataFields.add(new TeamsIdentifier(fieldIdStr));
					}
					
					// Current metadata is read for the first asset only; its field objects become
					// the template that carries the new values for every asset of the group.
					RetrieveMetadataTask retrieveMetadataTask = new RetrieveMetadataTask(new AssetIdentifier[]{assetIdsList.get(0)} , modifiedMetadataFields.toArray(new TeamsIdentifier[0]) );
					AssetIdMap<MetadataCollection> idMap = (AssetIdMap<MetadataCollection>) retrieveMetadataTask.execute(request, session).getResultObject();
					MetadataField[] modifiedFieldsArray = idMap.getAssociatedObjectForAssetId(assetIdsList.get(0)).getAllMetadataFields();
					Map<TeamsIdentifier, List<MetadataValue>> metadataValues = metadataFieldModificaions.get(METADATA_SECTION_ID.METADATA_MISC_EDIT_SECTION);
					// Every table field is cleared first, so a table field with no entry in
					// metadataValues ends up with no values.
					for(MetadataField metadataField: modifiedFieldsArray) {
						if(metadataField instanceof MetadataTableField) {
							 ((MetadataTableField) metadataField).clearValues();
						}
					}
					// Table fields get the whole requested list and saved values mode 0; the
					// append section uses mode 1 instead.
					for(MetadataField metadataField: modifiedFieldsArray) {
						if(metadataField instanceof MetadataTableField) {
							if(metadataValues.get(metadataField.getId()) != null) {
								((MetadataTableField) metadataField).setValues(metadataValues.get(metadataField.getId()).toArray(new MetadataValue[0])) ;
							}
							((MetadataTableField) metadataField).setSavedValuesBehaviorMode(0) ;
						} else {
							// A non-table field takes only the first value of its requested list.
							metadataField.setValue(metadataValues.get(metadataField.getId()).get(0));
						}
					}
					// A misc entry is a two-element array: element 0 holds the group's
					// AssetIdentifier[] and element 1 its MetadataField[] carrying the new values.
					Object[] assetIdsAndMetadata = new Object[2];
					assetIdsAndMetadata[0]=assetIdsList.toArray(new AssetIdentifier[0]);
					assetIdsAndMetadata[1]=modifiedFieldsArray;
					metadataMiscEdits.add(assetIdsAndMetadata);
				}
				
			 }
			 
			 // Append edits: table fields are routed to the misc list with mode 1, and the other
			 // fields go to the append list as single values.
			 if((metadataFieldModificaions != null) && (metadataFieldModificaions.get(METADATA_SECTION_ID.METADATA_APPEND_SECTION) != null)) {
				 TeamsIdentifier[] fieldIdsToEdit = metadataFieldModificaions.get(METADATA_SECTION_ID.METADATA_APPEND_SECTION).keySet().toArray(new TeamsIdentifier[0]);
				 		 
				 		Map<String, Map<String, Set<String>>> modelIdsToAssetFieldsMap  =  MetadataEntityStorageManager.getInstance()
							.assetToMetadataFieldMap(assetIds, fieldIdsToEdit, request.getStorageContext());
						
						
					
						for(Map<String, Set<String>> assetIdsToFieldIdMap: modelIdsToAssetFieldsMap.values()) {
							List<AssetIdentifier> assetIdsList = new ArrayList<AssetIdentifier>();
							for(String assetIdentifier : assetIdsToFieldIdMap.keySet()) {
								assetIdsList.add(new AssetIdentifier(assetIdentifier));
							}
							Set<String> modifiedFields = assetIdsToFieldIdMap.get(assetIdsList.get(0).asString());
							List<TeamsIdentifier> modifiedMetadataFields = new ArrayList<TeamsIdentifier>();
							for(String fieldIdStr :   modifiedFields) {
								modifiedMetadataFields.add(new TeamsIdentifier(fieldIdStr));
							}
							
							RetrieveMetadataTask retrieveMetadataTask = new RetrieveMetadataTask(new AssetIdentifier[]{assetIdsList.get(0)} , modifiedMetadataFields.toArray(new TeamsIdentifier[0]) );
							AssetIdMap<MetadataCollection> idMap = (AssetIdMap<MetadataCollection>) retrieveMetadataTask.execute(request, session).getResultObject();
							Map<TeamsIdentifier, List<MetadataValue>> metadataValues = metadataFieldModificaions.get(METADATA_SECTION_ID.METADATA_APPEND_SECTION);
							
							MetadataField[] modifiedFieldsArray = idMap.getAssociatedObjectForAssetId(assetIdsList.get(0)).getAllMetadataFields();
							
							Object[] assetIdsAndMetadata = new Object[2];
							Map<TeamsIdentifier, MetadataValue> fieldsModifiedForThisModel = new HashMap<TeamsIdentifier, MetadataValue>();
							
							List<MetadataField> modifiedTabularMetadataFieldList = new ArrayList<MetadataField>();
							for(MetadataField metadataField: modifiedFieldsArray) {
								if(metadataField instanceof MetadataTableField) {
									if(metadataValues.get(metadataField.getId()) != null) {
										((MetadataTableField) metadataField).setValues(metadataValues.get(metadataField.getId()).toArray(new MetadataValue[0])) ;
									}
									((MetadataTableField) metadataField).setSavedValuesBehaviorMode(1) ;
									modifiedTabularMetadataFieldList.add(metadataField);
									// This removes the id from the set returned by the storage
									// manager. The loop below then sees only non-table fields.
									modifiedFields.remove(metadataField.getId().asString());
								}
							}
							
							// Appended table fields are sent through the misc list in the same
							// array shape as misc entries.
							if(modifiedTabularMetadataFieldList.size() >0) {
								Object[] assetIdsAndMiscMetadata = new Object[2];
								assetIdsAndMiscMetadata[0]=assetIdsList.toArray(new AssetIdentifier[0]);
								assetIdsAndMiscMetadata[1]=modifiedTabularMetadataFieldList.toArray(new MetadataField[0]);
								metadataMiscEdits.add(assetIdsAndMiscMetadata);
								
								
							}
							
							// Requested fields without values in this section are skipped; each
							// remaining field contributes its first value only.
							for(String modifiedField : modifiedFields) {
								if(metadataValues.get(new TeamsIdentifier(modifiedField)) != null) {
									fieldsModifiedForThisModel.put(new TeamsIdentifier(modifiedField),metadataValues.get(new TeamsIdentifier(modifiedField)).get(0));
									
								}
								
							}
							// Append entries have a different shape from misc entries: element 0
							// is the List<AssetIdentifier> itself, and element 1 is a Map from
							// field id to one MetadataValue.
							assetIdsAndMetadata[0]=assetIdsList;
							assetIdsAndMetadata[1]=fieldsModifiedForThisModel;
							metadataAppendEdits.add(assetIdsAndMetadata);
							
							
						}

				
			 }
			 
				// Both sections are always put, so an empty list is passed when a section has no
				// edits.
				bulkEditDatasetMap.put(METADATA_SECTION_ID.METADATA_APPEND_SECTION, metadataAppendEdits);
			 	bulkEditDatasetMap.put(METADATA_SECTION_ID.METADATA_MISC_EDIT_SECTION, metadataMiscEdits);
			 	bulkEditDataSet.setMetadata(bulkEditDatasetMap);
			 	// Suppression is not reset here, so it stays set on the request for the unlock
			 	// task and post processing that follow.
			 	request.setEventSendingSuppressed(true);
			 	
			 	BulkEditTask<BulkProcessingResult<List<TeamsIdentifier>>> bulkEditTask = new BulkEditTask<BulkProcessingResult<List<TeamsIdentifier>>>(bulkEditDataSet);
			 	// The error action is set on the field directly; the batch assets and the request
			 	// for a bulk result are passed through setters.
			 	bulkEditTask.errorHandlingAction = BulkProcessingConstants.ErrorHandlingActions.CONTINUE_AND_PROCESS_REMAINING;
			 	bulkEditTask.setAssetIdList(assetIds);
			 	bulkEditTask.setReturnBulkProcessingResult(true);
			 	TaskResult<BulkProcessingResult<List<TeamsIdentifier>>> assetIdsProcessed = bulkEditTask.execute(request, session);
				
				
				
		
				// Merging gives the caller one result that covers both the lock failures and the
				// outcome of the edit.
				result = (BulkProcessingResult<List<TeamsIdentifier>>) MergeBulkResultsForBulkEdit.mergeBulkProcessingResults((BulkProcessingResult) lockAssetsResult, (BulkProcessingResult)assetIdsProcessed.getResultObject());
				
				// The edit task's TaskResult is reused as the wrapper for the merged result.
				assetIdsProcessed.setResultObject(result);
				
				return assetIdsProcessed;
			
				
			} catch (BaseTeamsException t) {
				// On failure, every asset still in the batch, after lock removals, is recorded as
				// failed with the exception, which is then rethrown.
				List<TeamsIdentifier> teamsIdList = new ArrayList<TeamsIdentifier>();
				if(assetIds != null) {
					for(AssetIdentifier assetId : assetIds) {
						teamsIdList.add(assetId);
					}
				}
				
				result.setFailedObject(teamsIdList);
				result.setFailedObjectAndException(teamsIdList, t);
				StringWriter sw=new StringWriter();
				PrintWriter pw=new PrintWriter(sw);
				t.printStackTrace(pw);
				log.error(sw.toString());
				throw t;
			} finally {
				// The result goes onto the job before post processing, because
				// serializeResultToFile reads it from there. After a failure it holds the failure
				// list built in the catch block.
				try {
					//Copy results to input bulkEditJob object - for this object
					bulkEditJob.setResult(result);
					if(assetsLocked) {
						UnlockAssetsTask unlockAssets = new UnlockAssetsTask(lockedAssetIds.toArray(new AssetIdentifier[0]));
						// An unlock failure is only logged, so post processing still runs.
						unlockAssets.execute(request, session);
					}
				} catch (BaseTeamsException e) {
					StringWriter sw=new StringWriter();
					PrintWriter pw=new PrintWriter(sw);
					e.printStackTrace(pw);
					log.error(sw.toString());
				}
				// Post processing errors are logged and not rethrown, so they do not replace the
				// batch's outcome.
				try {
					//merge the results collected so far and,
					//if this was the last batch, finish the job
					this.doPostProcessing(request, session);
					
				} catch (Exception e) {
					
					StringWriter sw=new StringWriter();
					PrintWriter pw=new PrintWriter(sw);
					e.printStackTrace(pw);
					log.error(sw.toString());
				} 
				finally {
					// Runs in every case. After batch 3, the job leaves with batch number 4 and no
					// result before the bulk edit event is raised.
					bulkEditJob.setBatchNumber(bulkEditJob.getBatchNumber()+1);
					bulkEditJob.setResult(null);
					AssetServices.getInstance().raiseBulkEditEvent(bulkEditJob, session);
					
				}
				
			}

	}

	/**
	 * Method description: This method reads the old (if exists) serialized file and retrieves object and then adds the result of current batch to it
	 * and serialize it again 
	 * @return BulkEditJob
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	@SuppressWarnings("deprecation")
	private BulkEditJob serializeResultToFile() throws IOException, ClassNotFoundException {
		// Running totals across batches are kept in the file "SerializedResultObject" in the
		// working directory.
		BulkEditJob tempBulkEditJob = null;
		File serializedOutputFile = new File(bulkEditJob.getWorkingDirectory(),
				"SerializedResultObject");
		if (serializedOutputFile.exists()) {
			byte[] serializedObject;
			try (FileInputStream serializedInput = new FileInputStream(serializedOutputFile)) {
				serializedObject = IOUtils.toByteArray(serializedInput);
			}

			tempBulkEditJob = (BulkEditJob) ObjectSerializationUtils
					.deserializeObject(serializedObject);
			// The current batch's failed ids are appended to the stored list, and that combined
			// list is also added to the live job.
			tempBulkEditJob.getFailedAssetids().addAll(bulkEditJob.getFailedAssetids());
			bulkEditJob.addFailedAssetIds(tempBulkEditJob.getFailedAssetids());
			// The stored and current results are merged, and the merge is set on both the stored
			// job and the live job.
			tempBulkEditJob.setResult(MergeBulkResultsForBulkEdit.mergeBulkProcessingResultsFromPrevious(bulkEditJob.getResult(), tempBulkEditJob.getResult()));
			bulkEditJob.setResult(tempBulkEditJob.getResult());
			
		} else {
		
			// With no file yet, the live job itself becomes the first stored state.
			tempBulkEditJob = bulkEditJob;
			
		}

		// The file is overwritten on every batch with the latest merged job.
		try (FileOutputStream serializedOutput = new FileOutputStream(serializedOutputFile)) {
			IOUtils.write(ObjectSerializationUtils
					.serializeObject(tempBulkEditJob), serializedOutput);
		}
		return tempBulkEditJob;
	}

	private void doPostProcessing(TaskRequest request,
			SecuritySession session) throws Exception {
		// Without a working directory, nothing is serialized and the finish steps never run.
		if(bulkEditJob.getWorkingDirectory() == null) {
			return;
		}
		BulkEditJob mergedJobDetails = this.serializeResultToFile();
		File workingDirectory = new File(bulkEditJob.getWorkingDirectory());
		// The last batch is detected by a missing next file: after batch 4, the code looks for
		// "assetIdsList5".
		File nextAssetIdsFile = new File(workingDirectory,
				"assetIdsList" + (bulkEditJob.getBatchNumber() + 1));
		
		if (!nextAssetIdsFile.exists()) {
			
			try{
				
				// The live job takes the merged failed ids and result, so the totals, status and
				// end event reflect all batches.
				bulkEditJob.addFailedAssetIds(mergedJobDetails.getFailedAssetids());
				bulkEditJob.setResult(mergedJobDetails.getResult());
				this.setTotalNumberOfAssetsBulkedit();
				this.updateProcessData(session);

				this.sendFinishEvents(request, session);
			}
			catch (Exception e) {	
					// Finishing errors are logged only; the caller's finally block still advances
					// the batch.
					StringWriter sw=new StringWriter();
					PrintWriter pw=new PrintWriter(sw);
					e.printStackTrace(pw);
					log.error(sw.toString());
				
			}

		}
		
	}
	
	@SuppressWarnings("resource")
	private List<AssetIdentifier> getAssetIdsToProcess(String workingDirectory, Integer batchNumber) throws BaseTeamsException {


		// One file per batch number, read in full into memory.
		File assetIdsFile = new File(workingDirectory, "assetIdsList"+ batchNumber.toString());
		BufferedReader inputStream = null;
		try {
			inputStream = new BufferedReader(new FileReader(assetIdsFile));
			String assetId = null;

			List<AssetIdentifier> assetIdsList = new ArrayList<AssetIdentifier>();
            
			
			// Each line becomes one AssetIdentifier, blank lines included.
			while((assetId = inputStream.readLine()) != null) {
				assetIdsList.add(new AssetIdentifier(assetId));
			}
			return assetIdsList ;
		} catch (FileNotFoundException ffe) {
			// The file and read errors are turned into BaseTeamsException so that executeTask's
			// catch block records the batch as failed.
			throw new BaseTeamsException("Error finding AssetId file", "Error finding AssetId file");
		} catch (IOException ioe) {
			throw new BaseTeamsException("Error reading AssetId file", "Error reading AssetId file");
		} finally {
			if(inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					//do nothing
				}
			}
		}
		
	}

	/* (non-Javadoc)
	 * @see com.eldanex.server.common.task.TeamsTask#validateRequestAndParameters(com.eldanex.server.common.task.TaskRequest, com.eldanex.security.SecuritySession)
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		// Both the job and its request are read unconditionally in executeTask, so neither may be
		// null.
		super.assertParameterNotNull("bulk edit job", bulkEditJob);
		super.assertParameterNotNull("bulk edit request", bulkEditJob.getBulkEditRequest());
		
	}

	/**
	 * 
	 * This method will send a start event for all batches
	 * in a model
	 * @param request
	 * @param session
	 * @throws BaseTeamsException
	 */
	private void sendStartEvent(TaskRequest request, SecuritySession session)
			throws BaseTeamsException {
		log.trace(">>sendStartEvent()");

		// Totals must already be set by setTotalNumberOfAssetsBulkedit, since the event carries
		// the job's total asset count.
		Event startEvent = new Event(EventConstants.EventContextType.INFO,
				2883584,
				BulkLogEvents.START_BULK_EDIT, new NameValue[]{ new NameValue("Total Assets",
						bulkEditJob.getTotalNumberOfAssets()) });
		startEvent.setObjectType("JOB");
		// Events are tied to the job through its job id, with object type "JOB".
		startEvent.setObjectId(bulkEditJob.getJobId().toString());
		startEvent.setObjectName("Bulk Edit " + bulkEditJob.getJobId());

		EventPublisher.sendTeamsEvent(startEvent, false, session);

		log.trace("<<sendStartEvent()");
	}
	
	
	/**
	 * This method will send all
	 * finishing events for a model
	 * @param request
	 * @param session
	 * @throws BaseTeamsException
	 */
	private void sendFinishEvents(TaskRequest request, SecuritySession session)
			throws BaseTeamsException {

		log.trace(">>sendFinishEvent()");

		// The count is read after doPostProcessing recomputes it from the batch files.
		int totalAssets = bulkEditJob.getTotalNumberOfAssets();
		// Prepare list of events
		Event[] events = new Event[1];
		String eId = Long.toString(bulkEditJob.getJobId());
		NameValue values[] = {
				new NameValue("Total Assets", totalAssets),
				new NameValue("No failed",    bulkEditJob.getFailedAssetids().size())
				};
		
		// The end event reports the total assets and the number of failed ids collected across all
		// batches.
		events[0] = new Event(EventConstants.EventContextType.INFO,
				2883584,
				BulkLogEvents.END_BULK_EDIT,
				values);
		events[0].setObjectName("Bulk Edit " + bulkEditJob.getJobId() );
		events[0].setObjectId(eId);
		events[0].setObjectType("JOB");

		EventPublisher.sendTeamsEvents(events, false, session);

		log.trace("<<sendFinishEvent()");
		
	}
	
	/**
	 * This method computes the total number of assets and batches of the bulk edit job
	 * from the asset id files in the working directory.
	 * 
	 * @throws BaseTeamsException 
	 */
	private void setTotalNumberOfAssetsBulkedit() throws BaseTeamsException {
		// The total assumes every batch except the last has the same size as batch 1. For example,
		// files of 100, 100 and 40 ids give (3 - 1) * 100 + 40 = 240.
		List<AssetIdentifier> firstBatchAssetIds = this.getAssetIdsToProcess(bulkEditJob.getWorkingDirectory(), 1);
		
		File[] assetIdsFile = new File(bulkEditJob.getWorkingDirectory()).listFiles(new FilenameFilter() {

			@Override
			public boolean accept(File dir, String name) {
				if(name.startsWith("assetIdsList"))
					return true;
				return false;
			}
		});
		
		// The batch count is the number of files in the working directory whose names start with
		// "assetIdsList".
		int totalNoOfBatches = assetIdsFile.length;
		
		// The last batch is read from the file numbered by that count, so the files must be
		// numbered 1 to N without gaps.
		List<AssetIdentifier> lastBatchAssetIds = this.getAssetIdsToProcess(bulkEditJob.getWorkingDirectory(), totalNoOfBatches);

		bulkEditJob.setTotalBatches(totalNoOfBatches);
		bulkEditJob.setTotalNumberOfAssets(((totalNoOfBatches - 1) * firstBatchAssetIds.size()) + lastBatchAssetIds.size()); 
		
	}
	
	
	private void updateProcessData(SecuritySession session) throws EncryptionException,
	IOException, EldanexBpmException, BpmConnectionException,
	BpmAuthenticationException {
			// A process context is created for the job so its outcome can be pushed to the job's
			// process instance.
			BulkEditJobProcessContext context = (BulkEditJobProcessContext) ProcessContextFactory.getInstance().createContext(BulkEditJobProcessContext.class, session);
			
			context.setBulkEditJob(bulkEditJob);
			// Process data is created when missing, so the status keys below can always be
			// written.
			if(context.getProcessData() == null) {
				context.setProcessData(new HashMap<>());
			}

			// No successes gives FAILED, and any failure among successes gives ERROR; for example
			// 10 successes and 2 failures give ERROR, while a run with no failures leaves the
			// status as created.
			if (bulkEditJob.getResult().getSuccessfulObjects().size() == 0) {
				context.setStatus("FAILED");
				context.getProcessData().put("MediaManager.OTMMStatus","FAILED");
			} else if (bulkEditJob.getResult().getFailedObjects().size() > 0) {
				context.setStatus("ERROR");
				context.getProcessData().put("MediaManager.OTMMStatus","ERROR");
			}
			
			// The BPM service is looked up with a login built as login name, "@", domain from the
			// stored credentials.
			BPMLoginCredentials bpmCredentials = BPMLoginDataReader.getBPMLoginData();
			String loginDomainName = bpmCredentials.getLoginName() + "@"
											+ bpmCredentials.getDomain();
			BPMService bpmService = BPMServiceFactoryImpl.getInstance().getBPMService(loginDomainName, session);
			// The context goes to the job's process instance with step status AGENT.
			bpmService.updateProcessContext(bulkEditJob.getInstanceId(), context, ProcessStepStatus.AGENT);
			
	
	}

}
