/*
 * Creates a workspace on an external collaboration service as a job step, then hands the chosen
 * assets to a separately launched upload job and waits for it. executeBaseStep can run several
 * times against the same job context. If the OAuth token lookup fails or returns nothing, it
 * creates a manual authentication task and stops. Otherwise it builds a WorkspaceRequest from
 * context values and creates the workspace. It then drops deleted assets and assets checked out by
 * another user, locks the rest, sends an upload job request over JMS, and stops with the
 * uploadAssetsJobInitiated flag set. On the next run that flag routes execution to a branch that
 * completes the step, or unlocks the assets and fails it, according to the jobStatus context
 * value.
 */
package com.weldero.server.collaboration.step;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.ejb.JNDIConstants;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.message.util.JmsUtil;
import com.eldanex.common.serialization.JAXBSerializer;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.task.LockAssetContentTask;
import com.eldanex.server.asset.task.RetrieveAssetsTask;
import com.eldanex.server.asset.task.UnlockAssetContentTask;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.weldero.activity.ActionProperty;
import com.weldero.activity.DisplayType;
import com.weldero.activity.PropertyDataType;
import com.weldero.activity.PropertyType;
import com.weldero.collaboration.ExternalCollaborationTool;
import com.weldero.collaboration.SyncStatus;
import com.weldero.collaboration.SyncType;
import com.weldero.collaboration.Workspace;
import com.weldero.collaboration.WorkspaceRequest;
import com.weldero.collaboration.WorkspaceSyncStatus;
import com.weldero.job.DataType;
import com.weldero.job.JobClass;
import com.weldero.job.JobContext;
import com.weldero.job.JobParameter;
import com.weldero.job.JobRequest;
import com.weldero.job.context.ListContextWrapper;
import com.weldero.job.task.Task;
import com.weldero.job.task.TaskData;
import com.weldero.job.task.TaskForm;
import com.weldero.job.task.TaskInputData;
import com.weldero.job.task.TaskMembersAcceptLevel;
import com.weldero.oauth2.OAuthTokens;
import com.weldero.server.collaboration.task.AddOrUpdateWorkspaceSyncStatusTask;
import com.weldero.server.collaboration.task.CreateWorkspaceTask;
import com.weldero.server.collaboration.task.GetOauthTokensTask;
import com.weldero.server.collaboration.task.RetrieveExternalCollaborationToolByIdTask;
import com.weldero.server.job.step.AbstractBaseStep;
import com.weldero.server.job.step.JobData;
import com.weldero.server.job.step.StepStatus;
import com.weldero.server.job.step.task.ConfigTaskInputDataServiceImpl;
import com.weldero.server.job.step.task.TaskInputDataService;
import com.weldero.server.job.step.task.UserFormService;
import com.weldero.server.job.step.task.XMLUserFormImpl;
import com.weldero.server.job.task.AddOrDeleteJobAssetsTask;
import com.weldero.server.job.task.CreateJobTask;
import com.weldero.server.job.task.CreateTaskTask;
import com.weldero.server.job.task.TaskUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Job step whose configurable inputs and output are declared in initializeBaseProperties and read
 * back through getBeanProperties during execution.
 */
public class CreateCollaborationWorkspaceStep extends AbstractBaseStep {

    private static final Log log = LogFactory.getLog(CreateCollaborationWorkspaceStep.class);

    /**
     * Property keys shared by initializeBaseProperties and executeBaseStep; getBeanProperties maps
     * each key to its configured value, which may be a literal or a "{variable}" placeholder
     * resolved by getDataFromContext.
     */
    private static final String SERVICE_TYPE = "collaborationServiceType";

    private static final String SPACE_NAME = "workspaceName";

    private static final String SPACE_DESCRIPTION = "workspaceDescription";

    private static final String PARTICIPANTS = "workspaceParticipants";

    private static final String MANAGERS = "workspaceManagers";

    private static final String SPACE_ID = "workspaceId";

    private static final String ASSET_IDS = "assetIds";

    /**
     * Registers seven properties: service type, name, description, participants, managers and
     * asset ids as inputs, and the workspace id as an output. The Boolean argument is true only
     * for the service type, name and workspace id.
     */
    @Override
    protected void initializeBaseProperties(Set<ActionProperty> actionProperties) {

        ActionProperty serviceType = new ActionProperty(SERVICE_TYPE,
                "Select the collaboration service type to be used. The selected service type will be stored in job context variable "
                        + SERVICE_TYPE, "Type", Boolean.valueOf(true), DisplayType.COLLAB_SERVICE_TYPE, null,
                PropertyType.INPUT);
        ActionProperty spaceName = new ActionProperty(SPACE_NAME, "Name of the Workspace to be created", "Name",
                Boolean.valueOf(true), PropertyDataType.STRING, null, PropertyType.INPUT);
        ActionProperty spaceDesc = new ActionProperty(SPACE_DESCRIPTION, "Description of the Workspace to be created",
                "Description", Boolean.valueOf(false), DisplayType.TEXT, null, PropertyType.INPUT);
        ActionProperty participants = new ActionProperty(PARTICIPANTS,
                "Enter participants of the Workspace. User must be signed in to the corresponding service for user suggestions to work",
                "Participants", Boolean.valueOf(false), DisplayType.COLLAB_USER, null, PropertyType.INPUT);
        ActionProperty managers = new ActionProperty(MANAGERS,
                "Enter managers of the Workspace. User must be signed in to the corresponding service for user suggestions to work",
                "Managers", Boolean.valueOf(false), DisplayType.COLLAB_USER, null, PropertyType.INPUT);
        // Its default "{workspaceId}" is the key that receives the created workspace id after
        // CreateWorkspaceTask returns.
        ActionProperty spaceId = new ActionProperty(SPACE_ID, "Workspace Identifier of the created workspace", "Id",
                Boolean.valueOf(true), PropertyDataType.STRING, "{" + SPACE_ID + "}",
                PropertyType.OUTPUT);
    
        actionProperties.add(serviceType);
        actionProperties.add(spaceName);
        actionProperties.add(spaceDesc);
        actionProperties.add(participants);
        actionProperties.add(managers);
        actionProperties.add(spaceId);
        // Defaults to "{assetIds}"; the end of executeBaseStep compares the configured value
        // against this exact placeholder, ignoring case, to choose how the filtered list is
        // written back.
        actionProperties.add(new ActionProperty(ASSET_IDS,
                "The job context variable that stores the IDs of the assets to be upload into workspace.", "Assets",
                Boolean.valueOf(false), PropertyDataType.STRING, "{" + ASSET_IDS + "}",
                PropertyType.INPUT)); 
    }

    /**
     * Every path returns STOP or a final status. STOP is returned when an authentication task is
     * created or when an upload job has been launched; FAILED is returned only when a resumed run
     * finds the upload job failed.
     */
    @Override
    protected StepStatus executeBaseStep(JobData jobData, JobContext jobContext, SecuritySession securitySession)
            throws BaseTeamsException {

        Object servType = getDataFromContext(getBeanProperties().get(SERVICE_TYPE), jobContext);
        // The service id may be stored as a String or a Long, so "42" and 42L both give 42L. Any
        // other type throws ClassCastException, and a non-numeric string throws
        // NumberFormatException.
        Long serviceId = servType instanceof String ? Long.valueOf((String) servType) : (Long) servType;

        // if collaboration job is initiated
        Object uploadAssetsJobInitiated = getDataFromContext("{uploadAssetsJobInitiated}", jobContext);
        // Boolean.valueOf on the text accepts "true" in any letter case, and any other value skips
        // this branch. The flag is set only after an upload job message has been sent.
        if ((uploadAssetsJobInitiated != null) && (Boolean.valueOf(uploadAssetsJobInitiated.toString()).booleanValue())) {
            // The flag is cleared before the status check so that a later run of this step does
            // not re-enter the resume branch.
            setDataToContext("uploadAssetsJobInitiated", Boolean.FALSE, jobContext);
            // The status matches FAILED regardless of case; null or any other value makes the step
            // COMPLETED without touching the locks.
            String jobStatus = (String) getDataFromContext("{jobStatus}", jobContext);
            // if collaboration job failed, then unlock the assets and mark the
            // status as FAILED.
            if ((jobStatus != null) && (StepStatus.FAILED.name().equalsIgnoreCase(jobStatus))) {
                // if collaborations sync fails, though workspace created, set
                // the status to failed and unlock assets if locked.
                String assetIdsStr = getBeanProperties().get(ASSET_IDS);
                Object assetIdsObject = getDataFromContext(assetIdsStr, jobContext);
                List<AssetIdentifier> assetIds = getAssetIds(assetIdsObject);

                // Permission checks are suppressed and locks held by other users are allowed, so
                // the locks taken before the upload job was launched can be released whoever now
                // holds them.
                getTaskRequest().setPermissionsCheckingSuppressed(true);
                UnlockAssetContentTask unlockAssetContentTask = new UnlockAssetContentTask(assetIds);
                unlockAssetContentTask.setAllowOperationsOnAssetsLockedByOtherUsers(true);
                unlockAssetContentTask.setSkipValidation(true);
                unlockAssetContentTask.execute(getTaskRequest(), securitySession);

                return StepStatus.FAILED;
            } else {
                return StepStatus.COMPLETED;
            }
        }

        // A failed token lookup is only logged, so it leads to the same authentication-task path
        // as a null token.
        OAuthTokens oauthToken = null;
        try {
            GetOauthTokensTask getExistingTokensTask = new GetOauthTokensTask(serviceId);
            oauthToken = getExistingTokensTask.execute(getTaskRequest(), securitySession).getResultObject();
            // The numeric service id is written back to the context only when the lookup did not
            // throw.
            setDataToContext("{" + SERVICE_TYPE + "}", serviceId, jobContext);
        } catch (BaseTeamsException bte) {
            log.info("Unable to retrieve token for user:" + securitySession.getLoginName()
                    + " for the service with id:" + serviceId);
        }

        // no token yet, so create a manual task for authentication
        if (oauthToken == null) {
            // The tool record is fetched so that createTask can put its id and name on the
            // authentication task.
            RetrieveExternalCollaborationToolByIdTask retrieveCollabTool = new RetrieveExternalCollaborationToolByIdTask(
                    serviceId);
            ExternalCollaborationTool collabTool = retrieveCollabTool
                    .execute(getTaskRequest(), securitySession).getResultObject();
            log.info("Retrieve token for the user:" + securitySession.getLoginName() + " for service with id:"
                    + serviceId);
            createTask(collabTool, jobData, jobContext, securitySession);
            // No workspace is created on this path; the step stops after the authentication task
            // exists.
            return StepStatus.STOP;
        }

        // create collaboration settings
        String name = (String) getDataFromContext(getBeanProperties().get(SPACE_NAME), jobContext);
        String description = (String) getDataFromContext(getBeanProperties().get(SPACE_DESCRIPTION), jobContext);
        // The "otmmJobId" parameter may be absent, in which case null is passed to
        // CreateWorkspaceTask.
        Long jobId = (Long) jobData.getJobParameters().get("otmmJobId");
        String participantsBeanData = getBeanProperties().get(PARTICIPANTS);
        // A literal value, one not wrapped in braces such as "u1,u2", is copied into
        // "{workspace.participants}". A placeholder such as "{team}" is left alone and resolved
        // directly on the next line.
        if (StringUtils.isNotBlank(participantsBeanData) && (!participantsBeanData.startsWith("{") || !participantsBeanData.endsWith("}"))) {
        setDataToContext("{workspace.participants}", participantsBeanData, jobContext);
        }
        Object participants = getDataFromContext(getBeanProperties().get(PARTICIPANTS), jobContext);
        // Null, a blank string, or a wrapper with no list gives null rather than an empty list.
        List<String> participantUsers = getUsersFromData(participants);
        String managersBeanData = getBeanProperties().get(MANAGERS);
        // Applies the same rule as for participants: only a literal managers value is copied, into
        // "{workspace.managers}".
        if (StringUtils.isNotBlank(managersBeanData) && (!managersBeanData.startsWith("{") || !managersBeanData.endsWith("}"))) {
            setDataToContext("{workspace.managers}", managersBeanData, jobContext);
        }
        Object managers = getDataFromContext(getBeanProperties().get(MANAGERS), jobContext);
        List<String> managerUsers = getUsersFromData(managers);

        // create workspace
        log.info("Creating workspace with name:" + name);
        // Description, users and managers may all be null here; only the service type and name are
        // marked with a true flag among the inputs.
        WorkspaceRequest workspaceRequest = new WorkspaceRequest();
        workspaceRequest.setName(name);
        workspaceRequest.setDescription(description);
        workspaceRequest.setUsers(participantUsers);
        workspaceRequest.setManagers(managerUsers);
        
        CreateWorkspaceTask createWorkspace = new CreateWorkspaceTask(serviceId, jobId, workspaceRequest);
        // The returned workspace id is stored under the configured output key and is also carried
        // into the upload job context and the sync status record.
        Workspace workspaceCreated = createWorkspace.execute(getTaskRequest(), securitySession).getResultObject();
        log.debug("Created workspace with id:" + workspaceCreated.getId());
        // set the workspace id
        setDataToContext(getBeanProperties().get(SPACE_ID), workspaceCreated.getId(), jobContext);

        // get assets from the job context
        String assetIdsStr = getBeanProperties().get(ASSET_IDS);
        Object assetIdsObject = getDataFromContext(assetIdsStr, jobContext);

        // With no asset variable in the context, the step completes right after creating the
        // workspace and launches no upload job.
        if (assetIdsObject != null) {
            List<AssetIdentifier> assetIds = getAssetIds(assetIdsObject);

            //collect ignored asset Ids 
            List<AssetIdentifier> ignoredAssetIds = new ArrayList<>();
            
            //check assets - exist and/or checked-out by user
            if (assetIds != null && assetIds.size() > 0) {
                // The assets are loaded to check their content state and lock owner before
                // anything is locked.
                RetrieveAssetsTask task = new RetrieveAssetsTask(assetIds);
                TaskResult<AssetEntity[]> assetResult = task.execute(getTaskRequest(), securitySession);
                for (AssetEntity assetEntity : assetResult.getResultObject()) {
                    Asset asset = assetEntity.getAsset();
                    // Assets whose content state is "DELETED" or "SEL_DEL" are always skipped.
                    if ("DELETED".equals(asset.getContentState()) || "SEL_DEL".equals(asset.getContentState())){
                        ignoredAssetIds.add(asset.getAssetId());
                    }else{
                        if (asset.isCheckedOut()) {
                            // A checked-out asset is kept only if its lock user id equals the
                            // session user id, ignoring case. A null lock user counts as someone
                            // else's lock, so the asset is skipped.
                            if (asset.getContentLockStateUserId() == null || !asset.getContentLockStateUserId().asString().equalsIgnoreCase(securitySession.getUserId().asString())) {
                                ignoredAssetIds.add(asset.getAssetId());
                            }                            
                        }
                    }
                }
                
                if (ignoredAssetIds != null && ignoredAssetIds.size() > 0) {
                    for(AssetIdentifier assetId: ignoredAssetIds) {
                        log.warn("Asset " + assetId.asString() +  " is deleted/checked out. So, asset is not upload to workspace");
                    }
                 
                    // removeAll changes the list in place and matches entries through
                    // AssetIdentifier.equals.
                    assetIds.removeAll(ignoredAssetIds);
                    
                    ListContextWrapper<AssetIdentifier> listContextWrapper = new ListContextWrapper<AssetIdentifier>();
                    listContextWrapper.setListData(ignoredAssetIds);
                    // The skipped ids are published under "ignoredAssetIds" for later steps; the
                    // variable is written only when at least one asset was skipped.
                    setDataToContext("ignoredAssetIds", listContextWrapper, jobContext);
                }
            }
            
            // If every asset was skipped or the list was empty, the step completes without locking
            // anything or launching a job.
            if (assetIds != null && assetIds.size() > 0) {
                Long otmmJobId = (Long) jobData.getJobParameters().get("otmmJobId");
                if (otmmJobId != null) {
                    // The ignored identifiers are passed with null for the parent job id; the call
                    // is skipped when the job has no "otmmJobId" parameter.
                    AddOrDeleteJobAssetsTask addOrDeleteJobAssetsTask = new AddOrDeleteJobAssetsTask(otmmJobId, null, ignoredAssetIds);
                    addOrDeleteJobAssetsTask.execute(getTaskRequest(), securitySession);
                }
                
                // lock assets before collaboration job is launched, with
                // permission checks suppressed so assets can be locked whoever owns them.
                boolean permissionsCheckingSuppressed = getTaskRequest().isPermissionsCheckingSuppressed();
                getTaskRequest().setPermissionsCheckingSuppressed(true);
                try {
                    // Locks are taken only on the filtered list; a failed upload job is the only
                    // path in this step that releases them.
                    LockAssetContentTask lockAssetContentTask = new LockAssetContentTask(assetIds);
                    lockAssetContentTask.setAllowOperationsOnAssetsLockedByOtherUsers(true);
                    lockAssetContentTask.setSkipValidation(true);
                    lockAssetContentTask.execute(getTaskRequest(), securitySession);
                } finally {
                    // The earlier suppression flag is restored even if locking throws, so later
                    // tasks on the shared request run with the original permission checks.
                    getTaskRequest().setPermissionsCheckingSuppressed(permissionsCheckingSuppressed);
                }

                // job context for the upload assets job
                ListContextWrapper<AssetIdentifier> listContextWrapper = new ListContextWrapper<AssetIdentifier>();
                // The child context carries the asset list, tool id, workspace id and user id that
                // the upload job receives.
                listContextWrapper.setListData(assetIds);
                JobContext newJobContext = new JobContext();
                newJobContext.getData().put(ASSET_IDS, listContextWrapper);
                newJobContext.getData().put("toolId", serviceId);
                newJobContext.getData().put("workspaceId", workspaceCreated.getId());
                newJobContext.getData().put("userId", securitySession.getUserId());

                // parent job instance id
                List<JobParameter> jobParameters = new ArrayList<JobParameter>();
                // Links the child job to this job instance, so the two can be related once the
                // upload job finishes.
                JobParameter parentJobInstanceIdParam = new JobParameter();
                parentJobInstanceIdParam.setKey("parentJobInstanceId");
                parentJobInstanceIdParam.setType(DataType.LONG);
                parentJobInstanceIdParam.setValue(jobData.getJobInstanceId());
                jobParameters.add(parentJobInstanceIdParam);

                // parent job id
                JobParameter parentJobIdParam = new JobParameter();
                parentJobIdParam.setKey("parentJobId");
                parentJobIdParam.setType(DataType.LONG);
                // Takes the same "otmmJobId" parameter, so the value is null when the parameter is
                // absent.
                parentJobIdParam.setValue(jobData.getJobParameters().get("otmmJobId"));
                jobParameters.add(parentJobIdParam);

                // mark the new job as collaboration sync job
                newJobContext.getData().put("isCollaborationSyncJob", new Boolean(true));

                JobRequest jobRequest = new JobRequest();
                jobRequest.setJobParameters(jobParameters);

                // The job type comes from the JOB/CONFIG/DEFAULT_UPLOAD_ASSETS_JOB system setting,
                // with "UploadAssets" used when the setting gives no value.
                String jobType = SystemSettingTaskHelper.getStringSystemSetting("JOB",
                        "CONFIG",
                        "DEFAULT_UPLOAD_ASSETS_JOB", "UploadAssets");
                log.debug("Launching upload assets job. Job type - " + jobType);

                CreateJobTask createJobTask = new CreateJobTask(jobType, jobType, JobClass.CUSTOM);
                // The id created here identifies the job in the JMS request and in the sync status
                // record.
                Long newJobId = createJobTask.execute(getTaskRequest(), securitySession).getResultObject();
                jobRequest.setJobId(newJobId);
                jobRequest.setJobType(jobType);

                // form the job name of the collaboration sync job from the
                // parent job name
                String parentJobName = (String) jobData.getJobParameters().get("jobName");
                if(parentJobName != null){
                    // A parent named "Review" with the default type gives "Review - UploadAssets";
                    // without a parent name the job type alone is used.
                    jobRequest.setJobName(parentJobName + " - " + jobType);
                } else{
                    jobRequest.setJobName(jobType);
                }
                log.debug("Job name - " + jobRequest.getJobName());

                // parent job name
                JobParameter parentJobNameParam = new JobParameter();
                parentJobNameParam.setKey("parentJobName");
                parentJobNameParam.setType(DataType.STRING);
                // The value may be null when the parent job has no "jobName" parameter.
                parentJobNameParam.setValue(parentJobName);
                jobParameters.add(parentJobNameParam);

                jobRequest.setInitiatorLoginId(securitySession.getLoginName());
                jobRequest.setJobClass(JobClass.COLLABORATION);
                jobRequest.setJobContext(newJobContext);

                JAXBSerializer jaxbSerializer = new JAXBSerializer();
                // The request, including its context, is serialized by JAXB to a string and sent
                // as one map message together with class, login and type fields.
                String jobRequestStr = jaxbSerializer.serialize(jobRequest);
                Map<String, Object> messageMap = new HashMap<String, Object>();
                messageMap.put("jobRequest", jobRequestStr);
                messageMap.put("jobClass", JobClass.COLLABORATION.getPrompt());
                messageMap.put("loginId", securitySession.getLoginName());
                messageMap.put("jobType", jobRequest.getJobType());

                // The destination is the "JobExecutor" queue under the local messaging JNDI
                // prefix, and the message goes through the XA connection factory.
                String destinationName = JNDIConstants.MESSAGING_DESTINATION_JNDI_LOCAL_PREFIX + "/jms/opentext/"
                        + "JobExecutor";
                JmsUtil.sendMessages(JmsUtil.XA_CONNECTION_FACTORY_JNDI_NAME, destinationName, "job",
                        JmsUtil.buildMessageListForOneMessageMap(messageMap), true);

                // job is initiated and resume from the same step with a flag
                setDataToContext("uploadAssetsJobInitiated", Boolean.TRUE, jobContext);
                // record the sync status for the new job
                WorkspaceSyncStatus workspaceSyncStatus = new WorkspaceSyncStatus();
                // An IN_PROGRESS UPLOAD record ties the new job id to the workspace.
                workspaceSyncStatus.setJobId(newJobId);
                workspaceSyncStatus.setWorkspaceId(workspaceCreated.getId());
                workspaceSyncStatus.setSyncStatus(SyncStatus.IN_PROGRESS);
                workspaceSyncStatus.setSyncType(SyncType.UPLOAD);
                
                AddOrUpdateWorkspaceSyncStatusTask addOrUpdateWorkspaceSyncStatusTask = new AddOrUpdateWorkspaceSyncStatusTask(workspaceSyncStatus);
                addOrUpdateWorkspaceSyncStatusTask.execute(getTaskRequest(), securitySession);

                // A custom asset variable is overwritten with the locked list. The default
                // "{assetIds}" variable is reloaded, stripped of the skipped ids, and stored back
                // under "assetIds".
                if(!assetIdsStr.equalsIgnoreCase("{assetIds}")){
                    setDataToContext(assetIdsStr, listContextWrapper, jobContext);
                } else{
                    //remove ignored assets
                    assetIdsObject = getDataFromContext("{assetIds}", jobContext);
                    List<AssetIdentifier> assetIdentifiers = getAssetIds(assetIdsObject);
                    if (assetIdentifiers != null){
                        // The default variable is written back only when reloading it yields a
                        // list; otherwise it is left as it was.
                        assetIdentifiers.removeAll(ignoredAssetIds);
                        
                        ListContextWrapper<AssetIdentifier> assetIdContextWrapper = new ListContextWrapper<AssetIdentifier>();
                        assetIdContextWrapper.setListData(assetIdentifiers);
                        setDataToContext("assetIds", assetIdContextWrapper, jobContext);
                    }
                }
                
                // put it into waiting on event and once it is completed, then resume.
                return StepStatus.STOP;
            } else {
                // Reached when filtering left no assets, after the workspace has already been
                // created.
                return StepStatus.COMPLETED;
            }

        } else {
            // Nothing is locked or launched on this path, and the created workspace id is already
            // in the context.
            log.info("Could not found assets in job context to upload into workspace.");
            return StepStatus.COMPLETED;
        }
    }

    /**
     * Turns a participant or manager value into user ids. A wrapper gives each element's toString,
     * and any other object is split on commas. For example, "u1, u2" gives ["u1", " u2"] with the
     * space kept, in a fixed-size list backed by the array.
     */
    private List<String> getUsersFromData(Object userIdentifiers) {
        List<String> users = null;
        if (userIdentifiers != null) {
            if (userIdentifiers instanceof ListContextWrapper) {
                @SuppressWarnings("unchecked")
                ListContextWrapper<Object> listContextWrapper = (ListContextWrapper<Object>) userIdentifiers;
                if (listContextWrapper.getListData() != null) {
                    users = new ArrayList<String>();
                    for (Object userId : listContextWrapper.getListData()) {
                        users.add(userId.toString());
                    }
                }
            } else {
                String userIdsCsv = userIdentifiers.toString();
                if (StringUtils.isNotBlank(userIdsCsv)) {
                    String[] uIds = userIdsCsv.split(",");
                    users = Arrays.asList(uIds);
                }
            }
        }
        return users;
    } 
    
    /**
     * Builds a high-priority authentication task for the current user from CollabAuthForm.xml and
     * registers it on this job instance and step. It returns the new task id, which
     * executeBaseStep does not use.
     */
    private Long createTask(ExternalCollaborationTool collabTool, JobData jobData, JobContext jobContext,
            SecuritySession securitySession) throws BaseTeamsException {
        log.trace(">>createTask()");

        // The session user's id is handed to the input service, which yields the task name,
        // priority, assigned users and group.
        TaskInputDataService service = new ConfigTaskInputDataServiceImpl("Collaboration Service Authentication",
                "HIGH", null, securitySession.getUserId().asString(), null);
        TaskInputData taskInputData = service.buildTaskInputData();
        Task task = new Task();
        task.setName(taskInputData.getTaskName());
        task.setPriority(taskInputData.getPriority());
        task.setCreateTime(new Date());
        // With accept level ALL, every assigned member must accept the task.
        task.setMembersAcceptLevel(TaskMembersAcceptLevel.ALL);

        TaskForm form = null;

        UserFormService userForm = new XMLUserFormImpl("CollabAuthForm.xml");

        form = userForm.buildForm(jobContext);

        TaskForm taskForm = TaskUtils.cloneTaskFrom(form);

        TaskData taskData = new TaskData();
        // The auth flag and the tool id and name mark this as an authentication task for the
        // service whose token was missing.
        taskData.setAuthTask(true);
        taskData.setCollabServiceId(collabTool.getId());
        taskData.setCollabServiceName(collabTool.getName());
        taskData.setTaskForm(taskForm);
        // Values are loaded after the form is set on the task data; because the same form object
        // is used, they end up in the created task.
        TaskUtils.loadValuesFromJobContext(taskForm, jobContext);
        task.setTaskData(taskData);
        String jobName = (String) jobData.getJobParameters().get("jobName");
        task.setJobName(jobName);
        task.setJobType((String) jobData.getJobParameters().get("jobType"));
        Long jobId = (Long) jobData.getJobParameters().get("otmmJobId");
        // The job id, job instance id and step id passed here tie the task to this job instance
        // and this step.
        CreateTaskTask createTask = new CreateTaskTask(task, jobId, jobData.getJobInstanceId(),
                taskInputData.getUserIds(), taskInputData.getUserGroupId(), jobData.getStepId(), false);
        Long taskId = createTask.execute(getTaskRequest(), securitySession).getResultObject();

        log.trace("<<createTask()");
        return taskId;
    }
}
