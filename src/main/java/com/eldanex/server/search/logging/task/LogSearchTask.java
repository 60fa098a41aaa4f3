/*
 * Records a search in the search log by handing the search and its log entry data to the shared
 * SearchLogEntryEntityStorageManager. Both values are fixed at construction.
 * validateRequestAndParameters rejects either being null, and executeTask stores the entry within
 * the request's storage context and returns an empty TaskResult.
 */
package com.eldanex.server.search.logging.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.search.Search;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.search.logging.SearchLogEntryData;
import com.eldanex.server.search.logging.entity.SearchLogEntryEntityStorageManager;
import com.eldanex.server.storage.StorageContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class LogSearchTask extends TeamsTask 
{
	private static final Log log = LogFactory.getLog(LogSearchTask.class);
  private Search _search;
  private SearchLogEntryData _logEntryData;

  public LogSearchTask(Search search, SearchLogEntryData logEntryData)
  {
    _search = search;
    _logEntryData = logEntryData;
  }

  /**
   * Throws IllegalArgumentException rather than a BaseTeamsException, so a missing search or entry
   * data surfaces as an unchecked error.
   */
  protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) 
  {
    if (_search == null)
    {
      throw new IllegalArgumentException("Cannot log with null search");
    }
    if (_logEntryData == null)
    {
      throw new IllegalArgumentException("Cannot log with null logEntryData");
    }
  } 

  protected TaskResult executeTask(TaskRequest request, SecuritySession session)
  throws BaseTeamsException 
  {
  	log.trace(">>executeTask()");
    SearchLogEntryEntityStorageManager storageManager = SearchLogEntryEntityStorageManager.getInstance();
    StorageContext context = request.getStorageContext();
    // The result carries no data, so callers learn of success only when no exception escapes
    // logTheSearch.
    TaskResult taskResult = new TaskResult();
    storageManager.logTheSearch(_search, _logEntryData, context, session);
    return taskResult;
  } 
}
