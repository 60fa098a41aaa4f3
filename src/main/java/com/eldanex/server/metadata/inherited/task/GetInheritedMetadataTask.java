/*
 * Builds, for each requested id, a MetadataCollection of the inherited metadata values the current
 * user may see. executeTask reads the user's field restriction ids and translates the ids to
 * original uois. It then looks up container paths and, for each id that has paths, loads inherited
 * value entities, either all of them or only those named in modelToFields. Each entity must pass
 * the source-tree check in canInheritedMetadata and the field restriction check. It then has its
 * value rebuilt from stored text and is added to that id's collection. Ids left with no values get
 * no entry in the map.
 */
package com.eldanex.server.metadata.inherited.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.container.ContainerConstants;
import com.eldanex.container.ContainerPath;
import com.eldanex.container.NestedTreeUtils;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.metadata.MetadataCollection;
import com.eldanex.metadata.MetadataField;
import com.eldanex.metadata.MetadataValue;
import com.eldanex.metadata.inherited.InheritedMetadataFieldValue;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.util.AssetEntityUtil;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.container.entity.ContainerStorageManager;
import com.eldanex.server.container.entity.ContainerTableEntity;
import com.eldanex.server.container.task.ContainerUtils;
import com.eldanex.server.container.task.GetPathTask;
import com.eldanex.server.container.task.TranslateUoisTask;
import com.eldanex.server.metadata.inherited.entity.InheritedMDStorageManager;
import com.eldanex.server.metadata.inherited.entity.InheritedMetadataFieldValueEntity;
import com.eldanex.server.security.field.task.GetFieldRestrictionIdsForUserTask;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Task to retrieve all metadata values inherited by container(s)/asset(s).
 * At present we populate EE asset wise inherited MD values irrespective of its hierarchy.
 */
public class GetInheritedMetadataTask extends TeamsTask<Map<TeamsIdentifier, MetadataCollection>> {
	
		/**
		 * Requested ids; these become the keys of the result map.
		 */
		private AssetIdentifier[] uoiId = null;
		/**
		 * Optional model-to-field-ids filter; null or empty means all inherited values are loaded.
		 */
		private Map<TeamsIdentifier, List<TeamsIdentifier>> modelToFields = null;
		/**
		 * When true, values whose source container lies outside the public tree are dropped, even
		 * from the user's own tree.
		 */
		private boolean _ignorePrivateInheritedMetadata = false;

		/**
		 * Passes a null filter, so every inherited value is loaded, and leaves the
		 * private-metadata flag false.
		 */
		public GetInheritedMetadataTask(AssetIdentifier[] uoiId){
			this(null, uoiId);
		}
		
		public GetInheritedMetadataTask(Map<TeamsIdentifier, List<TeamsIdentifier>> modelToFields, AssetIdentifier[] uoiId){
			this.modelToFields = modelToFields;
			this.uoiId = uoiId;
		}

		/**
		 * The only constructor that can set the private-metadata flag.
		 */
		public GetInheritedMetadataTask(Map<TeamsIdentifier, List<TeamsIdentifier>> modelToFields, AssetIdentifier[] uoiId, boolean ignorePrivateInheritedMetadata){
			this.modelToFields = modelToFields;
			this.uoiId = uoiId;
			_ignorePrivateInheritedMetadata = ignorePrivateInheritedMetadata;
		}

		@Override
		protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
			super.assertParameterNotNull("uoiId", uoiId);
		}
		
		/* (non-Javadoc)
		 * @see com.eldanex.server.common.task.TeamsTask#executeTask(com.eldanex.server.common.task.TaskRequest, com.eldanex.security.SecuritySession)
		 */
		protected TaskResult<java.util.Map<TeamsIdentifier,MetadataCollection>> executeTask(TaskRequest request, SecuritySession session)
				throws BaseTeamsException {

			// The user's restriction ids; a field whose restriction is in this list is hidden
			// unless the user is a system administrator.
			final GetFieldRestrictionIdsForUserTask task = new GetFieldRestrictionIdsForUserTask(session.getUserId());
			List<TeamsNumberIdentifier> restrictions = task.execute(request, session).getResultObject();

			// Sized for every id, though an entry is added only for an id with at least one
			// visible value.
			Map<TeamsIdentifier, MetadataCollection> result = new HashMap<TeamsIdentifier, MetadataCollection>(uoiId.length);
			NestedTreeUtils.UoiList list = new NestedTreeUtils.UoiList(Arrays.asList(uoiId));
			ContainerConstants.ChildFilter childFilter = ContainerConstants.ChildFilter.NONE;
			// If translation yields no original uois, the loop is skipped and an empty map is
			// returned.
			NestedTreeUtils.OriginalUoiList oUoiList = new TranslateUoisTask.UoiToOriginal(list, childFilter).execute(request, session).getResultObject();

			if (!oUoiList.isEmpty())
			{
			    Map<TeamsIdentifier, List<ContainerPath>> paths =
			     new GetPathTask(list, ContainerConstants.ChildFilter.NONE).execute(request, session).getResultObject();

				for (final TeamsIdentifier id : list) {

					// Paths are keyed by the requested id; an id with no path, or an empty path
					// list, gets no values.
					final List<ContainerPath> pathList = paths.get(id);
					if (pathList != null && !pathList.isEmpty()) {

						List<InheritedMetadataFieldValueEntity> mdList = null;

						// Chooses between the unfiltered and the filtered storage query.
						if(modelToFields ==  null || modelToFields.size() == 0){
							mdList = InheritedMDStorageManager.getInstance().getAllInheritedValues(oUoiList, pathList, request.getStorageContext());
						} else {
							mdList = InheritedMDStorageManager.getInstance().getInheritedValues(oUoiList, pathList, modelToFields, request.getStorageContext());
						}

						AssetEntityUtil.isAsset(new AssetIdentifier(id.asString()), request.getStorageContext());
						// Each entity passes two filters in turn: the source container's tree,
						// then the field restriction.
						for(final InheritedMetadataFieldValueEntity entity: mdList) {

							// TODO - Optimize the below method. This may be costly as it goes to the
							//        database for every field value. In case of multiple value, this may get called
							//        multiple times.
							if (canInheritedMetadata(entity.getValue().getValueId().getOriginatorId(), session, request)) {

								MetadataField metadataField = entity.getField().getMdField().getMetadataField();
								TeamsNumberIdentifier restrictionId = metadataField.getRestrictionId();

								// Example: with no restriction the value is kept. With restriction
								// R not in the user's list it is kept. With R in the list, it is
								// kept only for a system administrator.
								if (restrictionId == null || !restrictions.contains(restrictionId)
										|| (restrictionId != null && session.isSystemAdministrator())) {

									InheritedMetadataFieldValue md = entity.getValue();
									// The value object is rebuilt from the entity's stored string
									// data.
									MetadataValue metadataValue = InheritedMDUtils.fromString(entity.getData());
									// The value is set on the field as well as on the element
									// below.
									metadataField.setValue(metadataValue);
									// The element is unlocked with setMutable, filled with field
									// and value, then locked again with makeElementImmutable
									// before it is stored.
									md.setMutable();
									md.setMetadataField(metadataField);
									md.setValue(metadataValue);
									md.makeElementImmutable();

									// Collections are created on the first visible value for an
									// id.
									MetadataCollection collection = result.get(id);
									if(collection == null){
										collection = new MetadataCollection();
										result.put(id, collection);
									}

									collection.addMetadataElement(md);
								}

							}
						}
					}
				}
			}
			return ContainerUtils.createTaskResult(result);
		}
		
		/**
		 * Checks whether metadata may be inherited from the given source container: always for the public tree,
		 * otherwise only from the user's own tree unless private inherited metadata is ignored.
		 */
		private boolean canInheritedMetadata(TeamsIdentifier sourceContainerId, SecuritySession session, TaskRequest request) throws BaseTeamsException {
			boolean canInherit = false;
			// A source container that is not found yields false.
			ContainerTableEntity containerTableEntity = ContainerStorageManager.getInstance().getContainerById(sourceContainerId.getTeamsId(), request.getStorageContext());
			if (containerTableEntity != null) {
				String treeId = containerTableEntity.getTreeId().getTeamsId();
				// Public tree values are inherited whatever the flag says.
				if (treeId.equals(NestedTreeUtils.PUBLIC_TREE_ID.getTeamsId())) {
					canInherit = true; 
				} else if (this._ignorePrivateInheritedMetadata) {
					canInherit = false;
				} else if (treeId.equals(session.getUserId().getTeamsId())){
					canInherit = true;
				}
			}			
			return canInherit;
		}
		
		

}
