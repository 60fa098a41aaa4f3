/*
 * Carries the asset id, its model id and the changed trigger fields as one serializable unit. The
 * array uses the raw MetadataTriggerField type so fields with different value types can share it,
 * hence the rawtypes suppression.
 */
package com.eldanex.metadata.trigger;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.entity.TeamsIdentifier;
import java.io.Serializable;

/**
 * The changed trigger fields of one asset, with the asset and its model.
 */
@SuppressWarnings("rawtypes")
public class TriggerFieldCollection implements Serializable {

	private static final long serialVersionUID = 1L;

	private AssetIdentifier _assetId;
	private TeamsIdentifier _modelId;
	/**
	 * Null until set; the setter stores the caller's array and the getter returns that same array,
	 * not a copy.
	 */
	private MetadataTriggerField[] _metadataTriggerFields;

	public TriggerFieldCollection() {
	}

	public AssetIdentifier getAssetId() {
		return _assetId;
	}

	public void setAssetId(AssetIdentifier assetId) {
		_assetId = assetId;
	}

	public TeamsIdentifier getModelId() {
		return _modelId;
	}

	public void setModelId(TeamsIdentifier modelId) {
		_modelId = modelId;
	}

	public MetadataTriggerField[] getMetadataTriggerFields() {
		return _metadataTriggerFields;
	}

	public void setMetadataTriggerFields(MetadataTriggerField[] metadataTriggerFields) {
		_metadataTriggerFields = metadataTriggerFields;
	}

}
