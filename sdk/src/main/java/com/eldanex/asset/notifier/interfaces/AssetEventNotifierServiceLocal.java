package com.eldanex.asset.notifier.interfaces;

import com.eldanex.asset.notifier.AssetEventNotifier;
import com.eldanex.asset.notifier.EventNotifierAssetMapping;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import java.util.List;

/**
 * Local business interface of AssetEventNotifierBean (same methods as the remote one, called inside the server).
 */
public interface AssetEventNotifierServiceLocal
{
	void createNotifierAssetAssociation(List<EventNotifierAssetMapping> notifierAssetMapping, SecuritySession session) throws BaseTeamsException;

	List<AssetEventNotifier> retrieveAllEventNotifiers(boolean loadAssociatedEventIds, SecuritySession session) throws BaseTeamsException;

}
