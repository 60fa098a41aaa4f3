package com.eldanex.server.bpm.task;

import com.eldanex.asset.BulkEditDataSet;
import com.eldanex.asset.EditDataSet;
import com.eldanex.bpm.ProcessDefinition;
import com.eldanex.bpm.ProcessDefinitionId;
import com.eldanex.bpm.context.BulkEditJobProcessContext;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.MetadataValue;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.system.task.SystemSettingTaskHelper;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 *  Server task used to instantiate a bulk edit process (calls the instantiate process task).  This task looks up the process definition
 *  ID from the system settings.
 */
public class InitiateBulkEditProcessTask extends TeamsTask{ 

    
    /**
     * When no ID is given, this is resolved on first execution and then kept for later runs of the
     * same instance.
     */
    private ProcessDefinitionId _processDefinitionId;
    private BulkEditJobProcessContext _bulkEditJobProcessContext;
    
    /**
     * Constructor when the processDefinitionID is passed.
     * 
     * @param processDefinitionId
     * @param bulkEditJobContext  The bulkEditJob is contained within the BulkEditJobProcessContext
     */
    public InitiateBulkEditProcessTask(ProcessDefinitionId processDefinitionId, BulkEditJobProcessContext bulkEditJobContext){
        this._processDefinitionId = processDefinitionId;
        this._bulkEditJobProcessContext = bulkEditJobContext;
    }
    
    /**
     * Constructor when the processDefinitionID is not passed and must be retrieved from the system settings.
     * 
     * @param BulkEditJobContext  The bulkEditJob is contained within the BulkEditJobProcessContext
     */
    public InitiateBulkEditProcessTask(BulkEditJobProcessContext BulkEditJobContext){
        this._bulkEditJobProcessContext = BulkEditJobContext;
    }
    
     
      /**
         * Executes the bulk edit process task.
         *  
         * @param request
         * @param session
         * @return
         * @throws BaseTeamsException
         */

        @Override
        protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
           
            //Set the process definition ID to the default if not already passed in
            if(_processDefinitionId == null){
                // The lookup happens only when no ID was passed in.
                _processDefinitionId = getDefaultBulkEdit(request,  session);
            }
            
            //Start a new process from that definition with a bulk edit job context
            InstantiateProcessTask processTask = new InstantiateProcessTask(_processDefinitionId, _bulkEditJobProcessContext,true);

            return processTask.execute(request, session);    
        }

        /**
         * @param request
         * @param session
         * @throws BaseTeamsException
         */
        @Override
        protected void validateRequestAndParameters(TaskRequest request,SecuritySession session) throws BaseTeamsException{
            
            // Check the bulk edit job, metadata values and secutity section are not all empty.
            super.assertParameterNotNull("bulkEditJob", _bulkEditJobProcessContext.getBulkEditJob());
            // Validation needs at least one section holding a non-empty value map. An empty outer
            // map, or sections with only empty maps, count as unmodified.
            Map<BulkEditDataSet.METADATA_SECTION_ID, Map<TeamsIdentifier, List<MetadataValue>>> modifiedMetadata = 
                _bulkEditJobProcessContext.getBulkEditJob().getBulkEditRequest().getMetadataValues();
            boolean isMetadataModified = false;
            if(modifiedMetadata != null && modifiedMetadata.size() > 0){
                for(Map<TeamsIdentifier, List<MetadataValue>> modifiedMetadataEntry:modifiedMetadata.values()){
                    if(modifiedMetadataEntry.size() > 0){
                        isMetadataModified =true;
                    }
                }
            }
        
            // A security policy section counts only when it is non-null and has at least one
            // policy ID.
            EditDataSet.SecurityPolicySection securityPolicySection = _bulkEditJobProcessContext.getBulkEditJob().getBulkEditRequest().getSecurityPolicies();
            
            // The bulk edit is rejected unless it changes metadata or security policies.
            super.assertParameter("Either metadata or security policies should be modified", isMetadataModified || 
                                  (securityPolicySection != null && securityPolicySection.getSecurityPolicyIds().length> 0), 
                                  "Either metadata or security policies should be modified for bulk edit");                            
            
   
        }
        
      /**
       * Returns the process definition ID from the system settings.
       * 
       * @param request
       * @param session
       * @return
       * @throws BaseTeamsException
       */
        private ProcessDefinitionId getDefaultBulkEdit(TaskRequest request, SecuritySession session)throws BaseTeamsException{
           
            String defaultBulkEditProcessName = SystemSettingTaskHelper.getSystemSetting("BPM","SERVER", "DEFAULT_BULK_EDIT","BulkEdit");
            // A blank process name on the job falls back to DEFAULT_BULK_EDIT, default "BulkEdit".
            defaultBulkEditProcessName = StringUtils.isBlank(_bulkEditJobProcessContext.getBulkEditJob().getProcessName())
                            ? defaultBulkEditProcessName : _bulkEditJobProcessContext.getBulkEditJob().getProcessName();

            RetrieveProcessDefinitionByNameTask retrieveProcessDefinitionTask = new RetrieveProcessDefinitionByNameTask(defaultBulkEditProcessName,_bulkEditJobProcessContext);

            TaskResult taskResult = retrieveProcessDefinitionTask.execute(request, session);
            
            ProcessDefinition processDefinition = (ProcessDefinition)taskResult.getResultObject();
            
            return processDefinition.getId();
        }
 
     }
