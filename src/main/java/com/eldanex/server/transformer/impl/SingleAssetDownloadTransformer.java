/*
 * Makes a managed directory downloadable until a set number of days from now and saves the change,
 * reporting success or failure through the result object instead of throwing. initialize stores
 * the configured argument options keyed by argument number. executeTransformer writes the
 * instance's values into that same map, takes the day count from the instance's first attribute
 * value, loads the directory with a retrieve task, sets its expiration and downloadable flag, and
 * saves it with an update task. initialize must run before executeTransformer, because
 * executeTransformer writes into the map that initialize creates.
 */
package com.eldanex.server.transformer.impl;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.manageddirectory.ManagedDirectory;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.plugin.ServerPluginResources;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.manageddirectory.task.RetrieveManagedDirectoryTask;
import com.eldanex.server.manageddirectory.task.UpdateManagedDirectoryTask;
import com.eldanex.server.storage.StorageContext;
import com.eldanex.server.transformer.ManagedDirectoryTranformer;
import com.eldanex.server.transformer.ManagedDirectoryTransformerResult;
import com.eldanex.server.transformer.Transformer;
import com.eldanex.transformer.TransformerArgument;
import com.eldanex.transformer.TransformerInfo;
import com.eldanex.transformer.TransformerInstance;
import com.eldanex.transformer.TransformerInstanceValue;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Managed directory transformer that makes the directory downloadable until an expiration date.
 */
public class SingleAssetDownloadTransformer implements ManagedDirectoryTranformer,Transformer {

	private static final Log log = LogFactory.getLog(SingleAssetDownloadTransformer.class);
	
	/**
	 * Argument options keyed by argument number, created by initialize; executeTransformer writes
	 * instance values into it on each call.
	 */
	private Map<Integer, String> valueMap;
	private TransformerInfo info;


	
	/* (non-Javadoc)
	 * @see com.eldanex.server.transformer.ManagedDirectoryTranformer#executeTransformer(com.eldanex.entity.TeamsIdentifier, com.eldanex.transformer.TransformerInstance, com.eldanex.server.common.plugin.ServerPluginResources)
	 */
	@Override
	public ManagedDirectoryTransformerResult executeTransformer(
			TeamsIdentifier managedDirectoryId,
			TransformerInstance transformerInstance, ServerPluginResources serverPluginResources)
			throws BaseTeamsException {
		
		log.debug(">> executeTransformer");

		// The result carries the directory id whether or not the update below succeeds.
		ManagedDirectoryTransformerResult namedLocationTransformerResult= new ManagedDirectoryTransformerResult();
		namedLocationTransformerResult.setManagedDirectoryId(managedDirectoryId);
 
			try	{
				
				// A null instance or value list skips this merge; a null instance then fails when
				// its values are read below, and the catch handles it.
				if(transformerInstance != null && transformerInstance.getAttributeValues() != null){
						
							for(TransformerInstanceValue value : transformerInstance.getAttributeValues())
							{
								 valueMap.put(value.getArgumentNumber(), value.getValue());
							}
						
						}
				SecuritySession securitySession=serverPluginResources.getSecuritySession();
			    ManagedDirectory managedDirectory=getManagedDirectory(managedDirectoryId,securitySession,serverPluginResources.getStorageContext());
			    
				List<TransformerInstanceValue> arguments=transformerInstance.getAttributeValues();
					
				// The day count comes from the first attribute value in list order, not from
				// valueMap key 1; an empty list throws here and ends in the catch.
				TransformerInstanceValue daysAvailableArgument=arguments.get(0);
				String daysAvailable = daysAvailableArgument.getValue();
				
				// A value of "7" sets the expiration to seven days after the current date and
				// time; a non-numeric value throws NumberFormatException, which is caught below.
				Integer days = Integer.parseInt(daysAvailable);
				Calendar experation = Calendar.getInstance();
				experation.add(Calendar.DATE, days);
				managedDirectory.setExpiration(experation);
				managedDirectory.setDownloadable(true);			
				UpdateManagedDirectoryTask updateManagedDirectoryTask = new UpdateManagedDirectoryTask(managedDirectory);
				TaskRequest request=new TaskRequest(serverPluginResources.getStorageContext());
				updateManagedDirectoryTask.execute(request,securitySession);
				namedLocationTransformerResult.setTransformationSuccessful(true);
				}
			catch(Exception e)
				{
					// Any exception from the steps above, including lookup, parse and update
					// errors, becomes an unsuccessful result and is not rethrown, so callers must
					// check the success flag.
					log.debug("Error setting transformer attribute.");
					namedLocationTransformerResult.setTransformationSuccessful(false);
					namedLocationTransformerResult.setTransformationErrorMessageKey("Failed to set Expiration Date of Managed Directory.");
				}
			
			log.debug(">> executeTransformer");
			return namedLocationTransformerResult;
		}
		
	
	 /**
     * Protected method to get object of managed directory.
     * 
     * @param managedDirectoryId
     *        The managed directory id.
     * @param securitySession
     *        The security security session.
     * @param storageContext
     *        The storage context.
     */
	protected ManagedDirectory getManagedDirectory(TeamsIdentifier managedDirectoryId,
			SecuritySession securitySession, StorageContext storageContext) throws BaseTeamsException	{
		RetrieveManagedDirectoryTask retrieveManagedDirectory =
				new RetrieveManagedDirectoryTask(managedDirectoryId);
		TaskRequest request=new TaskRequest(storageContext);
		TaskResult taskResult =retrieveManagedDirectory.execute(request
			,securitySession);
		// The cast has no null check; if the result object is null, the caller's setExpiration
		// call throws and is reported as a failure.
		return (ManagedDirectory) taskResult.getResultObject();
	}
	
	/**
	 * Initialize the transformer.
	 * 
	 * @param info
	 *        The transformer configuration settings.
	 * @param configurationAttributesMap
	 *        The configuration attributes map key is Configuration attribute
	 *        argument number and value is System setting id.
	 */
	@Override
	public void initialize(TransformerInfo info, Map<String, String> configurationAttributesMap) {
		this.info = info;
		valueMap = new HashMap<Integer, String>();
		// With null info or arguments the map stays empty but not null, so executeTransformer can
		// still write into it.
		if(info != null && info.getArguments() != null)
		{
			for(TransformerArgument value: info.getArguments()) 
			{
				valueMap.put(value.getArgumentNumber(), value.getArgumentOption());
			}
		}
		
	} 
}
