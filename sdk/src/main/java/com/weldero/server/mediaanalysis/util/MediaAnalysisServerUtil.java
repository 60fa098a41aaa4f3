package com.weldero.server.mediaanalysis.util;

import com.eldanex.asset.AssetIdMap;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.MetadataCollection;
import com.eldanex.metadata.MetadataElement;
import com.eldanex.metadata.MetadataField;
import com.eldanex.metadata.MetadataValue;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.metadata.task.RetrieveMetadataTask;
import com.eldanex.server.asset.metadata.task.SaveMetadataTask;
import com.eldanex.server.common.task.TaskRequest;
import com.weldero.mediaanalysis.MediaAnalysisMetadataHelper;

import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Server-side steps that close a media analysis of one asset: the asset's media analysis date
 * (ELDANEX.FIELD.MEDIAANALYSIS.DATE, which the queueing skips assets by) is set once the service
 * has answered, whether the analysis succeeded or not.
 */
public class MediaAnalysisServerUtil {

	private static final Log log = LogFactory.getLog(MediaAnalysisServerUtil.class);

	/** The asset's media analysis date field. */
	public static final TeamsIdentifier MEDIA_ANALYSIS_DATE_FIELD = new TeamsIdentifier("ELDANEX.FIELD.MEDIAANALYSIS.DATE");

	private final AssetIdentifier assetId;
	private final SecuritySession session;
	private final TaskRequest taskRequest;

	/**
	 * @param assetId the analysed asset
	 * @param metadataHelper the helper of the response (null when there was none); the date does not
	 *            depend on it
	 * @param session the session the metadata is saved under
	 * @param taskRequest the request whose storage context is used
	 */
	public MediaAnalysisServerUtil(AssetIdentifier assetId, MediaAnalysisMetadataHelper metadataHelper, SecuritySession session,
			TaskRequest taskRequest) {
		this.assetId = assetId;
		this.session = session;
		this.taskRequest = taskRequest;
	}

	/**
	 * Sets the asset's media analysis date to now. An asset whose metadata model has no media
	 * analysis date field is left as it is.
	 */
	@SuppressWarnings("unchecked")
	public void updateUOISMADate() throws BaseTeamsException {
		log.trace(">>updateUOISMADate()");
		if (assetId == null) {
			return;
		}
		RetrieveMetadataTask retrieveTask = new RetrieveMetadataTask(assetId.asAssetIdArray(), MEDIA_ANALYSIS_DATE_FIELD.asTeamsIdArray());
		AssetIdMap<MetadataCollection> assetIdMap = retrieveTask.execute(taskRequest, session).getResultObject();
		MetadataCollection metadata = assetIdMap == null ? null : assetIdMap.getAssociatedObjectForAssetId(assetId);
		MetadataElement dateField = metadata == null ? null : metadata.findElementById(MEDIA_ANALYSIS_DATE_FIELD);
		if (!(dateField instanceof MetadataField)) {
			log.debug("Asset " + assetId + " has no media analysis date field");
			return;
		}
		((MetadataField) dateField).setValue(new MetadataValue(new Date()));
		new SaveMetadataTask(assetId.asAssetIdArray(), metadata).execute(taskRequest, session);
		log.trace("<<updateUOISMADate()");
	}
}
