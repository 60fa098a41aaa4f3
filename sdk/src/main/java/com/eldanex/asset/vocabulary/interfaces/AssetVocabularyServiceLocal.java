/*
 * Repeats the remote vocabulary interface method for method, with the same parameters and
 * exceptions, for calls made inside the server. A signature changed in one interface has to be
 * changed in the other, or the two views of AssetVocabularyBean no longer match.
 */
package com.eldanex.asset.vocabulary.interfaces;

import com.eldanex.asset.AssetIdMap;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;

/**
 * Local business interface of AssetVocabularyBean (same methods as the remote one, called inside the server).
 */
public interface AssetVocabularyServiceLocal
{
	void assignVocabularyTermsToAssets(AssetIdentifier[] assetIds, TeamsIdentifier[] vocabularyTermIds, SecuritySession session) throws BaseTeamsException;

	void unassignVocabularyTermsFromAssets(AssetIdentifier[] assetIds, TeamsIdentifier[] vocabularyTermIds, SecuritySession session) throws BaseTeamsException;

	void replaceVocabularyTermsOnAssets(AssetIdentifier[] assetIds, TeamsIdentifier[] vocabularyTermIds, SecuritySession session) throws BaseTeamsException;

	AssetIdMap retrieveVocabularyTermForAssets(AssetIdentifier[] assetIds, SecuritySession session) throws BaseTeamsException;

}
