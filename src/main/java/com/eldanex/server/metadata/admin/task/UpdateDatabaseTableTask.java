/*
 * Applies an edited table definition to an existing metadata database table, protecting
 * multilingual settings and keeping locale inclusion data and the generated asset DTD in step.
 * executeTask loads the stored table by name and fails if it is absent. If the stored table is
 * multilingual and its usage count is above zero, it rejects any column that would lose
 * multilingual support. It then passes both definitions to DatabaseTableUtil and refreshes either
 * the whole inclusion table or only the multilingual inclusion record, depending on what changed.
 * Last, it runs GenerateTassetDtdTask with the same request and session.
 */
package com.eldanex.server.metadata.admin.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.metadata.admin.DatabaseColumn;
import com.eldanex.metadata.admin.DatabaseTable;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.metadata.admin.entity.MetadataAdminStorageManager;
import com.eldanex.server.metadata.admin.util.DatabaseTableUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Updates a database table in the Teams system.
 */
public class UpdateDatabaseTableTask extends TeamsTask
{
  private static final Log log = LogFactory.getLog(UpdateDatabaseTableTask.class);
  /**
   * Requested table definition supplied at construction; every step treats it as the new state.
   */
  private DatabaseTable _table;
  /**
   * Query key passed to getTableUsage to count what uses a multilingual table; a count above zero
   * stops columns from dropping multilingual support.
   */
  private String _multilingualTableQuery = "com.eldanex.server.metadata.entity.MetadataEntityStorageManager.METADATA_TABLE_USAGE";
  
  public UpdateDatabaseTableTask(DatabaseTable table)
  {
    _table = table;
  }

  @Override
  protected TaskResult executeTask(TaskRequest request, SecuritySession session)
      throws BaseTeamsException
  {
    log.trace(">>>ExecuteTask");
    // Passed to updateMetadataInclusionTable and never set to true in this task, since the table
    // must already exist.
    boolean bNewMetadataTable = false;

    // The stored definition is found by the requested name; a null result aborts before anything
    // is written.
    DatabaseTable existingTable = MetadataAdminStorageManager.getInstance()
        .getDatabaseTableByName(_table.getTableName(), request.getStorageContext());

    if (existingTable == null)
    {
      throw new BaseTeamsException(
          "message.error.metadata.admin.table.not.found", "Table "
              + _table.getTableName() + "does not exist.");
    }
    
    // The usage check runs only when the stored table is currently multilingual.
    if(existingTable.isMultilingualEnabled())
    {
      int count = MetadataAdminStorageManager.getInstance().getTableUsage(_multilingualTableQuery, 
          _table.getTableName(), request.getStorageContext());            
      
      // A count of zero skips validation, so an unused table may turn multilingual columns off
      // freely.
      if(count > 0)
      {
        if(!validateMultilingualChanges(existingTable, _table))
        {
          String message = "This table is used by Metadata Fields. Cannot disable multilingual settings.";
          throw new BaseTeamsException("message.error.metadata.admin.table.in.use", message);          
        }
      }
   }
    
    
    // The inclusion checks below still compare existingTable with _table after this call.
    DatabaseTableUtil.updateDatabaseTable(_table, existingTable);

    try
    {
      // The branches are exclusive: when the table turns multilingual or its tabular flag flips,
      // the whole inclusion table is updated and the column-level record update is skipped;
      // otherwise only a change in which columns are multilingual refreshes the record.
      if (inclusionTableChanged(existingTable, _table))
      {
        MetadataAdminStorageManager.getInstance()
        .updateMetadataInclusionTable(_table, bNewMetadataTable, request.getStorageContext());
      }
      else if (multilingualColumnListChanged(existingTable, _table))
      {
        MetadataAdminStorageManager.getInstance().updateMultilingualInclusionRecord(_table, 
            "METADATA_TABLE", request.getStorageContext());
      }
    }
    catch (BaseTeamsException e)
    {
      // The exception is logged and rethrown unchanged, so the DTD is not regenerated when an
      // inclusion update fails.
      log.error("Unable to update the metadata locale inclusion table");      
      throw e;
    }

    // Runs after every update that gets this far, inside the same request and session.
    generateTassetDTD(request, session);
    
    log.trace("<<<ExecuteTask");
    return new TaskResult();
  }

  /**
   * True when the table goes from non-multilingual to multilingual or when its tabular flag
   * differs; turning multilingual off by itself returns false.
   */
  private boolean inclusionTableChanged(DatabaseTable existingTable,
      DatabaseTable newTable)
  {
    boolean hasDiffs = false;
    
    if(!existingTable.isMultilingualEnabled() && _table.isMultilingualEnabled())
    {
      hasDiffs = true;
    }
    
    if (existingTable.isTabular() != newTable.isTabular())
    {
      hasDiffs = true;
    }
    
    return hasDiffs;
  }  
  
  /**
   * Matches requested columns to stored ones by case-insensitive name and returns true at the
   * first match whose multilingual flag differs. A requested column with no stored match counts as
   * a change only if it is multilingual. For example, stored NAME off and requested name on gives
   * true. Stored columns absent from the request are not examined.
   */
  private boolean multilingualColumnListChanged(DatabaseTable existingTable, DatabaseTable newTable)
  {
    boolean columnsDiff = false;
    
    DatabaseColumn[] xColumns = existingTable.getColumns();
    DatabaseColumn[] newColumns = newTable.getColumns();
    
    for(DatabaseColumn newColumn : newColumns)
    {
      boolean colFound = false;
      
      for(DatabaseColumn xColumn : xColumns)
      {
        if(xColumn.getColumnName().equalsIgnoreCase(newColumn.getColumnName()))
        {
          colFound = true;
          
          if(xColumn.isMultilingualEnabled() != newColumn.isMultilingualEnabled())
          {
            columnsDiff = true;
            break;
          }
        }
      }
      
      if(!colFound)
      {
        columnsDiff = newColumn.isMultilingualEnabled();
      }
      
      if(columnsDiff)
      {
        break;        
      }
    }
    
    return columnsDiff;
  }
  
  /**
   * False when any requested column, matched by case-insensitive name, is non-multilingual while
   * its stored counterpart is multilingual. For example, stored DESC on and requested desc off
   * gives false. Added or removed columns never fail the check.
   */
  private boolean validateMultilingualChanges(DatabaseTable existingTable, DatabaseTable newTable)
  {
    boolean isOk = true;
    
    DatabaseColumn[] newColumns = newTable.getColumns();
    DatabaseColumn[] xColumns = existingTable.getColumns();
    
    for(DatabaseColumn newColumn : newColumns)
    {
      for(DatabaseColumn xColumn : xColumns)
      {
        if(newColumn.getColumnName().equalsIgnoreCase(xColumn.getColumnName()))
        {
          if(!newColumn.isMultilingualEnabled() && xColumn.isMultilingualEnabled())
          {
            isOk = false;
            break;          
          }
        }
      }
    }
    
    return isOk;
  }
  
  private void generateTassetDTD(TaskRequest taskRequest, SecuritySession securitySession)
  throws BaseTeamsException
  {
    GenerateTassetDtdTask generateDTD = new GenerateTassetDtdTask();
    generateDTD.execute(taskRequest, securitySession);
  }

  /**
   * No request checks here; a missing table is reported by executeTask instead.
   */
  @Override
  protected void validateRequestAndParameters(TaskRequest request,
      SecuritySession session) throws BaseTeamsException
  {
  }

}
