/*
 * Consumes media-analysis response messages from a JMS queue and writes the analysis results back
 * onto the analysed asset. onMessage reads the job parameters from a MapMessage, opens an internal
 * session for the given login and loads the queue entry for the job id. It then locks the asset
 * and either stores color information or builds and saves metadata: crop coordinates, or mapped
 * analysis fields plus speaker thumbnails and AI tags through processTagValues. The finally block
 * always stamps and stores the queue entry's end state, unlocks the asset and releases the session
 * and storage. On failure it also marks the transaction for rollback and deletes any speaker
 * content already created.
 */
package com.weldero.server.mediaanalysis.bean;

import com.eldanex.asset.AssetIdMap;
import com.eldanex.asset.BulkAssetResult;
import com.eldanex.asset.interfaces.AssetServiceLocal;
import com.eldanex.common.MetadataFieldConstants;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.io.ObjectSerializationUtils;
import com.eldanex.common.utils.LogUtils;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.MetadataCollection;
import com.eldanex.metadata.MetadataConstants;
import com.eldanex.metadata.MetadataTableField;
import com.eldanex.metadata.MetadataValue;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.session.interfaces.AuthenticationServiceLocal;
import com.eldanex.server.asset.metadata.task.RetrieveMetadataTask;
import com.eldanex.server.asset.metadata.task.SaveMetadataTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.content.entity.ContentInfoEntity;
import com.eldanex.server.content.task.DeleteContentTask;
import com.eldanex.server.content.task.RetrieveContentInfoTask;
import com.eldanex.server.metadata.entity.MetadataModelEntity;
import com.eldanex.server.metadata.task.AddDomainValueTask;
import com.eldanex.server.metadata.task.RetrieveModelsTask;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.weldero.asset.color.AssetColorInfo;
import com.weldero.asset.color.util.ColorInfoUtils;
import com.weldero.mediaanalysis.MAProcessThreadOutput;
import com.weldero.mediaanalysis.MediaAnalysisJobType;
import com.weldero.mediaanalysis.MediaAnalysisMetadataBuilder;
import com.weldero.mediaanalysis.MediaAnalysisMetadataHelper;
import com.weldero.mediaanalysis.MediaAnalysisQueue;
import com.weldero.mediaanalysis.MediaAnalysisQueueStatus;
import com.weldero.mediaanalysis.TagTableMetadataValues;
import com.weldero.server.asset.color.task.SaveAssetColorInfoTask;
import com.weldero.server.asset.crop.util.ImageCropUtil;
import com.weldero.server.mediaanalysis.task.RetrieveMediaAnalysisQueuebyJobIdTask;
import com.weldero.server.mediaanalysis.task.UpdateAssetsinMediaAnalysisQueueTask;
import com.weldero.server.mediaanalysis.util.MediaAnalysisServerUtil;
import com.weldero.tag.TagData;
import com.weldero.tag.TagType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;

import javax.annotation.Resource;
import javax.annotation.Resources;
import javax.ejb.ActivationConfigProperty;
import javax.ejb.MessageDriven;
import javax.ejb.MessageDrivenContext;
import javax.jms.ConnectionFactory;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.simple.JSONObject;

/**
 * Listens on the media response queue; the declared resources make the database and the XA
 * connection factory available to the tasks this bean runs.
 */
@MessageDriven(activationConfig = { @ActivationConfigProperty(propertyName = "destination", propertyValue = "java:global/jms/analysis/media-response-queue"), @ActivationConfigProperty(propertyName = "destinationType", propertyValue = "javax.jms.Queue") })
@Resources({ @Resource(type = DataSource.class, name = "jdbc/teamsdb", lookup = "java:jboss/jdbc/teamsdb"),
@Resource(type = ConnectionFactory.class, name = "jms/eldanex/XAConnectionFactory", lookup = "java:jboss/jms/JmsXA") })
public class MAJobResponseProcessingMDBean implements MessageListener {

	private static final Log log = LogFactory.getLog(MAJobResponseProcessingMDBean.class);

	// Injected by the container; the finally block of onMessage uses it to call setRollbackOnly
	// when processing failed.
	@Resource
	private MessageDrivenContext context;

	// Lets the context be supplied directly instead of through container injection.
	public void setContext(MessageDrivenContext context) {
		this.context = context;
	}

	protected MessageDrivenContext getMessageDrivenContext() {
		return context;
	}

	// Does all the work for one response message inside one try/catch/finally. Every failure is
	// caught here, recorded on the queue entry and logged, so no exception leaves the listener.
	public void onMessage(Message message) {

		log.debug (" >> Async processing of saving metadata of Media analysis");
		JSONObject metadataJsonObj = null;
		JSONObject assetJsonObj = null;
		MetadataCollection metadataMediaAnalysisCollection = null;
		MediaAnalysisMetadataHelper metadataHelper = null;
		Map<String, TeamsIdentifier> analysisFieldsToAttributesMap = null;
		MediaAnalysisQueue queue = null;
	      // Set by either catch block; in the finally it triggers the rollback and the deletion of
	      // speaker content created during this message.
	      boolean isthrownException = false;
	      // Becomes true only after lockAssets succeeds, so the finally unlocks only an asset that
	      // this call locked.
	      boolean isLocked = false;
		// Collects the content ids returned by successful speaker-thumbnail threads; these are
		// deleted again if the message fails.
		List<TeamsIdentifier> savedContentIdList = new ArrayList<TeamsIdentifier>();
		SecuritySession internalSession =null;
		String loginName = null;
		String jobId = null;
		String contentType = null;
		// Stays 0 when the message carries no OtmmJobId item.
		Long otmmJobId = 0L;
		String jobName = null;
		TaskRequest taskRequest = null;
		AuthenticationServiceLocal authenticationServiceLocal = null;
		AssetServiceLocal assetServiceLocal =null;
		Context ctx = null;

		try {

			// Any message that is not a MapMessage throws ClassCastException here; the Throwable
			// handler catches it while queue is still null, so no queue entry is updated.
			MapMessage mapMessage = (MapMessage) message;
			loginName = mapMessage.getString("LoginName");
			jobId= mapMessage.getString("JobID");
			contentType = mapMessage.getString("ContentType");
			// OtmmJobId and JobName are optional and are read only when present, because reading a
			// missing item would fail.
			if (mapMessage.itemExists("OtmmJobId")){
				otmmJobId = mapMessage.getLong("OtmmJobId");
			}
			if(mapMessage.itemExists("JobName")){
				jobName = mapMessage.getString("JobName");
			}

			String metadataModelId = mapMessage.getString("MetadataModelId");
			// valueOf throws IllegalArgumentException when JobType is missing or is not a constant
			// name; that ends in the Throwable handler.
			MediaAnalysisJobType jobType = MediaAnalysisJobType.valueOf(mapMessage.getString("JobType"));

			// Renames the worker thread to jobName_otmmJobId, e.g. "Scan_42", so log lines carry
			// the job; the finally reverts the name.
			if(jobName != null&& otmmJobId!= null){
				LogUtils.renameThread(
						new StringBuilder(jobName).append("_").append(otmmJobId).toString(),
						Thread.currentThread());
			}


			log.debug("Retreiving MA Queue by Job Id:" + jobId);
			// The analysis result arrives as a serialized JSONObject in the RMAResponseObj bytes.
			assetJsonObj = (JSONObject) ObjectSerializationUtils.deserializeObject(mapMessage.getBytes("RMAResponseObj"));

			ctx = new InitialContext();
			authenticationServiceLocal = (AuthenticationServiceLocal) ctx.lookup("java:module/AuthenticationBean!com.eldanex.security.session.interfaces.AuthenticationServiceLocal");
			// Every task below runs under this session for the message's login; the finally logs
			// it out.
			internalSession = authenticationServiceLocal.createLocalSession(loginName);
			if (LogUtils.IS_SESSION_LOGGING_ENABLED) {
				LogUtils.setSessionLogData(internalSession, "ASYNC-SERVER");
			}

			taskRequest = new TaskRequest();
			RetrieveMediaAnalysisQueuebyJobIdTask task = new RetrieveMediaAnalysisQueuebyJobIdTask(jobId);
			// A null queue entry skips all processing below, and the finally then does only
			// cleanup.
			queue = task.execute(taskRequest, internalSession).getResultObject();

			// Mapping configuration is needed only for jobs that are not color analysis. The
			// stored entry's job type decides this, while the message's JobType picks the mapping.
			if(queue != null && queue.getJobType() !=null && !StringUtils.equals(queue.getJobType().value,MediaAnalysisJobType.COLOR_ANALYSIS.value)){

				MediaAnalysisMetadataBuilder.getInstance().initialize();

				// For BITMAP content, IMAGE_ANALYSIS uses the configured image mappings.
				// INTELLIGENT_CROP maps only the recommended-crop field and uses an empty JSON
				// mapping. Any other bitmap job type leaves both values null.
				if(contentType.equals("BITMAP")){
					if(StringUtils.equals(jobType.value,MediaAnalysisJobType.IMAGE_ANALYSIS.value)){
						analysisFieldsToAttributesMap= MediaAnalysisMetadataBuilder.getInstance().getImageFieldsToAttributesMap() ;
						metadataJsonObj = MediaAnalysisMetadataBuilder.getInstance().getImageFieldsMappingJsonObj();
					}else if(StringUtils.equals(jobType.value,MediaAnalysisJobType.INTELLIGENT_CROP.value)){
						analysisFieldsToAttributesMap= new HashMap<>(1);
				        analysisFieldsToAttributesMap.put(MetadataFieldConstants.METADATA_FIELD_ID__RECOMMENDED_CROP.asString(), MetadataFieldConstants.METADATA_FIELD_ID__RECOMMENDED_CROP);
				        metadataJsonObj= new JSONObject();
					}
				}

				// VIDEO and AUDIO content use the video mappings whatever the job type.
				if(contentType.equals("VIDEO") || contentType.equals("AUDIO")){
					analysisFieldsToAttributesMap= MediaAnalysisMetadataBuilder.getInstance().getVideoFieldsToAttributesMap();
					metadataJsonObj = MediaAnalysisMetadataBuilder.getInstance().getVideoFieldsMappingJsonObj();
				}

				// Missing mappings abort the message; the BaseTeamsException handler marks the
				// queue entry as ERROR with this message.
				if(( metadataJsonObj == null) || (analysisFieldsToAttributesMap == null)){
					log.error("Error while loading the Metadata mapping configuration file");
					throw new BaseTeamsException("Error while loading the Metadata mapping configuration file", "Error while loading the Metadata mapping configuration file");
				}
			}

			if (queue != null){
				// Copies the message's job name and id onto the entry so they are stored with the
				// final status.
				queue.setJobName(jobName);
				queue.setOtmmJobId(otmmJobId);
				assetServiceLocal = (AssetServiceLocal) ctx.lookup("java:module/AssetBean!com.eldanex.asset.interfaces.AssetServiceLocal");

				// Lock the asset
				BulkAssetResult result = assetServiceLocal.lockAssets(queue.getAssetId().asAssetIdArray(), internalSession);
				if (!result.isSuccessful()) {
					BaseTeamsException bte = (BaseTeamsException) result.getExceptionForAssetId(queue.getAssetId());
					if (bte != null) {
						throw bte;
					} else {
						throw new BaseTeamsException("message.error.common.internal-processing-error", "An error occurred during lockAssets", queue.getAssetId());
					}
				}

				isLocked = true;

			  // Color analysis extracts color info from the response JSON and saves it directly;
			  // no metadata collection is saved in this branch.
			  if (queue != null && queue.getJobType() !=null && StringUtils.equals(queue.getJobType().value,MediaAnalysisJobType.COLOR_ANALYSIS.value)){

						List<AssetColorInfo> assetColorInfos = ColorInfoUtils.extractColorInfo(assetJsonObj);
						SaveAssetColorInfoTask saveAssetColorInfoTask = new SaveAssetColorInfoTask(queue.getAssetId(), assetColorInfos);
						saveAssetColorInfoTask.execute(taskRequest, internalSession);

				      queue.setErrorDetails("Color Analysis Completed!");
				      queue.setStatus(MediaAnalysisQueueStatus.COMPLETED);
			  }else{


					// A set, so a field id that several mapped names share is requested only once.
					Set<TeamsIdentifier> metadataFields = new HashSet<>();

					if (analysisFieldsToAttributesMap != null){
						for (TeamsIdentifier metadataField : analysisFieldsToAttributesMap.values()){
							metadataFields.add(metadataField);
						}
					}

					// For crop jobs, metadata is retrieved and the crop value set only when a
					// response exists and the model has the intelligent-crop field group.
					if (StringUtils.equals(queue.getJobType().value,MediaAnalysisJobType.INTELLIGENT_CROP.value)){
						// Intelligent Crop- Ratio based coordinates
						if (assetJsonObj != null){
							String ratioBasedCoord =ImageCropUtil.getRatioBasedCoordinates(assetJsonObj);
							if (ImageCropUtil.isIntelligentCropFieldGroupPresent(metadataModelId, taskRequest)){
								RetrieveMetadataTask retrieveMetadata = new RetrieveMetadataTask(queue.getAssetId().asAssetIdArray(), metadataFields.toArray(new TeamsIdentifier[0]));
								AssetIdMap<MetadataCollection> assetIdMap = retrieveMetadata.execute(taskRequest, internalSession).getResultObject();
								metadataMediaAnalysisCollection=assetIdMap.getAssociatedObjectForAssetId(queue.getAssetId());
								ImageCropUtil.setCropMetadata(metadataMediaAnalysisCollection,ratioBasedCoord);
							}
						}
						// An empty helper, so the finally still has a helper for executor shutdown
						// and the analysis-date update.
						metadataHelper = new MediaAnalysisMetadataHelper();
					} else {
						boolean tagFieldFound = false;

						// Check for tag metadata field.
						RetrieveModelsTask retrieveModelsTask = new RetrieveModelsTask(new TeamsIdentifier(metadataModelId));
						MetadataModelEntity metadataModelEntity = (MetadataModelEntity) retrieveModelsTask.execute(taskRequest, internalSession).getResultObject();
						if (metadataModelEntity != null && metadataModelEntity.getModel().findElementById(MetadataFieldConstants.METADATA_FIELD_ID_TAG) != null) {
							log.debug("Tag metadata field is mapped to the model. Model id - " + metadataModelId);
							metadataFields.add(MetadataFieldConstants.METADATA_FIELD_ID_TAG);
							metadataFields.add(MetadataFieldConstants.METADATA_FIELD_ID_TAG_CONFIDENCE);
							metadataFields.add(MetadataFieldConstants.METADATA_FIELD_ID_TAG_TYPE);
							metadataFields.add(MetadataFieldConstants.METADATA_FIELD_ID_TAG_ASSOCIATED_BY);
							metadataFields.add(MetadataFieldConstants.METADATA_FIELD_ID_TAG_ASSOCIATED_DATE);

							tagFieldFound = true;
							log.debug("Retrieving tag metadata fields along with RMA mapping fields");
						} else {
							// When the model lacks the tag field, the tag and confidence ids that
							// the mapping may have added are dropped, so the retrieval below does
							// not request them.
							log.debug("Tag metadata field is not mapped to the model. Model id - " + metadataModelId);
							if (metadataFields.contains(MetadataFieldConstants.METADATA_FIELD_ID_TAG)) {
								metadataFields.remove(MetadataFieldConstants.METADATA_FIELD_ID_TAG);
							}

							if (metadataFields.contains(MetadataFieldConstants.METADATA_FIELD_ID_TAG_CONFIDENCE)) {
								metadataFields.remove(MetadataFieldConstants.METADATA_FIELD_ID_TAG_CONFIDENCE);
							}
						}

						// Fetch asset's RMA domain metadata
						RetrieveMetadataTask retrieveMetadata = new RetrieveMetadataTask(queue.getAssetId().asAssetIdArray(), metadataFields.toArray(new TeamsIdentifier[0]));
						AssetIdMap<MetadataCollection> assetIdMap = retrieveMetadata.execute(taskRequest, internalSession).getResultObject();
						metadataMediaAnalysisCollection = assetIdMap.getAssociatedObjectForAssetId(queue.getAssetId());

						TagTableMetadataValues tagTableMetadataValues = null;
						if(tagFieldFound){
							tagTableMetadataValues = MediaAnalysisMetadataHelper.filterAITagTableValues(metadataMediaAnalysisCollection);
						}


						// The speaker content manager setting falls back to the default content
						// manager id when it is not set.
						String defaultContentManagerId =SystemSettingTaskHelper.getSystemSetting("IMPORT" , "SERVER", "DEFAULT_CONTENT_MANAGER_ID");

						String videoSpeakerContentManagerId =SystemSettingTaskHelper.getSystemSetting("IMPORT" , "SERVER", "VIDEO_SPEAKER_CONTENT_MANAGER_ID",defaultContentManagerId);


						metadataHelper = new MediaAnalysisMetadataHelper(metadataMediaAnalysisCollection, assetJsonObj, metadataJsonObj,internalSession,analysisFieldsToAttributesMap,videoSpeakerContentManagerId);
						// The media-analysis details table is updated only for bitmaps, keyed by
						// the queue entry id.
						if (contentType.equals("BITMAP")){
							metadataHelper.updateMADetailsTable(queue.getId());
						}

						       // logic to set metadata start
						metadataHelper.setMediaAnalysisMetadata();

						// Speaker processing runs on the helper's executor; the list holds one
						// future per started thread.
						metadataHelper.monitorVideoSpeakerContent();
						List<Future<MAProcessThreadOutput>> resultList = metadataHelper.getResultList();

						MetadataTableField tableField = (MetadataTableField) metadataMediaAnalysisCollection.findElementById(new TeamsIdentifier("ELDANEX.FIELD.MEDIAANALYSIS.SPEAKER.FACE.ID"));
						// Each future adds one row to the speaker face id table. On success the
						// row holds the thread's output as a content id, which is also kept for
						// deletion on failure. On failure it holds a null value, so the rows still
						// match the futures one to one. future.get blocks until that thread ends.
						for (Future<MAProcessThreadOutput> future : resultList) {
							MetadataValue value = new MetadataValue();

							Boolean status = future.get().getStatus();
							if (!status) {

								value.setValue(null);

							} else {
								value.setValue(future.get().getStandardOutContents());
								savedContentIdList.add(new TeamsIdentifier(future.get().getStandardOutContents()));
							}

							tableField.addValue(value);

						}

						// Process Tag attribute
						processTagValues(metadataMediaAnalysisCollection,tagTableMetadataValues,contentType,taskRequest,internalSession);
					}


					// Saves the collection for both the crop branch and the analysis branch.
					SaveMetadataTask metadataTask = new SaveMetadataTask(queue.getAssetId().asAssetIdArray(), metadataMediaAnalysisCollection);
					metadataTask.execute(taskRequest, internalSession);


					queue.setErrorDetails("Analysis Completed!");
					queue.setStatus(MediaAnalysisQueueStatus.COMPLETED);
			    }
			}

		} catch (BaseTeamsException e) {
			log.error("Failed to populate the metadata required for Media Analysis!", e);
	        isthrownException = true;
	        if (queue != null){
	        	queue.setStatus(MediaAnalysisQueueStatus.ERROR);
	        	queue.setErrorDetails(e.getMessage());
	        }
		} catch (Throwable t) {
			 log.error("Task execution failed: " + t, t);
		      isthrownException = true;
		      if (queue != null){
		        queue.setStatus(MediaAnalysisQueueStatus.ERROR);
		        queue.setErrorDetails(t.getMessage());
		      }
		}finally{
			// Stops the helper's thread pool after every message, whether or not it succeeded.
			if (metadataHelper != null){
				metadataHelper.executor.shutdown();
			}


      	   // The end time and final status are stored even after a failure; a failed update is
      	   // only logged so the remaining cleanup still runs.
      	   if (queue != null) {
      	   queue.setEndTime(Calendar.getInstance().getTime());

      	   UpdateAssetsinMediaAnalysisQueueTask queueTask = new UpdateAssetsinMediaAnalysisQueueTask(queue);
      	  try {
				queueTask.execute(taskRequest, internalSession).getResultObject();
			} catch (BaseTeamsException e) {
				log.warn("An error occurred while updating queue status");
				LogUtils.logException(e, null, false);
			}
      	   }

      	// The analysis date is updated for every job type except color analysis, on success and
      	// failure alike; metadataHelper may still be null if the failure came early.
      	if(queue != null && queue.getJobType() !=null && !StringUtils.equals(queue.getJobType().value, MediaAnalysisJobType.COLOR_ANALYSIS.value)){
	            try {
	            		new MediaAnalysisServerUtil( queue.getAssetId(),metadataHelper, internalSession, taskRequest).updateUOISMADate();
	            } catch (BaseTeamsException e) {
	            	log.error("Failed to update media analysis date", e);
	            }
         }

         // Unlock errors are logged rather than thrown, so logout and storage cleanup still
         // happen.
         if (isLocked) {
            try {
            	if (assetServiceLocal != null){
            		assetServiceLocal.unlockAssets(queue.getAssetId().asAssetIdArray(), internalSession);
            	}

            } catch (BaseTeamsException e) {
            	log.error("Failed to unlock asset", e);
            }
         }

          // Marks the container transaction for rollback, then looks up and deletes the speaker
          // content created before the failure; errors there are only warned.
          if (isthrownException) {
        	 context.setRollbackOnly();
        	 try {

		         	ContentInfoEntity[] rendEntities = new RetrieveContentInfoTask(savedContentIdList).execute(taskRequest, internalSession).getResultObject();
		         	DeleteContentTask dct = new DeleteContentTask(rendEntities,null, true);
		         	dct.execute(taskRequest, internalSession);

		         }
		         catch (Throwable t) {
		         	log.warn("An error occured deleting the videoSpeaker thumbnail files " +t.getMessage());
		        }
	        }
          // Logs out only a session that was created with a user id.
          if (internalSession != null && internalSession.getUserId() != null && taskRequest != null && authenticationServiceLocal != null) {
	            try {
	            	authenticationServiceLocal.logoutUser(internalSession, true);
	            } catch (Throwable e) {
	            	String stackTrace = ExceptionUtils.getFullStackTrace(e);
	            	log.warn("An error occurred while logging out internal session:" + stackTrace);
	            }
         }

          // Closes the storage context that all tasks in this message shared through taskRequest.
          if (taskRequest != null && taskRequest.getStorageContext() != null) {
            try {
               taskRequest.getStorageContext().close();
            } catch (Throwable e) {
            	String stackTrace = ExceptionUtils.getFullStackTrace(e);
            	log.warn("An error occurred while closing connections:" + stackTrace);
            }
         }
          // Clears session log data and restores the thread name set at the start.
          if (LogUtils.IS_SESSION_LOGGING_ENABLED) {
				LogUtils.clearSessionLogData("ASYNC-SERVER");
			}
			LogUtils.revertTheadName(Thread.currentThread());
		}
		log.debug (" << Async processing of saving metadata of Media analysis");
	}

	// Merges AI tag names from the tag table and the video keyword table into the existing AI tag
	// rows, skipping names already present or repeated. It fills matching confidence, type and
	// associated-by columns, writes the lists back, and adds new names to the tags domain.
	private void processTagValues(MetadataCollection metadataCollection, TagTableMetadataValues tableMetadataValues, String contentType, TaskRequest taskRequest, SecuritySession session) throws BaseTeamsException {
		log.trace(">>processTagValues()");
		MetadataTableField tagTableField = (MetadataTableField)metadataCollection.findElementById( MetadataFieldConstants.METADATA_FIELD_ID_TAG);
		if(tagTableField != null){
			MetadataValue[] metadataValues = tagTableField.getValues();
			List<MetadataValue> metadataValueList = new ArrayList<MetadataValue>();
			if(metadataValues != null ){
				metadataValueList.addAll(Arrays.asList(metadataValues));
			}

			// Keyword values are appended after tag values, so the combined list holds tags first
			// and then keywords.
			MetadataTableField keywordTableField = (MetadataTableField) metadataCollection.findElementById(new TeamsIdentifier("ELDANEX.FIELD.MEDIAANALYSIS.VIDEO.KEYWORD.NAME"));
			MetadataValue[] keywordMetadataValues = null;
			if(keywordTableField != null && keywordTableField.getValues() !=  null){
				keywordMetadataValues = keywordTableField.getValues();
				metadataValueList.addAll(Arrays.asList(keywordMetadataValues));
			}

			if(metadataValueList != null && metadataValueList.size() > 0 ){

				List<MetadataValue> associatedByMetadataValues = new ArrayList<MetadataValue>();
				List<MetadataValue> confidenceMetadataValues = new ArrayList<MetadataValue>();
				List<MetadataValue> tagTypeMetadataValues = new ArrayList<MetadataValue>();
				List<TagData> tagDataList = new ArrayList<TagData>();
				// Starts with the names already in the AI tag rows and grows with each accepted
				// name. A value is skipped when its name is on the asset or earlier in the list:
				// with existing ["cat"] and incoming ["cat","dog","dog"], only one "dog" is
				// accepted.
				ArrayList<String> tagNames = new ArrayList<String>(metadataValueList.size());
				List<MetadataValue> uniqueMetadataValueList = new ArrayList<MetadataValue>();
				MetadataTableField confidenceTableField = (MetadataTableField)metadataCollection.findElementById( MetadataFieldConstants.METADATA_FIELD_ID_TAG_CONFIDENCE);

				if(tableMetadataValues.getTagValues() != null){
					for (MetadataValue userValue : tableMetadataValues.getTagValues()) {
						tagNames.add(userValue.getStringValue());
					}
				}
				//Prepare the tag values need to be inserted
				int i = 0 ;
				for (MetadataValue metadataValue : metadataValueList) {
					if(tagNames.contains(metadataValue.getStringValue())){
						i++;
						continue;
					}
					tagNames.add(metadataValue.getStringValue());
					uniqueMetadataValueList.add(metadataValue);
					// Confidence values are collected only when the content is neither VIDEO nor
					// AUDIO.
					if(!"VIDEO".equals(contentType) && !"AUDIO".contentEquals(contentType)) {
					confidenceMetadataValues.add(confidenceTableField.getValueAt(i));
					}
					i++;
					//To fill domain tag
					TagData tagData = new TagData();
					tagData.setId(metadataValue.getStringValue());
					tagData.setDescription(metadataValue.getStringValue());
					tagData.setValue(metadataValue.getStringValue());
					tagData.setTagType(TagType.AI);
					tagData.setCreatedBy(session.getUserId());
					tagData.setCreatedDate(new Date());
					tagDataList.add(tagData);

					//To fill associated by
					MetadataValue associatedByMetadataValue = new MetadataValue();
					associatedByMetadataValue.setValue(session.getUserId().asString());
					associatedByMetadataValues.add(associatedByMetadataValue);
					//To fill tagType
					MetadataValue tagTypeMetadataValue = new MetadataValue();
					tagTypeMetadataValue.setValue(TagType.AI.name());
					tagTypeMetadataValues.add(tagTypeMetadataValue);
				}
				//prepare the updated lists. Added to newly prepared lists
				if(tableMetadataValues != null){
					if(tableMetadataValues.getTagValues() != null){
						tableMetadataValues.getTagValues().addAll(uniqueMetadataValueList);
					}
					if(tableMetadataValues.getTagTypeValues() != null){
						tableMetadataValues.getTagTypeValues().addAll(tagTypeMetadataValues);
					}
					if(tableMetadataValues.getTagAssociatedByValues() != null){
						tableMetadataValues.getTagAssociatedByValues().addAll(associatedByMetadataValues);
					}
					if(tableMetadataValues.getTagConfidenceValues() != null && confidenceMetadataValues.size() > 0){
						tableMetadataValues.getTagConfidenceValues().addAll(confidenceMetadataValues);
					}
				}
				//Update the metadata collection with new values
				MediaAnalysisMetadataHelper.updateTagTableValues(tableMetadataValues, metadataCollection);

				// The tags domain is updated only when at least one new name was accepted.
				if(tagDataList != null && tagDataList.size() > 0){
					//add new tag in domain
					log.debug( "Adding AI tags to tag domain");

					AddDomainValueTask addDomainValueTask = new AddDomainValueTask(tagDataList.toArray(new TagData[0]), MetadataConstants.TAGS_DOMAIN_ID);
					addDomainValueTask.execute(taskRequest, session);

				}
			}
		}
		log.trace("<<processTagValues()");
	}
}
