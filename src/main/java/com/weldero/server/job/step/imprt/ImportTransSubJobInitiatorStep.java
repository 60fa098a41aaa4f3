/*
 * Fans an import job out into per-asset sub-jobs on the step's first run, then reports the outcome
 * when the step runs again. On the first run it goes through each asset id in the configured item
 * list and finds its AssetTransformationElement and content type. It queues an optional VideoJob
 * or AudioJob sub-job plus a TransformationJob sub-job for that asset, stores them all with
 * StoreSubJobsTask, starts SubJobProcessor, sets the subJobsAlreadyInitiated flag and returns
 * STOP. On a later run with that flag set, it clears the flag and looks in storage for a failed
 * ASSET_CONTENT transformation response. It returns COMPLETED_WITH_ERRORS with that response's
 * message and details, or COMPLETED if there is none.
 */
package com.weldero.server.job.step.imprt;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.imprt.ImportAsset;
import com.eldanex.asset.imprt.ImportJob;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.net.HostnameUtils;
import com.eldanex.dmts.TransformationJobResponse;
import com.eldanex.json.jackson.util.JacksonSerializationUtil;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.transformer.entity.TransformerStorageManager;
import com.eldanex.transformer.AssetTransformationElement;
import com.weldero.job.JobContext;
import com.weldero.job.context.ListContextWrapper;
import com.weldero.job.context.MapContextWrapper;
import com.weldero.job.subjob.SubJob;
import com.weldero.job.subjob.SubJobRequest;
import com.weldero.server.job.step.AbstractBaseStep;
import com.weldero.server.job.step.JobData;
import com.weldero.server.job.step.StepStatus;
import com.weldero.server.job.subjob.SubJobProcessor;
import com.weldero.server.job.task.StoreSubJobsTask;
import com.weldero.server.job.util.JobUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ImportTransSubJobInitiatorStep extends AbstractBaseStep {
    private static final Log log = LogFactory.getLog(ImportTransSubJobInitiatorStep.class);

    /**
     * dataSource is only held and exposed through its accessors; itemList is a context key
     * expression that must resolve to a ListContextWrapper of AssetIdentifier items.
     */
    private DataSource dataSource;
    private String itemList;

    @Override
    public StepStatus executeBaseStep(JobData jobData, JobContext jobContext, SecuritySession securitySession) throws BaseTeamsException {
        log.trace(">>executeStep");

        // The flag is set only after sub-jobs are stored, so a true value marks a run after
        // fan-out rather than the first run.
        Boolean subJobsAlreadyInitiated = (Boolean) getDataFromContext("{subJobsAlreadyInitiated}", jobContext);
        if (subJobsAlreadyInitiated != null && subJobsAlreadyInitiated) {
            // Clearing the flag first means a later run of this step would fan out sub-jobs again.
            setDataToContext("subJobsAlreadyInitiated", Boolean.FALSE, jobContext);
            // A stored response means an asset content transformation failed for this otmmJobId;
            // null means none was recorded.
            String response = TransformerStorageManager.getInstance().retrieveFailedTransformationJobResponse((Long) jobData.getJobParameters().get("otmmJobId"), "ASSET_CONTENT", getTaskRequest().getStorageContext());
            if (response != null) {
                TransformationJobResponse jobResponse = JacksonSerializationUtil.deserializeString(response, new TransformationJobResponse());
                // Message and details are copied separately and only when non-null, so a missing
                // part leaves any earlier context value in place.
                if (jobResponse.getStatus() != null) {
                    String message = jobResponse.getStatus().getMessage();
                    if (message != null) {
                        setDataToContext("statusMessage", message, jobContext);
                    }
                    String details = jobResponse.getStatus().getDetails();
                    if (details!= null) {
                        setDataToContext("statusDetails", details, jobContext);
                    }
                }
                log.info("Setting step status as 'COMPLETED_WITH_ERRORS'. Job id - " + (Long) jobData.getJobParameters().get("otmmJobId") + " step name - " + jobData.getStepName());
                return StepStatus.COMPLETED_WITH_ERRORS;
            } else {
                log.info("TRANSFORMATIONS ARE COMPLETED FOR ALL THE ASSETS IN THE JOB. JOB ID - [" + jobData.getJobParameters().get("otmmJobId") + "]");
                return StepStatus.COMPLETED;
            }
        }

        List<Object> items = ((ListContextWrapper) getDataFromContext(getItemList(), jobContext)).getListData();
        // Each item is matched against this whole list, so both context entries must exist and
        // resolve to list wrappers.
        List<AssetTransformationElement> elementList = (List<AssetTransformationElement>) ((ListContextWrapper) getDataFromContext("{assetTransformationElementList}", jobContext)).getListData();

        jobContext.getData().put("subJobStepId", jobData.getStepId());

        Map<String, Object> dataMap = jobContext.getData();
        // Keys are asset ids in string form, matched with assetId.asString() below.
        Map<String, String> assetIdToContentTypeMap = ((MapContextWrapper) dataMap.get("assetIdToContentTypeMap")).getMapData();

        // Iterate over list of asset ids and get File Data for each asset
        if (items != null) {
            log.debug("Iterating all the given items and invoking the sub job decider to get sub job name");

            String jobName;

            List<SubJob> subJobs = new ArrayList<>();
            for (Object item : items) {
                AssetIdentifier assetId = (AssetIdentifier) item;

                AssetTransformationElement assetFileData = null;
                // Linear search by id; if no element matches, null is placed in that asset's
                // sub-job context.
                for (AssetTransformationElement element : elementList) {
                    if (element.getAssetId().equalsId(assetId)) {
                        assetFileData = element;
                        break;
                    }
                }
                String contentType = assetIdToContentTypeMap.get(assetId.asString());
                // Reset for each asset so a media job name cannot carry over to the next asset.
                jobName = null;
                // Matching ignores case, so "video" gives VideoJob; any other type, including
                // null, gets only the TransformationJob below.
                if ("VIDEO".equalsIgnoreCase(contentType)) {
                    jobName = "VideoJob";
                } else if ("AUDIO".equalsIgnoreCase(contentType)) {
                    jobName = "AudioJob";
                }
                SubJob subJob;
                if (StringUtils.isNotBlank(jobName)) {
                    subJob = buildSubJobData(jobData, jobContext, jobName, assetId, assetFileData, contentType);
                    subJob.getSubJobRequest().getJobContext().getData().put("parentJobType", jobData.getJobParameters().get("jobType"));
                    subJobs.add(subJob);
                }

                // Every asset gets a TransformationJob, whether or not a media sub-job was added.
                subJob = buildSubJobData(jobData, jobContext, "TransformationJob", assetId, assetFileData, contentType);
                subJob.getSubJobRequest().getJobContext().getData().put("workingSubDir", "1");
                // The folder name is the list size before this sub-job is added: a first asset of
                // type VIDEO gives "1" (after its VideoJob), and a following non-media asset gives
                // "2".
                subJob.getSubJobRequest().getJobContext().getData().put("transformationFolderName", String.valueOf(subJobs.size()));
                subJobs.add(subJob);
            }

            // The sub-jobs are stored before the processor is flagged and started.
            StoreSubJobsTask subJobsTask = new StoreSubJobsTask(subJobs);
            subJobsTask.execute(getTaskRequest(), securitySession);

            SubJobProcessor subJobProcessor = SubJobProcessor.getInstance();
            subJobProcessor.setSubJobsAvailable(true);
            subJobProcessor.startProcessing();

            // The flag is set only when items is non-null; with a null item list the step still
            // returns STOP but leaves the flag unset.
            setDataToContext("subJobsAlreadyInitiated", new Boolean(true),jobContext);
        }

        log.trace("<<executeStep");
        // STOP ends this run after fan-out; the outcome is reported on the later run handled at
        // the top.
        return StepStatus.STOP;
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    public String getItemList() {
        return itemList;
    }

    public void setItemList(String itemList) {
        this.itemList = itemList;
    }

    /**
     * Builds a QUEUED sub-job tied to the parent job instance, with a fresh context and job
     * parameters (jobClass, otmmJobId, persistentType, jobName) copied from the parent.
     */
    private SubJob buildSubJobData(JobData jobData, JobContext jobContext, String jobName, AssetIdentifier assetId, AssetTransformationElement assetTransElement, String contentType) {
        log.trace(">>buildSubJobData");

        Long parentJobInstanceId = jobData.getJobInstanceId();

        JobContext newJobContext = new JobContext();
        newJobContext.getData().put("assetId", assetId.asString());
        newJobContext.getData().put("assetContentType", contentType);
        newJobContext.getData().put("subJobStepId", jobData.getStepId());
        newJobContext.getData().put("assetTransElement", assetTransElement);
        // Copied unchanged from the parent context, so the sub-job sees the same
        // original-to-renamed file mapping.
        newJobContext.getData().put("originalToRenamedFiles",JobUtils.getDataFromContext("{originalToRenamedFiles}",jobContext));

        // set importAsset - which carries proxyContentFilePath, textContentFilePath and proxyContentMimeType
        ImportJob impJob = (ImportJob) JobUtils.getDataFromContext("{importJob}", jobContext);
        if (impJob != null) {
            List<ImportAsset> impAssets = impJob.getImportAssetList();
            if (impAssets != null && !impAssets.isEmpty()) {
                // findFirst().get() requires an ImportAsset whose asset id equals assetId; if none
                // matches, get() throws NoSuchElementException.
                ImportAsset currentImportAsset = impAssets.stream().filter(asset -> asset.getAsset().getAssetId().equals(assetId)).findFirst().get();
                if (StringUtils.isNotBlank(currentImportAsset.getProxyContentFilePath()) || StringUtils.isNotBlank(currentImportAsset.getTextContentFilePath())) {
                    // Only the proxy path, text path and proxy MIME type go into a new ImportAsset
                    // built with null, and only when the proxy or text path is non-blank.
                    ImportAsset lwImpAsset = new ImportAsset(null);
                    lwImpAsset.setProxyContentFilePath(currentImportAsset.getProxyContentFilePath());
                    lwImpAsset.setTextContentFilePath(currentImportAsset.getTextContentFilePath());
                    lwImpAsset.setProxyContentMimeType(currentImportAsset.getProxyContentMimeType());
                    newJobContext.getData().put("importAsset", lwImpAsset);
                }
            }
        }

        SubJob subJob = new SubJob();
        subJob.setSubmitTime(new Date());
        subJob.setStatus("QUEUED");
        subJob.setJobInstanceId(parentJobInstanceId);
        // Records the host name of the machine creating the sub-job.
        subJob.setHostName(HostnameUtils.getHostname());

        SubJobRequest subJobRequest = new SubJobRequest();
        subJobRequest.setJobClass((String) jobData.getJobParameters().get("jobClass"));
        subJobRequest.setJobName(jobName);
        subJobRequest.setJobContext(newJobContext);
        subJobRequest.setLoginId(jobData.getInitiatorLoginId());
        subJobRequest.setOtmmJobId((Long) jobData.getJobParameters().get("otmmJobId"));
        subJobRequest.setPersistentType((String) jobData.getJobParameters().get("persistentType"));
        subJobRequest.setParentJobInstanceId(parentJobInstanceId);
        subJobRequest.setParentJobName((String) jobData.getJobParameters().get("jobName"));

        subJob.setSubJobRequest(subJobRequest);

        log.trace("<<buildSubJobData");

        return subJob;
    }
}
