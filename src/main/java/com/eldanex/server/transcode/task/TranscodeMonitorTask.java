/*
 * Runs one pass that selects video assets for proxy transcoding and screens them. A JVM-wide flag
 * keeps passes from overlapping. Inside a pass, the count of INPROCESS assets is subtracted from
 * the batch-size setting, TranscodeQueueTask supplies up to that many queued assets, and each one
 * is checked in turn. Clips, and assets without proxy content when transcoding from proxy is
 * enabled, are set to ERROR in the proxy queue and skipped. Every path returns null.
 */
package com.eldanex.server.transcode.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.content.ContentInfo;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.storage.StorageContext;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.eldanex.server.video.entity.VideoAssetStorageManager;
import com.eldanex.server.video.task.GetProxyContentForVideoAssetTask;
import com.eldanex.server.video.task.UpdateVideoToProxyQueueStatusTask;
import com.eldanex.video.VideoConstants;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TranscodeMonitorTask extends TeamsTask {

	
	/**
	 * Shared by every instance in the JVM and read or written only while holding FLAG_LOCK, so one
	 * pass runs at a time; the finally block clears it on every exit from the try, including the
	 * early return and unchecked exceptions such as a non-numeric batch size.
	 */
	private static Boolean flag = false;
	private static final Object FLAG_LOCK = new Object();
	private static final Log log = LogFactory
			.getLog(TranscodeMonitorTask.class);
	private static final String  ERROR = "ERROR";
	private static final String VIDEO_SUBTYPE_CLIP = "CLIP";
	
	
	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		

	}
	
	@Override
	protected TaskResult executeTask (TaskRequest request,
			SecuritySession session) throws BaseTeamsException {		
			synchronized (FLAG_LOCK) {
				if (flag == true) {
					// Another pass holds the flag, so this call does nothing rather than wait.
					return null;
				} else {
					flag = true;
				}
			}
			try
			{
			 	String userNameSystemSetting = SystemSettingTaskHelper.getSystemSetting(
						"TRANSCODE",
						"SERVER",
						"PROXY_TRANSCODE_USER");
			 	
			 	updateTranscodeProcessState(request, session);
			 	
			 	StorageContext storageContext = request.getStorageContext();
			 	
			 	//Assets currently being transcoded
			 	List<AssetIdentifier> assetIdsInProcess =  VideoAssetStorageManager.getInstance().getVideoAssetsFromProxyQueue(VideoConstants.proxyQueueStatus.INPROCESS.name(), null, storageContext);
			 
			 	String transcodeBatchSizeSystemSetting = SystemSettingTaskHelper.getSystemSetting(
						"TRANSCODE",
						"SERVER",
						"PROXY_TRANSCODE_BATCH_SIZE","1");

			 	// The batch size setting defaults to "1"; when assets already in process fill it,
			 	// nothing is picked, so remainingTranscodeBatchSize below is always at least 1.
			 	// Example: setting 3 with 1 in process leaves 2 slots.
			 	if(assetIdsInProcess.size() >=  Integer.valueOf(transcodeBatchSizeSystemSetting))
			 	{
			 		log.debug("Number of Transcode Processes is reached the Transcode Batch Size");
					return null;
			 	}
			 	
			 	int remainingTranscodeBatchSize =  Integer.valueOf(transcodeBatchSizeSystemSetting)- assetIdsInProcess.size();
			 	
				TranscodeQueueTask transcodeQueueTask = new TranscodeQueueTask(remainingTranscodeBatchSize);
				
				// The result object is the list TranscodeQueueTask builds, at most
				// remainingTranscodeBatchSize long and ordered by priority.
				List<AssetIdentifier> assetIdsToTranscode = (List<AssetIdentifier>) transcodeQueueTask.execute(request, session).getResultObject();
			
				if(assetIdsToTranscode.size() > 0)
				{	
					for (AssetIdentifier assetIdentifier : assetIdsToTranscode)
					{
						String videoSubType = TranscodeMonitorTaskHelper.getInstance().getVideoAssetSubType(assetIdentifier, request, session);
						
						// A null subtype counts as not a clip, and the match with CLIP ignores
						// case.
						boolean isClip = videoSubType == null?false:VIDEO_SUBTYPE_CLIP.equalsIgnoreCase(videoSubType);
						
						if (isClip)
						{
							log.warn("Transcode Process is skipped for the video Asset <" + assetIdentifier.toString() + "> as the asset is a CLIP.");
							// Setting ERROR moves the asset out of QUEUED status, the only status
							// TranscodeQueueTask selects, so it is not offered again on later
							// passes.
							TeamsTask updateQueueStatusTask = new UpdateVideoToProxyQueueStatusTask(assetIdentifier,VideoConstants.proxyQueueStatus.ERROR.name(), null, null);
							updateQueueStatusTask.execute(request, session);
							continue;
						}
						
						// Read on each iteration with a default of "true"; Boolean.valueOf yields
						// true only for "true" in any letter case, so any other value skips the
						// proxy check.
						String transcodeFromProxySystemSetting = SystemSettingTaskHelper.getSystemSetting(
								"TRANSCODE",
								"SERVER",
								"PROXY_TRANSCODE_FROM_PROXY", "true");
						
						if ( Boolean.valueOf(transcodeFromProxySystemSetting))
						{
							//Before we transcode, make sure we have a proxy content to use...
							TeamsTask getVideoProxyContentTask = new GetProxyContentForVideoAssetTask(assetIdentifier,true);
							TaskResult videoProxyContentResult = getVideoProxyContentTask.execute(request, session);
							ContentInfo proxyContentInfo = (ContentInfo)videoProxyContentResult.getResultObject();
							
							// Missing proxy content gets the same ERROR status as a clip, and the
							// asset is skipped.
							if (proxyContentInfo == null)
							{
								log.error("Transcode Process is skipped for the video Asset <" + assetIdentifier.toString() + "> as proxy content required for transcoding the video asset is not available.");
								TeamsTask updateQueueStatusTask = new UpdateVideoToProxyQueueStatusTask(assetIdentifier,VideoConstants.proxyQueueStatus.ERROR.name(), null, null);
								updateQueueStatusTask.execute(request, session);
								continue;
							}
						}
						
						String keepOriginalProxySystemSetting = SystemSettingTaskHelper.getSystemSetting(
								"TRANSCODE", "SERVER", 
								"KEEP_ORIGINAL_PROXY","true");
					
						List<AssetIdentifier> assetIdToTranscode = new ArrayList<AssetIdentifier>();
						assetIdToTranscode.add(assetIdentifier);
						
						String defaultTranscodeSystemSetting = SystemSettingTaskHelper.getSystemSetting(
								"BPM", "SERVER", 
								"DEFAULT_TRANSCODE", "Transcode Process");
							
						Calendar cal = Calendar.getInstance();
						cal.getTime();
					}
				}
				else
				{
					if(log.isDebugEnabled())
					{
						log.debug("There are no items Queued in the Table for Transcode");
					}
				}

			}
			catch (BaseTeamsException ex)
			{
				// Only BaseTeamsException is caught: it is logged and the pass still returns null,
				// while other exceptions propagate after the finally block runs.
				log.error(ex);
			}
			finally
			{
				synchronized (FLAG_LOCK) {
					flag = false;
				}
			}
			return null;

		}
		
	
	
	public void updateTranscodeProcessState(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		
		StorageContext storageContext = request.getStorageContext();
	
	}

}
