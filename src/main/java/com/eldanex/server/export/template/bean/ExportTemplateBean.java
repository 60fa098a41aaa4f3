/*
 * Stateless session bean that carries out export-template operations for local and remote callers.
 * Most methods wrap their arguments in a task object and pass it, with the caller's
 * SecuritySession, to the inherited executeTask. They then return the task's result object,
 * sometimes reshaped. The two export-request and export-list builders instead call ExportJobHelper
 * directly. Delivery can be run three ways: as a plain success flag, as a map of delivery details,
 * or with job transformations before delivery.
 */
package com.eldanex.server.export.template.bean;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.export.ExportJob;
import com.eldanex.export.ExportJobData;
import com.eldanex.export.ExportJobHelper;
import com.eldanex.export.ExportList;
import com.eldanex.export.ExportRequest;
import com.eldanex.export.interfaces.ExportTemplateService;
import com.eldanex.export.interfaces.ExportTemplateServiceLocal;
import com.eldanex.export.templates.DeliveryTemplate;
import com.eldanex.export.templates.DeliveryTemplateDescriptor;
import com.eldanex.export.templates.FileHandlingTemplate;
import com.eldanex.export.templates.FileHandlingTemplateDescriptor;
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
import com.eldanex.server.transformer.ManagedDirectoryTransformerResult;
import com.eldanex.transformer.TransformerInstance;

import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.annotation.Resources;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/*******************************************************************************
 * ExportTemplateBean.java
 * 
 * 
 * The implementation of ExportTemplateService component. Provides public API to
 * deal with ExportTemplates.
 * 
 * 
 ******************************************************************************/
@Stateless
@Local(ExportTemplateServiceLocal.class)
@Remote(ExportTemplateService.class)
@Resources({
// Declared at class level, not on fields, so each resource is bound into the bean's environment
// under the given name and mapped to the server's global name. Nothing is injected into this
// class.
@Resource(name = "jdbc/teamsdb", type = DataSource.class, lookup="java:jboss/jdbc/teamsdb"),
@Resource(name = "jms/eldanex/XAConnectionFactory", type = ConnectionFactory.class, lookup="java:jboss/jms/JmsXA"),
@Resource(name = "jms/eldanex/EventDest", type = Destination.class, lookup="java:global/jms/TEAMS/events"),
@Resource(name = "jms/eldanex/AsyncExportContentDest", type = Destination.class, lookup="java:global/jms/eldanex/async-export-content"),
})
public class ExportTemplateBean extends TeamsSessionBean {

	private final static Log log = LogFactory.getLog(AssetContentBean.class);

	public ExportTemplateBean() {
		super();
	}

	public ExportRequest createExportRequest(ExportJob exportJob, SecuritySession session) throws BaseTeamsException {
		// Built by the helper alone: no task runs, and the session is not used, so executeTask's
		// handling is skipped for this call.
		return ExportJobHelper.createExportRequest(exportJob);
	}

	public ExportList createExportList(ExportJob exportJob, SecuritySession session) throws BaseTeamsException {
		// Like createExportRequest, this goes straight to the helper and does not pass the session
		// on.
		return ExportJobHelper.createExportList(exportJob);
	}

	public ExportJob applyExportJobTemplate(TeamsIdentifier fileHandlingTemplateDescriptorId, ExportJob exportJob, SecuritySession session) throws BaseTeamsException {

		// The descriptor id picks the file-handling template that the task applies to the given
		// job.
		ApplyExportJobTemplateTask task = new ApplyExportJobTemplateTask(fileHandlingTemplateDescriptorId, exportJob);
		TaskResult<ExportJob> result = super.executeTask(task, session);
		// The returned job comes from the task's result, so callers should use it rather than
		// assume the job they passed in was the one updated.
		return result.getResultObject();
	}

	public List<FileHandlingTemplateDescriptor> retrieveFileHandlingTemplateDescriptors(ExportJob exportJob, SecuritySession session) throws BaseTeamsException {

		// The job is handed to the task so the descriptor list can be chosen for that job.
		RetrieveFileHandlingTemplateDescriptorsTask task = new RetrieveFileHandlingTemplateDescriptorsTask(exportJob);
		TaskResult<List<FileHandlingTemplateDescriptor>> result = super.executeTask(task, session);
		return result.getResultObject();
	}

	public FileHandlingTemplate retrieveFileHandlingTemplate(TeamsIdentifier fileHandlingTemplateDescriptorId, SecuritySession session) throws BaseTeamsException {

		RetrieveFileHandlingTemplateTask task = new RetrieveFileHandlingTemplateTask(fileHandlingTemplateDescriptorId);
		// Unwrapped in one expression; failures from the task surface as BaseTeamsException before
		// any result is read.
		FileHandlingTemplate result = super.executeTask(task, session).getResultObject();

		return result;
	}

	public List<DeliveryTemplateDescriptor> retrieveDeliveryTemplateDescriptors(ExportJob exportJob, SecuritySession session) throws BaseTeamsException {

		// The task is built with no arguments, so the exportJob parameter does not take part in
		// choosing the descriptors returned.
		RetreiveDeliveryTemplateDescriptorsTask task = new RetreiveDeliveryTemplateDescriptorsTask();
		TaskResult<List<DeliveryTemplateDescriptor>> result = super.executeTask(task, session);
		return result.getResultObject();
	}

	public TransformerInstance retrieveTransformerInstance(TeamsIdentifier transformerInstanceId, SecuritySession session) throws BaseTeamsException {

		// The task looks the instance up by its identifier and returns it through the TaskResult.
		RetreiveTransformerInstanceTask task = new RetreiveTransformerInstanceTask(transformerInstanceId);
		TaskResult<TransformerInstance> result = super.executeTask(task, session);
		return result.getResultObject();
	}

	public DeliveryTemplate retrieveDeliveryTemplate(TeamsIdentifier deliveryTemplateDescriptorId, SecuritySession session) throws BaseTeamsException {

		// The descriptor id names which delivery template the task loads.
		RetreiveDeliveryTemplateTask task = new RetreiveDeliveryTemplateTask(deliveryTemplateDescriptorId);
		TaskResult<DeliveryTemplate> result = super.executeTask(task, session);
		return result.getResultObject();
	}

	public Boolean performDelivery(TeamsIdentifier managedDirectoryId, DeliveryTemplate deliveryTemplate, SecuritySession session) throws BaseTeamsException {

		// Runs the same transformation task as deliverAssets, but keeps only the success flag and
		// drops any delivery details.
		PerformNamedLocationTransformationTask task = new PerformNamedLocationTransformationTask(managedDirectoryId, deliveryTemplate);
		TaskResult<ManagedDirectoryTransformerResult> result = super.executeTask(task, session);
		// The result object is read without a null check, so a task that yields no result object
		// would fail here with a NullPointerException.
		return result.getResultObject().isTransformationSuccessful();
	}

	public Map<String, String> deliverAssets(TeamsIdentifier managedDirectoryId, DeliveryTemplate deliveryTemplate, SecuritySession session) throws BaseTeamsException {

		// The task delivers the managed directory's contents using the given delivery template.
		PerformNamedLocationTransformationTask task = new PerformNamedLocationTransformationTask(managedDirectoryId, deliveryTemplate);
		TaskResult<ManagedDirectoryTransformerResult> result = super.executeTask(task, session);
		ManagedDirectoryTransformerResult managedDirectoryTransformerResult = result.getResultObject();
		boolean transformationSuccessful = managedDirectoryTransformerResult.isTransformationSuccessful();
		Map<String, String> deliveryInfo = managedDirectoryTransformerResult.getDeliveryInfo();
		// The success flag is added as text under the key DELIVERED, e.g. a successful run yields
		// the task's details plus DELIVERED=true. An existing DELIVERED entry is overwritten, and
		// the map from the result object is changed in place.
		deliveryInfo.put("DELIVERED", String.valueOf(transformationSuccessful));
		return deliveryInfo;
	}

	public Map<String, String> runJobtransformationsAnddeliverAssets(TeamsIdentifier exportDirectoryId, ExportList exportList, ExportJobData exportJobData, DeliveryTemplate deliveryTemplate, ExportRequest exportRequest, boolean runJobTransformers, SecuritySession session) throws BaseTeamsException {

		// The runJobTransformers flag goes to the task, which decides whether job transformations
		// run before delivery.
		RunJobTransformationsAndDeliverAssetsTask task = new RunJobTransformationsAndDeliverAssetsTask(exportDirectoryId, exportList, exportJobData, deliveryTemplate, exportRequest, runJobTransformers);

		// This is the only call here that uses the four-argument executeTask overload, with both
		// extra flags set to true.
		Map<String, String> deliveryInfo = super.executeTask(task, session, true, true).getResultObject();

		return deliveryInfo;
	}

	public TeamsIdentifier addDeliveryTemplate(DeliveryTemplate deliveryTemplate, SecuritySession session) throws BaseTeamsException {

		// The task receives the whole template and returns the identifier it was stored under.
		AddDeliveryTemplateTask addDeliveryTemplateTask = new AddDeliveryTemplateTask(deliveryTemplate);

		TaskResult<TeamsIdentifier> result = super.executeTask(addDeliveryTemplateTask, session);

		return result.getResultObject();
	}

	public void deleteDeliveryTemplate(TeamsIdentifier deliveryTemplateId, SecuritySession session) throws BaseTeamsException {
		DeleteDeliveryTemplateTask task = new DeleteDeliveryTemplateTask( deliveryTemplateId);
		// The result is discarded, so a completed delete is shown only by the call returning
		// without a BaseTeamsException.
		super.executeTask(task, session);
		
	}
}
