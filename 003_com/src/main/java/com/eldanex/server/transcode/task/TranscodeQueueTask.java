/*
 * Builds one batch of queued video asset ids to transcode, filling it in priority order 0, 1, then
 * 2 until the batch size is used up. Each priority level is read from the proxy queue with QUEUED
 * status, and the same take-up-to-remaining rule is applied to each. Priority 0 is always read;
 * priorities 1 and 2 are read only while the current time lies inside the preference-configured
 * proxy transcode window. The collected ids are returned as the task result object.
 */
package com.eldanex.server.transcode.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.prefs.Preferences;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.storage.StorageContext;
import com.eldanex.server.video.entity.VideoAssetStorageManager;
import com.eldanex.video.VideoConstants;

import java.sql.Time;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class selects queued video ids for transcoding, up to the batch size.
 * Priority 0 entries are always selected; priority 1 and 2 entries only
 * within the configured proxy transcode time window.
 * 
 */
public class TranscodeQueueTask extends TeamsTask
{

	private static Boolean flag = false;

	/** The log. */
	private static final Log log = LogFactory.getLog(TranscodeQueueTask.class);

	/**
	 * Slots left in the batch; executeTask subtracts from it in place as each priority level is
	 * taken, so later levels see only the remaining room.
	 */
	int batchSize;

	public TranscodeQueueTask(int size)
	{
		this.batchSize = size;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.eldanex.server.common.task.TeamsTask#validateRequestAndParameters
	 * (com.eldanex.server.common.task.TaskRequest,
	 * com.eldanex.security.SecuritySession)
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		
	}
	
	/**
	 * Example with batch size 5, three priority-0 ids, four priority-1 ids, inside the window: all
	 * three priority-0 ids are taken leaving 2, then the first two priority-1 ids leaving 0, and
	 * priority 2 is not queried.
	 */
	@Override
	protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		
		TaskResult result = new TaskResult();
		StorageContext storageContext = request.getStorageContext();
		List<AssetIdentifier> assetIdsToTranscode = new ArrayList<AssetIdentifier>();
		List<AssetIdentifier> assetIdsOfPriorityZero = VideoAssetStorageManager.getInstance().getVideoAssetsFromProxyQueue(
				VideoConstants.proxyQueueStatus.QUEUED.name(), 0, storageContext);
		// When priority 0 alone exceeds the batch, only its first batchSize ids are kept and the
		// remaining count drops to 0, which stops the later levels.
		if (assetIdsOfPriorityZero.size() > 0)
		{
			if (assetIdsOfPriorityZero.size() > batchSize)
			{
				assetIdsToTranscode.addAll(assetIdsOfPriorityZero.subList(0, batchSize));
				batchSize = 0;
			} else
			{
				assetIdsToTranscode.addAll(assetIdsOfPriorityZero);
				batchSize = batchSize - assetIdsOfPriorityZero.size();
			}

		}
		
		// The window check comes first, so outside the window priorities 1 and 2 are never queried
		// even when room is left.
		if (isTranscodeProcessTime() && batchSize > 0)
		{
			List<AssetIdentifier> assetIdsOfPriorityOne = VideoAssetStorageManager.getInstance().getVideoAssetsFromProxyQueue(
					VideoConstants.proxyQueueStatus.QUEUED.name(), 1, storageContext);
			if (assetIdsOfPriorityOne.size() > 0)
			{
				if (assetIdsOfPriorityOne.size() > batchSize)
				{
					assetIdsToTranscode.addAll(assetIdsOfPriorityOne.subList(0, batchSize));
					batchSize = 0;
				} else
				{
					assetIdsToTranscode.addAll(assetIdsOfPriorityOne);
					batchSize = batchSize - assetIdsOfPriorityOne.size();
				}
			}
			// Re-checked because priority 1 may have used up every remaining slot.
			if (batchSize > 0)
			{
				List<AssetIdentifier> assetIdsOfPriorityTwo = VideoAssetStorageManager.getInstance().getVideoAssetsFromProxyQueue(
						VideoConstants.proxyQueueStatus.QUEUED.name(), 2, storageContext);
				if (assetIdsOfPriorityTwo.size() > 0)
				{
					if (assetIdsOfPriorityTwo.size() > batchSize)
					{
							assetIdsToTranscode.addAll(assetIdsOfPriorityTwo.subList(0, batchSize));
							batchSize = 0;
					} else
					{
						assetIdsToTranscode.addAll(assetIdsOfPriorityTwo);
						batchSize = batchSize - assetIdsOfPriorityTwo.size();
					}
				}
			}
		}
	
		// The list may be empty when nothing is queued or the window is closed and no priority-0
		// ids exist.
		result.setResultObject(assetIdsToTranscode);
		return result;
	}

	/**
	 * @return true if the current time lies within the configured proxy
	 *         transcode window, which may wrap around midnight
	 */
	private boolean isTranscodeProcessTime()
	{
		boolean result = false;
		// Preferences are stored as HH:mm; the defaults 00:00 to 23:59 make almost the whole day
		// eligible.
		String proxyTranscodeStartTimeStr = Preferences.getPreference("TRANSCODE", "SERVER", "PROXY_TRANSCODE_START_TIME", "00:00");
		String proxyTranscodeEndTimeStr = Preferences.getPreference("TRANSCODE", "SERVER", "PROXY_TRANSCODE_END_TIME", "23:59");
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
		String currentTimeStr = sdf.format(cal.getTime().getTime());
		// Seconds are appended because Time.valueOf only accepts the HH:mm:ss form and throws
		// IllegalArgumentException otherwise.
		Time proxyTranscodeStartTime = Time.valueOf(proxyTranscodeStartTimeStr + ":00");
		Time proxyTranscodeEndTime = Time.valueOf(proxyTranscodeEndTimeStr + ":00");
		Time currentTime = Time.valueOf(currentTimeStr);
		// Comparisons use strict after and before, so the exact start and end instants count as
		// outside the window; equal start and end fall to the wrap-around branch.
		if (proxyTranscodeStartTime.before(proxyTranscodeEndTime))
		{
			// Normal window, for example 08:00 to 18:00: 12:30 passes both checks and returns
			// true, 19:00 fails the before check.
			if (currentTime.after(proxyTranscodeStartTime) && currentTime.before(proxyTranscodeEndTime))
			{
				result = true;
			}
		} else
		{
			// Wrap-around window, for example 22:00 to 06:00, is split at midnight: 23:15 passes
			// the first test against 23:59:59, and 03:00 passes the second against 00:00:01.
			Time dayEndTime = Time.valueOf("23:59:59");
			Time dayStartTime = Time.valueOf("00:00:01");
			if (currentTime.after(proxyTranscodeStartTime) && currentTime.before(dayEndTime))
			{
				result = true;
			} else if (currentTime.after(dayStartTime) && currentTime.before(proxyTranscodeEndTime))
			{
				result = true;
			}
		}
		return result;
	}

}
