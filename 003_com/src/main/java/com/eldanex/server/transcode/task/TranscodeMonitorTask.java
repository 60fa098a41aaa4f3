/*
 * Polls the proxy transcode queue and starts BPM transcode processes for queued video assets. Each
 * run first settles queue entries already INPROCESS from the state of their BPM process instances.
 * It then works out how many more may start under the PROXY_TRANSCODE_BATCH_SIZE preference and
 * takes assets from TranscodeQueueTask. Each asset is either marked ERROR or has a transcode
 * process started and is marked INPROCESS with its start time and process id. A static flag is set
 * on entry and cleared on exit, and a call that finds it set returns null at once.
 */
package com.eldanex.server.transcode.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.bpm.EldanexBpmException;
import com.eldanex.bpm.BPMService;
import com.eldanex.bpm.BpmAuthenticationException;
import com.eldanex.bpm.BpmConnectionException;
import com.eldanex.bpm.ProcessDefinitionId;
import com.eldanex.bpm.ProcessInstance;
import com.eldanex.bpm.ProcessInstanceId;
import com.eldanex.bpm.ProcessInstanceStatus;
import com.eldanex.bpm.context.ProcessContextFactory;
import com.eldanex.bpm.context.TranscodeProcessContext;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.prefs.Preferences;
import com.eldanex.content.ContentInfo;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.bpm.factory.BPMServiceFactoryImpl;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.storage.StorageContext;
import com.eldanex.server.video.entity.VideoAssetStorageManager;
import com.eldanex.server.video.task.AddVideoProxyQueueTask;
import com.eldanex.server.video.task.GetProxyContentForVideoAssetTask;
import com.eldanex.server.video.task.UpdateVideoToProxyQueueStatusTask;
import com.eldanex.video.VideoConstants;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * executeTask returns null on every path; all outcomes are written to the proxy queue through
 * other tasks.
 */
public class TranscodeMonitorTask extends TeamsTask {

	/**
	 * Busy marker shared by all instances. executeTask sets it on entry; it is cleared in
	 * executeTask's finally block and before each rethrown BPM authentication failure.
	 */
	private static Boolean flag = false;
	private static final Log log = LogFactory.getLog(TranscodeMonitorTask.class);
	private static final String ERROR = "ERROR";
	/**
	 * Compared case-insensitively with the asset subtype. Clips are never transcoded and are
	 * marked ERROR instead.
	 */
	private static final String VIDEO_SUBTYPE_CLIP = "CLIP";

	/***************************************************************************
	 * Template method required to be implemented by Teams Tasks.
	 * 
	 * @param request
	 * @param session
	 * @throws BaseTeamsException
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		// Not needed
	}

	/***************************************************************************
	 * This method is a polling method for the timer.
	 * 
	 * @param request
	 *            - A TaskRequest.
	 * @param session
	 *            - A SecuritySession.
	 * @return always null.
	 * @throws BaseTeamsException
	 */
	@Override
	protected TaskResult executeTask(TaskRequest request, SecuritySession session)
			throws BaseTeamsException {
		synchronized (flag){
			// A run that finds the flag already set leaves without touching the queue or the
			// storage context. Otherwise it claims the flag, and the finally block below releases
			// it.
			if(true==flag){
				return null;
			}
			else{
				flag = true;
			}
		}
		try {
			String transcodeUserName = Preferences.getPreference(
					"TRANSCODE", "SERVER", "PROXY_TRANSCODE_USER");

			// Finished entries are settled first, so they no longer count as INPROCESS in the
			// batch check below.
			this.updateTranscodeProcessState(request,session);

			StorageContext storageContext = request.getStorageContext();

			List<AssetIdentifier> assetIdsInProcess = VideoAssetStorageManager.getInstance().getVideoAssetsFromProxyQueue(VideoConstants.proxyQueueStatus.INPROCESS.name(), null, storageContext);
			int remainingTranscodeBatchSize;
			// Defaults to 1 when the preference is unset.
			int transcodeBatchsize = Integer.valueOf(Preferences.getPreference("TRANSCODE", "SERVER", "PROXY_TRANSCODE_BATCH_SIZE", "1"));

			// For example, a batch size of 5 with 3 entries INPROCESS leaves room for 2. With 5 or
			// more in process the run returns early, and the finally block still closes the
			// context and clears the flag.
			if (assetIdsInProcess.size() >= transcodeBatchsize) {
				log.debug("Number of Transcode Processes is reached the Transcode Batch Size");
				return null;
				
			} else {

				remainingTranscodeBatchSize = transcodeBatchsize - assetIdsInProcess.size();
                TranscodeQueueTask transcodeQueueTask = new TranscodeQueueTask(remainingTranscodeBatchSize);
                @SuppressWarnings("unchecked")
				List<AssetIdentifier> assetIdsToTranscode = (List<AssetIdentifier>) transcodeQueueTask.execute(request, session).getResultObject();

				// The BPM service is obtained only when there is at least one asset to handle.
				if (assetIdsToTranscode.size() > 0) {
					BPMService bpmService = null;
					try{
						bpmService = BPMServiceFactoryImpl.getInstance().getBPMService(transcodeUserName, session);
					}
					catch (BpmAuthenticationException e){
						log.error(
								"Transcode Timer is unable to connect to BPM.  make sure the BPM/SERVER/PROXY_TRANSCODE_USER is set properly in TResource.");
						synchronized (flag) {
							// Cleared here before rethrowing, so the authentication failure does
							// not leave the flag set.
							flag = false;
						}
						throw e;

					}

					for (AssetIdentifier assetIdentifier : assetIdsToTranscode) {

						// Check to make sure the asset is not a CLIP.
						String videoSubType = TranscodeMonitorTaskHelper
								.getInstance().getVideoAssetSubType(
										assetIdentifier, request, session);

						// A null subtype counts as not a clip.
						boolean isClip = videoSubType == null ? false : VIDEO_SUBTYPE_CLIP.equalsIgnoreCase(videoSubType);
						if(isClip)
						{
							if(log.isWarnEnabled())
							{
								log.warn("Transcode Process is skipped for the video Asset <"+assetIdentifier.toString()+"> as the asset is a CLIP.");
							}
							// Null dates and process id are passed because no process is started
							// for a clip.
							TeamsTask updateQueueStatusTask = new UpdateVideoToProxyQueueStatusTask(assetIdentifier, VideoConstants.proxyQueueStatus.ERROR.name(), null, null);
							updateQueueStatusTask.execute(request, session);
				
						}
						else
						{
							TranscodeProcessContext transcodeProcessContext = (TranscodeProcessContext) ProcessContextFactory.getInstance().createTranscodeProcessContext(session);

							// Read per asset. Boolean.valueOf treats any value other than a
							// case-insensitive "true" as false.
							String transcodeFromProxy = Preferences.getPreference(
									"TRANSCODE", "SERVER", "PROXY_TRANSCODE_FROM_PROXY", "true");
							
							//if required to transcode from proxy then  check if it proxy exists
							//the 2nd parameter says don't need to retrieve the file data
							//only want to see if the content exists and don't download it!
							if(Boolean.valueOf(transcodeFromProxy)){
									TeamsTask getVideoProxyContentTask =  new GetProxyContentForVideoAssetTask(assetIdentifier,true);
									TaskResult videoProxyContentResult = getVideoProxyContentTask.execute(request, session) ;
									ContentInfo proxyContentInfo =  (ContentInfo)videoProxyContentResult.getResultObject();
									
									if(proxyContentInfo ==  null){
										
										if(log.isErrorEnabled()){
											log.error("Transcode Process is skipped for the video Asset <"+assetIdentifier.toString()+"> as proxy content required for transcoding the video asset is not available.");
										}
										// mark the queue entry of the asset as error
										TeamsTask updateQueueStatusTask = new UpdateVideoToProxyQueueStatusTask(assetIdentifier, VideoConstants.proxyQueueStatus.ERROR.name(), null, null);
										updateQueueStatusTask.execute(request, session);
										//goto the next AssetInfo record
										continue;
									}
							}
							
							String keepOriginalProxy = Preferences.getPreference(
									"TRANSCODE", "SERVER", "KEEP_ORIGINAL_PROXY", "true");

							// Each process gets a one-element asset list.
							// updateTranscodeProcessState later reads that first element to find
							// the asset again.
							List<AssetIdentifier> assetIdToTranscode = new ArrayList<AssetIdentifier>();
							assetIdToTranscode.add(assetIdentifier);
							transcodeProcessContext.setAssetIds(assetIdToTranscode);
							transcodeProcessContext.setTranscodeFromProxy(Boolean.valueOf(transcodeFromProxy));
							transcodeProcessContext.setKeepOriginalProxy(Boolean.valueOf(keepOriginalProxy));

							String transcodeProcessName = Preferences.getPreference("BPM", "SERVER",
											"DEFAULT_TRANSCODE", "Transcode Process");

							// The process definition is looked up again for each asset, by the
							// name from BPM/SERVER/DEFAULT_TRANSCODE. This lookup sits outside the
							// inner try below.
							ProcessDefinitionId processDefinitionId = bpmService
							.retrieveProcessesDefinitionByName(transcodeProcessName).getId();
							// Start time stored in the queue entry together with the new process
							// id.
							Calendar cal = Calendar.getInstance();
							Date currentDateTime = cal.getTime();
							ProcessInstanceId processInstanceId = null;
							try {
								processInstanceId = bpmService.instantiateProcess(processDefinitionId, transcodeProcessContext);

								// The entry is set to INPROCESS only after the process has
								// started. If instantiation throws, no status update is made here.
								TeamsTask updateQueueStatusTask = new UpdateVideoToProxyQueueStatusTask(assetIdentifier, VideoConstants.proxyQueueStatus.INPROCESS.name(),currentDateTime,processInstanceId.getId());
								updateQueueStatusTask.execute(request, session);

								if(log.isDebugEnabled()){
									log.debug("Transcode Process has started for the Asset" + assetIdentifier.toString());
								}

							} catch (EldanexBpmException e) {
								// Each of these three failures is logged for that asset, and the
								// loop goes on to the next one.
								log.error( " Unable to start the Transcode Process BPM Process");
							} catch (BpmConnectionException e) {
								log.error( " Unable to start the Transcode Process BPM Process : Connection Error");
							} catch (BpmAuthenticationException e) {
								log.error( " Unable to start the Transcode Process BPM Process : Authentication Error");
							}
						}
					}
				} else {
					if(log.isDebugEnabled()){
						log.debug("There are no items Queued in the Table for Transcode");
					}
				}
			}
		} catch (BaseTeamsException e) {
			// Errors are logged, not rethrown, so the caller gets the same null result as a normal
			// run.
			log.error(e);
		}finally {
			if (request.getStorageContext() != null) {
				// The request's storage context is closed here, so the caller must not reuse that
				// request's context afterwards.
				request.getStorageContext().close();
			}
			synchronized (flag) {
				// Reset on every exit from the try, including the early return when the batch is
				// full.
				flag = false;
			}
		}

		return null;
	}
	
	


	/***************************************************************************
	 * This function will get Started Transcode Processes from Database which
	 * are running According to the Processes Ids retrieved from database, we
	 * will check their status And according to status we will decide the Next
	 * Course of Action for those processes and update their state in Table
	 * 
	 * @throws BaseTeamsException
	 */

	public void updateTranscodeProcessState(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		StorageContext storageContext = request.getStorageContext();
		// Only process ids of INPROCESS entries are read. With none, BPM is never contacted.
		List<ProcessInstanceId> processIdsInProcess = VideoAssetStorageManager
				.getInstance().getProcessIdsFromProxyQueue(
						VideoConstants.proxyQueueStatus.INPROCESS.name(),
						storageContext);
		if (processIdsInProcess.size() == 0) {
			return;
		}

		BPMService bpmService = null;
		String transcodeUserName = Preferences.getPreference(
				"TRANSCODE", "SERVER", "PROXY_TRANSCODE_USER");
		try{
			bpmService = BPMServiceFactoryImpl.getInstance().getBPMService(
				transcodeUserName, session);
		}
		catch (BpmAuthenticationException e) {
			log.error("Transcode Timer is unable to connect to BPM.  make sure the BPM/SERVER/PROXY_TRANSCODE_USER is set properly in TResource.");
			// Cleared here before rethrowing; when called from executeTask, its finally block
			// clears it as well.
			synchronized (flag) {
				flag = false;
			}
			throw e;
		}
		
		
		for (ProcessInstanceId processInstanceId : processIdsInProcess) {
			ProcessInstance processInstance = bpmService.retrieveProcessInstance(processInstanceId);
			TranscodeProcessContext transcodeProcessContext = (TranscodeProcessContext) processInstance.getProcessInstanceContext();
			// Reads the first asset id, which executeTask set as the only element of the context.
			AssetIdentifier assetIdentifier = (AssetIdentifier) transcodeProcessContext.getAssetIds().get(0);
			Map<String, Object> processData = transcodeProcessContext.getProcessData();
			// Job status that the process stores in its data under
			// MediaManager.transcodeJobStatus. It is null when not set.
			String transcodeJobSatus = (String) processData.get("MediaManager.transcodeJobStatus");

			Date processEndDateTime = null;
			// The end time stays null for instances that have no end date yet.
			if(processInstance.getEndDateTime() != null){
				processEndDateTime = processInstance.getEndDateTime().getTime();
			}
			TeamsTask updateQueueStatusTask = null;

			// A job status of ERROR is checked first, so it wins over the instance status: a
			// COMPLETED instance whose job reported ERROR is marked ERROR. Otherwise COMPLETED
			// maps to COMPLETED and ERROR maps to FAILED. Any other status leaves the entry
			// INPROCESS for the next poll.
			if (ERROR.equalsIgnoreCase(transcodeJobSatus)) {
				updateQueueStatusTask = new AddVideoProxyQueueTask(assetIdentifier, VideoConstants.proxyQueueStatus.ERROR.name(),null, null, processEndDateTime);
				updateQueueStatusTask.execute(request, session);
			} else if (processInstance.getStatus() == ProcessInstanceStatus.COMPLETED) {
				updateQueueStatusTask = new AddVideoProxyQueueTask(assetIdentifier, VideoConstants.proxyQueueStatus.COMPLETED.name(),null, null, processEndDateTime);
				updateQueueStatusTask.execute(request, session);
			} else if (processInstance.getStatus() == ProcessInstanceStatus.ERROR) {
				updateQueueStatusTask  = new AddVideoProxyQueueTask(assetIdentifier, VideoConstants.proxyQueueStatus.FAILED.name(),null, null, processEndDateTime);
				updateQueueStatusTask.execute(request, session);
			}
		}
	}
}
