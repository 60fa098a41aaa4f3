/*
 * Declares the remote operations on field restrictions: listing them, looking them up by id or by
 * name, finding those of a user or a user group, creating, updating and deleting them, and adding
 * them to or removing them from user groups. Every method takes the caller's SecuritySession as
 * its last argument and may throw BaseTeamsException.
 */
package com.eldanex.security.field.interfaces;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.field.FieldRestriction;
import com.eldanex.user.UserIdentifier;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Remote business interface of FieldRestrictionBean (the methods it offers to clients).
 */
public interface FieldRestrictionService
{
	List<FieldRestriction> getAllFieldRestrictions(SecuritySession session) throws BaseTeamsException;

	List<String> getAllFieldRestrictionNames(SecuritySession session) throws BaseTeamsException;

	/**
	 * Returns a map keyed by the requested identifiers, so results are read by id rather than by
	 * their position in the list.
	 */
	Map<TeamsNumberIdentifier, FieldRestriction> getFieldRestrictionsById(List<TeamsNumberIdentifier> restrictionIds, SecuritySession session) throws BaseTeamsException;

	Map<String, FieldRestriction> getFieldRestrictionsByName(List<String> restrictionNames, SecuritySession session) throws BaseTeamsException;

	List<FieldRestriction> getFieldRestrictionsForUser(UserIdentifier userId, SecuritySession session) throws BaseTeamsException;

	List<FieldRestriction> getFieldRestrictionsForUserGroup(TeamsNumberIdentifier userGroupId, SecuritySession session) throws BaseTeamsException;

	/**
	 * Takes a Set, so each restriction id appears at most once per call; removal goes one
	 * restriction at a time through removeRestrictionFromUsergroup.
	 */
	void addFieldRestrictionsToUserGroup(TeamsNumberIdentifier userGroupId, Set<TeamsNumberIdentifier> restrictionIds, SecuritySession session) throws BaseTeamsException;

	TeamsNumberIdentifier createFieldRestriction(FieldRestriction restriction, SecuritySession session) throws BaseTeamsException;

	/**
	 * Maps restriction names to identifiers only, whereas getFieldRestrictionsByName maps names to
	 * whole FieldRestriction objects.
	 */
	Map<String, TeamsNumberIdentifier> getFieldRestrictionNameMap(SecuritySession session) throws BaseTeamsException;

	void removeRestrictionFromUsergroup(TeamsNumberIdentifier userGroupId, TeamsNumberIdentifier restrictionId, SecuritySession session) throws BaseTeamsException;

	void deleteFieldRestriction(TeamsNumberIdentifier restrictionId, SecuritySession session) throws BaseTeamsException;

	void updateFieldRestriction(FieldRestriction restriction, SecuritySession session) throws BaseTeamsException;
}
