/*
 * Loads every cascading group entity from storage together with its elements, and turns them into
 * a map of CascadingGroup objects keyed by a TeamsIdentifier built from each entity id. When the
 * task is built with loadDomainValues, it also fetches each qualifying group's cascading domain
 * values and sets them on the group. Which groups qualify depends on the entity's domain manager.
 * The no-argument constructor leaves both flags false, so groups come back without domain values.
 * The by-id, by-ids and element-lookup tasks in this package run this task and pass their own
 * flags through.
 */
package com.eldanex.server.metadata.cascading.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.CascadingDomainValue;
import com.eldanex.metadata.CascadingGroup;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.metadata.admin.util.MetadataAdminUtils;
import com.eldanex.server.metadata.cascading.entity.CascadingGroupEntityStorageManager;
import com.eldanex.server.metadata.entity.CascadingGroupEntity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveAllCascadingGroupsTask extends
		TeamsTask<Map<TeamsIdentifier, CascadingGroup>> {
	private static final Log log = LogFactory.getLog(RetrieveAllCascadingGroupsTask.class);
	/**
	 * When true, groups whose entity has a non-null domain manager of any class also get their
	 * values loaded. It is only consulted when _loadDomainValues is true.
	 */
	private boolean _includeValuesForCustomDomainManagers =  false; 
	 
	/**
	 * Master switch for value loading: while false, no group's domain values are looked up,
	 * whatever the other flag says.
	 */
	private boolean _loadDomainValues= false;;
	
	
	public RetrieveAllCascadingGroupsTask() {
		super();
	}
	
	public RetrieveAllCascadingGroupsTask(boolean loadDomainValues, boolean includeValuesForCustomDomainManagers) {
		this._loadDomainValues = loadDomainValues;
		this._includeValuesForCustomDomainManagers = includeValuesForCustomDomainManagers;
	}

	

	/**
	 * No checks are made, since this task takes no parameters.
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
	}

	@Override
	protected TaskResult<Map<TeamsIdentifier, CascadingGroup>> executeTask(
			TaskRequest request, SecuritySession session)
			throws BaseTeamsException {

		log.trace(">>>RetrieveAllCascadingGroupsTask");

		// retrieve all entities from the database along with elements

		Map<TeamsIdentifier, CascadingGroupEntity> existingCascadingGroupEntityMap = CascadingGroupEntityStorageManager
				.getInstance().retrieveAllCascadingGroups(true,
						request.getStorageContext());

		// LinkedHashMap keeps the iteration order of the storage manager's result and is presized
		// to its entry count.
		Map<TeamsIdentifier, CascadingGroup> cascadingGroupMap = new LinkedHashMap<TeamsIdentifier, CascadingGroup>(
				existingCascadingGroupEntityMap.size());

		for (CascadingGroupEntity entity : existingCascadingGroupEntityMap
				.values()) {

			// Domain values are set on the object getGroup returns, and that same reference is
			// what goes into the result map.
			CascadingGroup group = entity.getGroup();

			// retrieve domain values in groups
			 
			if (_loadDomainValues && 
				 (
				 entity.getDomainManager() == null
			 	 || ( entity.getDomainManager() != null && this._includeValuesForCustomDomainManagers) // custom domain manager, only when custom values are included
				 || ( entity.getDomainManager() != null && ( entity.getDomainManager().getClass().getName().equals("com.eldanex.server.metadata.admin.entity.DefaultCascadingDomainManager"))) // is default domain manager
			 	)	)
			{
				// Values load when _loadDomainValues is set and the entity has no domain manager,
				// or custom managers are included, or the manager's runtime class name equals the
				// default manager's class name. For example, with loadDomainValues=true and
				// includeCustom=false, a custom manager skips this lookup.
				Map<Object, CascadingDomainValue> valueMap  = CascadingGroupEntityStorageManager
						.getInstance().retrieveFieldValueToCascadingDomainValueMap(
								entity, request.getStorageContext(), session);
				// A null map leaves the group's domain values as they were. Otherwise the map's
				// values are copied into a new list in the map's iteration order.
				if (valueMap != null) {
					group.setCascadingDomainValues(new ArrayList<CascadingDomainValue>(valueMap.values()));
				}
					

			}
			

			// Callers look groups up with Map.get, so their TeamsIdentifier must equal this
			// wrapper around the entity id.
			cascadingGroupMap.put(new TeamsIdentifier(entity.getId()), group);

		}

		log.trace("<<<RetrieveAllCascadingGroupsTask");

		// The map is wrapped as this task's result through the shared MetadataAdminUtils helper.
		return MetadataAdminUtils.getInstance().createTaskResult(
				cascadingGroupMap);
	}

}
