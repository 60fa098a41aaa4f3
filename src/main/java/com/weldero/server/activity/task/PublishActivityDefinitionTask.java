/*
 * Publishes the latest stored version of an activity definition as a batch job. executeTask loads
 * the entity and checks that the caller holds its lock. It then parses the definition text, orders
 * its actions from the start activity, writes a versioned job XML under the jobs directory and
 * marks the definition published. After saving the entity it updates the job settings through
 * updateSystemSettings, broadcasts a message carrying the XML and reloads the bean application
 * context. On any failure the XML is moved to a failed directory and the error is rethrown as a
 * BaseTeamsException; the job and activity caches are cleared in every case.
 */
package com.weldero.server.activity.task;

import com.eldanex.common.TeamsConstants;
import com.eldanex.common.cache.CacheManager;
import com.eldanex.common.ejb.JNDIConstants;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.ErrorCode;
import com.eldanex.common.message.util.JmsUtil;
import com.eldanex.common.prefs.PrefDataId;
import com.eldanex.common.prefs.TPrefJApi;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.system.entity.SystemStorageManager;
import com.eldanex.system.SystemConfigurationData;
import com.weldero.activity.ActivityAction;
import com.weldero.activity.ActivityDefinition;
import com.weldero.server.activity.ActivityBatchDefinition;
import com.weldero.server.activity.entity.ActivityDefinitionEntity;
import com.weldero.server.activity.entity.ActivityStorageManager;
import com.weldero.server.activity.util.ActivityUtils;
import com.weldero.server.job.factory.BeanFactory;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PublishActivityDefinitionTask extends TeamsTask<Void>
{
	private static final Log log = LogFactory.getLog( PublishActivityDefinitionTask.class );

	private TeamsIdentifier activityDefinitionId;
	/**
	 * When true, a published import or export job also becomes the default import or export
	 * setting; the flag is also sent in the broadcast message.
	 */
	private boolean updateSettings;
	
	public PublishActivityDefinitionTask(TeamsIdentifier activityDefinitionId, boolean updateSettings) 
	{
		this.activityDefinitionId = activityDefinitionId;
		this.updateSettings=updateSettings;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException 
	{
		// Only the id is checked; updateSettings is a primitive and cannot be null.
		super.assertParameterNotNull("id", activityDefinitionId);
	}

	@Override
	protected TaskResult<Void> executeTask(TaskRequest request,	SecuritySession session)
			throws BaseTeamsException 
	{
    	log.trace(">>executeTask()");
		// Only the latest version is published, and its version number becomes part of the job
		// file name and the job name.
		ActivityDefinitionEntity activityDefinitionEntity = ActivityStorageManager.getInstance( ).retrieveLatestActivityDefinition(
				activityDefinitionId, request.getStorageContext());
		
		// The lock check comes before any file is written or the entity is changed.
		ActivityUtils.validateActivityLockedbyCurrentUser(activityDefinitionEntity, session);
		
		if(activityDefinitionEntity != null){
			ActivityDefinition activityDefinition = activityDefinitionEntity.getActivityDefinition();
			
			// An already published definition, or an entity without a definition, falls through to
			// an empty result, so publishing twice does nothing the second time.
			if(activityDefinition!= null && !activityDefinition.isPublished())
			{
				log.debug("Publishing activity definition. Activity name - " + activityDefinition.getName());
				String definition = activityDefinition.getDefinition();
				// If parsing yields null, nothing is written or stored, and only the success debug
				// line below is logged.
				ActivityBatchDefinition activityBatchDefinition = ActivityUtils.parseActivityDefinition(definition);
				
				String activityDirPath = null;
				if(activityBatchDefinition != null){
					LinkedHashMap<String, ActivityAction> activityActionMap = new LinkedHashMap<String, ActivityAction>();
					// arrangeActivityActions fills the insertion-ordered map starting from the
					// start activity id, so the map keeps the order in which the actions were
					// arranged.
					ActivityUtils.arrangeActivityActions(activityBatchDefinition.getStartActivityId(), activityActionMap, 
							new ArrayList<>(), activityBatchDefinition );
					activityBatchDefinition.setActivityActionMap(activityActionMap);
					
					int version = activityDefinitionEntity.getVersion();
					// Example: a batch named Import at version 3 gives the directory
					// <home>/data/jobs/Import, the file ImportV3.xml inside it, and the stored job
					// name ImportV3.
					activityDirPath = TeamsConstants.TEAMS_HOME_DIR +  "/data/jobs/" + activityBatchDefinition.getName();
					String jobsDirPath = TeamsConstants.TEAMS_HOME_DIR + "/data/jobs";
					// The directory and the file path are both checked against the jobs directory
					// before anything is created, so a name that resolves outside it, such as one
					// containing "../", is rejected with an exception.
					assertWithinDirectory(jobsDirPath, activityDirPath);
					assertWithinDirectory(jobsDirPath, activityDirPath + "/" + activityBatchDefinition.getName() + "V" + version + ".xml");
					File activityDir = new File(activityDirPath);
					
					// mkdir creates only this final directory level, not any missing parents.
					if(!activityDir.exists())
						activityDir.mkdir();
					
					try {
						String xmlContent = ActivityUtils.prepareBatchJobXMLContent(version, activityBatchDefinition);
						log.debug("Creating spring batch job configuration file. File name - " 
								+ activityBatchDefinition.getName() + "V" + version + ".xml");
						// The XML is written to disk before updateBatchJobXML is called with true;
						// the catch block calls the same method with false for the same name and
						// version.
						ActivityUtils.createBatchJobXML(activityDirPath + "/" + activityBatchDefinition.getName() + "V" + version + ".xml", xmlContent);
						ActivityUtils.updateBatchJobXML(activityBatchDefinition.getName(), version, true);					
						// The entity is changed and saved only after the XML has been written and
						// registered; the form id from the batch definition replaces the stored
						// one.
						activityDefinitionEntity.setBatchJobName(activityBatchDefinition.getName() + "V" + version);
						activityDefinitionEntity.getActivityDefinition().setPublished(true);
						activityDefinitionEntity.getActivityDefinition().setLastUpdated(new Date());
						activityDefinitionEntity.getActivityDefinition().setActivityFormId(new TeamsIdentifier(activityBatchDefinition.getActivityFormId()));
						ActivityStorageManager.getInstance( ).updateActivityDefinition(activityDefinitionEntity, request.getStorageContext());
												
						// Settings are updated inside the try after the definition is saved, so a
						// settings failure still moves the XML to the failed directory and is
						// reported to the caller.
						updateSystemSettings(activityBatchDefinition, updateSettings, request, session);   				
						
						// The map carries the name, version, XML and settings flag, and names the
						// CreateBatchJob destination under DESTINATION_NAME; the map itself is
						// sent to the broadcast destination.
						Map<String, Object> messageMap = new HashMap<>();
						messageMap.put("activityName", activityBatchDefinition.getName());
						messageMap.put("version", version);
						messageMap.put("xmlContent", xmlContent);	
						messageMap.put("updateSettings", updateSettings);	
						String destinationName = JNDIConstants.MESSAGING_DESTINATION_JNDI_LOCAL_PREFIX + "/jms/opentext/CreateBatchJob";
						
						messageMap.put( "DESTINATION_NAME", destinationName);
						messageMap.put( "MESSAGE_TYPE", "ACTIVITY");
						JmsUtil.sendMessages(
								JmsUtil.XA_CONNECTION_FACTORY_JNDI_NAME,
								JNDIConstants.MESSAGING_DESTINATION_JNDI_LOCAL_PREFIX + "/jms/opentext/message-broadcast",
								"MESSAGE_BROADCAST",
								JmsUtil.buildMessageListForOneMessageMap(messageMap),
								true,
								true );
						
						
						// Reloading the context is the last step, after the new XML is on disk and
						// registered.
						BeanFactory.getInstance().reloadApplicationContext();
					} catch(Exception e){
						// On failure the XML registration is first reverted with false, and then
						// the file is moved aside.
						ActivityUtils.updateBatchJobXML(activityBatchDefinition.getName(), version, false);					
						File activityFile = new File(activityDirPath + "/" + activityBatchDefinition.getName() + "V" + version + ".xml" );
				        try{
				            if(activityFile.exists()){
				            	File failedDir = new File(TeamsConstants.TEAMS_HOME_DIR + File.separator +"data" + File.separator + 
				            			"jobs" + File.separator + "failed");
				            	
				            	if(!failedDir.exists()) failedDir.mkdir();
				            	
				            	log.info("Moving Spring Batch configuration file to failed directory. Name - " + activityFile.getName());
				                // A file of the same name already in the failed directory is
				                // overwritten because of REPLACE_EXISTING.
				                Files.move(Paths.get(activityFile.getAbsolutePath()), Paths.get(failedDir + "/" + activityFile.getName()), StandardCopyOption.REPLACE_EXISTING);               
				            }            
				        }catch(IOException e1){
				        	// A failed move is only logged, so the original exception still
				        	// reaches the caller.
				        	log.error("An error occurred while moving file to failed directory", e1);             
				        }
						// A BaseTeamsException keeps its own code and message; any other exception
						// is wrapped with the generic code.
						if ( e instanceof BaseTeamsException )
						{
							throw (BaseTeamsException)e;
						}else {
							throw new BaseTeamsException( ErrorCode.COMMON.GEN, "An unknown error occured.", e );
						}				        
					} finally {
						// Both cache categories are cleared on success and on failure alike, so
						// later reads reload job and activity data.
						CacheManager.getInstance().removeCachedCategory("JOB_INFO");
						CacheManager.getInstance().removeCachedCategory("ACTIVITY_INFO");
					}					
				}
				// This line also runs when parsing returned null, even though nothing was written.
				log.debug("Activity definition[" + activityDefinition.getName() + "] is published successfully.");
			}
		}
		
		// The result carries no object; callers learn of a failure only through the thrown
		// exception.
		TaskResult<Void> taskResult = new TaskResult<>();
		log.trace("<<executeTask()");
		return taskResult;
	}

	/**
	 * Resolves both paths with getCanonicalPath, which removes "." and ".." and follows symbolic
	 * links, and then requires the target to start with the base plus a separator. Example: base
	 * /h/data/jobs and target /h/data/jobs/../x resolve to /h/data/x, which fails the check. The
	 * base path itself also fails, because the trailing separator is required. An IOException
	 * during resolution is wrapped in a BaseTeamsException.
	 */
	private static void assertWithinDirectory(String baseDirPath, String path) throws BaseTeamsException
	{
		try {
			String base = new File(baseDirPath).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			if (!target.startsWith(base + File.separator)) {
				throw new BaseTeamsException(ErrorCode.COMMON.GEN, "Invalid activity name.");
			}
		} catch (IOException e) {
			throw new BaseTeamsException(ErrorCode.COMMON.GEN, "Unable to resolve activity job path.", e);
		}
	}
	/**
	 * Adds the activity name to the comma-separated JOBS_ALLOWED_TO_USERS setting unless it is
	 * already there. When updateSettings is set and the job is an import or export, it also stores
	 * the name as DEFAULT_IMPORT or DEFAULT_EXPORT. If JOBS_ALLOWED_TO_USERS is not found, nothing
	 * is changed, including the defaults.
	 */
	public void updateSystemSettings(ActivityBatchDefinition activityBatchDefinition,boolean updateSettings, TaskRequest request, SecuritySession session) throws BaseTeamsException{
		log.trace(">>updateSystemSettings");
		
		boolean valueExists=false;
		
		PrefDataId prefDataId = new PrefDataId("JOB","CONFIG", "JOBS_ALLOWED_TO_USERS");
		//Get the SystemConfigurationData for job.
		SystemConfigurationData systemConfigurationData = SystemStorageManager.getInstance( ).retrieveSystemConfigurationDataByPrefDataIdTask(prefDataId, request.getStorageContext());
		if(systemConfigurationData!=null){
			String value = systemConfigurationData.getValue();
			String []values=null;
			if(value!=null){
				values=value.split(",");
				if(values!=null){
					// Matching ignores case but does not trim. Example: "ImportA,exportB" already
					// contains "ExportB", so nothing is saved, while "Report" gives
					// "ImportA,exportB,Report"; an entry " Report" with a space would not match.
					for (String val : values) {
						if(val.equalsIgnoreCase(activityBatchDefinition.getName())){
							valueExists=true;
							break;
						}
					}
					if(!valueExists)
						value = value+","+activityBatchDefinition.getName();
				}
			}else if (value==null){
				// A null value becomes just the name, with no leading comma.
				value=activityBatchDefinition.getName();
			}
			// Storage is written only when the name was actually added.
			if(!valueExists){
				systemConfigurationData.setValue(value);
				SystemStorageManager.getInstance( ).addOrUpdateSystemSetting(systemConfigurationData, request.getStorageContext());
			}
			TPrefJApi tPrefJApi = new TPrefJApi();
			//If the new created IMPORT or EXPORT should be set as the default setting.
			if(updateSettings){
				if(activityBatchDefinition.isImport() || activityBatchDefinition.isExport()){
					String settingName =null;
					// Import wins when both flags are true, so only DEFAULT_IMPORT is set in that
					// case.
					if(activityBatchDefinition.isImport()){
							log.info("Updating default import setting. Value -" + activityBatchDefinition.getName());
							settingName="DEFAULT_IMPORT";
						}
					else if(activityBatchDefinition.isExport()){
							log.info("Updating default export setting. Value -" + activityBatchDefinition.getName());
							settingName="DEFAULT_EXPORT";
						}
					PrefDataId prefDataIdImport = new PrefDataId("JOB","CONFIG", settingName);
					SystemConfigurationData systemConfigurationDataImportExport = SystemStorageManager.getInstance( ).retrieveSystemConfigurationDataByPrefDataIdTask(prefDataIdImport, request.getStorageContext());
					systemConfigurationDataImportExport.setValue(activityBatchDefinition.getName());
					SystemStorageManager.getInstance( ).addOrUpdateSystemSetting(systemConfigurationDataImportExport, request.getStorageContext());
					// Both default caches are cleared, whichever of the two settings was written.
					tPrefJApi.deleteCache("JOB","CONFIG", "DEFAULT_IMPORT");
					tPrefJApi.deleteCache("JOB","CONFIG", "DEFAULT_EXPORT");
				}
			}	
			// The allowed-jobs cache is cleared even when the stored value did not change.
			tPrefJApi.deleteCache("JOB","CONFIG", "JOBS_ALLOWED_TO_USERS");
		}
		
		log.trace("<<updateSystemSettings");
	}

}
