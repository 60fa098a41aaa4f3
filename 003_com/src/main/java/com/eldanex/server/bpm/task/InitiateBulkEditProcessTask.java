/*
 * Starts a bulk-edit business process by handing the bulk-edit job context to
 * InstantiateProcessTask. If no process definition id was given, it resolves one by name. The name
 * comes from the job's own process name, or else the BPM server preference for the default bulk
 * edit, with "BulkEdit" as the fallback. Validation requires a bulk-edit job that changes either
 * some metadata or some security policies.
 */
package com.eldanex.server.bpm.task;

import com.eldanex.asset.BulkEditDataSet;
import com.eldanex.asset.EditDataSet;
import com.eldanex.bpm.InstantiateProcessResult;
import com.eldanex.bpm.ProcessDefinition;
import com.eldanex.bpm.ProcessDefinitionId;
import com.eldanex.bpm.context.BulkEditJobProcessContext;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.prefs.Preferences;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.MetadataValue;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class InitiateBulkEditProcessTask extends TeamsTask
{
   /**
    * Null when the context-only constructor is used; executeTask then resolves and stores it, so a
    * rerun reuses the same id.
    */
   private ProcessDefinitionId    _processDefinitionId;
   private BulkEditJobProcessContext _bulkEditJobProcessContext;

   public InitiateBulkEditProcessTask(
         ProcessDefinitionId processDefinitionId,
         BulkEditJobProcessContext bulkEditJobContext)
   {
      _processDefinitionId = processDefinitionId;
      _bulkEditJobProcessContext = bulkEditJobContext;
   }

   public InitiateBulkEditProcessTask(
         BulkEditJobProcessContext BulkEditJobContext)
   {
     
      _bulkEditJobProcessContext = BulkEditJobContext;
    
   }

   @Override
   protected TaskResult executeTask(TaskRequest request, SecuritySession session)
         throws BaseTeamsException
   {
       if (_processDefinitionId == null)
       {
           _processDefinitionId=getDefaultBulkEdit(request, session);
       }
       // The nested task runs with the same request and session, and its result is returned
       // unchanged as this task's result.
       InstantiateProcessTask processTask = new InstantiateProcessTask(_processDefinitionId, _bulkEditJobProcessContext,true);

      TaskResult<InstantiateProcessResult> result = processTask.execute(
            request, session);
      return result;
   }

   @Override
   protected void validateRequestAndParameters(TaskRequest request,
         SecuritySession session) throws BaseTeamsException
   {
      // The job is asserted before the chained getters below dereference it.
      super.assertParameterNotNull("bulkEditJob", _bulkEditJobProcessContext.getBulkEditJob());

      Map<BulkEditDataSet.METADATA_SECTION_ID, Map<TeamsIdentifier,List<MetadataValue>>> modifiedMetadata = _bulkEditJobProcessContext.getBulkEditJob().getBulkEditRequest().getMetadataValues();

      boolean isMetadataModified = false;
      
      // Any section holding at least one entry counts as modified. Example: two sections, one
      // empty and one with a single entry, give true.
      if(modifiedMetadata != null && modifiedMetadata.size()>0)
      {
         for (Map<TeamsIdentifier,List<MetadataValue>> modifiedMetadataEntry : modifiedMetadata.values())
         {
            if(modifiedMetadataEntry.size()>0)
            {
               isMetadataModified = true;
            }
         }
      }

      EditDataSet.SecurityPolicySection securityPolicySection = _bulkEditJobProcessContext.getBulkEditJob().getBulkEditRequest().getSecurityPolicies();

      // Passes if metadata changed, or if a security policy section is present with a non-empty id
      // array. Otherwise a parameter error is raised with the given message.
      super.assertParameter("Either metadata or security policies should be modified", isMetadataModified || (securityPolicySection != null && securityPolicySection.getSecurityPolicyIds().length > 0), "Either metadata or security policies should be modified for bulk edit");

   }
   
    private ProcessDefinitionId getDefaultBulkEdit(TaskRequest request, SecuritySession session) throws BaseTeamsException {
      // get default bulk edit process name
      String defaultBulkEditProcessName = Preferences.getPreference(
              "BPM", "SERVER", "DEFAULT_BULK_EDIT", "BulkEdit");
      // A null, empty or whitespace-only job process name falls back to the preference value.
      defaultBulkEditProcessName = StringUtils.isBlank(_bulkEditJobProcessContext.getBulkEditJob().getProcessName())? defaultBulkEditProcessName
      : _bulkEditJobProcessContext.getBulkEditJob().getProcessName();

      // The name is turned into a definition by a nested task that also receives the job context.
      // The definition's id is then taken from its result.
      ProcessDefinition processDefinition = (ProcessDefinition) new RetrieveProcessDefinitionByNameTask(
              defaultBulkEditProcessName, _bulkEditJobProcessContext).execute(request, session).getResultObject();
      
      ProcessDefinitionId processDefinitionId = processDefinition.getId();

      return processDefinitionId;
   }

}
