/*
 * Saves a supplied list of metadata locales as the configured locales, handing the write to
 * MetadataLocaleStorageManager within the request's storage context and returning an empty result.
 */
package com.eldanex.server.metadata.admin.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.metadata.MetadataLocale;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.metadata.admin.entity.MetadataLocaleStorageManager;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UpdateLocaleListTask extends TeamsTask
{
  private static final Log log = LogFactory.getLog(UpdateLocaleListTask.class);
      
  /**
   * List supplied at construction and passed on as is; no null or emptiness check is made here.
   */
  private List<MetadataLocale> _localeList;
  
  public UpdateLocaleListTask (List<MetadataLocale> localeList)
  {
    _localeList = localeList;
  }
  
  /**
   * Accepts every request; the locale list is not checked before executeTask runs.
   */
  @Override
  protected void validateRequestAndParameters(TaskRequest request,
      SecuritySession session) throws BaseTeamsException
  {
    
  }

  @Override
  protected TaskResult executeTask(TaskRequest request, SecuritySession session)
      throws BaseTeamsException
  {
    log.trace(">>>ExecuteTask. UpdateLocaleListTask");
    TaskResult result = new TaskResult();
    // Any failure in the storage manager propagates out of the task without being caught.
    MetadataLocaleStorageManager.getInstance().updateConfiguredLocales(_localeList,
        request.getStorageContext());
    log.trace("<<<ExecuteTask. UpdateLocaleListTask");
    
    return result;
  }

}
