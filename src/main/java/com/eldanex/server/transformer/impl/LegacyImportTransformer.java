/*
 * Runs an external legacy program on an asset's master file for import and writes what it reports
 * straight onto the asset. transformAssetForImport builds the command from the configured
 * executable, the caller's arguments and fixed -TEAMS options, runs it in the working directory,
 * and reads its status file line by line. Each private setter checks and consumes exactly one
 * line, in a fixed order: thumbnail, preview, metadata, master MIME type, rendition MIME type. The
 * setters change the Asset in place, and setRenditionMimeType relies on the thumbnail and preview
 * content set earlier in the same pass.
 */
package com.eldanex.server.transformer.impl;

import com.eldanex.asset.Asset;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.lang.ProcessResult;
import com.eldanex.common.lang.ProcessUtils;
import com.eldanex.common.prefs.Preferences;
import com.eldanex.common.utils.FilenameConflictUtils;
import com.eldanex.content.ContentInfo;
import com.eldanex.content.RenditionContentInfo;
import com.eldanex.metadata.MetadataUtils;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.plugin.ServerPluginResources;
import com.eldanex.server.transformer.ImportTransformationResult;
import com.eldanex.server.transformer.ImportTransformer;
import com.eldanex.server.transformer.TransformerAssetWrapper;
import com.eldanex.transformer.TransformerArgument;
import com.eldanex.transformer.TransformerConstants;
import com.eldanex.xml.asset.AssetXmlParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LegacyImportTransformer extends BaseLegacyTransformer implements ImportTransformer
{

    private final static  Log log = LogFactory.getLog(LegacyImportTransformer.class);
    
    
    // Maximum buffer sized used when reading the process output
    private static int max_Buffer_size = Preferences.getIntPreference("COMMON", "SERVER", "MAX_BUFFER_SIZE",100)*1024;



    /* (non-Javadoc)
     * @see com.eldanex.server.transformer.ImportTransformer#transformAssetForImport(com.eldanex.server.transformer.TransformerAssetWrapper, java.io.File, java.util.List, com.eldanex.server.common.plugin.ServerPluginResources)
     */
    @Override
    public ImportTransformationResult transformAssetForImport(
            TransformerAssetWrapper assetWrapper, File workingDir,
            List<TransformerArgument> argList,
            ServerPluginResources resources) throws BaseTeamsException
    {
        log.trace(">>transformAsset()");
        
        // The setters below change this asset directly. If a later line fails, changes already
        // made by earlier setters remain on the asset when the exception propagates.
        Asset asset = assetWrapper.getAsset();
        ArrayList<String> commandLine = new ArrayList<String>();
        commandLine.add(super.getExecutable());
        addCommandArguments(commandLine, argList);

        // Add file references to command line
        commandLine.add("-TEAMS_INPUT");
        // Unlike export, no input list file is written here. The master file's absolute path is
        // passed directly as -TEAMS_INPUT.
        commandLine.add(assetWrapper.getMasterFile().getAbsolutePath());
        commandLine.add("-TEAMS_WORKING_DIR");
        commandLine.add(workingDir.getAbsolutePath());
        
    
        // Add our status file option
        String statusFileName = new StringBuilder(50).append("transformerstatus-")
            .append(System.currentTimeMillis()).append(".txt").toString();
        commandLine.add("-TEAMS_STAT_FILE");
        // Only the bare name is passed; it carries the current millisecond time. After the run it
        // is looked up under workingDir, so the program has to write it there.
        commandLine.add(statusFileName);

        // Process the transformer
        String[] command = commandLine.toArray(new String[commandLine.size()]);
       
        try
        {     
           // The buffer size is the MAX_BUFFER_SIZE preference, read once at class load, in
           // kilobytes times 1024; the default 100 gives 102400. Any exception from running the
           // command is wrapped below. A non-zero exit only logs a warning, and failure is decided
           // by the status file.
           ProcessResult result = ProcessUtils.execCommand(command, workingDir,TransformerConstants.DEFAULT_TRANSFORMER_TIMEOUT,max_Buffer_size);
           if (result.getExitValue() != 0)
           {
               // FIXME log output (not outputed if non event log)
               // FIXME log output?
               log.warn("Process returned non-zero return code: "+result.getExitValue());

           }
           
        }
        catch(Exception e)
        {
            throw new BaseTeamsException("message.error.import.transformation-failed",  "An error occurred while executing the command line "+command, e);
        }
        
        // Verify that our status file exists
        File statusFile = new File(workingDir, statusFileName);
        // A missing status file means failure, whatever the exit code was.
        if (!statusFile.exists())
        {
            String msg = "Transformation failed - cannot find status file "+statusFile.getAbsolutePath();
            log.error(msg);
            throw new BaseTeamsException("message.error.transformer.no-status-file", msg);
        }

        // Parse out our status file so we can get the results of the transformation
        BufferedReader reader = null;
        try
        {
            // Expected layout, in order: the status line, a line starting with BEGIN_LIST, then
            // THUMB_FILE=, SCREEN_FILE=, META_FILE=, MIME_ORIGINAL=, MIME_THUMB_AND_SCREEN= and
            // END_LIST. Every line is required even when its value is empty. A BaseTeamsException
            // thrown here passes through the IOException catch, and the finally block still closes
            // the reader.
            reader = new BufferedReader(new FileReader(statusFile));
            String statusLine = reader.readLine();
            if (statusLine == null)
            {
                throw new BaseTeamsException("message.error.transformer.invalid-status-file", "Invalid status file format: status line not found");
            }
            
            if (log.isDebugEnabled())
                log.debug("Read status line: "+statusLine);
            // check status
            String code = StringUtils.substringAfter(statusLine, ":");
            // The text after the first colon, trimmed, must be exactly "0". For example, "STATUS:
            // 0" passes, while "STATUS:1" fails, and so does a line with no colon, because
            // substringAfter then returns an empty string.
            if (code == null || !"0".equals(code.trim()))
            {
                throw new BaseTeamsException("message.error.import.invalid-transformation", "Non-zero status code returned from transformer. Transformation failed. Return code: "+code);
            }

           
            String beginLine = reader.readLine();
            if (beginLine == null || !beginLine.startsWith("BEGIN_LIST"))
            {
                throw new BaseTeamsException("message.error.transformer.invalid-status-file", "Invalid status file format: begin line invalid - "+beginLine);
            }
            
            // The call order matches the file order, because each call consumes exactly the next
            // line; swapping calls would make the following prefix checks fail. Thumbnail and
            // preview must be handled before setRenditionMimeType, which only updates rendition
            // content that already exists.
            setThumbnail(asset, workingDir, reader.readLine());
            setPreview(asset,workingDir,reader.readLine());
            setMetadata(asset,workingDir,reader.readLine(), resources.getSecuritySession());
            setMasterMimeType(asset,reader.readLine());
            setRenditionMimeType(asset,reader.readLine());
           
            String endLine = reader.readLine();
            // The line must be exactly END_LIST, so any extra line after the MIME lines fails
            // here. Nothing after END_LIST is read.
            if (endLine == null || !endLine.equals("END_LIST"))
            {
                throw new BaseTeamsException("message.error.transformer.invalid-status-file", "Invalid status file format: end line invalid - "+endLine);
            }
            
        }
        catch(IOException ie)
        {
            throw new BaseTeamsException("message.error.transformer.invalid-status-file","Unable to read status file: "+ie, ie);
        }
        finally
        {
            IOUtils.closeQuietly(reader);
        }
        
        log.trace("<<transformAsset()");
        // The result is built only after every check has passed. It carries no files, because the
        // output went into the asset, and continueTransformation is set to false.
        ImportTransformationResult result = new ImportTransformationResult(true);
        result.setContinueTransformation(false);
        return result;
    }


    /**
     * Method to parse out the "MIME_THUMB_AND_SCREEN=" line
     * @param asset
     * @param rendMimeTypeLine
     * @throws BaseTeamsException
     */
    private void setRenditionMimeType(Asset asset, String rendMimeTypeLine)
            throws BaseTeamsException
    {
        // Requires the MIME_THUMB_AND_SCREEN= prefix; an empty value changes nothing. A non-empty
        // value such as image/jpeg is set on the thumbnail and on the preview content, each only
        // where it exists. If the asset has no rendition content, the value is dropped without an
        // error.
        if (rendMimeTypeLine == null || !rendMimeTypeLine.startsWith("MIME_THUMB_AND_SCREEN="))
        {
            throw new BaseTeamsException("message.error.transformer.invalid-status-file", "Invalid status file format: mime_thumb_and_screen line invalid - "+rendMimeTypeLine);
        }
        String mimeType = StringUtils.substringAfter(rendMimeTypeLine, "=");
        if (mimeType != null && mimeType.length() > 0)
        {
            if (log.isDebugEnabled())
                log.debug("Setting thumbnail and preview mime type to "+mimeType);
            if (asset.getRenditionContent()!= null)
            {
                if (asset.getRenditionContent().getThumbnailContent() != null)
                {
                    asset.getRenditionContent().getThumbnailContent().setMimeType(mimeType);
                }
                
                if (asset.getRenditionContent().getPreviewContent() !=null)
                {
                    asset.getRenditionContent().getPreviewContent().setMimeType(mimeType);
                }
            }
        }
    }


    /**
     * Method to parse out the MIME_ORIGINAL line
     * @param asset
     * @param origMimeTypeLine
     * @throws BaseTeamsException
     */
    private void setMasterMimeType(Asset asset, String origMimeTypeLine)
            throws BaseTeamsException
    {
        // Requires the MIME_ORIGINAL= prefix. An empty value keeps the master content's current
        // MIME type; otherwise the value replaces it.
        if (origMimeTypeLine == null || !origMimeTypeLine.startsWith("MIME_ORIGINAL="))
        {
            throw new BaseTeamsException("message.error.transformer.invalid-status-file", "Invalid status file format: mime_original line invalid - "+origMimeTypeLine);
        }
        String mimeType = StringUtils.substringAfter(origMimeTypeLine, "=");
        if (mimeType != null && mimeType.length() > 0)
        {
            if (log.isDebugEnabled())
                log.debug("Setting master mime type to "+mimeType);
            asset.getMasterContentInfo().setMimeType(mimeType);
        }
    }


    /**
     * Method to parse out the META_FILE= line
     * @param asset
     * @param workingDir
     * @param metaLine
     * @throws BaseTeamsException
     */
    private void setMetadata(Asset asset, File workingDir, String metaLine, SecuritySession session)
            throws BaseTeamsException
    {
        // Requires the META_FILE= prefix; an empty value skips metadata entirely. A non-empty name
        // is resolved like the other files: first as written, then under workingDir, and it fails
        // if neither exists.
        if (metaLine == null || !metaLine.startsWith("META_FILE="))
        {
            throw new BaseTeamsException("message.error.transformer.invalid-status-file", "Invalid status file format: meta_file line invalid - "+metaLine);
        }
        if (log.isDebugEnabled())
            log.debug("Metadata line: "+metaLine);
        String metaName = StringUtils.substringAfter(metaLine, "=");
        if (metaName != null && metaName.length() > 0)
        {
            File metaFile = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(metaName));
            if (!metaFile.exists())
            {
                metaFile = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(workingDir), FilenameConflictUtils.validateFilenameForPathTraversal(metaName));
                if (!metaFile.exists())
                {
                   
                    throw new BaseTeamsException("message.error.import.transformation-failed", "Specified metadata file not found: "+metaName);
                }
            }
            // Parse the metadata file and append to our asset
            List<Asset> assetList = AssetXmlParser.parseAssetXml(metaFile, false, session);
            if (assetList == null || assetList.isEmpty() || assetList.size() != 1)
            {
                throw new BaseTeamsException("message.error.import.transformation-failed", "Metadata file contained invalid data and could not be parsed properly");
            }
            Asset parsedAsset = assetList.get(0);
            // A non-null parsed name replaces the asset's name; a null name leaves it unchanged.
            if (parsedAsset.getName() != null)
            {
                log.debug("Setting name from parsed asset");
                asset.setName(parsedAsset.getName());
            }
            if (parsedAsset.getMetadata() != null)
            {
                log.debug("Merging parsed metadata");
                // If the asset has no metadata, the parsed collection is taken over as it is.
                // Otherwise mergeMetadataCollections merges it into the asset's existing
                // collection, with false as its third argument.
                if (asset.getMetadata() == null)
                {
                    asset.setMetadata(parsedAsset.getMetadata());
                }
                else
                {
                    // Merge with existing 
                    MetadataUtils.mergeMetadataCollections(asset.getMetadata(), parsedAsset.getMetadata(), false);
                    
                }
                
                
            }
            
        }
    }


    /**
     * Method to parse out the THUMB_FILE line
     * @param asset
     * @param workingDir
     * @param thumbLine
     * @throws BaseTeamsException
     */
    private void setThumbnail(Asset asset, File workingDir, String thumbLine)
            throws BaseTeamsException
    {
        // Requires the THUMB_FILE= prefix; an empty value leaves the thumbnail as it is. Otherwise
        // the file is resolved as written, then under workingDir, and a missing file fails the
        // import.
        if (thumbLine == null || !thumbLine.startsWith("THUMB_FILE="))
        {
            throw new BaseTeamsException("message.error.transformer.invalid-status-file", "Invalid status file format: thumbnail line invalid - "+thumbLine);
        }
        if (log.isDebugEnabled())
            log.debug("Thumbnail line: "+thumbLine);
        String thumbName = StringUtils.substringAfter(thumbLine, "=");
        if (thumbName != null && thumbName.length() > 0)
        {
            File thumbFile = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(thumbName));
            if (!thumbFile.exists())
            {
                thumbFile = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(workingDir), FilenameConflictUtils.validateFilenameForPathTraversal(thumbName));
                if (!thumbFile.exists())
                {
                    throw new BaseTeamsException("message.error.import.transformation-failed", "Specified thumbnail file not found: "+thumbName);
                }
            }
           
            // The content is marked THUMBNAIL and named after the file's last path element.
            // Rendition content is created only when absent, so the thumbnail and preview end up
            // in one shared RenditionContentInfo.
            ContentInfo thumbInfo = new ContentInfo(thumbFile);
            thumbInfo.setContentKind("THUMBNAIL");
            thumbInfo.setName(thumbFile.getName());
            if (asset.getRenditionContent() == null)
                asset.setRenditionContent(new RenditionContentInfo());
            asset.getRenditionContent().setThumbnailContent(thumbInfo);
        }
    }
    
    
    /**
     * Parses out the preview file line
     * 
     * @param asset
     * @param workingDir
     * @param screenLine
     * @throws BaseTeamsException 
     */
    private void setPreview(Asset asset, File workingDir, String screenLine)
        throws BaseTeamsException
    {
        // Requires the SCREEN_FILE= prefix; an empty value leaves the preview as it is. Otherwise
        // the file is resolved as written, then under workingDir, and a missing file fails the
        // import.
        if (screenLine == null || !screenLine.startsWith("SCREEN_FILE="))
        {
            throw new BaseTeamsException("message.error.transformer.invalid-status-file", "Invalid status file format: screen line invalid - "+screenLine);
        }
        if (log.isDebugEnabled())
            log.debug("Screen line: "+screenLine);
        String previewName = StringUtils.substringAfter(screenLine, "=");
        if (previewName != null && previewName.length() > 0)
        {
            File previewFile = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(previewName));
            if (!previewFile.exists())
            {
                previewFile = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(workingDir), FilenameConflictUtils.validateFilenameForPathTraversal(previewName));
                if (!previewFile.exists())
                {
                    throw new BaseTeamsException("message.error.import.transformation-failed", "Specified screen file not found: "+previewName);
                }
            }
            
            // The content is marked PREVIEW, named after the file, and set as the preview of the
            // rendition content, which is created if the thumbnail step did not create it.
            ContentInfo previewInfo = new ContentInfo(previewFile);
            previewInfo.setContentKind("PREVIEW");
            previewInfo.setName(previewFile.getName());
            if (asset.getRenditionContent() == null)
                asset.setRenditionContent(new RenditionContentInfo());
            asset.getRenditionContent().setPreviewContent(previewInfo);
        }      
    }
    
    
    
}
