/*
 * Publishes workflow events about asset expiry through EventPublisher.sendTeamsEvent with the
 * caller's session. loadAssetDataAndSendExpiryEvent loads one data map per asset through the
 * storage manager and hands each map to sendExpiryEvents, which builds one expired-asset event
 * from it. sendExpireNotificationEvent instead sends a single advance-notice event that lists the
 * distinct asset ids. The methods share no state.
 */
package com.eldanex.server.asset.util;

import com.eldanex.asset.AssetIdMap;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.NameValue;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.event.Event;
import com.eldanex.event.EventConstants;
import com.eldanex.event.EventPublisher;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntityStorageManager;
import com.eldanex.server.common.task.TaskRequest;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.common.common.WorkflowEvents;

/**
 * An utility class used to handle expiration process
 */
public final class AssetExpirationUtil {

	private static final Log log = LogFactory.getLog(AssetExpirationUtil.class);

	/**
	 * Loads asset data to sent in expiration event and invoke event generation method
	 * @param assetIds - list of asset identifiers
	 * @param request task request
	 * @param securitySession security session
	 * @throws BaseTeamsException
	 */
	public static void loadAssetDataAndSendExpiryEvent(List<AssetIdentifier> assetIds, TaskRequest request, SecuritySession securitySession)
	throws BaseTeamsException{
		
		log.trace(">>loadAssetDataAndSendExpiryEvent");
		
		AssetIdMap<Map<String,Object>> assetsToPublishEvent = AssetEntityStorageManager.getInstance().loadAssetDataForExpiryEvent(assetIds, request.getStorageContext(), securitySession);

		// A null or empty result sends no events and returns quietly.
		if(assetsToPublishEvent != null && assetsToPublishEvent.size() > 0)
		{
			for (Iterator iterator = assetsToPublishEvent.getAssociatedObjects().iterator(); iterator.hasNext();) 
			{
				// Each associated object is a map of asset fields whose keys are read in
				// sendExpiryEvents.
				Map<String,Object> aasetIdDataMap = (Map<String,Object>) iterator.next();
				sendExpiryEvents(aasetIdDataMap,  securitySession);			
			}
		}
		
		log.trace("<<loadAssetDataAndSendExpiryEvent");
	}
	
	/**
	 * Generates and send event
	 * @param dataValuesMap 
	 * @param session security session
	 * 
	 * @throws BaseTeamsException 
	 */
	public static void sendExpiryEvents(Map<String,Object> dataValuesMap, SecuritySession session)
		throws BaseTeamsException{

		log.trace(">>sendExpiryEvents");

		Event event = new Event(EventConstants.EventContextType.WORKFLOW, 14, WorkflowEvents.EXPIRED_ASSET_WF);
		event.setObjectType("ASSET");
		// The map must carry the keys _objectNameKey, UOI_ID, LOGICAL_UOI_ID, LATEST_VERSION and
		// ASSET_VERSION.
		event.setObjectName( (String)dataValuesMap.get("_objectNameKey") );
		event.setMessage("Asset has expired");
		event.setObjectId((String)dataValuesMap.get("UOI_ID"));

		NameValue[] nameValues = new NameValue[4];
		// The four entries always go in this fixed order, with the acting user's id first.
		nameValues[0] = new NameValue("User Id", session.getUserId().asString());
		nameValues[1] = new NameValue("LOGICAL_UOI_ID", (String)dataValuesMap.get("LOGICAL_UOI_ID"));
		// LATEST_VERSION must be a non-null Boolean and ASSET_VERSION a non-null Integer. A
		// missing value throws NullPointerException on unboxing, and a value of another type
		// throws ClassCastException.
		nameValues[2] = new NameValue("LATEST_VERSION", ((Boolean) dataValuesMap.get("LATEST_VERSION")).booleanValue());
		nameValues[3] = new NameValue("ASSET_VERSION", ((Integer) dataValuesMap.get("ASSET_VERSION")).intValue());
		event.setData(nameValues);

		EventPublisher.sendTeamsEvent(event, false, session);
		
		log.trace("<<sendExpiryEvents");
	}

	public static void sendExpireNotificationEvent(List<AssetIdentifier> assetIdsList, SecuritySession session, int noOfDays)
	throws BaseTeamsException {
		log.trace(">>sendExpireNotificationEvent()");

		Event event = new Event(EventConstants.EventContextType.WORKFLOW, 14, WorkflowEvents.EXPIRE_ASSET_WF) ;

		//Set event data
		event.setObjectType( "ASSET" );
		
		// Zero selects the "today" wording; for example 3 gives "Assets will be expired in 3 days"
		// as both name and message.
		if (noOfDays != 0) {
			event.setObjectName("Assets will be expired in " + noOfDays + " days");
			event.setMessage("Assets will be expired in " + noOfDays + " days");
		}
		else {
			event.setObjectName("Assets are expiring today");
			event.setMessage("Assets are expiring today");
		}

		List<NameValue> dataList = new ArrayList<NameValue>(assetIdsList.size());
		// Ids are deduplicated by their string form and keep first-seen order, so ids A, B, A
		// produce two entries, A then B.
		Set<String> uniqueIds = new HashSet<String>(assetIdsList.size());
		for(AssetIdentifier assetId : assetIdsList)
		{
			if (uniqueIds != null && uniqueIds.contains(assetId.asString()))
					continue;
			dataList.add(new NameValue("Asset Id", assetId.asString()));
			uniqueIds.add(assetId.asString());
		}

		event.setData(dataList);

		EventPublisher.sendTeamsEvent(event, false, session);
		log.trace("<<sendExpireNotificationEvent()");
	}
}
