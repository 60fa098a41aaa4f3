/*
 * Deletes a stored partition by name, but only after checking that no user group is mapped to it.
 * The mapping lookup goes through UserGroupServices with the partition name used as the domain,
 * and a non-empty result aborts with a message key plus text asking the user to remove the mapping
 * first. Otherwise the OtdsPartitionStorageManager singleton removes the partition in the
 * request's storage context.
 */
package com.eldanex.server.security.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.services.UserGroupServices;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.user.entity.OtdsPartitionStorageManager;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RemoveOtdsPartitionByNameTask extends TeamsTask {

	private static final Log log = LogFactory.getLog(RemoveOtdsPartitionByNameTask.class);
	
	private String partitionName = null;
	
	public RemoveOtdsPartitionByNameTask(String partitionName){
		this.partitionName = partitionName;
	}
	
	@Override
	protected void validateRequestAndParameters(TaskRequest taskRequest,
			SecuritySession session) throws BaseTeamsException {
		
		assertParameterNotNull("Partition Name", partitionName);
	}

	@Override
	protected TaskResult executeTask(TaskRequest taskRequest,
			SecuritySession securitySession) throws BaseTeamsException {
		
		// A null map is handled the same as an empty one by the check below; both let the removal
		// go ahead.
		Map<String,String> userGroupsForPartition = UserGroupServices.getInstance().retrieveUserGroupsMappingInfoForDomain(partitionName, securitySession);
		
		if( userGroupsForPartition != null && userGroupsForPartition.size() > 0){
			throw new BaseTeamsException("message.error.delete.otds.partition.mapped.to.user.group", "Cannot remove OTDS partition: "+ partitionName + " as it is currently mapped to a user group. Remove the mapping and try again.");
		}
		
		
		// Reached only when no mapping exists; both the storage context and the session are handed
		// to the storage manager.
		OtdsPartitionStorageManager.getInstance().removeOtdsPartitionByName(partitionName, taskRequest.getStorageContext(), securitySession);
		
		return new TaskResult();
		
	}

}
