/*
 * Base for image transformers that drive an external image tool through a
 * GenerateAlternateImageHelper, with subclasses supplying the tool arguments. initialize must run
 * first: it reads the transformer info and configuration map into fields (executable, mime type,
 * content manager id, fail-on-error flag) and builds the helper. Import extracts metadata, then
 * generates a preview from a supplied preview or the master file, then a thumbnail from that
 * preview or from a supplied thumbnail. Export turns argument lists into a command list and the
 * helper writes the output in a scratch subdirectory. The output is then moved beside that
 * subdirectory under the master's base name. Per-call data such as args, _assetWrapper and
 * _renamedFileName is kept in instance fields that subclass hooks read.
 */
package com.eldanex.server.transformer;

import com.eldanex.asset.Asset;
import com.eldanex.common.SystemProperty;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.prefs.Preferences;
import com.eldanex.common.utils.FilenameConflictUtils;
import com.eldanex.common.utils.LogUtils;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.server.common.plugin.ServerPluginResources;
import com.eldanex.server.content.util.ContentUtils;
import com.eldanex.server.tools.imageprocessing.GenerateAlternateImageHelper;
import com.eldanex.transformer.TransformerArgument;
import com.eldanex.transformer.TransformerInfo;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;

/**
 * The Class BaseImageTransformer.
 * 
 */
public abstract class BaseImageTransformer extends BaseTransformer
{

    /** The log. */
    private static final Logger     log = Logger.getLogger(BaseTransformer.class);

    /**
     * Set during export before setExportArgs runs. It holds an ASCII temporary name when the
     * master's base name has non-ASCII characters, and is null otherwise.
     */
    protected String _renamedFileName;

    protected Map<String, String>   _colorValueMap;

    /**
     * Defaults to false. When true, a BaseTeamsException during import is rethrown instead of
     * logged.
     */
    private boolean                 _failTransformationOnError;

    /**
     * Taken from THUMB_AND_PREVIEW_MIME_TYPE, falling back to image/jpeg, and handed to the helper
     * in initialize.
     */
    private String                  _mimeType;

    /**
     * Built anew on each initialize call; every preview, thumbnail and export image is produced
     * through it.
     */
    protected GenerateAlternateImageHelper    _helper;

    /**
     * Arguments from TransformerInfo; export uses them only when the caller passes a null or empty
     * list.
     */
    private List<TransformerArgument>  _defaultTransformerArguments;

    /**
     * Comes from CONTENT_MANAGER_ID in the configuration, or else from a preference with a
     * built-in default.
     */
    private TeamsIdentifier         _contentManagerId;

    /**
     * May be replaced on Windows by WINDOWS_EXE. The helper is initialised from info's executable,
     * not from this field.
     */
    protected String _transformerExecutable;
    
    /**
     * Overwritten by setImportArgs or setExportArgs before each helper call, so every generation
     * step must set it again. In the non-ASCII export path, args[0] has the original file name
     * swapped for the temporary one.
     */
    protected String[] args;

    /**
     * Assigned at the start of export so the hooks can reach the asset being exported.
     */
    protected TransformerAssetWrapper _assetWrapper;

    /**
     * When non-null, appended after a dot to the export output's base name.
     */
    protected String _exportOutputExtension;
    
    /**
     *   set args for thumbnail or preview 
     *   args type will be image type like preview or thumbnail
     *   args source will be source for generating thumbnail or preview
     *   args extension will be the file extension of the source
     *   
     */
    protected abstract void setImportArgs(String type, String source , String extension) throws BaseTeamsException;
    
    /**
     * Called once per export, after commandList is filled and _renamedFileName is set. Export then
     * reads args, so the implementation has to assign it.
     */
    protected abstract void setExportArgs(ArrayList<String> commandList);
    
    /**
     * extracts metadata for the given asset.
     * 
     * @param asset
     *            the asset
     * @param masterFile
     *            the master file
     * 
     * @throws BaseTeamsException
     *             the base teams exception
     */
    protected abstract void extractMetadata(Asset asset, File masterFile) throws BaseTeamsException;

    /**
     * Reads configuration first, then applies defaults for any value still missing, and only then
     * builds the helper, which needs the final mime type.
     */
    @Override
    public void initialize(TransformerInfo info, Map<String, String> configurationAttributesMap)
    {
        _defaultTransformerArguments = info.getArguments();
        _transformerExecutable = info.getExecutable();
        
        // The override applies only on Windows with a non-empty map. For example, "convert" is
        // replaced by WINDOWS_EXE when that key exists, while "convert.exe" is kept.
        if (SystemProperty.isWindowsEnv() && !_transformerExecutable.endsWith(".exe") && configurationAttributesMap != null && !configurationAttributesMap.isEmpty())
        {
            String exe = configurationAttributesMap.get("WINDOWS_EXE");
            if (exe != null)
            {
                _transformerExecutable = exe;
                log.info("Overriding executable to use Windows specific exe");
            }
        }
        
        if (configurationAttributesMap != null)
        {
            _mimeType = configurationAttributesMap.get("THUMB_AND_PREVIEW_MIME_TYPE");
            if (configurationAttributesMap.containsKey("CONTENT_MANAGER_ID"))
            {
                _contentManagerId = new TeamsIdentifier(configurationAttributesMap.get("CONTENT_MANAGER_ID"));
                if (log.isInfoEnabled())
                {
                    log.info("Content manager id set to " + _contentManagerId);
                }
            }

            if (configurationAttributesMap.containsKey("FAIL_ON_ERROR"))
            {
                // Only "Y" or "y" turns the flag on; any other value turns it off, and a missing
                // key leaves the current value.
                _failTransformationOnError = "Y".equalsIgnoreCase(configurationAttributesMap.get("FAIL_ON_ERROR"));
            }
        }

        if (_mimeType == null)
        {
            log.warn("No configured mime type attribute found - defaulting to image/jpeg");
            _mimeType = "image/jpeg";
        }

        if (_contentManagerId == null)
        {
            // Used only when the configuration gave no CONTENT_MANAGER_ID. It reads the
            // IMPORT/SERVER preference, falling back to ELDANEX.CONTENT.FILESYSTEM.
            String renditionContentMgrId = Preferences.getPreference("IMPORT", "SERVER", "RENDITION_CONTENT_MANAGER_ID", "ELDANEX.CONTENT.FILESYSTEM");
            _contentManagerId = new TeamsIdentifier(renditionContentMgrId);
        }

        _helper = new GenerateAlternateImageHelper();

        _helper.init(super.getPortableExecutable(info.getExecutable(), configurationAttributesMap), configurationAttributesMap, _mimeType);
    }

    /**
     * Creates the result as unsuccessful and marks it successful only after metadata, preview and
     * thumbnail all finish. A failure in metadata extraction therefore also skips both renditions.
     */
    public ImportTransformationResult transformAssetForImport(TransformerAssetWrapper assetWrapper, File workingDir,
            List<TransformerArgument> argList, ServerPluginResources resources) throws BaseTeamsException
    {
        if (log.isDebugEnabled())
        {
            log.debug(">>transformAssetForImport()");
        }

        Asset asset = assetWrapper.getAsset();

        ImportTransformationResult result = new ImportTransformationResult(false);

        try
        {
            extractMetadata(asset, assetWrapper.getMasterFile());
            
            // The current time in milliseconds makes the directory name unique per call. mkdir
            // fails if the name already exists, which is turned into an exception.
            String subdirName = "ImageTransform-" + asset.getAssetId().asString() + '-' + System.currentTimeMillis();

            File subDir = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(workingDir), FilenameConflictUtils.validateFilenameForPathTraversal(subdirName));
            if (!subDir.mkdir())
            {
                throw new BaseTeamsException("message.error.import.imagemagick-transformation-failed", "Unable to create directory "
                        + subDir.getAbsolutePath());
            }

            File prevFile = null;

            // check asset to see if it has a passed in preview file
            String srcFileName = null;
            File srcFile = null;
            // Supplied rendition content is used only when the wrapper has no supporting files;
            // otherwise both images are generated from the master.
            if (asset.getRenditionContent() != null && assetWrapper.getSupportingFiles() == null)
            {
                if (asset.getRenditionContent().getPreviewContent() != null)
                {
                    srcFileName = asset.getRenditionContent().getPreviewContent().getFile().getAbsolutePath();
                    srcFile = asset.getRenditionContent().getPreviewContent().getFile();
                    
                } else
                {
                    // since there is no preview file in the rendition
                    // content, the master file is used as the source
                    srcFileName = assetWrapper.getMasterFile().getAbsolutePath();
                    srcFile = assetWrapper.getMasterFile();
                }
                setImportArgs("PREVIEW", srcFileName, FilenameUtils.getExtension(srcFileName));
                // A preview is always generated, even when a thumbnail was supplied. In that case
                // the supplied thumbnail, not the new preview, becomes the thumbnail source.
                prevFile = _helper.generateImageForImport(asset, srcFile, subDir, "PREVIEW",args );
                // use the passed in thumbnail if there is one
                if (asset.getRenditionContent().getThumbnailContent() != null)
                    prevFile = asset.getRenditionContent().getThumbnailContent().getFile();
                
                // args must be reset here because the preview step left its own values in the
                // shared array.
                setImportArgs("THUMBNAIL",  prevFile.getAbsolutePath() , FilenameUtils.getExtension(prevFile.getAbsolutePath()));
                _helper.generateImageForImport(asset, prevFile, subDir, "THUMBNAIL",args);

            } else
            {
                String extension = FilenameUtils.getExtension(assetWrapper.getMasterFile().getAbsolutePath());
                setImportArgs("PREVIEW", assetWrapper.getMasterFile().getAbsolutePath(), extension);
                prevFile = _helper.generateImageForImport(asset, assetWrapper.getMasterFile(), subDir, "PREVIEW",args);
                setImportArgs("THUMBNAIL",  prevFile.getAbsolutePath() , FilenameUtils.getExtension(prevFile.getAbsolutePath()));
                _helper.generateImageForImport(asset, prevFile, subDir, "THUMBNAIL",args);
            }

        } catch (BaseTeamsException bte)
        {
            // When not failing, the exception is logged and the result keeps
            // continueTransformation false, so later transformers are told not to proceed.
            if (_failTransformationOnError)
                throw bte;
            else
            {
                log.warn("An error occured performing transformation: " + bte.getDebugMessage());
                LogUtils.logException(bte, null, false);
                return result;
            }
        }

        if (log.isDebugEnabled())
        {
            log.debug("<<transformAssetForImport()");
        }
        result.setContinueTransformation(true);
        result.setTransformationSuccessful(true);

        return result;
    }

    /**
     * Returns a successful result with no file when the master file is null. It returns a failed
     * result with an error key when neither argument list has entries; the scratch directory has
     * already been created by then.
     */
    public ExportTransformationResult transformAssetForExport(TransformerAssetWrapper assetWrapper, File workingDir,
            List<TransformerArgument> argList, ServerPluginResources resources) throws BaseTeamsException
    {
        log.debug(">>>TransformAssetForExport");
        _assetWrapper = assetWrapper;
        Asset asset = assetWrapper.getAsset();

        StringBuilder builder = new StringBuilder("exportImageTransform");
        builder.append('-') ;
        builder.append(asset.getAssetId().asString()) ;
        builder.append('-');
        builder.append(System.currentTimeMillis());
        String subdirName = builder.toString();
        File subDir = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(workingDir), FilenameConflictUtils.validateFilenameForPathTraversal(subdirName));
        if (!subDir.mkdir())
            throw new BaseTeamsException("message.error.import.image.transformation-failed",
                    "Unable to create directory [" + subDir.getAbsolutePath() + "].");

        boolean success = true;
        ExportTransformationResult exportResult = new ExportTransformationResult(success);

        File inputFile = assetWrapper.getMasterFile();
        File outputFile = null;

        if (inputFile != null) // Master asset file must not be null.
        {
            String baseName = FilenameUtils.getBaseName(inputFile.getName());
            String oldBaseName = baseName;

            // Dots in the base name become underscores for the working output name only. For
            // example, "a.b.tif" gives "a_b", while oldBaseName keeps "a.b" for the final file.
            if (baseName.contains("."))
                baseName = baseName.replace('.', '_');

            // The ASCII encoder checks the dot-replaced base name. Any character it cannot encode
            // sends export down the rename path.
            boolean containsNonAsciiChar = true;
            CharsetEncoder encoder = Charset.forName("ASCII").newEncoder();
            if (encoder.canEncode(baseName))
                containsNonAsciiChar = false;

            {
                if (argList != null && !argList.isEmpty())
                {
                    if (log.isDebugEnabled())
                    {
                        log.debug("Using client parameter transformer argument list.");
                        dumpTransformerArgs("Client parameter arg list", argList);
                    }
                } else
                {
                    argList = _defaultTransformerArguments;

                    if (log.isDebugEnabled())
                    {
                        log.debug("Using database default transformer argument list.");
                        dumpTransformerArgs("Database default arg list", argList);
                    }

                    if (argList == null || argList.isEmpty())
                    {
                        log.warn("No transformer arguments supplied");
                        ExportTransformationResult result = new ExportTransformationResult(false);
                        result.setTransformationErrorMessageKey("message.error.transformer.invalid-request");
                        return result;
                    }
                }

                ArrayList<String> commandList = new ArrayList<String>(argList.size());
                addCommandArguments(commandList, argList);

                String originalName = FilenameUtils.getName(inputFile.getName());
                String ext = FilenameUtils.getExtension(inputFile.getName());
                String path = FilenameUtils.getFullPath(inputFile.getAbsolutePath());

                // For example, "café.tif" becomes "imagetrans-" plus the name's hashCode, a dash,
                // the current millis and ".tif". The hash may be negative, which gives a double
                // dash.
                if (containsNonAsciiChar)
                    this._renamedFileName = "imagetrans-" + originalName.hashCode() + "-" + (System.currentTimeMillis()) + "." + ext;
                else
                    this._renamedFileName = null;
                setExportArgs(commandList);
                File sFile;
                File outputFile1;
                if (containsNonAsciiChar)
                {
                    if (log.isInfoEnabled())
                    {
                        StringBuilder sb = new StringBuilder();
                        sb.append("Creating temporary file name :");
                        sb.append(this._renamedFileName);
                        sb.append(" for unicode file name ");
                        sb.append(originalName);
                        log.info(sb.toString());
                    }
                    String asciiBaseName = this._renamedFileName;
                    sFile = new File(path, asciiBaseName);
                    // The master is renamed in place so the tool sees an ASCII path, and the
                    // finally block renames it back even if generation throws.
                    inputFile.renameTo(sFile);
                    try
                    {
                    // Points the first tool argument at the renamed file, assuming the original
                    // name appears in args[0].
                    if (args.length > 0)
                        args[0] = args[0].replace(originalName, asciiBaseName);

                    outputFile1 = _helper.generateImageFile(sFile, subDir, FilenameUtils.getBaseName(this._renamedFileName).concat(this._exportOutputExtension != null
                            ? ("." + this._exportOutputExtension)
                            : ""), args);
                    ext = FilenameUtils.getExtension(outputFile1.getName());
                    } finally
                    {
                        sFile.renameTo(new File(path, originalName));
                    }
                    // The helper's output is moved to the dot-replaced base name with the
                    // extension it produced. If that extension is empty, the configured export
                    // extension is used instead.
                    if (ext != null && !ext.isEmpty())
                        outputFile = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(subDir), FilenameConflictUtils.validateFilenameForPathTraversal(baseName + "." + ext));
                    else
                    {
                        baseName = this._exportOutputExtension == null
                                ? baseName
                                : baseName + "." + this._exportOutputExtension;
                        outputFile = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(subDir), FilenameConflictUtils.verifyFilePathForDataTraversal(baseName));
                    }
                    outputFile1.renameTo(outputFile);
                } else
                {
                    baseName = this._exportOutputExtension == null ? baseName : baseName + "." + this._exportOutputExtension;
                    outputFile = _helper.generateImageFile(inputFile, subDir, baseName, args);
                }
                // The final file goes in the working directory, the parent of subDir, under the
                // original base name with the output's extension. For example, "a.b.tif" exported
                // to png becomes "a.b.png", and an existing file of that name makes
                // getFileVerifyingForDupes pick another.
                ext = FilenameUtils.getExtension(outputFile.getName());
                File parentFile = new File(FilenameConflictUtils.validateFilenameForPathTraversal(subDir.getParent()),
                        FilenameConflictUtils.verifyFilePathForDataTraversal(oldBaseName + "." + ext));
                if (parentFile.exists())
                    parentFile = ContentUtils.getFileVerifyingForDupes(parentFile);
                outputFile.renameTo(parentFile);
                // Files are deleted before the directory because File.delete cannot remove a
                // non-empty directory.
                File[] subFiles = subDir.listFiles();
                for (int i = 0; i < subFiles.length; i++)
                    subFiles[i].delete();
                subDir.delete();
                exportResult.setTransformedMasterContentFile(parentFile);
            }
        } else
        {
            log.warn("Input master file was null.");
        }
        log.debug("<<<TransformAssetForExport");
        return exportResult;
    }

    /**
     * Logs each argument's option and default value at debug level; the shown callers invoke it
     * only when debug is enabled.
     */
    protected void dumpTransformerArgs(String heading, List<TransformerArgument> argList)
    {
        log.trace(">>>Dump. TransformerArgument List");

        log.debug("Dump transformer argument list [" + heading + "] start.");

        if (argList == null)
        {
            log.debug("Transformer argument list is null.");
        } else
        {

            TransformerArgument transformerArgument = null;
            for (int i = 0; i < argList.size(); i++)
            {
                transformerArgument = argList.get(i);

                log.debug("Argument Option [" + transformerArgument.getArgumentOption() + "], Default Value [" + transformerArgument.getDefaultValue() + "].");
            }
        }

        log.debug("Dump transformer argument list [" + heading + "] end.");

        log.trace("<<<Dump. TransformerArgument List");
    }
}
