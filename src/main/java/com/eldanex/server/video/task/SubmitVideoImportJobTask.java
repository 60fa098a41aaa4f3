/*
 * Imports the assets described by a video import job's XML, then attaches the job's video metadata
 * to each imported asset. executeTask writes the XML string to a temp file and parses it into
 * ImportAsset objects. It can override their master-content mime type and metadata profile from
 * the job's VideoData, then runs ProcessImportJobTask. Next it loads the imported assets by import
 * job id and, for each one, locks it, runs SaveVideoMetadataTask and unlocks it in a finally
 * block. A lock or save failure throws BaseTeamsException and ends the loop, while an unlock
 * failure is only logged.
 */
package com.eldanex.server.video.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.imprt.AssetImportResult;
import com.eldanex.asset.imprt.ImportAsset;
import com.eldanex.asset.imprt.ImportJob;
import com.eldanex.asset.services.AssetDataLoadRequest;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.imprt.task.ProcessImportJobTask;
import com.eldanex.server.asset.imprt.task.RetrieveAssetsFromImportJobTask;
import com.eldanex.server.asset.legacy.task.LegacyRetrieveAllShortcutsTask;
import com.eldanex.server.asset.task.LockAssetsTask;
import com.eldanex.server.asset.task.UnlockAssetsTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.video.VideoAssetImportResult;
import com.eldanex.video.VideoData;
import com.eldanex.video.VideoImportJob;
import com.eldanex.xml.asset.AssetXmlParser;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.uoi.engine.Shortcut;

/**
 * This action takes a Video Import Job and does the following:
 * 1. writes the XML to a temp file
 * 2. imports the assets described by the XML file
 * 3. locks each imported video asset
 * 4. saves video metadata to the asset
 * 5. unlocks the asset
 * 
 * Later a <code>VideoAssetImportResult</code> will be created.
 *
 */
public class SubmitVideoImportJobTask extends TeamsTask<VideoAssetImportResult> {
	
	private static Log log = LogFactory.getLog(SubmitVideoImportJobTask.class);
	
	/**
	 * The job is the task's input; its VideoData is cached once and shared by every asset in the
	 * metadata loop.
	 */
	private VideoImportJob _videoImportJob;
	private VideoData _videoData;
	
	/**
	 * Constructor for SubmitVideoImportJobTask.
	 * 
	 * @param videoImportJob
	 */
	public SubmitVideoImportJobTask(VideoImportJob videoImportJob){
		_videoImportJob = videoImportJob;
		// The job must be non-null at construction, since its VideoData is read here straight
		// away.
		_videoData = _videoImportJob.getVideoData();
	}
	
	@Override
	protected TaskResult<VideoAssetImportResult> executeTask(TaskRequest request, SecuritySession session)
			throws BaseTeamsException {
		log.trace(">>SubmitVideoImportJobTask");
		// Each lock, save and unlock step overwrites this; it stays null only when no imported
		// asset is retrieved.
		TaskResult<VideoAssetImportResult> result = null;
		
		String xmlFile = _videoImportJob.getXmlFileAsString();

		File tempXmlFile;
		//create temp file from xml string
		try {
			// The parser reads from a file, so the XML string is first written to a uniquely named
			// file in the default temp directory.
			tempXmlFile = File.createTempFile("EldanexVideoImport", ".xml");

			FileWriter tempXmlFileWriter = new FileWriter(tempXmlFile);

			IOUtils.write(xmlFile, tempXmlFileWriter);

			tempXmlFileWriter.flush();
			tempXmlFileWriter.close();
		} catch (IOException e) {
			
			log.error("Could not create temp XML File for video import", e);
			
			// An IOException is converted to a BaseTeamsException with a message key, so callers
			// see the same exception type as for other import failures.
			throw new BaseTeamsException("message.error.import.writing.xml", "Could not create temp XML File for video import");
		}
		
		// The parsed ImportAsset list is what the mime type and profile overrides below modify and
		// what the ImportJob carries.
		List<ImportAsset> importAssets = AssetXmlParser.parseAssetXmlForImport(tempXmlFile,true,session);
		
		//if mimetype is set, use mimetype.
		String mimeType = _videoData.getMimeType();
		log.debug("Mime type for video data: "+mimeType);
		// A null mime type leaves whatever the XML gave; otherwise every asset's master content
		// gets the same type.
		if (mimeType != null) {
			for (ImportAsset asset : importAssets) {
				asset.getAsset().getAssetContentInfo().getMasterContent().setMimeType(mimeType);
			}
		}
			
		//if metadata profile is set, use the metadata profile
		String metadataProfile = _videoData.getMetadataProfileId();
		boolean metadataProfileFound = false;
		// The job holds a profile name, not an id, so it is resolved by an exact, case-sensitive
		// match on shortcut names; the first match wins, e.g. "News" matches a shortcut named
		// "News" but not "news".
		if(metadataProfile != null){
			log.debug("MetadataProfile for video import job: "+metadataProfile);
			
			//retrieve all shortcuts to find the id for the name
			LegacyRetrieveAllShortcutsTask getShortcuts = new LegacyRetrieveAllShortcutsTask();
			TaskResult getShortcutsResult = getShortcuts.execute(request, session);
			
			// If the shortcut lookup is unsuccessful no error is raised, metadataProfileFound
			// stays false and the import goes on without a profile.
			if(getShortcutsResult.isResultSuccessful()){
				Shortcut[] shortcuts = (Shortcut[])getShortcutsResult.getResultObject();
				for (int i=0;i<shortcuts.length;i++) {
					Shortcut shortcut = shortcuts[i];
					
					log.debug("Checking Shortcut: "+shortcut.getName());
					if(shortcut.getName().equals(metadataProfile) ) {
						log.debug("Shortcut found with metadataprofile name");
						TeamsIdentifier metadataProfileId = new TeamsIdentifier(shortcut.getId());
						for (ImportAsset asset : importAssets) {
							asset.setMetadataProfileId(metadataProfileId);
						}
						metadataProfileFound = true;
						break;
					}
				}
			}
		}
		// Both an unmatched name and a failed shortcut lookup end here with only a warning.
		if(!metadataProfileFound && metadataProfile!=null)
			log.warn("Invalid metadata profile name entered. Metadata profile will not be used: "+metadataProfile);
			
		ImportJob importJob = new ImportJob(importAssets);
		
		// The root content directory and default content data request come from the video job, not
		// from the XML.
		importJob.setRootContentDirectory(_videoImportJob.getRootContentDirectory());
		importJob.setDefaultContentDataRequest(_videoImportJob.getContentDataRequest());
		
		AssetImportResult assetImportResult;
		try {
			ProcessImportJobTask importJobTask = new ProcessImportJobTask(importJob);
			TaskResult importTaskResult = importJobTask.execute(request, session);		
			assetImportResult = (AssetImportResult) importTaskResult.getResultObject();
		
			// Only the job-level failure flag is checked and turned into an exception; per-asset
			// outcomes are not inspected here.
			if (assetImportResult.isJobFailed()) {
				throw new BaseTeamsException("message.error.import.import-failed","Import of Video Assets failed");
			}
			
		} catch (BaseTeamsException e) {
			// The exception is logged and rethrown unchanged, so callers see the original message
			// key.
			log.error("Import of Video Assets failed",e);
			throw e;
		}
		
		log.info("Import of video assets complete.");
		
		//Get the assets using the import result and convert into asset entities
		RetrieveAssetsFromImportJobTask jobTask = new RetrieveAssetsFromImportJobTask(assetImportResult.getImportJobId(),new AssetDataLoadRequest());
		// The assets are reloaded by the import job id with a default AssetDataLoadRequest, giving
		// entities that the lock, save and unlock tasks can take.
		TaskResult retrieveAssetResult = jobTask.execute(request, session);
		
		List<AssetEntity> videoAssetEntities = (List<AssetEntity>)retrieveAssetResult.getResultObject();
		AssetIdentifier currentVideoAssetId;
		AssetEntity currentVideoAssetEntity;
		for (Iterator<AssetEntity> iter = videoAssetEntities.iterator(); iter
				.hasNext();) {
			currentVideoAssetEntity = iter.next();
			
			currentVideoAssetId = currentVideoAssetEntity.getAsset().getAssetId();
			//lock the asset
			try {
				// An unsuccessful lock result and a thrown exception are both logged and rethrown;
				// the save's try block has not been entered yet, so no unlock is attempted for
				// this asset.
				result = lockAsset(currentVideoAssetEntity, request, session);
				
				if(!result.isResultSuccessful()){
					StringBuilder builder = new StringBuilder(
					"Failed to get asset lock for video asset [");
					builder.append(currentVideoAssetId);
					builder.append("].");
					log.error(builder.toString());
					throw new BaseTeamsException("message.error.import.import-failed",builder.toString());
				}
			} catch (BaseTeamsException e) {
				StringBuilder builder = new StringBuilder(
						"Failed to get asset lock for asset [");
				builder.append(currentVideoAssetId);
				builder.append("].");
				log.error(builder.toString(),e);
				throw e;
			}
			
			try{
				//change the content source to external.
				_videoData.setContentSource("External");
				SaveVideoMetadataTask videoMetadataTask = new SaveVideoMetadataTask(currentVideoAssetEntity, _videoData);
				
				result = videoMetadataTask.execute(request, session);
					
				if(!result.isResultSuccessful()){
					StringBuilder builder = new StringBuilder(
					"Unable to save video metadata after video import for asset [");
					builder.append(currentVideoAssetId);
					builder.append("].");
					log.error(builder.toString());
					throw new BaseTeamsException("message.error.import.import-failed",builder.toString());
				}
			}catch (BaseTeamsException e) {
				StringBuilder builder = new StringBuilder(
						"Unable to save video metadata after video import for asset [");
				builder.append(currentVideoAssetEntity);
				builder.append("].");
				log.error(builder.toString(),e);
				throw e;
			}
			finally{
				// This runs after a successful save and after a thrown one, and it replaces the
				// save's result, so a successful iteration leaves result holding the unlock
				// result.
				result = unlockAsset(currentVideoAssetEntity, request, session);
				
				// An unlock failure is logged but not thrown, so the loop goes on to the next
				// asset.
				if(!result.isResultSuccessful()){
					StringBuilder builder = new StringBuilder(
					"Failed to unlock video asset [");
					builder.append(currentVideoAssetId);
					builder.append("].");
					log.error(builder.toString());
				}else{
					// The save success message is logged only when the unlock also succeeds.
					log.info("Save Video Metadata for assetId:"+currentVideoAssetId+" successful.");
				}
			}
		}
		
		//set the asset import result for return and return the result.
		VideoAssetImportResult videoAssetImportResult = new VideoAssetImportResult(assetImportResult);
		log.trace("<<SubmitVideoImportJobTask()");
		// The returned result is the last unlock result, carrying the import result as its object.
		// With no retrieved assets the retrieve result is used instead.
		if (result == null) {
			result = retrieveAssetResult;
		}
		result.setResultObject(videoAssetImportResult);
		return result;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		// Both the job and its XML string must be present, since executeTask writes and parses
		// that XML.
		assertParameterNotNull("Video Import Job", _videoImportJob);
		assertParameterNotNull("Video Import Job XML File", _videoImportJob.getXmlFileAsString());
	}
	
	/**
	 * Wraps the single entity as an array for the bulk lock task, and runs it under a new
	 * TaskRequest that carries only the caller's storage context.
	 */
	private TaskResult lockAsset(AssetEntity assetEntity, TaskRequest request, SecuritySession session) throws BaseTeamsException {		
		log.trace(">>>LockAsset");
		LockAssetsTask task = new LockAssetsTask(assetEntity.asArray());
		TaskRequest lockRequest = new TaskRequest(request.getStorageContext());
		TaskResult result = task.execute(lockRequest, session);	
		log.trace("<<<LockAsset");
		return result;
	}
	
	/**
	 * Mirrors lockAsset, building the same kind of storage-context-only request for the bulk
	 * unlock task.
	 */
	private TaskResult unlockAsset(AssetEntity assetEntity, TaskRequest request, SecuritySession session) throws BaseTeamsException {
		log.trace(">>>UnlockAsset");
		UnlockAssetsTask task = new UnlockAssetsTask(assetEntity.asArray());
		TaskRequest lockRequest = new TaskRequest(request.getStorageContext());
		TaskResult result = task.execute(lockRequest, session);	
		log.trace("<<<UnlockAsset");
		return result;
	}

}
