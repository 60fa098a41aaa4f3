/*
 * Delivers the contents of a managed directory: executeTransformer looks the directory up through
 * a retrieve task, checks its path, lists every file beneath it recursively and hands that list to
 * the subclass's performDelivery. Before that call it stores the plugin resources and the
 * directory root in protected fields, so subclasses can read both while delivering. initialize
 * must run first for getValueMap and getTransformerInfo to return anything but null; it turns the
 * transformer's arguments into a map from argument number to option.
 */
package com.eldanex.server.transformer.impl;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.utils.FilenameConflictUtils;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.manageddirectory.ManagedDirectory;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.plugin.ServerPluginResources;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.manageddirectory.task.RetrieveManagedDirectoryTask;
import com.eldanex.server.storage.StorageContext;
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

public abstract class AbstractManagedDirectoryDeliveryTransformer implements ManagedDirectoryTranformer, Transformer
{
	private static final Log log = LogFactory.getLog(AbstractManagedDirectoryDeliveryTransformer.class);
	private Map<Integer, String> valueMap;
	private TransformerInfo info;
	protected ServerPluginResources serverPluginResources;
	protected File managedDirectoryRoot;
	/**
	 * Subclasses do the actual delivery of the listed files here; returning null counts as
	 * success, and any exception thrown here is turned into a delivery failure by
	 * executeTransformer.
	 */
	protected abstract ExportJobTransformationResult performDelivery(TransformerInstance transformerInstance, List<File> contentFiles) throws BaseTeamsException;
	
	
	@Override
	public ManagedDirectoryTransformerResult executeTransformer(
			TeamsIdentifier namedLocationId,
			TransformerInstance transformerInstance, ServerPluginResources serverPluginResources) throws BaseTeamsException 
	{
		ManagedDirectoryTransformerResult namedLocationTransformerResult = new ManagedDirectoryTransformerResult();
		namedLocationTransformerResult.setManagedDirectoryId(namedLocationId);
		// Stored before delivery so that performDelivery and getServerPluginResources see the
		// resources of the current call; each call replaces the previous value.
		this.serverPluginResources = serverPluginResources;
		try{

			List<File> fileList = getFileListFromNamedLocation(namedLocationId, serverPluginResources.getSecuritySession(),serverPluginResources.getStorageContext());

			ExportJobTransformationResult results = performDelivery(transformerInstance, fileList);

			// A null delivery result is treated as success
			boolean result = true;
			if (results != null){
				result = results.isTransformationSuccessful();
			}
			namedLocationTransformerResult.setTransformationSuccessful(result);



		}
		catch (Exception e) {
			// Every failure ends here, whether from the lookup, the path check, the listing or
			// performDelivery; after the flags are set a new exception is thrown, so the caller
			// gets the exception rather than the result, and the original cause appears only in
			// the log.
			log.error("TPackage delivery error", e);
			//Transformation failed
			namedLocationTransformerResult.setTransformationSuccessful(false);
			namedLocationTransformerResult.setTransformationErrorMessageKey("Error with TPackage delivery.");
			throw new BaseTeamsException("message.error.export.asset.delivery.failed", "Delivery of an asset failed");
		}
		return namedLocationTransformerResult;
	}


	private List<File> getFileListFromNamedLocation(
			TeamsIdentifier namedLocationId, SecuritySession securitySession, StorageContext storageContext) throws BaseTeamsException {
		ManagedDirectory namedLocation = getManagedDirectory(namedLocationId, securitySession,storageContext);
		String path = namedLocation.getFullyQualifiedPath();
		// The stored path goes through the traversal check before a File is made from it;
		// managedDirectoryRoot is then set as a side effect, so it is ready before performDelivery
		// runs.
		File directory = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(path));
		managedDirectoryRoot = directory;
		// TrueFileFilter as both the file and the directory filter makes the listing recurse into
		// every subdirectory and return files only, e.g. root/a.txt and root/sub/b.txt but not
		// root/sub itself.
		Collection<File> fileCollection = FileUtils.listFiles(directory, TrueFileFilter.INSTANCE, TrueFileFilter.INSTANCE);
		return new ArrayList<File>(fileCollection);


	}
	
	protected ServerPluginResources getServerPluginResources() {
		return serverPluginResources;
	}

	/**
	 * Runs the retrieve task under the given session, with a request bound to the storage context,
	 * and casts its result object; it is protected so subclasses can look directories up the same
	 * way or override the lookup.
	 */
	protected ManagedDirectory getManagedDirectory(TeamsIdentifier namedLocationId, SecuritySession securitySession, StorageContext storageContext) throws BaseTeamsException{
		RetrieveManagedDirectoryTask retrieveManagedDirectory = new RetrieveManagedDirectoryTask(namedLocationId);
		TaskRequest request = new TaskRequest(storageContext);
        TaskResult taskResult = retrieveManagedDirectory.execute(request, securitySession);

        ManagedDirectory managedDirectory = (ManagedDirectory) taskResult.getResultObject();
        return managedDirectory;
	}


	@Override
	public void initialize(TransformerInfo transformerInfo,
			Map<String, String> configAttributes) {
		 
		this.info = transformerInfo;
		//valueMap maps each argument number to its argument option
		valueMap = new HashMap<Integer, String>();

		for(TransformerArgument value : transformerInfo.getArguments())
		{
			// A later argument with the same number replaces the option of an earlier one.
			valueMap.put(value.getArgumentNumber(), value.getArgumentOption());
		}
	}

	public Map<Integer, String> getValueMap() {
		return valueMap;
	}
	public TransformerInfo getTransformerInfo()
	{
		return info;
	}

}
