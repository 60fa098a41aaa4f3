package com.eldanex.server.export.task;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetContentInfo;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.services.AssetDataLoadRequest;
import com.eldanex.asset.services.AssetServices;
import com.eldanex.asset.services.RetrieveAssetsCriteria;
import com.eldanex.common.TeamsConstants;
import com.eldanex.common.bulk.BulkProcessingConstants;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.prefs.Preferences;
import com.eldanex.common.utils.FilenameConflictUtils;
import com.eldanex.common.utils.LogUtils;
import com.eldanex.content.ContentDataRequest;
import com.eldanex.content.ContentInfo;
import com.eldanex.content.ContentResult;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.export.AssetExportElement;
import com.eldanex.export.ExportAsset;
import com.eldanex.export.ExportJobData;
import com.eldanex.export.ExportList;
import com.eldanex.export.ExportRequest;
import com.eldanex.export.ExportResult;
import com.eldanex.export.ExportResultDataFilter;
import com.eldanex.export.SearchExportElement;
import com.eldanex.export.SetExportElement;
import com.eldanex.links.Link;
import com.eldanex.links.LinkCollection;
import com.eldanex.links.LinkTypeConstants;
import com.eldanex.metadata.MetadataCollection;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.task.RetrieveAssetsAndDataFromCriteriaTask;
import com.eldanex.server.common.task.TaskExecutionOptions;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.content.task.GetNamedContentAreasMapTask;
import com.eldanex.server.content.task.RetrieveContentToDirTask;
import com.eldanex.server.content.util.ContentUtils;
import com.eldanex.server.export.util.ExportEventUtil;
import com.eldanex.server.transformer.ExportJobTransformationResult;
import com.eldanex.server.transformer.TransformerAssetWrapper;
import com.eldanex.server.transformer.task.RetrieveTransformerContentTypeMapTask;
import com.eldanex.transformer.TransformerArguments;
import com.eldanex.transformer.services.TransformerServices;
import com.eldanex.video.VideoTranscodeHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class ExportTaskHelper
{
	/** Logger to use */
	private static final Log log = LogFactory.getLog(ExportTaskHelper.class);
	
	/** The set sub directory constant */
	private static final String SET_SUB_DIRECTORY = "set_id_";
	
	
	private static final String SEARCH_SUB_DIRECTORY = "search_id_";
	
	/**Working area to used to store file   */
	private static final String WORKING_DIRECTORY_NAMED_AREA = "EXPORT_WORKING_AREA";
	
	
	/**
	 * Read once when the class loads, so changing the preference needs a restart to take effect.
	 */
	private static final String EXPORT_RESULT_DATA_FILTER_ENABLED = 
		Preferences.getPreference("EXPORT","SERVER", "EXPORT_RESULT_DATA_FILTER_ENABLED","Y");
	
	/**
	 * Private constructor
	 */
	private ExportTaskHelper()
	{
		//disable
	}
	
	/**
	 * Determines asset transformations should be performed on any of the assets listed 
	 * @param assetCol the collection of assets
	 * @param exportList the original export element
	 * @return true if asset transformations should be applied, false otherwise
	 */
	private static boolean containsAssetTransformations(Collection<ExportAsset> assetCol, ExportList exportList)
	{
		boolean containsAssetTransformations = false;
		
		Set<String> contentTypesWithTransformers;
		if(exportList.getDefaultAssetTransformerMap() != null)
		{
			contentTypesWithTransformers = exportList.getDefaultAssetTransformerMap().keySet();
		}
		else
		{
			contentTypesWithTransformers = Collections.EMPTY_SET;
		}
		
		// Stops at the first asset with an explicit transformer or a default mapping for its
		// content type; clips that rely only on the default clip transformer are not detected
		// here.
		search: for(ExportAsset asset : assetCol)
		{
			if(asset.getExportElement() != null && asset.getExportElement().getExportTransformer() != null)
			{
				//gotcha
				containsAssetTransformations = true;
				if(log.isDebugEnabled())
				{
					log.debug("Found asset transformation on asset " + asset.getAssetId());
				}
				break search;			
			}
			else if(contentTypesWithTransformers.contains(asset.getAsset().getContentType()))
			{
				//gotcha
				containsAssetTransformations = true;
				if(log.isDebugEnabled())
				{
					log.debug("Found asset transformation on asset " + asset.getAssetId() + " based on default transformer mapping");
				}
				break search;
			}
		}
		
		return containsAssetTransformations;
	}
	
	/**
	 * Cleans up or more specifically deletes the working area utilized by the export
	 * @param workingDir the working directory
	 * @param exportDir the export directory which originally specific in the request
	 * @param request the original request
	 */
	public static void cleanupWorkingDirectory(File workingDir, File exportDir, ExportRequest request)
 	{ 
		log.trace(">>cleanupManagedDirectory()");
		
		// The working directory is deleted only when it is a separate area; when it is the export
		// directory itself it holds the final output and is left alone.
		if(request.isRemoveWorkingDirectory() && workingDir != null && !workingDir.equals(exportDir) && workingDir.exists())
		{
			log.debug("Removing export working directory " + workingDir.getAbsolutePath());
			try
			{
				// A failed delete is only logged, so cleanup never makes a finished export fail.
				FileUtils.deleteDirectory(workingDir);
			}
			catch(IOException ie)
			{
				log.warn("Unable to delete export working directory: " + workingDir.getAbsolutePath());
				//do nothing
			}
		}
		
		log.trace("<<cleanupManagedDirectory()");
	}
	
	/**
	 * Complete the processing of the exported content
	 * <ul>
	 * <li>Performs asset level transformations</li>
	 * <li>Writes XML file</li>
	 * <li>Performs job level transformations</li>
	 * <li>Moves content from the working directory to the final directory</li>
	 * </ul>
	 * @param exportJobData the export task data
	 * @param exportList the original export element
	 * @param exportRequest the original export request
	 * @throws BaseTeamsException if any error occurs
	 */
	public static ExportResult completeExportProcessing(ExportJobData exportJobData, 
			ExportList exportList, 
			ExportRequest exportRequest,
			TaskRequest request,
			SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>completeExportProcessing()");
		
		//verify that content has been retrieved
		if(exportJobData.getExportAssetList().isEmpty())
		{
			throw new BaseTeamsException("message.error.export.no-assets-could-be-exported",
					"None of the content could be copied to the working directory");
		}
		
		//determine the working directory - should be set at this point
		File workingDir = exportJobData.getExportResult().getWorkingDir();
		// When no working directory was recorded, files are already in the export directory, so
		// later steps update result paths instead of moving files.
		if(workingDir == null)
		{
			workingDir = exportJobData.getExportResult().getExportDir();
			
			//mark the working area as not used
			exportJobData.setWorkingAreaUsed(false);
		}
		
		//perform asset level transformations
		performAssetLevelTransformations(workingDir, exportList, exportJobData, request, session);
		
		//if all assets have failed, there is nothing more to do - throw exception
		if(exportJobData.getExportAssetList().isEmpty())
		{
			throw new BaseTeamsException("message.error.export.no-assets-could-be-exported",
					"All assets failed transformation");
		}
		
		//modify the content info section of the asset
		if(exportRequest.getContentRequest() != null 
				&& exportRequest.getContentRequest().isExportMasterContent())
		{
			updateContentInfo(exportJobData.getExportAssetList(), workingDir, request);
		}
		
		//if required, write the XML file
		if(exportRequest.isWriteXml())
		{
			File xmlFile = writeXmlFile(workingDir, exportList, exportJobData, exportRequest, request, session);
			
			//set the file 
			exportJobData.setXmlFile(xmlFile);
		}
		
		//remove files from the working directory that should not be passed on to job level transformation
		prepareWorkingDirectoryForJobLevelTranformation(exportJobData.getExportAssetList());

		List<File> fileList;
		
		//perform job level transformations
		if(exportRequest.getExportJobTransformers() != null 
				&& !exportRequest.getExportJobTransformers().isEmpty())
		{
			// The files returned by the last job transformer take the place of the asset files as
			// the list to be packaged.
			fileList = performJobTransformations(workingDir, exportList, exportJobData, exportRequest, request, session);
		}
		else
		{
			//otherwise simply refresh list of files 
			fileList = getExportedFiles(exportJobData.getExportAssetList());
		}
		 
		//package the result
		packageExportResult(exportJobData, workingDir, fileList, request, exportRequest, session);
		
		log.trace("<<completeExportProcessing()");
		
		return exportJobData.getExportResult();
	}
	
	/**
	 * prepare the content in working directory for Job level transformations
	 * @param exportAssets list of exported assets
	 */
	private static void prepareWorkingDirectoryForJobLevelTranformation(List<ExportAsset> exportAssets)
	{//delete files from working directory 
		
		// The originals of transformed assets are deleted before the job-level transformers run,
		// so those transformers see only the transformed output and the originals that were
		// explicitly kept.
		List<File> filesToRemove = determineFilesToRemove(exportAssets);
		if(filesToRemove != null)
		{
			for (File file : filesToRemove) 
			{
				if(file != null && file.exists())
				{
					file.delete();
				}
			} 
		}
		
	}

	/**
	 * Package the export result by perfoming the following:
	 * <ul>
	 * <li>Move the XML file to the export directory</li>
	 * <li>Move the physical content files to the export directory</li>
	 * </ul>
	 * @param exportJobData the export job data
	 * @param workingDir
	 * @param fileList
	 * @param request
	 * @throws BaseTeamsException if any error occurs
	 */
	private static void packageExportResult(ExportJobData exportJobData, File workingDir, List<File> fileList, 
			TaskRequest request, ExportRequest exportRequest, SecuritySession session) throws BaseTeamsException
	{		
		//copy XML file if necessary
		if(exportJobData.getXmlFile() != null && exportJobData.getXmlFile().exists())
		{
			// Moving the XML file is needed only when a separate working area was used; otherwise
			// it is already in the export directory and only its name is recorded.
			if(exportJobData.isWorkingAreaUsed())
			{
				moveXmlFileToExportDirectory(exportJobData.getXmlFile(), exportJobData.getExportResult(), request, session);
			}
			else
			{
				//content is already in final directory
				exportJobData.getExportResult().setXmlRelativePath(exportJobData.getXmlFile().getName());				
			}	
		}
		
		 // handle the exported files
		prepareExportedFiles(workingDir, exportJobData.isWorkingAreaUsed(), exportJobData.getExportResult(), exportJobData.getExportResult().getExportDir(), fileList);
			
		// handle the original content
		prepareOriginalContent(exportJobData.getExportResult().getExportDir(), exportJobData.getExportAssetList(), exportJobData.getExportResult(), exportJobData.isWorkingAreaUsed());
		
		//update result information
		updateResultInfo(exportJobData, exportRequest);
	}
	
	/**
	 * Moves the XML file to the export directory
	 * @param exportResult the export result to update
	 * @param request the request used to perform additional work
	 * @param session the current security session
	 * @throws BaseTeamsException if any error occurs
	 */
	private static void moveXmlFileToExportDirectory(File xmlFile, ExportResult exportResult, 
			TaskRequest request, SecuritySession session) 
		throws BaseTeamsException
	{
		log.trace(">>>MoveXmlFileToExportDirectory()");

		//determine the destination file
		File destDir = exportResult.getExportDir();
		File destFile = new File(destDir, xmlFile.getName());
		
		// The XML file is never renamed on a clash; an existing file with the same name makes the
		// export fail.
		if(destFile.exists())
		{
			StringBuilder msg = new StringBuilder();
			msg.append("Cannot copy export XML file as a file with the same name already exists in the export directory. ");
			msg.append("Source File [");			
			msg.append(xmlFile.getAbsolutePath());
			msg.append("] Destination File [");
			msg.append(destFile.getAbsoluteFile());			
			msg.append("]");			
			throw new BaseTeamsException("message.error.export.copy.content", msg.toString());
		}

		//perform the move
		moveFile(xmlFile, destFile);
		
		//save the result
		exportResult.setXmlRelativePath(xmlFile.getName());
		
		log.trace("<<<MoveXmlFileToExportDirectory()");		
		
	}

	/**
	 * Move the file from the source location to the final destination; also handles creation of parent
	 * directories 
	 * @param sourceFile the source file
	 * @param destinationFile the destination file
	 * @throws BaseTeamsException if any error occurs
	 */
	public static void moveFile(File sourceFile, File destinationFile) throws BaseTeamsException
	{	
		log.trace(">>moveFile()");
		
		try 
		{
			// Creating the parent directory may fail without an error here; the rename or copy
			// that follows is what reports it.
			if(!destinationFile.getParentFile().exists())
			{
				log.debug("Creating parent directory [" + destinationFile.getParentFile().getAbsolutePath() + "].");
				if(!destinationFile.getParentFile().mkdirs())
				{
					log.warn("Unable to create parent directory [" + destinationFile.getParentFile().getAbsolutePath() + "].");
					//do nothing, next line will fail
				}
			}
			
			// A rename can fail, for example across file systems, so the code falls back to a copy
			// followed by a delete; the result of that delete is not checked.
			boolean success = sourceFile.renameTo(destinationFile);
			if(success)
			{
				if(log.isDebugEnabled())
				{
					log.debug("Succeeded in moving working file [" + sourceFile.getAbsolutePath() + "] to staging file [" + destinationFile.getAbsolutePath() + "].");
				}
			}
			else
			{
				if(log.isWarnEnabled())
				{
					log.warn("Forced to copy working file [" + sourceFile.getAbsolutePath() + "] to staging file [" + destinationFile.getAbsolutePath() + "], and then delete source file.");
				}
				FileUtils.copyFile(sourceFile, destinationFile);
				sourceFile.delete();
				log.warn("Copy of working file complete.");
			}
		} 
		catch (IOException e) 
		{
			throw new BaseTeamsException("message.error.export.copy.content", "Failed to move content from working to final directory.", e);
		}		
		
		log.trace("<<moveFile()");
	}
	
	/**
	 * Determines the list of files that should be removed from
	 * the working directory, those will be later:
	 * <ul>
	 *   <li>replaced by transformed content/li>
	 *   <li>or not include in the transformation/li>
	 * </ul>
	 * @param exportAssetList
	 * @return the list of files to remove
	 */
	private static List<File> determineFilesToRemove(List<ExportAsset> exportAssetList)
	{
		List<File> filesToRemove = new ArrayList<File>();
		List<File> filesTokeep = new ArrayList<File>();
		
		//keep a track of master files of assets that NOT transformed
		//if there duplicates then the file should be kept
		List<File> masterFilesToKeep = new ArrayList<File>(); 
		
		for (ExportAsset exportAsset : exportAssetList) 
		{
			// Clip assets are never put on the keep lists, so their master file, which belongs to
			// the parent video, is never protected by them.
			boolean isClipAsset = VideoTranscodeHelper.isVideoClipAsset(exportAsset.getAsset()); 
			
			//if the asset is non-transformed then this should be kept for transformation
			if(!exportAsset.isTransformed() && !isClipAsset)
			{
				masterFilesToKeep.add(exportAsset.getOriginalWorkingAreaMasterFile());
				
				// An untransformed asset that shares a master file with an earlier transformed
				// asset un-marks that file, so shared working files survive for the untransformed
				// asset.
				if(filesToRemove.contains(exportAsset.getOriginalWorkingAreaMasterFile()))
				{
					filesToRemove.remove(exportAsset.getOriginalWorkingAreaMasterFile());
				}
			}
			
			//go the export element and determine whether to keep the original file
			if(exportAsset.getExportElement() != null 
					&& exportAsset.getExportElement() instanceof AssetExportElement
					&& exportAsset.isTransformed())
			{
				AssetExportElement assetElement = (AssetExportElement)exportAsset.getExportElement();
				
				//the original file
				File masterFile = exportAsset.getOriginalWorkingAreaMasterFile();
				// When the original is included, its master file and supporting files are kept,
				// and any earlier removal mark on them is cleared.
				if(assetElement.isIncludeOriginalContentIfTransformed() && !isClipAsset)
				{
					//the file should be kept
					filesTokeep.add(masterFile);
					
					// if the file was marked for removal, unmark it & the supporting files as well
					if(filesToRemove.contains(masterFile))
					{
						filesToRemove.remove(masterFile);
										
						if(exportAsset.getOriginalWorkingAreaSupportingFiles() != null)
						{
							//any sub files should also be flagged as being kept
							for (File file : exportAsset.getOriginalWorkingAreaSupportingFiles()) 
							{								
								filesToRemove.remove(file);
							}
						}						
					}
				}
				else
				{
					// A transformed asset's master file is removed only if no other asset asked to
					// keep it; the check only sees assets earlier in the list.
					if(!filesTokeep.contains(masterFile) && !masterFilesToKeep.contains(exportAsset.getOriginalWorkingAreaMasterFile()))
					{
						//the master file should be removed
						filesToRemove.add(masterFile);
					}									
				}
			}
		}
		
		return filesToRemove;
	}

	/**
	 * Prepare the content in the working directory; Either performs a move of the files to the final
	 * directory or simply updates the export result.  It also handles the case where the name of the
	 * content file conflicts with one already in the final directory
	 * @param destinationDir the destination directory for the content files
	 * @param exportAssetList the list of exported assets
	 * @param exportResult the current export result
	 * @param moveFiles flag indicating whether to move files
	 * @throws BaseTeamsException if any file I/O error occurs
	 */
	private static void prepareOriginalContent(File destinationDir, List<ExportAsset> exportAssetList, 
			ExportResult exportResult, boolean moveFiles) 
		throws BaseTeamsException
	{
		log.trace(">>prepareOriginalContent()");
		
		for (ExportAsset exportAsset : exportAssetList) 
		{
			boolean isClipAsset = VideoTranscodeHelper.isVideoClipAsset(exportAsset.getAsset());
			//determine if the master content file should be included
			if(exportAsset.isTransformed()
					&& exportAsset.getExportElement() != null 
					&& exportAsset.getExportElement() instanceof AssetExportElement)
			{
				AssetExportElement assetElement = (AssetExportElement)exportAsset.getExportElement();
				if(assetElement.isIncludeOriginalContentIfTransformed() && !isClipAsset)
				{
					if(exportAsset.getOriginalWorkingAreaMasterFile() != null 
							&& exportAsset.getOriginalWorkingAreaMasterFile().exists())
					{
						prepareOriginalContentFile(exportAsset.getOriginalWorkingAreaMasterFile(), destinationDir, exportResult, moveFiles);
					}
					else
					{
						log.warn("Unable to move original content for asset " + exportAsset.getAssetId() + 
								" as the file was not set");				
					}
				}
				
				if(exportAsset.getOriginalWorkingAreaSupportingFiles() != null)
				{
					for (File file : exportAsset.getOriginalWorkingAreaSupportingFiles()) 
					{
						if(file.exists())
						{

							prepareOriginalContentFile(file, destinationDir, exportResult, moveFiles);
						}
					}
				}
			}
		}
		
		log.trace("<<prepareOriginalContent()");
	}
	
	/**
	 * Move the original content file in the working directory and appropriately perform any file name resolution
	 * @param originalFile the original file to move
	 * @param exportDir the destination export directory
	 * @param exportResult the current export result
	 */
	private static void prepareOriginalContentFile(File originalFile, File exportDir, 
			ExportResult exportResult, boolean moveFiles) 
		throws BaseTeamsException
	{
		log.trace(">>prepareOriginalContentFile()");
		
		File destFile = new File(FilenameConflictUtils.verifyFilePathForDataTraversal( exportDir),
				FilenameConflictUtils.validateFilenameForPathTraversal(originalFile.getName()));
		
		// Conflicts are resolved only when moving; otherwise the file is already in place and its
		// name is recorded as it stands.
		if(moveFiles)
		{
			//determine if file name conflicts
			if(destFile.exists())
			{
				if(log.isDebugEnabled())
				{
					log.debug("Existing file exists in export dir while moving original content [" + destFile.getAbsolutePath() + "].");
				}
				
				Set<String> names = FilenameConflictUtils.collectFilenames(exportDir);
				// The unique name is based on every name present in the export directory, so it
				// cannot clash with files moved there earlier.
				String name = FilenameConflictUtils.generateUniqueFilename(destFile.getName(), names);
				destFile = new File(FilenameConflictUtils.verifyFilePathForDataTraversal( exportDir),
						FilenameConflictUtils.validateFilenameForPathTraversal(name));
			}
			
			//move the file
			moveFile(originalFile, destFile);
		}
		//update the export result
		exportResult.addExportedContentPath(destFile.getName());
		
		log.trace("<<prepareOriginalContentFile()");
	}
	
	/**
	 * Exported files are from either working directory to final exporte directory or updated the relative 
	 * paths to resolve any file name conflicts
	 * @param workingDir  the working directory
	 * @param moveFiles flag indicating whether to move files
	 * @param exportResult the export result to update
	 * @param exportDir the export directory
	 * @param fileList the list of files to move
	 * @throws BaseTeamsException if any error occurs 
	 */
	private static void prepareExportedFiles(File workingDir, boolean moveFiles, 
			ExportResult exportResult, File exportDir, List<File> fileList) 
		throws BaseTeamsException
	{
		log.trace(">>>MoveExportFilesToExportDirectory");

		try
		{		 
			String workingDirPath = workingDir.getCanonicalPath();
			for (File file : fileList) 
			{
				// When files are not moved they are already at their destination, so existing
				// files must not trigger unique renaming of themselves.
				String relPath = getDestinationFileRelativePath(workingDirPath, file,exportDir, !moveFiles);
				
				if(moveFiles)
				{
					File destFile = new File(FilenameConflictUtils.verifyFilePathForDataTraversal( exportDir),
							FilenameConflictUtils.validateFilenameForPathTraversal(relPath));
					
					//now move to final directory
					moveFile(file, destFile);
				}
				
				//pick up relative path as it may have changed because of file conflicts
				exportResult.addExportedContentPath(relPath);
			}
		}
		catch(IOException ie)
		{
			throw new BaseTeamsException("message.error.export.io-error", "Moving exported files to export directory failed", ie);
		}
		
		log.trace("<<<MoveExportFilesToExportDirectory");
	}

	/**
	 * Calculates an appropriate relative path to the destination 
	 * @param workingDirPath the canonical path of the working directory
	 * @param file the file being moved
	 * @param exportDir the final export directory
	 * @param ignoreExistingFile flag indicating that an existing file at the destination does not require a unique name
	 * @return the new relative path
	 * @throws IOException 
	 * @throws BaseTeamsException 
	 */
	private static String getDestinationFileRelativePath(String workingDirPath, File file, File exportDir, boolean ignoreExistingFile) 
		throws IOException, BaseTeamsException
	{
		log.trace(">>>GetDestinationFileRelativePath");

		if(log.isDebugEnabled())
		{
			log.debug("Getting relative path from file [" + file.getAbsolutePath() + "] in working directory [" + workingDirPath + "] for final export directory [" + exportDir.getAbsolutePath() + "].");
		}
		String relPath;
		String filePath = file.getCanonicalPath();
		
		// Canonical paths are compared so that symbolic links resolve the same way on both sides;
		// a file outside the working directory is placed at the export root under its own name.
		if(!filePath.startsWith(workingDirPath))
		{
			//this is unexpected, but can happen if in catalogs with symbolic links
			log.warn("Export file " + filePath + " was not found in the working dir: " + workingDirPath);
			relPath = file.getName();
		}
		else
		{
			// The extra character removes the separator; for example, working directory /w and
			// file /w/a/b.jpg give a/b.jpg.
			relPath = filePath.substring(workingDirPath.length() + 1);
		}
		
		File destFile = new File(exportDir, relPath);
		if(!ignoreExistingFile && destFile.exists())
		{
			if(log.isDebugEnabled())
			{
				log.debug("Existing destination file with same name already found - " + destFile.getAbsolutePath());
			}
			
			//generate a unique file name in the destination directory
			File parentDir = destFile.getParentFile();
			Set<String> names = FilenameConflictUtils.collectFilenames(parentDir);	
			String name = FilenameConflictUtils.generateUniqueFilename(destFile.getName(), names);
			destFile = new File(FilenameConflictUtils.verifyFilePathForDataTraversal( parentDir),
					FilenameConflictUtils.validateFilenameForPathTraversal(name));
									
			//get relative path by removing export directory canonical path
			relPath = destFile.getCanonicalPath().substring(exportDir.getCanonicalPath().length() + 1);
		}
		
		if(log.isDebugEnabled())
		{
			log.debug("Destination file is [" + destFile.getAbsolutePath() + "].");
		}
		
		log.trace("<<<GetDestinationFileRelativePath");
		
		return relPath;
	}

	/**
	 * Return the list of asset files (master & supporting) 
	 * @param exportAssetList the collection of exported assets
	 * @return the list of files
	 */
	private static List<File> getExportedFiles(List<ExportAsset> exportAssetList)
	{
		List<File> fileList = new ArrayList<File>();
		
		for (ExportAsset exportAsset : exportAssetList) 
		{	
			// Supporting files are gathered only for assets that still have a master file; a clip
			// adds its supporting files but not its master.
			if(exportAsset.getMasterFile() != null)
			{
				boolean isClipAsset = VideoTranscodeHelper.isVideoClipAsset(exportAsset.getAsset());
				if(!isClipAsset)
				{
				  fileList.add(exportAsset.getMasterFile());
				}

				if(exportAsset.getSupportingFiles() != null)
				{
					fileList.addAll(exportAsset.getSupportingFiles());
				}
			}
		}
		
		return fileList;
	}
	
	/**
	 * Perform all the user specification job-level transformations one after the other 
	 * @param workingDir the working directory to use
	 * @param exportList the original export list request
	 * @param exportTaskData the task data
	 * @param exportRequest the original request
	 * @param request the task execution request
	 * @param session the current security session
	 * @return the list of output files generated from the job level transformations
	 * @throws BaseTeamsException if any error occurs running the transformer
	 */
	private static List<File> performJobTransformations(File workingDir, ExportList exportList, ExportJobData exportTaskData,
			ExportRequest exportRequest, TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>>PerformJobTransformations()");
		
		//get the list of transformations
		List<TransformerArguments> jobTransformers = exportRequest.getExportJobTransformers();
		
		//this will be used as the input files to the job transformations
		List<File> fileList = new ArrayList<File>();
		
		//the list of wrappers of assets used for transformation
		List<TransformerAssetWrapper> wrapperList = new ArrayList<TransformerAssetWrapper>(exportTaskData.getExportAssetList().size());
		
		for (ExportAsset exportAsset : exportTaskData.getExportAssetList()) 
		{
			// Assets with no master file, including staged duplicates whose master was cleared,
			// are skipped entirely and also get no wrapper.
			if(exportAsset.getMasterFile() == null)
			{
				continue;
			}
			boolean isClipAsset = VideoTranscodeHelper.isVideoClipAsset(exportAsset.getAsset());
			if(!isClipAsset)
			{
				fileList.add(exportAsset.getMasterFile());	
			}
			
			if(exportAsset.getSupportingFiles() != null)
			{
				fileList.addAll(exportAsset.getSupportingFiles());
			} 
			
			wrapperList.add(new TransformerAssetWrapper(exportAsset.getAsset(), 
					exportAsset.getMasterFile(), exportAsset.getSupportingFiles()));
		}	
		
				
		// Job transformers are chained: each one receives the output file list of the one before
		// it, while the asset wrappers and XML file stay the same for all of them.
		for (TransformerArguments transformerArgs : jobTransformers) 
		{			
			PerformExportJobTransformationTask transTask = new PerformExportJobTransformationTask(
							fileList, wrapperList, transformerArgs, exportTaskData.getXmlFile(), workingDir,exportList);
				
			ExportJobTransformationResult result = (ExportJobTransformationResult)transTask.execute(request, session).getResultObject();
		
			//get the result file list
			fileList = result.getTransformedFiles();
		}
		
		log.trace("<<<PerformJobTransformations()");
		
		return fileList;
	}

	/**
	 * Write the XML file to the working directory under the name specified
	 * @param workingDir
	 * @param exportList
	 * @param exportTaskData
	 * @param request
	 * @param session
	 * @throws BaseTeamsException
	 */
	public static File writeXmlFile(File workingDir, ExportList exportList,
			ExportJobData exportTaskData, ExportRequest exportRequest, TaskRequest request, 
			SecuritySession session)
			throws BaseTeamsException 
	{
		log.debug("Writing XML file...");
		
		//create the task to write XML
		WriteExportDescriptorTask writeTask = new WriteExportDescriptorTask(workingDir,
				exportList, exportTaskData, exportRequest);
		
		//execute task to write XML file
		File workingXmlFile = (File)writeTask.execute(request, session).getResultObject();
		
		return workingXmlFile;
		
	}

	/**
	 * Update the content info within the asset to provide access to the path of the content as it exists
	 * as input to any job-level transformations or final location within the catalog/zip.
	 * @param exportAssetList the list of assets
	 * @param workingDir the working directory utilized during export processing
	 * @param request the task request
	 */
	private static void updateContentInfo(List<ExportAsset> exportAssetList, File workingDir, TaskRequest request)
	{
		log.trace(">>>UpdateContentInfo()");
		
		String workingDirPath = null;
		try
		{
			workingDirPath = workingDir.getCanonicalPath();
		}
		catch(IOException ie)
		{
			// If the working directory cannot be resolved, content paths are left unchanged and
			// the export carries on.
			log.error("Unable to determine canonical path of " + workingDir.getAbsolutePath());
			return;
		}
		
		for (ExportAsset exportAsset : exportAssetList) 
		{
			//get the content info section
			AssetContentInfo contentInfo = exportAsset.getAsset().getAssetContentInfo();
			if(contentInfo == null)
			{
				continue;
			}
						
			try
			{				
				if(exportAsset.getOriginalWorkingAreaMasterFile() != null)
				{
					updateContentInfo(contentInfo.getMasterContent(), exportAsset.getOriginalWorkingAreaMasterFile(), workingDirPath, request);									
				}
				
				//update the supporting content paths
				if(exportAsset.getOriginalWorkingAreaSupportingFiles() != null && !exportAsset.getOriginalWorkingAreaSupportingFiles().isEmpty())
				{
					List<ContentInfo> supInfoList = contentInfo.getSupportingContentList();
					
					// Supporting paths are matched to content infos by position, so when the list
					// sizes differ nothing is updated and only a warning is logged.
					if(supInfoList == null || supInfoList.size() != exportAsset.getOriginalWorkingAreaSupportingFiles().size())
					{
						log.warn("Unable to update supporting content paths for asset " + exportAsset.getAssetId() + 
								" as the there is a mismatch in the supporting file information lists");
					}
					
					List<File> supportingFilesList = exportAsset.getOriginalWorkingAreaSupportingFiles();
					
					if(supportingFilesList != null && supInfoList != null && supInfoList.size() == supportingFilesList.size())
					{
						for(int i=0; i<supportingFilesList.size(); i++)
						{
							ContentInfo supInfo = supInfoList.get(i);
							File file = supportingFilesList.get(i);
							updateContentInfo(supInfo, file, workingDirPath, request);	
						}
					}
				}
				
				//if there is a transformed file add as sub content
				if(exportAsset.getMasterFile() != null && exportAsset.isTransformed())
				{
					ContentInfo transformedContentInfo = new ContentInfo();
					transformedContentInfo.setContentKind("TRANSFORMED");
					
					updateContentInfo(transformedContentInfo, exportAsset.getMasterFile(), workingDirPath, request);	
					
					//add this to the supporting content
					contentInfo.addSupportingContent(transformedContentInfo);
				}
			}
			catch(IOException ie)
			{
				log.warn("Unable to update paths for asset " + exportAsset.getAssetId() + " as canonical path could not be retrieved: " + ie, ie);				
			}
		}
		
		log.trace("<<<UpdateContentInfo()");
	}

	/**
	 * Update the info about a particular file using the working directory canonical 
	 * path to setup a relative path
	 * @param contentInfo the info object to update
	 * @param file the relevant file object which is in the working directory
	 * @param workingDirPath the path of the working directory
	 * @param request task request
	 * @throws IOException if unable to get canonical path
	 */
	private static void updateContentInfo(ContentInfo contentInfo, File file, String workingDirPath, TaskRequest request) throws IOException
	{
		log.trace(">>>UpdateContentInfo");
		
		String path = file.getCanonicalPath();
		String relPath;
		
		if(!path.startsWith(workingDirPath))
		{
			//this is unexpected, but can happen in catalogs with symbolic links
			log.warn("File " + path + " is not in the working directory: " + workingDirPath);
			// A file outside the working directory keeps its absolute path, unlike the export file
			// path logic, which falls back to the bare name.
			relPath = path;
		}
		else
		{
			relPath = path.substring(workingDirPath.length() + 1);
		}
		
		//update the info
		contentInfo.setContentData(null);
		contentInfo.setContentPath(relPath);
		try
		{
			contentInfo.setMimeType(ContentUtils.getMimeTypeByFileExtension(relPath, request));
		}
		catch(BaseTeamsException bte)
		{
			//unable to determine mime type - do nothing
			log.warn("Unable to set mime type for " + relPath + ": " + bte.getDebugMessage());
		}
		
		log.trace("<<<UpdateContentInfo");
		
	}
	
	/**
	 * Iterate through the assets and perform any necessary transformations
	 *
	 * @param workingDir the active working directory
	 * @param exportList the original export task element
	 * @param exportTaskData the internal export task data element
	 * @param request the task execution request, if any
	 * @param session the current security session
	 * @throws BaseTeamsException if any error occurs transforming the assets
	 */
	private static void performAssetLevelTransformations(File workingDir, ExportList exportList, 
			ExportJobData exportTaskData, TaskRequest request, SecuritySession session) 
		throws BaseTeamsException
	{
		log.trace(">>transformAssets()");
		
		//get the set of default transformers
		Map<String, TransformerArguments> defaultTransMap = exportList.getDefaultAssetTransformerMap();
		
		// One task instance is reused for every asset, with its asset, arguments and job id reset
		// before each call.
		PerformAssetExportTransformationTask transformTask = 
			new PerformAssetExportTransformationTask(null, null, workingDir);
		
		//Set of content Ids that have been transformed. Used to indicate that
		//the same content does not need to be transformed again 
		ListIterator<ExportAsset> exportAssetIter = exportTaskData.getExportAssetList().listIterator();
		Set<TeamsIdentifier> stagedContentIds = new HashSet<TeamsIdentifier>();
		while(exportAssetIter.hasNext())
		{			 
			ExportAsset exportAsset = exportAssetIter.next();
						
			//if there is no master file for this asset then, it cannot be transformed
			if(exportAsset.getMasterFile() == null)
			{
				continue;
			}
			
			//Look up the transformer and perform the transformation
			TransformerArguments transformerArgs = null;
			
			//if the asset is a video clip, resolve the default clip transformer when needed
			if(VideoTranscodeHelper.isVideoClipAsset(exportAsset.getAsset()))
			{
				//if the asset is an video clip, but there is NO export element, for the GENERIC Export Asset Element 
				if(exportAsset.getExportElement() == null)
				{
					// create a AssetExportElement and assign to the ExportAsset	
					AssetExportElement assetExportElement = new AssetExportElement();
					exportAsset.setExportElement(assetExportElement);
				}
				
				//if there is no export transformer set in the ExportAsset element
				//and there is no default transformer for the asset's content type
				if (exportAsset.getExportElement().getExportTransformer()== null
					&& (defaultTransMap == null 
					|| !defaultTransMap.containsKey(exportAsset.getAsset().getContentType())))
				{	
					//Obtain the the default video transformer for Clip asset
					Map<AssetIdentifier, TransformerArguments> defaultArgs = 
						TransformerServices.getInstance().retrieveDefaultTransformerForClipAssets(new AssetIdentifier[] {exportAsset.getAssetId()}, session);
					
					//add the resolved transformer to the modeled Export Asset
					exportAsset.getExportElement().setExportTransformer( defaultArgs.get(exportAsset.getAssetId()) );
					
				}
			}
			
			//check for an valid ExportAsset with either the in the mode object or a default tranformer from the ExportList
			if(exportAsset.getExportElement() != null 
					&& exportAsset.getExportElement().getExportTransformer() != null)
			{
				transformerArgs = exportAsset.getExportElement().getExportTransformer();	
				//verify that the generic transformer is appropriate
				if(!(exportAsset.getExportElement() instanceof AssetExportElement)) 
				{					
					// The content type map is fetched again by a new task for each generic-element
					// asset that has a transformer.
					Set<TeamsIdentifier> transformerIdSet = getContentTypeToTransformerIdSetMap(request, session).get(exportAsset.getAsset().getContentType());
					if(transformerIdSet == null || !transformerIdSet.contains(transformerArgs.getTransformerId()))
					{
						log.warn("Unable to apply transformer with id " + transformerArgs.getTransformerId() + " to asset " + exportAsset.getAssetId() + " as the transformer doesn't support this asset's content type ");
						transformerArgs = null;	
					}
					//can ignore verification of parameters in this context, it will be resolved by the task to perform the transformation
				}
			}
			else if(defaultTransMap != null && defaultTransMap.containsKey(exportAsset.getAsset().getContentType()))
			{
				//grab from the defaults - assume is ok
				transformerArgs = defaultTransMap.get(exportAsset.getAsset().getContentType());
			}
			
		
			boolean requiresTransformation = false;
			// By default the content id that identifies already-staged content is the asset's own
			// master content id; for clips it is replaced by the parent video's master content id.
			TeamsIdentifier contentId = exportAsset.getAsset().getMasterContentInfo().getId();
			if (VideoTranscodeHelper.isVideoClipAsset(exportAsset.getAsset()))
			{
				MetadataCollection[] collectionArray = VideoTranscodeHelper.getVideoMetadata(exportAsset.getAsset().getAssetId(), session);
				String parentVideoAssetId = null;
				
				//did we get teh video metadata of the clip asset.
				if (collectionArray == null || collectionArray.length <= 0)
				{
					throw new BaseTeamsException("message.error.video.clip.master.asset.not.found" + 
							exportAsset.getAsset().getName(), "Unable to retrieve parent video of Clip " + exportAsset.getAsset().getName());
				}
				
				//attempt to get the parent_video_id referenece from the metadata of the clip asset.
				parentVideoAssetId = VideoTranscodeHelper.getClipParentAssetId(collectionArray[0], session);
				AssetIdentifier parentAssetId =  new AssetIdentifier(parentVideoAssetId);
								
				 //retrieve the parent video from repository	
				AssetDataLoadRequest dataRequest = new AssetDataLoadRequest();
				dataRequest.setLoadAssetContentInfo(true);
				Asset parentAsset = AssetServices.getInstance().retrieveAsset(parentAssetId, dataRequest, session);			
								
				// If the parent asset or its master content cannot be loaded, the clip keeps its
				// own master content id as the staging key.
				if(parentAsset != null && parentAsset.getMasterContentInfo() != null)
				{
					contentId = parentAsset.getMasterContentInfo().getId();
				}				
			}
			
			//if the content id has already been transformed, skip it
			//otherwise perform transformation
			if(!stagedContentIds.contains(contentId) && transformerArgs != null)
			{
				requiresTransformation = true;
			}
			
			//perform transformation
			if(requiresTransformation)
			{	
				transformTask.setExportAsset(exportAsset);
				transformTask.setTransformerArguments(transformerArgs);
			    transformTask.setJobId(String.valueOf(exportTaskData.getJobId()));
				
				//perform exception handling
				try
				{						
					transformTask.execute(request, session);						
				}
				catch(BaseTeamsException bte)
				{
					//if this is an all-or-nothing situation. then throw exception and fail entire task
					if(BulkProcessingConstants.ErrorHandlingActions.ALL_OR_NOTHING.equals(request.getBulkErrorHandlingAction()))
					{
						throw bte;
					}
					else
					{
						LogUtils.logException(bte, "Transformation of asset " + exportAsset.getAssetId() + " failed", false);
						
						//remove the export asset from final asset list
						exportAssetIter.remove();
						
						//add the failed asset to the export task result
						exportTaskData.getExportResult().addFailedAsset(exportAsset.getAssetId(), bte);
						
						ExportEventUtil.sendAssetFailedStatusEvent(exportTaskData.getJobId(), 
								exportAsset.getAssetId(),exportAsset.getAsset().getName() ,bte.getMessage() ,
								session);
						
					}						
				}	
				
				//for video or audio, add the content id to the staged content ids set to indicate that
				//assets sharing this content should not be re-transformed
				if(exportAsset.getAsset().getContentType().equals("VIDEO")
						|| exportAsset.getAsset().getContentType().equals("AUDIO"))
				  stagedContentIds.add(contentId);					
				
				// The asset is marked as transformed even when its transformation failed and it
				// was removed from the list under continue-on-error handling.
				exportAsset.setTransformed(true);

			}		
			
			//if the content has already been staged, mark the asset as transformed and drop its master file
			if (!requiresTransformation && stagedContentIds.contains(contentId) && transformerArgs!=null){
				exportAsset.setTransformed(true);
				exportAsset.setMasterFile(null);
			}
		}
		
		log.trace("<<transformAssets()");
	}
	
	
	/**
	 * Get the map of content types to transformer ids from which we can find transformers that support that content type
	 * @param request the original request
	 * @param session the current user session
	 * @return a map of content type to transformer ids
	 * @throws BaseTeamsException if any error occurs
	 */
	private static Map<String, Set<TeamsIdentifier>> getContentTypeToTransformerIdSetMap(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{	
		return (Map<String, Set<TeamsIdentifier>>)new RetrieveTransformerContentTypeMapTask().execute(request, session).getResultObject();
	}
	
	/**
	 * Get the managed directory to use during export processing; returns null if none of the assets 
	 * requires an asset transformation
	 * @param exportAssets the collection of assets to be exported
	 * @param exportJobId the export job id
	 * @param exportList
	 * @param request
	 * @param session
	 * @return the managed directory to use; null if none is required
	 * @throws BaseTeamsException if any error occurs 
	 */
	private static File getManagedDirectory(List<ExportAsset> exportAssets, long exportJobId,   ExportList exportList, 
				TaskRequest request, SecuritySession session) 
		throws BaseTeamsException
	{
		File workingDir = null;
		// A separate working directory is created only when some asset will be transformed;
		// otherwise content goes straight into the export directory.
		if(containsAssetTransformations(exportAssets, exportList))
		{	
			if(log.isDebugEnabled()) 
			{
				log.debug("Asset transformations found - the working directory will be used");
			}
			
			//this is where we will store the content that is copied from
			//the repository as well as perform any transformations
			workingDir = new File(getDefaultExportManagedDirectory(request,session), Long.toString(exportJobId));
			
			if(!workingDir.mkdirs())
			{
				throw new BaseTeamsException("message.error.export.io-error", "Unable to create working directory " + workingDir.getAbsolutePath());
			}
		}
		return workingDir;
	}
	
	/**
	 * Retrieve export managed directory for export task 
	 * @return export Managed directory 
	 */
	private static File getDefaultExportManagedDirectory(TaskRequest request,SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>>GetExportManagedDirectory");
		File managedDirectoryFile = null;
		String managedDirectoryStr = resolveNamedArea(WORKING_DIRECTORY_NAMED_AREA,request,session);
		//Check if any Named area has been defined
		if (null==(managedDirectoryStr))
		{
			File teamsHomeFile = TeamsConstants.TEAMS_HOME_DIR;
			
			StringBuilder builder = new StringBuilder("data");
			builder.append(File.separator);
			builder.append("cs");
			builder.append(File.separator);
			builder.append("working_area");
			builder.append(File.separator);
			builder.append("export");
			String relativeDir = builder.toString(); 
			managedDirectoryFile = new File(teamsHomeFile,relativeDir);
		}
		else
		{
			managedDirectoryFile =  new File(FilenameConflictUtils.verifyFilePathForDataTraversal(managedDirectoryStr));
		}
		if(log.isDebugEnabled())
		{	
			log.debug("Export working directory is [" + managedDirectoryFile.getAbsolutePath() + "].");
		}
		
		log.trace("<<<GetExportManagedDirectory");
		
		return managedDirectoryFile;
	}
	
	/**
	 * Resolve the named user area to the underlying directory it is mapped to
	 * @param namedArea the name of the area
	 * @param request the task request
	 * @param session the current security session
	 * @return the resolved named area directory
	 * @throws BaseTeamsException if any error occurs
	 */
	public static String resolveNamedArea(String namedArea, TaskRequest request, SecuritySession session) 
		throws BaseTeamsException
	{
		log.trace(">>>ResolveNamedArea");
		
		String namedAreaDirectory = null;
	
		//execute task to get the map of named areas
		GetNamedContentAreasMapTask namedAreaTask = new GetNamedContentAreasMapTask();	
		TaskResult taskResult = namedAreaTask.execute(request, session);
		Map<String, String> contentAreaMap = (Map<String, String>)taskResult.getResultObject();	
		// Returns null when the area name is not in the map, and callers take that to mean the
		// area is not configured.
		namedAreaDirectory = contentAreaMap.get(namedArea);
					
		if(log.isDebugEnabled())
		{
			log.debug("Named area [" + namedArea + "] resolved to named area directory [" + namedAreaDirectory + "].");
		}
		
		log.trace("<<<ResolveNamedArea");
		
		return namedAreaDirectory;
	}
	
	/**
	 * Export the content for each asset into the working directory.
	 * @param exportRequest the export request
	 * @param exportJobData the export task data including the working directory to retrieve content to
	 * @param exportList the original user request specifying information about what content to export and options to apply during export
	 * @param asyncExport flag indicating whether to copy async content
	 * @param request task execution request if there is one
	 * @param session current security session
	 * @return the list of content retrieved
	 * @throws BaseTeamsException if any error occurs
	 */	
	public static List<ContentResult> exportContentFromRepository(ExportRequest exportRequest, ExportJobData exportJobData, 
			ExportList exportList, boolean asyncExport,TaskRequest request, 
			SecuritySession session) 
		throws BaseTeamsException
	{
		log.trace(">>exportContentFromRepository()");
				
		List<ContentResult> retrievedContentList = new ArrayList<ContentResult>();
		
		ExportResult exportResult = exportJobData.getExportResult();
		
		//determine the working directory to use
		File workingDir = getManagedDirectory(exportJobData.getExportAssetList(), exportJobData.getJobId(), exportList, request, session);		
		
		//if there is no working directory then, get the export directory and use that
		if(workingDir == null)
		{
			workingDir = exportJobData.getExportResult().getExportDir();
			if(workingDir == null)
			{
				log.warn("No export directory or working directory has been set");
			}
			//tag the working directory is one set
			exportJobData.setWorkingAreaUsed(false);
		}
		else
		{
			exportJobData.setWorkingAreaUsed(true);
		}

		exportJobData.getExportResult().setWorkingDir(workingDir);
		
		//get default content data request if there is one
		ContentDataRequest defaultContentDataRequest = null;
		if(exportRequest.getContentRequest() != null)
		{
			defaultContentDataRequest = exportRequest.getContentRequest().getDefaultContentDataRequest();
		}
		
		//create the content export task 
		final RetrieveContentToDirTask exportTask = new RetrieveContentToDirTask();
		exportTask.setRestoreAsyncContent(asyncExport);
		
		
		boolean debug = log.isDebugEnabled();
		Map<TeamsIdentifier, AssetIdentifier> exportedContentInfoToAssetId = new HashMap<TeamsIdentifier, AssetIdentifier>();
		
		ListIterator<ExportAsset> exportAssetIter = exportJobData.getExportAssetList().listIterator();
		Map<TeamsIdentifier, ContentDataRequest> contentToRequestMap = new HashMap<TeamsIdentifier, ContentDataRequest>();
		Map<TeamsIdentifier, List<ExportAsset>> contentToExportAssetMap = new HashMap<TeamsIdentifier, List<ExportAsset>>();		
		
		while(exportAssetIter.hasNext())
		{
			ExportAsset exportAsset = exportAssetIter.next();
			
			File outputDir = workingDir;
			if(exportRequest.isCreateCollectionFolders())
			{
				outputDir = prepareCollectionFolders(workingDir, exportAsset, outputDir);
			}
			
			AssetContentInfo contentInfo = null;
			// Video Clip will need to have the Content Info from the Video Master
			// So translate the Clip Metadata and discover the Video Master Id
			if (VideoTranscodeHelper.isVideoClipAsset(exportAsset.getAsset()))
			{
			   contentInfo = loadMasterVideoAssetOfClipAsset(exportAsset.getAsset().getAssetId(), request, session).getAssetContentInfo();
			}
			else
			{
			   contentInfo = exportAsset.getAsset().getAssetContentInfo();
			}
						
			if (null!=contentInfo)
			{
				//get the content data request for the asset 
				ContentDataRequest cdr = getContentDataRequest(defaultContentDataRequest, exportAsset);
				
				if (contentInfo.getMasterContent() != null)
				{
					boolean loadContentInfo = true;
					// The first asset to claim a master content id is remembered here, and later
					// assets sharing the same content set loadContentInfo to false; that flag is
					// not read anywhere after this point.
					if (!exportedContentInfoToAssetId.containsKey(contentInfo.getMasterContent().getId()))
						exportedContentInfoToAssetId.put(contentInfo.getMasterContent().getId(), exportAsset.getAssetId());
					else
						loadContentInfo = false;
					
					// Every content id maps to the data request of the asset that added it last,
					// so when two assets share content, the later asset's request wins.
					contentToRequestMap.put(contentInfo.getMasterContent().getId(), cdr);
					if( contentToExportAssetMap.get(contentInfo.getMasterContent().getId()) == null)
					{
						contentToExportAssetMap.put(contentInfo.getMasterContent().getId(), new ArrayList<ExportAsset>());
					}					
					contentToExportAssetMap.get(contentInfo.getMasterContent().getId()).add(exportAsset);
					
					
					if(debug)
					{
						log.debug("Added master content file with id " + contentInfo.getMasterContent().getId() + " to asset " + exportAsset.getAssetId() + "(" + exportAsset.getAsset().getName() + ")");
					}
									
					boolean exportSupportingFiles = (exportRequest.getContentRequest() != null) ? exportRequest.getContentRequest().isExportSupportingContent() : false;
					if(exportSupportingFiles && contentInfo.getSupportingContentList() != null)
					{
						for (ContentInfo supInfo : contentInfo.getSupportingContentList()) 
						{
							contentToRequestMap.put(supInfo.getId(), cdr);
							// Supporting files are filed under the master content id and not under
							// their own id, so one asset can appear in a master id's list several
							// times, once for the master and once for each supporting file.
							if( contentToExportAssetMap.get(contentInfo.getMasterContent().getId()) == null)
							{
								contentToExportAssetMap.put(contentInfo.getMasterContent().getId(), new ArrayList<ExportAsset>());
							}					
							contentToExportAssetMap.get(contentInfo.getMasterContent().getId()).add(exportAsset);
							
							if(debug)
							{
								log.debug("Added sub content file with id " + supInfo.getId()  + " to asset " + exportAsset.getAssetId() + "(" + exportAsset.getAsset().getName() + ")");
							}
						}
					}
					else if(exportAsset.getExportElement() instanceof AssetExportElement)
					{
						AssetExportElement assetExportElement = (AssetExportElement)exportAsset.getExportElement();
						if(assetExportElement.isIncludeAllSubfiles())
						{
							if(contentInfo.getSupportingContentList() != null)
							{
								for (ContentInfo supInfo : contentInfo.getSupportingContentList()) 
								{
									contentToRequestMap.put(supInfo.getId(), cdr);
									if( contentToExportAssetMap.get(contentInfo.getMasterContent().getId()) == null)
									{
										contentToExportAssetMap.put(contentInfo.getMasterContent().getId(), new ArrayList<ExportAsset>());
									}					
									contentToExportAssetMap.get(contentInfo.getMasterContent().getId()).add(exportAsset);
									
									if(debug)
									{
										log.debug("Added sub content file with id " + supInfo.getId() + " to asset " + exportAsset.getAssetId() + "(" + exportAsset.getAsset().getName() + ")");
									}
								}
							}
						}
						else
						{
							//verify whether there is a set of specific sub files to export
							boolean exportSpecificContent = assetExportElement.getSubfilesContentIdsToExport() != null && assetExportElement.getSubfilesContentIdsToExport().size() > 0;
							
							if(exportSpecificContent)
							{
								for (TeamsIdentifier id : assetExportElement.getSubfilesContentIdsToExport()) 
								{
									contentToRequestMap.put(id, cdr);	
									if(contentToExportAssetMap.get(contentInfo.getMasterContent().getId()) == null)
									{
										contentToExportAssetMap.put(contentInfo.getMasterContent().getId(), new ArrayList<ExportAsset>());
									}					
									contentToExportAssetMap.get(contentInfo.getMasterContent().getId()).add(exportAsset);
								}
							}
						}
					}
					
					// The task is reconfigured on every asset with a cumulative map, and the
					// directory set by the last asset with master content is the one used for the
					// single retrieval call below.
					exportTask.setContentToRequestMap(contentToRequestMap);
					exportTask.setDirectory(outputDir);	
				}				
			}
		}		
		//execute the task which should pull down the contents
		log.trace("<<exportContentFromRepository()");
		
		Set<ExportAsset> failedAsset = new HashSet<ExportAsset>();
		
		//of all or none execute task and handle error
		if(!contentToRequestMap.isEmpty())
		{
			failedAsset = retrieveContentForAsset(retrievedContentList, exportResult, 
					contentToRequestMap.keySet(), exportTask, contentToExportAssetMap, 
					request, session);
		}
		
		//remove re failed assets from exported asset list
		if(!failedAsset.isEmpty())
		{
			// Failed assets are removed in a second pass because the retrieval only runs after all
			// assets have been collected.
			ListIterator<ExportAsset> exportAssetIterator = exportJobData.getExportAssetList().listIterator();
			while(exportAssetIterator.hasNext())
			{
				ExportAsset asset = exportAssetIterator.next();
				if(failedAsset.contains(asset))
				{
					//if asset is listed as failed, remove it
					exportAssetIterator.remove();
				}
			}
		}
		
		log.trace("<<exportContentFromRepository()");
		
		return retrievedContentList;
	}

	/**
	 * Retrieve the contents of the asset in the input content ID List and update the 
	 * Export result if the asset has failed at content retrieval
	 *  
	 * @param retrievedContentList the List which the retrieve content will be added to
	 * @param exportResult
	 * @param contentIdList the set of content ids to be processed
	 * @param exportTask
	 * @param contentToExportAssetMap
	 * @param request
	 * @param session
	 * @return the set of asset which has failed content retrieval
	 * @throws BaseTeamsException if the content retrieval task fails
	 */
	private static Set<ExportAsset> retrieveContentForAsset(List<ContentResult> retrievedContentList,
			ExportResult exportResult,
			Set<TeamsIdentifier> contentIdList,
			RetrieveContentToDirTask exportTask, 
			Map<TeamsIdentifier, List<ExportAsset>> contentToExportAssetMap,
			TaskRequest request,
			SecuritySession session)
	throws BaseTeamsException
	{		
		//result generated by the execution of the RetrieveContentToDirTask
		TaskResult result = null; 
		Set<ExportAsset> failedAsset = new HashSet<ExportAsset>();
		try
		{
			//always set all-or-nothing
			request.addExecutionOptions(new TaskExecutionOptions(BulkProcessingConstants.ErrorHandlingActions.ALL_OR_NOTHING,
					request.isPermissionsCheckingSuppressed(), request.isEventSendingSuppressed()));
			
			result = exportTask.execute(request, session);
			
			@SuppressWarnings("unchecked")
			Map<TeamsIdentifier, ContentResult> contentMap =  
				(Map<TeamsIdentifier, ContentResult>) result.getResultObject();

			// The forced options are removed on both the success and failure paths so that later
			// work on the same request sees the caller's original bulk error handling action.
			request.removeExecutionOptions();
			
			// The result map is keyed by content id, so its size must equal the number of distinct
			// ids requested; any shortfall means some content was not retrieved and the whole
			// retrieval is treated as an internal error.
			if(contentMap.size() != contentIdList.size())
			{	
				//the number of content results must match the number of content ids requested
				throw new BaseTeamsException("message.error.common.internal-processing-error", "Unexpected number of content objects returned");
			}
			
			retrievedContentList.addAll(contentMap.values());
			updateExportAssetWithContent(contentToExportAssetMap.values(), contentMap, request, session);

		}
		catch(BaseTeamsException bte)
		{
			request.removeExecutionOptions();
			
			//if this is an all-or-nothing situation. then throw exception and fail entire task
			if(BulkProcessingConstants.ErrorHandlingActions.ALL_OR_NOTHING.equals(request.getBulkErrorHandlingAction()))
			{
				throw bte;
			}
			else
			{	
				//mark the assets of the failed content as failed
				 //when the task threw before returning a result, all requested content is treated as failed
				 Set<TeamsIdentifier> failedIds = (result != null) ? result.getResultDetails().
				 getFailedObjectToExceptionMap().keySet() : contentToExportAssetMap.keySet();

				 for (TeamsIdentifier failedId: failedIds)
				 {
					 // Failed content ids are looked up in a map keyed only by master content ids,
					 // because supporting and specific sub-file entries are also filed under their
					 // asset's master id; a failed supporting id therefore finds no list here.
					 List<ExportAsset> exportAssetList = contentToExportAssetMap.get(failedId);
					 
					 for(ExportAsset exportAsset : exportAssetList)
					 {
							LogUtils.logException(bte, "Content export of asset " + exportAsset.getAssetId() + " failed", false);
							
							//store which asset had the failed content as well as increment failed counter for asset
							failedAsset.add(exportAsset);
		
							exportResult.addFailedAsset(exportAsset.getAssetId(), bte);
							
							ExportEventUtil.sendAssetFailedStatusEvent(exportResult.getJobId().asLong(), 
									exportAsset.getAssetId(), exportAsset.getAsset().getName(), bte.getMessage(), 
									session);
					 }
				 }
			}			
		}	
		
		return failedAsset;
	}
	
	/**
	 * Update the Export Asset with the ContentResult to know where the content was exported to
	 * 
	 * @param exportAssetColl
	 * @param contentMap
	 * @throws BaseTeamsException
	 */
	private static void updateExportAssetWithContent(Collection<List<ExportAsset>> exportAssetColl,
			Map<TeamsIdentifier, ContentResult> contentMap, TaskRequest request, SecuritySession session)
	  throws BaseTeamsException
	  {		
		boolean debug = log.isDebugEnabled();
		ContentResult rcMaster = null;
		for (List<ExportAsset> exportAssetList : exportAssetColl)
		{
			for (ExportAsset exportAsset : exportAssetList) 
			{
				//get the master
				File masterFile;		
				if (VideoTranscodeHelper.isVideoClipAsset(exportAsset.getAsset()))
				{
				   //retrieve the Content Id of the parent asset from the Content Map call loadMasterVideoAssetOfClipAsset() 
				   rcMaster = contentMap.get( loadMasterVideoAssetOfClipAsset(exportAsset.getAsset().getAssetId(), request, session).getMasterContentInfo().getId());
				}
				else
				{
				   rcMaster = contentMap.get(exportAsset.getAsset().getMasterContentInfo().getId());
				}
			    

				if(rcMaster == null)
				{
					// The error message quotes the asset's own master content id, even for a clip
					// whose lookup used the parent's id.
					throw new BaseTeamsException("message.error.content.not.found", "Unable to retrieve master content with id " + exportAsset.getAsset().getMasterContentInfo().getId());
				}
				
				// Content that was restored asynchronously has no inline data, so its file is
				// taken from its destination file instead.
				if(rcMaster.getContentData() != null)
				{
					masterFile = rcMaster.getContentData().getFile();
				}
				else
				{
					masterFile = rcMaster.getAsyncContentData().getDestinationFile();
				}
				
				//set the master file to the contentMap full master file path.
				exportAsset.setMasterFile(masterFile);
				// The original file references are saved separately, so later steps can still
				// reach them after transformation replaces the master file.
				exportAsset.setOriginalWorkingAreaMasterFile(masterFile);
				
				if(debug)
				{
					log.debug("Set master file to " + masterFile.getName() + " with id " + rcMaster.getContentId() + " for asset " + exportAsset.getAssetId() + "(" + exportAsset.getAsset().getName() + ")");
				}
				
				//do we have sub files
				AssetContentInfo assetContentInfo = exportAsset.getAsset().getAssetContentInfo();
				if(assetContentInfo != null && assetContentInfo.getSupportingContentList() != null)
				{
					List<ContentInfo> subList = assetContentInfo.getSupportingContentList();
					List<File> subfiles = new ArrayList<File>(subList.size());
					
					
					for (ContentInfo subInfo : subList) 
					{
						//get the content result
						ContentResult sub = contentMap.get(subInfo.getId());
						// Every requested supporting content entry has been retrieved; entries
						// that were not requested are absent from the map and are skipped.
						if(sub == null)
						{
							continue;
						}
						
						File subFile;
						if(sub.getContentData() != null)
						{
							subFile = sub.getContentData().getFile();
						}
						else
						{
							subFile = sub.getAsyncContentData().getDestinationFile();
						}
						subfiles.add(subFile);
						
						if(debug)
						{
							log.debug("Added sub file " + subFile.getName() + " with id " + sub.getContentId() + " for asset " + exportAsset.getAssetId() + "(" + exportAsset.getAsset().getName() + ")");
						}
					}
					
					exportAsset.setSupportingFiles(subfiles);
					exportAsset.setOriginalWorkingAreaSupportingFiles(exportAsset.getSupportingFiles());
					
				}
			}
		} 
	  }
	
	/**
	 * Perform any updates to the export result and retrieve list of exportable files
	 * @param jobData the jobData to update
	 * @param exportRequest the original export request
	 */
	private static void updateResultInfo(ExportJobData jobData, ExportRequest exportRequest)
	{
		ExportResult exportResult = jobData.getExportResult();
		ExportResultDataFilter exportDataRequest = exportRequest.getExportResultDataFilter();
		if(exportDataRequest == null)
		{
			exportDataRequest = new ExportResultDataFilter();
		}
		
		List<Asset> assetList = new ArrayList<Asset>(jobData.getExportAssetList().size());
		for (ExportAsset exportAsset : jobData.getExportAssetList()) 
		{
			Asset asset = exportAsset.getAsset();
			
			// Data is removed from the asset objects themselves, and only when the server
			// preference is enabled; the default is Y.
			if("Y".equalsIgnoreCase(EXPORT_RESULT_DATA_FILTER_ENABLED))
			{
				//strip the suppressed data from the asset
				if(exportDataRequest.isSuppressMetadata())
				{
					asset.setMetadata(null);
				}
				
				if(exportDataRequest.isSuppressAssetDescriptorData())
				{
					asset.setAccessControlDescriptor(null);				
				}
				
				if(exportDataRequest.isSuppressLinkCollectionData())
				{
					asset.setLinks(null);		
				}
				
				if(exportDataRequest.isSuppressRenditionContentInfo())
				{
					asset.setRenditionContent(null);
				}
				
				if(exportDataRequest.isSuppressSecurityPolicyInfo())
				{
					if(asset.getSecurityPolicyList() != null)
						asset.getSecurityPolicyList().clear();
					asset.setSecurityPolicies(null);
				}			
				
				if(exportDataRequest.isSuppressVocabTermsInfo())
				{				
					if(asset.getVocabTermList() != null)
						asset.getVocabTermList().clear();
					asset.setVocabTerms(null);
				}
			}
			
			assetList.add(asset);
		}
		
		//set the exported assets
		exportResult.setExportedAssets(assetList);
		
		//update the successful asset list
		for(Asset asset: assetList)
		{
			exportResult.addSuccessfulAsset(asset.getAssetId());
		}
			
		// Result code 1 means some assets failed and 2 means all failed; when nothing failed the
		// code is left unchanged.
		if (null!= exportResult.getListOfFailedAssetId() && !exportResult.getListOfFailedAssetId().isEmpty())
		{
			if (exportResult.getExportedAssets().isEmpty())
				exportResult.setResultCode(2);
			else
				exportResult.setResultCode(1);
		}													 
	}
	
	private static Asset loadMasterVideoAssetOfClipAsset(AssetIdentifier clipAssetId, TaskRequest request,
			 SecuritySession session) throws BaseTeamsException
	{
		Asset masterVideoAsset = null;
		RetrieveAssetsCriteria criteria = new RetrieveAssetsCriteria();
		criteria.setAssetIds(new AssetIdentifier[] {clipAssetId});		
		AssetDataLoadRequest dataLoadRequest = new AssetDataLoadRequest();
		dataLoadRequest.setLoadDestinationLinks(true);
		
		//task to get the clip asset and load the links.
		RetrieveAssetsAndDataFromCriteriaTask task = 	new RetrieveAssetsAndDataFromCriteriaTask(criteria, dataLoadRequest);
		TaskResult result = task.execute(request, session);
		
		Asset[] asset;
		if (result!=null && result.getResultObject()!=null && result.getResultObject() instanceof Asset[] )
		{
			asset = (Asset[])result.getResultObject();
			
			TeamsIdentifier masterVideoAssetId = null;
			
			// The parent video is found through the clip's first outgoing link of type
			// belongs-to-video.
			if (asset.length>0 && asset[0].getAssetId().equals(clipAssetId))
			{
				LinkCollection linkCollection = asset[0].getLinks();
			
				if (linkCollection!=null){
				     Link[] links = linkCollection.getAllLinksFromSource();
				     for(Link link : links) {
				    	 
				            if (link.getLinkTypeId().equals(LinkTypeConstants.BELONGS_TO_VIDEO_LINK_TYPE_ID)){				            	
				            	masterVideoAssetId = link.getLinkDestinationId();				       
				            	break;
				            }
				      }
				}				
			}
			
			if (masterVideoAssetId!=null){
				criteria = new RetrieveAssetsCriteria();
				criteria.setAssetIds(new AssetIdentifier[] {new AssetIdentifier(masterVideoAssetId.asString())});		
				dataLoadRequest = new AssetDataLoadRequest();
				dataLoadRequest.setLoadAssetContentInfo(true);
				task = 	new RetrieveAssetsAndDataFromCriteriaTask(criteria, dataLoadRequest);
				asset = (Asset[])task.execute(request, session).getResultObject();
				if (asset!=null && asset.length>0){
					masterVideoAsset = asset[0];
				}
			}
		}
		
		if (masterVideoAsset !=null){
	       if(masterVideoAsset.getAssetContentInfo()!=null){
		     // Supporting content of the parent video is dropped, so only its master content is
		     // exported for the clip.
		     masterVideoAsset.getAssetContentInfo().setSupportingContentList(null);
		   }      
	       return masterVideoAsset;
		}
		else{ throw new BaseTeamsException("message.error.export.no-master-asset-for-clip", "Unable to retrieve master asset of clip " + clipAssetId);
		}
	}
	
	/**
	 * Get the content data request to use when retrieving asset; this honors the content request level requests or asset export element 
	 * level request.
	 * @param defaultContentDataRequest the default content data request level
	 * @param exportAsset the export asset element
	 * @return the content data request to use
	 */
	private static ContentDataRequest getContentDataRequest(ContentDataRequest defaultContentDataRequest, ExportAsset exportAsset)
	{
		//get the content data request for the asset 
		ContentDataRequest cdr;
		// An element-level content data request takes priority; the result may be null when
		// neither level sets one.
		if(exportAsset.getExportElement() != null 
				&& exportAsset.getExportElement().getContentDataRequest() != null)
		{
			cdr = exportAsset.getExportElement().getContentDataRequest();
		}
		else
		{
			cdr = defaultContentDataRequest;
		}
		
		return cdr;
	}

	/**
	 * Modify the output directory as necessary to create folders for the sets and/or search objects
	 * @param destDir the destination directory
	 * @param exportAsset the export asset element
	 * @param outputDir the current output directory
	 * @return the output directory to use for the asset
	 */
	private static File prepareCollectionFolders(File destDir, ExportAsset exportAsset,
			File outputDir)
	throws BaseTeamsException
	{
		//determine if the asset should be exported to a sub-folder 
		if(exportAsset.getExportElement() != null && exportAsset.getExportElement() instanceof SetExportElement)
		{	
			SetExportElement setElement = (SetExportElement)exportAsset.getExportElement();
			// Assets from sets and searches go into sub-folders such as set_id_ followed by the
			// id; any other element type keeps the current output directory.
			outputDir = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(destDir), FilenameConflictUtils.validateFilenameForPathTraversal(SET_SUB_DIRECTORY + setElement.getSetId().asString()));
			if(!outputDir.exists())
			{
				outputDir.mkdirs();
			}
		}
		else if(exportAsset.getExportElement() != null && exportAsset.getExportElement() instanceof SearchExportElement)
		{
			SearchExportElement searchElement = (SearchExportElement)exportAsset.getExportElement();			
			outputDir = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(destDir),
					FilenameConflictUtils.validateFilenameForPathTraversal(SEARCH_SUB_DIRECTORY + searchElement.getSearchId().asString()));
			if(!outputDir.exists())
			{
				outputDir.mkdirs();
			}
		}
		
		return outputDir;
	}
}
