package com.eldanex.server.transformer;

import com.eldanex.asset.Asset;
import com.eldanex.common.cache.CacheManager;
import com.eldanex.common.config.ConfigurationUtil;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.ErrorCode;
import com.eldanex.common.io.FileUtils;
import com.eldanex.common.prefs.Preferences;
import com.eldanex.common.utils.FilenameConflictUtils;
import com.eldanex.dmts.TransformationJobRequest;
import com.eldanex.dmts.TransformationJobResponse;
import com.eldanex.server.common.plugin.ServerPluginResources;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.transformer.task.SubmitAssetForTransformationTask;
import com.eldanex.transformer.TransformationJobData;
import com.eldanex.transformer.TransformationJobDetails;
import com.eldanex.transformer.TransformerArgument;
import com.eldanex.transformer.TransformerInfo;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Submits transformation jobs to DMTS and provides helpers for handling the files involved.
 */
public class RemoteTransformer {

	private static final Log log = LogFactory.getLog(RemoteTransformer.class);
	

	/**
	 * <p> This API will accept the transformation job details and submit the request to <b>DMTS</b> for processing.</p> 
	 *
	 * <p>It will also return the job response object returned by DMTS.</p>
	 * 
	 * @param transformationJobData persisted object of {@link TransformationJobData}
	 * @param transformationJobRequest request DTO to be submitted to DMTS for transformation of the file
	 * @param asset asset upon which operation to be carried. It can be null if the asset to be transformed is not yet created in system
	 * @param argList list of transformer arguments
	 * @param serverPluginResources reference to {@link ServerPluginResources} providing the security session used for the submission
	 * 
	 * @return the transformation job response returned by DMTS, or an empty response if no job request was passed
	 * 
	 * @throws BaseTeamsException throws exception in case of any error during the operation of this method 
	 */	
	public TransformationJobResponse submitTransformationRequest(TransformationJobData transformationJobData,
    		TransformationJobRequest transformationJobRequest, Asset asset, 
    		List<TransformerArgument> argList, ServerPluginResources serverPluginResources) throws BaseTeamsException 
    {
		// Starts as an empty response so callers never get null, even when no request is passed
		// and nothing is submitted.
		TransformationJobResponse transformationJobResponse = new TransformationJobResponse();
		// With no asset yet, the content type falls back to "OTHER".
		String contentType = asset != null ? asset.getContentType() : "OTHER";
		// With no asset, the current time in milliseconds stands in as the asset id, so two
		// submissions within the same millisecond get the same id.
		String assetId = asset != null ? asset.getAssetId().asString() : String.valueOf(System.currentTimeMillis());
		// A null request skips submission; the security session is read only inside this branch,
		// so serverPluginResources may be null when the request is null.
		if(transformationJobRequest != null){
			transformationJobResponse = new SubmitAssetForTransformationTask(transformationJobRequest, transformationJobData,
	    				contentType, assetId).execute(new TaskRequest(serverPluginResources.getStorageContext()),
	    				serverPluginResources.getSecuritySession()).getResultObject();
		}
		return transformationJobResponse;
	}
	
	/**
	 * Hook invoked when a transformation fails. Does nothing by default; subclasses may override it.
	 * 
	 * @param transformationJobDetails transformation job details object. Note this may be <tt>null</tt>
	 * @param transformationJobData persisted object of {@link TransformationJobData}
	 * @param transformationJobResponse the response object returned by DMTS for the transformation request
	 * @param asset Reference to the {@link Asset}
	 * @param serverPluginResources reference to {@link ServerPluginResources}
	 * 
	 * @throws BaseTeamsException
	 */
	public void handleTransformationFailure(TransformationJobDetails transformationJobDetails, TransformationJobData transformationJobData, 
			TransformationJobResponse transformationJobResponse, Asset asset, ServerPluginResources serverPluginResources) 
			throws BaseTeamsException 
	{
		
	}
	
	/**
	 * Initialization hook for the transformer. Does nothing by default; subclasses may override it.
	 * 
	 * @param pluginResource information about the transformer
	 * @param preferences configuration attributes as key-value pairs
	 */
	public void initialize(TransformerInfo pluginResource, Map<String, String> preferences) { }

	/**
	 * This utility method will calculate the relative path for the passed file path. It will use the <tt>DMTS_WORKING_AREA</tt>
	 * from the cached content areas, or else from the CONTENT config values, to calculate the relative path
	 * @param absolutePath full absolute path of the file including it's file extension
	 * @return relative path for the passed absolute file path, or the absolute path if it can't be relativized
	 */
	public static String getFileRelativePathForDMTS(String absolutePath) {
		log.trace(">>getFileRelativePathForDMTS()");
		String dmtsWorkingArea = null;
		Map<String, String> contentAreaMap = (Map<String, String>)CacheManager.getInstance().
				getCachedObject("CONTENT_INFO", "GET_NAMED_CONTENT_AREAS_CACHE_MAP_KEY");

		// A cached working area wins only when it is non-blank; a missing map, missing key or
		// blank value falls through to the CONTENT/CONFIG preference.
		if (contentAreaMap != null && StringUtils.isNotBlank(contentAreaMap.get("DMTS_WORKING_AREA"))) {
			dmtsWorkingArea = contentAreaMap.get("DMTS_WORKING_AREA");
		}
		else {
			dmtsWorkingArea = ConfigurationUtil.
				expandConfigVariables(Preferences.getPreference("CONTENT","CONFIG", "DMTS_WORKING_AREA"));
		}
		
		String relativePath = absolutePath;
		try {
			// A blank working area leaves the absolute path unchanged; its backslashes are still
			// turned into forward slashes on return.
			if (StringUtils.isNotBlank(dmtsWorkingArea)) {
				Path dmtsWorkingAreaPath=Paths.get(dmtsWorkingArea);
				Path fullPath= Paths.get(relativePath);
				// Path.relativize throws IllegalArgumentException when the two paths cannot be
				// related, such as one absolute and one relative, or different roots; the catch
				// below returns the absolute path.
				Path relativeFilePath = dmtsWorkingAreaPath .relativize(fullPath);
				relativePath = relativeFilePath.toString();
				// A relative path such as "../x" that climbs out of the working area is rejected
				// here, and the absolute path is returned instead.
				FilenameConflictUtils.verifyFilePathForDataTraversal(relativePath);
			}
		}
		catch(IllegalArgumentException iae){
			log.debug("Unable to relativize file w.r.t working area:"+iae.getMessage());
			log.debug("Unable to get relative path for the file:" + absolutePath + " w.r.t the" +
					" location:" + dmtsWorkingArea + ". Absolute path will be used instead..");
			// Early returns skip the slash normalisation, so fallback paths keep their native
			// separators.
			return absolutePath;
		}
		catch (BaseTeamsException e) {
			log.debug("Unable to relativize file w.r.t working area:"+e.getMessage());
			log.debug("Unable to get relative path for the file:" + relativePath + " w.r.t the" +
					" location:" + dmtsWorkingArea + ". Absolute path will be used instead..");
			return absolutePath;
		}
		log.trace("<<getFileRelativePathForDMTS()");
		// Forces forward slashes so the path looks the same on every platform, for example
		// "jobs\\in\\a.tif" becomes "jobs/in/a.tif".
		return relativePath.replaceAll("\\\\", "/");
	}
	
	/**
	 * This utility method optionally encloses the relative file path in double quotes to identify it as a single entity. It will use 
	 * {@link #getFileRelativePathForDMTS(String)} API to retrieve the file located with respect to DMTS working area
	 * 
	 * @param absolutePath absolute file path including the file name
	 * @param encloseWithEscapeChars flag to decide the enclosing of the relative file path 
	 * @return relative path for the passed absolute file path, enclosed in double quotes if requested
	 */
	public static String getFileRelativePathForDMTS(String absolutePath, boolean encloseWithEscapeChars) {
		String rPath =  getFileRelativePathForDMTS(absolutePath);
		// Quotes keep a path containing spaces as one token when it is joined into a command
		// string.
		return encloseWithEscapeChars ? "\""+rPath+"\"" : rPath;
	}
	
	/**
	 * Method to get the command string from an array of string arguments. This form the command string with all the string arguments and values separated by space
	 * @param args command arguments 
	 * @return string representation of the command with the arguments and values separated by space
	 */
	public String getCommandStringFromArgs(String[] args) {
		// Null or empty args give an empty string.
		StringBuffer buf = new StringBuffer("");
		if(args != null && args.length > 0){
			for(String arg : args)
				buf.append(arg).append(" ");
		}
		String commands = buf.toString();
		if (commands.isEmpty()) {
			return commands;
		}
		// Drops the single trailing space added after the last argument, so {"a","b"} gives "a b".
		// Null elements appear as "null", and empty elements leave doubled spaces.
		return commands.substring(0, (commands.length() - 1));
	}
	
	/**
	 * This method will rename the generated temporary file back to the name of the original file it was generated from.
	 * This method will return the existing file instance parameter <tt>file</tt> if no matching original file is found.
	 * @param file reference to the generated temporary file
	 * @param originalToRenamedFiles The map that has the reference from source location files to generated renamed files
	 * @param fileNamePrefix The prefix that is stripped from the generated file name and added to the original file name
	 * @param fileNameSuffix The suffix that is stripped from the generated file name for matching and kept on the final renamed file
	 * @return reference to the renamed file, or the passed parameter <tt>file</tt> if nothing was renamed
	 * @throws BaseTeamsException in case of error during the rename operation
	 */
	public File renameGeneratedFileToOriginal(File file, Map<String, String> originalToRenamedFiles, String fileNamePrefix, String fileNameSuffix) 
			throws BaseTeamsException 
	{
		File renamedFile = file;
		if(file != null && originalToRenamedFiles != null){
			// generated file's base name and extension
			String generatedFileBaseName = FilenameUtils.getBaseName(file.getName());
			String generatedFileExt = FilenameUtils.getExtension(file.getName());
			// Initial file name that needs to replace to get the actual original file. If this file name is matched with the renamed file,
			// The corresponding original file name of this renamed file will be reconstructed with prefix and suffix thus giving us the file path.
			// This will be further used for rename of the generated file
			String fileNameToReplace = generatedFileBaseName;
			
			// Removing the prefix from the generated file name
			if (StringUtils.isNotBlank(fileNamePrefix) && 
					generatedFileBaseName.startsWith(fileNamePrefix)) 
			{
				// The prefix is stripped only when the name actually starts with it; the later
				// steps work on the stripped name.
				generatedFileBaseName = generatedFileBaseName.substring(fileNamePrefix.length());
				fileNameToReplace = generatedFileBaseName;
			}
			
			// Stripping the suffix, either at the end or at its last occurrence, to get the name to match
			if (StringUtils.isNotBlank(fileNameSuffix)) {
				if (generatedFileBaseName.endsWith(fileNameSuffix)) {
					// In the example above the name does not end with "_s", so the next branch
					// applies.
					fileNameToReplace = generatedFileBaseName.substring(0, generatedFileBaseName.length() - fileNameSuffix.length());
				}
				else if (generatedFileBaseName.contains(fileNameSuffix)){
					// The last occurrence is used, so "img_s1" matches as "img". An earlier "_s"
					// inside the original name stays part of the match key.
					fileNameToReplace = generatedFileBaseName.substring(0, generatedFileBaseName.lastIndexOf(fileNameSuffix));
				}
			}

			String originalFileBaseName = null;
			String renamedFileBaseName = null;
			// The first entry whose renamed base name equals the match key wins; with a HashMap
			// the order is unspecified, so duplicate renamed names resolve unpredictably.
			for(String oName: originalToRenamedFiles.keySet()){
				File oriFile = new File(oName);
				File renamedOriginalFile = new File(originalToRenamedFiles.get(oName));
				renamedFileBaseName = FilenameUtils.getBaseName(renamedOriginalFile.getName());
				originalFileBaseName = FilenameUtils.getBaseName(oriFile.getName());
				
				// Only base names are compared; directories and extensions of the map entries are
				// ignored.
				if(renamedFileBaseName.equals(fileNameToReplace)){
					// Finding the name to be set for the generated file
					if (StringUtils.isNotBlank(fileNamePrefix)) {
						originalFileBaseName = fileNamePrefix + originalFileBaseName;
					}
    		
					if (StringUtils.isNotBlank(fileNameSuffix) && generatedFileBaseName.contains(fileNameSuffix)) {
						// Keeps the suffix and everything after it, e.g. "_s1". A generated name
						// without the suffix adds nothing here.
						originalFileBaseName += generatedFileBaseName.substring(generatedFileBaseName.lastIndexOf(fileNameSuffix));
					}
					
					// Renaming now for the generated file
					log.info("Generated file to rename:" + file.getAbsolutePath());
					// The new file stays in the generated file's directory and keeps its
					// extension. An original named "photo" gives "p_photo_s1.jpg".
					renamedFile = new File(file.getParentFile(), 
							StringUtils.isNotBlank(generatedFileExt) ? originalFileBaseName +"."+generatedFileExt : originalFileBaseName);
					log.info("Generated file after rename:" + renamedFile.getAbsolutePath());
					try {
						// The third argument is passed as false; a failed move surfaces as
						// FILE_MOVE_FAILED while the original file is still in place.
						FileUtils.moveFile(file, renamedFile, false);
					} catch (IOException e) {
						throw new BaseTeamsException(ErrorCode.COMMON.FILE_MOVE_FAILED, "Rename of file failed for:" + 
								file.getAbsolutePath(), e);
					}
					// Stops after one rename; the source file no longer exists after the move.
					break;
				}
			}
		}
		// Returns the unchanged input when either argument is null or nothing matched.
		return renamedFile;
	}
}
