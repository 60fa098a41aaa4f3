/*
 * Deletes every stored version of an activity definition after checking it is safe to do so, then
 * tidies the system settings that name it and tells the rest of the cluster. All versions are
 * loaded by id; the latest one must be locked by the caller, and any version whose batch job type
 * has in-progress job instances stops the deletion before anything is removed. Placement and
 * definitions are then deleted, and at most one of the default import or export settings is reset
 * if it names this activity. The name is also removed from the allowed-jobs list, and a
 * delete-batch-job message and a remote cache clear are broadcast. An empty or missing list raises
 * an invalid-request error instead.
 */
package com.weldero.server.activity.task;

import com.eldanex.cache.CacheConstants;
import com.eldanex.cache.CacheManagerBroadcastHelper;
import com.eldanex.common.CollectionSummary;
import com.eldanex.common.ejb.JNDIConstants;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.ErrorCode;
import com.eldanex.common.message.util.JmsUtil;
import com.eldanex.common.prefs.PrefDataId;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.system.entity.SystemStorageManager;
import com.eldanex.system.SystemConfigurationData;
import com.weldero.job.JobInstanceCollection;
import com.weldero.job.JobListCriteria;
import com.weldero.job.Status;
import com.weldero.server.activity.entity.ActivityDefinitionEntity;
import com.weldero.server.activity.entity.ActivityStorageManager;
import com.weldero.server.activity.util.ActivityUtils;
import com.weldero.server.job.factory.JobFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This task Deletes Activity
 * 
 * 
 */
public class DeleteActivityDefinitionTask extends TeamsTask<Void> {
	private static final Log log = LogFactory
			.getLog(DeleteActivityDefinitionTask.class);
	/**
	 * Holds Activity Id
	 */
	private TeamsIdentifier activityId;

	/**
	 * Constructor which takes Activity Id as argument
	 * 
	 * @param activityId
	 */
	public DeleteActivityDefinitionTask(TeamsIdentifier activityId) {
		this.activityId = activityId;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		// Rejects a null id up front; executeTask calls activityId.toString() for its log and
		// error messages.
		super.assertParameterNotNull("activityId", activityId);
	}

	@Override
	protected TaskResult<Void> executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		log.trace(">>executeTask().. DeleteActivityDefinitionTask");
		// The list can hold several versions of the definition, of which one is flagged as latest;
		// the whole list is passed to the delete below.
		List<ActivityDefinitionEntity> activityDefinitionEntityList = ActivityStorageManager
				.getInstance().retrieveActivityDefinitionById(activityId,
						request.getStorageContext());
		log.debug("Validating if there is a In Progress activity for activity definition with id :"
				+ activityId.toString());
		String activityName = null;
		if (activityDefinitionEntityList != null
				&& !activityDefinitionEntityList.isEmpty()) {

			// All checks in this loop finish before any delete call, so an exception from any
			// version leaves storage unchanged.
			for (ActivityDefinitionEntity activityDefinitionEntity : activityDefinitionEntityList) {
				// Only the latest version is lock-checked and names the activity, so a list with
				// no latest version leaves activityName null and no default setting below matches it.
				if (activityDefinitionEntity.isLatestVersion()) {
					ActivityUtils.validateActivityLockedbyCurrentUser(
							activityDefinitionEntity, session);
					activityName = activityDefinitionEntity
							.getActivityDefinition().getName();
				}
				// Versions without a batch job name skip the job lookup entirely.
				if (StringUtils.isNotBlank(activityDefinitionEntity
						.getBatchJobName())) {
					JobListCriteria jobListCriteria = new JobListCriteria();
					List<Status> status = new ArrayList<Status>();
					status.add(Status.INPROGRESS);
					jobListCriteria.setStatus(status);
					jobListCriteria.setJobTypes(Arrays
							.asList(activityDefinitionEntity.getBatchJobName()));
					// The criteria limit the search to INPROGRESS instances of this version's job
					// type; a null collection or null summary counts as no running jobs.
					JobInstanceCollection jobInstanceCollection = JobFactory
							.getInstance().getJobService()
							.retrieveJobInstances(null, jobListCriteria);
					if (jobInstanceCollection != null) {
						CollectionSummary collectionSummary = jobInstanceCollection
								.getCollectionSummary();
						if (collectionSummary != null
								&& collectionSummary.getTotalNumberOfItems() > 0) {
							// Any count above zero aborts, for example one running job of an older
							// version's batch job type.
							throw new BaseTeamsException(
									ErrorCode.ACTIVITIES.ACTIVITY_DEFINITION_DELETION_FAILED,
									"Cannot delete Activity definition with Id : "
											+ activityId.toString()
											+ " as there are In Progress instances associated with it");
						}
					}
				}
			}
			log.debug("Deleting activity definition with id :"
					+ activityId.toString());
			// Placement for the id is removed before the definition rows themselves.
			ActivityStorageManager.getInstance().deleteActivityPlacement(
					activityId, request.getStorageContext());
			ActivityStorageManager.getInstance().deleteActivityDefinitions(
					activityDefinitionEntityList, request.getStorageContext());
			// Records whether any system setting was changed here; it is sent below as the
			// clearCache flag.
			boolean settingUpdated = false;
			PrefDataId id = new PrefDataId("JOB", "CONFIG", "DEFAULT_IMPORT");
			SystemConfigurationData data = SystemStorageManager.getInstance()
					.retrieveSystemConfigurationDataByPrefDataIdTask(id,
							request.getStorageContext());
			// The comparison ignores case; with no default import configured there is nothing to
			// reset.
			if (data != null && activityName != null && activityName.equalsIgnoreCase(data.getValue())) {
				PrefDataId inheritedImportId = new PrefDataId("JOB", "CONFIG",
						"INHERITED_IMPORT_DEFINITION_ID");
				SystemConfigurationData inheritedImportData = SystemStorageManager
						.getInstance()
						.retrieveSystemConfigurationDataByPrefDataIdTask(
								inheritedImportId, request.getStorageContext());
				if (inheritedImportData != null
						&& inheritedImportData.getValue() != null) {
					// For example, an inherited import value of X makes X the new default; with no
					// inherited value the default falls back to the literal Import.
					data.setValue(inheritedImportData.getValue());
					log.debug("Default import setting updated to "
							+ inheritedImportData.getValue());
					
				} else {
					data.setValue("Import");
				}
				SystemStorageManager.getInstance().addOrUpdateSystemSetting(
						data, request.getStorageContext());	
				settingUpdated = true;
			}
			// The export default is checked only when the import default was not reset, so a
			// single deletion resets at most one of the two.
			if (!settingUpdated) {
				id = new PrefDataId("JOB", "CONFIG", "DEFAULT_EXPORT");
				data = SystemStorageManager.getInstance()
						.retrieveSystemConfigurationDataByPrefDataIdTask(id,
								request.getStorageContext());
				if (data != null && activityName != null && activityName.equalsIgnoreCase(data.getValue())) {
					PrefDataId inheritedExportId = new PrefDataId("JOB",
							"CONFIG", "INHERITED_EXPORT_DEFINITION_ID");
					SystemConfigurationData inheritedExportData = SystemStorageManager
							.getInstance()
							.retrieveSystemConfigurationDataByPrefDataIdTask(
									inheritedExportId,
									request.getStorageContext());
					if (inheritedExportData != null
							&& inheritedExportData.getValue() != null) {
						data.setValue(inheritedExportData.getValue());
						log.debug("Default export setting updated to "
								+ inheritedExportData.getValue());
						
					} else {
						data.setValue("Export");
					}
					SystemStorageManager.getInstance()
							.addOrUpdateSystemSetting(data,
									request.getStorageContext());
					settingUpdated = true;
				}
			}
			PrefDataId prefDataId = new PrefDataId("JOB", "CONFIG",
					"JOBS_ALLOWED_TO_USERS");
			SystemConfigurationData systemConfigurationData = SystemStorageManager
					.getInstance().retrieveSystemConfigurationDataByPrefDataIdTask(
							prefDataId, request.getStorageContext());
			if(systemConfigurationData!=null){
				 boolean valueExists = false;
				String settingValue = systemConfigurationData.getValue();
				if(settingValue!=null){
					// Entries are split on commas without trimming, so an entry with surrounding
					// spaces does not match; a null activityName matches nothing because
					// equalsIgnoreCase(null) is false.
					String [] values = settingValue.split(",");
					if(values!=null){
						for(String value : values){
							if(value.equalsIgnoreCase(activityName)){
								valueExists = true;
								break;
							}
						}
					}
					if(valueExists){
						// Every entry that matches the name whole, ignoring case, is dropped and the
						// others are joined again in their order.
						List<String> keptValues = new ArrayList<String>();
						for(String value : values){
							if(!value.equalsIgnoreCase(activityName)){
								keptValues.add(value);
							}
						}
						// For example, A,Build,C with activityName build becomes A,C.
						settingValue = StringUtils.join(keptValues, ",");
						systemConfigurationData.setValue(settingValue);	
						SystemStorageManager.getInstance()
						.addOrUpdateSystemSetting(systemConfigurationData,
								request.getStorageContext());
						settingUpdated = true;
					}			
				}
			}
			Map<String, Object> messageMap = new HashMap<String, Object>();
			// The name comes from the first entry of the list, which is not necessarily the latest
			// version.
			messageMap.put(
					"activityName",
					activityDefinitionEntityList.get(0)
							.getActivityDefinition().getName());
			messageMap.put("clearCache", settingUpdated);
			// Sets the message's deleteAll flag to true.
			messageMap.put("deleteAll", true);
			String destinationName = JNDIConstants.MESSAGING_DESTINATION_JNDI_LOCAL_PREFIX
					+ "/jms/opentext/DeleteBatchJob";
			log.debug("Sending clustered message to delete batch job : "
					+ activityDefinitionEntityList.get(0)
							.getActivityDefinition().getName());
			// The delete-batch-job destination travels inside the map, while the message itself
			// goes to the broadcast destination tagged with MESSAGE_TYPE ACTIVITY.
			messageMap.put("DESTINATION_NAME", destinationName);
			messageMap.put("MESSAGE_TYPE", "ACTIVITY");
			JmsUtil.sendMessages(
					JmsUtil.XA_CONNECTION_FACTORY_JNDI_NAME,
					JNDIConstants.MESSAGING_DESTINATION_JNDI_LOCAL_PREFIX
							+ "/jms/opentext/message-broadcast",
					"MESSAGE_BROADCAST",
					JmsUtil.buildMessageListForOneMessageMap(messageMap), true,
					true);
			CacheManagerBroadcastHelper cachemanagerbroadcasthelper = new CacheManagerBroadcastHelper(
					CacheConstants.CACHE_TOPIC_SERVER,
					new String[] { "ACTIVITY_INFO" });
			// Clears the remote ACTIVITY_INFO cache category once the definitions are gone.
			cachemanagerbroadcasthelper.clearRemoteCacheCategories();
		} else {
			// Reached when no version exists for the id; nothing has been deleted.
			throw new BaseTeamsException(ErrorCode.ACTIVITIES.INVALID_REQUEST,
					"Activity definition with Id : " + activityId.toString()
							+ " doesnot exists.");
		}
		log.trace("<<executeTask().. DeleteActivityDefinitionTask");
		return new TaskResult<Void>();
	}
}
