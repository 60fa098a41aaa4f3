/*
 * Runs a whole-job export transformer over every transformed file and asset wrapper of an export,
 * together with the export XML file. The constructor copies the transformer id and the positional
 * argument values out of TransformerArguments. executeTask gets the transformer entity and
 * overlays those values onto the entity's argument definitions in order. It then calls
 * transformJobContent and wraps its result in a TaskResult. The YouTube delivery transformer gets
 * an entity assembled in place; every other id is retrieved through a lookup task in EXPORT_JOB
 * mode.
 */
package com.eldanex.server.export.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.bulk.BulkProcessingResult;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.export.ExportElement;
import com.eldanex.export.ExportList;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.plugin.ServerPluginResources;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.transformer.ExportJobTransformationResult;
import com.eldanex.server.transformer.ExportJobTransformer;
import com.eldanex.server.transformer.TransformerAssetWrapper;
import com.eldanex.server.transformer.entity.TransformerInfoEntity;
import com.eldanex.server.transformer.impl.DelivertoYouTubeExportJobTransformer;
import com.eldanex.server.transformer.task.RetrieveTransformerInfoEntityTask;
import com.eldanex.transformer.ArgumentDataType;
import com.eldanex.transformer.ArgumentDisplay;
import com.eldanex.transformer.ArgumentOptionType;
import com.eldanex.transformer.TransformerArgument;
import com.eldanex.transformer.TransformerArguments;
import com.eldanex.transformer.TransformerConstants;
import com.eldanex.transformer.TransformerInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PerformExportJobTransformationTask extends TeamsTask<ExportJobTransformationResult>
{
    private static final Log log = LogFactory.getLog(PerformExportJobTransformationTask.class);
    
    private List<TransformerAssetWrapper> _assetWrapperList = null;
    private TeamsIdentifier 	   		  _transformerId = null;
    private List<String>  				  _transformerArgList = null;
    private File						  _exportXMLFile = null;
    private File                  		  _workingdir = null;
    private List<File>					  _transformedFiles = null;
    private ExportList            		  _exportList = null;
	
    
    public PerformExportJobTransformationTask(
    		List<File> transformedFiles, 
    		List<TransformerAssetWrapper> assetWrapperList, 
    		TransformerArguments transformerArguments, 
    		File 				 exportXMLFile,
    		File 				 workingDir, 
    		ExportList 			 exportList)
    {
        _transformedFiles = transformedFiles;
        _assetWrapperList = assetWrapperList;
        // transformerArguments is dereferenced at once, so a null value fails here at construction
        // rather than in validation.
        _transformerId    = transformerArguments.getTransformerId();
        _transformerArgList = transformerArguments.getArguments();
        _exportXMLFile = exportXMLFile;
    	_workingdir = workingDir;
    	_exportList = exportList;
    }
    
    @Override
    protected void validateRequestAndParameters(TaskRequest request,
            SecuritySession session) throws BaseTeamsException
    {
    }

    @Override
	protected TaskResult<ExportJobTransformationResult> executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>>ExecuteTask. PerformExportTransformationTask.");
        if(log.isDebugEnabled())
            log.debug("Running Job transformer using transformer id [" 
                  + _transformerId + "].");
        
		TaskResult<ExportJobTransformationResult> taskResult = new TaskResult<ExportJobTransformationResult>();
		ServerPluginResources resources = new ServerPluginResources(request.getStorageContext(), session);
		TransformerInfoEntity transformerEntity = getExportTransformer(request, session);
		ExportJobTransformer exportJobTransformer = (ExportJobTransformer) transformerEntity.getTransformer();
		
		List<TransformerArgument> transformerArgs = transformerEntity.getTransformerInfo().getArguments();
	
		// Caller values are applied by position, so values ["a","b"] over three defined arguments
		// set the first two defaults and leave the third as registered, and any extra values past
		// the last argument are ignored.
		if (_transformerArgList != null && transformerArgs != null)
		{
			Iterator<String> argumentValues = _transformerArgList.iterator();
			for (TransformerArgument transformerArgument : transformerArgs) 
			{
				if (argumentValues.hasNext())
				{
					transformerArgument.setDefaultValue(argumentValues.next());
				}
			}
		}
		if(log.isDebugEnabled())
			log.debug(dumpTransformerArguments("Parameter Supplied Transformer Args", transformerArgs));
		
	    // The working directory, export XML file and export list are passed through unchanged,
	    // with the arguments as merged above.
	    ExportJobTransformationResult transResult = exportJobTransformer.
	    	transformJobContent(_transformedFiles, this._assetWrapperList, _exportXMLFile, _workingdir, transformerArgs, _exportList, resources);
	    taskResult.setResultObject(transResult);
	    
	    // Each element of the export list is recorded as a successful object, with the element
	    // id's string form turned into an asset identifier.
	    BulkProcessingResult result = taskResult.getResultDetails();
		// The export list is dereferenced here without a null check, so it must be set for the
		// task to complete.
		List<ExportElement> elementList = _exportList.getElementList();
		List<AssetIdentifier> assets = new ArrayList<AssetIdentifier>();
		for(ExportElement e : elementList)
		{
			assets.add(new AssetIdentifier(e.getElementId().asString()));
		}
		result.setSuccessfulObjects(assets);
		log.trace("<<<ExecuteTask. PerformExportTransformationTask.");
		return taskResult;
    }
    
    private TransformerArgument makeTransformerArgument(String arg)
    {
    	TeamsNumberIdentifier id = null;
    	TeamsNumberIdentifier legacyTransformerId = null;
    	TeamsIdentifier transformerId = null;
    	String name = null;
    	String description = null;
    	ArgumentDataType dataType = null;
    	ArgumentOptionType optionType = null;
    	ArgumentDisplay display = null;
    	String defaultValue = null;
    	Boolean	required = null;
    	Integer argNumber = null;
    	String	argOption = arg;
    	Integer guiNumber = null;
    	String guiComments = null;
    	Integer maxLength = null;
    	
    	return new TransformerArgument(id, legacyTransformerId, transformerId, name, description, dataType, optionType, display, defaultValue, required, argNumber, argOption, guiNumber, guiComments, maxLength);
    }
    
    /**
     * Retrieve the job transformer
     * @param request
     * @param session
     * @return the transformer entity
     * @throws BaseTeamsException
     */
    private TransformerInfoEntity getExportTransformer(TaskRequest request, SecuritySession session)
		throws BaseTeamsException
	{
        // The YouTube delivery transformer is built directly instead of being retrieved.
		RetrieveTransformerInfoEntityTask retrieveTransformerTask = null; 

		// The lookup task is set up on every call but executed only for ids other than the YouTube
		// delivery transformer.
		retrieveTransformerTask = new RetrieveTransformerInfoEntityTask();
		retrieveTransformerTask.setTransformerMode(TransformerConstants.TRANSFORMER_MODE.EXPORT_JOB);
		retrieveTransformerTask.setTransformerId(_transformerId);
		TransformerInfoEntity transformerEntity = new TransformerInfoEntity(); 
		
		// The ids are compared through their string forms, ignoring case.
		if(_transformerId.toString().equalsIgnoreCase(TransformerConstants.TRANSFORMER_ID_DELIVER_YOUTUBE_EXPORT_JOB.toString()))
		{
			transformerEntity.setId(TransformerConstants.TRANSFORMER_ID_DELIVER_YOUTUBE_EXPORT_JOB.toString());
			transformerEntity.setImplementationClass(TransformerConstants.TRANSFORMER_EXPORT_JOB_DELIVER_YOUTUBE_IMP_CLASS);
			TransformerInfo transformerInfo = new TransformerInfo();
			// The assembled info is marked as a job-type export-job transformer with the YouTube
			// wrapper id, and it defines no argument list of its own.
			transformerInfo.setExportJobTransformer(true);
			transformerInfo.setTransformerType("JOB");
			transformerInfo.setWrapperId(TransformerConstants.DELIVER_YOUTUBE_WRAPPER_ID);
			transformerEntity.setTransformer(new DelivertoYouTubeExportJobTransformer());
			transformerEntity.setTransformerInfo(transformerInfo);
			
		}
		else
			transformerEntity = retrieveTransformerTask.execute(request, session).getResultObject();
			
		return transformerEntity;
	}
    
    /**
     * Builds a one-line debug string such as "Header
     * [0,ArgOption=-x,DefaultValue=1;1,ArgOption=-y,DefaultValue=2]." and gives just "Header []."
     * for a null or empty list.
     */
    private String dumpTransformerArguments(String header, List<TransformerArgument> argumentList)
    {
        StringBuilder builder = new StringBuilder(header);
        builder.append(" [");
        if (argumentList != null)
        {
            for (int i = 0; i < argumentList.size(); i++)
            {
                if (i > 0) 
                {
                    builder.append(";");
                }
                TransformerArgument arg = argumentList.get(i);
            	builder.append(i);
            	builder.append(",");
            	builder.append("ArgOption=").append(arg.getArgumentOption());
            	builder.append(",");
            	builder.append("DefaultValue=").append(arg.getDefaultValue());
            }
        }
        builder.append("].");
        return builder.toString();
    }

}
