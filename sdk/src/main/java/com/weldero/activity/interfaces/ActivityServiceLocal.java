/*
 * Declares the local operations on activities: actions, definitions, forms, placements and locks.
 * Each method takes the caller's SecuritySession and may throw BaseTeamsException. Definition and
 * form lists are paged through the page fields of their criteria objects and come back in
 * collection types with a paging summary. Locked activities are instead counted and paged with
 * separate arguments.
 */
package com.weldero.activity.interfaces;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.weldero.activity.ActivityAction;
import com.weldero.activity.ActivityDefinition;
import com.weldero.activity.ActivityDefinitionCollection;
import com.weldero.activity.ActivityDefinitionCriteria;
import com.weldero.activity.ActivityForm;
import com.weldero.activity.ActivityFormCollection;
import com.weldero.activity.ActivityFormCriteria;
import com.weldero.activity.ActivityPlacement;
import com.weldero.activity.ActivityPlacementList;
import com.weldero.activity.ActivityUnlockCriteria;
import com.weldero.activity.LockedActivitiesCriteria;
import com.weldero.validation.ValidationMessage;
import java.util.List;

/**
 * Local business methods of ActivityBean, as the bean declares them.
 */
public interface ActivityServiceLocal {

	/**
	 * Actions are registered, updated, unregistered by id, and read singly or as a list.
	 */
	void registerActivityAction(ActivityAction activityAction, SecuritySession securitySession) throws BaseTeamsException;

	void updateActivityAction(ActivityAction activityAction, SecuritySession securitySession) throws BaseTeamsException;

	void unregisterActivityAction(TeamsIdentifier actionId, SecuritySession securitySession) throws BaseTeamsException;

	/**
	 * The session comes first here, unlike most methods; loadAllSteps is a Boolean, so null can be
	 * passed.
	 */
	List<ActivityAction> retrieveActivityActions(SecuritySession securitySession, Boolean loadAllSteps) throws BaseTeamsException;

	ActivityAction retrieveActivityAction(TeamsIdentifier actionId, SecuritySession securitySession) throws BaseTeamsException;

	/**
	 * Paging and sort come from the criteria's pageSize, pageNumber and sort values.
	 */
	ActivityDefinitionCollection retrieveActivityDefinitions(ActivityDefinitionCriteria activityDefinitionCriteria, SecuritySession securitySession) throws BaseTeamsException;

	/**
	 * Returns a definition object, unlike the update methods, which return void.
	 */
	ActivityDefinition createActivityDefinition(ActivityDefinition activityDefinition, SecuritySession securitySession) throws BaseTeamsException;

	void updateActivityDefinition(ActivityDefinition activityDefinition, SecuritySession securitySession) throws BaseTeamsException;

	void publishActivityDefinition(TeamsIdentifier id, boolean updateSettings, SecuritySession securitySession) throws BaseTeamsException;

	List<ValidationMessage> validateActivityDefinition(TeamsIdentifier id, SecuritySession securitySession) throws BaseTeamsException;

	ActivityDefinition retrieveActivityDefinition(TeamsIdentifier id, SecuritySession securitySession) throws BaseTeamsException;

	/**
	 * The version is a boxed Long, so callers can pass null; the signature alone doesn't fix what
	 * null selects.
	 */
	ActivityDefinition retrieveActivityDefinitionByName(String name, Long version, SecuritySession securitySession) throws BaseTeamsException;

	ActivityForm createActivityForm(ActivityForm activityForm, SecuritySession securitySession) throws BaseTeamsException;

	ActivityForm retrieveActivityForm(TeamsIdentifier id, SecuritySession securitySession) throws BaseTeamsException;

	ActivityFormCollection retrieveActivityForms(ActivityFormCriteria activityFormCriteria, SecuritySession securitySession) throws BaseTeamsException;

	void updateActivityForm(ActivityForm activityForm, SecuritySession securitySession) throws BaseTeamsException;

	void saveActivityPlacement(ActivityPlacement activityPlacement, SecuritySession securitySession) throws BaseTeamsException;

	void deleteActivityPlacement(TeamsIdentifier activityId, SecuritySession securitySession) throws BaseTeamsException;

	void deleteActivityForm(TeamsIdentifier formId, SecuritySession securitySession) throws BaseTeamsException;

	void deleteActivityDefinition(TeamsIdentifier id, SecuritySession securitySession) throws BaseTeamsException;

	/**
	 * Lock and unlock act on one definition id, while releaseActivityLocksByCriteria releases many
	 * through an ActivityUnlockCriteria.
	 */
	void lockActivityDefinition(TeamsIdentifier id, SecuritySession securitySession) throws BaseTeamsException;

	void unlockActivityDefinition(TeamsIdentifier id, SecuritySession securitySession) throws BaseTeamsException;

	ActivityPlacementList retrieveActivityPlacements(SecuritySession securitySession) throws BaseTeamsException;

	/**
	 * The count and page queries take the same criteria, so a caller can size the result with the
	 * count before fetching pages by pageNumber and pageSize.
	 */
	Integer retrieveLockedActivitiesCountByCriteria(LockedActivitiesCriteria lockedActivitiesCriteria, SecuritySession securitySession) throws BaseTeamsException;

	List<ActivityDefinition> retrievePagedLockedActivitiesByCriteria(LockedActivitiesCriteria lockedActivitiesCriteria, int pageNumber, int pageSize, SecuritySession securitySession) throws BaseTeamsException;

	void releaseActivityLocksByCriteria(ActivityUnlockCriteria activityUnlockCriteria, SecuritySession securitySession) throws BaseTeamsException;
}
