/*
 * Gathers the metadata values that assets or containers inherit from their parent containers,
 * grouped per parent for each requested id. For each id it resolves container paths and loads the
 * inherited value entities. It keeps only values from containers the user may inherit from and
 * whose field restriction does not hide them. It then walks each path's parents to build one
 * InheritedMetadataCollection per source container. Container rows are cached in a map shared
 * across all requested ids, and fetched container paths are stored in a field that later runs of
 * the same object reuse.
 */
package com.eldanex.server.metadata.inherited.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.container.ContainerConstants;
import com.eldanex.container.ContainerPath;
import com.eldanex.container.ContainerType;
import com.eldanex.container.LightContainer;
import com.eldanex.container.NestedTreeUtils;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.metadata.MetadataField;
import com.eldanex.metadata.MetadataValue;
import com.eldanex.metadata.inherited.InheritedMetadataCollection;
import com.eldanex.metadata.inherited.InheritedMetadataFieldValue;
import com.eldanex.security.SecuritySession;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Task to retrieve all metadata values collection inherited by container(s)/asset(s),
 * grouped by the parent container they are inherited from.
 */
public class GetInheritedMetadataCollectionTask extends TeamsTask<Map<TeamsIdentifier, List<InheritedMetadataCollection>>> {
	
		private static final Log log = LogFactory.getLog(GetInheritedMetadataCollectionTask.class);
		
		private AssetIdentifier[] uoiId = null;
		/**
		 * Maps a model id to the field ids to load; null or empty means every inherited value is
		 * loaded.
		 */
		private Map<TeamsIdentifier, List<TeamsIdentifier>> modelToFields = null;
		/**
		 * When true, only values from containers in the public tree are kept.
		 */
		private boolean ignorePrivateInheritedMetadata = false;
		/**
		 * Container paths keyed by requested id; if null at run time they are fetched and kept
		 * here.
		 */
		private Map<TeamsIdentifier, List<ContainerPath>> containerPaths = null; 

		public GetInheritedMetadataCollectionTask(AssetIdentifier[] uoiId){
			this(null, uoiId);
		}
		
		public GetInheritedMetadataCollectionTask(Map<TeamsIdentifier, List<TeamsIdentifier>> modelToFields, AssetIdentifier[] uoiId){
			this.modelToFields = modelToFields;
			this.uoiId = uoiId;
		}

		public GetInheritedMetadataCollectionTask(Map<TeamsIdentifier, List<TeamsIdentifier>> modelToFields, AssetIdentifier[] uoiId, boolean ignorePrivateInheritedMetadata){
			this.modelToFields = modelToFields;
			this.uoiId = uoiId;
			this.ignorePrivateInheritedMetadata = ignorePrivateInheritedMetadata;
		}

		public GetInheritedMetadataCollectionTask(Map<TeamsIdentifier, List<TeamsIdentifier>> modelToFields, AssetIdentifier[] uoiId, Map<TeamsIdentifier, List<ContainerPath>> containerPaths, boolean ignorePrivateInheritedMetadata){
			this.modelToFields = modelToFields;
			this.uoiId = uoiId;
			this.containerPaths = containerPaths;
			this.ignorePrivateInheritedMetadata = ignorePrivateInheritedMetadata;
		}

		@Override
		protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
			super.assertParameterNotNull("uoiId", uoiId);
		}
		
		/* (non-Javadoc)
		 * @see com.eldanex.server.common.task.TeamsTask#executeTask(com.eldanex.server.common.task.TaskRequest, com.eldanex.security.SecuritySession)
		 */
		protected TaskResult<Map<TeamsIdentifier,List<InheritedMetadataCollection>>> executeTask(TaskRequest request, SecuritySession session)
				throws BaseTeamsException {
			log.debug(">>executeTask()");

			final GetFieldRestrictionIdsForUserTask task = new GetFieldRestrictionIdsForUserTask(session.getUserId());
			// Field restriction ids returned for the current user. A field whose restriction id is
			// in this list is dropped unless the user is a system administrator.
			List<TeamsNumberIdentifier> restrictions = (List<TeamsNumberIdentifier>)task.execute(request, session).getResultObject();

			Map<TeamsIdentifier, List<InheritedMetadataCollection>> result = new HashMap<TeamsIdentifier, List<InheritedMetadataCollection>>(uoiId.length);
			// Caches container rows by id across all requested ids, so each found source container
			// is read once per run.
			Map<TeamsIdentifier, ContainerTableEntity> idToContainerTableEntityMap = new HashMap<TeamsIdentifier, ContainerTableEntity>();
			NestedTreeUtils.UoiList list = new NestedTreeUtils.UoiList(Arrays.asList(uoiId));
			ContainerConstants.ChildFilter childFilter = ContainerConstants.ChildFilter.NONE;
			// The requested ids are translated to their original ids; if none remain, the result
			// is an empty map.
			NestedTreeUtils.OriginalUoiList oUoiList = (NestedTreeUtils.OriginalUoiList) new TranslateUoisTask.UoiToOriginal(list, childFilter).execute(request, session).getResultObject();

			if (!oUoiList.isEmpty())
			{
			     // Paths are fetched only when none were supplied, and the fetched map stays in
			     // the field, so running the same task object again reuses it.
			     if (containerPaths == null) {
                        containerPaths = (Map<TeamsIdentifier, List<ContainerPath>>)
                         new GetPathTask(list, ContainerConstants.ChildFilter.NONE).execute(request, session).getResultObject();
                 }

				for (final TeamsIdentifier id : list) {

					final List<ContainerPath> pathList = containerPaths.get(id);
					if (pathList != null && !pathList.isEmpty()) {

						List<InheritedMetadataFieldValueEntity> mdList = null;

						// A null or empty modelToFields loads every inherited value; otherwise
						// only the listed fields are loaded. Both queries receive the whole
						// translated id list together with this id's paths.
						if(modelToFields ==  null || modelToFields.size() == 0){
							mdList = InheritedMDStorageManager.getInstance().getAllInheritedValues(oUoiList, pathList, request.getStorageContext());
						} else {
							mdList = InheritedMDStorageManager.getInstance().getInheritedValues(oUoiList, pathList, modelToFields, request.getStorageContext());
						}
						Map<TeamsIdentifier, List<InheritedMetadataFieldValue>> containerToInheritedFieldValueListMap = new HashMap<TeamsIdentifier, List<InheritedMetadataFieldValue>>();
						for(final InheritedMetadataFieldValueEntity entity: mdList) {
							// The originator id is the container the value was inherited from, and
							// it is the key used for grouping below.
							TeamsIdentifier containerId = entity.getValue().getValueId().getOriginatorId() ;
							ContainerTableEntity containerTableEntity = idToContainerTableEntityMap.get(containerId);
							if(containerTableEntity == null) {
								containerTableEntity = ContainerStorageManager.getInstance().getContainerById(containerId.getTeamsId(), request.getStorageContext());
								idToContainerTableEntityMap.put(containerId, containerTableEntity);
							}
							if (canInheritedMetadata(containerTableEntity, session, request)) {
								// The field is cloned so that setting the value below does not
								// change the field object held by the entity.
								MetadataField metadataField = (MetadataField)entity.getField().getMdField().getMetadataField().clone();
								TeamsNumberIdentifier restrictionId = (TeamsNumberIdentifier)metadataField.getRestrictionId();

								// A field is kept when it has no restriction, when its restriction
								// is not in the user's list, or when the user is a system
								// administrator. For example, restriction 7 with list [7] is
								// dropped for an ordinary user and kept for an administrator.
								if (restrictionId == null || !restrictions.contains(restrictionId)
										|| (restrictionId != null && session.isSystemAdministrator())) {
									InheritedMetadataFieldValue md = entity.getValue();
									MetadataValue metadataValue = InheritedMDUtils.fromString(entity.getData());
									metadataField.setValue(metadataValue);
									// The value is made mutable for these updates and immutable
									// again once they are done.
									md.setMutable();
									md.setMetadataField(metadataField);
									md.setValue(metadataValue);
									md.makeElementImmutable();
									List<InheritedMetadataFieldValue> inheritedMetadataFieldValues = containerToInheritedFieldValueListMap.get(containerId);
									if(inheritedMetadataFieldValues == null) {
										inheritedMetadataFieldValues = new ArrayList<InheritedMetadataFieldValue>();
										containerToInheritedFieldValueListMap.put(containerId, inheritedMetadataFieldValues);
									}
										inheritedMetadataFieldValues.add(md);
									}


							}
						}

						// Parents are visited in path order, so collections appear in that order.
						// Removing each parent's entry after its visit means a parent shared by
						// several paths, such as A in paths A/B and A/C, yields only one
						// collection.
						for(ContainerPath path : pathList) {
							for(LightContainer lightContainer : path.getParents()) {
								List<InheritedMetadataFieldValue> inheritedMetadataFieldValues = containerToInheritedFieldValueListMap.get(new TeamsIdentifier(lightContainer.getId().asString()));
								if(inheritedMetadataFieldValues != null && inheritedMetadataFieldValues.size() > 0) {
									List<InheritedMetadataCollection> inheritedMetadataCollections = result.get(id);
									if(inheritedMetadataCollections == null) {
										inheritedMetadataCollections = new ArrayList<InheritedMetadataCollection>();
										result.put(id, inheritedMetadataCollections);
									}
									// This lookup finds a row because values are grouped only
									// after their container row was fetched and passed the
									// inheritance check.
									ContainerType containerType = idToContainerTableEntityMap.get(new TeamsIdentifier(lightContainer.getId().asString())).getContainerType().getContainerType();
									InheritedMetadataCollection inheritedMetadataCollection = new InheritedMetadataCollection();
									inheritedMetadataCollection.setContainerName(lightContainer.getName());
									inheritedMetadataCollection.setContainerId(lightContainer.getId());
									inheritedMetadataCollection.setContainerTypeId(containerType.getId());
									inheritedMetadataCollection.setContainerTypeName(containerType.getName());
									inheritedMetadataCollection.setInheritedMetadataValues(inheritedMetadataFieldValues);
									inheritedMetadataCollections.add(inheritedMetadataCollection);
								}
								containerToInheritedFieldValueListMap.remove(new TeamsIdentifier(lightContainer.getId().asString()));
							}
						}
					}
				}
			}

			log.debug("<<executeTask()");
			return ContainerUtils.createTaskResult(result);
		}
		
		/**
		 * Checks whether metadata may be inherited from the given container: always for the public tree,
		 * otherwise only from the user's own tree unless private inherited metadata is ignored.
		 */
		private boolean canInheritedMetadata(ContainerTableEntity containerTableEntity, SecuritySession session, TaskRequest request) throws BaseTeamsException {
			// A container that is not found yields false; a private tree counts only when its id
			// equals the user's id.
			boolean canInherit = false;
			if (containerTableEntity != null) {
				String treeId = containerTableEntity.getTreeId().getTeamsId();
				if (treeId.equals(NestedTreeUtils.PUBLIC_TREE_ID.getTeamsId())) {
					canInherit = true; 
				} else if (this.ignorePrivateInheritedMetadata) {
					canInherit = false;
				} else if (treeId.equals(session.getUserId().getTeamsId())){
					canInherit = true;
				}
			}			
			return canInherit;
		}
		
		

}
