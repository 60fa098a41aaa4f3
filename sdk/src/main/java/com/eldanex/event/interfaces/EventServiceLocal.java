/*
 * Declares, for callers inside the server, the same nine calls with the same signatures as
 * EventService, so keeping the two alike means changing both together.
 */
package com.eldanex.event.interfaces;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.event.AuditActivityRequestCriteria;
import com.eldanex.event.AuditAssetActivity;
import com.eldanex.event.EventConfiguration;
import com.eldanex.event.StatusEventResult;
import com.eldanex.security.SecuritySession;
import com.eldanex.user.UserIdentifier;
import java.util.List;
import java.util.Map;

/**
 * Local business interface of EventBean (the methods it offers inside the server).
 */
public interface EventServiceLocal
{
	Map<TeamsIdentifier, EventConfiguration> retrieveEventConfigurations(SecuritySession session) throws BaseTeamsException;

	/**
	 * startPosition and numberOfEvents select the page, while the returned total covers every
	 * match rather than just that page.
	 */
	StatusEventResult retrieveStatusEventsByUser(UserIdentifier userId, int startPosition, int numberOfEvents, SecuritySession session) throws BaseTeamsException;

	StatusEventResult retrieveStatusEventsByObjectType(String objectType, int startPosition, int numberOfEvents, SecuritySession session) throws BaseTeamsException;

	StatusEventResult retrieveStatusEventsByObjectId(String objectId, int startPosition, int numberOfEvents, SecuritySession session) throws BaseTeamsException;

	void processFailedEvents(SecuritySession session) throws BaseTeamsException;

	StatusEventResult retrieveWorkflowEventsByEventId(String eventId, int startPosition, int numberOfEvents, SecuritySession session) throws BaseTeamsException;

	/**
	 * Returns only the page set in the criteria; pair it with
	 * retrieveTotalNumberofAuditEventsByEventIdEventType on the same criteria to learn how many
	 * pages exist.
	 */
	List<AuditAssetActivity> retrieveAuditEventsByEventIdEventType(AuditActivityRequestCriteria auditCriteria, SecuritySession session) throws BaseTeamsException;

	Map<TeamsIdentifier, EventConfiguration> retrieveEventConfigurationsByObject(String assetType, SecuritySession session) throws BaseTeamsException;

	int retrieveTotalNumberofAuditEventsByEventIdEventType(AuditActivityRequestCriteria auditCriteria, SecuritySession session) throws BaseTeamsException;
}

