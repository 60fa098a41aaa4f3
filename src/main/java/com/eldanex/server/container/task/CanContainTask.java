package com.eldanex.server.container.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.container.ContainerConstants.ChildFilter;
import com.eldanex.container.ContainerConstants.ERROR;
import com.eldanex.container.ContainerConstants.MenuAction;
import com.eldanex.container.ContainerType;
import com.eldanex.container.ListOperationResult;
import com.eldanex.container.NestedTreeUtils;
import com.eldanex.container.NestedTreeUtils.OriginalUoiList;
import com.eldanex.container.NestedTreeUtils.UoiList;
import com.eldanex.container.RootIdentifier;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntityStorageManager;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.container.admin.task.GetContainerTypesTask;
import com.eldanex.server.container.entity.ContainerEntity;
import com.eldanex.server.container.entity.ContainerTableEntity;
import com.eldanex.server.container.entity.ContainerTypeEntity;
import com.eldanex.server.container.entity.ContainmentLinkTypeEntity;
import com.eldanex.server.container.entity.ContainmentLinkTypeStorageManager;
import com.eldanex.server.container.entity.LinkMatrixStorageManager;
import com.eldanex.server.storage.StorageContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Checks which of the given children may be placed under the parent and returns per-child errors
 * plus the valid ones; it only reports and never changes any link.
 */
public class CanContainTask extends TeamsTask<ListOperationResult> {

	private static final Log log = LogFactory
			.getLog(CanContainTask.class);

	private TeamsIdentifier	parentId;
	private NestedTreeUtils.UoiList ignoredParents;
	private TeamsIdentifier	ignoreTree;

	private NestedTreeUtils.UoiList children;
	
	private DataProvider dataProvider;	
	private MenuAction menuAction;
	
	/**
	 * Constructor
	 * 
	 * @param children
	 *            list of children containers to add to parent container
	 * @param ignoreTree
	 *            container tree to ignore when adding container of another tree
	 * @param ignoredParents
	 *            list of parents which should be ignored
	 * @param parentId
	 *            id of parent container id
	 */
	public CanContainTask(NestedTreeUtils.UoiList children,
						  TeamsIdentifier ignoreTree, NestedTreeUtils.UoiList ignoredParents,
						  TeamsIdentifier parentId) {
		this(children, ignoreTree, ignoredParents, parentId, new DefaultDataProvider(), MenuAction.ADD);
	}
	
	/**
	 * Constructor
	 * 
	 * @param children
	 *            list of children containers to add to parent container
	 * @param ignoreTree
	 *            container tree to ignore when adding container of another tree
	 * @param ignoredParents
	 *            list of parents which should be ignored
	 * @param parentId
	 *            id of parent container id
	 * @param menuAction
	 *            menu action which reflects current operation.
	 */
	public CanContainTask(NestedTreeUtils.UoiList children,
						  TeamsIdentifier ignoreTree, NestedTreeUtils.UoiList ignoredParents,
						  TeamsIdentifier parentId, MenuAction menuAction) {
		this(children, ignoreTree, ignoredParents, parentId, new DefaultDataProvider(), menuAction);
	}	

	/**
	 * The data provider is injectable so the database lookups can be replaced; the public
	 * constructors always use DefaultDataProvider, and menuAction defaults to ADD.
	 */
	protected CanContainTask(NestedTreeUtils.UoiList children,
			TeamsIdentifier ignoreTree, NestedTreeUtils.UoiList ignoredParents,
			TeamsIdentifier parentId, DataProvider dataProvider, MenuAction menuAction) {
		this.children = children;
		this.ignoreTree = ignoreTree;
		this.ignoredParents = ignoredParents;
		this.parentId = parentId;
		
		this.dataProvider = dataProvider;
		this.menuAction = menuAction;
	}

	/**
	 * Checks whether the children can be added to the parent container.
	 * 
	 * @param request
	 *            the TaskRequest object
	 * @param session
	 *            the security session
	 * @return the result of executing the method
	 * @see com.eldanex.server.common.task.TeamsTask#executeTask(com.eldanex.server.common.task.TaskRequest,
	 *      com.eldanex.security.SecuritySession)
	 */
	@Override
	protected TaskResult<ListOperationResult> executeTask(
			TaskRequest request, SecuritySession session)
			throws BaseTeamsException {
		ListOperationResult result = new ListOperationResult();
		boolean isRoot = false;
		boolean detachedRoot = false;
		ContainerEntity parent = null;
		ContainerTypeEntity parentTypeEntity = null;
		StorageContext context = request.getStorageContext();
		Map<TeamsIdentifier, ContainmentLinkTypeEntity> containmentMap =
				new HashMap<TeamsIdentifier, ContainmentLinkTypeEntity>();
		TeamsIdentifier realParentId;
		isRoot = parentId instanceof RootIdentifier;


		// A RootIdentifier parent has no container entity, so parent and parentTypeEntity stay
		// null on this path and every later use of them must be guarded by !isRoot.
		if (isRoot) {
			detachedRoot = ((RootIdentifier) parentId).isDetached();
			realParentId = parentId;
			log.debug("this is root");
		} else {
			// we get parent container ACD
			log.debug(">> parent container");
			// Any lookup failure is only logged and folded into the "not found" error below, so
			// the caller sees one error whatever the cause.
			try {
				parent = dataProvider.getParentContainer(context, session, parentId);
			} catch (Exception e) {
				log.debug("Getting parent container failed", e);
			}
			if (parent == null) {
                throw new BaseTeamsException("message.error.container.default", "Parent container not found");
            }

			// check parent for content edit permission
			if (!parent.getAsset().getAccessControlDescriptor().hasPermission(ChildFilter.PERMISSION_CONTENTEDIT.getPermission())) {
				throw new BaseTeamsException("message.error.container.default", "You don't have permission to edit containers content");
			}

			// get container type for a specified configuration
			parentTypeEntity = parent.getContainerTableEntity().getContainerType();

			if (parentTypeEntity == null || parentTypeEntity.getContainerType() == null) {
				throw new BaseTeamsException("message.error.container.default", "Container type for parent container not found");
			}

            // The containment map is filled only for parents whose type restricts child types; it
            // is keyed by child container type id and later supplies the link type recorded for
            // each valid child.
            if (parentTypeEntity.getContainerType().isContainerChildrenRestricted()) {
                ContainmentLinkTypeStorageManager instance = ContainmentLinkTypeStorageManager.getInstance();
                List<ContainmentLinkTypeEntity> children = instance.getEntitiesByParentId(parentTypeEntity.getEntityId().asTeamsIdList(), context);
                for (ContainmentLinkTypeEntity c : children) {
                    containmentMap.put(c.getChild(), c);
                }
            }

			log.debug(">> got parent container");			
			// From here on the parent is compared by its original id, because children, existing
			// children and ancestors are all translated to original ids.
			realParentId = parent.getOriginalUoiId();
		}

        // translate children and non-root ignored parents to original ids
		NestedTreeUtils.UoiList idsToTranslate = new NestedTreeUtils.UoiList(children.size() + (ignoredParents != null ? ignoredParents.size() : 0));
		// Children and non-root ignored parents are translated in one call; root ids cannot be
		// translated and are set aside in ignoredRoots instead.
		idsToTranslate.addAll(children);
		List<RootIdentifier> ignoredRoots = new ArrayList<RootIdentifier>();
		if (ignoredParents != null) {
			for (TeamsIdentifier id : ignoredParents) {
				if (id instanceof RootIdentifier) {
					ignoredRoots.add((RootIdentifier) id);
				} else {
					idsToTranslate.add(id);
				}
			}
		}
		

		// get original UOI ids
        NestedTreeUtils.OriginalUoiList originalUoiIds = dataProvider.getOriginalUoiIdMap(request, session, idsToTranslate, ChildFilter.PERMISSION_VIEW);

		// get existing children of the parent (originalUOIs)
		Set<TeamsIdentifier> exisitingChildren = dataProvider.getCurrentChildren(context, session, realParentId, originalUoiIds);
		// drop the children that already exist under the parent
		originalUoiIds.removeAll(exisitingChildren);


		//get all containers with input ids

		List<ContainerTableEntity> containers = dataProvider.getContainerTableObjects(context, session, originalUoiIds);

		// Child types and the parent type are fetched together below in one GetContainerTypesTask
		// call rather than one call per container.
		Map<String, ContainerType> containerTypeMap = new HashMap<String, ContainerType>();

		// a Map whose key = entity id, value = container table object
		Map<TeamsIdentifier, ContainerTableEntity> ctMap = new HashMap<TeamsIdentifier, ContainerTableEntity>(containers.size());
		/*Set of container ids whose isRestrictedToHaveSingleParent == true*/
		OriginalUoiList containersToCheckParents = new OriginalUoiList();
		/* set of container type ids that a list of containers above belongs to */
		Set<String> containerTypeIds = new HashSet<String>();

		// The parent's own type id is added so the restriction check later finds parentType in
		// containerTypeMap.
		if (!isRoot) {
			containerTypeIds.add(parent.getContainerTableEntity().getContainerTypeId().asString());
		}

		// Only ids found here are containers; any translated child missing from ctMap is handled
		// as a plain asset in the loop below.
		for (ContainerTableEntity c : containers) {
			ctMap.put(c.getEntityId(), c);
			containerTypeIds.add(c.getContainerTypeId().asString());

			if (c.getContainerType().getContainerType().isRestrictedToHaveSingleParent()) {
				containersToCheckParents.add(c.getEntityId());
			}
		}

		// Skips the type lookup when there is no parent type and no child container, as when a
		// root receives only assets.
		if (!containerTypeIds.isEmpty()) {
			List<String> ct_ids = new ArrayList<String>(containerTypeIds);

			GetContainerTypesTask task = new GetContainerTypesTask(ct_ids);
			Map<String, ContainerType> typeMap = task.execute(request,session).getResultObject();
			containerTypeMap.putAll(typeMap);
		}

		// check the parents for single parent ACTs
		// here we should not check parents for ids that are in ignoredParents list
		Set<TeamsIdentifier> haveParentsSet = dataProvider.getContainersWithParents(context, session, containersToCheckParents);
		// An ignored parent that is also a child does not count as already having a parent, so the
		// single-parent rule does not reject it.
		if (ignoredParents != null) {
			for (TeamsIdentifier t : ignoredParents) {
				TeamsIdentifier originalId = originalUoiIds.getOriginalId(t.asString());
				if (originalId != null) {
					haveParentsSet.remove(originalId);
				}
			}
		}

		//get existing parents
		Set<TeamsIdentifier> exisitingParents;
		if (!isRoot) {
			exisitingParents = dataProvider.retrieveParentIds(context, realParentId);
		} else {
			exisitingParents = new HashSet<TeamsIdentifier>();
		}

        // The parent's tree is needed only by the WRONG_TREE check; for a root it comes from the
        // RootIdentifier itself.
        TeamsIdentifier parentTree = null;
        if (isRoot) {
            parentTree = new TeamsIdentifier(((RootIdentifier) parentId).getTreeId());
        } else {
            parentTree = parent.getContainerTableEntity().getTreeId();
        }

        // A second translation filtered by edit-parents permission: a child present in the view
        // list but absent here lacks that permission.
        OriginalUoiList childrenWithEditParents = dataProvider.getOriginalUoiIdMap(request, session, children, ChildFilter.PERMISSION_EDITPARENTS);
        TeamsIdentifier containmentLinkTypeId = null;

		// Errors accumulate per child; NOT_EXIST and EXISTING_CHILD skip all other checks, while
		// the rest can add several errors to the same child.
		for (TeamsIdentifier uoiId : children) {
            TeamsIdentifier originalUoiId = originalUoiIds.getOriginalId(uoiId.getTeamsId());
            // child not found or not visible
            if (originalUoiId == null) {
                result.appendError(uoiId, ERROR.NOT_EXIST);
                continue;
            }

            if (exisitingChildren.contains(originalUoiId)) {
                //report invalid container that already exists as a child
                result.appendError(uoiId, ERROR.EXISTING_CHILD);
                continue;
            }

			// Newly created children are exempt from the edit-parents check.
			if (!menuAction.equals(MenuAction.CREATE_NEW) &&
					childrenWithEditParents.getOriginalId(uoiId.getTeamsId()) == null) {
				result.appendError(uoiId, ERROR.NO_EDIT_PARENTS);
			}


            // Reset per child so a link type set for an earlier child does not leak into a later
            // one.
            containmentLinkTypeId = null;
            // check it it's a container and get it by original id
			ContainerTableEntity container = ctMap.get(originalUoiId);

			// we check if it's a container here
            boolean isContainer = container != null;
			// A non-container child is refused under a root, and under a parent whose type does
			// not accept assets.
			if (!isContainer) {
				if (!isRoot && !parentTypeEntity.getContainerType().isAssets()) {
					result.appendError(uoiId, ERROR.ASSET_NOT_ALLOWED);
				}
                // check if we created new root but the element is not container
                if (isRoot && !isContainer) {
                    result.appendError(uoiId, ERROR.CANT_BE_ROOT);
                }
			} else {
				ContainerType containerType = containerTypeMap.get(container.getContainerType().getEntityId().asString());
	            if (containerType == null) {
	                throw new BaseTeamsException("message.error.container.type.unable-to-get-container-type-entities-for-ids"
	                        , "Container type for child container not found");
	            }

	            // check the parent container type restrictions
	            if (!isRoot) {
	                ContainerType parentType = containerTypeMap.get(parentTypeEntity.getEntityId().asString());
	                if (parentType == null) {
	                    throw new BaseTeamsException("message.error.container.type.unable-to-get-container-type-entities-for-ids", "Container type for parent container not found");
	                }
	                // When the child type is allowed, its containment link type is recorded; this
	                // relies on containmentMap holding an entry for every allowed child type,
	                // since a missing entry would throw here.
	                if (parentType.isContainerChildrenRestricted()) {
	                    // parent restricts the types of its child containers
	                    if (parentType.getChildTypes() == null || !parentType.getChildTypes().contains(containerType.getId())) {
	                        // if container that we try to add is not in the list - barf
	                        result.appendError(uoiId, ERROR.CONTAINER_TYPE_NOT_ALLOWED);
	                    } else if (parentType.isContainerChildrenRestricted()) {
	                        ContainmentLinkTypeEntity containmentLinkType = containmentMap.get(containerType.getId());
	                        containmentLinkTypeId = containmentLinkType.getId();
	                    }
	                }

	                // check for circular: the child must be neither the parent nor one of its ancestors
	                if (exisitingParents.contains(originalUoiId) || realParentId.equals(originalUoiId)) {
	                    result.appendError(uoiId, ERROR.CIRCULAR);
	                }
	            }

	            // we can create root only from container of root type
	            if (isRoot && !containerType.isRoot()) {
	                result.appendError(uoiId, ERROR.CANT_BE_ROOT);
	            }

	            // check the single parent restriction
	            if (containerType.isRestrictedToHaveSingleParent()) {
	                if (haveParentsSet.contains(originalUoiId)) {
	                    result.appendError(uoiId, ERROR.SINGLE_PARENT);
	                }
	            }

	            // when adding, containers of another tree are only allowed from the ignored tree
	            if (menuAction.equals(MenuAction.ADD) && container.getTreeId() != null
	                    && !container.getTreeId().equalsId(parentTree) && (ignoreTree == null || !container.getTreeId().equalsId(ignoreTree))) {
	                result.appendError(uoiId, ERROR.WRONG_TREE);
	            }
			}


            // A child becomes valid only when no earlier step recorded any error for it.
            if (result.getError(uoiId) == null) {
                // it has no errors the add it to valid list
                result.addValidChild(isContainer, originalUoiId,uoiId, containmentLinkTypeId);
            }
		}

		TaskResult<ListOperationResult> r = new TaskResult<ListOperationResult>();
		r.setResultObject(result);
		log.trace(">> can contain end");
		return r;
	}

	/**
	 * This task method should ensure that the request and parameters are
	 * properly populated and not null for tasks that require them.
	 * 
	 * @param request
	 *            the TaskRequest object
	 * @param session
	 *            the security session
	 * @throws BaseTeamsException
	 *             if validation failed
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		// The child list must hold at least one id; ignoreTree and ignoredParents may be null.
		super.assertParameterNotNull( "Child id list", this.children );
		super.assertListNotEmpty( "Child id list", this.children );
		super.assertParameterNotNull( "Parent Container Id", this.parentId );
		super.assertParameterNotNull( " MenuAction ", this.menuAction);
	}
	

	/**
	 * Data from database
	 * */
	interface DataProvider {
		ContainerEntity getParentContainer(StorageContext context, SecuritySession session, TeamsIdentifier parentId) throws BaseTeamsException;
		Set<TeamsIdentifier> retrieveParentIds(StorageContext context, TeamsIdentifier entityId) throws BaseTeamsException;
		Set<TeamsIdentifier> getContainersWithParents(StorageContext context, SecuritySession session, OriginalUoiList containersToCheckParents) throws BaseTeamsException;
		List<ContainerTableEntity> getContainerTableObjects(StorageContext context, SecuritySession session, OriginalUoiList newChildrenList) throws BaseTeamsException;
		Set<TeamsIdentifier> getCurrentChildren(StorageContext context, SecuritySession session, TeamsIdentifier parentId, OriginalUoiList newChildrenList) throws BaseTeamsException;
		OriginalUoiList getOriginalUoiIdMap(TaskRequest request, SecuritySession session,
                               UoiList children, ChildFilter childFilter)
								
		throws BaseTeamsException;
	}
	
	/**
	 * Lookups go directly to the storage managers; the session is passed on only for the
	 * translation and parent-asset calls.
	 */
	private static class DefaultDataProvider implements DataProvider {
		private LinkMatrixStorageManager smLinkMatrix;
		private AssetEntityStorageManager smAsset;
		
		private DefaultDataProvider() {
			smLinkMatrix = LinkMatrixStorageManager.getInstance();
			smAsset = AssetEntityStorageManager.getInstance();
		}

		public List<ContainerTableEntity> getContainerTableObjects(StorageContext context, SecuritySession session, OriginalUoiList newChildrenList)  throws BaseTeamsException {
			return smLinkMatrix.getContainerTableObjects(context, newChildrenList);
		}

		public Set<TeamsIdentifier> getContainersWithParents(StorageContext context, SecuritySession session, OriginalUoiList containersToCheckParents) throws BaseTeamsException {
			return smLinkMatrix.getContainersWithParents(context, containersToCheckParents);
		}

		public Set<TeamsIdentifier> getCurrentChildren(StorageContext context, SecuritySession session, TeamsIdentifier parentId,
                                                       OriginalUoiList newChildrenList)
																throws BaseTeamsException {
			return smLinkMatrix.getCurrentChildren(parentId, context, newChildrenList);
		}

        @Override
        public OriginalUoiList getOriginalUoiIdMap(TaskRequest request, SecuritySession session, UoiList children, ChildFilter childFilter) throws BaseTeamsException {
            return new TranslateUoisTask.UoiToOriginal(children, childFilter).execute(request, session).getResultObject();
        }

        public Set<TeamsIdentifier> retrieveParentIds(StorageContext context, TeamsIdentifier entityId) throws BaseTeamsException {
			return smLinkMatrix.retrieveParentIds(entityId, context);
		}


        @Override
		public ContainerEntity getParentContainer(StorageContext context, SecuritySession session, TeamsIdentifier parentId) throws BaseTeamsException {
            return (ContainerEntity)smAsset.retrieveAssetById(context, new AssetIdentifier(parentId.getTeamsId()), session);
		}
	}	
		

}
