package com.eldanex.server.container.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.prefs.Preferences;
import com.eldanex.container.ContainerChildSortCriteria;
import com.eldanex.container.ContainerConstants;
import com.eldanex.container.ContainerConstants.ChildFilter;
import com.eldanex.container.ContainerConstants.ChildType;
import com.eldanex.container.NestedTreeUtils;
import com.eldanex.container.NestedTreeUtils.OriginalUoiList;
import com.eldanex.container.NestedTreeUtils.UoiList;
import com.eldanex.container.RootIdentifier;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.container.entity.LinkMatrixStorageManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Returns a page of child ids for a container, read from the link matrix in the requested sort
 * order.
 */
public class GetChildIdsTask  extends TeamsTask<NestedTreeUtils.UoiList>{

	
	
	private static final Log log = LogFactory.getLog(GetChildIdsTask.class);
	
	private TeamsIdentifier 	_parentContainerId;
	private int					_startIndex;
	private int					_count;
	private ChildType			_childType;
	private List<ContainerChildSortCriteria> _sortOrder;
	
	/**
	 * Constructor for this GetChildIds task
	 * @param parentConatinerId
	 * 			The id of the container whose children are being requested
	 * @param startIndex
	 * 			The starting position in the child collection of the children to retrieve
	 * @param count
	 * 			The number of children to retrieve
	 * @param childType
	 * 			The type of children desired
	 */
	public GetChildIdsTask(TeamsIdentifier parentConatinerId, int startIndex,
			int count, ChildType childType) {
		_parentContainerId = parentConatinerId;
		_startIndex = startIndex;
		_count = count;
		_childType = childType;
		// A single criteria built with default settings is the sort order when none is given.
		_sortOrder = new ArrayList<ContainerChildSortCriteria>();
		_sortOrder.add(new ContainerChildSortCriteria());
	}
	
	
	
	/**
	 * Constructor for this GetChildIds task
	 * @param parentConatinerId
	 * 			The id of the container whose children are being requested
	 * @param startIndex
	 * 			The starting position in the child collection of the children to retrieve
	 * @param count
	 * 			The number of children to retrieve
	 * @param childType
	 * 			The type of children desired
	 * @param sortOrder 
	 * 			The sorting order of the containers (could be more then one)
	 */
	public GetChildIdsTask(TeamsIdentifier parentConatinerId, int startIndex,
			int count, ChildType childType, List<ContainerChildSortCriteria> sortOrder) {
		_parentContainerId = parentConatinerId;
		_startIndex = startIndex;
		_count = count;
		_childType = childType;
		_sortOrder = sortOrder;
	}
	
	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		super.assertParameterNotNull("Parent container id ", _parentContainerId);
		super.assertParameterNotNull("Child Type ", _childType);
	}

	@Override
	protected TaskResult<UoiList> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		log.trace(">>GetChildIdsTask()");
		
		TeamsIdentifier parentContainerId = null;
		// Root ids go to storage as they are; every other id is first translated to its original
		// id, and an unknown id is an error.
		if (_parentContainerId instanceof RootIdentifier) {
			parentContainerId = _parentContainerId;
		}
		else {
		    TranslateUoisTask.UoiToOriginal task = new TranslateUoisTask.UoiToOriginal(new UoiList(_parentContainerId.asTeamsIdList()), ChildFilter.NONE);
            OriginalUoiList originalList = (OriginalUoiList) task.execute(request, session).getResultObject();
			if (originalList.isEmpty())
				throw new BaseTeamsException("message.error.container.container-does-not-exist", "Container not found");
			parentContainerId = originalList.get(0);
		}

		// A count of -1 for containers means the caller set no limit, and the UX preference
		// decides it. If the preference is also -1, the -1 stays and goes on to storage.
		if (_count == -1 && _childType == ContainerConstants.ChildType.CONTAINERS){
			// get the preference
			int childrenLimit = Preferences.getIntPreference("UX", "GENERAL", "NUM_OF_FOLDERS_TO_LOAD", -1);
			if (childrenLimit != -1)
				_count = childrenLimit;
		}

		log.debug("........Getting Child Ids for " + _parentContainerId +" _startIndex "+ _startIndex
				+ " _count" + _count +  " _childType " + _childType);
		
		// A null or empty sort order, for example from the second constructor, falls back to the
		// same single default criteria.
		if(_sortOrder == null || _sortOrder.size() ==  0) {
			_sortOrder = new ArrayList<ContainerChildSortCriteria>();
			_sortOrder.add(new ContainerChildSortCriteria());
		}
		
		
		Map<TeamsIdentifier,String> map  = LinkMatrixStorageManager.getInstance().getChildIdsForParentIds(
				parentContainerId, _startIndex, _count, _childType, _sortOrder, request.getStorageContext(), session);
		
		UoiList childIds = null;
		if(map == null) {
			childIds = new UoiList();
		} else {
			// Children are added in the map's key order. A null value in the map gives a null
			// entry, so positions still line up with the keys.
			childIds = new UoiList(new UoiList(map.size()),map);
			for (TeamsIdentifier originalId: map.keySet()) {
				String id = map.get(originalId);
				childIds.add(id ==null ? null:new TeamsIdentifier(id));
			}
		}
		
		TaskResult<UoiList> resultIds = new TaskResult<UoiList>();
		resultIds.setResultObject(childIds);
		log.trace("<<GetChildIdsTask()");
		return resultIds;
	}

}
