/*
 * Builds ImageMagick command jobs for a remote transformation service and turns the files it
 * produces back into asset content, for import and export. On import,
 * prepareImportTransformationRequest picks the preview and thumbnail sources and reads the asset's
 * color map into the inherited colorSpace field. It then calls setImportArgs once per rendition,
 * which leaves an argument string in the inherited command field, and appends a "-S" or "-T"
 * output path to it. processTransformationResponseForImport later finds those suffixed files in
 * the working directory that prepare switched to. Export follows the same prepare, submit and
 * process order, sharing the directory and base name through the job data.
 */
package com.eldanex.server.transformer.impl;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetIdMap;
import com.eldanex.common.MetadataFieldConstants;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.utils.FilenameConflictUtils;
import com.eldanex.content.ContentInfo;
import com.eldanex.content.RenditionContentInfo;
import com.eldanex.dmts.TransformationJobRequest;
import com.eldanex.dmts.TransformationJobResponse;
import com.eldanex.dmts.TransformationParamsList;
import com.eldanex.dmts.TransformationType;
import com.eldanex.dmts.params.ImageTransformationParams;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.MetadataCollection;
import com.eldanex.metadata.MetadataField;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.metadata.task.RetrieveMetadataTask;
import com.eldanex.server.common.plugin.ServerPluginResources;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.eldanex.server.transformer.BaseImageRemoteTransformer;
import com.eldanex.server.transformer.ExportTransformationResult;
import com.eldanex.server.transformer.RemoteExportTransformer;
import com.eldanex.server.transformer.RemoteImportTransformer;
import com.eldanex.transformer.TransformationJobData;
import com.eldanex.transformer.TransformerArgument;
import com.eldanex.transformer.TransformerInfo;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implements the REST-type API call to image magick to transform the image as
 * per args present in the SystemSettings table for the config
 */
public class ImageTransformer extends BaseImageRemoteTransformer implements
        RemoteImportTransformer, RemoteExportTransformer {
    private static final Log log = LogFactory.getLog(ImageTransformer.class);

    /**
     * Only the bitmap color map field is requested from metadata; its value becomes the color
     * space that selects settings in setImportArgs.
     */
    private static final TeamsIdentifier[] metadataFieldIds =
            {MetadataFieldConstants.METADATA_FIELD_ID__BITMAP_COLOR_MAP,};

    /**
     * Matches a "format#" marker plus any following word characters, for example "format#jpg", so
     * setImportArgs can strip it from an argument before the command is built.
     */
    private static final Pattern FORMAT_PATTERN = Pattern.compile("format#(\\w*)");

    public ImageTransformer() {
    }

    @Override
    public void initialize(TransformerInfo transformerInfo, Map<String,
            String> configurationAttributesMap) {
        super.initialize(transformerInfo, configurationAttributesMap);
    }

    public TransformationJobRequest prepareImportTransformationRequest
            (TransformationJobData transformationJobData, Asset asset, List<TransformerArgument> transformerArguments,
             ServerPluginResources serverPluginResources)
            throws BaseTeamsException {
        log.trace(">>prepareImportTransformationRequest()");
        File workingDir = transformationJobData.getWorkingDir();
        // In case the working directory contains other files, we'll have a
        // specific directory for magick transformation. Otherwise if
        // the working directory contains non-image files, Image Magick will fail
        // during batch processing
        String subdirName = transformationJobData.getTransformationSubDirectory();
        // The subdirectory path is the working directory joined with the job's subdirectory name,
        // passed through FilenameConflictUtils.verifyFilePathForDataTraversal before a File is
        // made from it.
        File subDir = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(Paths.get(workingDir.getAbsolutePath(), subdirName).toString()));
        // mkdirs returns false when the directory already exists as well as when creation fails,
        // so a leftover subdirectory with the same name also aborts the import.
        if (!subDir.mkdirs())
            throw new BaseTeamsException("message.error.import." +
                    "imagemagick-transformation-failed", "Unable to create " +
                    "directory " + subDir.getAbsolutePath());
        File previewFile = transformationJobData.getPreviewFile();
        File thumbnailFile = transformationJobData.getThumbnailFile();

        // Rendition files carried on the asset replace the job's preview and thumbnail files only
        // when the asset has no supporting content list, and each is taken only if its content
        // holds a non-null file.
        if (asset.getRenditionContent() != null && asset.getAssetContentInfo()
                .getSupportingContentList() == null) {
            // Rendition content files supplied with the asset take precedence
            if (asset.getRenditionContent().getPreviewContent() != null) {
                if (asset.getRenditionContent().getPreviewContent()
                        .getFile() != null) {
                    log.debug("Preview rendition content found in the asset." +
                            " Using the preview file specified for " +
                            "transformation");
                    previewFile = asset.getRenditionContent()
                            .getPreviewContent().getFile();
                }
            }
            if (asset.getRenditionContent().getThumbnailContent()
                    != null) {
                if (asset.getRenditionContent().getThumbnailContent()
                        .getFile() != null) {
                    log.debug("thumbnail rendition content found in the asset." +
                            " Using the thumbnail file specified for " +
                            "transformation");
                    thumbnailFile = asset.getRenditionContent()
                            .getThumbnailContent().getFile();
                }
            }
        }

        // Any rendition still unresolved falls back to the job's transform content, so both
        // renditions may be generated from the same master file.
        if (previewFile == null)
            previewFile = transformationJobData.getTransformContent().getFile();
        if (thumbnailFile == null)
            thumbnailFile = transformationJobData.getTransformContent().getFile();

        //Get the colorSpace specified in the metadata
        MetadataField field = null;
        MetadataCollection spec = null;
        // The metadata lookup runs as a task under the plugin's storage context and security
        // session; a failed task or a missing field leaves colorSpace as it was.
        TaskRequest request = new TaskRequest(serverPluginResources.getStorageContext());
        RetrieveMetadataTask task = new RetrieveMetadataTask(asset.getAssetId().asAssetIdArray(), metadataFieldIds);
        TaskResult res = task.execute(request, serverPluginResources.getSecuritySession());
        // Return a map of metadata collections keyed off asset IDs
        if (res.isResultSuccessful() == true) {
            // The result object maps asset IDs to metadata collections; only this asset's
            // collection is read.
            AssetIdMap assetIdMetadataCollectionMap = (AssetIdMap) res.getResultDetails().getResultObject();
            spec = (MetadataCollection) assetIdMetadataCollectionMap.getAssociatedObjectForAssetId(asset.getAssetId());
            if (spec != null) {
                field = (MetadataField) spec.findElementById(MetadataFieldConstants.METADATA_FIELD_ID__BITMAP_COLOR_MAP);
                if (field != null && field.getValue() != null && field.getValue().getStringValue() != null) {
                    colorSpace = field.getValue().getStringValue();
                    log.debug("color space of file " + asset.getName() + " recieved for transformation is " +
                            colorSpace);
                } else {
                    log.debug("No color space info obtained when retrieving the file metadata");
                }
            }
        }

        // setImportArgs must run before command is read below, because it overwrites the inherited
        // command field with the preview argument string built around this source file.
        setImportArgs("PREVIEW",
                previewFile.getAbsolutePath(),
                FilenameUtils.getExtension(previewFile.getName()));

        // The -S / -T suffixes identify the generated preview and thumbnail files.
        String destName = FilenameUtils.getBaseName(previewFile.getName());
        // The space check is handed to getFileRelativePathForDMTS together with the output path.
        boolean containsSpaceInPath = previewFile.getAbsolutePath().contains(" ");
        // Output defaults to the configured import extension, but a PNG source, judged by file
        // extension or by the job's MIME type, keeps PNG output.
        String outputExtension = importOutputExtension;
        if ("png".equalsIgnoreCase(FilenameUtils.getExtension(previewFile.getName())) ||
                (mimeType != null && "image/png".equalsIgnoreCase(transformationJobData.getMimeType()))) {
            outputExtension = "png";
        }
        // Example: working directory /work/job, subdirectory tx, preview photo.tif and import
        // extension jpg give /work/job/tx/photo-S.jpg before getFileRelativePathForDMTS maps it;
        // the response handler later finds the file by that -S suffix.
        String destFileName = getFileRelativePathForDMTS(new StringBuilder(workingDir.getAbsolutePath()).append("/")
                        .append(subdirName).append("/").append(destName).append("-S").append(".")
                        .append(outputExtension).
                        toString(),
                containsSpaceInPath);
        // The preview command is the setImportArgs argument string, a space, then the output path.
        StringBuilder sb = new StringBuilder(512).append(command).append(" ").append(destFileName);
        ImageTransformationParams previewTransParams = constructParams("preview", sb.toString());

        setImportArgs("THUMBNAIL",
                thumbnailFile.getAbsolutePath(),
                FilenameUtils.getExtension(thumbnailFile.getName()));

        // Same steps as for the preview, reusing the locals, but with the thumbnail settings and a
        // -T suffix; photo.tif would yield photo-T.jpg in the same subdirectory.
        destName = FilenameUtils.getBaseName(thumbnailFile.getName());
        containsSpaceInPath = thumbnailFile.getAbsolutePath().contains(" ");
        outputExtension = importOutputExtension;
        if ("png".equalsIgnoreCase(FilenameUtils.getExtension(thumbnailFile.getName())) ||
                (mimeType != null && "image/png".equalsIgnoreCase(transformationJobData.getMimeType()))) {
            outputExtension = "png";
        }
        destFileName = getFileRelativePathForDMTS(new StringBuilder(workingDir.getAbsolutePath()).append("/").append(subdirName).append("/")
                .append(destName).append("-T").append(".").append(outputExtension).toString(),
                containsSpaceInPath);

        sb = new StringBuilder(512).append(command).append(" ").append(destFileName);
        ImageTransformationParams thumbTransParams =
                constructParams("thumbnail", sb.toString());

        // The request carries two operations in order, preview then thumbnail.
        TransformationParamsList transformationParamsList = new TransformationParamsList();
        transformationParamsList.add(previewTransParams);
        transformationParamsList.add(thumbTransParams);
        TransformationJobRequest transformationJobRequest = new TransformationJobRequest();
        transformationJobRequest.setOperationParams(transformationParamsList);
        // Switching the job's working directory to the subdirectory makes
        // processTransformationResponseForImport scan only the files generated there.
        transformationJobData.setWorkingDir(subDir);
        log.trace("<<prepareImportTransformationRequest()");
        return transformationJobRequest;
    }

    @Override
    public TransformationJobResponse submitTransformationRequestForImport(TransformationJobData transformationJobData,
                                                                          Asset asset,
                                                                          List<TransformerArgument> transformerArguments,
                                                                          ServerPluginResources serverPluginResources)
            throws BaseTeamsException {
        // Builds the two-operation request, then hands it to the base class for submission with
        // the same job data.
        TransformationJobRequest transformRequest = this.
                prepareImportTransformationRequest(transformationJobData,
                        asset, transformerArguments, serverPluginResources);
        return super.submitTransformationRequest
                (transformationJobData, transformRequest, asset,
                        transformerArguments, serverPluginResources);
    }

    /**
     * Used to build up the command args for import of image files; the arg
     * string is read from the IMAGE / CONFIG system settings, optionally keyed
     * by color space and extension. The source file is put in place of the
     * "input-file#" token, or prepended if the token is absent.
     *
     * @param contentKind
     * @param extension
     * @throws BaseTeamsException
     */
    @Override
    protected void setImportArgs(String contentKind, String sourceFileAbsPath, String extension)
            throws BaseTeamsException {
        log.trace(">>setImportArgs()");
        String setting = null, argString = null;

        // Any kind other than exactly "THUMBNAIL" selects the preview setting.
        if ("THUMBNAIL".equals(contentKind))
            setting = "IMAGEMAGICK_THUMBNAIL_SETTINGS";
        else
            setting = "IMAGEMAGICK_PREVIEW_SETTINGS";

        // With a color space, the setting name is prefixed by it and the extension, both
        // upper-cased: color space cmyk, extension tif and a thumbnail give
        // CMYK_TIF_IMAGEMAGICK_THUMBNAIL_SETTINGS; without one, the extension-based lookup is used
        // directly.
        if (StringUtils.isNotBlank(colorSpace)) {
            argString = SystemSettingTaskHelper.getSystemSetting(
                    "IMAGE", "CONFIG",
                    colorSpace.toUpperCase() + "_" + extension.toUpperCase() + "_" + setting);
            // colorMap passed for transformation is not a value specified in default system setting.
            // For example if colormap is rgb but the configuration value does not contain any rgb type color map
            // , then fetch the supported argument type for given extension.
            if (StringUtils.isBlank(argString)) {
                argString = helper.getExtensionBasedArgs("IMAGE", "CONFIG",
                        setting, extension);
            }
        } else {
            argString = helper.getExtensionBasedArgs("IMAGE", "CONFIG",
                    setting, extension);
        }

        // Arguments are split on single spaces, so no configured argument can itself contain a
        // space.
        String[] args = argString.split(" ");
        // One spare slot is reserved so the file name can be prepended when no placeholder is
        // found.
        String[] argsWithFileName = new String[args.length + 1];
        boolean fileNameProvided = false;
        String dmtsRelativePath = getFileRelativePathForDMTS(sourceFileAbsPath, sourceFileAbsPath.contains(" "));
        // The source is prefixed with its own extension and a colon, for example tif:<path> for
        // a.tif, which ImageMagick reads as an explicit input format; a file without an extension
        // is passed as the bare path.
        String extensionPrefixedFileName = StringUtils.isNotBlank(FilenameUtils.getExtension(sourceFileAbsPath)) ?
                (FilenameUtils.getExtension(sourceFileAbsPath) + ":" + dmtsRelativePath) : dmtsRelativePath;
        // put the filename in the expected place; identified w/
        // "input-file#"
        for (int ix = 0; ix < args.length; ix++) {
            if (args[ix].contains("input-file#")) {
                // Only the first placeholder within each argument is replaced, and
                // quoteReplacement keeps $ and backslash characters in the path from being read as
                // regex group references.
                args[ix] = args[ix].replaceFirst("input-file#",
                        Matcher.quoteReplacement(extensionPrefixedFileName));
                fileNameProvided = true;
            }
            //Remove the format token
            if (args[ix].contains("format#")) {
                // An argument that is only the marker, such as format#png, becomes an empty string
                // and stays in the array.
                Matcher matcher = FORMAT_PATTERN.matcher(args[ix]);
                boolean matchFound = matcher.find();
                if (matchFound) {
                    args[ix] = matcher.replaceAll("");
                }
            }

        }
        // Example: settings "-resize 200x200" with no placeholder, for /w/a.tif, give the
        // arguments tif:<path>, -resize, 200x200.
        if (!fileNameProvided) {
            argsWithFileName[0] = extensionPrefixedFileName;
            System.arraycopy(args, 0, argsWithFileName, 1, args.length);
            args = argsWithFileName;
        }

        // The result is stored in the inherited command field, which
        // prepareImportTransformationRequest reads right after this call.
        command = getCommandStringFromArgs(args);

        log.trace("<<setImportArgs()");
    }

    /**
     * Each operation carries the full command line, a tag naming its output, and the ImageMagick
     * transformation type.
     */
    protected ImageTransformationParams constructParams(String tag, String command) {
        ImageTransformationParams params = new ImageTransformationParams();
        params.setCommand(command);
        params.setTag(tag);
        params.setType(TransformationType.IMAGE_MAGICK.value);
        return params;
    }

    @Override
    public void processTransformationResponseForImport(
            String transformationJobResponse,
            TransformationJobData transformerJobData,
            AssetEntity assetEntity,
            List<TransformerArgument> transformerArguments,
            ServerPluginResources serverPluginResources)
            throws BaseTeamsException {
        log.trace(">>processTransformationResponseForImport()");
        // Locate the generated thumbnail & preview files
        File destDir = transformerJobData.getWorkingDir();
        File[] subFiles = destDir.listFiles();
        File thumbnailFile = null;
        File previewFile = null;
        if (subFiles != null) {
            for (int i = 0; i < subFiles.length; i++) {
                // A thumbnail matches a base name ending in -T or in -T followed by digits, such
                // as photo-T-0, and a preview likewise with -S; the first match in listing order
                // wins, and File.listFiles guarantees no order.
                String baseName = FilenameUtils.getBaseName(subFiles[i].getName());
                if (thumbnailFile == null) {
                    if (baseName.endsWith("-T")) {
                        thumbnailFile = subFiles[i];
                    } else if (baseName.matches("(.)*-T-([0-9]+)")) {
                        thumbnailFile = subFiles[i];
                    }
                }
                if (previewFile == null) {
                    if (baseName.endsWith("-S")) {
                        previewFile = subFiles[i];
                    } else if (baseName.matches("(.)*-S-([0-9]+)")) {
                        previewFile = subFiles[i];
                    }
                }
                // Scanning stops as soon as both renditions are found.
                if (previewFile != null && thumbnailFile != null) { // we now have both the files
                    break;
                }
            }
            // Each found file goes through renameGeneratedFileToOriginal with the job's
            // original-to-renamed map and its suffix, and the returned file is used from here on.
            previewFile = previewFile != null
                    ? renameGeneratedFileToOriginal(previewFile, transformerJobData.getOriginalToRenamedFiles(), null, "-S")
                    : previewFile;
            thumbnailFile = thumbnailFile != null
                    ? renameGeneratedFileToOriginal(thumbnailFile, transformerJobData.getOriginalToRenamedFiles(), null, "-T")
                    : thumbnailFile;

            // Both renditions are required; if either is missing, or the directory cannot be
            // listed, the import fails with the same transformation-failed error.
            if (thumbnailFile != null && previewFile != null) {
                if (log.isDebugEnabled()) {
                    log.debug("Found the transformed thumbnail output file " + thumbnailFile.getAbsolutePath());
                    log.debug("Found the transformed preview  output file " + previewFile.getAbsolutePath());
                }
                RenditionContentInfo rendInfo = assetEntity.getAsset()
                        .getRenditionContent();
                // An asset without rendition info gets a new one attached before the thumbnail and
                // preview content are set on it.
                if (rendInfo == null) {
                    rendInfo = new RenditionContentInfo();
                    assetEntity.getAsset().setRenditionContent(rendInfo);
                }
                ContentInfo thumbInfo = buildRenditionContentData(thumbnailFile, serverPluginResources);
                thumbInfo.setContentKind("THUMBNAIL");
                rendInfo.setThumbnailContent(thumbInfo);

                ContentInfo prevInfo = buildRenditionContentData(previewFile, serverPluginResources);
                prevInfo.setContentKind("PREVIEW");
                rendInfo.setPreviewContent(prevInfo);
            } else {
                String msg = "Can't find transformed output file in folder "
                        + destDir.getAbsolutePath();
                log.warn(msg);
                throw new BaseTeamsException("message.error.import.image." +
                        "transformation-failed", msg);
            }
        } else {
            String msg = "Can't find transformed output file in folder " + destDir.getAbsolutePath();
            log.warn(msg);
            throw new BaseTeamsException("message.error.import.image.transformation-failed", msg);
        }
        log.trace("<<processTransformationResponseForImport()");
    }

    @Override
    public ExportTransformationResult processTransformationResponseForExport(
            TransformationJobResponse transformationResponse,
            TransformationJobData transformationJobData, AssetEntity assetEntity,
            List<TransformerArgument> transformerArguments, ServerPluginResources serverPluginResources)
            throws BaseTeamsException {

        ExportTransformationResult result = new ExportTransformationResult(
                true);
        File workingDir = transformationJobData.getWorkingDir();

        // The base name and working directory were recorded by prepareExportTransformationRequest;
        // the first regular file whose name starts with that base name is taken as the output.
        String baseFileName = transformationJobData.getBaseFileName();
        File[] subFiles = workingDir.listFiles();
        File outputFile = null;
        for (File file : subFiles) {
            if (file.getName().startsWith(baseFileName) && file.isFile()) {
                outputFile = file;
                break;
            }
        }
        // The output goes through renameGeneratedFileToOriginal with no suffix, and the returned
        // file becomes the transformed master content.
        outputFile = renameGeneratedFileToOriginal(outputFile, transformationJobData.getOriginalToRenamedFiles(), null, null);
        result.setTransformedMasterContentFile(outputFile);
        return result;
    }

    public TransformationJobRequest prepareExportTransformationRequest(
            TransformationJobData transformationJobData, Asset asset,
            List<TransformerArgument> transformerArguments,
            ServerPluginResources serverPluginResources)
            throws BaseTeamsException {
        // Stores the job data in the inherited field before setExportArgs runs.
        this.transformationJobData = transformationJobData;
        TransformationJobRequest jobRequest = new TransformationJobRequest();

        String workingDir = transformationJobData.getWorkingDir().toString();

        // The export subdirectory is named img-<asset id>-<job instance id>-<current millis>, so
        // repeated exports of one asset get separate directories.
        StringBuilder builder = new StringBuilder("img-").append(asset.getAssetId().asString())
                .append("-").append(transformationJobData.getJobInstanceId())
                .append("-").append(System.currentTimeMillis());
        File subDir = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(workingDir), builder.toString());
        Path tPath = subDir.toPath();

        try {
          // createDirectories does not fail when the directory already exists; any failure is
          // rethrown as an export error carrying the cause.
          Files.createDirectories(tPath);
        } catch (Exception e) {
          throw new BaseTeamsException("message.error.export." +
            "transformation-failed", e.getMessage(), e);
        }

        File inputFile = transformationJobData.getTransformContent().getFile();
        String baseName = null;
        // With no input file, the request is returned without operation params, and the working
        // directory and base name stay unchanged.
        if (inputFile != null) {
            baseName = FilenameUtils.getBaseName(inputFile.getName());
            if (log.isDebugEnabled()) {
                log.debug("Using client parameter transformer argument list.");
                dumpTransformerArgs("Client parameter arg list",
                        transformerArguments);
            }
            // Client-supplied transformer arguments are turned into a command list, from which
            // setExportArgs fills the inherited args array.
            ArrayList<String> commandList = new ArrayList<String>(transformerArguments.size());
            addCommandArguments(commandList, transformerArguments);
            setExportArgs(commandList);

            // Example: input photo.tif with export extension png gives photo.png; with no export
            // extension the output name is just photo.
            String destBaseName = exportOutputExtension == null ?
                    baseName : baseName + "." + exportOutputExtension;

            // The command is args with one extra final slot that receives the output path.
            String[] command = new String[args.length + 1];
            System.arraycopy(args, 0, command, 0, args.length);
            // Both the subdirectory and the output file name pass through FilenameConflictUtils
            // checks before the output File is built.
            File destFile = new File(FilenameConflictUtils.
              verifyFilePathForDataTraversal(subDir), FilenameConflictUtils.
              validateFilenameForPathTraversal(destBaseName));
            command[command.length - 1] = getFileRelativePathForDMTS(destFile.getAbsolutePath(),
                    destFile.getAbsolutePath().contains(" "));

            ImageTransformationParams transformParams = constructParams
                    ("transformed", getCommandStringFromArgs(command));
            TransformationParamsList paramList = new TransformationParamsList();
            paramList.add(transformParams);


            jobRequest.setOperationParams(paramList);
            transformationJobData.setWorkingDir(subDir);
            // Recording the output's base name, photo for photo.png, lets
            // processTransformationResponseForExport find the file by prefix in the new working
            // directory.
            transformationJobData.setBaseFileName(FilenameUtils.getBaseName(destFile.getName()));
        }
        return jobRequest;
    }

    @Override
    public TransformationJobResponse submitTransformationRequestForExport
            (TransformationJobData transformationJobData, Asset asset,
             List<TransformerArgument> transformerArguments,
             ServerPluginResources serverPluginResources) throws BaseTeamsException {
        // Builds the single-operation export request, then hands it to the base class for
        // submission with the same job data.
        TransformationJobRequest transformRequest = this.
                prepareExportTransformationRequest(transformationJobData,
                        asset, transformerArguments, serverPluginResources);
        return super.submitTransformationRequest
                (transformationJobData, transformRequest, asset, transformerArguments,
                        serverPluginResources);
    }


}
