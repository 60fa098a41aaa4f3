/*
 * Exposes the asset import operations as a stateless session bean with local and remote views.
 * Nearly every method wraps its arguments in a task object and runs it through the inherited
 * executeTask with the caller's session, then unwraps the task result. Some methods turn an
 * unsuccessful result into a BaseTeamsException; the others return whatever the result object
 * holds. The asynchronous path does not run a task itself. It serializes the login name and the
 * job into a map message and puts it on the async import queue. The message-driven bean in this
 * document reads the same two keys and runs ProcessImportJobTask, which performLegacyImportJob
 * runs synchronously here.
 */
package com.eldanex.server.asset.imprt.bean;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.imprt.AssetImportResult;
import com.eldanex.asset.imprt.ImportAsset;
import com.eldanex.asset.imprt.ImportJob;
import com.eldanex.asset.imprt.ImportJobStatus;
import com.eldanex.asset.imprt.ImportTemplate;
import com.eldanex.asset.imprt.interfaces.AssetImportService;
import com.eldanex.asset.imprt.interfaces.AssetImportServiceLocal;
import com.eldanex.asset.imprt.services.ImportTemplateDataLoadRequest;
import com.eldanex.asset.services.AssetDataLoadRequest;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.ErrorCode;
import com.eldanex.common.io.ObjectSerializationUtils;
import com.eldanex.common.message.MessageConstants;
import com.eldanex.common.message.util.JmsUtil;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.imprt.task.AssetImportTransferTask;
import com.eldanex.server.asset.imprt.task.CreateImportJobTask;
import com.eldanex.server.asset.imprt.task.ImportIntoFolderTask;
import com.eldanex.server.asset.imprt.task.ImportIntoProjectTask;
import com.eldanex.server.asset.imprt.task.ProcessImportJobTask;
import com.eldanex.server.asset.imprt.task.RemoveImportWorkingDirectoryTask;
import com.eldanex.server.asset.imprt.task.RetrieveAssetsFromImportJobTask;
import com.eldanex.server.asset.imprt.task.RetrieveImportAssetForImportJob;
import com.eldanex.server.asset.imprt.task.RetrieveImportJobStatusTask;
import com.eldanex.server.asset.imprt.task.RetrieveImportTemplateByIdTask;
import com.eldanex.server.asset.imprt.task.RetrieveImportTemplatesTask;
import com.eldanex.server.asset.util.AssetEntityUtil;
import com.eldanex.server.bpm.task.BPMImportTask;
import com.eldanex.server.common.bean.TeamsSessionBean;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.security.task.AddUserGroupToImportTemplateTask;
import com.eldanex.server.security.task.RetrieveAssignedUserGroupsFromImportTemplateTask;
import com.eldanex.workflow.ProjectIdentifier;

import java.io.IOException;
import java.util.HashMap;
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

/**
 * Bean implementation of the AssetImportService for Stateless session beans.
 */
@Stateless
@Local(AssetImportServiceLocal.class)
@Remote(AssetImportService.class)
@Resources(value = {
        @Resource(name = "jdbc/teamsdb", type = DataSource.class, lookup = "java:jboss/jdbc/teamsdb"),
        @Resource(name = "jms/eldanex/XAConnectionFactory", type = ConnectionFactory.class, lookup = "java:jboss/jms/JmsXA"),
        @Resource(name = "jms/eldanex/EventDest", type = Destination.class, lookup = "java:global/jms/TEAMS/events")})
public class AssetImportBean extends TeamsSessionBean {

    private static final Log log = LogFactory.getLog(AssetImportBean.class);

    /**
     * Submits an import job through BPM
     * @param job
     * @param session
     * @return the result of the import
     * @throws com.eldanex.common.exception.BaseTeamsException
     */
    @Deprecated
    public AssetImportResult submitImportJob(ImportJob job, SecuritySession session) throws BaseTeamsException {
        // The BPM task's result is returned as is, with no success check, so a failed run may hand
        // back a null or partial result.
        log.trace(">>submitImportJob()");
        BPMImportTask importTask = new BPMImportTask(job);
        TaskResult<AssetImportResult> result = super.executeTask(importTask, session);
        log.trace("<<submitImportJob()");

        return result.getResultObject();
    }

    // Runs the same ProcessImportJobTask that the asynchronous message bean runs, but inside the
    // caller's own transaction and session; the trace text reuses the submitImportJob name.
    public AssetImportResult performLegacyImportJob(ImportJob job, SecuritySession session) throws BaseTeamsException {
        log.trace(">>submitImportJob()");
        TaskResult result = super.executeTask(new ProcessImportJobTask(job), session);
        log.trace("<<submitImportJob()");
        return (AssetImportResult) result.getResultObject();
    }

    /**
     * Perform import asynchronously.
     *
     * @param job
     * @param session
     * @throws com.eldanex.common.exception.BaseTeamsException
     */
    public void performAsyncImportJob(ImportJob job, SecuritySession session) throws BaseTeamsException {
        // Returns once the message is handed to JMS, so callers get no import result and must poll
        // retrieveImportJobStatus or similar.
        try {

            log.trace(">>performAsyncImportJob()");
            // The keys PARAMETER__USER_ID and IMPORT_JOB must match those that
            // AsyncImportProcessingMessageBean reads. Both values are stored as serialized byte
            // arrays, so ImportJob must be serializable.
            Map<String, Object> messageMap = new HashMap<String, Object>();

            //add the user id to the message map
            messageMap.put("PARAMETER__USER_ID", ObjectSerializationUtils.serializeObject(session.getLoginName()));

            //add the import job to the message map
            messageMap.put("IMPORT_JOB", ObjectSerializationUtils.serializeObject(job));

            //send the message to the queue
            if (log.isDebugEnabled()) {
                log.debug("sending asynchronous message to perform import job");
            }
            // Only the login name is sent, not the session itself, so the consumer has to build a
            // fresh local session for that user.
            JmsUtil.sendMessages(JmsUtil.CONNECTION_FACTORY_JNDI_NAME, MessageConstants.QUEUE_NAME__ASYNC_IMPORT_PROCESSING_QUEUE,
                    "MESSAGE_TYPE__ASYNC_IMPORT_JOB_PROCESSING", JmsUtil.buildMessageListForOneMessageMap(messageMap), true);

            log.trace("<<performAsyncImportJob()");

        } catch (IOException ex) {
            // An IOException from serializing either value or from sending is replaced by an
            // IMPORT.GEN error; only the error code and this text reach the caller.
            throw new BaseTeamsException(ErrorCode.IMPORT.GEN, "Error sending message for async processing of the import job");
        }

    }

    /**
     * Creates an import job.
     *
     * @param session
     * @return the created import job
     * @throws com.eldanex.common.exception.BaseTeamsException
     */
    public ImportJob createImportJob(SecuritySession session) throws BaseTeamsException {
        log.trace(">>createImportJob()");
        // The task takes no arguments, so whatever the new job holds is decided entirely inside
        // CreateImportJobTask and the session.
        TaskResult result = super.executeTask(new CreateImportJobTask(), session);
        log.trace("<<createImportJob()");
        return (ImportJob) result.getResultObject();
    }


    public AssetImportResult importIntoProject(ImportJob importJob, ProjectIdentifier projectId, SecuritySession session) throws
            BaseTeamsException {
        log.trace(">>importAssetsAsync()");

        //build the import task
        ImportIntoProjectTask importTask = new ImportIntoProjectTask(importJob, projectId);
        // Unlike submitImportJob, an unsuccessful result is raised as an exception, so a
        // non-exceptional return always carries the task's result object.
        TaskResult result = super.executeTask(importTask, session);
        if (!result.isResultSuccessful()) {
            throw new BaseTeamsException("message.error.import.assets.async.fail", "Error running async import");
        }
        log.trace("<<importAssetsAsync()");
        return (AssetImportResult) result.getResultObject();
    }

    public AssetImportResult importIntoFolder(ImportJob importJob, AssetIdentifier containerId, SecuritySession session) throws
            BaseTeamsException {
        log.trace(">>importIntoFolder()");
        //build the import task
        ImportIntoFolderTask importTask = new ImportIntoFolderTask(importJob, containerId);
        // Same contract as importIntoProject, but the target is an asset container rather than a
        // project.
        TaskResult result = super.executeTask(importTask, session);
        if (!result.isResultSuccessful()) {
            throw new BaseTeamsException("message.error.import.assets.async.fail", "Error running  import");
        }
        log.trace("<<importIntoFolder()");
        return (AssetImportResult) result.getResultObject();
    }

    /**
     * Retrieves the import assets that compose the given import job.
     *
     * @param jobId
     * @param session
     * @return the import assets of the job
     * @throws com.eldanex.common.exception.BaseTeamsException
     */
    public List<ImportAsset> retrieveImportAssetsFromImportJob(final TeamsNumberIdentifier jobId, SecuritySession session) throws
            BaseTeamsException {
        log.trace(">>retrieveAssetsFromImportJob()");
        RetrieveImportAssetForImportJob task = new RetrieveImportAssetForImportJob(jobId);
        // No success check here, so a failed lookup surfaces as whatever the task put in its
        // result, possibly null.
        List<ImportAsset> result = super.executeTask(task, session).getResultObject();
        log.trace("<<retrieveAssetsFromImportJob()");
        return result;
    }

    /**
     * Retrieves the assets that composed a given import job.
     *
     * @param jobId
     * @param dataRequest
     * @param session
     * @return the assets of the job
     * @throws com.eldanex.common.exception.BaseTeamsException
     */
    public List<Asset> retrieveAssetsFromImportJob(final TeamsNumberIdentifier jobId, AssetDataLoadRequest dataRequest, SecuritySession session)
            throws BaseTeamsException {
        log.trace(">>retrieveAssetsFromImportJob()");
        RetrieveAssetsFromImportJobTask task = new RetrieveAssetsFromImportJobTask(jobId, dataRequest);
        TaskResult result = super.executeTask(task, session);
        // The job ID is passed as a message argument, so the error text can name the job that
        // failed.
        if (!result.isResultSuccessful()) {
            throw new BaseTeamsException("message.error.import.cannot-load-assets-from-import-job", "Unable to load assets from import job " + jobId,
                    jobId);
        }
        // The task returns a raw list, which AssetEntityUtil converts into Asset objects before
        // returning.
        List<Asset> assetList = AssetEntityUtil.buildAssetList((List) result.getResultObject());
        log.trace("<<retrieveAssetsFromImportJob()");
        return assetList;

    }

    /**
     * Remove the import working directory for an import job.
     *
     * @param jobId
     * @param session
     * @throws com.eldanex.common.exception.BaseTeamsException
     */
    public void removeImportWorkingDirectory(TeamsNumberIdentifier jobId, SecuritySession session) throws BaseTeamsException {
        log.trace(">>removeImportWorkingDirectory()");
        RemoveImportWorkingDirectoryTask task = new RemoveImportWorkingDirectoryTask(jobId);
        // The task result is discarded, so only an exception thrown by executeTask signals a
        // failed removal.
        super.executeTask(task, session);
        log.trace("<<removeImportWorkingDirectory()");
    }

    /**
     * Retrieves the status of an import job.
     * @param jobId
     * @param session
     * @return the status of the job
     * @throws com.eldanex.common.exception.BaseTeamsException
     */
    public ImportJobStatus retrieveImportJobStatus(TeamsNumberIdentifier jobId, SecuritySession session) throws BaseTeamsException {
        log.trace(">>retrieveImportJobStatus()");
        RetrieveImportJobStatusTask statusTask = new RetrieveImportJobStatusTask(jobId);
        // The generic result type lets the status come back with no cast; no success check is
        // made.
        ImportJobStatus status = super.executeTask(statusTask, session).getResultObject();
        log.trace("<<retrieveImportJobStatus()");
        return status;
    }

    /**
     * @param jobId
     * @param transferScheme
     * @param transferSchemeFileIds
     * @param session
     * @throws com.eldanex.common.exception.BaseTeamsException
     */
    public void initiateFileTransfer(TeamsNumberIdentifier jobId, String transferScheme, String transferSchemeFileIds, SecuritySession session)
            throws BaseTeamsException {
        // The file IDs travel as one string and are passed through unparsed, so their format is
        // whatever AssetImportTransferTask expects.
        AssetImportTransferTask importTransferTask = new AssetImportTransferTask(jobId, transferScheme, transferSchemeFileIds);
        super.executeTask(importTransferTask, session);

    }

    /**
     * @param templateId
     * @param userGroupIds
     * @param session
     * @throws com.eldanex.common.exception.BaseTeamsException
     */
    public void addUserGroupToImportTemplate(AssetIdentifier templateId, String[] userGroupIds, SecuritySession session) throws BaseTeamsException {
        // The whole group-ID array goes to a single task, so all groups are added in one
        // executeTask call.
        AddUserGroupToImportTemplateTask addUserGroupToMetadataProfileAssetTask = new AddUserGroupToImportTemplateTask(templateId, userGroupIds);
        super.executeTask(addUserGroupToMetadataProfileAssetTask, session);
    }

    /**
     * Retrieves the import templates.
     */
    public List<ImportTemplate> retrieveImportTemplates(ImportTemplateDataLoadRequest dataLoadRequest, SecuritySession session) throws
            BaseTeamsException {
        log.trace(">>retrieveImportTemplates()");
        RetrieveImportTemplatesTask importTemplatesTask = new RetrieveImportTemplatesTask(dataLoadRequest);
        // The data load request is passed to the task unchanged, so it decides how much of each
        // template is loaded.
        TaskResult<List<ImportTemplate>> taskResult = super.executeTask(importTemplatesTask, session);
        List<ImportTemplate> importTemplatesList = taskResult.getResultObject();
        log.trace("<<retrieveImportTemplates()");
        return importTemplatesList;
    }

    /**
     * Retrieves an import template by its id.
     */
    public ImportTemplate retrieveImportTemplateById(TeamsIdentifier importTemplateId, ImportTemplateDataLoadRequest dataLoadRequest, SecuritySession session)
            throws BaseTeamsException {
        log.trace(">>retrieveImportTemplateById()");
        RetrieveImportTemplateByIdTask importTemplateTask = new RetrieveImportTemplateByIdTask(importTemplateId, dataLoadRequest);
        // The result is returned without a success check, so an unknown ID gives whatever the task
        // sets, possibly null.
        TaskResult<ImportTemplate> taskResult = super.executeTask(importTemplateTask, session);
        ImportTemplate importTemplate = taskResult.getResultObject();
        log.trace("<<retrieveImportTemplateById()");
        return importTemplate;
    }

    /**
     * Retrieves the user groups assigned to an import template.
     */
    public List<String> retrieveAssignedUserGroupsFromImportTemplate(TeamsIdentifier templateId, SecuritySession session) throws BaseTeamsException {
        log.trace(">>retrieveAssignedUserGroupsFromImportTemplate()");
        RetrieveAssignedUserGroupsFromImportTemplateTask retrieveUserGroupsFromImportTemplateTask = new RetrieveAssignedUserGroupsFromImportTemplateTask(
                templateId);
        // Group IDs come back as plain strings, not identifier objects.
        TaskResult<List<String>> taskResult = super.executeTask(retrieveUserGroupsFromImportTemplateTask, session);
        List<String> userGroups = taskResult.getResultObject();
        log.trace("<<retrieveAssignedUserGroupsFromImportTemplate()");
        return userGroups;
    }

}
