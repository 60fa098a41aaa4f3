/*
 * Runs one export transformer over a single export asset and, on success, replaces the asset's
 * master and supporting files with the transformed ones. executeTask loads the transformer entity
 * by id in export mode, starts from its declared arguments and overlays any caller-supplied
 * values. For video or audio assets with a job id set, it rewrites the working-directory argument
 * to a per-job, per-asset staging path. It then picks an output file name from the master content
 * info or from object-name metadata, wraps the asset and calls the transformer. A failed
 * transformation is only logged; a successful one publishes a conversion event unless the request
 * suppresses events.
 */
package com.eldanex.server.export.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.metadata.services.AssetMetadataServices;
import com.eldanex.common.MetadataFieldConstants;
import com.eldanex.common.NameValue;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.event.Event;
import com.eldanex.event.EventConstants;
import com.eldanex.event.EventPublisher;
import com.eldanex.export.ExportAsset;
import com.eldanex.export.util.ExportUtil;
import com.eldanex.metadata.MetadataCollection;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.plugin.ServerPluginResources;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.transformer.ExportTransformationResult;
import com.eldanex.server.transformer.ExportTransformer;
import com.eldanex.server.transformer.TransformerAssetWrapper;
import com.eldanex.server.transformer.entity.TransformerInfoEntity;
import com.eldanex.server.transformer.task.RetrieveTransformerInfoEntityTask;
import com.eldanex.transformer.TransformerArgument;
import com.eldanex.transformer.TransformerArguments;
import com.eldanex.transformer.TransformerConstants;
import com.eldanex.video.VideoTranscodeHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PerformAssetExportTransformationTask extends TeamsTask {

	private static final Log log = LogFactory.getLog(PerformAssetExportTransformationTask.class);
	
	/**
	 * Updated in place on success; the returned TaskResult carries no result object.
	 */
	private ExportAsset _exportAsset;
	private TransformerArguments _transformerArguments;
	private File _workingDir;
	/**
	 * Optional and set only through setJobId; while it is null the staging-directory rewrite is
	 * skipped.
	 */
	private String _jobId;
	
	/**
	 * Constructor.
	 * 
	 * @param exportAsset			ExportAsset instance.
	 * @param transformerArguments	TransformerArguments instance.
	 * @param workingDir			Working directory for transformation processing.
	 */
	public PerformAssetExportTransformationTask(ExportAsset exportAsset, TransformerArguments transformerArguments, File workingDir)
	{
		_exportAsset = exportAsset;
		_transformerArguments = transformerArguments;
		_workingDir = workingDir;
	}
	
	/* (non-Javadoc)
	 * @see com.eldanex.server.common.task.TeamsTask#executeTask(com.eldanex.server.common.task.TaskRequest, com.eldanex.security.SecuritySession)
	 */
	@Override
	protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {

		log.trace(">>executeTask()");
		
		if (log.isDebugEnabled())
			log.debug("Transforming asset " + _exportAsset.getAssetId() + " with transformer " + _transformerArguments);
		
		// Retrieve the transformer instance by id
		TransformerInfoEntity transEntity = getTransformerInstance(_transformerArguments.getTransformerId(), request, session);		
		ExportTransformer transformer = (ExportTransformer) transEntity.getTransformer();

		List<TransformerArgument> args = null;

		// Copy argument info from the TransformerInfo entity
		if (args == null)
		{
			// args starts as the transformer's declared argument list, and its values are
			// overridden from the caller's arguments only when a non-empty list is supplied.
			args = transEntity.getTransformerInfo().getArguments();
		}
		
		// Override default argument values
		if (_transformerArguments.getArguments() != null
				&& !_transformerArguments.getArguments().isEmpty())
			ExportUtil.buildTransformerArguments(_transformerArguments, args);

		AssetIdentifier assetId = _exportAsset.getAssetId();

		// The staging rewrite applies only when a job id is set and the content type is exactly
		// VIDEO or AUDIO, compared case-sensitively.
		if (_jobId!=null && _exportAsset.getAsset()!=null && _exportAsset.getAsset().getContentType()!=null && (_exportAsset.getAsset().getContentType().equals("VIDEO")||_exportAsset.getAsset().getContentType().equals("AUDIO")))
		{
				
			if(VideoTranscodeHelper.isVideoClipAsset(_exportAsset.getAsset()))
			{
				//for clip assets, use the parent video asset id in the staging directory
				MetadataCollection[] collectionArray = VideoTranscodeHelper.getVideoMetadata(_exportAsset.getAsset().getAssetId(), session);
				String parentVideoAssetId = null;
				if (collectionArray!=null && collectionArray.length > 0)
				{
					// For a clip, assetId is replaced by the parent asset id read from the first
					// metadata collection, so both the staging path and the object-name lookup
					// below use the parent.
					parentVideoAssetId = VideoTranscodeHelper.getClipParentAssetId(collectionArray[0], session);
					
					assetId = new AssetIdentifier(parentVideoAssetId);
				}
				else
				{
					// A clip whose video metadata comes back null or empty fails the whole task.
					throw new BaseTeamsException("message.error.video.clip.master.asset.not.found" + _exportAsset.getAsset().getName(), "Unable to retrieve parent video of Clip " + _exportAsset.getAsset().getName());
				}
			}
			
			// The argument at index 1 is treated as the working directory. Its default value gets
			// the job id and asset id appended, so "/staging" with job "j1" and asset "a7" becomes
			// "/staging/j1/a7" where the separator is "/".
			TransformerArgument workingDirectory = args.get(1);
			String stagingDirectory = workingDirectory.getDefaultValue();
			stagingDirectory = stagingDirectory + File.separator + getJobId() + File.separator + assetId.asString() ;
			workingDirectory.setDefaultValue(stagingDirectory);
		}

		String outputFileName = null;
		// Non-clip assets take the master content name when master content info is present; clips
		// always go to the metadata lookup.
		if(!VideoTranscodeHelper.isVideoClipAsset(_exportAsset.getAsset()))
		{
			//use the master content name
			if(_exportAsset.getAsset().getMasterContentInfo()!=null)
			{
				outputFileName = _exportAsset.getAsset().getMasterContentInfo().getName();
			}
		}	
		// if still not found get from metadata
		if(outputFileName==null)
		{
			// The lookup fetches only the object-name field for assetId, which for a clip is the
			// parent's id; an empty result leaves the output name null.
			TeamsIdentifier[] metadataFields = new TeamsIdentifier[1];
			metadataFields[0] = MetadataFieldConstants.METADATA_FIELD_ID__OBJECT_NAME;
			
			
			AssetIdentifier[] assetIdList = new AssetIdentifier[] { assetId };
			
			MetadataCollection []  collection = AssetMetadataServices.getInstance().retrieveMetadataForAssets(assetIdList, metadataFields, null, session);
			
			if(collection.length > 0)
			{
				outputFileName = VideoTranscodeHelper.getObjectName(collection[0], session);
			}
		}

		TransformerAssetWrapper wrapper = new TransformerAssetWrapper(_exportAsset.getAsset(), _exportAsset.getMasterFile(), _exportAsset.getSupportingFiles());
		wrapper.setOutputFileName(outputFileName);
		ServerPluginResources resources = new ServerPluginResources(request.getStorageContext(), session);

		ExportTransformationResult result = transformer.transformAssetForExport(wrapper, _workingDir, args, resources);
		
		
		if (log.isDebugEnabled())
			log.debug("Transformation result: " + result);

		// A failure is logged at warn level and not thrown, so the task returns normally and the
		// asset keeps its files.
		if (!result.isTransformationSuccessful())
		{
			log.warn("Transformation of asset " + _exportAsset.getAssetId() + " failed. Transformation result = " + result);
		}
		else
		{
			// The transformed files replace the asset's files before the event is built, so the
			// event reports the new master file name.
			_exportAsset.setMasterFile(result.getTransformedMasterContentFile());
			_exportAsset.setSupportingFiles(result.getTransformedSupportingContentFileList());

			if (!request.isEventSendingSuppressed())
			{
				sendAssetConvertedExportEvent(_exportAsset, session);
			}
		}

		log.trace("<<executeTask()");
		
		return new TaskResult();
	}

	/**
	 * Loads the transformer in EXPORT mode through RetrieveTransformerInfoEntityTask; the caller
	 * casts its transformer to ExportTransformer.
	 */
	private TransformerInfoEntity getTransformerInstance(TeamsIdentifier transformerId, TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		//first retrieve the transformer object
		RetrieveTransformerInfoEntityTask retTask = new RetrieveTransformerInfoEntityTask(transformerId,TransformerConstants.TRANSFORMER_MODE.EXPORT);
		
		TransformerInfoEntity transEntity = (TransformerInfoEntity) retTask.execute(request, session).getResultObject();
		return transEntity;
	}
	/* (non-Javadoc)
	 * @see com.eldanex.server.common.task.TeamsTask#validateRequestAndParameters(com.eldanex.server.common.task.TaskRequest, com.eldanex.security.SecuritySession)
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {

		// The job id is not checked because it is optional.
		super.assertParameterNotNull("exportAsset", _exportAsset);
		super.assertParameterNotNull("transformerArguments", _transformerArguments);
		super.assertParameterNotNull("workingDir", _workingDir);
	}
	
	/**
	 * 
	 * @param exportAsset The export asset.
	 */
	public void setExportAsset(ExportAsset exportAsset)
	{
		_exportAsset = exportAsset;
	}
	
	/**
	 * 
	 * @param transformerArguments The transformer arguments.
	 */
	public void setTransformerArguments(TransformerArguments transformerArguments)
	{
		_transformerArguments = transformerArguments;
	}

	private void sendAssetConvertedExportEvent(ExportAsset exportAsset, SecuritySession session)
		throws BaseTeamsException
	{
		// No event is sent when the transformed master file is null. The event records the
		// original working-area master file name as From and the new master file name as To.
		if (exportAsset.getMasterFile() != null)
		{
			Event event = new Event(EventConstants.EventContextType.INFO, 6, EventConstants.ASSET_EXPORT_CONVERSION_STATUS_EVENT_ID);
			event.setObjectType("ASSET");
			event.setObjectId(exportAsset.getAssetId().asString());
			event.setObjectName(exportAsset.getAsset().getName());
			event.setMessage("Asset is being converted on Export");
			List<NameValue> dataList = new ArrayList<NameValue>(2);
			dataList.add(new NameValue("From", exportAsset.getOriginalWorkingAreaMasterFile().getName()));
			dataList.add(new NameValue("To", exportAsset.getMasterFile().getName()));
			event.setData(dataList);
			EventPublisher.sendTeamsEvent(event, false, session);
		}
	}

	/**
	 * @return the jobId
	 */
	public String getJobId() {
		return _jobId;
	}

	/**
	 * @param jobId the jobId to set
	 */
	public void setJobId(String jobId) {
		this._jobId = jobId;
	}
}
