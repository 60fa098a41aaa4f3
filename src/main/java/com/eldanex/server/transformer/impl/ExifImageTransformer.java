/*
 * Pulls an embedded preview image out of an imported master file with exiftool and returns it as
 * the import proxy. transformAssetForImport returns early when the asset already carries thumbnail
 * content. Otherwise it runs exiftool through the platform shell, first for the ThumbnailImage tag
 * and, if that yields nothing, for the PageImage tag, redirecting the binary output into a
 * timestamped JPEG in the working directory. quote escapes both paths for the shell that runs the
 * command. The result reports success in every case and carries a proxy file only when a non-empty
 * image was written.
 */
package com.eldanex.server.transformer.impl;

import com.eldanex.common.SystemProperty;
import com.eldanex.common.lang.ProcessResult;
import com.eldanex.common.lang.ProcessUtils;
import com.eldanex.server.common.plugin.ServerPluginResources;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.eldanex.server.transformer.BaseTransformer;
import com.eldanex.server.transformer.ImportTransformationResult;
import com.eldanex.server.transformer.ImportTransformer;
import com.eldanex.server.transformer.TransformerAssetWrapper;
import com.eldanex.transformer.TransformerArgument;
import com.eldanex.transformer.TransformerConstants;
import com.eldanex.transformer.TransformerInfo;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * This transformer extracts the embedded thumbnail or page image from the master file
 * using exiftool during import.
 */

public class ExifImageTransformer extends BaseTransformer implements ImportTransformer
{
    private static final Logger _logger = Logger.getLogger(ExifImageTransformer.class);
    
    private List<TransformerArgument> _defaultTransformerArguments;

    public ExifImageTransformer()
    {
       
    }

    @Override
    public void initialize(TransformerInfo info, Map<String, String> configurationAttributesMap)
    {
        _defaultTransformerArguments = info.getArguments();
    }

    public ImportTransformationResult transformAssetForImport(TransformerAssetWrapper assetWrapper, File workingDir, List<TransformerArgument> argList, ServerPluginResources resources)
    {
    	//If thumbnail is found already in the file, skip the exif thumbnail generation.
    	if(assetWrapper.getAsset().getRenditionContent() != null && 
			assetWrapper.getAsset().getRenditionContent().getThumbnailContent() != null)
    	{
    		// Reports success without a proxy file, so an existing thumbnail is kept and exiftool
    		// is never started.
    		ImportTransformationResult result = new ImportTransformationResult(true);
    		_logger.debug("Thumbnail content detected already; Skipping Exif tool execution...");
    		return result;
    	}
        String absolutePath = assetWrapper.getMasterFile().getAbsolutePath();
    	_logger.debug("Exif tool execution started to extract Image on " + absolutePath);
        File thumbnailImageFile = null;
        try {
            // The MAX_BUFFER_SIZE setting is read in kilobytes and converted to bytes: a value of
            // 100 gives 102400.
            int max_Buffer_size = SystemSettingTaskHelper.getIntSystemSetting("COMMON", "SERVER", "MAX_BUFFER_SIZE", 100)*1024;

            thumbnailImageFile = new File(workingDir, 
                "Exif-" + System.currentTimeMillis() + ".jpeg");

            // A shell is needed because the command relies on the '>' redirection, which only a
            // shell interprets; passed straight to a process, it would reach exiftool as an
            // argument.
            String[] command = new String[3];
            if(SystemProperty.isUnixEnv())
            {
                command[0] = "/bin/sh";
                command[1] = "-c";
            }
            else
            {
                command[0] = "cmd";
                command[1] = "/c";
            }

            //Generating thumbnail image files.
            command[2] = "exiftool -b -ThumbnailImage " + quote(absolutePath) + " > " + quote(thumbnailImageFile.getAbsolutePath());
            ProcessResult processResult = ProcessUtils.execCommand(command, null, true, false, TransformerConstants.getDefaultTransformerTimeout(), max_Buffer_size);
            // A non-zero exit, a missing file or an empty file each count as failure, so exit 0
            // with a zero-byte output still triggers the PageImage retry.
            if((processResult.getExitValue() != 0) || (!thumbnailImageFile.exists() || thumbnailImageFile.length() <= 0)) {
            	_logger.debug("Thumbnail generation for " + absolutePath + " is failed using -ThumbnailImage; trying again with -PageImage ...");
            	
            	// Writes to the same path; the shell's '>' truncates whatever the first attempt
            	// left there.
            	command[2] = "exiftool -b -PageImage " + quote(absolutePath) + " > " + quote(thumbnailImageFile.getAbsolutePath());
            	processResult = ProcessUtils.execCommand(command, null, true, false, TransformerConstants.getDefaultTransformerTimeout(), max_Buffer_size);
                if((processResult.getExitValue() != 0) || (!thumbnailImageFile.exists() || thumbnailImageFile.length() <= 0)) {
                	thumbnailImageFile = null;
                	_logger.info("Thumbnail generation for " + absolutePath + " is failed using exif tool....");
                }
            } 
        }
        catch (Exception e) {
        	thumbnailImageFile = null;
        	_logger.info("Error in generating Thumbnail for " + absolutePath + " using exif tool;\n Error message is " + e.getMessage());
        }
        
        // Extraction failures never fail the import: the result is successful and simply lacks a
        // proxy.
        ImportTransformationResult result = new ImportTransformationResult(true);
        if(thumbnailImageFile != null && thumbnailImageFile.length() > 0) {
        	result.setProxyFile(thumbnailImageFile);
        }
        return result;
    }

    // Quotes a path so that the shell takes its characters literally.
    private static String quote(String path)
    {
        if(SystemProperty.isUnixEnv())
        {
            // Each single quote closes the quoted run, adds an escaped quote and reopens it, so
            // /a/it's.tif becomes '/a/it'\''s.tif'.
            return "'" + path.replace("'", "'\\''") + "'";
        }
        return "\"" + path + "\"";
    }

}
