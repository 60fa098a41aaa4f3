/*
 * Stateless session bean, exposed both locally and remotely, that serves export-template and
 * delivery operations. Most methods build a task from their arguments, run it through the
 * inherited executeTask with the caller's security session, and return the object held in the
 * TaskResult. The two methods that create export requests and lists call ExportJobHelper directly
 * instead. The delivery methods run a named-location transformation against a managed directory
 * and reduce its outcome to a flag or a map of delivery details. getExportJobSize finds the job's
 * managed directory and reports the size of a zip file inside it.
 */
package com.eldanex.server.export.template.bean;

import com.eldanex.bpm.ProcessInstanceId;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.utils.FilenameConflictUtils;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.export.ExportJob;
import com.eldanex.export.ExportJobHelper;
import com.eldanex.export.ExportList;
import com.eldanex.export.ExportRequest;
import com.eldanex.export.interfaces.ExportTemplateService;
import com.eldanex.export.interfaces.ExportTemplateServiceLocal;
import com.eldanex.export.templates.DeliveryTemplate;
import com.eldanex.export.templates.DeliveryTemplateDescriptor;
import com.eldanex.export.templates.FileHandlingTemplate;
import com.eldanex.export.templates.FileHandlingTemplateDescriptor;
import com.eldanex.manageddirectory.ManagedDirectory;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.content.bean.AssetContentBean;
import com.eldanex.server.common.bean.TeamsSessionBean;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.export.task.PerformNamedLocationTransformationTask;
import com.eldanex.server.export.task.RunJobTransformationsAndDeliverAssetsTask;
import com.eldanex.server.export.template.AddDeliveryTemplateTask;
import com.eldanex.server.export.template.ApplyExportJobTemplateTask;
import com.eldanex.server.export.template.DeleteDeliveryTemplateTask;
import com.eldanex.server.export.template.RetreiveDeliveryTemplateDescriptorsTask;
import com.eldanex.server.export.template.RetreiveDeliveryTemplateTask;
import com.eldanex.server.export.template.RetreiveTransformerInstanceTask;
import com.eldanex.server.export.template.RetrieveFileHandlingTemplateDescriptorsTask;
import com.eldanex.server.export.template.RetrieveFileHandlingTemplateTask;
import com.eldanex.server.manageddirectory.task.RetrieveManagedDirectoryTask;
import com.eldanex.server.transformer.ManagedDirectoryTransformerResult;
import com.eldanex.transformer.TransformerInstance;

import java.io.File;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.annotation.Resources;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.ejb3.annotation.Clustered;

/**
 * The resource declarations bind the database, the XA JMS connection factory and two JMS
 * destinations into this bean's naming environment under the listed names.
 */
@Stateless
@Local(ExportTemplateServiceLocal.class)
@Remote(ExportTemplateService.class)
@Resources({
	@Resource(type=javax.sql.DataSource.class, name="jdbc/teamsdb", mappedName="java:/jdbc/teamsdb"),
	@Resource(type=javax.jms.ConnectionFactory.class, name="jms/eldanex/XAConnectionFactory", mappedName="java:/JmsXA"),
	@Resource(type=javax.jms.Destination.class, name="jms/eldanex/EventDest", mappedName="TEAMS/events"),
	@Resource(type=javax.jms.Destination.class, name="jms/eldanex/AsyncExportContentDest", mappedName="jms/eldanex/async-export-content")
})
@Clustered                                  
public class ExportTemplateBean extends TeamsSessionBean {

	private static final Log log = LogFactory.getLog(AssetContentBean.class);

	// No task runs here and the session is not used: the request is built from the export job
	// alone by ExportJobHelper.
	public ExportRequest createExportRequest(ExportJob exportJob,SecuritySession session) throws BaseTeamsException {
		return ExportJobHelper.createExportRequest(exportJob);
	}
	
	// Like createExportRequest, this bypasses task execution and ignores the session argument.
	public ExportList createExportList(ExportJob exportJob,SecuritySession session) throws BaseTeamsException {
		return ExportJobHelper.createExportList(exportJob);
	}

	/**
	 * Applies the template with the given identifier to the ExportJob passed in
	 * @param fileHandlingTemplateDescriptorId
	 * @param exportJob
	 * @param session
	 * @return
	 * @throws BaseTeamsException
	 */
	public ExportJob applyExportJobTemplate(TeamsIdentifier fileHandlingTemplateDescriptorId, ExportJob exportJob, SecuritySession session) throws BaseTeamsException {
		// The caller gets back the task's result object rather than the exportJob argument.
		ApplyExportJobTemplateTask task = new ApplyExportJobTemplateTask(fileHandlingTemplateDescriptorId,exportJob);
		TaskResult<ExportJob> result = executeTask(task, session);
		return result.getResultObject();
	}

	public List<FileHandlingTemplateDescriptor> retrieveFileHandlingTemplateDescriptors(ExportJob exportJob, SecuritySession session) throws BaseTeamsException {
		RetrieveFileHandlingTemplateDescriptorsTask task = new RetrieveFileHandlingTemplateDescriptorsTask(exportJob);
		TaskResult<List<FileHandlingTemplateDescriptor>> result = executeTask(task, session);
		return result.getResultObject();
	}
	
	/**
	 * Gets the FileHandling Template with the specified identifier
	 * @param fileHandlingTemplateDescriptorId
	 * @param session
	 * @return
	 * @throws BaseTeamsException
	 */
	public FileHandlingTemplate retrieveFileHandlingTemplate(TeamsIdentifier fileHandlingTemplateDescriptorId, SecuritySession session) throws BaseTeamsException {
		RetrieveFileHandlingTemplateTask task = new RetrieveFileHandlingTemplateTask(fileHandlingTemplateDescriptorId);
		FileHandlingTemplate result = executeTask(task, session).getResultObject();
		return result;
	}
	
	public List<DeliveryTemplateDescriptor> retrieveDeliveryTemplateDescriptors(ExportJob exportJob, SecuritySession session) throws BaseTeamsException {
		// The exportJob parameter is not handed to the task, so the descriptors returned do not
		// depend on which job is passed.
		RetreiveDeliveryTemplateDescriptorsTask task = new RetreiveDeliveryTemplateDescriptorsTask();
		TaskResult<List<DeliveryTemplateDescriptor>> result = super.executeTask(task, session);
		return result.getResultObject();
	}

	
	public TransformerInstance retrieveTransformerInstance(TeamsIdentifier transformerInstanceId, SecuritySession session) throws BaseTeamsException{
		RetreiveTransformerInstanceTask task = new RetreiveTransformerInstanceTask(transformerInstanceId);
		TaskResult<TransformerInstance> result = super.executeTask(task, session);
		return result.getResultObject();
	}
	/**
	 * @param deliveryTemplateDescriptorId
	 * @param session
	 * @return DeliveryTemplate
	 * @throws BaseTeamsException
	 */
	public DeliveryTemplate retrieveDeliveryTemplate(TeamsIdentifier deliveryTemplateDescriptorId, SecuritySession session) throws BaseTeamsException {
		RetreiveDeliveryTemplateTask task = new RetreiveDeliveryTemplateTask(deliveryTemplateDescriptorId);
		TaskResult<DeliveryTemplate> result = super.executeTask(task, session);
		return result.getResultObject();
	}
	
	/**
	 * @param managedDirectoryId
	 * @param deliveryTemplate
	 * @param session
	 * @return boolean
	 * @throws BaseTeamsException
	 */
	public Boolean performDelivery(TeamsIdentifier managedDirectoryId, DeliveryTemplate deliveryTemplate, SecuritySession session) throws BaseTeamsException {
		// Runs the same transformation task as deliverAssets, but keeps only the success flag and
		// discards the delivery information.
		PerformNamedLocationTransformationTask task = new PerformNamedLocationTransformationTask(managedDirectoryId, deliveryTemplate);
		TaskResult<ManagedDirectoryTransformerResult> result = super.executeTask(task, session);
		return result.getResultObject().isTransformationSuccessful();
	}
	
	/** 
	 * Runs the delivery transformation and returns the delivery information.
	 * 
	 * @param managedDirectoryId
	 * @param deliveryTemplate
	 * @param session
	 * @return map of delivery information
	 * @throws BaseTeamsException
	 */
	public Map<String, String> deliverAssets(TeamsIdentifier managedDirectoryId, DeliveryTemplate deliveryTemplate, SecuritySession session) throws BaseTeamsException {
		
		PerformNamedLocationTransformationTask task = new PerformNamedLocationTransformationTask(managedDirectoryId, deliveryTemplate);
		TaskResult<ManagedDirectoryTransformerResult> result = super.executeTask(task, session);
		ManagedDirectoryTransformerResult managedDirectoryTransformerResult = result.getResultObject();
		// The flag is read before the map so that it can be written into that map below.
		boolean transformationSuccessful = managedDirectoryTransformerResult.isTransformationSuccessful();
		
		// The map comes from the transformer result and is changed in place. The caller therefore
		// receives that same map with the extra entry, and an existing DELIVERED key is
		// overwritten.
		Map<String, String>  deliveryInfo = managedDirectoryTransformerResult.getDeliveryInfo();

		// record whether the transformation succeeded
		deliveryInfo.put("DELIVERED", String.valueOf(transformationSuccessful));
		
		return deliveryInfo;
	}

	public Map<String, String> runJobtransformationsAnddeliverAssets(TeamsIdentifier managedDirectoryId, DeliveryTemplate deliveryTemplate, boolean hasTranscodableAssets,
			ExportRequest exportReq, SecuritySession session) throws BaseTeamsException {
		
		// The hasTranscodableAssets flag and the export request go to the task together with the
		// directory and template.
		RunJobTransformationsAndDeliverAssetsTask task = new RunJobTransformationsAndDeliverAssetsTask(managedDirectoryId, deliveryTemplate, hasTranscodableAssets, exportReq);
		// Unlike the other methods, this one uses the four-argument executeTask with two true
		// flags, and the result is typed with a wildcard.
		TaskResult<?> result = super.executeTask(task, session, true, true);
		// The cast is unchecked. If the task returned something other than a map, the
		// ClassCastException would surface where the caller uses the entries, not on this line.
		Map<String, String> deliveryInfo = (Map<String, String>) result.getResultObject();
		return deliveryInfo;
	}
	
	/**
	 * 
	 * @param deliveryTemplate
	 * @param session
	 * @return TeamsIdentifier
	 * @throws BaseTeamsException
	 */
	public TeamsIdentifier addDeliveryTemplate(com.eldanex.export.templates.DeliveryTemplate deliveryTemplate, SecuritySession session) throws BaseTeamsException{
		AddDeliveryTemplateTask addDeliveryTemplateTask = new AddDeliveryTemplateTask(deliveryTemplate);
		TaskResult<TeamsIdentifier> result = super.executeTask(addDeliveryTemplateTask, session);
		return result.getResultObject();		
	}
	
	/**
	 * 
	 * @param deliveryTemplateId
	 * @param session
	 * @throws BaseTeamsException
	 */
	public void deleteDeliveryTemplate(TeamsIdentifier deliveryTemplateId, SecuritySession session) throws BaseTeamsException{
		DeleteDeliveryTemplateTask task = new DeleteDeliveryTemplateTask(deliveryTemplateId);
		// The task result is discarded, so a failure reaches the caller only as a thrown
		// BaseTeamsException.
		super.executeTask(task, session);
	}

	// There are three outcomes: null when no managed directory is found for the process instance,
	// -1 when no zip file is located, and otherwise the zip file's length in bytes.
	public Long getExportJobSize( ProcessInstanceId processInstanceId, SecuritySession session) throws BaseTeamsException {
		log.trace(">>>getExportJobSize " + processInstanceId);
		Long zipFileSize = null;
		
		//retrieve the managed directory used to store the files of the export job
		RetrieveManagedDirectoryTask retManagedDir = new RetrieveManagedDirectoryTask(processInstanceId);
		// The result holder and its object are both null-checked below before the path is read.
		TaskResult<ManagedDirectory> managedDirectory = super.executeTask(retManagedDir, session);

		if ( managedDirectory!=null && managedDirectory.getResultObject()!=null ){
			// The directory's fully qualified path is passed through
			// verifyFilePathForDataTraversal before a File is built from it.
			File exportDir = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(managedDirectory.getResultObject().getFullyQualifiedPath()));

			//expect the export job zip file
			File zipFile = null;
			// Only an existing absolute directory is listed. A relative path, a plain file or a
			// missing directory leaves zipFile null, which yields -1.
			if (exportDir.isDirectory() && exportDir.isAbsolute()){				
				File[] filesContained = exportDir.listFiles();
				// The first entry with a zip extension wins, in whatever order listFiles returns
				// them. For example, with report.txt and job.ZIP present, job.ZIP is chosen
				// because the match ignores case.
				for (File subFile : filesContained){
					// getExtension returns an empty string for a name without a dot, so such files
					// simply fail the comparison.
					String ext = FilenameUtils.getExtension(subFile.getName());
					if ( ext.equalsIgnoreCase("zip") ){					
						zipFile = subFile;	
						break;
					}
				}
			}
			if (zipFile != null){
				// length() gives the file size in bytes, for example 1048576 for a 1 MiB archive.
				zipFileSize = new Long(zipFile.length());
			} else {
				//zip file missing
				zipFileSize = new Long(-1);
			}

			log.trace("<<<getExportJobSize " + processInstanceId + " zipFileSize " + zipFileSize);
			return zipFileSize;
		}

		// Reached when the task result or its ManagedDirectory is null, and nothing is logged on
		// this path.
		return null;
	}
}
