/*
 * Turns an asset's image files into new images in two directions: on import it builds PREVIEW and
 * THUMBNAIL renditions, and on export it converts the master file into one new file in the working
 * directory. initialize must run first, because it sets the executable, mime type, content manager
 * id and fail-on-error flag and creates the GenerateAlternateImageHelper that every conversion
 * goes through. Subclasses fill the shared args array through setImportArgs or setExportArgs right
 * before each helper call. Instance fields such as _mimeType, colorSpace, args, _renamedFileName
 * and _assetWrapper are overwritten by each call.
 */
package com.eldanex.server.transformer;

import com.eldanex.asset.Asset;
import com.eldanex.common.MetadataFieldConstants;
import com.eldanex.common.SystemProperty;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.utils.FilenameConflictUtils;
import com.eldanex.common.utils.LogUtils;
import com.eldanex.content.FileExtension;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.MetadataField;
import com.eldanex.server.common.plugin.ServerPluginResources;
import com.eldanex.server.content.entity.ContentStorageManager;
import com.eldanex.server.content.util.ContentUtils;
import com.eldanex.server.storage.StorageContext;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.eldanex.server.transformer.task.GenerateAlternateImageHelper;
import com.eldanex.transformer.TransformerArgument;
import com.eldanex.transformer.TransformerInfo;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Subclasses supply the three abstract hooks below, which decide the command-line arguments and
 * which metadata is read.
 */
public abstract class BaseImageTransformer extends BaseTransformer implements ImportTransformer, ExportTransformer
{
    // Logging infrastructure
    private static final Logger log = Logger.getLogger(BaseImageTransformer.class);

    /**
     * Holds the temporary ASCII file name during export when the master's base name has non-ASCII
     * characters, and null otherwise; it is set before setExportArgs is called, so subclasses can
     * read it there.
     */
    protected String _renamedFileName;

    protected Map<String, String> _colorValueMap;
    
    /**
     * True only when the FAIL_ON_ERROR config value is "Y" in any case; otherwise an import error
     * is logged and a failed result is returned instead of thrown.
     */
    protected boolean _failTransformationOnError;
    
    /**
     * Starts as THUMB_AND_PREVIEW_MIME_TYPE or image/jpeg, and each import may replace it with the
     * mime type registered for the import output extension.
     */
    private String _mimeType;
    /**
     * Set during import from the bitmap color map metadata before setImportArgs runs, so
     * subclasses can use it; it is not cleared when the metadata has no value.
     */
    protected String colorSpace;
    protected GenerateAlternateImageHelper _helper;
    private List<TransformerArgument> _defaultTransformerArguments;
    protected TeamsIdentifier _contentManagerId;
    protected String  _transformerExecutable;
    /**
     * Filled by the subclass hooks and passed to every helper call; export may rewrite args[0] to
     * point at the temporary ASCII file name.
     */
    protected String[] args;
    protected TransformerAssetWrapper _assetWrapper; 
    protected String _exportOutputExtension;
    /**
     * Read from the system setting once per instance, with jpg as the default; it is lowercased
     * before the file extension lookup on import.
     */
    protected String _importOutputExtension = SystemSettingTaskHelper.getStringSystemSetting("IMAGE", "CONFIG", "DEFAULT_IMAGE_THUMBNAIL_FORMAT", "jpg");
    
    /**
     * Called with type "PREVIEW" or "THUMBNAIL", the source path and an extension, and must leave
     * args ready for the next generateImageForImport call.
     */
    protected abstract void  setImportArgs(String type,String filePath,String extension) throws com.eldanex.common.exception.BaseTeamsException;
    
    /**
     * Receives the command list built from the transformer arguments and must set args for
     * generateImageFile.
     */
    protected abstract void setExportArgs(ArrayList<String> commandList);
    
    /**
     * Runs first on import, before the working subdirectory is created, so a failure here skips
     * all rendition work.
     */
    protected abstract void extractMetadata(Asset asset,File masterFile)throws com.eldanex.common.exception.BaseTeamsException;
    
    
    /**
     * Reads executable and argument defaults from info, then optional overrides from the config
     * map; map keys are looked up only when the map is non-null.
     */
    public void initialize(TransformerInfo info, Map<String, String> configurationAttributesMap)
    {
        _defaultTransformerArguments = info.getArguments();
        _transformerExecutable = info.getExecutable();
        
        //Use -exe executable if available (only on windows)
        if (SystemProperty.isWindowsEnv()){
        	// On Windows, WINDOWS_EXE replaces the executable only when the configured one lacks
        	// ".exe" and the map has entries.
        	if (! _transformerExecutable.endsWith(".exe") && configurationAttributesMap != null && ! configurationAttributesMap.isEmpty()){
	        	String exe = configurationAttributesMap.get("WINDOWS_EXE");
	        	if (exe != null){
	        		_transformerExecutable = exe;
	        		log.info("Overriding executable to use Windows specific exe");
	        	}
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
                _failTransformationOnError = "Y".equalsIgnoreCase(configurationAttributesMap.get("FAIL_ON_ERROR"));            }
            
        }
        
        if (_mimeType == null)
        {
            log.debug("No mime type config attribute found - defaulting to image/jpeg");
            _mimeType = "image/jpeg";
        }

        // Without a CONTENT_MANAGER_ID key, the RENDITION_CONTENT_MANAGER_ID setting is used,
        // falling back to DEFAULT_CONTENT_MANAGER_ID.
        if (_contentManagerId == null)
        {
            String defaultContentManagerId = SystemSettingTaskHelper.getSystemSetting("IMPORT", "SERVER", "DEFAULT_CONTENT_MANAGER_ID");
            String renditionContentMgrId = SystemSettingTaskHelper.getSystemSetting("IMPORT",
            				"SERVER",
            				"RENDITION_CONTENT_MANAGER_ID", defaultContentManagerId);
            _contentManagerId = new TeamsIdentifier(renditionContentMgrId);
        }

        // The helper gets the base class's portable form of info.getExecutable(), not
        // _transformerExecutable, along with the config map and resolved mime type.
        _helper = new GenerateAlternateImageHelper();
        _helper.init(
                super.getPortableExecutable(info.getExecutable(), configurationAttributesMap),
                configurationAttributesMap,
                _mimeType);
    }

    /**
     * Returns a result with continue and success set only when both renditions were generated; a
     * caught BaseTeamsException yields the initial result with both false, unless fail-on-error is
     * set.
     */
    @Override
    public ImportTransformationResult transformAssetForImport(TransformerAssetWrapper assetWrapper,
            File workingDir, List<TransformerArgument> argList,
            ServerPluginResources resources) throws BaseTeamsException
    {
        if(log.isDebugEnabled())
            log.debug(">>transformAssetForImport()");
        Asset asset = assetWrapper.getAsset();
        ImportTransformationResult result = new ImportTransformationResult(false);

        try
        {
            this.extractMetadata(asset,assetWrapper.getMasterFile());
            
            // The asset id plus the current millisecond keeps names distinct; mkdir fails if the
            // directory already exists or its parent is missing, and that is reported as a
            // transformation failure.
            String subdirName = "ImageTransform-" + asset.getAssetId().asString() +'-' + System.currentTimeMillis();
            //Verifying for any path traversal
            File subDir = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(workingDir),FilenameConflictUtils.validateFilenameForPathTraversal(subdirName));

            if (!subDir.mkdir())
                throw new BaseTeamsException(
                        "message.error.import.imagemagick-transformation-failed",
                        "Unable to create directory " + subDir.getAbsolutePath());

            File prevFile = null;
            String srcFileName = null;
            File srcFile = null;

            StorageContext storageContext = resources.getStorageContext();
            Map<String, FileExtension> fileExtenstions = ContentStorageManager.getInstance().retrieveAllFileExtensions(storageContext);
            FileExtension targetFileExt = fileExtenstions.get(_importOutputExtension.toLowerCase());
            // For example, with _importOutputExtension "JPG" the lookup key is "jpg"; a registered
            // extension with a non-blank mime type wins, and otherwise the previous _mimeType
            // stays and is pushed to the helper.
            _mimeType = (targetFileExt != null && StringUtils.isNotBlank(targetFileExt.getMimeType()))? targetFileExt.getMimeType():_mimeType;
            this._helper.setMimeType(_mimeType);
            log.debug("Mime type based on extension is identified as : "+ _mimeType);
            // The color map value is read before any setImportArgs call so the subclass can build
            // arguments from it.
            MetadataField metadataField = (MetadataField) asset.getMetadata().findElementById(MetadataFieldConstants.METADATA_FIELD_ID__BITMAP_COLOR_MAP);
            if (metadataField != null && metadataField.getValue() != null && (metadataField.getValue().getStringValue() != null))
            {
                colorSpace = metadataField.getValue().getStringValue();
                log.debug("color space of file " + asset.getName() + " recieved for transformation is " + colorSpace);
            }
            else
            {
                log.debug("No color space info obtained when retrieving the file metadata");
            }

            // This branch applies only when the asset already has renditions and the wrapper
            // carries no supporting files; the preview is then rebuilt from the existing preview,
            // or from the master if there is none.
            if (asset.getRenditionContent() != null
                    && assetWrapper.getSupportingFiles() == null)
            {
                // The Asset already has renditions; generate from the existing preview if present.
                if (asset.getRenditionContent().getPreviewContent() != null)
                {
                    srcFileName = asset.getRenditionContent().getPreviewContent().getFile().getAbsolutePath();
                    srcFile = asset.getRenditionContent().getPreviewContent().getFile();
                }
                else
                {
                    srcFileName = assetWrapper.getMasterFile().getAbsolutePath();
                    srcFile = assetWrapper.getMasterFile();
                }
                this.setImportArgs("PREVIEW", srcFileName, FilenameUtils.getExtension(srcFileName));
                // prevFile holds the newly generated preview and becomes the thumbnail source
                // unless an existing thumbnail replaces it below.
                prevFile = _helper.generateImageForImport(asset,srcFile, subDir, "PREVIEW", _importOutputExtension, args);
                 
                // If a thumbnail already exists, the new thumbnail is built from it instead of
                // from the fresh preview; either way the extension passed is that of the preview
                // source, not of prevFile.
                if (asset.getRenditionContent().getThumbnailContent() != null)
                {
                    prevFile = asset.getRenditionContent().getThumbnailContent().getFile();
                }
                {
                    //generate thumb from the existing thumbnail or the above generated PREVIEW
                    this.setImportArgs("THUMBNAIL", prevFile.getAbsolutePath(), FilenameUtils.getExtension(srcFileName));
                    _helper.generateImageForImport(asset,prevFile, subDir, "THUMBNAIL", _importOutputExtension, args);
                }                 
            }
            else
            {
                // Without existing renditions, the preview comes from the master and the thumbnail
                // from that preview, both given the master's extension.
                String extension = FilenameUtils.getExtension(assetWrapper.getMasterFile()
                        .getAbsolutePath());

                this.setImportArgs("PREVIEW", assetWrapper.getMasterFile()
                        .getAbsolutePath(), extension);
                prevFile = _helper.generateImageForImport(asset,assetWrapper.getMasterFile(), subDir,"PREVIEW", _importOutputExtension, args);

                this.setImportArgs("THUMBNAIL", prevFile.getAbsolutePath(), extension);
                _helper.generateImageForImport(asset,prevFile, subDir,"THUMBNAIL", _importOutputExtension, args);
            }

        }
        catch (BaseTeamsException bte)
        {
            // Only BaseTeamsException is caught here, so runtime exceptions still propagate
            // whatever the flag is set to.
            if (_failTransformationOnError)
                throw bte;
            else
                log.warn("An error occured performing transformation: " + bte.getDebugMessage());
                LogUtils.logException(bte,null,false);
                return result;
        }
        
        if(log.isDebugEnabled())
            log.debug("<<transformAssetForImport()");
        
        // Reached only when no exception occurred, so a successful import always reports continue
        // and success.
        result.setContinueTransformation(true);
        result.setTransformationSuccessful(true);
        return result;
    }
    
    
    /**
     * Creates a unique subdirectory, builds arguments, converts the master (through a temporary
     * ASCII name if needed), moves the output next to the subdirectory under the original base
     * name, then empties and removes the subdirectory.
     */
    @Override
    public ExportTransformationResult transformAssetForExport(TransformerAssetWrapper assetWrapper,
            File workingDir, List<TransformerArgument> argList,
            ServerPluginResources resources) throws BaseTeamsException
    {
       
        log.debug(">>>TransformAssetForExport");
        _assetWrapper = assetWrapper;

        // The Asset on which to perform the trasnform
        Asset asset = assetWrapper.getAsset();
        StringBuilder builder = new StringBuilder("exportImageTransform-")
        .append(asset.getAssetId().asString()).append("-")
        .append(System.currentTimeMillis());
        String subdirName = builder.toString();
        //Verifying for any path traversal
        File subDir = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(workingDir), FilenameConflictUtils.validateFilenameForPathTraversal(subdirName));
      

        // The subdirectory is created before the argument checks, so the early return below leaves
        // it in place.
        if (!subDir.mkdir())
            throw new BaseTeamsException(
                    "message.error.import.image.transformation-failed",
                    "Unable to create directory [" + subDir.getAbsolutePath()
                    + "].");

        // Starts as successful; with a null master file it is returned unchanged, with no
        // transformed file set.
        boolean success = true;       
        ExportTransformationResult exportResult = new ExportTransformationResult(success);
        File inputFile = assetWrapper.getMasterFile();
        File outputFile = null;

        if (inputFile != null)
        {
            // For example, "photo.v2.tif" gives base "photo.v2", and baseName becomes "photo_v2",
            // while oldBaseName keeps "photo.v2" for the final name.
            String baseName = FilenameUtils.getBaseName(inputFile.getName());
            String oldBaseName = baseName;
            //If filename contains ".", replace it with "_".
            if(baseName.contains("."))
                baseName = baseName.replace('.', '_');
            boolean containsNonAsciiChar = true;  
            
            // Any character that the ASCII encoder cannot encode marks the name for temporary
            // renaming.
            CharsetEncoder encoder = Charset.forName("ASCII").newEncoder();  
            if(encoder.canEncode(baseName))
                containsNonAsciiChar = false;  
            	
            // Client arguments take precedence; an empty or null list falls back to the arguments
            // from initialize, and if those are empty too a failed result with an invalid-request
            // key is returned.
            if (argList == null || argList.isEmpty())
            {
                // use configuration default tranformation.
                argList = _defaultTransformerArguments;
                
                
                
                if(log.isDebugEnabled())
                {
                    log.debug("Using database default transformer argument list.");
                    this.dumpTransformerArgs("Database default arg list", argList);
                }
                
                if (argList == null || argList.isEmpty())
                {
                    // Configuration did not supply arguments

                    log.warn("No transformer arguments supplied");
                    ExportTransformationResult result = new ExportTransformationResult(false);

                    result.setTransformationErrorMessageKey("message.error.transformer.invalid-request");
                    return result;
                }
            }
            else
            {
                if(log.isDebugEnabled())
                {
                    log.debug("Using client parameter transformer argument list.");
                    this.dumpTransformerArgs("Client parameter arg list", argList);
                }
            }   
            // commandList is filled from argList by addCommandArguments and then handed to
            // setExportArgs.
            ArrayList<String> commandList = new ArrayList<String>(argList.size());
            addCommandArguments(commandList, argList);
           
            String originalName = FilenameUtils.getName(inputFile.getName());
            String ext = FilenameUtils.getExtension(inputFile.getName());
            String path = FilenameUtils.getFullPath(inputFile.getAbsolutePath());
            
            // For example, the name becomes "imagetrans-" + originalName.hashCode() + "-" + millis
            // + ".tif" for a tif master.
            if(containsNonAsciiChar)
                _renamedFileName = "imagetrans-" + originalName.hashCode() + "-" + System.currentTimeMillis()+ "." + ext;
            else
                _renamedFileName = null;
            this.setExportArgs(commandList);
            
            if(containsNonAsciiChar)
            {
            	if(log.isInfoEnabled())
                {
            		StringBuilder sb = new StringBuilder();
            		sb.append("Creating temporary file name :");
            		sb.append(_renamedFileName);
            		sb.append(" for unicode file name ");
            		sb.append(originalName);
                    log.info(sb.toString());
                }
                
                // The master is renamed in its own directory, and args[0] has the original name
                // swapped for the temporary one, so subclasses are expected to put the input path
                // there.
                String asciiBaseName = _renamedFileName;
                File sFile = new File(path, asciiBaseName);
                inputFile.renameTo(sFile);
                if(args.length > 0)
                    args[0] = args[0].replace(originalName, asciiBaseName );
                    
                File outputFile1;
                // The finally block restores the master's original name even if generation throws.
                try
                {
                    // Output is named after the temporary base plus the export extension, when one
                    // is set.
                    outputFile1 = this._helper.generateImageFile(sFile, subDir, FilenameUtils.getBaseName(_renamedFileName).concat(_exportOutputExtension != null ? ("." + _exportOutputExtension) : "")
                            , this.args);
                }
                finally
                {
                    //renaming file back to original file name
                    sFile.renameTo(new File(path, originalName));
                }
               
                // The final in-subdirectory name uses the dot-free baseName with the extension the
                // helper actually produced, for example "photo_v2.png".
                ext = FilenameUtils.getExtension(outputFile1.getName());
                
                if (ext != null && !ext.isEmpty())
                {
                    outputFile = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(subDir),FilenameConflictUtils.validateFilenameForPathTraversal(baseName + "." + ext));
                }
                else
                {
                    // If the produced file has no extension, the configured export extension, if
                    // any, is appended instead.
                    baseName = _exportOutputExtension == null ? baseName : (baseName + "." + _exportOutputExtension);
                    outputFile = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(subDir),FilenameConflictUtils.verifyFilePathForDataTraversal(baseName));
                }    
                
                outputFile1.renameTo(outputFile);
            }
            else
            {
                // Native file name
                
                baseName = _exportOutputExtension == null ? baseName : (baseName + "." + _exportOutputExtension);
                // ASCII names skip renaming, and the helper writes straight to baseName plus the
                // export extension.
                outputFile = this._helper.generateImageFile(inputFile, subDir, baseName, this.args);                
               
            }
           
            ext = FilenameUtils.getExtension(outputFile.getName());
           
            // The result moves to the subdirectory's parent under the untouched base name, for
            // example "photo.v2.png"; an existing file there is swapped for the name returned by
            // getFileVerifyingForDupes.
            File parentFile = new File(FilenameConflictUtils.validateFilenameForPathTraversal(subDir.getParent()),
            		FilenameConflictUtils.verifyFilePathForDataTraversal(oldBaseName + "."+ext));
            if(parentFile.exists())
            	parentFile =ContentUtils.getFileVerifyingForDupes(parentFile);
            outputFile.renameTo(parentFile);
  		    
            // Files are deleted first because File.delete removes only an empty directory; nested
            // directories are not walked.
            File[] subFiles = subDir.listFiles();
            for( int i=0; i < subFiles.length; i++)
            {
              subFiles[i].delete();
            }
            subDir.delete();
            exportResult.setTransformedMasterContentFile(parentFile);
        }
        else
        {
            log.warn("Input master file was null.");
        }
        
       
        log.debug("<<<TransformAssetForExport");

        return exportResult;
    }

    
    /**
     * Logs each argument's option and default value at debug level, with trace markers around the
     * dump; a null list logs one line.
     */
    protected void dumpTransformerArgs(String heading,List<TransformerArgument> argList)
    {
        log.trace(">>>Dump. TransformerArgument List");

        log.debug("Dump transformer argument list [" + heading + "] start.");
        if (argList == null)
        {
            log.debug("Transformer argument list is null.");
        }
        else
        {
            TransformerArgument transformerArgument;
            
            for(int i=0;i<argList.size();i++)
            {
                transformerArgument = argList.get(i);

                log.debug("Argument Option [" + transformerArgument.getArgumentOption() + "], Default Value [" + transformerArgument.getDefaultValue() + "].");
            }
        }
        log.debug("Dump transformer argument list [" + heading + "] end.");
        log.trace("<<<Dump. TransformerArgument List");
    }


    
  

}
