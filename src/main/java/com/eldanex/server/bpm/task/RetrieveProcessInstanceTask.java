package com.eldanex.server.bpm.task;

import com.eldanex.bpm.BPMService;
import com.eldanex.bpm.ProcessInstance;
import com.eldanex.bpm.ProcessInstanceContext;
import com.eldanex.bpm.ProcessInstanceId;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.bpm.factory.BPMServiceFactoryImpl;
import com.eldanex.server.bpm.task.util.BPMProcessUtil;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

/**
 * This task is used to retrieve the high level details for the specified
 * process instance supplied in the process instance ID.
 * 
 */
public class RetrieveProcessInstanceTask<Context extends ProcessInstanceContext>
    extends TeamsTask<ProcessInstance<Context>>
{

  /**
   * Id of the process instance to fetch; it is not checked for null here.
   */
  private ProcessInstanceId _processInstanceId;
  /**
   * Defaults to true, so the one-argument constructor always loads process details.
   */
  private boolean _loadProcessContext = true;

  /**
   * This constructor accepts an ID of the requested process instance.
   * 
   * @param processInstanceId the ID of the requested process instance.
   */
  public RetrieveProcessInstanceTask(ProcessInstanceId processInstanceId)
  {
    // Process details are loaded, since _loadProcessContext keeps its default of true.
    _processInstanceId = processInstanceId;
  }

  /**
   * This constructor specifies the id of the process instance to retrieve and
   * whether its process details are loaded.
   * 
   * @param processInstanceId the process instance id.
   * @param loadProcessContext when true, the process details are loaded when
   *          retrieving the process instance.
   */
  public RetrieveProcessInstanceTask(ProcessInstanceId processInstanceId,
      boolean loadProcessContext)
  {
    _processInstanceId = processInstanceId;
    _loadProcessContext = loadProcessContext;
  }

  @Override
  protected TaskResult<ProcessInstance<Context>> executeTask(
      TaskRequest request, SecuritySession session) throws BaseTeamsException
  {

    // The service is obtained for the caller's own login, so retrieval happens under that user.
    BPMService bpmService = BPMServiceFactoryImpl.getInstance().getBPMService(
        session.getLoginName(), session);

    // The flag goes to the engine call and also decides the extra detail loading below.
    ProcessInstance<Context> processInstance = bpmService
        .retrieveProcessInstance(_processInstanceId, _loadProcessContext);

    if (_loadProcessContext)
    {
      // Runs only when the context was requested, so a false flag skips both kinds of loading.
      BPMProcessUtil.loadProcessDetails(processInstance, request, session);
    }

    // create the result
    TaskResult<ProcessInstance<Context>> taskResult = new TaskResult<ProcessInstance<Context>>();
    taskResult.getResultDetails().setResultObject(processInstance);
    // Result code 0 is set explicitly along with the instance.
    taskResult.getResultDetails().setResultCode(0);

    // return the result
    return taskResult;
  }

  @Override
  protected void validateRequestAndParameters(TaskRequest request,
      SecuritySession session) throws BaseTeamsException
  {
  }

}
