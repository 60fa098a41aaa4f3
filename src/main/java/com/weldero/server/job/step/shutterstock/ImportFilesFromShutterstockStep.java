/*
 * In IMPORT mode, builds a one-asset import job from a Shutterstock file already staged in the
 * import job's root content directory and hands it to the job executor. It reads the import job
 * that StageFilesFromShutterstockStep put in the context, so staging must run first. The asset
 * gets its name from the file and, when an asset template is present, its metadata model, security
 * policies and Shutterstock-mapped metadata. The result is wrapped in a JobRequest, serialized
 * with JAXB and sent as a JMS message to the JobExecutor destination. The step returns COMPLETED
 * right after sending, without waiting for the import.
 */
package com.weldero.server.job.step.shutterstock;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.imprt.AssetTemplate;
import com.eldanex.asset.imprt.ImportAsset;
import com.eldanex.asset.imprt.ImportJob;
import com.eldanex.common.ejb.JNDIConstants;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.message.util.JmsUtil;
import com.eldanex.common.serialization.JAXBSerializer;
import com.eldanex.content.ContentInfo;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.MetadataCollection;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.weldero.job.DataType;
import com.weldero.job.JobClass;
import com.weldero.job.JobContext;
import com.weldero.job.JobParameter;
import com.weldero.job.JobRequest;
import com.weldero.mediamanager.shutterstock.ShutterstockFileInfo;
import com.weldero.server.job.step.AbstractBaseStep;
import com.weldero.server.job.step.JobData;
import com.weldero.server.job.step.StepStatus;
import com.weldero.server.shutterstock.tasks.MapShutterstockMetadataTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ImportFilesFromShutterstockStep extends AbstractBaseStep {
	private static final Log log = LogFactory.getLog(ImportFilesFromShutterstockStep.class);
	
	private String	mode;
	
	public String getMode() {
		return mode;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

	@Override
	protected StepStatus executeBaseStep(JobData jobData, JobContext jobContext,
			SecuritySession securitySession) throws BaseTeamsException {
		log.trace(">>executeBaseStep");
		AssetTemplate assetTemplate = (AssetTemplate) getDataFromContext("{assetTemplate}", jobContext);
		TeamsIdentifier folderId = (TeamsIdentifier) getDataFromContext("{folderId}", jobContext);
		ShutterstockFileInfo fileInfo = (ShutterstockFileInfo) getDataFromContext("{shutterstockFileInfo}", jobContext);
		ImportJob importJob = null;
		String importJobType = null;
		List<ImportAsset> importAssets = new ArrayList<ImportAsset>();
		
		// The comparison is made on the literal, so a null mode simply skips this block, and
		// "import" in any case matches.
		if("IMPORT".equalsIgnoreCase(mode)){
			importJob = (ImportJob) getDataFromContext("{importJob}", jobContext);
			// The same setting value becomes both the job name and the job type of the request,
			// with "Import" as the fallback.
			importJobType = SystemSettingTaskHelper.getStringSystemSetting("JOB", "CONFIG", "DEFAULT_IMPORT", "Import");
			Asset asset = new Asset();
			ContentInfo contentInfo = new ContentInfo();
			// The path joins the root directory and the file name, e.g. "/staging/42" and
			// "photo.jpg" give "/staging/42/photo.jpg"; this is the directory the staging step
			// passed to its staging task.
			contentInfo.setContentPath(importJob.getRootContentDirectory()+"/"+fileInfo.getFileName());
			asset.setMasterContentInfo(contentInfo);
			asset.setName(fileInfo.getFileName());
			if(assetTemplate != null){
				asset.setMetadataModelId(assetTemplate.getMetadataModelId());
				// Metadata is mapped only when a template exists; without one, the asset carries
				// no metadata model or security policies from here.
				asset.setMetadata(mapShutterstockMetadata(assetTemplate, fileInfo, securitySession));
				asset.setSecurityPolicies(assetTemplate.getSecurityPolicies());
			}
			ImportAsset importAsset = new ImportAsset(null, asset);
			importAssets.add(importAsset);
			if(folderId != null){
				List<AssetIdentifier> containerIds =  new ArrayList<AssetIdentifier>();
				// The folder is converted through its string form, and the list set here replaces
				// any container IDs the import job already had.
				containerIds.add(new AssetIdentifier(folderId.asString()));
				importJob.setContainerIds(containerIds);
			}
		}
		
		if(importJob != null){
			importJob.setImportAssetList(importAssets);
		}
		
		// This is a fresh context for the import job, holding the job itself and a flag marking
		// its content as already staged; nothing from the current job context carries over.
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("importJob", importJob);
		data.put("isContentStaged", true);
		JobContext newJobContext = new JobContext();
		newJobContext.setData(data);
		
		JobRequest jobRequest = new JobRequest();
		if(importJob != null){
			// Reusing the import job ID as the request's job ID means the same number is sent as
			// otmmJobId in the message and as the importJobId parameter.
			jobRequest.setJobId(importJob.getImportJobId().asLong());
		}
		jobRequest.setInitiatorLoginId(securitySession.getLoginName());
		jobRequest.setJobName(importJobType);
		jobRequest.setJobType(importJobType);
		jobRequest.setJobContext(newJobContext);
		jobRequest.setJobClass(JobClass.IMPORT);

		List<JobParameter> jobParameters = new ArrayList <JobParameter>();
		JobParameter jobParameter = new JobParameter();
		jobParameter.setKey("importJobId");
		jobParameter.setType(DataType.LONG);
		jobParameter.setValue(importJob.getImportJobId().asLong());
		jobParameters.add(jobParameter);


		JAXBSerializer jaxbSerializer = new JAXBSerializer();
		jobRequest.setJobParameters(jobParameters);
		// The request is serialized to a string because the message map carries it as text,
		// alongside the login, job type and job ID read from the same request.
		String jobRequestStr = jaxbSerializer.serialize(jobRequest);
		Map<String, Object> messageMap = new HashMap<String, Object>();
		messageMap.put("jobRequest", jobRequestStr);
		messageMap.put("loginId", securitySession.getLoginName());
		messageMap.put("jobType", jobRequest.getJobType());
		messageMap.put("otmmJobId", jobRequest.getJobId());
		String destinationName = JNDIConstants.MESSAGING_DESTINATION_JNDI_LOCAL_PREFIX + "/jms/opentext/JobExecutor";
		JmsUtil.sendMessages(JmsUtil.XA_CONNECTION_FACTORY_JNDI_NAME, destinationName, "job", JmsUtil.buildMessageListForOneMessageMap(messageMap), true);
		log.trace("<<executeBaseStep");
		return StepStatus.COMPLETED;
	}
	
	/**
	 * Runs the mapping task with the template's metadata model ID and metadata collection plus the
	 * file info, and returns the task's result object as the asset's metadata.
	 */
	private MetadataCollection mapShutterstockMetadata(AssetTemplate assetTemplate, ShutterstockFileInfo fileInfo, SecuritySession securitySession) throws BaseTeamsException{
	MapShutterstockMetadataTask mapMetadataTask = new MapShutterstockMetadataTask(assetTemplate.getMetadataModelId(), assetTemplate.getMetadataCollection(), fileInfo);
	TaskResult<MetadataCollection> result = mapMetadataTask.execute(getTaskRequest(), securitySession);
	return result.getResultObject();
	}
	
}
