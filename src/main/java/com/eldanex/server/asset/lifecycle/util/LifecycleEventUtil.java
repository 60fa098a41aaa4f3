/*
 * Builds workflow events announcing that an asset's lifecycle approval state was added or changed,
 * and hands them to EventPublisher. Both methods assemble the event the same way. Object data
 * comes from the asset's id and name, typed as ASSET, followed by an Approval State entry and,
 * when present, a Review ID entry. The two methods differ only in the event id and the message
 * text. The class has only static methods and a private constructor, so it is never instantiated.
 */
package com.eldanex.server.asset.lifecycle.util;

import com.eldanex.asset.Asset;
import com.eldanex.common.NameValue;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.event.Event;
import com.eldanex.event.EventConstants;
import com.eldanex.event.EventPublisher;
import com.eldanex.security.SecuritySession;

import java.util.ArrayList;
import java.util.List;

import evsara.common.common.WorkflowEvents;

/**
 *
 *  Utility class for creating and sending workflow events to the event
 * processor
 */
public final class LifecycleEventUtil {

	private LifecycleEventUtil() {

	}

	/**
	 * Build and send a LIFECYCLE_STATE_ADDED_EVENT_ID
	 * @param asset
	 * @param approvalState
	 * @param creativeReviewId
	 * @param session
	 */
	public static void sendLifecycleApprovalStateAddedEvent(Asset asset,
			String approvalState, TeamsIdentifier creativeReviewId,
			SecuritySession session) throws BaseTeamsException {
		Event teamsEvent = new Event(EventConstants.EventContextType.WORKFLOW,
				14,
				WorkflowEvents.LIFECYCLE_STATE_ADDED_EVENT_ID);
		teamsEvent.setObjectData(asset.getAssetId().asString(),
				asset.getName(), "ASSET");

		// Capacity 2 fits the most entries this list can hold: the approval state plus the
		// optional review id.
		List<NameValue> dataList = new ArrayList<NameValue>(2);
		dataList.add(new NameValue("Approval State", approvalState));

		// A null review id leaves the entry out. The approval state entry is added even when
		// approvalState is null.
		if (creativeReviewId != null) {
			dataList.add(new NameValue("Review ID", creativeReviewId
					.asString()));
		}
		teamsEvent.setData(dataList);

		teamsEvent.setMessage("Lifecycle Approval State Added");
		//send the event
		EventPublisher.sendTeamsEvent(teamsEvent, true, session);
	}

	/**
	 * Build and send a LIFECYCLE_STATE_CHANGED_EVENT_ID
	 * 
	 * @param asset
	 * @param approvalState
	 * @param creativeReviewId
	 * @param session
	 */
	public static void sendLifecycleApprovalStateUpdatedEvent(Asset asset,
			String approvalState, TeamsIdentifier creativeReviewId,
			SecuritySession session) throws BaseTeamsException {
		Event teamsEvent = new Event(EventConstants.EventContextType.WORKFLOW,
				14,
				WorkflowEvents.LIFECYCLE_STATE_CHANGED_EVENT_ID);
		teamsEvent.setObjectData(asset.getAssetId().asString(),
				asset.getName(), "ASSET");

		List<NameValue> dataList = new ArrayList<NameValue>(2);
		dataList.add(new NameValue("Approval State", approvalState));

		if (creativeReviewId != null) {
			dataList.add(new NameValue("Review ID", creativeReviewId
					.asString()));
		}
		teamsEvent.setData(dataList);

		teamsEvent.setMessage("Lifecycle Approval State Updated");

		//send the event
		EventPublisher.sendTeamsEvent(teamsEvent, true, session);

	}
}
