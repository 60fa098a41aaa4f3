package com.eldanex.server.asset.task;

import com.eldanex.asset.AssetIdMap;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.BulkAssetResult;
import com.eldanex.asset.BulkEditDataSet;
import com.eldanex.asset.BulkEditDataSet.METADATA_SECTION_ID;
import com.eldanex.asset.BulkEditJob;
import com.eldanex.asset.EditDataSet;
import com.eldanex.asset.services.AssetServices;
import com.eldanex.common.NameValue;
import com.eldanex.common.bulk.BulkProcessingConstants.ErrorHandlingActions;
import com.eldanex.common.bulk.BulkProcessingResult;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.io.ObjectSerializationUtils;
import com.eldanex.common.prefs.Preferences;
import com.eldanex.common.utils.FilenameConflictUtils;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.event.Event;
import com.eldanex.event.EventConstants;
import com.eldanex.event.EventPublisher;
import com.eldanex.manageddirectory.ManagedDirectory;
import com.eldanex.metadata.MetadataCollection;
import com.eldanex.metadata.MetadataField;
import com.eldanex.metadata.MetadataTableField;
import com.eldanex.metadata.MetadataValue;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.metadata.task.RetrieveMetadataTask;
import com.eldanex.server.asset.util.MergeBulkResultsForBulkEdit;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.manageddirectory.task.RetrieveManagedDirectoryByJobIdTask;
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
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.bulkedit.BulkLogEvents;

/**
 * The Class BulkEditAssetsTask.
 */
public class BulkEditAssetsTask extends TeamsTask<BulkProcessingResult<List<TeamsIdentifier>>>
{

	/** The asset ids. */
	private List<AssetIdentifier> assetIds;

	private String workingDir = null;

	/** Represents events section. */
	private final String EVENTS_SECTION = "EVENTS";

	/** Identifies whether asset level events are sent or not. */
	private final String ASSET_LEVEL_EVENTS_FOR_BULK_EDIT = "ASSET_LEVEL_EVENTS_FOR_BULK_EDIT";

	/** The Constant log. */
	private static final Log log = LogFactory.getLog(BulkEditAssetsTask.class);

	/**
	 * @return the assetIds
	 */
	public List<AssetIdentifier> getAssetIds() {
		return assetIds;
	}

	/**
	 * @param assetIds
	 *            the assetIds to set
	 */
	public void setAssetIds(List<AssetIdentifier> assetIds) {
		this.assetIds = assetIds;
	}

	/** The bulk edit job. */
	private BulkEditJob bulkEditJob;

	/** Whether the task runs as one batch of a batched bulk edit job (false: all of assetIds in one pass, no job files or events). */
	private boolean processInBatches = true;

	/** Whether asset level events are sent for each edited asset whatever the preference says. */
	private boolean sendEvents;

	public void setProcessInBatches(boolean processInBatches) {
		this.processInBatches = processInBatches;
	}

	public void setSendEvents(boolean sendEvents) {
		this.sendEvents = sendEvents;
	}

	/**
	 * Instantiates a new bulk edit assets task.
	 * 
	 * @param bulkEditJob
	 *            the bulk edit job
	 */
	public BulkEditAssetsTask(BulkEditJob bulkEditJob) {
		this.bulkEditJob = bulkEditJob;
	}

	/**
	 * This will process one batch at a time.
	 * 
	 * @see com.eldanex.server.common.task.TeamsTask#executeTask(com.eldanex.server.common.task.TaskRequest, com.eldanex.security.SecuritySession)
	 */
	@Override
	protected TaskResult<BulkProcessingResult<List<TeamsIdentifier>>> executeTask(TaskRequest request, SecuritySession session)
			throws BaseTeamsException {
		boolean assetsLocked = false;
		BulkProcessingResult<List<TeamsIdentifier>> result = new BulkProcessingResult();
		List<AssetIdentifier> lockedAssetIds = new ArrayList<AssetIdentifier>();
		try {

			// retrieve managed directory working directory
			if (processInBatches) {
			RetrieveManagedDirectoryByJobIdTask task = new RetrieveManagedDirectoryByJobIdTask(bulkEditJob.getJobId());
			ManagedDirectory managedDirectoryResult = task.execute(request, session).getResultObject();
			workingDir = managedDirectoryResult.getFullyQualifiedPath();
			}

			// retrieve the asset ids for the batch in question.
			if (this.assetIds == null) {
				this.assetIds = getAssetIdsToProcess(workingDir, bulkEditJob.getBatchNumber());
			}

			// create the edit dataset.
			BulkEditDataSet bulkEditDataSet = new BulkEditDataSet();

			Map<METADATA_SECTION_ID, Map<TeamsIdentifier, List<MetadataValue>>> metadataFieldModificaions = bulkEditJob.getBulkEditRequest()
					.getMetadataValues();

			List<Object> metadataMiscEdits = new ArrayList<Object>();
			List<Object> metadataAppendEdits = new ArrayList<Object>();
			List<Object> metadataEmptyEdits = new ArrayList<Object>();
			Map<METADATA_SECTION_ID, List<Object>> bulkEditDatasetMap = new HashMap<METADATA_SECTION_ID, List<Object>>();

			// populate metadata edits
			Set<AssetIdentifier> assetIdsToEdit = new HashSet<AssetIdentifier>();

			// sending start event
			if (processInBatches && bulkEditJob.getBatchNumber() == 1) {
				setTotalNumberOfAssetsBulkedit();
				sendStartEvent(request, session);
			}

			bulkEditDataSet.setSecurityPolicies(bulkEditJob.getBulkEditRequest().getSecurityPolicies());

			/**************************************
			 * Populate metadata misc edits(modified tabular fields. E:g:- Metadata table field Rows with Drop down as one of
			 * the columns. Field which has One or more tabular field
			 ***************************************/
			if (metadataFieldModificaions != null && metadataFieldModificaions.get(METADATA_SECTION_ID.METADATA_MISC_EDIT_SECTION) != null) {
				TeamsIdentifier[] fieldIdsToEdit = metadataFieldModificaions.get(METADATA_SECTION_ID.METADATA_MISC_EDIT_SECTION)
						.keySet().toArray(new TeamsIdentifier[0]);
				Map<String, Map<String, Set<String>>> modelIdsToAssetFieldsMap = MetadataEntityStorageManager.getInstance()
						.assetToMetadataFieldMap(this.assetIds, fieldIdsToEdit, request.getStorageContext());

				// create MetadataCollection for each model id and populate it
				// appropriatly.

				for (Map<String, Set<String>> assetIdsToFieldIdMap : modelIdsToAssetFieldsMap.values()) {
					List<AssetIdentifier> assetIdsList = new ArrayList<AssetIdentifier>();
					for (String assetIdentifier : assetIdsToFieldIdMap.keySet()) {
						assetIdsList.add(new AssetIdentifier(assetIdentifier));
					}
					assetIdsToEdit.addAll(assetIdsList);
					// All assets in one model group are taken to share the same field set, so the
					// fields of the first asset stand for the whole group. A group with no asset
					// ids would fail here on get(0).
					Set<String> modifiedFields = assetIdsToFieldIdMap.get((assetIdsList.get(0).asString()));
					List<TeamsIdentifier> modifiedMetadataFields = new ArrayList<TeamsIdentifier>();
					for (String fieldIdStr : modifiedFields) {
						modifiedMetadataFields.add(new TeamsIdentifier(fieldIdStr));
					}
					RetrieveMetadataTask retrieveMetadataTask = new RetrieveMetadataTask(new AssetIdentifier[] { assetIdsList.get(0) },
							modifiedMetadataFields.toArray(new TeamsIdentifier[0]));
					AssetIdMap<MetadataCollection> idMap = retrieveMetadataTask.execute(request, session)
							.getResultObject();
					// take the first one only since all the metadata values are
					// the same since they belong to the same view.
					MetadataField[] modifiedFieldsArray = idMap.getAssociatedObjectForAssetId(assetIdsList.get(0)).getAllMetadataFields();
					Map<TeamsIdentifier, List<MetadataValue>> metadataValues = metadataFieldModificaions
							.get(METADATA_SECTION_ID.METADATA_MISC_EDIT_SECTION);

					for (MetadataField metadataField : modifiedFieldsArray) {
						if (metadataField instanceof MetadataTableField) {
							// simply clear all the rows/values since this is a replace
							// scenario!
							((MetadataTableField) metadataField).clearValues();
						}
					}
					for (MetadataField metadataField : modifiedFieldsArray) {
						if (metadataField instanceof MetadataTableField) {
							// set the behavior mode (0 = replace) and populate the values.
							if (metadataValues.get(metadataField.getId()) != null) {
								((MetadataTableField) metadataField).setValues(metadataValues.get(metadataField.getId()).toArray(
										new MetadataValue[0]));
							}
							((MetadataTableField) metadataField).setSavedValuesBehaviorMode(0);
						} else {
							// A non-table field in this section must have an entry in the request,
							// and only its first value is used.
							metadataField.setValue((metadataValues.get(metadataField.getId()).get(0)));
						}
					}
					// pick the first one since all the metadata fields belong to the
					// same model id.
					Object[] assetIdsAndMetadata = new Object[2];
					assetIdsAndMetadata[0] = assetIdsList.toArray(new AssetIdentifier[0]);
					assetIdsAndMetadata[1] = modifiedFieldsArray;
					metadataMiscEdits.add(assetIdsAndMetadata);
				}
			}

			// create append map. model id-> map of assetid->list of fields.
			// populate metadata appends.
			if (metadataFieldModificaions != null && metadataFieldModificaions.get(METADATA_SECTION_ID.METADATA_APPEND_SECTION) != null) {
				TeamsIdentifier[] fieldIdsToEdit = metadataFieldModificaions.get(METADATA_SECTION_ID.METADATA_APPEND_SECTION)
						.keySet().toArray(new TeamsIdentifier[0]);
				Map<String, Map<String, Set<String>>> modelIdsToAssetFieldsMap = MetadataEntityStorageManager.getInstance()
						.assetToMetadataFieldMap(this.assetIds, fieldIdsToEdit, request.getStorageContext());

				// create MetadataCollection for each model id and populate it
				// appropriatly.

				for (Map<String, Set<String>> assetIdsToFieldIdMap : modelIdsToAssetFieldsMap.values()) {
					List<AssetIdentifier> assetIdsList = new ArrayList<AssetIdentifier>();
					for (String assetIdentifier : assetIdsToFieldIdMap.keySet()) {
						assetIdsList.add(new AssetIdentifier(assetIdentifier));
					}
					assetIdsToEdit.addAll(assetIdsList);
					Set<String> modifiedFields = assetIdsToFieldIdMap.get((assetIdsList.get(0).asString()));
					List<TeamsIdentifier> modifiedMetadataFields = new ArrayList<TeamsIdentifier>();
					for (String fieldIdStr : modifiedFields) {
						modifiedMetadataFields.add(new TeamsIdentifier(fieldIdStr));
					}
					RetrieveMetadataTask retrieveMetadataTask = new RetrieveMetadataTask(new AssetIdentifier[] { assetIdsList.get(0) },
							modifiedMetadataFields.toArray(new TeamsIdentifier[0]));
					AssetIdMap<MetadataCollection> idMap = retrieveMetadataTask.execute(request,
							session).getResultObject();
					// take the first one only since all the metadata values are
					// the same since they belong to the same view.
					Map<TeamsIdentifier, List<MetadataValue>> metadataValues = metadataFieldModificaions
							.get(METADATA_SECTION_ID.METADATA_APPEND_SECTION);
					MetadataField[] modifiedFieldsArray = idMap.getAssociatedObjectForAssetId(assetIdsList.get(0)).getAllMetadataFields();

					Object[] assetIdsAndMetadata = new Object[2];
					// simple/normal append metadatafields

					Map<TeamsIdentifier, MetadataValue> fieldsModifiedForThisModel = new HashMap<TeamsIdentifier, MetadataValue>();
					List<MetadataField> modifiedTabularMetadataFieldList = new ArrayList<MetadataField>();
					for (MetadataField metadataField : modifiedFieldsArray) {
						if (metadataField instanceof MetadataTableField) {
							// set the behavior mode (1 = append) and populate the values.
							if (metadataValues.get(metadataField.getId()) != null) {
								((MetadataTableField) metadataField).setValues(metadataValues.get(metadataField.getId()).toArray(
										new MetadataValue[0]));

							}
							((MetadataTableField) metadataField).setSavedValuesBehaviorMode(1);

							modifiedTabularMetadataFieldList.add(metadataField);

							modifiedFields.remove(metadataField.getId().asString());
						}
					}
					// Add all the modified tabular metadata fields to misc
					// edit.
					if (modifiedTabularMetadataFieldList.size() > 0) {
						Object[] assetIdsAndMiscMetadata = new Object[2];
						assetIdsAndMiscMetadata[0] = assetIdsList.toArray(new AssetIdentifier[0]);
						assetIdsAndMiscMetadata[1] = modifiedTabularMetadataFieldList.toArray(new MetadataField[0]);
						metadataMiscEdits.add(assetIdsAndMiscMetadata);

					}

					for (String modifiedField : modifiedFields) {
						if (metadataValues.get(new TeamsIdentifier(modifiedField)) != null) {
							fieldsModifiedForThisModel.put(new TeamsIdentifier(modifiedField), metadataValues.get(
									new TeamsIdentifier(modifiedField)).get(0));
						}
					}

					// Unlike the misc and empty entries, the append entry stores a List, not an
					// array. The lock-failure cleanup below relies on that difference to remove
					// ids in place.
					assetIdsAndMetadata[0] = assetIdsList;
					assetIdsAndMetadata[1] = fieldsModifiedForThisModel;
					metadataAppendEdits.add(assetIdsAndMetadata);

				}
			}

			// populate metadata empty edits
			if (metadataFieldModificaions != null && metadataFieldModificaions.get(METADATA_SECTION_ID.METADATA_EMPTY_SECTION) != null) {
				TeamsIdentifier[] fieldIdsToEdit = metadataFieldModificaions.get(METADATA_SECTION_ID.METADATA_EMPTY_SECTION)
						.keySet().toArray(new TeamsIdentifier[0]);
				Map<String, Map<String, Set<String>>> modelIdsToAssetFieldsMap = MetadataEntityStorageManager.getInstance()
						.assetToMetadataFieldMap(this.assetIds, fieldIdsToEdit, request.getStorageContext());

				// create MetadataCollection for each model id and populate it
				// appropriatly.

				for (Map<String, Set<String>> assetIdsToFieldIdMap : modelIdsToAssetFieldsMap.values()) {
					List<AssetIdentifier> assetIdsList = new ArrayList<AssetIdentifier>();
					for (String assetIdentifier : assetIdsToFieldIdMap.keySet()) {
						assetIdsList.add(new AssetIdentifier(assetIdentifier));
					}
					assetIdsToEdit.addAll(assetIdsList);
					Set<String> modifiedFields = assetIdsToFieldIdMap.get((assetIdsList.get(0).asString()));
					List<TeamsIdentifier> modifiedMetadataFields = new ArrayList<TeamsIdentifier>();
					for (String fieldIdStr : modifiedFields) {
						modifiedMetadataFields.add(new TeamsIdentifier(fieldIdStr));
					}
					RetrieveMetadataTask retrieveMetadataTask = new RetrieveMetadataTask(new AssetIdentifier[] { assetIdsList.get(0) },
							modifiedMetadataFields.toArray(new TeamsIdentifier[0]));
					AssetIdMap<MetadataCollection> idMap = retrieveMetadataTask.execute(request,
							session).getResultObject();
					// take the first one only since all the metadata values are
					// the same since they belong to the same view.
					MetadataField[] modifiedFieldsArray = idMap.getAssociatedObjectForAssetId(assetIdsList.get(0)).getAllMetadataFields();

					for (MetadataField metadataField : modifiedFieldsArray) {
						if (metadataField instanceof MetadataTableField) {
							// simply clear all the rows/values since this is a
							// replace
							// scenario!
							((MetadataTableField) metadataField).clearValues();
						} else {
							// A null value is how a non-table field is emptied.
							metadataField.setValue(null);
						}
					}

					Object[] assetIdsAndMetadata = new Object[2];
					assetIdsAndMetadata[0] = assetIdsList.toArray(new AssetIdentifier[0]);
					assetIdsAndMetadata[1] = modifiedFieldsArray;
					metadataEmptyEdits.add(assetIdsAndMetadata);
				}
			}

			// The three sections are added only when at least one holds an edit, and then all
			// three are added, some possibly empty.
			if (!(metadataAppendEdits.isEmpty() && metadataMiscEdits.isEmpty() && metadataEmptyEdits
					.isEmpty())) {

				bulkEditDatasetMap.put(BulkEditDataSet.METADATA_SECTION_ID.METADATA_APPEND_SECTION, metadataAppendEdits);
				bulkEditDatasetMap.put(BulkEditDataSet.METADATA_SECTION_ID.METADATA_MISC_EDIT_SECTION, metadataMiscEdits);
				bulkEditDatasetMap.put(BulkEditDataSet.METADATA_SECTION_ID.METADATA_EMPTY_SECTION, metadataEmptyEdits);
			}

			// When no security policy is selected, assets without any metadata
			// field to edit are reported as ignored objects.
			EditDataSet.SecurityPolicySection secPolicySection = bulkEditDataSet.getSecurityPolicies();
			List<TeamsIdentifier> ignoredAssetIds = new ArrayList<>();
			TaskResult<BulkProcessingResult<List<TeamsIdentifier>>> ignoredAssetsResult = null;
			// Without a security policy, only assets that matched some metadata edit are kept. The
			// rest are reported as ignored, and a batch with none left returns early without
			// locking.
			if (secPolicySection == null || secPolicySection.getSecurityPolicyIds() == null) {
				for (TeamsIdentifier teamsId : this.assetIds) {
					ignoredAssetIds.add(new TeamsIdentifier(teamsId.asString()));
				}
				ignoredAssetIds.removeAll(assetIdsToEdit);
				// Only the assets with metadata edits are processed further.
				this.assetIds = new ArrayList<>(assetIdsToEdit);
				ignoredAssetsResult = new TaskResult<>();
				BulkProcessingResult<List<TeamsIdentifier>> ignoredResult = new BulkProcessingResult();
				ignoredAssetsResult.setResultObject(ignoredResult);
				ignoredAssetsResult.getResultObject().setIgnoredObject(ignoredAssetIds);

				if (this.assetIds == null || this.assetIds.size() == 0) {
					// The result is stored so the finally block records it on the job before the
					// early return.
					result = ignoredResult;
					return ignoredAssetsResult;
				}
			}

			LockAssetsTask lockTask = new LockAssetsTask(this.assetIds.toArray(new AssetIdentifier[0]));
			// Continue-on-error lets one asset's lock failure leave the others locked and
			// processable.
			request.setBulkErrorHandlingAction(ErrorHandlingActions.CONTINUE_AND_PROCESS_REMAINING);

			TaskResult lockResult = lockTask.execute(request, session);
			BulkAssetResult lockAssetsResult = (BulkAssetResult) lockResult.getResultDetails();
			if (!lockResult.getResultDetails().isSuccessful()) {
				// remove these ids from the assetIds List, remove them from other lists as well.
				this.assetIds.removeAll(lockResult.getResultDetails().getFailedObjects());
			}
			for (Object appendMetadataEntry : metadataAppendEdits) {
				List<AssetIdentifier> assetIds = (List<AssetIdentifier>) ((Object[]) appendMetadataEntry)[0];
				// Failed ids are removed in place from the stored list. Misc and empty entries hold
				// arrays, so each one gets a new filtered array instead.
				assetIds.removeAll(lockResult.getResultDetails().getFailedObjects());
			}
			for (Object miscMetadataEntry : metadataMiscEdits) {
				AssetIdentifier[] assetIds = (AssetIdentifier[]) ((Object[]) miscMetadataEntry)[0];
				List<AssetIdentifier> assetIdList = new ArrayList(Arrays.asList(assetIds));
				assetIdList.removeAll(lockResult.getResultDetails().getFailedObjects());
				((Object[]) miscMetadataEntry)[0] = (assetIdList.toArray(new AssetIdentifier[assetIdList.size()]));

			}
			for (Object emptyMetadataEntry : metadataEmptyEdits) {
				AssetIdentifier[] assetIds = (AssetIdentifier[]) ((Object[]) emptyMetadataEntry)[0];
				List<AssetIdentifier> assetIdList = new ArrayList(Arrays.asList(assetIds));
				assetIdList.removeAll(lockResult.getResultDetails().getFailedObjects());
				((Object[]) emptyMetadataEntry)[0] = (assetIdList.toArray(new AssetIdentifier[assetIdList.size()]));
			}
			lockedAssetIds.addAll(this.assetIds);

			// When every lock failed, the lock failures are merged with any ignored ids and
			// returned. assetsLocked stays false, so no unlock is attempted.
			if (this.assetIds.size() <= 0) {
				log.warn("No assets to process in this batch ");
				if (ignoredAssetsResult == null) {
					ignoredAssetsResult = new TaskResult<>();
				}
				BulkProcessingResult<List<TeamsIdentifier>> ignoredAndFailedAssets = MergeBulkResultsForBulkEdit
						.mergeBulkProcessingResults((BulkProcessingResult) lockAssetsResult,
								ignoredAssetsResult.getResultObject());

				ignoredAssetsResult.setResultObject(ignoredAndFailedAssets);
				result = ignoredAndFailedAssets;

				return ignoredAssetsResult;
			}

			assetsLocked = true;
			bulkEditDataSet.setAssetIdentifierList(this.assetIds);
			bulkEditDataSet.setMetadata(bulkEditDatasetMap);

			// Edit the locked assets
			BulkEditTask<BulkProcessingResult<List<TeamsIdentifier>>> bulkEditTask = new BulkEditTask<BulkProcessingResult<List<TeamsIdentifier>>>(
					bulkEditDataSet, true);
			// Turn off asset level events for Bulk Edit case unless enabled in the preferences.
			String astEvntsEnabled = Preferences.getPreference("SERVER", EVENTS_SECTION, ASSET_LEVEL_EVENTS_FOR_BULK_EDIT,
					"N");
			// Only "N" or "false", case-insensitive, disables events; any other value, including
			// the default-free case, leaves them on. The missing-preference default is "N", so
			// events are off unless configured.
			if (!sendEvents && ("N".equalsIgnoreCase(astEvntsEnabled) || "false".equalsIgnoreCase(astEvntsEnabled))) {
				log.debug("Asset level events for bulk edit disabled");
				request.setEventSendingSuppressed(true);
			}
			bulkEditTask.errorHandlingAction = ErrorHandlingActions.CONTINUE_AND_PROCESS_REMAINING;
			bulkEditTask.setAssetIdList(this.assetIds);
			bulkEditTask.setReturnBulkProcessingResult(true);

			TaskResult<BulkProcessingResult<List<TeamsIdentifier>>> assetIdsProcessed = bulkEditTask
					.execute(request, session);
			// put back list of ignored assets.
			assetIdsProcessed.getResultObject().setIgnoredObject(ignoredAssetIds);
			result = MergeBulkResultsForBulkEdit.mergeBulkProcessingResults((BulkProcessingResult) lockAssetsResult, assetIdsProcessed.getResultObject());
			assetIdsProcessed.setResultObject(result);
			return assetIdsProcessed;

		} catch (BaseTeamsException t) {
			List<TeamsIdentifier> teamsIdList = new ArrayList();
			// On failure, every asset in the batch is marked failed, not only the one that caused
			// the error. The exception is then rethrown after the finally block runs.
			if (this.assetIds != null) {
				for (AssetIdentifier assetId : this.assetIds) {
					teamsIdList.add(assetId);
				}
			}
			result.setFailedObject(teamsIdList);
			result.setFailedObjectAndException(teamsIdList, t);
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			t.printStackTrace(pw);
			log.error(sw.toString());
			throw t;
		} finally {
			try {
				try {
					// The result is set before post-processing, because serializeResultToFile
					// merges bulkEditJob.getResult() into the stored result.
					bulkEditJob.setResult(result);
					// Unlocking happens only when locking succeeded for at least one asset and
					// processing got past that point. Only ids that actually locked
					// (lockedAssetIds) are unlocked.
					if (assetsLocked) {
						UnlockAssetsTask unlockAssets = new UnlockAssetsTask(lockedAssetIds
								.toArray(new AssetIdentifier[] {}));
						unlockAssets.execute(request, session);
					}
				} catch (BaseTeamsException e1) {
					StringWriter sw = new StringWriter();
					PrintWriter pw = new PrintWriter(sw);
					e1.printStackTrace(pw);
					log.error(sw.toString());
				}

				// have to do the post processing before raising the job.
				try {
					// Must run before the event below is raised, because post-processing writes
					// the merged result file that the next batch reads back. Its exceptions are
					// logged and swallowed so the event is still raised.
					doPostProcessing(request, session);
				} catch (Exception ex) {
					StringWriter sw = new StringWriter();
					PrintWriter pw = new PrintWriter(sw);
					ex.printStackTrace(pw);
					log.error(sw.toString());
				}
			}

			// HERE we RAISE SIMPLE TEAMS EVENT with the bulk edit job
			// information
			finally {
				// Always runs, even after an exception, so the job advances to the next batch. The
				// result is cleared before the event is raised so the merged result travels only
				// through the serialized file.
				if (processInBatches) {
				bulkEditJob.setBatchNumber(bulkEditJob.getBatchNumber() + 1);
				bulkEditJob.setResult(null);
				// Raising this event hands the job on with the already incremented batch number.
				// It runs after post-processing, so the serialized file and any finish event are
				// in place before the next batch starts.
				AssetServices.getInstance().raiseBulkEditEvent(bulkEditJob, session);
				}
			}
		}
	}

	/**
	 * Merges the result of this batch with the previously serialized job details and writes them to file.
	 * 
	 * @return the bulk edit job
	 * @throws BaseTeamsException
	 * @throws ClassNotFoundException
	 * @throws IOException
	 */
	private BulkEditJob serializeResultToFile() throws IOException, ClassNotFoundException, BaseTeamsException {
		BulkEditJob tempBulkEditJob = null;
		File serializedOutputFile = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(workingDir), FilenameConflictUtils.validateFilenameForPathTraversal("SerializedResultObject"));
		if (serializedOutputFile.exists()) {
			byte[] serializedObject = IOUtils.toByteArray(new FileInputStream(serializedOutputFile));
			tempBulkEditJob = (BulkEditJob) ObjectSerializationUtils.deserializeObject(serializedObject);
			// Failed ids from this batch are appended to the stored list, and the stored list is
			// then added back onto the live job. The live job therefore carries the cumulative
			// failures, and the file carries them too.
			tempBulkEditJob.getFailedAssetids().addAll(bulkEditJob.getFailedAssetids());
			bulkEditJob.addFailedAssetIds(tempBulkEditJob.getFailedAssetids());
			// get the merged result and keep it.
			tempBulkEditJob.setResult(MergeBulkResultsForBulkEdit.mergeBulkProcessingResultsFromPrevious(bulkEditJob
					.getResult(), tempBulkEditJob.getResult()));
			bulkEditJob.setResult(tempBulkEditJob.getResult());
		} else {
			// On the first batch there is no file yet, so the live job itself becomes the initial
			// stored state.
			tempBulkEditJob = bulkEditJob;
		}

		// persist the job details with merged result onto serialized file for next callback which will get the right bulkedit
		// job details
		IOUtils.write(ObjectSerializationUtils.serializeObject(tempBulkEditJob), new FileOutputStream(serializedOutputFile));
		return tempBulkEditJob;
	}

	/**
	 * Do the rest of processing: persist the merged result and, when the last batch is done, send the finish event.
	 * 
	 * @param request
	 * @param session
	 * @throws Exception
	 *             , BaseTeamsException
	 */
	private void doPostProcessing(TaskRequest request, SecuritySession session) throws Exception {
		// nothing to do if the working directory was never retrieved.
		if (workingDir == null) {
			return;
		}

		BulkEditJob mergedJobDetails = serializeResultToFile();

		File workingDirectory = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(workingDir));
		File nextAssetIdsFile = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(workingDirectory),
				FilenameConflictUtils.validateFilenameForPathTraversal(
						"assetIdsList" + (bulkEditJob.getBatchNumber() + 1)));

		// if there is no further batch to process, send the finish event.
		if (!nextAssetIdsFile.exists()) {
			try {
				// raise simple event with final result.
				bulkEditJob.addFailedAssetIds(mergedJobDetails.getFailedAssetids());
				bulkEditJob.setResult(mergedJobDetails.getResult());
				// Recomputes the totals because this task instance is new for each batch and only
				// batch 1 computed them at start.
				setTotalNumberOfAssetsBulkedit();
				sendFinishEvents(request, session);
			} catch (Exception ex) {
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				ex.printStackTrace(pw);
				log.error(sw.toString());
			}
		}

	}

	/**
	 * Get the lists of asset ids to process for a batch.
	 * 
	 * @param workingDirectory
	 *            - directory where the assetid file name is located.
	 * @param batchNumber
	 *            - batch number associated to the assetid file.
	 * 
	 * @return the asset ids to process
	 * @throws BaseTeamsException
	 */
	private List<AssetIdentifier> getAssetIdsToProcess(String workingDirectory, Integer batchNumber)
			throws BaseTeamsException {

		File assetIdsFile = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(workingDirectory),
				FilenameConflictUtils.validateFilenameForPathTraversal("assetIdsList" + batchNumber.toString()));

		BufferedReader inputStream = null;

		try {

			inputStream = new BufferedReader(new FileReader(assetIdsFile));
			String assetId = null;
			List<AssetIdentifier> assetIdsList = new ArrayList<AssetIdentifier>();
			// Each line is one asset id, and blank lines are kept as ids.
			while ((assetId = inputStream.readLine()) != null) {
				assetIdsList.add(new AssetIdentifier(assetId));
			}

			return assetIdsList;
		} catch (FileNotFoundException ffe) {
			// A missing file for the requested batch number surfaces as a BaseTeamsException.
			throw new BaseTeamsException("Error finding AssetId file", "Error finding AssetId file");
		} catch (IOException ioe) {
			throw new BaseTeamsException("Error reading AssetId file", "Error reading AssetId file");
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
				}
			}

		}
	}

	/**
	 * Validate request and parameters.
	 * 
	 * @param request
	 *            the request
	 * @param session
	 *            the session
	 * 
	 * @throws BaseTeamsException
	 *             the base teams exception
	 * 
	 * @see TeamsTask#validateRequestAndParameters(com.eldanex.server.common.task.TaskRequest, com.eldanex.security.SecuritySession)
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		super.assertParameterNotNull("bulk edit job", bulkEditJob);
		super.assertParameterNotNull("bulk edit request", bulkEditJob.getBulkEditRequest());
	}

	/**
	 * 
	 * Sends one time Start Event for every complete bulk edit job
	 * 
	 * @param request
	 * @param session
	 * @throws BaseTeamsException
	 */
	private void sendStartEvent(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		log.trace(">>sendStartEvent()");

		Event startEvent = null;
		startEvent = new Event(EventConstants.EventContextType.INFO, 2883584,
				BulkLogEvents.START_BULK_EDIT, new NameValue[] {
						new NameValue("Total Assets", bulkEditJob.getTotalNumberOfAssets().intValue()) });
		startEvent.setObjectType("JOB");
		startEvent.setObjectId(bulkEditJob.getJobId().toString());
		startEvent.setObjectName("Bulk Edit " + bulkEditJob.getJobId());
		EventPublisher.sendTeamsEvent(startEvent, false, session);
		log.trace("<<sendStartEvent()");

	}

	/**
	 * Sends one time finish event for every complete bulk edit job.
	 * 
	 * @param request
	 * 
	 * @param session
	 * @throws BaseTeamsException
	 */
	private void sendFinishEvents(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		log.trace(">>sendFinishEvent()");
		String eId = null;

		int totalAssets = bulkEditJob.getTotalNumberOfAssets();
		Event[] events = new Event[1];

		eId = Long.toString(bulkEditJob.getJobId());
		NameValue[] values = new NameValue[] { new NameValue("Total Assets", totalAssets),
				new NameValue("No failed", bulkEditJob.getFailedAssetids().size()) };

		events[0] = new Event(EventConstants.EventContextType.INFO, 2883584,
				BulkLogEvents.END_BULK_EDIT, values);
		events[0].setObjectName("Bulk Edit " + bulkEditJob.getJobId());
		events[0].setObjectId(eId);
		events[0].setObjectType("JOB");

		EventPublisher.sendTeamsEvents(events, false, session);
		log.trace("<<sendFinishEvent()");
	}

	private void setTotalNumberOfAssetsBulkedit() throws BaseTeamsException {
		// Reads the whole first batch file only to learn its size, which serves as the size of
		// every full batch.
		List<AssetIdentifier> firstBatchAssetIds = getAssetIdsToProcess(workingDir, 1);
		File[] assetIdsFile = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(workingDir)).listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File arg0, String arg1) {
				if (arg1.startsWith("assetIdsList")) {
					return true;
				} else {
					return false;
				}
			}
		});
		// The batch count is the number of files in the working directory whose names start with
		// "assetIdsList", so any other file with that prefix is counted too. The highest batch
		// file is taken to be number totalNoOfBatches.
		int totalNoOfBatches = assetIdsFile.length;
		List<AssetIdentifier> lastBatchAssetIds = getAssetIdsToProcess(workingDir, totalNoOfBatches);
		bulkEditJob.setTotalBatches(totalNoOfBatches);
		// Assumes every batch except the last holds as many ids as batch 1. For example, 4 batch
		// files with 500 ids in batch 1 and 120 in batch 4 give 3 * 500 + 120 = 1620 assets.
		bulkEditJob.setTotalNumberOfAssets(((totalNoOfBatches - 1) * firstBatchAssetIds.size()) + lastBatchAssetIds.size());
	}

}
