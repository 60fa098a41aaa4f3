/*
 * Runs one export transformer over a single export asset and, when it succeeds, replaces the
 * asset's master and supporting files with the transformer's output. executeTask looks up the
 * transformer entity, merges the caller's argument values into the entity's argument list, and
 * then picks an output file name. For video or audio assets it also builds a per-job, per-asset
 * staging directory, but only when setJobId was called before execution. It then chooses a working
 * directory, calls the transformer, and on success updates the export asset and publishes a
 * conversion event. The result it returns carries no data, so callers read the outcome from the
 * mutated ExportAsset.
 */
package com.eldanex.server.export.task;

import com.eldanex.asset.AssetIdMap;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.MetadataFieldConstants;
import com.eldanex.common.NameValue;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.event.Event;
import com.eldanex.event.EventConstants;
import com.eldanex.event.EventPublisher;
import com.eldanex.export.ExportAsset;
import com.eldanex.export.util.ExportUtil;
import com.eldanex.manageddirectory.ManagedDirectory;
import com.eldanex.metadata.MetadataCollection;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.metadata.task.RetrieveMetadataTask;
import com.eldanex.server.common.plugin.ServerPluginResources;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.manageddirectory.task.CreateManagedDirectoryTask;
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

/**
 * Takes an Export Asset and runs the transformer specified for  
 * execution in the export.  This supports tranformers that convert
 * the asset in addition to making scaled copies of an asset.
 */
public class PerformAssetExportTransformationTask extends TeamsTask
{
    private static final Log log = LogFactory.getLog(PerformAssetExportTransformationTask.class);

    
    private ExportAsset _exportAsset;
    private TransformerArguments _transformerArguments;
    private File _workingDir;
    
    /**
     * Job id used to build the video staging path and named location; it stays null unless
     * setJobId is called, and while null the whole video staging step is skipped.
     */
    private String _jobId;
    /**
     * Construct a PerformAssetExportTransformationTask instance that will run
     * the export transformation specified for the <code>exportAsset</code>
     * specified.
     */
    public PerformAssetExportTransformationTask(ExportAsset exportAsset, TransformerArguments transformerArguments, File workingDir)
    {
        // The constructor stores the three inputs without checking them;
        // validateRequestAndParameters rejects any of them that is still null before execution.
        _exportAsset = exportAsset;
        _transformerArguments = transformerArguments;
        _workingDir = workingDir;
    }

    @Override
    protected TaskResult executeTask(
        TaskRequest request, SecuritySession session)
	    throws BaseTeamsException
    {
        log.trace(">>executeTask()");
        
        if (log.isDebugEnabled())
        {
            log.debug("Transforming asset " + _exportAsset.getAssetId() 
                + " with transformer " + _transformerArguments);
        }
        // Retrieve information for the transformer we are using in this task.
        TransformerInfoEntity transEntity = getTransformerInstance(_transformerArguments.getTransformerId(), request, session);
        ExportTransformer transformer = 
            (ExportTransformer) transEntity.getTransformer();
        // Retrieve Transformer arguments or retrieves the default
        List<TransformerArgument> args = null; 
        if (args == null)
        {
            // The argument list always starts from the transformer's registered arguments, whose
            // default values are then overwritten by the caller's values when the caller supplied
            // any.
            args = transEntity.getTransformerInfo().getArguments();
        }
        if (_transformerArguments.getArguments() != null && !_transformerArguments.getArguments().isEmpty())
        {
            // This only runs when the caller gave a non-empty argument list; with none, the
            // transformer runs on its registered defaults.
            ExportUtil.buildTransformerArguments(_transformerArguments, args);
        } 
        
        // The asset id can be swapped below for the parent video's id, and that id then drives
        // both the staging path and the object-name metadata lookup.
        AssetIdentifier assetId = _exportAsset.getAssetId();
        
        // Adjust output working directory
        // For each video asset (in video job), create its own working directory
        if (_jobId != null && _exportAsset.getAsset() != null && _exportAsset.getAsset().getContentType() != null
        		&& (_exportAsset.getAsset().getContentType().equals("VIDEO") || _exportAsset.getAsset().getContentType().equals("AUDIO")))
        {
            //Get the parent Video for this clip
            if (VideoTranscodeHelper.isVideoClipAsset(_exportAsset.getAsset()))
            {
                //this is Video Clip asset
                //retrieving metadata
                MetadataCollection[] collectionArray = VideoTranscodeHelper.getVideoMetadata(_exportAsset.getAsset().getAssetId(), session);
                String parentVideoAssetId =  null; 
                if(collectionArray != null && collectionArray.length>0)
                {
                	// Only the first metadata collection is used to find the parent; an empty or
                	// null result aborts the task with an exception instead of falling back to the
                	// clip's own id.
                	parentVideoAssetId = VideoTranscodeHelper.getClipParentAssetId(collectionArray[0],session);
                	assetId = new AssetIdentifier(parentVideoAssetId);
                }
                else
                {
                    throw new BaseTeamsException("message.error.video.clip.master.asset.not.found" + _exportAsset.getAsset().getName(), "Unable to retrieve parent video of Clip " + _exportAsset.getAsset().getName());
                }
            }
            
            // Takes the argument at index 1 as the working directory, so the transformer's
            // argument list must have at least two entries in that order.
            TransformerArgument workingDirectory = args.get(1);
            String stagingDirectory = workingDirectory.getDefaultValue();

            // Appends job and asset folders to the configured base, for example base "/staging",
            // job "42" and asset "A1" give "/staging/42/A1" on a system that uses "/" as its
            // separator.
            stagingDirectory = stagingDirectory + File.separator + getJobId() + File.separator + assetId.asString();
            // The extended path is written back as the argument's default value, and that is the
            // value the transformer receives in args.
            workingDirectory.setDefaultValue(stagingDirectory);
            
            CreateManagedDirectoryTask createManagedDirectoryTask = 
                new CreateManagedDirectoryTask("VIDEO_FILE_STAGING_AREA", null, getJobId());
            
            // Registers a managed directory under the job id as named location in the video
            // staging area; only its id and expiration are logged.
            ManagedDirectory managedDirectory = createManagedDirectoryTask.execute(request, session).getResultObject();
            
            log.info("....created video staging dir " + stagingDirectory + " namedLocation " + getJobId()  + " managedDirectory " + managedDirectory.getManagedDirectoryId() + " " + managedDirectory.getExpiration().toString());
        }
        
        // Use the master content name unless this is a video clip; otherwise fall back to the object name metadata
        String outputFileName = null;
        // Clips never use the master content name, so for a clip, or an asset without master
        // content info, the name comes from object-name metadata instead.
        if (!VideoTranscodeHelper.isVideoClipAsset(_exportAsset.getAsset()) && _exportAsset.getAsset().getMasterContentInfo() != null)
        {
        	outputFileName = _exportAsset.getAsset().getMasterContentInfo().getName();
        }
        if(outputFileName == null)
        {
        	TeamsIdentifier[] metadataFields = new TeamsIdentifier[1];
			metadataFields[0] = MetadataFieldConstants.METADATA_FIELD_ID__OBJECT_NAME; 
			
			//Create an AssetIdentifer array of length= 1
			AssetIdentifier[] assetIdList = {assetId};
			// Asks only for the object-name field of the single id in assetIdList, with
			// multilingual values loaded.
			RetrieveMetadataTask task = new RetrieveMetadataTask(assetIdList, metadataFields, null);
			task.setLoadMultilingualMetadata(true);
			TaskResult<AssetIdMap<MetadataCollection>> taskResult = task.execute(request, session);
			if (!taskResult.isResultSuccessful())
			{
				throw new BaseTeamsException("messsage.error.asset.cant-load-metadata", "Unable to retreive metadata");
			}
			
			AssetIdMap metaMap = taskResult.getResultObject();
			MetadataCollection[] collection = new MetadataCollection[assetIdList.length];
			
			// The array always has length one here, so only collection[0] is filled and later
			// read.
			for(int i=0; i<collection.length; i++)
			{
				collection[i] = (MetadataCollection) metaMap.getAssociatedObjectForAssetId(assetIdList[i]);
			}
			if(collection.length > 0)
			{
				// The returned name can still be null, and that null is passed on to the wrapper
				// unchanged.
				outputFileName = VideoTranscodeHelper.getObjectName(collection[0], session);
			}
        }
        
        // Perform the transformation.
        TransformerAssetWrapper wrapper = 
            new TransformerAssetWrapper(_exportAsset.getAsset(), 
            	_exportAsset.getMasterFile(), _exportAsset.getSupportingFiles());
        
        wrapper.setOutputFileName(outputFileName);
        // Lets build the transformer resources
        ServerPluginResources resources = new ServerPluginResources(request.getStorageContext(), session);
        File updatedAssetWorkingDir = _workingDir;
        // Use the directory of the master file as the working directory
        // when that file exists.
        if (wrapper.getMasterFile() != null && wrapper.getMasterFile().getAbsoluteFile() != null &&
        	wrapper.getMasterFile().getAbsoluteFile().exists())
        {
            // When the master file exists on disk its parent directory replaces the configured
            // working directory; otherwise the constructor's directory is used.
            updatedAssetWorkingDir = wrapper.getMasterFile().getAbsoluteFile().getParentFile();
        }      
        // Now execute the transformer
        ExportTransformationResult result = transformer.transformAssetForExport(
            wrapper, updatedAssetWorkingDir, args, resources);
        if (log.isDebugEnabled())
        {
            log.debug("Transformation result: " + result + " at _workingDir " + updatedAssetWorkingDir);
        }
        // Check for successful transformation
        if (!result.isTransformationSuccessful())
        {
            // A failed transformation only logs a warning; no exception is thrown and the export
            // asset keeps its previous files.
            log.warn("Transformation of asset " + _exportAsset.getAssetId() 
                + " failed. Transformation result = " + result);
        }
        else
        {
            // We were successful so update 
            _exportAsset.setMasterFile(result.getTransformedMasterContentFile());
                //Set the list of supporting content
                _exportAsset.setSupportingFiles(result.getTransformedSupportingContentFileList());
                if (!request.isEventSendingSuppressed())
                {
                    // The event is skipped when the request suppresses event sending.
                    sendAssetConvertedExportEvent(_exportAsset, session);
                }
        }
        log.trace("<<executeTask()");
        // Return empty response.
        return new TaskResult();
    }
    

    /**
     * Get's the transformer instance for use in this task.
     */
    private TransformerInfoEntity getTransformerInstance(TeamsIdentifier transformerId, TaskRequest request, SecuritySession session)
        throws BaseTeamsException
    {
        // Looks the transformer up in EXPORT mode and returns the entity that holds both the
        // transformer instance and its argument definitions.
        RetrieveTransformerInfoEntityTask retTask = new RetrieveTransformerInfoEntityTask(
            transformerId, TransformerConstants.TRANSFORMER_MODE.EXPORT);
        TransformerInfoEntity transEntity =
            retTask.execute(request, session).getResultObject();
        return transEntity;
    }
   
    @Override
    protected void validateRequestAndParameters(
	    TaskRequest request, 
	    SecuritySession session)
    	throws BaseTeamsException
    {
        super.assertParameterNotNull("exportAsset", _exportAsset);
        super.assertParameterNotNull("transformerArguments", _transformerArguments);
        super.assertParameterNotNull("workingDir", _workingDir);
    }

    /**
     * access to the asset being transformed for this export call
     * @param exportAsset
     */
    public void setExportAsset(ExportAsset exportAsset)
    {
        _exportAsset = exportAsset;
    }
    
    /** Mutator for transformer arguments.
     * @param transformerArguments transformer arguments to give 
     * the transformer instance.
     */
    public void setTransformerArguments(TransformerArguments transformerArguments)
    {
        _transformerArguments = transformerArguments;
    }
    
    
    /**
     * Sends an Asset Converted event if this asset has a master file.
     * 
     * @param exportAsset
     */
    private void sendAssetConvertedExportEvent(ExportAsset exportAsset, SecuritySession session)
        throws BaseTeamsException
    {
        // No event is published when the export asset has no master file.
        if (exportAsset.getMasterFile() != null)
        {
            Event event = new Event(
                EventConstants.EventContextType.INFO, 6, EventConstants.ASSET_EXPORT_CONVERSION_STATUS_EVENT_ID);
            event.setObjectType("ASSET");
            event.setObjectId(exportAsset.getAssetId().asString());
            event.setObjectName(exportAsset.getAsset().getName());
            event.setMessage("Asset is being converted on Export");
            List<NameValue> dataList = new ArrayList<NameValue>(2);
            // The "From" entry takes its name from the original working-area master file and the
            // "To" entry from the new master file.
            dataList.add(new NameValue("From", exportAsset.getOriginalWorkingAreaMasterFile().getName()));
            dataList.add(new NameValue("To", exportAsset.getMasterFile().getName()));   
            event.setData(dataList);
            EventPublisher.sendTeamsEvent(event, false, session);
        }
    }

	public String getJobId()
	{
		return _jobId;
	}
	
	public void setJobId(String jobId)
	{
		this._jobId = jobId;
	}
}
