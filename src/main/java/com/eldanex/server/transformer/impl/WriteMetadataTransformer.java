/*
 * Writes embedded metadata, as described by the "WRITE" embedded metadata configurations, from
 * each exported asset's metadata fields into its master file and its original working-area master
 * file. Only files whose extension appears in METADATA/CONFIG/ALLOWED_FILE_TYPES are written.
 * initialize sets the executable, the fail-on-error flag and an optional IPTC coded character set,
 * which transformJobContent then applies to each asset in turn. For each asset it builds a tag
 * list (flattening values through getValue), adds a CodedCharacterSet tag when an IPTC string is
 * not ASCII, and gives non-ASCII file names a temporary ASCII name. It then calls the embedded
 * metadata service and restores the names in a finally block.
 */
package com.eldanex.server.transformer.impl;

import com.eldanex.asset.Asset;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.io.FileUtils;
import com.eldanex.common.utils.LogUtils;
import com.eldanex.embedded.metadata.EmbeddedMetadata;
import com.eldanex.embedded.metadata.EmbeddedMetadataConfiguration;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.export.ExportList;
import com.eldanex.metadata.CascadingDomainValue;
import com.eldanex.metadata.DomainValue;
import com.eldanex.metadata.MetadataCollection;
import com.eldanex.metadata.MetadataField;
import com.eldanex.metadata.MetadataTableField;
import com.eldanex.metadata.MetadataValue;
import com.eldanex.server.common.plugin.ServerPluginResources;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.embedded.metadata.EmbeddedMetadataService;
import com.eldanex.server.embedded.metadata.ExifEmbeddedMetadataService;
import com.eldanex.server.embedded.metadata.factory.EmbeddedMetadataFactory;
import com.eldanex.server.embedded.metadata.task.RetrieveEmbeddedMetadataConfigTask;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.eldanex.server.transformer.BaseTransformer;
import com.eldanex.server.transformer.ExportJobTransformationResult;
import com.eldanex.server.transformer.ExportJobTransformer;
import com.eldanex.server.transformer.TransformerAssetWrapper;
import com.eldanex.transformer.TransformerArgument;
import com.eldanex.transformer.TransformerInfo;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WriteMetadataTransformer extends BaseTransformer implements ExportJobTransformer {

    private static final Log log = LogFactory.getLog(WriteMetadataTransformer.class);

    /**
     * When true, a write error is rethrown and ends the job; when false it is logged and the next
     * asset is processed.
     */
    private boolean failTransformationOnError;
    /**
     * Stays null unless configured, and then no CodedCharacterSet tag is ever added.
     */
    private String iptcCodedCharacterSet;
    /**
     * Handed only to the Exif-based metadata service; other service types do not receive it.
     */
    private String executable;


    @Override
    public void initialize(TransformerInfo info, Map<String, String> configurationAttributesMap){
        executable = super.getPortableExecutable(info.getExecutable(), configurationAttributesMap);
        // A missing attribute leaves the flag at its default of false.
        if(configurationAttributesMap.containsKey("FAIL_ON_ERROR")) {
            failTransformationOnError = "Y".equalsIgnoreCase(configurationAttributesMap.get("FAIL_ON_ERROR"));
        }
        if(configurationAttributesMap.containsKey("IPTC_CODED_CHARACTER_SET")) {
            iptcCodedCharacterSet = configurationAttributesMap.get("IPTC_CODED_CHARACTER_SET");
        }
    }

    @Override
    public ExportJobTransformationResult transformJobContent(List<File> transformedFiles, List<TransformerAssetWrapper> assetList, File exportXmlFile, File workingDir, List<TransformerArgument> argList, ExportList exportList, ServerPluginResources resources) throws BaseTeamsException {
        log.trace(">>transformJobContent()");
        RetrieveEmbeddedMetadataConfigTask retrieveEmbeddedMetadataConfigTask = new RetrieveEmbeddedMetadataConfigTask("WRITE");

        TaskResult<List<EmbeddedMetadataConfiguration>> taskResult = retrieveEmbeddedMetadataConfigTask.execute(new TaskRequest(resources.getStorageContext()),resources.getSecuritySession());

        List<EmbeddedMetadataConfiguration> embeddedMetadataConfigurations = taskResult.getResultObject();

        // With no write configurations the job succeeds without reading or changing any file.
        if (embeddedMetadataConfigurations == null || embeddedMetadataConfigurations.size() == 0) {
            return new ExportJobTransformationResult(true);
        }

        // get allowed types, if present
        String allowedFileTypesString = SystemSettingTaskHelper.getSystemSetting("METADATA", "CONFIG", "ALLOWED_FILE_TYPES");
        List<String> fileTypes = new ArrayList<String>();
        // Without the setting the list stays empty, so no file matches and every asset is skipped.
        // Entries are neither trimmed nor upper-cased, so "JPG,TIF" matches a.jpg, but " TIF" or
        // "tif" match nothing.
        if (allowedFileTypesString != null) {
            String allowedFileTypes[] = allowedFileTypesString.split(",");
            fileTypes = Arrays.asList(allowedFileTypes);
        }

        for (TransformerAssetWrapper transformerAssetWrapper : assetList) {
            if (transformerAssetWrapper.getMasterFile() == null) {
                continue;
            }

            Asset asset = transformerAssetWrapper.getAsset();
            List<File> files = new ArrayList<File>();
            // FilenameUtils.getExtension returns "" for a name without a dot, which matches only
            // if an empty entry is listed.
            String ext = FilenameUtils.getExtension(transformerAssetWrapper.getMasterFile().getName());
            if (ext != null && fileTypes.contains(ext.toUpperCase())) {
                files.add(transformerAssetWrapper.getMasterFile());
            }
            if (transformerAssetWrapper.getOriginalWorkingAreaMasterFile() != null) {
                File originalFile = transformerAssetWrapper.getOriginalWorkingAreaMasterFile();
                ext = FilenameUtils.getExtension(originalFile.getName());
                // The working-area copy is added only if it exists on disk, has an allowed
                // extension and is not equal to the master file, so the same file is never written
                // twice.
                if (originalFile.exists() && ext != null && fileTypes.contains(ext.toUpperCase()) && !files.contains(originalFile)) {
                    files.add(originalFile);
                }
            }
            // Neither file qualified, so the asset is skipped before any metadata is read.
            if(files.size() == 0) {
                continue;
            }
            List<EmbeddedMetadata> embeddedMetadataList = new ArrayList<EmbeddedMetadata>();
            MetadataCollection metadataCollection = asset.getMetadata();
            boolean containsNonAsciiIPTCData = false;
            // One ASCII encoder per asset is used both to test IPTC string values and to test file
            // base names.
            CharsetEncoder encoder = Charset.forName("ASCII").newEncoder();
            for (EmbeddedMetadataConfiguration embeddedMetadataConfiguration : embeddedMetadataConfigurations) {
                // Configured fields that are not present on this asset produce no tag.
                MetadataField metadataField = (MetadataField)metadataCollection.findElementById(new TeamsIdentifier(embeddedMetadataConfiguration.getFieldId()));
                if(metadataField == null) {
                    continue;
                }
                EmbeddedMetadata embeddedMetadata = new EmbeddedMetadata();
                embeddedMetadata.setGroupName(embeddedMetadataConfiguration.getGroupName());
                String tagName = embeddedMetadataConfiguration.getIdentifier();
                embeddedMetadata.setTagName(tagName);
                embeddedMetadata.setTagType(embeddedMetadataConfiguration.getTagType());
                // A stored value wins over the configured default; tabular fields become a list
                // with one flattened entry per row.
                if(metadataField.getValue() != null && metadataField.getValue().getValue() != null) {
                    Object value = null;
                    if(!metadataField.isTabular()) {
                        MetadataValue metadataValue = metadataField.getValue();
                        value = getValue(metadataValue);
                    } else {
                        MetadataTableField metadataTableField = (MetadataTableField) metadataField;
                        MetadataValue[] metadataValues = metadataTableField.getValues();
                        List<Object> valueList = new ArrayList<Object>();
                        for (MetadataValue metadataValue : metadataValues) {
                            valueList.add(getValue(metadataValue));
                        }
                        value = valueList;
                    }
                    embeddedMetadata.setValueType(metadataField.getDataType());
                    embeddedMetadata.setTagValue(value);
                } else if(embeddedMetadataConfiguration.getDefaultValue() != null) {
                    // A tag name containing a space gets its default wrapped in a one-element
                    // list; otherwise the default is set as a plain string.
                    if (tagName.indexOf(" ") != -1) {
                        List<String> tagValues = new ArrayList<String>();
                        tagValues.add(embeddedMetadataConfiguration.getDefaultValue());
                        embeddedMetadata.setTagValue(tagValues);
                    } else {
                        embeddedMetadata.setTagValue(embeddedMetadataConfiguration.getDefaultValue());
                    }
                    embeddedMetadata.setValueType("string");
                } else {
                    // A field with no value and no default produces no tag.
                    continue;
                }
                // Only plain String values are tested, so list values from tabular fields or
                // wrapped defaults never set the flag; the test stops once one non-ASCII IPTC
                // string is found.
                if (!containsNonAsciiIPTCData && "IPTC".equalsIgnoreCase(embeddedMetadata.getGroupName())) {
                    Object tagValue = embeddedMetadata.getTagValue();
                    if(tagValue instanceof String && !encoder.canEncode((String)tagValue)) {
                        containsNonAsciiIPTCData = true;
                    }
                }
                embeddedMetadataList.add(embeddedMetadata);
            }
            // No tag carried a value, so the files are left untouched.
            if(embeddedMetadataList.size() == 0) {
                continue;
            }
            if (iptcCodedCharacterSet != null && containsNonAsciiIPTCData){
                EmbeddedMetadata embeddedMetadata = new EmbeddedMetadata();
                embeddedMetadata.setGroupName("IPTC");
                embeddedMetadata.setTagName("CodedCharacterSet");
                embeddedMetadata.setTagType("STANDARD");
                embeddedMetadata.setTagValue(iptcCodedCharacterSet);
                // Inserted at index 0 so that it comes before every other tag in the list given to
                // the service.
                embeddedMetadataList.add(0, embeddedMetadata);
            }

            String basePath = null;
            boolean fileRenamedOrCopied = true;
            Map<String,String> originalToAsciiNameMap = new HashMap<String, String>();
            try {
                EmbeddedMetadataService embeddedMetadataService = EmbeddedMetadataFactory.getInstance().getEmbeddedMetadataService();
                if (embeddedMetadataService instanceof ExifEmbeddedMetadataService){
                   ExifEmbeddedMetadataService exifEmbeddedMetadataService = (ExifEmbeddedMetadataService)embeddedMetadataService;
                   exifEmbeddedMetadataService.setExecutable(executable);
                }
                List<File> newFiles = new ArrayList<File>();
                for(File file: files){
                    boolean containsNonAsciiChar = false;
                    String originalName = null;
                    File asciiNameFile =  null;
                    // Only the base name is tested; a non-ASCII directory or extension does not
                    // trigger renaming.
                    if(!encoder.canEncode( FilenameUtils.getBaseName(file.getName()))){
                        containsNonAsciiChar = true;
                    }
                    // files with non-ASCII names are temporarily renamed to an ASCII name for writing
                    if (containsNonAsciiChar){
                        String fileExtension =   FilenameUtils.getExtension(file.getName());
                        originalName = FilenameUtils.getName(file.getName());
                        basePath = FilenameUtils.getFullPath(file.getAbsolutePath());
                        // The temporary name has the form exif-<hash of the original
                        // name>-<current millis>.<extension> in the same directory; the hash may
                        // be negative, giving a double dash.
                        asciiNameFile =   new File(basePath, "exif-"+originalName.hashCode()+"-"+System.currentTimeMillis()+"."+fileExtension);
                        // If renaming or copying fails, the file is dropped from newFiles and from
                        // the restore map, so it receives no metadata and is not renamed back.
                        fileRenamedOrCopied = FileUtils.renameOrCopyFile(basePath,originalName,asciiNameFile.getName());
                        if(fileRenamedOrCopied){
                            originalToAsciiNameMap.put(file.getAbsolutePath(), asciiNameFile.getName());
                            newFiles.add(asciiNameFile);
                        }
                    }else{
                        newFiles.add(file);
                    }
                }
                // The service writes into the ASCII-named files; files with ASCII names are passed
                // under their own paths.
                embeddedMetadataService.writeMetadata(embeddedMetadataList, newFiles, resources);
            } catch(BaseTeamsException bte) {
                if(failTransformationOnError) {
                    // Rethrowing skips the remaining assets, but the finally block still restores
                    // this asset's file names.
                    throw bte;
                }
                log.warn("An error occured while writing metadata into files: " + bte.getDebugMessage());
                LogUtils.logException(bte, null, false);
            }
            finally{
                // Runs whether the write succeeds or fails, so every file given a temporary ASCII
                // name gets its original name back. Each entry maps the original file's full path
                // to the temporary name, which sits in the same directory.
                if(originalToAsciiNameMap.size() > 0){
                    for(String originalPath:originalToAsciiNameMap.keySet()){
                        FileUtils.renameOrCopyFile(FilenameUtils.getFullPath(originalPath), originalToAsciiNameMap.get( originalPath), FilenameUtils.getName(originalPath));
                    }
                }
            }
        }
        log.trace("<<transformJobContent()");
        // The returned result is always successful; failures surface only as exceptions, when
        // failTransformationOnError is set.
        return new ExportJobTransformationResult(true);
    }

    /**
     * Flattens one metadata value into what is written to the file: a domain value becomes its
     * display value, a cascading value becomes its levels' display values joined with "^" (for
     * example "Europe^France"), and any other value is returned unchanged.
     */
    private Object getValue(MetadataValue metadataValue) {
        Object value = null;
        if(metadataValue.isDomainValue()) {
            value = ((DomainValue)metadataValue.getValue()).getDisplayValue();
        } else if (metadataValue.isCascadingDomainValue()) {
            CascadingDomainValue cascadingDomainValue = (CascadingDomainValue)metadataValue.getValue();
            StringBuffer cascadingValueBuffer = new StringBuffer();
            Map<Integer,DomainValue> elementValues  = cascadingDomainValue.getElementValues();
            // Levels are joined in the iteration order of the map returned by getElementValues.
            for(DomainValue domainValue : elementValues.values()){
                cascadingValueBuffer.append(domainValue.getDisplayValue()+"^");
            }
            // Removes the trailing "^"; with no element values the buffer is empty and
            // deleteCharAt(-1) throws StringIndexOutOfBoundsException.
            cascadingValueBuffer.deleteCharAt(cascadingValueBuffer.length()-1);
            value = cascadingValueBuffer.toString();
        } else {
            value = metadataValue.getValue();
        }
        return value;
    }
}
