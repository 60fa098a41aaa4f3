/*
 * Runs a remote document transformation that produces a preview and a thumbnail rendition for an
 * imported asset, then attaches the resulting files to the asset.
 * prepareImportTransformationRequest makes a fresh subdirectory under the job's working directory,
 * builds one operation per rendition kind through setImportArgs and the inherited parameter
 * builder, and gives that subdirectory to the remote service as its upload target. It also
 * replaces the job's working directory with that subdirectory, which
 * processTransformationResponseForImport later lists to find the returned files. The response
 * handler matches each file to the preview or thumbnail result by the last path segment of that
 * result's first rendition href, renames the files after the asset, and records both on the
 * asset's rendition content.
 */
package com.eldanex.server.transformer.impl;

import com.eldanex.asset.Asset;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.content.ContentInfo;
import com.eldanex.content.RenditionContentInfo;
import com.eldanex.dmts.FileData;
import com.eldanex.dmts.Rendition;
import com.eldanex.dmts.TransformationJobRequest;
import com.eldanex.dmts.TransformationJobResponse;
import com.eldanex.dmts.TransformationParamsList;
import com.eldanex.dmts.TransformationResult;
import com.eldanex.dmts.TransformationTag;
import com.eldanex.dmts.params.BaseTransformationParams;
import com.eldanex.json.jackson.util.JacksonSerializationUtil;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.common.plugin.ServerPluginResources;
import com.eldanex.server.transformer.BaseDocumentRemoteTransformer;
import com.eldanex.transformer.TransformationJobData;
import com.eldanex.transformer.TransformerArgument;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Adobe transformer implementation
 *
 */
public class AdobeTransformer extends BaseDocumentRemoteTransformer {

    private static final Log log = LogFactory.getLog(AdobeTransformer.class);

    /**
     * Setting names passed to the helper lookup; setImportArgs picks the preview one for kind
     * PREVIEW, compared case-insensitively, and the thumbnail one for any other kind.
     */
    private static final String ADOBE_THUMBNAIL_SETTINGS  = "ADOBE_THUMBNAIL_SETTINGS";
    private static final String ADOBE_PREVIEW_SETTINGS = "ADOBE_PREVIEW_SETTINGS";

    @Override
    public TransformationJobRequest prepareImportTransformationRequest(TransformationJobData transformationJobData,
                                                                       Asset asset, List<TransformerArgument> argList,
                                                                       ServerPluginResources serverPluginResources)
                                                                        throws BaseTeamsException{
        log.trace(">>prepareImportTransformationRequest -- AdobeTransformer");

        File workingDir = transformationJobData.getWorkingDir();
        TransformationJobRequest transformationJobRequest = new TransformationJobRequest();

        // The timestamp suffix keeps repeated imports of the same asset apart, e.g. asset id abc
        // at millis 42 gives AdobeTransform-abc-42; createDirectory fails if that name already
        // exists or the parent is missing, and the failure is rethrown as a transformation error.
        String subDirName = "AdobeTransform-" + asset.getAssetId().asString() + "-" + System.currentTimeMillis();
        Path subDirPath = Paths.get(workingDir.getAbsolutePath(), subDirName);
        try {
            Files.createDirectory(subDirPath);
        } catch (IOException iex) {
            throw new BaseTeamsException("message.error.import.document.transformation-failed",
                    "Unable to create directory " + subDirPath.toFile().getAbsolutePath());
        }

        // Both renditions are made from the same transform content file, so the two operations
        // share one source.
        File thumbnailFile = transformationJobData.getTransformContent().getFile();
        File previewFile = transformationJobData.getTransformContent().getFile();

        // setImportArgs overwrites the inherited command field, so each call must come directly
        // before the constructTransformationParams call that reads it; swapping the order would
        // give the thumbnail operation the preview settings.
        setImportArgs("THUMBNAIL", thumbnailFile.getAbsolutePath(), FilenameUtils.getExtension(thumbnailFile.getName()));
        BaseTransformationParams thumbnailParams = super.constructTransformationParams(TransformationTag.THUMBNAIL.value, command);

        setImportArgs("PREVIEW", previewFile.getAbsolutePath(), FilenameUtils.getExtension(previewFile.getName()));
        BaseTransformationParams previewParams = super.constructTransformationParams(TransformationTag.PREVIEW.value, command);

        // The order here does not matter to the response handler, which finds each result by its
        // tag rather than by position.
        TransformationParamsList operationParamsList = new TransformationParamsList();
        operationParamsList.add(previewParams);
        operationParamsList.add(thumbnailParams);

        // Transformation Service to copy all generated rendition to this folder
        String destinationLocation = super.getFileRelativePathForDMTS(subDirPath.toFile().getAbsolutePath());

        // The source is given as a path relative to the service's file root, and the bare file
        // name is stored separately.
        FileData sourceFile = new FileData();
        String downloadPath = transformationJobData.getTransformContent().getFile().getAbsolutePath();
        sourceFile.setDownloadUrl(getFileRelativePathForDMTS(downloadPath));
        sourceFile.setFilename(transformationJobData.getTransformContent().getFile().getName());

        transformationJobRequest.setSourceFile(sourceFile);
        transformationJobRequest.setUploadUrl(destinationLocation);
        transformationJobRequest.setOperationParams(operationParamsList);

        // From here on the subdirectory is the job's working directory;
        // processTransformationResponseForImport relies on this to list the renditions the service
        // wrote.
        transformationJobData.setWorkingDir(subDirPath.toFile());

        log.trace("<<prepareImportTransformationRequest -- AdobeTransformer");

        return transformationJobRequest;
    }

    @Override
    public void  processTransformationResponseForImport(String transformationResponse, TransformationJobData transformationJobData,
                                                        AssetEntity assetEntity, List<TransformerArgument> argList,
                                                        ServerPluginResources serverPluginResources)
                                                        throws BaseTeamsException {
        log.trace(">>processTransformationResponseForImport -- AdobeTransformer");

        // listFiles returns null if the directory is missing, and the checks below treat that the
        // same as an empty result.
        File destinationDir = transformationJobData.getWorkingDir();
        File[] subFiles = destinationDir.listFiles();
        File thumbnail = null;
        File preview = null;

        TransformationJobResponse response = JacksonSerializationUtil.deserializeString(
                transformationResponse, new TransformationJobResponse());
        List<TransformationResult> operationResultList = response.getOperationResults();

        // Only the first result with each tag is used, and a missing tag for either kind aborts
        // the import.
        TransformationResult previewResult = operationResultList.stream()
                .filter(operation -> TransformationTag.PREVIEW.value.equals(operation.getTag()))
                .findFirst().orElse(null);
        TransformationResult thumbnailResult = operationResultList.stream()
                .filter(operation -> TransformationTag.THUMBNAIL.value.equals(operation.getTag()))
                .findFirst().orElse(null);

        if (previewResult ==  null || thumbnailResult == null) {
            String msg = "Cannot find transformed output file in directory : " + destinationDir.getAbsolutePath();
            log.warn(msg);
            throw new BaseTeamsException("message.error.import.document.transformation-failed", msg);
        }

        List<Rendition> renditionList = previewResult.getRenditions();
        // The output file name is the text after the last slash of the first rendition href, e.g.
        // /jobs/x/page.png gives page.png; with no slash the whole href is kept, and with no
        // renditions the name is null.
        String renditionHref = renditionList != null && !renditionList.isEmpty() ? renditionList.get(0).getHref() : null;
        String  previewName = renditionHref != null ? renditionHref.substring(
                renditionHref.lastIndexOf("/") + 1, renditionHref.length()) : renditionHref;

        renditionList = thumbnailResult.getRenditions();
        renditionHref = renditionList != null && !renditionList.isEmpty() ? renditionList.get(0).getHref() : null;
        String  thumbnailName = renditionHref !=null ? renditionHref.substring(
                renditionHref.lastIndexOf("/") + 1, renditionHref.length()) : renditionHref;
        // Two null names also compare equal here, which sends the job into the shared-file branch;
        // there no file name can match, so thumbnail and preview stay null and the null check
        // below throws.
        if (StringUtils.equalsIgnoreCase(previewName, thumbnailName)) {
            // Preview and thumbnail share a single output file, so exactly one file is expected;
            // it becomes the thumbnail and is copied to produce the preview
            if (subFiles == null || subFiles.length != 1) {
                String msg = "Cannot find transformed output file in directory : " + destinationDir.getAbsolutePath();
                log.warn(msg);
                throw new BaseTeamsException("message.error.import.document.transformation-failed", msg);
            }
            File f = subFiles[0];
            // If the single file's name differs from the expected name, nothing is renamed and the
            // later null checks end the import with an error.
            if (StringUtils.equals(f.getName(), thumbnailName)) {
                // Renamed files take the asset name without its extension, then -T or -S, then the
                // output file's extension, e.g. asset report.pdf with output page.png gives
                // report-T.png and report-S.png.
                thumbnail = new File(f.getParent() + File.separator + FilenameUtils.removeExtension(
                        assetEntity.getName()) + "-T." + FilenameUtils.getExtension(f.getName()));
                preview = new File(f.getParent() + File.separator + FilenameUtils.removeExtension(
                        assetEntity.getName()) + "-S." + FilenameUtils.getExtension(f.getName()));
                // The copy reads from the renamed path, so it must come after the rename;
                // REPLACE_EXISTING lets it overwrite a leftover -S file.
                f.renameTo(thumbnail);
                try {
                    Files.copy(thumbnail.toPath(), preview.toPath(), StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException iex) {
                    throw new BaseTeamsException("message.error.import.document.transformation-failed",
                            "Unable to create preview file from thumbnail " +  thumbnail.getAbsolutePath());
                }
            }
        } else {
            // In this branch at least one file is required; files that match neither expected name
            // are left as they are.
            if (subFiles == null || subFiles.length <= 0) {
                String msg = "Cannot find transformed output file in directory : " + destinationDir.getAbsolutePath();
                log.warn(msg);
                throw new BaseTeamsException("message.error.import.document.transformation-failed", msg);
            }
            for (File f :subFiles) {
                // Names are compared exactly and case-sensitively; when no file matches, the
                // corresponding variable stays null and is caught below.
                if (StringUtils.equals(f.getName(), thumbnailName)) {
                    thumbnail = new File(f.getParent() + File.separator + FilenameUtils.removeExtension(
                            assetEntity.getName()) + "-T." + FilenameUtils.getExtension(f.getName()));
                    f.renameTo(thumbnail);
                } else if (StringUtils.equals(f.getName(), previewName)) {
                    preview = new File(f.getParent() + File.separator + FilenameUtils.removeExtension(
                            assetEntity.getName()) + "-S." + FilenameUtils.getExtension(f.getName()));
                    f.renameTo(preview);
                }
            }
        }

        // The preview is checked and recorded before the thumbnail, so a job missing only the
        // thumbnail still has its preview content set on the asset before the exception is thrown.
        if (preview == null) {
            String msg = "Cannot find transformed output file in directory : " + destinationDir.getAbsolutePath();
            log.warn(msg);
            throw new BaseTeamsException("message.error.import.document.transformation-failed", msg);
        }
        log.info("Preview output file has been generated at location " +  preview.getAbsolutePath());

        //Add preview file to the asset object.
        RenditionContentInfo previewRenditionInfo = assetEntity.getAsset().getRenditionContent();
        // Creates the rendition holder on first use so the preview has somewhere to go.
        if(previewRenditionInfo == null) {
            previewRenditionInfo = new RenditionContentInfo();
            assetEntity.getAsset().setRenditionContent(previewRenditionInfo);
        }
        // The content info comes from the inherited builder; only its kind is set here.
        ContentInfo previewInfo = super.buildRenditionInfo(preview, serverPluginResources);

        previewInfo.setContentKind("PREVIEW");
        previewRenditionInfo.setPreviewContent(previewInfo);

        /////////// Thumbnail file
        if (thumbnail == null) {
            String msg = "Cannot find transformed output file in directory : " + destinationDir.getAbsolutePath();
            log.warn(msg);
            throw new BaseTeamsException("message.error.import.document.transformation-failed", msg);
        }
        log.info("Thumbnail output file has been generated at location " +  thumbnail.getAbsolutePath());

        //Add thumbnail file to the asset object.
        RenditionContentInfo renditionInfo = assetEntity.getAsset().getRenditionContent();
        // The preview step above has normally created the holder already, so this returns the same
        // object and both renditions end up in it.
        if(renditionInfo == null) {
            renditionInfo = new RenditionContentInfo();
            assetEntity.getAsset().setRenditionContent(renditionInfo);
        } 
        ContentInfo thumbnailInfo = super.buildRenditionInfo(thumbnail, serverPluginResources);

        thumbnailInfo.setContentKind("THUMBNAIL");
        renditionInfo.setThumbnailContent(thumbnailInfo);

        log.trace("<<processTransformationResponseForImport -- AdobeTransformer");
    }

    /**
     *
     * @param contentKind  Content kind, PREVIEW or THUMBNAIL
     * @param srcFileName  Source file name
     * @param extension    Input file extension
     * @throws BaseTeamsException
     */
    @Override
    protected void setImportArgs(String contentKind, String srcFileName, String extension) throws BaseTeamsException {
        log.trace(">>setImportArgs -- AdobeTransformer");

        // srcFileName is not read; only the kind and the extension affect the chosen arguments.
        String setting = StringUtils.equalsIgnoreCase("PREVIEW", contentKind)
                ? ADOBE_PREVIEW_SETTINGS : ADOBE_THUMBNAIL_SETTINGS;

        // The result is stored in the inherited command field, which the next
        // constructTransformationParams call reads, so this method only prepares state for that
        // call.
        command = helper.getExtensionBasedArgs("IMAGE",
                "CONFIG",
                setting, extension);

        log.trace("<<setImportArgs -- AdobeTransformer");
    }
}
