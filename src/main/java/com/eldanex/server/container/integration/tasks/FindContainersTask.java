/*
 * Resolves a list of nested-interval positions in one tree to the asset identifiers of the
 * containers at those positions. Each position becomes a LinkMatrixSearch keyed by a11, a21 and
 * the task's tree descriptor. All searches are fetched in one storage call and indexed by search,
 * and their child ids are translated from original to UOI form in a single batch. The result is
 * then built by walking the input again, so the output order follows the input list.
 * validateRequestAndParameters requires a tree descriptor and a non-empty list.
 */
package com.eldanex.server.container.integration.tasks;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.container.ContainerConstants;
import com.eldanex.container.LinkMatrix;
import com.eldanex.container.LinkMatrixSearch;
import com.eldanex.container.NestedIntervalData;
import com.eldanex.container.NestedTreeUtils;
import com.eldanex.container.TreeDescriptor;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.container.entity.LinkMatrixEntity;
import com.eldanex.server.container.entity.LinkMatrixStorageManager;
import com.eldanex.server.container.task.ContainerUtils;
import com.eldanex.server.container.task.TranslateUoisTask;
import com.eldanex.server.storage.StorageContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FindContainersTask extends TeamsTask<List<AssetIdentifier>> {
	private List<NestedIntervalData> data;
	private TreeDescriptor treeId;
	
	public FindContainersTask(TreeDescriptor treeId, List<NestedIntervalData> data) throws BaseTeamsException {
		this.data = data;
		this.treeId = treeId;
	}
	
	@Override
	protected TaskResult<List<AssetIdentifier>> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		
		StorageContext context = request.getStorageContext();
		// The set collapses duplicate positions so each is fetched once; duplicates still appear
		// in the result because the final loop walks data.
		Set<LinkMatrixSearch> list = new HashSet<LinkMatrixSearch>(data.size());
		for (NestedIntervalData d : data) {
			LinkMatrixSearch search = createSearchObject(d);
			list.add(search);
		}
		//fetching persistent data
		List<LinkMatrixEntity> res = LinkMatrixStorageManager.getInstance().retrieveLinkMatrixes(list, context);
		
		//creating persistent map
		Map<LinkMatrixSearch, LinkMatrix> map = new HashMap<LinkMatrixSearch, LinkMatrix>(res.size());
		for (LinkMatrixEntity lm : res) {
			// Lookup by search relies on LinkMatrixSearch equals and hashCode matching between the
			// stored search and the key rebuilt by createSearchObject.
			map.put(lm.getSearch(), lm.getNode());
		}
		
		//creating id list to translate
		NestedTreeUtils.OriginalUoiList ids = new NestedTreeUtils.OriginalUoiList(data.size());
		for (LinkMatrixEntity l : res) {
			ids.add(l.getNode().getChildId());
		}

		// One translation call covers all child ids instead of one round trip per position.
		NestedTreeUtils.UoiList containerIds = new TranslateUoisTask.OriginalToUoi(ids, ContainerConstants.ChildFilter.NONE).execute(request, session).getResultObject();
		
		List<AssetIdentifier> result = new ArrayList<AssetIdentifier>(data.size());
		
		for (NestedIntervalData d : data) {
			LinkMatrixSearch search = createSearchObject(d);
			// Every position in data must match a stored link, because the next line reads that
			// link's child id.
			LinkMatrix linkMatrix = map.get(search);
			TeamsIdentifier childId = linkMatrix.getChildId();
			TeamsIdentifier uoiId = containerIds.getUoiId(childId);
			result.add(new AssetIdentifier(uoiId.getTeamsId()));
		}
		
		return ContainerUtils.createTaskResult(result);
	}
	
	/**
	 * Builds the lookup key for one position; every key shares the task's tree descriptor
	 * instance.
	 */
	private LinkMatrixSearch createSearchObject(NestedIntervalData d) {
		LinkMatrixSearch search = new LinkMatrixSearch();
		search.setA11(d.getA11());
		search.setA21(d.getA21());
		search.setTreeDescriptor(treeId);
		return search;
	}
	
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		super.assertParameterNotNull("Tree descriptor", treeId);
		super.assertListNotEmpty("Search list", data);
	}
}
