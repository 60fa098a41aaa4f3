package com.eldanex.server.branding.task;

import com.eldanex.branding.Branding;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.UserGroup;
import com.eldanex.security.UserGroupBranding;
import com.eldanex.server.branding.entity.BrandConfigurationStorageManager;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.security.task.RetrieveAllUserGroupsTask;
import com.eldanex.server.user.entity.UserStorageManager;
import com.eldanex.user.UserIdentifier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveBrandConfsOnCurrentSessionTask extends TeamsTask<List<Branding>>
{
    private static final Log log = LogFactory.getLog(RetrieveBrandConfsOnCurrentSessionTask.class);

    public RetrieveBrandConfsOnCurrentSessionTask()
    {
        super();
    }

    /**
     * No validation of the request and parameters is performed for this task.
     */
    protected void validateRequestAndParameters(TaskRequest taskRequest, SecuritySession securitySession) throws BaseTeamsException
    {
    }

    /**
     * this method is called by the task request handler when the retrieve brandings task is to
     * be executed
     * 
     * @param request
     *            the task demographics
     * @param session
     *            the current security session
     * 
     * @returns TaskResult<List> - the task result object
     */
    protected TaskResult<List<Branding>> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        TaskResult<List<Branding>> taskResult = new TaskResult<List<Branding>>();
        /*1. Get user id associated with the current session and get a list of brandings that can be accessed by the user*/
        UserIdentifier userId = session.getUserId();
        String ownershipType = "PUBLIC";
        UserGroup[] usrGroups = UserStorageManager.getInstance().retrieveUsersUserGroups(userId,
                        request.getStorageContext(), session, ownershipType);
        List<Long> userGroupIds = new ArrayList<Long>();
        List<Branding> brandings = null;
        
        RetrieveAllUserGroupsTask retrieveAllUserGroupsTask = new RetrieveAllUserGroupsTask();
        /*get all the user groups of the system*/
        TaskResult taskResultAllUserGroups = retrieveAllUserGroupsTask.execute(request, session);
        UserGroup[] allGroups = (UserGroup[]) taskResultAllUserGroups.getResultObject();
        Map<Long, Long> groupToParentIdMap = new HashMap<Long, Long>();
        
        for(UserGroup allgroup : allGroups){
        	if (null == allgroup.getParentId()) {
				groupToParentIdMap.put(allgroup.getId().asLong(), null);
			} else {
				groupToParentIdMap.put(allgroup.getId().asLong(), allgroup
						.getParentId().asLong());
			}
        }
		
		/*For each user group get the associated branding and add to a list and then make a call to storage manager to get the branding details*/
        List<Long> groupIdsForBranding = new ArrayList<Long>();
        
        if (usrGroups != null && usrGroups.length > 0)
        {
            log.debug("Retrieving brandings from current session " + session.getId() + " with user Id " + userId + " having " + usrGroups.length + " no of user groups...");
            /*get a list of user group Ids*/
            for (UserGroup usrGroup : usrGroups)
            {
                userGroupIds.add(usrGroup.getId().asLong());
            }
            
            /*pass the user group Ids to storage manager and get all the associated branding
             * UserGroupIds
             */
            groupIdsForBranding = getGroupIdsForBranding(userGroupIds,groupIdsForBranding, groupToParentIdMap, request);
            if(groupIdsForBranding.size()>0){
            	brandings = BrandConfigurationStorageManager.getInstance().retrieveBrandingsForUserGroups(groupIdsForBranding, request.getStorageContext());
            }
        }
        else
        {
            log.debug(" No user groups (for brandings) found for current session " + session.getId() + " with user Id " + userId);
        }
        taskResult.setResultObject(brandings);
        return taskResult;
    }
    
    /**
     * This method gets the brandingMapping id associated with the user group. 
     * If brandingMapping id is not associated with the user group then it check for the parent groups.
     * 
     * @returns List<Long> list of group ids against which brandings are specified.
     */

    public List<Long> getGroupIdsForBranding(List<Long> userGroupIds, List<Long> groupIdsForBranding,
			Map<Long, Long> groupToParentIdMap, TaskRequest request) throws BaseTeamsException {
    	/*Get all the mapped brandingMappings associated to the userGroupIds list*/
    	List<UserGroupBranding> userGroupBrandings = BrandConfigurationStorageManager
				.getInstance().retrieveUserGroupBrandingsForGroupIds(
						userGroupIds, request.getStorageContext());
		/*Check if the brandingMapping are defined for the user group id coming from the above list*/
		for (UserGroupBranding userGroupBranding : userGroupBrandings) {
			if (userGroupIds.contains(userGroupBranding.getUserGroupId())) {
				/*If specified then remove it from the userGroupIds list and add to the group ids list for which brandings are mapped*/
				userGroupIds.remove(userGroupBranding.getUserGroupId());
				groupIdsForBranding.add(userGroupBranding.getUserGroupId());
			}
		}
		List<Long> parentGroupIds = new ArrayList<Long>();
		
		/* Check if there are any more user group ids to verify in the hierarchy */
		for (Long userGroupId : userGroupIds) {
			if (null != groupToParentIdMap.get(userGroupId) && !parentGroupIds.contains(groupToParentIdMap.get(userGroupId))) {
				parentGroupIds.add(groupToParentIdMap.get(userGroupId));
			}
		}
		
		if(parentGroupIds.size()>0){
			getGroupIdsForBranding(parentGroupIds, groupIdsForBranding,
					groupToParentIdMap, request);
		}
		return groupIdsForBranding;
	}
}
