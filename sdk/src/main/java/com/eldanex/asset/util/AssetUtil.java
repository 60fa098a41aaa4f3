package com.eldanex.asset.util;

import java.io.Serializable;
import com.eldanex.asset.Asset;
import com.eldanex.metadata.MetadataCollection;
import java.util.Collection;

/**
 * The asset util of com.eldanex.asset.util (the members its callers use).
 */
public class AssetUtil implements Serializable
{
	private static final long serialVersionUID = 1L;


	// TODO callers also use: method copyVocabTerms(Asset,Asset); method removeCoreAssetMetadataFields(MetadataCollection); method copyAssetData(Asset,Asset); method buildAssetIdArray(UoiList); method validateAssetsHavePermission(Asset[],String)
}
