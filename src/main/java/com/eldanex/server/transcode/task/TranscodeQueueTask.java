/*
 * Builds the list of QUEUED proxy-queue assets for one transcode pass, capped at the size given to
 * the constructor. Priority levels 0, 1 and 2 are queried in that order. Each level adds either
 * all its entries or, if it has more than the room left, only its first batchSize entries, and
 * isTranscodeProcessTime gates levels 1 and 2. The combined list, possibly empty, is set as the
 * result object.
 */
package com.eldanex.server.transcode.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.storage.StorageContext;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.eldanex.server.video.entity.VideoAssetStorageManager;
import com.eldanex.video.VideoConstants;

import java.sql.Time;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TranscodeQueueTask extends TeamsTask {

	private static Boolean flag = false;
	private static final Log log = LogFactory
			.getLog(TranscodeQueueTask.class);
	
	/**
	 * Room left in the batch. executeTask decrements it as each priority level is added, so once
	 * execution ends it holds the leftover room.
	 */
	int batchSize;
	
	public TranscodeQueueTask(int size)
	{
		batchSize = size;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {

	}

	@Override
	protected TaskResult executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
				
		TaskResult result = new TaskResult();
		StorageContext storageContext = request.getStorageContext();

		//Priority 0 items are always taken; priorities 1 and 2 only within the transcode time window
		List<AssetIdentifier> assetIdsToTranscode = new ArrayList<AssetIdentifier>();
		List<AssetIdentifier> assetIdsOfPriorityZero =  VideoAssetStorageManager.getInstance().getVideoAssetsFromProxyQueue(VideoConstants.proxyQueueStatus.QUEUED.name(), 0, storageContext);
		if(assetIdsOfPriorityZero.size() > 0)
		{
		
			// Example: batchSize 2 with 5 priority-0 items takes the first 2 and sets batchSize to
			// 0, which skips the priority 1 and 2 queries; with 1 item it takes that item and
			// leaves 1.
			if(assetIdsOfPriorityZero.size() > batchSize)
			{
				assetIdsToTranscode.addAll(assetIdsOfPriorityZero.subList(0, batchSize));
				batchSize = 0;
			}
			else
			{
				assetIdsToTranscode.addAll(assetIdsOfPriorityZero);
				batchSize = batchSize - assetIdsOfPriorityZero.size();
			}
		}
		
		if(isTranscodeProcessTime() && batchSize > 0)
		{
			List<AssetIdentifier> assetIdsOfPriorityOne =  VideoAssetStorageManager.getInstance().getVideoAssetsFromProxyQueue(VideoConstants.proxyQueueStatus.QUEUED.name(), 1, storageContext);
			
			if(assetIdsOfPriorityOne.size() > 0)
			{
				if(assetIdsOfPriorityOne.size() > batchSize)
				{
					assetIdsToTranscode.addAll(assetIdsOfPriorityOne.subList(0, batchSize));
					batchSize = 0;
				}
				else
				{
					assetIdsToTranscode.addAll(assetIdsOfPriorityOne);
					batchSize = batchSize - assetIdsOfPriorityOne.size();
				}
			}
			
			// Priority 2 is queried only if priority 1 left room; for example, room 1 with 4
			// priority-2 items adds just the first of them.
			if(batchSize > 0)
			{
				List<AssetIdentifier> assetIdsOfPriorityTwo =  VideoAssetStorageManager.getInstance().getVideoAssetsFromProxyQueue(VideoConstants.proxyQueueStatus.QUEUED.name(), 2, storageContext);
			
				if(assetIdsOfPriorityTwo.size() > 0)
				{
					if(assetIdsOfPriorityTwo.size() > batchSize)
					{
						assetIdsToTranscode.addAll(assetIdsOfPriorityTwo.subList(0, batchSize));
						batchSize = 0;
					}
					else
					{
						assetIdsToTranscode.addAll(assetIdsOfPriorityTwo);
						batchSize = batchSize - assetIdsOfPriorityTwo.size();
					}
				}
			}
		}
		
		result.setResultObject(assetIdsToTranscode);
		return result;
		
	}
	

	/**
	 * Compares the current clock time with the configured start and end settings, both HH:mm
	 * strings that get ":00" appended before Time.valueOf parses them. The comparisons are strict,
	 * so the exact start and end instants count as outside the window.
	 */
	private boolean isTranscodeProcessTime()
	{
		boolean result = false;
		
		 String proxyTranscodeStartTimeStr = SystemSettingTaskHelper.getSystemSetting(
					"TRANSCODE",
					"SERVER",
					"PROXY_TRANSCODE_START_TIME","00:00");
		 
		 String proxyTranscodeEndTimeStr = SystemSettingTaskHelper.getSystemSetting(
					"TRANSCODE",
					"SERVER",
					"PROXY_TRANSCODE_END_TIME","23:59");
		 
		 Calendar cal = Calendar.getInstance();
		 // Formatting as HH:mm:ss gives a string Time.valueOf accepts, so only the time of day is
		 // compared, not the date.
		 SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
		 String currentTimeStr = sdf.format(cal.getTime().getTime());
		 
		 Time proxyTranscodeStartTime = java.sql.Time.valueOf(proxyTranscodeStartTimeStr + ":00");
		 Time proxyTranscodeEndTime = java.sql.Time.valueOf(proxyTranscodeEndTimeStr + ":00");
		 Time currentTime = java.sql.Time.valueOf(currentTimeStr);
		 
		 // The defaults 00:00 to 23:59 take this branch, which is true for nearly the whole day; a
		 // start that is not before the end takes the midnight branch.
		 if(proxyTranscodeStartTime.before(proxyTranscodeEndTime))
		 {
			 if((currentTime.after(proxyTranscodeStartTime) && (currentTime.before(proxyTranscodeEndTime))))
			 {
				 result = true;
			 }
		 }
		 else
		 {
			 //Window spans midnight
			 Time dayEndTime = java.sql.Time.valueOf("23:59:59");
			 // Example: start 22:00 and end 06:00 give true at 23:30 by the first test and at
			 // 03:00 by the second, and false at 12:00.
			 Time dayStartTime = java.sql.Time.valueOf("00:00:01");
				
			 if((currentTime.after(proxyTranscodeStartTime)) && (currentTime.before(dayEndTime)))
			 {
				 result = true;
			 }
			 else if((currentTime.after(dayStartTime)) && (currentTime.before(proxyTranscodeEndTime)))
			 {
				 result = true;
			 }
			 
		 }
		 
		return result;
		
	}

  }
