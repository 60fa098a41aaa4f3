package com.eldanex.server.transformer.impl;

import com.eldanex.asset.Asset;
import com.eldanex.common.MetadataFieldConstants;
import com.eldanex.common.config.ConfigurationUtil;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.io.FileUtils;
import com.eldanex.common.lang.ProcessResult;
import com.eldanex.common.lang.ProcessUtils;
import com.eldanex.entity.TeamsIdMap;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.DomainValue;
import com.eldanex.metadata.MetadataCollection;
import com.eldanex.metadata.MetadataField;
import com.eldanex.server.common.plugin.ServerPluginResources;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.metadata.task.RetrieveDomainValuesTask;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.eldanex.server.transformer.BaseImageTransformer;
import com.eldanex.server.transformer.ExportTransformationResult;
import com.eldanex.server.transformer.ExportTransformer;
import com.eldanex.server.transformer.ImportTransformationResult;
import com.eldanex.server.transformer.ImportTransformer;
import com.eldanex.server.transformer.TransformerAssetWrapper;
import com.eldanex.server.transformer.task.ImageMagickCommandsHelper;
import com.eldanex.transformer.TransformerArgument;
import com.eldanex.transformer.TransformerConstants;
import com.eldanex.transformer.TransformerInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Transformer class using ImageMagick toolset
 */
public class ImageMagickTransformer extends BaseImageTransformer implements ImportTransformer, ExportTransformer
{

    /** Logger. */
    private static final Logger log = Logger.getLogger(ImageMagickTransformer.class);

    /** Map of pixel color map options */
    protected Map<String, String> _colorValueMap;

    /** Map of pixel color depth options */
    protected Map<String, String> _colorDepthMap;

    /** Map of pixel orientation options */
    protected Map<String, String> _orientationValueMap;

    /** Metadata domain id - bitmap color depths */
    public static final TeamsIdentifier METADATA_DOMAIN_ID__BITMAP_COLOR_DEPTH = new TeamsIdentifier(
                    "ELDANEX.DOMAIN.BITMAP_COLOR_DEPTHS");

    /** Metadata domain id - bitmap color maps */
    public static final TeamsIdentifier METADATA_DOMAIN_ID__BITMAP_COLOR_MAP = new TeamsIdentifier(
                    "ELDANEX.DOMAIN.BITMAP_COLOR_MAP");

    /** Metadata domain id - bitmap color orientations */
    public static final TeamsIdentifier METADATA_DOMAIN_ID__BITMAP_COLOR_ORIENTATIONS = new TeamsIdentifier(
                    "ELDANEX.DOMAIN.BITMAP_ORIENTATIONS");

    /** Pattern for locating extension option to be appended to output filename */
    private static final Pattern p = Pattern.compile("format#(\\w*)");

    /**
     * Initializes the transformer.
     * 
     * @param transformerInfo
     *            the pluggable component info
     * @param configurationAttributesMap
     *            the configuration attribute map
     */
    @Override
    public void initialize(TransformerInfo transformerInfo, Map<String, String> configurationAttributesMap)
    {

        super.initialize(transformerInfo, configurationAttributesMap);

    }

    /**
     * Setup transformer arguments for import
     * 
     * @param contentKind
     *            Content kind - THUMBNAIL, PREVIEW etc
     * @param sourceFileAbsPath
     *            Absolute path of source file
     * @param extension
     *            file extension of source file
     * 
     * @throws BaseTeamsException
     *             when error in processing arguments
     */
    @Override
    protected void setImportArgs(String contentKind, String sourceFileAbsPath, String extension) throws BaseTeamsException
    {
        // get transformer args from system settings
        String setting = null;
        if ("THUMBNAIL".equals(contentKind))
        {
            setting = "IMAGEMAGICK_THUMBNAIL_SETTINGS";
        }
        else
        {
            setting = "IMAGEMAGICK_PREVIEW_SETTINGS";
        }
        String[] args = null;
        // A color space specific setting, for example "RGB_JPG_IMAGEMAGICK_THUMBNAIL_SETTINGS", is
        // tried first; a blank one falls back to the extension based settings.
        if (StringUtils.isNotBlank(colorSpace))
        {
            String argString = SystemSettingTaskHelper.getSystemSetting("IMAGE", "CONFIG",
                            colorSpace.toUpperCase() + "_" + extension.toUpperCase() + "_" + setting);

            if (StringUtils.isNotBlank(argString))
            {
                // Split on single spaces, so a value containing spaces cannot be passed as one
                // argument here, unlike the tokenizer used for export.
                args = argString.split(" ");
            }
            else
            {
                args = _helper.getExtensionBasedArgs("IMAGE",
                                "CONFIG", setting, extension);
            }
        }
        else
        {
            args = _helper.getExtensionBasedArgs("IMAGE",
                            "CONFIG", setting, extension);
        }
        // One extra slot, for the input file when no argument holds the input marker.
        String[] args1 = new String[args.length + 1];

        boolean fileNameProvided = false;
        // Prefixes the extension as an explicit format, for example "tif:/data/a.tif", so the
        // format is chosen by the extension. getExtension returns "" rather than null for a name
        // with no dot, giving ":/data/a".
        String extensionPrefixedFileName = FilenameUtils.getExtension(sourceFileAbsPath) != null ? FilenameUtils
                        .getExtension(sourceFileAbsPath) + ":" + sourceFileAbsPath : sourceFileAbsPath;
        // Replace input and output filename markers
        for (int i = 0; i < args.length; i++)
        {
            if (args[i].contains("input-file#"))
            {
                // replace the input text marker with the source filename
                args[i] = args[i].replaceFirst("input-file#",
                               Matcher.quoteReplacement(extensionPrefixedFileName));
                fileNameProvided = true;
            }
            if (args[i].contains("format#"))
            {
                // if the parameter is present in any of the arguments, extract the extension into
                // _importOutputExtension variable and remove it from the arguments. Needed for
                // formats with more than 1 extension options. 
                Matcher matcher = p.matcher(args[i]);
                boolean matchFound = matcher.find();
                if (matchFound)
                {
                    // Only the first "format#" in an argument sets the extension, while replaceAll
                    // strips every one; a later argument with the marker overrides an earlier one.
                    _importOutputExtension = matcher.group(1);
                    args[i] = matcher.replaceAll("");
                }
            }
        }
        // With no input marker the source file becomes the first argument, ahead of all the
        // configured options.
        if (!fileNameProvided)
        {
            args1[0] = extensionPrefixedFileName;
            System.arraycopy(args, 0, args1, 1, args.length);
            this.args = args1;
        }
        else
        {
            this.args = args;
        }
    }

    /**
     * Setup transformer arguments for export
     * 
     * @param commandList
     *            the command list
     */
    @Override
    protected void setExportArgs(ArrayList<String> commandList)
    {
        // The first element is the output extension and the second, if present, the ImageMagick
        // argument string.
        String argAsString[] = ImageMagickCommandsHelper.constructCommand(commandList);
        // get the first element, extension
        _exportOutputExtension = argAsString[0];
        String ext = FilenameUtils.getExtension(_assetWrapper.getMasterFile().getAbsolutePath());
        if (argAsString != null && argAsString.length > 1)
        {
            String[] imArgArray = replaceEnvVariable(argAsString[1], _assetWrapper.getMasterFile());
            args = imArgArray;

            for (int i = 0; i < args.length; i++)
            {
                if (args[i].contains("input-file#"))
                {
                    String extensionPrefixedFileName = ext != null ? ext + ":" +
                                    _assetWrapper.getMasterFile().getAbsolutePath() :
                                    _assetWrapper.getMasterFile().getAbsolutePath();
                    // replace the input text marker with the source filename
                    args[i] = args[i].replaceFirst("input-file#",
                                    Matcher.quoteReplacement(extensionPrefixedFileName));
                }
                if (args[i].contains("format#"))
                {
                    // if the parameter is present in any of the arguments, extract the extension into
                    // _importOutputExtension variable and remove it from the arguments. Needed for
                    // formats with more than 1 extension options. 
                    Matcher matcher = p.matcher(args[i]);
                    boolean matchFound = matcher.find();
                    if (matchFound)
                    {
                        // Writes the import output extension field even though this is the export
                        // path; the export extension set above is left as is.
                        _importOutputExtension = matcher.group(1);
                        args[i] = matcher.replaceAll("");
                    }
                }
            }
        }
        else
        {
            // With no argument string the command is just the input file, using the renamed name
            // when a rename happened.
            args = new String[1];
            args[0] = ext + ":" + FilenameUtils.getFullPath(_assetWrapper.getMasterFile().getAbsolutePath())
                            .concat(_renamedFileName == null ? _assetWrapper.getMasterFile().getName() : _renamedFileName);
        }
    }

    /**
     * Load domain values to utilize during extraction of metadata
     * 
     * @param assetWrapper
     *            the asset wrapper
     * @param workingDir
     *            the working directory
     * @param argList
     *            the arguments to the transformer
     * @param resources
     *            contains internal server plugin resources that are available for use
     * @return ImportTransformationResult the transformation result object to return
     * 
     * @throws BaseTeamsException
     *             when error in executing the transformation
     */
    @Override
    public ImportTransformationResult transformAssetForImport(TransformerAssetWrapper assetWrapper, File workingDir,
                                                              List<TransformerArgument> argList,
                                                              ServerPluginResources resources) throws
                                                                                               BaseTeamsException
    {
        // Load domain values to match to determine the asset's colour display depth, colour map, and orientation.
        // The values are used to set the COLOR_DEPTH, COLOR_MAP, and ORIENTATION metadata fields.
        RetrieveDomainValuesTask retrieveLookupDomainValuesTask = new RetrieveDomainValuesTask(new TeamsIdentifier[] {
                        METADATA_DOMAIN_ID__BITMAP_COLOR_DEPTH, METADATA_DOMAIN_ID__BITMAP_COLOR_MAP,
                        METADATA_DOMAIN_ID__BITMAP_COLOR_ORIENTATIONS });
        TeamsIdMap teamsIdMap = retrieveLookupDomainValuesTask.execute(new TaskRequest(resources.getStorageContext()),
                        resources.getSecuritySession()).getResultObject();

        // If the lookup returns null the maps keep whatever an earlier import loaded, or stay
        // null.
        if (teamsIdMap != null)
        {
            _colorDepthMap = constructDomainValues(teamsIdMap, METADATA_DOMAIN_ID__BITMAP_COLOR_DEPTH);
            _colorValueMap = constructDomainValues(teamsIdMap, METADATA_DOMAIN_ID__BITMAP_COLOR_MAP);
            _orientationValueMap = constructDomainValues(teamsIdMap, METADATA_DOMAIN_ID__BITMAP_COLOR_ORIENTATIONS);
        }

        return super.transformAssetForImport(assetWrapper, workingDir, argList, resources);
    }

    /**
     * Utility method to construct a domain value map based on the teamsId map loaded via the teams API.
     * 
     * @param teamsIdMap
     *            the id map
     * @param fieldId
     *            the field id whose domain values are to be loaded
     * @return the map of domain values
     */
    private Map<String, String> constructDomainValues(TeamsIdMap teamsIdMap, TeamsIdentifier fieldId)
    {
        // Assumes the object associated with each domain id is a DomainValue array.
        DomainValue values[] = (DomainValue[]) teamsIdMap.getAssociatedObjectForTeamsId(fieldId);
        Map<String, String> valueMap = null;
        if (values != null)
        {
            for (DomainValue value : values)
            {
                if (valueMap == null)
                {
                    // Created lazily, so an empty or missing domain gives null rather than an
                    // empty map; extractMetadata treats null as accepting any value.
                    valueMap = new HashMap<String, String>(values.length);
                }
                // Keys are the raw field values as text, to be matched against ImageMagick output
                // lines; a repeated field value keeps the last display value.
                valueMap.put(value.getFieldValue().toString(), value.getDisplayValue());
            }
        }
        return valueMap;
    }

    /**
     * Extracts metadata from the given file. Assumption is that file is present in a filesystem accessible by current
     * process.
     * 
     * @param asset
     *            the asset object to set metadata onto
     * @param file
     *            the image file
     * @throws BaseTeamsException
     *             when error in extracting metadata
     */
    @Override
    protected void extractMetadata(Asset asset, File file) throws BaseTeamsException
    {
        if (log.isDebugEnabled())
        {
            log.debug(">>extractMetadata()");
        }

        boolean containsNonAsciiChar = false;
        String originalName = null;
        File asciiNameFile = null;
        String basePath = null;
        boolean fileRenamedOrCopied = true;
        CharsetEncoder encoder = Charset.forName("ASCII").newEncoder();
        // Only the base name is checked; a non-ASCII extension does not trigger the rename.
        if (!encoder.canEncode(FilenameUtils.getBaseName(file.getName())))
        {
            containsNonAsciiChar = true;
        }

        File inputFile = null;
        // if file contains non-ascii char, copy/rename it with ascii chars 
        if (containsNonAsciiChar)
        {
            String ext = FilenameUtils.getExtension(file.getName());
            originalName = FilenameUtils.getName(file.getName());
            basePath = FilenameUtils.getFullPath(file.getAbsolutePath());
            // The temporary name combines the original name's hash and the current time, for
            // example "ImageTransform12345-1700000000000.jpg", so it is ASCII whatever the
            // original name was.
            asciiNameFile = new File(basePath, "ImageTransform" + originalName.hashCode() + "-" +
                            System.currentTimeMillis() + "." + ext);
            fileRenamedOrCopied = com.eldanex.common.io.FileUtils.renameOrCopyFile(basePath, originalName,
                            asciiNameFile.getName());
            if (fileRenamedOrCopied)
            {
                inputFile = asciiNameFile;
            }
        }
        // Falls back to the original file when the name is ASCII or the rename or copy failed.
        if (inputFile == null)
        {
            inputFile = file;
        }

        // The format string prints six lines between a leading line that holds only the opening
        // quote and a last line that holds only the closing one; the reads below depend on this
        // exact order.
        String[] command = new String[] { _transformerExecutable, "-ping", "-quiet", inputFile.getAbsolutePath(),
                        "-units", "PixelsPerInch", "-format",
                        "\"\\n %w \\n %h \\n %x \\n %[colorspace] \\n %[depth] \\n %[orientation] \\n\"", "info:" };

        try
        {
            // The setting is in kilobytes, so the default of 100 gives a 102400 byte output
            // buffer.
            int max_Buffer_size = SystemSettingTaskHelper.getIntSystemSetting("COMMON", "SERVER", "MAX_BUFFER_SIZE", 100) * 1024;
            ProcessResult result = ProcessUtils.execCommand(command, null, true, false, TransformerConstants.getDefaultTransformerTimeout(), max_Buffer_size);
            String stdout = result.getStandardOutContents();
            if (stdout == null || stdout.length() == 0)
            {
                log.error("No output returned from imagemagick metadata call");
                return;
            }

            BufferedReader inReader = new BufferedReader(new StringReader(stdout), stdout.length());

            MetadataCollection mc = asset.getMetadata();
            if (mc == null)
            {
                mc = new MetadataCollection();
                asset.setMetadata(mc);
            }

            String line = null;

            // Format MUST correspond to how the command expects to output the items

            // skip leading line
            line = inReader.readLine().trim();

            // read width
            line = inReader.readLine().trim();
            extractMetadataValue(line, MetadataFieldConstants.METADATA_FIELD_ID__BITMAP_WIDTH, true, mc);

            // read height
            line = inReader.readLine().trim();
            extractMetadataValue(line, MetadataFieldConstants.METADATA_FIELD_ID__BITMAP_HEIGHT, true, mc);

            // read resolution
            line = inReader.readLine().trim();
            // Only the part before the first space is kept, so an x resolution printed with a unit
            // becomes just the number.
            extractMetadataValue(line.contains(" ") ? line.substring(0, line.indexOf(' ')) : line,
                            MetadataFieldConstants.METADATA_FIELD_ID__BITMAP_RESOLUTION, true, mc);

            // read color map
            line = inReader.readLine().trim();
            // With a null map every value passes to the else branch, where the raw line is used
            // as the value.
            if (_colorValueMap != null && !_colorValueMap.containsKey(line))
            {
                log.warn("Ignoring invalid colour map value: " + line);
            }
            else
            {
                String value = _colorValueMap != null ? _colorValueMap.get(line) : line;
                extractMetadataValue(value, MetadataFieldConstants.METADATA_FIELD_ID__BITMAP_COLOR_MAP, false, mc);
            }

            // read color depth
            line = inReader.readLine().trim();
            if (_colorDepthMap != null && !_colorDepthMap.containsKey(line))
            {
                log.warn("Ignoring invalid colour depth value: " + line);
            }
            else
            {
                String value = _colorDepthMap != null ? _colorDepthMap.get(line) : line;
                extractMetadataValue(value, MetadataFieldConstants.METADATA_FIELD_ID__BITMAP_COLOR_DEPTH, false, mc);
            }

            // read orientation
            line = inReader.readLine().trim();
            if (_orientationValueMap != null && !_orientationValueMap.containsKey(line))
            {
                log.warn("Ignoring invalid colour map value: " + line);
            }
            else
            {
                String value = _orientationValueMap != null ? _orientationValueMap.get(line) : line;
                extractMetadataValue(value, MetadataFieldConstants.METADATA_FIELD_ID__ORIENTATION, false, mc);
            }

        }
        catch (Exception e)
        {
            // Every failure, including a short output where readLine returns null, is reported
            // under one message key.
            throw new BaseTeamsException("message.error.import.transformation-failed",
                            "An error occurred executing the imagemagick command: " + e, e);
        }
        finally
        {
            // Cleanup runs on every path, including the early return for empty output.
            if (containsNonAsciiChar && fileRenamedOrCopied)
            {
                // If the original still exists the temporary was a copy and is deleted; otherwise
                // it was a rename and is moved back to the original name.
                if (file.exists())
                {
                    asciiNameFile.delete();
                }
                else
                {
                    com.eldanex.common.io.FileUtils.renameOrCopyFile(basePath, asciiNameFile.getName(), originalName);
                }
            }

        }
        if (log.isDebugEnabled())
        {
            log.debug("<<extractMetadata()");
        }

    }

    /**
     * Utility method to set the metadata field value.
     * 
     * @param value
     *            the raw value
     * @param fieldId
     *            the metadata field id
     * @param isNumeric
     *            if true, the metadata value type is numeric
     * @param mc
     *            the metadata collection
     */
    protected void extractMetadataValue(String value, TeamsIdentifier fieldId, boolean isNumeric, MetadataCollection mc)
    {
        MetadataField mf = (MetadataField) mc.findElementById(fieldId);
        if (mf == null)
        {
            // Creates and adds the field when missing, so the later set always lands in the
            // collection.
            mf = new MetadataField(fieldId);
            mc.addMetadataElement(mf);
        }
        if (isNumeric)
        {
            // Takes the first number in the text, for example "72.5" from "72.5 PixelsPerInch";
            // with no number the field is set to null rather than left unchanged.
            Pattern pattern = Pattern.compile("\\d+(\\.\\d+)?");
            Matcher matcher = pattern.matcher(value);
            boolean matchFound = matcher.find();

            String numericValue = "";
            if (matchFound)
            {
                numericValue = value.substring(matcher.start(), matcher.end());
                mf.setValue(Double.valueOf(numericValue));
            }
            else
            {
                mf.setValue(null);
            }
        }
        else
        {
            mf.setValue(value);
        }
    }

    /**
     * Transforms the asset file using ImageMagick.
     * 
     * @param assetWrapper
     *            the transformer asset wrapper object
     * @param workingDir
     *            the working directory to use during the transformation
     * @param argList
     *            the arguments to the transformer
     * @param resources
     *            contains internal server plugin resources that are available for use
     * @return the transformed result object
     * @throws BaseTeamsException 
     *             when error in transforming assets for export
     */
    @Override
    public ExportTransformationResult transformAssetForExport(TransformerAssetWrapper assetWrapper, File workingDir,
                                                              List<TransformerArgument> argList,
                                                              ServerPluginResources resources) throws BaseTeamsException
    {
        return super.transformAssetForExport(assetWrapper, workingDir, argList, resources);
    }

    /**
     * Replaces the environment variable(if present) to actual value
     * 
     * @param argArray
     *            The command to execute as string
     * @param inputFile
     *            Input file to be processed
     * 
     * @return String array with imagemagick commands to execute
     */
    private String[] replaceEnvVariable(String argArray, File inputFile)
    {
        log.debug(">>replaceEnvVariable");
        List<String> imArgList = ImageMagickCommandsHelper.tokenizeArgs(argArray);
        String[] imArgArray = new String[imArgList.size()];
        int i = 0;
        boolean replacedIpFile = false;
        String ext = FilenameUtils.getExtension(inputFile.getName());
        // loop thru each element to replace environment variables if available
        for (String str : imArgList)
        {
            // Matches each ${...} lazily, so "${A}/${B}" gives two separate variables instead of
            // one spanning both.
            Pattern p = Pattern.compile("\\$\\{.*?\\}");
            // temporary variable to store the string after replace
            String replacedStr = str;
            Matcher m = p.matcher(str);
            while (m.find())
            {
                // if a variable exists, it will found and look-up the token and replace the value.
                replacedStr = replacedStr.replaceAll(Pattern.quote(m.group()),
                                Matcher.quoteReplacement(ConfigurationUtil.expandConfigVariables(m.group())));
            }
            // Only the first input marker in an argument is replaced; the path uses the renamed
            // file name when one is set.
            if (replacedStr.contains("input-file#"))
            {
                // replace the input text marker with the source filename
                replacedStr = replacedStr.replaceFirst("input-file#",
                                Matcher.quoteReplacement(ext + ":" +
                                                         FilenameUtils.getFullPath(inputFile.getAbsolutePath()).concat(
                                                                         _renamedFileName == null ? inputFile.getName() :
                                                                         _renamedFileName)));
                replacedIpFile = true;
            }
            // assign the replaced value to array
            imArgArray[i++] = replacedStr;
        }
        // If the input file marker is not mentioned in the command, then insert the file path to the beginning
        if (!replacedIpFile)
        {
            String[] tempArray = new String[imArgArray.length + 1];
            tempArray[0] = ext + ":" +
                           FilenameUtils.getFullPath(inputFile.getAbsolutePath()).concat(
                                           _renamedFileName == null ? inputFile.getName() : _renamedFileName);
            System.arraycopy(imArgArray, 0, tempArray, 1, imArgArray.length);
            imArgArray = tempArray;
        }
        log.debug("<<replaceEnvVariable");
        return imArgArray;
    }

}
