package com.eldanex.server.container.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.container.ContainerConstants;
import com.eldanex.container.NestedTreeUtils;
import com.eldanex.container.RelatedContainersRequest;
import com.eldanex.container.RootIdentifier;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.container.entity.ContainerRelation;
import com.eldanex.server.container.entity.LinkMatrixStorageManager;
import com.eldanex.server.storage.StorageContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Retrieves children, parents and/or siblings of the specified containers. The
 * container ids may be {@link RootIdentifier}s.
 * <p>
 * Children of the root are container ids that have no parent. A real root does
 * so it is in fact a child of root. When we want all children of root all
 * children including the real root id must be returned. When we want all parents
 * of all containers all containers without a parent are being requested.
 * 
 * @return Map of containers with the list of relation to the source containers,
 * for example (Cont1 --> Cont2), Cont1 is SRC and Cont2 are Related.
 *
 */
public class RetrieveRelatedContainersTask extends TeamsTask<Map<TeamsIdentifier, List<TeamsIdentifier>>> {
	
	/** The relations to retrieve */
	private RelatedContainersRequest filter;
	/** The source containers for which the relation must be yielded */
	private List<TeamsIdentifier> sourceIds;
	
	/**
	 * Retrieves ids of related containers filtered by relation type.
	 * @param filter Relation type. Only family types are allowed
	 * @param sourceIds Source ids to return the relation with.
	 */
	public RetrieveRelatedContainersTask(RelatedContainersRequest filter, List<TeamsIdentifier> sourceIds) {
		this.filter = filter;
		this.sourceIds = sourceIds;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected TaskResult<Map<TeamsIdentifier, List<TeamsIdentifier>>> executeTask(
			TaskRequest request, SecuritySession session)
			throws BaseTeamsException {
		
		NestedTreeUtils.UoiList list = new NestedTreeUtils.UoiList();
		List<RootIdentifier> roots = new ArrayList<RootIdentifier>();
		
		// Root identifiers cannot be resolved like real containers, so they are split out and
		// handled separately.
		for (TeamsIdentifier a : sourceIds) {
			if (a instanceof RootIdentifier) {
				roots.add((RootIdentifier) a);
			} else {
				list.add(a);
			}
		}
		
		List<ContainerRelation> relatedIds = new ArrayList<ContainerRelation>();
		StorageContext context = request.getStorageContext();
		
		//Containers that have an actual parent
		if (list.size() > 0) {
			// Real ids are first translated to their stored original ids, filtered by view
			// permission, before relations are looked up.
			NestedTreeUtils.OriginalUoiList originalList = new TranslateUoisTask.UoiToOriginal(list, ContainerConstants.ChildFilter.PERMISSION_VIEW).
					execute(request, session).getResultObject();
			
			List<ContainerRelation> nonRoots = LinkMatrixStorageManager.getInstance().getRelatedIds(originalList, filter, context);
			if (nonRoots != null) {
				relatedIds.addAll(nonRoots);
			}
		}
		
		// Roots only contribute to a CHILDREN request; for any other relation type a root source
		// ends up with an empty list.
		if (filter.getRelation() == ContainerConstants.RelationType.CHILDREN) {
			for (RootIdentifier r : roots) {
				List<ContainerRelation> rootChildIds = LinkMatrixStorageManager.getInstance().getRootChildIds(r, filter, context);
				if (rootChildIds != null) {
					relatedIds.addAll(rootChildIds);
				}
			}
		}
		
		//Get UOIs
		NestedTreeUtils.OriginalUoiList resultIds = new NestedTreeUtils.OriginalUoiList(relatedIds.size());
		// Both ends of every relation are collected so that a single translation call can map them
		// back. A null end means a root and is not translated.
		for (ContainerRelation r : relatedIds) {
			if (r.getRelated() != null) {
				resultIds.add(r.getRelated());
			}
			if (r.getSrc() != null) {
				resultIds.add(r.getSrc());
			}
		}
		
		NestedTreeUtils.UoiList ids = new TranslateUoisTask.OriginalToUoi(resultIds, ContainerConstants.ChildFilter.PERMISSION_VIEW).
				execute(request, session).getResultObject();
		
		//Create result
		Map<TeamsIdentifier, List<TeamsIdentifier>> result = new HashMap<TeamsIdentifier, List<TeamsIdentifier>>(sourceIds.size());
		for (TeamsIdentifier a : sourceIds) {
			result.put(a, new ArrayList<TeamsIdentifier>());
		}
		
		for (ContainerRelation r : relatedIds) {
			TeamsIdentifier src = getRealUoiId(ids, r, r.getSrc());
			List<TeamsIdentifier> relatedList = result.get(src); //root or container
			// A relation whose source is not one of the requested ids is skipped; this happens
			// when a root was asked for and the relation's source is a real container.
			if (relatedList == null) {
				continue; //we asked for the root, the src is a container
			}
			relatedList.add(getRealUoiId(ids, r, r.getRelated()));
		}
		
		return ContainerUtils.createTaskResult(result);
	}

	/**
	 * Maps a stored id back to its visible id. A null id stands for the tree root and becomes a
	 * RootIdentifier built from the relation's tree id and detached flag.
	 */
	private TeamsIdentifier getRealUoiId(NestedTreeUtils.UoiList ids, ContainerRelation r, TeamsIdentifier originalId) {
		TeamsIdentifier result;
		if (originalId == null) {
			result = new RootIdentifier(r.getTreeDescriptor().getTreeId().asString(), r.getTreeDescriptor().isDetached());
		} else {
			result = ids.getUoiId(originalId);
		}
		
		return result;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		// The filter is checked before its relation, because reading the relation from a null
		// filter would throw.
		super.assertParameterNotNull("Related Container Filter", filter);
		super.assertParameterNotNull("Relation type", filter.getRelation());
		super.assertParameterNotNull("Source containers", sourceIds);
	}

}
