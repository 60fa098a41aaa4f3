package com.eldanex.server.transformer;

import com.eldanex.asset.Asset;
import com.eldanex.common.cache.CacheManager;
import com.eldanex.common.config.ConfigurationUtil;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.ErrorCode;
import com.eldanex.common.io.FileUtils;
import com.eldanex.common.prefs.Preferences;
import com.eldanex.common.utils.FilenameConflictUtils;
import com.eldanex.common.utils.LogUtils;
import com.eldanex.dmts.TransformationJobRequest;
import com.eldanex.dmts.TransformationJobResponse;
import com.eldanex.server.common.plugin.ServerPluginResources;
import com.eldanex.transformer.TransformationJobData;
import com.eldanex.transformer.TransformationJobDetails;
import com.eldanex.transformer.TransformerArgument;
import com.eldanex.transformer.TransformerInfo;
import com.eldanex.transformer.services.TransformerServices;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Sends transformation work to DMTS and maps paths and generated file names between the server and
 * DMTS.
 */
public class RemoteTransformer {

   private static final Log log = LogFactory.getLog(RemoteTransformer.class);
   
	/**
	 * Method for submitting the transformation request to DMTS.
	 *
	 * @param transformJobData Object containing transformation job information.
	 * @param transformJobRequest Object containing transformer information.
	 * @param asset Asset that is getting transformed.
	 * @param argList Arguments required for transformation.
	 * @param serverPluginResources 
	 * @return TransformationJobResponse Response from DMTS.
	 * @throws BaseTeamsException Teams exception if any occurred while request is submitted.
	 */
	public TransformationJobResponse submitTransformationRequest(TransformationJobData transformJobData, 
			TransformationJobRequest transformJobRequest, Asset asset, List<TransformerArgument> argList, 
			ServerPluginResources serverPluginResources) throws BaseTeamsException {
		
		TransformationJobResponse response = new TransformationJobResponse();
		// Without an asset the type falls back to OTHER and the identifier to the current time in
		// milliseconds, so such requests are not tied to any asset id.
		String assetContentType = asset != null ? asset.getContentType() : "OTHER";
		String identifier = asset != null ? asset.getAssetId().asString() : String.valueOf(System.currentTimeMillis());
		
		// A null request gives back an empty response without contacting DMTS.
		if(transformJobRequest != null){
			response = TransformerServices.getInstance().submitAssetForTransformation(transformJobRequest, 
		               transformJobData, identifier, assetContentType, serverPluginResources.getSecuritySession());
		}
		return response;
	}
	
	/**
     * Method called when transformation on DMTS fails.
     * 
     * @param transformJobDetails
     * @param originalTransformerJobData
     * @param response
     * @param transformedAsset 
     * @param serverPluginResources
     * @throws BaseTeamsException
     */
	public void handleTransformationFailure(TransformationJobDetails transformJobDetails, 
			TransformationJobData originalTransformerJobData, TransformationJobResponse response,
			Asset transformedAsset, ServerPluginResources serverPluginResources) throws BaseTeamsException{

	}

  /**
   * Does nothing here; subclasses may override it.
   */
  public void initialize(TransformerInfo transformerInfo, Map<String, String> transformationArgs) 
  {
  }
  
  /**
   * Method to get relative path of the file with respect the DMTS working location.
   * 
   * @param absolutePath
   * @return
   */
  public static String getFileRelativePathForDMTS(String absolutePath)
  {
     log.trace(">>getFileRelativePathForDMTS()");
 	 String dmtsWorkingArea = null;
     try
    {
      // A path that fails the traversal check is logged and yields null instead of a path.
      FilenameConflictUtils.verifyFilePathForDataTraversal(absolutePath);
    }
    catch (BaseTeamsException e1)
    {
      LogUtils.logException(e1);
      return null;
    }


     @SuppressWarnings("unchecked")
     Map <String,String> contentAreaMap = (Map<String,String>) CacheManager.getInstance().getCachedObject("CONTENT_INFO","GET_NAMED_CONTENT_AREAS_CACHE_MAP_KEY");
     // The cached named content area is preferred; the preference value, with config variables
     // expanded, is used only when the cache has no non-blank entry.
     if(contentAreaMap!=null && StringUtils.isNotBlank(contentAreaMap.get("DMTS_WORKING_AREA")))
     {
    	dmtsWorkingArea = contentAreaMap.get("DMTS_WORKING_AREA");
     }
     else
     {
    	 dmtsWorkingArea = ConfigurationUtil.expandConfigVariables(Preferences.getPreference("CONTENT", "CONFIG", "DMTS_WORKING_AREA"));
     }
    String relativePath = absolutePath;
    try
    {
      // With no working area configured, the input path is returned unchanged apart from separator
      // normalisation.
      if(StringUtils.isNotBlank(dmtsWorkingArea))
      {
        Path dmtsWorkingAreaPath = Paths.get(dmtsWorkingArea);
        Path fullPath = Paths.get(relativePath);
        // relativize throws IllegalArgumentException when the two paths cannot be related, for
        // example different roots; the original absolute path is then returned as is.
        Path relativeFilePath = dmtsWorkingAreaPath.relativize(fullPath);
        relativePath = relativeFilePath.toString();
        // A relative path that climbs out of the working area fails this check and the absolute
        // path is used instead.
        FilenameConflictUtils.validateFilenameForPathTraversal(relativePath);
      }
    }
    catch(IllegalArgumentException iae)
    {
      log.debug("Unable to relativize file w.r.t working area:"+iae.getMessage());
      log.debug("Unable to get relative path for the file:" +absolutePath +" w.r.t the location:"+dmtsWorkingArea+". Absolute path will be used instead..");
      return absolutePath;
    }
    catch (BaseTeamsException e)
    {
      log.debug("Unable to relativize file w.r.t working area:"+e.getMessage());
      log.debug("Unable to get relative path for the file:" +relativePath+" w.r.t the location:"+dmtsWorkingArea+". Absolute path will be used instead..");
      return absolutePath;
    }
    log.trace("<<getFileRelativePathForDMTS()");
    // Backslashes become forward slashes, e.g. a\b\c.tif gives a/b/c.tif. This is not applied on
    // the fallback returns above.
    return relativePath.replaceAll("\\\\", "/");
  }
  
  /**
   * Method to get relative path of the file with respect the DMTS working location.
   * 
   * @param absolutePath
   * @param encloseWithEscapeChars
   * 
   * @return
   */
  public static String getFileRelativePathForDMTS(String absolutePath, boolean encloseWithEscapeChars)
  {
    String rPath = getFileRelativePathForDMTS(absolutePath);
    // Wraps the path in double quotes, for example so spaces survive in a command line; a null
    // path becomes the text "null" in quotes.
    return (encloseWithEscapeChars ? "\"" + rPath + "\"" : rPath);
  }
  
  /**
   * get the commands string for the arguments array
   * @param args
   * @return
   */
  public String getCommandStringFromArgs(String[] args){
  	// Null or empty args give an empty string.
  	StringBuffer buf = new StringBuffer(128);
  	if(args != null && args.length >0){
  		for(String arg: args){
  			buf.append(arg).append(" ");
  		}
  	}
  	String commands = buf.toString();
  	// drop the trailing separator, if any
  	if(commands.length() > 0){
  		commands = commands.substring(0, commands.length()-1);
  	}
  	return commands;
  }
  
  
  /**
   * Method to rename generated file to original file. Only the base name is matched between 
   * generated file name and original file name. The extension will be preserved same as the
   * generated file.
   * 
   * @param file File for which generated name is resolved
   * @param originalToRenamedFiles Information about what were the original names of the files that were modified
   * @param fileNamePrefix The static prefix that is sent to the transformer for appending to the transformed filename.
   * @param fileNameSuffix The static suffix that is sent to the transformer for appending to the transformed filename.
   * 
   * @return File The renamed file, or the given file if no match was found
   * 
   * @throws BaseTeamsException Exception encountered while rename.
   */
  public File renameGeneratedFileToOriginal(File file, Map<String, String> originalToRenamedFiles, 
		  String fileNamePrefix, String fileNameSuffix) throws BaseTeamsException{
	  File renamedFile = file;
	  
	  if(file != null && originalToRenamedFiles != null){
		  String generatedFileBaseName = FilenameUtils.getBaseName(file.getName());
		  String generatedFileExt = FilenameUtils.getExtension(file.getName());
		  String fileNameToReplace = generatedFileBaseName;
		  // The prefix is stripped only for matching; it is put back on the final name further
		  // down.
		  if(StringUtils.isNotBlank(fileNamePrefix) && generatedFileBaseName.startsWith(fileNamePrefix)){
			  generatedFileBaseName = generatedFileBaseName.substring(fileNamePrefix.length());
			  fileNameToReplace = generatedFileBaseName;
		  }
		  
		  if(StringUtils.isNotBlank(fileNameSuffix)) {
			  if(generatedFileBaseName.endsWith(fileNameSuffix)) {
				  // Example: suffix _t with base name pic_t gives pic. When the suffix is only
				  // inside the name, everything from its last occurrence on is cut, e.g. pic_t2
				  // gives pic.
				  fileNameToReplace = generatedFileBaseName.substring(0, (generatedFileBaseName.length() - fileNameSuffix.length())); 
			  }
			  
			  else if(generatedFileBaseName.contains(fileNameSuffix)) {
				  fileNameToReplace = generatedFileBaseName.substring(0, generatedFileBaseName.lastIndexOf(fileNameSuffix));
			  }
		  }
		  
		  // The key is the original path and the value the renamed path. Base names are compared,
		  // and the first match wins.
		  for(Iterator iterator = originalToRenamedFiles.keySet().iterator(); iterator.hasNext(); ){
			  String oName = (String) iterator.next();
			  File oriFile = new File(oName);
			  File renamedOriginalFile = new File(originalToRenamedFiles.get(oName));
			  String renamedFileBaseName = FilenameUtils.getBaseName(renamedOriginalFile.getName());
			  String originalFileBaseName = FilenameUtils.getBaseName(oriFile.getName());
			  //If we append something before and after, check whether we are able to match 
			  if(renamedFileBaseName.equals(fileNameToReplace)) {
				  if(StringUtils.isNotBlank(fileNamePrefix)) {
					  originalFileBaseName = fileNamePrefix + originalFileBaseName;
				  }
				  
				  if(StringUtils.isNotBlank(fileNameSuffix) && generatedFileBaseName.contains(fileNameSuffix)) {
					  // Keeps everything from the last suffix occurrence on, e.g. _t2, so the
					  // generated tail survives the rename.
					  originalFileBaseName = originalFileBaseName + generatedFileBaseName.substring
							  (generatedFileBaseName.lastIndexOf(fileNameSuffix));
				  }
				  
				  log.info("Generated file to rename:" + file.getAbsolutePath());
				  renamedFile = new File(file.getParentFile(), 
						  StringUtils.isNotBlank(generatedFileExt) ?
			    		 			originalFileBaseName + "." + generatedFileExt :
			    		 				originalFileBaseName);
				  log.info("Generated file after rename:" + renamedFile.getAbsolutePath());
				  try {
					// A failed move is rethrown as FILE_MOVE_FAILED; if nothing matches, the file
					// is not touched and is returned as given.
					FileUtils.moveFile(file, renamedFile, false);
				  } catch (IOException e) {
					  throw new BaseTeamsException(ErrorCode.COMMON.FILE_MOVE_FAILED, 
							  "Rename of file failed for:" + file.getAbsolutePath(), e);
				  }
				  break; 
			  }
		  }
	  }
	  
	  return renamedFile; 
  }
}
