package com.eldanex.server.metadata.transformer;

import java.util.List;

import com.eldanex.asset.Asset;
import com.eldanex.metadata.MetadataElement;
import com.eldanex.server.storage.StorageContext;

/**
 * Changes metadata values before they are saved (the classes named by the setting
 * ASSET / METADATA_TRANSFORMERS / VALUE_TRANSFORMERS run in turn on every save).
 */
public interface ValueTransformer {

	/** Transforms the values of the elements about to be saved for the assets. */
	void applyTransformation(List<MetadataElement> metadataElements, Asset[] assets, StorageContext storageContext);
}
