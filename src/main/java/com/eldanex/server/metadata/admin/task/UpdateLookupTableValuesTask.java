/*
 * Writes edited values into an existing lookup table, choosing between a custom-format path and a
 * standard path, and then clears cached domain values. executeTask first fetches the lookup domain
 * tied to the table name. It then loads the stored table through the matching storage call and
 * fails if the table is absent. Finally it passes both tables, the domain and the JDBC connection
 * to DatabaseTableUtil. The cache clear runs only when a domain was found.
 */
package com.eldanex.server.metadata.admin.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.metadata.admin.LookupDomain;
import com.eldanex.metadata.admin.LookupTable;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.metadata.admin.entity.MetadataAdminStorageManager;
import com.eldanex.server.metadata.admin.util.DatabaseTableUtil;
import com.eldanex.server.metadata.task.DomainValueTaskHelper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Updates the values in a Teams lookup table.
 */
public class UpdateLookupTableValuesTask extends TeamsTask
{
  private static final Log log = LogFactory.getLog(UpdateLookupTableValuesTask.class);
  private LookupTable _table;

  public UpdateLookupTableValuesTask(LookupTable table)
  {
    _table = table;
  }

  @Override
  protected TaskResult executeTask(TaskRequest request, SecuritySession session)
      throws BaseTeamsException
  {
    log.trace(">>>ExecuteTask");
    
    // retrieve the lookup domain
    LookupDomain domain =
      MetadataAdminStorageManager.getInstance().retrieveLookupDomainForTable(
          _table.getTableName(), request.getStorageContext().getJDBCConnection());
    
    // The custom-format lookup takes the domain as an argument, which is why the domain is fetched
    // before this branch.
    if (_table.isCustomFormat())
    {
      LookupTable existingTable = MetadataAdminStorageManager.getInstance()
          .getCustomLookupTableByName(_table.getTableName(), request.getStorageContext(), domain);

      if (existingTable == null)
      {
        throw new BaseTeamsException(
            "message.error.metadata.admin.table.not.found", "Table "
                + _table.getTableName() + "does not exist.");
      }
      DatabaseTableUtil.updateCustomLookupTableValues(_table, existingTable, request.getStorageContext()
          .getJDBCConnection(), domain, request, session);
    }
    else
    {
      // Standard tables are loaded without the domain, although the domain, possibly null, is
      // still passed to the value update.
      LookupTable existingTable = MetadataAdminStorageManager.getInstance()
          .getLookupTableByName(_table.getTableName(), request.getStorageContext());

      if (existingTable == null)
      {
        throw new BaseTeamsException(
            "message.error.metadata.admin.table.not.found", "Table "
                + _table.getTableName() + "does not exist.");
      }
      // Note that the argument order differs from the custom path: here the domain comes before
      // the connection.
      DatabaseTableUtil.updateLookupTableValues(_table, existingTable, domain, request.getStorageContext()
          .getJDBCConnection(), request, session);
    }
    
    // A table with no lookup domain skips the clear; otherwise the clear runs only after the
    // values were written without an exception.
    if (domain != null)
    {
      DomainValueTaskHelper.clearCache(domain.getDomainId(), request.getStorageContext(), session);
    }
    
    log.trace("<<<ExecuteTask");
    return new TaskResult();
  }

  @Override
  protected void validateRequestAndParameters(TaskRequest request,
      SecuritySession session) throws BaseTeamsException
  {
  }
}
