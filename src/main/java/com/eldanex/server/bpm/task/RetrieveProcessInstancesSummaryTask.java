/*
 * Fetches the process instances matching a request criteria from the BPM service under the
 * session's login name. When the criteria asks for process data, it loads the details of each
 * returned instance, then hands the collection back as the task result.
 */
package com.eldanex.server.bpm.task;

import com.eldanex.bpm.BPMService;
import com.eldanex.bpm.ProcessInstance;
import com.eldanex.bpm.ProcessInstanceCollection;
import com.eldanex.bpm.ProcessInstanceRequestCriteria;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.bpm.factory.BPMServiceFactoryImpl;
import com.eldanex.server.bpm.task.util.BPMProcessUtil;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveProcessInstancesSummaryTask
    extends TeamsTask<ProcessInstanceCollection>
{

  private ProcessInstanceRequestCriteria criteria = null;

  private final static Log log = LogFactory
      .getLog(RetrieveProcessInstancesSummaryTask.class);

  public RetrieveProcessInstancesSummaryTask(
      ProcessInstanceRequestCriteria criteria)
  {
    this.criteria = criteria;
  }

  /**
   * executeTask passes criteria to the service and reads isLoadProcessData from it, so criteria is
   * asserted non-null here.
   */
  @Override
  protected void validateRequestAndParameters(TaskRequest request,
      SecuritySession session) throws BaseTeamsException
  {
    // check that the request criteria has been specified.
    assertParameterNotNull("Process Instances Request Criteria", criteria);
  }

  @Override
  protected TaskResult<ProcessInstanceCollection> executeTask(
      TaskRequest request, SecuritySession session) throws BaseTeamsException
  {
    log.debug("Retrieving process instances summary from Process Server");
    ProcessInstanceCollection response = null;
    TaskResult<ProcessInstanceCollection> taskResult = new TaskResult<ProcessInstanceCollection>();
    String loginName = session.getLoginName();
    // get an instance of bpm service
    BPMService bpmService = BPMServiceFactoryImpl.getInstance().getBPMService(
        loginName, session);

    response = bpmService.retrieveProcessInstances(criteria);
    
    // Details are loaded in place on each instance of the returned collection, so that same
    // collection object becomes the result; a null response or a null instance list skips this
    // step.
    if (response != null && criteria.isLoadProcessData()) {
      List<ProcessInstance> processInstances = response.getProcessInstances();
      if (processInstances != null) {
        for (ProcessInstance processInstance : processInstances) {
          BPMProcessUtil.loadProcessDetails(processInstance, request, session);
        }
      }
    }
    
    // A null response from the service is passed on unchanged as the result object.
    taskResult.setResultObject(response);
    return taskResult;
  }
}
