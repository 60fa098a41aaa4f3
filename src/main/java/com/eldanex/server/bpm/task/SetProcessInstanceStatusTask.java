/*
 * Changes the status of one process instance and, recursively, of all its subprocesses, recording
 * each instance as succeeded or failed in a BulkProcessingProcessInstanceResult. executeTask loads
 * the instance, checks that the caller started it, maps the requested status to the internal
 * number held in processInstanceState, then walks the subprocess tree. The walk reads that field,
 * so the mapping must happen before it. Writes go through a connection borrowed from the
 * internal-user pool and returned after each instance.
 */
package com.eldanex.server.bpm.task;

import com.eldanex.bpm.BPMService;
import com.eldanex.bpm.BulkProcessingProcessInstanceResult;
import com.eldanex.bpm.ProcessInstance;
import com.eldanex.bpm.ProcessInstanceId;
import com.eldanex.bpm.ProcessInstanceStatus;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.bpm.pool.BpmInternalUserConnectionPool;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Sets the status of the process instance or object and her associated subprocesses / objects
 *
 */
public class SetProcessInstanceStatusTask extends TeamsTask<BulkProcessingProcessInstanceResult> {

    private ProcessInstanceId processInstanceId = null;
    private ProcessInstanceStatus status = null;
    /**
     * Internal numeric state written to every instance in the tree; executeTask sets it before the
     * walk, and it defaults to 2.
     */
    private int processInstanceState = 2;
    private static final Log log = LogFactory.getLog(SetProcessInstanceStatusTask.class);

    /**
     * Sets the status of the process instance or object and her associated subprocesses / objects
     * @param processInstanceId
     * @param status
     */
    public SetProcessInstanceStatusTask(final ProcessInstanceId processInstanceId, final ProcessInstanceStatus status) {
        this.processInstanceId = processInstanceId;
        this.status = status;
    }

    @Override
    protected void validateRequestAndParameters(final TaskRequest request, final SecuritySession session)
            throws BaseTeamsException {
        // ensure all the parameters are valid
        assertParameterNotNull("Process Instance Id", processInstanceId);
        assertParameterNotNull("Process Instance Status", status);
    }

    @Override
    protected TaskResult<BulkProcessingProcessInstanceResult> executeTask(final TaskRequest request,
            final SecuritySession session) throws BaseTeamsException {
        log.debug("Updating process instance status for process instance id:" + processInstanceId.getId());
        RetrieveProcessInstanceTask task = new RetrieveProcessInstanceTask(processInstanceId, false);
        ProcessInstance processInstance = (ProcessInstance) task.executeTask(request, session).getResultObject();
        // Only the top instance's initiator is compared with the session login; subprocesses are
        // updated without a check of their own.
        if (!processInstance.getInitatorId().equals(session.getLoginName())) {
            throw new BaseTeamsException("message.error.bpm.no-results-found",
                    "Couldn't set process instance status as Process Instance supplied is invalid or not owned by current user.");
        }
        processInstanceState = getInternalProcessInstanceStatus(status);
        BulkProcessingProcessInstanceResult piBulkProcessingResult = new BulkProcessingProcessInstanceResult();
        // Code 1 remains when some subprocess failed but the top instance succeeded; it becomes 0
        // when nothing failed and 2 when the top instance itself is in the failed list.
        piBulkProcessingResult.setResultCode(1);
        // Get the sub processes and call it recursively and then call set status on it
        setInstanceStatusIncludingSubProcesses(processInstance, piBulkProcessingResult, request, session);

        List<ProcessInstance> failedObjects = piBulkProcessingResult.getFailedObjects();
        if (failedObjects == null || failedObjects.isEmpty()) {
            piBulkProcessingResult.setResultCode(0);
        } else {
            for (ProcessInstance pi : failedObjects) {
                // Instances are matched by comparing their inner id values with equals, not by
                // object identity.
                if (pi.getId().getId().equals(processInstanceId.getId())) {
                    piBulkProcessingResult.setResultCode(2);
                    break;
                }
            }
        }

        TaskResult<BulkProcessingProcessInstanceResult> taskResult = new TaskResult<BulkProcessingProcessInstanceResult>();
        taskResult.setResultObject(piBulkProcessingResult);
        return taskResult;
    }

    /**
     * ACTIVE maps to 1; COMPLETED, ERROR, WARN and any other status map to 2, so for example
     * COMPLETED gives 2.
     */
    private int getInternalProcessInstanceStatus(final ProcessInstanceStatus status) {
    	int processInstanceStatus;
        switch (status) {
        case ACTIVE:
            processInstanceStatus = 1;
            break;
        case COMPLETED:
        case ERROR:
        case WARN:
        	processInstanceStatus = 2;
            break;
        default:
        	processInstanceStatus = 2;
            break;
        }

        return processInstanceStatus;
    }

    /**
     * Sets the process instance status in the BPM db and adds the result to the passed in result object
     * @param processInstance
     * @param piBulkProcessingResult
     * @param request
     * @param session
     * @throws BaseTeamsException 
     */
    private void setInstanceStatusIncludingSubProcesses(ProcessInstance processInstance,
            BulkProcessingProcessInstanceResult piBulkProcessingResult, TaskRequest request, SecuritySession session) throws BaseTeamsException {

        // Subprocesses are handled before the instance itself, depth first, so for a parent with
        // children A and B the success list holds A's subtree, then B's subtree, then the parent.
        RetrieveSubProcessesTask task = new RetrieveSubProcessesTask(processInstance.getId());
        List<ProcessInstance> subProcesses = task.executeTask(request, session).getResultObject();
        if (subProcesses != null && !subProcesses.isEmpty()) {
            for (ProcessInstance pi : subProcesses) {
                setInstanceStatusIncludingSubProcesses(pi, piBulkProcessingResult, request, session);
            }
        }
        // The status is written through the internal-user pool because the ownership check already
        // ran in executeTask.
        BPMService bpmService = BpmInternalUserConnectionPool.getInstance().borrowObject();
        try {
            // A failure here is caught for this instance alone, so sibling and parent updates
            // still run; an exception while listing subprocesses is not caught and ends the whole
            // task.
            bpmService.setProcessInstanceStatus(processInstance.getId(), processInstanceState);
            List<ProcessInstance> successfulObjects = piBulkProcessingResult.getSuccessfulObjects();
            // The list may still be null on a fresh result; the first success then creates it and
            // stores it back through the setter, and the failure branch does the same.
            if (successfulObjects == null) {
                successfulObjects = new ArrayList<ProcessInstance>();
            }
            successfulObjects.add(processInstance);

            piBulkProcessingResult.setSuccessfulObjects(successfulObjects);
        } catch (Exception e) {
            List<ProcessInstance> failedObjects = piBulkProcessingResult.getFailedObjects();
            if (failedObjects == null) {
                failedObjects = new ArrayList<ProcessInstance>();
            }
            failedObjects.add(processInstance);
            piBulkProcessingResult.setFailedObjects(failedObjects);
            log.error(
                    "Unable to set process instance status to:" + status.toString() + " for the process instance:" + processInstance.getId(), e);
        } finally {
            // Runs after both success and failure, so each borrowed connection goes back to the
            // pool.
            BpmInternalUserConnectionPool.getInstance().returnObject(bpmService);
        }
    }


}
