/*
 * Declares the in-server contract for quick lists, mirroring UserQuickListService: list creation,
 * paged retrieval, reading, updating and deletion, plus adding, removing, updating and listing
 * members. Each of the nine methods takes a SecuritySession last and declares BaseTeamsException.
 */
package com.eldanex.user.quicklist.interfaces;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.user.UserIdentifier;
import com.eldanex.user.quicklist.QuickListSortCriteria;
import com.eldanex.user.quicklist.UserQuickList;
import com.eldanex.user.quicklist.UserQuickListUser;
import java.util.List;

/**
 * Local business interface of UserQuickListBean (the methods it offers inside the server).
 */
public interface UserQuickListServiceLocal
{
	TeamsIdentifier createQuickList(UserQuickList quicklist, SecuritySession session) throws BaseTeamsException;

	/**
	 * Paging comes from startIndex and count; ordering comes from the QuickListSortCriteria
	 * argument.
	 */
	List<UserQuickList> getQuickLists(UserIdentifier userId, String moduleId , boolean includePublic, QuickListSortCriteria criteria , int startIndex, int count, SecuritySession session) throws BaseTeamsException;

	UserQuickList retrieveQuickListById(TeamsIdentifier quicklistId, SecuritySession session) throws BaseTeamsException;

	void updateQuickList(UserQuickList quickList, SecuritySession session) throws BaseTeamsException;

	void deleteQuickList(TeamsIdentifier quickListId, SecuritySession session) throws BaseTeamsException;

	void addUsersToQuickList(TeamsIdentifier quicklistId , List<UserQuickListUser> users, SecuritySession session) throws BaseTeamsException;

	/**
	 * Members to remove are given by UserIdentifier only, not as UserQuickListUser entries.
	 */
	void removeUsersFromQuickList(TeamsIdentifier quickListId , List<UserIdentifier> userIds, SecuritySession session) throws BaseTeamsException;

	void updateQuickListUser(UserQuickListUser user, SecuritySession session) throws BaseTeamsException;

	List<UserQuickListUser> getQuickListUsers(TeamsIdentifier quickListId, SecuritySession session) throws BaseTeamsException;
}
