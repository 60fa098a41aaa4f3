/*
 * Exposes import-job operations to local and remote callers as a clustered stateless session bean.
 * Each method wraps its arguments in a task object, runs it through the inherited executeTask with
 * the caller's SecuritySession, and returns the task's result object. Methods using a raw
 * TaskResult cast that object to the declared return type. Some methods check isResultSuccessful
 * and turn a failed task into a BaseTeamsException with a message key, while the others pass the
 * result object back unchecked. The bean holds no per-call state; the static logger is the only
 * field, and it records entry and exit at trace level.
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

import java.util.List;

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
import org.jboss.ejb3.annotation.Clustered;

@Stateless
@Local(AssetImportServiceLocal.class)
@Remote(AssetImportService.class)
@Resources
(
    {
        @Resource(
                type = DataSource.class,
                name = "jdbc/teamsdb",
                mappedName = "java:/jdbc/teamsdb"
        ),
        @Resource(
                type = ConnectionFactory.class,
                name = "jms/eldanex/XAConnectionFactory",
                mappedName = "java:/JmsXA"
        ),
        @Resource(
                type = Destination.class,
                name = "jms/eldanex/EventDest",
                mappedName = "TEAMS/events"
        )
    }
)
@Clustered
public class AssetImportBean extends TeamsSessionBean {
    private static final Log log = LogFactory.getLog(AssetImportBean.class);

    /**
     * This version of submitImportJob will run import via BPM.
     * 
     * @param job ImportJob
     * @param session SecuritySession
     * @return AssetImportResult
     * @throws com.eldanex.common.exception.BaseTeamsException
     */
    @Deprecated
    public AssetImportResult submitImportJob(ImportJob job, SecuritySession session) throws BaseTeamsException {
        log.trace(">>submitImportJob()");
        // The task's TaskResult is typed, so its result object needs no cast here.
        BPMImportTask task = new BPMImportTask(job);
        TaskResult<AssetImportResult> result = super.executeTask(task, session);
        log.trace("<<submitImportJob()");
        return result.getResultObject();
    }

    public AssetImportResult performLegacyImportJob(ImportJob job, SecuritySession session) throws BaseTeamsException {
        log.trace(">>submitImportJob()");
        // No isResultSuccessful check is made here, so whatever result object the task produced is
        // returned even for an unsuccessful task.
        TaskResult result = super.executeTask(new ProcessImportJobTask(job), session);
        log.trace("<<submitImportJob()");
        return (AssetImportResult)result.getResultObject();
    }

    // The ImportJob returned here is the kind of object that importIntoProject, importIntoFolder
    // and performLegacyImportJob take as input.
    public ImportJob createImportJob(SecuritySession session) throws BaseTeamsException {
        log.trace(">>createImportJob()");
        TaskResult result = super.executeTask(new CreateImportJobTask(), session);
        log.trace("<<createImportJob()");
        return (ImportJob)result.getResultObject();
    }

    public AssetImportResult importIntoProject(ImportJob importJob, ProjectIdentifier projectId,
                                               SecuritySession session) throws BaseTeamsException {
        log.trace(">>importAssetsAsync()");
        ImportIntoProjectTask task = new ImportIntoProjectTask(importJob, projectId);
        TaskResult result = super.executeTask(task, session);
        // A failed task is reported only as an exception carrying this message key, and the task's
        // own result object is discarded. Callers therefore never receive a partial
        // AssetImportResult from this method.
        if (!result.isResultSuccessful()) {
            throw new BaseTeamsException("message.error.import.assets.async.fail", "Error running async import");
        }
        log.trace("<<importAssetsAsync()");
        return (AssetImportResult)result.getResultObject();
    }

    public AssetImportResult importIntoFolder(ImportJob importJob, AssetIdentifier containerId,
                                              SecuritySession session) throws BaseTeamsException {
        log.trace(">>importIntoFolder()");
        // The folder variant differs from importIntoProject only in the task it builds and its
        // target type, an AssetIdentifier for the container.
        ImportIntoFolderTask task = new ImportIntoFolderTask(importJob, containerId);
        TaskResult result = super.executeTask(task, session);
        // This reuses the same message key as importIntoProject, so callers cannot tell from the
        // key alone which import target failed.
        if (!result.isResultSuccessful()) {
            throw new BaseTeamsException("message.error.import.assets.async.fail", "Error running  import");
        }
        log.trace("<<importIntoFolder()");
        return (AssetImportResult)result.getResultObject();
    }

    public List<ImportAsset> retrieveImportAssetsFromImportJob(TeamsNumberIdentifier jobId, SecuritySession session)
            throws BaseTeamsException {
        log.trace(">>retrieveAssetsFromImportJob()");
        RetrieveImportAssetForImportJob task = new RetrieveImportAssetForImportJob(jobId);
        // This is an unchecked cast of the result object to a list of ImportAsset with no success
        // check. An unsuccessful task yields whatever object it set, possibly null.
        List<ImportAsset> result = (List<ImportAsset>)super.executeTask(task, session).getResultObject();
        log.trace("<<retrieveAssetsFromImportJob()");
        return result;
    }

    public List<Asset> retrieveAssetsFromImportJob(TeamsNumberIdentifier jobId,  AssetDataLoadRequest dataRequest, SecuritySession session)
            throws BaseTeamsException {
        log.trace(">>retrieveAssetsFromImportJob()");
        RetrieveAssetsFromImportJobTask task = new RetrieveAssetsFromImportJobTask(jobId, dataRequest);
        TaskResult result = super.executeTask(task, session);
        // The job id goes both into the fallback text and as an exception argument, so the message
        // key can refer to it.
        if (!result.isResultSuccessful()) {
            throw new BaseTeamsException("message.error.import.cannot-load-assets-from-import-job",
                                         "Unable to load assets from import job " + jobId, jobId);
        }
        // The raw list from the task is handed to AssetEntityUtil.buildAssetList, and the list
        // that call builds is returned. That list, not the task's own objects, reaches the caller.
        List<Asset> assetList = AssetEntityUtil.buildAssetList((List)result.getResultObject());
        log.trace("<<retrieveAssetsFromImportJob()");
        return assetList;
    }

    public void removeImportWorkingDirectory(TeamsNumberIdentifier jobId, SecuritySession session)
            throws BaseTeamsException {
        log.trace(">>removeImportWorkingDirectory()");
        RemoveImportWorkingDirectoryTask task = new RemoveImportWorkingDirectoryTask(jobId);
        // The task result is ignored, so a failure reaches the caller only if executeTask itself
        // throws.
        super.executeTask(task, session);
        log.trace("<<removeImportWorkingDirectory()");
    }

    public ImportJobStatus retrieveImportJobStatus(TeamsNumberIdentifier jobId, SecuritySession session)
            throws BaseTeamsException {
        log.trace(">>retrieveImportJobStatus()");
        RetrieveImportJobStatusTask statusTask = new RetrieveImportJobStatusTask(jobId);

        // The status is cast directly from the result object with no success or null check.
        ImportJobStatus status = (ImportJobStatus)super.executeTask(statusTask, session).getResultObject();

        log.trace("<<retrieveImportJobStatus()");
        return status;
    }

    /**
     * This method transfers the files identified by transferSchemeFileIds into
     * the import job, using the given transfer scheme.
     *
     * @param jobId               TeamsNumberIdentifier
     * @param transferScheme      String
     * @param transferSchemeFileIds String
     * @param session             SecuritySession
     * @throws com.eldanex.common.exception.BaseTeamsException
     */
    public void initiateFileTransfer(TeamsNumberIdentifier jobId,
                                     String transferScheme, String transferSchemeFileIds, SecuritySession session)
            throws BaseTeamsException {
        // The scheme and file ids are passed through as plain strings, so any parsing of them
        // happens inside AssetImportTransferTask.
        AssetImportTransferTask importTransferTask =
                new AssetImportTransferTask(jobId, transferScheme, transferSchemeFileIds);
        // The returned TaskResult is discarded, so this method reports failure only through an
        // exception from executeTask.
        super.executeTask(importTransferTask, session);
    }


    /**
     * This method adds the user groups to the import template
     *
     * @param templateId     AssetIdentifier
     * @param userGroupIds   String[]
     * @param session        SecuritySession
     * @throws com.eldanex.common.exception.BaseTeamsException
     */
    public void addUserGroupToImportTemplate(AssetIdentifier templateId,
                                          String[] userGroupIds, SecuritySession session)
            throws BaseTeamsException {
        AddUserGroupToImportTemplateTask addUserGroupToMetadataProfileAssetTask =
                new AddUserGroupToImportTemplateTask(templateId, userGroupIds);
        // As with the transfer call, the TaskResult is dropped, and an unsuccessful task that does
        // not throw goes unnoticed by the caller.
        super.executeTask(addUserGroupToMetadataProfileAssetTask, session);
    }

    /**
     * This method retrieves a list of ImportTemplates
     *
     * @param dataLoadRequest - ImportTemplateDataLoadRequest
     * @param session        - SecuritySession
     * @throws com.eldanex.common.exception.BaseTeamsException
     */
    public List<ImportTemplate> retrieveImportTemplates(ImportTemplateDataLoadRequest dataLoadRequest, SecuritySession session)throws BaseTeamsException
    {
        log.trace(">>retrieveImportTemplates()");
        RetrieveImportTemplatesTask importTemplatesTask = new RetrieveImportTemplatesTask(dataLoadRequest);
        // executeTask is generic here, so the assignment to a typed TaskResult compiles without a
        // cast.
        TaskResult<List<ImportTemplate>> taskResult = super.executeTask(importTemplatesTask, session);
        List<ImportTemplate> importTemplatesList = taskResult.getResultObject();
        log.trace("<<retrieveImportTemplates()");
        return importTemplatesList;
    }

    /**
     * This method retrieves a ImportTemplate
     *
     * @param importTemplateId - TeamsIdentifier
     * @param dataLoadRequest  - ImportTemplateDataLoadRequest
     * @param session          - SecuritySession
     * @throws com.eldanex.common.exception.BaseTeamsException
     */
    public ImportTemplate retrieveImportTemplateById(TeamsIdentifier importTemplateId, ImportTemplateDataLoadRequest dataLoadRequest, SecuritySession session)throws BaseTeamsException
    {
        log.trace(">>retrieveImportTemplateById()");
        RetrieveImportTemplateByIdTask importTemplateTask = new RetrieveImportTemplateByIdTask(importTemplateId, dataLoadRequest);
        // No success check is made, so a template that is not found comes back as whatever result
        // object the task set.
        TaskResult<ImportTemplate> taskResult = super.executeTask(importTemplateTask, session);
        ImportTemplate importTemplate = taskResult.getResultObject();
        log.trace("<<retrieveImportTemplateById()");
        return importTemplate;
    }

    public List<String> retrieveAssignedUserGroupsFromImportTemplate(TeamsIdentifier templateId, SecuritySession session)throws BaseTeamsException
    {
        log.trace(">>retrieveAssignedUserGroupsFromImportTemplate()");
        // The result is a list of user group ids as strings, the same form that
        // addUserGroupToImportTemplate accepts as an array.
        RetrieveAssignedUserGroupsFromImportTemplateTask retrieveUserGroupsFromImportTemplateTask = new RetrieveAssignedUserGroupsFromImportTemplateTask(templateId);
        TaskResult<List<String>> taskResult = super.executeTask(retrieveUserGroupsFromImportTemplateTask, session);
        List<String> userGroups = taskResult.getResultObject();
        log.trace("<<retrieveAssignedUserGroupsFromImportTemplate()");
        return userGroups;
    }
}
