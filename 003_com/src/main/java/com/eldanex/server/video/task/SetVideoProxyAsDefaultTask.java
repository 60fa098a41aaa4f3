/*
 * Records a video asset's proxy as its default by saving two metadata fields on that asset: the
 * proxy object id, stored as its string form, and the set-default-proxy flag set to "Y". The
 * validation hook requires both the asset id and the proxy id. The execution hook builds one
 * collection holding both fields and saves it in a single SaveMetadataTask call on that one asset.
 * An unsuccessful save result becomes a BaseTeamsException, which is logged with the asset id and
 * rethrown.
 */
package com.eldanex.server.video.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.MetadataCollection;
import com.eldanex.metadata.MetadataTableField;
import com.eldanex.metadata.MetadataValue;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.metadata.task.SaveMetadataTask;
import com.eldanex.server.asset.task.AssetTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.video.MetadataFieldConstants;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Does following
 * 1) Sets the proxy object id metadata field
 * 2) Sets the set-default-proxy metadata field to Y
 */
public class SetVideoProxyAsDefaultTask extends AssetTask {

	private AssetIdentifier _videoAssetId;
	private AssetEntity _videoAssetEntity;
	/**
	 * Proxy object to make the default; the metadata field receives its string form, not the
	 * identifier object.
	 */
	private TeamsIdentifier _proxyObjectId;

	private static final Log log = LogFactory
			.getLog(SetVideoProxyAsDefaultTask.class);

	/**
	 * Constructor
	 * @param videoAssetId
	 * @param proxyObjectId
	 */
	public SetVideoProxyAsDefaultTask(AssetIdentifier videoAssetId, TeamsIdentifier proxyObjectId) {
		super(videoAssetId);
		_videoAssetId = videoAssetId;
		_proxyObjectId = proxyObjectId;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		// Rejects a missing video asset id or proxy id, since the execution hook reads both
		// without null checks.
		assertParameterNotNull("Video Asset Id", _videoAssetId);
		assertParameterNotNull("Video proxy Id", _proxyObjectId);
	}

	@Override
	protected TaskResult executeTask(TaskRequest request, SecuritySession session)
			throws BaseTeamsException {
		log.trace(">>>executeTask");
		TaskResult result = new TaskResult();

	    MetadataCollection metadataCollection = new MetadataCollection();

	     MetadataTableField proxyObjectId = new MetadataTableField(MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_PROXY_INTERNAL_PROXY_OBJECT_ID);
	     proxyObjectId.setValue(new MetadataValue(_proxyObjectId.asString()));
	     // Both fields use the same saved-values behavior mode, so they are written the same way
	     // in the one save.
	     proxyObjectId.setSavedValuesBehaviorMode(1);
	     metadataCollection.addMetadataElement(proxyObjectId);
	     
	     MetadataTableField setDefaultProxyField = new MetadataTableField(MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_SET_DEFAULT_PROXY);
	     setDefaultProxyField.setValue(new MetadataValue("Y"));
	     setDefaultProxyField.setSavedValuesBehaviorMode(1);
	     metadataCollection.addMetadataElement(setDefaultProxyField);
	    
		try {
		     // Wrapping the single id in an array saves both fields on exactly one asset in one
		     // call.
		     SaveMetadataTask task = new SaveMetadataTask(
					new AssetIdentifier[] { _videoAssetId }, metadataCollection);
		     result = task.execute(request, session);
			// This is logged as soon as execute returns, before the success check, so a failed
			// save logs both this line and the error below.
			log.info("Save complete.");

			if (!result.isResultSuccessful()) {
				log.error("Save failed.");
				throw new BaseTeamsException(
						"message.error.video.save.metadata",
						"Unable to set video proxy as default ");
			}
		} catch (BaseTeamsException e) {
			// Catches both the exception thrown above and any thrown by the save task itself, adds
			// the asset id to the log, and rethrows the same exception unchanged.
			StringBuilder builder = new StringBuilder(
					"SetVideoProxyAsDefault: Unable to set video proxy as default [");
			builder.append(_videoAssetId);
			builder.append("].");
			log.error(builder.toString(), e);
			throw e;
		}

		log.trace("<<<executeTask");
		// On success the caller receives the save task's own result, not the empty result created
		// at the start.
		return result;
	}

}
