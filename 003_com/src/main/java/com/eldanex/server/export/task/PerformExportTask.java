/*
 * Coordinates one export of an export list. Validation rejects null inputs, an empty element list,
 * and a content request asking for supporting files without master files. executeTask assigns a
 * job id, sends a start event, and collects assets into the shared ExportJobData. It then resolves
 * the named content area and its directory, creates an expiring managed working directory, and
 * records its paths on the ExportResult. Finally it either serializes the job data, list and
 * request into a JMS message for asynchronous processing, or exports content, completes processing
 * and sends end events in-line. The success and failure hooks clean the working directory only for
 * synchronous jobs.
 */
package com.eldanex.server.export.task;

import com.eldanex.asset.services.AssetDataLoadRequest;
import com.eldanex.bpm.ProcessInstanceId;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.io.ObjectSerializationUtils;
import com.eldanex.common.message.util.JmsUtil;
import com.eldanex.common.prefs.Preferences;
import com.eldanex.common.util.FilePathBuilder;
import com.eldanex.common.utils.FilenameConflictUtils;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.export.ExportContentRequest;
import com.eldanex.export.ExportJobData;
import com.eldanex.export.ExportList;
import com.eldanex.export.ExportRequest;
import com.eldanex.export.ExportResult;
import com.eldanex.manageddirectory.ManagedDirectory;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.entity.util.SequenceUtil;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.export.util.ExportEventUtil;
import com.eldanex.server.manageddirectory.task.CreateManagedDirectoryTask;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This task exports the specified export list.
 */
public class PerformExportTask extends TeamsTask<ExportResult> {

   private static final Log log = LogFactory.getLog(PerformExportTask.class);

   /**
    * Database sequence that supplies a job id when the export request carries none.
    */
   private static final String SYS_SEQ = "SYS_SEQ";

   private ExportList _exportList;

   private ExportRequest _exportRequest;

   /**
    * Shared state for the whole job: the job id, the collected assets and the ExportResult. It is
    * filled by this task and by CollectExportListAssetsTask and read by ExportTaskHelper and the
    * JMS message.
    */
   private ExportJobData _exportJobData = new ExportJobData();

   /**
    * The preferences parameter is the export request; it drives content options, the destination,
    * the job id and asynchronous mode.
    */
   public PerformExportTask(ExportList exportList, ExportRequest preferences) {

      _exportList = exportList;
      _exportRequest = preferences;
   }

   @Override
   protected void validateRequestAndParameters(TaskRequest request,
         SecuritySession session) throws BaseTeamsException {

      super.assertParameterNotNull("ExportList", _exportList);
      super.assertParameterNotNull("ExportRequest", _exportRequest);

      // A null element list and an empty one are both rejected with the same invalid-request
      // error.
      if (_exportList.getElementList() == null
            || _exportList.getElementList().isEmpty()) {
         throw new BaseTeamsException(
               "message.error.common.invalid-request",
               "Cannot export an empty export list");
      }

      ExportContentRequest contentReq = _exportRequest.getContentRequest();
      // A null content request passes. Master-only and master-plus-supporting requests pass.
      // Supporting-only is rejected.
      if (contentReq != null && contentReq.isExportSupportingContent()
            && !contentReq.isExportMasterContent()) {
         throw new BaseTeamsException(
               "message.error.common.invalid-request",
               "The export content request is invalid: cannot export supporting files without exporting master file");
      }
   }

   @Override
   protected TaskResult<ExportResult> executeTask(TaskRequest request,
         SecuritySession session) throws BaseTeamsException {

      log.trace(">>executeTask()");
      long starttime = System.currentTimeMillis();
      long endtime = 0;
      // Runs before the try block, so a failure while obtaining a job id propagates without the
      // job-failed event.
      initializeExport(_exportJobData, request);

      if (log.isInfoEnabled()) {

         logExportStarted();
      }

      TaskResult<ExportResult> taskResult = new TaskResult<ExportResult>();

      try {
         sendExportStartEvent(_exportList, _exportJobData, session);
         CollectExportListAssetsTask assetCollectionTask = new CollectExportListAssetsTask(
               _exportList, _exportRequest, _exportJobData);
         // The collection task fills _exportJobData's asset list. If the list is still empty, the
         // thrown error is inside the try block, so the failed event is sent.
         assetCollectionTask.execute(request, session);

         if (_exportJobData.getExportAssetList().isEmpty()) {
            throw new BaseTeamsException(
                  "message.error.export.no-assets-could-be-exported",
                  "No assets were found to export");
         }

         String namedArea = getNamedContentArea(_exportRequest);
         ExportResult exportResult = _exportJobData.getExportResult();
         exportResult.setExportNamedContentArea(namedArea);
         // The named area's directory path goes through verifyFilePathForDataTraversal before
         // being wrapped in a File.
         exportResult
               .setExportNamedContentAreaDir(new File(FilenameConflictUtils.verifyFilePathForDataTraversal(getNamedContentAreaDirectory(
                     namedArea, request, session))));

         ManagedDirectory managedDirectory = createWorkingExportDir(
               namedArea,
               _exportRequest,
               _exportList,
               _exportJobData.getJobId(),
               request, session);

         FilePathBuilder filePathBuilder = new FilePathBuilder();

         // The relative export directory is the managed directory's path relative to the named
         // location joined with its directory name, for example "exports" plus "MyList".
         String relDir = managedDirectory.getPathRelativeToNamedLocation();

         filePathBuilder.append(relDir);
         filePathBuilder.append(managedDirectory.getDirectoryName());

         exportResult.setExportRelativeDir(filePathBuilder.toString());
         
         exportResult.setExportDir(new File(FilenameConflictUtils.verifyFilePathForDataTraversal(managedDirectory.getFullyQualifiedPath())));
         exportResult.setExportDirectoryId(managedDirectory.getManagedDirectoryId());

         if (log.isDebugEnabled()) {
            log.debug("Determined export directory ["
                  + exportResult.getExportDir().getAbsolutePath() + "].");
         }


         // Content is exported only when a content request exists and asks for master content.
         boolean exportingContent = _exportRequest.getContentRequest() != null
               && _exportRequest.getContentRequest().isExportMasterContent();
         log.debug("...Performing export with isExportingContent " + exportingContent + " isProcessAsynchronously " + _exportRequest.isProcessAsynchronously());
         // In asynchronous mode no content is exported and no end events are sent here. The
         // returned result holds only the job id and directory information set so far.
         if (_exportRequest.isProcessAsynchronously()) {
            publishJMSExportMessage(session);
         } else {
            if (exportingContent) {
               ExportTaskHelper.exportContentFromRepository(
                     _exportRequest, _exportJobData, _exportList,
                     _exportRequest.isProcessAsynchronously(), request,
                     session);
            }

            // The ExportResult returned by completeExportProcessing replaces the earlier one as
            // this task's result object.
            exportResult = ExportTaskHelper.completeExportProcessing( _exportJobData,
                  _exportList, _exportRequest, request, session);
            ExportEventUtil.sendExportEndEvents(_exportRequest,
                  _exportList, _exportJobData, session);
            
         }

         taskResult.setResultObject(exportResult);

      } catch (BaseTeamsException bte) {

         // Only BaseTeamsException triggers the job-failed event before being rethrown. Other
         // exceptions propagate without it.
         ExportEventUtil.sendExportJobFailedEvent(_exportRequest,
               _exportList, _exportJobData, bte, session);

         throw bte;

      } 
      finally {

         if (log.isInfoEnabled() && !_exportRequest.isProcessAsynchronously()) {
            endtime = System.currentTimeMillis();
            log.info("Export job duration was [" + (endtime - starttime)
                  + "] milliseconds.");
            log.info("Export end for Job Id [" + _exportJobData.getJobId() +  "].");
            
         }
         
         log.info("Export job [" + _exportJobData.getJobId() + ", isAsynchronouse " +
               _exportRequest.isProcessAsynchronously() + "] is done duration was [" 
               + (endtime - starttime) + "] milliseconds.");

      }

      log.trace("<<executeTask()");

      return taskResult;
   }

   /**
    * Sends four entries: the job data, export list and export request, each serialized by
    * ObjectSerializationUtils, and the user id as a string. They go as one message with type
    * "export" to the asynchronous export destination through the XA connection factory. A
    * serialization IOException is rethrown as an async-processing-failed BaseTeamsException.
    */
   private void publishJMSExportMessage(SecuritySession session) throws BaseTeamsException  {
      try {
      Map<String, Object> messageMap = new HashMap<String, Object>();

      messageMap.put("ExportJobData",
                     ObjectSerializationUtils.serializeObject(_exportJobData));
      messageMap.put("ExportList",
                     ObjectSerializationUtils.serializeObject(_exportList));
      messageMap.put("ExportRequest",
                     ObjectSerializationUtils.serializeObject(_exportRequest));
      messageMap.put("UserId", session.getUserId().asString());

      JmsUtil.sendMessages(JmsUtil.XA_CONNECTION_FACTORY_JNDI_NAME,
                           "java:/comp/env/jms/eldanex/AsyncExportContentDest",
                           "export",
                           JmsUtil.buildMessageListForOneMessageMap(messageMap), true);
      log.info("Sent message for asynchronous export");
      } catch (IOException e) {
          throw new BaseTeamsException("message.error.export.async-processing-failed",
                                       "Unable to send async content message: " + e, e);
      }
   }

 
   @Override
   protected void taskFailed(TaskRequest request, SecuritySession session) {
      super.taskFailed(request, session);
      cleanupManagedDirectory();
   }


   /**
    * Asynchronous jobs are skipped, so their working and export directories stay in place. For
    * synchronous jobs, the helper receives both directories and the request.
    */
   private void cleanupManagedDirectory() {
      if (!_exportRequest.isProcessAsynchronously()) {
         if (_exportJobData.getExportResult() != null) {
            ExportResult er = _exportJobData.getExportResult();
            ExportTaskHelper.cleanupWorkingDirectory(er.getWorkingDir(), er.getExportDir(), _exportRequest);
         }
      }
   }

   @Override
   protected void taskSuccessful(TaskResult result, TaskRequest request, SecuritySession session) {
      super.taskSuccessful(result, request, session);
      cleanupManagedDirectory();
   }


   private void logExportStarted() {
      log.info("====================");
      log.info("= Export Job Start =");
      log.info("====================");
      log.info("Export start for Job Id [" + _exportJobData.getJobId() +  "].");
      log.info("ExportList has Id [" + _exportList.getId() + "], name ["
            + _exportList.getName() + "], and description ["
            + _exportList.getDescription() + "].");
   }

   /**
    * A null or zero-length destination falls back to "DEFAULT_EXPORT_AREA".
    */
   private String getNamedContentArea(ExportRequest exportRequest) {
      String namedArea = exportRequest.getDestinationNamedContentArea();

      if (namedArea == null || namedArea.length() == 0) {
         namedArea = "DEFAULT_EXPORT_AREA";
         log.debug("Named area is being set to the default value.");
      }

      return namedArea;
   }

   /**
    * Resolves the area to a directory through ExportTaskHelper. An unresolved area raises an
    * invalid-named-area error whose data names the component, key and area, writing "null" for a
    * null area.
    */
   private String getNamedContentAreaDirectory(String namedArea,
         TaskRequest request, SecuritySession session) throws BaseTeamsException {
      String namedAreaDirectory = ExportTaskHelper.resolveNamedArea(
            namedArea, request, session);

     
      if (namedAreaDirectory == null) {
         log.error("Named area directory preference not found for named area ["
               + namedArea + "].");
         Map<String, String> data = new HashMap<String, String>();
         data.put("NamedArea_Component", "CONTENT");
         data.put("NamedArea_Key", "CONFIG");
         data.put("NamedArea_Name",
               namedArea == null ? "null" : namedArea);
         throw new BaseTeamsException(
               "message.error.export.invalid.named.area",
               "Named Area not found in system configuration file.", data);
      }

      return namedAreaDirectory;
   }
   

   /**
    * The directory is named after the export list, or after the job id when the list has no name;
    * job 1234 with an unnamed list gives "1234".
    */
   private ManagedDirectory createWorkingExportDir(String namedLocation,
         ExportRequest exportRequest, ExportList exportList, long jobId, TaskRequest request, SecuritySession session)
         throws BaseTeamsException {

      String relativePath = exportRequest.getDestinationRelativeDir();
      String directoryName = exportList.getName();

      if (directoryName == null) {
         String jobIdString = Long.toString(jobId);
         directoryName = jobIdString;
      }

      CreateManagedDirectoryTask createManagedDirectoryTask = new CreateManagedDirectoryTask(
            namedLocation, relativePath, directoryName);

      // associate the managed directory with the process instance (if process
      // exists)
      ProcessInstanceId processInstanceId = exportRequest.getProcessInstanceId();

      createManagedDirectoryTask.setProcessInstanceId(processInstanceId);
      
      //Set the expiry on the managed directory
      int ageThreshold = Preferences.getIntPreference("APPLICATION", "CONTENT_SHARE", 
                                                      "EXPORT_CLEANUP_FILE_AGE_THRESHOLD", 24);
      Calendar expirationTime = Calendar.getInstance();
      expirationTime.add(Calendar.HOUR, ageThreshold);
      createManagedDirectoryTask.setExpiry(expirationTime);
      

      ManagedDirectory managedDirectory = (ManagedDirectory) createManagedDirectoryTask
                                                                       .execute(request, session)
                                                                       .getResultObject();

      log.info("....created working dir " + directoryName + " processInstanceId " + (processInstanceId == null ? null : processInstanceId.getId()) + " namedLocation " + namedLocation + " relativePath " +  relativePath);
      return managedDirectory;
   }

   /**
    * The job id is taken from the request, or else drawn from SYS_SEQ over the request's JDBC
    * connection. It is written to both the job data and its ExportResult.
    */
   private void initializeExport(ExportJobData exportJob, TaskRequest request)
   throws BaseTeamsException {
      log.trace(">>initializeExport()");
      long jobId;
      if (_exportRequest.getJobId() != null) {
         jobId = _exportRequest.getJobId().asLong();
      } else {
         // we need to generate a job id
         jobId = SequenceUtil.getNextValueInSequence(SYS_SEQ,
               request.getStorageContext().getJDBCConnection());
      }
      exportJob.setJobId(jobId);
      exportJob.getExportResult().setJobId(new TeamsNumberIdentifier(jobId));


      // Ensures the request carries a non-null AssetDataLoadRequest, using a default instance when
      // none was supplied.
      if (_exportRequest.getAssetDataLoadRequest() == null) {
         _exportRequest.setAssetDataLoadRequest(new AssetDataLoadRequest());
      }

      log.trace("<<initializeExport()");
   }


   private void sendExportStartEvent(ExportList exportList, ExportJobData exportJobData, SecuritySession session)
   throws BaseTeamsException {
      log.trace(">>>SendExportStartEvent");
      // The event carries the job id as a decimal string together with the export list's name.
      ExportEventUtil.sendExportStartEvent(Long.toString(exportJobData.getJobId()), exportList.getName(), session);
      log.trace("<<<SendExportStartEvent");
   }
  
}
