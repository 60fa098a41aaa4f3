package com.eldanex.asset.vocabulary.services;

import com.eldanex.asset.AssetIdMap;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.vocabulary.interfaces.AssetVocabularyService;
import com.eldanex.common.ejb.util.EjbJndiUtil;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;

/**
 * Client facade of the asset vocabulary service: looks the bean up through JNDI and calls it.
 */
public class AssetVocabularyServices {

	private static AssetVocabularyServices instance;

	private AssetVocabularyServices() {
	}

	/** Returns the facade. */
	public static synchronized AssetVocabularyServices getInstance() {
		if (instance == null)
			instance = new AssetVocabularyServices();
		return instance;
	}

	private AssetVocabularyService getService() throws BaseTeamsException {
		return EjbJndiUtil.lookupRemote("AssetVocabularyBean", AssetVocabularyService.class);
	}

	/** Calls assignVocabularyTermsToAssets on the server. */
	public void assignVocabularyTermsToAssets(AssetIdentifier[] assetIds, TeamsIdentifier[] vocabularyTermIds, SecuritySession session) throws BaseTeamsException {
		getService().assignVocabularyTermsToAssets(assetIds, vocabularyTermIds, session);
	}

}
