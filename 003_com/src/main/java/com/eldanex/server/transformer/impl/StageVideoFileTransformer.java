/*
 * Copies an asset's master file into a staging directory and leaves the master file unchanged. On
 * import, the copy happens only if initialize found the STAGE_VIDEO_CONTENT content preference set
 * to Y, and the target directory is the VIDEO_FILE_STAGING_AREA named content area. On export, the
 * copy always happens, into the directory given as the default value of the second transformer
 * argument. Both paths create the directory when it is absent, check target paths with
 * FilenameConflictUtils, copy under the master file's own name and close both streams in finally.
 */
package com.eldanex.server.transformer.impl;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.prefs.Preferences;
import com.eldanex.common.utils.FilenameConflictUtils;
import com.eldanex.content.services.ContentServices;
import com.eldanex.server.common.plugin.ServerPluginResources;
import com.eldanex.server.transformer.BaseTransformer;
import com.eldanex.server.transformer.ExportTransformationResult;
import com.eldanex.server.transformer.ExportTransformer;
import com.eldanex.server.transformer.ImportTransformationResult;
import com.eldanex.server.transformer.ImportTransformer;
import com.eldanex.server.transformer.TransformerAssetWrapper;
import com.eldanex.transformer.TransformerArgument;
import com.eldanex.transformer.TransformerInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This transformer stages the video files to the staging directory.
 */
@Deprecated
public class StageVideoFileTransformer extends BaseTransformer  implements ImportTransformer, ExportTransformer
{

	/**
	 * This is a zero-based index into argList, so it selects the second argument.
	 */
	private static final int INDEX_OF_STAGING_DIRECTORY_ARGUMENT = 1;
	private static final Log log = LogFactory.getLog(StageVideoFileTransformer.class);
	/**
	 * Set only by initialize; it is false until then, so imports skip staging.
	 */
	private boolean stageVideoFile =false;
	
	
	/**
	 * Copies the master file to the staging directory
	 */
	public ImportTransformationResult transformAssetForImport(TransformerAssetWrapper assetWrapper, File workingDir, List<TransformerArgument> argList, ServerPluginResources resources)
			throws BaseTeamsException
	{
		log.trace(">>transformAssetForImport()");
		// The result starts as a success; only an IOException, which is rethrown below, changes
		// the outcome.
		ImportTransformationResult result = new ImportTransformationResult(true);
		// Check to see if staging is enabled
		if(stageVideoFile)
		{
			
			FileInputStream inputStream = null;
			FileOutputStream outputStream = null;
			try
			{
				File masterFile = assetWrapper.getMasterFile();
				ContentServices contentServices = ContentServices.getInstance();
				// Get the Staging directory
				Map contentAreas = contentServices.retrieveNamedContentAreas(resources.getSecuritySession());
				
				// The copy goes straight into the directory registered under this content-area
				// key.
				String stagingDir = (String)contentAreas.get("VIDEO_FILE_STAGING_AREA");
				File stagingDirFS = new File(stagingDir);
				if(!stagingDirFS.isDirectory())
				{
					log.debug("Video Staging Directory does not exist. Trying to create directory " + stagingDir);
					// forceMkdir also creates missing parent directories, and throws IOException
					// if the directory cannot be made, which fails the import.
					FileUtils.forceMkdir(stagingDirFS);
				}
				
				inputStream = new FileInputStream(masterFile);
				// The target keeps the master file's name, so a file of that name already in the
				// staging directory is overwritten by the FileOutputStream.
				File stagingFile =new File( com.eldanex.common.utils.FilenameConflictUtils.verifyFilePathForDataTraversal(stagingDir + File.separatorChar+ masterFile.getName()));
				
				outputStream = new FileOutputStream(stagingFile);
				IOUtils.copy(inputStream, outputStream);
			} catch (IOException io)
			{
				log.error("Unable to copy video file to staging area: "+io );
				// Rethrown with an empty message key and the I/O error's message.
				throw new BaseTeamsException("", io.getMessage(), io);
			} finally
			{
				// closeQuietly accepts null and ignores close errors, so these calls work even
				// when a failure came before a stream was opened.
				IOUtils.closeQuietly(inputStream);
				IOUtils.closeQuietly(outputStream);
			}
		}
		
		log.trace("<<transformAssetForImport()");
		return result;
	}
	
	
	/**
	 * This method checks to see if the file staging is enabled in the content preferences. 
	 */
	public void initialize(TransformerInfo info, Map<String, String> configurationAttributesMap)
	{
		// Only the exact text Y turns staging on; the default N, a lowercase y or any other value
		// leaves the flag unchanged.
		String stageFile = Preferences.getPreference("CONTENT", "CONFIG", "STAGE_VIDEO_CONTENT", "N");

		if (stageFile.equals("Y"))
		{
			stageVideoFile = true;
			log.debug("Video file staging is enabled");
		}
	}
	
	

	
	/**
	 * Get the video files and store in the temp staging directory
	 */
	public ExportTransformationResult transformAssetForExport(TransformerAssetWrapper assetWrapper, File workingDir, List<TransformerArgument> argList, ServerPluginResources resources)
			throws BaseTeamsException
	{
		log.trace(">>transformAssetForExport()");
		ExportTransformationResult result = new ExportTransformationResult(true);
		
		
		File masterFile = assetWrapper.getMasterFile();
		// The export result always points at the unchanged master file; the staged copy is a side
		// effect only.
		result.setTransformedMasterContentFile(masterFile);
		FileInputStream inputStream = null;
		FileOutputStream outputStream = null;
		try
		{
			// If fewer than two arguments are given, get throws IndexOutOfBoundsException. The
			// directory comes from the argument's default value, not from an instance value.
			TransformerArgument workingDirectory = argList.get(INDEX_OF_STAGING_DIRECTORY_ARGUMENT);
			String stagingDirectory =  (String)workingDirectory.getDefaultValue();
			
			if(log.isDebugEnabled())
				log.debug("Staging video to directory: "+ stagingDirectory);
			
			// Make sure that staging directory exists
			File stagingDirFS=null;
			try
			{
				// A RuntimeException from the path check is wrapped as a BaseTeamsException with
				// an empty key, so a rejected path fails the export.
				stagingDirFS =new File(com.eldanex.common.utils.FilenameConflictUtils.verifyFilePathForDataTraversal(stagingDirectory));
			} catch (RuntimeException e)
			{
				throw new BaseTeamsException("", e.getMessage(), e);
			}
			if(!stagingDirFS.isDirectory())
			{
				log.debug("Video Staging Directory does not exist. Trying to create directory " + stagingDirectory);
				FileUtils.forceMkdir(stagingDirFS);
			}
			
			inputStream = new FileInputStream(com.eldanex.common.utils.FilenameConflictUtils.verifyFilePathForDataTraversal(masterFile));
			File stagingFile  =new File(com.eldanex.common.utils.FilenameConflictUtils.verifyFilePathForDataTraversal( stagingDirectory+ File.separatorChar+ masterFile.getName()));
			outputStream = new FileOutputStream(stagingFile);
			IOUtils.copy(inputStream, outputStream);
		} catch (IOException io)
		{
			// The result is marked failed, but the exception below is thrown instead of returning
			// it, so callers see STAGING_FAILED as the message key.
			result.setTransformationSuccessful(false);
			result.setTransformationErrorMessageKey("STAGING_FAILED");
			throw new BaseTeamsException("STAGING_FAILED", io.getMessage(), io);
		} finally
		{
			IOUtils.closeQuietly(inputStream);
			IOUtils.closeQuietly(outputStream);
		}
		
		log.trace("<<transformAssetForExport()");
		return result;
	}




	
}
