/*
 * Starts an export process for an export job context. When the delivery template's transformer is
 * the email URL transformer, it instead only saves an export URL and returns a placeholder process
 * instance ID of "0". On the process path it first fills in missing pieces: a default delivery
 * template on the request and on the context, a process definition chosen by name, and the list of
 * asset IDs to export. It then hands the context to InstantiateProcessTask. The context is shared
 * state that this task both reads and updates, so later users see its changed export request and
 * asset IDs.
 */
package com.eldanex.server.bpm.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.services.AssetDataLoadRequest;
import com.eldanex.bpm.InstantiateProcessResult;
import com.eldanex.bpm.ProcessDefinition;
import com.eldanex.bpm.ProcessDefinitionId;
import com.eldanex.bpm.ProcessInstanceId;
import com.eldanex.bpm.context.ExportJobProcessContext;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.export.AssetExportElement;
import com.eldanex.export.ExportContentRequest;
import com.eldanex.export.ExportElement;
import com.eldanex.export.ExportList;
import com.eldanex.export.ExportRequest;
import com.eldanex.export.templates.DeliveryTemplate;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.task.RetrieveAssetsAndDataTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.container.entity.ContainerEntity;
import com.eldanex.server.export.task.SaveExportURLTask;
import com.eldanex.server.export.template.RetreiveDeliveryTemplateTask;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.eldanex.transformer.TransformerConstants;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 *  Server task used to instantiate an export process (calls the instantiate process task).  This task looks up the process definition
 *  ID from the system settings.
 */
public class InitiateExportProcessTask extends TeamsTask{ 

    
    /**
     * Null when built with the one-argument constructor; resolved by name on first execution and
     * then kept for later calls.
     */
    private ProcessDefinitionId _processDefinitionId;
    /**
     * Supplies the export list and request, and receives the delivery template and filtered asset
     * IDs before the process starts.
     */
    private ExportJobProcessContext _exportJobProcessContext;
    
    /**
     * Constructor when the processDefinitionID is passed.
     * 
     * @param processDefinitionId
     * @param exportJobProcessContext
     */
    public InitiateExportProcessTask(ProcessDefinitionId processDefinitionId, ExportJobProcessContext exportJobProcessContext){
        this._processDefinitionId = processDefinitionId;
        this._exportJobProcessContext = exportJobProcessContext;
    }
    
    /**
     * Constructor when the processDefinitionID is not passed and must be retrieved from the system settings.
     * 
     * @param exportJobProcessContext
     */
    public InitiateExportProcessTask(ExportJobProcessContext exportJobProcessContext){
        this._exportJobProcessContext = exportJobProcessContext;
    }
    
     
      /**
         * Executes the export process task. If we're exporting to email then save the URL instead of starting a process.
         *  
         * @param request
         * @param session
         * @return
         * @throws BaseTeamsException
         */

        @Override
        protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
            ExportRequest preferences=null;
            ExportList exportList =null;
            List<AssetIdentifier> assetIds =null;

            preferences = _exportJobProcessContext.getExportRequest();
            exportList = _exportJobProcessContext.getExportList();
            assetIds = new ArrayList<>();
            
            // Here the default template is set on the request itself, whereas the later block sets
            // it on the context; the two checks are independent, so either or both can trigger.
            if( preferences.getDeliveryTemplate() == null ){
                String deliveryTemplateIdString = SystemSettingTaskHelper.getSystemSetting("BPM", "SERVER", "DEFAULT_DELIVERY_TEMPLATE","ELDANEX.TRANSFORMER.PROFILE.DOWNLOAD.DEFAULT");
                RetreiveDeliveryTemplateTask retreiveDeliveryTemplateTask =  new RetreiveDeliveryTemplateTask(new TeamsIdentifier(deliveryTemplateIdString));
                TaskResult<DeliveryTemplate>  taskResult = retreiveDeliveryTemplateTask.execute(request, session);
                DeliveryTemplate deliveryTemplate =taskResult.getResultObject();
                preferences.setDeliveryTemplate(deliveryTemplate);

            }

            // Only asset elements contribute IDs, kept in list order and including duplicates;
            // other element types are skipped for both URL saving and asset filtering.
            for(ExportElement element : exportList.getElementList()){
                if(element instanceof AssetExportElement){
                    assetIds.add(((AssetExportElement) element).getAssetId());
                }
            }
            // Email URL delivery: save the export URL and skip the export process
            if( preferences.getDeliveryTemplate().getTransformerId() != null && 
                TransformerConstants.TRANSFORMER_ID_EMAIL_URL.equals(preferences.getDeliveryTemplate().getTransformerId().asString())    ){

                    // The collected IDs are passed unfiltered, since the container and
                    // deleted-asset filtering happens only on the process path below.
                    SaveExportURLTask task = new SaveExportURLTask(preferences.getDeliveryTemplate(),assetIds,true, null);
                    task.execute(request,session);

                    InstantiateProcessResult processResult = new InstantiateProcessResult();
                    // The result has the same shape as one from a started process, but no process
                    // was started for this instance ID.
                    processResult.setProcessInstanceId(new ProcessInstanceId("0"));
                    TaskResult<InstantiateProcessResult> result = new TaskResult<InstantiateProcessResult>();
                    result.getResultDetails().setResultObject(processResult);
                    result.getResultDetails().setResultCode(0);
                    return result;
                }
                
            
            //Set the process definition ID to the default if not already passed in
            if(_processDefinitionId == null){
                // The resolved ID is stored in the field, so a later executeTask on the same task
                // object reuses it without another lookup.
                _processDefinitionId = getDefaultExport(request,  session);
            }
            
            //Start a new process from that definition with an export job context
            InstantiateProcessTask processTask = new InstantiateProcessTask(_processDefinitionId, _exportJobProcessContext,true);
        
            // BPMExportTask sets a template on the context before calling, so this lookup serves
            // callers that did not.
            DeliveryTemplate deliveryTemplate = _exportJobProcessContext.getDeliveryTemplate();
            if(deliveryTemplate == null){
                
                String deliveryTemplateIdString = SystemSettingTaskHelper.getSystemSetting("BPM", "SERVER", "DEFAULT_DELIVERY_TEMPLATE","ELDANEX.TRANSFORMER.PROFILE.DOWNLOAD.DEFAULT");
                TeamsIdentifier  deliveryTemplateId = new TeamsIdentifier(deliveryTemplateIdString);
                RetreiveDeliveryTemplateTask retreiveDeliveryTemplateTask = new RetreiveDeliveryTemplateTask(deliveryTemplateId);
                TaskResult<DeliveryTemplate> deliveryTemplateTaskResult=retreiveDeliveryTemplateTask.execute(request, session);
                 deliveryTemplate = deliveryTemplateTaskResult.getResultObject();
            }
            _exportJobProcessContext.setDeliveryTemplate(deliveryTemplate);
            
            // Asset IDs already on the context are used as given and skip loading; only a null or
            // empty list triggers the load and filter below.
            if(_exportJobProcessContext.getAssetIds() == null || _exportJobProcessContext.getAssetIds().isEmpty()){
            
            //Load the exported assets and collect those that are neither containers nor deleted
        	AssetDataLoadRequest assetDataLoadRequest = new AssetDataLoadRequest();
        	// Container thumbnails are not resolved, since containers are dropped from the export
        	// in the filter below.
        	assetDataLoadRequest.setResolveThumbnailsForContainers(false);
            
            // The retrieved assets are filtered into assetIdsToExport, and only those IDs
            // are put on the context.
            RetrieveAssetsAndDataTask retrieveAssets= new RetrieveAssetsAndDataTask(assetIds.toArray(new AssetIdentifier[0]), assetDataLoadRequest);
           
            TaskResult<AssetEntity[]> taskResult = retrieveAssets.execute(request, session);
            
            AssetEntity[] assetEntities = taskResult.getResultObject();
            
            List<TeamsIdentifier> assetIdsToExport = new ArrayList<>();
            
            // Assets that are containers or are marked deleted are left out of the export.
            for(AssetEntity assetEntity:assetEntities){
                if(!(assetEntity instanceof ContainerEntity) && !assetEntity.getAsset().isDeleted()
                   ){
                   assetIdsToExport.add(assetEntity.getAsset().getAssetId());
                }
            }
            // retainAll keeps the export list's order and duplicates while dropping the filtered
            // assets; for example, A, container B and deleted C yield just A. Membership is tested
            // with equals between the collected IDs and the loaded assets' IDs. If everything is
            // filtered out the context gets an empty list, which a later call would treat as unset
            // and reload.
            assetIds.retainAll(assetIdsToExport);
            _exportJobProcessContext.setAssetIds(assetIds);
            }
            
            // The process task was built earlier but runs only now, after the template and asset
            // IDs are on the context.
            TaskResult<InstantiateProcessResult> result = processTask.execute(request, session);
            
            return result;    
        }

        
        
        /**
         * @param request
         * @param session
         * @throws BaseTeamsException
         */
        @Override
        protected void validateRequestAndParameters(TaskRequest request,SecuritySession session) throws BaseTeamsException{
            // Both values are read before the null asserts, which then stop execution when either
            // is missing.
            ExportList exportList = _exportJobProcessContext.getExportList();
            ExportRequest exportRequest = _exportJobProcessContext.getExportRequest();
            super.assertParameterNotNull("ExportList", exportList);
            super.assertParameterNotNull("ExportRequest", _exportJobProcessContext.getExportRequest());
            
            // A null or empty element list is rejected with an export-specific error key rather
            // than through the generic parameter assertion.
            if(exportList.getElementList() == null || exportList.getElementList().isEmpty()){
                throw new BaseTeamsException("message.error.export.invalid-request", "Cannot export an empty export list. Exporting items either marked as deleted or doesn't have permissions.");
            }
            
            ExportContentRequest contentReq = exportRequest.getContentRequest();
        	// Requesting supporting files without the master file is rejected; a null content
        	// request passes this check.
        	if (contentReq != null && contentReq.isExportSupportingContent() && !contentReq.isExportMasterContent())
        	{
        		throw new BaseTeamsException("message.error.common.invalid-request", "The export content request is invalid: cannot export supporting files without exporting master file");
        	}
           
        }
        
      /**
       * Returns the process definition ID from the system settings.
       * 
       * @param request
       * @param session
       * @return
       * @throws BaseTeamsException
       */
        private ProcessDefinitionId getDefaultExport(TaskRequest request, SecuritySession session)throws BaseTeamsException{
            
            //Use the process name from the request, falling back to the configured default
            String defaultExportName = SystemSettingTaskHelper.getSystemSetting("BPM", "SERVER", "DEFAULT_EXPORT","DefaultExport");
            // A process name made only of whitespace counts as blank, so the DEFAULT_EXPORT
            // setting is used in that case.
            defaultExportName = StringUtils.isBlank(_exportJobProcessContext.getExportRequest().getProcessName())
                                        ? defaultExportName : _exportJobProcessContext.getExportRequest().getProcessName();

            // The context is passed along with the name for the definition lookup; only the found
            // definition's ID is returned.
            RetrieveProcessDefinitionByNameTask retrieveProcessDefinitionTask = new RetrieveProcessDefinitionByNameTask(defaultExportName,_exportJobProcessContext);

            TaskResult taskResult = retrieveProcessDefinitionTask.execute(request, session);
            
            ProcessDefinition processDefinition = (ProcessDefinition)taskResult.getResultObject();
            
            return processDefinition.getId();
        }

    
     }
