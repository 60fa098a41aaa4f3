package com.eldanex.server.export.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.export.ExportRequest;
import com.eldanex.export.templates.DeliveryTemplate;
import com.eldanex.manageddirectory.ManagedDirectory;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.plugin.ServerPluginResources;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.export.transformer.FileDeliveryTransformerHelper;
import com.eldanex.server.manageddirectory.task.RetrieveManagedDirectoryTask;
import com.eldanex.server.transformer.ManagedDirectoryTransformerResult;
import com.eldanex.transformer.TransformerArguments;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Runs transformations on the export job and delivers assets using the given
 * delivery template
 * 
 * 1. If the job has transcodable assets and the delivery template is not the
 * 	default download template (ELDANEX.TRANSFORMER.PROFILE.DOWNLOAD), the zip
 *  file of the job's compression transformer is created again. After the zip
 *  file is created all other files in the working directory are deleted, so
 *  that only the zip file is delivered.
 *  
 * 2. Runs the transformers defined for the delivery template/location and
 * returns the delivery info, including whether the delivery succeeded.
 * 
 * 
 */
public class RunJobTransformationsAndDeliverAssetsTask extends TeamsTask<Map<String, String>>
{
	private static final Log log = LogFactory.getLog(RunJobTransformationsAndDeliverAssetsTask.class);
	
	private TeamsIdentifier workingDirectoryId = null;
	private DeliveryTemplate deliveryTemplate = null;
	private boolean hasTranscodableAssets = false;
	private ExportRequest exportRequest = null;
	
	private static final String DEFAULT_COMPRESSION_TRANSFORMER_ID = "ELDANEX.TRANSFORMER.ZIP COMPRESSION.DEFAULT";
	private static final String DEFAULT_DOWNLOAD_DELIVERY_TEMPLATE = "ELDANEX.TRANSFORMER.PROFILE.DOWNLOAD";
	
	/**
	 * @param workingDirectoryId working directory id
	 * @param deliveryTemplate template to use for generation of the delivery
	 * @param hasTranscodableAssets whether the export job contains transcodable assets
	 * @param exportRequest export job details as entered on the client
	 */
	public RunJobTransformationsAndDeliverAssetsTask(TeamsIdentifier workingDirectoryId, DeliveryTemplate deliveryTemplate,
		boolean hasTranscodableAssets, ExportRequest exportRequest)
	{
		super();
		this.workingDirectoryId = workingDirectoryId;
		this.deliveryTemplate = deliveryTemplate;
		this.hasTranscodableAssets = hasTranscodableAssets;
		this.exportRequest = exportRequest;
	}
	
	/**
	 * Validation checks 
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
	throws BaseTeamsException
	{
		super.assertParameterNotNull("TaskRequest", request);
		super.assertParameterNotNull("Working Directory Id", workingDirectoryId);
		super.assertParameterNotNull("Delivery Template", deliveryTemplate);
		super.assertParameterNotNull("Export Request", exportRequest);
	}
	
	/**
	 * Zip recreation only happens for transcodable assets going somewhere other than the default
	 * download template, and only when the job uses the default compression transformer.
	 */
	@Override
	protected TaskResult<Map<String, String>> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		// 1. Check whether the delivery template is going to the default download directory.
		// If it is not, recreate the zip file of the compression transformer from the
		// contents of the managed directory.
		
		// If Download is not the final delivery check for videos
		if (hasTranscodableAssets && 
			deliveryTemplate.getTransformerId() != null && !deliveryTemplate.getTransformerId().asString().equals(DEFAULT_DOWNLOAD_DELIVERY_TEMPLATE)){
			
			List<TransformerArguments> jobTransformers = exportRequest.getExportJobTransformers();
			TransformerArguments compressionTransArgs = null;
			if (jobTransformers != null && !jobTransformers.isEmpty()) {
				
				for(TransformerArguments args: jobTransformers){
					if (args.getTransformerId().asString().equalsIgnoreCase(DEFAULT_COMPRESSION_TRANSFORMER_ID)){
						compressionTransArgs = args;
						log.debug("Compression job transformer will be run again as export job has video assets");
						break;
					}
				}
                
				
				if(compressionTransArgs != null){
					
					List<String> transArgs = compressionTransArgs.getArguments();
					// Default name when the transformer has no non-blank argument; otherwise the
					// last non-blank argument wins, e.g. arguments ["a.zip", "", "b.zip"] give
					// b.zip.
					String zipName = "Download.zip";
					
					if (transArgs != null && !transArgs.isEmpty()) {
						for(String arg: transArgs){
					        zipName = StringUtils.isNotBlank(arg) ? arg : zipName;
							}
						}
					
						
						ServerPluginResources resources = new ServerPluginResources(request.getStorageContext(), session);
						
						try {
							File zipFile = FileDeliveryTransformerHelper.createZipFileForDownload(
									workingDirectoryId,
									zipName, 
									resources);
							
							// Everything except the new zip is removed from the directory, so only
							// the zip is delivered.
							File managedDir = retrieveManagedDirectory(workingDirectoryId, request, session);
							  
							if(managedDir != null && managedDir.exists()){
								File[] filesToDelete = managedDir.listFiles();
								for(File delFile: filesToDelete){
									if (!delFile.getName().equals(zipFile.getName())) {
										delFile.delete();
									}
								}
							}
							
						} catch (Exception e) {
							log.error("Unable to update contents of the zip file:" + e);
						}
					}
				}
		}
		
		PerformNamedLocationTransformationTask task = new PerformNamedLocationTransformationTask(workingDirectoryId, deliveryTemplate);
		TaskResult<ManagedDirectoryTransformerResult> result = task.execute(request, session);
		ManagedDirectoryTransformerResult managedDirectoryTransformerResult = result.getResultObject();
		boolean transformationSuccessful = managedDirectoryTransformerResult.isTransformationSuccessful();
		
		Map<String, String> deliveryInfo = managedDirectoryTransformerResult.getDeliveryInfo();
		// Adds DELIVERED as "true" or "false" to the delivery info returned by the transformation.
		deliveryInfo.put("DELIVERED", String.valueOf(transformationSuccessful));
		
		TaskResult<Map<String, String>> res = new TaskResult<Map<String, String>>();
		res.setResultObject(deliveryInfo);
		
		return res;
	}
	
	
	/**
	 * Returns null when the id or session is null or the managed directory cannot be found.
	 */
	private File retrieveManagedDirectory(TeamsIdentifier workingDirectoryId, TaskRequest request, SecuritySession session) throws BaseTeamsException{
		
		File workingDir = null;
		
		if (workingDirectoryId!=null && session!=null)
		{
			RetrieveManagedDirectoryTask mdTask = new RetrieveManagedDirectoryTask(workingDirectoryId);
			ManagedDirectory mDirectory = (ManagedDirectory) mdTask.execute(request,session).getResultObject();	
			
			if (mDirectory!=null)
			{
				workingDir = new File(mDirectory.getFullyQualifiedPath());
			}
		}
		
		return workingDir;
	}
}
