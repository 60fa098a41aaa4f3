package com.eldanex.server.security.util;

import com.eldanex.common.NameValue;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.event.Event;
import com.eldanex.event.EventConstants;
import com.eldanex.event.EventPublisher;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.UserGroup;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.user.TeamsUser;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.common.common.WorkflowEvents;

public class SecurityEventUtil {
	
	private static final Log log = LogFactory.getLog(SecurityEventUtil.class);
	
	
	/**
	 * Creates and sends the ADD_USERS_TO_USER_GROUP event.
	 * @param userList List<String> or List<TeamsUser>.
	 * @param group The user group that has new users added to it.
	 * @param rootGroup Null if unknown/not necessary.
	 * @param session Calling user's security session.
	 * @throws BaseTeamsException if event cannot be sent.
	 */
	public static void sendGroupAddUsersEvent(List userList, UserGroup group,UserGroup rootGroup, SecuritySession session) throws BaseTeamsException {
		List<String> userIdList = SecurityEventUtil.getUserIdList(userList);
	
		// The group's id and name become the event's object data, so group and its id must not be
		// null.
		Event teamsEvent = new Event(EventConstants.EventContextType.SECURITY, 12, WorkflowEvents.ADD_USERS_TO_USER_GROUP_WF);
		teamsEvent.setObjectData(group.getId().asString(), group.getName(), "USERGROUP");
		teamsEvent.setMessage("Added Users to Group.");
	
		// Setup data for user groups and user ids
		int numAttributes = userIdList.size() + (rootGroup != null ? 2 : 0); // two additional for root group name and root group id, when given.
		int i = 0;
		NameValue[] nvPairs = new NameValue[numAttributes];
		if(rootGroup != null)
		{
			nvPairs[i] = new NameValue("Root UserGroup Name", rootGroup.getName());
			i++;
			nvPairs[i] = new NameValue("Root UserGroup Id", rootGroup.getId().asString());
			i++;
		}
				
		for(String idStr : userIdList){
			// Every user gets the same attribute name, so receivers read all pairs with that name
			// to collect the ids.
			nvPairs[i++] = new NameValue("_userIdKey", idStr);
		}
				
		teamsEvent.setData(nvPairs);
		
		// Now send off the event.
		EventPublisher.sendTeamsEvent(teamsEvent, true, session);	
	}

	/**
	 * Creates and sends the REMOVE_USERS_FROM_USER_GROUP event.
	 * @param userList List<String> or List<TeamsUser>.
	 * @param groupId The user group the users were removed from.
	 * @param request The calling task's request.
	 * @param session Calling user's security session.
	 * @throws BaseTeamsException if event cannot be sent.
	 */
	public static void sendGroupRemoveUsersEvent(List userList, TeamsNumberIdentifier groupId, TaskRequest request, SecuritySession session) throws BaseTeamsException {
		List<String> userIdList = SecurityEventUtil.getUserIdList(userList);

		Event teamsEvent = new Event(EventConstants.EventContextType.SECURITY, 12, WorkflowEvents.REMOVE_USERS_FROM_USER_GROUP_WF);
		teamsEvent.setObjectData(groupId.asString(), groupId.asString(), "USERGROUP");
		teamsEvent.setMessage("Removed Users from Group.");

		NameValue[] nvPairs = new NameValue[userIdList.size()];
		int i = 0;
		for(String idStr : userIdList){
			nvPairs[i++] = new NameValue("_userIdKey", idStr);
		}
		teamsEvent.setData(nvPairs);

		EventPublisher.sendTeamsEvent(teamsEvent, true, session);
	}

	/**
	 * @param userList must be either List of string ids or List of TeamsUsers.
	 * @return List of string user ids.
	 */
	private static List<String> getUserIdList(List userList) {
		List<String> userIdList = new ArrayList<String>();
		// Entries that are neither String nor TeamsUser are silently dropped, which shortens the
		// list and leaves extra null slots.
		for(Object listObj : userList){
			if(listObj instanceof String){
				userIdList.add((String)listObj);
			}
			else if(listObj instanceof TeamsUser){
				TeamsUser user = (TeamsUser)listObj;
				userIdList.add(user.getUserId().asString());
			}
		}
		return userIdList;
	}
	
}
