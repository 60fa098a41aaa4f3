/*
 * Loads one process instance through the BPM service created for the session's login name. When
 * the process context is loaded, it also attaches a ProcessDetails object describing the instance
 * for the client. executeTask creates the details first. setExportDetailsForProcessInstance then
 * fills in the status, download URLs, transfer scheme items and zip filename for export contexts.
 * A managed directory check follows, which either clears the URLs or records the size of the zip
 * in that directory, and asset list contexts are flagged last. With context loading off, the
 * instance is returned as the service gave it, with no details attached.
 */
package com.eldanex.server.bpm.task;

import com.eldanex.bpm.BPMService;
import com.eldanex.bpm.ProcessDetails;
import com.eldanex.bpm.ProcessInstance;
import com.eldanex.bpm.ProcessInstanceContext;
import com.eldanex.bpm.ProcessInstanceId;
import com.eldanex.bpm.context.AssetListProcessContext;
import com.eldanex.bpm.context.ExportJobProcessContext;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.prefs.Preferences;
import com.eldanex.common.utils.FilenameConflictUtils;
import com.eldanex.export.ExportRequest;
import com.eldanex.manageddirectory.ManagedDirectory;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.bpm.factory.BPMServiceFactoryImpl;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.manageddirectory.task.IsManagedDirectoryDownloadableTask;
import com.eldanex.server.manageddirectory.task.RetrieveManagedDirectoryTask;
import com.eldanex.transfer.TransferSchemeFileItem;
import com.eldanex.transformer.TransformerArguments;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;

public class RetrieveProcessInstanceTask<Context extends ProcessInstanceContext> extends TeamsTask<ProcessInstance<Context>>
{
   /**
    * Identifies the instance to load; the managed directory tasks receive the same id, so every
    * lookup refers to one instance.
    */
   private ProcessInstanceId _processInstanceId;

   // defaults to true
   private boolean _loadProcessContext = true;

   /**
    * Keeps the default of loading the process context, so executeTask takes the full details path.
    */
   public RetrieveProcessInstanceTask(ProcessInstanceId processInstanceId)
   {
      _processInstanceId = processInstanceId;
   }

   public RetrieveProcessInstanceTask(ProcessInstanceId processInstanceId, boolean loadProcessContext)
   {
      _processInstanceId = processInstanceId;
      // should we load the process context or not?
      _loadProcessContext = loadProcessContext;
   }

   /**
    * The result code is 0 whenever no exception is thrown. The same flag both goes to
    * retrieveProcessInstance and decides whether details are built.
    */
   protected TaskResult<ProcessInstance<Context>> executeTask(TaskRequest request, SecuritySession session)
    throws BaseTeamsException {
      BPMService bpmService = BPMServiceFactoryImpl.getInstance().getBPMService(session.getLoginName(), session);
      ProcessInstance<Context> processInstance = bpmService.retrieveProcessInstance(_processInstanceId, _loadProcessContext);

      if(_loadProcessContext)
      {
         // The details must be attached before setExportDetailsForProcessInstance runs, because
         // that method reads them back from the instance instead of taking them as an argument.
         ProcessDetails details = new ProcessDetails();
         processInstance.setProcessDetails(details);

         // This runs before the URLs are cleared, so non-downloadable export items get none.
         setExportDetailsForProcessInstance(processInstance);

         IsManagedDirectoryDownloadableTask isManDirDownTask = new IsManagedDirectoryDownloadableTask(_processInstanceId);
         // A separate task decides downloadability for the same process instance id, using the
         // caller's request and session.
         boolean downloadable = isManDirDownTask.execute(request, session).getResultObject();
         if(!downloadable)
         {
            // no download URLs for non-downloadable items
            details.setDownloadUrl(null);
            details.setRelativeDownloadUrl(null);
         }
         else
         {
           // The size is only looked up for downloadable instances; -1 means no zip file was
           // found.
           details.setExportSize(setDownloadSize(request, session));
         }

         ProcessInstanceContext piContext = processInstance.getProcessInstanceContext();
         if(piContext != null){
            // isAssignableFrom matches AssetListProcessContext and any subclass of it; other
            // contexts leave the asset flag at its default.
            Class clazz = piContext.getClass();
            if(clazz != null && AssetListProcessContext.class.isAssignableFrom(clazz)){
               details.setAssetProcess(true);
            }
         }
      }

      TaskResult<ProcessInstance<Context>> taskResult = new TaskResult<ProcessInstance<Context>>();
      taskResult.getResultDetails().setResultObject(processInstance);
      taskResult.getResultDetails().setResultCode(0);
      return taskResult;
   }




    /**
     * Finds the process instance's managed directory and returns the byte length of the first file
     * there whose extension is zip, ignoring case. It returns -1 when the directory task gives no
     * result, when the path is not an absolute directory, or when no zip is present. If several
     * zips exist, which one is found first depends on the order listFiles returns, which the
     * platform does not fix.
     */
    private Long setDownloadSize(TaskRequest request, SecuritySession session ) throws BaseTeamsException
    {

        Long zipFileSize = new Long(-1);

        RetrieveManagedDirectoryTask retManagedDir =  new RetrieveManagedDirectoryTask(_processInstanceId);

       TaskResult<ManagedDirectory> managedDirectory =  retManagedDir.execute(request,session);

       if(managedDirectory != null && managedDirectory.getResultObject()!=null){


           // The stored path goes through the traversal check before a File is built from it.
           File exportDir =new File(FilenameConflictUtils.verifyFilePathForDataTraversal(managedDirectory.getResultObject().getFullyQualifiedPath()));

            File zipFile = null;
            if(exportDir.isDirectory() && exportDir.isAbsolute())
            {
                File [] filesContained = exportDir.listFiles();
                for (File subFile: filesContained)
                {
                   String ext = FilenameUtils.getExtension(subFile.getName());

                   // getExtension returns the text after the last dot, so "export.ZIP" matches and
                   // "archive.zip.part" does not.
                   if(ext.equalsIgnoreCase("zip"))
                   {
                      zipFile = subFile;
                      break;
                   }
                }
            }

            if(zipFile != null)
            {
                zipFileSize = new Long(zipFile.length());
            }
            else
            {
                zipFileSize = new Long(-1);
            }
        }

        return zipFileSize;

    }

   /**
    * Fills the attached details from the process context; with no context nothing is set, not even
    * the export flag. Every context has its status copied, but only an ExportJobProcessContext
    * also gets URLs, transfer data and a zip filename.
    */
   private void setExportDetailsForProcessInstance(ProcessInstance processInstance)
   {
      // Base URL of the web applications, read from preferences. It is prepended to the download
      // link, and its length is used later to cut it off again.
      String webUrl = Preferences.getPreference("WEB_APPLICATIONS", "CONFIG", "WEB_APPS_BASE_URL");
      StringBuilder sb = new StringBuilder();
      sb.append(webUrl);

      ProcessDetails processDetails = processInstance.getProcessDetails();

      if (processInstance.getProcessInstanceContext() != null)
      {


          String status = processInstance.getProcessInstanceContext().getStatus();
          processDetails.setStatus(status);

          if(processInstance.getProcessInstanceContext() instanceof ExportJobProcessContext)
          {
              

              ExportJobProcessContext ejc = (ExportJobProcessContext)processInstance.getProcessInstanceContext();
              // With base URL B and instance id 42, the absolute URL becomes B followed by
              // "/content/GetMultiAssetContent.do?ProcessId=42".
              StringBuilder builder1 = new StringBuilder();
              builder1.append(webUrl);
              builder1.append("/content/GetMultiAssetContent.do?ProcessId=");
              builder1.append(processInstance.getId().getId());


              if(ejc.getExportTransferSchemeName()!= null)
              {
                  // populate associated transfer scheme information
                  if(!ejc.getExportTransferSchemeName().equals("HTTP"))
                  {
                      processDetails.setTransferSchemeFilePointer(ejc.getExportTransferSchemeFilePointer());
                      processDetails.setTransferFileItems(getTransferSchemeFileList(ejc.getExportTransferSchemeFilePointer()));
                  }

                  processDetails.setTransferSchemeName(ejc.getExportTransferSchemeName());

              }

              processDetails.setDownloadUrl(builder1.toString());

               // Deleting the first B.length() characters leaves
               // "/content/GetMultiAssetContent.do?ProcessId=42", which is the same link without
               // the base.
               builder1.delete( 0, webUrl.length() );
               processDetails.setRelativeDownloadUrl(builder1.toString()); //relativeUrl only file reference

              processDetails.setExportZipFilename(getExportZipFilename(ejc));
              processDetails.setExport(true);
          }
          else
          {
              processDetails.setExport(false);
          }
      }
   }

   /**
    * Builds one item per entry of the pointer. Returns null for a blank pointer or one with no
    * text after "=", and an empty list when no entry has three fields.
    */
   private List<TransferSchemeFileItem> getTransferSchemeFileList(String transferSchemeFileIds){

      List<TransferSchemeFileItem> fileList = null;

      // expected form: <name>=<delimiter><dir>::<id>::<name>:::...<delimiter>
      if(StringUtils.isNotBlank(transferSchemeFileIds))
      {

          // Only the text between the first and second "=" is used; split drops trailing empty
          // strings, so "name=" gives a single part and the method returns null.
          String[] parts = transferSchemeFileIds.split("=");

          if (parts != null && parts.length > 1)
          {
              // Drops the first and last characters, which are the delimiters around the list. For
              // example, "files=[d1::f1::a.txt:::d2::f2::b.txt]" gives
              // "d1::f1::a.txt:::d2::f2::b.txt", which then splits into two entries.
              String fileIdsString =  parts[1].substring(1,parts[1].length() - 1);

              String[] fileIds =  fileIdsString.split(":::");
              if(fileIds != null && fileIds.length > 0)
              {
                  fileList = new ArrayList<TransferSchemeFileItem>();

                  for(String fileId:fileIds){

                      String[] fileIdDescriptors =  fileId.split("::");
                      // Each entry needs a directory, an id and a name. Entries with fewer than
                      // three fields are skipped, extra fields are ignored, and blank fields are
                      // stored as null. For example, "d1::f1::a.txt" yields directory d1, id f1
                      // and name a.txt.
                      if(fileIdDescriptors != null && fileIdDescriptors.length > 2)
                     {
                         TransferSchemeFileItem file = new TransferSchemeFileItem();
                         file.setSchemeDirectory(StringUtils.isNotBlank(fileIdDescriptors[0])?fileIdDescriptors[0]:null);
                         file.setSchemeFileId(StringUtils.isNotBlank(fileIdDescriptors[1])?fileIdDescriptors[1]:null);
                         file.setSchemeFileName(StringUtils.isNotBlank(fileIdDescriptors[2])?fileIdDescriptors[2]:null);
                         file.setTransferStatus(null);
                         fileList.add(file);
                      }

                  }
              }

          }
      }
      return fileList;

   }


    /**
     * Returns the second argument of the first export transformer whose id matches the configured
     * zip transformer. Returns null when there is no export request, no transformer list, no
     * match, or the match has fewer than two arguments.
     */
    private String getExportZipFilename(ExportJobProcessContext ejpc)
    {   String filename = null;

         ExportRequest exportRequest = ejpc.getExportRequest();
         if(exportRequest != null)
         {
             String zipTransformerId = Preferences.getPreference("UX", "EXPORT", "ZIP_TRANSFORMER", "ELDANEX.TRANSFORMER.ZIP COMPRESSION.DEFAULT");
             List<TransformerArguments> transformerArgumentsList = exportRequest.getExportJobTransformers();
           if(transformerArgumentsList != null)
             for(TransformerArguments tranArg :transformerArgumentsList)
            {
                // Ids are compared as strings. The loop stops at the first match even when that
                // match has too few arguments, so a later matching transformer is never consulted.
                if(zipTransformerId.equals(tranArg.getTransformerId().asString()))
                {
                    List<String> argList = tranArg.getArguments();
                    //second argument in arguments list represents filename.
                    if(argList.size() >= 2)
                    {
                       filename = argList.get(1);
                    }
                    break;
                }
            }

         }

       return filename;
  }



   /**
    * No checks are made before executeTask, so a null id reaches the BPM service unchanged.
    */
   protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
    throws BaseTeamsException {
      
   }

}
