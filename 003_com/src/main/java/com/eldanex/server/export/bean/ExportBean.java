/*
 * Exposes export operations as a clustered stateless session bean, reachable through both a local
 * and a remote interface. Each public method wraps its arguments in a task object, runs it through
 * the inherited executeTask with the caller's SecuritySession, and unwraps the task result,
 * casting it where the TaskResult is untyped. The bean keeps no state between calls beyond its
 * static logger, so its methods can be called in any order. Two methods return only the
 * ProcessInstanceId read from the task's result rather than any exported content.
 */
package com.eldanex.server.export.bean;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.selection.SelectionContext;
import com.eldanex.bpm.InstantiateProcessResult;
import com.eldanex.bpm.ProcessInstanceId;
import com.eldanex.bpm.context.ContextConstants;
import com.eldanex.bpm.context.ExportJobProcessContext;
import com.eldanex.bpm.context.ProcessContextFactory;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.content.ContentDataRequest;
import com.eldanex.entity.TeamsNumberIdentifier;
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
import com.eldanex.server.bpm.task.BPMExportTask;
import com.eldanex.server.bpm.task.InitiateExportProcessTask;
import com.eldanex.server.common.bean.TeamsSessionBean;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.content.task.RetrieveAssetToDirTask;
import com.eldanex.server.export.task.ExportSelectionContextTask;
import com.eldanex.server.export.task.PerformExportTask;
import com.eldanex.server.export.task.RetrieveExportJobStatusTask;
import com.eldanex.server.export.task.RetrieveExportURLTask;
import com.eldanex.server.export.task.SaveExportURLTask;

import java.io.File;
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
@Local(ExportServiceLocal.class)
@Remote(ExportService.class)
@Resources(
{
    // Maps the names that code running in this bean's environment looks up (a DataSource, a JMS
    // connection factory and two destinations) to the server's global names; changing a mappedName
    // changes what every lookup of that name resolves to.
    @Resource(name = "jdbc/teamsdb", type = DataSource.class, mappedName = "java:/jdbc/teamsdb"),
    @Resource(name = "jms/eldanex/XAConnectionFactory", type = ConnectionFactory.class, mappedName = "java:/JmsXA"),
    @Resource(name = "jms/eldanex/EventDest", type = Destination.class, mappedName = "TEAMS/events"),
    @Resource(name = "jms/eldanex/AsyncExportContentDest", type=javax.jms.Destination.class, mappedName = "jms/eldanex/async-export-content")
})
@Clustered
public class ExportBean extends TeamsSessionBean
{
    private static final Log log = LogFactory.getLog(ExportBean.class);

    // Runs the export through BPMExportTask and returns its typed ExportResult; a
    // BaseTeamsException from the task is not caught here and reaches the caller.
    public ExportResult performExport(ExportList exportList, ExportRequest preferences,
                                      SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>>PerformExport");
        BPMExportTask task = new BPMExportTask(exportList, preferences);
        TaskResult<ExportResult> result = super.executeTask(task, session);

        log.trace("<<<PerformExport");

        return result.getResultObject();
    }

     // Same contract as performExport but runs PerformExportTask; it writes the same trace markers
     // as performExport, so the trace log alone does not show which path ran.
     public ExportResult performLegacyExport(ExportList exportList, ExportRequest preferences,
                                      SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>>PerformExport");
        PerformExportTask task = new PerformExportTask(exportList, preferences);
        TaskResult<ExportResult> result = super.executeTask(task, session);

        log.trace("<<<PerformExport");

        return result.getResultObject();
    }

    public ExportJobStatus retrieveExportJobStatus(TeamsNumberIdentifier jobId, SecuritySession session)
            throws BaseTeamsException
    {
        log.trace(">>retrieveExportJobStatus()");

        RetrieveExportJobStatusTask task =  new RetrieveExportJobStatusTask(jobId);

        // The TaskResult is untyped, so the cast below throws ClassCastException if the task
        // yields anything other than an ExportJobStatus; a null result object is returned as null.
        TaskResult result =  super.executeTask(task, session);

        log.trace("<<retrieveExportJobStatus()");

        return  (ExportJobStatus)  result.getResultObject();
    }

    public ProcessInstanceId startExportProcess(ExportList exportList, ExportRequest preferences, SecuritySession session)
            throws BaseTeamsException
    {

        // The factory is given the export process constant and the caller's session; the cast
        // relies on it returning an ExportJobProcessContext for that constant.
        ExportJobProcessContext exportJobProcessContext =
            (ExportJobProcessContext) ProcessContextFactory.getInstance().
            createContext(ContextConstants.EXPORT_PROCESS_CONTEXT, session);

        exportJobProcessContext.setExportList(exportList);
        exportJobProcessContext.setExportRequest(preferences);
        // The delivery template is read out of the request, so preferences must not be null: a
        // null request throws NullPointerException here, before any task runs.
        exportJobProcessContext.setDeliveryTemplate(preferences.getDeliveryTemplate());
        InitiateExportProcessTask initiateExportProcessTask =
                new InitiateExportProcessTask(exportJobProcessContext);
        // Only the ProcessInstanceId is kept from the InstantiateProcessResult; a null result
        // object would throw NullPointerException on the next line.
        TaskResult<InstantiateProcessResult> result =
                super.executeTask(initiateExportProcessTask, session);
        
        ProcessInstanceId processInstanceId = result.getResultObject().getProcessInstanceId();
        
        return processInstanceId;

    }

    // Builds the export from a SelectionContext and per-content-type transformer settings instead
    // of an explicit ExportList, keeping only the process id from the task's
    // StartExportProcessResponse.
    public ProcessInstanceId startExportProcessFromContext(SelectionContext context,
            List<ContentTypeTransformerMap> contentTypeToTransformerArgMap,
            ExportRequest preferences, SecuritySession session) throws BaseTeamsException
    {
        ExportSelectionContextTask task =
                new ExportSelectionContextTask(context, contentTypeToTransformerArgMap, preferences);

        TaskResult<StartExportProcessResponse> result = super.executeTask(task, session);

        return result.getResultObject().getProcessInstanceId();
    }

     // Runs the same task as startExportProcessFromContext but returns the whole
     // StartExportProcessResponse instead of only its process id.
     public StartExportProcessResponse startExportProcessFromContextWithCounts(SelectionContext context,
            List<ContentTypeTransformerMap> contentTypeToTransformerArgMap,
            ExportRequest preferences, SecuritySession session) throws BaseTeamsException
    {
        ExportSelectionContextTask task =
                new ExportSelectionContextTask(context, contentTypeToTransformerArgMap, preferences);

        TaskResult<StartExportProcessResponse> result = super.executeTask(task, session);

        return result.getResultObject();
    }
    
    
    // Passes the template, asset ids, email flag and URL generator to SaveExportURLTask and
    // returns the String it produces; because the TaskResult is raw, a non-String result fails in
    // the cast.
    public String exportAsURL(DeliveryTemplate deliveryTemplate,
                              List<AssetIdentifier> assetIds,
                              boolean isSendURLAsEmail,
                              AssetURLGenerator assetURLGenerator,
                              SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>>exportAsURL");

        SaveExportURLTask task =
             new SaveExportURLTask(deliveryTemplate, assetIds,
                                   isSendURLAsEmail, assetURLGenerator);

        TaskResult result = super.executeTask(task, session);
        String  urlString = (String) result.getResultObject();
        
        log.trace("<<<exportAsURL");
        return urlString;

    }

    // The cast is unchecked, so the element type is not verified here; a wrong element type only
    // shows up where the list is read.
    public List<AssetIdentifier> retrieveAssetsForExportURLId(String exportURLId,
            SecuritySession session) throws BaseTeamsException
    {
         log.trace(">>>retrieveAssetsForExportURLId");

        RetrieveExportURLTask retrieveExpURLTask = new RetrieveExportURLTask(exportURLId);

        TaskResult result = super.executeTask(retrieveExpURLTask, session);

        List<AssetIdentifier> assetIdList = (List<AssetIdentifier>) result.getResultObject();

        log.trace("<<<retrieveAssetsForExportURLId");
        return assetIdList;
    }

    // The ManagedDirectory's fully qualified path is turned into a File for the task, so
    // stagingDir must not be null; the task result is discarded, so success is signalled only by
    // the absence of an exception.
    public void stageContentToDirectory(List<AssetIdentifier> assetIds, List<ContentDataRequest> contentRequestList, ManagedDirectory stagingDir, SecuritySession session) throws BaseTeamsException
    {
	RetrieveAssetToDirTask contentStagingTask = new RetrieveAssetToDirTask();
	contentStagingTask.setAssetIds(assetIds);
	contentStagingTask.setContentRequestList(contentRequestList);
        contentStagingTask.setDirectory(new File(stagingDir.getFullyQualifiedPath()));

	 super.executeTask(contentStagingTask,session);

	 log.debug("<<stageContentToDirectory");

    }
}
