/*
 * Finishes an export once asset transformations have run. It loads the export list, request and
 * job data from the job context and applies each stored transformation response to its matching
 * export asset, dropping assets whose transformation failed. It then restores renamed working-area
 * files to their original names, moves every remaining asset's files into its target folder and
 * deletes empty subfolders. Finally it updates the result info and the export job context and
 * sends an event. Session log data is set at the start and cleared in the finally block on every
 * exit path.
 */
package com.weldero.server.job.step.export;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.ErrorCode;
import com.eldanex.common.utils.FilenameConflictUtils;
import com.eldanex.common.utils.LogUtils;
import com.eldanex.dmts.TransformationJobResponse;
import com.eldanex.export.ExportAsset;
import com.eldanex.export.ExportJobData;
import com.eldanex.export.ExportList;
import com.eldanex.export.ExportRequest;
import com.eldanex.json.jackson.util.JacksonSerializationUtil;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.export.task.ExportTaskHelper;
import com.eldanex.server.export.util.ExportEventUtil;
import com.eldanex.server.transformer.entity.TransformerStorageManager;
import com.eldanex.transformer.TransformationJobDetails;
import com.weldero.job.JobContext;
import com.weldero.job.context.MapContextWrapper;
import com.weldero.server.job.step.AbstractBaseStep;
import com.weldero.server.job.step.JobData;
import com.weldero.server.job.step.StepStatus;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This step is responsible for setting asset transformation results in ExportJobData and storing it back in job context. 
 *
 */
public class CompleteExportProcessingStep extends AbstractBaseStep {

	private static final Log log = LogFactory.getLog(CompleteExportProcessingStep.class);

	@Override
	public StepStatus executeBaseStep(JobData jobData, JobContext jobContext, SecuritySession securitySession) throws BaseTeamsException {

		log.trace(">>completeExportProcessingStep");
		ExportList exportList = (ExportList)getDataFromContext("{exportList}", jobContext);
		ExportRequest exportRequest = (ExportRequest)getDataFromContext("{exportRequest}", jobContext);
		ExportJobData exportJobData = (ExportJobData)getDataFromContext("{exportJobData}", jobContext);
		
		try{
			if(LogUtils.IS_SESSION_LOGGING_ENABLED)
			{
				LogUtils.setSessionLogData(securitySession, "ASYNC-SERVER");	
			}
			
			// Transformation records are found by the export job id, and each record carries a
			// serialized response whose external id identifies the asset it belongs to.
			List<TransformationJobDetails> transformJobs = TransformerStorageManager.getInstance().retrieveTransformationJobDetailsByOtmmJobId(exportJobData.getJobId(), getTaskRequest().getStorageContext());
			if(!transformJobs.isEmpty())
			{
				for(TransformationJobDetails job : transformJobs)
				{
					
					String response = job.getTransformationResponse();
					TransformationJobResponse jobResponse = JacksonSerializationUtil.deserializeString(response, new TransformationJobResponse());
					String externalId = jobResponse.getExternalId();
					// The third delimited segment is a key=value pair, and the text after its
					// first '=' is the transformation id. For example,
					// "a__otmm.prop.delimiter__b__otmm.prop.delimiter__uid=42" yields "42". With
					// fewer than three segments the id stays null, and with no '=' in the segment
					// indexOf gives -1, so the whole segment is kept.
					String [] callbackData = externalId.split("__otmm.prop.delimiter__");
					String transformationId = null;
					if(callbackData.length > 2)
					{
						transformationId = callbackData[2].substring(callbackData[2].indexOf('=')+1);
					}
					
					// A missing id aborts the whole step instead of skipping one response, and the
					// catch below turns that into an export-failed event.
					if(StringUtils.isBlank(transformationId))
					{
						throw new BaseTeamsException("missing-required-data", "Transformation id required for completing the export processing is missing..");
					}
					String transformationCode = jobResponse.getStatus().getCode();
					
					boolean isError = false;
					// "ResponseError" is matched ignoring case, while "ProcessingError" must match
					// exactly.
					if(transformationCode.equalsIgnoreCase("ResponseError") || transformationCode.equals("ProcessingError")) 
					{
						isError = true; 
					}
					
					// An explicit iterator lets a failed asset be removed from the list while
					// scanning it. Because of the break statements, only the first asset with a
					// matching uid is updated or removed.
					for(Iterator<ExportAsset> exportAssetIterator = exportJobData.getExportAssetList().iterator(); 
							exportAssetIterator.hasNext();)
					{
						ExportAsset expAsset = exportAssetIterator.next();
						if(expAsset.getuId().equals(transformationId))
						{
							 // A response that carries no export asset is handled the same as an
							 // error status.
							 if(isError || jobResponse.getExportAsset() == null)
							 {
								 //Remove the failed asset so it is not part of the export output
								 exportAssetIterator.remove();
								 break;
							 }
							 expAsset.setTransformed(jobResponse.getExportAsset().isTransformed());
							 expAsset.setMasterFile(jobResponse.getExportAsset().getMasterFile());
							 expAsset.setSupportingFiles(jobResponse.getExportAsset().getSupportingFiles());
							 break;
						}
					}
				}
			}
	
			// Renaming runs before the emptiness check, so content files get their original names
			// back even when every asset failed.
			renameWorkingAreaFilesToOriginalNames(jobContext);
			
			// The list is empty here only if every asset was removed above as a failed
			// transformation.
			if(exportJobData.getExportAssetList().isEmpty())
			{
				throw new BaseTeamsException("message.error.export.no-assets-could-be-exported", "All assets failed transformation");
			}
	
			/** move transformed files to the working area*/
			moveTransformedFilesToWorkingArea(exportJobData, jobContext);
	
			/** delete the empty folders left in the working area**/
			deleteGeneratedFolders(exportJobData);
	
			/** update the export results **/
			ExportTaskHelper.updateResultInfo(exportJobData, exportRequest);
	
			log.debug("updating ExportProcessContext");
			ExportTaskHelper.updateExportJobContext(exportRequest, exportList, exportJobData, securitySession);
	
			//Send ASSET_TRANSFORMATIONS_COMPLETE Event notification
			ExportEventUtil.sendAssettransformationsCompleteEvent(exportRequest, Long.toString(exportJobData.getJobId()), exportList.getName(), securitySession);
			log.trace("<<completeExportProcessingStep");
		}
		catch(BaseTeamsException bte){
			//Send EXPORT_JOB_FAILED Event notification
			try{
				// A failure to send the event is only logged, so the original exception is still
				// the one rethrown.
				ExportEventUtil.sendExportJobFailedEvent(exportRequest,exportList, exportJobData, bte, securitySession);
			}catch(BaseTeamsException e){
				LogUtils.logException(e, "Unable to send export job failed event", true);
			}
			
			throw bte;
		}
		catch (Throwable t) 
		{
			// Any other throwable, including runtime exceptions, is logged and wrapped so callers
			// only see BaseTeamsException. No export-failed event is sent on this path.
			log.error("An unknown error occurred:"+ExceptionUtils.getStackTrace(t));
			throw new BaseTeamsException("unknown-error-occurred",t.getMessage(),t);
		}finally
		{
			if(LogUtils.IS_SESSION_LOGGING_ENABLED)
			{
				LogUtils.clearSessionLogData("ASYNC-SERVER");
			}
		}
		
		return StepStatus.COMPLETED;
	}


	/**
	 * Looks only at the direct subdirectories of the working dir and deletes a folder only when it
	 * has no entries at all. Nested empty folders inside a non-empty folder are kept. The working
	 * dir is always used here, even when files were moved to the export dir.
	 */
	private void deleteGeneratedFolders(ExportJobData exportJobData) throws BaseTeamsException {

		File workingDir = exportJobData.getExportResult().getWorkingDir();
		try{
			File[] generatedFolders = workingDir.listFiles(new FileFilter()  { 
				@Override
				public boolean accept(File pathname) {
					return pathname.isDirectory();
				}
			});

			if(generatedFolders != null){
				for(File dir : generatedFolders){
					if(dir.listFiles().length == 0){
						log.debug("Deleting folder:"+dir.getAbsolutePath());
						FileUtils.deleteDirectory(dir);
					}
				}
			}
		}catch(IOException e){
			throw new BaseTeamsException("unable-to-delete-folder",e.getMessage(),e);
		}
	}


	@SuppressWarnings("unchecked")
	private void renameWorkingAreaFilesToOriginalNames(JobContext jobContext) throws BaseTeamsException
	{
		try{
			// The map is keyed by each original path, with the renamed path as its value, and
			// every renamed file is moved back to its key. A missing wrapper or an empty map makes
			// this a no-op.
			MapContextWrapper<String> mapWrapper = (MapContextWrapper<String>)getDataFromContext("{originalToRenamedFiles}", jobContext);
			if(mapWrapper != null)
			{
				Map<String, String> originalToRenamedFiles = mapWrapper.getMapData();
				if(originalToRenamedFiles != null && !originalToRenamedFiles.isEmpty())
				{
					log.info("Renaming the files in working area to original names after transformations..");
					for(String originalFile : originalToRenamedFiles.keySet())
					{
						String renamedFile = originalToRenamedFiles.get(originalFile);
						log.debug("Moving the file:"+renamedFile+" to:"+originalFile);
						com.eldanex.common.io.FileUtils.moveFile(new File(renamedFile), new File(originalFile), false);
					}
				}
			}
		}catch(IOException e)
		{
			throw new BaseTeamsException(ErrorCode.COMMON.FILE_MOVE_FAILED, "Unable to rename content files before/after transformations", e);
		}
	}


	private void moveTransformedFilesToWorkingArea(ExportJobData expJobdata, JobContext jobContext) throws BaseTeamsException {

		List<ExportAsset> exportAssets = expJobdata.getExportAssetList();
		File workingDir = null;
		// When no working area is used, transformed files go straight into the export dir instead.
		if(expJobdata.isWorkingAreaUsed()){
			workingDir = expJobdata.getExportResult().getWorkingDir();
		}else //Move files to root folder, if working area is not configured
		{
			//set exportDir as working dir
			workingDir = expJobdata.getExportResult().getExportDir();
		}
		log.debug("Export working area set to:"+workingDir.getAbsolutePath());

		try{
			for(ExportAsset expAsset : exportAssets)
			{
				File masterFile = expAsset.getMasterFile();
				List<File> supportingFiles = expAsset.getSupportingFiles();
				// A non-blank relative path places the asset's files in a subfolder. For example,
				// "images/a" gives workingDir/images/a, while a blank path uses workingDir itself.
				File assetWorkingDir = (StringUtils.isNotBlank(expAsset.getRelativePath())?  new File(workingDir, expAsset.getRelativePath()) : workingDir);

				if(masterFile != null)
					expAsset.setMasterFile(moveTransformedFile(masterFile, assetWorkingDir, 0));

				if(supportingFiles != null)
				{
					// The list is rebuilt in the same order with the moved locations, because a
					// move may change a file's name.
					List<File> suppFiles = new ArrayList<File>();
					for(File sFile : supportingFiles)
					{
						File movedFile = moveTransformedFile(sFile,assetWorkingDir, 0);
						suppFiles.add(movedFile);
					}
					expAsset.setSupportingFiles(suppFiles);
				}
			}
		}catch(IOException e)
		{
			throw new BaseTeamsException(ErrorCode.COMMON.FILE_MOVE_FAILED, "Unable to rename content files before/after transformations", e);
		}
	}

	/**
	 * Returns the file's new location. A file already at its target is returned untouched. If a
	 * same-named file exists, a unique name is chosen from the names already in the folder. A
	 * FileAlreadyExistsException triggers a 3-second wait and a recursive retry, counting from 0.
	 * The retry runs while the incremented count is at most 5, so there are six attempts in all.
	 * After that the method returns null, and the caller stores that null.
	 */
	private File moveTransformedFile(File generatedFile, File workingDir, int retryCount) throws IOException {

		File targetFile = null;
		try{
			log.debug("Moving the file:"+generatedFile.getAbsolutePath()+" to:"+workingDir.getAbsolutePath());
			targetFile = new File(workingDir, generatedFile.getName());
			if(generatedFile.equals(targetFile))
				return generatedFile;
			if(targetFile.exists())
			{
				String outputFileUniqueName = FilenameConflictUtils.generateUniqueFilename(generatedFile.getName(), FilenameConflictUtils.collectFilenames(workingDir));
				log.debug("Unique file name generated:"+outputFileUniqueName);
				targetFile = new File(workingDir, outputFileUniqueName);
			}	
			com.eldanex.common.io.FileUtils.moveFile(generatedFile, targetFile, false);	

		}catch(FileAlreadyExistsException fe)
		{
			try{
				log.warn("File name collision for file:"+generatedFile);
				targetFile = null;
				retryCount++;
				Thread.sleep(3000);
				log.info("Retry moving the generated file with a unique name..");
			}catch(InterruptedException e){
				// An interrupted sleep is only logged, and the retry still goes ahead.
				log.error("Unable to invoke thread sleep:"+e.getStackTrace());
			}

			if(retryCount <= 5)
				targetFile = moveTransformedFile(generatedFile, workingDir, retryCount);
		}

		return targetFile;
	}
}
