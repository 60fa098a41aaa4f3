/*
 * Runs a remote media-info operation on a video's transform content and saves the returned
 * metadata, producing no output file. submitTransformationRequestForImport builds the request,
 * marks the job as a metadata transformer and submits it through RemoteTransformer.
 * processTransformationResponseForImport later parses the response with VideoTransformationHelper
 * and stores it through SaveVideoMetadataTask. When start and end timecodes are present, it also
 * runs SaveVideoTimecodeTask. Only master jobs have their response saved.
 */
package com.eldanex.server.transformer.impl;

import com.eldanex.asset.Asset;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.ErrorCode;
import com.eldanex.dmts.FileData;
import com.eldanex.dmts.TransformationJobRequest;
import com.eldanex.dmts.TransformationJobResponse;
import com.eldanex.dmts.TransformationParamsList;
import com.eldanex.dmts.TransformationType;
import com.eldanex.dmts.params.BaseTranscodeParams;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.common.plugin.ServerPluginResources;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.transformer.RemoteImportTransformer;
import com.eldanex.server.transformer.RemoteTransformer;
import com.eldanex.server.video.task.SaveVideoMetadataTask;
import com.eldanex.server.video.task.SaveVideoTimecodeTask;
import com.eldanex.server.video.transformer.VideoTransformationHelper;
import com.eldanex.transformer.TransformationJobData;
import com.eldanex.transformer.TransformerArgument;
import com.eldanex.transformer.TransformerConstants;
import com.eldanex.video.VideoData;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * No output file/ export/ generate operation. Only extract metadata.
 * 
 * 
 */
public class VideoMetadataTransformer extends RemoteTransformer implements RemoteImportTransformer {

	private static final Log log = LogFactory.getLog(VideoMetadataTransformer.class);

    @Override
    public void processTransformationResponseForImport(String transformationResponse,
            TransformationJobData transformationJobData, AssetEntity assetEntity, List<TransformerArgument> argList,
            ServerPluginResources pluginResources) throws BaseTeamsException {
        log.trace(">>processTransformationResponseForImport()");
        // Both save tasks run with this request, built from the plugin's storage context, and with
        // the plugin's security session.
        TaskRequest request = new TaskRequest(pluginResources.getStorageContext());

        // Responses for non-master jobs are ignored, so only the master content's metadata is
        // written.
        if (!transformationJobData.isMaster()) { 
            return;
        }
        // The response string is turned into VideoData here; the rest of the method reads only
        // from this object.
        VideoData data = VideoTransformationHelper.retrieveVideoMetadata(transformationResponse);
        
        SaveVideoMetadataTask task = new SaveVideoMetadataTask(assetEntity, data);
        task.execute(request, pluginResources.getSecuritySession());
        
        // Timecodes are saved only when both start and end SMPTE values exist.
        if (data.getStartSmpte() != null && data.getEndSmpte() != null) {
            // The timecode task is keyed by the asset id taken from the entity's asset, not by the
            // entity itself.
            SaveVideoTimecodeTask saveVideoTimecodeTask = new SaveVideoTimecodeTask(assetEntity.getAsset().getAssetId(), data.getStartSmpte(),
                    data.getEndSmpte(), data.getDurationSmpte(), data.getFrameRate());
            saveVideoTimecodeTask.execute(request, pluginResources.getSecuritySession());
        }

        log.trace("<<processTransformationResponseForImport()");

    }

    public TransformationJobRequest prepareImportTransformationRequest(TransformationJobData jobData,
            Asset asset, List<TransformerArgument> argList, ServerPluginResources pluginResources) throws BaseTeamsException {
        log.trace(">>prepareImportTransformationRequest()");
        try {

            TransformationJobRequest transformationJobRequest = new TransformationJobRequest();
            BaseTranscodeParams params = new BaseTranscodeParams();
            params.setType(TransformationType.MEDIA_INFO_PROPERTIES.value);

            // get all metadata in json format
            String metadataCommand = "--Output=JSON --Full";
            // The command asks for full metadata output in JSON, which is the response string
            // later passed to VideoTransformationHelper.
            params.setCommand(metadataCommand);

            TransformationParamsList paramList = new TransformationParamsList();
            paramList.add(params);

            // create file information namely downloadurl and filename using
            // original transform file
            FileData fileData = new FileData();
            // The source is given as a relative path derived from the transform content file's
            // absolute path, together with that file's name.
            fileData.setDownloadUrl(getFileRelativePathForDMTS(jobData.getTransformContent().getFile().getAbsolutePath()));
            fileData.setFilename(jobData.getTransformContent().getFile().getName());

            // create actual transformation request paramerter
            transformationJobRequest.setOperationParams(paramList);
            transformationJobRequest.setSourceFile(fileData);

            log.trace("<<prepareImportTransformationRequest()");
            return transformationJobRequest;
        } catch (Exception e) {
            // Any exception thrown while building the request is logged, then rethrown with
            // TRANSFORMATION_SUBMIT_FAILED and the original exception as cause.
            log.error("An error occured during submitting request to DMTS for extracting video metadata " + e);
            throw new BaseTeamsException(ErrorCode.TRANSFORMATION.TRANSFORMATION_SUBMIT_FAILED, e.getMessage(), e);
        }
    }
    
    @Override
    public TransformationJobResponse submitTransformationRequestForImport(
            TransformationJobData transformationJobData, Asset asset, 
            List<TransformerArgument> argList, ServerPluginResources pluginResources)
            throws BaseTeamsException {
        TransformationJobRequest transformRequest = prepareImportTransformationRequest(transformationJobData, asset, argList, pluginResources);
        // The type is set after the request is built, so a build failure leaves the job data
        // unchanged. It is set before submission, so the submitted job is already marked METADATA.
        transformationJobData.setTransformerType(TransformerConstants.TRANSFORMER_TYPE.METADATA);
        return super.submitTransformationRequest(transformationJobData,transformRequest,asset,argList
                , pluginResources);
    }
	

}
