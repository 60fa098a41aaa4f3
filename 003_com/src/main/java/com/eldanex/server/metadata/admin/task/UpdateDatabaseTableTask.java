/*
 * Applies a given table description to an existing database table and then regenerates the tasset
 * DTD. executeTask loads the stored table by the given table's name and throws if it is absent. It
 * hands both tables to DatabaseTableUtil.updateDatabaseTable. Only after that update returns does
 * it run a GenerateTassetDtdTask with the same request and session. validateRequestAndParameters
 * performs no checks.
 */
package com.eldanex.server.metadata.admin.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.metadata.admin.DatabaseTable;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.metadata.admin.entity.MetadataAdminStorageManager;
import com.eldanex.server.metadata.admin.util.DatabaseTableUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UpdateDatabaseTableTask extends TeamsTask {
   private static final Log log = LogFactory
      .getLog(UpdateDatabaseTableTask.class);

   /**
    * Caller-supplied table whose name selects the stored table to update.
    */
   private DatabaseTable _table;

   //----------------------------------------------------------------------------
   // constructor
   //----------------------------------------------------------------------------
   
   public UpdateDatabaseTableTask(DatabaseTable table) {
      _table = table;
   }

   //----------------------------------------------------------------------------
   // Overriding methods
   //----------------------------------------------------------------------------
   
   @Override
   protected TaskResult executeTask(TaskRequest request,
      SecuritySession session) throws BaseTeamsException {
      log.trace(">>>ExecuteTask");

      // Get the existing table.
      DatabaseTable table = MetadataAdminStorageManager.getInstance()
         .getDatabaseTableByName(_table.getTableName(),
            request.getStorageContext());
      // Unlike the cascading-table lookup, this lookup takes only the storage context and no
      // session.
      if (table == null) {
         throw new BaseTeamsException(
            "message.error.metadata.admin.table.not.found",
            "Table " + _table.getTableName() + " does not exist.");
      }
      // The supplied table is passed first and the stored table second.
      DatabaseTableUtil.updateDatabaseTable(_table, table);

      // regenerate the tasset DTD after the table changed
      this.generateTassetDTD(request, session);

      log.trace("<<<ExecuteTask");

      return new TaskResult();
   }

   /**
    * Overriding methods used to validate the input parameters.
    */
   @Override
   protected void validateRequestAndParameters(TaskRequest request,
      SecuritySession session) throws BaseTeamsException {
   }
   
   /**
    * Runs a new GenerateTassetDtdTask through its own execute path with the caller's request and
    * session. Any BaseTeamsException it throws propagates out of executeTask.
    */
   private void generateTassetDTD(TaskRequest taskRequest,
      SecuritySession securitySession) throws BaseTeamsException {
      GenerateTassetDtdTask generateDTD = new GenerateTassetDtdTask();
      generateDTD.execute(taskRequest, securitySession);
   }
}
