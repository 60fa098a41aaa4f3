/*
 * Remote contract of the notifier bean with two calls: storing a batch of notifier-to-asset
 * mappings and listing every event notifier; both take the caller's SecuritySession and may throw
 * BaseTeamsException.
 */
package com.eldanex.asset.notifier.interfaces;

import com.eldanex.asset.notifier.AssetEventNotifier;
import com.eldanex.asset.notifier.EventNotifierAssetMapping;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import java.util.List;

/**
 * Remote business interface of AssetEventNotifierBean: its business methods as the bean declares them.
 */
public interface AssetEventNotifierService
{
	void createNotifierAssetAssociation(List<EventNotifierAssetMapping> notifierAssetMapping, SecuritySession session) throws BaseTeamsException;

	List<AssetEventNotifier> retrieveAllEventNotifiers(boolean loadAssociatedEventIds, SecuritySession session) throws BaseTeamsException;

}
