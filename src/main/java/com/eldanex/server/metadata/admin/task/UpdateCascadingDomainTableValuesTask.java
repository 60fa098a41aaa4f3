/*
 * Applies a new set of lookup values to an existing cascading lookup table. The table given to the
 * constructor is looked up by name in storage, and both the new and the stored table are then
 * handed to DatabaseTableUtil with the request's JDBC connection, unless neither holds any lookup
 * values. A stored table that cannot be found ends the task with an exception.
 */
package com.eldanex.server.metadata.admin.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.metadata.admin.CascadingLookupTable;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.metadata.admin.entity.MetadataAdminStorageManager;
import com.eldanex.server.metadata.admin.util.DatabaseTableUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UpdateCascadingDomainTableValuesTask extends TeamsTask {
  private static final Log log = LogFactory.getLog(UpdateCascadingDomainTableValuesTask.class);

  /**
   * Supplies the name to look up and the new values; executeTask dereferences it, so it relies on
   * the non-null check in validateRequestAndParameters.
   */
  private CascadingLookupTable table;

  //----------------------------------------------------------------------------
  // constructor
  //----------------------------------------------------------------------------
  
  public UpdateCascadingDomainTableValuesTask(CascadingLookupTable table) {
    this.table = table;
  }
  
  //----------------------------------------------------------------------------
  // Overriding methods
  //----------------------------------------------------------------------------
  @Override
  protected void validateRequestAndParameters(TaskRequest request,
      SecuritySession session) throws BaseTeamsException {
    
    super.assertParameterNotNull(" Cascading Lookup Table", table);
  }

  @Override
  protected TaskResult executeTask(TaskRequest request,
      SecuritySession session) throws BaseTeamsException {

    log.trace(">>>UpdateCascadingDomainTableValuesTask");

    // Get the existing cascading lookup table.
    CascadingLookupTable existingTable ;
    // Only the table name is used to find the stored table.
    existingTable =  MetadataAdminStorageManager.getInstance().getCascadingLookupTableByName(
        this.table.getTableName(), request.getStorageContext(), session);
    
    if (existingTable == null) {
      throw new BaseTeamsException("message.error.metadata.admin.table.not.found",
          "Table " +this.table.getTableName()+ " does not exist.");
    }
    
    // skip the value update when neither the existing table nor the new
    // table has any lookup values
    boolean updateValues = true;
    
    // Null and empty lists count the same, so a null stored list with an empty new list skips the
    // update, while an empty stored list with one new value still runs it.
    if ((existingTable.getLookupValues() == null || existingTable.getLookupValues().isEmpty()) &&
        (table.getLookupValues() == null || table.getLookupValues().isEmpty())) {
      updateValues = false;
    }
    
    if (updateValues) {
      DatabaseTableUtil.updateCascadingDomainTableValues(table, existingTable,
          request.getStorageContext().getJDBCConnection());
    }
    
    log.trace("<<<UpdateCascadingDomainTableValuesTask");

    // The result is empty whether or not values were updated.
    return new TaskResult();
  }

}
