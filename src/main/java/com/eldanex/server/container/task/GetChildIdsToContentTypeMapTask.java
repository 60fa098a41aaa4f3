/*
 * Resolves a parent container to its stored identifier and returns the map that
 * LinkMatrixStorageManager.getChildIdToContentTypeMap builds for one page of that container's
 * children of one child type, in a chosen sort order. A RootIdentifier is used as given, while any
 * other id is translated through TranslateUoisTask.UoiToOriginal, and an empty translation raises
 * a container-not-found error. Before the query, executeTask may replace a -1 count for container
 * children with a preference value. It also replaces a null or empty sort list with an ascending
 * sort on name, writing both back into the fields.
 */
package com.eldanex.server.container.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.prefs.Preferences;
import com.eldanex.container.ContainerChildSortCriteria;
import com.eldanex.container.ContainerConstants;
import com.eldanex.container.NestedTreeUtils;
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

public class GetChildIdsToContentTypeMapTask extends
		TeamsTask<Map<TeamsIdentifier,String>> {

	private static final Log log = LogFactory
	.getLog(GetChildIdsToContentTypeMapTask.class);

	private TeamsIdentifier _parentContainerId;
	private int _startIndex;
	private int _count;
	private ContainerConstants.ChildType _childType;
	private List<ContainerChildSortCriteria> _sortOrder;
	
	/**
	 * Supplies one sort criterion built by its no-argument constructor, so the name-ascending
	 * default in executeTask does not apply to tasks made here.
	 */
	public GetChildIdsToContentTypeMapTask(TeamsIdentifier parentConatinerId, int startIndex, int count, ContainerConstants.ChildType childType) {
		_parentContainerId = parentConatinerId;
		_startIndex = startIndex;
		_count = count;
		_childType = childType;
		_sortOrder = new ArrayList<ContainerChildSortCriteria>();
		_sortOrder.add(new ContainerChildSortCriteria());
	}
	
	
	/**
	 * sortOrder may be null or empty; executeTask then substitutes an ascending sort on name.
	 */
	public GetChildIdsToContentTypeMapTask(TeamsIdentifier parentConatinerId, int startIndex, int count, ContainerConstants.ChildType childType, List<ContainerChildSortCriteria> sortOrder) {
		_parentContainerId = parentConatinerId;
		_startIndex = startIndex;
		_count = count;
		_childType = childType;
		_sortOrder = sortOrder;
	}
	
	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		// Only the parent id and child type are checked; start index and count reach the storage
		// query unchecked.
		super.assertParameterNotNull("Parent container id ", _parentContainerId);
		super.assertParameterNotNull("Child Type ", _childType);
	}
	
	@Override
	protected TaskResult<Map<TeamsIdentifier,String>> executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		log.debug(">>GetChildIdsToContentTypeMapTask()");
		
		TeamsIdentifier parentContainerId = null; 
		
		if (_parentContainerId instanceof RootIdentifier) {
			parentContainerId = _parentContainerId;
		} else {
			// Translates a one-element list with no child filter; the translation yields original
			// ids, and an unknown id leaves the list empty.
			NestedTreeUtils.OriginalUoiList originalList = new TranslateUoisTask.UoiToOriginal(new NestedTreeUtils.UoiList(_parentContainerId.asTeamsIdList()), ContainerConstants.ChildFilter.NONE).execute(request, session).getResultObject();
			
			if (originalList.isEmpty()){
				throw new BaseTeamsException(
						"message.error.container.container-does-not-exist",
				"Container not found");
			}
			// Only the first translated id is used as the parent for the query.
			parentContainerId = originalList.get(0);
		}
		
		// A count of -1 for containers is replaced by the NUM_OF_FOLDERS_TO_LOAD preference: a
		// value of 50 makes _count 50, while a missing preference returns the default -1 and
		// leaves it unchanged. The field itself is overwritten, so a later run of this instance
		// sees 50 and skips the lookup.
		if (_count == -1 && _childType == ContainerConstants.ChildType.CONTAINERS)
		{
			int childrenLimit = Preferences.getIntPreference("UX",
					"GENERAL", "NUM_OF_FOLDERS_TO_LOAD", -1);
			if (childrenLimit != -1)
				_count = childrenLimit;
		}
		
		
		// Logs the id as requested, not the translated id that the query uses.
		log.debug("........Getting Child Ids for " + _parentContainerId +
				" _startIndex " + _startIndex +" _count" + _count + " _childType " 
				+ _childType);
		
		if (_sortOrder == null || _sortOrder.size() == 0)
		{
			_sortOrder = new ArrayList<ContainerChildSortCriteria>(); 
			ContainerChildSortCriteria defSortOrder = new ContainerChildSortCriteria();
			defSortOrder.setSortOrder(ContainerConstants.ChildSortOrder.ASCENDING);
			defSortOrder.setSortParameter(ContainerConstants.ChildSortField.NAME);
			_sortOrder.add(defSortOrder);
		}
		
		// The query uses the translated parent id but the fields for paging, type and sort, after
		// the substitutions above.
		Map<TeamsIdentifier,String> map = LinkMatrixStorageManager.getInstance().getChildIdToContentTypeMap(parentContainerId, _startIndex, _count, _childType,_sortOrder,  request.getStorageContext(), session);		
		
		TaskResult<Map<TeamsIdentifier,String>> taskresult = new TaskResult<Map<TeamsIdentifier,String>>();
		taskresult.setResultObject(map);
		log.debug("<<GetChildIdsToContentTypeMapTask()");
		return taskresult;
	}

}
