package com.eldanex.server.export.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.export.entity.ExportListStorageManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This task is responsible for unlocking an ExportList.
 * 
 */
public class UnlockExportListTask extends BaseExportListTask
{

  private static final Log log = LogFactory.getLog(UnlockExportListTask.class);

  /**
   * Not checked for null before being passed to the storage manager.
   */
  private TeamsNumberIdentifier exportListId = null;

  /**
   * Constructor accepting an ExportList to be unlocked.
   * 
   * @param exportListId Identifier of the export list to unlock.
   */
  public UnlockExportListTask(TeamsNumberIdentifier exportListId)
  {
    this.exportListId = exportListId;
  }

  /**
   * This method should be overridden by the derived class to provide validation for the request. This method should
   * throw appropriate security checks
   * 
   * @param request TaskRequest
   * @param session SecuritySession
   * 
   * @throws BaseTeamsException If validation fails
   */
  protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
  {
    // no validation carried out
  }

  /**
   * Execute method. Called to do the actual work of the task
   * 
   * @param request TaskRequest
   * @param session SecuritySession
   * 
   * @return TaskResult
   * 
   * @throws BaseTeamsException
   */
  protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
  {
    log.trace(">>>Execute");
    
    // Unlocking is left to the storage manager; this task does no permission or existence check of
    // its own.
    ExportListStorageManager.getInstance().unlockExportList(
        exportListId,
        request.getStorageContext(),
        session);

    // The result carries no object; callers get only success or an exception.
    TaskResult taskResult = new TaskResult();
    
    log.trace("<<<Execute");
    
    return taskResult;
  }

}
