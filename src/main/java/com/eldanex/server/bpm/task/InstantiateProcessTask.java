/*
 * Starts a business process instance for a supplied context, but only after checking that the
 * session can reach the BPM service and that the process's rules accept the context. executeTask
 * first asks the factory for a BPMService bound to the session's login. Any of three lookup
 * exceptions becomes a NO_ACCESS validation result; otherwise checkProcessRules runs a rule
 * validation task. A NO_ACCESS result, or WARNINGS while fail-on-warning is set, skips
 * instantiation and records failure messages. Otherwise export and bulk-edit contexts get job ids,
 * import file names are sanitized, and the process is started by definition id or by name.
 */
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
import com.eldanex.bpm.context.BulkEditJobProcessContext;
import com.eldanex.bpm.context.ExportJobProcessContext;
import com.eldanex.bpm.context.ImportJobProcessContext;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.internal.FilenameSanitizer;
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

/**
 * Contacts the Business Process Service to start a specified process
 */
public class InstantiateProcessTask extends TeamsTask<InstantiateProcessResult>
{

    private static final Log log = LogFactory.getLog(InstantiateProcessTask.class);
    /**
     * Database sequence that supplies new export and bulk-edit job ids.
     */
    private static final String SYS_SEQ = "SYS_SEQ";

    /**
     * Each constructor sets only one of this and _processDefinitionId; every check in this class
     * tests the definition id first and falls back to the name when it is null.
     */
    private String _processName;
    private ProcessDefinitionId _processDefinitionId;
    private ProcessInstanceContext _context;
    /**
     * When true, a WARNINGS rule result blocks instantiation just as NO_ACCESS does; when false,
     * warnings are ignored and the process still starts.
     */
    private boolean _failOnWarning;

    /**
     * Leaves _processDefinitionId null, so both the rule check and instantiation look the process
     * up by this name.
     */
    public InstantiateProcessTask(String processName, ProcessInstanceContext context, boolean failOnWarning)
    {
        this._processName = processName;
        this._context = context;
        this._failOnWarning = failOnWarning;
    }

    /**
     * Leaves _processName null; validateRequestAndParameters then does not require a name.
     */
    public InstantiateProcessTask(ProcessDefinitionId processDefinitionId, ProcessInstanceContext context, boolean failOnWarning)
    {
        this._processDefinitionId = processDefinitionId;
        this._context = context;
        this._failOnWarning = failOnWarning;
    }

        
    @Override
    protected TaskResult<InstantiateProcessResult> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {

        InstantiateProcessResult result = new InstantiateProcessResult();

        // Set before any check, so the definition id is reported even when instantiation is
        // skipped; it is null for tasks built by name.
        result.setProcessDefinitionId(_processDefinitionId);
        BusinessProcessValidationResult validationResult = null;
        
        // Remains null whenever one of the catches below runs, but those paths always yield
        // NO_ACCESS, which never reaches the branch that calls this service.
        BPMService bpmService = null;
        try
        {
        	//Determine if we have access
    		bpmService = BPMServiceFactoryImpl.getInstance().getBPMService(session.getLoginName(), session);
        }
        catch (EldanexBpmException pse)
        {
        	// Each catch maps its exception to NO_ACCESS with its own message key; other
        	// exceptions from the factory propagate out of executeTask.
        	validationResult = new BusinessProcessValidationResult();
        	validationResult.setResult(BusinessProcessFilterResultType.NO_ACCESS);
        	validationResult.setMessages(new ArrayList<String>());
        	validationResult.getMessages().add("PROCESS_NOT_FOUND");        	
        }
        catch (BpmAuthenticationException e)
        {
        	validationResult = new BusinessProcessValidationResult();
        	validationResult.setResult(BusinessProcessFilterResultType.NO_ACCESS);
        	validationResult.setMessages(new ArrayList<String>());
        	validationResult.getMessages().add("BPM_AUTHENTICATION_ERROR");
		}
        catch (BpmConnectionException e)
        {
        	validationResult = new BusinessProcessValidationResult();
        	validationResult.setResult(BusinessProcessFilterResultType.NO_ACCESS);
        	validationResult.setMessages(new ArrayList<String>());
        	validationResult.getMessages().add("BPM_SERVER_DOWN");
		}
        
        // Rules are only evaluated once the service was obtained, so a failed lookup keeps its own
        // message key.
        if (null == validationResult)
        {
        	//Determine if the process context validates against any business process rules
        	validationResult = checkProcessRules(request, session);
        }

        // Example: WARNINGS with _failOnWarning false falls through to instantiation, while
        // WARNINGS with it true, or NO_ACCESS, lands here; every other result type also
        // instantiates.
        if ( (BusinessProcessFilterResultType.WARNINGS.equals(validationResult.getResult()) && _failOnWarning) ||
        	 (BusinessProcessFilterResultType.NO_ACCESS.equals(validationResult.getResult())) )
        {
            if (BusinessProcessFilterResultType.NO_ACCESS.equals(validationResult.getResult()))
            {
            	// NO_ACCESS clears the context; a blocking warning hands back the unchanged
            	// context instead.
            	result.setAlteredContext(null);
            	
            	log.warn("NO_ACCESS_TO_PROCESS : Access not allowed to process with the supplied context, so process instantiation will be skipped.");
            }
            else
            {
            	result.setAlteredContext(_context);
            }
        	
            // These are the message keys set above, or the messages the rule task returned.
            result.setFailureMessages(validationResult.getMessages());
        }
        else
        {
	        if (_context instanceof ExportJobProcessContext)
	        {
	            ExportJobProcessContext exportContext = (ExportJobProcessContext) _context;
	            String exportJobId = exportContext.getExportJobId();
	            
	            // An existing export job id is kept; only a null or empty one is replaced by a new
	            // sequence value, written both to the context and to its export request so the two
	            // agree.
	            if (StringUtils.isEmpty(exportJobId))
	            {
                    long jobId = SequenceUtil.getNextValueInSequence(SYS_SEQ, request.getStorageContext().getJDBCConnection());
		            // Example: sequence value 1234 becomes the string "1234" on the context and
		            // TeamsNumberIdentifier(1234) on the export request.
		            exportJobId = new Long(jobId).toString();
		            exportContext.setExportJobId(exportJobId);
		            exportContext.getExportRequest().setJobId(new TeamsNumberIdentifier(jobId));
	            }
	        }
	        else if (_context instanceof BulkEditJobProcessContext)
	        {
	            BulkEditJobProcessContext bulkEditContext = (BulkEditJobProcessContext) _context;
	            // Unlike exports, a bulk-edit job always gets a fresh id here, overwriting any
	            // existing one, and its batch number restarts at 1.
	            long jobId = SequenceUtil.getNextValueInSequence(SYS_SEQ, request.getStorageContext().getJDBCConnection());
	
	            bulkEditContext.getBulkEditJob().setJobId(jobId);
	            bulkEditContext.getBulkEditJob().setBatchNumber(1);
	        }
	        
	        //Sanitize the import file names
	        if (_context != null) 
	        {
		        // Only import contexts with a non-null job and a non-empty asset list are touched;
		        // each asset passes through the sanitizer before the context reaches the BPM
		        // service.
		        if (_context instanceof ImportJobProcessContext) 
		        {
		        	ImportJobProcessContext importJobProcessContext = (ImportJobProcessContext) _context;
		        	ImportJob importJob = importJobProcessContext.getImportJob();
		        	if (importJob != null) 
		        	{
		        		List<ImportAsset> importAssets = importJob.getImportAssetList();	        		
		        		if (importAssets != null && importAssets.size() > 0)
		        		{
		        			for (ImportAsset importAsset : importAssets)
		        			{
		        				FilenameSanitizer.getInstance().sanitizeFilename(importAsset);
		        			}
		        		}		        		
		        	}
		        }
	        }
	        
	        ProcessInstanceId processInstanceId;
	        // Name lookup is used only when no definition id was given.
	        if (_processDefinitionId == null)
	        {
	            processInstanceId = bpmService.instantiateProcessByName(_processName, _context);
	        }
	        else
	        {
	            processInstanceId = bpmService.instantiateProcess(_processDefinitionId, _context);
	        }
	        // Only this path sets an instance id; skipped results leave it unset.
	        result.setProcessInstanceId(processInstanceId);
        
        }

        TaskResult<InstantiateProcessResult> taskResult = new TaskResult<InstantiateProcessResult>();
        taskResult.getResultDetails().setResultObject(result);
        // The code is 0 whether or not the process started, so callers must inspect the failure
        // messages and instance id to tell the outcomes apart.
        taskResult.getResultDetails().setResultCode(0);

        return taskResult;
    }

    /**
     * Runs a rule validation task with the same process identifier and context that instantiation
     * will use, under the same request and session, and returns its validation result.
     */
    private BusinessProcessValidationResult checkProcessRules(TaskRequest request, SecuritySession session)
    {
        BusinessProcessValidationResult validationResult = null;

        BusinessProcessRuleValidationTask filterTask = null;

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
			validationResult = filterTask.execute(request, session).getResultObject();
		}
		catch (BaseTeamsException e)
		{
						
			// Any BaseTeamsException from the rule task becomes NO_ACCESS with
			// "ERROR_PROCESSING_RULE", so a failing rule blocks the process without failing the
			// whole task; the stack trace is logged only at debug level.
			validationResult = new BusinessProcessValidationResult();
        	validationResult.setResult(BusinessProcessFilterResultType.NO_ACCESS);
        	validationResult.setMessages(new ArrayList<String>());
        	validationResult.getMessages().add("ERROR_PROCESSING_RULE");
        	
        	log.warn(e);
        	log.debug("Error process Rule", e);
		}
        

        return validationResult;
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        // A name is required only when no definition id is present; this checks for null only, so
        // an empty name passes.
        if (_processDefinitionId == null)
        {
            super.assertParameterNotNull("Either a process name or the ProcessDefinitionId must be set.", _processName);
        }
    }

}
