/*
 * Creates a container asset beneath a given parent and returns it in a Result.
 * CanCreateContainerTask runs first; its error list decides the outcome. A non-empty list is
 * returned in the Result. An empty list leads through a chain of tasks that share one request and
 * session: the type's metadata model is applied, the asset entity is created, then policies,
 * metadata and taxonomy terms are added. After that the tree id is set, the container is appended
 * to the parent and the event is sent. The two constructor fields must be non-null before
 * executeTask dereferences them.
 */
package com.eldanex.server.container.task;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetIdMap;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.MetadataFieldConstants;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.container.Container;
import com.eldanex.container.ContainerConstants.ERROR;
import com.eldanex.container.ContainerConstants.MenuAction;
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
 * Creates a new {@link Container}.
 */
public class CreateContainerTask extends InheritedMDUpdateInitiator<CreateContainerTask.Result>
{
	private static final Log log = LogFactory.getLog( CreateContainerTask.class );

	/** Container to create */
	private Container _container;

	/** the parent of the new container; determines the tree the container
	 * is placed in and the container it is appended to.
	 */
	private TeamsIdentifier _parentId;

	/**
	 * Carries the outcome: in the shown flow at most one field is set, the created container on
	 * success or the validation errors otherwise, and both stay null when the error list is null.
	 */
	public static class Result
	{
		private Container result;
		private List<ERROR> errors;

		/**
		 * @return the results
		 */
		public Container getResult()
		{
			return result;
		}

		/**
		 * @param container the results to set
		 */
		public void setResult( Container container )
		{
			result = container;
		}

		/**
		 * @return the errors
		 */
		public List<ERROR> getErrors()
		{
			return errors;
		}

		/**
		 * @param errors the errors to set
		 */
		public void setErrors( List<ERROR> errors )
		{
			this.errors = errors;
		}
	}

	/**
	 * @param container the container to create
	 * @param parentId the parent of the new container
	 */
	public CreateContainerTask( Container container, TeamsIdentifier parentId )
	{
		_container = container;
		_parentId = parentId;
	}

	@Override
	protected void validateRequestAndParameters( TaskRequest request, SecuritySession session ) throws BaseTeamsException
	{
		// Both values are dereferenced in executeTask without further null checks, so a missing
		// value is rejected here.
		super.assertParameterNotNull( "Container ", _container );
		super.assertParameterNotNull( "Parent Container Id", _parentId );
	}

	@SuppressWarnings("unchecked")
	@Override
	protected TaskResult<Result> executeTask( BatchHandler batchMDUpdateHandler, TaskRequest request, SecuritySession session ) throws BaseTeamsException
	{
		log.trace( ">>executeTask()" );

		// Create the result
		Result result = new Result();

		// Check whether the container can be created
		CanCreateContainerTask canCreateTask = new CanCreateContainerTask( _container, _parentId );
		// A failed validation task aborts the whole creation with an exception, while a successful
		// one yields a list of reasons why creation is not allowed.
		TaskResult<List<ERROR>> canCreateResult = canCreateTask.executeTask( request, session );
		if( !canCreateResult.isResultSuccessful() )
		{
            throw new BaseTeamsException( "message.error.container.unable-to-get-child-assets", "Unable to validate creation of containers" );
		}
		List<ERROR> errors = canCreateResult.getResultObject();
		// Only an empty, non-null list lets creation proceed; a null list goes to the else branch
		// and stores null errors.
		if( errors != null && errors.size() == 0 )
		{
			// Use the metadata model of the container type
			TaskResult<ContainerType> getTypeTaskResult = new GetContainerTypeTask( _container.getContainerTypeId().asString() ).execute( request, session );
			ContainerType type = getTypeTaskResult.getResultObject();
			// The metadata model of the container type replaces any model id the caller set on the
			// container.
			_container.setMetadataModelId(type.getMetadataModelId());

			// trim the container name
			String containerName = _container.getName();
			if( containerName != null )
			{
				_container.setName( containerName.trim() );
			}

			// Create the new asset and entity
			CreateAssetEntitiesTask createTask = new CreateAssetEntitiesTask( new Asset[] { _container } );
			// A one-element array is passed, so the returned entity array is expected to hold at
			// most that one container entity.
			AssetEntity[] entity = (AssetEntity[])createTask.execute( request, session ).getResultObject();

			List<AssetEntity> entityList = Arrays.asList( entity );

			// Assign security policies
			List<SecurityPolicy> policyList = _container.getSecurityPolicyList();
			if( policyList != null && !policyList.isEmpty() )
			{
				AssignSecurityPolicesToNewAssetsTask task = new AssignSecurityPolicesToNewAssetsTask( entityList );
				// The lock requirement and the metadata update flag are switched off for this
				// step, as they are for the metadata save below.
				task.setRequiresAssetLock( false );
				task.setUpdateMetadataFlag( false );
				task.execute( request, session );
			}
			// End Assign Security Policy

			// Save Metadata
			if( _container.getMetadata() != null && !_container.getMetadata().isEmpty() )
			{
				AssetIdentifier[] assets = new AssetIdentifier[entityList.size()];
				for( int i = 0; i < assets.length; i++ )
				{
					AssetEntity ae = entityList.get( i );
					assets[i] = ae.getAsset().getAssetId();
					// Reconciles the asset name with the name field. With no field, the container
					// name is used. An empty field is filled with the container name. Otherwise
					// the field wins: container "Reports" with field value "Q1 Reports" ends up
					// named "Q1 Reports".
					MetadataField assetName = (MetadataField) ae.getAsset().getMetadata().findElementById( MetadataFieldConstants.METADATA_FIELD_ID__ASSET_NAME );
					if( assetName == null )
					{
						ae.getAsset().setName( _container.getName() );
					}
					else if( assetName.getValue().getValue().toString().isEmpty() )
					{
						assetName.setValue( _container.getName() );
						ae.getAsset().setName( _container.getName() );
					}
					else
					{
						ae.getAsset().setName( assetName.getValue().getValue().toString() );
					}

				}
				// Access control descriptors are loaded and attached to each entity before the
				// metadata save that follows uses those entities.
				AssetIdMap<AccessControlDescriptor> asd = AssetEntityStorageManager.getInstance().getAssetSecDescriptorMap( assets, session, request.getStorageContext() );

				for( AssetEntity ae : entityList )
				{
					ae.getAsset().setAccessControlDescriptor( asd.getAssociatedObjectForAssetId( ae.getAsset().getAssetId() ) );
				}
				// save metadata
				SaveIndividualAssetMetadataTask metaTask = new SaveIndividualAssetMetadataTask( entityList );
				// The previous permission-checking flag is kept so it can be restored once the
				// metadata save has run with checking suppressed.
				boolean permCheck = request.isPermissionsCheckingSuppressed();

				// As we already have Asset Entities loaded above, we don't want
				// to reload them again.
				metaTask.setUpdateAssetEntities( false );
				request.setPermissionsCheckingSuppressed( true );

				metaTask.setRequiresAssetLock( false );
				metaTask.setApplyImportValidationRules( true );
				metaTask.setUpdateMetadataFlag(false);
				metaTask.execute( request, session );
				request.setPermissionsCheckingSuppressed( permCheck );
			}
			// End Save Metadata

			// Assign taxonomy
			AssignTermsToAssetsTask assignTask = new AssignTermsToAssetsTask( entityList );
			// Taxonomy assignment runs whether or not metadata was saved, and unlike the earlier
			// steps it leaves the metadata update flag on.
			assignTask.setUpdateMetadataFlag( true );
			assignTask.setRequiresAssetLock( false );
			assignTask.execute( request, session );
			// End Assign Taxonomy

			if( entity.length == 1 )
			{
				ContainerEntity containerEntity = (ContainerEntity) entity[0];
				Container newContainer = containerEntity.getAsset();

				// The tree is chosen as follows. A RootIdentifier parent supplies its own tree id.
				// Any other parent uses the tree of the first link that has it as a child. A
				// parent with no links leaves the public tree.
				TeamsIdentifier treeId = NestedTreeUtils.PUBLIC_TREE_ID;
				if( _parentId instanceof RootIdentifier )
				{
				  RootIdentifier rootId = (RootIdentifier) _parentId;
				  treeId = new TeamsIdentifier(rootId.getTreeId());
				}
				else
				{
                  List<LinkMatrixEntity> parentMatrixEntities = LinkMatrixStorageManager.getInstance().getContainersByChildId(_parentId, request.getStorageContext());
                  if (parentMatrixEntities.size() > 0)
                  {
                    treeId = parentMatrixEntities.get(0).getNode().getTreeDescriptor().getTreeId();
                  }
				}

                // The tree id is stored on the entity and persisted before the append, so the new
                // node is written into the chosen tree.
                containerEntity.getContainerTableEntity().setTreeId(treeId);
				AssetEntityStorageManager.getInstance().updateAssets(new AssetEntity[] { containerEntity }, request.getStorageContext(), session);

	            NestedTreeUtils.UoiList list = new NestedTreeUtils.UoiList( newContainer.getAssetId().asTeamsIdList() );
	            // Goes through the overridable factory so a subclass can supply a different append
	            // task; CREATE_NEW marks this as a creation.
	            AppendChildrenTask appendChildrenTask = getAppendTask(list,_parentId, MenuAction.CREATE_NEW );
				appendChildrenTask.execute( request, session );

				result.setResult( newContainer );

				// The create event carries the parent id as a string and is skipped when the
				// request suppresses events.
				if( !request.isEventSendingSuppressed() )
				{
					ContainerEventUtil.sendCreateContainerEvent( newContainer, _parentId.asString(), session );
				}
			}
		}
		else
		{
			result.setErrors( errors );
		}

		// Return the result
		log.trace( "<<executeTask()" );
		return ContainerUtils.createTaskResult( result );
	}

	/**
	 * Factory for the append task used after creation; subclasses may override it to change how
	 * the new container is linked to its parent.
	 */
	protected AppendChildrenTask getAppendTask(NestedTreeUtils.UoiList list, TeamsIdentifier parentId, MenuAction menuAction )
	{
		AppendChildrenTask appendChildrenTask = new AppendChildrenTask( list, parentId, menuAction );
		return appendChildrenTask;
	}
	protected AppendChildrenTask getAppendTask(NestedTreeUtils.UoiList list, TeamsIdentifier parentId )
	{
		AppendChildrenTask appendChildrenTask = new AppendChildrenTask(list, parentId);
		return appendChildrenTask;
	}
}
