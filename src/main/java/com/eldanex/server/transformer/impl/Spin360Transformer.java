/*
 * Picks one frame file out of an unpacked spin set and hands it to the image transformer as both
 * preview and thumbnail during import. submitTransformationRequestForImport acts only on SPIN360
 * assets and calls prepareImportTransformationRequest. That method finds the content folder under
 * the job's working directory and chooses a file by a configured 1-based index through getFile.
 * When the chosen file's name is not plain ASCII, it renames the file and records the rename in
 * the job data before delegating to ImageTransformer.
 */
package com.eldanex.server.transformer.impl;

import com.eldanex.asset.Asset;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.io.FileUtils;
import com.eldanex.content.ContentData;
import com.eldanex.dmts.TransformationJobRequest;
import com.eldanex.dmts.TransformationJobResponse;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.common.plugin.ServerPluginResources;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.eldanex.server.transformer.RemoteImportTransformer;
import com.eldanex.transformer.TransformationJobData;
import com.eldanex.transformer.TransformerArgument;
import com.eldanex.transformer.TransformerInfo;

import java.io.File;
import java.io.FilenameFilter;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Spin 360 image transformer -- for extracting thumbnail and imported preview
 * image file.
 *
 */
public class Spin360Transformer extends ImageTransformer implements RemoteImportTransformer {

    private static final Log log = LogFactory.getLog(Spin360Transformer.class);

    @Override
    public void initialize(TransformerInfo info, Map<String, String> configurationAttributesMap) {
        // Adds no configuration of its own; all setup is done by ImageTransformer.
        super.initialize(info, configurationAttributesMap);

    }

    @Override
    public TransformationJobRequest prepareImportTransformationRequest(TransformationJobData transformationJobData,
            Asset asset, List<TransformerArgument> argList, ServerPluginResources pluginResources) throws BaseTeamsException {
        log.trace(">>prepareImportTransformationRequest()");

        TransformationJobRequest transformationJobRequest = null;
        ContentData contentData = transformationJobData.getTransformContent();
        if (contentData != null) {

            // The folder is derived only from the working directory and the asset's base name, so
            // the same asset name always maps to the same folder. String.hashCode can be negative,
            // which gives names such as ZipContent--1234.
            String contentDir = transformationJobData.getWorkingDir() + "/ZipContent-" + FilenameUtils.getBaseName(asset.getName()).hashCode();
            String filename; 

            // The index is 1-based and defaults to 3. Zero or negative settings also fall back to
            // 3, because getFile subtracts one from the index to reach the array slot.
            int fileIndex = SystemSettingTaskHelper.getIntSystemSetting("IMPORT", "SERVER", "SPIN360_FILE_RENDITION_INDEX", 3);
            if(fileIndex <= 0) {
                fileIndex = 3;
            }

            filename = getFile(contentDir, fileIndex);
            String ext = FilenameUtils.getExtension(filename);
            String destName = FilenameUtils.getBaseName(filename);
            File asciiNameFile;
            String destAsciiName;
            boolean containsNonAsciiChar = true;

            // A name counts as ASCII only if the whole base name can be encoded; the extension is
            // not checked.
            CharsetEncoder encoder = Charset.forName("ASCII").newEncoder();
            if (encoder.canEncode(destName)) {
                containsNonAsciiChar = false;
            }
            destAsciiName = null;
            asciiNameFile = null;

            String originalName = null;
            if (containsNonAsciiChar) {
                originalName = FilenameUtils.getName(filename);
                // The new name joins the original name's hash and the current time in
                // milliseconds, and keeps the original extension, for example
                // Image-9821-1234567.jpg.
                destAsciiName = "Image-" + originalName.hashCode() + "-" + System.currentTimeMillis();
                asciiNameFile = new File(contentDir, destAsciiName + "." + ext);
                FileUtils.renameOrCopyFile(contentDir, originalName, asciiNameFile.getName());

                // The mapping from the original absolute path to the renamed absolute path is
                // added to the job's existing map, or to a new map when the job has none. The map
                // is then stored back on the job data.
                Map<String, String> originalToRenamedFiles = transformationJobData.getOriginalToRenamedFiles();
                if (originalToRenamedFiles == null) {
                    originalToRenamedFiles = new HashMap<String, String>();
                }
                originalToRenamedFiles.put(new File(contentDir, filename).getAbsolutePath(), asciiNameFile.getAbsolutePath());
                transformationJobData.setOriginalToRenamedFiles(originalToRenamedFiles);
            } else {
                asciiNameFile = new File(contentDir, filename);
            }

            // The same file is the source for both preview and thumbnail; it is the renamed file
            // when a rename happened.
            transformationJobData.setPreviewFile(asciiNameFile);
            transformationJobData.setThumbnailFile(asciiNameFile);
            // Request building is left to ImageTransformer, which now sees the chosen file on the
            // job data.
            transformationJobRequest = super.prepareImportTransformationRequest(transformationJobData, asset, argList, pluginResources);

        }
        log.trace("<<prepareImportTransformationRequest()");
        return transformationJobRequest;

    }

    @Override
    public TransformationJobResponse submitTransformationRequestForImport(TransformationJobData transformationJobData,
            Asset asset, List<TransformerArgument> argList, ServerPluginResources pluginResources) throws BaseTeamsException {
        log.trace(">>submitTransformationRequestForImport()");

        TransformationJobResponse response = null;
        // The content type is matched case-insensitively. Any other type returns null without
        // building or submitting a request.
        if (asset.getContentType().equalsIgnoreCase("SPIN360")) {

            log.debug("Executing 360 spin transformer to generate thumbnail and preview file.");

            TransformationJobRequest transformRequest = prepareImportTransformationRequest(transformationJobData, asset, argList, pluginResources);
            response = super.submitTransformationRequest(transformationJobData, transformRequest, asset, argList, pluginResources);
        } else {
            log.info("Asset content type is not 360SPIN. So, skipping 360 spin transformer executon.");
        }

        log.trace("<<submitTransformationRequestForImport()");
        return response;
    }

    @Override
    public void processTransformationResponseForImport(String transformationResponse, TransformationJobData transformationJobData,
            AssetEntity assetEntity, List<TransformerArgument> argList, ServerPluginResources pluginResources) throws BaseTeamsException {
        log.trace(">>processTransformationResponseForImport()");

        // Response handling is entirely ImageTransformer's.
        super.processTransformationResponseForImport(transformationResponse, transformationJobData, assetEntity, argList, pluginResources);

        log.trace("<<processTransformationResponseForImport()");
    }


    /**
     * Returns the name, not the path, of the index-th non-directory entry counting from 1, or the
     * last entry when the index exceeds the count. For example, index 3 with five files gives
     * children[2], and with two files gives children[1]. Returns null when the directory cannot be
     * listed. File.list promises no order, so which file an index hits follows the order the file
     * system returns.
     */
    public static String getFile(String directory, int index) {
        File dir = new File(directory);
        String[] children = dir.list(new ContentFilenameFilter());

        if(children == null) {
            return null;
        }

        if(index <= children.length) {
            return children[index-1];
        } else {
            return children[children.length-1];
        }
    }

    // Accepts only plain files; directories are skipped.
    public static class ContentFilenameFilter implements FilenameFilter {
        public boolean accept(File dir, String name) {
            return !new File(dir, name).isDirectory();
        }
    }


}
