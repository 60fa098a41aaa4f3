package com.eldanex.server.transformer;

import com.eldanex.asset.Asset;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.dmts.TransformationJobRequest;
import com.eldanex.dmts.TransformationJobResponse;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.common.plugin.ServerPluginResources;
import com.eldanex.transformer.TransformationJobData;
import com.eldanex.transformer.TransformerArgument;

import java.util.List;

/**
 * A transformer that can transform an asset remotely and generate derivative files to be included in
 * an asset export.
 */
public interface RemoteExportTransformer extends Transformer {

    /**
     * This method is used to create a transformation job request.
     *
     * @param data                    container for message specific properties.
     * @param asset                   asset to be exported.
     * @param arguments               additional arguments provided by the user (if any)
     * @param serverPluginResources   server resources.
     * @return the transformation job request for the asset.
     * @throws com.eldanex.common.exception.BaseTeamsException if any exception occurs while preparing the request.
     */
    public TransformationJobRequest prepareExportTransformationRequest(TransformationJobData data,
                                                                       Asset asset,
                                                                       List<TransformerArgument> arguments,
                                                                       ServerPluginResources serverPluginResources)
            throws BaseTeamsException;

    /**
     * This method is used to submit a transformation request for export.
     *
     * @param data                    container for message specific properties.
     * @param asset                   asset to be exported.
     * @param arguments               additional arguments provided by the user (if any)
     * @param serverPluginResources   server resources.
     * @return the response to the submitted transformation request.
     * @throws com.eldanex.common.exception.BaseTeamsException if any exception occurs while submitting the request.
     */
    public TransformationJobResponse submitTransformationRequestForExport(TransformationJobData data,
                                                                          Asset asset,
                                                                          List<TransformerArgument> arguments,
                                                                          ServerPluginResources serverPluginResources)
            throws BaseTeamsException;

    /**
     * This method is used to process transformation completion response and return the transformation result.
     *
     * @param resp                    message containing response for transformation job
     * @param data                    container for message specific properties.
     * @param assetEntity             asset for transformed file
     * @param arguments               additional arguments provided by the user (if any)
     * @param serverPluginResources   server resources.
     * @return Transformation result object which contains all the files to be exported for supplied asset.
     * @throws com.eldanex.common.exception.BaseTeamsException if any exception occurs while processing the response.
     */
    public ExportTransformationResult processTransformationResponseForExport(TransformationJobResponse resp,
                                                      TransformationJobData data,
                                                      AssetEntity assetEntity,
                                                      List<TransformerArgument> arguments,
                                                      ServerPluginResources serverPluginResources)
            throws BaseTeamsException;



}
