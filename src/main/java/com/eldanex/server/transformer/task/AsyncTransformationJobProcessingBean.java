/*
 * Consumes queued messages that report a finished remote transformation job and applies the job's
 * outcome on the server. onMessage unpacks the Java-serialized job details, the JSON job data
 * inside them and the JSON response from a MapMessage, then opens a local session for the
 * message's login name. processMessage loads the asset and, depending on the response status,
 * either applies the result through processTransformationResponse or runs failure handling. Both
 * paths choose a branch from the job type string: import, rollover, export, the literal
 * "ExportJob", attach preview and deep zoom. Whatever happens, onMessage's finally block records
 * the status with UpdateTransformationJobTask, logs the session out and closes the request's
 * storage context.
 */
package com.eldanex.server.transformer.task;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.services.AssetDataLoadRequest;
import com.eldanex.common.config.ConfigurationUtil;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.io.FileUtils;
import com.eldanex.common.io.ObjectSerializationUtils;
import com.eldanex.common.utils.LogUtils;
import com.eldanex.content.ContentInfo;
import com.eldanex.content.RenditionContentInfo;
import com.eldanex.dmts.Rendition;
import com.eldanex.dmts.TransformationJobRequest;
import com.eldanex.dmts.TransformationJobResponse;
import com.eldanex.dmts.TransformationResult;
import com.eldanex.dmts.TransformationStatus;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.event.EventConstants;
import com.eldanex.export.ExportAsset;
import com.eldanex.json.jackson.util.JacksonSerializationUtil;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.imprt.task.ImportTaskHelper;
import com.eldanex.server.common.plugin.ServerPluginResources;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.container.entity.ContainerEntity;
import com.eldanex.server.container.task.SetContainerRenditionsTask;
import com.eldanex.server.export.task.ExportTaskHelper;
import com.eldanex.server.export.util.ExportEventUtil;
import com.eldanex.server.security.session.task.CreateLocalSessionTask;
import com.eldanex.server.security.session.task.LogoutTask;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.eldanex.server.transformer.ExportTransformationResult;
import com.eldanex.server.transformer.RemoteExportTransformer;
import com.eldanex.server.transformer.RemoteImportTransformer;
import com.eldanex.server.transformer.RemoteTransformer;
import com.eldanex.server.transformer.TransformationUtil;
import com.eldanex.server.transformer.entity.TransformerInfoEntity;
import com.eldanex.server.transformer.impl.RolloverTransformer;
import com.eldanex.server.transformer.impl.VideoMetadataTransformer;
import com.eldanex.server.transformer.impl.VideoTransformer;
import com.eldanex.transformer.TransformationJobData;
import com.eldanex.transformer.TransformationJobDetails;
import com.weldero.deepzoom.DeepZoomInfo;
import com.weldero.job.JobClass;
import com.weldero.job.JobContext;
import com.weldero.job.JobPluginService;
import com.weldero.server.deepzoom.DeepZoomUtils;
import com.weldero.server.deepzoom.task.SaveDeepZoomInfoTask;
import com.weldero.server.job.factory.JobFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.annotation.Resources;
import javax.ejb.ActivationConfigProperty;
import javax.ejb.MessageDriven;
import javax.ejb.MessageDrivenContext;
import javax.jms.Destination;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The container calls onMessage once per message delivered to the queue named here, and the
 * resource declarations make the database and event destination available under the listed names.
 */
@MessageDriven(activationConfig = { 
		 @ActivationConfigProperty(propertyName = "destination", propertyValue = "java:global/jms/opentext/AsynctransformationJobProcessingQueue") 
		, @ActivationConfigProperty(propertyName = "destinationType", propertyValue = "javax.jms.Queue") })
@Resources({
@Resource(type = DataSource.class, name = "jdbc/teamsdb", lookup = "java:jboss/jdbc/teamsdb"),
@Resource(type = Destination.class, name = "jms/eldanex/EventDest", lookup = "java:global/jms/TEAMS/events")})
public class AsyncTransformationJobProcessingBean  implements MessageListener {
	
	 // Injected by the container and used only to mark the transaction for rollback when the
	 // status update or the connection close fails.
	 @Resource
	 private MessageDrivenContext context;
	 
	 // Shared by all instances; every method logs trace entry and exit through it.
	 private static final Log log = LogFactory.getLog(AsyncTransformationJobProcessingBean.class);
	
	/**
	 * This method processes the transformation response. First, it creates a session. Next, 
	 * the method determines whether the conversion have gone through successfully. Based on the status of the conversion, it processes the response.
	 * Finally, depending on the success of the conversion, events are sent when transformation events are enabled.
	 * 
	 * @param message
	 */
	@Override
	public void onMessage(Message message) {

		log.trace(">>onMessage()");
		// These are declared outside the try so the finally block can still record a status and
		// release the session when decoding or processing fails partway.
		SecuritySession securitySession = null;
		TransformationJobDetails jobDetails = null;
		TransformationJobData jobData = null;
		String transformationResponseJSON = null;
		TransformationJobResponse jobResponse = null;
		String status = null;
		// One TaskRequest is shared by every task run for this message, so they all use the same
		// storage context, which is closed once at the end of the finally block.
		TaskRequest request = new TaskRequest();
		try {
			MapMessage mapMessage = (MapMessage) message;
			// The job details must decode before anything else; if this or the job data parse
			// fails, jobData stays null and the finally block skips the status update entirely.
			jobDetails = (TransformationJobDetails) ObjectSerializationUtils.deserializeObject(mapMessage.getBytes("transformationJobDetails"));
			jobData = JacksonSerializationUtil.deserializeString(jobDetails.getTransformationJobData(), new TransformationJobData());
			// The thread is renamed only when a job type and a non-zero job id exist: a parent job
			// named BulkImport with id 42 gives BulkImport_42, and without a parent name the job
			// type is the prefix.
			if (jobData != null && jobData.getJobType() != null && jobData.getOtmmJobId() != 0) {
				if (jobData.getParentJobName() != null) {
					LogUtils.renameThread(jobData.getParentJobName() + "_" + jobData.getOtmmJobId(), Thread.currentThread());
				} else {
					LogUtils.renameThread(jobData.getJobType() + "_" + jobData.getOtmmJobId(), Thread.currentThread());
				}
			}
			transformationResponseJSON = (String) mapMessage.getObject("transformationResponseJSON");
			jobResponse = JacksonSerializationUtil.deserializeString(transformationResponseJSON,
					new TransformationJobResponse());			
			// This code is what gets stored for the job unless an exception reaches the catch
			// below, which replaces it with ProcessingError.
			status = jobResponse.getStatus().getCode();
			String loginName = (String) mapMessage.getObject("loginName");
			// If session creation throws, securitySession stays null; the status update still runs
			// and the logout is skipped.
			securitySession = createSession(loginName, request);
			// The setting defaults to FALSE, and only a case-insensitive TRUE turns transformation
			// events on; any other value leaves them off.
			String eventEnabled = SystemSettingTaskHelper.getSystemSetting("TRANSFORMER", "CONFIG",
					"TRANSFORMATION_EVENT_ENABLED", "FALSE");
			Boolean isTransformationEventEnabled = false;
			if (eventEnabled.equalsIgnoreCase("TRUE")) {
				isTransformationEventEnabled = true;
			}
			processMessage(transformationResponseJSON, jobResponse, jobData, jobDetails, isTransformationEventEnabled,
					request, securitySession);
		} catch (Exception e) {
			// The exception is logged and not rethrown, so the finally block can still persist the
			// job with this status.
			status = "ProcessingError";
			log.error("An error occured while processing the transformation job response:" + ExceptionUtils.getFullStackTrace(e));
		} finally {
			if (jobData != null) {
			// restartJob is true exactly when the job data says not to continue the transformation
			// chain, and it is handed to the update task unchanged.
			boolean restartJob = false;
			if (!jobData.isContinueTransformationChain()) {
				restartJob = true;
			}
			try {
				// For the export job class the response is serialized again because the export
				// branch attaches an ExportAsset to it with setExportAsset, so the stored JSON
				// carries that asset.
				if (jobData.getJobType().equalsIgnoreCase(JobClass.EXPORT.getPrompt())) {
					transformationResponseJSON = JacksonSerializationUtil.serializeObject(jobResponse);
				}
				// The update combines the DMTS job id and completion time from the job details,
				// the job instance id from the job data and the status decided above.
				UpdateTransformationJobTask task = new UpdateTransformationJobTask(transformationResponseJSON,
						jobDetails.getDmtsJobId(), jobData.getJobInstanceId(), status, restartJob,
						jobDetails.getCompleteTime());
				task.setOtmmJobId(jobData.getOtmmJobId());
				task.setJobName(jobData.getJobType());
				task.setParentJobName(jobData.getParentJobName());
				task.setSubJobId(jobData.getSubJobId());
				task.execute(request, securitySession);
				// Logout and the clearing of session log data run only after the update succeeds,
				// because an exception from the update jumps straight to the catch.
				if (securitySession != null) {
					new LogoutTask(false, securitySession.getUserId().toString(), null,
							Integer.valueOf(securitySession.getId()), false).execute(request, securitySession);
				}
				if (LogUtils.IS_SESSION_LOGGING_ENABLED) {
					LogUtils.clearSessionLogData("ASYNC-SERVER");
				}
			} catch (BaseTeamsException e) {
				log.error("an error occured while updating the transformation job status in DB " + e);
				// setRollbackOnly marks the container transaction, so the database work done for
				// this message is rolled back instead of committed.
				context.setRollbackOnly();
		    } finally {
				// the request's connection goes back to the pool whatever failed before (a refused login leaves no session)
				try {
					if (request.getStorageContext() != null) {
						request.getStorageContext().close();
					}
				} catch (BaseTeamsException e) {
					log.error("an error occured while closing the connection " + e);
					context.setRollbackOnly();
				}
			}
			// Written whenever jobData was decoded, even after a failure, so such a job leaves a
			// completion entry with its final status.
			log.info("ASSET TRANSFORMATION IS COMPLETED. JOB ID - [" + jobData.getOtmmJobId() + "],"
					+ (jobData.getSubJobId() != null ? " SUB JOB ID - [" + jobData.getSubJobId() + "]," : "")
					+ " DMTS JOB ID - [" + jobResponse.getJobId() + "], ASSET ID - ["
					+ jobDetails.getAssetId() + "]"
					+ (jobData.getTransformContent() != null && jobData.getTransformContent().getFile() != null
							? ", ASSET NAME - [" + jobData.getTransformContent().getFile().getName()
							: null)
					+ "] AND STATUS - [" + status + "]");
			}
			// This runs even when jobData is null, putting back the thread name so later work on
			// this thread is not labelled with this job.
			LogUtils.revertTheadName(Thread.currentThread());
		}
		log.trace("<<onMessage()");
	}

	/**
	 * Processes the message.
	 * 
	 * @param transformationResponseJSON
	 * @param jobResponse
	 * @param jobData
	 * @param jobDetails
	 * @param isTransformationEventEnabled
	 * @param request
	 * @param session
	 * @throws BaseTeamsException 
	 */
	private void processMessage(String transformationResponseJSON, TransformationJobResponse jobResponse,
			TransformationJobData jobData, TransformationJobDetails jobDetails, boolean isTransformationEventEnabled,
			TaskRequest request, SecuritySession session) throws BaseTeamsException {
		log.trace(">>processMessage()");
		// ResponseError marks a failed transformation; any other code, success included, is passed
		// on to processTransformationResponse.
		String status = jobResponse.getStatus().getCode();
		// The asset is loaded with content info before branching because both the success path and
		// the failure handling read it.
		AssetEntity assetEntity = TransformationUtil.retrieveAsset(jobDetails.getAssetId(), buildLoadRequest(), request,
				session);
		if (!status.equalsIgnoreCase("ResponseError")) {
			processTransformationResponse(transformationResponseJSON, jobData, jobResponse, jobDetails, assetEntity,
					isTransformationEventEnabled, request, session);
		} else {

			// When the job names a transformer, a remote one gets its failure callback;
			// transformers that are not RemoteTransformer are passed over by the instanceof check.
			if (jobData.getTransformerId() != null) {
				RetrieveTransformerInfoEntityTask task = new RetrieveTransformerInfoEntityTask();
				task.setTransformerId(jobData.getTransformerId());
				TransformerInfoEntity transformerEntity = task
						.execute(request, session).getResultObject();
				ServerPluginResources serverPluginResources = new ServerPluginResources(request.getStorageContext(),
						session);
				if (transformerEntity.getTransformer() instanceof RemoteTransformer) {
					RemoteTransformer transformer = (RemoteTransformer) transformerEntity.getTransformer();
					transformer.handleTransformationFailure(jobDetails, jobData, jobResponse, assetEntity.getAsset(),
							serverPluginResources);
				}
			}

			// The job types are tested in order and only one branch runs; the exact string
			// ExportJob is checked before the export job class prompt.
			if (jobData.getJobType().equals("ExportJob")) {
				Map<String, String> originalToRenamedFiles = jobData.getOriginalToRenamedFiles();
				if (originalToRenamedFiles != null && !originalToRenamedFiles.isEmpty()) {
					log.info("Renaming the files in working area to original names after transformations..");
					// Each renamed file is moved back to its original path; a missing file is
					// skipped silently, and any other error is logged so the remaining files are
					// still tried.
					for (String originalFile : originalToRenamedFiles.keySet()) {
						try {
							FileUtils.moveFile(new File(originalToRenamedFiles.get(originalFile)),
									new File(originalFile), false);
						} catch (FileNotFoundException fileNotFound) {
							continue;
						} catch (Exception e) {
							log.error("Unable to rename content files before/after transformations:"
									+ ExceptionUtils.getFullStackTrace(e));
						}
					}
				}
			} else if (jobData.getJobType().equalsIgnoreCase(JobClass.EXPORT.getPrompt())) {
				// A minimal ExportAsset carries the asset id, the transformation id as uId and a
				// fresh Asset holding only the name, which is all the failed-status event reads.
				ExportAsset expAsset = new ExportAsset(assetEntity.getAsset().getAssetId(), null);
				expAsset.setuId(jobData.getTransformationId());
				Asset asset = new Asset();
				asset.setName(assetEntity.getAsset().getName());
				expAsset.setAsset(asset);
				// Events are skipped when the request suppresses event sending.
				if(!request.isEventSendingSuppressed()){
					publishExportEvents(false, expAsset, jobData, jobResponse, session);
				}
			} else if (JobClass.DEEP_ZOOM.getPrompt().equals(jobData.getJobType())) {
				// On a failed deep zoom job, the deep zoom files for the work file are removed by
				// its absolute path.
				if (jobData != null && jobData.getTransformContent() != null
						&& jobData.getTransformContent().getFile() != null) {
					log.debug("Deleting files from Deep Zoom files location.");
					DeepZoomUtils.deleteDeepZoomFiles(null, jobData.getTransformContent().getFile().getAbsolutePath());
				}
			} else if (jobData.getTransformerId() != null) {
				publishEvents(assetEntity.getAsset(), jobResponse.getStatus(),
						jobData.getTransformerId().asString(), isTransformationEventEnabled, session);
			}
		}
		log.trace("<<processMessage()");
	}

	/**
	 * @param transformationResponseJSON
	 * @param transformationJobData
	 * @param response
	 * @param jobDetails
	 * @param assetEntity
	 * @param isTransformationEventEnabled
	 * @param request
	 * @param session
	 * @throws BaseTeamsException
	 */
	@SuppressWarnings("unchecked")
	private void processTransformationResponse(String transformationResponseJSON,
			TransformationJobData transformationJobData, TransformationJobResponse response,
			TransformationJobDetails jobDetails, AssetEntity assetEntity, boolean isTransformationEventEnabled,
			TaskRequest request, SecuritySession session) throws BaseTeamsException {
		log.trace(">>processTransformationResponse()");
		TransformerInfoEntity transformerEntity = null;
		// transformerEntity stays null when the job data names no transformer, while the import,
		// rollover, export and attach preview branches all read it, so those job types depend on a
		// transformer id.
		if (transformationJobData.getTransformerId() != null) {
			RetrieveTransformerInfoEntityTask task = new RetrieveTransformerInfoEntityTask();
			task.setTransformerId(transformationJobData.getTransformerId());
			transformerEntity = task.execute(request, session).getResultObject();
		}
		// The plugin resources give transformer callbacks this message's storage context and
		// session.
		ServerPluginResources serverPluginResources = new ServerPluginResources(request.getStorageContext(), session);
		if (transformationJobData.getJobType().equals(JobClass.IMPORT.getPrompt())
				|| transformationJobData.getJobType().equals(JobClass.ROLLOVER.getPrompt())) {
			// Import and rollover share this path: the transformer applies the response JSON to
			// the loaded asset using the transformer's configured arguments.
			RemoteImportTransformer transformer = (RemoteImportTransformer) transformerEntity.getTransformer();
			transformer.processTransformationResponseForImport(transformationResponseJSON, transformationJobData,
					assetEntity, transformerEntity.getTransformerInfo().getArguments(), serverPluginResources);
			String transformerType = transformerEntity.getTransformerInfo().getTransformerType();
			// Video, video metadata and rollover transformers skip this save; for other
			// transformers the asset updated above is saved under the transformer type.
			if (!(transformer instanceof VideoTransformer) && !(transformer instanceof VideoMetadataTransformer)
					&& !(transformer instanceof RolloverTransformer)) {
				ImportTaskHelper.saveAsset(Arrays.asList(assetEntity), transformerType, request, session);
			}
			// Events go out after the save, and with events disabled publishEvents sends nothing.
			publishEvents(assetEntity.getAsset(), response.getStatus(),
					transformationJobData.getTransformerId().toString(), isTransformationEventEnabled, session);
		} else if (transformationJobData.getJobType().equals(JobClass.EXPORT.getPrompt())) {
			RemoteExportTransformer transformer = (RemoteExportTransformer) transformerEntity.getTransformer();
			// The transformer returns the transformed master and supporting files, which are
			// recorded on an ExportAsset that is also attached to the response for the status
			// update in onMessage.
			ExportTransformationResult result = transformer.processTransformationResponseForExport(response,
					transformationJobData, assetEntity, transformerEntity.getTransformerInfo().getArguments(),
					serverPluginResources);
			ExportAsset expAsset = new ExportAsset(assetEntity.getAsset().getAssetId(), null);
			// Here uId comes from the response's external id, whereas the failure path uses the
			// job data's transformation id.
			expAsset.setuId(response.getExternalId());
			expAsset.setTransformed(true);
			expAsset.setMasterFile(result.getTransformedMasterContentFile());
			expAsset.setSupportingFiles(result.getTransformedSupportingContentFileList());
			response.setExportAsset(expAsset);
			Asset asset = new Asset();
			asset.setName(assetEntity.getAsset().getName());
			expAsset.setAsset(asset);
			// Setting original file
			expAsset.setOriginalWorkingAreaMasterFile(transformationJobData.getTransformContent().getFile());
			// Success or failure is taken from the transformer's result rather than from the
			// response status code.
			if(!request.isEventSendingSuppressed()){
			publishExportEvents(result.isTransformationSuccessful(), expAsset, transformationJobData, response,
					session);
			}
		} else if (transformationJobData.getJobType().equals("ExportJob")) {
			// Only the first operation result is read; its result file is resolved against the
			// DMTS working area setting after config variables are expanded.
			String resultFile = response.getOperationResults().get(0).getResultFile();
			File dmtsWorkingArea = new File(
					ConfigurationUtil.expandConfigVariables(SystemSettingTaskHelper.getSystemSetting(
							"CONTENT", "CONFIG",
							"DMTS_WORKING_AREA")));
			File generatedFile = null;
			// A blank result file is logged as an error, while a non-OK status that still produced
			// a file is only a warning.
			if (StringUtils.isNotBlank(resultFile)) {
				generatedFile = new File(dmtsWorkingArea, resultFile);
				if (!response.getOperationResults().get(0).getStatus()
						.equalsIgnoreCase("OK")) {
					log.warn("Write metadata reported warnings:"
							+ response.getOperationResults().get(0).getMessage());
				}
				log.info("Generated file is:" + generatedFile.getAbsolutePath());
				if (generatedFile.exists()) {
					TransformationJobRequest jobRequest = JacksonSerializationUtil
							.deserializeString(jobDetails.getTransformationRequest(), new TransformationJobRequest());

					// The source filename comes from the stored transformation request, and the
					// generated file is moved onto that name in the job's working dir; this move
					// passes true where the rename loops pass false.
					String originalFileName = jobRequest.getSourceFile().getFilename();
					File originalFile = new File(transformationJobData.getWorkingDir(), originalFileName);

					try {
						FileUtils.moveFile(generatedFile, originalFile, true);
					} catch (IOException e) {
						log.error("Unable to move file:" + ExceptionUtils.getFullStackTrace(e));
					}
				} else {
					log.error("Generated file doesn't exist:" + generatedFile.getAbsolutePath());
				}
			} else {
				log.error("Unable to write metadata for the job:" + response.getJobId() + " with error:"
						+ response.getOperationResults().get(0).getMessage());
			}
			// Renames are undone regardless of what happened to the generated file, with the same
			// skip-on-missing rule as the failure path.
			Map<String, String> originalToRenamedFiles = transformationJobData.getOriginalToRenamedFiles();
			if (originalToRenamedFiles != null && !originalToRenamedFiles.isEmpty()) {
				log.info("Renaming the files in working area to original names after transformations..");
				for (String originalFile : originalToRenamedFiles.keySet()) {
					try {
						FileUtils.moveFile(new File(originalToRenamedFiles.get(originalFile)), new File(originalFile),
								false);
					} catch (FileNotFoundException fileNotFound) {
						continue;
					} catch (Exception e) {
						log.error("Unable to rename content files before/after transformations:"
								+ ExceptionUtils.getFullStackTrace(e));
					}
				}
			}
			// The per-asset folder under the working dir, named by the asset id, is deleted last,
			// and a failure there is only logged.
			File destFolder = new File(transformationJobData.getWorkingDir(), jobDetails.getAssetId());
			try {
				org.apache.commons.io.FileUtils.deleteDirectory(destFolder);
			} catch (IOException e) {
				log.error("Unable to delete generated folder with path:" + destFolder.getAbsolutePath());
				log.error(ExceptionUtils.getFullStackTrace(e));
			}
		} else if (StringUtils.equals(transformationJobData.getJobType(), JobClass.ATTACH_PREVIEW.getPrompt())) {
			RemoteImportTransformer transformer = (RemoteImportTransformer) transformerEntity.getTransformer();
			transformer.processTransformationResponseForImport(transformationResponseJSON, transformationJobData,
					assetEntity, transformerEntity.getTransformerInfo().getArguments(), serverPluginResources);
			// A folder gets its renditions through container tasks tied to the asset that started
			// the job; any other asset simply has its renditions saved.
			if(assetEntity instanceof ContainerEntity){
				log.info("Setting thumbnail to folder.");
				String assetId = assetEntity.getAsset().getAssetId().asString();
				TeamsIdentifier id = new TeamsIdentifier(assetId);
				JobPluginService jobService = JobFactory.getInstance().getJobService();
				Long jobInstanceId = transformationJobData.getJobInstanceId();
				JobContext jobContext = jobService.retrieveJobContext(jobInstanceId);
				// The originating asset id is read from the job context found by job instance id;
				// when it is blank nothing is set on the folder and an error is logged.
				String originatingAssetIdStr = (String) jobContext.contextValue("originatingAssetId");
				if(StringUtils.isNotBlank(originatingAssetIdStr)){
					AssetIdentifier originatingAssetId = new AssetIdentifier(originatingAssetIdStr);
					RenditionContentInfo renditionContentInfo = assetEntity.getAsset().getRenditionContent();
					// Cloned content infos go to two separate tasks, THUMBNAIL first and then
					// PREVIEW.
					ContentInfo thumbnailContentInfo = renditionContentInfo.getThumbnailContent().clone();
					ContentInfo previewContentInfo = renditionContentInfo.getPreviewContent().clone();
					SetContainerRenditionsTask setThumbnailRenditionsTask = new SetContainerRenditionsTask(id, originatingAssetId, thumbnailContentInfo, null, "THUMBNAIL");
					setThumbnailRenditionsTask.execute(request, session);
					SetContainerRenditionsTask setPreviewRenditionsTask = new SetContainerRenditionsTask(id, originatingAssetId, previewContentInfo, null, "PREVIEW");
					setPreviewRenditionsTask.execute(request, session);
				} else{
					log.error("Unable to set thumbnail to folder.");
				}
			} else{
				ImportTaskHelper.saveAssetRenditions(Arrays.asList(assetEntity), request, session);
			}
		} else if (transformationJobData.getJobType().equals(JobClass.DEEP_ZOOM.getPrompt())) {
			// The deep zoom record is marked as not the original file and dated now; its path and
			// name are added below only if a matching rendition is found, otherwise it is saved
			// without them.
			DeepZoomInfo deepZoomInfo = new DeepZoomInfo();
			deepZoomInfo.setAssetId(new AssetIdentifier(jobDetails.getAssetId()));
			deepZoomInfo.setOriginalFile(false);
			deepZoomInfo.setCreatedDate(new Date());

			if (response.getOperationResults() != null) {
				log.debug(
						"Processing deep zoom transformation response. Job Id - "
								+ response.getJobId() + " and External Id - "
								+ response.getExternalId());
				List<TransformationResult> transformationResults = response.getOperationResults();
				if (transformationResults != null) {
					// Only the first operation result's renditions are searched, stopping at the
					// first href ending in dzi in any case: /tiles/image.DZI gives filename
					// image.DZI.
					TransformationResult transformationResult = transformationResults.get(0);
					if (transformationResult.getRenditions() != null) {
						for (Rendition rendition : transformationResult.getRenditions()) {
							if (rendition != null) {
								String href = rendition.getHref();
								if (href != null && href.toLowerCase().endsWith("dzi")) {
									deepZoomInfo.setFilePath(href);
									deepZoomInfo.setFilename(new File(href).getName());
									break;
								}
							}
						}
					}
				}
			}

			List<DeepZoomInfo> deepZoomInfos = new ArrayList<DeepZoomInfo>();
			deepZoomInfos.add(deepZoomInfo);
			SaveDeepZoomInfoTask saveDeepZoomInfosTask = new SaveDeepZoomInfoTask(deepZoomInfos);
			saveDeepZoomInfosTask.execute(request, session);
			log.debug("Deleting original file from Deep Zoom files location. File - "
					+ transformationJobData.getTransformContent().getFile().getAbsolutePath());
			// The original work file in the deep zoom location is deleted once the record has been
			// saved.
			transformationJobData.getTransformContent().getFile().delete();
		}
		log.trace("<<processTransformationResponse()");
	}
	
	/**
	 * This method sends event for successful/unsuccessful completion of conversion.
	 * 
	 * @param asset
	 * @param status
	 * @param transformerId
	 * @param isTransformationEventEnabled
	 * @param session 
	 * @throws BaseTeamsException 
	 */
	private void publishEvents(Asset asset, TransformationStatus status, String transformerId, boolean isTransformationEventEnabled, SecuritySession session) throws BaseTeamsException {
		log.trace(">>publishEvents()");
		// Nothing is sent when events are disabled. ResponseError sends the failed event; any
		// other status sends the finished event and then the converted-import event, both with the
		// asset's mime type.
		if(isTransformationEventEnabled){
			if (status.getCode().equalsIgnoreCase("ResponseError")) {
				TransformationUtil.sendTransformationEvent(asset,
						EventConstants.TRANSFORMATION_FAILED_EVENT_ID, transformerId,
						asset.getMimeType(), session);
			} else {
				TransformationUtil.sendTransformationEvent(asset,
						EventConstants.TRANSFORMATION_FINISHED_EVENT_ID, transformerId,
						asset.getMimeType(), session);
				
				TransformationUtil.sendAssetConvertedImportEvent(asset, null, session);
			}
		}
		log.trace("<<publishEvents()");
	}
	
	/**
	 * @param isSuccess
	 * @param expAsset
	 * @param jobData
	 * @param jobResponse
	 * @param session
	 * @throws BaseTeamsException
	 */
	private void publishExportEvents(boolean isSuccess, ExportAsset expAsset, TransformationJobData jobData,
			TransformationJobResponse jobResponse, SecuritySession session) throws BaseTeamsException {
		// Success sends the converted-export event for the whole ExportAsset; failure sends a
		// failed-status event keyed by job id and asset id with the asset name and the response's
		// status message.
		if (isSuccess) {
			ExportTaskHelper.sendAssetConvertedExportEvent(expAsset, session);
		} else {
			ExportEventUtil.sendAssetFailedStatusEvent(jobData.getOtmmJobId(), expAsset.getAssetId(), expAsset
					.getAsset().getName(), jobResponse.getStatus().getMessage(), session);
		}
	}

	private SecuritySession createSession(String loginName, TaskRequest request) throws BaseTeamsException {
		log.trace(">>createSession()");
		SecuritySession securitySession = null;
		// The task runs with a null session because none exists yet; the new session is then
		// registered for session logging under ASYNC-SERVER, which onMessage clears after logout.
		CreateLocalSessionTask createLocalSessionTask = new CreateLocalSessionTask(loginName);
		TaskResult<SecuritySession> taskResult = createLocalSessionTask.execute(request, null);
		securitySession = taskResult.getResultObject();
		if (LogUtils.IS_SESSION_LOGGING_ENABLED) {
			LogUtils.setSessionLogData(securitySession, "ASYNC-SERVER");
		}
		log.trace("<<createSession()");
		return securitySession;
}
	/**
	 * Creates and returns the asset load request.
	 * 
	 * @return
	 */
	private static AssetDataLoadRequest buildLoadRequest() {
		
		log.trace(">>buildLoadRequest()");

		AssetDataLoadRequest dataRequest = new AssetDataLoadRequest();
		// Only content info loading is switched on here; other load options keep the
		// AssetDataLoadRequest defaults.
		dataRequest.setLoadAssetContentInfo(true);
		
		log.trace("<<buildLoadRequest()");
		return dataRequest;	
	}

}
