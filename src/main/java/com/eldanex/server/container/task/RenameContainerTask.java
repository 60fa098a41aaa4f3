/*
 * Renames a container by writing a new value into the asset-name metadata field. The asset is
 * loaded with RetrieveAssetTask, and SaveMetadataTask writes a one-field collection to it. After
 * that, the container id is queued on the batch handler supplied by InheritedMDUpdateInitiator
 * with update-all-metadata set. A BaseTeamsException from loading or saving is caught and reported
 * as a false result instead of being thrown. The two getAppendTask methods only construct
 * AppendChildrenTask instances.
 */
package com.eldanex.server.container.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.container.Container;
import com.eldanex.container.ContainerConstants;
import com.eldanex.container.NestedTreeUtils;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.MetadataCollection;
import com.eldanex.metadata.MetadataField;
import com.eldanex.metadata.MetadataValue;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.metadata.task.SaveMetadataTask;
import com.eldanex.server.asset.task.RetrieveAssetTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.metadata.inherited.task.InheritedMDUpdateInitiator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Task used to rename a container and save the updated container structure back to the storage
 * layer.
 * 
 */
public class RenameContainerTask extends InheritedMDUpdateInitiator<Boolean>
{
   private static final Log    log = LogFactory.getLog(RenameContainerTask.class);

   //container data
   private Container           _container;
   private AssetIdentifier     _containerId;
   /**
    * New name; validation requires it to be non-null.
    */
   private String              _updatingName;
   
   /**
    * Task constructor that contains all the information necessary to perform this update to the
    * storage layer.
    * 
    * @param containerId
    * @param updatingName
    * 
    */
   public RenameContainerTask(AssetIdentifier containerId, String updatingName)
   {
      this._containerId = containerId;
      this._updatingName = updatingName;
   }

   /*
    * (non-Javadoc)
    * 
    * @see
    * com.eldanex.server.common.task.TeamsTask#validateRequestAndParameters(com
    * .eldanex.server.common.task.TaskRequest,
    * com.eldanex.security.SecuritySession)
    */
   @Override
   protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
            throws BaseTeamsException
   {
      super.assertParameterNotNull("Container Id", this._containerId);
      super.assertParameterNotNull("Parent Container Id", this._updatingName);
   }

   /*
    * (non-Javadoc)
    * 
    * @see
    * com.eldanex.server.metadata.inherited.task.InheritedMDUpdateInitiator#
    * executeTask
    * (com.eldanex.server.metadata.inherited.task.InheritedMDUpdateInitiator
    * .BatchHandler, com.eldanex.server.common.task.TaskRequest,
    * com.eldanex.security.SecuritySession)
    */
   @Override
   protected TaskResult<Boolean> executeTask(InheritedMDUpdateInitiator<Boolean>.BatchHandler batchMDUpdateHandler,
            TaskRequest request, SecuritySession session) throws BaseTeamsException
   {
      log.trace(">>executeTask()");
      MetadataCollection _metadataCollection = new MetadataCollection();

      // The collection holds only this one field, so the save writes the name and no other
      // metadata.
      MetadataField nameField = new MetadataField(new TeamsIdentifier("ELDANEX.FIELD.ASSET NAME"));
      nameField.setValue(new MetadataValue(this._updatingName));
      _metadataCollection.addMetadataElement(nameField);

      TaskResult<Boolean> resultBoolean = new TaskResult<Boolean>();

      // RETRIEVE THE CONTAINER
      try
      {
         // Raw TaskResult is reused for both nested tasks; the retrieve result is cast to
         // AssetEntity before the save overwrites the variable.
         TaskResult result = new RetrieveAssetTask(this._containerId).execute(request, session);
         AssetEntity _assetEntity = (AssetEntity) result.getResultObject();

         result = new SaveMetadataTask(_assetEntity.asArray(), _metadataCollection).execute(
                  request, session);
         // The batch handler is updated only after the save returns, so a failed load or save
         // never queues the container.
         batchMDUpdateHandler.setUpdateAllMetadata(true);
         batchMDUpdateHandler.addUoi(this._containerId);

         resultBoolean.setResultObject(true);
      }
      catch (BaseTeamsException bte)
      {
         // The exception is neither logged nor rethrown; callers see only false.
         resultBoolean.setResultObject(false);
      }
      log.trace("<<executeTask()");
      return resultBoolean;
   }

   /**
    * Builds an append task that carries a menu action; the overload below omits it.
    */
   protected AppendChildrenTask getAppendTask(NestedTreeUtils.UoiList list, TeamsIdentifier parentId,
            ContainerConstants.MenuAction menuAction)
   {
      return new AppendChildrenTask(list, parentId, menuAction);
   }

   /**
    * @param list
    * @param parentId
    * @return an append task for the given children and parent
    */
   protected AppendChildrenTask getAppendTask(NestedTreeUtils.UoiList list, TeamsIdentifier parentId)
   {
      return new AppendChildrenTask(list, parentId);
   }
}
