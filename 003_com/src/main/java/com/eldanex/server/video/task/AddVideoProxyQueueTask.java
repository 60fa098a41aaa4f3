/*
 * Records an asset's video proxy queue entry as metadata. executeTask reads the asset's current
 * queue status and content subtype, and returns an empty result without saving when the asset
 * should be skipped. Otherwise it builds a MetadataCollection from whichever of status, priority,
 * start time and end time are non-null and saves it through SaveMetadataTask. The constructors
 * only fill fields, and the asset id is checked for null before execution.
 */
package com.eldanex.server.video.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.prefs.Preferences;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.MetadataCollection;
import com.eldanex.metadata.MetadataField;
import com.eldanex.metadata.MetadataValue;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.metadata.task.SaveMetadataTask;
import com.eldanex.server.asset.task.AssetTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.transcode.task.TranscodeMonitorTaskHelper;
import com.eldanex.server.video.entity.VideoAssetStorageManager;
import com.eldanex.video.MetadataFieldConstants;

import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AddVideoProxyQueueTask extends AssetTask
{
	private AssetIdentifier _videoAssetId;
	private AssetEntity 	_videoAssetEntity;
	private String			_proxyQueueStatus;
	/**
	 * Null means no priority field is written, except when the asset has no queue entry yet;
	 * executeTask then sets this field to 1 and it stays 1 for later runs of the same instance.
	 */
	private Integer			_priority = null;
	/**
	 * Start and end time are set only by the five-argument constructor, and a null time is left
	 * out of the saved metadata.
	 */
	private Date			_startTime = null;
	private Date			_endTime = null;
	private TeamsIdentifier _proxyObjectId = null;

	/** VIDEO_CONTENT_SUBTYPE value */
	private static final String VIDEO_CONTENT_SUBTYPE_CLIP = "CLIP";

	/** Static initialization to acquire a <code>Log</code> reference. */
	private static final Log log = LogFactory.getLog(AddVideoProxyQueueTask.class);

	/**
	 * Leaves the start and end time null, so at most status and priority are saved.
	 */
	public AddVideoProxyQueueTask(AssetIdentifier videoAssetId, String proxyQueueStatus, Integer prioirity)
	{
		super(videoAssetId);
		_videoAssetId = videoAssetId;
		_proxyQueueStatus = proxyQueueStatus;
		_priority = prioirity;
	}
	
	public AddVideoProxyQueueTask(AssetIdentifier videoAssetId, String proxyQueueStatus, Integer prioirity, Date startTime, Date endTime)
	{
		super(videoAssetId);
		_videoAssetId = videoAssetId;
		_proxyQueueStatus = proxyQueueStatus;
		_priority = prioirity;
		_startTime = startTime;
		_endTime = endTime;
	}

	public AddVideoProxyQueueTask(AssetIdentifier videoAssetId, TeamsIdentifier proxyObjectId)
	{
		super(videoAssetId);
		_videoAssetId = videoAssetId;
		_proxyObjectId = proxyObjectId;
	}
	
	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession ss) throws BaseTeamsException
	{
		assertParameterNotNull("Video Asset Id", _videoAssetId);
	}

	@Override
	protected TaskResult executeTask(TaskRequest request, SecuritySession ss) throws BaseTeamsException
	{
		log.trace(">>>executeTask");
		TaskResult result = new TaskResult();
		
		// A null status means the asset has no proxy queue entry yet, which selects the create
		// branch below; any non-null value selects the update branch.
		String status = VideoAssetStorageManager.getInstance().getProxyQueueStatus(_videoAssetId, request.getStorageContext());
		String videoContentSubType = TranscodeMonitorTaskHelper.getInstance().getVideoAssetSubType(_videoAssetId, request, ss); 

		// The comparison ignores case, so "clip" also matches, and a null subtype counts as not a
		// clip.
		boolean isClip = (videoContentSubType == null) ? false : videoContentSubType.equalsIgnoreCase(VIDEO_CONTENT_SUBTYPE_CLIP);
		
		// A clip is never queued, and the caller gets an empty result with nothing saved.
		if (isClip)
		{
			log.info("Not adding/updating video asset <" + _videoAssetId +"> for proxy queue, as the asset is a CLIP...");
			return result;
		}

		if (status == null)
		{
			// metadata entry does not exists, create a new one.
			if(_priority == null)
			{
				_priority = new Integer(1); //for any new entry give priority to 1
			}
			// The preference defaults to "TRUE", and only a value equal to "FALSE", ignoring case,
			// blocks a new entry; assets that already have an entry are still updated.
			String transcodeUserName = Preferences.getPreference("TRANSCODE", "SERVER", "AUTOADD_TRANSCODE_QUEUE", "TRUE");
			if(transcodeUserName.equalsIgnoreCase("FALSE"))
			{
				log.info("Not adding/updating video asset <" + _videoAssetId +"> for proxy queue, TResource entry is disabled");
				return result;
			}
		}
		else
		{
			// Metadata entry exists, as such just update the status.
			if (_proxyQueueStatus != null && _proxyQueueStatus.equalsIgnoreCase("QUEUED"))
			{
				// An existing entry is left untouched when the requested status is QUEUED in any
				// case. For example, stored "PROCESSING" with requested "queued" is skipped, while
				// any other requested status, or null, goes on to the save.
				log.info("Not adding/updating video asset <" + _videoAssetId +"> for proxy queue, as entry is already queued/in process...");
				return result;
			}
		}

		// Only non-null values become fields. With the two-identifier constructor on an asset
		// without an entry, the collection holds just priority 1; on an asset that has an entry,
		// it may hold no fields at all.
		MetadataCollection metadataCollection = new MetadataCollection();
		if (_proxyQueueStatus != null)
		{
			MetadataField queueStatus = new MetadataField(MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_PROXY_QUEUE_STATUS);
			queueStatus.setValue(new MetadataValue(_proxyQueueStatus));
			metadataCollection.addMetadataElement(queueStatus);
		}
		if (_priority != null)
		{
			MetadataField priority = new MetadataField(MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_PROXY_QUEUE_PRIORITY);
			priority.setValue(new MetadataValue(_priority));
			metadataCollection.addMetadataElement(priority);
		}
		if (_startTime != null)
		{
			MetadataField startTime = new MetadataField(MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_PROXY_QUEUE_START_TIME);
			startTime.setValue(new MetadataValue(_startTime));
			metadataCollection.addMetadataElement(startTime);
		}
		if (_endTime != null)
		{
			MetadataField endTime = new MetadataField(MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_PROXY_QUEUE_END_TIME);
			endTime.setValue(new MetadataValue(_endTime));
			metadataCollection.addMetadataElement(endTime);
		}
		try
		{
			SaveMetadataTask task = new SaveMetadataTask(new AssetIdentifier[]{_videoAssetId}, metadataCollection);
			// The save is checked against the import validation rules, not only stored.
			task.setApplyImportValidationRules(true);
			result = task.execute(request, ss);

			log.info("Save complete.");

			// An unsuccessful result becomes an exception, so it goes through the catch below and
			// reaches the caller instead of being returned.
			if (!result.isResultSuccessful())
			{
				// Throw an exception
				log.error("Save failed.");
				throw new BaseTeamsException("message.error.video.save.metadata", "Unable to save video proxy queue for asset ");
			
			}
		}
		catch (BaseTeamsException e)
		{
			// The handler also sees exceptions thrown by SaveMetadataTask itself; it logs the
			// asset id and rethrows the same exception unchanged.
			StringBuilder builder = (new StringBuilder("AddVideoProxyQueueTask: Unable to add asset id into queue ["));
			builder.append(_videoAssetId).append("].");
			log.error(builder.toString(), e);
			throw e;
		}

		log.trace("<<<executeTask");
		return result;
	}

}
