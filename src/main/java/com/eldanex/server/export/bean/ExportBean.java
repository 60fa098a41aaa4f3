package com.eldanex.server.export.bean;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.selection.SelectionContext;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.content.ContentDataRequest;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.export.AssetIdTransformerMap;
import com.eldanex.export.ContentTypeTransformerMap;
import com.eldanex.export.ExportJobStatus;
import com.eldanex.export.ExportList;
import com.eldanex.export.ExportRequest;
import com.eldanex.export.ExportResult;
import com.eldanex.export.StartExportProcessResponse;
import com.eldanex.export.interfaces.AssetURLGenerator;
import com.eldanex.export.interfaces.ExportService;
import com.eldanex.export.interfaces.ExportServiceLocal;
import com.eldanex.export.templates.DeliveryTemplate;
import com.eldanex.manageddirectory.ManagedDirectory;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.bean.TeamsSessionBean;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.content.task.RetrieveAssetToDirTask;
import com.eldanex.server.export.task.ExportSelectionContextTask;
import com.eldanex.server.export.task.PerformExportTask;
import com.eldanex.server.export.task.RetrieveExportJobStatusTask;
import com.eldanex.server.export.task.RetrieveExportURLTask;
import com.eldanex.server.export.task.SaveExportURLTask;
import com.weldero.job.JobClass;
import com.weldero.job.JobContext;
import com.weldero.job.JobRequest;
import com.weldero.server.job.task.CreateAndInitiateExportJobTask;
import com.weldero.server.job.util.JobUtils;

import java.io.File;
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
 * Session bean implementing the export service
 */
@Stateless
@Local(ExportServiceLocal.class)
@Remote(ExportService.class)
@Resources({
    // These resource references name the database, the JMS connection factory and the event and
    // async-export destinations that code running in this bean can look up.
    @Resource(type = DataSource.class, name = "jdbc/teamsdb", lookup = "java:jboss/jdbc/teamsdb"),
    @Resource(type = ConnectionFactory.class, name = "jms/eldanex/XAConnectionFactory", lookup = "java:jboss/jms/JmsXA"),
    @Resource(type = Destination.class, name = "jms/eldanex/EventDest", lookup = "java:global/jms/TEAMS/events"),
    @Resource(type = Destination.class, name = "jms/eldanex/AsyncExportContentDest", lookup = "java:global/jms/eldanex/async-export-content")
})
public class ExportBean extends TeamsSessionBean {

    // One shared logger for the bean; the trace lines mark entry to and exit from each service
    // call.
    private static final Log log = LogFactory.getLog(ExportBean.class);

    /**
     * Performs an export based on the given export list and request and
     * returns the result in an export result object.
     *
     * @param exportList the list of assets to export
     * @param preferences the export options specified by the user
     * @param session the caller's security session
     * @return an export result object describing the export that took place
     * @throws BaseTeamsException
     */
    public ExportResult performLegacyExport(ExportList exportList, ExportRequest preferences,
            SecuritySession session) throws BaseTeamsException {
        log.trace(">>>PerformExport");
        // Runs the export as a single task under the caller's session and hands back whatever
        // result the task produced.
        PerformExportTask task = new PerformExportTask(exportList, preferences);
        TaskResult<ExportResult> result = super.executeTask(task, session);
        log.trace("<<<PerformExport");
        return result.getResultObject();
    }

    /**
     * Submits an export job for the given export list and request.
     *
     * @param exportList the list of assets to export
     * @param preferences the export options specified by the user
     * @param session the caller's security session
     * @return an export result object
     * @throws BaseTeamsException
     */
    public ExportResult submitExportJob(ExportList exportList, ExportRequest preferences,
            SecuritySession session) throws BaseTeamsException {
        log.trace(">>>submitExportJob");
        // Builds exactly the same task as performLegacyExport, so the two methods behave the same
        // way.
        PerformExportTask task = new PerformExportTask(exportList, preferences);
        TaskResult<ExportResult> result = super.executeTask(task, session);
        log.trace("<<<submitExportJob");
        return result.getResultObject();
    }

    /**
     * Retrieves the export status for an export job
     *
     * @param jobId the job ID
     * @param session the caller's security session
     * @return an export status object containing the result of the export process
     * @throws BaseTeamsException
     */
    public ExportJobStatus retrieveExportJobStatus(TeamsNumberIdentifier jobId,
            SecuritySession session) throws BaseTeamsException {
        log.trace(">>retrieveExportJobStatus()");
        RetrieveExportJobStatusTask task = new RetrieveExportJobStatusTask(jobId);
        // The raw TaskResult means the cast below is checked only at run time.
        TaskResult result = super.executeTask(task, session);
        log.trace("<<retrieveExportJobStatus()");
        return (ExportJobStatus) result.getResultObject();
    }

    /**
     * Starts an export process by using job framework.
     *
     * @param exportList the list of assets to export
     * @param exportRequest the export options specified by the user
     * @param session the caller's security session
     * @return the ID of the export job
     * @throws BaseTeamsException
     */
    public Long startExportProcess(ExportList exportList, ExportRequest exportRequest, SecuritySession session)
            throws BaseTeamsException {
        // Create a map for job data
        Map<String, Object> data = new HashMap<String, Object>();
        // Both keys go through the same JobUtils mapping, so whatever reads the job context must
        // look them up with those same placeholder names.
        data.put(JobUtils.getKeyForContext("{exportList}"), exportList);
        data.put(JobUtils.getKeyForContext("{exportRequest}"), exportRequest);

        // Create the JobContext
        JobContext jobContext = new JobContext();
        jobContext.setData(data);

        // Create JobRequest
        JobRequest jobRequest = new JobRequest();
        // The job records the caller's login name as its initiator, so the session must already be
        // logged in before this runs.
        jobRequest.setInitiatorLoginId(session.getLoginName());
        jobRequest.setJobContext(jobContext);
        // Marking the request as EXPORT is what sets it apart from other job classes handled by
        // the same framework.
        jobRequest.setJobClass(JobClass.EXPORT);

        // Create and initiate job
        CreateAndInitiateExportJobTask createAndInitiateExportJobTask = new CreateAndInitiateExportJobTask(jobRequest);
        // Creating and starting the job happen in one task, and it returns the new job ID once
        // that task finishes.
        TaskResult<Long> taskResult = super.executeTask(createAndInitiateExportJobTask, session);

        return taskResult.getResultObject();
    }

    /**
     * Starts an export process from a selection context
     *
     * @param context the selection context to export
     * @param preferences the export options specified by the user
     * @return the ID of the export job
     * @throws BaseTeamsException
     */
    public Long startExportProcessFromContext(SelectionContext context,
            List<ContentTypeTransformerMap> contentTypeToTransformerArgMap, ExportRequest preferences, SecuritySession session)
            throws BaseTeamsException {

        // This overload passes no asset-specific transformer mappings; it returns only the job ID
        // and drops the counts in the response.
        ExportSelectionContextTask task = new ExportSelectionContextTask(context, contentTypeToTransformerArgMap, preferences);
        TaskResult<StartExportProcessResponse> result = super.executeTask(task, session);
        return result.getResultObject().getJobId();
    }

    /**
     * Starts an export process from a selection context and returns asset counts
     *
     * @param context the selection context to export
     * @param preferences the export options specified by the user
     * @return a StartExportProcessResponse containing the job ID and asset counts
     * @throws BaseTeamsException
     */
    public StartExportProcessResponse startExportProcessFromContextWithCounts(SelectionContext context,
            List<ContentTypeTransformerMap> contentTypeToTransformerArgMap, List<AssetIdTransformerMap> assetIdTransformerMapList, ExportRequest preferences, SecuritySession session)
            throws BaseTeamsException {

        // Unlike startExportProcessFromContext, this returns the whole response, including the
        // asset counts as well as the job ID.
        ExportSelectionContextTask task = new ExportSelectionContextTask(context, contentTypeToTransformerArgMap, assetIdTransformerMapList, preferences);
        TaskResult<StartExportProcessResponse> result = super.executeTask(task, session);
        return result.getResultObject();
    }

    /**
     * Performs an export as URL. Stores the reference against the assets being exported and
     * returns the resulting URL string.
     *
     * @param deliveryTemplate the delivery template information
     * @param assetIds the assets to export
     * @param isSendURLAsEmail whether the URL is to be sent as email
     * @param assetURLGenerator the generator for asset URLs
     * @param session the caller's security session
     * @return an URI handle to the referenced list of assets
     * @throws BaseTeamsException
     */
    public String exportAsURL(DeliveryTemplate deliveryTemplate,
            List<AssetIdentifier> assetIds, boolean isSendURLAsEmail,
            AssetURLGenerator assetURLGenerator, SecuritySession session)
            throws BaseTeamsException {
        log.trace(">>>exportAsURL");
        // The task stores the link between the assets and the URL and returns the URL string; the
        // boolean decides whether that URL is also emailed.
        SaveExportURLTask task = new SaveExportURLTask(
                deliveryTemplate, assetIds, isSendURLAsEmail, assetURLGenerator);
        TaskResult result = super.executeTask(task, session);
        String urlString = (String) result.getResultObject();
        log.trace("<<<exportAsURL");
        return urlString;
    }

    /**
     * Retrieves the assets for the export URLId
     *
     * @param exportURLId - <i>the teams export URL identifier</i>
     * @param session - <i>the caller's security session</i>
     * @return the identifiers of the assets referenced by the export URL
     * @throws BaseTeamsException
     */
    public List<AssetIdentifier> retrieveAssetsForExportURLId(String exportURLId,
            SecuritySession session) throws BaseTeamsException {
        log.trace(">>>retrieveAssetsForExportURLId");
        RetrieveExportURLTask retrieveExpURLTask = new RetrieveExportURLTask(exportURLId);
        TaskResult result = super.executeTask(retrieveExpURLTask, session);
        // This cast is unchecked, so a task result of any other type only fails later, when an
        // element is read as an AssetIdentifier.
        List<AssetIdentifier> assetIdList = (List<AssetIdentifier>) result.getResultObject();
        log.trace("<<<retrieveAssetsForExportURLId");
        return assetIdList;
    }

    /**
     * Retrieves the requested content of the given assets into the staging directory.
     */
    public void stageContentToDirectory(List<AssetIdentifier> assetIds,
        List<ContentDataRequest> contentRequestList, ManagedDirectory stagingDir, 
            SecuritySession session) throws BaseTeamsException {

        // Set the asset IDs, content requests and target directory before executing, because the
        // task is configured only through its setters.
        RetrieveAssetToDirTask contentStagingTask = new RetrieveAssetToDirTask();
        contentStagingTask.setAssetIds(assetIds);
        contentStagingTask.setContentRequestList(contentRequestList);
        // The managed directory is turned into a plain File from its fully qualified path, so that
        // path must point somewhere the server can write to.
        contentStagingTask.setDirectory(new File(stagingDir.getFullyQualifiedPath()));
        
        // The task result is ignored; failures reach the caller only as a thrown
        // BaseTeamsException.
        super.executeTask(contentStagingTask, session);
        
        log.debug("<<stageContentToDirectory");
    }
}
