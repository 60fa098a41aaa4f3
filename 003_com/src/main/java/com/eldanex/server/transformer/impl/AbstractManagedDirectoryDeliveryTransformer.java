/*
 * Delivers the full contents of a managed directory through a step that subclasses supply.
 * executeTransformer looks up the directory by id through ManagedDirectoryServices and checks its
 * path with FilenameConflictUtils. It then lists every file beneath that path recursively, passes
 * the list to performDelivery, and turns the outcome into a ManagedDirectoryTransformerResult.
 * initialize must run first, because it fills the argument-number map and the transformer info
 * that the getters return. The services instance is fetched lazily and then reused.
 */
package com.eldanex.server.transformer.impl;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.utils.FilenameConflictUtils;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.manageddirectory.ManagedDirectory;
import com.eldanex.manageddirectory.services.ManagedDirectoryServices;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.plugin.ServerPluginResources;
import com.eldanex.server.transformer.ExportJobTransformationResult;
import com.eldanex.server.transformer.ManagedDirectoryTranformer;
import com.eldanex.server.transformer.ManagedDirectoryTransformerResult;
import com.eldanex.server.transformer.Transformer;
import com.eldanex.transformer.TransformerArgument;
import com.eldanex.transformer.TransformerInfo;
import com.eldanex.transformer.TransformerInstance;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractManagedDirectoryDeliveryTransformer implements ManagedDirectoryTranformer, Transformer {

	private static final Log log = LogFactory.getLog(AbstractManagedDirectoryDeliveryTransformer.class);
	
	/**
	 * Null until getManagedDirectoryServices first runs; after that it holds the instance returned
	 * by ManagedDirectoryServices.getInstance for every later call.
	 */
	private ManagedDirectoryServices _managedDirectoryServices;
	/**
	 * Maps each argument number to its argument option; it is built by initialize and is null
	 * before that.
	 */
	private Map<Integer, String> valueMap;
	private TransformerInfo info;
	
	/**generic template for to implement the actial delivery of the files
	 * @param filesToDeliver
	 * @return ExportJobTransformationResult
	 * @throws BaseTeamsException
	 */
	protected abstract ExportJobTransformationResult performDelivery(TransformerInstance transformerInstance, List<File> filesToDeliver ) throws BaseTeamsException;
		
	
	@Override
	public ManagedDirectoryTransformerResult executeTransformer(TeamsIdentifier namedLocationId, TransformerInstance transformerInstance, ServerPluginResources serverPluginResources)
			throws BaseTeamsException {
		ManagedDirectoryTransformerResult namedLocationTransformerResult = new ManagedDirectoryTransformerResult();
		namedLocationTransformerResult.setManagedDirectoryId(namedLocationId);
		 
		// Exceptions from the lookup, the listing or the delivery are caught here. They come back
		// to the caller as an unsuccessful result with a message key instead of being thrown.
		try{
			List<File> fileList = getFileListFromNamedLocation(namedLocationId, serverPluginResources.getSecuritySession());
		
			ExportJobTransformationResult results = performDelivery(transformerInstance,fileList);
				
			// performDelivery may return null, and that case counts as a successful delivery.
			boolean result = true;
			if ( results != null )
			{
				result = results.isTransformationSuccessful();
			}
			namedLocationTransformerResult.setTransformationSuccessful(result);
		}
		catch(Exception e)
		{
			log.error("TPackage delivery error",e);
			namedLocationTransformerResult.setTransformationSuccessful(false);
			namedLocationTransformerResult.setTransformationErrorMessageKey("Error with TPackage delivery.");
		}
		
		return namedLocationTransformerResult;
	}
	
	private List<File> getFileListFromNamedLocation(TeamsIdentifier namedLocationId, SecuritySession securitySession) throws BaseTeamsException{
		ManagedDirectory namedLocation = getManagedDirectory(namedLocationId, securitySession);
		String path = namedLocation.getFullyQualifiedPath();
		File directory = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(path));
		// Passing TrueFileFilter as both the file filter and the directory filter makes the
		// listing descend into every subdirectory. Only files, not directories, end up in the
		// collection.
		Collection<File> fileCollection = FileUtils.listFiles(directory, TrueFileFilter.INSTANCE, TrueFileFilter.INSTANCE);
		List<File> files = new ArrayList<File>(fileCollection);
		
		return files;
	}
	
	protected ManagedDirectory getManagedDirectory(TeamsIdentifier namedLocationId, SecuritySession securitySession ) throws BaseTeamsException
	{
		ManagedDirectory managedDir = getManagedDirectoryServices().retrieveManagedDirectory(namedLocationId, securitySession);
		return managedDir;
	}
	
	/**
	 * Convenience Method to obtain the ManagedDirectoryServices instance.
	 * 
	 * @return Instance of the ManagedDirectoryServices.
	 */
	protected ManagedDirectoryServices getManagedDirectoryServices()
	{
		if(_managedDirectoryServices == null)
		{
			_managedDirectoryServices = ManagedDirectoryServices.getInstance();
		}
		
		return _managedDirectoryServices;
	}

	public void initialize(TransformerInfo info, Map<String, String> configurationAttributesMap) {
		this.info = info;
		valueMap = new HashMap<Integer, String>();
		// Arguments that share a number overwrite each other, so the last one returned by
		// info.getArguments() wins.
		for (TransformerArgument value : info.getArguments()){
			valueMap.put(value.getArgumentNumber(), value.getArgumentOption());
		}
		
		
	}
	
	public Map<Integer,String> getValueMap(){
		return valueMap;
	}
	
	public TransformerInfo getTransformerInfo(){
		return info;
	}
}
