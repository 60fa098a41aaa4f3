package com.eldanex.server.metadata.admin.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.utils.LogUtils;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.CascadingGroup;
import com.eldanex.metadata.validation.MetadataValidationMessage;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.plugin.ServerPluginResources;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.metadata.admin.util.MetadataAdminUtils;
import com.eldanex.server.metadata.cascading.entity.CascadingGroupEntityStorageManager;
import com.eldanex.server.metadata.entity.CascadingGroupEntity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.HibernateException;

/**
 * <p>
 * <code>AddorUpdateCascadingGroupTask</code> provides a concrete implementation for a TeamsTask for
 * updating and adding a <code>CascadingGroup</code> into the system.
 * </p>
 */
public class AddorUpdateCascadingGroupTask extends TeamsTask<Set<CascadingGroupEntity>> {

	private static final Log log = LogFactory.getLog(AddorUpdateCascadingGroupTask.class);

	private CascadingGroup[] cascadingGroupsToApply;

	/**
	 * Constructor for the AddorUpdateCascadingGroupTask class.
	 * 
	 * @param cascadingGroupsToApply
	 *            the cascading groups for which to perform the operation
	 */
	public AddorUpdateCascadingGroupTask(CascadingGroup[] cascadingGroupsToApply) {
		this.cascadingGroupsToApply = cascadingGroupsToApply;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		super.assertParameterNotNull("Cascading field group ", this.cascadingGroupsToApply);
	}

	@Override
	protected TaskResult<Set<CascadingGroupEntity>> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		log.trace(">>>AddorUpdateCascadingFieldGroupTask");

		Set<CascadingGroupEntity> cascadingGroupEntities = processCascadingFieldGroupAddAndUpdate(this.cascadingGroupsToApply, request, session);

		log.trace("<<<AddorUpdateCascadingFieldGroupTask");
		// Returns the set of stored groups not named in the request; it is empty when every
		// existing group was supplied.
		return MetadataAdminUtils.getInstance().createTaskResult(cascadingGroupEntities);
	}

	/*
	 * Handles adding a collection of cascading groups according to which ones already exist.
	 * Returns the existing groups that were not in the given collection.
	 */
	private Set<CascadingGroupEntity> processCascadingFieldGroupAddAndUpdate(CascadingGroup[] cascadingGroupsToApply, TaskRequest request, SecuritySession session) throws BaseTeamsException {
		ServerPluginResources resources = new ServerPluginResources(request.getStorageContext(), session);

		List<MetadataValidationMessage> errorMessages = new ArrayList<MetadataValidationMessage>();

		// Retrieve all the existing cascading groups
		Map<TeamsIdentifier, CascadingGroupEntity> existingCascadingGroupMap = CascadingGroupEntityStorageManager.getInstance().retrieveAllCascadingGroups(false, resources);

		// iterate through all cascading groups provided
		for (CascadingGroup cascadingGroup : cascadingGroupsToApply) {

			// The lookup key is the group's identifier; if two groups in the array share an ID,
			// the first one found missing is added but the second is still compared against the
			// map state loaded before the loop, so it is added again rather than updated.
			CascadingGroupEntity existingCascadingGroupEntity = existingCascadingGroupMap.get(cascadingGroup.getId());
			// if the cascading field group does not exist in the system, add it in
    		if (existingCascadingGroupEntity == null) {
    			CascadingGroupEntity newCascadingGroupEntity = new CascadingGroupEntity();
    			newCascadingGroupEntity.setGroup(cascadingGroup);
    			// The entity ID is taken from the group's identifier, which keeps the stored
    			// entity keyed the same way as the lookup map on the next run.
    			newCascadingGroupEntity.setId(cascadingGroup.getId().getTeamsId());
    			if (log.isDebugEnabled()) {
    				log.debug("Adding new cascading group, ID = " + cascadingGroup.getId());
    			}
    			try {
    				CascadingGroupEntityStorageManager.getInstance().addOrUpdateCascadingGroup(newCascadingGroupEntity, request.getStorageContext());
    			} catch (HibernateException hex) {
    				Object[] args = { cascadingGroup.getId().asString() };
					// Message 1171 is recorded in errorMessages, but that list is local and never
					// returned, so only the thrown exception carries the failure out.
					MetadataAdminUtils.getInstance().addValidationMessage(1171, MetadataValidationMessage.Severity.ERROR, args, errorMessages);
					StringBuffer errorMessage = new StringBuffer();
					errorMessage.append(MetadataAdminUtils.getInstance().getValidationMessageText(1171, MetadataValidationMessage.Severity.ERROR, args));
					// The Hibernate cause message is appended when present so the underlying
					// database error reaches the caller alongside the localized text.
					if (hex.getCause() != null) {
						errorMessage.append(":  ");
						errorMessage.append(hex.getCause().getMessage());
					}
    				String msgId = "message.error.metadata.admin.cascading.group.add";
    				// Throwing aborts the loop, so groups earlier in the array may already have
    				// been written when a later one fails.
    				throw LogUtils.logException(new BaseTeamsException(msgId, errorMessage.toString(), hex));
    			}

    		// else if the cascading field group already exists, update it when it has changed
    		} else {
    			// An unchanged group is skipped to avoid a needless write, yet it still falls
    			// through to the map removal below so it is not reported as left over.
    			boolean groupsDiffer = MetadataAdminUtils.getInstance().cascadingGroupsDiffer(existingCascadingGroupEntity.getGroup(), cascadingGroup);
   				if (groupsDiffer){
		    		if (log.isDebugEnabled()) {
		    			log.debug("Updating cascading field group , ID = " + cascadingGroup.getId());
		    		}
		    		try {
		    			existingCascadingGroupEntity.setGroup(cascadingGroup);
		    			CascadingGroupEntityStorageManager.getInstance().addOrUpdateCascadingGroup(existingCascadingGroupEntity, request.getStorageContext());
		    		} catch (HibernateException hex) {
		    			Object[] args = { cascadingGroup.getId().asString() };
						// Update failures use message 1172 and a separate message key, so add and
						// update errors stay distinguishable.
						MetadataAdminUtils.getInstance().addValidationMessage(1172, MetadataValidationMessage.Severity.ERROR, args, errorMessages);
						StringBuffer errorMessage = new StringBuffer();
						errorMessage.append(MetadataAdminUtils.getInstance().getValidationMessageText(1172, MetadataValidationMessage.Severity.ERROR, args));
						if (hex.getCause() != null) {
							errorMessage.append(":  ");
							errorMessage.append(hex.getCause().getMessage());
						}
	        			String msgId = "message.error.metadata.admin.cascading.group.update";
						throw LogUtils.logException(new BaseTeamsException(msgId, errorMessage.toString(), hex));
					}
   				}
    			
   				// remove the entity from the map of all the entries
   				existingCascadingGroupMap.remove(cascadingGroup.getId());
    		}
		}
		
		// anything remaining in existingCascadingGroupMap is an entry that is to be deleted
		Set<CascadingGroupEntity> existingEntities = new HashSet<CascadingGroupEntity>(existingCascadingGroupMap.size());
		// The returned set is a copy of what is left in the map; the task does not delete these
		// itself, it only reports them to the caller.
		for (CascadingGroupEntity entity : existingCascadingGroupMap.values()) {
			existingEntities.add(entity);
		}
		return existingEntities;
	}

}
