package com.eldanex.server.container.task;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetIdMap;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.MetadataFieldConstants;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.container.Container;
import com.eldanex.container.ContainerConstants;
import com.eldanex.container.ContainerType;
import com.eldanex.container.NestedTreeUtils;
import com.eldanex.container.RootIdentifier;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.MetadataField;
import com.eldanex.security.AccessControlDescriptor;
import com.eldanex.security.SecurityPolicy;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.entity.AssetEntityStorageManager;
import com.eldanex.server.asset.metadata.task.SaveIndividualAssetMetadataTask;
import com.eldanex.server.asset.security.task.AssignSecurityPolicesToNewAssetsTask;
import com.eldanex.server.asset.task.CreateAssetEntitiesTask;
import com.eldanex.server.asset.vocabulary.task.AssignTermsToAssetsTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.container.admin.task.GetContainerTypeTask;
import com.eldanex.server.container.entity.ContainerEntity;
import com.eldanex.server.container.entity.LinkMatrixEntity;
import com.eldanex.server.container.entity.LinkMatrixStorageManager;
import com.eldanex.server.container.util.ContainerEventUtil;
import com.eldanex.server.metadata.inherited.task.InheritedMDUpdateInitiator;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Responsbile for Creating a new {@link Container} of interface
 * {@link Container}<br>
 * The Workflow Involved in creating a new Container is a follows
 * <ol>
 * <li>Check if the Container can be created in the Parent Container Container.
 * </li>
 * <li>Look up the Container Type of the Container and set its metadata model,
 * then create the new Container</li>
 * <li>Once the Container is created, assign the {@link Container} with the
 * defined {@link SecurityPolicy} list</li>
 * <li>Save the Metadata for the given Container {@link Container}</li>
 * <li>Assign the Terms to the given {@link Container} resource</li>
 * </ol>
 */
public class CreateContainerTask extends InheritedMDUpdateInitiator<CreateContainerTask.Result>
{
    private static final Log log = LogFactory.getLog(CreateContainerTask.class);

    /**
     * Instance of {@link Container} object which is to be created in the
     * Storage Engine
     */
    private Container _container;

    /**
     * Parent {@link TeamsIdentifier} identifier, under which the Container {@link Container} is created
     */
    private TeamsIdentifier _parentId;

    public static class Result
    {
        private Container  result;
        private List<ContainerConstants.ERROR>  errors;
        
        /**
         * @return the result
         */
        public Container getResult()
        {
            return result;
        }
        
        /**
         * @param result the result to set
         */
        public void setResult(Container result)
        {
            this.result = result;
        }
        /**
         * @return the errors
         */
        public List<ContainerConstants.ERROR> getErrors()
        {
            return errors;
        }
        /**
         * @param errors the errors to set
         */
        public void setErrors(List<ContainerConstants.ERROR> errors)
        {
            this.errors = errors;
        }

    }
    
    /**
     * Constructor takes the following parameters
     * 
     * @param container
     *            instance of {@link Container} which is to be created within
     *            the given {@link SecuritySession}
     * @param parentId
     *            parent {@link TeamsIdentifier} identifier of
     *            {@link Container} in which the
     *            given container is being created
     */
    public CreateContainerTask(Container container, TeamsIdentifier parentId)
    {
        _container = container;
        _parentId = parentId;
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession securitySession)
            throws BaseTeamsException
    {
        super.assertParameterNotNull("Container ", _container);
        super.assertParameterNotNull("Parent Container Id", _parentId);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected TaskResult<CreateContainerTask.Result> executeTask(BatchHandler batchMDUpdateHandler, TaskRequest request,
            SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>executeTask()");
        // Result carries either the created container or the list of reasons it could not be
        // created; on a rejected request the result is empty and only the errors are set.
        CreateContainerTask.Result result = new CreateContainerTask.Result();
        // Check if the Container can be created in the given container
        CanCreateContainerTask canCreateTask = new CanCreateContainerTask(_container, _parentId);
        String containerName = null;
        TaskResult<List<ContainerConstants.ERROR>> canCreateResult = canCreateTask.executeTask(request,
                session);
        // A failed pre-check aborts the whole task with an exception, which differs from a
        // successful check that reports errors; those are returned in the result instead.
        if (!canCreateResult.isResultSuccessful()) { throw new BaseTeamsException(
                "message.error.container.unable-to-get-child-assets",
                "Unable to validate creation of containers"); }
        
        List<ContainerConstants.ERROR>errors=canCreateResult.getResultObject();
        // Creation proceeds only when the pre-check returns an empty error list. A null list falls
        // to the else branch and is returned as the errors, so the caller receives a result with
        // neither a container nor errors.
        if(errors!=null&&errors.size()==0){
        @SuppressWarnings("unchecked")
        ContainerType type = (new GetContainerTypeTask(_container.getContainerTypeId()
                .asString()).execute(request, session)).getResultObject();
        // The metadata model comes from the container type, so it is set before the entity is
        // created and before metadata is saved against it.
        _container.setMetadataModelId(type.getMetadataModelId());
        // Create The Container
        containerName = _container.getName();
        
        if (containerName != null)
        {
            // The name is trimmed before the entity is created, so the stored name and the
            // fallback for ASSET.NAME below never carry leading or trailing blanks.
            _container.setName(containerName.trim());
        }

        // Create Container Entity
        CreateAssetEntitiesTask createTask = new CreateAssetEntitiesTask(new Asset[]
        { _container });
        AssetEntity[] entity = (AssetEntity[]) createTask.execute(request, session).getResultObject();
        List<AssetEntity> entityList = Arrays.asList(entity);
        // Assign Security Policy to the created Container
        List<SecurityPolicy> policyList = _container.getSecurityPolicyList();
        if (policyList != null && !policyList.isEmpty())
        {
            AssignSecurityPolicesToNewAssetsTask task = new AssignSecurityPolicesToNewAssetsTask(entityList);
            // The container was only just created in this task, so no lock is taken and the
            // metadata flag is left for the later steps to set.
            task.setRequiresAssetLock(false);
            task.setUpdateMetadataFlag(false);
            task.execute(request, session);
        }
        // Save Metadata for the Container
        if (_container.getMetadata() != null && !_container.getMetadata().isEmpty() )
        {
            // One identifier per created entity, in the same order as entityList, so the
            // descriptor lookup below lines up with the entities.
            AssetIdentifier[] assets = new AssetIdentifier[entityList.size()];
            for (int i = 0; i < assets.length; i++)
            {
                AssetEntity ae = entityList.get(i);
                assets[i] = ae.getAsset().getAssetId();
                // set ASSET.NAME from the metadata field, or the container name when it is missing or empty
                MetadataField assetName = (MetadataField) ae.getAsset().getMetadata()
                        .findElementById(MetadataFieldConstants.METADATA_FIELD_ID__ASSET_NAME);
                if (assetName == null)
                {
                    ae.getAsset().setName(_container.getName());
                }
                else
                {
                    // An empty ASSET.NAME value is filled from the container name in both the
                    // field and the asset, so the saved metadata and the asset name agree.
                    if (assetName.getValue().getValue().toString().isEmpty())
                    {
                        assetName.setValue(_container.getName());
                        ae.getAsset().setName(_container.getName());
                    }                    
                    else
                    {
                        // A non-empty metadata value takes precedence over the name set on the
                        // container.
                        ae.getAsset().setName(assetName.getValue().getValue().toString());                     
                    }
                }
            }

            // Read assetSecDescriptor from DB
            AssetIdMap<AccessControlDescriptor> asd = AssetEntityStorageManager.getInstance().getAssetSecDescriptorMap(
                    assets, session, request.getStorageContext());
            // Each asset gets its access control descriptor from storage before the metadata save,
            // since the policies assigned above are only now readable.
            for (AssetEntity ae : entityList)
                ae.getAsset().setAccessControlDescriptor(
                        asd.getAssociatedObjectForAssetId(ae.getAsset().getAssetId()));

            SaveIndividualAssetMetadataTask metaTask = new SaveIndividualAssetMetadataTask(entityList);
            // Permission checks are switched off only for this save and then restored from the
            // saved value, also when execute throws.
            boolean permCheck = request.isPermissionsCheckingSuppressed();
            metaTask.setUpdateAssetEntities(false);
            request.setPermissionsCheckingSuppressed(true);
            metaTask.setRequiresAssetLock(false);
            metaTask.setApplyImportValidationRules(true);
            metaTask.setUpdateMetadataFlag(false);
            try
            {
                metaTask.execute(request, session);
            }
            finally
            {
                request.setPermissionsCheckingSuppressed(permCheck);
            }
        }

        // Assign Terms to the Asset
        AssignTermsToAssetsTask assignTask = new AssignTermsToAssetsTask(entityList);
        // Assigning terms is the step that sets the metadata flag, which the policy and metadata
        // steps above leave unset.
        assignTask.setUpdateMetadataFlag(true);
        assignTask.setRequiresAssetLock(false);
        assignTask.execute(request, session);

        // The tree link, the parent attachment and the event happen only when exactly one entity
        // was created, which matches the single container passed in.
        if (entity.length == 1)
        {
            ContainerEntity containerEntity = (ContainerEntity) entity[0];
            Container newContainer = containerEntity.getAsset();

            // populating the treeId of the new container from its parent
            TeamsIdentifier treeId = NestedTreeUtils.PUBLIC_TREE_ID;
            // A root parent names its own tree, and any other parent gives its tree through its
            // first link matrix row. With no row the public tree is kept.
            if (_parentId instanceof RootIdentifier)
            {
                RootIdentifier rootId = (RootIdentifier)_parentId;
                treeId = new TeamsIdentifier(rootId.getTreeId());
            }
            else
            {
                List<LinkMatrixEntity> parentMatrixEntities = LinkMatrixStorageManager.getInstance()
                        .getContainersByChildId(_parentId, request.getStorageContext());
                if (parentMatrixEntities.size() > 0)
                {
                    treeId = parentMatrixEntities.get(0).getNode().getTreeDescriptor().getTreeId();
                }
            }
            // The tree id must be stored on the container before AppendChildrenTask links it under
            // the parent.
            containerEntity.getContainerTableEntity().setTreeId(treeId);
            AssetEntityStorageManager.getInstance().updateAssets(new AssetEntity[]
            { containerEntity }, request.getStorageContext(), session);

            NestedTreeUtils.UoiList list = new NestedTreeUtils.UoiList(newContainer.getAssetId().asTeamsIdList());

            // Create new Instance of Append Children Task
            // Associate the Given Parent Container with the Created Container
            AppendChildrenTask appendChildrenTask = getAppendTask(list,_parentId,ContainerConstants.MenuAction.CREATE_NEW);
            // Indexer queue updates are turned off here and for the batch handler below, so one
            // creation does not queue the same container again.
            appendChildrenTask.setSuppressIndexerQueueUpdate(true);
            appendChildrenTask.execute(request, session);
           
            result.setResult(newContainer);
            // Fire Create Container Event
            if (!request.isEventSendingSuppressed())
                ContainerEventUtil.sendCreateContainerEvent(newContainer, _parentId.asString(), session);
        }
        batchMDUpdateHandler.setPostIndexerQueueUpdate(false);
    }
        else{
            result.setErrors(errors);
            
        }
        log.trace("<<executeTask()");
        return ContainerUtils.createTaskResult(result);
    }
    
    /**
     * Overridable hook so that subclasses can supply their own append task; CREATE_NEW marks the
     * link as part of creation.
     */
    protected AppendChildrenTask getAppendTask(NestedTreeUtils.UoiList list, TeamsIdentifier parentId,
            ContainerConstants.MenuAction menuAction){
        return new AppendChildrenTask(list,parentId,menuAction);
    }
    
    protected  AppendChildrenTask getAppendTask(NestedTreeUtils.UoiList list, TeamsIdentifier parentId){
        return new AppendChildrenTask(list,parentId);
    }
}
