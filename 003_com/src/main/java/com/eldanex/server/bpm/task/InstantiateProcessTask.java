package com.eldanex.server.bpm.task;

import com.eldanex.asset.imprt.ImportAsset;
import com.eldanex.asset.imprt.ImportJob;
import com.eldanex.bpm.EldanexBpmException;
import com.eldanex.bpm.BPMService;
import com.eldanex.bpm.BpmAuthenticationException;
import com.eldanex.bpm.BpmConnectionException;
import com.eldanex.bpm.InstantiateProcessResult;
import com.eldanex.bpm.ProcessDefinitionId;
import com.eldanex.bpm.ProcessInstanceContext;
import com.eldanex.bpm.ProcessInstanceId;
import com.eldanex.bpm.context.ExportJobProcessContext;
import com.eldanex.bpm.context.ImportJobProcessContext;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.bpm.factory.BPMServiceFactoryImpl;
import com.eldanex.server.bpm.process.rules.BusinessProcessFilterResultType;
import com.eldanex.server.bpm.process.rules.BusinessProcessValidationResult;
import com.eldanex.server.common.entity.util.SequenceUtil;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.common.common.FilenameSanitizer;

/**
 * Task to start a BPM process
 */
public class InstantiateProcessTask extends TeamsTask<InstantiateProcessResult>
{
    /* Used for logging */
    private static final Log log = LogFactory.getLog(InstantiateProcessTask.class);

    /* Constant for the system sequence used for export job ids */
    private static final String SYS_SEQ = "SYS_SEQ";

    /* The process name */
    private String _processName;

    /* The process definition identifier */
    private ProcessDefinitionId _processDefinitionId;

    /* The process context to process */
    private ProcessInstanceContext _context;

    /* Flag that indicates whether to fail if a warning occurs or not */
    private boolean _failOnWarning;

    /**
     * Constructor
     * 
     * @param processName  The process name
     * @param context The process context
     * @param failOnWarning Flag to outline the action to take when there are warnings from process rules
     */
    public InstantiateProcessTask(String processName,
                                  ProcessInstanceContext context,
                                  boolean failOnWarning)
    {
        // Leaves _processDefinitionId null, so executeTask starts the process by name and
        // validation requires _processName.
        _processName = processName;
        _context = context;
        _failOnWarning = failOnWarning;
    }

    /**
     * Constructor
     * 
     * @param processDefinitionId  The process definition identifier
     * @param context The process context
     * @param failOnWarning Flag to outline the action to take when there are warnings from process rules
     */
    public InstantiateProcessTask(ProcessDefinitionId processDefinitionId,
                                  ProcessInstanceContext context,
                                  boolean failOnWarning)
    {
        // When this is set it wins over any process name, both for rule checking and for
        // instantiation.
        _processDefinitionId = processDefinitionId;
        _context = context;
        _failOnWarning = failOnWarning;
    }

    /**
     * Executes the task that will instantiate a BPM process.
     * 
     * @param request
     *            The task request initiated on behalf of the session user.
     * @param session
     *            The {@link SecuritySession} to use to complete this task on behalf of.
     * 
     * @return reults @see InstantiateProcessResult
     * 
     * @throws BaseTeamsException
     *             Thrown if any error occurs during the course of completing the task.
     */
    @Override
    protected TaskResult<InstantiateProcessResult> executeTask(TaskRequest request, SecuritySession session)
        throws BaseTeamsException
    {
        InstantiateProcessResult result = new InstantiateProcessResult();
        result.setProcessDefinitionId(_processDefinitionId);
        BusinessProcessValidationResult validationResult = null;
       

        // Instantiate the BPM Service so it can be used in the following code
        BPMService bpmService = null;
        try {
        	// Each catch below turns a service lookup failure into a NO_ACCESS result instead of
        	// throwing, so bpmService stays null only on paths that never reach instantiation.
        	bpmService = BPMServiceFactoryImpl.getInstance().getBPMService(session.getLoginName(), session);
		} 
        catch (EldanexBpmException abpme) {
        	validationResult = new BusinessProcessValidationResult();
        	validationResult.setResult(BusinessProcessFilterResultType.NO_ACCESS);
        	validationResult.setMessages(new ArrayList<String>());
        	validationResult.getMessages().add("PROCESS_NOT_FOUND");
		}
        catch (BpmAuthenticationException e) {
        	validationResult = new BusinessProcessValidationResult();
        	validationResult.setResult(BusinessProcessFilterResultType.NO_ACCESS);
        	validationResult.setMessages(new ArrayList<String>());
        	validationResult.getMessages().add("BPM_AUTHENTICATION_ERROR");
        }
        catch (BpmConnectionException e) {
        	validationResult = new BusinessProcessValidationResult();
        	validationResult.setResult(BusinessProcessFilterResultType.NO_ACCESS);
        	validationResult.setMessages(new ArrayList<String>());
        	validationResult.getMessages().add("BPM_SERVER_DOWN");
        }
        
        // Rules are only checked when the service was obtained; a service failure already decided
        // the outcome.
        if (validationResult == null) {
	        // First run the processes through the filter to see if it can be executed or not
	        validationResult = checkProcessRules(request, session);
        }

        // Can the processes be executed, if so instantiate the process, otherwise return the failure messages
        if(((BusinessProcessFilterResultType.WARNINGS.equals(validationResult.getResult())) &&
            (_failOnWarning)) ||
           (BusinessProcessFilterResultType.NO_ACCESS.equals(validationResult.getResult())))
        {
        	
        	// NO_ACCESS clears the context, while blocked warnings hand back the caller's context
        	// unchanged.
        	if(BusinessProcessFilterResultType.NO_ACCESS.equals(validationResult.getResult())){
        		result.setAlteredContext(null);
        		log.warn("NO_ACCESS_TO_PROCESS" +" : "+"Access not allowed to process with the supplied context, so process instantiation will be skipped.");
        	}else{
        		// there are warnings and the execution shouldnt be done, so just return the messages
        		result.setAlteredContext(_context);
        	}
            // The task still ends with result code 0 here; callers must inspect the failure
            // messages to see the process was not started.
            result.setFailureMessages(validationResult.getMessages());
        }
        else
        {
        	// An export context without a job id gets one drawn from SYS_SEQ, and the same number
        	// is written to both the context and its export request so they agree.
        	if (_context instanceof ExportJobProcessContext)
            {
        		ExportJobProcessContext exportContext = (ExportJobProcessContext)_context;
                String exportJobId = exportContext.getExportJobId();
                if (StringUtils.isEmpty(exportJobId))
                {
                	long jobId = SequenceUtil.getNextValueInSequence(SYS_SEQ, request.getStorageContext().getJDBCConnection());
            		// Example: a sequence value of 1234 becomes the id string "1234".
            		exportJobId = new Long(jobId).toString();
            		exportContext.setExportJobId(exportJobId);
            		exportContext.getExportRequest().setJobId(new TeamsNumberIdentifier(jobId));
            		
                }
            }

        	//sanitize the file names of the assets being imported
            if(_context != null && _context instanceof ImportJobProcessContext) {
            	
            	// Every asset file name in the import job is sanitized before the context goes to
            	// the BPM service; a null job or empty asset list skips this.
            	ImportJobProcessContext importJobProcessContext = (ImportJobProcessContext) _context;
            	ImportJob importJob = null;
            	importJob = importJobProcessContext.getImportJob();
            	if(importJob != null) {
            		List<ImportAsset> importAssets = null;
            		importAssets = importJob.getImportAssetList();
            		if(importAssets != null && importAssets.size() > 0) {
            			for (ImportAsset importAsset : importAssets) {
            				FilenameSanitizer.sanitizeFilename(importAsset);
						}
            		}
            	}
            }
            
            ProcessInstanceId processInstanceId;
            
            // Based on the parameters given on instantiating this task choose the appropriate method to invoke the BPM
            // API
            if (_processDefinitionId == null)
            {
                // Reached only when no definition id was given, which validateRequestAndParameters
                // guarantees means a process name is set.
                processInstanceId = bpmService.instantiateProcessByName(_processName, _context);
            }
            else
            {
                processInstanceId = bpmService.instantiateProcess(_processDefinitionId, _context);
            }

            // Populate the result with the process instance id that was created with this instantiation request
            result.setProcessInstanceId(processInstanceId);
        }
        // Create the task result to hold the resulting process instance id
        TaskResult<InstantiateProcessResult> taskResult = new TaskResult<InstantiateProcessResult>();
        taskResult.getResultDetails().setResultObject(result);
        taskResult.getResultDetails().setResultCode(0);

        return taskResult;
    }

    /**
     * Validates against the definition id when present, otherwise the name, matching the choice
     * made at instantiation.
     */
    private BusinessProcessValidationResult checkProcessRules(TaskRequest request, SecuritySession session)
    {
        BusinessProcessValidationResult validationResult = null;
        BusinessProcessRuleValidationTask filterTask = null;

        // Need to instantiate the process name task, based on which constructor is being used
        if (_processDefinitionId != null)
        {
            filterTask = new BusinessProcessRuleValidationTask(_processDefinitionId, _context);
        }
        else
        {
            filterTask = new BusinessProcessRuleValidationTask(_processName, _context);
        }

        try
        {
            // Execute the rule validation, and extract the validation result
            validationResult = (BusinessProcessValidationResult)filterTask.execute(request, session).getResultObject();
        }
        catch (BaseTeamsException e)
        {
            // If there is a validation error, indicate this is a no access violation and log the error.
            validationResult = new BusinessProcessValidationResult();
            // Any rule task failure is reported as NO_ACCESS, so a broken rule blocks
            // instantiation rather than letting it through.
            validationResult.setResult(BusinessProcessFilterResultType.NO_ACCESS);
            validationResult.setMessages(new ArrayList<String>());
            validationResult.getMessages().add("ERROR_PROCESSING_RULE");
            log.warn(e);
            log.debug("Error process Rule",e);
        }

        return validationResult;
    }


    @Override
    protected void validateRequestAndParameters(TaskRequest request,
                                                SecuritySession session)
        throws BaseTeamsException
    {
       // One of the two identifiers must be present; a definition id alone is enough.
       if(_processDefinitionId == null)
       {
           super.assertParameterNotNull("Either a process name or the ProcessDefinitionId must be set.", _processName);
       }
    }
}
