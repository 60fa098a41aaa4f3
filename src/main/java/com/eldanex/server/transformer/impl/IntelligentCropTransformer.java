/*
 * Adds an automatic crop to an image asset during import. It first asks ImageCropUtil whether the
 * asset's metadata model has the intelligent-crop field group, and only then runs the smart crop
 * on the preview rendition's file and writes a non-blank result into the asset metadata. One
 * TaskRequest serves the field-group check, and its storage context is closed once the work ends.
 * The export, import-argument and metadata-extraction hooks do nothing.
 */
package com.eldanex.server.transformer.impl;

import com.eldanex.asset.Asset;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.server.common.plugin.ServerPluginResources;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.transformer.BaseImageTransformer;
import com.eldanex.server.transformer.ImportTransformationResult;
import com.eldanex.server.transformer.ImportTransformer;
import com.eldanex.server.transformer.TransformerAssetWrapper;
import com.eldanex.transformer.TransformerArgument;
import com.weldero.server.asset.crop.util.ImageCropUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * All work happens in the ImportTransformer entry point, so the argument and extraction hooks of
 * the base class stay empty.
 */
public class IntelligentCropTransformer extends BaseImageTransformer implements ImportTransformer {

    // Static Members
    private static final Logger log =
            Logger.getLogger(IntelligentCropTransformer.class);

    /* (non-Javadoc)
    * @see ImportTransformer#transformAssetForImport(TransformerAssetWrapper, java.io.File, java.util.List, ServerPluginResources)
    */
    public ImportTransformationResult transformAssetForImport(
            TransformerAssetWrapper assetWrapper, File workingDir,
            List<TransformerArgument> argList,
            ServerPluginResources resources) throws BaseTeamsException {
        log.debug(">>>transformAssetForImport-IntelligentCropTransformer");
        // Code to generate Intelligent crop.

        boolean isTransformationSuccessful = false;
        // Starts as unsuccessful, so any early return reports failure, including the logged-error
        // path.
        ImportTransformationResult result =
                new ImportTransformationResult(isTransformationSuccessful);
        // This request owns its storage context. It is closed right after the check when the field
        // group is absent or the check fails, and otherwise in the finally block below.
        TaskRequest request = new TaskRequest();
        boolean cropFieldGroupPresent = false;
        try {
            // If this returns false or throws, the flag stays false and the finally below closes
            // the context at once.
            cropFieldGroupPresent =
                    ImageCropUtil.isIntelligentCropFieldGroupPresent(assetWrapper.getAsset().getMetadataModelId().toString(), request);
        } finally {
            if (!cropFieldGroupPresent)
                request.getStorageContext().close();
        }
        if (cropFieldGroupPresent) {
            try {
                // Uses the preview rendition's absolute path rather than the master file, so the
                // asset needs preview content here.
                String smartCropResult =
                        ImageCropUtil.executeSmartCrop(assetWrapper.getAsset().getRenditionContent().
                                getPreviewContent().getFile().getAbsolutePath());
                // A blank or null crop result leaves the metadata untouched but still counts as
                // success.
                if (StringUtils.isNotBlank(smartCropResult)) {
                    ImageCropUtil.setCropMetadata(assetWrapper.getAsset().getMetadata(), smartCropResult);
                }
            } catch (Throwable t) {
                // When _failTransformationOnError is set, any throwable becomes a
                // BaseTeamsException and stops the import. Otherwise the error is logged and the
                // unsuccessful result is returned, after the finally closes the context.
                if (_failTransformationOnError)
                    throw new BaseTeamsException("message.error.import.transformation-failed", "Intelligent crop transformation failed.");
                else
                    log.warn("An error occured performing transformation: " + t);
                return result;
            } finally {
                if (request != null)
                    request.getStorageContext().close();
            }

            // Reached only when the crop step completed without throwing.
            result.setContinueTransformation(true);
            result.setTransformationSuccessful(true);
        }
        log.debug("<<<transformAssetForImport-IntelligentCropTransformer");
        // When the field group is absent, this is still the initial result with success false.
        return result;
    }



    // Override methods

    /* (non-Javadoc)
    * @see com.eldanex.server.transformer.BaseImageTransformer#setImportArgs(java.lang.String, java.lang.String, java.lang.String)
    */
    protected void setImportArgs(String contentKind, String srcFileName, String extension) throws BaseTeamsException {
        //implementation not needed.
    }

    /* (non-Javadoc)
     * @see com.eldanex.server.transformer.BaseImageTransformer#setExportArgs(java.util.ArrayList)
     */
    protected void setExportArgs(ArrayList<String> commandList) {
        //implementation not needed.
    }

    /* (non-Javadoc)
     * @see com.eldanex.server.transformer.BaseImageTransformer#extractMetadata
     */
    protected void extractMetadata(Asset asset, File masterFile) throws BaseTeamsException {
        //implementation not needed.
    }



}
