/*
 * Adds or updates the proxy queue entry of a video asset by writing queue metadata fields onto the
 * asset. It skips assets whose content subtype is CLIP. When the asset has no stored status, it
 * skips if the AUTOADD_TRANSCODE_QUEUE setting is FALSE. It also skips a QUEUED request when the
 * stored status is already QUEUED or INPROCESS. Otherwise it collects only the non-null status,
 * priority and time values and saves them through SaveMetadataTask with import validation rules
 * applied.
 */
package com.eldanex.server.video.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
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
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.eldanex.server.transcode.task.TranscodeMonitorTaskHelper;
import com.eldanex.server.video.entity.VideoAssetStorageManager;
import com.eldanex.video.MetadataFieldConstants;

import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Add /Update video asset in the proxy queue for the given asset.
 *
 */
public class AddVideoProxyQueueTask extends AssetTask
	{
	private AssetIdentifier _videoAssetId;
    private AssetEntity _videoAssetEntity ;
    private String _proxyQueueStatus;
    /**
     * A null priority writes no priority field, except for an asset with no stored status, where
     * executeTask sets it to 1 first.
     */
    private Integer _priority = null;
    private Date _startTime = null;
    private Date _endTime = null;
    private TeamsIdentifier _proxyObjectId = null;
    private static final String VIDEO_CONTENT_SUBTYPE_CLIP = "CLIP";
    private static final Log log = LogFactory.getLog(AddVideoProxyQueueTask.class);
    
    public AddVideoProxyQueueTask(AssetIdentifier videoAssetId, String proxyQueueStatus,Integer prioirity)
    	{
    	super(videoAssetId);
    	_videoAssetId = videoAssetId;
    	_proxyQueueStatus = proxyQueueStatus;
    	_priority = prioirity;
    	}
    
    
    
    public AddVideoProxyQueueTask(AssetIdentifier videoAssetId, String proxyQueueStatus,Integer prioirity,Date start, Date end)
   	{
   	super(videoAssetId);
   	_videoAssetId = videoAssetId;
   	_proxyQueueStatus = proxyQueueStatus;
   	_priority = prioirity;
   	_startTime = start;
   	_endTime = end;
   	}
    
    
    /**
     * Leaves status, priority and times null, so on an asset with a stored status no field is
     * collected, and on one without a stored status only the default priority 1 is.
     */
    public AddVideoProxyQueueTask(AssetIdentifier videoAssetId, TeamsIdentifier proxyObjectId)
   	{
   	super(videoAssetId);
   	_videoAssetId = videoAssetId;
   	_proxyObjectId = proxyObjectId;
  	}
    
    
	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
		throws BaseTeamsException
		{
		// Only the asset id is required; status, priority and times may all be null.
		assertParameterNotNull("Video Asset Id", _videoAssetId);
		}

	@Override
	protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
		{
		log.trace(">>>executeTask");
		TaskResult result = new TaskResult();
		// A null status is handled below as an asset not yet in the queue.
		String status =	VideoAssetStorageManager.getInstance().getProxyQueueStatus(_videoAssetId,request.getStorageContext());
		String videoContentSubType = TranscodeMonitorTaskHelper.getInstance().getVideoAssetSubType(_videoAssetId, request, session);
		
		// A null subtype counts as not a clip, and the comparison ignores case, so "clip" also
		// matches.
		boolean isClip = videoContentSubType == null ? false: videoContentSubType.equalsIgnoreCase(VIDEO_CONTENT_SUBTYPE_CLIP); 
		
		if (isClip)
			{
			log.info("Not adding/updating video asset <"+_videoAssetId+"> for proxy queue, as the asset is a "+ VIDEO_CONTENT_SUBTYPE_CLIP+"...");
			return result;
			}
		else
			{
			if (status == null )
				{
				// The default of 1 applies only to assets with no stored status; existing entries
				// keep their stored priority unless a value was passed.
				if(_priority == null) _priority = 1; 
				// The setting defaults to "TRUE"; only a value of FALSE, in any case, blocks the
				// add, and any other value lets it through.
				String transcodeUserName = SystemSettingTaskHelper.getSystemSetting("TRANSCODE",
			                     "SERVER", "AUTOADD_TRANSCODE_QUEUE", "TRUE");
				  if(transcodeUserName.equalsIgnoreCase("FALSE")){
                      log.info("Not adding/updating video asset <"+_videoAssetId+"> for proxy queue, TResource entry is disabled");
					  return result;
					  
				    }
				}
			else
				{
				// An existing entry is left alone only when the requested status is QUEUED and the
				// stored status is already QUEUED or INPROCESS; otherwise it is still updated.
				if ((_proxyQueueStatus != null) && _proxyQueueStatus.equalsIgnoreCase("QUEUED")
						&& (status.equalsIgnoreCase("QUEUED") || status.equalsIgnoreCase("INPROCESS"))) 
					{
					log.info("Not adding/updating video asset <"+_videoAssetId+"> for proxy queue, as entry is already queued/in process...");
					return result;
					}
				}
			}
				
		
			// Example: the first constructor with "QUEUED" and a null priority, on an asset with
			// no stored status, yields a collection holding status QUEUED and priority 1, with no
			// time fields.
			MetadataCollection metadataCollection = new MetadataCollection ();
			
			if (_proxyQueueStatus != null) 
				{
				MetadataField csField = new MetadataField(MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_PROXY_QUEUE_STATUS);
				csField.setValue(new MetadataValue(_proxyQueueStatus));
				metadataCollection.addMetadataElement(csField);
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
				SaveMetadataTask saveMetadataTask = new SaveMetadataTask(new AssetIdentifier[]{_videoAssetId},metadataCollection);
				saveMetadataTask.setApplyImportValidationRules(true);
				result = saveMetadataTask.execute(request, session);
				log.info("Save complete.");
				// A save that returns an unsuccessful result becomes an exception, which the catch
				// below logs with the asset id and rethrows.
				if (!result.isResultSuccessful()) {
					log.error("Save failed.");
					throw new BaseTeamsException("message.error.video.save.metadata",
							"Unable to save video proxy queue for asset ");
				}
				}
			catch(BaseTeamsException ex)
				{
				StringBuilder exception = new StringBuilder("AddVideoProxyQueueTask: Unable to add asset id into queue [");
				exception.append(_videoAssetId).append("].");
				log.error(exception.toString(),ex);
				// The same exception is rethrown after logging, so callers get the original error
				// key and message.
				throw ex;
				}
		log.trace("<<<executeTask");
		// Skip paths return the empty result created at the start; otherwise this is the save
		// task's successful result.
		return result;
		}
	}
