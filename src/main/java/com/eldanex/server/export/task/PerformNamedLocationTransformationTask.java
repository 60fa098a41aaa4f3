/*
 * Runs the managed-directory transformer named by a transformer instance against a working
 * directory, after filling in that instance's argument values. executeTask looks up the
 * transformer entity through ExportTaskHelper, builds the argument values with
 * constructInstanceValues and findTransformerInstanceValue, and for the download delivery profile
 * overrides argument number 2 from a compression job transformer in the export request. It then
 * runs the transformer and returns its result with a delivery info map that is never null.
 */
package com.eldanex.server.export.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.export.ExportRequest;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.plugin.ServerPluginResources;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.transformer.ManagedDirectoryTranformer;
import com.eldanex.server.transformer.ManagedDirectoryTransformerResult;
import com.eldanex.server.transformer.entity.TransformerInfoEntity;
import com.eldanex.server.transformer.entity.TransformerInstanceStorageManager;
import com.eldanex.transformer.TransformerArgument;
import com.eldanex.transformer.TransformerArguments;
import com.eldanex.transformer.TransformerInstance;
import com.eldanex.transformer.TransformerInstanceCriteria;
import com.eldanex.transformer.TransformerInstanceValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>
 * The {@code PerformNamedLocationTransformationTask} task executes the
 * {@link TransformerInstance} object which the export task was configured to execute.
 * </p>
 */
public class PerformNamedLocationTransformationTask extends TeamsTask<ManagedDirectoryTransformerResult>  {

	/** Provides access to a log object. */
	private static final Log log = LogFactory.getLog(PerformNamedLocationTransformationTask.class);
	/** Represents the managed directory upon which the transformation is being performed. */
	private TeamsIdentifier _workingDirectoryId = null;
	/** The transformer instance being executed. */
	TransformerInstance _transformerInstance;
	
	/**
	 * Only set by the three-argument constructor; when it stays null the download filename
	 * override in executeTask is skipped.
	 */
	private ExportRequest exportRequest = null;
	
	/**
	 * Matched against job transformer ids with equalsIgnoreCase, while the download template id
	 * below is matched case-sensitively with equals.
	 */
	private static final String DEFAULT_COMPRESSION_TRANSFORMER_ID =  "ELDANEX.TRANSFORMER.ZIP COMPRESSION.DEFAULT" ;
	private static final String DEFAULT_DOWNLOAD_DELIVERY_TEMPLATE = "ELDANEX.TRANSFORMER.PROFILE.DOWNLOAD";
	

	/**
	 * Constructs a {@link PerformNamedLocationTransformationTask} object with the specified managed <code>workingDirectoryId</code> and <code>transformerInstance</code>.
	 * @param workingDirectoryId - The id of the managed directory in which the working directory is found.
	 * @param transformerInstance - The {@link TransformerInstance} representing the transformation profile to use during the task.
	 */
	public PerformNamedLocationTransformationTask(TeamsIdentifier workingDirectoryId, TransformerInstance transformerInstance){
		_workingDirectoryId = workingDirectoryId;
		_transformerInstance = transformerInstance;
	}
	
	/**
	 * Use this constructor when the delivery filename must come from the compression job
	 * transformer of the export request.
	 */
	public PerformNamedLocationTransformationTask(TeamsIdentifier workingDirectoryId, TransformerInstance transformerInstance, ExportRequest exportRequest)
	{
		_workingDirectoryId = workingDirectoryId;
		_transformerInstance = transformerInstance;
		this.exportRequest  = exportRequest;
	}

	
	@Override
	protected void validateRequestAndParameters(TaskRequest request,SecuritySession session) throws BaseTeamsException {
		// All three checks run before executeTask, which dereferences both fields without further
		// null checks.
		super.assertParameterNotNull("TaskRequest", request);
		super.assertParameterNotNull("Working Directory Id", _workingDirectoryId);
		super.assertParameterNotNull("transformer Arguments", _transformerInstance);
	}

	@Override
	protected TaskResult<ManagedDirectoryTransformerResult> executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		log.trace(">>>ExecuteTask. PerformExportTransformationTask.");
		TeamsIdentifier tranformerId = _transformerInstance.getTransformerId();

		if (log.isDebugEnabled()){
			log.debug("Running Job transformer using transformer id ["+tranformerId+"].");
		}
		TaskResult<ManagedDirectoryTransformerResult> taskResult = new TaskResult<ManagedDirectoryTransformerResult>();
		ServerPluginResources resources = new ServerPluginResources(request.getStorageContext(), session);
		// The returned entity supplies both the argument definitions used to build values and the
		// transformer object executed at the end.
		TransformerInfoEntity transformerEntity = ExportTaskHelper.getExportTransformer(tranformerId, request, session);
		
		// Fill in the transformer instance values from the user values, the
		// stored transformer instance or the argument defaults.
		
		List<TransformerArgument> transformerArgs = transformerEntity.getTransformerInfo().getArguments();
		// The result lists one value per numbered argument definition, in definition order.
		List<TransformerInstanceValue> transformerInstanceValues = constructInstanceValues(transformerArgs, _transformerInstance.getAttributeValues(),request,session);
		// An empty result leaves the instance's own attribute values untouched rather than
		// clearing them.
		if (transformerInstanceValues != null && transformerInstanceValues.size() > 0)
		{
			_transformerInstance.setAttributeValues(transformerInstanceValues);
		}
		
		// Changing the destination filename and path in case of profile download
		//----------------------------------------------------------------
		if(exportRequest !=null && _transformerInstance.getTransformerId() != null
				&& _transformerInstance.getTransformerId().asString().equals(DEFAULT_DOWNLOAD_DELIVERY_TEMPLATE) )
		{
			// Only the first job transformer whose id matches the compression id is used; the loop
			// stops at that match.
			List<TransformerArguments> jobTransformers  = exportRequest.getExportJobTransformers();
			TransformerArguments compressionTransArgs = null;
 			if(jobTransformers !=null && !jobTransformers.isEmpty())
			{
				Iterator jobTransformerIterator = jobTransformers.iterator();
				TransformerArguments args;
				while (jobTransformerIterator.hasNext())
				{
					args = (TransformerArguments) jobTransformerIterator.next();
					if(args.getTransformerId().asString().equalsIgnoreCase(DEFAULT_COMPRESSION_TRANSFORMER_ID))
					{
						compressionTransArgs = args;
						break;
					}
				} 
				if(compressionTransArgs != null)
				{
					log.debug("Compression job transformer is part of export request, " +
							"Retreving the export delivery filename from transformer attributes");
				}
				if(compressionTransArgs != null)
				{
					// Every non-blank argument is written in turn into each value numbered 2, so
					// the last non-blank one wins; for arguments ["", "a", "b"] the value ends up
					// as "b".
					List<String> transArgs = compressionTransArgs.getArguments();
					if(transArgs !=null && !transArgs.isEmpty())
					{
						for(String arg : transArgs)
						{
							if(StringUtils.isNotBlank(arg))
							{
								for(TransformerInstanceValue value : _transformerInstance.getAttributeValues())
								{
									// Values are matched by argument number, not by list position,
									// so this works whatever order the values are in.
									if (value.getArgumentNumber() == 2) {
										value.setValue(arg);
									}
								}
							}
						}
					}
				}
			}
		}
		// End - changing the filename and path
		//----------------------------------------------------------------
		ManagedDirectoryTranformer exportJobTransformer = (ManagedDirectoryTranformer)transformerEntity.getTransformer();
		// The cast requires the entity's transformer to be a ManagedDirectoryTranformer; any other
		// type fails here with a ClassCastException.
		ManagedDirectoryTransformerResult namedLocationTransformerResult = exportJobTransformer.executeTransformer(_workingDirectoryId, _transformerInstance, resources);
		// An empty map is put in place so callers can read delivery info without a null check.
		if(namedLocationTransformerResult.getDeliveryInfo() == null){
			Map<String, String> deliveryInfo =  new HashMap<String, String>();
			namedLocationTransformerResult.setDeliveryInfo(deliveryInfo);

		}
		log.trace("<<<ExecuteTask. PerformExportTransformationTask.");
		taskResult.setResultObject(namedLocationTransformerResult);
		return taskResult;
	}
	
	/**
	 * Resolves one value for each argument definition that has a number; definitions with a null
	 * number are skipped and a null definition list yields an empty result. For arguments
	 * displayed as EDITABLE the order of preference is the user's value, then the stored instance
	 * value, then the definition's default. For any other display the user's value is ignored and
	 * only the stored value or the default is used.
	 */
	private List<TransformerInstanceValue> constructInstanceValues(
			List<TransformerArgument> argumentsFromInfo,
			List<TransformerInstanceValue> attributeValuesFromUser, 
			TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		log.trace(">>constructInstanceValues()");
		List<TransformerInstanceValue> results = new ArrayList<TransformerInstanceValue>();
		
		// The stored copy of this instance is looked up by its id so that saved values can fill in
		// what the user did not supply.
		TransformerInstanceCriteria transformerInstanceCriteria = new TransformerInstanceCriteria(TransformerInstanceCriteria.RetrivalCriteria.TRANSFORMER_INSTANCE_ID,_transformerInstance.getId(),null);
		
		List<TransformerInstance> transformerInstance = TransformerInstanceStorageManager.getInstance().retrieveTransformerInstanceByCriteria(transformerInstanceCriteria,request.getStorageContext(),session);
		List<TransformerInstanceValue> attributeValuesFromInstance = null;
		
		// Only the first instance retrieved is consulted; with none, every lookup falls through to
		// the defaults.
		if(transformerInstance!=null && transformerInstance.size()>0)
		{
			attributeValuesFromInstance = transformerInstance.get(0).getAttributeValues();
		}
		
		if(argumentsFromInfo!=null)
		{
			for (TransformerArgument transformerArgument : argumentsFromInfo) 
			{
				Integer argumentNumber = transformerArgument.getArgumentNumber();
				if(argumentNumber!=null)
				{
					// The display name is compared case-insensitively, so "editable" also counts
					// as editable.
					if("EDITABLE".equalsIgnoreCase(transformerArgument.getDisplay().getName())) // If user intends to edit the information
					{
						TransformerInstanceValue value = findTransformerInstanceValue(argumentNumber,attributeValuesFromUser);
						
						if(value!=null)
						{
							// A user value found here is added as the same object, so later
							// changes to it also change the caller's list.
							results.add(value);
						}
						else if(attributeValuesFromInstance!=null && attributeValuesFromInstance.size()>0)
						{
							value = findTransformerInstanceValue(argumentNumber,attributeValuesFromInstance);
							
							if(value!=null)
							{
								results.add(value);
							}
							else
							{
								// A stored instance exists but lacks this argument number, so the
								// definition's default is used.
								value = new TransformerInstanceValue(argumentNumber,transformerArgument.getDefaultValue());
								results.add(value);
							}
						}
						else
						{
							value = new TransformerInstanceValue(argumentNumber,transformerArgument.getDefaultValue());
							results.add(value);
						}
					}
					else
					{
						if(attributeValuesFromInstance!=null && attributeValuesFromInstance.size()>0) //If the user does not want to edit and instance already exists
						{
							TransformerInstanceValue value = findTransformerInstanceValue(argumentNumber,attributeValuesFromInstance);
						
							if(value!=null)
							{
								results.add(value);
							}
							else
							{
								value = new TransformerInstanceValue(argumentNumber,transformerArgument.getDefaultValue());
								results.add(value);
							}
						}
						else
						{
							TransformerInstanceValue value = new TransformerInstanceValue(argumentNumber,transformerArgument.getDefaultValue());
							results.add(value);
						}
					}
				}	
			}
		}
		
		log.trace("<<constructInstanceValues()");
		return results;
	}
	
	/**
	 * Linear search that returns the first value whose argument number matches; a null collection
	 * or no match gives null, which callers treat as "fall back to the next source".
	 */
	private TransformerInstanceValue findTransformerInstanceValue(int argumentIndex,Collection<TransformerInstanceValue> instanceValues)
	{
		if(instanceValues!=null)
		{
			for (TransformerInstanceValue transformerInstanceValue : instanceValues) 
			{
				if(transformerInstanceValue.getArgumentNumber() == argumentIndex)
				{
					return transformerInstanceValue;
				}
			}
		}
		
		return null;
	}
	
}
