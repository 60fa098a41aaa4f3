/*
 * Singleton helper that reads a video asset's content subtype metadata by running a
 * RetrieveMetadataTask for that single asset and field, under the caller's request and session.
 */
package com.eldanex.server.transcode.task;

import com.eldanex.asset.AssetIdMap;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.MetadataFieldConstants;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.MetadataCollection;
import com.eldanex.metadata.MetadataField;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.metadata.task.RetrieveMetadataTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Helper for looking up video asset metadata used by transcode monitoring.
 * 
 */
public class TranscodeMonitorTaskHelper
{

	/** The log. */
	private static final Log log = LogFactory.getLog(TranscodeMonitorTaskHelper.class);

    private static TranscodeMonitorTaskHelper _instance = new TranscodeMonitorTaskHelper();
    
    public static TranscodeMonitorTaskHelper getInstance()
    {
        return _instance;
    }
    
    /**
     * Runs the task for one asset and one field, casts the result object to an AssetIdMap, and
     * looks up the asset's MetadataCollection. It returns null when the field or its value is
     * missing, and exceptions from the task propagate to the caller.
     */
    public String getVideoAssetSubType(AssetIdentifier videoAssetId, TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>>retrieveContentSubType()");
        String contentSubType = null;
        TeamsIdentifier[] metadataFieldIds = {MetadataFieldConstants.METADATA_FIELD_ID__CONTENT_SUBTYPE};
        AssetIdentifier[] assetIdentifiers = {videoAssetId};
        RetrieveMetadataTask task = new RetrieveMetadataTask(assetIdentifiers, metadataFieldIds);
        TaskResult result = task.execute(request, session);
        AssetIdMap map = (AssetIdMap)result.getResultObject();
        MetadataCollection mc = (MetadataCollection)map.getAssociatedObjectForAssetId(videoAssetId);
        MetadataField field = (MetadataField)mc.findElementById(MetadataFieldConstants.METADATA_FIELD_ID__CONTENT_SUBTYPE);
        if (field != null && field.getValue() != null)
            contentSubType = field.getValue().getStringValue();
        log.trace("<<<retrieveContentSubType()");
        return contentSubType;
    }
}
