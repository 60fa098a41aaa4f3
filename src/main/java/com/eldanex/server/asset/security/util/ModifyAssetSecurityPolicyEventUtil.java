package com.eldanex.server.asset.security.util;

import com.eldanex.asset.Asset;
import com.eldanex.common.NameValue;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.container.Container;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.event.Event;
import com.eldanex.event.EventConstants;
import com.eldanex.event.EventPublisher;
import com.eldanex.security.SecuritySession;

import java.util.ArrayList;
import java.util.List;

import evsara.common.common.WorkflowEvents;

/**
 * Utility for publishing the workflow event that records security policy changes on an asset or
 * container; it keeps no state.
 */
public class ModifyAssetSecurityPolicyEventUtil
{
		/**
		 * Sends an event once asset security policy is assigned or removed
		 * @param assetEntity		asset or container to be processed
		 * @param securityPoliciesAssigned 	list of security policies that were added
		 * @param securityPoliciesRemoved 	list of security policies that were removed
		 * @param securitySession security session used to publish the event
		 */
		public static void sendAssetSecurityPolicyChangedEvent(Asset assetEntity,
				List<? extends TeamsIdentifier> securityPoliciesAssigned,
				List<? extends TeamsIdentifier> securityPoliciesRemoved,
				SecuritySession securitySession) throws BaseTeamsException
		{
			// The event's identifiers are fixed here. Every other field is filled in before the
			// single publish call at the end.
			Event teamsEvent = new Event(EventConstants.EventContextType.WORKFLOW, 8,
					WorkflowEvents.SAVE_ASSET_SECURITYPOLICY_CHANGES_WF);

			// Container is checked first, so a container is always reported with type "CONTAINER"
			// and every other Asset is reported as "ASSET".
			if (assetEntity instanceof Container)
			{
				teamsEvent.setObjectData(assetEntity.getAssetId().asString(), assetEntity.getName(),
						"CONTAINER");
				teamsEvent.setMessage("Security policy for container modified successfully");
			}
			else
			{
				teamsEvent.setObjectData(assetEntity.getAssetId().asString(), assetEntity.getName(),
						"ASSET");
				teamsEvent.setMessage("Security policy for asset modified successfully");
			}

			List<NameValue> dataList = new ArrayList<NameValue>();
			// Both lists are iterated without null checks, so callers must pass empty lists rather
			// than null. Added ids come before removed ids in the event data.
			for (TeamsIdentifier spID : securityPoliciesAssigned)
			{
				dataList.add(new NameValue("Added security policy id", spID.asString()));
			}

			for (TeamsIdentifier spID : securityPoliciesRemoved)
			{
				dataList.add(new NameValue("Removed security policy id", spID.asString()));
			}

			teamsEvent.setData(dataList);
			// Publishing happens only after the data list is attached. The event carries whatever
			// was set before this call.
			EventPublisher.sendTeamsEvent(teamsEvent, true, securitySession);
		}

}
