/*
 * Runs a managed-directory transformer against a working directory. Validation requires a request,
 * a working directory id and a transformer instance. executeTask takes the transformer id from the
 * instance and retrieves the transformer entity in MANAGED_DIRECTORY mode. It calls the
 * transformer with the directory id, the instance and plugin resources, and returns the
 * transformer's result, with an empty delivery-info map in place of a null one.
 */
package com.eldanex.server.export.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.plugin.ServerPluginResources;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.transformer.ManagedDirectoryTranformer;
import com.eldanex.server.transformer.ManagedDirectoryTransformerResult;
import com.eldanex.server.transformer.entity.TransformerInfoEntity;
import com.eldanex.server.transformer.task.RetrieveTransformerInfoEntityTask;
import com.eldanex.transformer.TransformerConstants;
import com.eldanex.transformer.TransformerInstance;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This task runs a managed directory transformer on a working directory
 *
 */
public class PerformNamedLocationTransformationTask extends
TeamsTask<ManagedDirectoryTransformerResult> {

   private static final Log log = LogFactory.getLog(PerformNamedLocationTransformationTask.class);

   private TeamsIdentifier _workingDirectoryId = null;
   
   /**
    * Supplies both the transformer id used for lookup and the instance handed to the transformer
    * itself.
    */
   TransformerInstance _transformerInstance;
   
   
   /**
    * Constructor
    *
    * @param workingDirectoryId
    * @param transformerInstance
    */
   public PerformNamedLocationTransformationTask(TeamsIdentifier workingDirectoryId, 
      TransformerInstance transformerInstance) {
      _workingDirectoryId = workingDirectoryId;
      _transformerInstance = transformerInstance;
   }

  
   protected void validateRequestAndParameters(TaskRequest request,
         SecuritySession session) throws BaseTeamsException {
      super.assertParameterNotNull("TaskRequest",  request);
      super.assertParameterNotNull("Working Directory Id", _workingDirectoryId);
      super.assertParameterNotNull("transformer Arguments", _transformerInstance);
   }

   protected TaskResult<ManagedDirectoryTransformerResult> executeTask(
         TaskRequest request, SecuritySession session) throws BaseTeamsException {
      
      log.trace(">>>ExecuteTask. PerformExportTransformationTask.");
      TeamsIdentifier tranformerId = _transformerInstance.getTransformerId();
      
      

      if (log.isDebugEnabled()) {
       
         log.debug("Running Job transformer using transformer id [" + tranformerId + "].");
      }
      TaskResult<ManagedDirectoryTransformerResult> taskResult = new TaskResult();
      
      
      ServerPluginResources resources = new ServerPluginResources(request.getStorageContext(), 
                     session);
      
      TransformerInfoEntity transformerEntity = this.getExportTransformer(tranformerId, request, session);
      
      // The entity retrieved in MANAGED_DIRECTORY mode must hold a ManagedDirectoryTranformer,
      // otherwise this cast throws ClassCastException.
      ManagedDirectoryTranformer exportJobTransformer = (ManagedDirectoryTranformer) transformerEntity.getTransformer();
      


      ManagedDirectoryTransformerResult namedLocationTransformerResult = exportJobTransformer.executeTransformer(_workingDirectoryId, 
            _transformerInstance,  resources);
      
      // Replaces a null delivery-info map with an empty one, so the returned result always carries
      // a map.
      if (namedLocationTransformerResult.getDeliveryInfo() == null) {
         Map<String, String> deliveryInfo = new HashMap<String, String>();
         namedLocationTransformerResult.setDeliveryInfo(deliveryInfo);
      }
      
      log.trace("<<<ExecuteTask. PerformExportTransformationTask.");
      
      taskResult.setResultObject(namedLocationTransformerResult);
      
      return taskResult;
   }
   
   /**
    * Builds a retrieval task in MANAGED_DIRECTORY mode for the given id, runs it with the caller's
    * request and session, and returns its result object cast to TransformerInfoEntity.
    */
   protected TransformerInfoEntity getExportTransformer(TeamsIdentifier tranformerId,
       TaskRequest request, SecuritySession session) throws BaseTeamsException {
      

      RetrieveTransformerInfoEntityTask retrieveTransformerTask = null;

      retrieveTransformerTask = new RetrieveTransformerInfoEntityTask();

      retrieveTransformerTask.setTransformerMode(TransformerConstants.TRANSFORMER_MODE.MANAGED_DIRECTORY);

      retrieveTransformerTask.setTransformerId(tranformerId);

      TransformerInfoEntity transformerEntity = (TransformerInfoEntity)retrieveTransformerTask.
                                             execute(request, session).getResultObject();

      return transformerEntity;
   }
   
   
}
