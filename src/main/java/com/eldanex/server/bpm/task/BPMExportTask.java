/*
 * Runs an export and waits for it to finish before returning. It builds an export job context from
 * the held export list and request, resolves a delivery template and a process definition, and
 * starts the process through InitiateExportProcessTask. It then polls the process instance every
 * five seconds until the instance yields an ExportResult, ends in error or passes a configurable
 * deadline. The process context carries data both ways: it is sent into the process at start and
 * re-read from each polled instance to pick up the result. The initiating task's TaskResult is
 * reused as the return value, with its result object swapped for the ExportResult.
 */
package com.eldanex.server.bpm.task;

import com.eldanex.bpm.BPMExceptionHandler;
import com.eldanex.bpm.ProcessDefinition;
import com.eldanex.bpm.ProcessDefinitionId;
import com.eldanex.bpm.ProcessInstance;
import com.eldanex.bpm.ProcessInstanceId;
import com.eldanex.bpm.ProcessInstanceStatus;
import com.eldanex.bpm.context.ContextConstants;
import com.eldanex.bpm.context.ExportJobProcessContext;
import com.eldanex.bpm.context.ProcessContextFactory;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.export.ExportList;
import com.eldanex.export.ExportRequest;
import com.eldanex.export.ExportResult;
import com.eldanex.export.templates.DeliveryTemplate;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.export.template.RetreiveDeliveryTemplateTask;
import com.eldanex.server.system.task.SystemSettingTaskHelper;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *  Server task used to initiate an export process and monitor it.  Returns the 
 *  ExportResult object
 *  
 */
public class BPMExportTask extends TeamsTask<ExportResult>{

    // Log handler
    private static final Log log = LogFactory.getLog(BPMExportTask.class);
    
    /**
     * Supplied once at construction and copied onto a newly created process context each time
     * executeTask runs.
     */
    private ExportList _exportList;
    private ExportRequest _exportRequest;
    
    public BPMExportTask(ExportList exportList, ExportRequest exportRequest){
        this._exportList = exportList;
        this._exportRequest = exportRequest;
    }
    
     
      /**
         * Starts the export process and polls it until it produces an
         * ExportResult, fails or times out.
         * @throws BaseTeamsException 
         **/

        @Override
        protected TaskResult<ExportResult> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
           
            // The context is created through the factory under the export context key and the
            // current session; the cast assumes the factory returns an ExportJobProcessContext for
            // that key.
            ExportJobProcessContext exportJobProcessContext = (ExportJobProcessContext)ProcessContextFactory.getInstance().createContext(ContextConstants.EXPORT_PROCESS_CONTEXT, session);
            exportJobProcessContext.setExportList(_exportList);
            exportJobProcessContext.setExportRequest(_exportRequest);
            DeliveryTemplate deliveryTemplate = _exportRequest.getDeliveryTemplate();
            // Only the context receives the resolved default template; the export request's own
            // template stays null, so InitiateExportProcessTask runs its own default lookup and
            // sets it on the request.
            if(deliveryTemplate == null){
                String deliveryTemplateIdString = SystemSettingTaskHelper.getSystemSetting("BPM", "SERVER", "DEFAULT_DELIVERY_TEMPLATE","ELDANEX.TRANSFORMER.PROFILE.DOWNLOAD.DEFAULT");
                TeamsIdentifier  deliveryTemplateId = new TeamsIdentifier(deliveryTemplateIdString);
                RetreiveDeliveryTemplateTask retreiveDeliveryTemplateTask = new RetreiveDeliveryTemplateTask(deliveryTemplateId);
                TaskResult<DeliveryTemplate> deliveryTemplateTaskResult=retreiveDeliveryTemplateTask.execute(request, session);
                 deliveryTemplate = deliveryTemplateTaskResult.getResultObject();
            }
            exportJobProcessContext.setDeliveryTemplate(deliveryTemplate);
            
            // Get the default process definition ID
           ProcessDefinitionId processDefinitionId = getDefaultExport( exportJobProcessContext, request,  session);
           
           // Create and execute the initiate export process task
           InitiateExportProcessTask initiateExportProcessTask = new InitiateExportProcessTask(processDefinitionId, exportJobProcessContext);
           // Because a process definition ID is passed in, the initiate task skips its own
           // default-definition lookup and goes straight to filling the context and starting the
           // process.
           TaskResult result = initiateExportProcessTask.execute(request, session);
           
           ProcessInstanceId processInstanceId = (ProcessInstanceId)result.getResultObject();
           
           // Initialize the return value
           ExportResult exportResult = null;
           
           // Set up a way to monitor the process
           RetrieveProcessInstanceTask retrieveProcessInstanceTask = new RetrieveProcessInstanceTask(processInstanceId);
           
           // Get the timeout value
            String timeOutString = 
            SystemSettingTaskHelper.getSystemSetting("BPM", "SERVER", "DEFAULT_EXPORT_TIMEOUT","600000");
                               
           // The value is in milliseconds because it is added to currentTimeMillis: the fallback
           // of 600000 gives a ten-minute deadline, which at one poll per five seconds allows
           // roughly 120 status checks. A non-numeric setting makes parseLong throw
           // NumberFormatException before any polling starts.
           long timeOutDureation = Long.parseLong(timeOutString);
           
           long timeOut = System.currentTimeMillis() + timeOutDureation;
           
           // Every assignment of exportResult inside the loop is followed by a break or a throw,
           // so the loop actually ends by break, by the timeout exception or by a rethrown process
           // exception.
           while (exportResult == null){
                                 
                TaskResult taskResult = retrieveProcessInstanceTask.execute(request, session);
                
                // get the process status
                ProcessInstance processInstance = (ProcessInstance)taskResult.getResultObject();
                ProcessInstanceStatus processInstanceStatus = processInstance.getStatus();

                if(log.isDebugEnabled()){
                    StringBuilder sb = new StringBuilder();
                    sb.append("Process Instances Status [");
                    sb.append(processInstanceId.getId());
                    sb.append("] = ");
                    sb.append(processInstanceStatus.toString());
                    log.debug(sb.toString());
                }
                
                // The local context is replaced on every poll with the object held by the polled
                // instance, since that is where the running process writes its result.
                exportJobProcessContext = (ExportJobProcessContext)processInstance.getProcessInstanceContext();
                
                //If we time out
                if(System.currentTimeMillis() > timeOut){
                    // The deadline is checked after the status is fetched but before it is acted
                    // on, so an instance that completes just after the deadline still produces a
                    // timeout exception.
                    log.warn("Export job :" + processInstance.getInitatorId() + " timed out.  Time out set to:" + timeOutString);
                    throw new BaseTeamsException("EXPORT.JOB.TIMEOUT","The export job timed out.  Time out set to :" + timeOutString);
                }
                // If we are processing asynchronously return right away.
                if(exportJobProcessContext.getExportRequest().isProcessAsynchronously()){
                    
                    // In asynchronous mode any result already on the context ends polling
                    // regardless of status; with no result yet, the status branches below still
                    // run, so an ACTIVE instance keeps being polled.
                    if(exportJobProcessContext.getExportResult() != null){
                        exportResult = exportJobProcessContext.getExportResult();
                        break;
                    }
                }
                if(processInstanceStatus == ProcessInstanceStatus.ACTIVE){
                    try{
                        // Wait a little bit before checking again.
                        Thread.sleep(5000);
                    }catch(InterruptedException e){
                        // An interrupted sleep is only logged; polling carries on and the deadline
                        // still applies.
                        log.error(e);
                    }

                }else if(processInstanceStatus == ProcessInstanceStatus.ERROR){
                    exportResult = new ExportResult();
                    // Result code 2 marks the process error; it is returned only when no exception
                    // was stored for this instance.
                    exportResult.setResultCode(2);
                    
                    BaseTeamsException bpmException = BPMExceptionHandler.getException(processInstanceId);
                    if(bpmException != null){
                        // The stored exception is removed before it is thrown, so the handler no
                        // longer holds it for this instance ID once it has been reported.
                        BPMExceptionHandler.removeException(processInstanceId);
                        throw bpmException;
                    }
                    break;
                    
                }else{
                    //Do this here because the entire object is different even though it is the same underlying object.
                    
                    exportJobProcessContext = (ExportJobProcessContext)processInstance.getProcessInstanceContext();
                    // Any status other than ACTIVE or ERROR ends polling with whatever result the
                    // context holds, which may be null.
                    exportResult = exportJobProcessContext.getExportResult();
                    break;
                }
            }
           
            result.getResultDetails().setResultObject(exportResult);
            // The outer result code is set to 0 even when the export result carries code 2 from an
            // ERROR status.
            result.getResultDetails().setResultCode(0);
            return result; 
        }
        
        private ProcessDefinitionId getDefaultExport(ExportJobProcessContext exportJobProcessContext,  TaskRequest request, SecuritySession session)throws BaseTeamsException{
            
            //Use the process name from the request, falling back to the configured default
            String defaultExportName = SystemSettingTaskHelper.getSystemSetting("BPM", "SERVER", "DEFAULT_EXPORT","DefaultExport");
            // A process name made only of whitespace counts as blank, so the DEFAULT_EXPORT
            // setting is used in that case.
            defaultExportName = StringUtils.isBlank(exportJobProcessContext.getExportRequest().getProcessName())
                                        ? defaultExportName : exportJobProcessContext.getExportRequest().getProcessName();

            RetrieveProcessDefinitionByNameTask retrieveProcessDefinitionTask = new RetrieveProcessDefinitionByNameTask(defaultExportName,exportJobProcessContext);

            TaskResult taskResult = retrieveProcessDefinitionTask.execute(request, session);
            
            ProcessDefinition processDefinition = (ProcessDefinition)taskResult.getResultObject();
            
            // Only the definition's ID is returned; the definition is looked up by name with the
            // context passed alongside.
            return processDefinition.getId();
        }
 
        /**
         * No parameter checks are made at this level.
         */
        @Override
        protected void validateRequestAndParameters(TaskRequest request,SecuritySession session)throws BaseTeamsException{
     
        }
     }
