/*
 * Retrieves the inbox items matching a ProcessStepRequestCriteria from the BPM service and wraps
 * them in a TaskResult. validateRequestAndParameters rejects a null criteria through
 * assertParameterNotNull. executeTask gets a BPMService for the session's login name and passes
 * the criteria through unchanged.
 */
package com.eldanex.server.bpm.task;

import com.eldanex.bpm.BPMService;
import com.eldanex.bpm.ProcessStepCollection;
import com.eldanex.bpm.ProcessStepRequestCriteria;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.bpm.factory.BPMServiceFactoryImpl;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Task class to process {@link ProcessStepRequestCriteria} request
 */
public class RetrieveProcessStepsSummaryTask
    extends TeamsTask<ProcessStepCollection>
{
  private ProcessStepRequestCriteria criteria = null;
  private static final Log log = LogFactory
      .getLog(RetrieveProcessStepsSummaryTask.class);

  /**
   * @param criteria {@link ProcessStepRequestCriteria} object
   */
  public RetrieveProcessStepsSummaryTask(ProcessStepRequestCriteria criteria)
  {
    this.criteria = criteria;
  }

  @Override
  protected void validateRequestAndParameters(
      TaskRequest request,
      SecuritySession session) throws BaseTeamsException
  {
    assertParameterNotNull("Process Steps Request Criteria", criteria);
  }

  @Override
  protected TaskResult<ProcessStepCollection> executeTask(
      TaskRequest request,
      SecuritySession session) throws BaseTeamsException
  {

    log.debug("Retrieving process steps summary from Process Server");

    ProcessStepCollection response = null;
    TaskResult<ProcessStepCollection> taskResult =
        new TaskResult<ProcessStepCollection>();
    String loginName = session.getLoginName();

    BPMService bpmService = BPMServiceFactoryImpl.getInstance().getBPMService(
        loginName, session);
    
    // Whatever the service returns, null included, becomes the result object.
    response = bpmService.retrieveInboxItems(criteria);

    // The object is set directly on the TaskResult rather than on its result details, and no
    // result code is set here.
    taskResult.setResultObject(response);

    return taskResult;
  }
}
