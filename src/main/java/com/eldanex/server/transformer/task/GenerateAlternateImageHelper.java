/*
 * Runs an external image editor to turn a source image into a thumbnail or preview file, then
 * attaches the result to an asset's rendition content. init sets the executable, mime type and
 * content manager id, so it must run before generateImageForImport. generateImageForImport works
 * out the output name, then calls generateImageFile, which builds and runs the command in the
 * working directory and finds the file that was produced. It then wraps that file in a
 * ContentInfo. When a source base name is not pure ASCII, the work is done under a temporary ASCII
 * name, which is undone afterwards. Argument strings come from system settings, either through the
 * static defaults or through getExtensionBasedArgs.
 */
package com.eldanex.server.transformer.task;

import com.eldanex.asset.Asset;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.io.FileUtils;
import com.eldanex.common.lang.ProcessResult;
import com.eldanex.common.lang.ProcessUtils;
import com.eldanex.common.utils.FilenameConflictUtils;
import com.eldanex.content.ContentInfo;
import com.eldanex.content.RenditionContentInfo;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.eldanex.transformer.TransformerArgument;
import com.eldanex.transformer.TransformerConstants;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GenerateAlternateImageHelper
{
    protected static final Log log = LogFactory.getLog(GenerateAlternateImageHelper.class);

    /**
     * Read once when the class loads and split on single spaces. The Commons Lang split used here
     * treats a run of spaces as one separator and yields null if the setting is missing.
     */
    protected static final String[] DEFAULT_THUMBNAIL_ARGS =
            StringUtils.split( SystemSettingTaskHelper.getSystemSetting(
                            "IMAGE","CONFIG","IMAGEMAGICK_THUMBNAIL_SETTINGS"), ' ');


    /**
     * Loaded and split the same way as the thumbnail defaults, but from the preview setting.
     */
    protected static final String[] DEFAULT_SCREENRES_ARGS =
            StringUtils.split( SystemSettingTaskHelper.getSystemSetting(
                    "IMAGE","CONFIG","IMAGEMAGICK_PREVIEW_SETTINGS"), ' ');

    protected static final String NS_ELDANEX = "http://ns.weldero.com/eldanex/";
    protected static final String PREFIX_ELDANEX = "Eldanex";
    protected static final String ASSET_SOURCE_PROPERTY = "AssetSource";
    protected static final String ASSET_TYPE_PROPERTY = "AssetType";
    protected static final String ASSET_ID_PROPERTY = "AssetID";
    protected static final String MASTER_FILENAME_PROPERTY = "MasterAssetName";
    protected static final String TRANFORMER_ARG_XMP_NAMESPACE = "XMP_NAMESPACE";
    protected static final String TRANFORMER_ARG_XMP_MAPPING = "XMP_MAPPING";
    protected static final String TRANFORMER_ARG_XMP_PREFIX_KEY = "ns_prefix";
    protected static final String TRANFORMER_ARG_XMP_URI_KEY = "ns_uri";
    protected static final String TRANFORMER_ARG_ELDANEX_FIELD_ID_KEY = "fieldID";
    protected static final String TRANFORMER_ARG_XMP_XPATH_KEY = "xpath";

    /**
     * Placed first in every command that generateImageFile builds.
     */
    protected String _imageEditorExecutable;
    protected String _originalImageEditorExecutable;
    protected String _mimeType;
    /**
     * Stamped on every ContentInfo produced. It comes from the configuration map in init, or else
     * from system settings in commonInit.
     */
    protected TeamsIdentifier _contentManagerId;

    protected boolean _useImageMagick;
    protected String _renditionSettingsString = null;

    protected List<TransformerArgument> _transformerArgumentList;
    protected SecuritySession _securitySession;

    public void setMimeType(String mimeType)
    {
        _mimeType = mimeType;
    }

    /**
     * Sets the executable and the mime type, takes CONTENT_MANAGER_ID from the configuration map
     * when it is present, then applies the defaults in commonInit. If the map lacks that key, an
     * id set by an earlier call is kept, because _contentManagerId is not cleared here.
     */
    public void init(String imageEditorExecutable, Map<String, String> configurationAttributesMap, String mimeType) 
    {
    	_imageEditorExecutable = imageEditorExecutable;
        _mimeType = mimeType;
        if (configurationAttributesMap != null &&
                configurationAttributesMap.containsKey("CONTENT_MANAGER_ID")) 
        {
            _contentManagerId =
            	new TeamsIdentifier (configurationAttributesMap.get("CONTENT_MANAGER_ID"));
            if (log.isInfoEnabled()) {
            	log.info("Content manager id set to " + _contentManagerId);
            }
        }
        commonInit();
    }

    /**
     * Resets per-run state and fills in defaults. A null mime type becomes image/jpeg. A missing
     * content manager id is read from RENDITION_CONTENT_MANAGER_ID, which itself falls back to
     * DEFAULT_CONTENT_MANAGER_ID.
     */
    private void commonInit() 
    {
        _transformerArgumentList = null;
        _securitySession = null;
        _useImageMagick = false;
        
        if (_mimeType == null) 
        {
            log.warn("No configured mime type attribute found - defaulting to image/jpeg");
        	_mimeType = "image/jpeg";
        }
        
        if (_contentManagerId == null) 
        {
            String defaultContentManagerId = SystemSettingTaskHelper.getSystemSetting(
                    "IMPORT", "SERVER", "DEFAULT_CONTENT_MANAGER_ID");
            String renditionContentMgrId = SystemSettingTaskHelper.getSystemSetting(
                    "IMPORT", "SERVER", "RENDITION_CONTENT_MANAGER_ID", defaultContentManagerId);
            _contentManagerId = new TeamsIdentifier (renditionContentMgrId);
        }
    }

    public String getimageEditorExecutable()
    {
    	return _imageEditorExecutable;
    }

    /**
     * Overload that always asks for jpg output.
     */
    public File generateImageForImport(Asset asset, File sourceFile,
                                       File workingDir,
                                       String contentKind,
                                       String[] args) throws BaseTeamsException {
        return generateImageForImport(asset, sourceFile, workingDir, contentKind, "jpg", args);
    }

    /**
     * Produces a THUMBNAIL or PREVIEW rendition and records it on the asset. For source photo.png,
     * kind THUMBNAIL and extension jpg, the target name is photo-T.jpg; PREVIEW gives photo-S.jpg.
     * Any other kind throws before the editor runs. When the temporary ASCII name is used, args is
     * rewritten in place, so the caller's array changes.
     */
    public File generateImageForImport(
            Asset asset,
            File sourceFile,
            File workingDir,
            String contentKind,
            String outputExtension,
            String[] args) throws BaseTeamsException
    {
        log.debug(">>generateImageForImport");
        String ext = FilenameUtils.getExtension(sourceFile.getName());
        String destName = FilenameUtils.getBaseName(sourceFile.getName());
        // Only the base name is checked, so a non-ASCII extension alone does not trigger the
        // temporary name.
        boolean containsNonAsciiChar = true;
        CharsetEncoder encoder = Charset.forName("ASCII").newEncoder();
        if (encoder.canEncode(destName)) {
        	containsNonAsciiChar = false;
        }
        String destAsciiName=null;
        File asciiNameFile=null;
        
        String path = null;
        String originalName = null;
        boolean fileRenamedOrCopied = false;
        if(containsNonAsciiChar) {
        	originalName = FilenameUtils.getName(sourceFile.getName());
            path=FilenameUtils.getFullPath(sourceFile.getAbsolutePath());
            // The temporary name has the form Image-<hash of original name>-<current millis>, and
            // it keeps the source extension.
            destAsciiName = "Image-"+ originalName.hashCode() + "-" + System.currentTimeMillis();
            asciiNameFile = new File(path,destAsciiName+"."+ext);
            // Whether the rename or copy succeeded decides whether the finally block below
            // restores anything.
            fileRenamedOrCopied = FileUtils.renameOrCopyFile(path , originalName , asciiNameFile.getName());
            // Points every argument that contains the source file name at the ASCII file, so the
            // editor never receives the non-ASCII name.
            for(int i=0;i<args.length;i++){
            	String str = args[i];
            	if(str.contains(sourceFile.getName())){
            		args[i] = str.replace(sourceFile.getName(), asciiNameFile.getName());
            	}
            }
        }                
        // Create the destination file name.
        if (contentKind.equals("THUMBNAIL")) {
            destName += "-T." + outputExtension;
            if(containsNonAsciiChar)
            	destAsciiName += "-T." + outputExtension;
        }
        else if (contentKind.equals("PREVIEW")) {
            destName += "-S." + outputExtension;
            if(containsNonAsciiChar)
            	destAsciiName += "-S." + outputExtension;
        }
        else {
            throw new BaseTeamsException("message.error.import.image.transformation-failed",
                    "Invalid ContentKind: " + contentKind);
        }
        File outputFile=null;
        File outputFile1=null;
        if(containsNonAsciiChar){
        	 try {
        			// The editor writes under the ASCII base name. The final path uses the
        			// original-name destination plus the extension of the file actually produced.
        			outputFile1 = generateImageFile(asciiNameFile, workingDir, destAsciiName, args);
        			ext = FilenameUtils.getExtension(outputFile1.getName());
        			outputFile = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(workingDir), 
        					FilenameConflictUtils.validateFilenameForPathTraversal(destName+"."+ext));
                } finally {
               	 	// Runs even when generation fails. If the source still exists, the ASCII file
               	 	// was a copy and is deleted; otherwise it was a rename and is renamed back.
               	 	if(fileRenamedOrCopied){
               	 		if(sourceFile.exists()){
               	 			asciiNameFile.delete();
	               	 	} else{
	               	 		FileUtils.renameOrCopyFile(path , asciiNameFile.getName() , originalName);
	                	}
               	 	}
               	 	// Moves the ASCII-named output to the original-name path. This is skipped when
               	 	// generation threw and produced nothing.
               	 	if(outputFile1!=null){
               	 		outputFile1.renameTo(outputFile);	 
               	 	}
                }
        }else{
        	
        	 // An ASCII name goes straight to the editor, with the suffixed name as the
        	 // destination.
        	 outputFile = generateImageFile(sourceFile, workingDir, destName, args);
        }
        
       // Set content information to Asset
        RenditionContentInfo rendInfo = asset.getRenditionContent();
        // Creates the rendition holder on first use, so thumbnail and preview can be added in
        // either order.
        if(rendInfo == null) {
        	rendInfo = new RenditionContentInfo();
        	asset.setRenditionContent(rendInfo);
        }

        ContentInfo ci = new ContentInfo();
        ci.setFile(outputFile);
        ci.setMimeType(_mimeType);
        ci.setName(outputFile.getName());
        ci.getContentData().setTempFile(true);
        ci.setContentManagerId(_contentManagerId);
        ci.setContentKind(contentKind);

        // contentKind was already limited to THUMBNAIL or PREVIEW above, so exactly one of these
        // branches runs.
        if (contentKind.equals("THUMBNAIL")) {
            rendInfo.setThumbnailContent(ci);
        }
        else if (contentKind.equals("PREVIEW")) {
            rendInfo.setPreviewContent(ci);
        }

        log.debug("<<generateImageForImport");
        return outputFile;   // return the output File
    }

    /**
     * Takes an imageMagick command and runs it against a given file with the
     * additional specified options. Must be configured with the proper location
     * of imageMagick at transformerTask initialization.
     * 
     * @param sourceFile
     *            File to be transformed.
     * @param destDir
     *            directory where the output file will reside.
     * @param destBaseName
     *            Name of output file to be generated.
     * @param args
     *            Arguments to pass to the imageMagick command.
     * @return File that was generated
     * @throws BaseTeamsException
     */
    public File generateImageFile(File sourceFile, File destDir, String destBaseName,
                                  String[] args) throws BaseTeamsException {

        log.trace(">>generateImageFile()");
        log.debug(">>generateImageFile");
        // Create the imageMagick command.

        String[] command = new String[args.length+2];
        // The command is laid out as executable, then the caller's args unchanged, then the
        // absolute destination path. With two args, the array has four elements.
        command[0] = _imageEditorExecutable;

        // exec is called with an array of strings to avoid breaking on spaces
        // in paths and to include additional args.
        System.arraycopy(args, 0, command, 1, args.length);

        // Add destination image file as the last command.
        File tempBaseFile=new File(FilenameConflictUtils.verifyFilePathForDataTraversal(destDir),
        		FilenameConflictUtils.validateFilenameForPathTraversal(destBaseName));
        // destBaseName is checked for path traversal before it is joined to destDir, and the
        // result becomes the final argument.
        command[command.length - 1] = tempBaseFile.getAbsolutePath();

        // Call imageMagick command with arguments
        if (log.isDebugEnabled()) {
            log.debug("imageEditorExecutable: " + command[0]);
            // command[1] is the source file only when the caller put it first in args.
            log.debug("SourceFile: " + command[1]);
            log.debug("DestDir: " + destDir.getAbsolutePath());
            dumpImageMagickCommandArray(command);
        }

        ProcessResult result = null;
        File f;
        try {
            // The buffer limit is configured in kilobytes, so the default of 100 becomes 102400
            // when it is passed to execCommand.
            int max_Buffer_size = SystemSettingTaskHelper.getIntSystemSetting(
                    "COMMON", "SERVER", "MAX_BUFFER_SIZE", 100);
            max_Buffer_size = max_Buffer_size * 1024;

            result = ProcessUtils.execCommand(
                    command,
                    destDir,
                    TransformerConstants.getDefaultTransformerTimeout(),
                    max_Buffer_size
                   );
            
            // A nonzero exit only logs a warning. Success is decided by whether an output file can
            // be found below.
            if(result.getExitValue() != 0){
            	log.warn("Image Transformation process returned code "+result.getExitValue());
            }

            f = null;
            // Picks the first file whose name starts with the full destination name. listFiles
            // gives no defined order, so with several matches the choice depends on the listing.
            File[] subFiles = destDir.listFiles();
            if (null != subFiles) {
                for (int i = 0; i < subFiles.length; i++) {
                    if (subFiles[i].getName().startsWith(destBaseName)) {
                        f = subFiles[i];
                        break;
                    }
                }
                // Fallback for output written with extra text before the extension: destination
                // photo-T.jpg matches photo-T-0.jpg.
                if(f==null){
                	for (int i = 0; i < subFiles.length; i++) {
                        if (subFiles[i].getName().startsWith(
                        			FilenameUtils.removeExtension(destBaseName)) &&
                        				subFiles[i].getName().endsWith(
                                                FilenameUtils.getExtension(destBaseName))) {
                            f = subFiles[i];
                            break;
                    	}
                    }
                }
            }
            // No match becomes an error that names the searched prefix and folder.
            if (f == null) {
                String msg = "Can't find transformed output file " +
                    "that has a name that starts with \"" + destBaseName +
                    "\" in folder " + destDir.getAbsolutePath();
                log.warn(msg);
                throw new BaseTeamsException("message.error.import.image.transformation-failed",msg);
            } else {
                if (log.isDebugEnabled()) {
                    log.debug("Found output file " + f.getAbsolutePath());
                }
            }
        }
        catch (Exception e) {
            StringBuilder builder = new StringBuilder(
                    "An error occurred executing image transformation." +
                    "(Exception: " + e.getMessage() + ")");
            String commandList =
                command == null ? "" : StringUtils.join(command, ",");
            builder.append(" Command was [").append(commandList).append("].");
            // result is null when execCommand itself threw, so there is no process output to add.
            if (result != null) {
                String stdOut = result.getStandardOutContents();
                String stdErr = result.getStandardErrContents();
                if (stdOut != null) {
                    builder.append(" Standard Output [").
                        append(stdOut).append("].");
                }
                if (stdErr != null) {
                    builder.append(" Standard Error [").
                        append(stdErr).append("].");
                }
            }
            throw new BaseTeamsException(
                    "message.error.transformation-failed",
                    builder.toString(), e);
        }
        File destFile =  f;

        log.trace("<<generateImageFile()");
        log.debug("<<generateImageFile");
        return destFile;
    }

    /**
     * This method dumps out each element of the passed in array of imageMagick
     * commands to the debug log. Only called if debug is enabled.
     * 
     * @param commandArray
     *            Array of imageMagick commands to dump out.
     */
    private void dumpImageMagickCommandArray(String[] commandArray) {
        if (log.isDebugEnabled()) {
            if (commandArray == null) {
                log.debug("ImageTransformation commands [null].");
            }
            else {
                log.debug("ImageTransformation commands [" +
                              StringUtils.join(commandArray, ",") + "].");
            }
        }
    }

    /**
     * Puts a given transformerArgument into the passed in map.
     * 
     * @param argumentMap
     *            Map of Transformer Arguments to add to
     * @param arg
     *            Transformer Argument to add to map
     * @param key
     *            Key of argument to be added
     * @param value
     *            Value of argument to be added
     */
    private void populateTransformerArgumentMap(Map<Integer, String[]> argumentMap,
                                                TransformerArgument arg,
                                                String key,
                                                String value) {
        log.debug(">>populateTransformerArgumentMap");
        // Arguments that share a number form one [key, value] pair. The array is created the first
        // time that number is seen and is filled across calls.
        Integer argNumber = arg.getArgumentNumber();
        String[] keyValueArray = null;

        if (argumentMap.containsKey(argNumber)) {
            keyValueArray = argumentMap.get(argNumber);
        }
        else {
            // key - value pair initialized to nulls
            keyValueArray = new String[2];
            // add it to the map since it is not already present
            argumentMap.put(argNumber, keyValueArray);
        }

        // An argument whose option equals key fills slot 0, and one whose option equals value
        // fills slot 1, each with its default value. A single argument that matches both names
        // fills both slots.
        if (arg.getArgumentOption().equalsIgnoreCase(key)) {
            keyValueArray[0] = arg.getDefaultValue();
        }
        if (arg.getArgumentOption().equalsIgnoreCase(value)) {
            keyValueArray[1] = arg.getDefaultValue();
        }
        log.debug("<<populateTransformerArgumentMap");
    }

    /**
     * Looks up the extension-specific setting first: ext png with name N reads PNG_N. If that is
     * missing or blank, it reads the plain name instead. Only a missing plain setting throws.
     * Splitting on single spaces keeps an empty token between repeated spaces, so a  b gives a,
     * empty and b.
     */
    public String[] getExtensionBasedArgs(String component, String key, String name, String ext) throws BaseTeamsException {
        log.debug(">>getExtensionBasedArgs");
        String argString = null;
        if (ext != null) {
            argString = SystemSettingTaskHelper.getSystemSetting(component, key, ext.toUpperCase() + "_" + name);
        }
        if (argString == null || "".equals(argString.trim())) {
            argString = SystemSettingTaskHelper.getSystemSetting(component, key, name);
        }

        if (argString == null)
        {
            throw new BaseTeamsException("message.error.import.image.transformation-failed",
                                         name + " not set in Tresource!");
        }
        String [] args = argString.split(" ");
        log.debug("<<getExtensionBasedArgs");
        return args;
    }
}
