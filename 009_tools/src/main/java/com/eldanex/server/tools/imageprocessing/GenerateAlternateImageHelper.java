package com.eldanex.server.tools.imageprocessing;

import com.eldanex.asset.Asset;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.io.FileUtils;
import com.eldanex.common.lang.ProcessResult;
import com.eldanex.common.lang.ProcessUtils;
import com.eldanex.common.prefs.Preferences;
import com.eldanex.common.utils.FilenameConflictUtils;
import com.eldanex.content.ContentInfo;
import com.eldanex.content.RenditionContentInfo;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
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

/**
 * GenerateAlternateImageHelper is a class encapsulating the method to transform
 * images creating alternate format. This transformation is a generic process by
 * a CLI. So the actual executable path is to be specified either during
 * initialization or during services configuration.
 * 
 */
public class GenerateAlternateImageHelper {

    protected static final Log log = LogFactory.getLog(GenerateAlternateImageHelper.class);

    // default arguments
    protected static final String[] DEFAULT_THUMBNAIL_ARGS = StringUtils.split(Preferences.getPreference("IMAGE",
            "CONFIG", "IMAGEMAGICK_THUMBNAIL_SETTINGS"), ' ');
    protected static final String[] DEFAULT_SCREENRES_ARGS = StringUtils.split(Preferences.getPreference("IMAGE",
            "CONFIG", "IMAGEMAGICK_PREVIEW_SETTINGS"), ' ');

    // namespaces etc.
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

    // path of the image editor executable
    protected String _imageEditorExecutable;

    protected String _originalImageEditorExecutable;

    protected String _mimeType;
    protected TeamsIdentifier _contentManagerId;

    // _useImageMagick to populate whether to conform to imagemagick command format or not.
    protected boolean _useImageMagick;
    // _renditionSettingsString is a string built up of the transformer arguments set
    protected String _renditionSettingsString = null;

    // Argument collection for the executable
    protected List<TransformerArgument> _transformerArgumentList;

    protected SecuritySession _securitySession;

    /**
     * Preference is in kilobytes; the default of 100 gives 102400 bytes of captured process
     * output.
     */
    private static int max_Buffer_size = Preferences.getIntPreference("COMMON", "SERVER", "MAX_BUFFER_SIZE",
            100)* 1024;

    /**
     * Initialises the Tool for Generating images.
     * 
     * @param imageEditorExecutable
     *            the executable path
     * @param configurationAttributesMap
     *            map of the configuration attributes
     * @param mimeType
     *            the mime type to apply
     */
    public void init(String imageEditorExecutable, Map<String, String> configurationAttributesMap, String mimeType) {
        // set locals
        _imageEditorExecutable = imageEditorExecutable;
        _mimeType = mimeType;

        if (configurationAttributesMap != null) {
            if (configurationAttributesMap.containsKey("CONTENT_MANAGER_ID")) {
                _contentManagerId = new TeamsIdentifier(configurationAttributesMap.get("CONTENT_MANAGER_ID"));
                if (log.isInfoEnabled()) {
                    log.info("Content manager id set to " + _contentManagerId);
                }
            }
        }
        commonInit();
    }

    /**
     * private method for common initialisation.
     */
    private void commonInit() {
        // initialise transformer argument list
        _transformerArgumentList = null;

        // initialise security session
        _securitySession = null;
        _useImageMagick = false;

        // where no mime type configured default to image/jpeg
        if (_mimeType == null) {
            log.warn("No configured mime type attribute found - defaulting to image/jpeg");
            _mimeType = "image/jpeg";
        }

        // if not set then just derive from the import preferences
        if (_contentManagerId == null) {
            // Used only when init received no CONTENT_MANAGER_ID, since init sets the id before
            // calling this.
            String renditionContentMgrId = Preferences.getPreference("IMPORT", "SERVER",
                    "RENDITION_CONTENT_MANAGER_ID", "ELDANEX.CONTENT.FILESYSTEM");
            _contentManagerId = new TeamsIdentifier(renditionContentMgrId);
        }
    }

    /**
     * @return the transformer executable
     */
    public String getimageEditorExecutable() {
        return _imageEditorExecutable;
    }

    /**
     * import tool image transformation is used to add generated content (Used
     * by: ImageImportTool)
     * <p/>
     * Image is transformed to static datastores (thumbnail, screen res) and
     * added to the asset as rendition content.
     * 
     * @param asset
     * @param sourceFile
     * @param workingDir
     * @param contentKind
     *            (THUMBNAIL or PREVIEW)
     * @param args
     *            (configured arg according to content kind: thumbnail,
     *            screeresolution,...)
     * @return
     * @throws BaseTeamsException
     *             if the content kind is invalid or the image cannot be generated
     */
    public File generateImageForImport(Asset asset, File sourceFile, File workingDir, String contentKind, String[] args) throws BaseTeamsException {
        log.debug(">>generateImageForImport");
        // first generate the transformed image file
    	String ext = FilenameUtils.getExtension(sourceFile.getName());       
        String destName = FilenameUtils.getBaseName(sourceFile.getName());

        // File names with non-ASCII characters are temporarily renamed (or copied) to an
        // ASCII name for the transformation; the original name is restored afterwards.

        boolean containsNonAsciiChar = true;
        CharsetEncoder encoder = Charset.forName("ASCII").newEncoder();
        // Only the base name is checked; an extension with non-ASCII characters still takes the
        // direct path below.
        if (encoder.canEncode(destName)) {
            containsNonAsciiChar = false;
        }
        String destAsciiName = null;
        File asciiNameFile = null;
        String path = null;
        String originalName = null;
        boolean fileRenamedOrCopied = false;
        if (containsNonAsciiChar) {
            originalName = FilenameUtils.getName(sourceFile.getName());
            path = FilenameUtils.getFullPath(sourceFile.getAbsolutePath());
            // The hash plus the current time makes an ASCII-only name that is unlikely to collide
            // with an existing file in the same directory; the hash may be negative, giving a name
            // such as "Image--123-…".
            destAsciiName = "Image-" + originalName.hashCode() + "-" + System.currentTimeMillis();
            asciiNameFile = new File(path, destAsciiName + "." + ext);
            fileRenamedOrCopied = FileUtils.renameOrCopyFile(path, originalName, asciiNameFile.getName());
            // replace the source file name in any command args with the ASCII name
            for (int i = 0 ; i < args.length; i++){
            	String str = args[i];
            	if (str.contains(sourceFile.getName())){
            		args[i] = str.replace(sourceFile.getName(), asciiNameFile.getName());
            	}
            }
        }

        if (contentKind.equals("THUMBNAIL")) {
            destName += "-T.jpg";
            if (containsNonAsciiChar) {
                destAsciiName += "-T.jpg";
            }
        } else if (contentKind.equals("PREVIEW")) {
            destName += "-S.jpg";
            if (containsNonAsciiChar) {
                destAsciiName += "-S.jpg";
            }
        } else {
            // Thrown after the source may already have been renamed; the original name is then not
            // restored because the restore happens only around generation.
            throw new BaseTeamsException("message.error.import.image.transformation-failed", "Invalid ContentKind: " + contentKind);
        }
        File outputFile = null;
        File asciiOutputFile = null;

        // generate the rendition image
        if (containsNonAsciiChar) {
            try {
                asciiOutputFile = generateImageFile(asciiNameFile, workingDir, destAsciiName, args);
                // The extension is taken from the file actually produced, since the executable may
                // write a different format than the suffix requested.
                ext = FilenameUtils.getExtension(asciiOutputFile.getName());
                outputFile = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(workingDir), FilenameConflictUtils.validateFilenameForPathTraversal(destName + "."
                        + ext));
            } finally {
                // restore the original source file name and rename the output
                // to the name based on the original base name
                if (fileRenamedOrCopied) {
                    // If renameOrCopyFile copied rather than renamed, the original still exists
                    // and only the ASCII copy is removed; otherwise the rename is undone so the
                    // caller's file is back under its own name.
                    if (sourceFile.exists()) {
                        asciiNameFile.delete();
                    } else {
                        FileUtils.renameOrCopyFile(path, asciiNameFile.getName(), originalName);
                    }
                }
                // Runs in the finally block, so outputFile may still be null here only if
                // generateImageFile threw, in which case asciiOutputFile is also null and no
                // rename is attempted.
                if (asciiOutputFile != null) {
                    asciiOutputFile.renameTo(outputFile);
                }
            }
        } else {
            outputFile = generateImageFile(sourceFile, workingDir, destName, args);
        }

        // add renditions information
        RenditionContentInfo rendInfo = asset.getRenditionContent();
        if (rendInfo == null) {
            rendInfo = new RenditionContentInfo();
            asset.setRenditionContent(rendInfo);
        }

        ContentInfo ci  = new ContentInfo();
        ci.setFile(outputFile);
        ci.setMimeType(_mimeType);
        ci.setName(outputFile.getName());
        // Marked temporary because the file lives in the working directory and is owned by the
        // import, not by the caller.
        ci.getContentData().setTempFile(true);

        ci.setContentManagerId(_contentManagerId);

        ci.setContentKind(contentKind);
        // contentKind has already been validated above, so exactly one of these branches runs.
        if (contentKind.equals("THUMBNAIL")) {
            rendInfo.setThumbnailContent(ci);
        } else if (contentKind.equals("PREVIEW")) {
            rendInfo.setPreviewContent(ci);
        }

        log.debug("<<generateImageForImport");
        return outputFile;
    }

    /**
     * Transforms the image with the specified args. Method doesn't add to the
     * asset content as generated content.
     * 
     * @param sourceFile
     *            image to generate thumbnail on
     * @param destDir
     *            move output to: WORKING DIR
     * @param destBaseName
     *            base name of the output file
     * @param args
     *            simple args: with -format or check Tresource edit as function
     *            help
     * @return
     * @throws BaseTeamsException
     *             if image cannot be generated; data is inconsistent
     */
    public File generateImageFile(File sourceFile, File destDir, String destBaseName, String[] args) throws BaseTeamsException {
        File destFile;
        log.trace(">>generateImageFile()");
        log.debug(">>generateImageFile");
        // build transform args from list of pre-configured arguments
        String[] command = new String[args.length + 2];
        command[0] = _imageEditorExecutable;
        System.arraycopy(args, 0, command, 1, args.length);
        // the output file path is the last argument of the command line
        File tempBaseFile = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(destDir), FilenameConflictUtils.validateFilenameForPathTraversal(destBaseName));
        // The output path carries no extension of its own beyond destBaseName, so the executable
        // picks or keeps one and the file is found by prefix afterwards.
        command[command.length - 1] = tempBaseFile.getAbsolutePath();
        if (log.isDebugEnabled()) {
            log.debug("imageEditorExecutable: " + command[0]);
            log.debug("SourceFile: " + command[1]);
            log.debug("DestDir: " + destDir.getAbsolutePath());
            dumpImageMagickCommandArray(command);
        }

        // so we have the command line, sort out the return code
        ProcessResult result = null;
        File foundFile = null;
        try {
        	result = ProcessUtils.execCommand(command, destDir, TransformerConstants.DEFAULT_TRANSFORMER_TIMEOUT, max_Buffer_size);

            // A nonzero exit is only logged; success is judged by whether an output file appears.
            if (result.getExitValue() != 0) {
                log.warn("Image Transformation process returned code " + result.getExitValue());
            }
            // ImageMagick seems to change the basename when transforming hence we
            // need to search for the result file using a match on the basename
            // (i.e. without the extension)
            File[] subFiles = destDir.listFiles();
            if (subFiles != null) {
                // first assume the transformation retains the file extension
                for (int i = 0; i < subFiles.length; i++) {
                    // The first directory entry starting with destBaseName wins, so an unrelated
                    // older file with the same prefix in destDir could be picked instead.
                    if (subFiles[i].getName().startsWith(destBaseName)) {
                        foundFile = subFiles[i];
                        break;
                    }
                }
                // if only the base name matches we need to check that the
                // extension has also changed to one like the transformer default one
                if (foundFile == null) {
                    for (int i = 0; i < subFiles.length; i++) {
                        // now in here we check that the base name and extension
                        // are partial matches only (so we can find the output file
                        // where ImageMagick auto-extension may have changed the original)
                        if (subFiles[i].getName().startsWith(FilenameUtils.removeExtension(destBaseName))
                                && subFiles[i].getName().endsWith(FilenameUtils.getExtension(destBaseName))) {
                            foundFile = subFiles[i];
                            break;
                        }
                    }
                }
            }

            if (foundFile == null) {
                String msg = "Can't find transformed output file that has a name that starts with \"" + destBaseName + "\" in folder " + destDir.getAbsolutePath();
                log.warn(msg);
                throw new BaseTeamsException("message.error.import.image.transformation-failed", msg);
            } else {
                if (log.isDebugEnabled()) {
                    log.debug("Found output file " + foundFile.getAbsolutePath());
                }
            }
        } catch (Exception e) {
            StringBuilder builder = new StringBuilder("An error occurred executing image transformation.");
            builder.append("(Exception: " + e.getMessage() + ")");

            String commandList = (command == null ? "" : StringUtils.join(command, ","));
            builder.append(" Command was [").append(commandList).append("].");

            if (result != null) {
                String stdOut = result.getStandardOutContents();
                String stdErr = result.getStandardErrContents();

                if (stdOut != null) {
                    builder.append(" Standard Output [").append(stdOut).append("].");
                }
                if (stdErr != null) {
                    builder.append(" Standard Error [").append(stdErr).append("].");
                }
            }
            throw new BaseTeamsException("message.error.transformation-failed", builder.toString(), e);
        }
        destFile = foundFile;
        log.trace("<<generateImageFile()");
        log.debug("<<generateImageFile");
        return destFile;
    }

    private void dumpImageMagickCommandArray(String[] commandArray) {
        String mess = null;
        if (log.isDebugEnabled()) {
            if (commandArray == null) {
                mess = "ImageTransformation commands [null].";
            } else {
                mess = "ImageTransformation commands [" + StringUtils.join(commandArray, ",") + "].";
            }
        } else {
            return;
        }
        log.debug(mess);
    }

    /**
     * Creates a map where argument number is the key and value is an string array containing the argument option and default value with
     * the keys as the argument option and default value string
     * 
     * @param argumentMap
     * @param arg
     * @param key
     * @param value
     */
    @SuppressWarnings("unused")
    private void populateTransformerArgumentMap(Map<Integer, String[]> argumentMap, TransformerArgument arg, String key, String value) {
        log.debug(">>populateTransformerArgumentMap");
        // sort into map of arrays based on argument number 
        Integer argNumber = arg.getArgumentNumber();
        String[] keyValueArray = null;
        if (argumentMap.containsKey(argNumber)) {
            keyValueArray = (String[]) argumentMap.get(argNumber);
        } else {
            keyValueArray = new String[2];
            argumentMap.put(argNumber, keyValueArray);
        }

        // see if option defines our key
        if (arg.getArgumentOption().equalsIgnoreCase(key)) {
            keyValueArray[0] = arg.getDefaultValue();
        }

        // see if option defines our value
        if (arg.getArgumentOption().equalsIgnoreCase(value)) {
            keyValueArray[1] = arg.getDefaultValue();
        }
        log.debug("<<populateTransformerArgumentMap");
    }

    /**
     * collect args from extension based settings
     * 
     * @param component preference component
     * @param key preference key
     * @param name preference name
     * @param ext preference extension
     * @return extension based args
     * @throws BaseTeamsException
     */
    public String[] getExtensionBasedArgs(String component, String key, String name, String ext) throws BaseTeamsException {
        log.debug(">>getExtensionBasedArgs");
        String argString = null;
        // attempt to get the settings based on the extension of the file
        if (ext != null) {
            // An extension-specific preference such as "PNG_name" overrides the general one; a
            // blank value counts as unset.
            argString = Preferences.getPreference(component, key, ext.toUpperCase() + "_" + name, true);
        }
        // if not set then just pick up the general settings.
        if (argString == null || "".equals(argString.trim())) {
            argString = Preferences.getPreference(component, key, name);
        }
        // check it - this makes sure that everything is consistent  from a
        // configuration perspective
        if (argString == null) {
            throw new BaseTeamsException("message.error.import.image.transformation-failed", name + " not set in Tresource!");
        }
        // Split on single spaces, so repeated spaces yield empty arguments.
        String[] args = argString.split(" ");
        log.debug("<<getExtensionBasedArgs");
        return args;
    }
}
