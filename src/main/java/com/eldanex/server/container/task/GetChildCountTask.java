/*
 * Counts the children under a parent in the container link matrix and returns the count as the
 * task's result. A root identifier is resolved straight to its matrix. Any other identifier is
 * first translated to its original UOI, which must exist, and the first link matrix entity found
 * for that id supplies the node. The count itself, immediate children only or all descendants,
 * comes from a DataProvider. The default provider calls the storage managers and a translation
 * task, and the package-private constructor lets another provider be supplied instead.
 */
package com.eldanex.server.container.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.container.ContainerConstants.ChildFilter;
import com.eldanex.container.ContainerConstants.ChildType;
import com.eldanex.container.LinkMatrix;
import com.eldanex.container.NestedTreeUtils;
import com.eldanex.container.NestedTreeUtils.OriginalUoiList;
import com.eldanex.container.NestedTreeUtils.UoiList;
import com.eldanex.container.RootIdentifier;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.container.entity.LinkMatrixEntity;
import com.eldanex.server.container.entity.LinkMatrixStorageManager;
import com.eldanex.server.container.entity.LinkMatrixSubtreeStorageManager;
import com.eldanex.server.storage.StorageContext;

import java.util.List;

public class GetChildCountTask  extends TeamsTask<Long>{
	
	private TeamsIdentifier parentId;
	private ChildType type;
	private ChildFilter childFilter;
	private boolean isImmediateOnly;
	/**
	 * Set at construction; the public constructor always uses DefaultDataProvider.
	 */
	private DataProvider dataProvider;

	
	public GetChildCountTask(boolean isImmediateOnly, TeamsIdentifier parentId, ChildType type, ChildFilter childFilter) {
		this(new DefaultDataProvider(), isImmediateOnly, parentId, type, childFilter);
		
	}

	GetChildCountTask(DataProvider dataProvider, boolean isImmediateOnly, TeamsIdentifier parentId, ChildType type, ChildFilter childFilter) {
		this.dataProvider = dataProvider;
		this.isImmediateOnly = isImmediateOnly;
		this.parentId = parentId;
		this.type = type;
		this.childFilter = childFilter;
	}

	@Override
	protected TaskResult<Long> executeTask(TaskRequest request,SecuritySession session) throws BaseTeamsException {
		// Stays 0 when no matrix is found, so a parent with no link matrix entries yields a count
		// of zero rather than an error.
		long result = 0;
		LinkMatrix matrix = null;
		if (parentId instanceof RootIdentifier) {
			RootIdentifier root = (RootIdentifier) parentId;
			matrix = NestedTreeUtils.getRootMatrix(root);
		}
		else {
			// parentId is an asset id or a container id
			TeamsIdentifier originalUoiId = dataProvider.getOriginalUoiId(parentId, request, session, ChildFilter.NONE);
			// The translation always uses ChildFilter.NONE, so childFilter affects only the count,
			// not whether the parent is found. A null here means the translation returned an empty
			// list.
			if (originalUoiId == null)
				throw new BaseTeamsException("message.error.container.default", "Parent container not exists");
			
			List<LinkMatrixEntity> matrixes = dataProvider.getMatrixesForContainer(originalUoiId, session, request.getStorageContext());
			// When several entities come back, only the first one's node is counted and the rest
			// are ignored.
			if (matrixes.size() > 0)
				matrix = matrixes.get(0).getNode();
		}
		// A root whose matrix lookup gives null also falls through to a count of zero.
		if (matrix != null) {
			result = dataProvider.getChildCount(matrix, type, isImmediateOnly, request.getStorageContext(), session, childFilter);
		}
		
		TaskResult<Long> r = new TaskResult<Long>();
		r.setResultObject(result);
		return r;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request,SecuritySession session) throws BaseTeamsException {
		 // childFilter is not checked, so it may be null and is passed on to the count as it is.
		 super.assertParameterNotNull("parent",parentId);
		 super.assertParameterNotNull("type",type);
	}
	
	//provides data for the task
	interface DataProvider {
		TeamsIdentifier getOriginalUoiId(TeamsIdentifier parentId, TaskRequest request, SecuritySession session, ChildFilter filter) throws BaseTeamsException;
		List<LinkMatrixEntity> getMatrixesForContainer(TeamsIdentifier parentId, SecuritySession userId, StorageContext context) throws BaseTeamsException ;
		long getChildCount(LinkMatrix parent, ChildType type,boolean isImmediateOnly, StorageContext context, SecuritySession session, ChildFilter childFilter) throws BaseTeamsException;
	}
	
	//provides the task with real data
	private static class DefaultDataProvider implements DataProvider{

		private LinkMatrixStorageManager smLinkMatrix;
		
		DefaultDataProvider() {
			smLinkMatrix = LinkMatrixStorageManager.getInstance();
		}

		@Override
		public List<LinkMatrixEntity> getMatrixesForContainer(TeamsIdentifier parentId, SecuritySession userId, StorageContext context) throws BaseTeamsException {
			// The list is built from the id's own list form, and then the id itself is added again
			// before the lookup.
			OriginalUoiList children = new OriginalUoiList(parentId.asTeamsIdList());
			children.add(parentId);
			// The lookup always spans assets and containers, whatever child type the task was
			// asked to count.
			return smLinkMatrix.getLinksForChildIds(children, ChildType.ASSETS_AND_CONTAINERS, userId, context);
		}

		@Override
		public TeamsIdentifier getOriginalUoiId(TeamsIdentifier parentId, TaskRequest request, SecuritySession session, ChildFilter filter) throws BaseTeamsException {
			TranslateUoisTask.UoiToOriginal task = new TranslateUoisTask.UoiToOriginal(new UoiList(parentId.asTeamsIdList()), filter);
		    OriginalUoiList uoiList = task.execute(request, session).getResultObject();
		    // An empty translation result is mapped to null, which executeTask reports as a
		    // missing parent container.
		    return uoiList.isEmpty() ? null : uoiList.get(0);
		}

		@Override
		public long getChildCount(LinkMatrix parent, ChildType type,
				boolean isImmediateOnly, StorageContext context,
				SecuritySession session, ChildFilter childFilter)
				throws BaseTeamsException {
			// isImmediateOnly is negated before it is passed, so the third argument is true when
			// all descendants are wanted rather than just direct children.
			return LinkMatrixSubtreeStorageManager.getInstance().getDescendantsCount(parent, type, !isImmediateOnly, context, session, childFilter);
		}
		
	}

}
